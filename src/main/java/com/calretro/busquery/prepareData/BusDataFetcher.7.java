package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {

	public boolean stopped;
	public boolean cancelled = false;
	public boolean debug = false;
	
	public String lastError = "";

	static Pattern backRowPattern = Pattern.compile(
			"<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");

	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	public static final String byteOrderMark = "\uFEFF";

	public HashMap resultMap = new HashMap<>();
	public Object lock = new Object();

	static Object cacheLock = new Object();
	static HashMap cacheTimestamps = new HashMap<>();
	static HashMap cacheValues = new HashMap<>();
	static int cacheTime = 30000;
	static String cachedCityPrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";

	public boolean fetchEstimates(String routesStr, String statusPageUrl, HashMap map, Object up, boolean isRealtime,
			ArrayList locationData, HashSet downWays) {
		// Without position data, the caller's map and lock replace this instance's resultMap and
		// lock.
		if (locationData == null) {
			this.resultMap = map;
			this.lock = up;
		}
		int readTimeout = isRealtime ? 3 : 4;
		String[] routes = routesStr.split("@");
		boolean allSucceeded = true;
		for (String route : routes) {
			try {
				HashMap stopPlateNum = new HashMap();
				// Routes shorter than three characters throw here. The catch below then marks the
				// call as failed.
				String cityCode = route.substring(0,3);
				String cityRoute = route.substring(3);
				String busRoute,branch;
				// For listed cities, the first four characters are the route and the rest is the
				// branch: "1234" plus "5" from "12345".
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
				int retries = this.lookupRetries("int", "1");
				int responseType = this.lookupResponseType("int", "1");
				String httpMethod = this.lookupRouteValue("int", "1", 5);
				if (httpMethod == null)
					httpMethod = "GET";
				
				ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(route);
				ArrayList directionList = new ArrayList<String>();
				// A null or empty downWays selects both directions.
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
				// displayList is filled in directionList order. The parse loop below relies on
				// that order through displayIndex.
				ArrayList displayList = new ArrayList<>();
				for (Iterator directionIterator = directionList.iterator(); directionIterator.hasNext();) {
					String goBackValue = (String) directionIterator.next();
					// The API numbers directions from 1, so "0" becomes 1 and "1" becomes 2.
					String directionUrl = requestUrl + "&goBack=" + (Integer.parseInt(goBackValue) + 1);
					String cacheKey = route + "_" + goBackValue;
					Date cacheTimestamp;
					synchronized (cacheLock) {
						cacheTimestamp = (Date) cacheTimestamps.get(cacheKey);
					}
					String fetchValue = null;
					boolean fromCache = false;
					// Only city codes found in cachedCityPrefixes are cached, for 30000 ms by Date
					// time. This is a substring test on the "@"-joined list. If the stored value
					// is missing, the page is fetched again.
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
						// The timestamp is added only to live requests. The cache key leaves it
						// out.
						directionUrl += "&ts_=" + ts;
						String goBackUrl = statusPageUrl + goBackValue;
						fetchValue = downloadPage(directionUrl, goBackUrl, httpMethod, retries, responseType, readTimeout);
						if (fetchValue == null) {
							if (this.debug)
								System.err.println("download fail: " + directionUrl);
							// A failed download ends the whole call with false, so later routes
							// are not fetched.
							return false;
						}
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
					JSONArray fetchValue = new JSONArray((String) displayList.get(displayIndex++));
					if (this.debug)
						System.out.println(fetchValue);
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
								// Malformed position entries are skipped one by one.
								continue;
							}
						}
						continue;
					}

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

					// A response without a stopInfo array fails the whole call.
					if (subArray1 == null)
						return false;

					ArrayList estimateRecords = new ArrayList<>();
					HashMap trackedStops = new HashMap<>();
					int carIndex = 0;
					int interval5_3 = 0;

					for (HashSet usedStops = new HashSet();; carIndex++) {
						if (carIndex >= subArray1.length()) {
							// Records are saved once per direction, after the last entry.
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
						if (etaText.contains("末班")) {
							etaText = "";
							etaSecs = -3;
						} else if (etaText.equals("未發車")) {
							etaText = "";
							etaSecs = -1;
						} else if (etaText.equals("即將進站")) {
							// successive arriving buses are spread 5 seconds apart
							etaSecs = interval5_3 + 35;
							// Consecutive arriving entries get 35, 40, 45 seconds. Any other entry
							// resets the step to 0.
							interval5_3 += 5;
							etaText = "";

							activeStopBool = true;

						} else {
							interval5_3 = 0;
							if (etaText.equals("進站中")) {
								etaText = "";
								etaSecs = 15;
							} else if (etaText.contains(":")) {
								etaText = etaText.replace("發車", "");
							} else {
								// "1時5分" gives 3900 seconds. An empty text also matches and gives
								// 0.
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

						if (goBack.equals("1")) {
							// Return-direction sequence numbers in the response start at 1. They
							// are shifted onto the stop list: with firstSeq 21, response seq 1
							// becomes 21.
							seqNo += firstSeq - 1;
						}
						String stopId = findStopIdBySequence(stopInfos, goBack + "", seqNo);
						if (stopId != null) {
							// repeated stops on one route get a "_n" suffix
							Integer stopCount = ((Integer) trackedStops.get(stopId));
							if (stopCount != null) {
								trackedStops.put(stopId, stopCount + 1);
								stopId += "_" + (stopCount + 1);
							} else
								trackedStops.put(stopId, 0);

							// Old estimates are cleared once per route, and only when a stop
							// matched. If nothing matches, earlier data stays.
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
				// Position mode returns after this route, and plate numbers are left unchanged.
				if (locationData != null)
					return true;
				// Plate numbers are replaced only after every direction parsed.
				EstimateTimeInfo.clearEstimatePlateNum(route);
				EstimateTimeInfo.setEstimatePlateNum(route, stopPlateNum);
			} catch (Exception e) {
				// A failure here skips this route but still marks it done and moves on.
				allSucceeded = false;
			}
			this.markDone(route);
		}
		return allSucceeded;
	}

}
