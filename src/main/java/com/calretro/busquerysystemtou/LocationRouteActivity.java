/*
 * Plans a public-transport trip from a start point to a destination and lists the routes found.
 * onCreate fixes the start (extras, else the current GPS position) and either searches at once,
 * for given destination coordinates or spoken text, or waits for typed text. Each search runs a
 * ProcessDirectionTask: findDestination turns text into mPlaceLat/mPlaceLog, QueryDirection
 * fetches transit routes, and AdaptorDirection lists them, with a tap opening the chosen route on
 * a map. The static Google Map App helpers at the end are separate entry points.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorDirection;
import com.calretro.busquerysystemtou.adaptor.AdaptorDirection.DirectionItemInfo;
import com.calretro.busquerysystemtou.gps.GPSTracker;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//A點到B點的大眾運輸路線規劃 (Google Directions transit)
public class LocationRouteActivity extends Activity {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	String mAddress;
	String mSpeechInput;
	/**
	 * Passed on to QueryDirection to ask for alternative routes.
	 */
	boolean bAlternative;
	// 起點, 以及終點 (未指定時為 null, 由使用者輸入)
	double mLat, mLog;
	/**
	 * Boxed so null can mean no destination yet; findDestination fills them and the task uses them
	 * as the end point.
	 */
	Double mPlaceLat, mPlaceLog;
	boolean bHasContent = false;
	/**
	 * Set in the background by findDestination when a lookup throws, and read in onPostExecute to
	 * pick the failure message.
	 */
	boolean bLookupFailed = false;

	ListView lv;
	TextView tvMsg;
	EditText edDestination;
	ProgressDialog barProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locationroute);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		mLat = intent.getDoubleExtra("lagitude", 0);
		mLog = intent.getDoubleExtra("logitude", 0);
		mAddress = intent.getStringExtra("address");
		// Both extras are needed; one alone leaves the destination unset.
		if (intent.hasExtra("placelagitude") && intent.hasExtra("placelogitude")) {
			mPlaceLat = intent.getDoubleExtra("placelagitude", 0);
			mPlaceLog = intent.getDoubleExtra("placelogitude", 0);
			// 0,0 表示沒有終點
			if (mPlaceLat == 0.0 && mPlaceLog == 0.0) {
				mPlaceLat = null;
				mPlaceLog = null;
			}
		}
		mSpeechInput = intent.getStringExtra("speechinput");
		bAlternative = intent.getBooleanExtra("ALTERNATIVE", false);
		getActionBar().setTitle(Translation.translation(mLanguage, "路線規劃", "Route Plan"));

		// 沒有起點時用目前位置
		if (mLat == 0.0 && mLog == 0.0) {
			// If no location is available, the start stays at 0,0.
			GPSTracker gps = new GPSTracker(mContext, null);
			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			if (gps.canGetLocation()) {
				mLat = gps.getLatitude();
				mLog = gps.getLongitude();
			}
			gps.stopUsingGPS();
		}

		TextView tvFrom = (TextView) findViewById(R.id.tvLocationRouteFrom);
		// An address starting with "USELATLOG" is not shown; the nearest stop name or coordinates
		// are used instead.
		String from = (mAddress != null && !mAddress.isEmpty() && !mAddress.startsWith("USELATLOG")) ? mAddress : placeName(mLat, mLog);
		tvFrom.setText(Translation.translation(mLanguage, "起點: ", "From: ") + from);
		FontFace.setFont(mLanguage, mContext, tvFrom);

		tvMsg = (TextView) findViewById(R.id.tvLocationRouteMsg);
		edDestination = (EditText) findViewById(R.id.edLocationRouteDestination);
		edDestination.setHint(Translation.translation(mLanguage, "輸入目的地 (站名或地址)", "Destination (stop name or address)"));
		Button btnSearch = (Button) findViewById(R.id.btnLocationRouteSearch);
		btnSearch.setText(Translation.translation(mLanguage, "規劃", "Plan"));
		btnSearch.setOnClickListener(clickSearch);

		lv = (ListView) findViewById(R.id.lvLocationRoute);
		lv.setOnItemClickListener(lvclickDirection);

		if (mPlaceLat != null) {
			edDestination.setText(placeName(mPlaceLat, mPlaceLog));
			// A null argument makes the task skip the lookup and use the known end point.
			new ProcessDirectionTask().execute((String) null);
		} else if (mSpeechInput != null && !mSpeechInput.isEmpty()) {
			edDestination.setText(mSpeechInput);
			new ProcessDirectionTask().execute(mSpeechInput);
		} else {
			showMessage(Translation.translation(mLanguage, "請輸入目的地", "Please enter the destination"));
		}
		// Called now so the banner stays hidden until a search has results.
		showADS();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	// 附近站牌的名稱, 沒有時為座標
	String placeName(double lat, double log) {
		try {
			// The first stop is the nearest, since getNearestStopInfo sorts by distance.
			ArrayList<StopInfo> stops = Util.getNearestStopInfo(lat, log, Util.NearestThreshold);
			if (stops.size() > 0)
				return stops.get(0).name() + Translation.translation(mLanguage, "附近", " area");
		} catch (Exception e) {
		}
		// Any lookup error also falls back to coordinates, e.g. 25.0,121.5 gives
		// "25.00000,121.50000".
		return String.format(Locale.US, "%.5f,%.5f", lat, log);
	}

	void showMessage(String msg) {
		if (msg == null) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setVisibility(View.VISIBLE);
			tvMsg.setText(msg);
		}
	}

	View.OnClickListener clickSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String destination = edDestination.getText().toString().trim();
			if (destination.isEmpty()) {
				showMessage(Translation.translation(mLanguage, "請輸入目的地", "Please enter the destination"));
				return;
			}
			new ProcessDirectionTask().execute(destination);
		}
	};

	// 在地圖上顯示選取的路線
	AdapterView.OnItemClickListener lvclickDirection = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DirectionItemInfo info = (DirectionItemInfo) parent.getItemAtPosition(position);
			BasicMapDemoActivity.showDirectionMap(mContext, info.stepLocations, info.polyLine, info.stepTypes, info.stepRoutes, mLanguage);
		}
	};

	public void showADS() {
		AdView adView = (AdView) findViewById(R.id.adView);
		// Unlike ActivityUtil.showADS this also needs bHasContent, and it makes the banner visible
		// again after an empty result hid it.
		if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS && bHasContent) {
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(Config.getAdquest());
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	// 參數: 要查的目的地文字, null 時用已知的終點座標
	private class ProcessDirectionTask extends AsyncTask<String, Void, String> {
		String mDestination;
		String mFrom;

		@Override
		protected void onPreExecute() {
			showMessage(null);
			// Cleared before each search so a failure from an earlier one does not change the
			// message.
			bLookupFailed = false;
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			// Transparent background with the progress_bar layout as the only content, so only the
			// spinner shows.
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(String... values) {
			mDestination = values[0];
			// 問句 "從A到B" (ShowDetailInfo.reformQueryForDirectionMap): A 為起點, 沒有 A 時從目前位置出發
			Matcher fromTo = mDestination == null ? null : Pattern.compile("^從?(.*)到(.+)$").matcher(mDestination);
			if (fromTo != null && fromTo.find()) {
				mDestination = fromTo.group(1);
				if (!mDestination.isEmpty()) {
					// The start is looked up like a destination, and its result copied into
					// mLat/mLog before the real destination overwrites mPlaceLat/mPlaceLog.
					if (!findDestination(mDestination))
						return null;
					mLat = mPlaceLat;
					mLog = mPlaceLog;
					// Remembered so onPostExecute can replace the start label.
					mFrom = mDestination;
				}
				mDestination = fromTo.group(2);
			}
			// A failed lookup returns null, which onPostExecute reports as not found or, when
			// bLookupFailed is set, as a network error.
			if (mDestination != null && !findDestination(mDestination))
				return null;
			QueryDirection qd = new QueryDirection(mLanguage);
			qd.queryDirectionRouteInfo(mLat, mLog, mPlaceLat, mPlaceLog, "transit", bAlternative);
			return qd.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// Errors from dismissing, as when the screen is already gone, are ignored so the
			// result still displays.
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (mFrom != null)
				((TextView) findViewById(R.id.tvLocationRouteFrom)).setText(Translation.translation(mLanguage, "起點: ", "From: ") + mFrom);
			if (result == null) {
				lv.setAdapter(null);
				if (bLookupFailed)
					showMessage(Translation.translation(mLanguage, "查詢失敗, 請檢查網路連線", "Lookup failed, please check the network connection"));
				else
					showMessage(Translation.translation(mLanguage, "找不到目的地: ", "Destination not found: ") + mDestination);
				return;
			}
			AdaptorDirection adaptor = new AdaptorDirection(mContext, mActivity, result, mLanguage);
			lv.setAdapter(adaptor);
			// The ad banner and the hint message both depend on whether the adaptor produced any
			// rows.
			bHasContent = adaptor.getCount() > 0;
			if (!bHasContent) {
				showMessage(Translation.translation(mLanguage, "查無可搭乘的路線, 請換個目的地或改用步行",
						"No route found between these places"));
			} else {
				showMessage(Translation.translation(mLanguage, "點選路線可在地圖上顯示", "Click a route to show it on the map"));
			}
			showADS();
		}
	}

	// 目的地: 先找本城市的站名, 再用地址查座標
	boolean findDestination(String destination) {
		try {
			// Stop names come first and the first match is taken, which matchStopName puts exact
			// name matches before partial ones.
			ArrayList<StopLocation> stops = Util.matchStopName(destination);
			if (stops.size() > 0) {
				mPlaceLat = stops.get(0).lat;
				mPlaceLog = stops.get(0).lon;
				return true;
			}
			// Otherwise the device geocoder is asked for one address in the default locale; an
			// empty reply returns false without marking a failure.
			List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocationName(destination, 1);
			if (addresses != null && addresses.size() > 0) {
				mPlaceLat = addresses.get(0).getLatitude();
				mPlaceLog = addresses.get(0).getLongitude();
				return true;
			}
		} catch (Exception e) {
			// Only an exception counts as a lookup failure; no match at all is reported as
			// destination not found.
			bLookupFailed = true;
		}
		return false;
	}

	// 交給 Google Map App 規劃到 address 的路線 (起點為目前位置)
	public static void showGoogleLocationRouteUseGoogleMapApp(Context context, String address) {
		// The address is URL-encoded so spaces and non-ASCII names survive in the query.
		startGoogleMapApp(context, "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(address)
				+ "&travelmode=transit");
	}

	// depart/dest: 地址或 "緯度,經度"; 空白時由 Google Map App 詢問
	public static void showGoogleLocationRouteUseGoogleMapAppDepartDest(Context context, String depart, String dest) {
		String url = "https://www.google.com/maps/dir/?api=1&travelmode=transit";
		if (depart != null && !depart.isEmpty())
			url += "&origin=" + Uri.encode(depart);
		if (dest != null && !dest.isEmpty())
			url += "&destination=" + Uri.encode(dest);
		startGoogleMapApp(context, url);
	}

	static void startGoogleMapApp(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Restricting the intent to the Maps package keeps other apps from taking the link.
		intent.setPackage("com.google.android.apps.maps");
		// NEW_TASK lets the static helpers start the activity from a context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// 沒有 Google Map App 時用瀏覽器開啟
			intent.setPackage(null);
			context.startActivity(intent);
		}
	}
}
