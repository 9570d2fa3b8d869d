/*
 * Answers nearby-place queries from two kinds of source: Google Places web requests (nearby
 * search, text search, details and photo URLs) and local comma-separated or GeoJSON data, each
 * turned into a list of NearbyInfo wrapped in a NearbyQueryInfo. queryNearbyInfo starts a
 * NearbyQueryThread, waits for it, and returns whatever has been stored in the instance field
 * nearbyQueryInfo by then. getRealtimeMask is one method that stores its result there. Every HTTP
 * request goes through fetchRealtimeData. The parsers report failure by returning null instead of
 * throwing. The static cache lists and their timestamps are shared by every instance.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.MotcAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 附近地點查詢: Google Places (nearby search / text search / details / photo) 與各種本地資料
 * (公廁、測速照相、自行車、口罩、公車位置...). 每次查詢由 NearbyQueryThread 在自己的執行緒做,
 * 結果放在 nearbyQueryInfo; 各類資料的快取是 static, 全部的 NearbyAPI 共用.
 */
public class NearbyAPI {
	public static boolean apiEnableFlag = true;
	// 自行車租借站加上即時可借/可還數 (交通部 PTX)
	public static boolean bGetRealtimeMOTCBike = true;
	// 公車位置快取的有效秒數
	public static int busLocationUpdateInterval = 30;
	// 一次查詢最多等幾毫秒
	public static int queryTimeout = 60000;

	/**
	 * Held by getRealtimeMask while it replaces maskCache, maskCacheTime and nearbyQueryInfo, so
	 * those three change in one step for anyone synchronizing on the same object.
	 */
	public static final Object cacheLock = new Object();
	/**
	 * Each cache is null until its loader first runs. getToilets and getSpeedCameras store a
	 * shallow copy of the list they return, so adding or removing entries in the returned list
	 * leaves the cache alone, but the NearbyInfo objects are shared.
	 */
	public static ArrayList<NearbyInfo> toiletCache = null;
	public static ArrayList<NearbyInfo> speedCameraCache = null;
	public static ArrayList<NearbyInfo> taxiStandCache = null;
	public static ArrayList<NearbyInfo> parkingLotCache = null;
	public static ArrayList<NearbyInfo> bikeCache = null;
	public static Date bikeCacheTime = null;
	/**
	 * getRealtimeMask sets this pair together, stamping the time at the moment the list is stored.
	 */
	public static ArrayList<NearbyInfo> maskCache = null;
	public static Date maskCacheTime = null;
	public static ArrayList<NearbyInfo> busPositionCache = null;
	public static Date busPositionCacheTime = null;
	public static ArrayList<NearbyInfo> luggageCache = null;
	public static Date luggageCacheTime = null;

	public static String maskUrl = "https://raw.githubusercontent.com/kiang/pharmacies/master/json/points.json";
	static String placeUrl = "https://maps.googleapis.com/maps/api/place/";
	/**
	 * getKey picks one entry uniformly at random for each request and passes it through dec.
	 */
	private static String[] apiKeys = { "YOUR_API_KEY" };

	// 城市代碼與市中心位置 (getNearestCity)
	static String[] cityCenter = {
			"tpe", "25.0375,121.5637", "ntp", "25.0120,121.4657", "kee", "25.1276,121.7392",
			"tao", "24.9936,121.3010", "hsn", "24.8138,120.9675", "tch", "24.1477,120.6736",
			"tan", "22.9999,120.2270", "ksn", "22.6273,120.3014", "yil", "24.7021,121.7378",
			"kin", "24.4493,118.3767" };

	public boolean DEBUG = false;
	/**
	 * Any value starting with "en", in any case, selects English, both for the Google language
	 * parameter and for the mask labels. Null or anything else selects zh-TW.
	 */
	public String mLanguage;
	public String cityCode;
	/**
	 * Result slot for the current query. It is cleared at the start of queryNearbyInfo and read
	 * once the thread ends.
	 */
	public NearbyQueryInfo nearbyQueryInfo = null;
	// 以關鍵字查詢 (iType 1) 而不是 Google 的地點種類
	boolean keywordSearch = false;

	public NearbyAPI(String language) {
		mLanguage = language;
	}

	public NearbyAPI(String language, String cityCode) {
		mLanguage = language;
		this.cityCode = cityCode;
	}

