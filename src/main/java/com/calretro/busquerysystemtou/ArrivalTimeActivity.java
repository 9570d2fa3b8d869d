/*
 * Shows estimated arrival times for a list of stop and route entries: either the nearby stops
 * passed in the launching intent or the user's saved favorites. It also lets the user add, remove,
 * import and export favorites. onCreate reads the intent, queues every route or stop location it
 * may show into the shared Config.downloadEstimateTime downloader, builds the tab strip and starts
 * two timers. The timers hand off through Handlers to the UI thread, where refresh() updates
 * times, re-sorts and redraws through showArrivalBus. In favorite mode the tabs map to storage
 * folders (plus two train tabs for one city), and a tab change reloads the list from FavoriteStop
 * or FavoriteTrain. onPause empties the download queue, so onResume has to queue the lists again.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtou.recentinfo.RecentFavoriteStopServiceAlert;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.service.FavoriteStopService;
import com.calretro.busquerysystemtou.traininfo.AdaptorTrainInstruction;
import com.calretro.busquerysystemtou.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the nearby list and the favorite lists at the same time; bFavoriteStop decides which one
 * refresh(), the tabs and the context menu act on.
 */
public class ArrivalTimeActivity extends Activity {
	ListView lv;
	AdaptorArrivalBus adapterArrivalBus;
	/**
	 * Seconds left until the next scheduled refresh, shown on screen. setupRefreshTimer,
	 * cancelTimer and every refreshHandler run reset it to Config.RefreshTime, and
	 * refreshMsgHandler counts it down.
	 */
	int refreshTimer;
	Button btnRouteStopToDeparture, btnRouteStopToDestination;
	public double lag, log;
	/**
	 * Alternates between 0 and 1 on each 500 ms tick of timer2, so refreshTimer drops by one only
	 * on every second tick, which is once per second.
	 */
	int refreshTimerCount = 0;
	/**
	 * timer1 drives data refreshes and timer2 drives the countdown text; cancelTimer, called from
	 * onDestroy, stops both.
	 */
	Timer timer1 = null, timer2 = null;
	int mGoBack = 0;
	/**
	 * Nearby stop entries taken from the "StopInfoList" intent extra; null when that extra is
	 * absent.
	 */
	ArrayList<StopInfo> mStopInfoList = null;
	/**
	 * mFavoriteStop holds the entries of the currently selected favorite tab and is reloaded on
	 * every tab change. mAllFavoriteStop holds every favorite; refresh() updates times on it and
	 * the download-completion check looks at it.
	 */
	ArrayList<StopInfo> mFavoriteStop, mAllFavoriteStop;
	/**
	 * True while favorites are shown instead of nearby stops. The favorite menu item flips it, and
	 * the favorite-only query or an empty nearby list forces it on.
	 */
	boolean bFavoriteStop = false;
	/**
	 * bFirstTime asks refreshMsgHandler for one extra refresh once downloads report complete. It
	 * is raised on create, on resume and on the first switch to favorites, and cleared after that
	 * refresh. bFirstShowFavoriteStop does the same for the first switch into favorite mode.
	 */
	boolean bFirstTime = true, bFirstShowFavoriteStop = true;
	public String mRouteId;
	public String mLanguage;
	public Context mContext;
	public Activity mActivity;
	public int mSortByTime = 0; // 0:依到站時間排序 1:依路線名稱排序 2:依站牌名稱排序
	public ArrayList<String> stopLocationId;
	Dialog dialogXiaoMi;
	// TabHost
	ArrayList<String> allTabNames = null;
	/**
	 * Folders from FavoriteStop.getFolder(). Tab 0 is "All", favorite tab i in 1..size maps to
	 * folder i-1, and the train tabs, when present, sit at size+1 and size+2.
	 */
	ArrayList<FavoriteStop.FavoriteStopFolderInfo> favoriteStopFolderList;
	public TabHost mTabHost;
	private boolean onCreateFlag = false;
	private boolean bFavoriteStopOnly = false; // 只顯示常用站牌路線
	/**
	 * Tab index requested through the intent. getFavoriteStopGroupInfo turns it into
	 * mFavoriteStopGroupName, and showTabSet clamps it again.
	 */
	int mFavoriteStopGroupIndex = 0; // 預設顯示的群組
	String mFavoriteStopGroupName = "";
	boolean bShowPrompt = true; // false表示tab設定過程中不要顯示提示訊息
	/**
	 * clickTab sets this to the tab title, and onCreateContextMenu reads it to decide whether to
	 * hide menu group 0; it is empty in nearby mode.
	 */
	String mGroupName = ""; // 目前群組名稱
	/**
	 * Whether the last list passed to showArrivalBus had entries; it gates ad loading in showADS
	 * and the notification-service button.
	 */
	boolean bHasContent = true;

	/**
	 * Request codes passed to GetPermission and matched again in onRequestPermissionsResult, which
	 * resumes the export or import once the storage permission is answered.
	 */
	public static final int REQUEST_CODE_EXTERNAL_STORAGE_EXPORT = 108;
	public static final int REQUEST_CODE_EXTERNAL_STORAGE_IMPORT = 109;

