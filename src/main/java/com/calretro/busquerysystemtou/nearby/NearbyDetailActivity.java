/*
 * Shows one place in detail. The text first comes from the intent's NearbyInfo via getBasicInfo;
 * then LoadDetailTask fetches a Places details record (only for ids that look like Google ids) and
 * a photo, and swaps in the text and image when they arrive. Separately, the map callback hands
 * the map to ShowWalkPathOnMap with both endpoints. The street view button passes the place's
 * coordinates to NearbyStreetViewActivity, and the route button passes the start and place
 * coordinates to ShowDetailInfo.showLocationRoute.
 */
package com.calretro.busquerysystemtou.nearby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/**
 * 一個附近地點的詳細資料: 照片、地址、電話、評分、營業時間 (Google 的地點向 Places details 查),
 * 街景與路線規劃的按鈕, 以及從目前位置到地點的步行路線地圖 (ShowWalkPathOnMap).
 * Extras: lagitude, logitude, placelagitude, placelogitude, speechinput (placeId), Title (地點名稱),
 * address (NearbyInfo), querytype, query (出發地名稱), Language.
 */
public class NearbyDetailActivity extends FragmentActivity implements OnMapReadyCallback {
	public Context mContext;
	public String mLanguage, mTitle, mPlaceId, mQueryType, mQuery;
	/**
	 * lag/log are the user's starting point and placeLag/placeLog the place; each defaults to 0
	 * when its extra is absent.
	 */
	public double lag, log, placeLag, placeLog;
	/**
	 * May be null; every use in this class checks for that.
	 */
	public NearbyInfo mNearbyInfo;
	TextView tvInfo;
	ImageView ivPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_detail);
		ActivityUtil.setActionBar(this);
		mContext = this;

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		placeLag = intent.getDoubleExtra("placelagitude", 0);
		placeLog = intent.getDoubleExtra("placelogitude", 0);
		mPlaceId = intent.getStringExtra("speechinput");
		mTitle = intent.getStringExtra("Title");
		mNearbyInfo = (NearbyInfo) intent.getSerializableExtra("address");
		mQueryType = intent.getStringExtra("querytype");
		mQuery = intent.getStringExtra("query");
		if (mTitle == null) {
			mTitle = "";
		}
		if (mPlaceId == null) {
			// An empty id makes isGooglePlace false, so no details request is made.
			mPlaceId = "";
		}
		getActionBar().setTitle(mTitle);

		ActivityUtil.showADS(this);

		tvInfo = (TextView) findViewById(R.id.tvNearbyDetailInfo);
		ivPhoto = (ImageView) findViewById(R.id.ivNearbyDetailPhoto);
		// Shown at once so the screen has content before the network results, which may never
		// come.
		tvInfo.setText(getBasicInfo());

		Button btnStreetView = (Button) findViewById(R.id.btnNearbyDetailStreetView);
		btnStreetView.setText(Translation.translation(mLanguage, "街景", "Street View"));
		btnStreetView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent streetView = new Intent(mContext, NearbyStreetViewActivity.class);
				streetView.putExtra("lagitude", placeLag);
				streetView.putExtra("logitude", placeLog);
				streetView.putExtra("Title", mTitle);
				streetView.putExtra("Language", mLanguage);
				startActivity(streetView);
			}
		});
		Button btnRoute = (Button) findViewById(R.id.btnNearbyDetailRoute);
		btnRoute.setText(Translation.translation(mLanguage, "路線規劃", "Route Plan"));
		btnRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowDetailInfo.showLocationRoute(mContext, mLanguage, mTitle, lag, log, placeLag, placeLog);
			}
		});

		// Runs alongside the map setup below; neither waits for the other.
		new LoadDetailTask().execute();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapnearbydetail);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		ShowWalkPathOnMap walkPath = new ShowWalkPathOnMap();
		// tvExtraMsg is handed to the walk-path code to write into.
		walkPath.processWalkPathOnMap(googleMap, mContext, this, mQuery, mTitle, lag, log, placeLag, placeLog, mLanguage, mQueryType,
				(TextView) findViewById(R.id.tvExtraMsg));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	// 查詢結果已有的資料: 名稱、說明 (地址等)、評分與距離
	String getBasicInfo() {
		StringBuilder sb = new StringBuilder(mTitle);
		if (mNearbyInfo != null) {
			if (mNearbyInfo.vicinity != null && !mNearbyInfo.vicinity.isEmpty()) {
				sb.append("\n").append(mNearbyInfo.vicinity);
			}
			// A rating of 0 or below counts as no rating and is left out.
			if (mNearbyInfo.rating > 0) {
				sb.append("\n").append(Translation.translation(mLanguage, "評分: ", "Rating: ")).append(mNearbyInfo.rating);
			}
		}
		// The distance line is always appended, measured from the starting point to the place.
		sb.append("\n").append(Translation.translation(mLanguage, "距離: ", "Distance: "))
				.append(ShowDetailInfo.resolveDisplayUnit(mLanguage, GPSDistance.GetDistance(lag, log, placeLag, placeLog)));
		return sb.toString();
	}

	// 本地資料的 placeId 為 "種類:代碼", Google 的地點代碼沒有冒號
	boolean isGooglePlace() {
		// For example, an id such as "tra:1001" is local data and gets no details request.
		return !mPlaceId.isEmpty() && !mPlaceId.contains(":");
	}

	private class LoadDetailTask extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			// Either value may stay null; onPostExecute then keeps the current text or leaves the
			// photo view as it is.
			String detail = null;
			Bitmap photo = null;
			try {
				if (isGooglePlace()) {
					JSONObject result = new NearbyAPI(mLanguage).queryPlaceDetail(mPlaceId);
					if (result != null) {
						detail = formatDetail(result);
					}
				}
				// The photo is fetched even for local places, as long as the NearbyInfo carries a
				// photo reference.
				if (mNearbyInfo != null && mNearbyInfo.photoReference != null && !mNearbyInfo.photoReference.isEmpty()) {
					InputStream in = new URL(NearbyAPI.getPhotoUrl(mNearbyInfo.photoReference, 640)).openStream();
					photo = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception e) {
				// A failed photo download still returns any detail text already built, because
				// detail is assigned before the download starts.
				e.printStackTrace();
			}
			return new Object[] { detail, photo };
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// result always has two slots, one per fetch, and each is applied only when present.
			if (result[0] != null) {
				tvInfo.setText((String) result[0]);
			}
			if (result[1] != null) {
				ivPhoto.setImageBitmap((Bitmap) result[1]);
				// The photo view is made visible only once a bitmap exists; otherwise it keeps its
				// layout visibility.
				ivPhoto.setVisibility(View.VISIBLE);
			}
		}
	}

	String formatDetail(JSONObject result) {
		// org.json's optString returns an empty string for a missing key, which the isEmpty checks
		// below rely on; a missing name falls back to the title.
		StringBuilder sb = new StringBuilder(result.optString("name", mTitle));
		if (!result.optString("formatted_address").isEmpty()) {
			sb.append("\n").append(result.optString("formatted_address"));
		}
		if (!result.optString("formatted_phone_number").isEmpty()) {
			sb.append("\n").append(Translation.translation(mLanguage, "電話: ", "Phone: ")).append(result.optString("formatted_phone_number"));
		}
		// A missing rating reads as 0 and is skipped, the same rule as in getBasicInfo.
		if (result.optDouble("rating", 0) > 0) {
			sb.append("\n").append(Translation.translation(mLanguage, "評分: ", "Rating: ")).append(result.optDouble("rating", 0));
		}
		JSONObject openingHours = result.optJSONObject("opening_hours");
		if (openingHours != null) {
			// optBoolean defaults to false, so opening_hours without open_now reads as closed now.
			sb.append("\n").append(openingHours.optBoolean("open_now") ? Translation.translation(mLanguage, "營業中", "Open now")
					: Translation.translation(mLanguage, "休息中", "Closed now"));
			JSONArray weekdayText = openingHours.optJSONArray("weekday_text");
			// Adds one indented line per weekday_text entry; a missing array adds nothing.
			for (int i = 0; weekdayText != null && i < weekdayText.length(); i++) {
				sb.append("\n  ").append(weekdayText.optString(i));
			}
		}
		if (!result.optString("website").isEmpty()) {
			sb.append("\n").append(result.optString("website"));
		}
		// Repeats getBasicInfo's distance line so the detailed text can fully replace the basic
		// one.
		sb.append("\n").append(Translation.translation(mLanguage, "距離: ", "Distance: "))
				.append(ShowDetailInfo.resolveDisplayUnit(mLanguage, GPSDistance.GetDistance(lag, log, placeLag, placeLog)));
		return sb.toString();
	}
}