	/**
	 * type: iType 0 為 Google 的地點種類 (或本地資料的種類, 例如 toilet), iType 1 為關鍵字.
	 * payload: 本地資料的內容 (raw 檔的文字) 或暫存資料夾. 等查詢執行緒做完 (最多 queryTimeout) 後傳回結果, 失敗時為 null.
	 */
	public NearbyQueryInfo queryNearbyInfo(double lat, double log, String type, double radius, String pageToken, int iType, String payload) {
		// queryNearby reads this flag to choose between keyword= and type=, so it is set before
		// the thread starts.
		keywordSearch = (iType == 1);
		// Cleared so that a result left from an earlier call is never returned for this one.
		nearbyQueryInfo = null;
		NearbyQueryThread thread = new NearbyQueryThread(this, "", lat, log, type, radius, pageToken, 20, payload);
		thread.start();
		try {
			// Waits at most queryTimeout ms (60000 by default). A thread that times out is not
			// stopped; it keeps running while null is returned to the caller.
			thread.join(queryTimeout);
		} catch (InterruptedException e) {
			return null;
		}
		if (thread.isAlive()) {
			return null;
		}
		return nearbyQueryInfo;
	}

	// Google Places nearby search 的網址; 有 pageToken 時只用 pageToken 取下一頁
	public String queryNearby(String userId, double lat, double log, String type, double radius, String pageToken, int maxCount) {
		// Only builds the URL; it does not fetch it.
		String url = placeUrl + "nearbysearch/json?";
		// An empty token counts as no token. With a token present, the location, radius and type
		// are left out of the URL.
		if (pageToken != null && !pageToken.isEmpty()) {
			url += "pagetoken=" + encode(pageToken);
		} else {
			// The radius is truncated to whole metres, e.g. 1500.9 becomes radius=1500. lat and
			// log use Java's default double formatting.
			url += "location=" + lat + "," + log + "&radius=" + (int) radius;
			// In keyword mode the type string is sent as keyword=. Otherwise an empty type adds no
			// type filter.
			if (keywordSearch) {
				url += "&keyword=" + encode(type);
			} else if (type != null && !type.isEmpty()) {
				url += "&type=" + encode(type);
			}
		}
		url += "&language=" + getLanguageCode() + "&key=" + getKey();
		return url;
	}

