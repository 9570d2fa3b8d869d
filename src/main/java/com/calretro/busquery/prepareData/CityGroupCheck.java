/*
 * Sorts city or route ids into display groups by their first three characters, and sends every
 * per-city arrival download through one routine. The downloadEstimateTime methods,
 * getLondonTubeData and the two stop-level methods all pass the route id to downloadRoute.
 * downloadRoute runs DownloadEstimateTime.downloadArrivalTimeKernel with an empty second argument
 * and false. downloadStopArrivalTime then reads the results back from EstimateTimeProvider and the
 * stop database.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.Util;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// 城市分組: 畫面依組別決定到站時間的顯示方式; 參數為路線代碼或城市代碼 (前三碼為城市)
public class CityGroupCheck {
	// 以站為單位下載到站時間的城市 (倫敦、愛丁堡): 一站一站查詢, 沒有整條路線的車輛位置
	static final List<String> losGroupCities = Arrays.asList("lon", "edb");
	// 紐約與同樣以路線查詢車輛、以站位代碼顯示的城市 (華盛頓 wdc, wdt)
	static final List<String> nycGroupCities = Arrays.asList("nyc", "wdc", "wdt");

	/**
	 * Matching is on the prefix, so both "lon" and a route id starting with "lon" count.
	 */
	public static boolean isLOSGroupCity(String id) {
		return inGroup(losGroupCities, id);
	}

	public static boolean isNYCGroupCity(String id) {
		return inGroup(nycGroupCities, id);
	}

	// 自己伺服器網址中, 位址與程式名稱之間的路徑 (測試資料庫的參數另外附在查詢字串); 目前不需要
	public static String getValue1(String testUrl) {
		// testUrl is ignored; the value comes from UrlParts.getPrefix.
		return UrlParts.getPrefix();
	}

	// 程式名稱之後的副檔名; 目前不需要
	public static String getValue2(String type) {
		// type is ignored; the value comes from UrlParts.getSuffix.
		return UrlParts.getSuffix();
	}

	static boolean inGroup(List<String> cities, String id) {
		// A null id, or one shorter than three characters, is never in a group.
		return id != null && id.length() >= 3 && cities.contains(id.substring(0, 3));
	}

	// 畫面的廣告代碼, 與路線紀錄一併送到自己的伺服器
	public static void setRouteFare(String code) {
		FeedbackDataFetcher.setRouteCode(code);
	}

	// 各城市路線的到站時間: 交給到站時間的下載核心, 由該城市的下載程式填入 EstimateTimeInfo
	// (紐約 BusScheduleParser, 愛丁堡 BusDataPreparer; 其他城市讀 RealtimeFeedLoader 的 GTFS-realtime 班次更新)
	static void downloadRoute(String routeId) {
		// The call runs on the caller's thread, so each method below returns only after the kernel
		// call has returned.
		new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", false);
	}

	/**
	 * The city-named methods from here on differ only in name; each delegates to downloadRoute.
	 */
	public static void downloadEstimateTimeNYCRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeWDCRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeWDTRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeCTARouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeCTALTrainRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeSydRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeEDBRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeOCTRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeDUBRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeTOURouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeBarRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeBruRouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void downloadEstimateTimeIRERouteId(String routeId) {
		downloadRoute(routeId);
	}

	public static void getLondonTubeData(String routeId) {
		downloadRoute(routeId);
	}

	/**
	 * Both stop-level entry points share downloadStopArrivalTime.
	 */
	public static HashMap<String, Integer> downloadLonStopArrivalTime(String routeId, String plateNum, ArrayList<BusLocationInfo> buses) {
		return downloadStopArrivalTime(routeId, plateNum, buses);
	}

	public static HashMap<String, Integer> downloadCTAStopArrivalTime(String routeId, String plateNum, ArrayList<BusLocationInfo> buses) {
		return downloadStopArrivalTime(routeId, plateNum, buses);
	}

	/**
	 * Downloads the route's arrival times, adds its vehicles to buses and returns stopId → seconds:
	 * of the plate's vehicle, or of every stop without a plate.
	 */
	static HashMap<String, Integer> downloadStopArrivalTime(String routeId, String plateNum, ArrayList<BusLocationInfo> buses) {
		// The download runs first, so the provider and stop reads below see what it produced.
		downloadRoute(routeId);
		// buses is appended to, not cleared, and must be non-null. Vehicles added by earlier calls
		// stay in it.
		buses.addAll(EstimateTimeProvider.getBusLocation(routeId));
		// With a plate the map comes straight from EstimateTimeProvider, and the stop database is
		// not read.
		if (plateNum != null)
			return EstimateTimeProvider.getPlateNumEstimateTime(routeId, plateNum);
		HashMap<String, Integer> times = new HashMap<String, Integer>();
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		// After the refresh, stops whose estimateTime is negative are left out, so the map holds
		// only times of zero or more seconds.
		Util.refreshArrivalTime(stops);
		for (StopInfo stopInfo : stops) {
			if (stopInfo.estimateTime >= 0) times.put(stopInfo.stopId, stopInfo.estimateTime);
		}
		return times;
	}
}
