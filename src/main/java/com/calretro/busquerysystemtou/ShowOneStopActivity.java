/*
 * Shows the routes that serve one bus stop, or a group of nearby stops, with arrival estimates, a
 * street view or map, and direction tabs. onCreate reads the intent extras and filters the passed
 * list, or the nearest-stop lookup, down to the requested stop location. It queues those stops on
 * the shared Config.downloadEstimateTime downloader, then builds tabs whose handler calls
 * showStopInfo to sort the list and bind it to one of two adapters. Two timers post to main-thread
 * handlers: one redraws every Config.RefreshTime seconds, the other ticks every half second and
 * redraws while downloads are incomplete. When mShowTransferRoute is set, stops are grouped into
 * lettered platforms that the map draws as markers; onPause pauses and clears the download queue,
 * and onResume queues the stops again.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemtou.adaptor.AdaptorNearStop;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.calretro.busquerysystemtou.nearby.ExtendedViewPager;
import com.calretro.busquerysystemtou.nearby.NearbyGoogleMapActivity;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentNearStopSortOrder;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback so the SupportMapFragment requested in showImage hands its map to
 * onMapReady.
 */
public class ShowOneStopActivity extends FragmentActivity implements OnMapReadyCallback {
	String mStopLocationId, mLanguage;
	/**
	 * Arrays from the intent: index 1 holds the shown stop's name and position, and index 0 the
	 * start point used by the walk path and the route log, so callers must supply at least two
	 * entries.
	 */
	public String mStopName[];
	public double lag[], log[];
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> stopLocationId;
	ListView lv;
	/**
	 * refreshTimer counts down the seconds to the next periodic refresh; refreshTimerCount
	 * alternates 0 and 1 so that the half-second ticks lower it once per second.
	 */
	int refreshTimer;
	int refreshTimerCount = 0;
	Timer timer1 = null, timer2 = null;
	/**
	 * Forces one extra redraw after downloads report complete; onResume sets it again.
	 */
	boolean bFirstTime = true;
	TextView tvStopName, tvRadius;
	public ExtendedViewPager extendedPageViewer;
	public int mCurrentPhotoIndex = 0;
	
	/**
	 * True sorts by estimated arrival, false by route name; stored through RecentNearStopSortOrder
	 * as "1" or "0".
	 */
	boolean mSortbyTime = true;
	
	public AdaptorNearStop adapter;
	public AdaptorBusStop adapterBusStop;
	public ArrayList<String> streetPhotoReference = new ArrayList<String>();
	
	ArrayList<String> allTabNames = null;
	public Activity mActivity;
	public TabHost mTabHost;
	public Context mContext;

	/**
	 * Lets the first onResume after onCreate skip queueing again, since onCreate already queued
	 * the stops.
	 */
	private boolean onCreateFlag = false;
	/**
	 * Null means normal single-stop mode; "1" and "nearby" pick different titles, and any non-null
	 * value turns on the map, platform grouping and hidden tabs.
	 */
	public String mShowTransferRoute = null;
	/**
	 * A focus point of 0,0 means none was given; a radius of 0 means no circle is drawn.
	 */
	double mFocusLat = 0, mFocusLog = 0, mRadius = 0;
	/**
	 * Filled by getTransferRouteStopInfo; the first element of each list carries the platform
	 * letter that makeStopMarker draws.
	 */
	public HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>(); //Stop key, stops at that location
	/**
	 * Set to the first stop's position, and replaced by the focus point in makeStopMarker when one
	 * exists.
	 */
	public LatLng transferRouteCenter = null;
	/**
	 * Stays null until onMapReady, so onResume redraws markers only once the map has arrived.
	 */
	GoogleMap mMap = null;
	
