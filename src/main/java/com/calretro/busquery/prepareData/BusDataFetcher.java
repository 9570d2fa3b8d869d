package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds per-call state that the update methods overwrite. resultMap and lock receive
 * the caller's completion map and its monitor, cookies keeps the Set-Cookie headers of the latest
 * successful download, and debug switches console tracing. The static fields hold the source
 * table, configuration values and caches that all instances share.
 */
public class BusDataFetcher {

	/**
	 * Sent as the User-Agent header by fetchWithRetry; downloadPage and downloadContent put the
	 * same browser string in local variables of their own.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	// UTF-8 byte order mark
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
		// Reaches the eight-argument downloadPage with no cookies, no Ajax headers, zero for both
		// timeouts and a single attempt; a zero timeout is left unset on that path, so the
		// connection keeps its default.
		return downloadPage(httpAddr, filename, type, null, false);
	}

	/**
	 * Sets only the connect timeout; the read timeout keeps the connection default and one attempt
	 * is made.
	 */
	private String downloadPage(String httpAddr, String filename, String type, int connTimeout) {
		return downloadPage(httpAddr, filename, type, null, false, connTimeout, 0, 1);
	}

	/**
	 * Both timeouts in milliseconds, one attempt.
	 */
	private String downloadPage(String httpAddr, String filename, String type, int connTimeout, int readTimeout) {
		return downloadPage(httpAddr, filename, type, null, false, connTimeout, readTimeout, 1);
	}

	/**
	 * Full control of timeouts and attempt count without cookies; most update methods call this
	 * form with the values read from routeTable.
	 */
	private String downloadPage(String httpAddr, String filename, String type, int connTimeout, int readTimeout, int retries) {
		return downloadPage(httpAddr, filename, type, null, false, connTimeout, readTimeout, retries);
	}

	/**
	 * HTTPS branch of the eight-argument downloadPage, chosen when the URL contains 'https'. It
	 * makes up to retries attempts, sleeping 500 ms between them, and returns the UTF-8 body of
	 * the first attempt that gets HTTP 200. It returns null when every attempt fails or when
	 * retries is zero or less. The filename argument only appears in debug output.
	 */
	private String fetchWithRetry(String httpAddr, String filename, String type, List cookies, int connTimeout, int readTimeout, int retries) {
		String result = null;
		for(int i = 0; i < retries; i++) { // try multiple times if errors happen
			HttpsURLConnection connection = null;
			InputStream in = null;
			// Cleared at the start of each attempt, so after the call cookies holds the Set-Cookie
			// headers of the successful response, or null when no attempt succeeded.
			this.cookies = null;
			try {
				if(debug) System.out.println("[BUS] Downloading ...." + httpAddr);
				// A random number up to 9999 tags both the start and the completion log lines, so
				// the two entries of one download can be paired in ReadBusInfoDB's log.
				int rand = (int) (10000 * Math.random());
				ReadBusInfoDB.log("Downloading individualCityTW: ID#" + rand + " " + connTimeout + " " + readTimeout + " " + httpAddr);
				URL url = new URL(httpAddr);
				// Unless the method string contains NOTRUST, the JVM-wide default HTTPS socket
				// factory is replaced by a fresh TLS context before the connection opens; see
				// trustAllCertificates.
				if(!type.contains("NOTRUST")) {
					trustAllCertificates();
				}
				// GETNOTRUST is a routeTable method marker and goes to the server as a plain GET.
				if(type.equals("GETNOTRUST")) {
					type = "GET";
				}
				connection = (HttpsURLConnection) url.openConnection();
				// A zero timeout is not applied, so the connection keeps its own default for that
				// phase.
				if(connTimeout != 0) {
					connection.setConnectTimeout(connTimeout);
				}
				if(readTimeout != 0) {
					connection.setReadTimeout(readTimeout);
				}
				connection.setRequestMethod(type);

				connection.setRequestProperty("User-Agent", USER_AGENT);
				// Each stored cookie is cut to its name=value part (the text before the first ';')
				// and sent as a separate Cookie header. A failure while adding them is swallowed,
				// and the request goes out with the cookies added so far.
				if(cookies != null) {
					try {
						for(String cookie: (List<String>) cookies) {
							String newCookie = cookie.split(";")[0];
							connection.addRequestProperty("Cookie", newCookie);
						}
					}
					catch(Exception ex) {
					}
				}

				int responseCode = connection.getResponseCode();
				// Only HTTP 200 yields a body; any other code leaves result null, so the loop
				// retries.
				if(responseCode == HttpsURLConnection.HTTP_OK) { // connection ok

					// Saved before the body is read; loadTaoyuanRoutes and printElandBusTimes read
					// it after the call to replay the server's cookies on later requests.
					this.cookies = connection.getHeaderFields().get("Set-Cookie");

					// opens input stream from the HTTP connection
					in = connection.getInputStream();
					ByteArrayOutputStream byteout = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int bytesRead = -1;
					// Copies the body in 8 KB chunks until read reports end of stream.
					while((bytesRead = in.read(buffer)) > 0) {
						byteout.write(buffer, 0, bytesRead);
					}
					// The whole body is decoded as UTF-8 whatever charset the server declares.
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
			finally {
				// Runs on every path, including exceptions, so the stream is closed and the
				// connection released before the next attempt.
				try {
					if(in != null) {
						in.close();
					}
				}
				catch(Exception ex) {
				}
				if(connection != null) {
					connection.disconnect();
				}
			}
			// Stops after the first success or after the last allowed attempt, so the 500 ms pause
			// below is never spent after the final try.
			if((result != null) || (i + 1 == retries)) {
				break;
			}
			try {
				Thread.sleep(500);
			}
			catch(Exception ex1) {
			}
			// Logged after the pause with a 1-based count, e.g. 'Retry: 1' before the second
			// attempt.
			ReadBusInfoDB.log("Retry: " + (i + 1));
		}
		return result;
	}

	/**
	 * Cookie-aware form with zero timeouts and one attempt; printElandBusTimes passes the trimmed
	 * cookies of an earlier response here.
	 */
	private String downloadPage(String httpAddr, String filename, String type, List cookies, boolean download) {
		return downloadPage(httpAddr, filename, type, cookies, download, 0, 0, 1);
	}

	/**
	 * Used by loadTaoyuanRoutes to send its session cookies with explicit timeouts and a single
	 * attempt.
	 */
	private String downloadPage(String httpAddr, String filename, String type, List cookies, boolean download, int connTimeout, int readTimeout) {
		return downloadPage(httpAddr, filename, type, cookies, download, connTimeout, readTimeout, 1);
	}

	/**
	 * The download flag reaches the eight-argument form as asAjax, where it adds the Ajax request
	 * headers.
	 */
	private String downloadPage(String httpAddr, String filename, String type, boolean download) {
		return downloadPage(httpAddr, filename, type, null, download);
	}

	/**
	 * Formats only the stack frames, one per line, without the exception class or message. The
	 * result is written to the ReadBusInfoDB log when enableLog is set.
	 */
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

	/**
	 * Returns the id of the first stop whose direction string equals dir and whose sequenceNo
	 * equals sequenceNo, or null. Callers shift return-direction sequence numbers before the call,
	 * so both values must already be in the stop table's numbering.
	 */
	private String findStopIdBySequence(ArrayList list, String dir, int sequenceNo) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(info.goBack.equals(dir) && info.sequenceNo == sequenceNo) {
				return info.stopId;
			}
		}
		return null;
	}