	/**
	 * Setup order matters here. Language and group index come first because prepareFavoriteStop
	 * and the tab titles read them. All lists are queued for download before the tabs are built.
	 * resetStopInfoArrivalTime runs before setupRefreshTimer so the first timer-driven refresh
	 * sees the per-entry flags it sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells onResume, which runs right after onCreate, to skip re-queuing the lists that
		// onCreate has just queued.
		onCreateFlag = true;
		setContentView(R.layout.activity_show_info);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;

		RecentFontSize.applyCustomColor(this,
				RecentFontSize.customIndex);
		lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);

		// Applies the custom stop-name background only when customIndex and the current font index
		// fall in the same group of three. For example, indexes 4 and 5 both give 1 under integer
		// division and match, while 2 and 3 give 0 and 1 and do not. A null color or any exception
		// leaves the default background.
		try {
			if (RecentFontSize.customIndex / 3 == RecentFontSize
					.getFontIndex() / 3) {
				Integer color = RecentFontSize
						.getStopNameBackgroundColor(RecentFontSize.customIndex);
				if (color != null) {
					lv.setBackgroundColor(color);
				}
			}
		} catch (Exception e2) {
		}

		Intent intent = getIntent();

		// 設定語言選單
		this.mLanguage = intent.getStringExtra("Language");
		// onCreateOptionsMenu picks the Chinese menu resources for any value other than "En", so a
		// missing extra leads to the Chinese menus.
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		EstimateTimeProvider.setHKRealtimeLanguage(mLanguage);

		// 取得預設顯示的常用站牌群組
		getFavoriteStopGroupInfo(intent);

		// 接收要顯示的站牌資訊清單
		this.mStopInfoList = (ArrayList<StopInfo>) intent
				.getSerializableExtra("StopInfoList");
		this.bFirstTime = true;

		// Reads favorites from every folder, not only the requested group, so every favorite route
		// is queued for download whichever tab is chosen later.
		mFavoriteStop = prepareFavoriteStop(""); //讀取全部的常用站牌
		this.mAllFavoriteStop = mFavoriteStop;
		// For this set of cities the shared queue is emptied before this screen's entries are
		// added.
		if (CityGroupCheck.isLOSGroupCity(Config.cityId.get(0))
				|| CityGroupCheck.isNYCGroupCity(Config.cityId.get(0))
				|| Config.cityId.get(0).equals("hkb")
				|| Config.cityId.get(0).equals("bru")
				|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
				|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
				|| Config.cityId.get(0).equals("bar")
				|| Config.cityId.get(0).equals("ire")
				|| Config.cityId.get(0).equals("wil")) {
			// 重新進入畫面前須先清空download queue
			Config.downloadEstimateTime.clearDownloadQueue();
		}
		// City "rom" queues by stop location id and every other city queues by route id; onResume
		// repeats the same split.
		if (Config.cityId.get(0).equals("rom")) {
			Config.downloadEstimateTime.addStopLocationIdToQueue(mStopInfoList);
		} else {
			Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
		}
		if (mFavoriteStop != null && mFavoriteStop.size() > 0) {
			if (Config.cityId.get(0).equals("rom")) {
				Config.downloadEstimateTime
						.addStopLocationIdToQueue(mFavoriteStop);
			} else {
				Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
			}
		}

		// 讀取指定群組的常用站牌
		mFavoriteStop = prepareFavoriteStop(this.mFavoriteStopGroupName);

		// 沒有附近站牌但有常用站牌時改顯示常用站牌
		if (mStopInfoList != null && mStopInfoList.size() == 0 && mFavoriteStop != null
				&& mFavoriteStop.size() > 0
				) {
			// After all favorites have been queued, mFavoriteStop was narrowed to the intent's
			// group (an empty name still reads every folder). Only an empty nearby list switches
			// to favorites here. A null list does not, and the nearby view then shows its
			// introduction text instead.
			this.bFavoriteStop = true;
		}
		
		// 一開始所在的位置
		this.lag = intent.getDoubleExtra("Lagitude", 0);
		this.log = intent.getDoubleExtra("Logitude", 0);
		// 顯示只有常用站牌的清單
		String query = intent.getStringExtra("Query");
		// "FAVORITESTOPONLY" puts the screen into favorite-only mode. That also changes the
		// options menu (map hidden; delete, import and export shown) and makes onResume rebuild
		// the tabs. Any other query only becomes the translated title.
		if (query != null && query.equals("FAVORITESTOPONLY")) {
			this.bFavoriteStopOnly = true;
			this.bFavoriteStop = true;
			getActionBar().setTitle(
					Translation.translation(mLanguage, "常用站牌", "Favorite Stop"));
		} else if (query != null) {
			getActionBar().setTitle(Translation.translation(query));
		}

		try {
			// When MainActivity.bHideFavoriteStopTabCity holds for the current city and the list
			// chosen for display is null or empty, a toast explains this and finish() is
			// requested. finish() does not return early, so the rest of onCreate still runs.
			if (MainActivity.bHideFavoriteStopTabCity(Config.cityId.get(0))) {
				// 沒有資料可顯示時結束畫面
				if (bFavoriteStop) {
					if (mFavoriteStop == null || mFavoriteStop.size() == 0) {
						ToastCompat.makeText(
								mContext,
								Translation
										.translation(
												mLanguage,
												"找不到常用站牌的相關資料",
												"No favorite stop information is found."),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					if (mStopInfoList == null || mStopInfoList.size() == 0) {
						ToastCompat.makeText(
								mContext,
								Translation
										.translation(
												mLanguage,
												"找不到最近一班公車的相關資料",
												"No next coming bus information is found."),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			Config.setRouteCode(this.getResources().getString(
					R.string.banner_ad_unit_id));
		} catch (Exception e2) {
		}

		// 顯示Tabset
		mTabHost = (TabHost) findViewById(R.id.tabHost);
		// A TabHost found with findViewById needs setup() before showTabSet can add tabs to it.
		mTabHost.setup();

		try {
			CityGroupCheck.setRouteFare(this.getResources().getString(
					R.string.banner_ad_unit_id));
		} catch (Exception e2) {
		}

		// showTabSet sets this button's visibility again through showArrivalBus, so this call
		// mainly attaches its click handler and label early.
		showFavoriteStopServiceButton(true);
		// Requests the intent's group tab; showTabSet resets an index beyond the tab count to 0.
		showTabSet(mFavoriteStopGroupIndex);

		// 啟動更新到站資訊的timer
		resetStopInfoArrivalTime();
		// Starts the refresh and countdown timers; only cancelTimer, from onDestroy, stops them.
		setupRefreshTimer();
		
		// Sends one route log entry with the current city and the starting coordinates.
		writeRouteLog();

	}

	/**
	 * Pauses the shared downloader and empties its queue while another screen is in front;
	 * onResume resumes it and queues this screen's lists again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// 切換畫面時先讓download thread暫停
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
			try {
				Config.downloadEstimateTime.clearDownloadQueue();
			} catch (Exception e) {}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 回到畫面後繼續下載即時資訊
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload();
		}

		// 第一次進入時不需要重新排程，從其他畫面回來後才需要重新排程
		if (onCreateFlag) {
			onCreateFlag = false;
			return;
		}

		// Both the nearby list and all favorites are queued again because onPause emptied the
		// queue. bFirstTime is raised so refreshMsgHandler performs one more refresh once those
		// downloads complete.
		try {
			this.bFirstTime = true;
			if (mStopInfoList != null && mStopInfoList.size() > 0) {
				if (Config.cityId.get(0).equals("rom")) {
					Config.downloadEstimateTime
							.addStopLocationIdToQueue(mStopInfoList);
				} else {
					Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
				}
			}
			this.mAllFavoriteStop = prepareFavoriteStop("");
			if (mAllFavoriteStop != null && mAllFavoriteStop.size() > 0) {
				if (Config.cityId.get(0).equals("rom")) {
					Config.downloadEstimateTime
							.addStopLocationIdToQueue(mAllFavoriteStop);
				} else {
					Config.downloadEstimateTime
							.addRouteIdToQueue(mAllFavoriteStop);
				}
			}
			// In favorite-only mode the tabs are rebuilt on the current tab, which rereads folders
			// and favorites from storage so changes made on other screens appear.
			if (bFavoriteStopOnly)
				showTabSet(mTabHost.getCurrentTab());
		} catch (Exception e) {
		}
	}

	/**
	 * The favorite icon item is hidden in every mode. The map item is hidden in favorite-only
	 * mode, and delete, import and export are shown only in that mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		if (mLanguage.equals("En"))
			inflater.inflate(R.menu.arrivalbusmenuen, menu);
		else
			inflater.inflate(R.menu.arrivalbusmenu, menu);
		
		// 隱藏常用站牌圖示
		try {
			MenuItem menuFavorite =menu.findItem(R.id.arrivalbusmenu_favorite);
			if (menuFavorite != null) {
				menuFavorite.setVisible(false);
			}
		} catch (Exception e) {
		}
		
		try {
			if (this.bFavoriteStopOnly) { // 只顯示常用站牌時，不顯示地圖圖示
				MenuItem menuMap =menu.findItem(R.id.arrivalbusmenu_map);
				if (menuMap != null) {
					menuMap.setVisible(false);
				}
			}
		} catch (Exception e) {
		}
		
		try {
			if (!this.bFavoriteStopOnly) {
				MenuItem deleteMsg = menu.findItem(R.id.arrivalbusmenu_delete);
				if (deleteMsg != null) {
					deleteMsg.setVisible(false);
				}
				MenuItem importMsg = menu.findItem(R.id.arrivalbusmenu_import);
				if (importMsg != null) {
					importMsg.setVisible(false);
				}
				MenuItem exportMsg = menu.findItem(R.id.arrivalbusmenu_export);
				if (exportMsg != null) {
					exportMsg.setVisible(false);
				}
			}
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Handles the action-bar items; every branch, including unknown ids, reports the item as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Toggles between nearby and favorite mode. When no favorite exists, the flag is flipped
		// back and the nearby tabs are rebuilt with a toast. The item title then names the mode
		// the next tap switches to.
		case R.id.arrivalbusmenu_favorite: {
			bFavoriteStop = !bFavoriteStop;
			mTabHost.getCurrentTab();
			if (bFavoriteStop) {
				mFavoriteStop = prepareFavoriteStop("");
				if (this.mFavoriteStop.size() > 0) {
					// Raising bFirstTime on the first switch to favorites makes refreshMsgHandler
					// run one refresh once downloads are complete, even if they completed earlier.
					if (bFirstShowFavoriteStop) {
						bFirstTime = true;
						bFirstShowFavoriteStop = false;
					}
					ToastCompat.makeText(
							mContext,
							Translation
									.translation(
											mLanguage,
											"長按路線名稱可移除常用路線/站牌",
											"Long click route/stop name to remove favorite route/stop"),
							Toast.LENGTH_LONG).show();
					Util.refreshArrivalTime(mFavoriteStop);
					this.sortStopInfoByTime(mFavoriteStop);
					showTabSet();
					showFavoriteStopServiceButton(true);
				} else {
					bFavoriteStop = !bFavoriteStop;
					ToastCompat.makeText(
							mContext,
							Translation.translation(mLanguage,
									"尚未加入常用路線/站牌", "No favorite route/stop!"),
							Toast.LENGTH_LONG).show();
					showTabSet();
					showFavoriteStopServiceButton(false);
				}
			} else {
				// Back in nearby mode the times are refreshed and sorted before the tabs are
				// rebuilt; the explicit showArrivalBus afterwards draws the list with type 0.
				Util.refreshArrivalTime(this.mStopInfoList);
				this.sortStopInfoByTime(mStopInfoList);
				showTabSet();
				showArrivalBus(mStopInfoList, this.lag, this.log, false, 0);
				showFavoriteStopServiceButton(false);
			}

			if (bFavoriteStop)
				item.setTitle(Translation.translation(mLanguage,
						"附近\n站牌", "Nearby\nStops"));
			else
				item.setTitle(Translation.translation(mLanguage,
						"常用\n站牌", "Favorite\nStops"));
			return true;
		}
		case R.id.arrivalbusmenu_sort: {
			// Pre-increment then modulo cycles the mode 0, 1, 2, 0. For example, 2 becomes 3 and
			// then 0, back to arrival-time order. refresh() then re-sorts and redraws.
			mSortByTime = (++mSortByTime) % 3;
			showSortByTimeMsg();
			refresh();
			return true;
		}
		case R.id.arrivalbusmenu_map: {
			clickMap();
			return true;
		}
		// Opens the folder dialog for deleting; its dismiss listener reloads favorites and
		// rebuilds the tabs.
		case R.id.arrivalbusmenu_delete: {
			SelectFavoriteStopFolder select = new SelectFavoriteStopFolder();
			select.showFavoriteStopFolder(this.mActivity, this.mContext, mLanguage, "", "", this.onDismissDeleteListener,
					1);
			return true;
		}
		case R.id.arrivalbusmenu_export: {
			// Exports right away when GetPermission returns true. Otherwise the export runs from
			// onRequestPermissionsResult under REQUEST_CODE_EXTERNAL_STORAGE_EXPORT if access is
			// granted.
			if (new GetPermission().requestWriteExternalStorage(this.mContext, this.mActivity, ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_EXPORT)) {
				exportFavoriteStop();
			}
			return true;
		}
		case R.id.arrivalbusmenu_import: {
			// Same flow as export, using REQUEST_CODE_EXTERNAL_STORAGE_IMPORT.
			if (new GetPermission().requestWriteExternalStorage(this.mContext, this.mActivity, ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_IMPORT)) {
				importFavoriteStop();
			}
			return true;
		}
		// The action-bar up arrow closes this screen.
		case android.R.id.home: {
			finish();
			return true;
		}
		default:
			return true;
		}
	}

	/**
	 * Loads an ad only when the showads string resource is "1", Config.SHOWADS is on and the last
	 * drawn list had entries; otherwise the ad view is set to GONE. bHasContent must be set before
	 * this is called, as showArrivalBus does.
	 */
	public void showADS() {
		// 有資料且廣告開啟時載入廣告, 否則隱藏
		AdView adView = (AdView) findViewById(R.id.adView);
		if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS && bHasContent)
			adView.loadAd(Config.getAdquest());
		else
			adView.setVisibility(View.GONE);
	}

	/**
	 * The button is hidden first and made visible only when favorites are shown and isShow is
	 * true. Exceptions, such as a missing view, are swallowed.
	 */
	public void showFavoriteStopServiceButton(boolean isShow) {
		try {
			final Button btnFavoriteStopService = (Button) findViewById(R.id.btnFavoriteStopService);
			btnFavoriteStopService.setOnClickListener(clickFavoriteStopService);
			btnFavoriteStopService
					.setText(Translation.translation(mLanguage,
							"將常用站牌顯示於通知狀態列", "Show favorite stop on notification toolbar"));
			btnFavoriteStopService.setVisibility(View.GONE);
			if (bFavoriteStop && isShow) {
				btnFavoriteStopService.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Starts the background notification service first and then shows the notice. Once the user
	 * has ticked the never-show-again box, the notice becomes a short toast.
	 */
	View.OnClickListener clickFavoriteStopService = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 啟動station service
			FavoriteStopService.startService(mContext);
			String messageZh = "常用站牌到站資訊已顯示在螢幕上方狀態列 即使關閉APP 您仍然可隨時檢視公車動態\n"
					+ "注意:不需此功能時,點選取消顯示來關閉本項背景服務";
			String messageEn = "Favorite stops arrival status are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\n" +
					"Note: Using this function will dynamically detect bus arrival status in background, so it will consume more power. Please turn off this function when you don't need this background service.";

			showFavoriteServiceAlertMessage(messageZh, messageEn);
		}
	};

	/**
	 * Opens the nearby-stop map around the stored starting position.
	 */
	public void clickMap() {
		showNearStopMap(mContext, this.lag, this.log);
	}

	// 在地圖上顯示目前位置和所有附近的站牌
	public void showNearStopMap(Context context, double lagitude,
			double logitude) {
		// 抓所有附近站牌
		ArrayList<StopInfo> stopInfolist = Util.getNearestStopInfo(lagitude,
				logitude, Util.NearestThreshold);
		// Arrays get one slot more than the stop count because index 0 holds the current position.
		// With 3 nearby stops they have length 4, and the stops fill indexes 1 to 3.
		String[] stopName = new String[stopInfolist.size() + 1];
		double[] lag = new double[stopInfolist.size() + 1];
		double[] log = new double[stopInfolist.size() + 1];
		stopName[0] = Translation.translation("目前位置");
		lag[0] = lagitude;
		log[0] = logitude;

		for (int i = 0; i < stopInfolist.size(); i++) {
			stopName[i + 1] = stopInfolist.get(i).name();
			lag[i + 1] = stopInfolist.get(i).lat();
			log[i + 1] = stopInfolist.get(i).log();
		}
		// The map screen receives parallel name, latitude and longitude arrays, which must keep
		// the same length and order.
		Intent intent = new Intent(context, BasicMapDemoActivity.class);
		intent.putExtra("Title", Translation.translation("附近站牌位置"));
		intent.putExtra("Language", mLanguage);
		intent.putExtra("StopName", stopName);
		intent.putExtra("Lagitude", lag);
		intent.putExtra("Logitude", log);
		intent.putExtra("KeepSnippet", true);
		intent.putExtra("DetailMarker", true);
		intent.putExtra("LocationIcon", true);
		intent.putExtra("ShowInstruction",
				Translation.translation("請點選站牌看公車資訊"));
		context.startActivity(intent);
	}

	/**
	 * Stops both timers. Timer threads are not tied to the activity lifecycle and would keep
	 * posting to the handlers after the screen closes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}

	/**
	 * Draws a list in one of three ways. A null or empty list shows introduction text instead of
	 * rows. bupdate with an existing adapter swaps the data in place. Otherwise a new
	 * AdaptorArrivalBus is built and set. type is passed through to the adapter, and the method
	 * then updates bHasContent, the ad, the service button and the row click listener.
	 */
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, double lag,
			double log, boolean bupdate, int type) {
		// Any entry whose routeId starts with "lot" also takes the list out of the general-city
		// mode computed below.
		boolean hasLotRoute = false;
		if (stopInfoList != null) {
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.routeId.startsWith("lot")) {
					hasLotRoute = true;
				}
			}
		}
		// The adapter gets mode 0 for cities outside this list and 1 for listed cities or for
		// lists that contain a "lot" route.
		boolean bGeneralCity = !Config.cityId.get(0).equals("hkb")
				&& !DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))
				&& !hasLotRoute
				&& !CityGroupCheck.isNYCGroupCity(Config.cityId.get(0))
				&& !Config.cityId.get(0).equals("ptl")
				&& !Config.cityId.get(0).equals("sin")
				&& !Config.cityId.get(0).equals("lon")
				&& !CityGroupCheck.isLOSGroupCity(Config.cityId.get(0))
				&& !Config.cityId.get(0).equals("bru")
				&& !DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
				&& !DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
				&& !Config.cityId.get(0).equals("bar")
				&& !Config.cityId.get(0).equals("ire")
				&& !Config.cityId.get(0).equals("wil")
		;
		
		ArrayList<StopInfo> realStopInfoList;
		// A null list is handled as an empty one, so callers may pass an absent list.
		if (stopInfoList == null) {
			realStopInfoList = new ArrayList<StopInfo>();
		} else {
			realStopInfoList = stopInfoList;
		}

		if (realStopInfoList == null
				|| realStopInfoList.size() == 0
				) {
			// The raw resource and title depend on the mode: "favoritestopintro" with
			// "FAVORITESTOP" for favorites, "arrivaltimeintro" with "ARRIVALTIME" otherwise.
			showFavoriteStopIntroduction(lv,bFavoriteStop ? "favoritestopintro" : "arrivaltimeintro",bFavoriteStop ? "FAVORITESTOP" : "ARRIVALTIME");
		} else if (bupdate && adapterArrivalBus != null) {
			adapterArrivalBus.setData(realStopInfoList, type);
			adapterArrivalBus.notifyDataSetChanged();
		} else {
			adapterArrivalBus = new AdaptorArrivalBus(mContext, this.mActivity, lag,
					log, realStopInfoList, mLanguage,
					bGeneralCity ? 0 : 1,
					type, bFavoriteStop);
			lv.setAdapter(adapterArrivalBus);
			// Registers the list for long-press, which leads to onCreateContextMenu and
			// onContextItemSelected.
			registerForContextMenu(lv);
		}

		try { // 有資料時才顯示常用站牌服務的按鈕
			if (realStopInfoList == null
					|| realStopInfoList.size() == 0
					) {
				bHasContent = false;
			} else {
				bHasContent = true;
			}
			showADS();
			showFavoriteStopServiceButton(bHasContent);
		} catch (Exception e) {}

		if (realStopInfoList == null ||
				realStopInfoList.size() == 0
				) {
			// No click handler while the introduction text is shown, so tapping it opens nothing.
			lv.setOnItemClickListener(null);
		} else {
			lv.setOnItemClickListener(lvclickArrivalRoute);
		}
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
	}

	/**
	 * Opens a detail screen for the tapped row, chosen by the routeId sentinel that
	 * prepareFavoriteStop writes. "STOPNAME" rows open a one-stop map, "ROUTENAME" rows open the
	 * route's stop list, and "TRA" or "THSR" rows open the train timetable. Any other row opens
	 * the route's stop list with this stop highlighted.
	 */
	AdapterView.OnItemClickListener lvclickArrivalRoute = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {

			try {
				StopInfo stop = (StopInfo) parent.getItemAtPosition(position);
				// For a saved stop name, platform and plateNum hold the stop's coordinates as
				// text. A non-numeric value throws, the exception is swallowed, and control falls
				// through to the ordinary-route handling below.
				if (stop != null && stop.routeId.equals("STOPNAME")) {
					double platform = Double.parseDouble(stop.platform);
					double plateNum = Double.parseDouble(stop.plateNum);
					// For these three cities the stop location id is passed on as the RouteID
					// extra; elsewhere no RouteID is sent.
					if (Config.cityId != null && Config.cityId.size() > 0 && 
							(Config.cityId.get(0).equals("ire") 
							|| Config.cityId.get(0).equals("wil") 
							|| Config.cityId.get(0).equals("ptl")
							)) {
						showOneStopActivity(mContext, stop.stopId,
								platform, plateNum,
								stop.stopLocationId 				);
					} else {
						showOneStopActivity(mContext, stop.stopId,
								platform, plateNum,
								null 				);
					}
					return;
				} else if (stop != null && stop.routeId.equals("ROUTENAME")) {
					// A saved route keeps its route id in stopId. A goBack that does not parse
					// stays -1, and showRouteStopActivity then leaves it out of the intent.
					String routeId = stop.stopId;
					int goBack = -1;
					try {
						goBack = Integer.parseInt(stop.goBack);
					} catch (Exception e) {
					}
					showRouteStopActivity(mContext, routeId, null, null, lag, log,
							goBack);
					return;
				}
				
				// 收藏的火車資訊要進入火車時刻表
				if (stop != null && (stop.routeId.equals("TRA") || stop.routeId.equals("THSR"))){
					startTrainScheudle(stop);
					return;
				}
			} catch (Exception e) {
			}

			// Ordinary rows open the route's stop list in this row's direction, passing its stop
			// location id so the stop can be highlighted.
			TextView textView = (TextView) (view
					.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName));
			String[] names = textView.getText().toString().split(" - ");
			if (names.length > 0) {
				StopInfo stop = (StopInfo) parent.getItemAtPosition(position);
				int goBack = Integer.parseInt(stop.goBack);
				showRouteStopActivity(mContext, stop.routeId, stop.stopId,
						stop.stopLocationId, lag, log, goBack);
			}
		}

	};

	// 在點選要加入常用路線/站牌時會執行onDismiss函式
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Reloads every favorite, refreshes and sorts it. The tabs are left alone because
			// adding is only allowed while nearby stops are shown.
			try {
				mFavoriteStop = prepareFavoriteStop("");
				Util.refreshArrivalTime(mFavoriteStop);
				sortStopInfoByTime(mFavoriteStop);
			} catch (Exception e) {
			}
		}
	};

	// 在刪除、匯入或匯出常用站牌時會執行onDismiss函式
	DialogInterface.OnDismissListener onDismissDeleteListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Same reload as after adding, plus showTabSet(), which rereads the folder list and
			// returns to the first tab.
			try {
				mFavoriteStop = prepareFavoriteStop("");
				Util.refreshArrivalTime(mFavoriteStop);
				sortStopInfoByTime(mFavoriteStop);
				showTabSet();
			} catch (Exception e) {
			}
		}
		
	};

	/**
	 * Starts RouteStopActivity. StopID and HIGHLIGHTSTOPLO are sent only when non-null, and GoBack
	 * only when it is not -1, so the receiver sees those extras as absent rather than null.
	 */
	public void showRouteStopActivity(Context context, String routeId,
			String stopId, String globalId, double lagitude, double logitude,
			int goBack) {
		Intent detaiInfoIntent = new Intent(context, RouteStopActivity.class);
		if (goBack != -1) { // -1為預設值,該情況這邊不用設定
			detaiInfoIntent.putExtra("GoBack", goBack);
		}
		detaiInfoIntent.putExtra("RouteID", routeId);
		if (stopId != null)
			detaiInfoIntent.putExtra("StopID", stopId);
		if (globalId != null) {
			detaiInfoIntent.putExtra("HIGHLIGHTSTOPLO", globalId); // 指定索引到特定站牌
		}
		detaiInfoIntent.putExtra("Lagitude", lagitude);
		detaiInfoIntent.putExtra("Logitude", logitude);
		detaiInfoIntent.putExtra("Language", mLanguage);
		context.startActivity(detaiInfoIntent);
	}

	/**
	 * Sends two-point arrays to ShowOneStopActivity. Index 0 is the activity's own starting
	 * position (the lag and log fields, not the parameters), and index 1 is the stop, labelled
	 * with stopId.
	 */
	public void showOneStopActivity(Context context, String stopId,
			double stopLag, double stoplog, String routeId) {
		Intent detaiInfoIntent = new Intent(context, ShowOneStopActivity.class);
		// 顯示當地位置及站牌經緯度
		String stopNameStr[] = new String[2];
		double[] lagarray = new double[2];
		double[] logarray = new double[2];

		stopNameStr[0] = Translation.translation("目前位置");
		lagarray[0] = lag;
		logarray[0] = log;
		
		stopNameStr[1] = stopId;
		lagarray[1] = stopLag;
		logarray[1] = stoplog;
		detaiInfoIntent.putExtra("StopName", stopNameStr);
		detaiInfoIntent.putExtra("Lagitude", lagarray);
		detaiInfoIntent.putExtra("Logitude", logarray);
		detaiInfoIntent.putExtra("Language", mLanguage);

		if (routeId != null) {
			detaiInfoIntent.putExtra("RouteID", routeId);
		}
		
		context.startActivity(detaiInfoIntent);

	}

	/**
	 * 把常用路線站牌字串轉成StopInfo object
	 * 
	 * @param folder
	 * @return
	 */
	public ArrayList<StopInfo> prepareFavoriteStop(String folder) {
		// Builds StopInfo rows from stored favorites; an empty folder name reads every folder. Bus
		// favorites are keys of the form "STOPNAME:<name>:<language>", "ROUTENAME:<route>" or
		// "<stopId>:<routeId>". The train folders ("台鐵"/"TRA", "高鐵"/"THSR") are read from
		// FavoriteTrain instead. The exist set keeps a stop/route pair from being added twice.
		ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
		HashSet<String> exist = new HashSet<String>();
		HashMap<String, String> favoriteStopMap;
		if (folder.isEmpty()) {
			favoriteStopMap = FavoriteStop.readFavoriteStop();
		} else {
			favoriteStopMap = FavoriteStop.readFavoriteStop(folder);
		}
		
		if (!folder.equals("台鐵") && !folder.equals("TRA") && !folder.equals("高鐵") && !folder.equals("THSR")) {
			for (Iterator<String> it = favoriteStopMap.keySet().iterator(); it
					.hasNext();) {
				String key = it.next();
				String[] items = key.split(":");
				// Keys without a ':' are skipped.
				if (items.length < 2)
					continue;
				String stopId = items[0];
				String routeId = items[1];
				// A saved stop name is kept only for the current language, and only when its value
				// splits into exactly four "@@" parts; "^^" in the fourth part is replaced with
				// commas. estimateTime 1 marks these rows.
				if (stopId.equals("STOPNAME")) {
					if (items.length == 3) {
						String stopLanguage = items[2]; // 只列出："STOPNAME:" +
														// address +
														// ":"+lanauge
						if (!stopLanguage.equals(mLanguage))
							continue;
						String addToString = favoriteStopMap.get(key);
						String[] addTos = addToString.split("@@");
						if (addTos.length == 4) {
							StopInfo stopInfo = new StopInfo("STOPNAME",
									routeId, addTos[0], addTos[3].replace(
											"^^", ","), 0, 0, addTos[1],
									addTos[2]);
							stopInfo.estimateTime = 1;
							stopInfoList.add(stopInfo);
						}
					}
					continue;
				} else if (stopId.equals("ROUTENAME")) {
					// A saved route carries goBack in the second ':' part of its value, defaulting
					// to "0" when the value is missing or has no second part. estimateTime 0 marks
					// these rows.
					if (items.length == 2) {
						String addToString = favoriteStopMap.get(key);
						String goBack = "0"; // default value
						if (addToString != null) {
							String[] addTos = addToString.split(":");
							if (addTos.length > 1) {
								goBack = addTos[1];
							}
						}
						StopInfo stopInfo = new StopInfo("ROUTENAME",
								routeId, "", goBack, 0, 0, "",
								"");
						stopInfo.estimateTime = 0;
						stopInfoList.add(stopInfo);
					}
					continue;
				}
				// Plain favorites are resolved against the route's stop list. Only the first stop
				// whose stopId and routeId both match is added, and routes with no stop data are
				// skipped.
				ArrayList<StopInfo> stopInfolist = ReadStopInfo
						.getStopInfoByRouteId(routeId);
				if (stopInfolist == null || stopInfolist.isEmpty()) {
					continue;
				}
				for (StopInfo stop : stopInfolist) {
					String routeStop = stopId + ":" + routeId;
					if (exist.contains(routeStop))
						continue;
					if (stop.stopId.equals(stopId)
							&& stop.routeId.equals(routeId)) {
						stopInfoList.add(stop);
						exist.add(stopId + ":" + routeId);
						break;
					}
				}
			}
		} else {
			// 讀取台鐵和高鐵收藏清單(運用route的屬性來區分台鐵還是高鐵)
			try {
				// The folder name picks the train type, which also becomes each row's routeId.
				String routeType;
				if (folder.equals("台鐵") || folder.equals("TRA")) {
					routeType = "TRA";
				} else {
					routeType = "THSR";
				}
				//取得火車的收藏清單
				ArrayList<String> list = FavoriteTrain.getFavoriteStopList(mLanguage, routeType);
				// Each stored entry is "<from>@<to>@<type>$<location>", and entries that do not
				// split into exactly three '@' parts are skipped. A third part without '$' throws,
				// and the catch returns the rows gathered so far.
				for (int i = 0; i < list.size(); i++) {
					String item = list.get(i);
					String[] items = item.split("@");
					if (items.length == 3) {
						String[] fromAtoB = items[2].split("\\$");
						
						String stop;
						String stopLocation = fromAtoB[1];
						int estimationTime;
						// An empty destination, or one equal to the origin, marks a station
						// timetable; otherwise the row is an origin-to-destination pair.
						if (items[1].isEmpty() || items[0].equals(items[1])) {
							// 車站時刻表
							stop = items[0] + Translation.translation(mLanguage, "站時刻表 ", " Station Time Table");
							stopLocation = "";
							estimationTime = 1;
						} else {
							//車站到車站
							stop = items[0] + Translation.translation(mLanguage, " 到 ", " to ") + items[1];
							estimationTime = 0;
						}
						StopInfo stopInfo = new StopInfo(routeType,stop,item,stopLocation,estimationTime,0, "", "");
						// These negative codes order train rows in sortStopInfoByTime, which adds
						// 999999 to negatives. With 3 entries, a timetable at i=1 gets -10202 and
						// sorts as 989797, while pairs at i=0 and i=2 get -10103 and -10101 and
						// sort as 989896 and 989898. Timetables therefore come before pairs, and
						// within each kind earlier entries come first.
						if (estimationTime==0) {
							stopInfo.estimateTime = -10100 - (list.size() - i);
						} else if (estimationTime==1){
							stopInfo.estimateTime = -10200 - (list.size() - i);
						}
						

						stopInfoList.add(stopInfo);
					}
				}
				
			} catch (Exception e) {}
		}
		return stopInfoList;
	}

	/**
	 * Builds the long-press menu. Nearby mode uses the add-item menu resource and favorite mode
	 * the item menu, each in the language's variant. Menu group 0 is hidden when mGroupName is a
	 * default group according to Translation.isDefaultGroup.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(Translation.translation(mLanguage, "常用路線/站牌", "Favorite route/stop"));
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.lvShowInfoDetaiInfo) {
			if (!bFavoriteStop) {
				menu.setHeaderIcon(R.drawable.favorite48);
			} else {
				menu.setHeaderIcon(R.drawable.favoriteempty48);
			}

			MenuInflater inflater = getMenuInflater();
			if (mLanguage.equals("En")) {
				if (bFavoriteStop)
					inflater.inflate(R.menu.arrivalbusitemmenuen, menu);
				else
					inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
			} else {
				if (bFavoriteStop)
					inflater.inflate(R.menu.arrivalbusitemmenu, menu);
				else
					inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
			}
			
			try {
				// 預設群組不顯示選項
				if (!this.mGroupName.isEmpty() && Translation.isDefaultGroup(this.mGroupName)){
					menu.setGroupVisible(0, false);
				}
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Add is accepted only in nearby mode and remove only in favorite mode. Both look up the row
	 * at the long-pressed position in the current adapter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// 收藏站牌及路線
		switch (item.getItemId()) {
		case R.id.arrivalbusitemmenu_add: {
			if (this.bFavoriteStop)
				return true;
			if (adapterArrivalBus == null)
				return true;
			StopInfo stop = (StopInfo) adapterArrivalBus.getItem(info.position);
			if (stop == null)
				return true;
			// The key passed is "<stopId>:<routeId>", the form prepareFavoriteStop parses;
			// onDismissListener reloads favorites after the dialog closes.
			SelectFavoriteStopFolder select = new SelectFavoriteStopFolder();
			select.showFavoriteStopFolder(this.mActivity, this.mContext, mLanguage, stop.stopId
					+ ":" + stop.routeId, stop.stopLocationId,
					onDismissListener);
			return true;
		}
		case R.id.arrivalbusitemmenu_remove: {
			if (!bFavoriteStop)
				return true;
			if (adapterArrivalBus == null)
				return true;
			StopInfo stop = (StopInfo) adapterArrivalBus.getItem(info.position);
			if (stop == null)
				return true;

			mTabHost.getCurrentTab();
			// Scans the current tab's favorites for an entry matching the pressed row, building
			// the storage key in the format each kind of entry is stored under.
			for (int i = 0; i < mFavoriteStop.size(); i++) {
				String keyStopRoute;
				boolean bConform;
				// Train rows are matched from their own stopLocationId, so they match on the first
				// pass. The key is "<routeId>|<from>@<to>@<type>", with an empty destination
				// replaced by the origin; for example "A@@T$L" on a TRA row gives "TRA|A@A@T".
				if (stop.routeId.equals("TRA") || stop.routeId.equals("THSR")) {
					// 去除不必要的資訊
					String[] items = stop.stopLocationId.split("@");

					if (items.length == 3) {
						String[] destination = items[2].split("\\$");
						String trainType = destination[0];
						
						if (items[1].isEmpty()) {
							items[1] = items[0];
						}
						keyStopRoute = stop.routeId + "|" + items[0] + "@" + items[1]
								+ "@" + trainType;
						bConform = true;
					} else {
						keyStopRoute = "";
						bConform = false;
					}
				} else if (stop.routeId.equals("ROUTENAME")) {
					keyStopRoute = "ROUTENAME" + ":" + stop.stopId;
					bConform = ("ROUTENAME" + ":" + mFavoriteStop.get(i).stopId).equals(keyStopRoute);
				} else if (stop.routeId.equals("STOPNAME")) {
					keyStopRoute = "STOPNAME" + ":" + stop.stopId + ":"
							+ mLanguage;
					bConform = ("STOPNAME" + ":" + mFavoriteStop.get(i).stopId + ":"
							+ mLanguage).equals(keyStopRoute);
				} else {
					keyStopRoute = stop.stopId + ":" + stop.routeId;
					bConform = (mFavoriteStop.get(i).stopId + ":"
							+ mFavoriteStop.get(i).routeId).equals(keyStopRoute);
				}
				// The current tab decides where the key is removed: tab 0 removes it from
				// FavoriteStop without a folder, the two train tabs remove it from FavoriteTrain,
				// and folder tabs remove it from that folder. The matching list is then reloaded
				// and redrawn.
				if (bConform) {
					int iTab = mTabHost.getCurrentTab();
					if (iTab == 0) {
						FavoriteStop.remove(keyStopRoute);
						this.mFavoriteStop = prepareFavoriteStop("");
					} else if (iTab == favoriteStopFolderList.size() + 1 || iTab == favoriteStopFolderList.size() + 2){
						FavoriteTrain.remove(keyStopRoute, mLanguage);
						this.mFavoriteStop = prepareFavoriteStop(stop.routeId);
					} else if (iTab > 0 && iTab <= favoriteStopFolderList.size()) {
						String folder = favoriteStopFolderList.get(iTab-1).getFolder();
						FavoriteStop.remove(folder, keyStopRoute);
						this.mFavoriteStop = prepareFavoriteStop(folder);
					}

					showArrivalBus(mFavoriteStop, this.lag,
							this.log, false, 0);
					ToastCompat.makeText(
							mContext,
							Translation.translation(mLanguage,
									"移除常用路線/站牌", "Remove favorite route/stop"),
							Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}
			// Reached when no entry matched; the item still counts as handled.
			return true;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Also resets the countdown to Config.RefreshTime. Timer.cancel lets a running task finish but
	 * runs no further ones.
	 */
	public void cancelTimer() {
		refreshTimer = Config.RefreshTime;
		if (timer1 != null)
			timer1.cancel();
		if (timer2 != null)
			timer2.cancel();
	}

	/**
	 * timer1 posts to refreshHandler every Config.RefreshTime seconds, the first time after one
	 * full period; with RefreshTime 30 that is 30000 ms. timer2 posts to refreshMsgHandler every
	 * 500 ms for the countdown. Both TimerTasks run on Timer threads and only send messages,
	 * leaving the UI work to the handlers.
	 */
	public void setupRefreshTimer() {
		this.refreshTimer = Config.RefreshTime;
		// 依據Config.RefreshTime來更新網路資料
		timer1 = new Timer();
		timerRefresh TimerRefresh = new timerRefresh();
		timer1.schedule(TimerRefresh, this.refreshTimer * 1000,
				this.refreshTimer * 1000);

		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(), 500, 500);
		refreshTimerCount = 0;

	}

	/**
	 * Runs on timer1's thread and only posts message 1; the refresh itself happens in
	 * refreshHandler.
	 */
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * 成員函式:更新訊息Timer類別
	 */
	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			// Runs on timer2's thread; refreshMsgHandler updates the countdown on the UI thread.
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * In sort mode 0, orders entries by distance from the starting position, breaking ties closer
	 * than 0.00001 by arrival time. The other modes use sortByRouteNameOrStopId. A null or empty
	 * list is left untouched.
	 */
	public void sortStopInfoByStop(ArrayList<StopInfo> stopInfo) {
		if (stopInfo == null || stopInfo.size() == 0)
			return;
		if (this.mSortByTime == 0) {
			final Date date = new Date();
			final String curTime = String.format("%02d", date.getHours()) + ":"
					+ String.format("%02d", date.getMinutes());

			// Before sorting, -98 becomes 99999 and any other negative gains 999999 (for example,
			// -5 becomes 999994), so rows without a real estimate sort after real times.
			for (StopInfo s : stopInfo) {
				if (s.estimateTime == -98) {
					s.estimateTime = 99999; // 等待下班車
				} else if (s.estimateTime < 0) {
					s.estimateTime += 999999;
				}
			}
			Collections.sort(stopInfo, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo stop1, StopInfo stop2) {
					// 依距離排序，距離相同時依到站時間排序
					double distanceGap = GPSDistance.GetDistance(lag, log,
							stop1.lat(), stop1.log())
							- GPSDistance.GetDistance(lag, log, stop2.lat(),
									stop2.log());
					boolean isEqual = Math.abs(distanceGap) < 0.00001;
					if (isEqual) {
						int stopTime1 = stop1.estimateTime;
						int stopTime2 = stop2.estimateTime;

						// 將找不到時間要顯示等待下班車的資訊也列為排序範圍
						if (stopTime1 == 99999) {
							// A 99999 row that carries a time string in platform is compared by
							// the value ShowDetailInfo.diffHHMM gives for the current HH:MM and
							// that string.
							if (stop1.platform != null
									&& stop1.platform.isEmpty() == false) {
								stopTime1 = ShowDetailInfo.diffHHMM(curTime,
										stop1.platform);
							}
						}
						if (stopTime2 == 99999) {
							if (stop2.platform != null
									&& stop2.platform.isEmpty() == false) {
								stopTime2 = ShowDetailInfo.diffHHMM(curTime,
										stop2.platform);
							}
						}
						if (stopTime1 > stopTime2) {
							return 1;
						} else if (stopTime1 < stopTime2) {
							return -1;
						} else {
							return 0;
						}
					} else {
						if (distanceGap < 0) { // 表示stop1距離較近，所以stop1排在前面
							return -1;
						} else {
							return 1;
						}
					}
				}
			});

			// Restoring the codes assumes real estimates stay at or below 900000, since any larger
			// value is also reduced by 999999.
			for (StopInfo s : stopInfo) { // 值要還原回來，用做後面的判斷
				if (s.estimateTime == 99999) {
					s.estimateTime = -98;
				} else if (s.estimateTime > 900000) {
					s.estimateTime -= 999999;
				}
			}
		} else {
			Collections.sort(stopInfo, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo stop1, StopInfo stop2) {
					try {
						return sortByRouteNameOrStopId(stop1, stop2);
					} catch (Exception e) {
						return 0;
					}
				}
			});
		}
	}

	/**
	 * Same mode-0 time order as sortStopInfoByStop, without the distance key. In modes 1 and 2,
	 * rows with a null route name compare equal and the rest go to sortByRouteNameOrStopId.
	 * refresh() and the favorite switches use this method.
	 */
	public void sortStopInfoByTime(ArrayList<StopInfo> stopInfo) {
		if (stopInfo == null || stopInfo.size() == 0)
			return;
		if (this.mSortByTime == 0) {
			for (StopInfo s : stopInfo) {
				if (s.estimateTime < 0) {
					if (s.estimateTime == -98) {
						s.estimateTime = 99999; // 等待下班車
					} else {
						s.estimateTime += 999999;
					}
				}
			}

			// curTime is captured once per sort, so every comparison in it measures against the
			// same minute.
			final Date date = new Date();
			final String curTime = String.format("%02d", date.getHours()) + ":"
					+ String.format("%02d", date.getMinutes());
			Collections.sort(stopInfo, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo stop1, StopInfo stop2) {
					int stopTime1 = stop1.estimateTime;
					int stopTime2 = stop2.estimateTime;

					// 將找不到時間要顯示等待下班車的資訊也列為排序範圍
					if (stopTime1 == 99999) {
						if (stop1.platform != null
								&& stop1.platform.isEmpty() == false) {
							stopTime1 = ShowDetailInfo.diffHHMM(curTime,
									stop1.platform);
						}
					}
					if (stopTime2 == 99999) {
						if (stop2.platform != null
								&& stop2.platform.isEmpty() == false) {
							stopTime2 = ShowDetailInfo.diffHHMM(curTime,
									stop2.platform);
						}
					}
					if (stopTime1 > stopTime2) {
						return 1;
					} else if (stopTime1 < stopTime2) {
						return -1;
					} else {
						return 0;
					}
				}
			});

			for (StopInfo s : stopInfo) { // 值要還原回來，用做後面的判斷
				if (s.estimateTime == 99999) {
					s.estimateTime = -98;
				} else if (s.estimateTime > 900000) {
					s.estimateTime -= 999999;
				}
			}
		} else {
			Collections.sort(stopInfo, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo stop1, StopInfo stop2) {
					if (stop1 == null || stop2 == null)
						return 0;
					try {
						String name1 = stop1.routeName();
						String name2 = stop2.routeName();
						if (name1 == null || name2 == null)
							return 0;
					} catch (Exception e) {
						return 0;
					}
					return sortByRouteNameOrStopId(stop1, stop2);
				}
			});
		}
	}

	/**
	 * Refreshes times on all favorites or on the nearby list, re-sorts the displayed list by the
	 * current mode and redraws it in place with bupdate true. In nearby mode the current tab index
	 * is passed as the adapter type; favorites always use type 0.
	 */
	public void refresh() {
		// 調整排序及時間後重畫畫面
		ArrayList<StopInfo> stopInfoList;
		if (bFavoriteStop) {
			Util.refreshArrivalTime(mAllFavoriteStop);
			stopInfoList = mFavoriteStop;
		} else {
			Util.refreshArrivalTime(mStopInfoList);
			stopInfoList = mStopInfoList;
		}
		if (bFavoriteStop) {
			sortStopInfoByTime(stopInfoList);
		} else {
			sortStopInfoByTime(stopInfoList);
		}
		int currentTab = mTabHost.getCurrentTab();

		// 更新畫面
		if (bFavoriteStop) {
			showArrivalBus(mFavoriteStop, this.lag, this.log, true, 0);
		} else {
			showArrivalBus(mStopInfoList, this.lag, this.log, true, currentTab);
		}
	}

	/**
	 * Created on the UI thread as an activity field, so messages from timer1 run refresh() there;
	 * the countdown restarts after each refresh.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		};
	};

	/**
	 * Runs every 500 ms on the UI thread. It shows the countdown, lowers it once per second and
	 * decides whether to refresh early. While the relevant downloads are incomplete it refreshes
	 * on every tick; once they complete, it refreshes one more time if a first-time refresh is
	 * pending, then waits for timer1.
	 */
	public Handler refreshMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			((TextView) (findViewById(R.id.tvShowInfoUpdateMsg)))
					.setText(Translation.translation("離下次資料更新") + " " + refreshTimer
							+ Translation.translation("秒"));
			// With refreshTimerCount alternating between 0 and 1, a 30 s countdown reaches 0 after
			// 60 ticks and stays there until refreshHandler resets it.
			if (refreshTimer > 0 && refreshTimerCount == 0) {
				refreshTimer--;
			}
			refreshTimerCount++;
			if (refreshTimerCount == 2) {
				refreshTimerCount = 0;
			}

			// For these cities completion is checked against the list on screen (all favorites in
			// favorite mode); for the rest it is checked against the downloader as a whole.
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
					|| Config.cityId.get(0).equals("wil")
					) { // 這些城市依顯示中的站牌判斷是否下載完成
				if (bFavoriteStop) {
					if (!Config.getDownloadComplete(mAllFavoriteStop)) {
						refresh();
					} else if (bFirstTime || (bFavoriteStop && bFirstShowFavoriteStop)) { // 第一次進來才會這邊呼叫
						refresh();
						bFirstTime = false;

						if (bFavoriteStop && bFirstShowFavoriteStop) {
							bFirstShowFavoriteStop = false;
						}
					}
				} else {
					if (!Config.getDownloadComplete(mStopInfoList)) {
						refresh();
					} else if (bFirstTime
							|| (bFavoriteStop && bFirstShowFavoriteStop)) { // 第一次進來才會這邊呼叫
						refresh();
						bFirstTime = false;

						if (bFavoriteStop && bFirstShowFavoriteStop) {
							bFirstShowFavoriteStop = false;
						}
					}
				}
			} else {
				if (!Config.getDownloadComplete()) {
					refresh();
				} else if (bFirstTime || (bFavoriteStop && bFirstShowFavoriteStop)) { // 第一次進來才會這邊呼叫
					refresh();
					bFirstTime = false;

					if (bFavoriteStop && bFirstShowFavoriteStop) {
						bFirstShowFavoriteStop = false;
					}
				}
			}
		}
	};

	/**
	 * Reloads the list for the selected tab. In favorite mode, tab 0 reads every folder, the train
	 * indexes read FavoriteTrain and other tabs read folder currentTab-1; the tab title becomes
	 * mGroupName. In nearby mode the tab index (all, outbound, return) is passed to showArrivalBus
	 * as the type.
	 */
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			try {
				int currentTab = mTabHost.getCurrentTab();
				
				// TabHost reports -1 while no tab is selected; nothing is loaded then.
				if (currentTab < 0) return;
				
				if (bFavoriteStop) {
					
					String title = "";
					//台鐵與高鐵與群組設定的tab index不同，所以要另外檢驗
					int trainIndex = favoriteStopFolderList.size() + 1;
					// Without train tabs the folder tabs only reach index size, so these two
					// indexes never match.
					int thsrIndex = favoriteStopFolderList.size() + 2;
					
					if (currentTab == 0) {
						mFavoriteStop = prepareFavoriteStop("");
						if (mLanguage.toLowerCase().startsWith("en"))
							title = "All";
						else
							title = "全部";
					} else if (currentTab == trainIndex) {
						mFavoriteStop = prepareFavoriteStop("TRA");
						title = Translation.translation(mLanguage, "台鐵", "TRA");
					} else if (currentTab == thsrIndex) {
						mFavoriteStop = prepareFavoriteStop("THSR");
						title = Translation.translation(mLanguage, "高鐵", "THSR");
					} else {
						mFavoriteStop = prepareFavoriteStop(favoriteStopFolderList
								.get(currentTab - 1).getFolder());
						if (mLanguage.toLowerCase().startsWith("en"))
							title = favoriteStopFolderList
									.get(currentTab - 1)
									.getEnglish();
						else
							title = favoriteStopFolderList
									.get(currentTab - 1).getChinese();
					}
					
					// Non-train tabs wait for the databases to report ready, up to the limits in
					// waitForDBComplete, before drawing.
					if(!(currentTab == trainIndex || currentTab == thsrIndex)) {
						waitForDBComplete(); // 等待資料庫讀取完成
					}

					//記錄目前群組
					mGroupName = title;
					
					showArrivalBus(mFavoriteStop, lag, log, false, 0);
					// showTabSet sets bShowPrompt to false while it selects its intermediate tab,
					// so only the final selection can show the empty-group toast.
					if (mFavoriteStop.size() == 0 && bShowPrompt){
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, title + " 群組中尚未加入常用路線/站牌", "No favorite route/stop in group " + title), Toast.LENGTH_SHORT).show();
					}
				} else {
					mGroupName = "";
					showArrivalBus(mStopInfoList, lag, log, false, currentTab);
				}
				
				
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Marks each nearby and favorite entry by setting nameEng to "0" for one group of route
	 * prefixes and to "2" for another. The second test runs after the first, so a route in both
	 * groups, such as one starting with "ire", ends with "2". Entries in neither group keep their
	 * value.
	 */
	public void resetStopInfoArrivalTime() {
		if (mStopInfoList != null) {
			for (StopInfo stopInfo : mStopInfoList) {
				if (DownloadEstimateTime
						.isSupportedGFTSCity(stopInfo.routeId) ||
						CityGroupCheck.isLOSGroupCity(stopInfo.routeId)||
						stopInfo.routeId.startsWith("lot") ||
						CityGroupCheck.isNYCGroupCity(stopInfo.routeId)||
						stopInfo.routeId.startsWith("ptl") ||
						stopInfo.routeId.startsWith("sin") ||
						DownloadEstimateTime
								.isCTAGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime
								.isOCTGroupCity(stopInfo.routeId)
						|| stopInfo.routeId.startsWith("bar") ||
						stopInfo.routeId.startsWith("bru")
						|| stopInfo.routeId.startsWith("ire")
						|| stopInfo.routeId.startsWith("wil")
						) {
					stopInfo.nameEng = "0";
				}
				if (stopInfo.routeId.startsWith("hkb") ||
						stopInfo.routeId.startsWith("ire")
						|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)
						) {
					stopInfo.nameEng = "2";
				}
			}
		}

		if (mFavoriteStop != null) {
			for (StopInfo stopInfo : mFavoriteStop) {
				if (DownloadEstimateTime
						.isSupportedGFTSCity(stopInfo.routeId) ||
						CityGroupCheck.isLOSGroupCity(stopInfo.routeId)||
						stopInfo.routeId.startsWith("lot") ||
						CityGroupCheck.isNYCGroupCity(stopInfo.routeId)||
				stopInfo.routeId.startsWith("syn") || DownloadEstimateTime
								.isCTAGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime
								.isOCTGroupCity(stopInfo.routeId)
						|| stopInfo.routeId.startsWith("bar") ||
						stopInfo.routeId.startsWith("bru")
						|| stopInfo.routeId.startsWith("ire")
						|| stopInfo.routeId.startsWith("wil")
						) {
					stopInfo.nameEng = "0";
				}

				if (stopInfo.routeId.startsWith("hkb") ||
						stopInfo.routeId.startsWith("ire")
						|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
						|| DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)
						) {
					stopInfo.nameEng = "2";
				}
			}
		}
	}

	/**
	 * Removes every tab view with the change listener detached, so the removals and the
	 * setCurrentTab(0) before each one do not trigger clickTab reloads; the listener is reattached
	 * afterwards.
	 */
	public void clearTab() {
		try {
			mTabHost.setOnTabChangedListener(null);
			while (mTabHost.getTabWidget().getTabCount() != 0) {
				mTabHost.setCurrentTab(0);
				mTabHost.getTabWidget()
						.removeView(
								mTabHost.getTabWidget().getChildTabViewAt(0));
			}

			mTabHost.setOnTabChangedListener(clickTab);
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the tabs on the first tab.
	 */
	public void showTabSet() {
		showTabSet(0);
	}

	// 記下預設顯示第幾個tab
	public void showTabSet(int tabCurrent) {
		// Rebuilds the tab strip for the current mode, then selects tabCurrent. Favorite mode gets
		// "All", one tab per folder and, for city "any", TRA and THSR tabs; nearby mode gets all,
		// outbound and return. For example, with 3 folders and city "any" there are 6 tabs, TRA at
		// 4 and THSR at 5, and a requested index of 7 falls back to 0.
		try {
			allTabNames = new ArrayList<String>();
			int trainIndex = -1, thsrIndex = -1;//台鐵與高鐵與群組設定的tab index不同，所以要另外檢驗
			if (bFavoriteStop) {
				favoriteStopFolderList = FavoriteStop.getFolder();
				allTabNames.add(Translation.translation(mLanguage, "全部", "All"));
				for (FavoriteStop.FavoriteStopFolderInfo folder : favoriteStopFolderList) {
					if (mLanguage.toLowerCase().startsWith("en")) {
						allTabNames.add(folder.getEnglish());
					} else {
						allTabNames.add(folder.getChinese());
					}
				}
				// 包含台鐵和高鐵
				if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")) {
					trainIndex = allTabNames.size();
					allTabNames.add(Translation.translation(this.mLanguage, "台鐵", "TRA"));
					thsrIndex = allTabNames.size();
					allTabNames.add(Translation.translation(this.mLanguage, "高鐵", "THSR"));
				}
				tabCurrent = (tabCurrent >= allTabNames.size() ? 0 : tabCurrent); // 避免超出可選擇的群組範圍
				
			} else {
				allTabNames.add(Translation.translation("全部"));
				allTabNames.add(Translation.translation("去程"));
				allTabNames.add(Translation.translation("返程"));
			}

			// 清除目前所設定的值
			if (mTabHost.getTabWidget().getTabCount() > 0)
				clearTab();
			// Existing tabs were cleared just above, because addTab appends to whatever is already
			// there.
			for (int i = 0; i < allTabNames.size(); i++) {
				String tabTag = allTabNames.get(i);
				TabHost.TabSpec spec = mTabHost.newTabSpec(tabTag);
				spec.setIndicator(tabTag);
				// Every tab shares the same list view as its content; switching tabs only changes
				// what clickTab loads into it.
				spec.setContent(R.id.lvShowInfoDetaiInfo);
				mTabHost.addTab(spec);
			}

			TabWidget tabWidget = mTabHost.getTabWidget();
			// Remove dividers between tabs (lines at the right side of every
			// tab).
			tabWidget.setDividerDrawable(null);
			// Change tab background.
			tabWidget.setBackground(new ColorDrawable(Config
					.getTitleColor(this)));
			// Change text color on the tabs to white.
			for (int i = 0; i < allTabNames.size(); i++) {
				View tabView = mTabHost.getTabWidget().getChildAt(i);
				TextView textView = (TextView) tabView
						.findViewById(android.R.id.title);
				ViewGroup.LayoutParams layoutParams = tabView
						.getLayoutParams();
				// Tab height comes from 50 converted by ShowDetailInfo.toPixel.
				layoutParams.height = ShowDetailInfo.toPixel(mContext, 50);

				textView.setTextColor(Color.parseColor("#ffffff"));
				if (mLanguage.toLowerCase().startsWith("en"))
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this
							.getResources().getDimension(
									R.dimen.abc_text_size_small_material));
				else
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
							.getResources()
							.getDimension(
									R.dimen.abc_text_size_medium_material));

				// In favorite mode, "All" and the train tabs get the favorite icon and folder tabs
				// get their own icon (0 meaning none). FavoriteStop.bShowIconOnLeft places the
				// icon left of or above the text, and an icon above shrinks the text to the small
				// size.
				if (this.bFavoriteStop) {
					if (i == 0 || i == trainIndex || i == thsrIndex ) { //台鐵與高鐵與群組設定的tab index不同，所以要另外檢驗
						if (FavoriteStop.bShowIconOnLeft) {
							textView.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.favorite48, 0, 0, 0);
						} else {
							textView.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.favorite48, 0, 0);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this
									.getResources().getDimension(
											R.dimen.abc_text_size_small_material));
						}
					} else if (i <= favoriteStopFolderList.size()) {
						Integer icon = favoriteStopFolderList.get(i - 1).getIcon();
						if (icon == null) {
							icon = 0;
						}
						if (FavoriteStop.bShowIconOnLeft) {
							textView.setCompoundDrawablesWithIntrinsicBounds(
									icon, 0, 0, 0);
						} else {
							textView.setCompoundDrawablesWithIntrinsicBounds(0,
									icon, 0, 0);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this
									.getResources().getDimension(
											R.dimen.abc_text_size_small_material));
						}
					}
				}
				textView.setGravity(Gravity.CENTER);
				
				textView.setAllCaps(false);
				textView.setTypeface(null, Typeface.NORMAL);
			}

			try {
				// Selecting tab 1 with prompts off and then tabCurrent makes the second call a
				// real change whenever tabCurrent is not 1, since TabHost ignores reselecting the
				// current tab. Any attached listener then loads that tab's list, and the
				// intermediate tab raises no empty-group toast.
				this.bShowPrompt = false;
				mTabHost.setCurrentTab(1);
				this.bShowPrompt = true;
				mTabHost.setCurrentTab(tabCurrent);
			} catch (Exception e) {
			}
			// Attached after the selection. On the first build, when clearTab has not run, the
			// selections above fire no listener, and the list is drawn by the explicit
			// showArrivalBus below.
			mTabHost.setOnTabChangedListener(clickTab);
			if (this.bFavoriteStop) {
				// MainActivity.showHideTabWidget receives the train indexes, which are -1 when
				// those tabs were not added.
				MainActivity.showHideTabWidget(mTabHost, mLanguage, trainIndex, thsrIndex);
			}

			// For the isLOSGroupCity group the tab strip is hidden in nearby mode.
			if (Config.cityId != null
					&& CityGroupCheck.isLOSGroupCity(Config.cityId
							.get(0)) && !bFavoriteStop){
				mTabHost.getTabWidget().setVisibility(View.GONE);

			}

			if (this.bFavoriteStop)
				showArrivalBus(mFavoriteStop, this.lag, this.log, false, 0);
			else
				showArrivalBus(mStopInfoList, this.lag, this.log, false, 0);

			// 延遲後再捲動到目前的tab
			TimerScrollToCurrentTab scrollTask = new TimerScrollToCurrentTab();
			ActivityUtil.runOnce(scrollTask, 100);

		} catch (Exception e) {
		}
	}

	/* 取目前tab */
	public class TimerScrollToCurrentTab extends TimerTask {
		@Override
		public void run() {
			// Posted back to the UI thread, since the view work in scrollToCurrentTab must not run
			// on the timer thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scrollToCurrentTab();
				}
			});
		}
	}

	// 讓tab滾動至目前所顯示的位置
	public void scrollToCurrentTab() {
		// Centers the current tab in the horizontal scroller: its left edge minus half the spare
		// width. With left 400, a scroller 720 wide and a tab 160 wide, the scroll goes to 400 -
		// 280 = 120; HorizontalScrollView clamps a negative result.
		try {
			View tabView = mTabHost.getCurrentTabView();
			HorizontalScrollView hScrollView = (HorizontalScrollView) findViewById(R.id.svArrivalBus);
			int scrollPos = tabView.getLeft()
					- (hScrollView.getWidth() - tabView.getWidth()) / 2;
			hScrollView.smoothScrollTo(scrollPos, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes one route log entry through FeedbackDataFetcher, skipped when no city id is
	 * configured; failures are ignored.
	 */
	public void writeRouteLog() {
		try {
			if (Config.cityId != null && Config.cityId.size() > 0) {
				FeedbackDataFetcher.writeRouteLog(1, Config.cityId.get(0), Config.mSerialNo, "", "",
						this.lag, this.log);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * When RecentFavoriteStopServiceAlert already holds a stored value, only a toast appears.
	 * Otherwise a non-cancelable dialog with a never-show-again box is shown. Its button stores
	 * "1" when the box is ticked and dismisses the dialog held in dialogXiaoMi, so the dialog
	 * closes only through that button.
	 */
	public void showFavoriteServiceAlertMessage (final String messageZh, final String messageEn) {
		try {
			if (RecentFavoriteStopServiceAlert.readRecentLanguage() != null) {
				ToastCompat.makeText(
						mContext,
						Translation.translation(mLanguage, "常用站牌資訊加入通知狀態列", "Add favorite stop info to notification toolbar"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater layoutInflater = getLayoutInflater();
			builder.setCancelable(false);
			builder.create();
			View view = layoutInflater.inflate(R.layout.adaptor_confirmdialog,
					null);
			builder.setView(view);
			((TextView) view.findViewById(R.id.tvAdaptorConfirmText))
					.setText(Translation.translation(mLanguage, messageZh, messageEn));
			final CheckBox cb = ((CheckBox) view
					.findViewById(R.id.cbAdaptorConfigm));
			cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
			Button btn = ((Button) view.findViewById(R.id.btnAdaptorConfirm));
			btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			// The checkbox reaches the click handler as the button's tag.
			btn.setTag(cb);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) (v.getTag());
					if (cb.isChecked()) {
						RecentFavoriteStopServiceAlert.writeRecentLanguage("1");
					}
					dialogXiaoMi.dismiss();
				}
			});

			View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			((TextView) (titleView.findViewById(R.id.tvCustomDialogTitleMain)))
					.setText(Translation.translation(mLanguage, "注意", "Notice"));
			builder.setCustomTitle(titleView);

			// builder.show() creates and shows the dialog; keeping it in the field is what lets
			// the button dismiss it.
			dialogXiaoMi = builder.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Maps the intent's "favoriteStopGroupIndex" to a folder name: 1..n picks folder index-1, n+1
	 * gives "TRA", n+2 gives "THSR", and anything else means all folders. Outside city "any", an
	 * index above n is first reset to 0, so the train groups can only be chosen there. With 2
	 * folders, index 3 gives "TRA" for "any" and all folders elsewhere.
	 */
	public void getFavoriteStopGroupInfo(Intent intent) {
		try {
			//記錄指定到特定的favoriteStopGroupIndex
			this.mFavoriteStopGroupIndex = intent.getIntExtra(
					"favoriteStopGroupIndex", 0); // 預設是0
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> list = FavoriteStop.getFolder();
			// 第一個位置為全部，群組之後的兩個位置為台鐵、高鐵
			if (this.mFavoriteStopGroupIndex > list.size() && Config.cityId != null &&  Config.cityId.size() > 0 && !Config.cityId.get(0).equals("any")) { 
				this.mFavoriteStopGroupIndex = 0;
			}
			if (this.mFavoriteStopGroupIndex > 0 && this.mFavoriteStopGroupIndex <= list.size()
					) {
				this.mFavoriteStopGroupName = list.get(this.mFavoriteStopGroupIndex - 1).getFolder();
			} else if (this.mFavoriteStopGroupIndex == list.size()+1) { //台鐵
				this.mFavoriteStopGroupName = "TRA";
			} else if (this.mFavoriteStopGroupIndex == list.size()+2) { //高鐵
				this.mFavoriteStopGroupName = "THSR";
			} else { // 如果超出範圍的話，不要指定所屬群組了
				this.mFavoriteStopGroupName = "";
			}
		} catch (Exception e) {}
	}

	//啟動火車時刻表
	public void startTrainScheudle(StopInfo stopInfo) {
		// Opens TrainActivity from a train favorite, taking origin, destination and train type
		// from "<from>@<to>@<type>$...". A destination equal to the origin is sent as empty,
		// matching the station-timetable rows built by prepareFavoriteStop. Entries without
		// exactly three '@' parts start nothing.
		try {

			// 去除不必要的資訊
			String[] items = stopInfo.stopLocationId.split("@");
			if (items.length == 3) {
				String[] destination = items[2].split("\\$");
				String specifyType =  destination[0];
			
				String specifyFromStation = items[0];
				String specifyToStation = items[1].equals(specifyFromStation) ? "" : items[1];

				Intent trainScheduleIntent = new Intent(mContext,
						TrainActivity.class);

				trainScheduleIntent.putExtra("TRAILTYPE", stopInfo.routeId);
				trainScheduleIntent.putExtra("Language", mLanguage);
				trainScheduleIntent.putExtra("lagitude", lag);
				trainScheduleIntent.putExtra("logitude", log);

				trainScheduleIntent.putExtra(
						TrainActivity.SPECIFYFROMSTATION,
						specifyFromStation);
				trainScheduleIntent.putExtra(
						TrainActivity.SPECIFYTOSTATION,
						specifyToStation);
				trainScheduleIntent.putExtra(
						TrainActivity.SPECIFYTYPE,
						specifyType);

				startActivity(trainScheduleIntent);
			}
		} catch (Exception e) {
		}
	}
	
	
	// 等待資料庫讀取完成
	public void waitForDBComplete() {
		// Polls every 20 ms on the calling thread, giving up after 1000 tries (about 20 s) for
		// ReadBusInfoDB and after 100 tries (about 2 s) for ShowEventAndMotcSourceType. It returns
		// after those limits even if neither is ready.
		try {
			int iCounter = 0;
			int maxCount = 1000;
			while (!ReadBusInfoDB.isInitialized()){ //等待直到資料庫初始化完成
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				iCounter++;
				if (iCounter >= maxCount) {
					break;
				}
			}

			iCounter = 0;
			maxCount = 100;
			while(!ShowEventAndMotcSourceType.bInitialized) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				iCounter++;
				if (iCounter >= maxCount) {
					break;
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Toast naming the mode just chosen; any mSortByTime other than 1 or 2 is reported as
	 * arrival-time order.
	 */
	public void showSortByTimeMsg () {
		try {
			String msg = Translation.translation(mLanguage, "依到站時間排序", "Sort By Arrival Time");
			if (this.mSortByTime == 1) {
				msg = Translation.translation(mLanguage, "依路線排序", "Sort by route name");
			} else if  (this.mSortByTime == 2) {
				msg = Translation.translation(mLanguage, "依站牌排序", "Sort by stop name");
			}
			ToastCompat.makeText(mContext, msg,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Comparator body for modes 1 and 2, comparing route names or stop names. On a tie (and in
	 * mode 0 for every pair), rows farther apart than 7 by GPSDistance with different stop
	 * location ids are ordered by stopLocationId, and otherwise by arrival time. Any exception
	 * makes the pair compare equal.
	 */
	public int sortByRouteNameOrStopId (final StopInfo stop1, final StopInfo stop2) {
		try {
			int routeNameGap = 0;
			if (mSortByTime == 1) {
				routeNameGap = stop1.routeName().compareTo(stop2.routeName()); //依路線排序
			} else if (mSortByTime == 2) {
				routeNameGap = stop1.name().compareTo(stop2.name()); //依站牌排序
			}
			if (routeNameGap == 0) {
				double distanceGap = GPSDistance.GetDistance(stop1.lat(),
						stop1.log(), stop2.lat(), stop2.log());
				if (distanceGap > 7 && !stop1.stopLocationId.equals(stop2.stopLocationId)
						) { // 不同站牌依stopLocationId排序
					return stop1.stopLocationId
							.compareTo(stop2.stopLocationId);
				} else { // 同一站牌依到站時間排序
					final Date date = new Date();
					final String curTime = String.format("%02d", date.getHours()) + ":"
							+ String.format("%02d", date.getMinutes());
					int stopTime1 = stop1.estimateTime;
					int stopTime2 = stop2.estimateTime;
					// Unlike the list sorts, every other negative here becomes 999999, so two rows
					// without an estimate compare equal. -98 becomes 99999 and may then take its
					// value from the time string in platform.
					if (stopTime1 == -98) {
						stopTime1 = 99999; // 等待下班車
					} else if (stopTime1 < 0) {
						stopTime1 = 999999;
					}
					if (stopTime2 == -98) {
						stopTime2 = 99999; // 等待下班車
					} else if (stopTime2 < 0) {
						stopTime2 = 999999;
					}
					if (stopTime1 == 99999) {
						if (stop1.platform != null
								&& stop1.platform.isEmpty() == false) {
							stopTime1 = ShowDetailInfo.diffHHMM(curTime,
									stop1.platform);
						}
					}
					if (stopTime2 == 99999) {
						if (stop2.platform != null
								&& stop2.platform.isEmpty() == false) {
							stopTime2 = ShowDetailInfo.diffHHMM(curTime,
									stop2.platform);
						}
					}
					if (stopTime1 > stopTime2) {
						return 1;
					} else if (stopTime1 < stopTime2) {
						return -1;
					} else {
						return 0;
					}
				}
			}

			return routeNameGap;
		} catch (Exception e) {
		}
		return 0;
	}
	
	//匯出常用站牌資訊
	public void exportFavoriteStop () {
		// Opens the folder dialog for export; onDismissDeleteListener reloads favorites and
		// rebuilds the tabs when it closes.
		SelectFavoriteStopFolder select = new SelectFavoriteStopFolder();
		select.showFavoriteStopFolder(this.mActivity, this.mContext, mLanguage, "", "", this.onDismissDeleteListener,
				3);
		return;
	}
	public void importFavoriteStop () {
		// Opens the folder dialog for import, with the same dismiss handling as export.
		SelectFavoriteStopFolder select = new SelectFavoriteStopFolder();
		select.showFavoriteStopFolder(this.mActivity, this.mContext, mLanguage, "", "", this.onDismissDeleteListener,
				2);
		return;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_EXPORT: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					exportFavoriteStop();
				} else {
					String title = Translation.translation(mLanguage,"取消匯出", "Cancel exporting");
					ToastCompat.makeText(mContext, title,
							Toast.LENGTH_SHORT).show();
				}
				return;
			} case ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_IMPORT: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					importFavoriteStop();
				} else {
					String title = Translation.translation(mLanguage,"取消匯入", "Cancel importing");
					ToastCompat.makeText(mContext, title,
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	public void showFavoriteStopIntroduction(ListView listView, String fileName, String title){
		try {
			//顯示說明訊息 start
			InputStream inputStream = mContext.getResources().openRawResource(mContext.getResources().getIdentifier(fileName, "raw", mContext.getPackageName()));
			String[] dataList = FileUtil.readLine(inputStream);
			if (dataList.length != 4) return;
			for (int i=0;i<dataList.length;i++) {
				dataList[i] = dataList[i].replace("\\n", "\n");
			}
			String message = "\n" + Translation.translation(mLanguage, dataList[0], dataList[2]) + "\n\n"
					+ Translation.translation(mLanguage, dataList[1], dataList[3]);
			AdaptorTrainInstruction listviewAdapter = new AdaptorTrainInstruction(mActivity, title, "\n", "", message);
			listView.setAdapter(listviewAdapter);
			//顯示說明訊息 end
		} catch (Exception e) {
		}
	}



}
