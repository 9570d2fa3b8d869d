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

	public static final String byteOrderMark = "\uFEFF";

	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)</a></td><td.*?>(.*?)</td></tr>");
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)</font>");

	static Object cacheLock = new Object();
	static HashMap cacheTimes = new HashMap();
	static HashMap cacheData = new HashMap();

	static int cacheTime = 30000;
	static String cachedCityPrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";

	public boolean stopped = false;
	public boolean cancelled = false;
	public boolean debug = false;
	public String lastError = "";
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();

	/**
	 * Each "@"-separated key is a three-letter city code followed by the route id. With
	 * locationOut set, only bus positions are collected and the call returns after the first key.
	 * Otherwise estimates are stored through EstimateTimeInfo, success is false if any route fails
	 * or yields an empty direction, and a failed download returns false at once, skipping the
	 * remaining keys.
	 */
	public boolean loadArrivalsForRoutes(String queryString, String refererPrefix, HashMap resultMap, Object lock, boolean allowBrowser, ArrayList locationOut, HashSet allowedDirections) {
		// The instance result map and lock are replaced only in estimate mode.
		if (locationOut == null) {
			this.resultMap = resultMap;
			this.lock = lock;
		}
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
				// For codes listed in CityCodes, the first four characters are the id and the rest
				// is the variant, e.g. "12345" gives id "1234", variant "5".
				if (CityCodes.indexOf(cityCode) != -1) {
					variant = routeId.substring(4);
					routeId = routeId.substring(0, 4);
				}
				// The data source is always the "int" provider, whatever the route's city
				String dataUrl = getUrl("int", "3");
				dataUrl = buildHttpUrl(dataUrl + "yy*eBUSPageyy*Queryyy*wsyy*getRData.ashx?type=4&key=" + routeId + variant);
				int maxRetry = getMaxRetry("int", "3");
				int timeoutMillis = getTimeoutMillis("int", "3");
				String httpMethod = getRouteValue("int", "3", 5);
				if (httpMethod == null) {
					httpMethod = "GET";
				}
				ArrayList stopRows = ReadStopInfo.getStopInfoByRouteId(routeKey);
				ArrayList allowedDirs = new ArrayList();
				// A null or empty allowedDirections allows both directions.
				boolean allowOutbound = allowedDirections == null || (allowedDirections.size() == 0 || allowedDirections.contains("0"));
				boolean allowInbound = allowedDirections == null || (allowedDirections.size() == 0 || allowedDirections.contains("1"));
				// Ends as the lowest sequence number among direction "1" stops. It is used only
				// when direction "1" is present, which means such a stop exists.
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
					// Direction "0" requests page 1 and direction "1" requests page 2.
					String pageUrl = dataUrl + (Integer.parseInt(direction) + 1);
					String cacheKey = routeKey + "_" + direction;
					Date cooldownUntil = null;
					boolean shouldUseCache = false;
					// The cache maps are shared by every instance and touched only under
					// cacheLock.
					synchronized (cacheLock) {
						cooldownUntil = (Date) cacheTimes.get(cacheKey);
					}
					// The cache applies only to listed city codes and only within cacheTime ms (30
					// s) of when the page was stored.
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
						// The timestamp parameter makes each request URL unique.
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
					// Pages are kept in allowedDirs order, and the loop below reads them back by
					// that position.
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
									// Heading index to degrees, e.g. "3" becomes 90. Text that is
									// not a number is kept as it is.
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
						// Location mode stores no estimates.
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
						// prevIdx starts at -1, so the first entry never merges, and only adjacent
						// entries can merge.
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
						// -98 means no number: a clock time, or text the rules below do not match.
						// -3 and -1 are the two status texts, and 15 means arriving now.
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
							// Consecutive about-to-arrive entries get 35, 40, 45 and so on. Any
							// other entry resets the step to 0.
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
							// Hours and minutes become seconds, e.g. "1時5分" gives 3900. An empty
							// string also matches and gives 0.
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
							// Shifts inbound indexes after the outbound ones, e.g. a lowest
							// inbound sequence of 21 maps idx 1 to 21.
							idx = idx + (secondSequenceOffset - 1);
						}
						// If the id is not among the route's stops, the stop is looked up by name.
						// A null result drops the entry.
						if (!containsStopId(stopRows, stopKey)) {
							String stopNameZh = st.getString("na");
							String stopNameEn = st.getString("ena");
							stopKey = findStopIdByName(stopRows, direction + "", stopNameZh, stopNameEn);
						}
						StringBuilder cars = new StringBuilder();
						StringBuilder hlist = new StringBuilder();
						if (stopKey != null) {
							// A repeated stop gets a suffix: the first stays bare, the second ends
							// in "_1", the third in "_2".
							Integer preCount = (Integer) estimateStopKeys.get(stopKey);
							if (preCount != null) {
								estimateStopKeys.put(stopKey, preCount + 1);
								stopKey = stopKey + "_" + (preCount + 1);
							} else {
								estimateStopKeys.put(stopKey, 0);
							}
							// dupCheckArr is per direction, so a plate is listed at most once per
							// direction.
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
									// Built as "car@time@@car@time".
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
					// Existing estimates for the route are cleared only once, just before the
					// first non-empty direction is saved.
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

}
