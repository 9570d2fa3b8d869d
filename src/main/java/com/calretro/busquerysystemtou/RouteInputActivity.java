package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorSearchRouteList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

/**
 * Route search: the routes of the city database whose name contains what is typed (all routes
 * while nothing is typed), and the stops whose name does. A route opens its stops
 * (RouteStopActivity) at the stop nearest to the given position; a stop opens the routes passing
 * it (ShowOneStopActivity).
 */
public class RouteInputActivity extends Activity {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	double mLat, mLog;
	EditText edRouteInput;
	ListView lvRouteInput;
	AdaptorSearchRouteList adapterRouteList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_input);
		ActivityUtil.setActionBar(this);
		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		mLat = intent.getDoubleExtra("lagitude", 0);
		mLog = intent.getDoubleExtra("logitude", 0);
		mLanguage = ActivityUtil.getLanguage(intent);
		getActionBar().setTitle(Translation.translation(mLanguage, "公車路線查詢", "Bus Route"));

		edRouteInput = (EditText) findViewById(R.id.edRouteInput);
		edRouteInput.setHint(Translation.translation(mLanguage, "輸入路線名稱或號碼", "Route name or number"));
		FontFace.setFont(mLanguage, mContext, edRouteInput);
		edRouteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showRouteList(s.toString());
			}
		});
		lvRouteInput = (ListView) findViewById(R.id.lvRouteInput);
		lvRouteInput.setOnItemClickListener(clickRoute);
		showRouteList("");
		showADS();
	}

	/**
	 * Matching routes (exact name first, then names starting with the text, then the rest, each
	 * in route-number order), then the matching stop names.
	 */
	public void showRouteList(String text) {
		final String key = text.trim().toLowerCase(Locale.US);
		ArrayList<RouteInfo> routes = new ArrayList<RouteInfo>();
		for (String routeId : ReadBusInfoDB.allRouteIdList) {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			if (ri == null) continue;
			if (key.isEmpty() || ri.name.toLowerCase(Locale.US).contains(key) || ri.nameSrc.toLowerCase(Locale.US).contains(key)) {
				routes.add(ri);
			}
		}
		Collections.sort(routes, new Comparator<RouteInfo>() {
			@Override
			public int compare(RouteInfo r1, RouteInfo r2) {
				int c = Integer.compare(rank(r1.name, key), rank(r2.name, key));
				if (c != 0) return c;
				c = Long.compare(number(r1.name), number(r2.name));
				return c != 0 ? c : r1.name.compareTo(r2.name);
			}
		});
		HashSet<String> stopNames = new HashSet<String>();
		if (!key.isEmpty()) {
			stopNames = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), text.trim());
		}
		adapterRouteList = new AdaptorSearchRouteList(mContext, mActivity, routes, stopNames, new HashSet<String>(), mLanguage, new HashSet<String>());
		lvRouteInput.setAdapter(adapterRouteList);
	}

	// 0 完全相同, 1 開頭相同, 2 其他
	static int rank(String name, String key) {
		String n = name.toLowerCase(Locale.US);
		if (n.equals(key)) return 0;
		if (n.startsWith(key)) return 1;
		return 2;
	}

	// 路線名開頭的數字, 沒有數字的排在後面
	static long number(String name) {
		int i = 0;
		while (i < name.length() && i < 9 && Character.isDigit(name.charAt(i))) i++;
		return i == 0 ? Long.MAX_VALUE : Long.parseLong(name.substring(0, i));
	}

	AdapterView.OnItemClickListener clickRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RouteInfo ri = (RouteInfo) parent.getItemAtPosition(position);
			if (ri.routeId.equals("STOPID")) {
				showStop(ri.name);
			} else if (ri.routeId.equals("NOSERVICE")) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "今日不提供服務", "No service on today!"), Toast.LENGTH_SHORT).show();
			} else {
				showRouteStop(ri.routeId);
			}
		}
	};

	/**
	 * The route's stops, at its stop nearest to the given position when one is within
	 * Util.NearestThreshold metres.
	 */
	public void showRouteStop(String routeId) {
		Intent intent = new Intent(mContext, RouteStopActivity.class);
		intent.putExtra("RouteID", routeId);
		if (mLat != 0 || mLog != 0) {
			StopInfo nearest = null;
			double nearestDistance = Util.NearestThreshold;
			for (StopInfo st : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				double d = GPSDistance.GetDistance(mLat, mLog, st.lat(), st.log());
				if (d <= nearestDistance) {
					nearestDistance = d;
					nearest = st;
				}
			}
			if (nearest != null) {
				intent.putExtra("GoBack", Integer.parseInt(nearest.goBack));
				intent.putExtra("StopID", nearest.stopId);
				intent.putExtra("HIGHLIGHTSTOPLO", nearest.stopLocationId);
			}
		}
		intent.putExtra("Lagitude", mLat);
		intent.putExtra("Logitude", mLog);
		intent.putExtra("Language", mLanguage);
		startActivity(intent);
	}

	/**
	 * The routes passing the stop of that name (the location of that name nearest to the given
	 * position).
	 */
	public void showStop(String stopName) {
		StopLocation stop = null;
		double nearestDistance = Double.MAX_VALUE;
		for (StopLocation sl : ReadBusInfoDB.stopLocationIdMap.values()) {
			if (!sl.name.equals(stopName)) continue;
			double d = GPSDistance.GetDistance(mLat, mLog, sl.lat, sl.lon);
			if (stop == null || d < nearestDistance) {
				nearestDistance = d;
				stop = sl;
			}
		}
		if (stop == null) return;
		Intent intent = new Intent(mContext, ShowOneStopActivity.class);
		intent.putExtra("StopName", new String[] {Translation.translation(mLanguage, "目前位置", "Current Location"), stopName});
		intent.putExtra("Lagitude", new double[] {mLat, stop.lat});
		intent.putExtra("Logitude", new double[] {mLog, stop.lon});
		intent.putExtra("Language", mLanguage);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	public void showADS() {
		ActivityUtil.showADS(this);
	}
}
