/*
 * Parses a directions JSON response (routes, then legs, then steps) into one DirectionItemInfo per
 * route and shows each as a numbered summary followed by numbered step lines. The constructor does
 * all the parsing through parseRoute, which fills the per-step lists and flattens the decoded step
 * polylines into one coordinate array; getView only formats what was parsed.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.maputil.PolyUtil;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// Google Directions 回傳的路線清單, 每一列是一條路線與它的各步驟
public class AdaptorDirection extends BaseAdapter {

	/**
	 * stepTypes, stepRoutes and stepInstructions get one entry per step in the same order, so
	 * index i in each describes the same step; stepLocations has two entries per step, at 2i and
	 * 2i+1.
	 */
	public static class DirectionItemInfo {
		public String summary = "";						// 總時間、距離、出發與抵達時刻
		public ArrayList<String> stepInstructions = new ArrayList<String>();	// 每一步的說明文字
		public ArrayList<LatLng> stepLocations = new ArrayList<LatLng>();	// 每一步兩筆: 起點、終點
		public ArrayList<String> stepTypes = new ArrayList<String>();		// WALK, DRIVING, BUS, SUBWAY, TRAIN, FERRY ...
		public ArrayList<String> stepRoutes = new ArrayList<String>();		// 步行: 說明; 搭車: 路線名稱
		/**
		 * Starts empty, so a route with no points still yields a usable array.
		 */
		public double[] polyLine = new double[0];		// 整條路線 lat,lon,lat,lon...
	}

	private Context mContext;
	private Activity mActivity;
	private String mLanguage;
	private LayoutInflater inflater;
	private ArrayList<DirectionItemInfo> mDirectionList = new ArrayList<DirectionItemInfo>();

	// jsonData: QueryDirection 的結果; null 或空字串時沒有任何路線
	public AdaptorDirection(Context context, Activity activity, String jsonData, String language) {
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		inflater = LayoutInflater.from(context);
		try {
			if (jsonData == null || jsonData.isEmpty())
				return;
			// A missing "routes" key or invalid JSON is caught below and leaves the list empty; a
			// route that fails to parse ends the loop and keeps the routes added before it.
			JSONArray routes = new JSONObject(jsonData).getJSONArray("routes");
			for (int i = 0; i < routes.length(); i++) {
				mDirectionList.add(parseRoute(routes.getJSONObject(i)));
			}
		} catch (Exception e) {
		}
	}

	private DirectionItemInfo parseRoute(JSONObject route) throws Exception {
		DirectionItemInfo info = new DirectionItemInfo();
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		JSONArray legs = route.getJSONArray("legs");
		for (int i = 0; i < legs.length(); i++) {
			JSONObject leg = legs.getJSONObject(i);
			// Each leg gives a "duration / distance" line; departure and arrival times are
			// appended only when both are present.
			String summary = leg.getJSONObject("duration").getString("text") + " / "
					+ leg.getJSONObject("distance").getString("text");
			if (leg.has("departure_time") && leg.has("arrival_time")) {
				summary += "  " + leg.getJSONObject("departure_time").getString("text") + " - "
						+ leg.getJSONObject("arrival_time").getString("text");
			}
			// A route with several legs gets one summary line per leg, joined by newlines.
			info.summary = info.summary.isEmpty() ? summary : info.summary + "\n" + summary;

			JSONArray steps = leg.getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				JSONObject step = steps.getJSONObject(j);
				info.stepLocations.add(toLatLng(step.getJSONObject("start_location")));
				info.stepLocations.add(toLatLng(step.getJSONObject("end_location")));
				// Step polylines are decoded and appended in order, so the route line runs step by
				// step through all legs.
				points.addAll(PolyUtil.decode(step.getJSONObject("polyline").getString("points")));

				// HTML tags are stripped, so "Turn <b>left</b>" becomes "Turn left"; a missing
				// instruction gives an empty string.
				String instruction = step.optString("html_instructions").replaceAll("<[^>]*>", "");
				String distanceDuration = " (" + step.getJSONObject("distance").getString("text") + ", "
						+ step.getJSONObject("duration").getString("text") + ")";
				String travelMode = step.getString("travel_mode");
				if (travelMode.equals("TRANSIT")) {
					JSONObject transit = step.getJSONObject("transit_details");
					JSONObject line = transit.getJSONObject("line");
					// The short line name is used when present, otherwise the full name.
					String routeName = line.optString("short_name", line.optString("name"));
					info.stepTypes.add(vehicleType(line.getJSONObject("vehicle").getString("type")));
					info.stepRoutes.add(routeName);
					String from = transit.getJSONObject("departure_stop").getString("name");
					String to = transit.getJSONObject("arrival_stop").getString("name");
					// A missing num_stops shows as 0 stops, and a missing departure time leaves no
					// time prefix.
					int numStops = transit.optInt("num_stops");
					String time = transit.has("departure_time") ? transit.getJSONObject("departure_time").getString("text") + " " : "";
					info.stepInstructions.add(time + Translation.translation(mLanguage,
							"搭" + routeName + " 往" + transit.optString("headsign") + ": " + from + " → " + to + " (" + numStops + "站)",
							"Take " + routeName + " towards " + transit.optString("headsign") + ": " + from + " → " + to + " (" + numStops + " stops)"));
				} else {
					// WALKING becomes WALK while other modes such as DRIVING keep their name; the
					// plain instruction is stored as the route text, and distance and duration are
					// added only to the shown line.
					info.stepTypes.add(travelMode.equals("WALKING") ? "WALK" : travelMode);
					info.stepRoutes.add(instruction);
					info.stepInstructions.add(instruction + distanceDuration);
				}
			}
		}
		// Points are flattened as lat, lon pairs, so point i lands at indices 2i and 2i+1.
		info.polyLine = new double[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			info.polyLine[i * 2] = points.get(i).latitude;
			info.polyLine[i * 2 + 1] = points.get(i).longitude;
		}
		return info;
	}

	private static LatLng toLatLng(JSONObject location) throws Exception {
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	// Google 的車輛種類歸成地圖圖示用的幾類
	static String vehicleType(String type) {
		if (type.equals("INTERCITY_BUS") || type.equals("TROLLEYBUS") || type.equals("SHARE_TAXI"))
			return "BUS";
		if (type.equals("METRO_RAIL") || type.equals("MONORAIL") || type.equals("TRAM"))
			return "SUBWAY";
		if (type.equals("RAIL") || type.equals("HEAVY_RAIL") || type.equals("COMMUTER_TRAIN")
				|| type.equals("HIGH_SPEED_TRAIN") || type.equals("LONG_DISTANCE_TRAIN"))
			return "TRAIN";
		return type;
	}

	@Override
	public int getCount() {
		return mDirectionList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDirectionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Every row is refilled in full, so a recycled view just gets new text.
			convertView = inflater.inflate(R.layout.adaptor_direction, null);
		}
		DirectionItemInfo info = mDirectionList.get(position);
		TextView tvSummary = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionSummary);
		TextView tvSteps = (TextView) convertView.findViewById(R.id.tvAdaptorDirectionSteps);
		FontFace.setFontAller(mLanguage, mContext, tvSummary);
		FontFace.setFontAller(mLanguage, mContext, tvSteps);
		// Routes are numbered from 1, as in "[1] ...", and the steps are numbered the same way,
		// one per line.
		tvSummary.setText("[" + (position + 1) + "] " + info.summary);
		StringBuilder steps = new StringBuilder();
		for (int i = 0; i < info.stepInstructions.size(); i++) {
			if (i > 0)
				steps.append("\n");
			steps.append(i + 1).append(". ").append(info.stepInstructions.get(i));
		}
		tvSteps.setText(steps.toString());
		return convertView;
	}
}
