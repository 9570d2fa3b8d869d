/*
 * Each system's stations are downloaded once into stationTable and then reused by the id lookup
 * and the nearest-station search. Only one daily timetable is cached, under a single system@date
 * key. Every request goes through download, which adds the MotcAuth headers and fails on non-200,
 * and then through dataArray, which unwraps v2 or v3 replies. Name lookups search only tables
 * already loaded, so a loader such as getStationList has to run first. Methods that download catch
 * failures, print the trace and return null, an empty array or a result without that system,
 * rather than throwing.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.MotcAuth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 台鐵 (TRA) 與高鐵 (THSR) 資料: 車站, 最近車站, 每日時刻表, 誤點 (列車位置), 票價, 經交通部 PTX/TDX API
 * (MotcAuth 的網址與簽章). 台鐵用 MotcAuth.traVersion (v3 或 v2) 的路徑, 高鐵用 v2. v2 回應為陣列, v3 為
 * 包著陣列的物件; 兩者在這裡統一成同樣的欄位.
 * 系統代碼: "tra" 台鐵, "thsr" 高鐵 ("hsr", "THSR" 亦可).
 */
public class GetTRAInfo {

	// 各系統的車站 (StationID -> API 的車站物件, 加上 FacilityMapURLs), 依 API 順序
	static HashMap<String, LinkedHashMap<String, JSONObject>> stationTable = new HashMap<String, LinkedHashMap<String, JSONObject>>();
	// 最近一次 getStationList 的系統; 以站名找車站時先找這個系統
	static String currentType = "tra";
	// 最近一次下載的每日時刻表 (系統@日期)
	static String timetableKey = null;
	/**
	 * Only one timetable is held at a time; asking for another system or date replaces it.
	 */
	static JSONArray timetable = null;

	// 台鐵 v3 票價的車種代碼與票種代碼
	static String[] fareTrainTypes = {"", "自強", "莒光", "復興/區間", "普快"};
	/**
	 * Index 0 of both tables is never returned, because codeName maps 0 and out-of-range codes to
	 * "".
	 */
	static String[] fareClasses = {"", "成人", "學生", "孩童", "敬老", "愛心"};

	// 國家/地區名稱 (中文或英文) 與國碼, 航空站分組的國旗用
	static String[][] countryCodes = {
			{"台灣", "Taiwan", "TW"}, {"臺灣", "Taiwan", "TW"}, {"日本", "Japan", "JP"}, {"韓國", "Korea", "KR"},
			{"中國", "China", "CN"}, {"香港", "Hong Kong", "HK"}, {"澳門", "Macau", "MO"}, {"美國", "USA", "US"},
			{"新加坡", "Singapore", "SG"}, {"泰國", "Thailand", "TH"}, {"越南", "Vietnam", "VN"},
			{"菲律賓", "Philippines", "PH"}, {"馬來西亞", "Malaysia", "MY"}, {"英國", "United Kingdom", "GB"}
	};

	/**
	 * Case is ignored, so "THSR" and "Hsr" also give "thsr"; null and any other text give "tra".
	 */
	public static String typeCode(String type) {
		if (type != null && (type.equalsIgnoreCase("thsr") || type.equalsIgnoreCase("hsr")))
			return "thsr";
		return "tra";
	}

	/**
	 * The check is an exact match on "v3"; any other traVersion, null included, takes the v2
	 * paths.
	 */
	static boolean traV3() {
		return "v3".equals(MotcAuth.traVersion);
	}

	// 例如 http://ptx.transportdata.tw/MOTC/v3/Rail/TRA
	static String baseUrl(String code) {
		// Any code other than "thsr" is treated as TRA.
		if (code.equals("thsr"))
			return MotcAuth.buildUrl("thsr") + "/Rail/THSR";
		return MotcAuth.buildUrl("tra") + "/Rail/TRA";
	}

