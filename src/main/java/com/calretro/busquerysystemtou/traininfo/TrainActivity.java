/*
 * onCreate reads the rail type, location, date and any caller-given stations, shows the
 * instructions, loads the station synonyms, and starts InitializeTask. InitializeTask downloads
 * the stations, groups them by city for the picker, and then either searches at once or preselects
 * the nearest station. SearchTrainTask filters the day's timetable to matching trains, sorts them
 * by departure, and stores trainList and trainScheduleList as parallel lists together with the
 * delay and fare data. A row click uses the same position in both lists to build the extras for
 * TrainnoActivity. Static helpers cover word translation, fare lookup, delay tables, rail-type
 * detection and transfer stops for other screens.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowOneStopActivity;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentTrainOrderID;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 台鐵 (TRAILTYPE "TRA") 或高鐵 ("THSR") 時刻表查詢: 選起站, 迄站 (不指定迄站時為起站的車站時刻表) 及日期,
 * 列出當日經過兩站的列車 (依開車時間), 含誤點 (台鐵) 及票價; 點選一班車開啟 TrainnoActivity 看各站時刻.
 * 其它畫面可指定起訖站 (SPECIFYFROMSTATION, SPECIFYTOSTATION, SPECIFYTYPE 車種) 或車站與日期
 * (DedicateStation, DedicateDate), 開啟後直接查詢. 選單可開啟訂票紀錄.
 */
public class TrainActivity extends Activity {
	/**
	 * Intent extra keys; a non-null SPECIFYFROMSTATION makes the screen search as soon as the
	 * stations are loaded.
	 */
	public static final String SPECIFYFROMSTATION = "SPECIFYFROMSTATION";
	public static final String SPECIFYTOSTATION = "SPECIFYTOSTATION";
	public static final String SPECIFYTYPE = "SPECIFYTYPE";
	// 時刻表數字的字型 (FontFace 的字型名稱)
	public static String TrainFont = "Aller";
	// 目前種類車站的同義字, 鍵為各站 (中文及英文站名); 高鐵訂票網頁的車站以排序後的鍵的位置表示
	public static SynonymProcess spStation = new SynonymProcess();
	// 有台鐵/高鐵的城市
	public static List<String> supportedTrainCity = Arrays.asList("any", "twn", "tpe", "ntp", "kee", "tao", "hsc",
			"hsn", "mia", "tch", "chc", "nan", "yun", "cyi", "cyc", "tan", "ksn", "pin", "yil", "hua", "tai");
	/**
	 * Static, so it is shared by every instance; onCreate resets it so each new screen loads its
	 * ad once.
	 */
	public static boolean adsShowed = false;

	// 中文, 英文: 時刻表畫面的字詞, 車種, 票種, 縣市
	static String[][] trainWords = {
			{"站名", "Station"}, {"抵達時間", "Arrival"}, {"開車時間", "Departure"}, {"返回", "Back"},
			{"台鐵官網訂票", "Book on TRA Website"}, {"高鐵官網訂票", "Book on THSR Website"},
			{"查詢其它票價", "Other Fares"}, {"時刻表", "Timetable"}, {"選擇分享的應用程式", "Share with"},
			{"票價", "Fare"}, {"確定", "OK"}, {"車次", "Train No."}, {"開車", "Depart"}, {"抵達", "Arrive"},
			{"行車時間", "Travel Time"}, {"誤點", "Delay"}, {"備註", "Note"}, {"起站", "From"}, {"迄站", "To"},
			{"日期", "Date"}, {"查詢", "Search"}, {"準點", "On time"},
			{"太魯閣", "Taroko"}, {"普悠瑪", "Puyuma"}, {"自強", "Tze-Chiang"}, {"莒光", "Chu-Kuang"},
			{"復興", "Fu-Hsing"}, {"區間快", "Fast Local"}, {"區間", "Local"}, {"普快", "Ordinary"},
			{"電車", "EMU"}, {"高鐵", "THSR"}, {"成人", " Adult"}, {"孩童", " Child"}, {"學生", " Student"},
			{"敬老", " Senior"}, {"愛心", " Disabled"}, {"標準座車廂", "Standard Car"},
			{"商務座車廂", "Business Car"}, {"自由座車廂", "Non-reserved Car"}, {"其他", "Other"},
			{"基隆市", "Keelung City"}, {"臺北市", "Taipei City"}, {"新北市", "New Taipei City"},
			{"桃園市", "Taoyuan City"}, {"新竹市", "Hsinchu City"}, {"新竹縣", "Hsinchu County"},
			{"苗栗縣", "Miaoli County"}, {"臺中市", "Taichung City"}, {"彰化縣", "Changhua County"},
			{"南投縣", "Nantou County"}, {"雲林縣", "Yunlin County"}, {"嘉義市", "Chiayi City"},
			{"嘉義縣", "Chiayi County"}, {"臺南市", "Tainan City"}, {"高雄市", "Kaohsiung City"},
			{"屏東縣", "Pingtung County"}, {"宜蘭縣", "Yilan County"}, {"花蓮縣", "Hualien County"},
			{"臺東縣", "Taitung County"}, {"澎湖縣", "Penghu County"}, {"金門縣", "Kinmen County"},
			{"連江縣", "Lienchiang County"}
	};

