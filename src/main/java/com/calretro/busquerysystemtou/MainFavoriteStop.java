/*
 * Loads the saved favorite stop/route pairs and resolves each pair to a StopInfo. It queues them
 * for arrival-time download and shows them in a ListView that two timers keep refreshing. The
 * constructor runs reLoadFavoriteStop, which fills mFavoriteStop; every later call reads that
 * list. startDownloadFavoriteStop must run with a ListView before any refresh, because it creates
 * the adapter that refresh updates. The timer threads only post messages to Handlers, so
 * refreshing, sorting and adapter updates run on the thread that built this object.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MainFavoriteStop {
	
	Context mContext;
	Activity mActivity;
	String mLanguage;
	/**
	 * Current favorites as resolved StopInfo objects. reLoadFavoriteStop replaces the whole list,
	 * and sortStopInfoByStop reorders it in place.
	 */
	ArrayList<StopInfo> mFavoriteStop = null;
	AdaptorArrivalBus adapterArrivalBus;
	/**
	 * Position passed to startDownloadFavoriteStop. It is the origin for distance sorting and is
	 * forwarded to the adapter and to RouteStopActivity.
	 */
	double mLat, mLog;
	int refreshTimer;
	Timer timer1, timer2;
	/**
	 * Set by reload and start so that the first one-second tick redraws even when downloads are
	 * already complete. That tick then clears it.
	 */
	boolean bFirstTime=true;
	ListView mListView;
	/**
	 * While false, the list is ordered by route name. While true, it is ordered by distance and
	 * then by arrival time.
	 */
	boolean mSortByTime=false;
	
	public MainFavoriteStop(Context context, Activity activity, String language) {
		mContext = context;
		mActivity = activity;		
		mLanguage = language;
		reLoadFavoriteStop();
	}
	
	/**
	 * Each saved key is split at ':' into a stop id and a route id, and ReadStopInfo supplies that
	 * route's stops. Only the stop whose stopId and routeId both match is kept. Keys without ':'
	 * and keys with no matching stop are skipped. The set keeps any stop:route pair from being
	 * added twice.
	 */
	public ArrayList<StopInfo> reLoadFavoriteStop() {
		bFirstTime=true;
		ArrayList<StopInfo> newFavoriteStopList = new ArrayList<StopInfo>();
		HashSet<String> uniqueFavoriteStopSet = new HashSet<String>();
		Iterator<String> favoriteStopId = FavoriteStop.readFavoriteStop().keySet().iterator();      
        while (favoriteStopId.hasNext()) {
        	String id = favoriteStopId.next();
        	String[] stopRoute = id.split(":");
        	if (stopRoute.length<2) continue;
        	// For a city that DownloadEstimateTime reports as supported, the key is re-split on
        	// ':' plus the city id, and the id is put back on the route part. This keeps a stop id
        	// that contains ':' whole. Example with city id "abc": key "x:1:abcR" splits into
        	// "x:1" and "R", giving routeId "abcR".
        	if (Config.cityId!=null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
        		stopRoute = id.split(":" + Config.cityId.get(0));
        		// In this mode, keys that do not contain ':' followed by the current city id are
        		// skipped.
        		if (stopRoute.length<2) continue;
        		stopRoute[1] = Config.cityId.get(0) + stopRoute[1];
        	}
        	String stopID = stopRoute[0];
        	String routeID = stopRoute[1];
        	
        	ArrayList<StopInfo> stopInfolist = ReadStopInfo.getStopInfoByRouteId(routeID);
        	if (stopInfolist == null || stopInfolist.isEmpty()) continue;
			for (StopInfo stopInfo: stopInfolist) {
				String stopRouteStr = stopID + ":" + routeID;
				if (uniqueFavoriteStopSet.contains(stopRouteStr)) continue;
				if (stopInfo.stopId.equals(stopID) && stopInfo.routeId.equals(routeID)) {
					newFavoriteStopList.add(stopInfo);
					uniqueFavoriteStopSet.add(stopRouteStr);
					break;
				}
			}
        }  
        mFavoriteStop = newFavoriteStopList;
        return mFavoriteStop;
	}
	
	public boolean bHasFavoriteStop() {
		if (mFavoriteStop==null || mFavoriteStop.size() <=0) return false;
		else return true;
	}
	/**
	 * Precondition: Config.cityId holds at least one entry, since its first element is read below
	 * without a size check. The list view is stored even when there are no favorites.
	 */
	public void startDownloadFavoriteStop (ListView lv, double lat, double log) {
		mListView = lv;
		if (mFavoriteStop==null || mFavoriteStop.size() <=0) return;		
		mLat=lat;
		mLog=log;
		for (StopInfo stopInfo: mFavoriteStop) {
			// Stops whose route id belongs to the listed city groups, or starts with one of the
			// listed prefixes, get nameEng set to "0" before downloading.
			if (CityGroupCheck.isLOSGroupCity(stopInfo.routeId)
					|| stopInfo.routeId.startsWith("lot") 
					|| CityGroupCheck.isNYCGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("syn")
					|| stopInfo.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
					|| stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("wil"))  {
				stopInfo.nameEng = "0";
			}
		}
		
		bFirstTime=true;
		// When the current city matches those same groups, pending downloads are cleared so that
		// only these favorites are queued.
		if (CityGroupCheck.isLOSGroupCity(Config.cityId.get(0)) || CityGroupCheck.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) 
				|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
				|| Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))
			Config.downloadEstimateTime.clearDownloadQueue();
		// City "rom" queues downloads by stop location id; every other city queues by route id.
		if (Config.cityId.get(0).equals("rom")) 
			Config.downloadEstimateTime.addStopLocationIdToQueue(mFavoriteStop);
		else Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
		
		sortStopInfoByStop(mFavoriteStop);
		// The first display builds a new adapter; later refreshes reuse it.
		showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
		setupRefreshTimer();
	}
	
	public void stopDownloadFavoriteStop() {
		if (timer1!=null) timer1.cancel();
		if (timer2!=null) timer2.cancel();
	}
	
	/**
	 * timer1 fires every Config.RefreshTime seconds after an equal initial delay; for example, 30
	 * gives a 30000 ms delay and period. timer2 fires every second, starting after one second.
	 * Each call creates new Timer objects and overwrites both fields.
	 */
	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();		
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer* 1000);
		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(), 1000, 1000);
	}

	public void sortStopInfoByStop(ArrayList<StopInfo> stopInfoList) {
		if (stopInfoList == null || stopInfoList.size() == 0)
			return;
		
		// Negative estimate times are shifted above every ordinary time so they sort last. -98
		// becomes 99999, and any other negative n becomes n + 999999, so -3 becomes 999996 and
		// lands after the -98 entries.
		if (mSortByTime) {	
			for (StopInfo info : stopInfoList) {
				if (info.estimateTime==-98) info.estimateTime = 99999;
				else if (info.estimateTime < 0) info.estimateTime += 999999;
			}

			Date dt = new Date();
			// Computed once so that every comparison in this sort uses the same HH:mm.
			final String curTime = String.format("%02d", dt.getHours()) + ":" + String.format("%02d", dt.getMinutes());

			Collections.sort(stopInfoList, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo info1, StopInfo info2) {

					// The primary key is distance from the stored position. Two entries whose
					// distances differ by less than 0.00001 count as the same place and are
					// ordered by time.
					double len = GPSDistance.GetDistance(mLat, mLog, info1.lat(), info1.log())
							- GPSDistance.GetDistance(mLat, mLog, info2.lat(), info2.log());

					if (Math.abs(len) < 0.00001) {
						int time1 = info1.estimateTime;
						int time2 = info2.estimateTime;
						// A shifted 99999 entry with a non-empty platform is compared by
						// ShowDetailInfo.diffHHMM of the current time and that platform. The
						// stored estimateTime is not changed.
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
					else if (len < 0)
						return -1;
					else
						return 1;
				}
			});
			// Reverses the shift so callers see the original values: 99999 goes back to -98, and
			// anything above 900000 loses 999999, so 999996 returns to -3.
			for (StopInfo info : stopInfoList) {
				if (info.estimateTime==99999) info.estimateTime=-98;
				else if (info.estimateTime > 900000) info.estimateTime -= 999999;
			}
		}
		else {
			Collections.sort(stopInfoList, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo info1, StopInfo info2) {
					// An entry with a null route name compares as equal to any other.
					if (info1!=null && info1.routeName()!=null && info2!=null && info2.routeName()!=null) {
						return info1.routeName().compareTo(info2.routeName());
					}
					else return 0;					
				}
			});
		}
	}	
	
	/**
	 * Runs on the Timer thread, so it only posts a message; the Handler does the work on its own
	 * thread.
	 */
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
	 * Each second, redraws while Config.getDownloadComplete reports the favorites unfinished. Once
	 * they are finished, it redraws only on the first tick after a start or reload.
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
    
    /**
     * Full refresh driven by timer1, whether or not downloads are done.
     */
    public Handler refreshHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {

    		refresh(); 
    		refreshTimer = Config.RefreshTime;    		
    	}
    };
    
	/**
	 * Pulls current arrival times into the list, re-sorts it and updates the existing adapter.
	 * showArrivalBus must have run once with bRefreshOnly false.
	 */
	public void refresh() {    		
		Util.refreshArrivalTime(mFavoriteStop);
		sortStopInfoByStop(mFavoriteStop);
		showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
	}
	
	
	/**
	 * With bRefreshOnly false, this builds a new adapter with mode value 2 and registers the list
	 * for the activity's context menu. With true, it hands the list to the existing adapter and
	 * notifies it. The click listener is set again either way.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, double lat, double log, boolean bRefreshOnly, int goBack) {

		if (!bRefreshOnly) {
			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat,
					log, stopInfoList, mLanguage, 2, goBack, false);
			mListView.setAdapter(adapterArrivalBus);
			mActivity.registerForContextMenu(mListView);
		} else {
			adapterArrivalBus.setData(stopInfoList, goBack);
			adapterArrivalBus.notifyDataSetChanged();
		}

		mListView.setItemsCanFocus(false);
		mListView.setOnItemClickListener(lvclickFavoriteStopRoute);
	}
	
	AdapterView.OnItemClickListener lvclickFavoriteStopRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			StopInfo info = (StopInfo) parent.getItemAtPosition(position);
			// goBack is held as a string and must parse as an integer, or parseInt throws here.
			int goBack = Integer.parseInt(info.goBack);
			showRouteStopActivity(mContext, info.routeId, info.stopId, info.stopLocationId, mLat, mLog, goBack);
		}
	};
	
	/**
	 * Extra keys must match what RouteStopActivity reads, including "Lagitude" and "Logitude" as
	 * written. HIGHLIGHTSTOPLO is added only when a stop location id exists.
	 */
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLocationId,
			double lat, double log, int goBack) {
		Intent i = new Intent(context, RouteStopActivity.class);
		i.putExtra("GoBack", goBack);
		i.putExtra("RouteID", routeId);
		i.putExtra("StopID", stopId);
		if (stopLocationId != null)
			i.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
		i.putExtra("Lagitude", lat);
		i.putExtra("Logitude", log);
		i.putExtra("Language", mLanguage);
		context.startActivity(i);
	}
	
	/**
	 * The position indexes the adapter, and the entry is then found in mFavoriteStop by its
	 * stop:route key. The first match is removed from the list and from the saved store, and the
	 * adapter is rebuilt. Any exception ends the method silently.
	 */
	public void removeFavoriteStop(int position) {
		try {			
	    	if (adapterArrivalBus==null) return;
	    	StopInfo info = (StopInfo) adapterArrivalBus.getItem(position);
	    	if (info==null) return;
			if (mFavoriteStop==null || mFavoriteStop.size() == 0) return;
			
            for (int idx=0;idx<mFavoriteStop.size();idx++) {
            	if ((mFavoriteStop.get(idx).stopId+":"+mFavoriteStop.get(idx).routeId).equals
            			(info.stopId+":"+info.routeId)){
            		mFavoriteStop.remove(idx);
            		FavoriteStop.remove(info.stopId+":"+info.routeId);
            		showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
            		break;
            	}
            }	
        } catch (Exception e) {
        }
        
	}
}