	/**
	 * Sends a GET with a 10 s connect timeout and a 20 s read timeout and returns the body text. A
	 * non-200 reply throws an IOException that names the code and the URL, and the finally block
	 * disconnects in every case.
	 */
	static String download(String address) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			con.setRequestProperty("Accept", "application/json");
			// The auth headers must be set before getResponseCode, because that call sends the
			// request.
			MotcAuth.addPtxAuthHeaders(address, con);
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + address);
			return FileUtil.readText(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	// v2 的回應本身是陣列, v3 是物件, 陣列在 name 欄位
	static JSONArray dataArray(String text, String name) throws JSONException {
		// nextValue reads the first JSON value, so the same code accepts a bare array (v2) or a
		// wrapping object (v3).
		Object value = new JSONTokener(text).nextValue();
		if (value instanceof JSONArray)
			return (JSONArray) value;
		// A v3 object without the named array yields an empty array instead of failing, e.g. zero
		// stations.
		JSONArray array = ((JSONObject) value).optJSONArray(name);
		return array == null ? new JSONArray() : array;
	}

	// 載入某系統的車站及設施, 已載入過的直接傳回; 失敗時為 null
	static synchronized LinkedHashMap<String, JSONObject> loadStations(String code) {
		// The method is synchronized on the class, so concurrent first calls download only once. A
		// failed load stores nothing, so the next call tries again.
		LinkedHashMap<String, JSONObject> table = stationTable.get(code);
		if (table != null)
			return table;
		try {
			JSONArray stations = dataArray(download(baseUrl(code) + "/Station?$format=JSON"), "Stations");
			table = new LinkedHashMap<String, JSONObject>();
			for (int i = 0; i < stations.length(); i++) {
				JSONObject station = stations.getJSONObject(i);
				// If a StationID repeats, the later object replaces the earlier one but keeps the
				// first insertion position, as LinkedHashMap does on re-put.
				table.put(station.getString("StationID"), station);
			}
			// 設施清單失敗時車站仍可用
			try {
				JSONArray facilities = dataArray(download(baseUrl(code) + "/StationFacility?$format=JSON"), "StationFacilities");
				for (int i = 0; i < facilities.length(); i++) {
					JSONObject item = facilities.getJSONObject(i);
					JSONObject station = table.get(item.optString("StationID"));
					// Facility entries for unknown stations, or without FacilityMapURLs, are
					// skipped. The URL array is written into the cached station object itself.
					if (station != null && item.has("FacilityMapURLs"))
						station.put("FacilityMapURLs", item.getJSONArray("FacilityMapURLs"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The table is cached once the station list has parsed, even if facilities failed, so
			// missing facilities are not fetched again until reset.
			stationTable.put(code, table);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return table;
	}

	// 某系統全部車站 (API 的車站物件), 並設為目前系統; 下載失敗時為空陣列
	public static JSONArray getStationList(String type) {
		String code = typeCode(type);
		// currentType changes even when the download fails, so later name lookups still search
		// this system first.
		currentType = code;
		LinkedHashMap<String, JSONObject> table = loadStations(code);
		if (table == null)
			return new JSONArray();
		return new JSONArray(table.values());
	}

	// 清除某系統已載入的車站及時刻表, 下次使用時重新下載
	public static synchronized void reset(String type) {
		// Shares the class lock with loadStations and getDailyTimetable, so clearing never
		// interleaves with a load.
		String code = typeCode(type);
		stationTable.remove(code);
		// Only a timetable whose key starts with "code@" is dropped; e.g. reset("hsr") clears a
		// "thsr@..." timetable and leaves a TRA one.
		if (timetableKey != null && timetableKey.startsWith(code + "@")) {
			timetableKey = null;
			timetable = null;
		}
	}

	// 台/臺 視為相同
	static String normalize(String name) {
		// Only 台 is rewritten, so "台北" and "臺北" compare equal; trim removes outer spaces.
		return name.replace("台", "臺").trim();
	}

	// 以中文或英文站名找車站, 先找目前系統, 再找另一系統 (只找已載入的)
	static JSONObject findStation(String name) {
		if (name == null || name.isEmpty())
			return null;
		String target = normalize(name);
		// Both systems are always searched, but the one set by the last getStationList goes first,
		// so a name shared by both resolves to that system.
		String[] order = currentType.equals("thsr") ? new String[]{"thsr", "tra"} : new String[]{"tra", "thsr"};
		for (String code : order) {
			LinkedHashMap<String, JSONObject> table = stationTable.get(code);
			if (table == null)
				continue;
			for (JSONObject station : table.values()) {
				JSONObject stationName = station.optJSONObject("StationName");
				if (stationName == null)
					continue;
				// Chinese names are compared after normalize on both sides, and English names
				// ignoring case against the trimmed input. The first match in API order wins.
				if (target.equals(normalize(stationName.optString("Zh_tw")))
						|| target.equalsIgnoreCase(stationName.optString("En")))
					return station;
			}
		}
		return null;
	}

	// 站名 (中文或英文) 的 StationID, 找不到時為 null
	public static String getTrainStationId(String name) {
		JSONObject station = findStation(name);
		return station == null ? null : station.optString("StationID");
	}

	// 站名 (中文或英文) 的車站資訊; 以英文站名查時設施名稱也用英文. 找不到時為 null
	public static TrainStationInfo getTrainStationInfo(String name) {
		JSONObject station = findStation(name);
		if (station == null)
			return null;
		// findStation only returns stations that have a StationName, so stationName is not null
		// here.
		JSONObject stationName = station.optJSONObject("StationName");
		JSONObject position = station.optJSONObject("StationPosition");
		// A missing position or coordinate becomes 0.
		TrainStationInfo info = new TrainStationInfo(stationName.optString("Zh_tw"), stationName.optString("En"),
				position == null ? 0 : position.optDouble("PositionLat", 0),
				position == null ? 0 : position.optDouble("PositionLon", 0));
		// English mode is chosen when the query does not normalize to the Chinese name; e.g. "台北"
		// becomes "臺北" and stays Chinese, while "Taipei" switches facility names to En.
		boolean english = !normalize(name).equals(normalize(info.name));
		JSONArray facilities = station.optJSONArray("FacilityMapURLs");
		if (facilities != null) {
			for (int i = 0; i < facilities.length(); i++) {
				JSONObject facility = facilities.optJSONObject(i);
				JSONObject facilityName = facility.optJSONObject("Name");
				String text = facilityName == null ? "" : facilityName.optString(english ? "En" : "Zh_tw");
				info.facility.add(new Facility(text, facility.optString("URL")));
			}
		}
		return info;
	}

	// 某系統 ("tra", "hsr"/"thsr") 某 StationID 的車站物件 (含 StationPosition), 找不到時為 null
	public static JSONObject getTrainStationInfo(String type, String stationId) {
		// Loads the table on demand but, unlike getStationList, leaves currentType unchanged.
		LinkedHashMap<String, JSONObject> table = loadStations(typeCode(type));
		if (table == null)
			return null;
		return table.get(stationId);
	}

	/**
	 * 離 (lat, log) 最近的台鐵站及高鐵站: {"tra": 車站, "thsr": 車站}, 車站為 {StationID, StationName{Zh_tw, En},
	 * PositionLat, PositionLon, Distance (公尺)}. 下載不到的系統不列出.
	 */
	public static JSONObject getNearestStation(double lat, double log) {
		JSONObject ret = new JSONObject();
		for (String code : new String[]{"tra", "thsr"}) {
			LinkedHashMap<String, JSONObject> table = loadStations(code);
			if (table == null)
				continue;
			JSONObject nearest = null;
			// Stations without a StationPosition are skipped, and a missing coordinate inside a
			// position counts as 0.
			double nearestDistance = Double.MAX_VALUE;
			for (JSONObject station : table.values()) {
				JSONObject position = station.optJSONObject("StationPosition");
				if (position == null)
					continue;
				double distance = GPSDistance.GetDistance(lat, log, position.optDouble("PositionLat", 0), position.optDouble("PositionLon", 0));
				// The strict < keeps the earlier station in API order when distances tie.
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = station;
				}
			}
			// When no station in the table has a position, nearest stays null and the system is
			// left out of the result.
			if (nearest == null)
				continue;
			try {
				// getDouble here throws if a coordinate is missing, unlike the optDouble used
				// while searching; the JSONException drops only this system.
				JSONObject position = nearest.getJSONObject("StationPosition");
				JSONObject item = new JSONObject();
				item.put("StationID", nearest.getString("StationID"));
				item.put("StationName", nearest.getJSONObject("StationName"));
				item.put("PositionLat", position.getDouble("PositionLat"));
				item.put("PositionLon", position.getDouble("PositionLon"));
				// The cast truncates the distance, e.g. 1234.9 becomes 1234.
				item.put("Distance", (int) nearestDistance);
				ret.put(code, item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 某日 (yyyy-MM-dd) 全部列車, 每班為 {TrainInfo{TrainNo, Direction, TrainTypeName{Zh_tw, En}, StartingStationName,
	 * EndingStationName, ...}, StopTimes[{StopSequence, StationID, StationName{Zh_tw, En}, ArrivalTime,
	 * DepartureTime}]}; v2 的 DailyTrainInfo 改放在 TrainInfo, 高鐵的車種為「高鐵」. 下載失敗時為 null.
	 */
	public static synchronized JSONArray getDailyTimetable(String type, String date) {
		String code = typeCode(type);
		String key = code + "@" + date;
		// typeCode runs first, so "hsr" and "thsr" share the key "thsr@<date>" and hit the same
		// cache. Any other date text is a miss.
		if (key.equals(timetableKey))
			return timetable;
		// TRA under v3 uses DailyTrainTimetable; THSR and TRA under v2 use DailyTimetable.
		String path = code.equals("tra") && traV3() ? "/DailyTrainTimetable/TrainDate/" : "/DailyTimetable/TrainDate/";
		try {
			JSONArray trains = dataArray(download(baseUrl(code) + path + date + "?$format=JSON"), "TrainTimetables");
			for (int i = 0; i < trains.length(); i++) {
				JSONObject train = trains.getJSONObject(i);
				// v2 trains carry DailyTrainInfo, which is also stored under TrainInfo so callers
				// read one field name. A train with neither field throws, and then the whole call
				// returns null.
				if (!train.has("TrainInfo"))
					train.put("TrainInfo", train.getJSONObject("DailyTrainInfo"));
				JSONObject info = train.getJSONObject("TrainInfo");
				// Any info without TrainTypeName, TRA included, gets the 高鐵/THSR name.
				if (!info.has("TrainTypeName"))
					info.put("TrainTypeName", new JSONObject().put("Zh_tw", "高鐵").put("En", "THSR"));
			}
			// The key and array are set only after every train has been normalized, so a failure
			// leaves the previous cache in place.
			timetableKey = key;
			timetable = trains;
			return trains;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 台鐵行駛中列車的位置與誤點: [{TrainNo, StationID, StationName{Zh_tw, En}, DelayTime (分), UpdateTime}],
	 * 只留車次為 trainNo (null 或空白為全部) 且所在站為 stationId (null 為全部) 的. 下載失敗時為 null.
	 */
	public static JSONArray downloadDelayInfo(String trainNo, String stationId) {
		// v3 reads TrainLiveBoard and v2 reads LiveTrainDelay; a v3 reply carries its array under
		// TrainLiveBoards.
		String path = traV3() ? "/TrainLiveBoard" : "/LiveTrainDelay";
		try {
			JSONArray all = dataArray(download(baseUrl("tra") + path + "?$format=JSON"), "TrainLiveBoards");
			JSONArray ret = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject item = all.getJSONObject(i);
				// A null or empty trainNo keeps every train.
				if (trainNo != null && !trainNo.isEmpty() && !trainNo.equals(item.optString("TrainNo")))
					continue;
				// stationId skips this filter only when it is null; an empty string keeps only
				// items whose StationID is "".
				if (stationId != null && !stationId.equals(item.optString("StationID")))
					continue;
				ret.put(item);
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 台鐵某車次目前的位置 (downloadDelayInfo 的一筆), 未行駛或失敗時為 null
	public static JSONObject getTrainPosition(String trainNo) {
		// The whole live board is downloaded for one train, and only the first matching entry is
		// returned.
		JSONArray list = downloadDelayInfo(trainNo, null);
		if (list == null || list.length() == 0)
			return null;
		return list.optJSONObject(0);
	}

	/**
	 * 兩站間票價: [{TicketType, Price}]. 高鐵 (v2) 與台鐵 v2 的票種原為文字; 台鐵 v3 的代碼改為「車種+票種」,
	 * 例如「自強成人」. 下載失敗時為 null.
	 */
	public static JSONArray downloadTicketInfo(String type, String startId, String destinationId) {
		String code = typeCode(type);
		try {
			JSONArray odFares = dataArray(download(baseUrl(code) + "/ODFare/" + startId + "/to/" + destinationId + "?$format=JSON"), "ODFares");
			JSONArray ret = new JSONArray();
			for (int i = 0; i < odFares.length(); i++) {
				JSONObject odFare = odFares.getJSONObject(i);
				// A TrainType outside 1 to 4, or one that is absent (optInt gives 0), becomes ""
				// through codeName.
				String trainType = codeName(fareTrainTypes, odFare.optInt("TrainType"));
				JSONArray fares = odFare.getJSONArray("Fares");
				for (int j = 0; j < fares.length(); j++) {
					JSONObject fare = fares.getJSONObject(j);
					// A string TicketType is kept as is. Any other type, such as a number, becomes
					// the train type plus the fare class; e.g. TrainType 1 with FareClass 1 gives
					// "自強成人".
					Object ticketType = fare.get("TicketType");
					String name = ticketType instanceof String ? (String) ticketType
							: trainType + codeName(fareClasses, fare.optInt("FareClass"));
					// getInt throws when Price is missing, and then the whole call returns null.
					ret.put(new JSONObject().put("TicketType", name).put("Price", fare.getInt("Price")));
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns names[code] only when 1 <= code < names.length, so 0, negatives and unknown codes
	 * give "".
	 */
	static String codeName(String[] names, int code) {
		return code > 0 && code < names.length ? names[code] : "";
	}

	// 國家/地區名稱的國碼 (例如「日本」或 "Japan" 為 "JP"), 不認得時為 null
	public static String getCountryCodeFromName(String name) {
		if (name == null)
			return null;
		for (String[] country : countryCodes) {
			// Entries are checked in table order and the first hit wins. The Chinese name must
			// appear as written and the English one ignoring case, e.g. "Tokyo, Japan" gives "JP".
			if (name.contains(country[0]) || name.toLowerCase().contains(country[1].toLowerCase()))
				return country[2];
		}
		return null;
	}
}
