/*
 * Downloads Singapore bus, traffic, parking and camera data over HTTP and converts it into the
 * app's JSON stop, route and route-stop structures, schedule maps, estimate-time entries and
 * NearbyQueryInfo lists. downloadAll fetches a Chinese-name table, then bus stops, routes and
 * services through downloadInThread, and checks the downloadSucceeded field after each call
 * because that method always returns false. writeStops must run before writeRoutes and
 * writeRouteStops, since those look up names and coordinates in the stop maps it fills. Arrival
 * queries enter through downloadBusArrival, which builds the request URL and passes parsing to
 * downloadBusArrivalsForStop, which records results in EstimateTimeInfo. The account keys and
 * their rotation index are static and shared by every instance.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.ZipDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//convert Singapore bus data to the app's bus database format
public class BusDataDownloader {
	/**
	 * Set to false when downloadBusArrivalsForStop starts and to true once its request finishes
	 * without an exception, even when the reply was not 200. downloadAll and buildRouteMap read it
	 * after each downloadInThread call.
	 */
	public boolean downloadSucceeded = false;
	/**
	 * When true, URLs, raw replies and HTTP error codes are printed. downloadAll always turns it
	 * on.
	 */
	public boolean verbose = false;
	public final static String BOM = "\uFEFF";
	/**
	 * Used in the cache file names built by downloadAll and buildRouteMap, and put before each
	 * stop id in getRouteText. downloadBusArrival drops the first three characters of the route
	 * and stop parts of a uid, which is this prefix's length.
	 */
	String stopPrefix = "sin";
	/**
	 * Pool of keys that nextAccountKey picks from. setAccountKeys replaces the whole array.
	 */
	public static String[] accountKeys = { "YOUR_ACCOUNT_KEY_1", "YOUR_ACCOUNT_KEY_2" };
	/**
	 * When true, keys are handed out in round-robin order. When false, each call picks one at
	 * random.
	 */
	public static boolean useKeyRotation = false;;
	/**
	 * Next round-robin index. It is shared by all instances and only changed inside the
	 * synchronized nextAccountKey.
	 */
	public static int keyIndex = 0;
	/**
	 * Page size that downloadPaginated expects. A page shorter than this ends the loop, and $skip
	 * advances by this amount after each page.
	 */
	public static int maxRecordsPerPage = 500;
	/**
	 * Maps a stop code to its English description with commas removed. writeStops fills it, and
	 * writeRoutes and writeRouteStops read from it.
	 */
	HashMap stopNames = new HashMap();
	/**
	 * Holds only stops whose road name is not empty. getRouteText lists its keys.
	 */
	HashMap stopRoadNames = new HashMap();
	/**
	 * Stop code to Double latitude, filled by writeStops. writeRouteStops skips any row whose stop
	 * is missing here or from stopLongitudes.
	 */
	HashMap stopLatitudes = new HashMap();
	HashMap stopLongitudes = new HashMap();
	/**
	 * Maps a lower-cased English name to its Chinese name, filled by loadChineseNames. A lookup
	 * that finds nothing falls back to the English text.
	 */
	HashMap chineseNames = new HashMap();

	/**
	 * Last URL passed to downloadPaginated.
	 */
	public String currentUrl = "";

	private final static String userAgent = "Mozilla/5.0";

	/**
	 * With rotation off, the random index is returned. With rotation on, that pick is discarded:
	 * keyIndex is returned and then advanced, wrapping at the array length. For example, with two
	 * keys the calls return indexes 0, 1, 0, 1. Synchronization keeps concurrent callers from
	 * reading and advancing keyIndex at the same time.
	 */
	public static synchronized String nextAccountKey() {
		// Math.random() is below 1, so i normally falls in 0..length-1. The check after it only
		// clamps the upper boundary.
		int i = (int) (accountKeys.length * Math.random());
		if (i >= accountKeys.length)
			i = 0;

		if (useKeyRotation) {
			i = keyIndex;
			keyIndex++;
			if (keyIndex == accountKeys.length)
				keyIndex = 0;
		}

		return accountKeys[i];
	}

	/**
	 * Queries the bicycle parking endpoint around a point and returns one line per rack,
	 * "id,description,lat,lon,count,racktype", with newlines between lines. Dist is added to the
	 * query only when it is not null. Ids are "sin" plus the record's 1-based position in this
	 * reply, so the same rack can get a different id on another call. A non-200 reply gives an
	 * empty string. An exception part-way through returns the lines built so far.
	 */
	public static String downloadBicycleParking(double lat, double lon, Double dist) {
		String url = "http://datamall2.mytransport.sg/ltaodataservice/BicycleParkingv2?Lat=" + lat + "&Long=" + lon;
		if (dist != null)
			url = url + "&Dist=" + dist;

		JSONObject jsonObject = null;
		JSONArray jsonArray = new JSONArray();
		StringBuilder sb = new StringBuilder();

		try {
			URL obj = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

			// build the HTTP header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestProperty("AccountKey", nextAccountKey());
			connection.setRequestProperty("User-Agent", userAgent);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// open the stream and read line by line
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String input;
				StringBuilder jsonText = new StringBuilder();

				// append each line
				while ((input = in.readLine()) != null) {
					jsonText.append(input);
				}

				in.close();

				// return a JSON object
				jsonObject = new JSONObject(jsonText.toString());
			}

			// close the connection
			connection.disconnect();

			// On a non-200 reply jsonObject stays null, the empty array is kept, and the loop adds
			// nothing.
			if (jsonObject != null)
				jsonArray = jsonObject.getJSONArray("value");

			System.out.println("Sg Bike No: " + jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj2 = jsonArray.getJSONObject(i);
				String id = "sin" + (i + 1);
				double latitude = obj2.getDouble("Latitude");
				double longitude = obj2.getDouble("Longitude");
				String description = obj2.getString("Description");
				String type = obj2.getString("RackType");
				// RackCount is read with get().toString(), so a numeric or a string value both
				// work.
				String count = obj2.get("RackCount").toString();

				// Commas are stripped from the free-text fields so they cannot add extra columns
				// to the comma-separated line.
				String item = id + "," + description.replace(",", "") + "," + latitude + "," + longitude + "," + count + "," + type.replace(",", "");
				// The separator goes before every item except the first, so the result has no
				// trailing newline.
				if (!sb.toString().isEmpty())
					sb.append("\n");
				sb.append(item);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Splits a comma-separated list into the key pool. For example, "k1,k2" gives {"k1","k2"}. A
	 * string made only of commas splits into zero parts and leaves the old keys in place. A null
	 * argument throws inside the try, the exception is discarded, and the keys are also left
	 * unchanged.
	 */
	public static void setAccountKeys(String key) {
		try {
			String keys[] = key.split(",");
			if (keys.length > 0) {
				accountKeys = new String[keys.length];
				for (int i = 0; i < keys.length; i++) {
					accountKeys[i] = keys[i];
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Loads the Singapore database, queries one arrival uid and prints the resulting estimate
	 * times. It then fetches and prints the traffic camera list with a new downloader.
	 */
	public static void main(String[] args) {
		ReadBusInfoDB.initialize("citydb/bussingapore", "Zh_tw");

		HashSet routeIds = ReadBusInfoDB.allRouteIdList;

		BusDataDownloader busDataDownloader = new BusDataDownloader();

		busDataDownloader.verbose = true;
		// downloadBusArrival splits this uid on '&'. It takes "sin" as the key prefix and "11" as
		// the service number, and sends stop code "80009" after dropping the first three
		// characters of "sin80009".
		String uid = "sin11" + "&sin" + "80009" + "&sin" + "80009_0_1";
		boolean ok = busDataDownloader.downloadBusArrival(uid, new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
		if (!ok) {
			System.err.println("Error");
		}

		busDataDownloader = new BusDataDownloader();
		busDataDownloader.verbose = true;
		busDataDownloader.getTrafficImages();
	}

	/**
	 * For every route in the database, queries arrivals at each of its stops, using a new
	 * downloader per stop, and prints the estimates after each query. It then clears the
	 * EstimateTimeInfo entry for the last uid queried. The tmp directory is created first if it
	 * does not exist.
	 */
	public static void printRouteStops() {
		File tmp = new File("tmp");
		if (!tmp.exists())
			tmp.mkdirs();
		ArrayList dataFolders = new ArrayList();
		dataFolders.add("citydb/bussingapore");
		ReadBusInfoDB.initialize(dataFolders, "Zh_tw");

		ArrayList failedRoutes = new ArrayList();

		for (Object objId : ReadBusInfoDB.allRouteIdList) {
			String routeId = (String) objId;

			RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(route.name + " " + routeId);

			// cleared below: the last queried uid, or the route id when the route has no stops
			String uid = routeId;
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (Object objStop : stops) {
				StopInfo stop = (StopInfo) objStop;
				BusDataDownloader busDataDownloader = new BusDataDownloader();
				busDataDownloader.verbose = true;
				// Same three-part layout that downloadBusArrival expects: route id, stop location
				// id and stop id, joined by '&'.
				uid = route.routeId + "&" + stop.stopLocationId + "&" + stop.stopId;
				busDataDownloader.downloadBusArrival(uid, new HashMap(), new Object());

				EstimateTimeInfo.printEstimateTime();
			}

			EstimateTimeInfo.clear(uid);
		}

		System.out.println("Falied Route: " + failedRoutes);
	}

	/**
	 * Turns rotation on, so each iteration sends the next key in order. The printed key
	 * accountKeys[i] matches the one actually sent only when keyIndex is 0 at the start.
	 */
	public static void testAccountKeys() {
		BusDataDownloader busDataDownloader = new BusDataDownloader();
		busDataDownloader.verbose = true;
		useKeyRotation = true;

		for (int i = 0; i < accountKeys.length; i++) {
			System.out.println("Try " + i + " : " + accountKeys[i]);
			String uid = "sin11" + "&sin" + "80009" + "&sin" + "80009_0_1";
			boolean ok = busDataDownloader.downloadBusArrival(uid, new HashMap(), new Object());
			if (!ok) {
				System.err.println("Error: " + i + " " + accountKeys[i]);
			}
		}
	}

	/**
	 * Prints every available time zone id, sorted by TimeZoneIdComparator. It then parses a fixed
	 * timestamp as Singapore time and prints the getTimezoneOffset values of that date and of the
	 * current date.
	 */
	public static void printTimeZones() {
		ArrayList ids = new ArrayList();
		String[] tzIds = TimeZone.getAvailableIDs();
		for (int i = 0; i < tzIds.length; i++) {
			ids.add(tzIds[i]);
		}
		Collections.sort(ids, new TimeZoneIdComparator());
		System.out.println(ids);

		String estimateTime = "2016-04-05T10:41:03";
		// The 'Z' is only there so the text matches the pattern's quoted literal. The formatter's
		// time zone, not this suffix, decides how the time is read.
		estimateTime = estimateTime + "Z";
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone tz1 = TimeZone.getTimeZone("Asia/Singapore");
		df2.setTimeZone(tz1);
		try {
			Date d1 = df2.parse(estimateTime);
			Date d2 = new Date();
			System.out.println("D1TimeZoneOffset:" + d1.getTimezoneOffset() + ", d2=" + d2.getTimezoneOffset());
			long elapsedSecondsSince1970 = (d1.getTime() - d2.getTime()) / 1000;
			int sign = 1;
			if (elapsedSecondsSince1970 < 0)
				sign = -1;
			else if (elapsedSecondsSince1970 == 0)
				sign = 0;

		} catch (Exception e) {
		}
	}

	/**
	 * Writes the bicycle-parking lines for a fixed point with a Dist of 2.0 to the given file. It
	 * returns false only when writing throws. A failed download still writes an empty string and
	 * returns true.
	 */
	public static boolean saveBicycleParking(String fullfile) {
		try {
			FileUtil.writeFile(fullfile, BusDataDownloader.downloadBicycleParking(1.361305064615473800, 103.764549554189990000, 2.0));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Fetches all traffic incidents and joins the messages of those closer than distanceThreshold
	 * to the centre, with seven spaces between messages. Distance comes from
	 * GPSDistance.GetDistance, so the threshold must use its units. A non-200 reply or an IO error
	 * returns the text built so far, usually empty. JSON errors are not caught here and reach the
	 * caller.
	 */
	public String getTrafficIncidents(double centerLatitude, double centerLongitude, double distanceThreshold) throws JSONException {
		StringBuilder sb = new StringBuilder();
		try {
			StringBuilder jsonText = new StringBuilder();
			JSONArray jsonArray = new JSONArray();
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + "http://datamall2.mytransport.sg/ltaodataservice/TrafficIncidents");
			}
			URL obj = new URL("http://datamall2.mytransport.sg/ltaodataservice/TrafficIncidents");
			HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

			// build the HTTP header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestProperty("AccountKey", nextAccountKey());
			connection.setRequestProperty("User-Agent", userAgent);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// open the stream and read line by line
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String input;

				// append each line
				while ((input = in.readLine()) != null) {
					jsonText.append(input);
				}

				in.close();

				connection.disconnect();

				if (verbose)
					System.out.println(jsonText.toString());

				JSONObject jsonObject = new JSONObject(jsonText.toString());
				jsonArray = jsonObject.getJSONArray("value");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj2 = jsonArray.getJSONObject(i);
					double latitude = obj2.getDouble("Latitude");
					double longitude = obj2.getDouble("Longitude");
					String desc = obj2.getString("Message");
					// Removes a leading counter such as "(2/3)", so "(2/3)Accident on X" becomes
					// "Accident on X".
					desc = desc.replaceAll("^\\(\\d+\\/\\d+\\)", ""); //remove message number
					double distance = GPSDistance.GetDistance(centerLatitude, centerLongitude, latitude, longitude);
					// The comparison is strict: an incident exactly at the threshold is left out.
					if (distance < distanceThreshold) {
						if (!sb.toString().isEmpty())
							sb.append("       ");
						sb.append(desc);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Builds a schedule map in two passes. The first file gives each service and direction a
	 * frequency string. The second file lists the stops of each route. Each stop with a
	 * four-character first-bus time adds an entry under "SCHSTART@route@goBack@day". Sequence-1
	 * stops also add buildSchedule lists under "route@goBack@day". Day codes are "12345" for
	 * weekdays, "6" for Saturday and "0" for Sunday. A failure in the first pass returns an empty
	 * map. A failure in the second returns what was built so far.
	 */
	public HashMap buildScheduleMap(String routeJsonFile, String stopJsonFile) {
		HashMap routeFrequenceMap = new HashMap();
		HashMap routeStopScheduleMap = new HashMap();
		try {
			String jsonString = FileUtil.read(routeJsonFile, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			HashSet usedRoute = new HashSet();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String routeId = obj.getString("ServiceNo");
				usedRoute.add(routeId);
				// Direction 1 or 2 becomes goBack "0" or "1".
				String goBack = obj.getInt("Direction") - 1 + "";
				String startTimeAmPeak = obj.getString("AM_Peak_Freq");
				String startTimeAmOffPeak = obj.getString("AM_Offpeak_Freq");
				// When only one of the AM peak and off-peak values is present, it is copied to the
				// other. When both are empty they stay empty, and buildSchedule then emits nothing
				// for those time slots.
				if (startTimeAmPeak.isEmpty() && !startTimeAmOffPeak.isEmpty())
					startTimeAmPeak = startTimeAmOffPeak;
				else if (!startTimeAmPeak.isEmpty() && startTimeAmOffPeak.isEmpty())
					startTimeAmOffPeak = startTimeAmPeak;
				String endTimePmPeak = obj.getString("PM_Peak_Freq");
				String endTimePmOffPeak = obj.getString("PM_Offpeak_Freq");
				if (endTimePmPeak.isEmpty() && !endTimePmOffPeak.isEmpty())
					endTimePmPeak = endTimePmOffPeak;
				else if (!endTimePmPeak.isEmpty() && endTimePmOffPeak.isEmpty())
					endTimePmOffPeak = endTimePmPeak;

				// Field order matters, because buildSchedule uses field i for slot i. Example:
				// "5-8@8-12@6-9@10-15" gives AM peak 5-8, AM off-peak 8-12, PM peak 6-9 and PM
				// off-peak 10-15.
				String frequency = startTimeAmPeak + "@" + startTimeAmOffPeak + "@" + endTimePmPeak + "@" + endTimePmOffPeak;
				// If two rows share a service and direction, the later row overwrites the earlier
				// one.
				routeFrequenceMap.put(routeId + "@" + goBack, frequency);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return routeStopScheduleMap;
		} catch (JSONException e) {
			e.printStackTrace();
			return routeStopScheduleMap;
		}

		try {
			String jsonString = FileUtil.read(stopJsonFile, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String routeId = obj.getString("ServiceNo");
				String goBack = obj.getInt("Direction") - 1 + "";
				int seqNo = obj.getInt("StopSequence");
				String startTime = "";
				// A missing key leaves the time as "". addScheduleEntry then drops it because its
				// length is not 4.
				try {
					startTime = obj.getString("WD_FirstBus");
				} catch (Exception e) {

				}
				String endTime = "";
				try {
					endTime = obj.getString("WD_LastBus");
				} catch (Exception e) {

				}
				// The times are compared as "HHMM" strings. A last bus earlier than the first bus
				// means service runs past midnight, so 24 is added to the hour: first "0600" and
				// last "0030" makes the last time "2430". An empty last time stays empty, because
				// adjustHour only changes four-character input.
				if (endTime.compareTo(startTime) < 0)
					endTime = adjustHour(endTime);
				String satStartTime = "";
				try {
					satStartTime = obj.getString("SAT_FirstBus");
				} catch (Exception e) {

				}
				String satEndTime = "";
				try {
					satEndTime = obj.getString("SAT_LastBus");
				} catch (Exception e) {

				}
				if (satEndTime.compareTo(satStartTime) < 0)
					satEndTime = adjustHour(satEndTime);
				String sunStartTime = "";
				try {
					sunStartTime = obj.getString("SUN_FirstBus");
				} catch (Exception e) {

				}
				String sunEndTime = "";
				try {
					sunEndTime = obj.getString("SUN_LastBus");
				} catch (Exception e) {

				}
				if (sunEndTime.compareTo(sunStartTime) < 0)
					sunEndTime = adjustHour(sunEndTime);

				String stopId = obj.getString("BusStopCode");

				String key = routeId + "@" + goBack;
				// Each stop's weekday, Sunday and Saturday first-bus times go under SCHSTART keys
				// ending in that day's code, one list per route and direction.
				String keyErrorStart = "SCHSTART" + "@" + routeId + "@" + goBack + "@12345";
				addScheduleEntry(routeStopScheduleMap, keyErrorStart, seqNo, startTime, stopId);
				String keyErrorEnd = "SCHSTART" + "@" + routeId + "@" + goBack + "@" + "0";
				addScheduleEntry(routeStopScheduleMap, keyErrorEnd, seqNo, sunStartTime, stopId);
				String keyErrorEnd2 = "SCHSTART" + "@" + routeId + "@" + goBack + "@" + "6";
				addScheduleEntry(routeStopScheduleMap, keyErrorEnd2, seqNo, satStartTime, stopId);

				// Only the first stop of a direction builds whole-day schedules, from that stop's
				// first and last times and the direction's frequency string.
				if (seqNo == 1) {
					String frequency = (String) routeFrequenceMap.get(routeId + "@" + goBack);
					if (frequency != null) {
						// Null results (missing times) and empty lists are not stored, so a day
						// without service has no key.
						ArrayList scheduleList = buildSchedule(startTime, endTime, frequency);
						if (scheduleList != null && scheduleList.size() > 0)
							routeStopScheduleMap.put(key + "@" + "12345", scheduleList);

						scheduleList = buildSchedule(satStartTime, satEndTime, frequency);
						if (scheduleList != null && scheduleList.size() > 0)
							routeStopScheduleMap.put(key + "@" + "6", scheduleList);

						scheduleList = buildSchedule(sunStartTime, sunEndTime, frequency);
						if (scheduleList != null && scheduleList.size() > 0)
							routeStopScheduleMap.put(key + "@" + "0", scheduleList);

					}
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return routeStopScheduleMap;
	}

	/**
	 * Reads the stop JSON array and puts an array of {id, lon, lat, name, english} into obj under
	 * "result". At the same time it fills the stop maps that writeRoutes and writeRouteStops
	 * depend on. A read or parse error leaves obj without "result" and can leave the maps only
	 * partly filled.
	 */
	public void writeStops(String json, JSONObject obj) {
		try {
			stopNames.clear();
			stopLatitudes.clear();
			stopLongitudes.clear();
			String jsonString = FileUtil.read(json, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			JSONArray arrayStops = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String description = item.getString("Description");
				// Commas are removed from the description, the road name and the Chinese name.
				// getRouteText later joins road names with commas.
				description = description.replace(",", "");

				String roadName = "";
				try {
					roadName = item.getString("RoadName");
				} catch (Exception e) {

				}

				roadName = roadName.replace(",", "");

				double latitude = item.getDouble("Latitude");
				double longitude = item.getDouble("Longitude");
				String stopId = item.getString("BusStopCode");
				// The lookup uses the lower-cased English description, so loadChineseNames must
				// run first to supply Chinese names. Otherwise the English text is used.
				String chineseName = (String) chineseNames.get(description.toLowerCase());
				if (chineseName == null) {
					chineseName = description;
				}
				chineseName = chineseName.replace(",", "");

				JSONObject stopObj = new JSONObject();
				stopObj.put("id", stopId);
				stopObj.put("lon", CityCodes.formatCoordinate(longitude));
				stopObj.put("lat", CityCodes.formatCoordinate(latitude));
				stopObj.put("name", chineseName);
				stopObj.put("english", description);

				stopNames.put(stopId, description);
				if (!roadName.isEmpty())
					stopRoadNames.put(stopId, roadName);
				stopLatitudes.put(stopId, latitude);
				stopLongitudes.put(stopId, longitude);

				arrayStops.put(stopObj);
			}

			obj.put("result", arrayStops);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends "seq*HH:MM*stop" to the list stored under the given key, and creates the list on
	 * first use. For example, seq 3, time "0615" and stop "10009" give "3*06:15*10009". A time
	 * that is not exactly four characters long, including "", is dropped without being added.
	 */
	public void addScheduleEntry(HashMap routeStopHash, String routeId, int seqNo, String time, String stopId) {
		if (time.length() != 4)
			return;

		time = formatTime(time);
		String item = seqNo + "*" + time + "*" + "" + stopId;
		ArrayList timeSlotList = (ArrayList) routeStopHash.get(routeId);
		if (timeSlotList == null) {
			timeSlotList = new ArrayList();
			timeSlotList.add(item);
			routeStopHash.put(routeId, timeSlotList);
		} else {
			timeSlotList.add(item);
		}
	}

	/**
	 * With a null htmlTag, makes one request and writes the raw body to path. Otherwise it
	 * requests pages with $skip=0, 500, 1000 and so on, appends the array found under htmlTag in
	 * each page, and writes the merged array once the loop ends. Example: 1234 records arrive as
	 * pages of 500, 500 and 234. A total that is an exact multiple of 500 needs one more, empty
	 * page to stop. A non-200 reply or an exception returns false, and in paged mode nothing is
	 * written.
	 */
	public boolean downloadPaginated(String paramUrl, String path, String htmlTag) {
		currentUrl = paramUrl;
		boolean lastPage = false;
		try {
			JSONArray mergedArray = new JSONArray();
			int skip = 0;
			// pages are requested until a short page arrives; a failed request ends the download
			do {
				String url = paramUrl;
				// The $skip parameter is joined with '&' or '?' depending on whether the URL
				// already has a query string.
				if (htmlTag != null) {
					if (paramUrl.contains("?"))
						url = paramUrl + "&$skip=" + skip;
					else
						url = paramUrl + "?$skip=" + skip;
				}

				if (verbose)
					System.out.println("[BUS] Downloading ...." + url);
				// create the HTTP object
				URL obj = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

				// build the HTTP header
				connection.setRequestMethod("GET");
				connection.setRequestProperty("accept", "application/json");
				connection.setRequestProperty("AccountKey", nextAccountKey());
				connection.setRequestProperty("User-Agent", userAgent);

				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// open the stream and read line by line
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

					String inputLine;
					StringBuilder jsonText = new StringBuilder();

					// append each line
					while ((inputLine = in.readLine()) != null) {
						jsonText.append(inputLine);
					}

					in.close();

					if (htmlTag != null) {
						JSONObject obj2 = new JSONObject(jsonText.toString());
						JSONArray array2 = obj2.getJSONArray(htmlTag);
						if (array2.length() < maxRecordsPerPage)
							lastPage = true;
						for (int i = 0; i < array2.length(); i++) {
							mergedArray.put(array2.get(i));
						}
					} else {
						// Without a tag, the single reply is written as it arrived, and the loop
						// ends after one pass.
						FileUtil.writeFile(path, jsonText.toString());
						lastPage = true;
					}

					if (verbose)
						System.out.println("File downloaded to " + path);

					// skip only advances after a 200 reply; a failed page ends the download.
					skip += maxRecordsPerPage;
				} else {
					if (verbose)
						System.err.println("No file to download. Server replied HTTP code: " + responseCode);
					connection.disconnect();
					return false;
				}

				// close the connection
				connection.disconnect();
			} while (!lastPage);

			if (htmlTag != null) {
				FileUtil.writeFile(path, mergedArray.toString());
			}
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches the arrival JSON for one stop and service. For each entry in "Services", it collects
	 * NextBus, NextBus2 and NextBus3, keeps up to three whose VisitNumber matches the wanted
	 * visit, and stores one EstimateTimeInfo entry keyed by prefixKey plus ServiceNo. It returns
	 * true only after a 200 reply has been parsed. A non-200 reply returns false but still sets
	 * downloadSucceeded.
	 */
	public boolean downloadBusArrivalsForStop(String uid, String prefixKey, String urlLink, String visitNumber) {
		downloadSucceeded = false;
		try {
			StringBuilder jsonText = new StringBuilder();
			JSONArray jsonArray = new JSONArray();
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + urlLink);
			}
			URL obj = new URL(urlLink);
			HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

			// build the HTTP header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			String key = nextAccountKey();
			connection.setRequestProperty("AccountKey", key);
			connection.setRequestProperty("User-Agent", userAgent);

			boolean parsed = false;
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// open the stream and read line by line
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String input;

				// append each line
				while ((input = in.readLine()) != null) {
					jsonText.append(input);
				}
				in.close();

				if (verbose)
					System.out.println(jsonText.toString());

				// only buses with this visit number are reported; it is the last part of the uid
				String stopId = "";
				String serviceNo = "";
				String busVisitNumber = "1";

				// With the uid from main, stopId gets "sin11", serviceNo gets "sin80009" and
				// visitNo gets "sin80009_0_1". The third '_' part of visitNo, "1", becomes
				// busVisitNumber. Any other shape keeps the default of "1".
				String[] items = uid.split("&");
				if (items.length == 3) {
					stopId = items[0];
					serviceNo = items[1];
					String visitNo = items[2];
					items = visitNo.split("_");
					if (items.length == 3) {
						busVisitNumber = items[2];
					}

					//Insert for getting the current command queue size
					EstimateTimeInfo.insertSingaporeEstimateTime(stopId, visitNo, null, null, null, -1, null);
				}

				JSONObject jsonObject = new JSONObject(jsonText.toString());
				jsonArray = jsonObject.getJSONArray("Services");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj2 = jsonArray.getJSONObject(i);
					String busResourceId = obj2.getString("ServiceNo");

					JSONArray busArray = new JSONArray();

					//a bus servicing service
					JSONObject nextBus = null;
					// getJSONObject throws when a key is missing or is not an object. The
					// exception is swallowed, so absent NextBus entries are simply skipped.
					try {
						nextBus = obj2.getJSONObject("NextBus");
					} catch (Exception e1) {
					}
					if (nextBus != null)
						busArray.put(nextBus);

					//a bus servicing service
					nextBus = null;
					try {
						nextBus = obj2.getJSONObject("NextBus2");
					} catch (Exception e1) {
					}
					if (nextBus != null)
						busArray.put(nextBus);

					//a bus servicing service
					nextBus = null;
					try {
						nextBus = obj2.getJSONObject("NextBus3");
					} catch (Exception e1) {
					}
					if (nextBus != null)
						busArray.put(nextBus);

					//add bus information
					String currentEstimate = "";
					String currentEstimate2 = "";
					int currentSeconds = -1;

					//other bus information
					String busPositionDesc = "";
					int count = 0;
					for (int j = 0; j < busArray.length(); j++) {
						JSONObject nextBus2 = busArray.getJSONObject(j);

						// VisitNumber is compared as text, so a numeric or a string value both
						// match.
						String currentVisitNo = nextBus2.get("VisitNumber").toString();
						if (!currentVisitNo.equals(busVisitNumber))
							continue; //skip this bus which is not what we want

						//format estimated time
						String busEstimate = nextBus2.getString("EstimatedArrival");
						// secondsUntil gives seconds from now (0 if past, -1 if unreadable).
						// formatEstimate gives "HH:MM".
						int busSeconds = secondsUntil(busEstimate);
						String displayTime = formatEstimate(busEstimate);
						String feature = "";
						String type = "";
						String busType = null;
						int busTypeInt = 0;
						int feature2 = 0;
						// Load SEA maps to 0, SDA to 1 and LSD to 2. Feature WAB maps to 1,
						// anything else to 0. busType joins the two digits, so SDA with WAB gives
						// "11". If Load or Feature is missing, busType stays null.
						try {
							type = nextBus2.getString("Load");            //SEA, SDA, or LSD
							if (type.equals("SDA")) {
								busTypeInt = 1;
							} else if (type.equals("LSD")) {
								busTypeInt = 2;
							}

							feature = nextBus2.getString("Feature");            //Wheel-chair accessible level-low bus indicated by WAB
							if (feature.equals("WAB")) {
								feature2 = 1;
							}

							busType = busTypeInt + "" + feature2;
						} catch (Exception e) {
						}

						// Only the first matching bus fills the main fields: its type code, its
						// display time and its seconds.
						if (count == 0) {
							currentEstimate = busType;  //we show the bus type information of current vehicle
							currentEstimate2 = displayTime;
							currentSeconds = busSeconds;
						}
						count++;

						try {
							// The second and third matching buses are added as
							// "SG<load><feature>@<minutes>", separated by "@@". Minutes are
							// truncated, so an SEA bus without WAB due in 450 seconds gives
							// "SG00@7".
							if (count > 1 && !type.isEmpty() && !feature.isEmpty()) {
								if (!busPositionDesc.isEmpty())
									busPositionDesc += "@@";

								busPositionDesc += "SG" + busTypeInt + feature2 + "@" + (busSeconds / 60);
							}
						} catch (Exception e) {
						}

						// At most three matching buses are counted for each service.
						if (count >= 3) {
							break;
						}
					}

					// The result looks like "10<>SG00@7@@SG11@15": the first bus's type code, then
					// the later buses.
					if (!busPositionDesc.isEmpty()) {
						currentEstimate = currentEstimate + "<>" + busPositionDesc;
					}

					// The key is prefixKey plus ServiceNo. The visit stored is the raw third uid
					// part, and the display time is passed in both time slots.
					EstimateTimeInfo.insertSingaporeEstimateTime(prefixKey + busResourceId, visitNumber, currentEstimate, currentEstimate2, currentEstimate2, currentSeconds, "");
				}
				parsed = true;
			} else if (verbose) {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}

			// close the connection
			connection.disconnect();
			downloadSucceeded = true;
			return parsed;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Map and monitor handed in by downloadBusArrival. markCached updates the map while holding
	 * the monitor.
	 */
	HashMap cache;
	Object lock;

	/**
	 * Splits a uid "route&stop&visit". The first three characters of the route become the key
	 * prefix and the rest is the service number. The stop part loses its first three characters to
	 * give BusStopCode. For example, "sin11&sin80009&v" queries stop 80009 for service 11 with
	 * prefix "sin". Route and stop parts shorter than three characters make substring throw.
	 * markCached runs whenever cache and lock are both non-null, whether or not the download
	 * succeeded.
	 */
	public boolean downloadBusArrival(String uid, HashMap cache, Object lock) {
		this.cache = cache;
		this.lock = lock;
		String items[] = uid.split("&");
		if (items.length != 3) {
			return false;
		}
		String route = items[0];
		String stopId = items[1];
		String visit = items[2];
		String routeId = route.substring(0,  3);		
		String serviceId = route.substring(3);
		// ApiHostSelector.getUrlSuffix() is placed between the endpoint path and the query string.
		String urlLink = "http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2" + ApiHostSelector.getUrlSuffix() +"?BusStopCode=" + stopId.substring(3) + "&ServiceNo=" + serviceId;
		boolean bReturn = downloadBusArrivalsForStop(uid, routeId, urlLink, visit);
		if (this.cache != null && this.lock != null) {
			markCached(uid);
		}
		return bReturn;
	}

	/**
	 * Runs the full stop and route download into dir, then fills the three JSON objects. The
	 * Chinese-name download is optional: if it fails, names are not loaded and English is used.
	 * Stops, routes and services must each succeed, or the method returns false at that step.
	 * writeStops runs first because the other two read its maps. Parse errors inside the write
	 * methods are caught there, so true can still come back with an object missing "result".
	 */
	public boolean downloadAll(String dir, JSONObject stopsObj, JSONObject stopRouteObj, JSONObject routesObj) {
		verbose = true;
		String stopJsonFile = dir + "/Stop" + stopPrefix + ".json";
		String routeServiceJsonFile = dir + "/RouteService" + stopPrefix + ".json";
		String routeJsonFile = dir + "/Route" + stopPrefix + ".json";
		String ChineseJsonFile = dir + "/ChineseName" + stopPrefix + ".json";
		chineseNames.clear();
		// Asks for up to 30000 rows in one request. The null tag means the reply is saved as raw
		// text without paging, and loadChineseNames reads it in that form.
		String chineseNameUrl = "https://data.gov.sg/api/action/datastore_search?resource_id=e597c192-92a4-4436-b4c0-6c4b2980db59&limit=30000";
		downloadInThread(chineseNameUrl, ChineseJsonFile, null);
		if (downloadSucceeded) {
			loadChineseNames(ChineseJsonFile);
		}

		String stopUrl = "http://datamall2.mytransport.sg/ltaodataservice/BusStops";
		String stopHtmlTag = "value";
		downloadInThread(stopUrl, stopJsonFile, stopHtmlTag);
		if (!downloadSucceeded)
			return false;

		String routeUrl = "http://datamall2.mytransport.sg/ltaodataservice/BusRoutes";
		String stopListHtmlTag = "value";
		downloadInThread(routeUrl, routeJsonFile, stopListHtmlTag);
		if (!downloadSucceeded)
			return false;

		String routeServiceUrl = "http://datamall2.mytransport.sg/ltaodataservice/BusServices";
		String routeServiceHtmlTag = "value";
		downloadInThread(routeServiceUrl, routeServiceJsonFile, routeServiceHtmlTag);
		if (!downloadSucceeded)
			return false;

		writeStops(stopJsonFile, stopsObj);
		writeRoutes(routeServiceJsonFile, routesObj);
		writeRouteStops(routeJsonFile, stopRouteObj);

		return true;
	}

	/**
	 * Returns one line per stop that has a road name, "<prefix><stopId>,<roadName>", in
	 * ServiceNoComparator order with newlines between lines. Any exception returns the lines built
	 * so far.
	 */
	public String getRouteText() {
		StringBuilder sb = new StringBuilder();
		try {
			ArrayList keyArray = new ArrayList();
			keyArray.addAll(stopRoadNames.keySet());
			Collections.sort(keyArray, new ServiceNoComparator(this));
			for (Object temp : keyArray) {
				String stopId = ((String) temp);
				String roadName = (String) stopRoadNames.get(stopId);
				if (!sb.toString().isEmpty())
					sb.append("\n");
				sb.append(stopPrefix + stopId + "," + roadName);
			}
		} catch (Exception e) {

		}

		return sb.toString();
	}

	/**
	 * Inserts a colon into a four-character "HHMM" value, so "0615" becomes "06:15". Any other
	 * length is returned unchanged, so "" and "06:15" pass straight through.
	 */
	public String formatTime(String timeStr) {
		if (timeStr.length() != 4)
			return timeStr;
		return timeStr.substring(0, 2) + ":" + timeStr.substring(2, 4);
	}

	/**
	 * Writes one route object per ServiceNo, keeping the first row for each and ignoring later
	 * rows with the same number. OriginCode and DestinationCode are looked up in stopNames. If
	 * either is unknown, both names become "". A non-empty Operator is added to the English name
	 * as "##<operator>". writeStops must have filled stopNames first.
	 */
	public void writeRoutes(String json, JSONObject obj) {
		try {
			String jsonString = FileUtil.read(json, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			JSONArray outArray = new JSONArray();
			HashSet usedRoute = new HashSet();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj2 = array.getJSONObject(i);
				String serviceNo = obj2.getString("ServiceNo");
				if (!usedRoute.contains(serviceNo)) {
					usedRoute.add(serviceNo);
					String operator = "";
					try {
						operator = obj2.getString("Operator");
					} catch (Exception e) {

					}
					if (!operator.isEmpty())
						operator = "##" + operator;
					String destination = obj2.getString("DestinationCode");
					String departure = obj2.getString("OriginCode");
					destination = (String) stopNames.get(destination);
					departure = (String) stopNames.get(departure);
					if (destination == null || departure == null) {
						System.out.println("Invalid route destination or departure" + serviceNo);
						departure = "";
						destination = "";
					}

					JSONObject routeObj = new JSONObject();
					routeObj.put("routeId", serviceNo);
					routeObj.put("name", serviceNo);
					routeObj.put("departure", departure);
					routeObj.put("destination", destination);
					routeObj.put("english", serviceNo + operator);
					routeObj.put("departureen", departure);
					routeObj.put("destinationen", destination);

					outArray.put(routeObj);
				}
			}

			obj.put("result", outArray);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the download on a RouteDownloadThread and blocks in join until it ends, so the call is
	 * effectively synchronous. It always returns false, so callers check downloadSucceeded
	 * instead. If the wait is interrupted, the trace is printed and the method returns without
	 * waiting any longer.
	 */
	public boolean downloadInThread(String urlLink, String path, String htmlTag) {
		RouteDownloadThread thread = new RouteDownloadThread(this, urlLink, path, htmlTag);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches the traffic camera list and passes the body to parseTrafficImages. A non-200 reply
	 * or an IO error returns null, and so does a JSON error inside the parser.
	 */
	public NearbyQueryInfo getTrafficImages() {
		try {
			StringBuilder jsonText = new StringBuilder();
			JSONArray jsonArray = new JSONArray();
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + "http://datamall2.mytransport.sg/ltaodataservice/Traffic-Imagesv2");
			}
			URL obj = new URL("http://datamall2.mytransport.sg/ltaodataservice/Traffic-Imagesv2");
			HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

			// build the HTTP header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestProperty("AccountKey", nextAccountKey());
			connection.setRequestProperty("User-Agent", userAgent);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// open the stream and read line by line
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String input;

				// append each line
				while ((input = in.readLine()) != null) {
					jsonText.append(input);
				}

				in.close();

				connection.disconnect();

				if (verbose)
					System.out.println(jsonText.toString());

				return parseTrafficImages(jsonText.toString());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds 24 to the hour of an "HHMM" value, so "0030" becomes "2430". Input that is not four
	 * characters long is returned unchanged. Non-digit hour characters make parseInt throw.
	 */
	public String adjustHour(String time) {
		if (time.length() != 4)
			return time;
		String str = time.substring(0, 2);
		int hour = Integer.parseInt(str);
		hour = hour + 24;
		time = String.format("%02d", hour) + time.substring(2);
		return time;
	}

	// time slots 06:30-08:30, 08:31-16:59, 17:00-19:00 and 19:01-24:00 use the "min-max" entries of frequency in order
	public ArrayList buildSchedule(String startTime, String endTime, String frequency) {
		startTime = formatTime(startTime);
		endTime = formatTime(endTime);
		if (startTime.isEmpty() || endTime.isEmpty())
			return null;
		String timeList[] = { "06:30", "08:31", "17:00", "19:01" };
		String timeList2[] = { "08:30", "16:59", "19:00", "24:00" };
		String frequencyList[] = frequency.split("@");
		ArrayList resultList = new ArrayList();
		int start = -1;
		int end = -1;
		// start becomes the last slot whose start time is at or before startTime. "07:10" gives 0
		// and "18:00" gives 2. A time before "06:30" leaves start at -1, and the emit loop then
		// begins at slot 0.
		for (int i = 0; i < timeList.length; i++) {
			if (startTime.compareTo(timeList[i]) < 0)
				break;
			start = i;
		}
		// end is the last slot starting at or before endTime. Slots from start (or the first slot)
		// up to it are emitted, and the first emitted one begins at startTime.
		for (int i = timeList.length - 1; i >= 0; i--) {
			if (endTime.compareTo(timeList[i]) >= 0) {
				end = i;
				break;
			}
		}
		// Example: start "0600", end "2330", frequency "5-8@8-12@6-9@10-15". start stays -1 and
		// end is 3. The output is "06:00@08:30@5@8", "08:31@16:59@8@12", "17:00@19:00@6@9" and
		// "19:01@23:30@10@15". An end time before "06:30" leaves end at -1 and gives an empty
		// list.
		for (int i = Math.max(start, 0); i <= end; i++) {
			String sTime = timeList[i];
			if (i == Math.max(start, 0))
				sTime = startTime;
			String eTime = timeList2[i];
			if (i == end)
				eTime = endTime;
			// each '@' field of frequency is "n" or "min-max". A single "n" gives
			// min = max = n, and an empty or missing field emits no entry for its slot.
			String str = i < frequencyList.length ? frequencyList[i] : "";
			int min = -1;
			int max = -1;
			// A field that is not a number makes parseInt throw NumberFormatException, which
			// leaves this method and is not caught by buildScheduleMap.
			String Items[] = str.split("-");
			if (Items.length > 0 && !str.trim().isEmpty()) {
				if (Items.length > 1) {
					min = Integer.parseInt(Items[0].trim());
					max = Integer.parseInt(Items[1].trim());
				} else {
					min = Integer.parseInt(Items[0].trim());
					max = Integer.parseInt(Items[0].trim());
				}
			}

			if (min != -1 && max != -1 && !sTime.isEmpty() && !eTime.isEmpty()) {
				resultList.add(sTime + "@" + eTime + "@" + min + "@" + max);
			}
		}

		return resultList;
	}

	/**
	 * Writes one object per route-stop row whose stop is known to writeStops. It skips rows with
	 * unknown stop names or coordinates, printing the route and stop. The Chinese name is looked
	 * up by the lower-cased English stop name and falls back to English.
	 */
	public void writeRouteStops(String json, JSONObject obj) {
		try {
			String jsonString = FileUtil.read(json, "UTF-8");
			JSONArray array = new JSONArray(jsonString);
			HashMap seqNumberGenerator = new HashMap();
			JSONArray outArray = new JSONArray();
			HashMap seqOffsetHash = new HashMap();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj2 = array.getJSONObject(i);
				String routeId = obj2.getString("ServiceNo");
				String stopId = obj2.getString("BusStopCode");
				String stopName = (String) stopNames.get(stopId);
				if (stopName == null) {
					System.out.println("Invlaue stop :" + routeId + " " + stopId);
					continue;
				}

				String chineseName = (String) chineseNames.get(stopName.toLowerCase());
				if (chineseName == null) {
					chineseName = stopName;
				}
				int seqNo = obj2.getInt("StopSequence");
				int goBack = obj2.getInt("Direction") - 1;
				Double latitude = (Double) stopLatitudes.get(stopId);
				Double longitude = (Double) stopLongitudes.get(stopId);
				if (latitude == null || longitude == null) {
					System.out.println("Invlaue lat/log :" + routeId + " " + stopId);
					continue;
				}
				JSONObject routeStopObj = new JSONObject();
				routeStopObj.put("goBack", goBack);
				routeStopObj.put("seqNo", seqNo);
				routeStopObj.put("routeId", routeId);
				routeStopObj.put("stationNameZh", chineseName);
				// Counts how many times the same stop appears in one route and direction. A loop
				// route that passes stop 10009 twice in direction 0 gets station ids "10009_0_1"
				// and "10009_0_2".
				Integer stationId = (Integer) seqNumberGenerator.get(routeId + "" + stopId + "" + goBack);
				if (stationId == null) {
					stationId = 0;
				}
				stationId = stationId + 1;
				seqNumberGenerator.put(routeId + "" + stopId + "" + goBack, stationId);
				routeStopObj.put("stationId", stopId + "_" + goBack + "_" + stationId);
				routeStopObj.put("longitude", CityCodes.formatCoordinate(longitude));
				routeStopObj.put("latitude", CityCodes.formatCoordinate(latitude));
				routeStopObj.put("stopLocationId", stopId);
				routeStopObj.put("stationEn", stopName);

				outArray.put(routeStopObj);

				// Tracks the highest StopSequence seen for the route across both directions. When
				// a row's sequence is not higher, continue skips the update.
				Integer maxRouteSeq = (Integer) seqOffsetHash.get(routeId);
				if (maxRouteSeq == null) {
					maxRouteSeq = seqNo;
				} else {
					if (seqNo > maxRouteSeq)
						maxRouteSeq = seqNo;
					else
						continue;
				}
				seqOffsetHash.put(routeId, maxRouteSeq);
			}

			// Shifts every direction-1 row by the route's highest sequence, so the two directions
			// form one sequence range. For example, with a maximum of 30, direction-1 stops 1..28
			// become 31..58.
			for (int i = 0; i < outArray.length(); i++) {
				JSONObject routeStopObj = outArray.getJSONObject(i);
				int goBack = routeStopObj.getInt("goBack");
				int seqNo = routeStopObj.getInt("seqNo");
				Integer maxRouteSeq = (Integer) seqOffsetHash.get(routeStopObj.getString("routeId"));
				if (maxRouteSeq == null || goBack == 0)
					continue;
				routeStopObj.put("seqNo", seqNo + maxRouteSeq);
			}

			obj.put("result", outArray);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches car park availability and passes the body to parseCarParks. A non-200 reply or an IO
	 * error returns null.
	 */
	public NearbyQueryInfo getCarParks() {
		try {
			StringBuilder jsonText = new StringBuilder();
			JSONArray jsonArray = new JSONArray();
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + "http://datamall2.mytransport.sg/ltaodataservice/CarParkAvailabilityv2");
			}
			URL obj = new URL("http://datamall2.mytransport.sg/ltaodataservice/CarParkAvailabilityv2");
			HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

			// build the HTTP header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestProperty("AccountKey", nextAccountKey());
			connection.setRequestProperty("User-Agent", userAgent);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// open the stream and read line by line
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String input;

				// append each line
				while ((input = in.readLine()) != null) {
					jsonText.append(input);
				}
				in.close();

				connection.disconnect();

				if (verbose)
					System.out.println(jsonText.toString());

				return parseCarParks(jsonText.toString());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates destDir, downloads routes and services into it, and builds the schedule map from
	 * them. It returns null as soon as either download fails. The services file is passed first
	 * because buildScheduleMap reads frequencies from its first argument and stop times from its
	 * second.
	 */
	public HashMap buildRouteMap(String destDir) {
		String routeServiceJsonFile = destDir + "/RouteService" + stopPrefix + ".json";
		String routeJsonFile = destDir + "/Route" + stopPrefix + ".json";
		new File(destDir).mkdirs();
		String routeUrl = "http://datamall2.mytransport.sg/ltaodataservice/BusRoutes";
		String stopListHtmlTag = "value";
		downloadInThread(routeUrl, routeJsonFile, stopListHtmlTag);
		if (!downloadSucceeded)
			return null;

		String routeServiceUrl = "http://datamall2.mytransport.sg/ltaodataservice/BusServices";
		String routeServiceHtmlTag = "value";
		downloadInThread(routeServiceUrl, routeServiceJsonFile, routeServiceHtmlTag);
		if (!downloadSucceeded)
			return null;
		return buildScheduleMap(routeServiceJsonFile, routeJsonFile);
	}

	/**
	 * Fetches the taxi stand list and passes the body to parseTaxiStands. A non-200 reply or an IO
	 * error returns null.
	 */
	public NearbyQueryInfo getTaxiStands() {
		try {
			StringBuilder jsonText = new StringBuilder();
			JSONArray jsonArray = new JSONArray();
			if (verbose) {
				System.out.println("[BUS] Downloading ...." + "http://datamall2.mytransport.sg/ltaodataservice/TaxiStands");
			}
			URL obj = new URL("http://datamall2.mytransport.sg/ltaodataservice/TaxiStands");
			HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

			// build the HTTP header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("accept", "application/json");
			connection.setRequestProperty("AccountKey", nextAccountKey());
			connection.setRequestProperty("User-Agent", userAgent);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// open the stream and read line by line
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String input;

				// append each line
				while ((input = in.readLine()) != null) {
					jsonText.append(input);
				}
				in.close();

				connection.disconnect();

				if (verbose)
					System.out.println(jsonText.toString());

				return parseTaxiStands(jsonText.toString());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the saved datastore reply and maps each lower-cased bldg_name to building_chinese_name
	 * from result.records. When a name appears twice, the later row wins. A parse error stops the
	 * loop but keeps the rows already loaded.
	 */
	public void loadChineseNames(String json) {
		try {
			String jsonString = FileUtil.read(json, "UTF-8");
			JSONObject obj = new JSONObject(jsonString);
			JSONArray array = obj.getJSONObject("result").getJSONArray("records");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String name = item.getString("bldg_name");
				String chName = item.getString("building_chinese_name");
				chineseNames.put(name.toLowerCase(), chName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads characters 11-12 as the hour and 14-15 as the minute of an ISO-style timestamp, so
	 * "...T07:05:12+08:00" gives "07:05". Hours of 24 or more are wrapped back by 24. Empty input
	 * gives "".
	 */
	public String formatEstimate(String estimateTime) {
		String estimate = "";
		if (!estimateTime.isEmpty()) {
			int hours = Integer.parseInt(estimateTime.substring(11, 13));
			if (hours >= 24)
				hours = hours - 24;
			int minutes = Integer.parseInt(estimateTime.substring(14, 16));
			estimate = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
		}
		return estimate;
	}

	/**
	 * Keeps the first 19 characters ("yyyy-MM-ddTHH:mm:ss"), reads them as Singapore local time
	 * and returns the seconds from now. Any offset text after character 19 is ignored. An arrival
	 * 90 seconds ahead gives 90. One 30 seconds in the past is clamped to 0. Input of 19
	 * characters or fewer, or a parse failure, gives -1.
	 */
	public int secondsUntil(String estimateTime) {
		if (estimateTime.length() <= 19)
			return -1;

		estimateTime = estimateTime.substring(0, 19);
		estimateTime = estimateTime + "Z";
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone tz1 = TimeZone.getTimeZone("Asia/Singapore");
		df2.setTimeZone(tz1);
		int elapsedSeconds = -1;
		try {
			Date d1 = df2.parse(estimateTime);
			Date d2 = new Date();
			long elapsedSecondsSince1970 = (d1.getTime() - d2.getTime()) / 1000;
			elapsedSeconds = (int) (elapsedSecondsSince1970 < 0 ? 0 : elapsedSecondsSince1970);
		} catch (Exception e) {
		}

		return elapsedSeconds;
	}
	
	/**
	 * While holding lock, sets the uid's value to 1 only if the uid is already in the map. A uid
	 * that is absent is not added. The lock object must be the same one the map's other users
	 * synchronize on for this to exclude them.
	 */
	public void markCached(String uid) {
		synchronized(lock) {
			Integer count = (Integer) cache.get(uid);
			if (count != null) {
				cache.put(uid, 1);
			}
		}
	}

	/**
	 * Builds one NearbyInfo per camera. The name is "Camera<id>", the image link is kept and the
	 * uid is "trafficcamera:<id>". When the link's last path segment is longer than 26 characters,
	 * characters 10-21 are regrouped into the pattern "xxxx/xx/xx xx:xx". Otherwise the time text
	 * stays empty. A JSON error returns null.
	 */
	public NearbyQueryInfo parseTrafficImages(String jsonText) {
		ArrayList trafficCameraList = new ArrayList();
		try {
			JSONObject jsonObject = new JSONObject(jsonText);
			JSONArray jsonArray = jsonObject.getJSONArray("value");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj2 = jsonArray.getJSONObject(i);
				String cameraId = obj2.getString("CameraID");
				String cameraName = "Camera" + cameraId;
				double latitude = obj2.getDouble("Latitude");
				double longitude = obj2.getDouble("Longitude");
				String uid = "trafficcamera:" + cameraId;
				String image = obj2.getString("ImageLink");
				String time = "";
				String items[] = image.split("/");
				if (items.length > 1) {
					String timeStr = items[items.length - 1];
					if (timeStr.length() > 26) {
						time = timeStr.substring(10, 14) + "/" + timeStr.substring(14, 16) + "/" + timeStr.substring(16, 18) + " " + timeStr.substring(18, 20) + ":" + timeStr.substring(20, 22);
					}
				}

				NearbyInfo nearBy = new NearbyInfo(latitude, longitude, cameraName, image, uid, 0.0, time);

				trafficCameraList.add(nearBy);
			}

			return new NearbyQueryInfo(null, trafficCameraList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds one NearbyInfo per stand, with the stand's name and uid "TAXISTAND:<code>". TaxiCode
	 * is read with toString so a number or a string both work. A JSON error returns null.
	 */
	public NearbyQueryInfo parseTaxiStands(String jsonText) {
		ArrayList trafficCameraList = new ArrayList();
		try {
			JSONObject jsonObject = new JSONObject(jsonText);
			JSONArray jsonArray = jsonObject.getJSONArray("value");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj2 = jsonArray.getJSONObject(i);
				String taxiCode = obj2.get("TaxiCode").toString();
				String taxiName = obj2.getString("Name");
				double latitude = obj2.getDouble("Latitude");
				double longitude = obj2.getDouble("Longitude");
				String uid = "TAXISTAND:" + taxiCode;

				NearbyInfo nearBy = new NearbyInfo(latitude, longitude, taxiName, "", uid, 0.0, "");

				trafficCameraList.add(nearBy);
			}

			return new NearbyQueryInfo(null, trafficCameraList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Location holds "lat lon" separated by a space, and entries with fewer than two parts are
	 * skipped. The name is "Area - Development" and the extra text is "Lots: n". Non-numeric
	 * coordinates make parseDouble throw, which is not caught here.
	 */
	public NearbyQueryInfo parseCarParks(String jsonText) {
		ArrayList trafficCameraList = new ArrayList();
		try {
			JSONObject jsonObject = new JSONObject(jsonText);
			JSONArray jsonArray = jsonObject.getJSONArray("value");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj2 = jsonArray.getJSONObject(i);
				String carParkId = obj2.get("CarParkID").toString();
				String taxiName = obj2.getString("Area") + " - " + obj2.getString("Development");
				String location = obj2.getString("Location");
				String locations[] = location.split(" ");
				if (locations.length < 2)
					continue;
				double latitude = Double.parseDouble(locations[0]);
				double longitude = Double.parseDouble(locations[1]);
				String uid = "parkinglot:" + carParkId;
				String lots = "Lots: " + obj2.get("AvailableLots").toString();

				NearbyInfo nearBy = new NearbyInfo(latitude, longitude, taxiName, "", uid, 0.0, lots);

				trafficCameraList.add(nearBy);
			}

			return new NearbyQueryInfo(null, trafficCameraList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the whole KML file into one string. It finds each Placemark by its id and pulls the
	 * name, street, latitude and longitude from the HTML table inside it. Placemarks without that
	 * table are skipped. A missing file or a read error returns null.
	 */
	public NearbyQueryInfo parseSpeedCameras(String kmlFile) {
		ArrayList speedCameraList = new ArrayList();
		try {
			FileInputStream fis = new FileInputStream(kmlFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder stringBuilder = new StringBuilder();
			String line;

			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			bufferedReader.close();
			isr.close();
			fis.close();

			String kml = stringBuilder.toString();
			// each placemark holds an HTML table with the camera's name, street, position and description
			Pattern placemarkPattern = Pattern.compile("<Placemark id=\"(.*?)\">(.*?)<\\/Placemark>");
			Pattern descPattern = Pattern.compile("<td>NAME<\\/td><td>(.*?)<\\/td>.*?<td>ADDRESSSTREETNAME<\\/td><td>(.*?)<\\/td>.*?<td>LATITUDE<\\/td><td>(.*?)<\\/td>.*?<td>LONGITUDE<\\/td><td>(.*?)<\\/td>.*?<td>DESCRIPTION<\\/td><td>(.*?)<\\/td>");
			kml = kml.replace("\n", "");
			// The non-greedy groups end each match at the first closing Placemark tag, so each
			// placemark is matched on its own.
			Matcher placemarkInfo = placemarkPattern.matcher(kml);
			while (placemarkInfo.find()) {
				String uid = "speedcamera:" + placemarkInfo.group(1);
				double long2 = 0.0;
				double lat2 = 0.0;
				String name = "";
				String address = "";
				String desc = placemarkInfo.group(2);
				if (verbose)
					System.out.println(desc);
				Matcher descInfo = descPattern.matcher(desc);
				if (descInfo.find()) {
					lat2 = Double.parseDouble(descInfo.group(3));
					long2 = Double.parseDouble(descInfo.group(4));
					name = descInfo.group(1);
					address = descInfo.group(2);
				} else {
					continue;
				}
				NearbyInfo nearBy = new NearbyInfo(lat2, long2, name, "", uid, 0.0, address);

				speedCameraList.add(nearBy);
			}

			return new NearbyQueryInfo(null, speedCameraList);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Downloads the camera zip into camDir, unzips it into camDir/camera and parses SPF_DTRLS.kml.
	 * It then deletes the extracted tree, the zip and camDir itself, and that last delete only
	 * succeeds if the directory is empty. A failed download or unzip returns null. Any other
	 * exception is swallowed, and the method returns whatever was parsed by then.
	 */
	public NearbyQueryInfo downloadSpeedCameras(String camDir) {
		NearbyQueryInfo trafficCameraList = null;
		try {
			File f = new File(camDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			String zipUrl = "https://geo.data.gov.sg/spf-dtrls/2016/12/30/kml/spf-dtrls.zip";
			String zipFile = camDir + "/camera.zip";
			boolean ok = ZipDownloader.downloadFile(zipUrl, zipFile);
			if (!ok) {
				return null;
			}
			String extractDir = camDir + "/camera";
			ok = ZipDownloader.unzip(zipFile, extractDir);
			if (!ok) {
				return null;
			}
			String kmlFile = extractDir + "/SPF_DTRLS.kml";
			trafficCameraList = parseSpeedCameras(kmlFile);
			deleteTree(new File(extractDir));
			new File(zipFile).delete();
			f = new File(camDir);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {

		}
		return trafficCameraList;
	}

	/**
	 * Deletes depth-first. listFiles returns null for a plain file, which ends the recursion.
	 * Children go before their parent because File.delete fails on a directory that is not empty.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}
}
