/*
 * Searches around the map's camera target and puts a marker on each returned place, searching
 * again as the user pans or zooms. The camera-move listener calls searchMapCenter, which decides
 * whether the view moved far enough, records the new radius and center, and starts a
 * MapSearchTask; the task's result goes to showMarkers, and then searchMapCenter runs again.
 * bQuerying keeps at most one task running, and markerInfo links each drawn marker to its place so
 * a tap can show name, distance from the starting point and vicinity.
 */
package com.calretro.busquerysystemtou.nearby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 附近查詢的地圖: 以地圖中心查詢 querytype (NearbyTypes.AllType 的種類, 或關鍵字), 每個地點一個標記;
 * 移動或縮放地圖後以新的中心與可見範圍再查一次. 點標記顯示地點的說明與距離.
 * Extras: lagitude, logitude, Title, Language, ShowOnMap, showInstruction, querytype, address (城市代碼), ALTERNATIVE (種類名稱).
 */
public class MapSearchActivity extends FragmentActivity implements OnMapReadyCallback {
	public Context mContext;
	public String mLanguage, mTitle, mQueryType, mCityId, mAlternative, mInstruction, mShowMap;
	public double lag, log;
	/**
	 * 0 queries by place type, 1 by keyword; it is set once, from whether querytype is one of
	 * NearbyTypes.AllType.
	 */
	public int iType = 0;
	/**
	 * Search radius in meters of the current or last query; it starts at 1000 and is later taken
	 * from the visible map.
	 */
	public double radius = 1000;
	GoogleMap mMap = null;
	TextView tvInstruction;
	/**
	 * Null until the first query, which makes that first search always run.
	 */
	LatLng lastQueryCenter = null;
	/**
	 * True while a MapSearchTask is in flight; camera moves in that time are ignored and caught up
	 * after the task ends.
	 */
	boolean bQuerying = false;
	/**
	 * Cleared together with mMap.clear() in showMarkers, so it only holds markers that are on the
	 * map.
	 */
	HashMap<Marker, NearbyInfo> markerInfo = new HashMap<Marker, NearbyInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_search);
		ActivityUtil.setActionBar(this);
		mContext = this;

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mTitle = intent.getStringExtra("Title");
		mShowMap = intent.getStringExtra("ShowOnMap");
		mInstruction = intent.getStringExtra("showInstruction");
		mQueryType = intent.getStringExtra("querytype");
		mCityId = intent.getStringExtra("address");
		mAlternative = intent.getStringExtra("ALTERNATIVE");
		if (mQueryType == null) {
			mQueryType = "";
		}
		if (mCityId == null) {
			mCityId = "tpe";
		}
		if (mAlternative == null) {
			// Without a display name, the raw query type is used in the title and in the not-found
			// message.
			mAlternative = mQueryType;
		}
		// NearbyTypes 的種類以種類查詢, 其它為關鍵字
		iType = Arrays.asList(NearbyTypes.AllType).contains(mQueryType) ? 0 : 1;

		getActionBar().setTitle((mTitle == null ? "" : mTitle + " ") + mAlternative);

		ActivityUtil.showADS(this);

		tvInstruction = (TextView) findViewById(R.id.tvMapSearchInstruction);
		if (mInstruction == null) {
			mInstruction = Translation.translation(mLanguage, "移動或縮放地圖再點選一個地點", "Scale or move the map and click a place");
		}
		tvInstruction.setText(mInstruction);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapsearch);
		mapFragment.getMapAsync(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				NearbyInfo info = markerInfo.get(marker);
				if (info != null) {
					// Distance is measured from the starting point in the intent, not from the map
					// center.
					tvInstruction.setText(info.name + "  "
							+ ShowDetailInfo.resolveDisplayUnit(mLanguage, GPSDistance.GetDistance(lag, log, info.lat, info.log))
							+ (info.vicinity == null || info.vicinity.isEmpty() ? "" : "\n" + info.vicinity));
				}
				// 交給地圖顯示標記的說明
				return false;
			}
		});
		mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			public void onCameraMove() {
				// Searches start only from here and from the task's follow-up call, so nothing is
				// queried until the camera first moves.
				searchMapCenter();
			}
		});
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lag, log), 15));
	}

	// 地圖中心離上次查詢的中心超過半徑的三分之一時, 以新的中心與可見範圍的半徑再查一次
	public void searchMapCenter() {
		if (mMap == null || bQuerying) {
			return;
		}
		LatLng center = mMap.getCameraPosition().target;
		double visibleRadius = radius;
		try {
			// If the projection or visible region is not available, the previous radius is kept.
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			// The center-to-northeast-corner distance clamped to 300..7000 m; for example, 12 km
			// becomes 7000 and 150 m becomes 300.
			visibleRadius = Math.max(300, Math.min(7000,
					GPSDistance.GetDistance(center.latitude, center.longitude, bounds.northeast.latitude, bounds.northeast.longitude)));
		} catch (Exception e) {
		}
		// Skips only when both the radius change and the center shift are under a third of the
		// current radius: with radius 900, a 200 m pan with a new radius of 1100 stays under 300
		// and is skipped, while a 400 m pan queries again.
		if (lastQueryCenter != null && Math.abs(visibleRadius - radius) < radius / 3 && GPSDistance.GetDistance(center.latitude,
				center.longitude, lastQueryCenter.latitude, lastQueryCenter.longitude) < radius / 3) {
			return;
		}
		// Radius and center are committed before the task starts, and radius cannot change again
		// until bQuerying clears, so showMarkers filters with the same radius the query used.
		radius = visibleRadius;
		lastQueryCenter = center;
		bQuerying = true;
		new MapSearchTask().execute(center);
	}

	private class MapSearchTask extends AsyncTask<LatLng, Void, NearbyQueryInfo> {
		LatLng center;

		@Override
		protected NearbyQueryInfo doInBackground(LatLng... params) {
			center = params[0];
			String payload = NearbyActivity.getNearbySearchParameter(mContext, mCityId, mQueryType);
			NearbyAPI nearbyAPI = new NearbyAPI(mLanguage, mCityId);
			return nearbyAPI.queryNearbyInfo(center.latitude, center.longitude, mQueryType, radius, null, iType, payload);
		}

		@Override
		protected void onPostExecute(NearbyQueryInfo nearbyQueryInfo) {
			// Cleared before the follow-up call below; otherwise searchMapCenter would return at
			// once.
			bQuerying = false;
			showMarkers(center, nearbyQueryInfo);
			// Catches up with camera moves ignored while this query ran; if the view barely moved,
			// it returns without a new task.
			searchMapCenter();
		}
	}

	// 範圍內的地點加上標記 (本地資料是整份清單, 這裡只留範圍內的)
	public void showMarkers(LatLng center, NearbyQueryInfo nearbyQueryInfo) {
		if (mMap == null) {
			return;
		}
		// Removes the previous markers and circle before drawing the new result.
		mMap.clear();
		markerInfo.clear();
		mMap.addCircle(new CircleOptions().center(center).radius(radius).strokeWidth(2).strokeColor(Color.parseColor("#1565C0"))
				.fillColor(Color.parseColor("#201565C0")));
		int count = 0;
		if (nearbyQueryInfo != null && nearbyQueryInfo.nearbyInfoList != null) {
			for (NearbyInfo info : nearbyQueryInfo.nearbyInfoList) {
				// Places beyond the radius are dropped; for example, a place 1.2 km away is
				// skipped when the radius is 1000 m.
				if (GPSDistance.GetDistance(center.latitude, center.longitude, info.lat, info.log) > radius) {
					continue;
				}
				Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(info.lat, info.log)).title(info.name)
						.snippet(info.vicinity));
				markerInfo.put(marker, info);
				count++;
			}
		}
		// 找到地點時, 只把「找不到」換回說明; 點選的標記說明留著
		String none = Translation.translation(mLanguage, "這個範圍內找不到" + mAlternative + ", 可移動或縮小地圖再試試",
				"No " + mAlternative + " in this area. Move or zoom out the map and try again.");
		// The not-found text is rebuilt from the same mAlternative on every call, so the equality
		// check below matches the text an earlier call set.
		if (count == 0) {
			tvInstruction.setText(none);
		} else if (tvInstruction.getText().toString().equals(none)) {
			tvInstruction.setText(mInstruction);
		}
	}
}
