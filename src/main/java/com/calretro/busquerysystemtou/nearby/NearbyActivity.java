/*
 * Shows places near one coordinate as a row of category tabs over a single shared list view,
 * starting from the intent's location, radius and optional category. onCreate loads the
 * translation and synonym tables, then ProcessSearchTask builds the tabs and either draws a
 * weighted category chart through FoamTreeTask or opens the requested category. Tab clicks, radius
 * menu items, speech results and a newly chosen place all end in showNearbyTypeInfo. That method
 * may hand off to a Google map screen, or it runs ProcessStationTrainInfoTask to query NearbyAPI
 * in the background and fill the list. Fields such as lag, log, radius, m_iType, mSpeechInput and
 * the tab host are shared by every path, and a Timer started for the mask tab keeps refreshing the
 * adaptor until onDestroy cancels it.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.ChoosePlaceActivity;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyActivity extends Activity {
	/**
	 * Overwritten on every background query with whatever getNearbySearchParameter returns, which
	 * for several types is the joined text of a raw resource rather than this folder path.
	 */
	public static String tmpDownloadFolder = Config.rootPath + "/tmpDownload";

	public static String SpeechRecognition = "語音辨識";
	public static String mTrailType = "TRA";
	/**
	 * Static, so it is reset in onCreate; after that showADS loads the ad at most once for this
	 * screen.
	 */
	public static boolean adsShowed = false;
	public Context mContext;
	public Activity mActivity;
	public TabHost mTabHost;

	public ArrayList<String> allTabNames;
	public ListView lvDetailInfo;
	public AdaptorNearby adaptor = null;
	ProgressDialog barProgressDialog;
	public String mLanguage;
	/**
	 * Search centre and distance origin, read from the "lagitude"/"logitude" extras (0 when
	 * absent) and replaced when another place is chosen through RESULT_PLACE.
	 */
	public double lag = 0, log = 0;
	/**
	 * Radius values are in whatever unit GPSDistance.GetDistance returns, because
	 * filterNearbyInfoByDistance compares the two directly.
	 */
	public int DEFAULT_RADIUS = 1000, nearStationIndex = -1;
	/**
	 * Static cache of the joined toilet resource, filled on the first "toilet" request and kept
	 * while the process lives.
	 */
	public static String toiletData = null;

	/**
	 * Current search radius passed to NearbyAPI and used to drop distant results; it is changed by
	 * the radius menu and by the RADIUS extra.
	 */
	public double radius = DEFAULT_RADIUS;
	/**
	 * Index into radiusList and radiusItemId, or -1 when the radius is not one of the listed
	 * values; the default 1 matches the 1000 entry.
	 */
	public int currentSelectedRadiusIndex = 1;
	public Menu mMenu;
	/**
	 * Parallel to radiusList: menu item i selects radiusList[i], so both arrays must keep the same
	 * length and order.
	 */
	public int[] radiusItemId = { R.id.nearbymenu_500, R.id.nearbymenu_1000, R.id.nearbymenu_2000, R.id.nearbymenu_3000,
			R.id.nearbymenu_5000, R.id.nearbymenu_7000 };
	public int[] radiusList = { 500, 1000, 2000, 3000, 5000, 7000 };
	/**
	 * sp maps spoken words onto place-type names; spTranslation backs translation() and also
	 * decides which tabs are shown, because a type missing from its synonym set gets a hidden tab.
	 */
	public SynonymProcess sp, spTranslation;
	public String mTitle, mShowTab, selectedDate, mStationTitle, title, mShowMap, mInstruction;
	public String mSpeechInput = "";
	/**
	 * 0 means the search came from a category tab and 1 means a free keyword from speech or a
	 * specific-store tab; changeRadius, mapSearch and showNearbyDetail choose their query source
	 * from it.
	 */
	public int m_iType = 0;
	public boolean bShowedFoamTree = false;
	/**
	 * Last tab chosen explicitly, used in place of the hidden trailing tab when a search has to be
	 * rerun.
	 */
	public int selectedTabIndex = -1;
	/**
	 * When non-null, FoamTreeTask uses it as the finished chart page and skips reading the
	 * template and fetching popularity data.
	 */
	public static String nearbyTypeCache;
	/**
	 * A category's bike tab queries nearby data only when the first entry of Config.cityId is in
	 * this list; otherwise the tab falls through to a keyword search.
	 */
	public static ArrayList<String> supportedBikeCity = new ArrayList<String>(
			Arrays.asList(new String[] { "any", "twn", "kee", "tpe", "hsn", "tao", "tch", "tan", "ksn", "int", "sin" }));
	public static ArrayList<String> supportedLuggageCity = new ArrayList<String>(Arrays.asList(new String[] { "xxx" }));

	/**
	 * Request codes that onActivityResult uses to tell the speech, place-picker and map results
	 * apart.
	 */
	static final int RESULT_SPEECH = 1;
	static final int RESULT_PLACE = 2;
	static final int RESULT_GOOGLEMAP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		adsShowed = false;

		Intent i = getIntent();
		mLanguage = i.getStringExtra("Language");
		// A missing Language extra falls back to the Chinese setting, and every "En" check
		// elsewhere then takes its non-English branch.
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}

		spTranslation = new SynonymProcess();
		String fileName = getResources().getString(R.string.translationnearby);
		// The translation table's resource name comes from a string resource, with a fixed name as
		// fallback when that string is empty.
		if (fileName == null || fileName.isEmpty()) {
			fileName = "translationnearbyactivity";
		}
		// Must be loaded before the first translation() call, since the default title and the
		// button text just below depend on it.
		spTranslation.readSynonym(
				getResources().openRawResource(getResources().getIdentifier(fileName, "raw", getPackageName())));

		lag = i.getDoubleExtra("lagitude", 0);
		log = i.getDoubleExtra("logitude", 0);

		mTitle = i.getStringExtra("Title");
		if (mTitle == null) {
			mTitle = translation("目前位置");
		}

		mShowTab = i.getStringExtra("query");
		mShowMap = i.getStringExtra("ShowOnMap");
		mInstruction = i.getStringExtra("showInstruction");

		// Resets the static mask cache each time this screen is created.
		NearbyAPI.maskCache = null;

		// If the requested radius is not one of radiusList, setCurrentSelectedRadiusIndex leaves
		// the index at -1, so no menu item is ticked, but the value is still used as the radius.
		int radiusValue = i.getIntExtra("RADIUS", DEFAULT_RADIUS);
		Button btnNewLocation = (Button) findViewById(R.id.btnNearbyNewLocation);
		if (Config.enableAPIFlag) {
			btnNewLocation.setText(translation("搜尋其它地點"));
			btnNewLocation.setOnClickListener(clickOtherLocation);
		} else {
			btnNewLocation.setVisibility(View.GONE);
		}

		// The geocoder lookup behind this call runs on the main thread while the screen is being
		// created.
		showAddress();

		setCurrentSelectedRadiusIndex(radiusValue);
		radius = radiusValue;
		mContext = this;
		mActivity = this;

		sp = new SynonymProcess();
		sp.readSynonym(getResources()
				.openRawResource(getResources().getIdentifier("synonymplacetypes", "raw", getPackageName())));

		lvDetailInfo = (ListView) findViewById(R.id.lvNearbyTab);
		mTabHost = (TabHost) findViewById(R.id.tabHost);

		// Ads load at once only when a category was requested; otherwise the first tab change or
		// the chart loads them.
		if (mShowTab != null) {
			showADS();
		}

		// setup() must run before showNearbyTabSet adds any tab.
		mTabHost.setup();

		getActionBar().setTitle(mTitle + " " + translation("附近的食衣住行育樂資訊"));
		// Tab building and the first content are deferred to ProcessSearchTask.onPostExecute,
		// after a spinner is shown.
		loadingNearbyTask();
		writeRouteLog(mShowTab);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops TimerDownloadMask so it no longer touches the adaptor after the screen is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (adaptor != null) {
			// Same step showNearbyInfoListView takes before it drops an adaptor.
			adaptor.waitDownloadComplete();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (mLanguage.equals("En")) {
			getMenuInflater().inflate(R.menu.nearbyen, menu);
		} else {
			getMenuInflater().inflate(R.menu.nearby, menu);
		}

		mMenu = menu;

		// Ticks the radius item for currentSelectedRadiusIndex now that mMenu exists; before this,
		// setMenuItemCheck failed quietly on the null menu.
		setMenuItemCheck();

		Translation.translateMenu(menu.findItem(R.id.nearbymenu_scope).getSubMenu());

		try {
			if (mTabHost != null) {
				// The menu may be created after the mask tab is already selected, so the speech
				// item's icon is synced here as well.
				changeMaskMenu(mTabHost.getCurrentTab());
			}
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * On the mask tab the speech item becomes a map button; its title "MAP" or "MIC" is what
	 * onOptionsItemSelected tests, so the titles set here and that check must stay in step.
	 */
	public void changeMaskMenu(int index) {
		try {
			if (mMenu == null) {
				return;
			}
			MenuItem item = mMenu.findItem(R.id.nearbymenu_speechrecognition);
			if (item != null) {
				if (index == NearbyTypes.maskIndex) {
					item.setIcon(getResources().getDrawable(R.drawable.map128));
					item.setTitle("MAP");
				} else {
					item.setIcon(getResources().getDrawable(R.drawable.microphone));
					item.setTitle("MIC");
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.nearbymenu_mapsearch:
			mapSearch();
			break;
		case R.id.nearbymenu_streetview:
			try {
				Intent nearbyview = new Intent(mContext, NearbyStreetViewActivity.class);
				nearbyview.putExtra("lagitude", lag);
				nearbyview.putExtra("logitude", log);
				nearbyview.putExtra("Title", mTitle);
				nearbyview.putExtra("Language", mLanguage);
				startActivity(nearbyview);
			} catch (Exception e) {
			}
			break;
		case R.id.nearbymenu_speechrecognition:
			MenuItem micItem = mMenu.findItem(R.id.nearbymenu_speechrecognition);
			if (micItem != null) {
				// The title set by changeMaskMenu decides whether this item opens the map search
				// or the speech recognizer.
				if (micItem.getTitle().toString().contains("MAP")) {
					mapSearch();
				} else {
					speechRecognition();
				}
			}
			break;
		default:
			// 選取到哪一個搜尋範圍
			int selectedIndex = -1;
			// Finds which radius entry was chosen; for example nearbymenu_2000 gives i = 2, radius
			// 2000, a rerun of the current search and a tick on item 2.
			for (int i = 0; i < radiusItemId.length; i++) {
				if (item.getItemId() == radiusItemId[i]) {
					selectedIndex = i;
					break;
				}
			}

			if (selectedIndex >= 0) {
				radius = radiusList[selectedIndex];
				changeRadius();
				currentSelectedRadiusIndex = selectedIndex;
				setMenuItemCheck();
				return true;
			}

			// Ids that are not radius items go to the framework's default handling.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * 將選取過的搜尋範圍打勾
	 */
	public void setMenuItemCheck() {
		// Throws and is ignored while mMenu is still null; with an index of -1 every item ends up
		// unchecked.
		try {
			Menu radiusMenu = mMenu.findItem(R.id.nearbymenu_scope).getSubMenu();
			for (int i = 0; i < radiusItemId.length; i++) {
				MenuItem mi = radiusMenu.findItem(radiusItemId[i]);
				if (i == currentSelectedRadiusIndex) {
					mi.setChecked(true);
				} else {
					mi.setChecked(false);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * For example, 3000 gives index 3 and 1500 gives -1.
	 */
	public void setCurrentSelectedRadiusIndex(int radiusValue) {
		int selected = -1;
		for (int i = 0; i < radiusList.length; i++) {
			if (radiusValue == radiusList[i]) {
				selected = i;
				break;
			}
		}

		currentSelectedRadiusIndex = selected;
	}

	public void showNearbyTabSet() {
		// allTabNames holds one tag per tab in the same order as the tabs, so clickTab and
		// showNearbyName can turn a tag back into a tab index with indexOf.
		allTabNames = new ArrayList<String>();

		for (int i = 0; i < NearbyTypes.AllTypeName.length; i++) {
			String s = translation(NearbyTypes.AllTypeName[i]);

			// Types with no entry in the translation table get an empty tag and are hidden below.
			if (spTranslation.getSynonymSet().get(NearbyTypes.AllTypeName[i]) == null) {
				s = "";
			}

			allTabNames.add(s);
			TabSpec ts = mTabHost.newTabSpec(s);
			ts.setIndicator(s);
			ts.setContent(R.id.lvNearbyTab);
			mTabHost.addTab(ts);

			// The luggage tab is added with its name but hidden when the first city id is not
			// supported; only s is cleared, so allTabNames keeps the name.
			if (i == NearbyTypes.luggageIndex && Config.cityId != null
					&& !supportedLuggageCity.contains(Config.cityId.get(0))) {
				s = "";
			}

			// 不在語料庫的隱藏起來
			if (s.isEmpty()) {
				// 仍然將spec加到mTabHost裡面, 但是將tab隱藏起來
				View tabview = mTabHost.getTabWidget().getChildTabViewAt(i);
				// The spec stays in the host so tab indexes still line up with
				// NearbyTypes.AllTypeName.
				tabview.setVisibility(View.GONE);
			}
		}

		// Styles every tab title, including the hidden ones.
		for (int i = 0; i < NearbyTypes.AllTypeName.length; i++) {
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(15);
			tv.setAllCaps(false);
			tv.setMaxWidth(220);
			tv.setSingleLine(true);
			tv.setBackground(mActivity.getResources().getDrawable(R.drawable.selectorwhite));
		}

		// 增加一個隱藏的tab
		int index = NearbyTypes.AllTypeName.length;
		// A trailing hidden tab at index AllTypeName.length serves as a "nothing selected" state;
		// changeRadius, mapSearch and showNearbyDetail map it back to a real index.
		TabSpec ts = mTabHost.newTabSpec("");
		ts.setIndicator("");
		ts.setContent(R.id.lvNearbyTab);
		mTabHost.addTab(ts);
		View tabview = mTabHost.getTabWidget().getChildTabViewAt(index);
		tabview.setVisibility(View.GONE);

		mTabHost.setCurrentTab(1);

		// With no requested category the hidden tab is selected, so no visible tab looks chosen;
		// an unknown requested name leaves tab 1 selected.
		if (mShowTab == null) {
			mTabHost.setCurrentTab(index);
		} else {
			int currentTab = NearbyTypes.getNameIndex(mShowTab);
			if (currentTab >= 0) {
				selectedTabIndex = currentTab;
				mTabHost.setCurrentTab(currentTab);
			}
		}

		// Attached only after the programmatic setCurrentTab calls above, so those switches do not
		// start searches through clickTab.
		mTabHost.setOnTabChangedListener(clickTab);
	}

	OnTabChangeListener clickTab = new OnTabChangeListener() {

		public void onTabChanged(String tabId) {
			showADS();
			writeRouteLog(tabId);

			// 將tabName轉成index
			int index = allTabNames.indexOf(tabId);
			if (index >= 0) {
				if (NearbyTypes.specialNameIndex.contains(index)) {
					// Bike and luggage read local data only for a supported first city id;
					// otherwise they fall to the keyword search in the last branch.
					if (index == NearbyTypes.bikeIndex && Config.cityId != null && Config.cityId.size() > 0
							&& supportedBikeCity.contains(Config.cityId.get(0))) {
						// 公共自行車
						showNearbyTypeInfo(index + "", null, 0);
					} else if (index == NearbyTypes.luggageIndex && Config.cityId != null && Config.cityId.size() > 0
							&& supportedLuggageCity.contains(Config.cityId.get(0))) {
						// 行李寄放
						showNearbyTypeInfo(index + "", null, 0);
					} else if (index == NearbyTypes.taxiStandIndex) {
						// 計程車候車亭
						showNearbyTypeInfo(index + "", null, 0);
					} else if (index == NearbyTypes.buspositionIndex) {
						// 公車動態
						m_iType = 0;
						mapSearch();
					} else if (index == NearbyTypes.maskIndex) {
						showNearbyTypeInfo(index + "", null, 0);
						if (timer == null) {
							timer = new Timer();
							// Only one timer is ever made: the first mask refresh runs 20 s after
							// scheduling and then every 50 s, until onDestroy cancels it.
							timer.schedule(new TimerDownloadMask(), 20000, 50000);
						}
						changeMaskMenu(index);
					} else {
						// 特定商店
						showNearbyTypeInfo(NearbyTypes.AllTypeName[index], null, 1);
					}
				} else {
					// 一般附近搜尋
					showNearbyTypeInfo(index + "", null, 0);
				}

				scrollToCurrentTab(); // 將目前選取的Tab移到橫向Scroll bar中間
				changeMaskMenu(index);
			}
		}
	};

	OnClickListener clickOtherLocation = new OnClickListener() {

		public void onClick(View v) {
			searchOtherLocation();
		}
	};

	OnItemClickListener lvClickNearbySight = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View view, int arg2, long arg3) {
			try {
				// A row with an empty name is a "load more" row: its placeId carries the next-page
				// token and its photoReference carries the search mode as a number, which are
				// passed back to showNearbyTypeInfo.
				NearbyInfo nearbyInfo = (NearbyInfo) adapter.getItemAtPosition(arg2);
				if (nearbyInfo.name.isEmpty()) {
					// 在 update list 的時候會將下一頁載入來並在下載完成後更新這個item
					int isLatestProcess = Integer.parseInt(nearbyInfo.photoReference);
					showNearbyTypeInfo("", nearbyInfo.placeId, isLatestProcess);
				} else {
					// Rows with an empty placeId open nothing.
					if (!nearbyInfo.placeId.isEmpty()) {
						showNearbyDetail(nearbyInfo);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	OnItemClickListener lvClickMic2 = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View view, int arg2, long arg3) {
			speechRecognition();
		}
	};

	OnClickListener clickMic = new OnClickListener() {

		public void onClick(View v) {
			speechRecognition();
		}
	};

	/**
	 * A null lastToken means a first page, so a new adaptor replaces the old one; otherwise the
	 * page is handed to the existing adaptor with setData and the list is refreshed.
	 */
	public void showNearbyInfoListView(NearbyQueryInfo nearbyInfo, String lastToken) {
		sortNearbyInfoList(nearbyInfo);

		if (lastToken == null) {
			if (adaptor != null) {
				adaptor.waitDownloadComplete();
			}
			adaptor = null;
			adaptor = new AdaptorNearby(mActivity, mContext, nearbyInfo, lag, log, mLanguage);
			lvDetailInfo.setAdapter(adaptor);
		} else {
			adaptor.setData(nearbyInfo);
			adaptor.notifyDataSetChanged();
		}

		lvDetailInfo.setOnItemClickListener(lvClickNearbySight);
		lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvDetailInfo.setItemsCanFocus(true); // 讓ListView內的元件可以focusable
	}

	public void sortNearbyInfoList(NearbyQueryInfo nearbyInfo) {
		// 將查詢到的Attraction結果依距離由近到遠排序
		try {
			ArrayList<NearbyInfo> nearbyInfoList = nearbyInfo.nearbyInfoList;
			if (nearbyInfoList != null && nearbyInfoList.size() > 0) {
				Collections.sort(nearbyInfoList, new Comparator<NearbyInfo>() {
					public int compare(NearbyInfo lInfo, NearbyInfo rInfo) {
						double l = GPSDistance.GetDistance(lInfo.lat, lInfo.log, lag, log);
						double r = GPSDistance.GetDistance(rInfo.lat, rInfo.log, lag, log);
						if (l > r) {
							return 1;
						} else if (l < r) {
							return -1;
						} else {
							return 0;
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list content with an instruction adaptor built from type and listMsg; with both
	 * empty it is the blank start page shown before the chart.
	 */
	public void showNearbyIntroduction(String type, String listMsg) {
		AdaptorNearbyInstruction intructionAdaptor = new AdaptorNearbyInstruction(mActivity, type, listMsg, mLanguage);

		lvDetailInfo.setAdapter(intructionAdaptor);
	}

	/**
	 * Returns the default download folder path unless type names one of the locally bundled data
	 * sets, in which case it returns that resource's lines joined by "\n"; for example
	 * "trafficcamera" with city "hkb" returns the joined lines of "hktrafficimage".
	 */
	public static String getNearbySearchParameter(Context context, String cityId, String type) {
		String sql = Config.rootPath + "/tmpDownload";

		if (type.equals("toilet")) {
			// 公廁位置

			if (toiletData == null) {
				StringBuilder sb = new StringBuilder();
				try {
					String[] line = FileUtil.readLine(context.getResources()
							.openRawResource(context.getResources().getIdentifier("toilet", "raw", context.getPackageName())));

					for (int i = 0; i < line.length; i++) {
						if (i > 0) {
							sb.append("\n");
						}
						sb.append(line[i]);
					}
				} catch (Exception e) {
				}
				toiletData = sb.toString();
			}

			sql = toiletData;
		}

		if (type.equals("trafficcamera")
				&& (cityId.equals("hkb") || cityId.equals("lon") || cityId.equals("tpe") || cityId.equals("ntp")
						|| cityId.equals("ksn") || cityId.equals("tch") || cityId.equals("tan"))) {
			StringBuilder sb = new StringBuilder();

			try {
				String fileName = "tpentptrafficimage";
				// "tpentptrafficimage" is kept for the listed cities that have no branch of their
				// own.
				if (cityId.equals("hkb")) {
					fileName = "hktrafficimage";
				} else if (cityId.equals("lon")) {
					fileName = "londontrafficimage";
				} else if (cityId.equals("ksn")) {
					fileName = "kstrafficimage";
				} else if (cityId.equals("tch")) {
					fileName = "taichungtrafficimage";
				} else if (cityId.equals("tan")) {
					fileName = "tainantrafficimage";
				}

				String[] line = FileUtil.readLine(context.getResources()
						.openRawResource(context.getResources().getIdentifier(fileName, "raw", context.getPackageName())));

				for (int i = 0; i < line.length; i++) {
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(line[i]);
				}
			} catch (Exception e) {
			}

			sql = sb.toString();
		}

		if (type.equals("speedcamera") && (cityId.equals("lon") || cityId.equals("nyc") || cityId.equals("wdc")
				|| cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") || cityId.equals("hsn")
				|| cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") || cityId.equals("yil")
				|| cityId.equals("int") || cityId.equals("any") || cityId.equals("twn") || cityId.equals("kin"))) {
			StringBuilder sb = new StringBuilder();

			try {
				String fileName = "";
				if (cityId.equals("lon")) {
					fileName = "londonspeedcamera";
				} else if (cityId.equals("nyc")) {
					fileName = "newyorkspeedcamera";
				} else if (cityId.equals("wdc")) {
					fileName = "washingtonspeedcamera";
				} else if (cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") || cityId.equals("hsn")
						|| cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") || cityId.equals("yil")
						|| cityId.equals("int") || cityId.equals("any") || cityId.equals("twn") || cityId.equals("kin")) {
					fileName = "speedcameratw";
				}

				String[] line = FileUtil.readLine(context.getResources()
						.openRawResource(context.getResources().getIdentifier(fileName, "raw", context.getPackageName())));

				for (int i = 0; i < line.length; i++) {
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(line[i]);
				}
			} catch (Exception e) {
			}

			sql = sb.toString();
		}

		if (type.equals("highwaycamera")) {
			StringBuilder sb = new StringBuilder();

			try {
				String[] fileNameList = new String[] { "highwaytrafficimage", "kstrafficimage", "taichungtrafficimage",
						"tainantrafficimage", "tpentptrafficimage", "taopinhsctrafficimage" };

				for (int j = 0; j < fileNameList.length; j++) {

					String[] line = FileUtil.readLine(context.getResources().openRawResource(
							context.getResources().getIdentifier(fileNameList[j], "raw", context.getPackageName())));

					for (int i = 0; i < line.length; i++) {
						// The separator is only added once the builder holds text, so the six
						// files run together as one list of lines.
						if (!sb.toString().isEmpty()) {
							sb.append("\n");
						}
						sb.append(line[i]);
					}
				}

			} catch (Exception e) {
			}

			sql = sb.toString();
		}

		if (type.equals("parkinglot") && cityId.equals("tpe")) {
			StringBuilder sb = new StringBuilder();

			try {
				String fileName = "parkinglottpe";

				String[] line = FileUtil.readLine(context.getResources()
						.openRawResource(context.getResources().getIdentifier(fileName, "raw", context.getPackageName())));

				for (int i = 0; i < line.length; i++) {
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(line[i]);
				}
			} catch (Exception e) {
			}

			sql = sb.toString();
		}

		if (type.equals("bike")) {
			StringBuilder sb = new StringBuilder();

			try {
				String[] line;
				// For "sin" the result is an empty string instead of the bike resource.
				if (cityId.equals("sin")) {
					line = new String[] { "" };
				} else {
					line = FileUtil.readLine(context.getResources().openRawResource(
							context.getResources().getIdentifier("motcbike", "raw", context.getPackageName())));
				}

				for (int i = 0; i < line.length; i++) {
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(line[i]);
				}
			} catch (Exception e) {
			}

			sql = sb.toString();
		}

		return sql;
	}

	public String getNearbySearchType(int iType, String type) {
		String searchType = "";
		try {
			if (iType == 0) {
				// 附近查詢
				if (type.isEmpty()) {
					return searchType;
				}

				int tabIndex = Integer.parseInt(type);
				if (tabIndex >= 0 && tabIndex < NearbyTypes.AllType.length) {
					searchType = NearbyTypes.AllType[tabIndex];
					type = searchType + "@@" + NearbyTypes.AllTypeName[tabIndex];
				}
			} else {
				// 特定商店
				if (type.equals(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex])) {
					String resKeyword = getResources().getString(R.string.bikekeyword);
					if (resKeyword != null && !resKeyword.isEmpty()) {
						type = resKeyword;
					}
				}
			}
			searchType = type;
		} catch (Exception e) {
		}

		return searchType;
	}

	/**
	 * Stores the mode in the field first, because changeRadius, mapSearch and showNearbyDetail
	 * read it later.
	 */
	public void showNearbyTypeInfo(String type, String dataToken, int m_iType) {
		// type : 類型名稱
		// dataToken : api要求下一頁的token

		this.m_iType = m_iType;
		try {
			// With the API switched off, only the locally bundled types are queried; every other
			// type, and an empty one, goes straight to a Google map search.
			if (!Config.enableAPIFlag) {
				String searchType = getNearbySearchType(m_iType, type);

				String queryType = "";
				String queryTypeChinese = searchType;

				if (searchType.contains("@@")) {
					queryType = searchType.split("@@")[0];
					queryTypeChinese = searchType.split("@@")[1];
				}

				// The displayed query is the translated name; a translation equal to "poi" in any
				// case is shown as "Attractions".
				String queryTypeEnglish = translation(queryTypeChinese);
				if (queryTypeEnglish.equalsIgnoreCase("poi")) {
					// 把POI翻譯成景點
					queryTypeEnglish = "Attractions";
				}

				if (queryType.isEmpty() || isGoogleSearchType(queryType)) {
					// 直接進到Google Map頁面
					startGoogleSearch(lag, log, queryTypeEnglish);
					return;
				}
			}
		} catch (Exception e) {
		}

		// The arguments travel as strings in the order type, token, mode, and doInBackground
		// parses the mode back to an int.
		ProcessStationTrainInfoTask taskStationInfo = new ProcessStationTrainInfoTask();
		ArrayList<String> lstParameter = new ArrayList<String>();
		lstParameter.add(type);
		lstParameter.add(dataToken);
		lstParameter.add(m_iType + "");
		taskStationInfo.execute(lstParameter);
	}

	public void startGoogleSearch(double lag, double log, String queryType) {
		try {
			showADS();
			// Mode 1 opens the in-app map with the selected radius, or 300 if no radius item is
			// selected; other modes hand a geo URI such as "geo:1.5,2.5?q=Bakery" to the Google
			// Maps app.
			if (Config.googleMapType == 1) {
				int radius = 300;
				if (currentSelectedRadiusIndex >= 0 && currentSelectedRadiusIndex < radiusList.length) {
					radius = radiusList[currentSelectedRadiusIndex];
				}

				// 直接進到Google Map頁面
				Intent googSearch = new Intent(mContext, NearbyGoogleMapActivity.class);
				googSearch.putExtra("lagitude", lag);
				googSearch.putExtra("logitude", log);
				googSearch.putExtra("Title", queryType);
				googSearch.putExtra("Language", mLanguage);
				googSearch.putExtra("RADIUS", radius);
				startActivityForResult(googSearch, RESULT_GOOGLEMAP);
			} else {
				String urlSearch = "geo:" + lag + "," + log + "?q=" + Uri.encode(queryType);
				Uri gmmIntentUri = Uri.parse(urlSearch);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				// If the Maps app is missing, the start fails and the exception is ignored.
				startActivityForResult(mapIntent, RESULT_GOOGLEMAP);
			}
		} catch (Exception e) {
		}

	}

	public void filterNearbyInfoByDistance(NearbyQueryInfo nearbyInfo, boolean needToSort) {
		// 將不在搜尋範圍內的點拿掉
		ArrayList<NearbyInfo> list = nearbyInfo.nearbyInfoList;

		// Removes out-of-range points in place; i-- recheckes the element that moved into slot i.
		// For example, with radius 1000 a point at 1200 is dropped.
		for (int i = 0; i < list.size(); i++) {
			NearbyInfo info = list.get(i);
			double distance = GPSDistance.GetDistance(lag, log, info.lat, info.log);
			if (distance > radius) {
				// 不在範圍內
				nearbyInfo.nextToken = null;

				list.remove(i);
				i--;
			}
		}

		if (needToSort) {
			// 將list依距離排好序
			Collections.sort(list, new Comparator<NearbyInfo>() {
				public int compare(NearbyInfo lInfo, NearbyInfo rInfo) {
					double l = GPSDistance.GetDistance(lag, log, lInfo.lat, lInfo.log);
					double r = GPSDistance.GetDistance(lag, log, rInfo.lat, rInfo.log);
					if (l > r) {
						return 1;
					} else if (l < r) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}

	}

	/**
	 * Does no background work: it shows a spinner, then builds the tabs on the UI thread once the
	 * execute round trip completes.
	 */
	private class ProcessSearchTask extends AsyncTask<Void, Void, Integer> {
		NearbyActivity mNearbyActivity;
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(NearbyActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);

		}

		public ProcessSearchTask(NearbyActivity nearbyActivity) {
			mNearbyActivity = nearbyActivity;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			// Tabs must exist before showNearbyName, which looks names up in allTabNames.
			showNearbyTabSet();

			if (mShowTab == null) {
				String msg = "";
				// Without a requested category the list first shows a blank introduction, then the
				// category chart.
				showNearbyIntroduction(msg, msg);

				loadingFoamTreeTask(mNearbyActivity);
			} else {
				showNearbyName(mShowTab);
			}
		}
	}

	public void loadingNearbyTask() {
		ProcessSearchTask tasklogo = new ProcessSearchTask(this);
		tasklogo.execute();
	}

	public void showNearbyName(String name) {
		try {
			// The specific-store entry has no list of its own and opens the speech recognizer
			// instead.
			if (Translation.translation("特定商店").equals(name)) {
				speechRecognition();
				return;
			}

			// Names are translated first because the tab tags are translated names.
			name = translation(name);
			int index = allTabNames.indexOf(name);

			if (index >= 0) {

				selectedTabIndex = index;

				if (NearbyTypes.specialNameIndex.contains(index)) {
					if (index == NearbyTypes.bikeIndex && Config.cityId != null && Config.cityId.size() > 0
							&& supportedBikeCity.contains(Config.cityId.get(0))) {
						// 公共自行車
						showNearbyTypeInfo(index + "", null, 0);
					} else if (index == NearbyTypes.luggageIndex && Config.cityId != null && Config.cityId.size() > 0
							&& supportedLuggageCity.contains(Config.cityId.get(0))) {
						// 行李寄放
						showNearbyTypeInfo(index + "", null, 0);
					} else if (index == NearbyTypes.taxiStandIndex) {
						// 計程車候車亭
						showNearbyTypeInfo(index + "", null, 0);
					} else if (index == NearbyTypes.maskIndex) {
						// 口罩
						showNearbyTypeInfo(index + "", null, 0);
						if (timer == null) {
							timer = new Timer();
							timer.schedule(new TimerDownloadMask(), 20000, 50000);
						}
						changeMaskMenu(index);
					} else if (index == NearbyTypes.buspositionIndex) {
						// 公車動態
						showNearbyTypeInfo(index + "", null, 0);
					} else {
						showNearbyTypeInfo(NearbyTypes.AllTypeName[index], null, 1);
					}
				} else {
					// 一般附近搜尋
					showNearbyTypeInfo(index + "", null, 0);
				}

				// 將目前選取的Tab移到橫向Scroll bar中間
				// The scroll runs on the UI thread after 100 ms.
				ActivityUtil.runOnce(new TimerScrollToCurrentTab(), 100);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Shared by both routes that open the mask tab; a null value means no refresh is scheduled.
	 */
	Timer timer = null;

	/**
	 * Runs on a Timer thread, so the scroll is posted to the UI thread, where views may be
	 * touched.
	 */
	public class TimerScrollToCurrentTab extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// 將目前選取的Tab移到橫向Scroll bar中間
					scrollToCurrentTab();
				}
			});

		}

	}

	// 將目前選取的Tab移到橫向Scroll bar中間
	public void scrollToCurrentTab() {
		// Centres the current tab: for example a tab at left 600 with width 200 in a 1000-wide
		// scroller gives 600 - (1000 - 200) / 2 = 200.
		View currentTabView = mTabHost.getCurrentTabView();
		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.svNearby);
		int scrollAmount = (currentTabView.getLeft() - (hsv.getWidth() - currentTabView.getWidth()) / 2);
		hsv.smoothScrollTo(scrollAmount, 0);
	}

	// 定時更新口罩剩餘數量
	public class TimerDownloadMask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread: the fetch and adaptor.update happen there, and only the
			// list refresh goes to the UI thread. A failure is swallowed and the next period tries
			// again.
			try {
				String tpeMaskFolder = Config.rootPath + "/tmpDownload";
				NearbyAPI nearbyAPI = new NearbyAPI(mLanguage);
				NearbyQueryInfo nearbyInfo = null;
				nearbyInfo = nearbyAPI.getRealtimeMask(tpeMaskFolder);

				if (adaptor != null) {
					adaptor.update(nearbyInfo);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adaptor.notifyDataSetChanged();
						}
					});
				}
			} catch (Exception e) {
			}
		}

	}

	public void showNearbyDetail(NearbyInfo nearbyInfo) {
		String querytype = "";
		try {
			// Luggage entries open a booking flow instead of the detail screen.
			if (nearbyInfo.placeId.startsWith("luggage")) {
				ShowDetailInfo.bookingLuggage(mContext, mLanguage, nearbyInfo.placeId, lag, log);
				return;
			}
		} catch (Exception e) {
		}

		Intent nearbyintent = new Intent(mContext, NearbyDetailActivity.class);
		nearbyintent.putExtra("lagitude", lag);
		nearbyintent.putExtra("logitude", log);
		nearbyintent.putExtra("placelagitude", nearbyInfo.lat);
		nearbyintent.putExtra("placelogitude", nearbyInfo.log);
		nearbyintent.putExtra("speechinput", nearbyInfo.placeId);
		nearbyintent.putExtra("Title", nearbyInfo.name);
		nearbyintent.putExtra("address", nearbyInfo);
		nearbyintent.putExtra("Language", mLanguage);

		try {
			// Only tab mode sends a Google type; the hidden trailing tab maps to AllType[0], and
			// keyword searches send an empty querytype.
			if (m_iType == 0) {
				String tab = mTabHost.getCurrentTab() + "";
				if (mTabHost.getCurrentTab() == NearbyTypes.AllTypeName.length) {
					tab = "0";
				}
				querytype = NearbyTypes.AllType[Integer.parseInt(tab)];
			}
		} catch (Exception e) {
		}

		nearbyintent.putExtra("querytype", querytype);

		// An empty title falls back to the translated current-location label.
		if (!mTitle.isEmpty()) {
			nearbyintent.putExtra("query", mTitle);
		} else {
			nearbyintent.putExtra("query", translation("目前位置"));
		}

		startActivity(nearbyintent);
	}

	public void speechRecognition() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if (mLanguage.equals("En")) {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-us");
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw"); // 中文
			}

			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			// Up to three candidates may come back, but onActivityResult uses only the first.
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3); // 最多傳回3個辨識結果

			if (mLanguage.equals("En")) {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say shop name or keywords\nExample\n\nMcDonald\nBakery");
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店"));
			}
			startActivityForResult(intent, RESULT_SPEECH);
		} catch (ActivityNotFoundException a) {
			// Devices with no speech recognizer get a short toast instead.
			ToastCompat.makeText(getApplicationContext(), "Recognizer not present", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RESULT_GOOGLEMAP) {
			try {
				// Returning from the map shows the category chart, but only when a category was
				// requested at launch; loadingFoamTreeTask still draws it at most once.
				if (mShowTab != null) {
					loadingFoamTreeTask(this);
				}
			} catch (Exception e) {
			}
		} else if (requestCode == RESULT_SPEECH) {

			if (resultCode == RESULT_OK) {
				showADS();
				ArrayList<String> thingsYouSaid = (ArrayList<String>) data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				mSpeechInput = thingsYouSaid.get(0);
				ToastCompat.makeText(mContext, mSpeechInput, Toast.LENGTH_SHORT).show();
				// The spoken text is normalised through the synonym table and
				// NearbyTypes.matchConfusingName before it is matched to a type.
				String matchedInput = sp.replaceSynonym(mSpeechInput);
				matchedInput = NearbyTypes.matchConfusingName(matchedInput);
				writeRouteLog(matchedInput);

				// A recognised category switches tabs, which fires clickTab and its search; any
				// other text becomes a keyword search in mode 1.
				if (NearbyTypes.getType(matchedInput) != null) {
					// 點選openTab
					int namesIndex = NearbyTypes.getNameIndex(matchedInput);
					if (namesIndex != -1) {
						mTabHost.setCurrentTab(namesIndex);
					}
				} else {
					showNearbyTypeInfo(matchedInput, null, 1);
				}

			}
		} else if (requestCode == RESULT_PLACE) {
			if (resultCode == RESULT_OK) {
				String newTitle = data.getStringExtra("ShortAddress");
				if (newTitle != null) {
					getActionBar().setTitle(newTitle);
					mTitle = newTitle;
				}

				// New coordinates replace the centre, and changeRadius then reruns the current
				// search there.
				lag = data.getDoubleExtra("lagitude", 0);
				log = data.getDoubleExtra("logitude", 0);

				showADS();
				showAddress();

				changeRadius();
			}
		}
	}

	/**
	 * Reruns the current search with the new radius or centre: tab mode uses the current tab, or
	 * the last chosen tab (else 0) when the hidden tab is showing. Keyword mode reuses the last
	 * speech input, else the current special tab, else does nothing.
	 */
	public void changeRadius() {
		if (m_iType == 0) {
			int index = mTabHost.getCurrentTab();

			if (mTabHost.getCurrentTab() == NearbyTypes.AllTypeName.length) {
				index = 0;
				if (selectedTabIndex != -1) {
					index = selectedTabIndex;
				}
			}
			showNearbyTypeInfo(index + "", null, 0);
		} else {
			if (!mSpeechInput.isEmpty()) {
				showNearbyTypeInfo(mSpeechInput, null, 1);
			} else {
				String category = mTabHost.getCurrentTabTag();
				int index = mTabHost.getCurrentTab();

				if (category != null) {
					if (NearbyTypes.specialNameIndex.contains(index)) {
						showNearbyTypeInfo(NearbyTypes.AllTypeName[index], null, 1);
					}
				}
			}
		}
	}

	/**
	 * Chooses the query the same way changeRadius does, then opens MapSearchActivity, or a Google
	 * search when the API is off and the type is not a local one.
	 */
	public void mapSearch() {
		String queryType = "0";
		String address = "";
		String alternativeString = "";

		if (m_iType == 0) {
			int index = mTabHost.getCurrentTab();

			if (mTabHost.getCurrentTab() == NearbyTypes.AllTypeName.length) {
				index = 0;
				if (selectedTabIndex != -1) {
					index = selectedTabIndex;
				}
			}
			queryType = index + "";
		} else {
			if (!mSpeechInput.isEmpty()) {
				queryType = mSpeechInput;
			} else {
				String category = mTabHost.getCurrentTabTag();
				int index = mTabHost.getCurrentTab();

				if (category != null) {
					if (NearbyTypes.specialNameIndex.contains(index)) {
						queryType = NearbyTypes.AllTypeName[index];
					}
				}
			}
		}

		// The first city id is sent as "address", with "tpe" as the fallback.
		if (Config.cityId != null && Config.cityId.size() > 0) {
			address = Config.cityId.get(0);
		} else {
			address = "tpe";
		}

		queryType = getNearbySearchType(m_iType, queryType);

		try {
			if (!Config.enableAPIFlag) {

				String queryTypeEnglish = "";
				String queryTypeChinese = queryType;

				if (queryType.contains("@@")) {
					queryTypeEnglish = queryType.split("@@")[0];
					queryTypeChinese = translation(queryType.split("@@")[1]);
				}

				if (queryTypeEnglish.isEmpty() || isGoogleSearchType(queryTypeEnglish)) {
					// 直接進到Google Map頁面
					startGoogleSearch(lag, log, queryTypeChinese);
					return;
				}
			}
		} catch (Exception e) {
		}

		// For example "bike@@X" sends querytype "bike" and ALTERNATIVE translation("X"); a keyword
		// without "@@" is sent as both.
		String[] splitStrings = queryType.split("@@");
		queryType = splitStrings[0];
		if (splitStrings.length > 1) {
			alternativeString = splitStrings[1];
		} else {
			alternativeString = queryType;
		}

		try {
			Intent mapsearch = new Intent(mContext, MapSearchActivity.class);
			mapsearch.putExtra("lagitude", lag);
			mapsearch.putExtra("logitude", log);
			mapsearch.putExtra("Title", mTitle);
			mapsearch.putExtra("Language", mLanguage);
			if (mShowMap != null) {
				mapsearch.putExtra("ShowOnMap", "1");
			}
			if (mInstruction != null) {
				mapsearch.putExtra("showInstruction", mInstruction);
			}
			mapsearch.putExtra("querytype", queryType);
			mapsearch.putExtra("address", address);
			mapsearch.putExtra("ALTERNATIVE", translation(alternativeString));
			startActivity(mapsearch);
		} catch (Exception e) {
		}

	}

	/**
	 * Returns false for the locally served prefixes and true for anything else; for example
	 * "toilet" gives false and "cafe" gives true. If the check throws, such as on a null
	 * Config.cityId while the bike or luggage clauses are tested, it returns true.
	 */
	public boolean isGoogleSearchType(String queryType) {
		try {
			if (queryType.startsWith("speedcamera") || queryType.startsWith("trafficcamera")
					|| queryType.startsWith("highwaycamera") || queryType.startsWith("BusPosition")
					|| queryType.startsWith("TAXISTAND") || queryType.startsWith("MASK")
					|| queryType.startsWith("parkinglot") || (queryType.startsWith("bike")
							&& supportedBikeCity.contains(Config.cityId.get(0)))
					|| (queryType.startsWith("luggage") && supportedLuggageCity.contains(Config.cityId.get(0)))
					|| queryType.startsWith("toilet")) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}

		return true;
	}

	// 顯示ADS
	public void showADS() {
		// The resource flag and Config.SHOWADS must both allow ads; otherwise the view is hidden
		// on every call.
		if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
			// 顯示ADS
			if (!adsShowed) {
				AdView adView = (AdView) findViewById(R.id.adView);
				adView.loadAd(Config.getAdquest());
				adsShowed = true;
			}
		} else {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}

	public String translation(String source) {
		return Translation.translation(source, spTranslation);
	}

	public void searchOtherLocation() {

		Intent i = new Intent(mContext, ChoosePlaceActivity.class);
		i.putExtra("Title", translation("輸入地點"));
		i.putExtra("Language", mLanguage);
		i.putExtra("AutoComplete", false);
		startActivityForResult(i, RESULT_PLACE);
	}

	/**
	 * Returns the first address line of the first geocoder result, or "" when nothing is found or
	 * the lookup fails; the call blocks its thread.
	 */
	public String getAddress(double lagitude, double logitude) {
		List<Address> addresses = null;
		String address = "";
		try {
			Geocoder geo;
			if (mLanguage.equals("En")) {
				geo = new Geocoder(this, Locale.ENGLISH);
			} else {
				geo = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
			}

			addresses = geo.getFromLocation(lagitude, logitude, 1);
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

	public void showAddress() {
		TextView addressTextView = (TextView) (findViewById(R.id.tvNearbyAddress));
		addressTextView.setText(getAddress(lag, log));
	}

	/**
	 * Logs only when a city id is known; a null destination is sent as "".
	 */
	public void writeRouteLog(String destination) {

		try {
			if (Config.cityId != null && Config.cityId.size() > 0) {
				if (destination == null) {
					destination = "";
				}
				FeedbackDataFetcher.writeRouteLog(3, Config.cityId.get(0), Config.mSerialNo, destination, "", lag, log);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Keeps AllTypeName order, so an index in the result is also a tab index.
	 */
	public ArrayList<String> getTranslatedTypeName() {
		ArrayList<String> activityTypeName = new ArrayList<String>();
		for (int i = 0; i < NearbyTypes.AllTypeName.length; i++) {
			activityTypeName.add(translation(NearbyTypes.AllTypeName[i]));
		}

		return activityTypeName;
	}

	/**
	 * For example, 720 px at density 2.0 gives 360 dp.
	 */
	public float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Fills the chart template's <CONTENT> marker with comma-separated label/weight/id objects
	 * built from popularity JSON. The JSON may override countThreshold and maxTypes, and on any
	 * failure the template is returned unchanged.
	 */
	public String getPopularNearbyType(String template, String language, int defaultMaxTypes) {

		try {
			int countThreshold = 400;
			int maxTypes = defaultMaxTypes;
			ArrayList<String> typeName = getTranslatedTypeName();

			String jsonString = FeedbackDataFetcher.getPopularNearbyTypeJson(template, language);

			JSONObject jobj = new JSONObject(jsonString);

			try {
				if (jobj.has("countThreshold")) {
					countThreshold = jobj.getInt("countThreshold");
				}
				if (jobj.has("maxTypes")) {
					maxTypes = jobj.getInt("maxTypes");
				}
			} catch (Exception e) {
			}

			JSONArray array = jobj.getJSONArray("result");
			HashSet<String> hashSet = new HashSet<String>();

			StringBuilder contentSB = new StringBuilder();
			int top15Count = 0;

			JSONArray jarrayIndex15 = new JSONArray();
			// A specific-store entry, and a luggage entry for a supported city, is appended with
			// weight countThreshold - 10, so with the default 400 it gets 390.
			jarrayIndex15.put(Translation.translation("特定商店"));
			jarrayIndex15.put(countThreshold - 10 + "");
			JSONObject jsonIndex15 = new JSONObject();
			jsonIndex15.put("data", jarrayIndex15);
			array.put(jsonIndex15);
			try { // 行李寄放
				if (supportedLuggageCity.contains(Config.cityId.get(0))) {
					String luggageString = Translation.translation("行李寄放");
					JSONArray jarrayLuggage = new JSONArray();
					jarrayLuggage.put(luggageString);
					jarrayLuggage.put(countThreshold - 10 + "");
					JSONObject jsonLuggage = new JSONObject();
					jsonLuggage.put("data", jarrayLuggage);
					array.put(jsonLuggage);
				}
			} catch (Exception e) {
			}

			// The loop stops before the last element and uses that element for i == 0 instead of
			// array[0], so the last appended entry comes first and the first server entry is never
			// read.
			for (int i = 0; i < array.length() - 1; i++) {
				// 第一個位置改用最後加入的項目
				JSONObject j = array.getJSONObject(i);

				if (i == 0) {
					j = array.getJSONObject(array.length() - 1);
				}

				JSONArray data = j.getJSONArray("data");
				if (data.length() == 2) {
					String type = data.getString(0);
					String count = data.getString(1);
					int cnt = Integer.parseInt(count);

					// Entries under 5 are dropped and larger ones are capped; for example a count
					// of 950 becomes weight 400 with the default threshold.
					if (cnt >= 5) {
						if (cnt > countThreshold) {
							cnt = countThreshold;
						}

						// Except for slot 0, types that are not translated tab names, or tab types
						// missing from the translation table, are skipped.
						if (!typeName.contains(type) && i != 0) {
							continue;
						}

						int index15 = typeName.indexOf(type);
						if (index15 >= 0 && index15 < NearbyTypes.AllTypeName.length) {
							// 是Tab常數裡面的東西才檢查有無同意字
							if (spTranslation.getSynonymSet().get(NearbyTypes.AllTypeName[index15]) == null) {
								if (i != 0) {
									continue;
								}
							}
						}

						hashSet.add(type);

						if (!contentSB.toString().isEmpty()) {
							contentSB.append(",");
						}

						// id is the type's tab index, or -1 for a label such as specific store
						// that is not a tab.
						contentSB.append("{ label: \"" + type + "\", weight: " + cnt + ", id: \"" + index15 + "\"}");

						top15Count++;
						// Stops after maxTypes entries, 20 from FoamTreeTask unless the JSON
						// overrides it.
						if (top15Count >= maxTypes) {
							break;
						}
					}
				}
			}

			template = template.replace("<CONTENT>", contentSB.toString());
		} catch (Exception e) {
		}

		return template;
	}

	/**
	 * Shows the chart at most once per screen; bShowedFoamTree is set only after it is drawn.
	 */
	public void loadingFoamTreeTask(NearbyActivity mNearbyActivity) {
		if (bShowedFoamTree) {
			return;
		}
		FoamTreeTask foamTreeTask = new FoamTreeTask(mNearbyActivity);
		foamTreeTask.execute();
	}

	private class FoamTreeTask extends AsyncTask<Void, Void, String> {
		NearbyActivity mNearbyActivity;

		public FoamTreeTask(NearbyActivity mNearbyActivity) {
			this.mNearbyActivity = mNearbyActivity;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {

			String messageToTransMitConverted = "";

			// The template is read and filled off the UI thread; lines are joined with "\r\n".
			if (nearbyTypeCache != null) {
				messageToTransMitConverted = nearbyTypeCache;
			} else {
				StringBuilder sb = new StringBuilder();
				String templateUrl;

				String[] line = FileUtil.readLine(mContext.getResources()
						.openRawResource(mContext.getResources().getIdentifier("jamfoamtree", "raw", mContext.getPackageName())));

				for (int i = 0; i < line.length; i++) {
					if (!sb.toString().isEmpty()) {
						sb.append("\r\n");
					}
					sb.append(line[i]);
				}

				templateUrl = sb.toString();
				messageToTransMitConverted = getPopularNearbyType(templateUrl, mLanguage, 20);
			}

			return messageToTransMitConverted;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				showADS();

				// The chart is sized to the list view in dp, less 10 in width and 5 in height; for
				// example 1080 px at density 3 gives WIDTH 350.
				int width = lvDetailInfo.getWidth();
				int height = lvDetailInfo.getHeight();

				// px轉dp
				int widthdp = ((int) dpFromPx(mContext, width)) - 10;
				int heightdp = ((int) dpFromPx(mContext, height)) - 5;

				result = result.replace("WIDTH", widthdp + "");
				result = result.replace("HEIGHT", heightdp + "");

				AdaptorNearbyFoamTree adaptorNearbyFoamTree = new AdaptorNearbyFoamTree(mContext, mActivity,
						mNearbyActivity, result, mLanguage, lag, log);
				lvDetailInfo.setAdapter(adaptorNearbyFoamTree);

				bShowedFoamTree = true;
			} catch (Exception e) {
			}
		}

	}

	private class ProcessStationTrainInfoTask extends AsyncTask<ArrayList<String>, Void, NearbyQueryInfo> {
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(NearbyActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);

		}

		@Override
		protected NearbyQueryInfo doInBackground(ArrayList<String>... params) {

			ArrayList<String> innerParams = params[0];
			String type = innerParams.get(0);
			String dataToken = innerParams.get(1);
			// The mode arrives as its string form from showNearbyTypeInfo or from the "load more"
			// row.
			int iType = Integer.parseInt(innerParams.get(2));
			// iType==0代表是從tab開始搜尋, iType==1代表是從語音或特定關鍵字開始搜尋
			
			String queryType = ""; // Google的Type
			// With a page token, queryType stays empty and NearbyAPI is driven by the token alone;
			// without one, the tab or keyword is turned into its search type and the part before
			// "@@" is kept.
			if (dataToken == null) {
				// 從tab進來

				type = getNearbySearchType(iType, type);
				String queryTypeEnglish;

				if (type.contains("@@")) {
					queryTypeEnglish = type.split("@@")[0];
				} else {
					queryTypeEnglish = type;
				}

				queryType = queryTypeEnglish;
			}

			String cityId;
			if (Config.cityId != null && Config.cityId.size() > 0) {
				cityId = Config.cityId.get(0);
			} else {
				// Falls back to "tpe" when no city id is configured, matching mapSearch.
				cityId = "tpe";
			}

			NearbyAPI nearbyAPI = new NearbyAPI(mLanguage, cityId);
			NearbyQueryInfo nearbyInfo = null;
			// For local types this passes the bundled data text rather than a folder path as the
			// last argument.
			tmpDownloadFolder = getNearbySearchParameter(mContext, cityId, queryType);
			nearbyInfo = nearbyAPI.queryNearbyInfo(lag, log, queryType, radius, dataToken, iType, tmpDownloadFolder);

			if (nearbyInfo != null) {
				nearbyInfo.lastToken = dataToken;
				nearbyInfo.iType = iType;
			} else {
				// A null result is replaced by an empty query info so onPostExecute can still read
				// the token and mode.
				nearbyInfo = new NearbyQueryInfo(null, null);
				nearbyInfo.lastToken = dataToken;
				nearbyInfo.iType = iType;
			}

			return nearbyInfo;
		}

		@Override
		protected void onPostExecute(NearbyQueryInfo nearbyInfo) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			String lastToken = null;
			// The last token is passed on only when a list came back; otherwise the list view
			// treats it as a first page.
			if (nearbyInfo != null && nearbyInfo.getNearbyInfoList() != null) {
				lastToken = nearbyInfo.lastToken;
			}

			// A keyword search with no list shows an apology with an example keyword instead of a
			// list.
			if (nearbyInfo.nearbyInfoList == null && nearbyInfo.iType == 1) {
				if (mLanguage.equals("En")) {
					String listMsg = "Sorry, I don't understand you\nTry to say some keywords related to the nearby POI, Ex:\nMcDonald";
					showNearbyIntroduction(mSpeechInput, listMsg);
				} else {
					String listMsg = "抱歉 輸入句子無法理解 請再重說一次\n如果要找附近特定商店\n可以試著說出較相關的關鍵字, 例如:\n北投麥當勞";
					showNearbyIntroduction(mSpeechInput, listMsg);
				}

				return;
			}

			ArrayList<NearbyInfo> list = nearbyInfo.getNearbyInfoList();

			// Tab results are filtered by radius and sorted, unless the first placeId is a local
			// type, in which case all points are kept.
			if (nearbyInfo.iType == 0 && list != null && list.size() > 0 && !isGoogleSearchType(list.get(0).placeId)) {
				// 將不在搜尋範圍內的點拿掉, 並依距離由近到遠排序
				filterNearbyInfoByDistance(nearbyInfo, true);
			}

			if (nearbyInfo.iType == 1 && nearbyInfo.nearbyInfoList != null) {
				// 將不在搜尋範圍內的點拿掉, 不須依距離排序
				filterNearbyInfoByDistance(nearbyInfo, false);
			}

			// A missing list is passed on as null; sortNearbyInfoList then fails quietly inside
			// its catch.
			if (nearbyInfo.nearbyInfoList == null) {
				nearbyInfo = null;
			}

			// When launched to show results on the map, this screen closes and opens the map
			// search instead of filling the list.
			if (mShowMap != null) {
				finish();
				mapSearch();
			} else {

				showNearbyInfoListView(nearbyInfo, lastToken);
			}
		}
	}


}
