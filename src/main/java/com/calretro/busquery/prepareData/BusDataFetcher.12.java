package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {

	public static final String byteOrderMark = "\ufeff";

	static Pattern estimateRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutePattern = Pattern.compile("(\\d+)\u5206");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	public boolean stopped = false, cancelled = false, debug = false;

	public String lastError = "";

	public HashMap resultMap = new HashMap();
	public Object lock = new Object();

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

				// The first three characters are the city prefix. An id shorter than that throws,
				// and the catch marks the call as failed.
				String cityName = routeId.substring(0, 3);
				String internalRouteId = routeId.substring(3);

				String urlStr = lookupString("tao", "3") + "yy*Taoyuanzz*NewAPIyy*APIzz*CrossRouteByPathId.ashx?id=" + ApiHostSelector.idPrefix() + internalRouteId;

				urlStr = buildHttpUrl(urlStr);

				int connectTimeout = getConnectTimeout("tao", "3");
				int readTimeout = getReadTimeout("tao", "3");

				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				// Start value that any real return-direction sequence number replaces.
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
					// break skips markDone for this route and for every route after it.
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
						// An unreadable GoBack ends the whole call with false. This route and the
						// ones after it are not marked done.
						return false;
					}

					if (stops.length() == 0) {
						continue;
					}

					// Old estimates are cleared once per route, and only when some direction has
					// stops. If every direction is empty, the previous estimates stay.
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

						// -98 stays when no rule matched, for example a clock time such as
						// "12:30". timeStr is then kept as sent.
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
								// A bus at a stop gets 15 seconds when no arriving stop came just
								// before. Otherwise it gets routeTime + 35, and 45 or more becomes
								// 60. For example, routeTime 5 gives 40, and routeTime 10 gives
								// 45, which becomes 60.
								int base = routeTime == 0 ? 15 : routeTime + 35;
								routeTime += 5;
								if (base >= 45)
									base = 60;
								minuteSeconds = base;
								isArriving = true;
							} else {
								// A time made only of digits is read as minutes. For example, "7"
								// becomes 420 seconds and the text is blanked.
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
							// Return-direction Seq values are shifted so Seq 1 lands on the lowest
							// stored return sequence. For example, with minStopId 40, Seq 1
							// becomes 40 and Seq 3 becomes 42. If the route has no return stops,
							// the 99999 start value is added instead.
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

						// The plate map is filled before duplicates are blanked, so it keeps every
						// stop that shows a plate.
						if (currentCar != null && ! currentCar.isEmpty()) {
							mapPlateNum.put(stopId, currentCar);
						}

						// carSet spans every direction of this route, so only the first stop to
						// show a plate keeps it. Later stops with that plate get an empty car.
						// Empty plates also enter the set, which has no effect because a repeat
						// stays empty.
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

			// This runs after a normal pass or a caught exception, so those routes are always
			// marked done.
			markDone(routeId);
		}

		return success;
	}

	public ArrayList extractStopIds(String stopsHtml) {

		ArrayList results = new ArrayList();

		try {
			Pattern p = Pattern.compile("data-stop=\"(.*?)\"");
			Matcher m = p.matcher(stopsHtml);
			// Stop ids come back in page order with duplicates kept. A null input ends up as an
			// empty list.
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
			// This uses fixed timeouts (500 connect, 200 read) and up to 3 tries. The request
			// always asks for Lang=cht, and lang only picks the labels.
			String result2 = downloadPage(urlPrefix + "?" + "pathid=" + pathId + "&sname=" + fromStopId + "&ename=" + toStopId + "&Lang=cht", "f.base", "GET", 500, 200, maxTries);
			if (result2 == null) {
				if (debug)
					System.err.println("download fail: " + urlPrefix);

				// null means the download failed. A parse error instead returns an empty map.
				return null;
			}

			JSONObject jsonObj = new JSONObject(result2);
			int fare1 = jsonObj.getInt("fareCash");
			int fare2 = jsonObj.getInt("fareIc");
			int fare3 = jsonObj.getInt("fareCashHalf");
			int fare4 = jsonObj.getInt("fareIcHalf");

			if (lang.toLowerCase().contains("en")) {
				// Each entry is "000" + label + "_" + fare + "_0_@", for example "000Cash
				// Full_30_0_@" for a fare of 30. The order is cash full, cash reduced, card full,
				// card reduced.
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

			// The part before "_" minus its three-character city prefix, for example "ksn1234_0"
			// gives "1234".
			String fromStopId = fromStopInfoId.split("_")[0].substring(3);
			String toStopId = toStopInfoId.split("_")[0].substring(3);

			int minTries = 3;

			String result2 = downloadPage(urlPrefix + "?" + "route=" + pathId + "&fromstopid=" + fromStopId + "&tostopid=" + toStopId + "&type=bus", "f.base", "GET", getConnectTimeout("ksn", "1"), getReadTimeout("ksn", "1"), minTries);

			if (result2 == null) {
				if (debug) {
					System.err.println("download fail: " + urlPrefix);
				}
				return null;
			}

			JSONArray jsonArr = new JSONArray(result2);

			// Only the first array element is read. An empty array throws, and the caller gets an
			// empty map.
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
			// This only overwrites keys the caller already put in the map. Keys are never added
			// here.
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
			// Routes are dispatched by city prefix. Routes matching no branch are skipped without
			// output.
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
}