	// 一個網址的回應內容 (UTF-8); 交通部 PTX 的網址加上驗證標頭
	public static String fetchRealtimeData(String urlStr) throws IOException {
		// Each call opens one connection and disconnects it in the finally block, on success and
		// on error alike.
		HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Every URL passes through here, Google and PTX alike, and MotcAuth decides from the
			// URL whether to add anything.
			MotcAuth.addPtxAuthHeaders(urlStr, con);
			// Any status other than 200, redirects included, becomes an IOException carrying the
			// code and the URL.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " " + urlStr);
			}
			return FileUtil.readText(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Google Places 的回應 (nearby search 或 text search). status 不是 OK/ZERO_RESULTS 或無法解析時為 null;
	 * ZERO_RESULTS 為空的清單.
	 */
	public NearbyQueryInfo parseNearbyResponse(String jsonStr) {
		if (jsonStr == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonStr);
			// A missing status gives "", which matches neither accepted value and so yields null.
			String status = json.optString("status");
			if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
				System.out.println("[NearbyAPI] " + status + " " + json.optString("error_message"));
				return null;
			}
			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			JSONArray results = json.optJSONArray("results");
			// When results is absent, the loop guard leaves the list empty.
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject place = results.getJSONObject(i);
				// A result without geometry.location throws JSONException, which discards the
				// whole page, not just that place.
				JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
				String photoReference = "";
				JSONArray photos = place.optJSONArray("photos");
				if (photos != null && photos.length() > 0) {
					// Only the first photo is kept. Places without photos get an empty reference.
					photoReference = photos.getJSONObject(0).optString("photo_reference");
				}
				// Nearby search supplies vicinity and text search supplies formatted_address, so
				// this fallback lets both responses share one parser.
				String vicinity = place.optString("vicinity", place.optString("formatted_address"));
				list.add(new NearbyInfo(location.getDouble("lat"), location.getDouble("lng"), place.optString("name"),
						photoReference, place.optString("place_id"), place.optDouble("rating", 0), vicinity));
			}
			// An empty token is normalized to null, so callers test a single value for "no more
			// pages".
			String nextToken = json.optString("next_page_token", null);
			if (nextToken != null && nextToken.isEmpty()) {
				nextToken = null;
			}
			return new NearbyQueryInfo(nextToken, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 以文字找地點 (Google Places text search), 選擇其它地點用
	public NearbyQueryInfo queryPlace(String text) {
		try {
			// The text query carries no location or radius.
			String url = placeUrl + "textsearch/json?query=" + encode(text) + "&language=" + getLanguageCode() + "&key=" + getKey();
			// A network or HTTP failure lands in the catch and gives null. A bad status gives null
			// through parseNearbyResponse.
			return parseNearbyResponse(fetchRealtimeData(url));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 一個地點的詳細資料 (Google Places details 的 result), 失敗時為 null
	public JSONObject queryPlaceDetail(String placeId) {
		try {
			String url = placeUrl + "details/json?placeid=" + encode(placeId) + "&language=" + getLanguageCode() + "&key=" + getKey();
			// Catching Exception makes network errors and malformed JSON both return null.
			JSONObject json = new JSONObject(fetchRealtimeData(url));
			if (json.optString("status").equals("OK")) {
				return json.getJSONObject("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 地點照片的網址; photoReference 已是網址 (攝影機影像) 時原樣傳回
	public static String getPhotoUrl(String photoReference, int maxWidth) {
		// Any reference starting with "http", including https, is returned unchanged.
		if (photoReference.startsWith("http")) {
			return photoReference;
		}
		return placeUrl + "photo?maxwidth=" + maxWidth + "&photoreference=" + encode(photoReference) + "&key=" + getKey();
	}

	/**
	 * 公廁 (raw 檔 toilet, 每行 "名稱,地址,緯度,經度"); placeId 為 "toilet:序號". 結果也放進 toiletCache.
	 */
	public NearbyQueryInfo getToilets(String payload) {
		// Columns are used in file order: 0 name, 1 address as vicinity, 2 latitude, 3 longitude.
		ArrayList<NearbyInfo> list = parseLines(payload, "toilet:", new int[] { 0, 1, 2, 3 });
		if (list == null) {
			return null;
		}
		toiletCache = (ArrayList<NearbyInfo>) list.clone();
		return new NearbyQueryInfo(null, list);
	}

	/**
	 * 測速照相 (raw 檔 speedcameratw, 每行 "地點,說明(方向與速限),緯度,經度"); placeId 為 "speedcamera:序號".
	 * 結果也放進 speedCameraCache.
	 */
	public NearbyQueryInfo getSpeedCameras(String payload) {
		// Same column order as toilets: 0 place, 1 description as vicinity, 2 latitude, 3
		// longitude.
		ArrayList<NearbyInfo> list = parseLines(payload, "speedcamera:", new int[] { 0, 1, 2, 3 });
		if (list == null) {
			return null;
		}
		speedCameraCache = (ArrayList<NearbyInfo>) list.clone();
		return new NearbyQueryInfo(null, list);
	}

	/**
	 * 本地資料 (raw 檔) 逗號分隔的每一行: columns 為名稱、說明、緯度、經度所在的欄, placeId 為 idPrefix 加序號;
	 * 格式不對的行略過. payload 為 null 時傳回 null.
	 */
	public static ArrayList<NearbyInfo> parseLines(String payload, String idPrefix, int[] columns) {
		if (payload == null) {
			return null;
		}
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		// Splits on both LF and CRLF line ends.
		String[] lines = payload.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String[] c = lines[i].split(",");
			try {
				// A non-numeric coordinate throws NumberFormatException and a short row throws
				// ArrayIndexOutOfBoundsException. Both are RuntimeExceptions caught below, so only
				// that line is dropped.
				list.add(new NearbyInfo(Double.parseDouble(c[columns[2]]), Double.parseDouble(c[columns[3]]), c[columns[0]], "",
						idPrefix + i, 0, c[columns[1]]));
			} catch (RuntimeException e) {
				// 標題行或空白行
			}
		}
		return list;
	}

	/**
	 * 藥局的口罩剩餘數量 (GeoJSON, 存一份在 folder/mask.json; 下載失敗時用上次存的).
	 * placeId 為 "MASK:藥局代碼". 結果放進 maskCache 與 nearbyQueryInfo.
	 */
	public NearbyQueryInfo getRealtimeMask(String folder) {
		String jsonStr = null;
		String file = folder + "/mask.json";
		try {
			// The download comes first. On success the saved copy is refreshed; on failure the
			// last saved file is read instead. Only when both fail does the method return null.
			jsonStr = fetchRealtimeData(maskUrl);
			// If saving fails after a good download, the catch still replaces jsonStr with the
			// older file, or returns null when no file exists.
			new File(folder).mkdirs();
			FileUtil.writeFile(file, jsonStr);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				jsonStr = FileUtil.read(file, "UTF-8");
			} catch (IOException e2) {
				return null;
			}
		}

		boolean english = isEnglish();
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		try {
			JSONArray features = new JSONObject(jsonStr).getJSONArray("features");
			for (int i = 0; i < features.length(); i++) {
				JSONObject feature = features.getJSONObject(i);
				JSONObject p = feature.getJSONObject("properties");
				// GeoJSON stores [longitude, latitude], so index 1 is passed as latitude and index
				// 0 as longitude.
				JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
				// In English, mask_adult 5 and mask_child 2 give "Adult: 5  Child: 2" followed by
				// a newline, the address and the phone. Missing counts read as 0.
				String vicinity = (english ? "Adult: " : "成人口罩: ") + p.optInt("mask_adult") + (english ? "  Child: " : "  兒童口罩: ")
						+ p.optInt("mask_child") + "\n" + p.optString("address") + " " + p.optString("phone");
				list.add(new NearbyInfo(coordinates.getDouble(1), coordinates.getDouble(0), p.optString("name"), "",
						"MASK:" + p.optString("id"), 0, vicinity));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		NearbyQueryInfo info = new NearbyQueryInfo(null, list);
		synchronized (cacheLock) {
			maskCache = (ArrayList<NearbyInfo>) list.clone();
			maskCacheTime = new Date();
			nearbyQueryInfo = info;
		}
		return info;
	}

	// 離 (lat, log) 最近的 count 個城市代碼, 由近到遠
	public ArrayList<String> getNearestCity(final double lat, final double log, int count) {
		// cityCenter alternates a code and a "lat,lon" string, so the pairs are built two entries
		// at a time.
		ArrayList<String[]> cities = new ArrayList<String[]>();
		for (int i = 0; i < cityCenter.length; i += 2) {
			cities.add(new String[] { cityCenter[i], cityCenter[i + 1] });
		}
		Collections.sort(cities, new Comparator<String[]>() {
			public int compare(String[] l, String[] r) {
				return Double.compare(distance(l[1], lat, log), distance(r[1], lat, log));
			}
		});
		ArrayList<String> nearest = new ArrayList<String>();
		// A count above the table size returns every city. Zero or a negative count returns an
		// empty list.
		for (int i = 0; i < cities.size() && i < count; i++) {
			nearest.add(cities.get(i)[0]);
		}
		return nearest;
	}

	static double distance(String latLog, double lat, double log) {
		String[] c = latLog.split(",");
		// GetDistance receives the city centre first and the query point second.
		return GPSDistance.GetDistance(Double.parseDouble(c[0]), Double.parseDouble(c[1]), lat, log);
	}

	/**
	 * 一條路線的路徑: 城市資料庫中各方向站牌位置依序連成的線, key 為方向 ("0" 去程, "1" 返程).
	 * 只畫一條路線; 其它情形為空的 HashMap.
	 */
	public static HashMap<String, ArrayList<LocationInfo>> downloadRoutePath(HashSet<String> routes) {
		HashMap<String, ArrayList<LocationInfo>> paths = new HashMap<String, ArrayList<LocationInfo>>();
		// Null, empty and multi-route sets all give an empty map.
		if (routes == null || routes.size() != 1) {
			return paths;
		}
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routes.iterator().next());
		if (stops == null) {
			return paths;
		}
		// 已依方向與站序排好
		for (StopInfo stop : stops) {
			double lat = stop.lat(), log = stop.log();
			// Skipping these stops keeps a stop without a position from being drawn at (0,0).
			if (lat == 0 && log == 0) {
				// 資料庫沒有這個站位
				continue;
			}
			// Points are grouped by goBack, so a route with both directions yields two lines, each
			// in the stops' stored order.
			ArrayList<LocationInfo> path = paths.get(stop.goBack);
			if (path == null) {
				path = new ArrayList<LocationInfo>();
				paths.put(stop.goBack, path);
			}
			path.add(new LocationInfo(lat, log));
		}
		return paths;
	}

	/**
	 * 公車圖示: 方位角 (度) 在 180 到 360 之間 (往西) 用 drawables[0], 其它 (往東、空白或無法解析) 用 drawables[1].
	 */
	public static int getDrawable(String azimuth, int[] drawables) {
		try {
			// Java's % keeps the sign, so -90 stays -90 and is then shifted to 270, which counts
			// as westward. 540 becomes 180, also drawables[0]. 90 picks drawables[1].
			double degree = Double.parseDouble(azimuth) % 360;
			if (degree < 0) {
				degree += 360;
			}
			if (degree >= 180) {
				return drawables[0];
			}
		} catch (Exception e) {
		}
		return drawables[1];
	}

	// 隱藏字串 (金鑰等) 的解碼; 沒有解碼程式: 原樣交出
	public static String dec(String text) {
		return text;
	}

	static String getKey() {
		// Math.random() is below 1, so the index is always between 0 and length - 1.
		return dec(apiKeys[(int) (apiKeys.length * Math.random())]);
	}

	boolean isEnglish() {
		return mLanguage != null && mLanguage.toLowerCase().startsWith("en");
	}

	String getLanguageCode() {
		return isEnglish() ? "en" : "zh-TW";
	}

	static String encode(String text) {
		try {
			// UTF-8 is a charset every Java runtime must support, so the raw-text fallback is not
			// reached. Spaces become '+'.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
