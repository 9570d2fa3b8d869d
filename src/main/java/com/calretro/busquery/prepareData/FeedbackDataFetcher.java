package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The app's own server (Config.serverAddress): route logs, stop and route schedules, driving logs
 * of the buses, fares, and a few settings. Only the app calls it, so it reads the address from
 * Config. Every call returns null (or "") when the server cannot be reached or answers something
 * unreadable; the callers show their own "no data" message then.
 */
public class FeedbackDataFetcher {
	// 由畫面設定 (廣告代碼), 寫入路線紀錄時一併送出
	static String routeCode = "";
	// 台鐵/高鐵資料版本, 每種只向伺服器問一次
	static HashMap<String, String> traVersion = new HashMap<String, String>();

	// 不在 Config.cityId 中的城市代碼的中文名稱
	static final String[][] cityNameZh = {
			{"tpe", "台北市"}, {"ntp", "新北市"}, {"kee", "基隆市"}, {"tao", "桃園市"}, {"hsn", "新竹縣"},
			{"hsc", "新竹市"}, {"mia", "苗栗縣"}, {"tch", "台中市"}, {"chc", "彰化縣"}, {"nan", "南投縣"},
			{"yun", "雲林縣"}, {"cyc", "嘉義市"}, {"cyi", "嘉義縣"}, {"tan", "台南市"}, {"ksn", "高雄市"},
			{"pin", "屏東縣"}, {"yil", "宜蘭縣"}, {"hua", "花蓮縣"}, {"tai", "台東縣"}, {"pen", "澎湖縣"},
			{"kin", "金門縣"}, {"int", "公路客運"}, {"tmr", "台北捷運"}, {"tam", "桃園捷運"},
			{"kmr", "高雄捷運"}, {"dlr", "淡海輕軌"}, {"hkb", "香港"}};

	public static String getSvr() {
		return Config.serverAddress;
	}

	public static void setRouteCode(String code) {
		routeCode = code;
	}

	/**
	 * Hidden (encoded) text is not decoded here: it is handed on unchanged.
	 */
	public static String dec(String text) {
		return text;
	}

	/**
	 * GET the url and return the body, or null when it fails.
	 */
	public static String downloadHostMonsterInfo(String url) {
		return download(url, null);
	}

