/*
 * Shows the bus stops near a position passed in by the launching intent, lets the user change the
 * search radius or pick a new search point on a map, and opens route or single-stop screens from
 * the list. onCreate reads the stop map and coordinates from the intent, and showNearStop binds
 * them to an AdaptorNearStop, or to an introduction text when there are no stops. The radius menu
 * and the map-search result both query Util.getNearestStop around lag/log and feed the result back
 * through showNearStop. The shared state is lag/log for the current search point, oriLag/oriLog
 * for the start point, radius with its menu index, and bHasContent, which decides whether an ad
 * loads.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.FeedbackClient;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorNearStop;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.traininfo.AdaptorTrainInstruction;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class NearStopActivity extends Activity{
	Button btnRouteStopToDeparture;
	Button btnRouteStopToDestination;
	
	/**
	 * Start position from the intent. It stays fixed while lag/log move after a map search, so
	 * showDirection always routes from here.
	 */
	public double oriLog;
	public double oriLag;
	
	String mLanguage;
	public double lag;
	public double log;

	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> stopLocationId;


	ListView lv;

	public String mRouteId;
	
	Timer timer1 = null;
	Timer timer2 = null;

	public Activity mActivity;
	public Context mContext;
	public Menu mMenu;
	
	int mGoBack = 0;
	/**
	 * Stops around lag/log within radius, keyed by string. It is replaced on each radius change
	 * and on each successful map search, and is never null after onCreate.
	 */
	HashMap<String, ArrayList<StopInfo>> mStopInfoList = null;

	AdaptorNearStop adapterNearStop;
	
	boolean mSortbyTime = false;

	public static final int RESULT_POSITION = 1;
	
	//radius
	public int DEFAULT_RADIUS = (int) Util.NearestThreshold;
	/**
	 * Starts at Util.NearestThreshold. That value only gets a checked menu entry if it equals one
	 * of radiusList's values.
	 */
	public int radius =  DEFAULT_RADIUS;
	public int currentSelectedRadiusIndex = 1;
	/**
	 * Parallel to radiusList: the menu item at index i selects radiusList[i] metres, so both
	 * arrays must keep the same order and length.
	 */
	public int[] radiusItemId = new int[] {R.id.nearstopmenu_300, R.id.nearstopmenu_500, R.id.nearstopmenu_1000, R.id.nearstopmenu_1500};
	public int[] radiusList = new int[] {300, 500, 1000, 1500};
	
	String mShowTransferRoute = null;

	boolean bCreate = true;
	
	boolean bHasContent = true; 

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_info);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
		RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);
						
		mContext = this;
		mActivity = this;
		
		lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);

		try{
			Config.setRouteCode(this.getResources().getString(R.string.banner_ad_unit_id));
		}catch(Exception e){}

		Intent it = getIntent();

		// Falls back to an empty map so that later size() calls and showNearStop's empty branch
		// work when the extra is missing.
		mStopInfoList = (HashMap<String, ArrayList<StopInfo>>) it.getSerializableExtra("StopInfoList");
		if (mStopInfoList == null)mStopInfoList = new HashMap<String, ArrayList<StopInfo>>();

		lag = it.getDoubleExtra("Lagitude", 0);
		log = it.getDoubleExtra("Logitude", 0);

		// Kept apart from lag/log, which onActivityResult may later move to a point picked on the
		// map.
		oriLag = lag;
		oriLog = log;
		
		
		
		mLanguage = it.getStringExtra("Language");
		if (mLanguage == null)mLanguage = "Zh_tw";

		String title = it.getStringExtra("Query");
		if (title != null)getActionBar().setTitle(Translation.translation(title));

		try{
			 TextView tv = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
			 tv.setVisibility(View.GONE);
		 }catch(Exception e){}
		
		try{
			// For cities where Config.cityId's first entry makes bHideFavoriteStopTabCity true, an
			// empty result closes the screen with a toast instead of showing the introduction. Any
			// exception, such as an empty cityId list, skips this check.
			if (MainActivity.bHideFavoriteStopTabCity(Config.cityId.get(0))){
				if (mStopInfoList == null || mStopInfoList.size() == 0){
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "找不到附近站牌的相關資料", "No nearby stop is found."), Toast.LENGTH_SHORT).show();
					finish();
				}				
			}	
		}
		catch(Exception ex){}
	
		// Maps the starting radius to its menu index, for example 500 gives index 1; a value not
		// in radiusList gives -1.
		setCurrentSelectedRadiusIndex(radius);
		
		 setupTimerShowADS();

		try {
			FeedbackClient
					.setRouteCode(Config.getRouteCode());
		} catch (Exception e) {
		}

		mShowTransferRoute = it.getStringExtra("ShowTransferRoute");
		// A screen opened with ShowTransferRoute and at least one stop goes straight to the
		// grouped map; otherwise the list is drawn.
		if (mShowTransferRoute != null && mStopInfoList.size() > 0)showNearStopMapByGroup(mContext, lag, log);
		else showNearStop(mStopInfoList, lag, log, false, mSortbyTime);

	}
	
	
	@Override
	public void onPause() {
		super.onPause();

		// Pairs with resumeDownload in onResume so the shared estimate download does not run while
		// this screen is hidden.
		if (Config.downloadEstimateTime != null)Config.downloadEstimateTime.pauseDownload();

	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// The first onResume comes right after onCreate, so it is skipped. Later resumes either
		// close a transfer-route screen instead of refreshing it, or restart the shared download.
		if (bCreate)bCreate = false;
		else{
			//Do not refresh when transfer route
			if (mShowTransferRoute != null)finish();						
			else if (Config.downloadEstimateTime != null)Config.downloadEstimateTime.resumeDownload();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		
		mMenu = menu;

		// Only "En" picks the English menu; any other language code, including the "Zh_tw"
		// default, gets the Chinese one.
		if (mLanguage.equals("En"))inflater.inflate(R.menu.nearstopmenuen, menu);
		else inflater.inflate(R.menu.nearstopmenu, menu);

		// mMenu must be set before this call, because setMenuItemCheck and changeFontSizeIcon both
		// read it.
		setMenuItemCheck();
				
		changeFontSizeIcon(mMenu);

		return true;
	}

		
	/**
	 * Moves RecentFontSize to its next size, then updates the toolbar icon and redraws the
	 * existing rows without rebuilding the adapter.
	 */
	public void changeFontSize(){
		try{
			RecentFontSize.setNextFont();
			
			changeFontSizeIcon(mMenu);

			if (adapterNearStop != null){
				adapterNearStop.setFontSize();
				adapterNearStop.notifyDataSetChanged();
			}
						
		}catch(Exception e){e.printStackTrace();}
	}
	
	
	public void changeFontSizeIcon(Menu menu){
		try{
			MenuItem mi = menu.findItem(R.id.nearstopmenu_fontsize);
			if (mi == null) return;

			mi.setIcon(RecentFontSize.getFontIcon(mLanguage));
		}catch(Exception e){e.printStackTrace();}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.nearstopmenu_fontsize:
			// The font-size item opens the route demo dialog; its dismiss listener refreshes the
			// icon and the list.
			showRouteDemo();			
			break;

		case R.id.nearstopmenusearchstop:
			searchStopOnMap();
			break;
			
		case R.id.nearstopmenu_map:
			clickMap();
			break;		

		default:
			// Radius items are not matched by case labels; the selected id is looked up in
			// radiusItemId to find its index. Ids that are in neither the cases nor the array do
			// nothing, and every item returns true.
			int selectedId = item.getItemId();
			int UpdateID = -1;
			for (int i = 0; i < radiusItemId.length; i++) {
				if (selectedId == radiusItemId[i]) {
					UpdateID = i;
					break;
				}
			}
			if (UpdateID >= 0) {
				// The radius is set before changeRadius, which queries with the new value. The
				// index and check marks are updated only after that.
				radius = radiusList[UpdateID];
				changeRadius();
				currentSelectedRadiusIndex = UpdateID;
				setMenuItemCheck();
			}			
		}

		return true;
	}
	
	
	
	/**
	 * Checks the radius item at submenu position currentSelectedRadiusIndex + 1 and unchecks the
	 * other radius items. For example, index 2 (1000 m) checks position 3. Submenu items whose ids
	 * are not in radiusItemId are left as they are.
	 */
	public void setMenuItemCheck() {
		Menu menu = mMenu.findItem(R.id.nearstopmenu_scope).getSubMenu();

		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);

			int menuID = menuItem.getItemId();

			boolean isUpdateID = false;
			for (int j = 0; j < radiusItemId.length; j++) {
				if (menuID == radiusItemId[j]) {
					isUpdateID = true;
					break;
				}
			}

			if (isUpdateID) {
				if (i == currentSelectedRadiusIndex + 1) {
					menuItem.setChecked(true);
				}

				else {
					menuItem.setChecked(false);
				}
			}
		}

	}
	
	
	public void setCurrentSelectedRadiusIndex(int r){
		int index = -1;
		
		for (int i = 0 ; i < radiusList.length ; i++){
			if (r == radiusList[i]){
				index = i;
				break;
			}
		}
		
		currentSelectedRadiusIndex = index;
	}
	
	
	public void changeRadius(){
		// Queries around the current lag/log, which may be a point picked on the map rather than
		// the start position.
		mStopInfoList = Util.getNearestStop(lag, log, null,  radius);
		if (mStopInfoList == null)mStopInfoList = new HashMap<String, ArrayList<StopInfo>>();
		showNearStop(mStopInfoList, lag, log, false, mSortbyTime);
	}
	
	public void clickMap(){
		showNearStopMapByGroup(mContext, lag, log);
		
	}
	
	
	public void showOneStopActivity(Context mContext, String StopName,
			double StopLag, double StopLog, String routeID){
		

		Intent it = new Intent( mContext, ShowOneStopActivity.class);
		// Entry 0 is the current position and entry 1 is the chosen stop; the coordinate arrays
		// use the same order.
		String[] mStopName = {Translation.translation("目前位置"), StopName};
		double[] mStopLag = new double[2];
		double[] mStopLog = new double[2];
		mStopLag[0] = lag; mStopLog[0] = log;
		mStopLag[1] = StopLag; mStopLog[1] = StopLog;

		it.putExtra("StopName", mStopName);
		it.putExtra("Lagitude", mStopLag);
		it.putExtra("Logitude", mStopLog);
		it.putExtra("Language", mLanguage);
		
		if (routeID != null) it.putExtra("RouteID", routeID);
		
		mContext.startActivity(it);
				
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	OnItemClickListener lvclickNearStop = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			StopInfo stopInfo = (StopInfo) parent
					.getItemAtPosition(position);
			
			// Rows with the "NOSTOP" route id are placeholders and do nothing on click.
			if (stopInfo.routeId.equals("NOSTOP"))return;
			
			if (stopInfo != null
					&& adapterNearStop != null) {
				
				// Rows with a route id that are not direction rows in the adapter open the route's
				// stop list, with goBack parsed to an int. All other rows open a single-stop map.
				if (!stopInfo.routeId.isEmpty() && !adapterNearStop.directionPosition.contains(position)){
					
					int mGoBack = Integer.parseInt(stopInfo.goBack);
					showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.stopId,
							stopInfo.stopLocationId, lag, log, mGoBack);
					
				}else{
					
					// Only for the city ids "ire", "wil" and "ptl" is the stop's location id sent
					// as the RouteID extra; other cities send none.
					if (Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil") || Config.cityId.get(0).equals("ptl")))
						showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), stopInfo.stopLocationId);
					else showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), null);
				}
				
			}
		}
	};

	
	public void showNearStop(HashMap<String, ArrayList<StopInfo>> mStopInfoList, double lag, double log, boolean keepFocus, boolean sortByTime){
		// An empty or null map turns off the content flag so showADS hides the ad. It then shows
		// the raw introduction text and removes the click listener, since those rows are not
		// StopInfo.
		if (mStopInfoList == null || mStopInfoList.size() == 0){
			
			bHasContent = false;
			showADS();
			
			showNearStopIntroduction(lv, "nearbystopintro", "NEARBYSTOP");
			lv.setOnItemClickListener(null);
			
			return;
		}

		// With keepFocus the existing adapter is fed new data in place; otherwise a fresh adapter
		// replaces it. Every call in this activity passes false.
		if (keepFocus && adapterNearStop != null){
			adapterNearStop.setData(lag, log, mStopInfoList, sortByTime);
			adapterNearStop.notifyDataSetChanged();

		}else{
			adapterNearStop = new AdaptorNearStop(mActivity, mContext, lag, log, mStopInfoList, sortByTime, mLanguage);
			lv
				.setAdapter(adapterNearStop);
		}
		
		try{
			if (mStopInfoList != null && mStopInfoList.size() != 0) bHasContent = true;
			else bHasContent = false;

			showADS();
		}catch(Exception e){}

		lv.setOnItemClickListener(lvclickNearStop);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
	}


	public void showRouteStopActivity(Context mContext, String routeID,
			String StopID, String LOC, double CurrentLag, double CurrentLog,
			int GoBack) {

		Intent it = new Intent(mContext, RouteStopActivity.class);

		it.putExtra("GoBack", GoBack);
		it.putExtra("RouteID", routeID);
		it.putExtra("StopID", StopID);
		
		// HIGHLIGHTSTOPLO is added only when a location id exists.
		if (LOC != null)
			it.putExtra("HIGHLIGHTSTOPLO", LOC);

		it.putExtra("Lagitude", CurrentLag);
		it.putExtra("Logitude", CurrentLog);
		it.putExtra("Language", mLanguage);

		mContext.startActivity(it);

	}

	
	public void searchStopOnMap(){
		
		try{

			String[] mStopName = {Translation.translation("目前位置")};
			double[] mStopLag = new double[1];
			double[] mStopLog = new double[1];
			mStopLag[0] = lag; mStopLog[0] = log;
			
						
			Intent it = new Intent(mContext, BasicMapDemoActivity.class);
			
			it.putExtra("Title", Translation.translation(mLanguage, "地圖上找公車站牌", "Search Bus Stops On Map"));

			it.putExtra("StopName", mStopName);
			it.putExtra("Lagitude", mStopLag);
			it.putExtra("Logitude", mStopLog);
			it.putExtra("Language", mLanguage);
			it.putExtra("FocusLagitude", lag);
			it.putExtra("FocusLogitude", log);

			it.putExtra("DetailMarker", false);
			it.putExtra("SearchLocation", true);
			it.putExtra("ShowInstruction", Translation.translation(mLanguage, "移動地圖並在目的站牌附近的地圖上點一下", "Move map and click the location for searching bus stops"));
			it.putExtra("ReturnPosition", true);

			// The picked point comes back through onActivityResult under RESULT_POSITION.
			mActivity.startActivityForResult(it, RESULT_POSITION);

		}catch(Exception e){}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_POSITION: {
			if (resultCode == RESULT_OK) {
				try{
					double mLat = data.getDoubleExtra("Lagitude", 0);
					double mLog = data.getDoubleExtra("Logitude", 0);					
					String ShowLine = data.getStringExtra("ShowLine");
					
					// ShowLine "1" asks for directions from the original start point to the picked
					// point, and the list is left unchanged.
					if (ShowLine != null && ShowLine.equals("1")){
						showDirection(mLat, mLog);
						
					}else{
						// lag/log move before the lookup. So when no stops are found, the list
						// keeps its old content, but later radius changes and map views use the
						// new point.
						lag = mLat;	log = mLog;
						HashMap<String, ArrayList<StopInfo>> stopList = Util.getNearestStop(lag, log, null,  radius);
						if (stopList != null && stopList.size() > 0){
							mStopInfoList = stopList;
							showNearStop(mStopInfoList, lag, log, false, mSortbyTime);							
						}
					}
				}catch(Exception e){}
			}
			break;
		}
		}

	}

	
	public void showDirection(double mLat, double mLog){
		ShowDetailInfo.showLocationRoute(this.mContext, this.mLanguage, "USELATLOG", oriLag, oriLog, mLat, mLog);		
	}
	
	
	public void showNearStopMapByGroup(Context context, final double lat, final double log){
		try{
			String title = Translation.translation(mLanguage, "目前位置", "My Location");
			
			// Passes the current radius; when no transfer stops are found, the method returns
			// without opening anything.
			ArrayList<StopInfo> transferInfo = Util.getTransferStopInfo(lat, log, radius, false);

			if (transferInfo == null || transferInfo.isEmpty())return;
			
			// Sorts nearest first by GPS distance from lat/log. A distance error makes the pair
			// compare equal.
			Collections.sort(transferInfo, new Comparator<StopInfo>(){
				@Override
				public int compare(StopInfo s1, StopInfo s2){
					try{
						double dis1 = GPSDistance.GetDistance(lat, log, s1.lat(), s1.log());
						double dis2 = GPSDistance.GetDistance(lat, log, s2.lat(), s2.log());
						
						if (dis1 > dis2)return 1;
						if (dis1 < dis2)return -1;
					}catch(Exception ex){}
					
					return 0;
				}
			});
			
						
			Intent it = new Intent( context, ShowOneStopActivity.class);
			// Both name and coordinate entries are the current location, because this map has no
			// separate target stop.
			String[] mStopName = {title, title};
			double[] mStopLag = new double[2];
			double[] mStopLog = new double[2];
			mStopLag[0] = lat; mStopLog[0] = log;
			mStopLag[1] = lat; mStopLog[1] = log;

			it.putExtra("StopInfoList", transferInfo);
			it.putExtra("ShowTransferRoute", "nearby");
			// Sent as a double even though radius is an int.
			it.putExtra("Radius", (double)radius);
			it.putExtra("StopName", mStopName);
			it.putExtra("FocusLagitude", lat);
			it.putExtra("FocusLogitude", log);
			
			it.putExtra("Lagitude", mStopLag);
			it.putExtra("Logitude", mStopLog);
			it.putExtra("Language", mLanguage);
			
			context.startActivity(it);					
			
		}catch(Exception e){}
		
	}

	
	public void setupTimerShowADS(){
		 timerAds timerAds = new timerAds();
		 ActivityUtil.runOnce(timerAds, 50);
	}

	
	public class timerAds extends TimerTask {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
				}
			});
		}	
	}
	
	
	public void showADS(){
		// An ad loads only when the showads string resource is "1", Config.SHOWADS is on, and the
		// list has stops; otherwise the ad view is hidden.
		if (this.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS && bHasContent){
			final AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		}else{
			final AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}		
	}
	
	
	public void showRouteDemo(){
		try{
			ShowRouteStopExample bsd = new ShowRouteStopExample();
			bsd.showRouteDemo(mActivity, mContext, mLanguage, onDismissListener);
		}catch(Exception e){}
		
	}
	
	
	OnDismissListener onDismissListener = new OnDismissListener(){

		@Override
		public void onDismiss(DialogInterface dialog) {
			changeFontSizeIcon(mMenu);
			// Rebuilds the adapter so rows pick up any font change made in the dialog.
			showNearStop(mStopInfoList, lag, log, false, mSortbyTime);			
		}
		
	};
	
	
	
	public void showNearStopIntroduction(ListView lvInfo, String fileName, String queryType) {
		try {
			Resources mResources = mContext.getResources();

			int id = mResources.getIdentifier(fileName, "raw",
					mContext.getPackageName());
			InputStream is = mResources.openRawResource(id);
			
			String[] displayContent = FileUtil.readLine(is);
			
			if (displayContent.length != 4)return;
			
			for (int i = 0 ; i < displayContent.length ; i++){
				// Turns the literal backslash-n sequences stored in the file into real line
				// breaks.
				displayContent[i] = displayContent[i].replace("\\n", "\n");			
			}
			
			String display = "\n" + Translation.translation(mLanguage, displayContent[0], displayContent[2]) + "\n\n" + Translation.translation(mLanguage, displayContent[1], displayContent[3]);
			
			AdaptorTrainInstruction adaptorInfo = new AdaptorTrainInstruction(mActivity, queryType, "\n", "", display);
			lvInfo.setAdapter(adaptorInfo);		
		} catch (Exception e) {}		
	}
	
}
