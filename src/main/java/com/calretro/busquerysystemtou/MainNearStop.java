/*
 * Shows arrival times for a supplied set of stops in a panel that slides up over the map. The
 * caller passes the stops to resetNearStop. startDownloadNearStop then reveals and sizes the
 * panel, queues the stops for download, sorts them by arrival time and builds the adapter. Two
 * timers then post to Handlers that re-read times and update that same adapter. hide and
 * stopDownloadNearStop take the panel and the timers down again, and most methods catch and drop
 * every exception.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorArrivalBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainNearStop {
	
	Context mContext;
	Activity mActivity;
	LinearLayout mLayout, mLlSimilarStop;
	/**
	 * Stops shown in the panel. Only resetNearStop sets this list, and sorting reorders it in
	 * place.
	 */
	ArrayList<StopInfo> mFavoriteStop = null;
	AdaptorArrivalBus adapterArrivalBus;
	String mLanguage;
	double mLat, mLog;
	int refreshTimer;
	Timer timer1, timer2;
	boolean bFirstTime=true;
	ListView mListView;
	RelativeLayout mLayoutMap;
	TextView mTvStopNameHead, mTvStopName;
	boolean mSortByTime=true;
	
	/**
	 * The panel starts hidden and appears only when startDownloadNearStop runs.
	 */
	public MainNearStop(Context context, Activity activity, String language, RelativeLayout mapLayout, ListView lv, LinearLayout layout, TextView tvStopName, TextView tvStopNameHead, LinearLayout llSimilarStop) {
		mContext = context;
		mActivity = activity;		
		mLanguage = language;
		mListView = lv;
		mLayout = layout;
		mTvStopName = tvStopName;
		mTvStopNameHead = tvStopNameHead;
		mLayoutMap = mapLayout;
		mLlSimilarStop = llSimilarStop;
		mLayout.setVisibility(View.GONE);
	}
	
	/**
	 * A null list keeps the previous stops. Either way, the next one-second tick may redraw once.
	 */
	public void resetNearStop(ArrayList<StopInfo> stopList) {
		bFirstTime=true;
		if (stopList!=null) mFavoriteStop = stopList;
	}
	
	/**
	 * Plays the scroll-down animation only if the panel was visible, then hides both the panel and
	 * the similar-stop layout.
	 */
	public void hide() {
		try {
			if (mLayout!=null) {
				boolean needUp = false;
				if (mLayout.getVisibility() == View.VISIBLE)  needUp = true;
				if (needUp) {
					Animation a = AnimationUtils.loadAnimation(mContext, R.anim.scrolldown);
					mLayout.startAnimation(a);
				}
				mLayout.setVisibility(View.GONE);
				mLlSimilarStop.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing until resetNearStop has supplied a non-empty list. needUp is set when the panel
	 * was hidden, so the scroll-up animation plays only on a change from hidden to visible.
	 */
	public void startDownloadNearStop (double lat, double log) {
		try {
			if (mFavoriteStop==null || mFavoriteStop.size() <=0) return;

			boolean needUp = false;
			if (mLayout.getVisibility() == View.VISIBLE) 
				;
			else needUp = true;
			mLayout.setVisibility(View.VISIBLE);
			mLlSimilarStop.setVisibility(View.GONE);
			int wWidth = mLayoutMap.getMeasuredWidth();
			int wHeight = mLayoutMap.getMeasuredHeight();
			int neWidth = mLayout.getLayoutParams().width;
			int neHeight = mLayout.getLayoutParams().height;
			// Enlarges the panel to half the map width and 3/7 of its height, only when both set
			// sizes exceed 200 and are below those targets. Example: a 1080x1400 map and a 300x300
			// panel give 540x600. Sizes of 200 or less, including negative layout constants, are
			// left alone.
			if (neWidth > 200 && neHeight >200 && neWidth < wWidth/2 && neHeight < 3*wHeight/7) {
				mLayout.getLayoutParams().width = wWidth/2;
				mLayout.getLayoutParams().height = 3*wHeight/7;
			}

			if (needUp) {	
				Animation a = AnimationUtils.loadAnimation(mContext, R.anim.scrollup);
				mLayout.startAnimation(a);
			}

			// The header takes the first stop's transferPlatform and name, which is safe here
			// because of the size check above.
			String transStopName = mFavoriteStop.get(0).transferPlatform;
			String stopName = mFavoriteStop.get(0).name();
			mTvStopNameHead.setText(transStopName);
			mTvStopName.setText(stopName);
			mLat=lat;
			mLog=log;
			// Stops in the listed city groups or route prefixes get nameEng set to "0" before
			// downloading.
			for (StopInfo stopInfo: mFavoriteStop) {
				if (CityGroupCheck.isLOSGroupCity(stopInfo.routeId)
						|| stopInfo.routeId.startsWith("lot") 
						|| CityGroupCheck.isNYCGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("syn")
						|| stopInfo.routeId.startsWith("bru") 
						|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) 
						|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
						|| stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("wil")) {
					stopInfo.nameEng = "0";
				}
			}

			// Resumes the downloader before the queue changes below.
			Config.downloadEstimateTime.resumeDownload();
			bFirstTime=true;
			// When the current city is in those groups, pending downloads are cleared; "rom" then
			// queues by stop location id, and every other city by route id.
			if (CityGroupCheck.isLOSGroupCity(Config.cityId.get(0)) || CityGroupCheck.isNYCGroupCity(Config.cityId.get(0)) 
					|| Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
					|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar")
					|| Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil") )
				Config.downloadEstimateTime.clearDownloadQueue();
			if (Config.cityId.get(0).equals("rom")) 
				Config.downloadEstimateTime.addStopLocationIdToQueue(mFavoriteStop);
			else Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
			
			sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
			setupRefreshTimer();
		} catch (Exception e) {
		}
	}
	
	public void stopDownloadNearStop() {
		try {
			if (timer1!=null) timer1.cancel();
			if (timer2!=null) timer2.cancel();
		} catch (Exception e) {
		}
	}
	
	/**
	 * timer1 fires every Config.RefreshTime seconds after an equal delay, and timer2 fires each
	 * second. Every call replaces both Timer fields.
	 */
	public void setupRefreshTimer() {
		try {
			refreshTimer = Config.RefreshTime;
			timer1 = new Timer();		
			timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer* 1000);
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), 1000, 1000);	
		} catch (Exception e) {
		}
	}

	public void sortStopInfoByStop(ArrayList<StopInfo> stopInfoList) {
		try {
			if (stopInfoList == null || stopInfoList.size() == 0)
				return;
			
			// There is no distance key here; the order is by arrival time alone. Negative times
			// get the same shift: -98 becomes 99999 and other negatives gain 999999, so they sort
			// after every non-negative time.
			for (StopInfo info : stopInfoList) {
				if (info.estimateTime==-98) info.estimateTime = 99999;
				else if (info.estimateTime < 0) info.estimateTime += 999999;
			}

			Date dt = new Date();
			// Computed once so that all comparisons in one sort share the same HH:mm.
			final String curTime = String.format("%02d", dt.getHours()) + ":" + String.format("%02d", dt.getMinutes());

			Collections.sort(stopInfoList, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo info1, StopInfo info2) {
					int time1 = info1.estimateTime;
					int time2 = info2.estimateTime;
					// A 99999 entry with a non-empty platform is compared by
					// ShowDetailInfo.diffHHMM of the current time and that platform, without
					// changing the stored value.
					if (time1==99999 && info1.platform!=null && !info1.platform.isEmpty())
						time1 = ShowDetailInfo.diffHHMM(curTime, info1.platform);
					if (time2==99999 && info2.platform!=null && !info2.platform.isEmpty())
						time2 = ShowDetailInfo.diffHHMM(curTime, info2.platform);
					
					if (time1 > time2) 
						return 1;
					else if (time1< time2) 
						return -1;
					else
						return 0;
				}
			});
			// Undoes the shift: 99999 goes back to -98, and values above 900000 lose 999999.
			for (StopInfo info : stopInfoList) {
				if (info.estimateTime==99999) info.estimateTime=-98;
				else if (info.estimateTime > 900000) info.estimateTime -= 999999;
			}
		} catch (Exception e) {
		}
	}	
	
	public class timerRefresh extends TimerTask {  	
        public void run() {        	
        	refreshHandler.obtainMessage(1).sendToTarget();                
        }       
    }
	
	public class timerUpdateMsg extends TimerTask {
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	/**
	 * Each second, redraws while downloads for these stops are unfinished, and afterwards only on
	 * the first tick following a start or reset.
	 */
	public Handler refreshMsgHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
    		if(!Config.getDownloadComplete(mFavoriteStop))
    			refresh();
    		else if (bFirstTime)
    			refresh();
    		bFirstTime = false;
    	}
    };
    
    public Handler refreshHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {

    		refresh(); 
    		refreshTimer = Config.RefreshTime;    		
    	}
    };
    
	/**
	 * Updates times, re-sorts and refreshes the existing adapter. It relies on an earlier full
	 * build by showArrivalBus.
	 */
	public void refresh() {    		
		try {
			Util.refreshArrivalTime(mFavoriteStop);
			sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * A full build passes mode value 3 to the adapter and registers no context menu. A
	 * refresh-only call reuses the adapter from the last full build.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, double lat, double log, boolean bRefreshOnly, int goBack) {
		try {
			if (!bRefreshOnly) {
				adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat,	log, stopInfoList, mLanguage, 3, goBack, false);
				mListView.setAdapter(adapterArrivalBus);
			} else {
				adapterArrivalBus.setData(stopInfoList, goBack);
				adapterArrivalBus.notifyDataSetChanged();
			}
	
			mListView.setItemsCanFocus(false);
			mListView.setOnItemClickListener(lvclickNearStopRoute);
		} catch (Exception e) {
		}
	}
	
	AdapterView.OnItemClickListener lvclickNearStopRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				StopInfo info = (StopInfo) parent.getItemAtPosition(position);
				// goBack must hold an integer string; a parse failure is caught and the tap does
				// nothing.
				int goBack = Integer.parseInt(info.goBack);
				showRouteStopActivity(mContext, info.routeId, info.stopId, info.stopLocationId, mLat, mLog, goBack);
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Extra keys must match what RouteStopActivity reads. HIGHLIGHTSTOPLO is added only when a
	 * stop location id exists.
	 */
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLocationId,
			double lat, double log, int goBack) {
		try {
			Intent i = new Intent(context, RouteStopActivity.class);
			i.putExtra("GoBack", goBack);
			i.putExtra("RouteID", routeId);
			if (stopLocationId != null)
				i.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
			i.putExtra("StopID", stopId);
			i.putExtra("Lagitude", lat);
			i.putExtra("Logitude", log);
			i.putExtra("Language", mLanguage);
			context.startActivity(i);
		} catch (Exception e) {
		}
	}
}