	/**
	 * Setup order matters: intent extras, then the stop list, then map and platform grouping, then
	 * tabs (which draw the list), and only then the timers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		onCreateFlag = true;
		setContentView(R.layout.activity_show_one_stop);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;
		
		try {
			// A missing stored value is treated as "1", so sorting by time is the default.
			String prevValue = RecentNearStopSortOrder.readRecentLanguage();
			if (prevValue == null) prevValue = "1";
			if (prevValue.equals("1")) mSortbyTime = true;
			else mSortbyTime = false;
		} catch(Exception er) {}
		
		try {
			tvRadius = (TextView) findViewById(R.id.tvRadius);
		} catch(Exception er) {}
		
		try {
			// Stores the banner_ad_unit_id string so that FeedbackDataFetcher.setRouteCode below
			// receives it; later in onCreate the value is replaced with the package name.
			Config.setRouteCode(this.getResources().getString(R.string.banner_ad_unit_id));
		} catch (Exception er) {}
		tvStopName = (TextView) findViewById(R.id.tvOneStopName);
		lv = (ListView) findViewById(R.id.lvOneStopDetaiInfo);
		
		try {
			RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);
			// Integer division groups indexes in threes: customIndex 4 and font index 5 both give
			// 1, so the custom background is applied, while 2 and 3 give 0 and 1, so it is not.
			if (RecentFontSize.customIndex/3 == RecentFontSize.getFontIndex()/3) {
				Integer id = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
				if (id != null) lv.setBackgroundColor(id);
			}
		} catch(Exception er){}
		
		Intent i = getIntent();
		mShowTransferRoute = i.getStringExtra("ShowTransferRoute");
		mRadius = i.getDoubleExtra("Radius", 0);
		mStopLocationId = i.getStringExtra("RouteID");
		mStopName = i.getStringArrayExtra("StopName");
		lag= i.getDoubleArrayExtra("Lagitude");
		log= i.getDoubleArrayExtra("Logitude");
		mFocusLat = i.getDoubleExtra("FocusLagitude", 0);
		mFocusLog = i.getDoubleExtra("FocusLogitude", 0);
		mLanguage = i.getStringExtra("Language");
		// Defaults to "Zh_tw" when the caller sends no language.
		if (mLanguage == null) mLanguage = "Zh_tw";
		
		// The realtime provider takes the language before any download is queued.
		EstimateTimeProvider.setHKRealtimeLanguage(mLanguage);

		ArrayList<StopInfo> tempList = (ArrayList<StopInfo>) i.getSerializableExtra("StopInfoList");
		
		boolean bNeedClearDownloadQueue = false;
		// For these city groups, earlier pending downloads are cleared so the queue holds only
		// this stop's requests.
		if (Config.cityId != null && Config.cityId.size() > 0 && Config.downloadEstimateTime != null) {
			if (CityGroupCheck.isLOSGroupCity(Config.cityId.get(0))
					|| CityGroupCheck.isNYCGroupCity(Config.cityId.get(0))
					|| Config.cityId.get(0).equals("hkb")
					|| Config.cityId.get(0).equals("bru")
					|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
					|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
					|| Config.cityId.get(0).equals("bar")
					|| Config.cityId.get(0).equals("ire")
					|| Config.cityId.get(0).equals("wil")) {
				bNeedClearDownloadQueue = true;
			}
		}
		if (bNeedClearDownloadQueue) {
			if (Config.downloadEstimateTime != null) Config.downloadEstimateTime.clearDownloadQueue();
		}
		// Location id passed to the route log: the requested id, or, when none was requested, the
		// id of the last stop kept.
		String stopLocationId = null;
		if (mStopLocationId != null) stopLocationId = mStopLocationId;
		if (tempList != null) {
			stopInfoList = new ArrayList<StopInfo>();
			for (StopInfo st : tempList) {
				// With no requested location, every stop is kept and stopLocationId ends as the
				// last stop's id.
				if (mStopLocationId == null || mStopLocationId.isEmpty()) {
					stopInfoList.add(st);
					stopLocationId = st.stopLocationId;
				} 
				else if (st.stopLocationId.equals(mStopLocationId)){
					// Routes whose id starts with "wil" are skipped when
					// ShowDetailInfo.checkExistStopInfo finds them already in the list; all other
					// matching stops are added.
					if (!st.routeId.startsWith("wil") || (st.routeId.startsWith("wil") && !ShowDetailInfo.checkExistStopInfo(stopInfoList, st))) {
						stopInfoList.add(st);
					}
				}
			}

			removeDuplicateStop(stopInfoList);

			// "rom" queues downloads by stop location id, every other city by route id; an empty
			// list queues nothing.
			if (stopInfoList.size() > 0) {
				if (Config.cityId.get(0).equals("rom")) {
					Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
				} else {
					Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
				}
			}
		} else {
			// Without a passed list, looks up stops near lag[1],log[1] and takes the group keyed
			// by mStopName[1]; if either lookup gives null, stopInfoList stays null and is
			// replaced by an empty list below.
			HashMap<String, ArrayList<StopInfo>> stopInfoHash = Util.getNearestStop(lag[1], log[1]);
			if (stopInfoHash != null) {
				ArrayList<StopInfo> st = stopInfoHash.get(mStopName[1]);
				if (st != null) {
					bFirstTime = true;
					stopInfoList = new ArrayList<StopInfo>();
					for (StopInfo sp : st) { 
						if (mStopLocationId == null || mStopLocationId.isEmpty()) {
							stopLocationId = sp.stopLocationId;
							stopInfoList.add(sp);
						} else if (sp.stopLocationId.equals(mStopLocationId)){
							stopInfoList.add(sp);
						}
					}

					removeDuplicateStop(stopInfoList);
					
					if (stopInfoList.size() > 0) {
						if (Config.cityId.get(0).equals("rom")) {
							Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
						} else {
							Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
						}
					}
				}
			}
		}

		try {
			FeedbackDataFetcher.setRouteCode(Config.getRouteCode());
		}catch (Exception er) {}
			
		// Must run after mShowTransferRoute is read, since it decides between street view and map.
		showImage();
		
		// Later steps iterate stopInfoList, so it must not be null.
		if (stopInfoList == null) {
			stopInfoList = new ArrayList<StopInfo> ();
		}
		
		// Transfer mode forces time sort and assigns platform letters before showTabSet draws the
		// list, because the map markers and the marker-click lookup read transferPlatform.
		if (mShowTransferRoute != null) {
			mSortbyTime = true;
			setTransferRouteStopMapSize();
			getTransferRouteStopInfo();
		}
		setupTimerShowADS();
		
		// Sets the nameEng flags before the first draw.
		resetStopInfoArrivalTime();
		mTabHost=(TabHost)findViewById(R.id.tabHost);
		// TabHost.setup must run before tabs are added in showTabSet.
		mTabHost.setup();
		showTabSet();
		
		try {
			Config.setRouteCode(this.getPackageName());
		} catch (Exception er) {}
		setupRefreshTimer();
		
		// Logs only when the name array has an entry at index 1.
		if (mStopName != null && mStopName.length > 1) writeRouteLog(stopLocationId, mStopName[1]);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
			try {
				Config.downloadEstimateTime.clearDownloadQueue();
			} catch(Exception er) {}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload();
		}
		// onCreate already queued the stops and set up the map
		if (onCreateFlag) {
			onCreateFlag = false;
			return;
		}
		// Later resumes set bFirstTime so the half-second handler redraws once even if downloads
		// already finished, and rebuild the markers on a cleared map.
		try {
			bFirstTime = true;
			if (stopInfoList != null && stopInfoList.size() > 0) {
				if (Config.cityId.get(0).equals("rom")) {
					Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
				} else {
					Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
				}
			}
			if (mMap != null) {
				mMap.clear();
				makeStopMarker(mMap);
			}
		} catch(Exception er) {}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.showonestopmenu, menu);
		// The walk-path item is hidden in transfer mode, where no single stop is the target.
		try {
			MenuItem item = menu.findItem(R.id.showonestopmenu_map);
			if (item != null && mShowTransferRoute != null) {
				item.setVisible(false);
			}
		} catch(Exception er) {}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	        // Timers are cancelled before finishing so no refresh fires on a closing activity.
	        cancelTimer();
	    	this.finish();
	        return true;
		case R.id.showonestopmenu_sort: {
			// Toggles the order, stores it, and rebuilds the current tab with isRefresh false,
			// which creates a new adapter.
			if (mSortbyTime)mSortbyTime = false;
			else mSortbyTime = true;

			String recentSort = "0";
			if (mSortbyTime) recentSort = "1";
			RecentNearStopSortOrder.writeRecentLanguage(recentSort);
			
			int id = mTabHost.getCurrentTab();
			showStopInfo(false, mSortbyTime, id);
			}
			return true;
		case R.id.showonestopmenu_map:
			showWalkPath();
			return true;
		default:
	    	return super.onOptionsItemSelected(item);
		}	
	}
	/**
	 * The click listener passes the stop location id as stopLatitude; it is sent as
	 * HIGHLIGHTSTOPLO only when non-null, while url and lurl go out as the coordinates.
	 */
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLatitude, double url, double lurl, int goBack) {
		Intent detailIntent=new Intent(context, RouteStopActivity.class);
		detailIntent.putExtra("GoBack", goBack);
		detailIntent.putExtra("RouteID", routeId);
		detailIntent.putExtra("StopID", stopId);
		
		if (stopLatitude != null) detailIntent.putExtra("HIGHLIGHTSTOPLO", stopLatitude);
		
		detailIntent.putExtra("Lagitude", url);
		detailIntent.putExtra("Logitude", lurl);
		detailIntent.putExtra("Language", mLanguage);

		context.startActivity(detailIntent);
	} 
	
	/**
	 * Sets the title and stop name, then either sorts stopInfoList in place and binds
	 * AdaptorBusStop, or hands the list, sort flag and tab id to AdaptorNearStop. With isRefresh
	 * false a new adapter is created; with true the existing one is reused, so a refresh needs an
	 * earlier non-refresh call.
	 */
	public void showStopInfo(boolean isRefresh, boolean sortByTime, final int id) {

		String newTitle = Translation.translation("經過") + " " + mStopName[1] + " " + Translation.translation("的公車");
		if (mStopLocationId != null &&
			Config.cityId != null && Config.cityId.size() > 0 && 
			Config.cityId.get(0).equals("ire")) {
			// substring(3) drops the first three characters of the location id, so a location id
			// of "abc12" shows as "12".
			newTitle = Translation.translation("經過") + " " + mStopLocationId.substring(3) + " " + mStopName[1] + " " + Translation.translation("的公車");
		}
		newTitle = newTitle.replace("MTA_", "");
		// Checks the whole cityId list, not only its first entry; the transfer-mode titles below
		// still take precedence.
		if (mStopLocationId != null && Config.cityId != null && (Config.cityId.contains("wil") || Config.cityId.contains("ptl"))) {
			newTitle = mStopLocationId.substring(3) + "\n" + mStopName[1];
		}
		
		if (mShowTransferRoute != null && mShowTransferRoute.equals("1")) {
			newTitle = mStopName[1].replace("MTA_", "") + "  " + Translation.translation(this.mLanguage,"附近公車轉乘資訊", " Nearby Bus Routes");
		} else if (mShowTransferRoute != null && mShowTransferRoute.equals("nearby")) {
			newTitle = mStopName[1].replace("MTA_", "") + "  " + Translation.translation(this.mLanguage,"附近公車站牌", " Nearby Bus Routes");
		}
		getActionBar().setTitle(newTitle); 
		
		// Records whether any route id starts with "lot" or "lon"; only "lot" without "lon" counts
		// in the adapter choice below.
		boolean bLOTActionRoute = false, bLONActionRoute = false;
		for (StopInfo s1 : stopInfoList) {
			if (s1.routeId.startsWith("lot") ) {
				bLOTActionRoute = true;
			}
			if(s1.routeId.startsWith("lon") ) {
				bLONActionRoute = true;
			}
		}
		
		if (mStopLocationId != null && !mStopLocationId.isEmpty() &&
			Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).startsWith("sin") || Config.cityId.get(0).startsWith("ptl"))) {
			tvStopName.setText(mStopName[1] + " #" + mStopLocationId.substring(3));
		}
		else tvStopName.setText(mStopName[1]);
		
		// Operator grouping means the bus-stop adapter is used only when mShowTransferRoute is
		// null and one of the city conditions holds; otherwise AdaptorNearStop is used.
		if (mShowTransferRoute == null
				&& (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) && !Config.cityId.get(0).equals("rom")
				|| (bLOTActionRoute == true && bLONActionRoute == false)
				|| CityGroupCheck.isLOSGroupCity(Config.cityId.get(0))
				|| CityGroupCheck.isNYCGroupCity(Config.cityId.get(0))
				|| Config.cityId.get(0).equals("bru")
				|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
				|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
				|| Config.cityId.get(0).equals("bar")
				|| Config.cityId.get(0).equals("ire")
				|| Config.cityId.get(0).equals("wil"))) {
			tvStopName.setVisibility(View.GONE);
		
			if (!sortByTime) {
				if (mShowTransferRoute != null) {
					try {
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo s1, StopInfo s2) {
								if (s1.transferPlatform.equals(s2.transferPlatform))
									return s1.routeName().compareTo(s2.routeName());
								else return s1.transferPlatform.compareTo(s2.transferPlatform);
							}
						});
					} catch(Exception er) {}
					
				} else {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo s1, StopInfo s2) {
							return s1.routeName().compareTo(s2.routeName());
						}
					});
				}
			} else {
				// Current time as zero-padded "HH:mm", so 9:05 gives "09:05", compared by
				// ShowDetailInfo.diffHHMM with a stop's platform text.
				Date d = new Date();
				final String curTime = String.format("%02d", d.getHours()) + ":" + String.format("%02d", d.getMinutes());
				
				// move status codes behind real estimates while sorting; restored below
				for (StopInfo s: stopInfoList) {
					// Example: -98 becomes 99999 and -3 becomes 999996, so any negative value
					// sorts after real estimates, with former -98 entries ahead of other
					// negatives.
					if (s.estimateTime == -98) {
						s.estimateTime = 99999;
					}else if (s.estimateTime < 0) {
						s.estimateTime += 999999;
					}
				}
				if (mShowTransferRoute != null) {
					try {
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo s1, StopInfo s2) {
								if (s1.transferPlatform.equals(s2.transferPlatform)) {
									int s1Time = s1.estimateTime, s2Time = s2.estimateTime;
									if (s1Time == 99999 && s1.platform != null && !s1.platform.isEmpty()) s1Time = ShowDetailInfo.diffHHMM(curTime, s1.platform);
									if (s2Time == 99999 && s2.platform != null && !s2.platform.isEmpty()) s2Time = ShowDetailInfo.diffHHMM(curTime, s2.platform);
									
									if (s1Time>s2Time) {
										return 1;
									}
									else if (s1Time < s2Time) return -1;
								} else {
									return s1.transferPlatform.compareTo(s2.transferPlatform);
								}
								return 0;
								
							}
						});
					} catch(Exception er){}		
				} else {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo s1, StopInfo s2) {
							// Entries at 99999 with non-empty platform text are ranked by
							// ShowDetailInfo.diffHHMM of the current time and that text instead of
							// 99999.
							int s1Time = s1.estimateTime, s2Time = s2.estimateTime;
							if (s1Time == 99999 && s1.platform != null && !s1.platform.isEmpty()) s1Time = ShowDetailInfo.diffHHMM(curTime, s1.platform);
							if (s2Time == 99999 && s2.platform != null && !s2.platform.isEmpty()) s2Time = ShowDetailInfo.diffHHMM(curTime, s2.platform);
							
							if (s1Time>s2Time) {
								return 1;
							}
							if (s1Time<s2Time) return -1;
							return 0;
						}
					});
				} 
				// Undoes the shift: 99999 goes back to -98 and 999996 back to -3, leaving the
				// adapter with the original codes.
				for (StopInfo s: stopInfoList) {
					if (s.estimateTime == 99999) s.estimateTime = -98;
					else if (s.estimateTime > 900000) s.estimateTime -= 999999;
				}
			}
			// Allows the stop name text to wrap instead of being cut to one line.
			tvStopName.setSingleLine(false);
			tvStopName.setEllipsize(null);
			
			if (!isRefresh) {
				adapterBusStop = new AdaptorBusStop(null, this.mContext, this.mActivity, stopInfoList, new ArrayList<String>(), "", new HashMap<>(), new ArrayList<>(), 1, this.mLanguage, null);
				lv.setAdapter(adapterBusStop);
				
				int fontIndex = RecentFontSize.getFontIndex();
				// Row dividers are removed for middle or extra font styles, or when the first
				// route uses linked-line arrival display.
				if (stopInfoList != null && stopInfoList.size() > 0 &&
					(RecentFontSize.isMiddleType(fontIndex) || RecentFontSize.isExtraStyle(fontIndex) || 
					RouteStopActivity.bUsedLinkedLineArrival(stopInfoList.get(0).routeId))){
					lv.setDivider(null);
					lv.setDividerHeight(0);
				}
			} else {
				adapterBusStop.setData(stopInfoList, new ArrayList<String>(), "", new HashMap<>(), new ArrayList<>(), null);
				adapterBusStop.notifyDataSetChanged();
			}
		} else { 
			// AdaptorNearStop gets the sort flag and tab id itself instead of a list sorted here.
			if (!isRefresh) {
				adapter = new AdaptorNearStop(mActivity, this.mContext, stopInfoList, sortByTime, id, mLanguage, mShowTransferRoute);
				lv.setAdapter(adapter);
				if (mShowTransferRoute != null) {
					lv.setDivider(null);
					lv.setDividerHeight(0);
				}
			} else {
				adapter.setData(stopInfoList, sortByTime, id);
				adapter.notifyDataSetChanged();
			}
		}

		// The listener and choice mode are reset on each draw, including refreshes.
		lv.setOnItemClickListener(lvClickBusRoute);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
	}
	AdapterView.OnItemClickListener lvClickBusRoute = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position,long aid) {
			StopInfo forward = (StopInfo) parent.getItemAtPosition(position);
			 
			// goBack is parsed as an int, so a non-numeric value throws NumberFormatException from
			// the click.
			int goBack = Integer.parseInt(forward.goBack);
			String routeId = forward.routeId;
			showRouteStopActivity(mContext, routeId, forward.stopId, forward.stopLocationId, lag[1], log[1], goBack);
		}
	};

    /**
     * Walk path runs from the index 0 point to the stop at index 1.
     */
    public void showWalkPath() {
    	ShowStopWalkPath swp = new ShowStopWalkPath();
    	swp.processWalkPath(this.mContext, mActivity, mStopName[1], lag[0], log[0], lag[1], log[1], mLanguage);
    }

	/**
	 * Runs on the main thread for each half-second tick posted by timerUpdateMsg.
	 */
	public Handler refreshMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextView tv = (TextView) findViewById(R.id.tvOneStopUpdateMsg);
			tv.setText(Translation.translation("離下次資料更新") + " " + refreshTimer + Translation.translation("秒"));
			tv.setVisibility(View.GONE);
			
			// Lowers the countdown only when the count is 0; the count then alternates 0,1,0, so
			// two 500 ms ticks take one second off.
			if (refreshTimer > 0 && refreshTimerCount == 0) {
				refreshTimer--;
			}  
			refreshTimerCount++;
			if (refreshTimerCount == 2) refreshTimerCount = 0;
	
			// For these cities, completion is checked against this stop list; for others, against
			// the downloader as a whole.
			if (CityGroupCheck.isLOSGroupCity(Config.cityId.get(0))
					|| Config.cityId.get(0).equals("ptl") 
					|| Config.cityId.get(0).equals("sin") 
					|| CityGroupCheck.isNYCGroupCity(Config.cityId.get(0))
					|| Config.cityId.get(0).equals("hkb")
					|| Config.cityId.get(0).equals("bru")
					|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
					|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
					|| Config.cityId.get(0).equals("bar")
					|| Config.cityId.get(0).equals("ire")
					|| Config.cityId.get(0).equals("wil")) {
				// The list redraws every half second while data is still arriving; once complete,
				// it redraws one last time if bFirstTime is set, then only the periodic timer
				// redraws.
				if (!Config.getDownloadComplete(stopInfoList)) {
					refresh();
				} else {
					if (bFirstTime) {
						refresh();
						bFirstTime = false;
					}
				}
			} else {
				if (!Config.getDownloadComplete()) {
					refresh();
				} else {
					if (bFirstTime) {
						refresh();
						bFirstTime = false;
					}
				}
			}
		}
	};
	/**
	 * Runs on the Timer's thread, so it only posts a message; the UI work happens in
	 * refreshMsgHandler.
	 */
	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();			 
		}
	};

	/**
	 * A cancelled Timer cannot be scheduled again; setupRefreshTimer creates new Timer instances.
	 */
	public void cancelTimer() {
		refreshTimer = Config.RefreshTime;
		if (timer1 != null) timer1.cancel();
		if (timer2 != null) timer2.cancel();
	}
	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		timerRefresh tRefresh = new timerRefresh();
		// Seconds become milliseconds: a RefreshTime of 30 gives a 30000 ms delay and period.
		timer1.schedule(tRefresh, refreshTimer*1000, refreshTimer*1000); 
		
		timer2 = new Timer();
		timerUpdateMsg msgRefresh = new timerUpdateMsg();
		timer2.schedule(msgRefresh, 500, 500);
		refreshTimerCount = 0;
	}
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Redraws, then restarts the countdown shown by refreshMsgHandler.
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};
	/**
	 * Updates arrival times in stopInfoList through Util.refreshArrivalTime, then redraws the
	 * current tab with the existing adapter.
	 */
	public void refresh() {
		Util.refreshArrivalTime(stopInfoList);
		
		int id = mTabHost.getCurrentTab();
		showStopInfo(true, mSortbyTime, id);	
	}
	
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}		
	}
	
	/**
	 * Hands the ad task to ActivityUtil.runOnce with 50; timerAds moves onto the UI thread, where
	 * views must be touched.
	 */
	public void setupTimerShowADS() {
		timerAds tAds = new timerAds();
		ActivityUtil.runOnce(tAds, 50);
	}
	public class timerAds extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	showADS();
	            }});
		}
	}
	public void showADS() {
		AdView adView;

		// Ads load only when the showads resource is "1" and Config.SHOWADS is true; otherwise the
		// ad view is hidden.
		if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		} else {
			adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.GONE);			
		}
	};
	
	/**
	 * Sets a nameEng flag on each stop by route prefix; the GTFS and LOS check runs second, so "0"
	 * wins for a route matching both groups.
	 */
	public void resetStopInfoArrivalTime() {
		for(StopInfo st : stopInfoList) {
			if (CityGroupCheck.isNYCGroupCity(st.routeId)
					|| st.routeId.startsWith("hkb")
					|| st.routeId.startsWith("bru")
					|| DownloadEstimateTime.isCTAGroupCity(st.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(st.routeId)
					|| st.routeId.startsWith("bar")
					|| st.routeId.startsWith("ire")
					|| st.routeId.startsWith("wil")
					|| st.routeId.startsWith("lot")) {
				st.nameEng = "2";
			}
			if (DownloadEstimateTime.isSupportedGFTSCity(st.routeId) || CityGroupCheck.isLOSGroupCity(st.routeId)) {
				st.nameEng = "0";
			}
		}
	}

	/**
	 * Normal mode hides the map and shows street view for lag[1],log[1] in the WebView; transfer
	 * mode hides the WebView, shows the radius and hint, and requests the map.
	 */
	public void showImage() {
		try {
			LinearLayout llMap = (LinearLayout) findViewById(R.id.llOneStopWebView);
			WebView wvMap = (WebView) findViewById(R.id.wvStreetMap);
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapshowonestopmap);

			if (mShowTransferRoute == null) {
				mapFragment.getView().setVisibility(View.GONE);
				ProgressBar pgStreetPhoto = (ProgressBar) findViewById(R.id.ivOneStopProgress);
				pgStreetPhoto.setVisibility(View.GONE);
				NearbyGoogleMapActivity.showStreetViewOnWebView(wvMap, lag[1], log[1]);
				return;
			}

			wvMap.setVisibility(View.GONE);
			ProgressBar pgStreetPhoto = (ProgressBar) findViewById(R.id.ivOneStopProgress);
			pgStreetPhoto.setVisibility(View.GONE);

			try {
				tvRadius.setVisibility(View.VISIBLE);
				// The radius is rounded to whole meters, so 152.6 shows as "153".
				String scale = String.format("%.0f", mRadius);
				tvRadius.setText(Translation.translation(this.mLanguage, "方圓" + scale + "公尺內", "Radius: " + scale + "m"));
				
				TextView tvHint = (TextView) findViewById(R.id.tvOneStopHint);
				tvHint.setVisibility(View.VISIBLE);
				tvHint.setText(Translation.translation(mLanguage, "點選站牌可直接看到站時間", "Click stop name to show arrival time"));
			} catch (Exception e) {}

			// onMapReady then draws markers from transferRouteStopInfo, which onCreate fills right
			// after this call.
			mapFragment.getMapAsync(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Tab tags are the translated names, so indexOf maps a tag back to 0, 1 or 2 and redraws that
	 * tab with a new adapter.
	 */
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() { 
		@Override
		public void onTabChanged(String v) {
			int id = allTabNames.indexOf(v);
			if (id  >= 0) {
				showStopInfo(false, mSortbyTime, id);
			}
		}
	};
	public void showTabSet() {

		allTabNames = new ArrayList<String> ();
		allTabNames.add(Translation.translation("全部"));
		allTabNames.add(Translation.translation("去程"));
		allTabNames.add(Translation.translation("返程"));	
		
		// All three tabs use the same ListView as their content; only the tab index passed to the
		// adapter differs.
		for (int i=0;i<allTabNames.size();i++) {
			String curText = allTabNames.get(i);
			TabHost.TabSpec curtab=mTabHost.newTabSpec(curText);
			curtab.setIndicator(curText);
			int resId = R.id.lvOneStopDetaiInfo;
			curtab.setContent(resId);

			mTabHost.addTab(curtab);
		}
		for(int i=0; i < allTabNames.size(); i++) 
	    {
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			// The height is set in raw pixels, not density-scaled units.
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = 95;
			tv.setTextColor(Color.parseColor("#55aabb"));
	        tv.setTextSize(15);
	        tv.setAllCaps(false);
	        tv.setSingleLine(true);
	        tv.setTypeface(null, Typeface.NORMAL);
	        
	        Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.selectorwhite); 
	        tv.setBackground(mDrawable);
	    }
		// Switching to tab 1 and back to 0 before the listener is attached leaves tab 0 current
		// without calling showStopInfo; the explicit call at the end draws it.
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(clickTab);
		
		try {
			CityGroupCheck.setRouteFare(this.getResources().getString(R.string.banner_ad_unit_id));
		} catch(Exception er) {}

		// The tab strip is hidden for these cities and in transfer mode, leaving the list on tab
		// 0, which shows all stops.
		if (Config.cityId != null && (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ||
			CityGroupCheck.isLOSGroupCity(Config.cityId.get(0)) ||
			CityGroupCheck.isNYCGroupCity(Config.cityId.get(0)) ||
			Config.cityId.get(0).equals("bru") ||
			DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
			DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
			Config.cityId.get(0).equals("bar") ||
			Config.cityId.get(0).equals("ire") ||
			Config.cityId.get(0).equals("wil") ||
			Config.cityId.get(0).equals("sin") ||
			Config.cityId.get(0).equals("ptl") )) { //hide tabWidget anyway

			mTabHost.getTabWidget().setVisibility(View.GONE);
		}
		if (mShowTransferRoute != null) {
			mTabHost.getTabWidget().setVisibility(View.GONE);
		}

		// First draw with isRefresh false creates the adapter that later refreshes reuse.
		showStopInfo(false, mSortbyTime, 0);
	}

	public void writeRouteLog(String routeId, String srchRoute) {

		try {
			// onCreate passes the stop location id as routeId; a null id or missing city skips the
			// log, and any exception is dropped.
			if (Config.cityId != null && Config.cityId.size() > 0 && routeId != null) {
				FeedbackDataFetcher.writeRouteLog(2, Config.cityId.get(0), Config.mSerialNo, srchRoute, routeId, lag[0], log[0]);
			}
		} catch (Exception e) {
		}
	}
	
	public void setTransferRouteStopMapSize() {
		try {
			if (mShowTransferRoute == null) return;
			
			// 220 dp to pixels, rounded: at density 2.0, 220 × 2 + 0.5 = 440.5, stored as 440.
			int heightDp = 220;
	        final float scale = getResources().getDisplayMetrics().density;
	        int heightPx = (int) (heightDp*scale + 0.5f);   
	        RelativeLayout rlOneStopMap= (RelativeLayout) findViewById(R.id.llOneStopMap);
			ViewGroup.LayoutParams params = rlOneStopMap.getLayoutParams();
			params.height = heightPx;
			
		} catch(Exception e){}		
	}
	/**
	 * Groups stops into platforms: the key is the stop name plus bearing, or plus goBack when the
	 * bearing is empty; a stop joins an existing group when it has the same name within 5 units of
	 * GPSDistance.
	 */
	public void getTransferRouteStopInfo() {
		try {
			if (mShowTransferRoute == null) return;
			transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>();
			transferRouteCenter = null;
			int idx = 0;
			for (StopInfo sInfo : stopInfoList) {
				String key = sInfo.bearing();
				String stopKey = sInfo.name();
				String c = null;
				// Only the first stop can set the center, since idx stays 0 and the center null
				// only on the first pass.
				if (idx == 0 && transferRouteCenter == null) {
					transferRouteCenter = new LatLng(sInfo.lat(), sInfo.log());
				}
				if (key == null || key.isEmpty()) {
					key = "" + sInfo.goBack; //go/back
				}
				if (!key.isEmpty()) {
					stopKey = stopKey + "_" + key;
				}
				
				boolean bExist = false;
				for(String oldStopKey : transferRouteStopInfo.keySet()) { //same-named stop within 5 meters
					for (StopInfo oldInfo : transferRouteStopInfo.get(oldStopKey)) {
						// A match replaces the computed key, so same-named stops close together
						// share one platform even with different bearings or directions.
						if (GPSDistance.GetDistance(oldInfo.lat(), oldInfo.log(), sInfo.lat(), sInfo.log()) < 5) {
							if (sInfo.name().equals(oldInfo.name())) {
								stopKey = oldStopKey;
								bExist = true;
								break;
							}
						}
					}
					if (bExist)
						break;
				}
				
				ArrayList<StopInfo> tempInfo = transferRouteStopInfo.get(stopKey);
				if (tempInfo == null) {
					tempInfo = new ArrayList<StopInfo>();
					// idx counts groups, so letters run 0 → "A", 1 → "B"; a 27th group gets the
					// character after "Z".
					c = String.format("%c", (char) (idx + 65));
					sInfo.transferPlatform = c;
					idx++;
					tempInfo.add(sInfo);
					transferRouteStopInfo.put(stopKey, tempInfo);
				}
				else {
					// A joining stop copies the letter of the group's first stop, so every member
					// shares it.
					c = tempInfo.get(0).transferPlatform;
					sInfo.transferPlatform = c;
					tempInfo.add(sInfo);
				}
			}
		} catch(Exception er) {}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		makeStopMarker(mMap);
	}
	
	/**
	 * Adds one marker per platform group at its first stop's position, labeled with the letter and
	 * name, plus a focus marker when a focus point exists. It then wires marker clicks to the
	 * list, sets the info window, and centers the camera.
	 */
	public void makeStopMarker(GoogleMap googleMap) {
		try {
			if (transferRouteStopInfo == null) return;
			for (String stopName : transferRouteStopInfo.keySet()) {
				ArrayList<StopInfo> listInfo = transferRouteStopInfo.get(stopName);
				String name = listInfo.get(0).name();
				
				double lag = listInfo.get(0).lat(), log = listInfo.get(0).log();
				String c = listInfo.get(0).transferPlatform;

				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(lag, log));
		
				IconGenerator iconFactory = new IconGenerator(mContext);
				// Platform "A" gets style 6 only when there is no focus point; every other marker
				// gets style 5.
				if (c.equals("A") && mFocusLat == 0 && mFocusLog == 0) iconFactory.setStyle(6);
				else iconFactory.setStyle(5);
				iconFactory.setContentPadding(2, 0, 2, 0);
				iconFactory.setTextSize(10);
				Bitmap icon = iconFactory.makeIcon(c, name);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
				markerOptions.title("");
				// The snippet holds the platform letter, which the click listener matches against
				// list rows.
				markerOptions.snippet(c);

				googleMap.addMarker(markerOptions);
			}
			
			// A focus point replaces the first stop as the camera center.
			if (mFocusLat != 0 && mFocusLog != 0) {
				transferRouteCenter = new LatLng(mFocusLat, mFocusLog);

				String name = Translation.translation(mLanguage, "目前位置", "My Location");			
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(mFocusLat, mFocusLog));
				IconGenerator iconFactory = new IconGenerator(mContext);
				iconFactory.setStyle(3);
				iconFactory.setContentPadding(2, 0, 2, 0);
				iconFactory.setTextSize(10);
				Bitmap icon = iconFactory.makeIcon(name);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
				markerOptions.title("");
				markerOptions.snippet("");
				googleMap.addMarker(markerOptions);
			}
			
			// A click redraws the list, then scrolls to the first row whose platform letter
			// matches the snippet; the focus marker's empty snippet matches no row, so the list
			// does not move.
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					if (marker != null) {
						try {
						String c = marker.getSnippet();
						showStopInfo(true, mSortbyTime, 0);
						int idx = 0;
						boolean bFound = false;
						// adapter is AdaptorNearStop, which transfer mode always uses because the
						// bus-stop adapter needs mShowTransferRoute to be null.
						for (StopInfo sp: adapter.getStopInfoList()) {
							if (sp.transferPlatform.equals(c)) {
								bFound = true;
								break;
							}
							idx++;
						}
						if (!bFound) idx = -1;
						marker.showInfoWindow();
						if (idx != -1) lv.setSelection(idx);
						return true;
						} catch(Exception er) {} 
					}
					return true;
				}
			});
			try {
				// getInfoWindow supplies the whole window from a fresh inflated layout;
				// getInfoContents returning null is not reached while getInfoWindow returns a
				// view.
				googleMap.setInfoWindowAdapter(adapterInfoWindow);
			} catch(Exception er) {}
	
			if (transferRouteCenter != null) {
				// Zoom level 17 on the center; the circle's radius is in meters, as CircleOptions
				// expects.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, 17));
				if (mRadius != 0) drawCircle(googleMap, transferRouteCenter, mRadius);
			}
		} catch(Exception er) {
		
		}
	}
	/**
	 * Draws a gray outline one pixel wide with a transparent fill; failures are ignored.
	 */
	public void drawCircle(GoogleMap googleMap, LatLng center, double radius) {
		try {
			CircleOptions circleOptions = new CircleOptions(); 
			circleOptions.center(center);
			circleOptions.radius(radius);
			circleOptions.strokeColor(Color.GRAY);
			circleOptions.fillColor(Color.TRANSPARENT);
			circleOptions.strokeWidth(1);
			googleMap.addCircle(circleOptions);
			
		} catch(Exception e) {}
	}
	
	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
	    @Override
	    public View getInfoWindow(Marker marker) {

	        View v = mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);

	        return v;

	    }

	    @Override
	    public View getInfoContents(Marker marker) {

	        return null;
	    }
	};
	public void removeDuplicateStop(ArrayList<StopInfo> stopList) {
	}


}
