/*
 * Builds {name, time} rows for one trip from the first source that has data: scheduleList, then
 * scheduleData, then the route's stop list. startIndex marks the row that travel times are counted
 * from. reCalculateTravelTime moves it, getView compares every row against it, and the caller must
 * redraw the list afterwards. setData replaces the rows, resets the start to the first row, and
 * stores the flag that decides whether arrival times are shown.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One trip of a route, stop by stop: the stop name, the time the trip reaches it and the travel
 * time from the chosen starting row (the first row until another is tapped). scheduleList holds
 * "stopId@HH:mm" in trip order; GTFS cities give only scheduleData, keyed "seq@@name". Without a
 * schedule the direction's stops are listed with "-".
 */
public class AdaptorStopScheduleList extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	String mRouteId;
	String mDirection;
	String mHasArrivalTime;
	// 每列: {站名, 到站時間}
	ArrayList<String[]> rows = new ArrayList<String[]>();
	int startIndex = 0;

	public AdaptorStopScheduleList(Activity act, Context context, String routeId, String direction, boolean hasBackDirection, HashMap<String, String> scheduleData, ArrayList<String> scheduleList, String language, String hasArrivalTime) {
		activity = act;
		mContext = context;
		mLanguage = language;
		setData(routeId, direction, hasBackDirection, scheduleData, scheduleList, hasArrivalTime);
	}

	public void setData(String routeId, String direction, boolean hasBackDirection, HashMap<String, String> scheduleData, ArrayList<String> scheduleList, String hasArrivalTime) {
		mRouteId = routeId;
		mDirection = direction;
		mHasArrivalTime = hasArrivalTime;
		// The start row is reset before the new rows are built, so it can never point past a
		// shorter new list.
		startIndex = 0;
		rows = new ArrayList<String[]>();
		// Any exception stops the build, and the rows added before it are kept.
		try {
			// The route's stops are read even for the scheduleData case, which does not use them.
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (scheduleList != null && scheduleList.size() > 0) {
				for (String item : scheduleList) {
					// Split at the last "@": "1234@07:15" gives stop id "1234" and time "07:15",
					// and an item without "@" gets time "-".
					int at = item.lastIndexOf("@");
					String stopId = at >= 0 ? item.substring(0, at) : item;
					String time = at >= 0 ? item.substring(at + 1) : "-";
					String name = stopId;
					// Linear search over the route's stops. If the id is not found, the raw stop
					// id is shown as the name.
					for (StopInfo stopInfo : stops) {
						if (stopInfo.stopId.equals(stopId)) {
							name = stopInfo.name();
							break;
						}
					}
					rows.add(new String[] {name, time});
				}
			} else if (scheduleData != null && scheduleData.size() > 0) {
				ArrayList<String> keys = new ArrayList<String>(scheduleData.keySet());
				// Keys sort as plain strings, character by character, so "10@@A" comes before
				// "2@@B".
				Collections.sort(keys);
				for (String key : keys) {
					String[] seqName = key.split("@@");
					// The name is the part after the last "@@", or the whole key when it has no
					// "@@".
					rows.add(new String[] {seqName[seqName.length - 1], scheduleData.get(key)});
				}
			} else {
				for (StopInfo stopInfo : stops) {
					// A null direction lists the stops of every direction.
					if (direction == null || stopInfo.goBack.equals(direction)) rows.add(new String[] {stopInfo.name(), "-"});
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Travel times are counted from this row on.
	 */
	public void reCalculateTravelTime(int position) {
		// Positions outside the rows are ignored, so the start row stays as it was.
		if (position >= 0 && position < rows.size()) startIndex = position;
	}

	// 由 startIndex 那一站到第 position 站的分鐘數, 無法計算時為 null
	Integer travelMinutes(int position) {
		try {
			// Rows above the start row have no travel time and show "-".
			if (position < startIndex) return null;
			int from = AdaptorCarInfo.minutes(rows.get(startIndex)[1]);
			int to = AdaptorCarInfo.minutes(rows.get(position)[1]);
			// A negative result from AdaptorCarInfo.minutes is treated as a time that cannot be
			// read.
			if (from < 0 || to < 0) return null;
			int diff = to - from;
			// Wraps past midnight: from 23:50 (1430) to 00:10 (10) is -1420 + 1440 = 20 minutes.
			if (diff < 0) diff += 1440;
			return diff;
		} catch (Exception e) {
			// For example, an empty row list makes rows.get(startIndex) throw, and the row then
			// shows "-".
			return null;
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView mName;
		TextView mArrivalTime;
		TextView mTravelTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.adaptor_stopschedulelist, null);
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListName);
			holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListArrivalTime);
			holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListTravelTime);
			FontFace.setFont(mLanguage, mContext, holder.mName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String[] row = rows.get(position);
		// Rows are numbered from 1 in front of the stop name.
		holder.mName.setText((position + 1) + " " + row[0]);
		holder.mArrivalTime.setText(row[1]);
		// "3" 開頭的時刻表只有行車時間
		holder.mArrivalTime.setVisibility(mHasArrivalTime != null && mHasArrivalTime.startsWith("3") ? View.GONE : View.VISIBLE);
		Integer travel = travelMinutes(position);
		holder.mTravelTime.setText(travel == null ? "-" : travel + Translation.translation(mLanguage, "分", "m"));
		// The start row's travel cell is yellow and the other rows are teal, redrawn on every
		// bind.
		holder.mTravelTime.setBackgroundColor(position == startIndex ? Color.parseColor("#ffdd55") : Color.parseColor("#55aabb"));
		return convertView;
	}
}