	/**
	 * 記錄查詢: type 1 到站時間, 2 站牌, 3 附近地點. 在背景送出, 失敗不影響畫面.
	 */
	public static void writeRouteLog(final int type, final String city, final String serial, final String name, final String id, final double lat, final double log) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(getSvr() + "writeRouteLog", "type=" + type + "&city=" + enc(city) + "&serial=" + enc(serial)
						+ "&name=" + enc(name) + "&id=" + enc(id) + "&lat=" + lat + "&log=" + log + "&code=" + enc(routeCode));
			}
		}).start();
	}

	/**
	 * 一個站牌今日的預訂到站時間 (HTML, 以 "Timetables" 為標題)
	 */
	public static String getStopSchedule(String routeId, String goBack, String stopId, int seq, int firstStopNo, String pName) {
		return download(getSvr() + "getStopSchedule?routeid=" + enc(routeId) + "&goback=" + enc(goBack) + "&stopid=" + enc(stopId)
				+ "&seq=" + seq + "&first=" + firstStopNo + "&pname=" + enc(pName), null);
	}

	/**
	 * 依站位 (GTFS 城市) 查下幾班的預訂到站時間 (HTML)
	 */
	public static String getGTFSStopSchedule(String routeId, String goBack, String stopLocationId, int sequenceNo) {
		return download(getSvr() + "getGTFSStopSchedule?routeid=" + enc(routeId) + "&goback=" + enc(goBack)
				+ "&stoplocationid=" + enc(stopLocationId) + "&seq=" + sequenceNo, null);
	}

	/**
	 * 某班次 (發車時間 arrivalTime, "lastbus" 為末班) 各站的到站時間:
	 * [{"d":方向,"cm":中文說明,"em":英文說明,"s":[{"i":stopId,"t":"HH:mm"}...]}...]
	 */
	public static JSONArray getBusSchedule(String[] routeIds, String arrivalTime, String weekday, String date, String sn) {
		try {
			StringBuilder ids = new StringBuilder();
			for (String routeId : routeIds) {
				if (ids.length() > 0) ids.append(",");
				ids.append(routeId);
			}
			String json = download(getSvr() + "getBusSchedule?routeid=" + enc(ids.toString()) + "&time=" + enc(arrivalTime)
					+ "&weekday=" + enc(weekday) + "&date=" + enc(date) + "&sn=" + enc(sn), null);
			if (json == null) return null;
			return new JSONArray(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 一輛車 (dateIndex 0 今日, 1 昨日) 的行車記錄: {"n":同時段,"p":車牌,"car":[{"id","s","t","d"}...],"l":[本路線車牌...]}.
	 * 沒有車牌時以 firstCarInfo (站序, 方向, 時間) 找那個時段經過該站的車.
	 */
	public static JSONObject getCarInfo(String routeId, String plateNum, int dateIndex, String pName, String stopId, CarInfo firstCarInfo) {
		String extra = "";
		if (firstCarInfo != null) {
			extra = "&seq=" + enc(firstCarInfo.sequenceNo) + "&goback=" + enc(firstCarInfo.goBack) + "&time=" + enc(firstCarInfo.arrivalName);
		}
		return getCarInfo(routeId, plateNum, dateIndex, pName, stopId, extra);
	}

	public static JSONObject getCarInfo(String routeId, String plateNum, int dateIndex, String pName, String stopId) {
		return getCarInfo(routeId, plateNum, dateIndex, pName, stopId, "");
	}

	static JSONObject getCarInfo(String routeId, String plateNum, int dateIndex, String pName, String stopId, String extra) {
		try {
			String json = download(getSvr() + "getCarInfo?routeid=" + enc(routeId) + "&platenum=" + enc(plateNum) + "&dateindex=" + dateIndex
					+ "&pname=" + enc(pName) + "&stopid=" + enc(stopId) + extra, null);
			if (json == null) return null;
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 一天 ("MM-dd") 各車牌的發車時間: 鍵 "0"/"1" 表示有該方向, 其他鍵為車牌 → {方向 → 發車時間}
	 */
	public static HashMap<String, HashMap<String, ArrayList<String>>> getCarLog(String routeId, String date) {
		try {
			String json = download(getSvr() + "getCarLog?routeid=" + enc(routeId) + "&date=" + enc(date), null);
			if (json == null) return null;
			JSONObject obj = new JSONObject(json);
			HashMap<String, HashMap<String, ArrayList<String>>> result = new HashMap<String, HashMap<String, ArrayList<String>>>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				result.put(key, toListMap(obj.getJSONObject(key)));
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 一天 ("MM-dd") 車輛到達一個站牌的時間
	 */
	public static ArrayList<String> getCarLogByStopId(String routeId, String stopId, String date, String packageName) {
		try {
			String json = download(getSvr() + "getCarLogByStopId?routeid=" + enc(routeId) + "&stopid=" + enc(stopId)
					+ "&date=" + enc(date) + "&pkg=" + enc(packageName), null);
			if (json == null) return null;
			return toList(new JSONArray(json));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 上下車站計費的城市: 上車站到下車站的票價, stopId → ["全票_學生_優待_@"], 可帶 "header"
	 */
	public static HashMap<String, ArrayList<String>> getCityBusFare(String routeId, String fromStopId, String toStopId, String language) {
		return getFareMap(getSvr() + "getCityBusFare?routeid=" + enc(routeId) + "&from=" + enc(fromStopId) + "&to=" + enc(toStopId)
				+ "&lang=" + enc(language));
	}

	/**
	 * 從 src 站到同一路線各站的票價: stopId → ["單程票_電子票證_優待票_分鐘"], 可帶 "header", "srclist"
	 */
	public static HashMap<String, ArrayList<String>> getMRTFare(String city, String src, String routeId) {
		return getFareMap(getSvr() + "getMRTFare?city=" + enc(city) + "&src=" + enc(src) + "&routeid=" + enc(routeId));
	}

	/**
	 * 台鐵/高鐵資料版本 (例如 "v3"); 查不到時為 ""
	 */
	public static String getTRAVersion(String trailType) {
		synchronized (traVersion) {
			String version = traVersion.get(trailType);
			if (version != null) return version;
		}
		String version = download(getSvr() + "getTRAVersion?type=" + enc(trailType), null);
		if (version == null) return "";
		version = version.trim();
		synchronized (traVersion) {
			traVersion.put(trailType, version);
		}
		return version;
	}

	/**
	 * 附近地點中常被查詢的種類: {"countThreshold","maxTypes","result":[{"data":[種類,次數]}...]} (第一筆為欄名)
	 */
	public static String getPopularNearbyTypeJson(String template, String language) {
		return download(getSvr() + "getPopularNearbyType?template=" + enc(template) + "&lang=" + enc(language), null);
	}

	/** The city databases the server offers, [{"id":城市代碼,"name":名稱,"db":資料夾}]; null when it gives none. */
	public static JSONArray getCityDBList() {
		try {
			String json = download(getSvr() + "getCityDB", null);
			return json == null ? null : new JSONArray(json);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getCityNameZh(String cityId) {
		for (String[] city : cityNameZh) {
			if (city[0].equals(cityId)) return city[1];
		}
		return cityId;
	}

	static HashMap<String, ArrayList<String>> getFareMap(String url) {
		try {
			String json = download(url, null);
			if (json == null) return null;
			return toListMap(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	static HashMap<String, ArrayList<String>> toListMap(JSONObject obj) throws Exception {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toList(obj.getJSONArray(key)));
		}
		return map;
	}

	static ArrayList<String> toList(JSONArray array) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * GET (post == null) or form POST; the body as UTF-8 text, null on any failure or a status
	 * other than 200.
	 */
	static String download(String url, String post) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (post != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != 200) return null;
			return FileUtil.readText(conn.getInputStream());
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
