/*
 * Finds bus stops near a point and stop locations by name, using the loaded route and
 * stop-location tables. Every nearby query goes through stopsWithin, which measures each stop
 * location once per call and sorts the hits nearest first; the public methods then group or filter
 * that list by name, by location, or by route and direction.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

// 附近站牌、站名比對與到站時間更新 (距離單位: 公尺)
public class Util {

	// 預設的附近站牌範圍
	public static double NearestThreshold = 500;

	// 站名 → 該站名各路線的站牌, 範圍 NearestThreshold 內, 由近到遠
	public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double log) {
		// The threshold is truncated to int, so 500.7 would search 500 m.
		return getNearestStop(lat, log, null, (int) NearestThreshold);
	}

	// routeIds 不為 null 時只找這些路線的站牌
	public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double log, HashSet<String> routeIds, int distance) {
		// LinkedHashMap keeps insertion order, so names come out in the order of their nearest
		// stop.
		LinkedHashMap<String, ArrayList<StopInfo>> result = new LinkedHashMap<String, ArrayList<StopInfo>>();
		for (StopInfo stopInfo : stopsWithin(lat, log, distance)) {
			if (routeIds != null && !routeIds.contains(stopInfo.routeId)) continue;
			String name = stopInfo.name();
			ArrayList<StopInfo> list = result.get(name);
			if (list == null) {
				list = new ArrayList<StopInfo>();
				result.put(name, list);
			}
			list.add(stopInfo);
		}
		return result;
	}

	// 範圍內的站位, 每個站位一筆, 由近到遠
	public static ArrayList<StopInfo> getNearestStopInfo(double lat, double log, double distance) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		HashSet<String> locations = new HashSet<String>();
		for (StopInfo stopInfo : stopsWithin(lat, log, distance)) {
			// Stops of different routes at one location share the id before "@@", so only the
			// first, nearest-sorted one of them is kept.
			if (locations.add(locationIdOf(stopInfo))) {
				result.add(stopInfo);
			}
		}
		return result;
	}

	// 可轉乘的路線: 範圍內每條路線每個方向最近的站牌, 由近到遠
	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double log, double distance) {
		return getTransferStopInfo(lat, log, distance, false);
	}

	// bAllStops 為 true 時列出範圍內所有站牌
	public static ArrayList<StopInfo> getTransferStopInfo(double lat, double log, double distance, boolean bAllStops) {
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		HashSet<String> routeDirections = new HashSet<String>();
		for (StopInfo stopInfo : stopsWithin(lat, log, distance)) {
			// The key is route plus direction; since the list is sorted nearest first, the stop
			// kept for each key is that direction's closest.
			if (bAllStops || routeDirections.add(stopInfo.routeId + "_" + stopInfo.goBack)) {
				result.add(stopInfo);
			}
		}
		return result;
	}

	// 名稱相同的站位在前, 其次是名稱出現在句子中或含有句子的站位
	public static ArrayList<StopLocation> matchStopName(String sentence) {
		ArrayList<StopLocation> exact = new ArrayList<StopLocation>();
		ArrayList<StopLocation> partial = new ArrayList<StopLocation>();
		String key = sentence.trim().toLowerCase(Locale.US);
		// A blank or all-space sentence returns an empty list.
		if (key.isEmpty()) return exact;
		ArrayList<String> ids = new ArrayList<String>(ReadBusInfoDB.stopLocationIdMap.keySet());
		// Sorting ids makes the order within each group the same on every run instead of depending
		// on map iteration.
		Collections.sort(ids);
		for (String id : ids) {
			StopLocation sl = ReadBusInfoDB.stopLocationIdMap.get(id);
			String name = sl.name.toLowerCase(Locale.US);
			String nameEng = sl.nameEng == null ? "" : sl.nameEng.toLowerCase(Locale.US);
			if (name.equals(key) || nameEng.equals(key)) {
				exact.add(sl);
			} else if ((!name.isEmpty() && (key.contains(name) || name.contains(key)))
					|| (!nameEng.isEmpty() && (key.contains(nameEng) || nameEng.contains(key)))) {
				partial.add(sl);
			}
		}
		exact.addAll(partial);
		return exact;
	}

	// 把下載到的到站時間寫進 StopInfo (estimateTime、plateNum、platform)
	public static void refreshArrivalTime(ArrayList<StopInfo> stopInfoList) {
		if (stopInfoList == null) return;
		EstimateTimeInfo.copyEstimateTime(stopInfoList);
	}

	private static String locationIdOf(StopInfo stopInfo) {
		String id = stopInfo.stopLocationId;
		// Example: "1234@@5" becomes "1234"; an id without "@@" is used whole.
		int index = id.indexOf("@@");
		return index >= 0 ? id.substring(0, index) : id;
	}

	// 所有路線在範圍內的站牌, 由近到遠 (同距離依路線、序號)
	private static ArrayList<StopInfo> stopsWithin(double lat, double log, double distance) {
		final HashMap<StopInfo, Double> distances = new HashMap<StopInfo, Double>();
		HashMap<String, Double> locationDistances = new HashMap<String, Double>();
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		for (String routeId : ReadBusInfoDB.allRouteIdList) {
			for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				String locationId = locationIdOf(stopInfo);
				// Many routes stop at one location, so its distance is computed once and cached
				// for this call.
				Double d = locationDistances.get(locationId);
				if (d == null) {
					StopLocation sl = ReadBusInfoDB.stopLocationIdMap.get(locationId);
					// A location missing from the table gets Double.MAX_VALUE, which leaves it
					// outside every range below that value.
					d = sl == null ? Double.MAX_VALUE : GPSDistance.GetDistance(lat, log, sl.lat, sl.lon);
					locationDistances.put(locationId, d);
				}
				if (d <= distance) {
					distances.put(stopInfo, d);
					result.add(stopInfo);
				}
			}
		}
		Collections.sort(result, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo s1, StopInfo s2) {
				// Ties on distance fall back to route id, then stop sequence, so stops at one
				// location keep a fixed order.
				int c = Double.compare(distances.get(s1), distances.get(s2));
				if (c == 0) c = s1.routeId.compareTo(s2.routeId);
				return c != 0 ? c : Integer.compare(s1.sequenceNo, s2.sequenceNo);
			}
		});
		return result;
	}
}