	Activity mActivity;
	Context mContext;
	String mLanguage;
	/**
	 * Always "TRA" or "THSR" after onCreate.
	 */
	String mTrailType;
	/**
	 * From the extras; 0,0 is treated as no location.
	 */
	double lat, log;
	String mFromStation = "";
	String mToStation = "";
	// 車種篩選, 空白為全部
	String mTypeFilter = "";
	/**
	 * Kept as "yyyy-MM-dd", the form that SearchTrainTask compares with today and sends to the
	 * timetable download.
	 */
	String selectedDate;
	// 起訖站或車站與日期由呼叫者指定時, 載入車站後直接查詢
	boolean bSearchAfterInit = false;

	// 選站清單: 鍵為兩碼順序加縣市名, 值為該縣市的站名 (目前語言)
	HashMap<String, ArrayList<String>> stationGroups = new HashMap<String, ArrayList<String>>();
	/**
	 * Replaced by every InitializeTask, even with an empty array.
	 */
	JSONArray stationList = new JSONArray();
	// 查詢結果及各班車的時刻表, 位置相同
	ArrayList<TrainStation> trainList = new ArrayList<TrainStation>();
	ArrayList<JSONObject> trainScheduleList = new ArrayList<JSONObject>();
	/**
	 * Delay and fare data from the last successful search, read by showTrainno.
	 */
	JSONArray delayInfo = null;
	JSONArray fareInfo = null;

	ListView lv;
	Button btnFromStation, btnToStation, btnDate;
	ProgressDialog barProgressDialog;
	/**
	 * Set when the station picker is shown; its item click dismisses it.
	 */
	Dialog dialogStation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		ActivityUtil.setActionBar(this);
		mActivity = this;
		mContext = this;

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		// Any value other than "THSR", in any case, including a missing extra, gives "TRA".
		mTrailType = "THSR".equalsIgnoreCase(intent.getStringExtra("TRAILTYPE")) ? "THSR" : "TRA";
		// The extra names must match what callers put, and showTrainno sends them on under the
		// same names.
		lat = intent.getDoubleExtra("lagitude", 0.0);
		log = intent.getDoubleExtra("logitude", 0.0);
		// Today in the device's time zone; an empty DedicateDate below keeps it.
		selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		String specifyFromStation = intent.getStringExtra(SPECIFYFROMSTATION);
		String dedicateStation = intent.getStringExtra("DedicateStation");
		// Specified stations take priority over DedicateStation; both paths trigger a search once
		// the stations are loaded.
		if (specifyFromStation != null) {
			mFromStation = specifyFromStation;
			// A missing destination becomes "", which means any destination.
			mToStation = intent.getStringExtra(SPECIFYTOSTATION) == null ? "" : intent.getStringExtra(SPECIFYTOSTATION);
			mTypeFilter = intent.getStringExtra(SPECIFYTYPE) == null ? "" : intent.getStringExtra(SPECIFYTYPE);
			bSearchAfterInit = true;
		} else if (dedicateStation != null) {
			mFromStation = dedicateStation;
			String dedicateDate = intent.getStringExtra("DedicateDate");
			if (dedicateDate != null && !dedicateDate.isEmpty()) {
				selectedDate = dedicateDate;
			}
			bSearchAfterInit = true;
		}

		getActionBar().setTitle(mTrailType.equals("TRA") ? Translation.translation(mLanguage, "台鐵時刻表", "TRA Timetable")
				: Translation.translation(mLanguage, "高鐵時刻表", "THSR Timetable"));

		((TextView) findViewById(R.id.tvTrainFromStationHint)).setText(translation("起站"));
		((TextView) findViewById(R.id.tvTrainToStationHint)).setText(translation("迄站"));
		((TextView) findViewById(R.id.tvTrainDateHint)).setText(translation("日期"));
		((TextView) findViewById(R.id.tvTrainScheduleHeadTrainNo)).setText(translation("車次"));
		((TextView) findViewById(R.id.tvTrainScheduleHeadDeparture)).setText(translation("開車"));
		((TextView) findViewById(R.id.tvTrainScheduleHeadArrival)).setText(translation("抵達"));
		((TextView) findViewById(R.id.tvTrainScheduleHeadNote)).setText(translation("備註"));
		btnFromStation = (Button) findViewById(R.id.btnTrainFromStation);
		btnFromStation.setOnClickListener(clickFromStation);
		btnToStation = (Button) findViewById(R.id.btnTrainToStation);
		btnToStation.setOnClickListener(clickToStation);
		btnDate = (Button) findViewById(R.id.btnTrainDate);
		btnDate.setOnClickListener(clickDate);
		Button btn = (Button) findViewById(R.id.btnTrainExchange);
		// Swap button; clickExchange ignores it while the destination is "Any".
		btn.setText("⇄");
		btn.setOnClickListener(clickExchange);
		btn = (Button) findViewById(R.id.btnTrainSearch);
		btn.setText(translation("查詢"));
		btn.setOnClickListener(clickSearch);
		lv = (ListView) findViewById(R.id.lvTrainSchedule);
		lv.setOnItemClickListener(clickTrain);
		// Shows the placeholder texts before the stations are loaded.
		showStationButtons();
		showInstruction(Translation.translation(mLanguage,
				"請選擇起站, 迄站及日期後按查詢\n不指定迄站時列出起站的全部車次\n點選車次可看各站時刻, 誤點及票價, 並可連結官網訂票\n右上選單可看訂票紀錄",
				"Choose the departure and destination stations and the date, then search\nWithout a destination, every train of the departure station is listed\nTap a train for its stops, delay and fares, and to book it on the official website\nThe menu shows the booking records"));