	/**
	 * Matches the first stop in direction dir whose name() equals name exactly, or equals name2
	 * ignoring case, so a row can be found by either of the two names a source sends; returns null
	 * when none matches.
	 */
	private String findStopIdByName(ArrayList list, String dir, String name, String name2) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(dir.equals(info.goBack) && (info.name().equals(name) || info.name().toLowerCase().equals(name2.toLowerCase()))) {
				return info.stopId;
			}
		}
		return null;
	}

	/**
	 * Builds the next-bus text for one stop and records the bus already at it. For each element of
	 * the array named by collection it reads idField and estimateTimeField. The element whose id
	 * equals excludeStop is not listed; instead it is appended, '$'-separated, to
	 * routePlateEstimate under routeName. Elements with an empty time are dropped, and the rest
	 * become 'id@time' entries joined by '@@'. Any exception returns the text built so far.
	 */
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
					// With convertSecond the field is read as whole seconds and turned into
					// minutes, e.g. 185 becomes 3. A missing or non-numeric field leaves the time
					// empty, and the element is then skipped.
					if(convertSecond) {
						estimateTimeStr = (jsonObj.getInt(estimateTimeField) / 60) + "";
					}
					else {
						estimateTimeStr = jsonObj.get(estimateTimeField).toString();
					}
				}
				catch(Exception ex) {
				}
				// A second match for the same routeName is added after a '$', e.g. an existing 'A'
				// becomes 'A$A2'.
				if(excludeStop.equals(stopId)) {
					String newPlate = stopId;
					String value = (String) routePlateEstimate.get(routeName);
					if(value != null) {
						newPlate = value + "$" + newPlate;
					}
					routePlateEstimate.put(routeName, newPlate);
				}
				else if(!estimateTimeStr.isEmpty()) {
					// The '@@' separator goes only between entries, never before the first.
					if(!estimateTime.toString().isEmpty()) {
						estimateTime.append("@@");
					}
					estimateTime.append(stopId + "@" + estimateTimeStr);
					stopSet.add(stopId);
				}
			}
			// The extra entry is considered only when the array had at least one element,
			// includeStop is set and is not the text 'null', and includePlate is non-empty;
			// defaultPlate must also be a real value, checked next.
			if((jsonArray.length() > 0) && (includeStop != null) && (!includeStop.equals("null") && (!includeStop.isEmpty()) && (!includePlate.isEmpty()))) {
				if(!((defaultPlate == null) || defaultPlate.equals("null") || defaultPlate.isEmpty())) {
					// Skipped when that id is already listed or is the excluded bus, so it never
					// appears twice.
					if(!stopSet.contains(includeStop) && (!includeStop.equals(excludeStop))) {
						if(!estimateTime.toString().isEmpty()) {
							estimateTime.append("@@");
						}
						// Example: etas [{carId:A, eta:3}, {carId:B, eta:7}] with excludeStop A
						// store A under routeName and give 'B@7'; with includeStop C, includePlate
						// '12:30' and a non-empty defaultPlate the result becomes 'B@7@@C@12:30'.
						estimateTime.append(includeStop + "@" + includePlate);
					}
				}
			}
		}
		catch(Exception ex) {
		}
		// Empty when the array is missing, empty or every time is blank.
		return estimateTime.toString();
	}

	/**
	 * egoRowPattern and backRowPattern capture, for one table row of direction 0 and direction 1
	 * respectively, the linked stop name (group 1) and the estimate cell's inner HTML (group 2);
	 * updateRouteEstimates picks one per direction.
	 */
	static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	/**
	 * Captures the digits before the minute character, e.g. '12分' yields 12.
	 */
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	/**
	 * Captures the inner HTML of each font tag; used to pull bus names out of estimate cells.
	 */
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	public static HashMap routeNameMap = new HashMap();

	/**
	 * Applies settings from a string such as 'cachetime:60000,city:int@tai'. cachetime sets the
	 * response-cache lifetime in milliseconds, and city replaces the list of source prefixes whose
	 * responses are cached. Unknown keys are ignored. The first item that fails to parse, such as
	 * a non-numeric cachetime or an item without ':', ends the loop and leaves the later items
	 * unapplied.
	 */
	public static void applyConfig(String config) {
		try {
			String[] items = config.split(",");
			for(int i = 0; i < items.length; i++) {
				String[] pair = items[i].trim().split(":");
				if(pair[0].trim().equals("cachetime")) {
					cacheTime = Integer.parseInt(pair[1].trim());
				}
				else if(pair[0].trim().equals("city")) {
					// The value replaces the whole list and is later tested with String.contains,
					// so it acts as plain text that prefixes are searched in, not as a parsed set.
					cachedCityPrefixes = pair[1].trim();
				}
			}
		}
		catch(Exception ex) {
		}
	}

	/**
	 * Writes a batch of EstimateRecord objects for one route into EstimateTimeInfo after sorting
	 * them with StopOrderComparator. With useContainedPlate a record is skipped when its plateKey
	 * was already written, and with alreadyDistanced when its stopId was, so these flags turn on
	 * de-duplication by bus and by stop. With distance set and DownloadEstimateTime.AdjustPlateNum
	 * equal to '1', the plate text goes through EstimateTimeInfo.modifyStopPlateNum. An exception
	 * outside the inner try ends the batch, and the rows already inserted stay in place.
	 */
	private void saveStopEstimates(String city, ArrayList estimateList, boolean alreadyDistanced, boolean useContainedPlate, boolean distance) {
		try {
			// Sorting first means the 'same plate as the previous record' test below compares
			// neighbours in comparator order.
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
				// When consecutive records carry the same plateNum, only the first keeps a plate
				// and the later ones are written with a null plate.
				boolean alreadyDist = previRouteDir.equals(estimates.plateNum); // avoid minus other bus in same direction
				if(alreadyDist) {
					plate = null;
				}
				// dirSet accumulates every plateNum seen so far in this batch and is handed to
				// modifyStopPlateNum.
				dirSet.add(estimates.plateNum);
				previRouteDir = estimates.plateNum;
				try {
					if(distance && (DownloadEstimateTime.AdjustPlateNum != null) && DownloadEstimateTime.AdjustPlateNum.equals("1")) {
						// seconds / 60 passes whole minutes, e.g. 150 seconds becomes 2.
						plate = EstimateTimeInfo.modifyStopPlateNum(dirSet, plate, estimates.position, estimates.seconds / 60);
					}
					// A non-empty position is appended after '<>', giving 'plate<>position', or
					// '<>position' when there is no plate.
					if((estimates.position != null) && !estimates.position.isEmpty()) {
						String prefix = "";
						if((plate != null) && !plate.isEmpty()) {
							prefix = plate;
						}
						plate = prefix + "<>" + estimates.position; // the second is position
					}
				}
				catch(Exception ex) {
				}
				// arrivalTime is passed as both time-text arguments.
				EstimateTimeInfo.insertSingaporeEstimateTime(city, estimates.stopId, plate, estimates.arrivalTime, estimates.arrivalTime, estimates.seconds, estimates.extraInfo);
				plateSet.add(estimates.plateKey);
				routeSet.add(estimates.stopId);
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Default write path: de-duplicates by plateKey only, never by stop, and leaves plate
	 * adjustment off.
	 */
	private void saveEstimates(String city, ArrayList estimateList) {
		saveStopEstimates(city, estimateList, false, true, false);
	}

	/**
	 * Lifetime in milliseconds of the cached per-direction responses used by fetchEstimates and
	 * loadArrivalsForRoutes; with 30000 a body is reused for up to 30 seconds. applyConfig can
	 * change it.
	 */
	static int cacheTime = 30000;
	/**
	 * '@'-joined source prefixes whose responses may be served from cache; the check is
	 * String.contains on this text.
	 */
	static String cachedCityPrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";

	/**
	 * Console routine that loads one city database and runs the boolean-flag updateRouteEstimates
	 * for every route id it lists, with a path under a 'tmp' directory. It prints and then clears
	 * each route's stored estimates, and at the end prints the ids that failed.
	 */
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
			// A new fetcher is made for each route, so no instance state carries over from the
			// previous route.
			BusDataFetcher directFetcher = new BusDataFetcher();
			directFetcher.debug = true;
			// Background mode (true) keeps the field-1 connect timeout and makes one attempt per
			// direction; the null list selects estimate storage rather than location collection.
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
	/**
	 * Holds the session cookie that loadTaoyuanRoutes reuses; it stores a full Set-Cookie value,
	 * not a route id.
	 */
	public static String currentRouteId = null;
	/**
	 * Epoch milliseconds at which currentRouteId was saved; a cookie older than five minutes is
	 * fetched again.
	 */
	public static Long lastUpdateMillis = null;

	/**
	 * countSuspended becomes true only for the exact text '1'; null or any other value sets it to
	 * false.
	 */
	public static void setVerifyTrust(String trust) {
		countSuspended = trust != null && trust.equals("1");
	}

	/**
	 * While true, loadEstimateTimes reports a suspended stop as -3.
	 */
	public static boolean countSuspended = true;

	/**
	 * Returns field 2 of the routeTable entry for dataPrefix+entryId as an int, or 0 when the
	 * entry or field is missing or not a number. Every caller passes it as the read timeout in
	 * milliseconds, e.g. 2000 for 'tch3'.
	 */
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

	/**
	 * Field 1 as an int, 0 when absent or unparsable. Every caller passes it as the connect
	 * timeout in milliseconds, e.g. 500 for 'tch3'.
	 */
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
	/**
	 * When true, download URLs, raw responses and failures are printed to the console.
	 */
	public boolean debug = false;
	public String lastError = "";
	/**
	 * Completion map of the current call. markDone sets a route's value to 1 under lock, but only
	 * for keys the caller already put in. Update methods replace it with their resultMap argument,
	 * except in location mode.
	 */
	public HashMap resultMap = new HashMap();

	/**
	 * Field 4 of the routeTable entry, 0 when absent. Callers use a non-zero value as a
	 * replacement connect timeout for foreground requests, e.g. 500 for 'tch3'.
	 */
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

	/**
	 * Monitor for resultMap, replaced together with it by the update methods.
	 */
	public Object lock = new Object();
	/**
	 * Set-Cookie values of the latest successful download; each downloadPage call resets it first.
	 */
	public List cookies = null;

	/**
	 * Returns the first stop id in direction dir that starts with prefix, or null. The prefix is
	 * compared as plain text, so 'ksn42' also matches 'ksn421_0'; updateEstimates with four
	 * arguments appends '_' to avoid that.
	 */
	private String findStopIdByPrefix(ArrayList list, String dir, String prefix) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(dir.equals(info.goBack) && (info.stopId.startsWith(prefix))) {
				return info.stopId;
			}
		}
		return null;
	}

	/**
	 * Console check of fetchEstimates for one fixed route id. It loads that database, fetches both
	 * directions without location collection, then prints the plate-number estimates and every
	 * stored estimate.
	 */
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
		// isRealtime false gives four download attempts per direction, and the empty set allows
		// every direction.
		boolean success = fetcher.fetchEstimates("int53500", cacheDir + "/estimateTimelon.json", new HashMap(), new Object(), false, null, new HashSet());
		HashMap estimates = EstimateTimeInfo.getPlateNumEstimateTime("int53500", "677-U7");
		System.out.println(estimates);
		if(!success) {
			System.out.println("Failed");
		}
		EstimateTimeInfo.printEstimateTime();
	}

	/**
	 * Manual smoke test that runs each fare lookup with sample route and stop ids, one estimate
	 * load and then testAllRoutes over another database; results are only printed.
	 */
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
		fetcher.loadEstimates("tch1", "", new HashMap(), new Object(), false, false, null);
		DownloadEstimateTime.downloadSourceType = 3;
		fetcher.testAllRoutes("citydb/busintercity");
	}

	/**
	 * Monitor for the static caches: cacheTimes/cacheData, cacheTimestamps/cacheValues and
	 * sessionCache are read and written only inside synchronized(cacheLock) blocks in this class.
	 */
	public static Object cacheLock = new Object();
	/**
	 * cacheTimes and cacheData cache loadArrivalsForRoutes bodies under 'routeKey_direction':
	 * cacheTimes holds when each body was stored and cacheData the body.
	 */
	static HashMap cacheTimes = new HashMap();
	static HashMap cacheData = new HashMap();
	/**
	 * Per-route map from stop sid to graphql node id, filled by queryFares. Only non-empty maps
	 * are stored, and nothing in this class removes them.
	 */
	public static HashMap resultCache = new HashMap();

	/**
	 * Same arrangement as cacheTimes/cacheData, used by fetchEstimates.
	 */
	static HashMap cacheTimestamps = new HashMap();
	static HashMap cacheValues = new HashMap();

	/**
	 * Linear search for an exact stop id. The update methods use it to check whether a constructed
	 * id exists before falling back to name or sequence lookup.
	 */
	private boolean containsStopId(ArrayList list, String stopId) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(info.stopId.equals(stopId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns field pos of the routeTable entry for cityId+rid, or null. An entry reads
	 * key#host@f1@f2@f3@f4@f5. After the key and '#' are cut off and the rest is split on '@', pos
	 * 0 is the host, and pos 1 to 5 serve the callers as connect timeout, read timeout, attempt
	 * count, foreground connect timeout and method. For 'tch3#host@500@2000@3@500', pos 2 gives
	 * '2000' and pos 5 gives null.
	 */
	private String lookupRouteValue(String cityId, String rid, int pos) {
		try {
			// The '#' keeps a shorter key from matching a longer one: 'tpe1#' matches neither
			// 'tpe12#...' nor the https variant 'tpe12s#...'.
			String baseId = cityId + rid + "#";
			final int len = routeTable.length;
			for(int i = 0; i < len; i++) {
				String itemId = routeTable[i];
				if(itemId.startsWith(baseId)) {
					String[] parts = itemId.substring(baseId.length()).split("@");
					// A field past the end of the entry yields null, which each readIntField
					// variant maps to its default.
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

	/**
	 * Returns the host part for cityId+rid. An entry keyed with an extra 's' (for example
	 * 'tpe12s') takes priority and comes back with an 's^' prefix, which buildHttpUrl turns into
	 * an https URL. Otherwise the plain entry's host is returned, or an empty string when neither
	 * exists.
	 */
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

	/**
	 * Makes up to remaining single-attempt downloads with a 2000 ms read timeout and stops at the
	 * first non-null body. totalTries is the connect timeout in milliseconds for every attempt but
	 * the last, which always uses 3000 ms. Returns null when every attempt fails or remaining
	 * starts at zero.
	 */
	private String downloadWithRetry(String url, String path, String method, int totalTries, int remaining) {
		String result = null;
		while(remaining > 0) {
			// Example: remaining 3 with a 500 ms connect timeout tries with 500, 500 and then 3000
			// ms.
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
			// A thrown exception also ends the loop here, without using the remaining attempts.
			break;
		}
		return result;
	}

	/**
	 * Same match as findStopIdByPrefix but returns the StopInfo itself, so location code can read
	 * the stop's coordinates.
	 */
	private StopInfo findStopInfoByPrefix(ArrayList list, String dir, String prefix) {
		for(Iterator<StopInfo> i = list.iterator(); i.hasNext();) {
			StopInfo info = i.next();
			if(dir.equals(info.goBack) && (info.stopId.startsWith(prefix))) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Console routine that fetches a page to obtain session cookies and replays their name=value
	 * parts on a second request, whose body is printed. It then prints the names found by
	 * fetchJumpRouteNames.
	 */
	public static void printElandBusTimes() {
		BusDataFetcher fetcher = new BusDataFetcher();
		fetcher.downloadPage("http://e-landbus.tw/eLandBus/RouteQuery.aspx", "", "GET");
		List cookies = null;
		if(fetcher.cookies != null) {
			cookies = new ArrayList();
			// Keeps only the text before the first ';' of each Set-Cookie value.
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

	/**
	 * Returns the map stored by cacheSession for estString when it is at most 45 seconds old,
	 * otherwise null. A missing key or any exception also gives null, and expired entries are not
	 * removed here.
	 */
	public static HashMap getCachedEstimate(String estString) {
		synchronized(cacheLock) {
			try {
				TimedCache cachedObj = (TimedCache) sessionCache.get(estString);
				if(cachedObj != null) {
					Date createdTime = cachedObj.time;
					// Example: an entry stored 30 s ago is returned, one stored 50 s ago gives
					// null.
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

	/**
	 * Stores a map under estString: an existing TimedCache receives it through update, otherwise a
	 * new TimedCache is created. loadEstimates, loadEstimateStops and loadEstimateTimes call it
	 * with the route id and a map from stop id to next-bus text.
	 */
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
    public static final String byteOrderMark = "\uFEFF";

    /**
     * Builds a TLS SSLContext initialised with null key and trust managers, which the JDK replaces
     * with its default ones. Its socket factory becomes the default for every HttpsURLConnection
     * created afterwards in the JVM. A failure is printed and leaves the previous default in
     * place.
     */
    private static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field 3 of the routeTable entry as an int; missing or unparsable gives 1. Callers use it as
     * the attempt count, e.g. 3 for 'tch3' and 1 for 'kee1', which has no field 3.
     */
    private int readIntField(String cityTag, String prefix)
    {
        try {
            String value = this.lookupRouteValue(cityTag, prefix, 3);
            if (value != null) {
                int val = Integer.parseInt(value);
                return val;
            }
        }
        catch(Exception e) {}
        return 1;
    }

    /**
     * For each '@'-separated id whose session-cache entry is still fresh (see getCachedEstimate),
     * passes the cached map to EstimateTimeInfo.fillNextBusTime. Stale or missing ids are skipped,
     * and a null argument is caught.
     */
    public static void fillNextBusTimes(String routePtxIds) {
        String[] ids;
        try {
            ids = routePtxIds.split("@");

            for (String id : ids) {
                HashMap estimate = BusDataFetcher.getCachedEstimate(id);
                if (estimate != null) {
                    EstimateTimeInfo.fillNextBusTime(id, estimate);
                }
            }
            return;
        } catch (Exception e) {

        }
    }

    /**
     * Returns the host part (text before the first '@' after the prefix) of the first routeTable
     * entry that starts with prefix, or an empty string.
     */
    private String findEntryValue(String prefix) {
        String table;
        try {
            for(int i = 0; i < routeTable.length; ++i) {
                table = routeTable[i];
                if (table.startsWith(prefix)) {
                    String[] segs = table.substring(prefix.length()).split("@");
                    return segs[0];
                }
            }
            return "";
        } catch (Exception e) {

        }
        return "";
    }

    private String buildHttpUrl(String path) {
        if ((path != null) && (path.startsWith("s^"))) {
            return buildHttpsUrl(path.substring(2));
        }

        String scheme = "ht" + "tp";
        String hostPart = scheme + "://";
        String fullUrl = hostPart + path;
        fullUrl = fullUrl.replace("xx*", ".");
        fullUrl = fullUrl.replace("yy*", "/");
        fullUrl = fullUrl.replace("aa+", ".");
        fullUrl = fullUrl.replace("bb-", ".");
        fullUrl = fullUrl.replace("zz*", "/");
        return fullUrl;
    }

    /**
     * Same placeholder replacement as buildHttpUrl with an https scheme; callers that use it
     * directly bypass the 's^' check.
     */
    private String buildHttpsUrl(String path) {
        String scheme = "ht" + "tps";
        String hostPart = scheme + "://";
        String fullUrl = hostPart + path;
        fullUrl = fullUrl.replace("xx*", ".");
        fullUrl = fullUrl.replace("yy*", "/");
        fullUrl = fullUrl.replace("aa+", ".");
        fullUrl = fullUrl.replace("bb-", ".");
        fullUrl = fullUrl.replace("zz*", "/");
        return fullUrl;
    }

    /**
     * Download with an optional request body and gzip, used for the graphql and form POST
     * endpoints. Each of up to retryCount attempts opens an HttpsURLConnection when the URL
     * contains the lowercase text 'https', otherwise an HttpURLConnection. It sends fixed headers,
     * writes postData if given and returns the UTF-8 body on HTTP 200. There is no pause between
     * attempts, and null is returned when all attempts fail or retryCount starts at zero or below.
     */
    public String downloadContent(String urlStr, String requestMethod, int connectTimeout, int readTimeout, int retryCount, String postData, boolean gzip, String contentType) {
        String resultStr = null;
        HttpURLConnection connection = null;
        HttpsURLConnection httpsConnection = null;
        InputStream in = null;
        while (retryCount > 0) {
            boolean httpsMode;
            try {
                httpsMode = urlStr.contains("https");
                if (debug) System.out.println("[BUS] Downloading ...." + urlStr);

                connection = null;
                httpsConnection = null;
                URL url = new URL(urlStr);
                int postBytesLen = 0;
                boolean ok = true;
                byte[] postBytes = null;
                // postData is encoded with the platform default charset, and its byte length, not
                // its character count, becomes Content-Length.
                if (postData != null) {
                    postBytes = postData.getBytes();
                    postBytesLen = postBytes.length;
                }
                int responseCode;
                if (!httpsMode) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(requestMethod);
                    // Both timeouts are applied even when zero, and a zero timeout means the
                    // connection waits without limit.
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    connection.setRequestProperty("accept", "application/json");
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("charset", "utf-8");

                    // When gzip is true the body is always read through GZIPInputStream below, so
                    // the server's response must be gzip-encoded.
                    if (gzip) connection.setRequestProperty("Accept-Encoding", "gzip");

                    String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
                    connection.setRequestProperty("User-Agent", userAgent);

                    // doOutput must be set before getOutputStream; the body is written before
                    // getResponseCode, which then completes the request.
                    if (postBytes != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Length", "" + postBytesLen);
                        OutputStream postStream = connection.getOutputStream();
                        postStream.write(postBytes);
                    }
                    responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        ok = false;
                    }

                } else {
                    httpsConnection = (HttpsURLConnection) url.openConnection();
                    httpsConnection.setRequestMethod(requestMethod);
                    httpsConnection.setConnectTimeout(connectTimeout);
                    httpsConnection.setReadTimeout(readTimeout);
                    httpsConnection.setRequestProperty("accept", "application/json");
                    httpsConnection.setRequestProperty("Content-Type", contentType);
                    httpsConnection.setRequestProperty("charset", "utf-8");

                    if (gzip) httpsConnection.setRequestProperty("Accept-Encoding", "gzip");

                    String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
                    httpsConnection.setRequestProperty("User-Agent", userAgent);

                    if (postBytes != null) {
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setRequestProperty("Content-Length", "" + postBytesLen);
                        OutputStream postStream = httpsConnection.getOutputStream();
                        postStream.write(postBytes);
                    }
                    responseCode = httpsConnection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        ok = false;
                    }
                }
                if (!ok) {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                } else {
                    if (httpsMode) in = httpsConnection.getInputStream();
                    else in = connection.getInputStream();

                    GZIPInputStream ref = null;
                    if (gzip) ref = new GZIPInputStream(in);

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;

                    if (ref != null) {
                        while ((n = ref.read(b)) > 0) {
                            bo.write(b, 0, n);
                        }
                    } else {
                        while ((n = in.read(b)) > 0) {
                            bo.write(b, 0, n);
                        }
                    }
                    byte[] byte_data = bo.toByteArray();
                    // Decoded as UTF-8 regardless of any charset the server declares.
                    resultStr = new String(byte_data, "UTF-8");

                    bo.close();
                    if (ref != null) ref.close();
                    in.close();
                }

                if (httpsMode) httpsConnection.disconnect();
                else connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream and disconnects whichever connection was opened, also after an
                // exception.
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
                if (httpsConnection != null) httpsConnection.disconnect();
                if (connection != null) connection.disconnect();
            }

            // Retries only when no body was obtained; the counter counts down, so debug output
            // shows the attempts left.
            if (resultStr != null) {
                break;
            } else {
                retryCount -= 1;
                if (debug) System.err.println("Retry downloading http, nTry=" + retryCount);
            }
        }
        return resultStr;
    }

    /**
     * Main download entry. URLs containing 'https' in any letter case go to fetchWithRetry. Others
     * use HttpURLConnection with optional cookies and Ajax headers, follow 301 and 302 redirects
     * and return the UTF-8 body of the first HTTP 200 response. Up to retryCount attempts are made
     * with 500 ms pauses between them, and null means every attempt failed. requestBody is not
     * sent: it is only passed on to fetchWithRetry and to redirects.
     */
    public String downloadPage(String urlStr, String requestBody, String method, List cookieData, boolean asAjax, int connectTimeout, int readTimeout, int retryCount) {
        String responseText = null;
        // Reset first, so a failed call leaves cookies null rather than holding an older
        // response's values.
        this.cookies = null;

        String fullUrl = urlStr.toLowerCase();
        if (fullUrl.contains("https")) {
            return fetchWithRetry(urlStr, requestBody, method, cookieData, connectTimeout, readTimeout, retryCount);
        }

        String requestMethod = method;

        // retry advances only at the bottom of the loop, after a failed attempt.
        for (int retry = 0; retry < retryCount; ) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {

                if (debug) System.out.println("[BUS] Downloading ...." + urlStr);

                int downloadId = (int) (Math.random() * 10000.0);
                ReadBusInfoDB.log("Downloading individualCityTW: ID#" + downloadId +" " +connectTimeout + " " +readTimeout + " " +urlStr );

                connection = (HttpURLConnection) new URL(urlStr).openConnection();

                if (connectTimeout != 0) connection.setConnectTimeout(connectTimeout);

                if (readTimeout != 0) connection.setReadTimeout(readTimeout);

                // 加入cookie
                if (cookieData != null) {
                    try {
                        for (Iterator iActive = cookieData.iterator(); iActive.hasNext(); ) {
                            String cookieValue = ((String)iActive.next());
                            connection.addRequestProperty("Cookie", cookieValue.split(";")[0]);
                        }
                    }
                    catch(Exception e) {}
                }


                // Any method string containing GET, including the GETNOTRUST marker, is sent as
                // GET; other strings such as POST pass through unchanged.
                if (requestMethod.equals("GETNOTRUST")) {
                    requestMethod = "GET";
                }

                if (requestMethod.contains("GET")) {
                    requestMethod = "GET";
                }

                connection.setRequestMethod(requestMethod);

                String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
                connection.setRequestProperty("User-Agent", userAgent);

                // asAjax adds the headers an XMLHttpRequest would send and asks caches not to
                // serve a stored copy.
                if (asAjax) {
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                }

                // A redirect calls this method again with the Location URL and the same settings,
                // so an https target goes to fetchWithRetry and the nested call has its own full
                // set of attempts. A redirect without Location counts as a failed attempt.
                int responseCode = connection.getResponseCode();
                boolean retained = false;
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) retained = true;

                if (retained) {
                    String newUrl = connection.getHeaderField("Location");
                    if (newUrl != null) {
                        return downloadPage(newUrl, requestBody, requestMethod, cookieData, asAjax, connectTimeout, readTimeout, retryCount);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Set-Cookie headers are kept only from a 200 response.
                    cookies = (List) connection.getHeaderFields().get("Set-Cookie");
                    inputStream = connection.getInputStream();
                    ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
                    byte[] tmpBuf = new byte[8192];
                    int sizeRead;

                    while ((sizeRead = inputStream.read(tmpBuf)) > 0)
                        bytesBuffer.write(tmpBuf, 0, sizeRead);

                    byte[] byte_data = bytesBuffer.toByteArray();
                    responseText = new String(byte_data, "UTF-8");

                    bytesBuffer.close();
                    inputStream.close();
                    ReadBusInfoDB.log("DownloadComplete!! ID#" + downloadId);
                } else {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // With logging enabled, the frames of the failure also go to the ReadBusInfoDB
                // log.
                if(ReadBusInfoDB.enableLog) {
                    ReadBusInfoDB.log(stackTraceToString(e));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(ReadBusInfoDB.enableLog) {
                    ReadBusInfoDB.log(stackTraceToString(e));
                }
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                }
                if (connection != null) connection.disconnect();
            }

            if (responseText != null) {
                break;
            } else {
                retry += 1;
                // The pause is skipped after the last attempt; with retryCount 3 there are at most
                // two 500 ms pauses.
                if (retry == retryCount) break;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                ReadBusInfoDB.log("Retry: " + retry);
            }
        }
        return responseText;
    }

    /**
     * First stop in direction whose nameSrc equals stopName exactly, or null.
     */
    public String findStopId(ArrayList stops, String direction, String stopName) {
        Iterator stopIterator = stops.iterator();

        StopInfo stop;
        do {
            if (!stopIterator.hasNext()) {
                return null;
            }
            stop = (StopInfo)stopIterator.next();
        } while(!stop.goBack.equals(direction) || !stop.nameSrc().equals(stopName));

        return stop.stopId;
    }

    /**
     * Like findStopId but skips ids already in usedStops. Callers add each returned id to the set.
     * On a route that passes a same-named stop twice, the first page entry maps to the first such
     * stop in list order and the second entry to the next one.
     */
    public String findUnusedStopId(ArrayList stops, String direction, String stopName, HashSet usedStops) {
        Iterator stopIterator = stops.iterator();

        StopInfo stop;
        do {
            if (!stopIterator.hasNext()) {
                return null;
            }
            stop = (StopInfo)stopIterator.next();
        } while(!stop.goBack.equals(direction) || !stop.nameSrc().equals(stopName) || usedStops.contains(stop.stopId));

        return stop.stopId;
    }

    /**
     * Reads current bus positions for a 'tan' route from the CarInfo endpoint of the 'tan3' entry
     * and appends one BusLocationInfo per bus to results. The route id after its three-letter
     * prefix is the pathId. Entries with a missing or malformed field are skipped, and a failed
     * download or unparsable body returns null.
     */
    public ArrayList loadBusLocations(String routeId, ArrayList results) {
        try {
            String param = "3";
            // buildHttpsUrl is called directly, so this endpoint is always requested over https.
            String url = this.buildHttpsUrl(lookupString("tan", param) + "yy*" + "NewTNBusWebyy*APIsyy*CarInfo.ashx?pathId=" + routeId.substring("tan".length()));

            // Connect and read timeouts from fields 1 and 2 of 'tan3', one attempt.
            String json = downloadPage(url, "", "GET", readIntField1("tan", param), readIntField2("tan", param), 1);

            // A null body makes this constructor throw, which ends in the null return.
            JSONArray jSONArray = new JSONArray(json);
            int i = 0;
            JSONObject obj;
            while (i < jSONArray.length()) {
                obj = jSONArray.getJSONObject(i);
                String no;
                String lat;
                String lon;
                String goBack;
                String speed;
                String angle;
                try {
                    no = obj.getString("No");
                    lat = obj.getString("Lat");
                    lon = obj.getString("Lon");
                    speed = obj.getString("Speed");
                    angle = obj.getString("Angle");
                    goBack = obj.getString("GoBack");

                    // GoBack is passed as an int direction; speed and angle stay strings.
                    results.add(new BusLocationInfo(no, Double.parseDouble(lat), Double.parseDouble(lon), Integer.parseInt(goBack), speed, angle));
                }
                catch (Exception e) {
                }

                i++;
            }
            return results;
        }
        catch(Exception e) {

        }
        return null;
    }

    /**
     * Maps positions on a route map page to local stop ids for one direction. The page of an ntp,
     * kee or tpe route is downloaded, and its stop-name divs are matched in page order. Position
     * n, as a 1-based String key, gets the first unused stop of that direction with the same
     * source name. Positions without a match are left out but still count, and the method returns
     * null when the download fails or nothing matched.
     */
    public HashMap loadRouteStopIds(String routeId, String goBack) {
        HashMap idMap = new HashMap();
        int connectTimeout = 0;
        int readTimeout = 0;
        String param;
        String url;
        String pageData;
        try {
            ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);

            url = "";

            if (routeId.startsWith("ntp")) {
                param = "1";
                // Path separators are written as yy* and zz* placeholders for buildHttpUrl, and
                // sec selects the direction.
                url = buildHttpUrl(lookupString("ntp", param) + "yy*" + "ntpcebusyy*" + "Twyy*" + "Map?rid=" + ApiHostSelector.ridPrefix() + routeId.substring("ntp".length()) + "&sec=" + goBack);
                connectTimeout = readIntField1("ntp", param);
                readTimeout = readIntField2("ntp", param);
            } else if (routeId.startsWith("kee")) {
                param = "1";
                url = buildHttpUrl(lookupString("kee", param) + "zz*" + "klebusyy*" + "dmapzz*" + "twyy*" + "map?rid=" + ApiHostSelector.ridPrefix() + routeId.substring("kee".length()) + "&sec=" + goBack);
                connectTimeout = readIntField1("kee", param);
                readTimeout = readIntField2("kee", param);
            } else if (routeId.startsWith("tpe")) {
                param = "1";
                url = buildHttpUrl(lookupString("tpe", param) + "yy*" + "newmapzz*" + "Twyy*" + "Map?rid=" + ApiHostSelector.ridPrefix() + routeId.substring("tpe".length()) + "&sec=" + goBack);
                connectTimeout = readIntField1("tpe", param);
                readTimeout = readIntField2("tpe", param);
            }

            // Any other prefix leaves url empty, so it becomes just the timestamp parameter, the
            // download fails and the method returns null.
            Date now = new Date();
            // The timestamp makes each request URL differ from the previous one.
            url = url + "&ts_=" + now.getTime();

            pageData = downloadPage(url, "", "GET", connectTimeout, readTimeout);

            if (pageData == null) {
                return null;
            }
            HashSet usedStops = new HashSet();
            // Captures the text inside the span of each stopName div.
            Pattern divPattern = Pattern.compile("<div class=\"stopName\"><span.*?>(.*?)</span></div>");
            Matcher divMatcher = divPattern.matcher(pageData);

            int index = 1;
            while (divMatcher.find()) {
                String stopName = divMatcher.group(1);
                // Example: page names A, B, A give '1' for the first stop named A, '2' for B and
                // '3' for the second stop named A.
                String stopId = findUnusedStopId(stops, goBack, stopName, usedStops);
                if (stopId != null) {
                    idMap.put(index + "", stopId);
                    usedStops.add(stopId);
                }
                index++;
            }
        }
        catch(Exception e) {

        }

        // An empty map is returned as null; fetchBusLocations then falls back to sequence lookup.
        if (idMap.size() == 0) return null;
        return idMap;
    }

    static Pattern tableRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static HashMap sharedMap = new HashMap();
    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public List itemList = null;

    /**
     * Queries the fares between two stops of a 'tch' route from the graphql endpoint of the 'tch5'
     * entry. Returns a map from lastStopId to six 'label_amount_0_@' strings: cash full, reduced
     * and priority, then the same for card. Parse errors give an empty map and a failed download
     * gives null.
     */
    public HashMap fetchFares(String routeId, String firstStopId, String lastStopId, String locale) {
        HashMap result = new HashMap();
        try {
            // Stop ids such as 'tch66_1' are cut to the number between the three-letter prefix and
            // '_', here 66; the route number is the id after its prefix.
            String xno = routeId.substring(3);
            String fromId = firstStopId.split("_")[0].substring(3);
            String toId = lastStopId.split("_")[0].substring(3);
            String chtld = lookupString("tch", "5");
            String url = buildHttpUrl(chtld + "yy*cmsyy*graphql");
            int timeout1 = readIntField1("tch", "5");
            int timeout2 = readIntField2("tch", "5");
            // The ids go into the variables of the QUERY_FARES operation without quotes, so they
            // must be plain integers.
            String payload = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + xno + ",\"fromStopId\":" + fromId + ",\"toStopId\":" + toId + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, fromStopId: $fromStopId, toStopId: $toStopId) { edges { node { id goBack fromStopId toStopId full eFull reduced eReduced priority ePriority boardingEFull  boardingEReduce  boardingEPriority   }  } }}\"}";
            // Three attempts, gzip and a JSON body, with the field-1 and field-2 timeouts of
            // 'tch5'.
            String fareJson = downloadContent(url, "POST", timeout1, timeout2, 3, payload, true, "application/json");
            if (fareJson == null) {
                if (debug) {
                    System.err.println("download fail: " + url);
                }
                return null;
            }
            JSONObject root = new JSONObject(fareJson);
            // Only the first fare edge is used; an empty edges array throws and yields the empty
            // map.
            JSONObject faresNode = root.getJSONObject("data").getJSONObject("fares").getJSONArray("edges").getJSONObject(0).getJSONObject("node");
            int full = faresNode.getInt("full");
            int eFull = faresNode.getInt("eFull");
            int reduced = faresNode.getInt("reduced");
            int eReduced = faresNode.getInt("eReduced");
            int priority = faresNode.getInt("priority");
            int ePriority = faresNode.getInt("ePriority");
            ArrayList fareList = new ArrayList();
            // A locale containing 'en' in any case selects English labels, and every other locale
            // gets the Chinese ones.
            boolean isEnglish = locale.toLowerCase().contains("en");
            if (isEnglish) {
                fareList.add("000Cash Full_" + full + "_0_@");
                fareList.add("000Cash Reduced_" + reduced + "_0_@");
                fareList.add("000Cash Priority_" + priority + "_0_@");
                fareList.add("000Card Full_" + eFull + "_0_@");
                fareList.add("000Card Reduced_" + eReduced + "_0_@");
                fareList.add("000Card Priority_" + ePriority + "_0_@");
            } else {
                fareList.add("000投現全票_" + full + "_0_@");
                fareList.add("000投現半票_" + reduced + "_0_@");
                fareList.add("000投現優待票_" + priority + "_0_@");
                fareList.add("000刷電子票證全票_" + eFull + "_0_@");
                fareList.add("000刷電子票證半票_" + eReduced + "_0_@");
                fareList.add("000刷電子票證優待票_" + ePriority + "_0_@");
            }
            result.put(lastStopId, fareList);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Refreshes estimates for '@'-separated tpe or ntp route ids from the route page of the
     * 'tpe11' entry. For each route it downloads one page per direction, splits it into plate
     * entries and stop entries, and matches stops by name in page order. In jump mode
     * (isJumpRoute) no estimates are inserted, and the result maps stop ids to the set of plates
     * seen there. Otherwise estimates and the stop-to-plate map are written and the route is
     * marked done. A failed download, or a route with another prefix, returns null at once.
     */
    public HashMap updateEstimates(String routeId, String dir, HashMap stopInfos, Object lockObj, boolean isJumpRoute) {
        resultMap = stopInfos;
        lock = lockObj;
        String[] ids = routeId.split("@");
        HashMap result = new HashMap();
        int idx = 0;
        while (idx < ids.length) {
            String id = ids[idx];
            try {
                HashMap estimateResult = new HashMap();
                // Route lookup uses the full id; a missing route throws and the route is skipped.
                String routeName = ReadBusInfoDB.getRouteInfo(id).getNameSrc();
                // Connect timeout from field 1 of 'tpe11'; the read timeout stays at the default
                // and one attempt is made.
                int timeout = readIntField1("tpe", "11");
                String detailUrl;
                if (id.startsWith("tpe") || id.startsWith("ntp")) {
                    // A source name ending in '跳蛙' is requested without those two characters.
                    if (routeName.endsWith("跳蛙")) {
                        routeName = routeName.substring(0, routeName.length() - 2);
                    }
                    String encodedRoute = URLEncoder.encode(routeName);
                    String rawHostPath = lookupString("tpe", "11");
                    String tpeUrl = buildHttpUrl(rawHostPath + "zz*Aspxzz*dybuszz*dybusRoute.aspx?route=" + ApiHostSelector.getRoutePrefix() + encodedRoute.replace(" ", "%20") + "&lang=cht");
                    detailUrl = tpeUrl;
                } else {
                    detailUrl = "";
                }
                // Returning here also leaves the later routes of the list unprocessed and
                // unmarked.
                if (detailUrl.isEmpty()) return null;
                ArrayList stopsList = ReadStopInfo.getStopInfoByRouteId(id);
                ArrayList dirRoutes = new ArrayList();
                // One pass over the route's stops lists the directions present in first-seen
                // order.
                int lastSequence = 99999;
                Iterator stopIterator = stopsList.iterator();
                while (stopIterator.hasNext()) {
                    StopInfo stop = (StopInfo) stopIterator.next();
                    if (stop.sequenceNo < lastSequence && stop.goBack.equals("1")) {
                        lastSequence = stop.sequenceNo;
                    }
                    if (stop.goBack.equals("0") && !dirRoutes.contains("0")) dirRoutes.add("0");
                    if (stop.goBack.equals("1") && !dirRoutes.contains("1")) dirRoutes.add("1");
                }
                ArrayList rawHtmlResults = new ArrayList();
                boolean allSucceeded = true;
                Iterator dirIterator = dirRoutes.iterator();
                while (dirIterator.hasNext()) {
                    String dirStr = (String) dirIterator.next();
                    // goback selects the direction, and ts is a random number below about 100
                    // million that varies the URL.
                    String fullUrl = detailUrl + "&goback=" + dirStr + "&ts=" + (int) (Math.random() * 9.9999999E7D);
                    // dir plus the direction only becomes downloadPage's second argument, which
                    // appears in debug output.
                    String result2 = downloadPage(fullUrl, dir + dirStr, "GET", timeout);
                    if (result2 != null) {
                        rawHtmlResults.add(result2);
                    } else {
                        allSucceeded = false;
                        break;
                    }
                }
                // Every direction must download before anything is stored, so a partial failure
                // leaves the previous estimates untouched.
                if (!allSucceeded) return null;
                int htmlIdx = 0;
                // the route's estimates are cleared only once, before the first insert
                boolean isFirstOfRun = false;
                Iterator allDirIterator = dirRoutes.iterator();
                while (allDirIterator.hasNext()) {
                    String currentDir = (String) allDirIterator.next();
                    int currentHtmlIdx = htmlIdx;
                    int newHtmlIdx = htmlIdx + 1;
                    // The body holds two sections split at '@_|'. Section 0 lists plates as
                    // 'plate,status,seq,goBack' items separated by '|', and section 1 lists stops
                    // separated by '|', with fields split at '_,'.
                    String[] sections = ((String) rawHtmlResults.get(currentHtmlIdx)).split("@_\\|");
                    if (debug) System.out.println((String) rawHtmlResults.get(newHtmlIdx - 1));
                    HashMap ntHtmlIndices = new HashMap();
                    try {
                        // Only plates of the current direction are kept, keyed by their sequence
                        // number.
                        String[] ntHtmlSections = sections[0].split("\\|");
                        for (int ntHtmlItemIdx = 0; ntHtmlItemIdx < ntHtmlSections.length; ntHtmlItemIdx++) {
                            String[] parts = ntHtmlSections[ntHtmlItemIdx].split(",");
                            if (parts.length >= 4) {
                                String prefix = parts[0];
                                String liStatus = parts[1];
                                int sequence = Integer.parseInt(parts[2]);
                                String goBackFlag = parts[3];
                                if (goBackFlag.equals(currentDir)) {
                                    // Status 'l' marks the plate with an '@@' prefix.
                                    if (liStatus.equals("l")) prefix = "@@" + prefix;
                                    ntHtmlIndices.put(sequence, prefix);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // plate entries after the first malformed one are ignored
                    }
                    HashSet busStopItems = new HashSet();
                    String[] busStopSections = sections[1].split("\\|");
                    int busStopIdx = 0;
                    for (int si = 0; si < busStopSections.length; si++) {
                        // A stop entry needs at least three fields: the stop name is field 0 and
                        // the arrival value field 2, each cut at its first '_'.
                        String[] stopPlates = busStopSections[si].split("_,");
                        if (stopPlates.length >= 3) {
                            String stopName;
                            int arriveTime;
                            try {
                                stopName = stopPlates[0].split("_")[0];
                                arriveTime = Integer.parseInt(stopPlates[2].split("_")[0]);
                            } catch (Exception ex) {
                                // an unparsable entry does not advance the stop index
                                continue;
                            }
                            int oldBusStopIdx = busStopIdx;
                            boolean wasFirst = isFirstOfRun;
                            int nextStopIdx = busStopIdx + 1;
                            try {
                                String ntPlateNum = "";
                                // busStopIdx counts stop entries from 0 and is compared with the
                                // plate sequence numbers, so the first stop entry picks up the
                                // plate with sequence 0.
                                if (ntHtmlIndices.get(Integer.valueOf(oldBusStopIdx)) != null) {
                                    ntPlateNum = (String) ntHtmlIndices.get(Integer.valueOf(oldBusStopIdx));
                                }
                                // Name lookup among unused stops keeps repeated names in page
                                // order.
                                String stopId = findUnusedStopId(stopsList, currentDir, stopName, busStopItems);
                                if (stopId != null) {
                                    busStopItems.add(stopId);
                                    if (stopId != null) {
                                        // Jump mode gathers plates per stop without the '@@'
                                        // marker and writes no estimates.
                                        if (isJumpRoute) {
                                            if (!ntPlateNum.isEmpty()) {
                                                String cleanPlate = ntPlateNum.replace("@@", "");
                                                HashSet plateSet = (HashSet) result.get(stopId);
                                                if (plateSet == null) {
                                                    plateSet = new HashSet();
                                                    result.put(stopId, plateSet);
                                                }
                                                plateSet.add(cleanPlate);
                                            }
                                            busStopIdx = nextStopIdx;
                                            isFirstOfRun = wasFirst;
                                        } else {
                                            if (!wasFirst) {
                                                EstimateTimeInfo.clear(id);
                                                wasFirst = true;
                                            }
                                            if (ntPlateNum != null && !ntPlateNum.isEmpty()) {
                                                estimateResult.put(stopId, ntPlateNum);
                                            }
                                            EstimateTimeInfo.insertLondonEstimateTime(id, stopId, ntPlateNum, "", "", arriveTime, null);
                                            isFirstOfRun = wasFirst;
                                            busStopIdx = nextStopIdx;
                                        }
                                    } else {
                                        busStopIdx = nextStopIdx;
                                        isFirstOfRun = wasFirst;
                                    }
                                } else {
                                    busStopIdx = nextStopIdx;
                                    isFirstOfRun = wasFirst;
                                }
                            } catch (Exception ex) {
                                busStopIdx = nextStopIdx;
                                isFirstOfRun = wasFirst;
                            }
                        } else {
                            // Entries with fewer than three fields still advance the index, which
                            // keeps it aligned with the plate sequence numbers.
                            busStopIdx++;
                        }
                    }
                    htmlIdx = newHtmlIdx;
                }
                // Replaces the stored stop-to-plate map. In jump mode that map is empty, so the
                // stored one is cleared.
                EstimateTimeInfo.clearEstimatePlateNum(id);
                EstimateTimeInfo.setEstimatePlateNum(id, estimateResult);
            } catch (Exception ex2) {
                // a route that fails is skipped
            }
            // Jump mode never marks routes done.
            if (!isJumpRoute) markDone(id);
            idx++;
        }
        return result;
    }

    /**
     * Assigns a stop id to each position i of the stops name list: the first stop in direction dir
     * whose nameSrc equals that name and whose sequence number has not been taken. Taken sequence
     * numbers make repeated names map to successive stops. Unmatched positions are absent, and an
     * exception returns what was built so far.
     */
    public HashMap matchStopIndexes(ArrayList arrayList, String dir, ArrayList stops) {
        HashMap result = new HashMap();
        try {
            HashSet usedSequences = new HashSet();
            for (int i = 0; i < stops.size(); i++) {
                for (StopInfo stop : (ArrayList<StopInfo>) arrayList) {
                    // Example: names [A, B, A] on a route with stops A(1), B(2), A(3) give 0 for
                    // 1, 1 for 2 and 2 for 3, each mapped to that stop's id.
                    if (stop.goBack.equals(dir) && !usedSequences.contains(stop.sequenceNo) && stop.nameSrc().equals(stops.get(i))) {
                        result.put(i, stop.stopId);
                        usedSequences.add(stop.sequenceNo);
                        break;
                    }
                }
            }
            return result;
        } catch (Exception e) {}
        return result;
    }

    /**
     * For each entry with exactly five '_,' fields, finds the nearest stop of direction dir with
     * GPSDistance.GetDistance and maps that stop id to the entry's name (field 0). Fields 3 and 2
     * are passed as the entry's coordinate pair in that order. A later entry nearest the same stop
     * overwrites the earlier name, and a parse error ends the scan with the partial map.
     */
    public HashMap matchStopsByLocation(ArrayList arrayList, String[] arr, String dir) {
        HashMap result = new HashMap();
        try {
            int i = 0;
            while (i < arr.length) {
                String[] parts = arr[i].split("_,");
                if (parts != null && parts.length == 5) {
                    String name = parts[0];
                    double lat = Double.parseDouble(parts[2]);
                    double lon = Double.parseDouble(parts[3]);
                    String bestStopId = null;
                    double minDist = 9.99999999999E11D;
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        StopInfo stop = (StopInfo) it.next();
                        if (stop.goBack.equals(dir)) {
                            Double allowed = GPSDistance.GetDistance(lon, lat, stop.lat(), stop.log());
                            if (allowed < minDist) {
                                minDist = allowed;
                                bestStopId = stop.stopId;
                            }
                        }
                    }
                    if (bestStopId != null) {
                        // Entries are matched only when the direction has at least one stop.
                        result.put(bestStopId, name);
                    }
                }
                i++;
            }
            return result;
        } catch (Exception re) {
            return result;
        }
    }

    /**
     * Downloads a fixed https page (three attempts, 8 s timeouts), cuts from the first ' 跳蛙' to
     * the next </section> and returns the text of each list link in that span. A failed download
     * or missing markers give an empty set.
     */
    public HashSet fetchJumpRouteNames() {
        HashSet jumpNames = new HashSet();
        try {
            String url = "https://ebus.gov.taipei/ebus";
            // Line breaks are removed so the section can be searched as one line; a null body
            // makes replace throw, which ends in the empty set.
            String html = downloadPage(url, "", "GET", null, false, 8000, 8000, 3).replace("\r\n", "").replace("\n", "");
            int jumpSectionIndex = html.indexOf(" 跳蛙");
            if (jumpSectionIndex >= 0) {
                int endIndex = html.indexOf("</section>", jumpSectionIndex);
                if (endIndex >= 0) {
                    String jumpSection = html.substring(jumpSectionIndex, endIndex);
                    String routeRegex = "<li><a.*?>(.*?)<\\/a><\\/li>";
                    Pattern routePattern = Pattern.compile(routeRegex);
                    Matcher matcher = routePattern.matcher(jumpSection);
                    while (matcher.find()) {
                        jumpNames.add(matcher.group(1));
                    }
                    return jumpNames;
                }
            }
        } catch (Exception e) {
        }
        return jumpNames;
    }


    /**
     * Refreshes estimates for '@'-separated ksn route ids from the GetEstimateTime endpoint of the
     * 'ksn3' entry. One download covers every direction. Status texts become seconds or negative
     * codes, sequence numbers are mapped to stop ids, and each direction is saved through
     * saveEstimates. A failed download or a shape mismatch returns false at once, leaving this
     * route and the later ones unmarked; any other exception marks only this route failed.
     */
    public boolean updateKsnEstimates(String apiBaseUrl, String referer, HashMap resultMap, Object lock) {
        this.resultMap = resultMap;
        this.lock = lock;
        boolean success = true;
        String apiUrl = "";
        for (String route : apiBaseUrl.split("@")) {
            boolean fail = false;
            try {
                route.substring(0, 3);
                // The request id is ApiHostSelector's prefix plus the route id after its
                // three-letter prefix.
                String idToken = ApiHostSelector.getIdPrefix() + route.substring(3);
                apiUrl = buildHttpUrl(lookupString("ksn", "3") + "yy*buszz*newAPIyy*GetEstimateTime.ashx?type=web&routeid=" + idToken + "&lang=Cht");
                int timeout = readIntField1("ksn", "3");
                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(route);
                // minSeq ends as the lowest sequence number of direction '1', and the counters as
                // the stop counts per direction, which are used to validate the response.
                int minSeq = 99999;
                ArrayList<String> goBackValues = new ArrayList<>();
                int countBack0 = 0;
                int countBack1 = 0;
                Iterator<StopInfo> it = stops.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    StopInfo stopInfo = it.next();
                    if (stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("1")) {
                        minSeq = stopInfo.sequenceNo;
                    }
                    if (stopInfo.goBack.equals("0") && !goBackValues.contains("0")) {
                        goBackValues.add("0");
                    }
                    if (stopInfo.goBack.equals("1") && !goBackValues.contains("1")) {
                        goBackValues.add("1");
                    }
                    if (stopInfo.goBack.equals("0")) {
                        countBack0++;
                    }
                    if (stopInfo.goBack.equals("1")) {
                        countBack1++;
                    }
                }
                // referer becomes downloadPage's second argument, seen only in debug output; the
                // connect timeout is field 1 of 'ksn3' with one attempt.
                String body = downloadPage(apiUrl, referer, "GET", timeout);
                if (body == null && this.debug) {
                    System.err.println("download fail: " + apiUrl);
                }
                if (body == null) {
                    return false;
                }
                JSONArray arr = new JSONArray(body);
                if (this.debug) {
                    System.out.println(arr);
                }
                boolean cleared = false;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject entry = arr.getJSONObject(i);
                    JSONArray cometime = entry.getJSONArray("cometime");
                    String lastInfo = null;
                    try {
                        lastInfo = entry.getString("lastInfo");
                    } catch (Exception e) {
                    }
                    boolean lastBusDeparted = false;
                    // When the direction reports that its last bus has left, not-departed entries
                    // become -3 instead of -1.
                    if (lastInfo != null && lastInfo.equals("末班車已駛離")) {
                        lastBusDeparted = true;
                    }
                    String goBack = null;
                    try {
                        // goback is 1-based in the response: 1 and 2 become '0' and '1'. A missing
                        // or non-numeric value returns false.
                        goBack = "" + (Integer.parseInt(entry.getString("goback")) - 1);
                    } catch (Exception e2) {
                    }
                    if (goBack == null) {
                        return false;
                    }
                    // The estimate list must cover every known stop of the direction
                    if (goBack.equals("0") && cometime.length() != countBack0) {
                        return false;
                    }
                    if (goBack.equals("1") && cometime.length() != countBack1) {
                        return false;
                    }
                    // The route is cleared only after the first direction passed its count check,
                    // so a rejected response keeps the previous estimates.
                    if (!cleared) {
                        EstimateTimeInfo.clear(route);
                        cleared = true;
                    }
                    ArrayList<EstimateRecord> records = new ArrayList<>();
                    int stopSequence = 0;
                    for (int j = 0; j < cometime.length(); j++) {
                        JSONObject estimate = cometime.getJSONObject(j);
                        int seq = Integer.parseInt(estimate.getString("seq"));
                        String estimateMsg = estimate.getString("cometime");
                        String vehicleId = estimate.getString("carid");
                        int estimateTime = -1;
                        String carNo = "";
                        boolean isInStop = false;
                        if (estimateMsg.contains("末班")) {
                            // Anything containing the last-bus text gives -3 and clears the
                            // display text.
                            estimateTime = -3;
                            estimateMsg = "";
                        } else if (estimateMsg.equals("未發車")) {
                            estimateTime = lastBusDeparted ? -3 : -1;
                            estimateMsg = "";
                        } else if (estimateMsg.equals("即將進站")) {
                            // Consecutive arriving stops are spread 5 s apart from 35, so three in
                            // a row give 35, 40 and 45.
                            isInStop = true;
                            estimateTime = 35 + stopSequence;
                            stopSequence += 5;
                            estimateMsg = "";
                        } else if (estimateMsg.equals("進站中")) {
                            isInStop = true;
                            // An in-stop entry gets 15 s when it starts a run and otherwise
                            // continues the run, e.g. after one arriving stop it gets 40.
                            if (stopSequence == 0) {
                                estimateTime = 15;
                            } else {
                                estimateTime = 35 + stopSequence;
                            }
                            stopSequence += 5;
                            estimateMsg = "";
                        } else if (estimateMsg.contains(":")) {
                            // A departure clock time is kept as the display text
                            estimateTime = -98;
                        } else {
                            // A bare number is minutes, e.g. '7' gives 420; any other text keeps
                            // -98 and its display text.
                            Matcher minMatcher = Pattern.compile("^(\\d+)$").matcher(estimateMsg);
                            if (minMatcher.find()) {
                                try {
                                    int min = 0;
                                    String minStr = minMatcher.group(1);
                                    if (minStr != null) {
                                        min = Integer.parseInt(minStr);
                                    }
                                    estimateTime = min * 60;
                                } catch (Exception e4) {
                                    estimateTime = -1;
                                }
                                estimateMsg = "";
                            } else {
                                estimateTime = -98;
                            }
                        }
                        // Any other status ends the run, so the next arriving stop starts at 35
                        // again.
                        if (!isInStop) {
                            stopSequence = 0;
                        }
                        // Return-direction sequence numbers restart at 1 in the response; adding
                        // minSeq-1 maps them onto the stop table, e.g. response seq 1 with minSeq
                        // 21 becomes 21.
                        if (goBack.equals("1")) {
                            seq += minSeq - 1;
                        }
                        // Entries without a matching stop are dropped, and carNo stays empty in
                        // every record.
                        String stopId = findStopIdBySequence(stops, "" + goBack, seq);
                        if (stopId != null) {
                            records.add(new EstimateRecord(stopId, estimateTime, estimateMsg, vehicleId, carNo, seq));
                        }
                    }
                    // Saved per direction, de-duplicated by plate.
                    saveEstimates(route, records);
                }
            } catch (Exception e5) {
                fail = true;
            }
            if (fail) {
                success = false;
            }
            // Reached after success or after an exception; an exception sets success false but
            // lets the next route run.
            markDone(route);
        }
        return success;
    }

    /**
     * Refreshes estimates for '@'-separated tan route ids from the ajax_routeinfo proxy of the
     * 'tan4' entry, with one download per direction. Each stop's status text becomes seconds or a
     * negative code and is inserted directly with insertSingaporeEstimateTime, without
     * saveStopEstimates. A failed download returns false at once; any other exception marks only
     * that route failed.
     */
    public boolean updateTanEstimates(String apiBaseUrl, String referer, HashMap resultMap, Object lock, int timeoutSeconds, boolean applyOverridesOnly) {
        this.resultMap = resultMap;
        this.lock = lock;
        boolean success = true;
        String apiUrl = "";
        for (String route : apiBaseUrl.split("@")) {
            boolean fail = false;
            try {
                String prefix = route.substring(0, 3);
                String idToken = ApiHostSelector.getIdPrefix() + route.substring(3);
                apiUrl = buildHttpUrl(lookupString("tan", "4") + "yy*NewTNBusWebyy*impProxy.aspx?targetUrl=ajax_routeinfo.jsp&id=" + idToken + "&lang=cht");
                int connectTimeout = readIntField1("tan", "4");
                int readTimeout = readIntField2("tan", "4");
                int retries;
                // With applyOverridesOnly true there is one attempt with the field-1 connect
                // timeout. When false, a non-zero field 4 replaces the connect timeout and field 3
                // sets the attempt count (default 1).
                if (!applyOverridesOnly) {
                    int override = readIntField4("tan", "4");
                    if (override != 0) {
                        connectTimeout = override;
                    }
                    retries = readIntField("tan", "4");
                } else {
                    retries = 1;
                }
                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(route);
                int minSeq = 99999;
                ArrayList<String> goBackValues = new ArrayList<>();
                for (StopInfo stopInfo : stops) {
                    if (stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("1")) {
                        minSeq = stopInfo.sequenceNo;
                    }
                    if (stopInfo.goBack.equals("0") && !goBackValues.contains("0")) {
                        goBackValues.add("0");
                    }
                    if (stopInfo.goBack.equals("1") && !goBackValues.contains("1")) {
                        goBackValues.add("1");
                    }
                }
                boolean allDownloads = true;
                ArrayList<String> pages = new ArrayList<>();
                Iterator<String> it = goBackValues.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String backValue = it.next();
                    // goback is the direction digit itself here (0 or 1), not 1-based.
                    String specificUrl = apiUrl + "&goback=" + Integer.parseInt(backValue);
                    // referer plus the direction only becomes downloadPage's second argument, used
                    // in debug output.
                    String body = downloadPage(specificUrl, referer + backValue, "GET", connectTimeout, readTimeout, retries);
                    if (body != null) {
                        pages.add(body);
                        allDownloads = true;
                    } else {
                        if (this.debug) {
                            System.err.println("download fail: " + specificUrl);
                        }
                        allDownloads = false;
                        break;
                    }
                }
                // A direction that fails to download stops the call before anything is cleared.
                if (!allDownloads) {
                    return false;
                }
                int i = 0;
                boolean cleared = false;
                Iterator<String> it2 = goBackValues.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    String backValue2 = it2.next();
                    int i2 = i + 1;
                    // Pages are read back in download order; a body without a 'data' array throws
                    // and fails the route.
                    JSONArray arr = new JSONObject(pages.get(i)).getJSONArray("data");
                    if (this.debug) {
                        System.out.println(arr);
                    }
                    if (arr == null) {
                        return false;
                    }
                    HashSet<String> plateNos = new HashSet<>();
                    int stopSequence = 0;
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject obj = arr.getJSONObject(j);
                        String idStr = obj.get("id").toString();
                        int estimateTime = -1;
                        String plateNo = "";
                        // Stop ids are built from the route's three-letter prefix, the source id
                        // and the direction, e.g. 'tan', 123 and direction 1 give 'tan123_1'. They
                        // are not checked against the stop table.
                        String stopId = prefix + idStr + "_" + backValue2;
                        String s = obj.getString("stopStatus");
                        boolean isInStop = false;
                        if (s.equals("即將進站")) {
                            isInStop = true;
                            // Arriving stops start at 25 s and each further one in a run adds 15,
                            // giving 25, 40 and 55.
                            estimateTime = 25 + stopSequence;
                            stopSequence += 15;
                        } else if (s.contains("不停靠")) {
                            estimateTime = -2;
                        } else if (s.endsWith("分鐘")) {
                            // A text ending in 分鐘 is read as minutes, e.g. '8分鐘' gives 480; a
                            // non-number before the suffix throws and fails the whole route.
                            estimateTime = Integer.parseInt(s.replace("分鐘", "")) * 60;
                        } else if (s.contains("未營運")) {
                            estimateTime = -4;
                        } else if (s.contains("末班")) {
                            estimateTime = -3;
                        } else if (s.contains("未發車")) {
                            // Texts matching none of these keep the default -1.
                            estimateTime = -1;
                        }
                        if (!isInStop) {
                            stopSequence = 0;
                        }
                        try {
                            plateNo = obj.getString("busNo");
                        } catch (Exception e) {
                        }
                        // A missing busNo or the text 'null' becomes an empty plate.
                        if (plateNo == null || plateNo.equals("null")) {
                            plateNo = "";
                        }
                        // A bus already listed in this direction is shown only once
                        if (plateNos.contains(plateNo)) {
                            plateNo = "";
                        }
                        if (!plateNo.isEmpty()) {
                            plateNos.add(plateNo);
                        }
                        if (!cleared) {
                            EstimateTimeInfo.clear(route);
                            cleared = true;
                        }
                        // Every stop is inserted directly with empty time texts, and no
                        // de-duplication by stop takes place.
                        EstimateTimeInfo.insertSingaporeEstimateTime(route, stopId, plateNo, "", "", estimateTime, "");
                    }
                    i = i2;
                }
            } catch (Exception e2) {
                fail = true;
            }
            if (fail) {
                success = false;
            }
            markDone(route);
        }
        return success;
    }

    /**
     * Reads tan route data from the GoAndBackWithTime endpoints, one download per direction. With
     * outLocations null the stop estimates are stored. Otherwise each bus is placed at the
     * coordinates of the stop it is listed at and added to outLocations, nothing is stored, and
     * the method returns after the first route. timeoutSeconds chooses the endpoint: 1 uses the
     * 'tan1' entry and 3 the V2 endpoint of 'tan3'.
     */
    public boolean loadEstimatesAndLocations(String apiBaseUrl, String referer, HashMap resultMap, Object lock, int timeoutSeconds, boolean applyOverridesOnly, ArrayList<BusLocationInfo> outLocations) {
        String locationUrl = "";
        // In location mode the caller's map and lock are not taken over, so markDone uses the
        // instance's existing ones.
        if (outLocations == null) {
            this.resultMap = resultMap;
            this.lock = lock;
        }
        boolean success = true;
        for (String route : apiBaseUrl.split("@")) {
            boolean fail = false;
            try {
                String prefix = route.substring(0, 3);
                String idToken = ApiHostSelector.getIdPrefix() + route.substring(3);
                if (timeoutSeconds == 1) {
                    locationUrl = buildHttpUrl(lookupString("tan", "1") + "yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id=" + idToken);
                } else if (timeoutSeconds == 3) {
                    locationUrl = buildHttpUrl(lookupString("tan", "3") + "yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV1.ashx?id=" + idToken + "&Lang=cht");
                }
                // Timeouts and attempt count always come from the 'tan1' entry, whichever endpoint
                // was chosen; applyOverridesOnly works as in updateTanEstimates.
                int connectTimeout = readIntField1("tan", "1");
                int readTimeout = readIntField2("tan", "1");
                int retries = 1;
                if (!applyOverridesOnly) {
                    int override = readIntField4("tan", "1");
                    if (override != 0) {
                        connectTimeout = override;
                    }
                    retries = readIntField("tan", "1");
                }
                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(route);
                int minSeq = 99999;
                ArrayList<String> goBackValues = new ArrayList<>();
                for (StopInfo stopInfo : stops) {
                    if (stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("1")) {
                        minSeq = stopInfo.sequenceNo;
                    }
                    if (stopInfo.goBack.equals("0") && !goBackValues.contains("0")) {
                        goBackValues.add("0");
                    }
                    if (stopInfo.goBack.equals("1") && !goBackValues.contains("1")) {
                        goBackValues.add("1");
                    }
                    if (!stopInfo.goBack.equals("0")) {
                        stopInfo.goBack.equals("1");
                    }
                }
                boolean allSuccess = true;
                ArrayList<String> pages = new ArrayList<>();
                Iterator<String> it = goBackValues.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String goBack = it.next();
                    String url = locationUrl + "&goback=" + Integer.parseInt(goBack);
                    String body = downloadPage(url, referer + goBack, "GET", connectTimeout, readTimeout, retries);
                    if (body != null) {
                        pages.add(body);
                        allSuccess = true;
                    } else {
                        if (this.debug) {
                            System.err.println("download fail: " + url);
                        }
                        allSuccess = false;
                        break;
                    }
                }
                if (!allSuccess) {
                    return false;
                }
                int i = 0;
                boolean cleared = false;
                Iterator<String> it2 = goBackValues.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    String goBack2 = it2.next();
                    int i2 = i + 1;
                    // The body is a JSON array with one object per stop.
                    JSONArray stopArray = new JSONArray(pages.get(i));
                    if (this.debug) {
                        System.out.println(stopArray);
                    }
                    HashSet<String> plateNos = new HashSet<>();
                    for (int j = 0; j < stopArray.length(); j++) {
                        JSONObject etaObj = stopArray.getJSONObject(j);
                        try {
                            String seqStr = etaObj.getString("Seq");
                            Integer.parseInt(seqStr);
                        } catch (Exception e) {
                        }
                        String backValue = etaObj.getString("GoBack");
                        // StopId plus the response's own GoBack, e.g. prefix 'tan', StopId '45'
                        // and GoBack '0' give 'tan45_0'.
                        String stopId = prefix + etaObj.getString("StopId") + "_" + backValue;
                        int etaSeconds = -1;
                        String timeId = etaObj.getString("TimeId");
                        try {
                            // TimeId is minutes; a non-number keeps -1, and non-negative values
                            // become seconds further down, e.g. 4 becomes 240.
                            etaSeconds = Integer.parseInt(timeId);
                        } catch (Exception e2) {
                        }
                        String plateNo = "";
                        try {
                            plateNo = etaObj.getString("CarId");
                        } catch (Exception e3) {
                        }
                        if (plateNo == null || plateNo.equals("null")) {
                            plateNo = "";
                        }
                        // A bus already listed in this direction is shown only once
                        if (plateNos.contains(plateNo)) {
                            plateNo = "";
                        }
                        if (!plateNo.isEmpty()) {
                            plateNos.add(plateNo);
                        }
                        // Plates were already blanked for repeated buses, so each bus is placed
                        // only at the first stop that lists it.
                        if (outLocations != null) {
                            // Only bus positions are collected; estimates are left untouched
                            if (plateNo != null) {
                                try {
                                    if (!plateNo.isEmpty()) {
                                        StopInfo location = findStopInfoByPrefix(stops, goBack2, stopId);
                                        if (location != null) {
                                            outLocations.add(new BusLocationInfo(plateNo, location.lat().doubleValue(), location.log().doubleValue(), Integer.parseInt(goBack2), "0", "0"));
                                        }
                                    }
                                } catch (Exception e5) {
                                }
                            }
                        } else {
                            String carType = "";
                            try {
                                carType = etaObj.getString("CarType");
                            } catch (Exception e4) {
                            }
                            // CarType '1' marks the plate with '@@'.
                            if (carType != null && carType.equals("1") && !plateNo.isEmpty()) {
                                plateNo = "@@" + plateNo;
                            }
                            if (etaSeconds >= 0) {
                                etaSeconds *= 60;
                            }
                            if (!cleared) {
                                EstimateTimeInfo.clear(route);
                                cleared = true;
                            }
                            EstimateTimeInfo.insertSingaporeEstimateTime(route, stopId, plateNo, "", "", etaSeconds, "");
                        }
                    }
                    i = i2;
                }
                // Location mode processes only the first route.
                if (outLocations != null) {
                    return true;
                }
            } catch (Exception e6) {
                fail = true;
            }
            if (fail) {
                success = false;
            }
            markDone(route);
        }
        return success;
    }

	/**
	 * Refreshes estimates for '@'-separated tpe or ntp route ids by scraping the businfo2 page of
	 * the 'tpe' entry whose sub-key is pCityId, for example '12' or '13'. For each route it
	 * downloads the page and reads one table per direction with egoRowPattern or backRowPattern.
	 * Each row's stop name maps to the next unused stop with that name, and its status text is
	 * converted to seconds and inserted. The call returns false when nothing was inserted, when
	 * every inserted value is -3 or when any route hit an error, and at once when a download
	 * fails.
	 */
	public boolean updateRouteEstimates(String pRouteIds, String pHttpUrl, HashMap resultMap, Object lock, String pCityId) {
		
		this.resultMap = resultMap;
		this.lock = lock;
		String[] arySplit = pRouteIds.split("@");
		
		boolean pHasError = false;
		boolean pIsTotalNoData = true;
		boolean pHasUpdate = false;

		// Direction '0' rows carry the ttego class and direction '1' rows the tteback class.
		HashMap<String,Pattern> rowPatterns = new HashMap<String, Pattern>();
		rowPatterns.put("0", egoRowPattern);
		rowPatterns.put("1",backRowPattern);

		for (String pRouteId: arySplit) {
			RouteInfo pRouteInfo = null;
			try {
				// A lookup that throws counts as an error; a missing route is only skipped.
				pRouteInfo = ReadBusInfoDB.getRouteInfo(pRouteId) ;
			} catch (Exception u) {
				pHasError = true;
				markDone(pRouteId);
				continue; 
			}

			if (pRouteInfo == null) {
				markDone(pRouteId);
				continue;
			}
			// up to three attempts while the page yields no estimates
			for (int i=0;i<3;i++) {
				try {
					String pNameSrc = pRouteInfo.nameSrc;
					// A source name ending in the escaped two-character suffix is requested
					// without those two characters.
					if (pNameSrc.endsWith("\u8df3\u86d9")) {
						pNameSrc = pNameSrc.substring(0, pNameSrc.length() - 2);
					}
					String pRouteIdParam = URLEncoder.encode(pNameSrc);

					// The encoded name, prefixed by ApiHostSelector.getRoutePrefix(), fills both
					// routeId and routename.
					String pHttpDomain = ApiHostSelector.getRoutePrefix();
					String pRouteIdParam2 = pHttpDomain + pRouteIdParam.replace(" ", "%20");
					String pUrl = lookupString("tpe", pCityId) + "zz*MQSzz*businfo2.jsp?routeId=" + pRouteIdParam2 + "&routename=" + pRouteIdParam2;
					pUrl = buildHttpUrl(pUrl);
					int pTimeout = readIntField1("tpe", pCityId);
					// Field 5 of the entry is the request method, such as the GETNOTRUST marker;
					// GET when absent.
					String pMethod = lookupRouteValue("tpe", pCityId, 5);
					if (pMethod == null) pMethod = "GET";

					boolean pRouteHasEstimate = false;
					boolean pCleared = false;
					ArrayList<StopInfo> pStopInfos = ReadStopInfo.getStopInfoByRouteId(pRouteId);
					int pMaxSeq = 99999;

					ArrayList<String> pGoBacks = new ArrayList<String>();
					for (StopInfo pStopInfo: pStopInfos) {
						if ((pStopInfo.sequenceNo < pMaxSeq) && pStopInfo.goBack.equals("1")) pMaxSeq = pStopInfo.sequenceNo;
						if (pStopInfo.goBack.equals("0") && pGoBacks.contains("0") == false) pGoBacks.add("0");
						if (pStopInfo.goBack.equals("1") && pGoBacks.contains("1") == false) pGoBacks.add("1");
					}
					
					
					String pTempFile = pHttpUrl;
					// At most three single-attempt downloads, the last with a 3000 ms connect
					// timeout.
					String pData = downloadWithRetry(pUrl, pTempFile, pMethod, pTimeout, 3);
					// A failed download ends the whole call with false and leaves this route and
					// the later ones unmarked.
					if (pData==null) return false;
					if (this.debug) System.out.println(pData);

					// Directions are read in the order the stop table first lists them.
					for (String pKey: pGoBacks) {
						Pattern pPattern = rowPatterns.get(pKey);
						Matcher row = pPattern.matcher(pData); 
						HashSet pTaken = new HashSet();
						// True while the previous row matched the fifth status text, so a run of
						// such rows gives 29 s to the first and 60 s to each later one.
						boolean pBusComming = false;
						while (row.find()) {
							String pDest = row.group(1);
							String pEsti = row.group(2);
							// negative seconds mark special states: not departed, not stopping, last bus passed, not in service
							int pSecond = -1;
							if (pEsti.contains("\u672a\u767c\u8eca")) {
								pSecond = -1;
							} 
							else if (pEsti.contains("\u4e0d\u505c")) {
								pSecond = -2;
							}	
							else if (pEsti.contains("\u672b\u73ed")) {
								pSecond = -3;
							}
							else if (pEsti.contains("\u672a\u71df\u904b")){
								pSecond = -4;
							}	
							else if (pEsti.contains("\u5c07\u5230\u7ad9")) {
								pSecond = pBusComming?60:29;
								pBusComming = true;
							}
							else if (pEsti.contains("\u9032\u7ad9\u4e2d")) {
								pSecond = 15;
							}
							else {
								// Otherwise the first number before the minute character gives the
								// seconds, e.g. '12分' gives 720; no number gives -1.
								Matcher pMatcher = minutesPattern.matcher(pEsti);
								if (pMatcher.find()) {
									String pMins = pMatcher.group(1);
									pSecond = Integer.parseInt(pMins) * 60;
								}
								else {
									pSecond = -1;
								}
							}
							
							// Any row that does not match the fifth status text ends the run.
							if (pEsti.contains("\u5c07\u5230\u7ad9") == false) pBusComming = false;
							
							// Names are matched in page order among the unused stops of this
							// direction; a row without a matching stop is skipped.
							String pStopId = findUnusedStopId(pStopInfos, pKey, pDest, pTaken);
							
							if (pStopId == null) continue;
							pTaken.add(pStopId);
							String pShowName = "";
							// Only sub-key '13' pages carry bus names. Each font tag in an
							// estimate cell that contains '<img' and 'bus' yields one name with
							// nested tags removed, and the names are joined by newlines. The first
							// name is marked '@@' when the cell contains 'bus1'.
							boolean pIsEasy = pCityId.equals("13");
							if (pIsEasy) {
								try {
									if (pEsti.contains("<img") && pEsti.contains("bus")) {
										Matcher pFontMatcher = fontPattern.matcher(pEsti);
										while (pFontMatcher.find()) {
											pDest = pFontMatcher.group(1);
											pDest = pDest.replaceAll("<.*?>.*?<\\/.*?>", "");
											if (pEsti.contains("bus1") && pShowName.isEmpty()) {
												pDest = "@@" + pDest;
											}
											if (!pShowName.isEmpty()) pShowName += "\n";
											pShowName += pDest;
										}
									}
								} catch (Exception uh) {
									// keep the names collected so far
								}
							}

							// The route is cleared right before its first insert, so a page with
							// no matching rows leaves the old estimates in place.
							if (pCleared == false) {
								EstimateTimeInfo.clear(pRouteId);
								pCleared = true;
							}
							EstimateTimeInfo.insertLondonEstimateTime(pRouteId, pStopId, pShowName, "", "", pSecond, null);
							pHasUpdate = true;
							pRouteHasEstimate = true;
							// Stays true only while every inserted value is -3; it starts true, so
							// a call that inserts nothing also counts as having no data.
							pIsTotalNoData &= pSecond == -3;
						}
					}

					// A page with no inserted estimate is fetched again, at most three times in
					// total; an exception stops the attempts and marks an error.
					if (pRouteHasEstimate == false) {
						continue;
					}
					break;
					
				} catch (Exception e) {
					pHasError = true;
					break;
				}
			}
			markDone(pRouteId);
		}
		if (pIsTotalNoData) System.err.println("ALl Last Bus ");
		// Example: one route with values 600 and -3 returns true when no error occurred, while one
		// with only -3 values returns false.
		if (!pHasUpdate || pIsTotalNoData) return false;
		return pHasError ? false : true;
	}


	/**
	 * Reads tao route data from the BusXMLLine_close endpoint of the 'tao4' entry, or of 'tao5'
	 * when m is 'v2'. A session cookie is sent with each request; it is reused from the static
	 * fields for five minutes, otherwise Dybus.aspx is fetched first to obtain one. Each allowed
	 * direction is downloaded with the cookies and parsed. With allLocations null the estimates
	 * are stored; otherwise bus positions are collected and the method returns after the first
	 * route. A download failure or shape mismatch returns false at once.
	 */
	public boolean loadTaoyuanRoutes(String pRouteIds, String pHttpUrl, HashMap resultMap, Object lock, String m, ArrayList allLocations, HashSet busStatus) {


		if (allLocations == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		String[] arySplit = pRouteIds.split("@");
		
		boolean pHasError = false;

		for (String pRouteId: arySplit) {

			try {
				String pOperator = pRouteId.substring(0,3);
				String pLine = pRouteId.substring(3);

				String pCityId = "4";
				String pCityName = "Taoyuan";
				// 'v2' switches both the routeTable sub-key and a path segment of the URL.
				if (m.equals("v2")) {
					pCityId = "5";
					pCityName = "NewTaoyuan";
				}

				// Field 1 is the connect timeout and field 2 the read timeout, for both the base
				// page and the data requests.
				int pTimeout = readIntField1("tao", pCityId);
				int pNumber = readIntField2("tao", pCityId);
				List pCookie = null;
				
				// reuse the session cookie for five minutes
				long pCurrentMillis = new Date().getTime();
				// When reusing, only the saved session cookie is sent; a fresh base-page fetch
				// sends every Set-Cookie value it received.
				if (currentRouteId != null && lastUpdateMillis != null && pCurrentMillis - lastUpdateMillis < 5*60*1000) {
					pCookie = new ArrayList<String>();
					pCookie.add(currentRouteId);
				}
				else {
					String pUrl = lookupString("tao", pCityId) + "yy*" +pCityName + "zz*Dybus.aspx";
					pUrl = buildHttpUrl(pUrl);
					String pTempFile = pHttpUrl + ".base";
					// One attempt; only the non-null check on the body is used, and the cookies it
					// sets are what the requests need.
					String pResultM = downloadPage(pUrl, pTempFile, "GET", pTimeout, pNumber, 1);
					if (pResultM==null) {
						if (this.debug) System.err.println("download fail: " + pUrl);
						return false;
					}
					if (this.cookies != null) {
						pCookie = new ArrayList<String>();
						for (String cook: (List<String>)this.cookies) {
							pCookie.add(cook);
							// The cookie whose text contains 'sessionid' in any case is saved with
							// the current time, so later calls and other instances reuse it.
							if (cook.toLowerCase().contains("sessionid")) {
								lastUpdateMillis = new Date().getTime();
								currentRouteId = cook;
							}
						}
						if (this.debug) System.out.println(this.cookies);
					}
				}

				ArrayList<StopInfo> pStopInfos = ReadStopInfo.getStopInfoByRouteId(pRouteId);
				int pMaxSeq = 99999;
				ArrayList<String> pGoBacks = new ArrayList<String>();
				boolean pSel0 = true;
				// A non-empty busStatus restricts the directions: a direction is fetched only when
				// its digit is in the set, and null or empty allows both.
				if (busStatus != null && busStatus.size()!=0 && !busStatus.contains("0")) pSel0 = false;
				boolean pSel1 = true;
				if (busStatus != null && busStatus.size()!=0 && !busStatus.contains("1")) pSel1 = false;

				int num1 = 0;
				int num2 = 0;
				for (StopInfo pStopInfo: pStopInfos) {
					if ((pStopInfo.sequenceNo < pMaxSeq) && pStopInfo.goBack.equals("1")) pMaxSeq = pStopInfo.sequenceNo;
					if (pStopInfo.goBack.equals("0") && pGoBacks.contains("0") == false && pSel0) pGoBacks.add("0");
					if (pStopInfo.goBack.equals("1") && pGoBacks.contains("1") == false && pSel1) pGoBacks.add("1");
					// num1 and num2 count every stop of directions 0 and 1 and are used to
					// validate the response layout.
					if (pStopInfo.goBack.equals("0")) num1++;
					if (pStopInfo.goBack.equals("1")) num2++;
				}
				ArrayList<String> pResultArr = new ArrayList<String>();
				// Line is the route id after its prefix, with ApiHostSelector's route prefix in
				// front.
				String pRootUrl = buildHttpUrl(lookupString("tao", pCityId) + "yy*" +pCityName +"zz*APIyy*BusXMLLine_close.aspx?Mode=2&Line=" + ApiHostSelector.getRoutePrefix() + pLine + "&Lang=Cht");
				boolean pHasD = true;
				for (String goBk: pGoBacks) {
					// GoBack is 1-based, so direction '0' is requested as 1.
					int pSeq = Integer.parseInt(goBk) + 1;
					String pUrl = pRootUrl + "&GoBack=" + URLEncoder.encode("" + pSeq);
					long pCurrentTime = new Date().getTime();
					pUrl += "&ts=" + pCurrentTime;
					String pTempFile = pHttpUrl + goBk;
					// The cookies go through downloadPage, which sends the name=value part of
					// each.
					String pResultM = downloadPage(pUrl, pTempFile, "GET", pCookie, false, pTimeout, pNumber);
					if (pResultM==null) {
						if (this.debug) System.err.println("download fail: " + pUrl);
						pHasD = false;
						break;
					}
					pResultArr.add(pResultM);
				}
				if (pHasD == false) return false;
				int cur = 0;
				boolean pCleared = false;
				for (String goBk: pGoBacks) {
					
					String pResultM = pResultArr.get(cur++);
					if (this.debug) System.out.println(pResultM);
					
					// The response is '|'-separated: one field per stop whose first comma item is
					// the sequence number, then a comma-separated time list, then an '@'-separated
					// bus list, then one final field. n stops therefore give n+3 fields.
					String[] aryResult = pResultM.split("\\|");

					// when collecting locations, only the bus positions are read
					if (allLocations != null) {
						try {
							if (aryResult.length>3) {
								// Each bus item is split at ',': field 0 is the bus id, fields 2
								// and 1 are passed as the two coordinates in that order, and field
								// 3, when present, is the angle ('0' otherwise).
								String pAngleSrc = aryResult[aryResult.length-2];
								String[] gps = pAngleSrc.split("@");
								for (int i2 =0;i2<gps.length;i2++) {
									String[] arr3 = gps[i2].split(",");
									String pAngle = "0";
									if (arr3.length > 3) pAngle = arr3[3];
									BusLocationInfo pInfo = new BusLocationInfo(arr3[0], Double.parseDouble(arr3[2]), Double.parseDouble(arr3[1]), Integer.parseInt(goBk),  "0", pAngle);
									allLocations.add(pInfo);
								}
							}
						}  catch (Exception uh) {
							// stop at the first malformed entry
						}
						continue;
					}

					// Example: a direction with 30 stops needs exactly 33 fields and a time list
					// of 30 items; otherwise false is returned, possibly after the route was
					// already cleared for an earlier direction.
					if (goBk.equals("0") && aryResult.length!=(num1+3)) return false;
					if (goBk.equals("1") && aryResult.length!=(num2+3)) return false;

					String pLastStr1 = aryResult[aryResult.length - 3];
					String[] aryM = pLastStr1.split(",");
					if (aryM == null) return false;
					if (goBk.equals("0") && aryM.length!=num1) return false;
					if (goBk.equals("1") && aryM.length!=num2) return false;
					
					if (aryResult.length!=(aryM.length + 3)) return false;
					
					// pMap stays empty in this method, so every estimate is stored with an empty
					// name.
					String pLastStr2 = aryResult[aryResult.length - 2];
					String[] aryM2 = pLastStr2.split("@");
					HashMap pMap = new HashMap();
					
					
					if (pCleared == false) {
						EstimateTimeInfo.clear(pRouteId);
						pCleared = true;
					}
					for (int j=0;j<aryM.length;j++) {
						String[] m2 = aryResult[j].split(",");
						int pSecond = -1;
						String pTime = aryM[j];
						// a clock time is kept as text, minutes are converted to seconds
						if (pTime.isEmpty() == false && pTime.contains(":")) {
							pSecond = -98;
						} else {
							try {
								pSecond = Integer.parseInt(pTime);
							} catch (Exception uh) {
								// not a number: stays -1
							}
							pTime = "";
						}
						// Numbers are minutes and become seconds, e.g. '5' gives 300; a failed
						// parse keeps -1 and a clock time -98 with its text.
						if (pSecond>=0) pSecond *= 60;

						int pSeq = Integer.parseInt(m2[0]);
						// Return-direction sequence numbers are shifted by the lowest return
						// sequence minus one.
						if (goBk.equals("1")) pSeq += pMaxSeq -1;
						
						String pStopId = findStopIdBySequence(pStopInfos, "" + goBk, pSeq );
						// A sequence without a stop ends the call with false after the route has
						// already been cleared.
						if (pStopId == null) return false;
						String pName = (String)pMap.get(pStopId);
						if (pName==null) pName = "";
						// pTime goes into both time-text arguments; it is empty unless the value
						// was a clock time.
						EstimateTimeInfo.insertSingaporeEstimateTime(pRouteId, pStopId, pName, pTime, pTime, pSecond, "");
					}
				}
				// Location mode stops after the first route.
				if (allLocations != null) return true;
			} catch (Exception e) {
				pHasError = true;
			}
			markDone(pRouteId);
		}
		return pHasError ? false : true;
	}

	/**
	 * Reads the RouteInfo JSON of an ntp, kee or tpe route, one request per direction (sec). With
	 * busLocations null the estimates are stored, each stop getting the plate of the bus listed at
	 * its index. Otherwise each bus is placed at its stop's coordinates, nothing is stored, and
	 * the method returns after the first route. Another prefix or a failed download returns false
	 * at once.
	 */
	public boolean fetchBusLocations(String routeIds,String origin,HashMap resultMap, Object lock, ArrayList busLocations) {
		
		if(busLocations == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
	
       	boolean retFlag = true;

    	for(String routeId : routeIds.split("@")) {
	        try {
		        String url = "";
		        int connectTimeout = 0;
		        int readTimeout = 0;

    		    if(routeId.startsWith("ntp")) {
    			    url = buildHttpUrl(lookupString("ntp","1") + "yy*ntpcebusyy*Jsyy*RouteInfo?rid=" + ApiHostSelector.getRidPrefix() + routeId.substring(3));
	        		connectTimeout = readIntField1("ntp","1");
		        	readTimeout = readIntField2("ntp","1");
    	        }
        	    else if(routeId.startsWith("kee")) {
	            	url = buildHttpUrl(lookupString("kee","1") + "zz*klebusyy*dmapzz*Jsyy*RouteInfo?rid=" + ApiHostSelector.getRidPrefix() + routeId.substring(3));
		           	connectTimeout = readIntField1("kee","1");
	             	readTimeout = readIntField2("kee","1");
    	        }
	        	else if(routeId.startsWith("tpe")) {
		           	url = buildHttpUrl(lookupString("tpe","1") + "yy*newmapzz*Jsyy*RouteInfo?rid=" + ApiHostSelector.getRidPrefix() + routeId.substring(3));
		           	connectTimeout = readIntField1("tpe","1");
		           	readTimeout = readIntField2("tpe","1");
	        	}

    	        if(url.isEmpty()) {
	    	        return false;
	            }

		        int minSequenceNo = 99999;

                // minSequenceNo becomes the lowest direction-1 sequence number, and aheadStops and
                // backStops the stop counts of directions 0 and 1.
                ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);

	            ArrayList secList = new ArrayList();
	            int backStops = 0;
	            int aheadStops = 0;
	            for(Iterator itr=stopInfos.iterator();itr.hasNext();) {
	                StopInfo stopInfo = (StopInfo)(itr.next());
	                if (stopInfo.sequenceNo < minSequenceNo && stopInfo.goBack.equals("1")) minSequenceNo = stopInfo.sequenceNo;
	                if (stopInfo.goBack.equals("0") && !secList.contains("0")) secList.add("0");
	                if (stopInfo.goBack.equals("1") && !secList.contains("1")) secList.add("1");
	                if(stopInfo.goBack.equals("0")) aheadStops++;
	                if(stopInfo.goBack.equals("1")) backStops++;
	            }

                ArrayList rawDatas = new ArrayList();
                boolean hasError = false;
                for(Iterator itr=secList.iterator();itr.hasNext();) {
	        	    String secno = (String)(itr.next());

		           	String fullUrl = url + "&sec=" + secno;

        	       	Date ts1 = new Date();
   		           	long ts = ts1.getTime();

	                // The timestamp makes each request URL distinct; one attempt with the entry's
	                // timeouts.
	                String rawData = downloadPage(fullUrl + "&ts_=" + ts, origin + secno, "GET", connectTimeout, readTimeout);

       	            if(rawData == null) {
           	            hasError = true;
               	        break;
                    }

	                rawDatas.add(rawData);
                }

		        if(hasError) {
		            return false;
	            }

	            JSONObject jo;
        	    int secIndex = 0;
                boolean first = true;
        	    for(Iterator itr=secList.iterator();itr.hasNext();secIndex++) {
	            	String secno = (String)(itr.next());
		        	jo = new JSONObject((String)rawDatas.get(secIndex));

			        if(debug) {
			            System.out.println(jo);
					}

    	            JSONArray busArr = new JSONArray();
        	        HashMap plateMap = new HashMap();
   	    	        try {
       	    	        // A missing Buses array leaves an empty list, so the estimates are stored
       	    	        // without plates.
       	    	        busArr = jo.getJSONArray("Buses");
           	        }
                	catch(Exception e) {
                    }

	            	for (int i=0; i<busArr.length(); i++) {
    		           	// Each bus gives bn (plate), idx (stop index) and an optional fl, where
    		           	// 'l' marks the plate '@@'. A later bus at the same idx replaces the
    		           	// earlier one.
    		           	String busNo = busArr.getJSONObject(i).getString("bn");
        		       	int ord = busArr.getJSONObject(i).getInt("idx");
            		   	String bt = "";
        	    	    try {
    		                bt = busArr.getJSONObject(i).getString("fl");
        		        }
            		    catch(Exception ex) {
                        }

	                    if(bt.equals("l")) {
	                        busNo = "@@" + busNo;
	                    }

				       	plateMap.put(ord,busNo);
	            	}

                    // Etas is required; its absence throws and marks the route failed.
                    JSONArray etaArr = jo.getJSONArray("Etas");

                    int stopLen = etaArr.length();

                    HashMap laptIdStopId = null; 

    	            // When the response's stop count differs from the stop table for that
    	            // direction, stops are mapped through the map page instead of by sequence.
    	            if(secno.equals("0") && stopLen != aheadStops) {
                        laptIdStopId = loadRouteStopIds(routeId,secno);
	          	    }

    	            if(secno.equals("1") && stopLen != backStops) {
                        laptIdStopId = loadRouteStopIds(routeId,secno);
	          	    }

                    // True while the previous stop had eta 1, so runs of such stops get rising
                    // values.
                    boolean prevMinutes1 = false; 
                    for (int i=0; i<stopLen; i++) {
                    	int index = etaArr.getJSONObject(i).getInt("idx");
            	        // Codes: 255 gives -1, 254 gives -3, 253 gives -2, 252 gives -4, 251 gives
            	        // -5, and 242 to 250 give -99; other values are minutes, e.g. 7 gives 420
            	        // and 0 gives 0.
            	        int time2 = etaArr.getJSONObject(i).getInt("eta");
                	    int minutes = time2;
					
                        // codes from 242 upward are status values, not minutes
                        if(time2 == 255)
					        minutes = -1;
				        else if(time2 == 254)
                            minutes = -3;
		                else if(time2 == 253)
      	                    minutes = -2;
					    else if(time2 == 252)
					        minutes = -4;
			            else if(time2 == 251)
			                minutes = -5;
			            else if(time2>=242)
			                minutes = -99;
			            else if(time2 == 1)  {
		                	// eta 1 gives 29 s to the first stop of a run and 60 s to the
		                	// following ones.
		                	if(prevMinutes1) {
		                		minutes = 60;
		                	}
		                	else {
		                		minutes = 29;
		                	}

                            prevMinutes1 = true;
	                    }
                	    else
    	       	            minutes = minutes*60;

                        if(time2 != 1) {
                            prevMinutes1 = false;
                        }

                	    String stopId = null;

                	    // The plate map is keyed by the raw response index, so it is read before
                	    // the index is shifted.
                	    String plateNo = (String)(plateMap.get(index));
                        // Direction 1 indexes count from minSequenceNo (idx 0 becomes
                        // minSequenceNo), direction 0 from 1 (idx 0 becomes 1).
                        if(secno.equals("1"))
                            index += minSequenceNo;
                        else
                            index++;

            	        // The map page keys are the 1-based page positions, which equal the raw
            	        // idx plus one.
            	        if(laptIdStopId != null) {
                            // laptIdStopId is keyed by the 1-based page position as a String.
                            stopId = (String)laptIdStopId.get((etaArr.getJSONObject(i).getInt("idx") + 1) + "");
                        }
                        else {
                            stopId = findStopIdBySequence(stopInfos, secno, index);
                        }

                        if(stopId == null)
                            continue;

                        if(busLocations == null) {
	  		                // The route is cleared right before its first insert.
	  		                if(first) {
			                    EstimateTimeInfo.clear(routeId);
                                first = false;
    	    	            }
					        EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId,plateNo,"","",minutes, null);
                        }
                        else if(plateNo != null) {
    	                    try {
                                if(!plateNo.isEmpty()) {
                                    // The '@@' marker is removed from location plates.
                                    plateNo = plateNo.replace("@@","");
				                    StopInfo stopInfo = findStopInfoByPrefix(stopInfos, secno, stopId);

        			                if(stopInfo != null) {
                     				    busLocations.add(new BusLocationInfo(plateNo,stopInfo.lat(),stopInfo.log(),Integer.parseInt(secno),"0","0"));
						            }
                                }
    	                    }
        	                catch(Exception ex) {
		                    }
				        }
		            }
	            }

                // when only bus locations are wanted, the first route is enough
                if(busLocations != null) {
                    return true;
                }
	        }
    	    catch(Exception ex) {
	            retFlag = false;
	        }
        
            markDone(routeId);
		}
		
		return retFlag;
	}
	
    /**
     * Reads per-stop bus names and estimates for a route from the GetStopDyns endpoint of the
     * 'tpe5' entry, posting the route's source id from ReadBusInfoDB.londonLaptIdStopId and the
     * direction. With busLocations null it stores estimates and a stop-to-names map. Otherwise it
     * places each listed bus at its stop's coordinates and returns after the first route. A
     * missing source id or a failed download returns false at once.
     */
    public boolean fetchPlateNumbers(String routeIds,String origin,HashMap resultMap,Object lock,boolean holiday,ArrayList busLocations) {
        if(busLocations == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		
		boolean retFlag = true;
    	
    	for(String routeId : routeIds.split("@")) {
    	    try {
	    	    HashSet busNameSet = new HashSet();

        	    String numberUrl = buildHttpUrl(lookupString("tpe","5") + "yy*EBusyy*GetStopDyns");
            	int connectTimeout = readIntField1("tpe","5");
	            int readTimeout = readIntField2("tpe","5");

    	        // With holiday true there are three attempts with the 'tpe5' timeouts. Otherwise a
    	        // non-zero field 4 of the 'tch5' entry replaces the connect timeout, and field 3
    	        // of 'tpe5' sets the attempt count.
    	        int tryCnt = 3;
        	    if(!holiday) {
    		        int tchConnectTimeout = readIntField4("tch","5");

	    	        if(tchConnectTimeout != 0)
	    	            connectTimeout = tchConnectTimeout;

		            tryCnt = readIntField("tpe","5");
    	    	}

        	    int backStops = 0;
            	int aheadStops = 0;
	            int minSequenceNo = 99999;

				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
				
    	        ArrayList secList = new ArrayList();
    	        for(Iterator it = stopInfos.iterator();it.hasNext();) {
    	        	StopInfo stopInfo = (StopInfo)(it.next());
    	        	
                    if (stopInfo.sequenceNo < minSequenceNo && stopInfo.goBack.equals("1")) minSequenceNo = stopInfo.sequenceNo;
	                if (stopInfo.goBack.equals("0") && !secList.contains("0")) secList.add("0");
		            if (stopInfo.goBack.equals("1") && !secList.contains("1")) secList.add("1");

	                if(stopInfo.goBack.equals("0")) aheadStops++;
		            if(stopInfo.goBack.equals("1")) backStops++;
		        }

                HashMap plateMap = new HashMap();

	        	// Routes without a source id in londonLaptIdStopId cannot be requested and return
	        	// false.
	        	String dbLaptId = (String)ReadBusInfoDB.londonLaptIdStopId.get(routeId);
            			
            	if(dbLaptId == null) {
            		return false;
            	}

    	        ArrayList allResults = new ArrayList();
    	        for(Iterator it=secList.iterator();it.hasNext();) {
    	        	String secno = (String)(it.next());

                    // Form-encoded POST without gzip, e.g. body 'routeid=12345&gb=0'.
                    String rawData = downloadContent(numberUrl,"POST", connectTimeout, readTimeout, tryCnt, "routeid=" + dbLaptId + "&gb=" + secno,false,"application/x-www-form-urlencoded");

                    if(rawData != null) {
				        allResults.add(rawData);
				    }
      	    	    else {
    	    	        return false;
				    }
	        	}

                boolean cleared = false;

        	    for(int i=0; i<secList.size(); i++) {
            	    String secno = (String)secList.get(i);
	            	String rawData = (String)allResults.get(i);

            	    JSONArray arr = new JSONArray(rawData);

			        if(debug)
			            System.out.println(arr);

                    // stop count differs from the database: match stops through the map page
                    HashMap eLots = null;
                    // On a stop-count mismatch the map page is fetched and its data-stop values
                    // are matched to stop names by matchStopIndexes. The result is used only when
                    // that list has exactly as many items as the response.
                    if((secno.equals("0") && arr.length() != aheadStops) || (secno.equals("1") && arr.length() != backStops)) {
                        String matchUrl = buildHttpUrl(lookupString("tpe","5") + "yy*EBusyy*VsSimpleMap?");
                        String paramStr = "routeid=" + dbLaptId + "&gb=" + secno;

                        String er = downloadContent(matchUrl + paramStr,"GET", connectTimeout, readTimeout, tryCnt, null, true,"application/html");

                        if(er != null) {
                            ArrayList eStopIds = extractStopIds(er);

				            eLots = matchStopIndexes(stopInfos, secno, eStopIds);

                    		if(eStopIds.size() != arr.length())
				                eLots = null;
					    }
                    }

				    // Maps a response index sn to the newline-separated names of the buses listed
				    // there.
				    HashMap indexSqno = new HashMap();
        
        		    for(int j=0;j<arr.length();j++) {
            			JSONObject etas = arr.getJSONObject(j);

            			int index2 = etas.getInt("sn");

            			// Buses are read from each entry's 'bo' list and then its 'bi' list; a
            			// missing list is skipped.
            			String[] orders = {"bo","bi"};

                        try {
	                        for(String order : orders) {
                		        JSONArray singleTypeBuses = null;
	
                		        try {
	                    		    singleTypeBuses = etas.getJSONArray(order);
	                		    }
	                    	    catch(Exception e) {
    	            		    }
	
                	            if(singleTypeBuses!=null) {
                	        	    for(int k=0; k<singleTypeBuses.length();k++) {
                	            	    String busName = singleTypeBuses.getJSONObject(k).getString("bn").trim();
	
	                            	    if(busName.isEmpty())
    	                            	    continue;

			             	       	    // Circled digits ⓪ to ⑨ are stripped before the
			             	       	    // seen-check, and busNameSet spans every direction of the
			             	       	    // route, so each bus is listed at most once per route.
			             	       	    if(!busNameSet.contains(busName.replaceAll("⓪|①|②|③|④|⑤|⑥|⑦|⑧|⑨",""))) {
        	                    		    busName = busName.replaceAll("⓪|①|②|③|④|⑤|⑥|⑦|⑧|⑨","");

                	            	        String busType = "";
    	                        	        try {
    	                        		        busType = singleTypeBuses.getJSONObject(k).get("bt").toString();
        	                    	        }
            	                	        catch(Exception e) {
                	            	        }

                                            String prefix = "";
                    		    		    // bt '1' marks the name with '@@'.
                    		    		    if(!busType.isEmpty() && busType.equals("1")) {
	           	         	    			    prefix = "@@";
        	                    		    }

	           				   	            // Example: buses X and then Y at the same sn give
	           				   	            // 'X\nY'.
	           				   	            String oldNames = (String)indexSqno.get(index2);

	                    			        if(oldNames != null)
	           		         		   		    oldNames += "\n";
		        	            		    else
    		            	           		    oldNames = "";

				                    	    oldNames += prefix + busName;

	       	        		    		    indexSqno.put(index2,oldNames);
	                        			    busNameSet.add(busName);
        		        	    	    }
                	        	    }
                        	    }
                            }
                        }
                        catch(Exception e) {
                        }
				    }

		            // Counts consecutive stops with eta 0 so they are spaced 15 s apart: 0, 15,
		            // 30.
		            int echoStart = 0;

	    	    	for(int j=0;j<arr.length();j++) {
    		            JSONObject etas = arr.getJSONObject(j);

			 	        int sn = etas.getInt("sn");
				        String busNamesStr = (String)indexSqno.get(sn);

    	        	    if(busNamesStr == null) {
	    	        		busNamesStr = "";
    	    	    	}
	
    		        	int rawEcho = etas.getInt("eta");
    		        	int echo = rawEcho;

    	    	        // -2 and -3 are swapped; other negative values pass through unchanged.
    	    	        if(echo == -2) echo = -3;
	            	    else if(echo == -3) echo = -2;

    		            // buses already at the stop are spaced 15 seconds apart
    		            if(echo == 0) {
    	    		        echo += echoStart*15;

        	        		echoStart++;
        		    	}
	    		        else if(echo > 0)
   		    	            echo *= 60;
       	        		
       	        		// Any non-zero raw eta resets the spacing; positive etas become seconds,
       	        		// e.g. 3 gives 180.
       	        		echoStart = (rawEcho != 0)?0:echoStart;

				        String stopId = null;

                        // Direction 1 sn values count from minSequenceNo, direction 0 from 1.
                        int index = secno.equals("1") ? sn + minSequenceNo : sn + 1;

    	    	        // When the map-page match succeeded, sn is looked up in it directly.
    	    	        if(eLots != null) {
        		    	    stopId = (String)eLots.get(sn);
				 	    }
			        	else {
		    	        	stopId = findStopIdBySequence(stopInfos, secno, index);
                        }

				 	    if(stopId == null) 
				  	       continue;

            		    if(busLocations == null) {
                            if(!cleared) {
                                EstimateTimeInfo.clear(routeId);
                                cleared = true;
                            }

                            // Only stops with at least one bus name enter the plate map.
                            if(busNamesStr != null && !busNamesStr.isEmpty()) {
                                plateMap.put(stopId,busNamesStr);
                            }

                    		EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, busNamesStr, "", "", echo, null);
					   	}
					   	else if(busNamesStr != null) {
		                    try {
							    if(!busNamesStr.isEmpty()) {
				    	            busNamesStr = busNamesStr.replace("@@","");
				    	            
									StopInfo stopInfo = findStopInfoByPrefix(stopInfos, secno, stopId);
	
   						     	    if(stopInfo != null)
	         		     	            busLocations.add(new BusLocationInfo(busNamesStr,stopInfo.lat(),stopInfo.log(),Integer.parseInt(secno),"0","0"));
							    }
          		    		}
		        	        catch(Exception ex) {
			                }
					   	}
				   	}

                    // The plate map collects every direction and is stored again after each one,
                    // so the last store holds the whole route.
                    EstimateTimeInfo.clearEstimatePlateNum(routeId);
                    EstimateTimeInfo.setEstimatePlateNum(routeId, plateMap);
			  	}

                // when only bus locations are wanted, the first route is enough
                if(busLocations != null) {
                    return true;
                }
    	    }
        	catch(Exception ex) {
	            retFlag = false;
        	}
        
        	markDone(routeId);
		}
		
		return retFlag;
	}

	/**
	 * Refreshes estimates for '@'-separated route ids from the SP_PredictionTime_V3 endpoint of
	 * the 'int1' entry, or collects bus positions from its CarPosision endpoint when locationData
	 * is given. Responses for prefixes listed in cachedCityPrefixes are cached per route and
	 * direction for cacheTime ms. Each direction's stopInfo list is converted to seconds, mapped
	 * by sequence number and saved with de-duplication by bus and stop. A failed download or
	 * missing stopInfo returns false at once.
	 */
	public boolean fetchEstimates(String routesStr, String statusPageUrl, HashMap map, Object up, boolean isRealtime,
			ArrayList locationData, HashSet downWays) {
		if (locationData == null) {
			this.resultMap = map;
			this.lock = up;
		}
		// This value is passed as the attempt count below: three with isRealtime, otherwise four.
		int readTimeout = isRealtime ? 3 : 4;
		String[] routes = routesStr.split("@");
		boolean allSucceeded = true;
		for (String route : routes) {
			try {
				HashMap stopPlateNum = new HashMap();
				String cityCode = route.substring(0,3);
				String cityRoute = route.substring(3);
				String busRoute,branch;
				// For prefixes found in CityCodes the first four characters are the route number
				// and the rest the branch, e.g. '12340' gives route '1234' and branch '0'; other
				// prefixes send the whole id with branch '0'.
				if (CityCodes.indexOf(cityCode) != -1) {
					busRoute = cityRoute.substring(0, 4);
					branch = cityRoute.substring(4);
				} else {
					busRoute = cityRoute;
					branch = "0";
				}
				
				String requestUrl = this.buildHttpUrl(
						this.lookupString("int", "1") + "yy*app_apizz*SP_PredictionTime_V3.ashx?routeNo="+ ApiHostSelector.routeNoPrefix() + busRoute+ "&branch=" + branch + "&Lang=&Source=w");
				// bus positions are requested instead of estimate times
				if (locationData != null) {
					requestUrl = buildHttpUrl(this.lookupString("int", "1")
							+ "yy*app_apizz*CarPosision.ashx?routeNo="+ ApiHostSelector.routeNoPrefix() + busRoute + "&routeBranch=" + branch + "&Lang=&Source=w");
				}
				// As passed to downloadPage below, field 1 is the connect timeout and field 2 the
				// read timeout; field 5 is the method.
				int retries = this.readIntField1("int", "1");
				int responseType = this.readIntField2("int", "1");
				String httpMethod = this.lookupRouteValue("int", "1", 5);
				if (httpMethod == null)
					httpMethod = "GET";
				
				ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(route);
				ArrayList directionList = new ArrayList<String>();
				// A null or empty downWays allows both directions; otherwise only the listed
				// digits are fetched.
				boolean d0 = downWays == null || downWays.size() == 0 || downWays.contains("0") ? true : false;
				boolean d1 = downWays == null || downWays.size() == 0 || downWays.contains("1") ? true : false;

				// lowest sequence number of the return direction
				int firstSeq = 99999;
				for (StopInfo info : stopInfos) {
					if (info.sequenceNo < firstSeq && info.goBack.equals("1"))
						firstSeq = info.sequenceNo;
					if (info.goBack.equals("0") && !directionList.contains("0") && d0) {
						directionList.add("0");
					}
					if (info.goBack.equals("1") && !directionList.contains("1") && d1) {
						directionList.add("1");
					}
					if (info.goBack.equals("0")) {
					}
					if (info.goBack.equals("1")) {
					}
				}
				ArrayList displayList = new ArrayList<>();
				for (Iterator directionIterator = directionList.iterator(); directionIterator.hasNext();) {
					String goBackValue = (String) directionIterator.next();
					String directionUrl = requestUrl + "&goBack=" + (Integer.parseInt(goBackValue) + 1);
					String cacheKey = route + "_" + goBackValue;
					Date cacheTimestamp;
					synchronized (cacheLock) {
						cacheTimestamp = (Date) cacheTimestamps.get(cacheKey);
					}
					String fetchValue = null;
					boolean fromCache = false;
					// A cached body is used only for cached prefixes and while younger than
					// cacheTime, e.g. 20 s old against the default 30000 ms.
					if (cachedCityPrefixes.contains(cityCode) && cacheTimestamp != null
							&& new Date().getTime() - cacheTimestamp.getTime() < cacheTime) {
						synchronized (cacheLock) {
							fetchValue = (String) cacheValues.get(cacheKey);
							fromCache = fetchValue != null;
						}
						if (this.debug)
							System.out.println("UseCache: " + cacheTimestamp);
					}

					if (!fromCache) {
						long ts = new Date().getTime();
						directionUrl += "&ts_=" + ts;
						String goBackUrl = statusPageUrl + goBackValue;
						// goBackUrl only becomes downloadPage's second argument, seen in debug
						// output.
						fetchValue = downloadPage(directionUrl, goBackUrl, httpMethod, retries, responseType, readTimeout);
						if (fetchValue == null) {
							if (this.debug)
								System.err.println("download fail: " + directionUrl);
							return false;
						}
						// Only freshly downloaded bodies are stored, with the current time, so a
						// cache hit does not extend its own life.
						if (cachedCityPrefixes.contains(cityCode)) {
							synchronized (cacheLock) {
								cacheValues.put(cacheKey, fetchValue);
								cacheTimestamps.put(cacheKey, new Date());
							}
						}
					}
					displayList.add(fetchValue);
				}

				boolean cleared = false;
				int displayIndex = 0;
				for (Iterator goBackIterator = directionList.iterator(); goBackIterator.hasNext();) {
					String goBack = (String) goBackIterator.next();
					// Bodies are parsed in the order the directions were fetched, whether they
					// came from the cache or the network.
					JSONArray fetchValue = new JSONArray((String) displayList.get(displayIndex++));
					if (this.debug)
						System.out.println(fetchValue);
					// Location objects carry car_no, direction, lat and lon, and incomplete ones
					// are skipped; the response's direction text becomes the last BusLocationInfo
					// argument.
					if (locationData != null) {
						for (int i = 0; i < fetchValue.length(); i++) {
							try {
								JSONObject obj = fetchValue.getJSONObject(i);
								String carId = obj.getString("car_no");
								String direction = obj.getString("direction");
								String lat = obj.getString("lat");
								String lon = obj.getString("lon");
								locationData.add(new BusLocationInfo(carId, Double.parseDouble(lat),
										Double.parseDouble(lon), Integer.parseInt(goBack), "0", direction));
							} catch (Exception e) {
								continue;
							}
						}
						continue;
					}

					// An alertInfo on the first object is stored as the route's event text.
					String eventDescription = null;
					try {
						eventDescription = fetchValue.getJSONObject(0).getString("alertInfo");
					} catch (Exception e) {
					}
					if (eventDescription != null && !eventDescription.isEmpty()) {
						EstimateTimeInfo.setRouteEvent(route, eventDescription);

					}
					JSONArray subArray1 = null;
					try {
						subArray1 = fetchValue.getJSONObject(0).getJSONArray("stopInfo");
					} catch (Exception e) {
					}

					// A direction without stopInfo returns false at once, possibly after an
					// earlier direction was saved.
					if (subArray1 == null)
						return false;

					ArrayList estimateRecords = new ArrayList<>();
					HashMap trackedStops = new HashMap<>();
					int carIndex = 0;
					int interval5_3 = 0;

					for (HashSet usedStops = new HashSet();; carIndex++) {
						if (carIndex >= subArray1.length()) {
							saveStopEstimates(route, estimateRecords, true, true, false);
							break;
						}
						JSONObject subObj1 = subArray1.getJSONObject(carIndex);
						int seqNo = subObj1.getInt("seq");
						String etaText = subObj1.getString("predictionTime");
						String plateNum = subObj1.getString("carNo");
						String isLowFloor;
						isLowFloor = "";
						try {
							isLowFloor = subObj1.getString("carLow");
						} catch (Exception e) {
						}
						// low-floor buses are marked with an "@@" prefix
						if (isLowFloor.equals("Y")) {
							plateNum = "@@" + plateNum;
						}
						// seconds until arrival; negative values mark status texts
						int etaSecs = -98;
						boolean activeStopBool = false;
						// The last-bus text gives -3 and not departed gives -1, both with the
						// display text cleared.
						if (etaText.contains("末班")) {
							etaText = "";
							etaSecs = -3;
						} else if (etaText.equals("未發車")) {
							etaText = "";
							etaSecs = -1;
						} else if (etaText.equals("即將進站")) {
							// successive arriving buses are spread 5 seconds apart
							etaSecs = interval5_3 + 35;
							// Arriving stops get 35 s plus 5 for each earlier arriving stop in the
							// run.
							interval5_3 += 5;
							etaText = "";

							activeStopBool = true;

						} else {
							// Any non-arriving entry ends the run; in-stop then gets 15 s.
							interval5_3 = 0;
							if (etaText.equals("進站中")) {
								etaText = "";
								etaSecs = 15;
							} else if (etaText.contains(":")) {
								// A clock time keeps -98 and is shown without the 發車 suffix.
								etaText = etaText.replace("發車", "");
							} else {
								// 'X時Y分' becomes seconds, e.g. '1時5分' gives 3900 and '12分' gives
								// 720. Both parts are optional, so an empty text also matches and
								// gives 0; text matching nothing keeps -98.
								Pattern timePattern = Pattern.compile("^((\\d+)時)?((\\d+)分)?$");
								Matcher timeMatcher = timePattern.matcher(etaText);
								if (timeMatcher.find()) {
									etaText = "";
									etaSecs = -1;
									try {
										String hourStr = timeMatcher.group(2);
										String minStr = timeMatcher.group(4);
										int etaHour, etaMin;
										etaHour = (hourStr != null) ? Integer.parseInt(hourStr) : (0);
										etaMin = (minStr != null) ? Integer.parseInt(minStr) : (0);
										etaSecs = etaHour * 3600 + etaMin * 60;
									} catch (Exception e) {

									}

								}
							}
						}
						if (!activeStopBool)
							interval5_3 = 0;

						// Return-direction sequences are shifted by the lowest return sequence
						// minus one.
						if (goBack.equals("1")) {
							seqNo += firstSeq - 1;
						}
						String stopId = findStopIdBySequence(stopInfos, goBack + "", seqNo);
						if (stopId != null) {
							// repeated stops on one route get a "_n" suffix
							Integer stopCount = ((Integer) trackedStops.get(stopId));
							// A stop appearing three times on the route is stored as 'id', 'id_1'
							// and 'id_2'.
							if (stopCount != null) {
								trackedStops.put(stopId, stopCount + 1);
								stopId += "_" + (stopCount + 1);
							} else
								trackedStops.put(stopId, 0);

							// The route is cleared right before its first matched record.
							if (!cleared) {
								cleared = true;
								EstimateTimeInfo.clear(route);
							}
							estimateRecords
									.add(new EstimateRecord(stopId, etaSecs, etaText, plateNum, "", seqNo));
							if (plateNum != null && !plateNum.isEmpty()) {
								stopPlateNum.put(stopId, plateNum);
							}

						}
					}
				}
				// Location mode stops after the first route.
				if (locationData != null)
					return true;
				// Stored plates are keyed by the possibly suffixed stop id.
				EstimateTimeInfo.clearEstimatePlateNum(route);
				EstimateTimeInfo.setEstimatePlateNum(route, stopPlateNum);
			} catch (Exception e) {
				allSucceeded = false;
			}
			this.markDone(route);
		}
		return allSucceeded;
	}

    public boolean finished = false;

    /**
     * Reads the 'Route' graphql query of the 'tch5' entry for '@'-separated tch route ids. With
     * arrayList given it collects bus positions from busInfos and returns after the first route.
     * Otherwise each estimateStops node becomes an EstimateRecord with seconds, come time and
     * plate, plus a next-bus text from buildEstimateString. With good false the route is also
     * cleared, saved with plate adjustment and marked done. In both cases the text map is cached
     * with cacheSession and the plate map stored.
     */
    public boolean loadEstimateStops(String carEncoder, String carBase, HashMap resultMap, Object lock, boolean checked, boolean good, ArrayList arrayList) {
        boolean ok = true;
        // When good is true or positions are collected, the caller's map and lock are not taken
        // over.
        if (good || arrayList != null) {
        } else {
            this.resultMap = resultMap;
            this.lock = lock;
        }
        String[] methods = carEncoder.split("@");
        for (int i = 0; i < methods.length; i++) {
            try {
                String method = methods[i].substring(0, 3);
                String carID = methods[i].substring(3);
                ArrayList stopIds = ReadStopInfo.getStopInfoByRouteId(methods[i]);
                String urlStop = buildHttpUrl(this.lookupString("tch", "5") + "yy*cmsyy*graphql");
                String jsonBus = "{\"operationName\":\"Route\",\"variables\":{\"routeId\":" + carID
                        + ",\"lang\":\"zh\"},\"query\":\"query Route($routeId: Int!, $lang: String!) {   route(xno: $routeId, lang: $lang) {     id     name   estimateStops {       ...estimateStopsInfo  }   busInfos {       ...busInfosInfo   }   }   }   fragment estimateStopsInfo on EstimateStopConnection {   edges {     node {       id       carId eta sid   carId comeCarId    stopName       comeTime       goBack       lat       lon       isOperationDay       isSuspended       isConstruction       isEvent       etas {   carId      eta    }   }   }  }  fragment busInfosInfo on RouteBusConnection {   edges {     goBack     node {       id       providerId       lat       lon       azimuth       carType       driverId       dataTime       busStatus    }    }  } \"}";

                int timeOut = this.readIntField1("tch", "5");
                int timeReadTimeOut = this.readIntField2("tch", "5");
                int retryCount = 3;

                // checked true keeps three attempts and the field-1 connect timeout; false applies
                // field 4 when non-zero and the field-3 attempt count.
                if (!checked) {
                    int fastTimeOut = this.readIntField4("tch", "5");
                    if (fastTimeOut != 0) {
                        timeOut = fastTimeOut;
                    }
                    retryCount = this.readIntField("tch", "5");
                }

                // Three-to-n attempts with gzip; the body is the graphql request above.
                String data_stop = this.downloadContent(urlStop, "POST", timeOut, timeReadTimeOut, retryCount, jsonBus, true, "application/json");
                boolean success = true;
                if (data_stop == null) {
                    success = false;
                    if (this.debug) System.err.println("download fail: " + urlStop);
                }
                if (!success) {
                    return false;
                }
                JSONObject jObject = new JSONObject(data_stop);
                if (this.debug) System.out.println(jObject);

                String identifying = "estimateStops";

                // Location mode reads the busInfos edges instead of estimateStops.
                if (arrayList != null) identifying = "busInfos";

                JSONArray properties_array = null;
                try {
                    JSONObject jResults = jObject.getJSONObject("data");
                    JSONObject oRoute = jResults.getJSONObject("route");
                    JSONObject oStops = oRoute.getJSONObject(identifying);
                    properties_array = oStops.getJSONArray("edges");
                } catch (Exception rre) {
                }
                // A response without the expected path returns false at once, leaving this route
                // and the later ones unmarked.
                if (properties_array == null) {
                    return false;
                }

                // Clearing happens before the nodes are read, so a parse error further on leaves
                // the route empty.
                if (!good && arrayList == null)
                    EstimateTimeInfo.clear(methods[i]);

                ArrayList estimateRecordArrayList = new ArrayList();
                HashMap estimatPlateNumMap = new HashMap();
                HashMap<String, String> estimatTimeMap = new HashMap<String, String>();
                HashSet<String> foundStopIds = new HashSet<String>();
                int seq = 1;

                for (int j = 0; j < properties_array.length(); j++) {
                    JSONObject oStopTemp = properties_array.getJSONObject(j);
                    JSONObject o = oStopTemp.getJSONObject("node");

                    if (arrayList != null) {
                        try {
                            String busID = o.getString("id");
                            double y = o.getDouble("lat");
                            double x = o.getDouble("lon");
                            // goBack sits on the edge rather than on the node and is 1-based; 1
                            // becomes 0.
                            int stopStatutsIdx = Integer.parseInt(oStopTemp.get("goBack").toString()) - 1;
                            String azimuth = o.get("azimuth").toString();
                            arrayList.add(new BusLocationInfo(busID, y, x, stopStatutsIdx, "0", azimuth));
                        } catch (Exception eq) {
                        }
                        continue;
                    }
                    String stopName = "";
                    try {
                        stopName = o.getString("stopName");
                    } catch (Exception xx) {
                    }

                    int goBack = 0;
                    try {
                        goBack = o.getInt("goBack") - 1;
                    } catch (Exception e) {
                    }
                    String sid = "";
                    try {
                        sid = o.get("sid").toString();
                    } catch (Exception e) {
                    }

                    int min = -1;
                    String comeTime = o.getString("comeTime");
                    String busIdCome = o.get("comeCarId").toString();
                    String busId = o.get("carId").toString();
                    String etaTime = null;
                    try {
                        etaTime = o.get("eta").toString();
                    } catch (Exception e) {
                    }

                    String etaText = "";
                    try {
                        // Passes the come car id, come time, current car id and eta as
                        // includeStop, includePlate, excludeStop and defaultPlate. The bus at the
                        // stop is therefore filed in estimatPlateNumMap under method+sid, and the
                        // other buses' etas form the text.
                        etaText = buildEstimateString(method + sid, estimatPlateNumMap, o, busIdCome, comeTime, busId, etaTime, "etas", "carId", "eta", false);
                    } catch (Exception e) {
                    }

                    // no eta: -98 when a come time is known, else -1
                    if (etaTime == null || etaTime.equals("null") || etaTime.isEmpty()) {
                        // Example: no eta with a come time of '14:20' gives -98, while no eta and
                        // no come time leaves -1.
                        if (comeTime != null && !comeTime.isEmpty())
                            min = -98;
                    } else {
                        try {
                            min = Integer.parseInt(etaTime);
                        } catch (Exception tt) {
                        }
                        // Positive minutes become seconds, e.g. 6 gives 360; 0 and negative codes
                        // are kept.
                        if (min > 0) min = min * 60;
                    }

                    if (busId == null) busId = "";

                    // The default id is prefix+sid+'_'+direction, e.g. 'tch', '66' and 0 give
                    // 'tch66_0'.
                    String urlTemp = method + sid + "_" + goBack;

                    // If that is not a known stop and a name is present, the stop is looked up by
                    // name, then by the 'tch66'-style prefix, and otherwise the built id is kept.
                    if (!containsStopId(stopIds, urlTemp) && !stopName.isEmpty()) {
                        urlTemp = findStopId(stopIds, goBack + "", stopName);
                        if (urlTemp == null) {
                            //尝试用sid模糊找
                            urlTemp = findStopIdByPrefix(stopIds, goBack + "", method + sid);
                            if (urlTemp == null) urlTemp = method + sid + "_" + goBack;
                        }
                    }

                    estimatTimeMap.put(urlTemp, etaText);

                    // The plate filed under method+sid moves to the final stop id, so the stored
                    // plate map uses the same keys as the estimates.
                    String plateNum = (String) estimatPlateNumMap.get(method + sid);
                    if (plateNum != null) {
                        estimatPlateNumMap.put(urlTemp, plateNum);
                        estimatPlateNumMap.remove(method + sid);
                    }
                    EstimateRecord theRec;
                    // seq is the node's 1-based position in the response and gives the record its
                    // order.
                    estimateRecordArrayList.add(theRec = new EstimateRecord(urlTemp, min, comeTime, busId, "", seq));
                    theRec.estimateText = etaText;
                    seq++;
                }

                // Location mode returns after the first route.
                if (arrayList != null) return true;
                if (!good)
                    saveStopEstimates(methods[i], estimateRecordArrayList, false, false, true);

                // The text map is keyed by route id; fillNextBusTimes reads it back within 45 s.
                cacheSession(methods[i], estimatTimeMap);
                EstimateTimeInfo.clearEstimatePlateNum(methods[i]);
                EstimateTimeInfo.setEstimatePlateNum(methods[i], estimatPlateNumMap);
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            // Routes are marked done only in storage mode with a map and lock in place.
            if (!good && this.lock != null && this.resultMap != null) markDone(methods[i]);
        }

        return ok;
    }

    /**
     * Reads the QUERY_ESTIMATE_TIMES graphql query of the 'tao6' entry for '@'-separated tao route
     * ids. With returnCarIDs given it only fills a sid-to-node-id map for the first route and
     * returns. With arrayList given it collects positions from the buses edges. Otherwise it
     * builds one EstimateRecord per estimateTimes node and stores them as loadEstimateStops does.
     */
    public boolean loadEstimateTimes(String carEncoder, String carBase, HashMap resultMap, Object lock, boolean checked, boolean good, ArrayList arrayList, HashMap returnCarIDs) {
        boolean ok = true;
        // In id-map mode, location mode or with good set, the caller's map and lock are not taken
        // over.
        if (good || arrayList != null || returnCarIDs != null) {
        } else {
            this.resultMap = resultMap;
            this.lock = lock;
        }
        String[] methods = carEncoder.split("@");
        for (int i = 0; i < methods.length; i++) {
            try {
                String method = methods[i].substring(0, 3);
                String carID = methods[i].substring(3);
                ArrayList stopIds = ReadStopInfo.getStopInfoByRouteId(methods[i]);
                String urlPage = "";
                urlPage = buildHttpUrl(this.lookupString("tao", "6") + "yy*ebusyy*graphql");
                String postData = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\","
                        +"\"routeId\":"+carID+"},"
                        +"\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {"
                        +"  route(xno: $routeId, lang: $lang) {"
                        +"    id"
                        +"    buses {"
                        +"      ...busesInEstimateTimeFragment"
                        +"          }"
                        +"    estimateTimes {"
                        +"      ...estimateTimesFragment"
                        +"          }  "
                        +"    }"
                        +"}"
                        +"fragment busesInEstimateTimeFragment on RouteBusConnection {"
                        +"  edges {"
                        +"    goBack node {"
                        +"      id"
                        +"      azimuth lat lon type"
                        +"          }  "
                        +"    }"
                        +"  } "
                        +"fragment estimateTimesFragment on EstimateTimeConnection {"
                        +"  edges {"
                        +"    node {"
                        +"      id  goBack   comeTime  comeBusId sid isSuspended"
                        +"      isConstruction"
                        +"      isEvent"
                        +"      isOperationDay"
                        +"      etas {"
                        +"        busId"
                        +"        etaTime"
                        +"        isLast      "
                        +"        }      "
                        +"    }  "
                        +"    }"
                        +"  }"
                        +"\"}"
                ;

                String urlStop = urlPage;
                String jsonBus = postData;

                int timeOut = this.readIntField1("tao", "6");
                int timeReadTimeOut = this.readIntField2("tao", "6");
                // Four attempts by default when checked is true; otherwise field 4 and field 3
                // apply as in loadEstimateStops.
                int retryCount = 4;

                if (!checked) {
                    int fastTimeOut = this.readIntField4("tao", "6");
                    if (fastTimeOut != 0) {
                        timeOut = fastTimeOut;
                    }
                    retryCount = this.readIntField("tao", "6");
                }

                String data_stop = this.downloadContent(urlStop, "POST", timeOut, timeReadTimeOut, retryCount, jsonBus, true, "application/json");
                boolean success = true;
                if (data_stop == null) {
                    success = false;
                    if (this.debug) System.err.println("download fail: " + urlStop);
                }
                if (!success) {
                    return false;
                }
                JSONObject jObject = new JSONObject(data_stop);
                if (this.debug) System.out.println(jObject);

                String identifying = "estimateTimes";

                if (arrayList != null) identifying = "buses";

                JSONArray properties_array = null;
                try {
                    JSONObject jResults = jObject.getJSONObject("data");
                    JSONObject oRoute = jResults.getJSONObject("route");
                    JSONObject oStops = oRoute.getJSONObject(identifying);
                    properties_array = oStops.getJSONArray("edges");
                } catch (Exception rre) {
                }
                if (properties_array == null) {
                    return false;
                }

                // Used by queryFares: each node's sid maps to its id, and nodes without them are
                // skipped.
                if (returnCarIDs != null) {
                    for (int j = 0; j < properties_array.length(); j++) {
                        try {
                            JSONObject oStopTemp = properties_array.getJSONObject(j);
                            JSONObject o = oStopTemp.getJSONObject("node");
                            try {
                                o.getInt("goBack");
                            } catch (Exception ex) {
                            }
                            try {
                                returnCarIDs.put(o.get("sid").toString(), o.get("id").toString());
                            } catch (Exception qq) {
                            }
                        } catch (Exception e) {
                        }
                    }
                    return true;
                }

                if (!good && arrayList == null)
                    EstimateTimeInfo.clear(methods[i]);

                ArrayList estimateRecordArrayList = new ArrayList();
                HashMap estimatPlateNumMap = new HashMap();
                HashMap<String, String> estimatTimeMap = new HashMap<String, String>();
                HashSet<String> foundStopIds = new HashSet<String>();
                int seq = 1;

                String comeTime = "";

                for (int j = 0; j <properties_array.length(); j++) {
                    JSONObject oStopTemp = properties_array.getJSONObject(j);

                    JSONObject o = oStopTemp.getJSONObject("node");

                    if (arrayList != null) {
                        try {
                            String busID = o.getString("id");
                            double y = o.getDouble("lat");
                            double x = o.getDouble("lon");
                            int stopStatutsIdx = Integer.parseInt(oStopTemp.get("goBack").toString()) - 1;
                            String azimuth = o.get("azimuth").toString();
                            arrayList.add(new BusLocationInfo(busID, y, x, stopStatutsIdx, "0", azimuth));
                        } catch (Exception eq) {
                        }
                        continue;
                    }

                    int goBack = 0;
                    try {
                        String path = o.getInt("goBack") + "";
                        goBack = Integer.parseInt(path) - 1;
                    } catch (Exception e) {
                    }
                    String sid = "";
                    try {
                        sid = o.get("sid").toString();
                    } catch (Exception e) {
                    }

                    comeTime = o.getString("comeTime");

                    int min = -1;

                    String etaTime = null;
                    String busId = "";
                    String busIdCome = "";
                    // -3: suspended, -4: not an operation day
                    try {
                        // A suspended stop is -3 only while countSuspended is set, and a
                        // non-operation day gives -4. Both survive only when the node has no eta
                        // and no come time, because the branches below overwrite min.
                        if (o.getBoolean("isSuspended") && countSuspended) min = -3;
                        if (min == -1) {
                            try {
                                if (!o.getBoolean("isOperationDay")) {
                                    min = -4;
                                }
                            } catch (Exception e) {
                            }
                        }
                        try {
                            busIdCome = o.get("comeCarId").toString();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    try {
                        JSONArray etas = o.getJSONArray("etas");
                        if (etas.length() > 0) {
                            // Only the first eta entry supplies the bus id and eta.
                            JSONObject eta = etas.getJSONObject(0);
                            busId = eta.getString("busId");
                            try {
                                etaTime = eta.get("etaTime").toString();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    String urlT = method + sid;
                    String etaText = "";
                    try {
                        // Same include/exclude slots as in loadEstimateStops, with the field names
                        // busId and etaTime.
                        etaText = buildEstimateString(urlT, estimatPlateNumMap, o, busIdCome, comeTime, busId, etaTime, "etas", "busId", "etaTime", false);
                    } catch (Exception e) {
                    }

                    if (etaTime == null || etaTime.equals("null") || etaTime.isEmpty()) {
                        if (comeTime != null && !comeTime.isEmpty())
                            min = -98;
                    } else {

                        try {
                            min = Integer.parseInt(etaTime);
                        } catch (Exception tt) {
                        }
                        if (min > 0) min = min * 60;
                    }

                    if (busId == null) busId = "";

                    // No name or prefix fallback here: the built id is always used.
                    String urlTemp = method + sid + "_" + goBack;
                    containsStopId(stopIds, urlTemp);

                    estimatTimeMap.put(urlTemp, etaText);

                    String plateNum = (String) estimatPlateNumMap.get(method + sid);
                    if (plateNum != null) {
                        estimatPlateNumMap.put(urlTemp, plateNum);
                        estimatPlateNumMap.remove(method + sid);
                    }
                    EstimateRecord theRec;
                    estimateRecordArrayList.add(theRec = new EstimateRecord(urlTemp, min, comeTime, busId, "", seq));
                    theRec.estimateText = etaText;
                    seq++;
                }

                if (arrayList != null) return true;
                if (!good)
                    saveStopEstimates(methods[i], estimateRecordArrayList, false, false, true);

                cacheSession(methods[i], estimatTimeMap);
                EstimateTimeInfo.clearEstimatePlateNum(methods[i]);
                EstimateTimeInfo.setEstimatePlateNum(methods[i], estimatPlateNumMap);
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            if (!good && this.lock != null && this.resultMap != null) markDone(methods[i]);
        }

        return ok;
    }

    /**
     * Scrapes the page at a fixed address and stores, under the single key carEncoder, one record
     * per train row of each table. Table i gives ids method + code + '_' + i, where code is the
     * bracketed part of the first cell; the second cell gives the minutes and the third the stop
     * name. The method always returns true and marks carEncoder done, and failures only print a
     * stack trace.
     */
    public boolean loadMetroTimes(String carEncoder, HashMap resultMap, Object lock, boolean fastSpeed){
        this.resultMap = resultMap;
        this.lock = lock;

        // fastSpeed selects one attempt, otherwise two; both timeouts are 3000 ms.
        int connectCount = fastSpeed?1:2;
        try {
            HashMap<String, String> pos = new HashMap<String, String>();
            String method = carEncoder.substring(0, 3);

            Pattern routeNamePattern = Pattern.compile("(.*?)\\((.*?)\\)");
            Pattern minutesPattern = Pattern.compile("<div.*?>((.*?) 分鐘|(.*?))<\\/div>");
            Pattern stopNamePattern = Pattern.compile("<div.*?>(.*?)<\\/div>");

            // Built with buildHttpUrl from a fixed path rather than from routeTable.
            String url = buildHttpUrl("trainsmonitorxx*ntmetroxx*comxx*tw/");

            String dataPost = "";
            String dataGet = downloadPage(url, dataPost,"GET",3000,3000,connectCount);
            int i = 0;
            int ind1=0, ind2;
            boolean clear = false;
            while(true){
                // Each table with the class 'table table-striped' is handled in turn; ind1 then
                // moves past this table so the next search finds the following one.
                ind1 = dataGet.indexOf("<table class=\"table table-striped\"",ind1);
                if(ind1<0)break;
                ind2 = dataGet.indexOf("</table>",ind1);
                if(ind2<0)break;
                String table = dataGet.substring(ind1,ind2).replace("\r\n","").replace("\n","");

                Pattern tableRow = Pattern.compile("<tr.*?>(.*?)<\\/tr>");
                Matcher matcher_row = tableRow.matcher(table);
                ArrayList estimateRecordArrayList = new ArrayList();
                int arrivalOrder = 1;
                while (matcher_row.find()) {
                    String row = matcher_row.group(1);

                    Pattern tableCol = Pattern.compile("<td.*?>(.*?)<\\/td>");
                    Matcher matcher_col = tableCol.matcher(row);

                    int j = 0;
                    String carID = "";
                    int minutes = -1;
                    String stopName = "";
                    while(matcher_col.find()){
                        String col = matcher_col.group(1);

                        if(j==0){
                            Matcher m = routeNamePattern.matcher(col);
                            if(m.find() ){
                                // Example: first cell 'Line(A1)', method 'xyz' and table 0 give
                                // the id 'xyzA1_0'.
                                carID = method + m.group(2)+"_"+i;
                            }
                        }
                        else if(j==1){
                            Matcher m = minutesPattern.matcher(col);
                            if(m.find() ){
                                String text = m.group(2);
                                if(text==null || text.isEmpty())text = m.group(3);

                                // '即將進站' counts as 29 s, and a number is minutes, e.g. '3' gives
                                // 180; anything else keeps -1.
                                if(text.equals("即將進站")){
                                    minutes = 29;
                                }
                                else {
                                    try{
                                        minutes = Integer.parseInt(text)*60;
                                    }catch(Exception e){}
                                }
                            }
                        }
                        else if(j==2){
                            Matcher m = stopNamePattern.matcher(col);
                            if(m.find() ){
                                // Spaces are removed from the stop name.
                                stopName = m.group(1).replace(" ","");
                            }
                        }

                        j++;

                    }

                    // Clearing happens at the first row found, header rows included, so a page
                    // with any table row replaces the old estimates.
                    if(!clear) {
                        EstimateTimeInfo.clear(carEncoder);
                        clear = true;
                    }

                    // Rows without a bracketed code, such as header rows, are not stored.
                    if(!carID.isEmpty()){
                        estimateRecordArrayList.add(new EstimateRecord(carID, minutes, "", stopName, "", arrivalOrder));
                        // pos maps the train id to its stop name and is stored as the plate map.
                        if(stopName!=null&&!stopName.isEmpty()) pos.put(carID, stopName);
                        arrivalOrder++;
                    }
                }
                if(estimateRecordArrayList.size()>0) {
                    // Saved per table with de-duplication by plate key and by stop id.
                    saveStopEstimates(carEncoder, estimateRecordArrayList, true, true, false);
                }

                ind1=ind2+1;
                i++;
            }

            EstimateTimeInfo.clearEstimatePlateNum(carEncoder);
            EstimateTimeInfo.setEstimatePlateNum(carEncoder, pos);
        }catch(Exception e) {
            e.printStackTrace();
        }
        markDone(carEncoder);
        return true;
    }

	/**
	 * Reads the RealRoute data of the 'tch3' entry for '@'-separated route ids, one request per
	 * direction. Each body has two parts split at '_@': stop estimates and bus locations. With
	 * busLocationList given the bus entries are collected and the method returns after the first
	 * route. Otherwise estimates are stored, each stop carrying the name of the nearest location
	 * entry found by matchStopsByLocation. A failed download or malformed body returns false at
	 * once.
	 */
	@SuppressWarnings("unchecked")
	public boolean updateRouteEstimates(String ids, String urlPrefix, HashMap resultMap, Object lock, boolean isBackground, ArrayList busLocationList) {
		boolean isSuccess = true;
		if (busLocationList == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		String[] split = ids.split("@");
		for (String rid : split) {
			try {
				String osiPrefix = rid.substring(0, 3);
				String real_rid = rid.substring(3);

				String host = this.lookupString("tch", "3");
				String tchurl = buildHttpUrl(host + "yy*ibusyy*RealRoutezz*aspxzz*RealRoute.ashx?Type=GetFreshData&Lang=Cht&BusType=0");
				// Field 1 is the connect timeout and field 2 the read timeout. In foreground mode
				// (isBackground false) a non-zero field 4 replaces the connect timeout and field 3
				// sets the attempt count; otherwise there is one attempt.
				int timeout = readIntField1("tch", "3");
				int retries = readIntField2("tch", "3");
				int mode = 1;
				if (!isBackground) {
					int foregroundTimeout = readIntField4("tch", "3");
					if (foregroundTimeout != 0) {
						timeout = foregroundTimeout;
					}
					mode = readIntField("tch", "3");
				}

				ArrayList stopInfoArr = ReadStopInfo.getStopInfoByRouteId(rid);
				int key = 99999;
				// ego counts the direction-0 stops and is the offset for direction-1 fallback
				// numbering below.
				int ego = 0;
				ArrayList backDirs = new ArrayList();
				Iterator iter = stopInfoArr.iterator();
				while (iter.hasNext()) {
					StopInfo stopInfo = (StopInfo) iter.next();
					if (stopInfo.sequenceNo < key) {
						if (stopInfo.goBack.equals("1")) {
							key = stopInfo.sequenceNo;
						}
					}

					if (stopInfo.goBack.equals("0")) {
						if (!backDirs.contains("0")) {
							backDirs.add("0");
						}
					}

					if (stopInfo.goBack.equals("1")) {
						if (!backDirs.contains("1")) {
							backDirs.add("1");
						}
					}

					if (stopInfo.goBack.equals("0")) {
						ego++;
					}

					stopInfo.goBack.equals("1");

				}
				ArrayList sources = new ArrayList();
				Iterator iter2 = backDirs.iterator();
				while (iter2.hasNext()) {
					String dir = (String) iter2.next();

					String d = ApiHostSelector.getRequestPrefix() + real_rid;
					// Example: prefix P, route 12 and direction 0 give the Data value 'P12_,1_,2'
					// before URL encoding.
					d += "_," + (Integer.parseInt(dir) + 1) + "_,2";
					String url = tchurl + "&Data=" + URLEncoder.encode(d);

					String halfURL = urlPrefix + dir;

					String tableHTML = this.downloadPage(url, halfURL, "GET", timeout, retries, mode);
					if (tableHTML == null) {
						if (debug) {
							System.err.println("download fail: " + url);
						}
						return false;
					}

					sources.add(tableHTML);

				}

				boolean clearDatabase = false;
				HashSet savedID = new HashSet();

				HashMap cachedTimeMap = new HashMap();

				int index = 0;
				Iterator iter3 = backDirs.iterator();
				while (iter3.hasNext()) {
					String plusone = (String) iter3.next();

					if (debug) {
						System.out.println((String) sources.get(index));
					}

					String tableHTML = (String) sources.get(index);
					// Exactly one '_@' must be present; anything else returns false.
					String[] estSLat = tableHTML.split("_@");
					if (estSLat.length != 2) {
						return false;
					}

					// Estimate items are separated by '_|' and their fields by '_,': field 0 is
					// minutes or 'null', field 1 a time text and field 2 the source stop id.
					String[] arsi = estSLat[0].split("_\\|");
					if (arsi == null) {
						return false;
					}

					index++;

					int number, plusSequenceNo;
					HashMap friendlyIdMap;
					if (busLocationList != null) {
						String[] locationStrings = estSLat[1].split("_\\|");
						for (int i = 0; i < locationStrings.length; i++) {
							String[] singleLocation = locationStrings[i].split("_,");
							if (singleLocation != null) {
								if (singleLocation.length == 5) {
									String destinCode = singleLocation[0];
									// Location items need five fields: field 0 is the bus id,
									// fields 3 and 2 are passed as the two coordinates in that
									// order, and fields 4 and 1 fill the last two constructor
									// arguments.
									double lat = Double.parseDouble(singleLocation[3]);
									double lng = Double.parseDouble(singleLocation[2]);
									String monitorCode = singleLocation[1];
									BusLocationInfo busLocationInfo = new BusLocationInfo(destinCode, lat, lng, Integer.parseInt(plusone), singleLocation[4], monitorCode);
									busLocationList.add(busLocationInfo);
								}
							}
						}

						continue;
					} else {
						// Maps each stop of this direction to the name of the location entry
						// nearest to it.
						friendlyIdMap = matchStopsByLocation(stopInfoArr, estSLat[1].split("_\\|"), plusone);
					}

					// The route is cleared once, at the first direction that reaches estimate
					// storage.
					if (clearDatabase == false) {
						EstimateTimeInfo.clear(rid);
						clearDatabase = true;
					}

					plusSequenceNo = 1;
					for (int i = 0; i < arsi.length; i++) {
						String t = arsi[i];
						String[] f = t.split("_,");
						String orgStopId = f[2];

						String savedBusId = osiPrefix + orgStopId + "_" + plusone;

						boolean match = false;
						try {
							// An id missing from the stop table falls back to position numbering:
							// the item's 1-based position, plus the direction-0 stop count for
							// direction 1. Example: with 20 outbound stops the third return item
							// looks up sequence 23.
							if (!containsStopId(stopInfoArr, savedBusId)) {
								if (plusone.equals("1")) {
									number = plusSequenceNo + ego;
								} else {
									number = plusSequenceNo;
								}

								String nh = findStopIdBySequence(stopInfoArr, plusone, number);
								if (nh != null) {
									savedBusId = nh;
									match = true;
								}
							}
						} catch (Exception e) {
						}

						String f0 = f[0];
						String f1 = "";
						int time = -1;
						// Field 0 'null' means no minutes: a time text containing ':' gives -98
						// and anything else -1. Numeric minutes become seconds, e.g. 4 gives 240.
						if (f0.equals("null")) {
							f1 = f[1];
							if (!f1.equals("null") && !f1.isEmpty()) {
								if (f1.contains(":")) {
									time = -98;

								}
							}
						} else {
							try {
								time = Integer.parseInt(f0);
							} catch (Exception e) {
							}
						}

						if (time >= 0) {
							time = time * 60;
						}

						String friendlyId = (String) friendlyIdMap.get(savedBusId);
						if (friendlyId == null) {
							friendlyId = "";
						}

						// Stops found by id are inserted at once. Stops found only by position are
						// held back and inserted after all directions, unless the same id was
						// already inserted directly.
						if (match == false) {
							EstimateTimeInfo.insertSingaporeEstimateTime(rid, savedBusId, friendlyId, f1, f1, time, "");
							savedID.add(savedBusId);
						} else {
							// Empty fields are stored as "$"
							if (friendlyId.isEmpty()) {
								friendlyId = "$";
							}

							if (f1.isEmpty()) {
								f1 = "$";
							}

							// The held record is one '@'-joined string with '$' for empty fields,
							// e.g. 'tch12@tch5_1@$@$@-1', split back further down.
							String cachedTime = rid + "@" + savedBusId + "@" + friendlyId + "@" + f1 + "@" + time;
							cachedTimeMap.put(savedBusId, cachedTime);
						}

						plusSequenceNo++;

					}
				}

				if (busLocationList != null) {
					return true;
				}

				// Stops matched by sequence number are inserted last, unless already saved by id
				try {
					Iterator iter4 = cachedTimeMap.keySet().iterator();
					while (iter4.hasNext()) {
						String key2 = (String) iter4.next();
						if (savedID.contains(key2)) {
							continue;
						}
						String args[] = ((String) cachedTimeMap.get(key2)).split("@");
						for (int i = 0; i < args.length; i++) {
							if (args[i].equals("$")) {
								args[i] = "";
							}
						}

						// args[3] fills both time-text arguments, as in the direct insert.
						int time = Integer.parseInt(args[4]);
						EstimateTimeInfo.insertSingaporeEstimateTime(args[0], args[1], args[2], args[3], args[3], time, "");
					}
				} catch (Exception e) {
				}

			} catch (Exception e) {
				isSuccess = false;
			}
			markDone(rid);
		}
		return isSuccess;
	}

	/**
	 * Reads the getRData pages of the 'int3' entry for '@'-separated route ids of any city prefix,
	 * one per allowed direction, caching bodies for cached prefixes in cacheTimes/cacheData. With
	 * locationOut given it collects the 'cars' positions and returns after the first route.
	 * Otherwise consecutive entries for the same stop are merged, status texts become seconds and
	 * stops are matched by id or name. The records go through saveStopEstimates, and the plate map
	 * and any alert text are stored for the route.
	 */
	public boolean loadArrivalsForRoutes(String queryString, String refererPrefix, HashMap resultMap, Object lock, boolean allowBrowser, ArrayList locationOut, HashSet allowedDirections) {
		if (locationOut == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
		// allowBrowser selects three attempts, otherwise four.
		int maxAttempts = allowBrowser ? 3 : 4;
		String[] routeKeys = queryString.split("@");
		boolean success = true;

		for (String routeKey : routeKeys) {
			try {
				HashMap carNosByKey = new HashMap();
				ArrayList downloadedPages = new ArrayList();
				String cityCode = routeKey.substring(0, 3);
				String routeId = routeKey.substring(3);
				String variant = "0";
				if (CityCodes.indexOf(cityCode) != -1) {
					variant = routeId.substring(4);
					routeId = routeId.substring(0, 4);
				}
				// The data source is always the "int" provider, whatever the route's city
				String dataUrl = lookupString("int", "3");
				dataUrl = buildHttpUrl(dataUrl + "yy*eBUSPageyy*Queryyy*wsyy*getRData.ashx?type=4&key=" + routeId + variant);
				int maxRetry = readIntField1("int", "3");
				int timeoutMillis = readIntField2("int", "3");
				String httpMethod = lookupRouteValue("int", "3", 5);
				if (httpMethod == null) {
					httpMethod = "GET";
				}
				ArrayList stopRows = ReadStopInfo.getStopInfoByRouteId(routeKey);
				ArrayList allowedDirs = new ArrayList();
				boolean allowOutbound = allowedDirections == null || (allowedDirections.size() == 0 || allowedDirections.contains("0"));
				boolean allowInbound = allowedDirections == null || (allowedDirections.size() == 0 || allowedDirections.contains("1"));
				int secondSequenceOffset = 99999;
				Iterator stopIterator = stopRows.iterator();
				while (stopIterator.hasNext()) {
					StopInfo stopRow = (StopInfo) stopIterator.next();
					if (stopRow.sequenceNo < secondSequenceOffset && stopRow.goBack.equals("1")) {
						secondSequenceOffset = stopRow.sequenceNo;
					}
					if (stopRow.goBack.equals("0") && !allowedDirs.contains("0") && allowOutbound) {
						allowedDirs.add("0");
					}
					if (stopRow.goBack.equals("1") && !allowedDirs.contains("1") && allowInbound) {
						allowedDirs.add("1");
					}
					stopRow.goBack.equals("0");
					stopRow.goBack.equals("1");
				}

				Iterator directionIterator = allowedDirs.iterator();
				while (directionIterator.hasNext()) {
					String direction = (String) directionIterator.next();
					String encodedPage = null;
					String pageUrl = dataUrl + (Integer.parseInt(direction) + 1);
					String cacheKey = routeKey + "_" + direction;
					Date cooldownUntil = null;
					boolean shouldUseCache = false;
					synchronized (cacheLock) {
						cooldownUntil = (Date) cacheTimes.get(cacheKey);
					}
					if (cachedCityPrefixes.contains(cityCode) && cooldownUntil != null && new Date().getTime() - cooldownUntil.getTime() < cacheTime) {
						synchronized (cacheLock) {
							encodedPage = (String) cacheData.get(cacheKey);
							shouldUseCache = encodedPage != null;
						}
						if (debug) {
							System.out.println("UseCache: " + cooldownUntil);
						}
					}
					if (!shouldUseCache) {
						String urlWithTimestamp = pageUrl + "&ts_=" + new Date().getTime();
						encodedPage = downloadPage(urlWithTimestamp, refererPrefix + direction, httpMethod, maxRetry, timeoutMillis, maxAttempts);
						if (encodedPage == null) {
							if (debug) {
								System.err.println("download fail: " + urlWithTimestamp);
							}
							return false;
						}
						if (cachedCityPrefixes.contains(cityCode)) {
							synchronized (cacheLock) {
								cacheData.put(cacheKey, encodedPage);
								cacheTimes.put(cacheKey, new Date());
							}
						}
					}
					downloadedPages.add(encodedPage);
				}

				boolean estimatesCleared = false;
				int pageIndex = 0;
				Iterator outerDirectionIterator = allowedDirs.iterator();
				while (outerDirectionIterator.hasNext()) {
					String direction = (String) outerDirectionIterator.next();
					int sequenceOffset = pageIndex++;
					String pageResult = (String) downloadedPages.get(sequenceOffset);
					JSONObject jsonObject = new JSONObject(pageResult);
					JSONArray stations = jsonObject.getJSONArray("data");
					if (debug) {
						System.out.println(stations);
					}
					if (locationOut != null) {
						JSONArray busLocationArray = jsonObject.getJSONArray("cars");
						for (int busIndex = 0; busIndex < busLocationArray.length(); busIndex++) {
							try {
								JSONObject busLocation = busLocationArray.getJSONObject(busIndex);
								String carNo = busLocation.getString("car");
								String direction2 = busLocation.getString("dir");
								try {
									direction2 = String.valueOf((Integer.parseInt(direction2) - 1) * 45);
								} catch (Exception e) {
									//Ignore.
								}
								String latString = busLocation.getString("lat");
								String lonString = busLocation.getString("lon");
								double lat = Double.parseDouble(latString);
								double lon = Double.parseDouble(lonString);
								BusLocationInfo busLocationInfo = new BusLocationInfo(carNo, lat, lon, Integer.parseInt(direction), "0", direction2);
								locationOut.add(busLocationInfo);
							} catch (Exception ex) {
								//Ignore.
							}
						}
						continue;
					}

					StringBuilder sbEvent = new StringBuilder();
					ArrayList estimateTimeInfoList = new ArrayList();
					HashMap estimateStopKeys = new HashMap();
					HashSet dupCheckArr = new HashSet();
					ArrayList mergedData = new ArrayList();
					JSONObject lastObject = null;
					String lastSid = null;
					int estOffset = 0;
					int prevIdx = -1;
					// Entries with the same index and stop id are merged into one, extra buses going to "nextbus"
					for (int stationIndex = 0; stationIndex < stations.length(); stationIndex++) {
						JSONObject st = stations.getJSONObject(stationIndex);
						int idx = st.getInt("idx");
						String sid = st.getString("sid");
						if (prevIdx != -1 && idx == prevIdx && sid.equals(lastSid)) {
							JSONObject objTemp = new JSONObject();
							objTemp.put("car", st.getString("car"));
							objTemp.put("ptime", st.getString("ptime"));
							JSONArray lastnb = null;
							try {
								lastnb = lastObject.getJSONArray("nextbus");
							} catch (Exception e) {
								//Ignore.
							}
							if (lastnb == null) {
								JSONArray newNb = new JSONArray();
								newNb.put(objTemp);
								lastObject.put("nextbus", newNb);
							} else {
								lastnb.put(objTemp);
							}
						} else {
							mergedData.add(st);
							lastObject = st;
							lastSid = sid;
						}
						prevIdx = idx;
					}

					for (int idxNew = 0; idxNew < mergedData.size(); idxNew++) {
						JSONObject st = (JSONObject) mergedData.get(idxNew);
						int idx = st.getInt("idx");
						String pTime = st.getString("ptime");
						String plateNo = st.getString("car");
						String alert = "";
						try {
							alert = st.getString("alert");
						} catch (Exception e) {
							//Ignore.
						}
						if (!alert.isEmpty()) {
							sbEvent.append(alert + " ");
						}
						String stopKey = null;
						try {
							stopKey = cityCode + st.getString("sid") + "_" + direction;
						} catch (Exception e) {
							//Ignore.
						}
						int estTime = -98;
						boolean gotEst = false;
						if (pTime.contains("末班")) {
							pTime = "";
							estTime = -3;
						} else if (pTime.contains("未發車")) {
							pTime = "";
							estTime = -1;

						} else if (pTime.equals("即將進站")) {
							pTime = "";
							estTime = 35 + estOffset;
							estOffset += 5;
							gotEst = true;
						} else if (pTime.equals("進站中")) {
							pTime = "";
							estTime = 15;
						} else if (pTime.contains(":")) {
							pTime = pTime.replace("發車", "");
							estTime = -98;
						} else {
							Matcher matcher = Pattern.compile("^((\\d+)時)?((\\d+)分)?$").matcher(pTime);
							if (matcher.find()) {
								try {
									String s1 = matcher.group(2);
									String s2 = matcher.group(4);
									int i1 = s1 != null ? Integer.parseInt(s1) : 0;
									int i2 = s2 != null ? Integer.parseInt(s2) : 0;
									estTime = i1 * 3600 + i2 * 60;
								} catch (Exception ex) {
									estTime = -1;
								}
								pTime = "";
							} else {
								estTime = -98;
							}
						}
						if (!gotEst) {
							estOffset = 0;
						}
						if (direction.equals("1")) {
							idx = idx + (secondSequenceOffset - 1);
						}
						if (!containsStopId(stopRows, stopKey)) {
							String stopNameZh = st.getString("na");
							String stopNameEn = st.getString("ena");
							stopKey = findStopIdByName(stopRows, direction + "", stopNameZh, stopNameEn);
						}
						StringBuilder cars = new StringBuilder();
						StringBuilder hlist = new StringBuilder();
						if (stopKey != null) {
							Integer preCount = (Integer) estimateStopKeys.get(stopKey);
							if (preCount != null) {
								estimateStopKeys.put(stopKey, preCount + 1);
								stopKey = stopKey + "_" + (preCount + 1);
							} else {
								estimateStopKeys.put(stopKey, 0);
							}
							if (plateNo != null && !plateNo.isEmpty() && !dupCheckArr.contains(plateNo)) {
								cars.append(plateNo);
							}
							try {
								JSONArray carsNode = st.getJSONArray("nextbus");
								for (int i = 0; i < carsNode.length(); i++) {
									String car = carsNode.getJSONObject(i).getString("car");
									if (!dupCheckArr.contains(car)) {
										cars.append("\n" + car);
										dupCheckArr.add(car);
									}
									String hval = carsNode.getJSONObject(i).getString("ptime");
									if (!hlist.toString().isEmpty()) {
										hlist.append("@@");
									}
									try {
										hval = hval.replace("分", "").replace("發車", "");
									} catch (Exception e) {
										//Ignore.
									}
									hlist.append(car + "@" + hval);
								}
							} catch (Exception e) {
								//Ignore.
							}
							String carsStr = cars.toString();
							EstimateRecord estime = new EstimateRecord(stopKey, estTime, pTime, carsStr, "", idx);
							estimateTimeInfoList.add(estime);
							estime.nextBusTimes = hlist.toString();
							if (plateNo != null && !plateNo.isEmpty()) {
								carNosByKey.put(stopKey, plateNo);
								dupCheckArr.add(plateNo);
							}
						}
					}
					if (!estimatesCleared && estimateTimeInfoList.size() > 0) {
						EstimateTimeInfo.clear(routeKey);
						estimatesCleared = true;
					}
					if (estimateTimeInfoList.size() == 0) {
						success = false;
					}

					saveStopEstimates(routeKey, estimateTimeInfoList, true, true, false);
					if (!sbEvent.toString().isEmpty()) {
						EstimateTimeInfo.setRouteEvent(routeKey, sbEvent.toString());
					}
				}

				if (locationOut != null) {
					return true;
				}
				EstimateTimeInfo.clearEstimatePlateNum(routeKey);
				EstimateTimeInfo.setEstimatePlateNum(routeKey, carNosByKey);
			} catch (Exception ex) {
				success = false;
			}
			markDone(routeKey);
		}
		return success;
	}

	// Loads estimated arrival times for every '@'-separated route; when locations is given,
	// collects bus positions into it instead of storing the estimates.
    public boolean loadEstimates(String routeId, String stopId, HashMap query, Object lock, boolean isOnceRoute, boolean isFromAlertTool, ArrayList<BusLocationInfo> locations) {
		if ((isFromAlertTool == false) && (locations == null)) {
			this.resultMap = query;
			this.lock = lock;
		}
		String[] totalRoutes = routeId.split("@");
		boolean hasFailed = false;
		for (int curIndex = 0; curIndex < totalRoutes.length; curIndex++) {
			String cur = totalRoutes[curIndex];
			try {
				String city = cur.substring(0, 3);
				String curRoute = cur.substring(3);
				ArrayList<StopInfo> stopArray = ReadStopInfo.getStopInfoByRouteId(cur);
				String url = "";
				int connectTimeout = 0;
				int readTimeout = 0;
				int retryCountDownload = 1;
				int sequenceNoPointer = 99999;
				ArrayList entriesContainer = new ArrayList();
				for (Iterator iterate = stopArray.iterator(); iterate.hasNext();) {
					StopInfo cursor = (StopInfo) iterate.next();

					if ((cursor.sequenceNo < sequenceNoPointer)&&(cursor.goBack.equals("1"))) {
						sequenceNoPointer = cursor.sequenceNo;
					}

					if (cursor.goBack.equals("0")) {
						if (!entriesContainer.contains("0")) {
							entriesContainer.add("0");
						}
					}
					if (cursor.goBack.equals("1")) {
						if (!entriesContainer.contains("1")) {
							entriesContainer.add("1");
						}
					}
					if (cursor.goBack.equals("0")) {
					}
					if (cursor.goBack.equals("1")) {
					}
				}
				if (city.equals("kin")) {
					url = buildHttpUrl(lookupString("kin", "1") + "yy*apizz*routezz*" + curRoute + "zz*estimate");
					connectTimeout = readIntField1("kin", "1");
					readTimeout = readIntField2("kin", "1");
					if (!isOnceRoute) {
						int tmpConnectTimeout = readIntField4("kin", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = readIntField("kin", "1");
					}
				} else if (city.equals("tao")) {
					url = buildHttpUrl(lookupString("tao", "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + ApiHostSelector.getRouteToken() + "=" +  curRoute);
					long time = new Date().getTime();
					url += "&ts_=" + time;
					connectTimeout = readIntField1("tao", "1");
					readTimeout = readIntField2("tao", "1");
					if (isOnceRoute) {
						retryCountDownload = 1;
					} else {
						int tmpConnectTimeout = readIntField4("tao", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = readIntField("tao", "1");
					}
				} else if (city.equals("ksn")) {
					url = buildHttpUrl(lookupString("ksn", "1") + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + ApiHostSelector.getRouteToken() + "=" +  curRoute);
					long time = new Date().getTime();
					url += "&ts_=" + time;
					connectTimeout = readIntField1("ksn", "1");
					readTimeout = readIntField2("ksn", "1");
					if (isOnceRoute) {
						retryCountDownload = 1;
					} else {
						int tmpConnectTimeout = readIntField4("ksn", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = readIntField("ksn", "1");
					}
				} else if (city.equals("tch")) {
					url = buildHttpUrl(lookupString("tch", "1") + "zz*cmsyy*apiyy*routeyy*" + ApiHostSelector.getRouteToken() + curRoute + "zz*estimate");
					connectTimeout = readIntField1("tch", "1");
					readTimeout = readIntField2("tch", "1");
					if (isOnceRoute) {
						retryCountDownload = 1;
					} else {
						int tmpConnectTimeout = readIntField4("tch", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = readIntField("tch", "1");
					}
				}
				String content = downloadPage(url, stopId, "GET", connectTimeout, readTimeout, retryCountDownload);
				if (content == null) {
					if (debug){
						System.err.println("download fail: " + url);
					}
					return false;
				}
				JSONObject obj = null;
				org.json.JSONArray array = null;
				if ((city.equals("tch"))||(city.equals("kin"))) {
					array = new org.json.JSONArray(content);
				} else {
					obj = new JSONObject(content);
					if(debug) {
						System.out.println(obj);
					}
					try {
						array = obj.getJSONArray(curRoute);
					} catch (Exception excpetion) {}
					if (array == null) {
						return false;
					}
				}
				if ((!isFromAlertTool) && (locations == null)) {
					EstimateTimeInfo.clear(cur);
				}
				ArrayList dbList = new ArrayList();
				HashSet childStopSet = null;
				HashMap plateNumMap = new HashMap();
				HashMap tmpMap = new HashMap();
				childStopSet = new HashSet();
				for (int index = 0; index < array.length(); index++) {
					JSONObject cursor = array.getJSONObject(index);
					String stopName = "";
					try {
						stopName = cursor.getString("StopName");
					} catch (Exception ex) {}
					int goBack = 0;
					try {
						goBack = cursor.getInt("GoBack") - 1;
					} catch (Exception ex) {
						goBack = 0;
					}
					String stopIdStr = "";
					if (city.equals("kin")) {
						try {
							stopIdStr = cursor.get("StopId").toString();
						} catch (Exception ex) {
							ex.printStackTrace();
							stopIdStr = "";
						}
					} else {
						try {
							stopIdStr = cursor.get("SID").toString();
						} catch (Exception ex) {
							ex.printStackTrace();
							stopIdStr = "";
						}
					}
					int comeIn = -1;
					int sequenceNoInt;
					String plateNum;
					String comeTime = "";
					String estimate = "";
					if (locations != null) {
						if ((city.equals("tch"))||(city.equals("kin"))) {
							plateNum = cursor.getString("CarId");
							sequenceNoInt = cursor.getInt("SeqNo");
						} else {
							plateNum = cursor.getString("carId");
							sequenceNoInt = cursor.getInt("seqNo");
						}
					} else {
						String comeCarId = "";
						String value = null;
						if ((city.equals("tch"))||(city.equals("kin"))) {
							comeTime = cursor.getString("ComeTime");
							comeCarId = cursor.getString("ComeCarId");
							plateNum = cursor.getString("CarId");
							try {
								value = cursor.get("Value").toString();
							} catch (Exception exp) {}
							sequenceNoInt = cursor.getInt("SeqNo");
							try {
								estimate = buildEstimateString(city + stopIdStr, plateNumMap, cursor, comeCarId, comeTime, plateNum, value, "ESTs", "CarId", "est", false);
							} catch (Exception e) {}
						} else {
							comeTime = cursor.getString("comeTime");
							comeCarId = cursor.getString("comeCarid");
							plateNum = cursor.getString("carId");
							try {
								value = cursor.get("Value").toString();
							} catch (Exception exp) {}
							sequenceNoInt = cursor.getInt("seqNo");
							try {
								estimate = buildEstimateString(city + stopIdStr, plateNumMap, cursor, comeCarId, comeTime, plateNum, value, "ests", "carid", "est", false);
							} catch (Exception e) {}
						}
						if ((value != null) && (!value.equals("null")) && (!value.isEmpty())) {
							try {
								comeIn = Integer.parseInt(value);
							} catch (Exception e) {
								comeIn = -1;
							}
							if (comeIn > 0) {
								comeIn *= 60;
							}
						} else if ((comeTime != null) && (!comeTime.isEmpty())) {
							comeIn = -98;
						} else {
							comeIn = -1;
						}
					}
					if (plateNum == null) {
						plateNum = "";
					}

					if ((city.equals("kin"))) {
						int lookupSequenceNo = goBack == 1 ? sequenceNoPointer - 1 + sequenceNoInt : sequenceNoInt;
						content = findStopIdBySequence(stopArray, goBack + "", lookupSequenceNo);
					} else if (city.equals("tao")||(city.equals("tch"))) {
						content = city + stopIdStr + "_" + goBack;
					} else {
						content = city + stopIdStr + "_" + goBack + "_" + sequenceNoInt;
					}
					
					if ((!containsStopId(stopArray, content)) && (!stopName.isEmpty())) {
						String sortStopId = findStopId(stopArray, goBack + "", stopName);
						if (sortStopId == null) {
							sortStopId = findStopIdByPrefix(stopArray, goBack + "", city + stopIdStr);
						}
						if (sortStopId == null) {
							sortStopId = content;
						}
						content = sortStopId;
					} 
					if (locations == null) {
						tmpMap.put(content, estimate);
						String sortStopId = plateNumMap.get(city + stopIdStr) != null ? (String) plateNumMap.get(city + stopIdStr) : null;
						if (sortStopId != null) {
							plateNumMap.put(content, sortStopId);
							plateNumMap.remove(city + stopIdStr);
						}
						if (goBack == 1) {
							sequenceNoInt = sequenceNoInt + (sequenceNoPointer - 1);
						}
						EstimateRecord rec = new EstimateRecord(content, comeIn, comeTime, plateNum, "", sequenceNoInt);
						rec.estimate = estimate;
						dbList.add(rec);
					} else {
						try {
							if ((!plateNum.isEmpty()) && (!childStopSet.contains(plateNum))) {
								childStopSet.add(plateNum);
								StopInfo curStop = null;
								curStop = findStopInfoByPrefix(stopArray, goBack + "", content);
								if (curStop != null) {
									double lat = curStop.lat();
									double log = curStop.log();
									locations.add(new BusLocationInfo(plateNum, lat, log, goBack, "0", "0"));
								}
							}
						} catch (Exception ex) {}
					}
				}
				if (locations != null) {
					return true;
				}
				if (!isFromAlertTool) {
					saveStopEstimates(cur, dbList, false, false, true);
				}
				cacheSession(cur, tmpMap);
				EstimateTimeInfo.clearEstimatePlateNum(cur);
				EstimateTimeInfo.setEstimatePlateNum(cur, plateNumMap);
			} catch (Exception rx) {
				rx.printStackTrace();
				hasFailed = true;
			}
			if(!isFromAlertTool) {
				markDone(cur);
			}
		}
		return !hasFailed;
	}

	public HashMap queryFares(String routeId, String fromStop, String toStop, String language) {
		HashMap db = new HashMap();
		try {
			HashMap lstRef = null;
			if (resultCache == null){
				resultCache = new HashMap();
			}
			lstRef = (HashMap)resultCache.get(routeId);
			if(lstRef == null) {
				lstRef = new HashMap();
				loadEstimateTimes(routeId, "", new HashMap(), new Object(), false, false, (ArrayList<BusLocationInfo>)null, lstRef);
				if(lstRef.size() > 0){
					resultCache.put(routeId, lstRef);
				}
			}
			String curRoute = routeId.substring(3);
			String content;
			String queryString = null;
			int connectTimeout = 0;
			int readTimeout = 0;
			int retryCountDownload = 1;
			String url = buildHttpUrl(lookupString("tao", "6") + "yy*ebusyy*graphql");
			String toStopId = "";
			String fromStopId = "";
			String frNum = fromStop.split("_")[0].substring(3);
			String srNum = toStop.split("_")[0].substring(3);
			fromStopId = (String)lstRef.get(frNum);
			toStopId = (String)lstRef.get(srNum);
			if((fromStopId == null)||(toStopId == null)){
				return null;
			}
			queryString = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + (String)curRoute + ",\"fromStopId\":" + (String)fromStopId + ",\"toStopId\":" + (String)toStopId + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, from: $fromStopId, to: $toStopId) { edges { node { id goBack from to full eFull reduced eReduce priority ePriority  }  } }}\"}";
			retryCountDownload = readIntField("tao", "6");
			connectTimeout = readIntField1("tao", "6");
			readTimeout = readIntField2("tao", "6");
			content = downloadContent(url, "POST", connectTimeout, readTimeout, retryCountDownload, queryString, true, "application/json");
			if (content == null) {
				if(debug) {
					System.err.println("download fail: " + url);
				}
				return null;
			}
			
			JSONObject jsonObj = new JSONObject(content);
			jsonObj = jsonObj.getJSONObject("data");
			jsonObj = jsonObj.getJSONObject("fares");
			JSONArray jAyr = jsonObj.getJSONArray("edges");
			JSONObject obj = jAyr.getJSONObject(0);
			jsonObj = obj.getJSONObject("node");
			int cashLevel1 = jsonObj.getInt("full");
			int cardLevel1 = jsonObj.getInt("eFull");
			int cashLevel2 = jsonObj.getInt("reduced");
			int cardLevel2 = jsonObj.getInt("eReduce");
			int cashLevel3 = jsonObj.getInt("priority");
			int cardLevel3 = jsonObj.getInt("ePriority");
			ArrayList sortResult = new ArrayList();
			if(language.toLowerCase().contains("en")){
				sortResult.add("000Cash Full_" + cashLevel1 + "_0_@");
				sortResult.add("000Cash Reduced_" + cashLevel2 + "_0_@");
				sortResult.add("000Cash Senior_" + cashLevel3 + "_0_@");
				sortResult.add("000Card Full_" + cardLevel1 + "_0_@");
				sortResult.add("000Card Reduced_" + cardLevel2 + "_0_@");
				sortResult.add("000Card Senior_" + cardLevel3 + "_0_@");
			} else {
				sortResult.add("000投現全票_" + cashLevel1 + "_0_@");
				sortResult.add("000投現半票_" + cashLevel2 + "_0_@");
				sortResult.add("000投現敬老學生票_" + cashLevel3 + "_0_@");
				sortResult.add("000刷電子票證全票_" + cardLevel1 + "_0_@");
				sortResult.add("000刷電子票證半票_" + cardLevel2 + "_0_@");
				sortResult.add("000刷電子票證敬老學生票_" + cardLevel3 + "_0_@");
			}
			db.put(toStop, sortResult);
		} catch (Exception ex) {}
		
		
		return db;
	}
	
	public void mergeOverrides(String content) {
		try {
			ArrayList resultArray = new ArrayList();
			for (int index = 0; index < routeTable.length; index++) {
				resultArray.add(routeTable[index]);
			}
			String[] routeArr = content.split(",");
			for (int cur = 0; cur < routeArr.length; cur++) {
				String route = routeArr[cur];
				String[] nameArr = route.split("\\#");
				if (nameArr.length != 2) {
					continue;
				}
				String caption = nameArr[0];
				String className = nameArr[1];
				for (int row = 0; row < resultArray.size(); row++) {
					String innerAyr = (String) resultArray.get(row);
					if (innerAyr.startsWith(caption + "#")) {
						resultArray.remove(row);
						break;
					}
				}
				if (!className.equals("empty")) {
					resultArray.add(route);
				}
			}
			routeTable = new String[resultArray.size()];
			for (int fromIndex = 0; fromIndex < routeTable.length; fromIndex++) {
				routeTable[fromIndex] = ((String) resultArray.get(fromIndex));
			}
		} catch (Exception ex) {}
	}

	static Pattern estimateRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutePattern = Pattern.compile("(\\d+)\u5206");

	// returns whether every route was updated; a failed download stops at once
	public boolean updateEstimates(String key, String lang, HashMap map, Object mapLock) {

		// route id -> done marker, guarded by mapLock
		resultMap = map;
		lock = mapLock;

		String[] routeIdList = key.split("@"); // route ids separated by '@'

		boolean success = true;

		for (String routeId : routeIdList) {
			try {
				HashMap mapPlateNum = new HashMap(); // StopId -> plate num

				String cityName = routeId.substring(0, 3);
				String internalRouteId = routeId.substring(3);

				String urlStr = lookupString("tao", "3") + "yy*Taoyuanzz*NewAPIyy*APIzz*CrossRouteByPathId.ashx?id=" + ApiHostSelector.idPrefix() + internalRouteId;

				urlStr = buildHttpUrl(urlStr);

				int connectTimeout = readIntField1("tao", "3");
				int readTimeout = readIntField2("tao", "3");

				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				int minStopId = 99999;

				ArrayList goBackList = new ArrayList();
				HashSet carSet = new HashSet();

				for (StopInfo stopInfo : stopInfoList) {
					// lowest sequence number of the return direction
					if (stopInfo.sequenceNo < minStopId && stopInfo.goBack.equals("1")) {
						minStopId = stopInfo.sequenceNo;
					}

					if (stopInfo.goBack.equals("0") && ! goBackList.contains("0")) {
						goBackList.add("0");
					}

					if (stopInfo.goBack.equals("1") && ! goBackList.contains("1")) {
						goBackList.add("1");
					}

					if (stopInfo.goBack.equals("0")) {
					}
					if (stopInfo.goBack.equals("1")) {
					}
				}

				String result = downloadPage(urlStr, lang, "GET", connectTimeout, readTimeout, 1);
				if (result == null) {
					if (debug)
						System.err.println("download fail: " + urlStr);

					success = false;
					break;
				}

				JSONArray jsonArray = new JSONArray(result);
				if (debug) {
					System.out.println(jsonArray);
				}

				boolean isFirst = true;

				for (int i = 0; i < jsonArray.length(); i ++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					JSONArray stops = jsonObj.getJSONArray("Stop");

					String goBack = null;

					try {
						// GoBack in the JSON is 1 and 2, stop info uses 0 and 1
						goBack = (Integer.parseInt(jsonObj.getString("GoBack")) - 1) + "";
					} catch (Exception e) {
					}

					if (goBack == null) {
						return false;
					}

					if (stops.length() == 0) {
						continue;
					}

					if (isFirst) {
						EstimateTimeInfo.clear(routeId);
						isFirst = false;
					}

					ArrayList estimatesList = new ArrayList();

					int routeTime = 0; // grows while consecutive stops show an arriving bus

					for (int j = 0; j < stops.length(); j ++) {
						JSONObject stop = stops.getJSONObject(j);
						int seq = Integer.parseInt(stop.getString("Seq"));

						String timeStr = stop.getString("Time");
						String currentCar = stop.getString("Car");

						int minuteSeconds = -98; // default value
						boolean isArriving = false;

						Matcher m;
						if (timeStr.contains("末班")) {
							timeStr = "";
							minuteSeconds = -3;
						} else {
							if (timeStr.equals("未發車")) {
								timeStr = "";
								minuteSeconds = -1;
							} else if (timeStr.equals("即將進站")) {
								timeStr = "";
								minuteSeconds = 60;
								routeTime += 5;
								isArriving = true;
							} else if (timeStr.equals("進站中")) {
								timeStr = "";
								int base = routeTime == 0 ? 15 : routeTime + 35;
								routeTime += 5;
								if (base >= 45)
									base = 60;
								minuteSeconds = base;
								isArriving = true;
							} else {
								if (! timeStr.contains(":")) {
									m = Pattern.compile("^(\\d+)$").matcher(timeStr);

									if (m.find()) {
										try {
											String minuteStr = m.group(1);
											int minutes = 0;
											if (minuteStr != null) {
												minutes = Integer.parseInt(minuteStr);
											}
											minuteSeconds = minutes * 60;
										} catch (Exception e) {
											minuteSeconds = -1;
										}
										timeStr = "";
									}
								}
							}
						}

						if (! isArriving) {
							routeTime = 0; // reset once a stop shows no arriving bus
						}

						// shift to the sequence numbers of the stored return direction
						if (goBack.equals("1")) {
							seq = seq + minStopId - 1;
						}

						String stopId = null;

						try {
							stopId = findStopIdByPrefix(stopInfoList, goBack + "", cityName + stop.getString("StopId") + "_");
						} catch (Exception e) {
						}

						if (stopId == null) {
							stopId = findStopIdBySequence(stopInfoList, goBack + "", seq);
						}

						if (stopId == null) {
							continue;
						}

						if (currentCar != null && ! currentCar.isEmpty()) {
							mapPlateNum.put(stopId, currentCar);
						}

						if (carSet.contains(currentCar)) { // duplicate
							currentCar = "";
						} else {
							carSet.add(currentCar);
						}

						estimatesList.add(new EstimateRecord(stopId, minuteSeconds, timeStr, currentCar, "", seq));
					}

					// update estimate time
					saveEstimates(routeId, estimatesList);
				}

				EstimateTimeInfo.clearEstimatePlateNum(routeId);
				EstimateTimeInfo.setEstimatePlateNum(routeId, mapPlateNum);

			} catch (Exception e) {
				success = false;
			}

			markDone(routeId);
		}

		return success;
	}

	public ArrayList extractStopIds(String stopsHtml) {

		ArrayList results = new ArrayList();

		try {
			Pattern p = Pattern.compile("data-stop=\"(.*?)\"");
			Matcher m = p.matcher(stopsHtml);
			while (m.find()) {
				String stopId = m.group(1);
				results.add(stopId);
			}
		} catch (Exception e) {
		}

		return results;
	}

	public HashMap loadFareTable(String routeId, String fromStopId, String toStopId, String lang) {
		HashMap map = new HashMap();
		ArrayList result = new ArrayList();

		try {
			String pathId = routeId.substring(3);

			String urlPrefix = lookupString("tan", "3") + "yy*NewTNBusAPI_V2yy*APIyy*FareV1.ashx";
			urlPrefix = buildHttpsUrl(urlPrefix);

			int maxTries = 3;
			String result2 = downloadPage(urlPrefix + "?" + "pathid=" + pathId + "&sname=" + URLEncoder.encode(fromStopId) + "&ename=" + URLEncoder.encode(toStopId) + "&Lang=cht", "f.base", "GET", 500, 200, maxTries);
			if (result2 == null) {
				if (debug)
					System.err.println("download fail: " + urlPrefix);

				return null;
			}

			JSONObject jsonObj = new JSONObject(result2);
			int fare1 = jsonObj.getInt("fareCash");
			int fare2 = jsonObj.getInt("fareIc");
			int fare3 = jsonObj.getInt("fareCashHalf");
			int fare4 = jsonObj.getInt("fareIcHalf");

			if (lang.toLowerCase().contains("en")) {
				result.add("000" + "Cash Full" + "_" + fare1 + "_0" + "_@");
				result.add("000" + "Cash Reduced" + "_" + fare3 + "_0" + "_@");
				result.add("000" + "Card Full" + "_" + fare2 + "_0" + "_@");
				result.add("000" + "Card Reduced" + "_" + fare4 + "_0" + "_@");
			} else {
				result.add("000" + "投現全票" + "_" + fare1 + "_0" + "_@");
				result.add("000" + "投現半票" + "_" + fare3 + "_0" + "_@");
				result.add("000" + "刷卡全票" + "_" + fare2 + "_0" + "_@");
				result.add("000" + "刷卡半票" + "_" + fare4 + "_0" + "_@");
			}

			map.put(toStopId, result);
		} catch (Exception e) {
		}

		return map;
	}

	public HashMap loadSingleFare(String routeId, String fromStopInfoId, String toStopInfoId, String lang) {
		HashMap map = new HashMap();
		ArrayList result = new ArrayList();

		try {
			String pathId = routeId.substring(3);

			String urlPrefix = lookupString("ksn", "1") + "yy*busyy*NewAPIyy*Fare.ashx";
			urlPrefix = buildHttpUrl(urlPrefix);

			String fromStopId = fromStopInfoId.split("_")[0].substring(3);
			String toStopId = toStopInfoId.split("_")[0].substring(3);

			int minTries = 3;

			String result2 = downloadPage(urlPrefix + "?" + "route=" + pathId + "&fromstopid=" + fromStopId + "&tostopid=" + toStopId + "&type=bus", "f.base", "GET", readIntField1("ksn", "1"), readIntField2("ksn", "1"), minTries);

			if (result2 == null) {
				if (debug) {
					System.err.println("download fail: " + urlPrefix);
				}
				return null;
			}

			JSONArray jsonArr = new JSONArray(result2);

			JSONObject jsonObj = jsonArr.getJSONObject(0);
			int fare1 = jsonObj.getInt("fare");
			int fare2 = jsonObj.getInt("discountfare");

			if (lang.toLowerCase().contains("en")) {
				result.add("000" + "Full" + "_" + fare1 + "_0" + "_@");
				result.add("000" + "Reduced" + "_" + fare2 + "_0" + "_@");
			} else {
				result.add("000" + "全票" + "_" + fare1 + "_0" + "_@");
				result.add("000" + "優待票" + "_" + fare2 + "_0" + "_@");
			}

			map.put(toStopInfoId, result);
		} catch (Exception e) {
		}

		return map;
	}

	public void markDone(String key) {
		synchronized (lock) {
			if (resultMap.get(key) != null)
				resultMap.put(key, 1);
		}
	}

	public void testAllRoutes(String path) {
		ArrayList databaseLocalPathList = new ArrayList();

		String language = "Zh_tw";
		databaseLocalPathList.add(path);

		ReadBusInfoDB.initialize(databaseLocalPathList, language);
		HashSet routeIdList = ReadBusInfoDB.allRouteIdList;

		System.out.println("Total " + routeIdList.size() + " routes");
		for (String routeId : (HashSet<String>) routeIdList) {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println("Testing : " + routeId + " " + routeInfo.nameSrc);

			String cityName = routeId.substring(0, 3);
			if (cityName.startsWith("tpe") || cityName.startsWith("ntp")) {
				HashMap idxMap = new HashMap();
				boolean success = updateRouteEstimates(routeId, "", idxMap, new Object(), "12");

				if (success == false) {
					System.err.println("No good!!");
				}
				continue;
			}

			if (routeId.startsWith("kee")) { // kee
				HashMap idxMap = new HashMap();
				boolean success = fetchBusLocations(routeId, "", idxMap, new Object(), (ArrayList) null);
				if (success == false) {
					System.err.println("No Good!");
				}
				continue;
			}

			if (routeId.startsWith("kin")) { // kin
				HashMap idxMap = new HashMap();
				boolean success = updateEstimatesFromJson(routeId, "", idxMap, new Object(), true);
				if (success == false) {
					System.err.println("No Good!");
				}
				continue;
			}

			if (routeId.startsWith("tan")) {
				HashMap idxMap = new HashMap();
				boolean success = loadEstimatesAndLocations(routeId, "", idxMap, new Object(), 1, true, null);
				if (success == false) {
					System.err.println("No Good!");
				}
				continue;
			}

			if (routeId.startsWith("tch") || routeId.startsWith("tao") || routeId.startsWith("ksn")) {
				HashMap idxMap = new HashMap();
				boolean success = loadEstimates(routeId, "", idxMap, new Object(), false, false, null);
				if (success == false) {
					System.err.println("No Good!");
				}
				continue;
			}

			if (cityName.equals("int") || cityName.equals("tai") || cityName.equals("hua")
					|| cityName.equals("yil") || cityName.equals("nan") || cityName.equals("chc")
					|| cityName.equals("cyc") || cityName.equals("cyi") || cityName.equals("yun")
					|| cityName.equals("mia") || cityName.equals("hsn") || cityName.equals("hsc")
					|| cityName.equals("pin")) {
				HashMap idxMap = new HashMap();
				boolean success = loadArrivalsForRoutes(routeId, "", idxMap, new Object(), false, null, new HashSet());
				if (success == false) {
					System.err.println("No Good!");
				}
				continue;
			}
		}
	}

	public ArrayList downloadBusLocations(String route_id, ArrayList buses)
	{
		try
		{
			String sendUrl = this.lookupString("ksn", "1") + "yy*busyy*NewAPIyy*RealRoute.ashx?type=GetBusInfo&Data=" + route_id.substring(3) + "&Lang=Cht";
			sendUrl = this.buildHttpsUrl(sendUrl);
			String result = this.downloadPage(sendUrl, "", "GET", this.readIntField1("ksn", "1"), this.readIntField2("ksn", "1"), 1);
	
			JSONArray ar = new JSONArray(result);
			for(int j=0; j<ar.length(); j++)
			{
				JSONObject obj = ar.getJSONObject(j);
				try
				{
					String bid = obj.getString("BusID");
					String lo = obj.getString("Latitude");
					String la = obj.getString("Longitude");
					String az = obj.getString("Azimuth");
					String _goBack = obj.getString("GoBack");
					int gb = Integer.parseInt(_goBack) - 1;
					
					BusLocationInfo info = new BusLocationInfo(bid, Double.parseDouble(lo), Double.parseDouble(la), gb, "", az);
					buses.add(info);
				}
				catch(Exception e)
				{
				}
			}
			return buses;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	public HashMap buildFareTable(String routeId, String fromStop, String toStop, String lang)
	{
		HashMap result = new HashMap();
		try
		{
			String route = routeId.substring(3);
			String client_fareUrl = this.buildHttpUrl(this.lookupString("tao", "5") + "yy*NewTaoyuanyy*NewAPIyy*APIyy*Fare_V2.ashx");
			String fromStopId = fromStop.split("_")[0].substring(3);
			String toStopId = toStop.split("_")[0].substring(3);
			String fareUrl = client_fareUrl + "?RouteId="+route+"&FromStopId="+fromStopId+"&ToStopId="+toStopId;
			String downloadResult = this.downloadPage(fareUrl, "f.base", "GET", this.readIntField1("tao", "5"), this.readIntField2("tao", "5"), 3);
			if(downloadResult==null){
				if(this.debug){System.err.println("download fail: " + client_fareUrl);}
				return null;
			}
			JSONObject obj = new JSONObject(downloadResult);
			int full = obj.getInt("full");//全票
			int e_full = obj.getInt("e-full");
			int reduced = obj.getInt("reduced");//半票
			int e_reduced = obj.getInt("e-reduced");
			int senior = obj.getInt("senior");//敬老票
			int e_senior = obj.getInt("e-senior");
			ArrayList fares = new ArrayList();
			if(lang.toLowerCase().contains("en")){
				fares.add("000Cash Full" + "_" + full + "_0_@");
				fares.add("000Cash Reduced" + "_" + reduced + "_0_@");
				fares.add("000Cash Senior" + "_" + senior + "_0_@");
				fares.add("000Card Full" + "_" + e_full + "_0_@");
				fares.add("000Card Reduced" + "_" + e_reduced + "_0_@");
				fares.add("000Card Senior" + "_" + e_senior + "_0_@");
			}
			else{
				fares.add("000投現全票" + "_" + full + "_0_@");
				fares.add("000投現半票" + "_" + reduced + "_0_@");
				fares.add("000投現敬老票" + "_" + senior + "_0_@");
				fares.add("000刷電子票證全票" + "_" + e_full + "_0_@");
				fares.add("000刷電子票證半票" + "_" + e_reduced + "_0_@");
				fares.add("000刷電子票證敬老票" + "_" + e_senior + "_0_@");
			}
			result.put(toStop, fares);
		}
		catch(Exception e){}
		return result;
	}
	public HashMap matchStopsToPoints(ArrayList stopInfos, String points[], String goback)
	{
		HashMap result = new HashMap();//stopid -> point name
		try
		{
			for(int i=0; i<points.length; i++)
			{
				if(points[i].isEmpty()){continue;}
				String part[] = points[i].split(",");
				if(part==null || part.length!=4){continue;}
				String name = part[0];
				double lat = Double.parseDouble(part[2]);
				double lng = Double.parseDouble(part[1]);
					
				String matchStopId = null;
				Iterator caIt = stopInfos.iterator();
				double matchDistance = 999999999999L;
				while(caIt.hasNext())
				{
					StopInfo s = (StopInfo) caIt.next();
					if(!s.goBack.equals(goback)){continue;}
					Double distance = GPSDistance.GetDistance(lat, lng, s.lat(), s.log());
					if(distance < matchDistance)
					{
						matchStopId = s.stopId;
						matchDistance = distance;
					}
				}
				if(matchStopId!=null){result.put(matchStopId, name);}
			}
			
		}
		catch(Exception e){}
		return result;
	}
	public boolean updateEstimatesFromHtml(String routeIds, String referer, HashMap resultMap, Object lock)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		String routeList[] = routeIds.split("@");
		boolean allok = true;
		for(String routeid : routeList)
		{
			try
			{
				String no = routeid.substring(3);
				String baseUrl = this.buildHttpUrl(this.lookupString("tch", "4") + "zz*iTravelzz*PDAyy*aspxyy*businfomationyy*roadname_roadline.aspx?ChoiceRoute=0&line=" + no + "&lang=CHT&route=" + no);
				int timeout = this.readIntField1("tch", "4");
				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeid);
				int goBack1Offset = 99999;
				ArrayList goBacks = new ArrayList();
				{
					Iterator caIt = stopInfos.iterator();
					while(caIt.hasNext())
					{
						StopInfo stopInfo = (StopInfo) caIt.next();
						if(stopInfo.sequenceNo<goBack1Offset && stopInfo.goBack.equals("1")){goBack1Offset = stopInfo.sequenceNo;}
						if(stopInfo.goBack.equals("0") && !goBacks.contains("0")){goBacks.add("0");}
						if(stopInfo.goBack.equals("1") && !goBacks.contains("1")){goBacks.add("1");}
					}
				}
				//download 去程0 返程1
				ArrayList pages = new ArrayList();
				{
					Iterator caIt = goBacks.iterator();
					while(caIt.hasNext())
					{
						String go = (String) caIt.next();
						int goBack = Integer.parseInt(go)+1;
						String url = baseUrl + "&goback=" + goBack;
						String page = this.downloadPage(url, referer+go, "GET", timeout);
						
						if(page==null){
							if(this.debug){System.err.println("download fail: " + url);}
							return false;
						}
						pages.add(page);
					}
				}
				
				//解析
				int clear = 0;
				{
					Iterator caIt = goBacks.iterator();
					int id = 0;
					while(caIt.hasNext())
					{
						String goBack = (String) caIt.next();
						String content = (String) pages.get(id);
						id++;
						//從<tr> to </tr>
						Pattern p = Pattern.compile("<td id=\"ddlName\" class=\"ContentTD\"><table>(.*)<\\/table><\\/td>");
						Matcher m = p.matcher(content);
						if(!m.find()){continue;}
						content = m.group(1);
						if(this.debug){System.out.println(content);}
						p = Pattern.compile("<tr.*?><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><td.*?>(.*?)<\\/td><\\/tr>");
						m = p.matcher(content);
						//first row is the header and is skipped
						if(!m.find()){continue;}
						int arrivingCount = 0; //即將到站 rows get 35, 40, 45... seconds in order
						while(m.find())
						{
							if(this.debug){
								System.out.println(m.group());
							}
							if(clear==0){EstimateTimeInfo.clear(routeid);clear=1;}
							Integer seq = null;
							try{seq = Integer.parseInt(m.group(1));} catch(Exception ee){}
							if(seq==null)
							{
								continue;
							}
							
							String comeTime = "";
							
							int value = -98; //預設未接近狀態變數
							{
								String val = m.group(4);
								if(val.contains("末班"))
								{
									value = -3;
								}
								else if(val.equals("未發車"))
								{
									value = -1;
								}
								else if(val.equals("即將到站"))
								{
									value = arrivingCount + 35;
									arrivingCount += 5;
								}
								else if(val.contains("進站"))
								{
									value = 15;
								}
								else if(val.contains(":"))
								{
									comeTime = val.replace("發車", "");
								}
								else
								{
									//val 可能是 40分 或 1時30分
									Matcher m2 = Pattern.compile("^((\\d+)\u6642)?((\\d+)\u5206)?$").matcher(val);
									if(m2.find())
									{
										try
										{
											String hs = m2.group(2);
											String ms = m2.group(4);
											int hours = hs!=null ? Integer.parseInt(hs) : 0;
											int minutes = ms!=null ? Integer.parseInt(ms) : 0;
											value = hours * 60 * 60 + minutes * 60;
										}
										catch(Exception e3)
										{
											value = -1;
										}
									}
									else
									{
										//直接存字串
										comeTime = val;
									}
								}
							}
							
							if(goBack.equals("1"))
							{
								seq += goBack1Offset - 1;
							}
							String stopId = this.findStopIdBySequence(stopInfos, goBack, seq);
							if(stopId==null){continue;}
							
							EstimateTimeInfo.insertSingaporeEstimateTime(routeid, stopId, "", comeTime, comeTime, value, "");
						}
					}
				}
			}
			catch(Exception e)
			{
				allok = false;
			}
			this.markDone(routeid);
		}
		return allok;
	}
	public boolean updateEstimatesFromJson(String routeIds, String referer, HashMap resultMap, Object lock, boolean singlerequest)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		String routeList[] = routeIds.split("@");
		boolean allok = true;
		for(String routeid : routeList)
		{
			try
			{
				String region = routeid.substring(0, 3);
				String no = routeid.substring(3);
				String url = "yy*apizz*routezz*{0}zz*estimate";
				url = url.replace("{0}", no);
				url = this.buildHttpUrl(this.lookupString("kin", "1") + url);
				int timeout = this.readIntField1("kin", "1"), readTimeout = this.readIntField2("kin", "1");
				int retry = 1;
				if(!singlerequest)
				{
					int tempTimeout = this.readIntField4("kin", "1");
					if(tempTimeout!=0){timeout=tempTimeout;}
					retry = this.readIntField("kin", "1");
				}
				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeid);
				int maxGo1Seq = 99999;
				int routeipnums = 0;
				{
					Iterator caIt = stopInfos.iterator();
					while(caIt.hasNext())
					{
						StopInfo stopInfo = (StopInfo) caIt.next();
						if(stopInfo.sequenceNo<maxGo1Seq && stopInfo.goBack.equals("1")){maxGo1Seq = stopInfo.sequenceNo;}
						if(stopInfo.goBack.equals("0")){routeipnums++;}
						else if(stopInfo.goBack.equals("1")){routeipnums++;}
					}
				}
				String result = this.downloadPage(url, referer, "GET", timeout, readTimeout, retry);
				if(result==null)
				{
					if(this.debug){System.err.println("download fail: " + url);}
					return false;
				}
				JSONArray ar = new JSONArray(result);
				if(this.debug){System.out.println(ar);}
				if(ar.length()!=routeipnums){return false;}
				
				int clear = 0;
				ArrayList estimates = new ArrayList();
				HashMap targetCarId = new HashMap();
				for(int i=0; i<ar.length(); i++)
				{
					JSONObject obj = ar.getJSONObject(i);
					obj.getString("StopId"); //throws when the entry has no StopId
					int seq = obj.getInt("SeqNo");
					String comeTime = obj.getString("ComeTime");
					String goBack = "0";
					try
					{
						int _goback = obj.getInt("GoBack");
						goBack = (_goback - 1) + "";
					}
					catch(Exception e){}
					Integer value = null;
					try
					{
						value = obj.getInt("Value");
					}
					catch(Exception e){}
					int second;
					if(value!=null)
					{
						second = value >=0 ? value * 60 : -1;
						if(value==-3){second = -3;}
						else if(value==-2){second = -2;}
						else if(value==-4){second = -4;}
						else if(value==-5){second = -5;}
					}
					else{second = -1;}
					String carid = "";
					try
					{
						carid = obj.getString("CarId");
					}
					catch(Exception e){}
					if(!carid.isEmpty() && (value==null || value<0)){carid="";}
					
					if(second==-1 && !comeTime.isEmpty())
					{
						second = -98;
					}
					
					// 如果是返程, SeqNum要變換
					if(goBack.equals("1"))
					{
						//加上返程第1站的順序號碼
						seq = seq + (maxGo1Seq - 1);
					}
					
					String stopId = this.findStopIdBySequence(stopInfos, goBack + "", seq);
					
					String comeCarid = obj.getString("ComeCarId");
					String h = "";
					
					try{h = this.buildEstimateString(region + stopId, targetCarId, obj, comeCarid, comeTime, carid, value+"", "ESTs", "CarId", "est", false);}
					catch(Exception eee){}
					if(clear==0)
					{
						EstimateTimeInfo.clear(routeid);
						clear = 1;
					}
					if(stopId!=null)
					{
						EstimateRecord r = new EstimateRecord(stopId, second, comeTime, carid, "", seq);
						if(h!=null && !h.isEmpty()){r.estimateText=h;}
						estimates.add(r);
					}
				}
				this.saveEstimates(routeid, estimates);
			}
			catch(Exception e)
			{
				allok = false;
			}
			this.markDone(routeid);
		}
		return allok;
	}
}
