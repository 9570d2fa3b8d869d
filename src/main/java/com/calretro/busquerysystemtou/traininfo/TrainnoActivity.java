/*
 * Displays one train's stop-by-stop timetable, handed over as a JSON string in the launching
 * intent, together with its fares, and acts as a hub for station-level actions. onCreate copies
 * the intent extras into fields and calls showTrainnoSchedule. That method builds the shared
 * AdaptorAlertDialogTrainnoSchedule, fills a vertical list in portrait or a HorizontalListView in
 * landscape, and then starts DownloadDelayInfo to refresh delays and fares in the background. Fare
 * rows live in mPriceInfo, rebuilt by getNormalPrice and read by the price views and dialog, while
 * prepareTrainScheduleString leaves a plain-text timetable in mTrainSchedule for sharing and the
 * calendar. Tapping a stop stores it in mClickedStopInfo and opens a reusable dialog whose buttons
 * and map marker all read that field; the options menu adds sharing, background tracking through
 * CarTracking and a calendar entry built from the adapter's start and end stops.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.train.Facility;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystemtou.BasicMapDemoActivity;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystemtou.image.HorizontalListView;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemtou.nearby.NearbyTypes;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.recentinfo.RecentTrainOrderID;
import com.calretro.busquerysystemtou.recentinfo.RecentTrainTrackingServiceAlert;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainnoActivity extends FragmentActivity implements
		OnMapReadyCallback {
	/**
	 * mContext and mActivity both point at this activity once onCreate runs; the anonymous
	 * listeners below use them to build intents, dialogs and inflaters.
	 */
	Context mContext;
	Activity mActivity;
	String mToStation;
	String mFromStation;
	/**
	 * Defaults to "Zh_tw" when the intent gives none; "En" is tested exactly when shortening class
	 * names, and findStartStationIndex reads the "Zh_tw" JSON name only for an exact "Zh_tw"
	 * match.
	 */
	String mLanguage;
	/**
	 * Compared against "TRA" and "THSR", sometimes exactly and sometimes after toLowerCase; it
	 * selects delay parsing, fare filtering, header colour, order parameters and the tracking key.
	 */
	String mTrailType;
	/**
	 * Rebuilt on every getNormalPrice call as newline-separated "type\t$price" rows;
	 * formatHTMLPrice and showDetailPrice split it back on "\n" and "\t", so the separators must
	 * stay in step across all three.
	 */
	String mPriceInfo = "";

	/**
	 * Filled from the "lagitude" and "logitude" extras, 0.0 when absent, and only forwarded to the
	 * station timetable screen; the tapped stop's own coordinates come from mClickedStopInfo
	 * instead.
	 */
	double lat;
	double log;
	String mTrainClassName = "";
	String mCurrentStation = "";
	String mStationTitle = "";
	String mTrainNo = "";
	/**
	 * Read by doShare and doAddToGoogleCalendar; only prepareTrainScheduleString fills it, and
	 * that runs only in the portrait branch, so in landscape it stays empty.
	 */
	String mTrainSchedule = "";
	TrainStation mSelectedTrainStation = null;
	String selectedDate = "";

	/**
	 * Set by clickTrainStop; every station-dialog listener and the map marker code read it, so
	 * they act on whichever stop opened the current dialog.
	 */
	TrainStationInfo mClickedStopInfo = null;
	// show google map
	GoogleMap mMap = null;
	/**
	 * Guards initializeGoogleMap so the station dialog view is inflated once and reused for every
	 * later tap.
	 */
	boolean bMapInitialized = false;
	/**
	 * Captured in onCreate before the layout is chosen; it decides the layout, action bar
	 * visibility, and which widgets showTrainnoSchedule and DownloadDelayInfo look up.
	 */
	boolean bLandScape = false;
	Dialog dialogTrainStop;
	public View dialogViewTrainStop;

	/**
	 * Created in showTrainnoSchedule; DownloadDelayInfo, trainTracking and doAddToGoogleCalendar
	 * all depend on it, and they fail inside their own try blocks if parsing never created it.
	 */
	AdaptorAlertDialogTrainnoSchedule adapter;
	ProgressDialog barProgressDialog;

	/**
	 * Reads the orientation before setContentView because the two layouts hold different widget
	 * ids. It then copies the intent extras into fields and hands the schedule JSON to
	 * showTrainnoSchedule last, since that method reads those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// detect orientation
		try {
			bLandScape = false;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bLandScape = true;
			}
			// Full-sensor orientation lets the screen follow the device; portrait and landscape
			// each get their own layout chosen just below.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} catch (Exception ex) {
		}

		if (bLandScape) {
			setContentView(R.layout.activity_trainnohorizontal);
		} else {
			setContentView(R.layout.activity_trainno);
		}

		// Initialize action bar
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar()
				.setIcon(
						new ColorDrawable(getResources().getColor(
								android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}
		mTrailType = intent.getStringExtra("TRAILTYPE");
		lat = intent.getDoubleExtra("lagitude", 0.0);
		log = intent.getDoubleExtra("logitude", 0.0);
		mFromStation = intent.getStringExtra("fromstation");
		mToStation = intent.getStringExtra("tostation");
		mCurrentStation = intent.getStringExtra("CurrentStation");
		mTrainClassName = intent.getStringExtra("TRAINCLASS");
		mStationTitle = intent.getStringExtra("STATIONTITLE");
		mTrainNo = intent.getStringExtra("trainno");
		mSelectedTrainStation = (TrainStation) intent
				.getSerializableExtra("SELECTEDSTATION");
		selectedDate = intent.getStringExtra("SELECTEDDATE");
		// parsing json string and then display
		String trainnoscheduleJsonStr = intent.getStringExtra("SCHEDULEJSTR");

		getActionBar().setTitle(mStationTitle);
		// In landscape the action bar is hidden; the title still appears because
		// showTrainnoSchedule writes mStationTitle into tvCustomDialogTitle.
		if (bLandScape == true) {
			getActionBar().hide();
		}

		showTrainnoSchedule(trainnoscheduleJsonStr, mFromStation, mToStation);
	}

	/**
	 * The tracking item is retitled for "tra" or "thsr", compared case-insensitively, and hidden
	 * for any other type. A null mTrailType throws there and is caught, which also skips retitling
	 * the calendar item below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trainnomenu, menu);
		try {
			MenuItem item;
			item = menu.findItem(R.id.trainnomenu_tracking);
			if (item != null) {
				if (mTrailType.toLowerCase().equals("tra"))
					item.setTitle(Translation.translation(mLanguage,
							"追蹤\n備忘", "Tracking"));
				else if (mTrailType.toLowerCase().equals("thsr")) {
					item.setTitle(Translation.translation(mLanguage,
							"常駐\n備忘", "Tracking"));
				} else {
					item.setVisible(false);
				}
			}
			item = menu.findItem(R.id.trainnomenu_addtocalendar);
			if (item != null) {
				item.setTitle(Translation.translation(mLanguage, "加入\n行事曆",
						"Add to\nCalendar"));
			}
		} catch (Exception ex) {

		}
		return true;
	}

	/**
	 * Handled ids return true so dispatch stops there; the home arrow simply finishes, like the
	 * portrait back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.trainnomenu_share:
			doShare();
			return true;
		case R.id.trainnomenu_tracking:
			trainTracking();
			return true;
		case R.id.trainnomenu_addtocalendar:
			doAddToGoogleCalendar();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns the short price string from TrainActivity.getNormalPrice and, as a side effect,
	 * rebuilds mPriceInfo from fare rows whose TicketType contains a ticket prefix. The prefix is
	 * the class name's first character, or its first two when FeedbackDataFetcher reports "v3".
	 * Example: class "區間車" with a non-v3 version gives prefix "區", searched as "復", and a matching
	 * row is stored with "復" replaced back by "區". An empty class name leaves the prefix empty, so
	 * every row matches.
	 */
	public String getNormalPrice(JSONArray jsonArray, String trainClassName) {
		String ret = "";
		String ticket = "";
		String enticketStr = "";
		// Cleared first so rows from an earlier call never mix with the new fare list.
		mPriceInfo = "";
		// 判斷要查詢的車廂
		if (trainClassName.length() > 0) {
			int lenTRAVer = 1;
			if (FeedbackDataFetcher.getTRAVersion(mTrailType).equals("v3")) {
				lenTRAVer = 2;
			}
			ticket = trainClassName.substring(0, lenTRAVer);
			enticketStr = ticket;
			if (ticket.equals("電") || ticket.equals("區")) {
				ticket = "復";
			}
		}

		// If a row lacks TicketType or Price, the exception ends the loop, leaving mPriceInfo with
		// the rows before it and returning ret as already assigned.
		try {
			ret = TrainActivity.getNormalPrice(jsonArray, mTrailType,
					trainClassName, true);

			int nPriceIndex = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				String Class = jsonArray.getJSONObject(i).getString(
						"TicketType");
				int price = jsonArray.getJSONObject(i).getInt("Price");
				// For any trail type other than exactly "TRA", every row is kept regardless of the
				// prefix.
				if (Class.contains(ticket) || !mTrailType.equals("TRA")) {
					// The "\n" separator is added only between kept rows, so one row produces no
					// trailing line break.
					if (nPriceIndex > 0) {
						mPriceInfo += "\n";
					}
					mPriceInfo += Class.replace(ticket, enticketStr) + "\t$"
							+ price;
					nPriceIndex++;
				}
			}

		} catch (Exception e) {
			// just ignore
		}

		return ret;
	}

	/**
	 * Turns mPriceInfo back into display text: each row's type goes through translation() and is
	 * rejoined by a tab with its "$price" part. No markup is added. A row without a tab
	 * contributes only its line break, and an empty mPriceInfo yields "".
	 */
	public String formatHTMLPrice() {
		String ret = "";
		try {
			String[] priceStrs = mPriceInfo.split("\n");
			for (int i = 0; i < priceStrs.length; i++) {
				if (i > 0) {
					ret += "\n";
				}
				String[] values = priceStrs[i].split("\t");
				if (values.length > 1) {
					ret += translation(values[0]) + "\t" + values[1];
				}
			}
		} catch (Exception ex) {

		}
		return ret;
	}

	/**
	 * Parses the schedule JSON under the keys "trainfo", "delayinfo", "fare" and "trainposition",
	 * builds the shared adapter, then fills the widgets of the current orientation's layout. Both
	 * branches end by starting DownloadDelayInfo. Any exception, such as a missing key or view,
	 * abandons the rest silently, so a partly filled screen is possible.
	 */
	public void showTrainnoSchedule(String trainnoscheduleJsonStr,
			String fromStation, String toStation) {
		try {
			JSONObject scheduleObject = new JSONObject(trainnoscheduleJsonStr);
			JSONArray tabTripArray = scheduleObject.getJSONArray("trainfo");
			JSONArray delayTime = scheduleObject.getJSONArray("delayinfo");
			JSONArray fareInfo = scheduleObject.getJSONArray("fare");
			// Delays are parsed here only for exactly "TRA"; other types hand the adapter a null
			// map until DownloadDelayInfo supplies one.
			HashMap<String, Integer> mDelayTimeList = null;
			String currentStopSeq = scheduleObject
					.getString("trainposition");
			// 解析誤點資訊
			if (mTrailType.equals("TRA"))
				mDelayTimeList = TrainActivity.parsingDelayTime(delayTime, 1);

			// Runs before the adapter is built so mPriceInfo is ready for the price views filled
			// further down.
			String priceStr = getNormalPrice(fareInfo, mTrainClassName);

			adapter = new AdaptorAlertDialogTrainnoSchedule(mTrailType,
					mContext, mActivity, tabTripArray, mCurrentStation,
					toStation, mDelayTimeList, mLanguage, bLandScape,
					currentStopSeq);
			String hint = Translation.translation(mLanguage,
					"點選站名可看車站附近的公車轉乘資訊和美食景點唷", "Cick on station name to show bus transfer information and nearby information");
			ListView lv;
			Button btn;
			if (!bLandScape) {
				// 手機轉正後，恢復一般顯示方式
				btn = (Button) findViewById(R.id.btnAdaptorTrainnoBack);
				btn.setText(translation("返回"));
				btn.setOnClickListener(clickBack);

				// set adaptor for stops
				lv = (ListView) findViewById(R.id.lvAdaptorTrainStationList);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(lvClickTrainnoSchedule);
				lv.setDivider(null);
				lv.setDividerHeight(0);
				try {
					// 找到目前車行走的指標
					int index = adapter.getTargetForwardPosition();
					// With a forward position, the list scrolls so that row sits five rows down,
					// keeping earlier stops visible; e.g. index 12 puts row 7 at the top, and
					// indexes 0 to 5 leave the list at its start. Without one, the list jumps
					// straight to mCurrentStation's row.
					if (index != -1) {
						if (index > 5) {
							lv.setSelection(index - 5);
						}
					} else {
						index = findStartStationIndex(tabTripArray,
								mCurrentStation);
						if (index != -1) {
							lv.setSelection(index);
						}
					}
				} catch (Exception ex) {
				}

				// 設定標題
				TextView tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
				tv.setHint(translation(""));
				tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListName);
				tv.setText(translation("站名"));
				tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListArrivalTime);
				tv.setText(translation("抵達時間"));
				tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListDepartureTime);
				tv.setText(translation("開車時間"));
				tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListDelayTime);
				tv.setText(Translation.translation(mLanguage, "誤點", "Delay"));

				// set hint
				tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
				hint = Translation.translation(mLanguage, "手機轉橫向 可一次看更多車站時刻 ",
						"Horizontally rotate phone to view more stations at one time. ")
						+ hint;
				tv.setText(hint);
				// The marquee lasts 10,000 ms plus 200 ms per hint character beyond 15; a
				// 40-character hint gives 10,000 + 25 × 200 = 15,000 ms, and 15 characters or
				// fewer give 10,000 ms.
				int timeCount = hint.length() - 15;
				if (timeCount < 0) {
					timeCount = 0;
				}
				timeCount = 10000 + timeCount * 200;
				Animation animationH = AnimationUtils.loadAnimation(this,
						R.anim.lefttoright);
				animationH.setDuration(timeCount);
				tv.startAnimation(animationH);

				// set order ticket link
				btn = (Button) findViewById(R.id.btnAdaptorTrainnoOrder);
				if (mTrailType.equals("TRA")) {
					btn.setText(translation("台鐵官網訂票"));
				} else {
					btn.setText(translation("高鐵官網訂票"));
				}
				btn.setOnClickListener(clickOrderTicket);

				// Set before prepareTrainScheduleString because it compares each stop against
				// these fields to mark the start and end.
				this.mFromStation = fromStation;
				this.mToStation = toStation;
				// 準備取得目前班次時刻表字串，以便分享
				prepareTrainScheduleString(adapter);

				LinearLayout layout = (LinearLayout) findViewById(R.id.layoutCustomDialogTitle);
				int trainColor = TrainColor.getTrainColor(mTrainClassName);
				// For "TRA" the header colour comes from TrainColor by class name; any other type
				// uses the fixed "#55aabb".
				if (mTrailType.equals("TRA")) {
					layout.setBackgroundColor(trainColor);
				} else {
					String high_speed = "#55aabb";
					trainColor = Color.parseColor(high_speed);
					layout.setBackgroundColor(trainColor);
				}
				// The header itself also opens the fare dialog, the same as the "more fares"
				// button set below.
				layout.setOnClickListener(clickPriceMore);

				// 更新標題
				tv = (TextView) findViewById(R.id.tvCustomDialogSubTitle);

				String className = mTrainClassName;
				// In English, class names longer than two characters are cut to their first two
				// before translation, except names containing "區間快", which are translated as that
				// whole term; e.g. "自強(普悠瑪)" becomes translation("自強").
				if (mLanguage.equals("En") && mTrainClassName.length() > 2) {
					className = translation(!mTrainClassName.contains("區間快") ? mTrainClassName
							.substring(0, 2) : "區間快");
				}
				tv.setText(mTrainNo + " " + className + " ");

				// set price
				tv = (TextView) findViewById(R.id.tvCustomDialogSubTitlePrice);
				if (priceStr.isEmpty()) {
					priceStr = "";
				}
				tv.setText(priceStr);

				btn = (Button) findViewById(R.id.btnCustomDialogSubTitlePriceMore);
				btn.setText(translation("查詢其它票價"));
				btn.setOnClickListener(clickPriceMore);

				// show ads
				showADS();
				// 下載誤點資訊(TRA), 並更新票價
				String trainno = "";
				// The background task takes the train number and stations from the activity
				// fields, so the argument here is only a placeholder string.
				new DownloadDelayInfo().execute(trainno);
			} else {
				// 手機打橫顯示橫式列表和目前的誤點資訊，利於即時看到最新資訊
				hint = Translation.translation(mLanguage, "手機轉回直向 恢復一般顯示方式 ",
						"Vertically rotate phone to back to normal displaying. ")
						+ hint;
				// Landscape uses the horizontal list scrolled to mCurrentStation; unlike portrait,
				// no back, order-ticket or shareable-text setup happens here, so mTrainSchedule
				// stays empty.
				HorizontalListView lvh = (HorizontalListView) findViewById(R.id.lvAdaptorTrainStationListHorizontal);
				lvh.setAdapter(adapter);
				lvh.setOnItemClickListener(lvClickTrainnoSchedule);
				try {
					// 找到目前車行走的指標
					int index = findStartStationIndex(tabTripArray,
							mCurrentStation);
					if (index != -1) {
						lvh.setSelection(index);
						lvh.scrollToIndex(index);
					}
				} catch (Exception ex) {
				}

				// 更新票價
				TextView tv = (TextView) findViewById(R.id.tvCustomDialogFareList);
				tv.setTextColor(Color.parseColor("#555555"));
				// Landscape shows the full fare list built from mPriceInfo instead of the single
				// price string.
				tv.setText(formatHTMLPrice());

				// 更新標題
				tv = (TextView) findViewById(R.id.tvCustomDialogTitle);
				tv.setText(mStationTitle);

				tv = (TextView) findViewById(R.id.tvCustomDialogSubTitle);

				String className = mTrainClassName;
				if (mLanguage.equals("En") && mTrainClassName.length() > 2) {
					className = translation(!mTrainClassName.contains("區間快") ? mTrainClassName
							.substring(0, 2) : "區間快");
				}
				tv.setText(mTrainNo + " " + className + " ");

				tv = (TextView) findViewById(R.id.tvCustomDialogTravelTime);
				// Travel time comes from the adapter, which parsed the same trip array.
				String travelTime = adapter.getTravelTime();
				tv.setText(Translation.translation(mLanguage, "行車時間: ",
						"Travel Time: ") + travelTime);

				// set hint
				tv = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
				tv.setText(hint);
				int timeCount = hint.length() - 15;
				if (timeCount < 0) {
					timeCount = 0;
				}
				timeCount = 10000 + timeCount * 200;
				Animation animationH = AnimationUtils.loadAnimation(this,
						R.anim.lefttoright);
				animationH.setDuration(timeCount);
				tv.startAnimation(animationH);
				// show ads
				showADS();
				// 下載誤點資訊(TRA), 並更新票價
				String trainno = "";
				new DownloadDelayInfo().execute(trainno);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Looks only at the first trip's "StopTimes" and compares its "Zh_tw" name when mLanguage is
	 * exactly "Zh_tw", otherwise its "En" name, by exact equality. Returns the first matching
	 * index, or -1 for no match, an empty trip array or any JSON error.
	 */
	public int findStartStationIndex(JSONArray tabTripArray, String station) {
		try {
			JSONArray stopstimeArray = tabTripArray.getJSONObject(0)
					.getJSONArray("StopTimes");
			for (int i = 0; i < stopstimeArray.length(); i++) {
				JSONObject item = stopstimeArray.getJSONObject(i);
				String name;
				if (mLanguage.equals("Zh_tw")) {
					name = item.getJSONObject("StationName")
							.getString("Zh_tw");
				} else {
					name = item.getJSONObject("StationName").getString("En");
				}
				if (name.equals(station)) {
					return i;
				}
			}
		} catch (Exception ex) {
		}
		return -1;
	}

	/**
	 * Builds a header row and one tab-separated line per adapter item. The stop equal to
	 * mFromStation gets the start label and the one equal to mToStation the end label, and each is
	 * followed by a blank line. If both names are equal, only the start label appears, because
	 * that test comes first.
	 */
	public void prepareTrainScheduleString(
			AdaptorAlertDialogTrainnoSchedule adapter) {
		StringBuilder strBuilder = new StringBuilder();
		int cntStops = adapter.getCount();
		strBuilder.append("   " + translation("站名") + "\t" + translation("抵達時間")
				+ "\t" + translation("開車時間") + "\n");
		for (int i = 0; i < cntStops; i++) {
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation station = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) adapter
					.getItem(i);
			if (station.station.equals(mFromStation)) {
				strBuilder.append(Translation.translation(mLanguage, "\n起點: ",
						"Start: "));
			} else if (station.station.equals(mToStation)) {
				strBuilder.append(Translation.translation(mLanguage, "\n終點: ",
						"End: "));
			} else {
				strBuilder.append("   ");
			}
			strBuilder.append(station.station + "\t" + station.arrivalTime
					+ "\t" + station.departureTime + "\n");
			if (station.station.equals(mFromStation)
					|| station.station.equals(mToStation)) {
				strBuilder.append("\n");
			}
		}
		mTrainSchedule = strBuilder.toString();
	}

	/**
	 * Resolves the tapped row's station name through GetTRAInfo; a name it cannot resolve returns
	 * null and the tap does nothing.
	 */
	OnItemClickListener lvClickTrainnoSchedule = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation trainStationInfo = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) parent
					.getItemAtPosition(position);

			TrainStationInfo theStop = GetTRAInfo
					.getTrainStationInfo(trainStationInfo.station);
			if (theStop != null) {
				clickTrainStop(theStop);
			}
		}
	};

	/**
	 * The subject is "from - to" plus the timetable word, and the body appends mTrainSchedule,
	 * which is empty in landscape; a chooser is always shown.
	 */
	public void doShare() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = mFromStation + " - " + mToStation + " "
				+ translation("時刻表");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "\n"
				+ mTrainSchedule);
		startActivity(Intent.createChooser(sharingIntent,
				translation("選擇分享的應用程式")));
	}

	View.OnClickListener clickPriceMore = new View.OnClickListener() {
		public void onClick(View v) {
			showDetailPrice();
		}
	};

	/**
	 * Splits mPriceInfo into two parallel columns, translated types and prices, with matching line
	 * breaks so rows line up. The dialog window is then resized to 70% of the screen width and 40%
	 * of its height, e.g. 1080×1920 pixels gives 756×768.
	 */
	public void showDetailPrice() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		View v = mActivity.getLayoutInflater().inflate(
				R.layout.adaptor_trainprice, null);

		String className = mTrainClassName;
		if (mLanguage.equals("En") && mTrainClassName.length() > 2) {
			className = translation(mTrainClassName.substring(0, 2));
		}
		builderSingle.setTitle(mFromStation + "-" + mToStation + "\n"
				+ className + " " + translation("票價"));
		builderSingle.setView(v);

		builderSingle.setPositiveButton(
				translation("確定"),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		TextView tvType = (TextView) v.findViewById(R.id.tvAdaptorTrainPriceType);
		TextView tvFare = (TextView) v.findViewById(R.id.tvAdaptorTrainPriceFare);
		String[] priceStrs = mPriceInfo.split("\n");
		String ticketTypes = "";
		String ticketPrice = "";
		for (int i = 0; i < priceStrs.length; i++) {
			if (i > 0) {
				ticketTypes += "\n";
				ticketPrice += "\n";
			}
			String[] values = priceStrs[i].split("\t");
			if (values.length > 1) {
				ticketTypes += translation(values[0]);
				ticketPrice += values[1];
			}
		}
		tvType.setText(ticketTypes);
		tvFare.setText(ticketPrice);

		Dialog dialogTrainPrice = builderSingle.show();
		dialogTrainPrice.getWindow().setLayout(
				(int) (getResources().getDisplayMetrics().widthPixels * 0.7),
				(int) (getResources().getDisplayMetrics().heightPixels * 0.4));
	}

	/**
	 * Logs the order through WriteOrderLog, then opens TrainMapActivity. For "TRA" the station
	 * names pass through unchanged. For any other type, each name becomes its index in
	 * TrainActivity.spStation's synonym keys sorted by String.compareTo, using the first key that
	 * contains it, or -1. Example: sorted keys ["A", "B", "C"] and a name contained only in "B"
	 * give "1".
	 */
	public void startOrderTicket(String personalID) {
		// record order information
		WriteOrderLog.writeOrderInfo(selectedDate, mSelectedTrainStation,
				mTrailType, mLanguage);

		// Initialize starting station to web form acceptable value
		Intent intent = new Intent(mContext, TrainMapActivity.class);
		if (!mTrailType.equals("TRA")) {
			ArrayList<String> sortData = new ArrayList<String>();
			sortData.addAll(TrainActivity.spStation.getSynonymSet().keySet());
			Collections.sort(sortData, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
			int startStationIndex = -1;
			for (int i = 0; i < sortData.size(); i++) {
				if (sortData.get(i).contains(mFromStation)) {
					startStationIndex = i;
					break;
				}
			}

			int endStationIndex = -1;
			for (int i = 0; i < sortData.size(); i++) {
				if (sortData.get(i).contains(mToStation)) {
					endStationIndex = i;
					break;
				}
			}
			intent.putExtra("fromstation", "" + startStationIndex);
			intent.putExtra("tostation", "" + endStationIndex);
		} else {
			// use given string
			intent.putExtra("fromstation", mFromStation);
			intent.putExtra("tostation", mToStation);
		}
		intent.putExtra("PERSONALID", personalID);
		intent.putExtra("trainno", mTrainNo);
		intent.putExtra("scheduledate", selectedDate);
		intent.putExtra("TRAILtype", mTrailType);
		intent.putExtra("Language", mLanguage);
		// For "TRA" this extra carries the language; for other types it carries a fixed web
		// address.
		intent.putExtra("orderticket",
				mTrailType.equals("TRA") ? mLanguage
						: "https://irs.thsrc.com.tw/IMINT/");
		mContext.startActivity(intent);
	}

	/**
	 * Prefills the field with the last stored ID when one exists, changing only the hint text.
	 * Both dialog variants store whatever was typed, even an empty string, through
	 * RecentTrainOrderID before calling startOrderTicket; Cancel does nothing.
	 */
	public void orderTicket() {
		String personalID = RecentTrainOrderID.readRecentID();

		final EditText taskEditText = new EditText(this);
		taskEditText.setTextColor(Color.parseColor("#0000ff"));
		taskEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mContext.getResources().getDimension(
						R.dimen.abc_text_size_medium_material));
		if (personalID != null) {
			taskEditText.setText(personalID);
		}

		// order ticket hint
		String hint;
		if (personalID != null) {
			hint = Translation.translation(mLanguage, "請確認身份證號碼或輸入新的號碼",
					"Confirm your ID Number or input new number");
		} else {
			hint = Translation.translation(mLanguage, "請輸入身份證號碼",
					"Input your ID Number")
					+ "\n("
					+ Translation
							.translation(
									mLanguage,
									"輸入的號碼僅會存在您個人的手機中,加速下次訂票使用,若不想加速,請留空白即可",
									"ID number will save in your phone only.") + ")";
		}
		AlertDialog dialog;
		if (personalID != null) {
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							Translation.translation(mLanguage, "身份證號碼", "ID Number"))
					.setMessage(hint)
					.setView(taskEditText)
					.setPositiveButton(
							Translation.translation(mLanguage, "確認", "OK"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String perssonalID = String
											.valueOf(taskEditText.getText());
									RecentTrainOrderID
											.writeRecentID(perssonalID);
									startOrderTicket(perssonalID);
								}
							})
					.setNegativeButton(
							Translation.translation(mLanguage, "取消", "Cancel"),
							null).create();
		} else {
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							Translation.translation(mLanguage, "身份證號碼", "ID Number"))
					.setMessage(hint)
					.setView(taskEditText)
					.setPositiveButton(
							Translation.translation(mLanguage, "確認", "OK"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String perssonalID = String
											.valueOf(taskEditText.getText());
									RecentTrainOrderID
											.writeRecentID(perssonalID);
									startOrderTicket(perssonalID);
								}
							})
					.setNegativeButton(
							Translation.translation(mLanguage, "取消", "Cancel"),
							null).create();
		}

		dialog.show();
	}

	/**
	 * Only request code 3 with RESULT_OK is handled: the returned "TRAILtype" extra goes to
	 * TrainActivity.reInitialize, and other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent results) {
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				// reset train information
				String trailType = results.getStringExtra("TRAILtype");
				TrainActivity.reInitialize(trailType, mContext);
			}
		}
	}

	OnClickListener clickOrderTicket = new OnClickListener() {
		public void onClick(View v) {
			orderTicket();
		}
	};

	/**
	 * Fetches delays and fares on a background thread and applies them on the main thread.
	 * doInBackground returns an object holding "delay" and "fare" arrays, with an empty delay
	 * array and no delay download for "THSR". If a download throws, the later keys are missing;
	 * onPostExecute applies what precedes the first missing key, and the caught exception skips
	 * the rest.
	 */
	private class DownloadDelayInfo extends
			AsyncTask<String, Void, JSONObject> {
		protected JSONObject doInBackground(String... trainnos) {
			JSONObject retObj = new JSONObject();
			try {
				JSONArray delayInfo = null;
				if (mTrailType.equals("THSR")) {
					delayInfo = new JSONArray();
				} else {
					// 下載誤點資訊
					delayInfo = GetTRAInfo.downloadDelayInfo(mTrainNo, null);
				}
				String startId = GetTRAInfo.getTrainStationId(mFromStation);
				String destinationId = GetTRAInfo.getTrainStationId(mToStation);
				JSONArray fareArray = GetTRAInfo.downloadTicketInfo(mTrailType,
						startId, destinationId);
				retObj.put("delay", delayInfo);
				retObj.put("fare", fareArray);
			} catch (Exception ex) {

			}
			return retObj;
		}

		protected void onPostExecute(JSONObject retObj) {

			try {

				if (adapter != null && retObj != null) {
					JSONArray jsonArray = retObj.getJSONArray("delay");
					// Parsed with the same mode argument 1 used in showTrainnoSchedule, then
					// pushed into the adapter and the list redrawn.
					HashMap<String, Integer> delayTimeTable = TrainActivity
							.parsingDelayTime(jsonArray, 1);
					adapter.updateTrainDelayInfo(delayTimeTable);
					adapter.notifyDataSetChanged();

					jsonArray = retObj.getJSONArray("fare");
					// 票價
					String priceStr = getNormalPrice(jsonArray,
							mTrainClassName);
					TextView tv;
					// Mirrors the orientation split in showTrainnoSchedule, because each layout
					// holds only one of the two price views.
					if (!bLandScape) {
						tv = (TextView) findViewById(R.id.tvCustomDialogSubTitlePrice);
						if (priceStr.isEmpty()) {
							priceStr = "";
						}
						tv.setText(priceStr);
					} else {
						tv = (TextView) findViewById(R.id.tvCustomDialogFareList);
						tv.setTextColor(Color.parseColor("#555555"));
						tv.setText(formatHTMLPrice());
					}

				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Holds the shown tracking notice so the button listener inside that dialog can dismiss it.
	 */
	Dialog dialogXiaoMi;
	View.OnClickListener clickBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();

		}
	};

	/**
	 * Opens street view at the tapped stop's coordinates; with no tapped stop the exception is
	 * caught and nothing happens.
	 */
	OnClickListener clickStopStreetView = new OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent(mContext,
						NearbyStreetViewActivity.class);
				String stname = mClickedStopInfo.name;
				intent.putExtra("lagitude", mClickedStopInfo.lat);
				intent.putExtra("logitude", mClickedStopInfo.log);
				intent.putExtra("Title", Translation.translation(mLanguage,
						stname, mClickedStopInfo.nameEng));
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * The map screen receives names and coordinates as arrays, so the single stop is wrapped in
	 * one-element arrays; the three boolean extras are flags read by that screen.
	 */
	OnClickListener clickStopMap = new OnClickListener() {
		public void onClick(View v) {
			try {
				String[] name = new String[1];
				double[] lat = new double[1];
				double[] log = new double[1];
				name[0] = Translation.translation(mLanguage,
						mClickedStopInfo.name, mClickedStopInfo.nameEng);
				lat[0] = mClickedStopInfo.lat;
				log[0] = mClickedStopInfo.log;

				Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
				intent.putExtra(
						"Title",
						name[0]
								+ " "
								+ Translation.translation(mLanguage, "火車站位置",
										"Train Station Location"));
				intent.putExtra("StopName", name);
				intent.putExtra("Lagitude", lat);
				intent.putExtra("Logitude", log);
				intent.putExtra("KeepSnippet", true);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("LocationIcon", true);
				mContext.startActivity(intent);
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * The title gets "火車站" for "TRA" or "高鐵站" otherwise when mLanguage is "Zh_tw", and " Station"
	 * for any other language; the query is the first entry of NearbyTypes.AllTypeName.
	 */
	OnClickListener clickNearShop = new OnClickListener() {
		public void onClick(View v) {
			try {
				TrainStationInfo station = mClickedStopInfo;
				Intent intent = new Intent(mContext, NearbyActivity.class);
				intent.putExtra("lagitude", station.lat);
				intent.putExtra("logitude", station.log);
				String stationName = Translation.translation(mLanguage,
						station.name, station.nameEng);
				String title = stationName;
				if (mLanguage.equals("Zh_tw")) {
					if (mTrailType.equals("TRA")) {
						title = stationName + "火車站";
					} else
						title = stationName + "高鐵站";
				} else {
					title = stationName + " Station";
				}
				intent.putExtra("Title", title);
				intent.putExtra("query", NearbyTypes.AllTypeName[0]);
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * dialogTrainStop is assigned only when clickTrainStop shows the dialog, which is where this
	 * listener is reachable.
	 */
	OnClickListener clickRouteStopBack = new OnClickListener() {
		public void onClick(View v) {
			dialogTrainStop.dismiss();
		}
	};

	/**
	 * Passes the station's name field, never nameEng, with its coordinates to
	 * TrainActivity.showTransferRoute.
	 */
	OnClickListener clickTrainStopBusTransferRoute = new OnClickListener() {
		public void onClick(View v) {
			try {
				TrainStationInfo trainStationInfo = mClickedStopInfo;
				if (trainStationInfo != null) {
					TrainActivity.showTransferRoute(mContext, mLanguage,
							trainStationInfo.name, trainStationInfo.lat,
							trainStationInfo.log);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Uses the language-chosen station name and the stop's coordinates; with no tapped stop it
	 * does nothing.
	 */
	OnClickListener clickTrainStationBike = new OnClickListener() {
		public void onClick(View v) {
			TrainStationInfo trainStationInfo = mClickedStopInfo;
			if (trainStationInfo != null) {
				String stname = Translation.translation(mLanguage,
						trainStationInfo.name, trainStationInfo.nameEng);
				ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, stname,
						trainStationInfo.lat, trainStationInfo.log);
			}
		}
	};

	/**
	 * Same pattern as the bike listener, calling the luggage lookup instead.
	 */
	OnClickListener clickTrainStationLuggage = new OnClickListener() {
		public void onClick(View v) {
			TrainStationInfo trainStationInfo = mClickedStopInfo;
			if (trainStationInfo != null) {
				String stname = Translation.translation(mLanguage,
						trainStationInfo.name, trainStationInfo.nameEng);
				ShowDetailInfo.showNearbyLuggageInfo(mContext, mLanguage,
						stname, trainStationInfo.lat, trainStationInfo.log);
			}
		}
	};

	// open the station timetable of the clicked stop
	OnClickListener clickTrainStationSchedule = new OnClickListener() {
		// Sends this activity's own lat and log extras rather than the stop's, with
		// DedicateStation set to the tapped station name and DedicateDate to the selected date.
		public void onClick(View v) {
			Intent intent = new Intent(mContext, TrainActivity.class);
			intent.putExtra("TRAILTYPE", mTrailType);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("DedicateStation", Translation.translation(
					mLanguage, mClickedStopInfo.name, mClickedStopInfo.nameEng));
			intent.putExtra("DedicateDate", selectedDate);
			startActivity(intent);
		}
	};

	/**
	 * Inflates the station dialog layout once, taking the English variant when the language
	 * contains "en" in any case, and returns the cached view on later calls. If inflation throws,
	 * the flag stays false and null is returned, and clickTrainStop's findViewById then fails
	 * inside its own try block.
	 */
	public View initializeGoogleMap() {
		try {
			if (bMapInitialized) {
				return dialogViewTrainStop;
			}
			LayoutInflater inflater = getLayoutInflater();
			if (mLanguage.toLowerCase().contains("en")) {
				dialogViewTrainStop = inflater.inflate(
						R.layout.adaptor_trainstopmenuen, null);
			} else {
				dialogViewTrainStop = inflater.inflate(
						R.layout.adaptor_trainstopmenu, null);
			}
			bMapInitialized = true;
		} catch (Exception ex) {

		}

		return dialogViewTrainStop;
	}

	/**
	 * Records the stop, reuses the cached dialog view, wires each button to a listener that reads
	 * mClickedStopInfo, updates the map, then shows the dialog at full width. Optional sections
	 * have their own try blocks, so a failure there still lets the dialog appear.
	 */
	public void clickTrainStop(TrainStationInfo stop) {
		try {
			mClickedStopInfo = stop;
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(
					mActivity);

			View v = initializeGoogleMap();
			if (v != null) {
				// A view can have only one parent, and the cached view is still attached to the
				// previous dialog's container; it is detached first because adding it again would
				// throw.
				ViewGroup parent = (ViewGroup) v.getParent();
				if (parent != null) {
					parent.removeView(v);
				}
			}
			builderSingle.setView(v);

			// bus transfer route
			Button btnTransfer = (Button) v
					.findViewById(R.id.btnAdaptorTrainTransferRoute);
			btnTransfer.setOnClickListener(clickTrainStopBusTransferRoute);
			// The transfer button shows only when the first configured city id is "any" or "twn".
			if (Config.cityId != null && Config.cityId.size() > 0
					&& (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn"))) {
				btnTransfer.setVisibility(View.VISIBLE);
			} else {
				btnTransfer.setVisibility(View.GONE);
			}
			// show nearby information
			Button btn = (Button) v
					.findViewById(R.id.btnAdaptorTrainStopNearShop);
			btn.setOnClickListener(clickNearShop);

			// show facility button
			btn = (Button) v.findViewById(R.id.btnAdaptorTrainFacility);
			// The facility button appears only when the stop has at least one facility entry.
			if (mClickedStopInfo.facility != null
					&& mClickedStopInfo.facility.size() > 0) {
				btn.setOnClickListener(clickStopFacility);
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}

			// show timetable
			btn = (Button) v.findViewById(R.id.btnAdaptorTrainStopSchedule);
			btn.setOnClickListener(clickTrainStationSchedule);

			// show big map
			TextView tv = (TextView) v.findViewById(R.id.tvBtnTrainStopFullMap);
			tv.setOnClickListener(clickStopMap);

			try {
				// show nearby bike information
				btn = (Button) v.findViewById(R.id.btnAdaptorTrainBikeInfo);
				if (btn != null) {
					btn.setOnClickListener(clickTrainStationBike);

					// Bike and luggage buttons are hidden unless the first configured city is in
					// NearbyActivity's lists. A null or empty Config.cityId throws here and skips
					// the rest of this block, including the direction and transfer labels.
					if (NearbyActivity.supportedBikeCity.contains(Config.cityId
							.get(0))) {
						// set bike keyword according to current city
						String bikeKeyword = mContext.getResources().getString(
								R.string.bikekeyword);
						String bikeWord = Translation.translation(mLanguage,
								"腳踏車", "Bike");
						// A non-empty bikekeyword string resource replaces the default bike word
						// in the label.
						if (bikeKeyword != null && !bikeKeyword.isEmpty()) {
							bikeWord = bikeKeyword;
						}
						btn.setText(Translation.translation(mLanguage, "附近的"
								+ bikeWord + "租借站即時資訊", "Nearby " + bikeWord
								+ " Station"));
					} else {
						btn.setVisibility(View.GONE);
					}
				}
				// show luggage information
				btn = (Button) v.findViewById(R.id.btnAdaptorTrainLuggageInfo);
				if (btn != null) {
					btn.setOnClickListener(clickTrainStationLuggage);

					if (!NearbyActivity.supportedLuggageCity.contains(Config.cityId
							.get(0))) {
						btn.setVisibility(View.GONE);
					}
				}
				tv = (TextView) v.findViewById(R.id.tvBtnTrainStopDirection);
				tv.setOnClickListener(clickDirectionPlan);

				String hname;
				btn = (Button) v.findViewById(R.id.btnAdaptorTrainTransfer);

				// The label names the other rail type: the high-speed text when viewing "tra", the
				// TRA text otherwise.
				if (mTrailType.toLowerCase().equals("tra")) {
					hname = Translation.translation(mLanguage, "高鐵", "THSR");
				} else {
					hname = Translation.translation(mLanguage, "台鐵", "TRA");
				}
				btn.setOnClickListener(clickTrainTransfer);
				// check nearest metro distance
				JSONObject metroCodeTable = new JSONObject();
				// getMRTNearestStation writes into metroCodeTable for this stop and
				// ShowDetailInfo.NearestMRTDistance; any of the keys "tmr", "tam" or "kmr" adds
				// the metro wording to the label.
				EstimateTimeProvider
						.getMRTNearestStation(mClickedStopInfo.lat,
								mClickedStopInfo.log, metroCodeTable,
								ShowDetailInfo.NearestMRTDistance);
				if (metroCodeTable.has("tmr") || metroCodeTable.has("tam")
						|| metroCodeTable.has("kmr")) {
					btn.setText(Translation.translation(mLanguage, "本站轉乘" + hname
							+ "/捷運規劃", "Direction to Nearest " + hname
							+ "/MRT Station"));
				} else {
					btn.setText(Translation.translation(mLanguage, "本站轉乘" + hname
							+ "規劃", "Direction to Nearest " + hname + " Station"));
				}
			} catch (Exception ex) {
			}

			try {
				tv = (TextView) v.findViewById(R.id.tvBtnTrainStopStreetView);
				tv.setOnClickListener(clickStopStreetView);

				// The first tap requests the map asynchronously and onMapReady draws the marker;
				// later taps redraw at once on the stored map.
				if (mMap == null) {
					// prepare google map
					SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.trainstopmap);
					map.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
			} catch (Exception ex) {
			}

			View view = mActivity.getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.layoutCustomDialogTitle);
			String high_speed = "#55aabb";
			layout.setBackgroundColor(Color.parseColor(high_speed));
			TextView textview = (TextView) view
					.findViewById(R.id.tvCustomTitle);
			textview.setText(Translation.translation(mLanguage,
					stop.name, stop.nameEng));

			builderSingle.setCustomTitle(view);
			// show() returns the dialog, kept so clickRouteStopBack can dismiss it; its width is
			// then forced to match the parent.
			dialogTrainStop = builderSingle.show();
			dialogTrainStop.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} catch (Exception ex) {

		}
	}

	/**
	 * Stores the map for later taps, turns off indoor maps, and draws the marker for whichever
	 * stop is current when the callback arrives.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		try {
			mMap = map;
			map.setIndoorEnabled(false);
			showMapMarkerInfo(map);
		} catch (Exception ex) {

		}
	}

	/**
	 * Draws the current stop's marker and centres the camera on it at zoom 15; returns early when
	 * there is no map or no tapped stop.
	 */
	public void showMapMarkerInfo(GoogleMap map) {
		if (map == null)
			return;

		try {
			if (mClickedStopInfo == null)
				return;
			TrainStationInfo busStopInfo = mClickedStopInfo;
			showMarkerInfo(map, busStopInfo);

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					busStopInfo.lat, busStopInfo.log), 15));
		} catch (Exception ex) {

		}
	}

	/**
	 * Clears the map first so only one marker remains; the icon is a bitmap generated with the
	 * station name as its text, and the same name is the snippet.
	 */
	public void showMarkerInfo(GoogleMap map, TrainStationInfo stopInfo) {
		try {
			map.clear();
			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(stopInfo.lat, stopInfo.log));
			String name = Translation.translation(mLanguage, stopInfo.name,
					stopInfo.nameEng);
			marker.snippet(name);

			IconGenerator mIconGenerator = new IconGenerator(mContext);
			mIconGenerator.setImageType(R.drawable.markerhere48);
			mIconGenerator.setBackground(null);
			mIconGenerator.setTextColor(Color.parseColor("#0000aa"));
			mIconGenerator.setTextSize(10);
			mIconGenerator.setContentPadding(2, 0, 2, 0);
			marker.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator
					.makeIcon(name)));

			map.addMarker(marker);
		} catch (Exception ex) {

		}
	}

	/**
	 * The banner is hidden unless the showads string resource equals "1" and Config.SHOWADS is
	 * true; otherwise it loads the request from Config.getAdquest(). Exceptions are printed rather
	 * than swallowed.
	 */
	public void showADS() {
		try {
			if (!mContext.getResources().getString(R.string.showads).equals("1")
					|| !Config.SHOWADS) {
				((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
			} else {				
				AdView adView = ((AdView) findViewById(R.id.adView));
				adView.loadAd(Config.getAdquest());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Delegates to TrainActivity.translation with mLanguage and returns "" if that call throws.
	 */
	public String translation(String content) {
		String ret = "";

		try {
			ret = TrainActivity.translation(mLanguage, content);
		} catch (Exception ex) {

		}
		return ret;
	}

	OnClickListener clickStopFacility = new OnClickListener() {
		public void onClick(View v) {
			showFacility(mClickedStopInfo);
		}
	};

	/**
	 * Lists facility names in the order of stop.facility, so clickFacilityItem can index that list
	 * by tapped position. A null facility list throws, is caught, and no dialog appears.
	 */
	public void showFacility(TrainStationInfo stop) {
		try {
			final TrainStationInfo theStop = stop;
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(
					mContext);
			ArrayList<String> stopNames = new ArrayList<String>();
			for (int i = 0; i < theStop.facility.size(); i++) {
				Facility fac = (Facility) theStop.facility.get(i);
				stopNames.add(fac.name);
			}

			final AdaptorStopScheduleChoiceOne arrayAdapter = new AdaptorStopScheduleChoiceOne(
					mActivity, mContext, stopNames, mLanguage);

			View dialogLayout = mActivity.getLayoutInflater().inflate(
					R.layout.activity_stopschedulearrivaltimelist, null);
			builderSingle.setView(dialogLayout);
			ListView listView = (ListView) dialogLayout
					.findViewById(R.id.lvStopScheduleArrivalTimeList);
			listView.setAdapter(arrayAdapter);
			listView.setOnItemClickListener(clickFacilityItem);

			// change title bar background color
			View view = mActivity.getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.layoutCustomDialogTitle);
			layout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView textview = (TextView) view
					.findViewById(R.id.tvCustomTitle);
			textview.setText(Translation.translation(
					mLanguage, theStop.name + " 車站設施",
					theStop.nameEng + " Station Facility"));
			builderSingle.setCustomTitle(view);
			builderSingle.show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens TrainMapActivity with the facility URL; here "fromstation" carries a
	 * "station-facility" label rather than a station name as in startOrderTicket.
	 */
	OnItemClickListener clickFacilityItem = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				final TrainStationInfo busstop = mClickedStopInfo;
				Facility facility = (Facility) busstop.facility.get(position);
				String url = facility.url;
				// show web page via tram family
				Intent intent = new Intent(mContext, TrainMapActivity.class);
				intent.putExtra("TRAILtype", mTrailType);
				intent.putExtra("Language", mLanguage);
				intent.putExtra("facility", url);
				String stopinfo = Translation.translation(
						mLanguage, busstop.name, busstop.nameEng)
						+ "-" + facility.name;
				intent.putExtra("fromstation", stopinfo);
				mContext.startActivity(intent);
			} catch (Exception ex) {

			}
		}
	};

	// call direction plan
	OnClickListener clickDirectionPlan = new OnClickListener() {
		// Builds the stop label with "火車站" for "tra" or "高鐵站" otherwise, or " Station" in English,
		// shows a long toast asking for a destination, then passes the stop's coordinates, the
		// label and the flags true and false to ShowDetailInfo.
		public void onClick(View v) {
			try {

				String stopinfo = Translation.translation(mLanguage,
						mClickedStopInfo.name, mClickedStopInfo.nameEng);
				String stopname = mTrailType.toLowerCase().equals("tra") ? Translation
						.translation(mLanguage, stopinfo + "火車站",
								stopinfo + " Station")
						: Translation.translation(mLanguage, stopinfo + "高鐵站",
								stopinfo + " Station");
				ToastCompat.makeText(
						mContext,
						Translation.translation(mLanguage, "請設定從此站出發的目的地",
								"Please setup destination."), Toast.LENGTH_LONG)
						.show();

				ShowDetailInfo
						.showDirectionPlanFromCurrentLocationWithFlag(
								mContext, mLanguage, mClickedStopInfo.lat,
								mClickedStopInfo.log, stopname, true, false);
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * Passes the lower-cased trail type and a fixed 1 with the tapped stop's coordinates and name
	 * field.
	 */
	OnClickListener clickTrainTransfer = new OnClickListener() {
		public void onClick(View v) {
			// show menu
			new ShowDetailInfo().showTrainTransferMenu(mLanguage, mActivity,
					mContext, mClickedStopInfo.lat, mClickedStopInfo.log,
					mClickedStopInfo.name, mTrailType.toLowerCase(),
					1);
		}
	};

	/**
	 * Shows a non-cancelable notice until the user once ticks the checkbox; after that a stored
	 * value exists and only a short toast appears. The checkbox rides on the button's tag so the
	 * listener can read it. An instruction page loads in the WebView when Config has a picture
	 * entry for "tracktra" ("TRA") or "trackhsr" (others) and a path resolves.
	 */
	public void showTrainTrackingServiceAlertMessage(String xiaomiTextWords,
			String xiaomiTextWordsEn) {
		try {
			String lastLanguage = RecentTrainTrackingServiceAlert
					.readRecentLanguage();
			if (lastLanguage == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				LayoutInflater inflater = mActivity.getLayoutInflater();
				builder.setCancelable(false);// 按返回鍵不返回程式
				builder.create();
				View dialogLayout = inflater.inflate(
						R.layout.adaptor_confirmdialog, null);
				builder.setView(dialogLayout);
				TextView tv = (TextView) dialogLayout
						.findViewById(R.id.tvAdaptorConfirmText);
				tv.setText(Html.fromHtml(Translation.translation(mLanguage,
						xiaomiTextWords, xiaomiTextWordsEn)));
				CheckBox cb = (CheckBox) dialogLayout
						.findViewById(R.id.cbAdaptorConfigm);
				cb.setText(Translation.translation(mLanguage, "下次不再顯示",
						"Never show again"));
				Button btn = (Button) dialogLayout
						.findViewById(R.id.btnAdaptorConfirm);
				btn.setText(Translation.translation(mLanguage, "我瞭解了",
						"I understand that"));
				btn.setTag(cb);
				try {
					String trackPicJson = null;
					if (Config.notificationHintPicture != null) {
						if (mTrailType.equals("TRA")) {
							trackPicJson = Config
									.getNotificationHintPicture("tracktra");
						} else {
							trackPicJson = Config
									.getNotificationHintPicture("trackhsr");
						}
						String htmlPath = EstimateTimeProvider
								.getNotificationHintPicPath(trackPicJson,
										mLanguage);
						if (htmlPath != null) {
							// show train tracking instruction
							LinearLayout llWebView = (LinearLayout) dialogLayout
									.findViewById(R.id.llConfirmDialogWebView);
							llWebView.setVisibility(View.VISIBLE);
							WebView wv = (WebView) dialogLayout
									.findViewById(R.id.wvConfirmDialog);
							ShowDetailInfo.showWebView(wv, htmlPath);
						}
					}
				} catch (Exception ex) {
				}

				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btn = (Button) v;
						CheckBox cb = (CheckBox) btn.getTag();
						// Only a null stored value is tested, so writing "1" suppresses the notice
						// on every later call.
						if (cb.isChecked()) {
							// do not show this notice again
							RecentTrainTrackingServiceAlert.writeRecentLanguage("1");
						}
						dialogXiaoMi.dismiss();
					}
				});
				View v = mActivity.getLayoutInflater().inflate(
						R.layout.custom_dialog_title_main, null);
				TextView tv1 = (TextView) v
						.findViewById(R.id.tvCustomDialogTitleMain);
				tv1.setText(Translation.translation(mLanguage, "注意", "Notice"));
				builder.setCustomTitle(v);
				dialogXiaoMi = builder.show();
			} else {
				ToastCompat.makeText(
						mContext,
						Translation.translation(mLanguage, "加入列車追蹤狀態列",
								"Add train tracking to notification toolbar"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Registers the train with CarTracking under the tracking type plus train number, storing the
	 * adapter's station sequence, "@@@", then number and class; it then starts the notification
	 * service and shows the notice. "thsr" in any case maps to "hsr", other types keep mTrailType
	 * as given, e.g. "TRA" with train "123" gives key "TRA123". A null adapter throws first, so
	 * nothing is registered.
	 */
	public void trainTracking() {
		try {
			String stationID = adapter.getStationSeq();
			String trainNo = mTrainNo;
			String id = stationID + "@@@" + mTrainNo + " " + mTrainClassName;
			String trackingType = "tra";
			if (mTrailType.toLowerCase().equals("thsr")) {
				trackingType = "hsr";
			} else {
				trackingType = mTrailType;
			}
			CarTracking.add(trackingType + trainNo, id);
			CarTrackingNotification.startService(mContext);
			if (mTrailType.toLowerCase().equals("tra")) {
				String xiaomiTextWords = "列車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該列車來檢視<font color=\"#ff0000\">列車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。\n"
						+ "注意:不需此功能時,點選全部取消來關閉本項背景服務";
				String xiaomiTextWordsEn = "Train tracking information are shown on notification tool bar. Train position is dynamically updated even if APP is closed.\n"
						+ "Note: Using this function will dynamically detect bus status in background, please turn off this function when you don't need this background service.";
				showTrainTrackingServiceAlertMessage(xiaomiTextWords,
						xiaomiTextWordsEn);
			} else {
				String xiaomiTextWords = "列車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該列車來檢視<font color=\"#ff0000\">各停靠站時刻表</font>。\n"
						+ "注意:不需此功能時,點選全部取消來關閉本項背景服務";
				String xiaomiTextWordsEn = "HSR schedule information is shown on notification tool bar. \n"
						+ "Note: When you don't need this background service, please click cancel button to delete.";
				showTrainTrackingServiceAlertMessage(xiaomiTextWords,
						xiaomiTextWordsEn);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Opens the calendar insert screen with a title, the ride's endpoint stations, times and the
	 * timetable text. The ride runs from the adapter's startStationIndex to endStationIndex. If
	 * either time fails to parse, the event still opens, without begin and end times.
	 */
	public void doAddToGoogleCalendar() {
		try {
			// Each tab is doubled for the description only; mTrainSchedule itself is unchanged.
			String scheduleStr = mTrainSchedule.replace("\t", "\t\t");
			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");

			// 事件內容
			String title = mTrailType.toLowerCase().equals("tra") ? Translation
					.translation(mLanguage, "台鐵", "TRA ") : (Translation
					.translation(mLanguage, "高鐵", "THSR "));
			// The title joins Chinese and English variant pairs around the train number and class
			// name, so each language gets its own word order.
			title += Translation.translation(mLanguage, "", "Train no. ")
					+ mTrainNo
					+ Translation.translation(mLanguage, "車次", "")
					+ mTrainClassName
					+ Translation.translation(mLanguage, "時刻表", " Schedule");
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation from_station = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) adapter
					.getItem(adapter.startStationIndex);
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation to_station = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) adapter
					.getItem(adapter.endStationIndex);

			Intent cal_intent = new Intent(Intent.ACTION_INSERT,
					CalendarContract.Events.CONTENT_URI);

			// 事件起始時間
			String datetime_S = selectedDate + " " + from_station.departureTime;
			String datetime_E = selectedDate + " " + to_station.arrivalTime;
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Date startDate = dateFormat.parse(datetime_S);
				Date endDate = dateFormat.parse(datetime_E);
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				cal_intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
						c.getTimeInMillis());
				c.setTime(endDate);
				cal_intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
						c.getTimeInMillis());
			} catch (Exception ex2) {
			}
			cal_intent.putExtra(CalendarContract.Events.TITLE, title);

			// 事件地點
			String loc = from_station.station;
			// "車站" is appended to each end name unless already present, and the two are joined
			// with "-".
			if (!loc.contains("車站")) {
				loc += "車站";
			}
			String loc2 = to_station.station;
			if (!loc2.contains("車站")) {
				loc2 += "車站";
			}
			loc += "-" + loc2;
			cal_intent.putExtra(CalendarContract.Events.EVENT_LOCATION, loc);

			// 事件描述
			String source = Translation.translation(mLanguage, "事件來源",
					"Event Source") + ":" + Config.aName;
			String description = source + "\n" + scheduleStr;
			cal_intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

			// open the calendar app to insert the event
			startActivity(cal_intent);
		} catch (Exception ex) {
		}
	}
}