		// Loaded synchronously, before InitializeTask starts.
		loadStationSynonym(mTrailType, this);
		adsShowed = false;
		showADS();
		// Stations download off the UI thread; onPostExecute decides between searching and
		// preselecting.
		new InitializeTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trainmenu, menu);
		// The menu resource may lack the item, so a missing item is skipped rather than renamed.
		MenuItem item = menu.findItem(R.id.trainmenu_orderlog);
		if (item != null) {
			item.setTitle(Translation.translation(mLanguage, "訂票紀錄", "Booking Records"));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.trainmenu_orderlog:
			Intent intent = new Intent(mContext, TrainOrderLogActivity.class);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("TRAILTYPE", mTrailType);
			// The last saved booking ID, which is null if none was ever written.
			intent.putExtra("PERSONALID", RecentTrainOrderID.readRecentID());
			startActivity(intent);
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showStationButtons() {
		// Empty fields show placeholders: "From" for the origin and "Any" for the destination.
		btnFromStation.setText(mFromStation.isEmpty() ? translation("起站") : mFromStation);
		btnToStation.setText(mToStation.isEmpty() ? Translation.translation(mLanguage, "不指定", "Any") : mToStation);
		btnDate.setText(selectedDate);
	}

	public void showInstruction(String message) {
		// "\n" splits the message, so the title is the first row and every message line becomes a
		// bullet.
		lv.setAdapter(new AdaptorTrainInstruction(mActivity, "TRAIN", "\n", "• ",
				Translation.translation(mLanguage, "說明", "Instruction") + "\n" + message));
	}

	// 下載目前種類的車站, 分組給選站清單用, 再套用呼叫者指定的車站或最近的車站
	private class InitializeTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Network download on the background thread; the result is handled in onPostExecute.
			return GetTRAInfo.getStationList(mTrailType);
		}

		@Override
		protected void onPostExecute(JSONArray stations) {
			dismissProgress();
			// Stored even when empty, and the toast below then leaves stationGroups as it was.
			stationList = stations;
			if (stations.length() == 0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "無法取得車站資料, 請稍後再試",
						"Unable to get the stations, please try again later"), Toast.LENGTH_LONG).show();
				return;
			}
			buildStationGroups(stations);
			if (bSearchAfterInit) {
				// Caller-given names can be in either language, so they are converted to match the
				// names in stationGroups.
				mFromStation = displayName(mFromStation);
				mToStation = displayName(mToStation);
				showStationButtons();
				searchTrain();
			} else if (lat != 0 || log != 0) {
				mFromStation = nearestStation(stations, lat, log);
				showStationButtons();
			}
		}
	}

	// 站名 (中文或英文, 台/臺 皆可) 改為目前語言的站名; 不認得的站名不變
	public String displayName(String station) {
		// Unknown names, including "" for any destination, come back unchanged.
		TrainStationInfo info = GetTRAInfo.getTrainStationInfo(station);
		if (info == null) {
			return station;
		}
		return Translation.translation(mLanguage, info.name, info.nameEng);
	}

	public String stationName(JSONObject stationName) {
		// A missing name field yields "", never null.
		return Translation.translation(mLanguage, stationName.optString("Zh_tw"), stationName.optString("En"));
	}

	public String nearestStation(JSONArray stations, double lat, double log) {
		String nearest = "";
		double nearestDistance = Double.MAX_VALUE;
		// Linear scan; stations without StationPosition are skipped, and ties keep the earlier
		// station.
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.optJSONObject(i);
			JSONObject position = station.optJSONObject("StationPosition");
			if (position == null) {
				continue;
			}
			double distance = GPSDistance.GetDistance(lat, log, position.optDouble("PositionLat"), position.optDouble("PositionLon"));
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = stationName(station.optJSONObject("StationName"));
			}
		}
		// Empty when no station has a position, so the origin button keeps showing "From".
		return nearest;
	}

	// 依縣市分組, 鍵前兩碼為縣市第一次出現的順序 (AdaptorAlertDialogTrainStationSelection 顯示時去掉)
	public void buildStationGroups(JSONArray stations) {
		stationGroups = new HashMap<String, ArrayList<String>>();
		ArrayList<String> cities = new ArrayList<String>();
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.optJSONObject(i);
			String city = station.optString("LocationCity");
			if (city.isEmpty()) {
				// Stations with no city are grouped under "其他", which translates to "Other".
				city = "其他";
			}
			if (!cities.contains(city)) {
				cities.add(city);
			}
			// E.g. cities A, B, A give keys "00A" and "01B"; the prefix keeps first-seen order in
			// an unordered HashMap.
			String key = String.format("%02d", cities.indexOf(city)) + translation(city);
			ArrayList<String> group = stationGroups.get(key);
			if (group == null) {
				group = new ArrayList<String>();
				stationGroups.put(key, group);
			}
			group.add(stationName(station.optJSONObject("StationName")));
		}
	}

	/**
	 * Returns the first group containing the name, or null for "" or unknown names.
	 */
	public String findGroup(String station) {
		for (String key : stationGroups.keySet()) {
			if (stationGroups.get(key).contains(station)) {
				return key;
			}
		}
		return null;
	}

	View.OnClickListener clickFromStation = new View.OnClickListener() {
		public void onClick(View v) {
			showStationSelection(true);
		}
	};

	View.OnClickListener clickToStation = new View.OnClickListener() {
		public void onClick(View v) {
			showStationSelection(false);
		}
	};

	View.OnClickListener clickExchange = new View.OnClickListener() {
		public void onClick(View v) {
			// With no destination a swap would leave the origin empty, so it is skipped.
			if (mToStation.isEmpty()) {
				return;
			}
			String station = mFromStation;
			mFromStation = mToStation;
			mToStation = station;
			showStationButtons();
		}
	};

	View.OnClickListener clickSearch = new View.OnClickListener() {
		public void onClick(View v) {
			searchTrain();
		}
	};

	View.OnClickListener clickDate = new View.OnClickListener() {
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			try {
				// An unparsable date leaves the picker on today.
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(selectedDate));
			} catch (Exception e) {
			}
			new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// DatePicker months are 0-based; e.g. month 0, day 5 of 2024 becomes
					// "2024-01-05".
					selectedDate = String.format("%04d-%02d-%02d", year, month + 1, day);
					showStationButtons();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		}
	};

	/**
	 * 選站: 左邊為縣市, 右邊為所選縣市的車站. 選迄站時可選「不指定」列出起站的全部車次.
	 */
	public void showStationSelection(final boolean bFromStation) {
		// If the stations never loaded, loading is retried and the picker is not opened.
		if (stationGroups.isEmpty()) {
			new InitializeTask().execute();
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.adaptor_twocolumnlistview, null);
		ListView lvGroup = (ListView) view.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
		ListView lvStation = (ListView) view.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
		((TextView) view.findViewById(R.id.tvAdaptorTwoColumnBottom)).setText(
				Translation.translation(mLanguage, "請先選縣市, 再選車站", "Choose a city, then a station"));

		final AdaptorAlertDialogTrainStationSelection groupAdapter = new AdaptorAlertDialogTrainStationSelection(
				mActivity, mContext, stationGroups, null, mTrailType);
		String current = bFromStation ? mFromStation : mToStation;
		String group = findGroup(current);
		// An empty or unknown station opens the picker on the first city.
		if (group == null) {
			group = groupAdapter.itemInfo.get(0);
		}
		groupAdapter.setSelectedIndex(groupAdapter.getMainStationIndex(group));
		final AdaptorAlertDialogTrainStationSelection stationAdapter = new AdaptorAlertDialogTrainStationSelection(
				mActivity, mContext, stationGroups, group, mTrailType);
		stationAdapter.setSelectedStation(current);
		lvGroup.setAdapter(groupAdapter);
		lvStation.setAdapter(stationAdapter);
		// Scrolls so the selected city has up to three rows above it.
		lvGroup.setSelection(Math.max(0, groupAdapter.selectedIndex - 3));

		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				groupAdapter.setSelectedIndex(position);
				groupAdapter.notifyDataSetChanged();
				// Changing city reloads the station column and clears its selection.
				stationAdapter.setData(stationGroups, (String) groupAdapter.getItem(position), mTrailType);
				stationAdapter.setSelectedIndex(-1);
				stationAdapter.notifyDataSetChanged();
			}
		});
		lvStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String station = (String) stationAdapter.getItem(position);
				if (bFromStation) {
					mFromStation = station;
				} else {
					mToStation = station;
				}
				showStationButtons();
				// dialogStation is always set by builder.show before a row can be clicked.
				dialogStation.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		View title = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
		LinearLayout layoutTitle = (LinearLayout) title.findViewById(R.id.layoutCustomDialogTitle);
		layoutTitle.setBackgroundColor(Config.getTitleColor(mContext));
		((TextView) title.findViewById(R.id.tvCustomTitle)).setText(bFromStation ? translation("起站") : translation("迄站"));
		builder.setCustomTitle(title);
		if (!bFromStation) {
			// "Any" is offered only for the destination and clears it.
			builder.setNeutralButton(Translation.translation(mLanguage, "不指定", "Any"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mToStation = "";
					showStationButtons();
				}
			});
		}
		dialogStation = builder.show();
	}

	// 查詢前的檢查: 要有起站, 起訖站不能相同
	public void searchTrain() {
		if (mFromStation.isEmpty()) {
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請選擇起站", "Please choose the departure station"),
					Toast.LENGTH_LONG).show();
			return;
		}
		// An empty destination never equals a non-empty origin, so "Any" passes this check.
		if (mFromStation.equals(mToStation)) {
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "起站與迄站相同, 請重新選擇",
					"The departure and destination stations are the same, please choose again"), Toast.LENGTH_LONG).show();
			return;
		}
		// The current values are copied into the task, so changes made during the download do not
		// affect it.
		new SearchTrainTask(mFromStation, mToStation, selectedDate).execute();
	}

	/**
	 * 下載當日時刻表, 找出先停起站再停迄站的列車 (沒有迄站時為停起站且不在起站終點的列車), 依開車時間排序;
	 * 台鐵查當日時加上各車次誤點, 有迄站時加上票價.
	 */
	private class SearchTrainTask extends AsyncTask<Void, Void, ArrayList<TrainStation>> {
		String fromStation, toStation, date;
		ArrayList<JSONObject> schedules = new ArrayList<JSONObject>();
		/**
		 * Kept on the task and copied to the activity only on success in onPostExecute.
		 */
		JSONArray delays = null, fares = null;

		SearchTrainTask(String fromStation, String toStation, String date) {
			this.fromStation = fromStation;
			this.toStation = toStation;
			this.date = date;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected ArrayList<TrainStation> doInBackground(Void... params) {
			try {
				String fromId = GetTRAInfo.getTrainStationId(fromStation);
				String toId = toStation.isEmpty() ? null : GetTRAInfo.getTrainStationId(toStation);
				// Unknown station names return an empty list, which shows "no train found" rather
				// than the error toast.
				if (fromId == null || (!toStation.isEmpty() && toId == null)) {
					return new ArrayList<TrainStation>();
				}
				JSONArray trains = GetTRAInfo.getDailyTimetable(mTrailType, date);
				// null means the download failed, and onPostExecute shows the error toast.
				if (trains == null) {
					return null;
				}
				// Delays are fetched only for TRA and only when the date is today.
				if (mTrailType.equals("TRA") && date.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
					delays = GetTRAInfo.downloadDelayInfo("", null);
				}
				// A null delay array gives an empty table, so every train has no delay entry.
				HashMap<String, Integer> delayTable = parsingDelayTime(delays, 0);
				if (toId != null) {
					// Fares exist only for a pair of stations, so a search with no destination
					// shows no prices.
					fares = GetTRAInfo.downloadTicketInfo(mTrailType, fromId, toId);
				}

				ArrayList<TrainStation> list = new ArrayList<TrainStation>();
				for (int i = 0; i < trains.length(); i++) {
					JSONObject train = trains.getJSONObject(i);
					JSONObject info = train.getJSONObject("TrainInfo");
					JSONArray stopTimes = train.getJSONArray("StopTimes");
					int fromIndex = -1, toIndex = -1;
					// fromIndex takes the first stop at the origin, and toIndex the last stop at
					// the destination after it. E.g. [C, A, D, B] from A to B gives 1 and 3. A
					// train reaching B only before A is skipped.
					for (int j = 0; j < stopTimes.length(); j++) {
						String stationId = stopTimes.getJSONObject(j).optString("StationID");
						if (stationId.equals(fromId) && fromIndex == -1) {
							fromIndex = j;
						} else if (fromIndex != -1 && stationId.equals(toId)) {
							toIndex = j;
						}
					}
					// Skips trains that do not stop at the origin, do not reach the destination
					// after it, or, with no destination, end at the origin.
					if (fromIndex == -1 || (toId != null && toIndex == -1)
							|| (toId == null && fromIndex == stopTimes.length() - 1)) {
						continue;
					}
					String className = info.getJSONObject("TrainTypeName").optString("Zh_tw");
					// Matched as a substring of the Chinese class name; an empty filter keeps
					// every class.
					if (!mTypeFilter.isEmpty() && !className.contains(mTypeFilter)) {
						continue;
					}
					JSONObject from = stopTimes.getJSONObject(fromIndex);
					// The chosen destination name, or with no destination the train's last stop in
					// the current language.
					String endStation = toId != null ? toStation
							: stationName(stopTimes.getJSONObject(stopTimes.length() - 1).getJSONObject("StationName"));
					// Left empty without a destination, and the adapter then shows "To" plus the
					// terminus.
					String arrivalTime = toId != null ? stopTimes.getJSONObject(toIndex).optString("ArrivalTime") : "";
					Object noteValue = info.opt("Note");
					// Note can be a Zh_tw/En object or a plain value; a missing note becomes "".
					String note = noteValue instanceof JSONObject ? stationName((JSONObject) noteValue)
							: noteValue == null ? "" : noteValue.toString();
					String trainNo = info.optString("TrainNo");
					Integer delay = delayTable.get(trainNo);
					TrainStation trainStation = new TrainStation(fromStation, endStation, trainNo, className,
							info.optInt("Direction"), info.optInt("TripLine"), from.optString("DepartureTime"),
							arrivalTime, note, delay == null ? 0 : delay, 0);
					// 沒有誤點資訊 (非當日, 高鐵, 未行駛) 時 sDelay 為空白
					trainStation.sDelay = delay == null ? "" : delay.toString();
					trainStation.date = date;
					// Empty when no fares were fetched or no ticket type matches.
					trainStation.price = getNormalPrice(fares, mTrailType, className, true);
					list.add(trainStation);
					// Added right after the TrainStation so both lists share indexes.
					schedules.add(train);
				}
				// 依開車時間排序, 各班車的時刻表跟著排
				final ArrayList<TrainStation> unsorted = new ArrayList<TrainStation>(list);
				// Sorts indexes rather than the list so that the schedules stay aligned. Times
				// compare as strings, which orders zero-padded "HH:mm" values correctly.
				// Collections.sort is stable, so equal departure times keep their timetable order.
				ArrayList<Integer> order = new ArrayList<Integer>();
				for (int i = 0; i < unsorted.size(); i++) {
					order.add(i);
				}
				Collections.sort(order, new Comparator<Integer>() {
					public int compare(Integer lhs, Integer rhs) {
						return unsorted.get(lhs).departureTime.compareTo(unsorted.get(rhs).departureTime);
					}
				});
				ArrayList<JSONObject> unsortedSchedules = new ArrayList<JSONObject>(schedules);
				list.clear();
				schedules.clear();
				for (int index : order) {
					list.add(unsorted.get(index));
					schedules.add(unsortedSchedules.get(index));
				}
				return list;
			} catch (Exception e) {
				// Any parsing error returns null, which shows the error toast.
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<TrainStation> list) {
			dismissProgress();
			if (list == null) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "無法取得時刻表, 請稍後再試",
						"Unable to get the timetable, please try again later"), Toast.LENGTH_LONG).show();
				return;
			}
			// Replaced only on success, keeping the two lists aligned for showTrainno.
			trainList = list;
			trainScheduleList = schedules;
			delayInfo = delays;
			fareInfo = fares;
			if (list.isEmpty()) {
				showInstruction(Translation.translation(mLanguage, "查無列車, 請改選車站或日期", "No train found, please choose other stations or another date"));
				return;
			}
			lv.setAdapter(new TrainScheduleAdapter());
			// 當日查詢時捲到第一班還沒開的車
			String now = new SimpleDateFormat("HH:mm").format(new Date());
			if (date.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).departureTime.compareTo(now) >= 0) {
						lv.setSelection(i);
						break;
					}
				}
			}
		}
	}

	AdapterView.OnItemClickListener clickTrain = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// While the instruction list is shown, clicks are ignored.
			if (parent.getAdapter() instanceof TrainScheduleAdapter) {
				showTrainno(position);
			}
		}
	};

	// 開啟一班車的各站時刻 (TrainnoActivity), 時刻表, 誤點及票價放在 SCHEDULEJSTR
	public void showTrainno(int position) {
		try {
			TrainStation trainStation = trainList.get(position);
			JSONArray delay = new JSONArray();
			if (delayInfo != null) {
				// Keeps only the delay entries for this train number.
				for (int i = 0; i < delayInfo.length(); i++) {
					if (delayInfo.getJSONObject(i).optString("TrainNo").equals(trainStation.trainId)) {
						delay.put(delayInfo.getJSONObject(i));
					}
				}
			}
			JSONObject schedule = new JSONObject();
			// One-element array holding this train's full timetable, taken from the parallel list
			// at the same position.
			schedule.put("trainfo", new JSONArray().put(trainScheduleList.get(position)));
			schedule.put("delayinfo", delay);
			schedule.put("fare", fareInfo == null ? new JSONArray() : fareInfo);
			// The StationID of the first delay entry, or "" when there is no delay data.
			schedule.put("trainposition", delay.length() > 0 ? delay.getJSONObject(0).optString("StationID") : "");

			Intent intent = new Intent(mContext, TrainnoActivity.class);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("TRAILTYPE", mTrailType);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("fromstation", trainStation.startStation);
			intent.putExtra("tostation", trainStation.endStation);
			intent.putExtra("CurrentStation", trainStation.startStation);
			intent.putExtra("TRAINCLASS", trainStation.trainClassName);
			intent.putExtra("STATIONTITLE", trainStation.startStation + " - " + trainStation.endStation + " " + trainStation.date);
			intent.putExtra("trainno", trainStation.trainId);
			intent.putExtra("SELECTEDSTATION", trainStation);
			intent.putExtra("SELECTEDDATE", trainStation.date);
			intent.putExtra("SCHEDULEJSTR", schedule.toString());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 查詢結果: 車次車種 (台鐵以車種顏色為底), 開車, 抵達 (或終點站), 誤點, 票價與備註
	class TrainScheduleAdapter extends BaseAdapter {
		public int getCount() {
			return trainList.size();
		}

		public Object getItem(int position) {
			return trainList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Fonts are set only on inflation, since recycled rows keep them.
				convertView = getLayoutInflater().inflate(R.layout.adaptor_trainschedule, null);
				FontFace.setFont(mContext, (TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleDeparture), TrainFont, false);
				FontFace.setFont(mContext, (TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleArrival), TrainFont, false);
			}
			TrainStation trainStation = trainList.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleTrainNo);
			tv.setText(trainStation.trainId + "\n" + translation(trainStation.trainClassName));
			// TRA colours each class through TrainColor; THSR uses one fixed colour.
			tv.setBackgroundColor(mTrailType.equals("TRA") ? TrainColor.getTrainColor(trainStation.trainClassName) : Color.parseColor("#55aabb"));
			((TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleDeparture)).setText(trainStation.departureTime);
			((TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleArrival)).setText(trainStation.arrivalTime.isEmpty()
					? Translation.translation(mLanguage, "往", "To ") + trainStation.endStation : trainStation.arrivalTime);
			tv = (TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleDelay);
			// Empty means no delay data; more than 0 shows red minutes, and 0 shows green "On
			// time". Colour is set on each non-empty branch because rows are recycled.
			if (trainStation.sDelay.isEmpty()) {
				tv.setText("");
			} else if (trainStation.iDelay > 0) {
				tv.setTextColor(Color.parseColor("#dd0000"));
				tv.setText(translation("誤點") + " " + trainStation.iDelay + Translation.translation(mLanguage, "分", "m"));
			} else {
				tv.setTextColor(Color.parseColor("#008800"));
				tv.setText(translation("準點"));
			}
			// The price comes first, then the note, separated by a space only when both are
			// present.
			String note = trainStation.price;
			if (!trainStation.note.isEmpty()) {
				note += (note.isEmpty() ? "" : " ") + trainStation.note;
			}
			((TextView) convertView.findViewById(R.id.tvAdaptorTrainScheduleNote)).setText(note);
			return convertView;
		}
	}

	public void showProgress() {
		try {
			// Errors are swallowed, so a failure to show the dialog never stops the task.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		} catch (Exception e) {
		}
	}

	public void dismissProgress() {
		try {
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	public void showADS() {
		// Ads show only if both the showads resource is "1" and Config.SHOWADS is true; otherwise
		// the view is removed from the layout.
		if (!getResources().getString(R.string.showads).equals("1") || !Config.SHOWADS) {
			findViewById(R.id.adView).setVisibility(View.GONE);
		} else if (!adsShowed) {
			((AdView) findViewById(R.id.adView)).loadAd(Config.getAdquest());
			adsShowed = true;
		}
	}

	public String translation(String content) {
		return translation(mLanguage, content);
	}

	/**
	 * 時刻表的字詞, 車種, 票種, 縣市譯為英文 (語言含 "en" 時); 整句不在表中時逐詞替換, 例如「自強成人」為
	 * "Tze-Chiang Adult". 中文時原樣傳回.
	 */
	public static String translation(String language, String content) {
		if (content == null) {
			return "";
		}
		// Null or non-English languages, meaning any language without "en", return the text
		// unchanged.
		if (language == null || !language.toLowerCase().contains("en")) {
			return content;
		}
		// An exact match wins and is trimmed, e.g. "成人" gives "Adult".
		for (String[] word : trainWords) {
			if (word[0].equals(content)) {
				return word[1].trim();
			}
		}
		String ret = content;
		// Replaces words in table order, so "區間快" is replaced before "區間" and becomes "Fast
		// Local", not "Local" followed by "快".
		for (String[] word : trainWords) {
			ret = ret.replace(word[0], word[1]);
		}
		return ret.trim();
	}

	// 以車種找票價 (台鐵取成人票, 高鐵取標準座), bDollarSign 時前面加 "$"; 找不到時為 ""
	public static String getNormalPrice(JSONArray fareArray, String trailType, String trainClassName, boolean bDollarSign) {
		if (fareArray == null || trainClassName == null) {
			return "";
		}
		String ticket;
		// Any type other than "TRA" uses the standard-seat fare.
		if (!"TRA".equals(trailType)) {
			ticket = "標準";
		} else if (trainClassName.startsWith("太魯閣") || trainClassName.startsWith("普悠瑪") || trainClassName.startsWith("自強")) {
			ticket = "自強";
		} else if (trainClassName.startsWith("區間") || trainClassName.startsWith("電車")) {
			ticket = "區間";
		} else {
			// Other classes match on their first two characters, or on the whole name if it is
			// shorter.
			ticket = trainClassName.length() > 2 ? trainClassName.substring(0, 2) : trainClassName;
		}
		String price = null;
		// Takes the first ticket type containing the class word until an adult one is found. E.g.
		// a child fare then an adult fare for the same class ends with the adult price.
		for (int i = 0; i < fareArray.length(); i++) {
			JSONObject fare = fareArray.optJSONObject(i);
			String ticketType = fare.optString("TicketType");
			if (!ticketType.contains(ticket)) {
				continue;
			}
			if (price == null || ticketType.contains("成人")) {
				price = fare.optString("Price");
			}
			if (ticketType.contains("成人")) {
				break;
			}
		}
		if (price == null) {
			return "";
		}
		return (bDollarSign ? "$" : "") + price;
	}

	/**
	 * 誤點資訊 (GetTRAInfo.downloadDelayInfo) 轉為 鍵 -> 誤點分鐘; keyType 0 以車次為鍵, 1 以所在車站 (StationID) 為鍵.
	 */
	public static HashMap<String, Integer> parsingDelayTime(JSONArray delayArray, int keyType) {
		HashMap<String, Integer> delayTable = new HashMap<String, Integer>();
		if (delayArray == null) {
			return delayTable;
		}
		for (int i = 0; i < delayArray.length(); i++) {
			JSONObject item = delayArray.optJSONObject(i);
			if (item == null) {
				continue;
			}
			String key = keyType == 0 ? item.optString("TrainNo") : item.optString("StationID");
			// A missing DelayTime counts as 0; a repeated key keeps the last entry.
			delayTable.put(key, item.optInt("DelayTime", 0));
		}
		return delayTable;
	}

	// 路線代碼 (或種類) 的列車種類: 台鐵 ("tra...") 0, 高鐵 ("hsr...", "thsr...") 1, 其它 (公車等) -1
	public static int getTrainType(String routeId) {
		if (routeId == null) {
			return -1;
		}
		String id = routeId.toLowerCase();
		// Case-insensitive; e.g. "THSR-1" gives 1 and "tra123" gives 0.
		if (id.startsWith("tra")) {
			return 0;
		}
		if (id.startsWith("hsr") || id.startsWith("thsr")) {
			return 1;
		}
		return -1;
	}

	// 航空站種類 (含 "AIR") 的站名去掉「國際」; 火車站名不變
	public static String abbrevAirport(String type, String station) {
		// Only types containing "AIR", in any case, are shortened.
		if (type == null || station == null || !type.toUpperCase().contains("AIR")) {
			return station;
		}
		return station.replace("國際機場", "機場").replace(" International Airport", " Airport");
	}

	// 重新載入某種列車的資料: 清除已下載的車站及時刻表, 重讀車站同義字
	public static void reInitialize(String trailType, Context context) {
		// The reset must come first so the reloaded data starts from scratch.
		GetTRAInfo.reset(trailType);
		loadStationSynonym(trailType, context);
	}

	// 車站同義字在 raw 資源 "synonym" + 種類小寫 + "station" (例如 synonymthsrstation), 沒有時為空
	static void loadStationSynonym(String trailType, Context context) {
		// Built separately and assigned at the end; spStation is replaced even when reading fails.
		SynonymProcess sp = new SynonymProcess();
		try {
			// getIdentifier returns 0 when no such resource exists, which leaves the synonyms
			// empty.
			int id = context.getResources().getIdentifier("synonym" + trailType.toLowerCase() + "station", "raw",
					context.getPackageName());
			if (id != 0) {
				sp.readSynonym(context.getResources().openRawResource(id));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		spStation = sp;
	}

	/**
	 * 火車站附近可轉乘的公車站牌 (ShowOneStopActivity), 第一個位置為目前位置, 第二個為車站.
	 */
	public static void showTransferRoute(Context context, String language, String stationName, double lat, double log) {
		// The search radius, passed both to the lookup and as the Radius extra.
		double distance = 500;
		ArrayList<StopInfo> stopInfoList = Util.getTransferStopInfo(lat, log, distance);
		if (stopInfoList == null || stopInfoList.isEmpty()) {
			ToastCompat.makeText(context, Translation.translation(language, "車站附近沒有公車站牌", "No bus stop near the station"),
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		// These are parallel arrays: index 0 is the current location with 0,0 coordinates, and
		// index 1 is the station.
		String[] targetStopName = {Translation.translation(language, "目前位置", "Current Location"), stationName};
		double[] targetLag = {0, lat};
		double[] targetLog = {0, log};
		intent.putExtra("StopInfoList", stopInfoList);
		intent.putExtra("ShowTransferRoute", "1");
		intent.putExtra("Radius", distance);
		intent.putExtra("StopName", targetStopName);
		intent.putExtra("Lagitude", targetLag);
		intent.putExtra("Logitude", targetLog);
		intent.putExtra("Language", language);
		context.startActivity(intent);
	}
}
