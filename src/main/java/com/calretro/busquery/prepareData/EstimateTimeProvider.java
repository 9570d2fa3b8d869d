package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.util.Util;
import com.calretro.busquery.util.ZipWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipOutputStream;

// 畫面取用已下載的到站資料
public class EstimateTimeProvider {
	// 香港即時到站的顯示語言
	static String hkRealtimeLanguage = "Zh_tw";

	// 某車牌的車到路線各站的秒數 (stopId → 秒), 沒有資料時為空
	public static HashMap<String, Integer> getPlateNumEstimateTime(String routeId, String plateNum) {
		return EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
	}

	// GTFS 城市的站牌以站位代碼 (站牌上的號碼) 顯示: 時刻表城市與取 GTFS 站牌時刻表的雪梨、都柏林、TOU、布魯塞爾
	// (華盛頓的站名已帶代碼; 芝加哥、渥太華、巴塞隆納、愛爾蘭、威靈頓由畫面另外判斷)
	public static boolean isShowStopLocationIdGTFSCity(String id) {
		return DownloadEstimateTime.isSupportedGFTSScheduleCity(id) || CityGroupCheck.inGroup(Arrays.asList("syd", "dub", "iri", "tou", "bru"), id);
	}

	// 常用站牌備份: 檔案以檔名壓進 zipName (還原時解到 Config.rootPath)
	public static void compFiles(ArrayList<String> files, String zipName) {
		boolean opened = false;
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipName));
			opened = true;
			try {
				for (String name : files) {
					File file = new File(name);
					if (!file.isFile()) continue;
					ZipWriter.addFile(zos, file, file.getName());
				}
			} finally {
				zos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (opened) new File(zipName).delete();
			throw new RuntimeException(e);
		}
	}

	public static ArrayList<Double> downloadRoutePath(String language, Double fromLat, Double fromLog, Double toLat, Double toLog) {
		return Gr.downloadRoutePath(language, fromLat, fromLog, toLat, toLog);
	}

	public static void getMRTNearestStation(double lat, double log, JSONObject ret, double maxDistance) {
		Gr.getMRTNearestStation(lat, log, ret, maxDistance);
	}

	public static String getNotificationHintPicPath(String pictureName, String language) {
		return Gr.getNotificationHintPicPath(pictureName, language);
	}

	/**
	 * The shape of one direction of a route: "LATLON" and the lat,lon pairs of its stops in order,
	 * from the city database; empty when the route has no stops in that direction.
	 */
	public static String[] downloadRouteEncodedShape(String routeId, String direction) {
		StringBuilder shape = new StringBuilder();
		for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			if (!direction.equals(stopInfo.goBack)) continue;
			shape.append(shape.length() == 0 ? "LATLON" : ",").append(stopInfo.lat()).append(",").append(stopInfo.log());
		}
		return shape.length() == 0 ? new String[0] : new String[]{shape.toString()};
	}

	/**
	 * The shape of each direction of a route ("0" first) as an encoded polyline through its stops.
	 */
	public static ArrayList getRouteShape(String routeId) {
		ArrayList<String> shapes = new ArrayList<String>();
		for (String direction : new String[]{"0", "1"}) {
			StringBuilder encoded = new StringBuilder();
			long lastLat = 0, lastLog = 0;
			for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				if (!direction.equals(stopInfo.goBack)) continue;
				long lat = Math.round(stopInfo.lat() * 1e5), log = Math.round(stopInfo.log() * 1e5);
				encodeValue(lat - lastLat, encoded);
				encodeValue(log - lastLog, encoded);
				lastLat = lat;
				lastLog = log;
			}
			if (encoded.length() > 0) shapes.add(encoded.toString());
		}
		return shapes;
	}

	// Google 編碼折線的一個值
	static void encodeValue(long value, StringBuilder out) {
		value = value < 0 ? ~(value << 1) : value << 1;
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}

	/**
	 * The vehicles of a route: the positions the city's fetcher gives (Tainan, Kaohsiung,
	 * Edinburgh, GTFS-realtime cities); elsewhere each plate stands at the stop it reaches first,
	 * from the downloaded arrival times, or, when these carry no plates, PTX's positions.
	 */
	public static ArrayList<BusLocationInfo> getBusLocation(String routeId) {
		ArrayList<BusLocationInfo> result = new ArrayList<BusLocationInfo>();
		try {
			ArrayList list = null;
			if (routeId.startsWith("tan")) {
				list = new BusDataFetcher().loadBusLocations(routeId, new ArrayList());
			} else if (routeId.startsWith("ksn")) {
				list = new BusDataFetcher().downloadBusLocations(routeId, new ArrayList());
			} else if (routeId.startsWith("edb")) {
				list = new BusDataPreparer().fetchBusLocations(routeId);
			} else if (DownloadEstimateTime.isSupportedGFTSCity(routeId)) {
				list = RealtimeFeedLoader.buildBusLocations(routeId);
			}
			if (list != null) {
				for (Object o : list) result.add((BusLocationInfo) o);
				return result;
			}
		} catch (Exception e) {
		}
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		Util.refreshArrivalTime(stops);
		HashMap<String, StopInfo> nextStop = new HashMap<String, StopInfo>();
		for (StopInfo stopInfo : stops) {
			if (stopInfo.plateNum == null || stopInfo.plateNum.isEmpty() || stopInfo.estimateTime < 0) continue;
			for (String plate : stopInfo.plateNum.split("<>")[0].split("\n")) {
				plate = plate.trim();
				StopInfo old = nextStop.get(plate);
				if (!plate.isEmpty() && (old == null || stopInfo.estimateTime < old.estimateTime)) nextStop.put(plate, stopInfo);
			}
		}
		for (String plate : nextStop.keySet()) {
			StopInfo stopInfo = nextStop.get(plate);
			BusLocationInfo info = new BusLocationInfo(plate, stopInfo.lat(), stopInfo.log(), Integer.parseInt(stopInfo.goBack), "", "");
			info.routeId = routeId;
			info.stopInfo = stopInfo;
			result.add(info);
		}
		// 到站資料沒有車牌 (臺北): 交通部 PTX 定時定位中本路線的公車
		if (result.isEmpty()) result = getPtxBusLocation(routeId);
		return result;
	}

	/**
	 * The vehicles of a route in PTX's RealTimeByFrequency feed of its city (BusPositionData),
	 * matched by the route's name (Chinese or English); empty for other cities or when the feed fails.
	 */
	static ArrayList<BusLocationInfo> getPtxBusLocation(String routeId) {
		ArrayList<BusLocationInfo> result = new ArrayList<BusLocationInfo>();
		try {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			for (int i = 0; i < BusPositionData.ptxCity.length && routeInfo != null; i += 2) {
				if (!routeId.startsWith(BusPositionData.ptxCity[i])) continue;
				JSONArray buses = new JSONArray(NearbyAPI.fetchRealtimeData(BusPositionData.ptxBusUrl + BusPositionData.ptxCity[i + 1] + "?$format=JSON"));
				for (int k = 0; k < buses.length(); k++) {
					JSONObject bus = buses.getJSONObject(k);
					JSONObject position = bus.optJSONObject("BusPosition");
					JSONObject routeName = bus.getJSONObject("RouteName");
					// 路線名依載入的語言
					if (position == null || !(routeInfo.name.equals(routeName.optString("Zh_tw")) || routeInfo.name.equals(routeName.optString("En")))) continue;
					BusLocationInfo info = new BusLocationInfo(bus.optString("PlateNumb"), position.getDouble("PositionLat"), position.getDouble("PositionLon"),
							bus.optInt("Direction"), bus.optString("Speed"), bus.optString("Azimuth"));
					info.routeId = routeId;
					result.add(info);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Puts the seconds the plate's vehicle needs to each stop into stopInfoWs (emptied first when
	 * bReplace) and sets the stop it reaches first as the stopInfo of that vehicle in busInfo.
	 */
	public static void mergeAccurateStopIdToBusLocation(String routeId, String plateNum, ArrayList<BusLocationInfo> busInfo, HashMap<String, Integer> stopInfoWs, boolean bReplace) {
		if (bReplace) stopInfoWs.clear();
		stopInfoWs.putAll(getPlateNumEstimateTime(routeId, plateNum));
		StopInfo first = null;
		for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			Integer seconds = stopInfoWs.get(stopInfo.stopId);
			if (seconds != null && seconds >= 0 && (first == null || seconds < stopInfoWs.get(first.stopId))) first = stopInfo;
		}
		if (first == null || busInfo == null) return;
		for (BusLocationInfo info : busInfo) {
			if (plateNum != null && plateNum.equals(info.plateNum)) info.stopInfo = first;
		}
	}

	/**
	 * A query on the app's own server ("<s>" stands for select): {"result":[{"data":[欄名...]},
	 * {"data":[值...]}...]}; null when it fails.
	 */
	public static JSONObject getStatementJSON(String statement) {
		try {
			String json = FeedbackDataFetcher.download(FeedbackDataFetcher.getSvr() + "getStatementJSON", "sql=" + FeedbackDataFetcher.enc(statement));
			return json == null ? null : new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	// 香港: 即時到站以站查詢, 路線的到站時間由下載核心 (DownloadEstimateTime) 讀 GTFS-realtime 班次更新
	public static void setHKRealtimeLanguage(String language) {
		hkRealtimeLanguage = language;
	}

	public static boolean isHKRealtimeRoute(String routeId) {
		return routeId != null && routeId.startsWith("hkb");
	}

	/**
	 * The arrival of one stop as HTML ("" when there is none): the route's arrival times are
	 * downloaded first.
	 */
	public static String getHKBusRealtime(String routeId, String stopId, String stopLocationId, String language) {
		new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", false);
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		stops.add(new StopInfo(routeId, stopId, stopLocationId, "0", 0, -99, null, null));
		EstimateTimeInfo.copyEstimateTime(stops);
		int seconds = stops.get(0).estimateTime;
		if (seconds < 0) return "";
		boolean english = (language != null ? language : hkRealtimeLanguage).toLowerCase().startsWith("en");
		return "<b><font color=\"#0000aa\">" + seconds / 60 + (english ? " min" : " 分鐘") + "</font></b>";
	}
}
