/*
 * Keeps downloaded arrival estimates in static maps keyed by routeId and then stopId, all guarded
 * by one lock so download threads and readers can share them. Downloaders write whole estimates
 * through the insert methods, per-stop plate numbers through setEstimatePlateNum, next-bus text
 * through fillNextBusTime and route notices through setRouteEvent. copyEstimateTime then copies
 * the data onto StopInfo objects. fillNextBusTime only touches stops that already have an
 * estimate, so it must run after the inserts for that route. clear(routeId) removes a route's
 * estimates, so copyEstimateTime leaves that route's stops alone until new data arrives.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// 到站時間暫存: 各城市的下載程式依 routeId → stopId 寫入, Util.refreshArrivalTime 讀出到 StopInfo
public class EstimateTimeInfo {

	/**
	 * One stop's estimate. copyEstimateTime copies seconds and plateNum as they are, and
	 * platformOf joins arrivalTime, nextArrivalTime and extraInfo into StopInfo.platform.
	 */
	static class Estimate {
		String plateNum;		// 車牌, 可帶 "<>位置"
		String arrivalTime;		// 到站時刻
		String nextArrivalTime;	// 下一班
		int seconds;			// 秒數或狀態碼
		String extraInfo;		// 說明 (HTML)
	}

	/**
	 * One monitor guards all three maps. insertLondonEstimateTime enters it again through
	 * insertSingaporeEstimateTime, which Java's reentrant monitors allow.
	 */
	private static final Object lock = new Object();
	/**
	 * Inner per-route maps are created on the first insert by routeEstimates and are dropped only
	 * by clear(routeId).
	 */
	private static HashMap<String, HashMap<String, Estimate>> estimateMap = new HashMap<String, HashMap<String, Estimate>>();
	/**
	 * routeId → stopId → plate text, read only as a fallback when a stop's estimate has no plate
	 * of its own.
	 */
	private static HashMap<String, HashMap<String, String>> plateNumMap = new HashMap<String, HashMap<String, String>>();
	/**
	 * Private and read only by printEstimateTime, so route events appear in the debug dump and
	 * nowhere else.
	 */
	private static HashMap<String, String> routeEventMap = new HashMap<String, String>();

	// 車牌只顯示在幾分鐘內會到的站 (DownloadEstimateTime.AdjustPlateNum 為 "1" 時)
	static final int PLATE_NUM_MINUTES = 10;

	// 寫入 (覆蓋) 一站的到站時間
	public static void insertSingaporeEstimateTime(String routeId, String stopId, String plateNum, String arrivalTime, String nextArrivalTime, int seconds, String extraInfo) {
		// A fresh Estimate replaces the stop's previous one, so a field left null here is not kept
		// from earlier data.
		synchronized (lock) {
			Estimate estimate = new Estimate();
			estimate.plateNum = plateNum;
			estimate.arrivalTime = arrivalTime;
			estimate.nextArrivalTime = nextArrivalTime;
			estimate.seconds = seconds;
			estimate.extraInfo = extraInfo;
			routeEstimates(routeId).put(stopId, estimate);
		}
	}

	// 同一站有多班車時留最快到的一班 (負值為狀態碼, 有秒數的優先)
	public static void insertLondonEstimateTime(String routeId, String stopId, String plateNum, String arrivalTime, String nextArrivalTime, int seconds, String extraInfo) {
		synchronized (lock) {
			Estimate old = routeEstimates(routeId).get(stopId);
			// The old entry wins when it has real seconds and the new value is a status code or is
			// not sooner. Old 300 with new 120 is replaced; old 300 with new -3 is kept; old -3 is
			// replaced by anything.
			if (old != null && old.seconds >= 0 && (seconds < 0 || seconds >= old.seconds)) {
				return;
			}
			insertSingaporeEstimateTime(routeId, stopId, plateNum, arrivalTime, nextArrivalTime, seconds, extraInfo);
		}
	}

	public static void clear(String routeId) {
		synchronized (lock) {
			estimateMap.remove(routeId);
			routeEventMap.remove(routeId);
		}
	}

	public static void setEstimatePlateNum(String routeId, HashMap plateNums) {
		synchronized (lock) {
			// This replaces the route's whole plate map. Keys and values pass through
			// String.valueOf, so a null value is stored as the text "null".
			HashMap<String, String> map = new HashMap<String, String>();
			for (Object key : plateNums.keySet()) {
				map.put(String.valueOf(key), String.valueOf(plateNums.get(key)));
			}
			plateNumMap.put(routeId, map);
		}
	}

	public static void clearEstimatePlateNum(String routeId) {
		synchronized (lock) {
			plateNumMap.remove(routeId);
		}
	}

	// 某車牌的車到各站的秒數 (stopId → 秒)
	public static HashMap<String, Integer> getPlateNumEstimateTime(String routeId, String plateNum) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		synchronized (lock) {
			HashMap<String, Estimate> estimates = estimateMap.get(routeId);
			if (estimates == null || plateNum == null) return result;
			for (Map.Entry<String, Estimate> entry : estimates.entrySet()) {
				String plate = entry.getValue().plateNum;
				if (plate == null) continue;
				// Only the text before "<>" is searched, and it may hold several plates on
				// separate lines. A stop matches if any trimmed line equals plateNum, and break
				// stops at the first hit.
				for (String p : plate.split("<>")[0].split("\n")) {
					if (p.trim().equals(plateNum)) {
						result.put(entry.getKey(), entry.getValue().seconds);
						break;
					}
				}
			}
		}
		return result;
	}

	// 車牌只留給 PLATE_NUM_MINUTES 分鐘內會到的站, 較遠的站不顯示車牌
	public static String modifyStopPlateNum(HashSet plateSet, String plateNum, String position, int minutes) {
		// Example: minutes 8 returns the plate, and minutes 12 returns null.
		if (plateNum == null || minutes > PLATE_NUM_MINUTES) return null;
		return plateNum;
	}

	// 下一班車的時間 (stopId → 文字) 填入已有的站
	public static void fillNextBusTime(String routeId, HashMap nextBusTimes) {
		synchronized (lock) {
			HashMap<String, Estimate> estimates = estimateMap.get(routeId);
			if (estimates == null) return;
			// Keys are turned into text to match the String stopIds. Stops without an estimate are
			// skipped, not created.
			for (Object key : nextBusTimes.keySet()) {
				Estimate estimate = estimates.get(String.valueOf(key));
				if (estimate != null) {
					estimate.nextArrivalTime = String.valueOf(nextBusTimes.get(key));
				}
			}
		}
	}

	// 路線的事件 (改道、停駛等公告)
	public static void setRouteEvent(String routeId, String event) {
		synchronized (lock) {
			routeEventMap.put(routeId, event);
		}
	}

	public static void printEstimateTime() {
		synchronized (lock) {
			for (String routeId : estimateMap.keySet()) {
				System.out.println(routeId + (routeEventMap.containsKey(routeId) ? " [" + routeEventMap.get(routeId) + "]" : ""));
				HashMap<String, Estimate> estimates = estimateMap.get(routeId);
				for (String stopId : estimates.keySet()) {
					Estimate e = estimates.get(stopId);
					System.out.println("  " + stopId + " " + e.seconds + " " + e.plateNum + " " + e.arrivalTime + " " + e.nextArrivalTime);
				}
			}
		}
	}

	// Util.refreshArrivalTime: 有下載資料的路線才更新, 該路線沒有資料的站回到 -99 (下載中/無資料)
	public static void copyEstimateTime(ArrayList<StopInfo> stopInfoList) {
		synchronized (lock) {
			for (StopInfo stopInfo : stopInfoList) {
				if (stopInfo == null) continue;
				// A route with no downloaded map is skipped, so its stops keep whatever values
				// they already hold.
				HashMap<String, Estimate> estimates = estimateMap.get(stopInfo.routeId);
				if (estimates == null) continue;
				Estimate estimate = estimates.get(stopInfo.stopId);
				if (estimate == null) {
					// The route has data but this stop does not, so it goes back to -99 and loses
					// its plate and platform text.
					stopInfo.estimateTime = -99;
					stopInfo.plateNum = null;
					stopInfo.platform = null;
					continue;
				}
				stopInfo.estimateTime = estimate.seconds;
				stopInfo.plateNum = estimate.plateNum;
				HashMap<String, String> plates = plateNumMap.get(stopInfo.routeId);
				// The plate map is used only when the estimate's own plate is null or empty.
				if ((stopInfo.plateNum == null || stopInfo.plateNum.isEmpty()) && plates != null) {
					stopInfo.plateNum = plates.get(stopInfo.stopId);
				}
				stopInfo.platform = platformOf(estimate);
			}
		}
	}

	// "時刻@@說明", 沒有說明時 "時刻@@下一班"
	private static String platformOf(Estimate estimate) {
		String time = estimate.arrivalTime == null ? "" : estimate.arrivalTime;
		String more = estimate.extraInfo;
		if (more == null || more.isEmpty()) {
			// A next time equal to the arrival time is dropped so it is not shown twice. Arrival
			// "12:05", no extra info and next "12:20" gives "12:05@@12:20". Next "12:05" gives
			// "12:05", and when everything is empty the result is null.
			more = estimate.nextArrivalTime != null && !estimate.nextArrivalTime.equals(time) ? estimate.nextArrivalTime : "";
		}
		if (more.isEmpty()) return time.isEmpty() ? null : time;
		return time + "@@" + more;
	}

	/**
	 * Gets or creates the route's map; callers already hold lock.
	 */
	private static HashMap<String, Estimate> routeEstimates(String routeId) {
		HashMap<String, Estimate> estimates = estimateMap.get(routeId);
		if (estimates == null) {
			estimates = new HashMap<String, Estimate>();
			estimateMap.put(routeId, estimates);
		}
		return estimates;
	}
}
