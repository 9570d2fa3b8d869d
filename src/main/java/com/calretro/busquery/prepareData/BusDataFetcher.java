package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {

	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public static final String UTF8_BOM = "\ufeff";

	// Each entry: source key, '#', host, then optional '@'-separated settings
	public static String[] routeTable = {"tpe12#pdaxx*5284xx*govxx*taipei@100@2000@1@0@GETNOTRUST",
			"tpe13#pdaxx*5284xx*govxx*taipei@100@2000@1@0@GETNOTRUST", "kee1#ebusbb-klcbaxx*govaa+tw@500@2000",
			"int1#wwwaa+taiwanbusxx*tw@500@2000@1@0@GETNOTRUST", "tch3#117aa+56bb-10xx*196@500@2000@3@500",
			"tch4#117aa+56aa+10bb-196", "tch5#citybusaa+taichungbb-govaa+tw@1000@3000@4@1000",
			"tch1#117aa+56bb-10xx*196@500@2000@3@500", "tpe11#wwwxx*taipeibusxx*govxx*taipei",
			"ntp1#routesxx*5284xx*comxx*tw", "tpe1#wwwaa+e-busbb-govxx*taipei",
			"tpe5#ebusaa+govbb-taipei@500@2000@3@500@GETNOTRUST", "tpe5s#ebusaa+govbb-taipei",
			"kin1#ebusxx*kinmenaa+govbb-tw@500@2000@3@500", "ksn3#ibusxx*tbkcaa+govxx*tw",
			"tan1#tourguidexx*tainanbb-govaa+tw@500@2000@3@500", "tan3#2384xx*tainanbb-govbb-tw@500@2000",
			"tan4s#2384xx*tainanbb-govbb-tw@500@2000", "tao1#apidataxx*tycgxx*govaa+tw@500@2000@3@500",
			"tao3#117xx*56xx*151aa+240@500@2000@3@500", "tao4#ebusaa+tycgbb-govaa+tw@500@2000@3@500",
			"tao5#ebusaa+tycgbb-govaa+tw@500@2000@3@500", "tao6#ebusaa+tycgbb-govaa+tw@1000@3000@4@1000",
			"ksn1#ibusxx*tbkcxx*govxx*tw@500@2000@3@500", "int1s#wwwaa+taiwanbusxx*tw",
			"tpe12s#pdaxx*5284xx*govxx*taipei", "tpe13s#pdaxx*5284xx*govxx*taipei",
			"int3#wwwaa+taiwanbusbb-tw@500@2000@3@0@GETNOTRUST", "int3s#wwwaa+taiwanbusbb-tw",
			"tao6s#ebusaa+tycgbb-govaa+tw"};

	/**
	 * Downloads a page from an HTTP address and returns its content.
	 */
	private String downloadPage(String httpAddr, String filename, String type) {
		return downloadPage(httpAddr, filename, type, null, false);
	}

	private String downloadPage(String httpAddr, String filename, String type, int connTimeout) {
		return downloadPage(httpAddr, filename, type, null, false, connTimeout, 0, 1);
	}

	private String downloadPage(String httpAddr, String filename, String type, int connTimeout, int readTimeout) {
		return downloadPage(httpAddr, filename, type, null, false, connTimeout, readTimeout, 1);
	}

	private String downloadPage(String httpAddr, String filename, String type, int connTimeout, int readTimeout, int retries) {
		return downloadPage(httpAddr, filename, type, null, false, connTimeout, readTimeout, retries);
	}

	private String fetchWithRetry(String httpAddr, String filename, String type, List cookies, int connTimeout, int readTimeout, int retries) {
		String result = null;
		for(int i = 0; i < retries; i++) { // try multiple times if errors happen
			HttpsURLConnection connection = null;
			InputStream in = null;
			this.cookies = null;
			try {
				if(debug) System.out.println("[BUS] Downloading ...." + httpAddr);
				int rand = (int) (10000 * Math.random());
				ReadBusInfoDB.log("Downloading individualCityTW: ID#" + rand + " " + connTimeout + " " + readTimeout + " " + httpAddr);
				URL url = new URL(httpAddr);
				if(!type.contains("NOTRUST")) {
					trustAllCertificates();
				}
				if(type.equals("GETNOTRUST")) {
					type = "GET";
				}
				connection = (HttpsURLConnection) url.openConnection();
				if(connTimeout != 0) {
					connection.setConnectTimeout(connTimeout);
				}
				if(readTimeout != 0) {
					connection.setReadTimeout(readTimeout);
				}
				connection.setRequestMethod(type);

				connection.setRequestProperty("User-Agent", USER_AGENT);
				if(cookies != null) {
					try {
						for(String cookie: (List<String>) cookies) {
							String newCookie = cookie.split(";", 1)[0];
							connection.addRequestProperty("Cookie", newCookie);
						}
					}
					catch(Exception ex) {
					}
				}

				int responseCode = connection.getResponseCode();
				if(responseCode == HttpsURLConnection.HTTP_OK) { // connection ok

					this.cookies = connection.getHeaderFields().get("Set-Cookie");

					// opens input stream from the HTTP connection
					in = connection.getInputStream();
					ByteArrayOutputStream byteout = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int bytesRead = -1;
					while((bytesRead = in.read(buffer)) > 0) {
						byteout.write(buffer, 0, bytesRead);
					}
					result = new String(byteout.toByteArray(), "UTF-8");
					byteout.close();
					in.close();
					ReadBusInfoDB.log("DownloadComplete!! ID#" + rand);
					if(debug) System.out.println("File downloaded to " + filename);
				}
				else {
					if(debug) System.out.println("No file to download. Server replied HTTP code: ");
				}
				connection.disconnect();
			}
			catch(MalformedURLException ex) {
				ex.printStackTrace();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
			catch(Exception ex) {
			}
			if((result != null) || (i + 1 == retries)) {
				break;
			}
			try {
				Thread.sleep(500);
			}
			catch(Exception ex1) {
			}
			ReadBusInfoDB.log("Retry: " + (i + 1));
		}
		return result;
	}

	private String downloadPage(String httpAddr, String filename, String type, List cookies, boolean download) {
		return downloadPage(httpAddr, filename, type, cookies, download, 0, 0, 1);
	}

	private String downloadPage(String httpAddr, String filename, String type, List cookies, boolean download, int connTimeout, int readTimeout) {
		return downloadPage(httpAddr, filename, type, cookies, download, connTimeout, readTimeout, 1);
	}

	private String downloadPage(String httpAddr, String filename, String type, boolean download) {
		return downloadPage(httpAddr, filename, type, null, download);
	}

	private String stackTraceToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		try {
			StackTraceElement[] stackTrace = e.getStackTrace();
			for(StackTraceElement element: stackTrace) {
				sb.append(element).append("\n");
			}
		}
		catch(Exception e1) {
		}
		return sb.toString();
	}

	private String findStopIdBySequence(ArrayList list, String dir, int sequenceNo) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(info.goBack.equals(dir) && info.sequenceNo == sequenceNo) {
				return info.stopId;
			}
		}
		return null;
	}

	private String findStopIdByName(ArrayList list, String dir, String name, String name2) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(dir.equals(info.goBack) && (info.name().equals(name) || info.name().toLowerCase().equals(name2.toLowerCase()))) {
				return info.stopId;
			}
		}
		return null;
	}

	public static String buildEstimateString(String routeName, HashMap routePlateEstimate, JSONObject jsonOb, String includeStop, String includePlate, String excludeStop, String defaultPlate, String collection, String idField,
			String estimateTimeField, boolean convertSecond) {
		StringBuilder estimateTime = new StringBuilder();
		try {
			JSONArray jsonArray = jsonOb.getJSONArray(collection);
			HashSet stopSet = new HashSet();
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				String stopId = jsonObj.getString(idField);
				String estimateTimeStr = "";
				try {
					if(convertSecond) {
						estimateTimeStr = (jsonObj.getInt(estimateTimeField) / 60) + "";
					}
					else {
						estimateTimeStr = jsonObj.get(estimateTimeField).toString();
					}
				}
				catch(Exception ex) {
				}
				if(excludeStop.equals(stopId)) {
					String newPlate = stopId;
					String value = (String) routePlateEstimate.get(routeName);
					if(value != null) {
						newPlate = value + "$" + newPlate;
					}
					routePlateEstimate.put(routeName, newPlate);
				}
				else if(!estimateTimeStr.isEmpty()) {
					if(!estimateTime.toString().isEmpty()) {
						estimateTime.append("@@");
					}
					estimateTime.append(stopId + "@" + estimateTimeStr);
					stopSet.add(stopId);
				}
			}
			if((jsonArray.length() > 0) && (includeStop != null) && (!includeStop.equals("null") && (!includeStop.isEmpty()) && (!includePlate.isEmpty()))) {
				if(!((defaultPlate == null) || defaultPlate.equals("null") || defaultPlate.isEmpty())) {
					if(!stopSet.contains(includeStop) && (!includeStop.equals(excludeStop))) {
						if(!estimateTime.toString().isEmpty()) {
							estimateTime.append("@@");
						}
						estimateTime.append(includeStop + "@" + includePlate);
					}
				}
			}
		}
		catch(Exception ex) {
		}
		return estimateTime.toString();
	}

	static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	public static HashMap routeNameMap = new HashMap();

	public static void applyConfig(String config) {
		try {
			String[] items = config.split(",");
			for(int i = 0; i < items.length; i++) {
				String[] pair = items[i].trim().split(":");
				if(pair[0].trim().equals("cachetime")) {
					cacheTime = Integer.parseInt(pair[1].trim());
				}
				else if(pair[0].trim().equals("city")) {
					cachedCityPrefixes = pair[1].trim();
				}
			}
		}
		catch(Exception ex) {
		}
	}

	private void saveStopEstimates(String city, ArrayList estimateList, boolean alreadyDistanced, boolean useContainedPlate, boolean distance) {
		try {
			Collections.sort(estimateList, new StopOrderComparator(this));
			HashSet dirSet = new HashSet();
			HashSet plateSet = new HashSet();
			HashSet routeSet = new HashSet();
			String previRouteDir = "";
			for(int i = 0; i < estimateList.size(); i++) {
				EstimateRecord estimates = (EstimateRecord) estimateList.get(i);
				if((useContainedPlate && plateSet.contains(estimates.plateKey)) || (alreadyDistanced && routeSet.contains(estimates.stopId))) {
					continue;
				}
				String plate = estimates.plateNum;
				boolean alreadyDist = previRouteDir.equals(estimates.plateNum); // avoid minus other bus in same direction
				if(alreadyDist) {
					plate = null;
				}
				dirSet.add(estimates.plateNum);
				previRouteDir = estimates.plateNum;
				try {
					if(distance && (DownloadEstimateTime.AdjustPlateNum != null) && DownloadEstimateTime.AdjustPlateNum.equals("1")) {
						plate = EstimateTimeInfo.modifyStopPlateNum(dirSet, plate, estimates.position, estimates.seconds / 60);
					}
					if((estimates.position != null) && !estimates.position.isEmpty()) {
						String prefix = null;
						if((plate == null) || !plate.isEmpty()) {
							prefix = plate;
						}
						plate = prefix + "<>" + estimates.position; // the second is position
					}
				}
				catch(Exception ex) {
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(city, estimates.stopId, plate, estimates.arrivalTime, estimates.arrivalTime, estimates.seconds, estimates.extraInfo);
				plateSet.add(estimates.plateKey);
				routeSet.add(estimates.stopId);
			}
		}
		catch(Exception e) {
		}
	}

	private void saveEstimates(String city, ArrayList estimateList) {
		saveStopEstimates(city, estimateList, false, true, false);
	}

	static int cacheTime = 30000;
	static String cachedCityPrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";

	public static void cacheAllRoutes() {
		String cacheDir = "tmp";
		File file = new File(cacheDir);
		if(!file.exists()) {
			file.mkdirs();
		}
		ArrayList cities = new ArrayList();
		cities.add("citydb/bustaichungdb");
		ReadBusInfoDB.initialize(cities, "Zh_tw");
		ArrayList failedList = new ArrayList();
		for(String route: (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
			RouteInfo route1 = ReadBusInfoDB.getRouteInfo(route);
			System.out.println(route1.name + " " + route);
			BusDataFetcher directFetcher = new BusDataFetcher();
			directFetcher.debug = true;
			boolean success = directFetcher.updateRouteEstimates(route, cacheDir + "/estimateTimelon.json", new HashMap(), new Object(), true, null);
			if(!success) {
				failedList.add(route);
			}
			EstimateTimeInfo.printEstimateTime();
			EstimateTimeInfo.clear(route);
		}
		System.out.println("Falied Route: " + failedList);
	}

	static Object cacheLock2 = new Object();
	public static String currentRouteId = null;
	public static Long lastUpdateMillis = null;

	public static void setVerifyTrust(String trust) {
		countSuspended = trust != null && trust.equals("1");
	}

	public static boolean countSuspended = true;

	private int readIntField2(String dataPrefix, String entryId) {
		int time = 0;
		try {
			String value = lookupRouteValue(dataPrefix, entryId, 2);
			if(value != null) {
				time = Integer.parseInt(value);
			}
		}
		catch(Exception ex) {
		}
		return time;
	}

	private int readIntField1(String dataPrefix, String entryId) {
		int time = 0;
		try {
			String value = lookupRouteValue(dataPrefix, entryId, 1);
			if(value != null) {
				time = Integer.parseInt(value);
			}
		}
		catch(Exception ex) {
		}
		return time;
	}

	public boolean stopped = false;
	public boolean cancelled = false;
	public boolean debug = false;
	public String lastError = "";
	public HashMap resultMap = new HashMap();

	private int readIntField4(String dataPrefix, String entryId) {
		int time = 0;
		try {
			String value = lookupRouteValue(dataPrefix, entryId, 4);
			if(value != null) {
				time = Integer.parseInt(value);
			}
		}
		catch(Exception ex) {
		}
		return time;
	}

	public Object lock = new Object();
	public List cookies = null;

	private String findStopIdByPrefix(ArrayList list, String dir, String prefix) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(dir.equals(info.goBack) && (info.stopId.startsWith(prefix))) {
				return info.stopId;
			}
		}
		return null;
	}

	public static void printRouteEstimate() {
		String cacheDir = "tmp";
		File file = new File(cacheDir);
		if(!file.exists()) {
			file.mkdirs();
		}
		ArrayList cities = new ArrayList();
		cities.add("citydb/busintercity");
		ReadBusInfoDB.initialize(cities, "Zh_tw");
		ArrayList failedList = new ArrayList();
		BusDataFetcher fetcher = new BusDataFetcher();
		fetcher.debug = true;
		boolean success = fetcher.fetchEstimates("int53500", cacheDir + "/estimateTimelon.json", new HashMap(), new Object(), false, null, new HashSet());
		HashMap estimates = EstimateTimeInfo.getPlateNumEstimateTime("int53500", "677-U7");
		System.out.println(estimates);
		if(!success) {
			System.out.println("Failed");
		}
		EstimateTimeInfo.printEstimateTime();
	}

	public static void main(String[] args) {
		ReadBusInfoDB.initialize(new ArrayList(Arrays.asList(new String[] {"citydb/bustaichungdb"})), "Zh_tw");
		BusDataFetcher fetcher = new BusDataFetcher();
		fetcher.debug = true;
		HashMap fares = fetcher.fetchFares("tch1", "tch66_1", "tch61_1", "zh_tw");
		System.out.println(fares);
		HashMap faresSet = fetcher.buildFareTable("tao3010", "tao5176_1", "tao4817_1", "zh_tw");
		System.out.println(faresSet);
		HashMap singleFare = fetcher.queryFares("tao3010", "tao5176_1", "tao4817_1", "zh_tw");
		System.out.println(singleFare);
		HashMap fareTable = fetcher.loadFareTable("tan10160", "臺南火車站(南站)", "西門路一段", "zh_tw");
		System.out.println(fareTable);
		HashMap json = fetcher.loadSingleFare("ksn15", "ksn13580_0", "ksn1381_0", "zh_tw");
		System.out.println(json);
		fetcher.loadRouteStops("tch1", "", null, null, false, false, null);
		DownloadEstimateTime.downloadSourceType = 3;
		fetcher.testAllRoutes("citydb/busintercity");
	}

	public static Object cacheLock = new Object();
	static HashMap cacheTimes = new HashMap();
	static HashMap cacheData = new HashMap();
	public static HashMap resultCache = new HashMap();

	static HashMap cacheTimestamps = new HashMap();
	static HashMap cacheValues = new HashMap();

	private boolean containsStopId(ArrayList list, String stopId) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(info.stopId.equals(stopId)) {
				return true;
			}
		}
		return false;
	}

	private String lookupRouteValue(String cityId, String rid, int pos) {
		try {
			String baseId = cityId + rid + "#";
			final int len = routeTable.length;
			for(int i = 0; i < len; i++) {
				String itemId = routeTable[i];
				if(itemId.startsWith(baseId)) {
					String[] parts = itemId.substring(baseId.length()).split("@");
					if(parts.length > pos) {
						return parts[pos];
					}
				}
			}
		}
		catch(Exception ex) {
		}
		return null;
	}

	private String lookupString(String cityId, String rid) {
		try {
			String result = findEntryValue(cityId + rid + "s#");
			if((result == null) || result.isEmpty()) {
				result = findEntryValue(cityId + rid + "#");
			}
			else {
				return "s^" + result;
			}
			return result;
		}
		catch(Exception ex) {
		}
		return "";
	}

	private String downloadWithRetry(String url, String path, String method, int totalTries, int remaining) {
		String result = null;
		while(remaining > 0) {
			if(remaining == 1) {
				totalTries = 3000;
			}
			try {
				result = downloadPage(url, path, method, null, false, totalTries, 2000, 1);
				if(result == null) {
					remaining--;
					continue;
				}
			}
			catch(Exception e) {
			}
			break;
		}
		return result;
	}

	private StopInfo findStopInfoByPrefix(ArrayList list, String dir, String prefix) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(dir.equals(info.goBack) && (info.stopId.startsWith(prefix))) {
				return info;
			}
		}
		return null;
	}

	public static void printElandBusTimes() {
		BusDataFetcher fetcher = new BusDataFetcher();
		fetcher.downloadPage("http://e-landbus.tw/eLandBus/RouteQuery.aspx", "", "GET");
		List cookies = null;
		if(fetcher.cookies != null) {
			cookies = new ArrayList();
			for(String cookie: (List<String>) fetcher.cookies) {
				String[] cookies_ = cookie.split(";");
				cookies.add(cookies_[0]);
			}
		}
		String result = fetcher.downloadPage("http://e-landbus.tw/eLandBus/Map/time/ws/getRunPredictionTime.ashx?hash=224469558&run_id=10709", "", "GET", cookies, false);
		System.out.println(result);
		HashSet set = fetcher.fetchJumpRouteNames();
		System.out.println(set);
	}

	public static HashMap sessionCache = new HashMap();

	public static HashMap getCachedEstimate(String estString) {
		synchronized(cacheLock) {
			try {
				TimedCache cachedObj = (TimedCache) sessionCache.get(estString);
				if(cachedObj != null) {
					Date createdTime = cachedObj.time;
					if(new Date().getTime() - createdTime.getTime() > 45000) {
						return null;
					}
					else {
						return cachedObj.data;
					}
				}
			}
			catch(Exception ex) {
				return null;
			}
		}
		return null;
	}

	public static void cacheSession(String estString, HashMap map) {
		synchronized(cacheLock) {
			TimedCache record = (TimedCache) sessionCache.get(estString);
			if(record != null) {
				record.update(map);
			}
			else {
				record = new TimedCache(map);
				sessionCache.put(estString, record);
			}
		}
	}

}
