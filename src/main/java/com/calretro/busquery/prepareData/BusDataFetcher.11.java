package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	public boolean debug = false;
	public boolean stopped = false;
	public boolean cancelled = false;
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();
	public String lastError = "";
	/**
	 * This cache is static, so every instance shares it.
	 */
	public static HashMap resultCache = new HashMap();
	public static final String byteOrderMark = "\uFEFF";
	
	static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	// Loads estimated arrival times for every '@'-separated route; when locations is given,
	// collects bus positions into it instead of storing the estimates.
    public boolean loadEstimates(String routeId, String stopId, HashMap query, Object lock, boolean isOnceRoute, boolean isFromAlertTool, ArrayList<BusLocationInfo> locations) {
		// The caller's map and lock become this instance's shared state only for ordinary estimate
		// loads.
		if ((isFromAlertTool == false) && (locations == null)) {
			this.resultMap = query;
			this.lock = lock;
		}
		// Each part starts with a three-letter city code followed by the route id; a part shorter
		// than three characters throws, and the catch below marks the call failed and goes on.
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
				// Ends as the smallest sequence number among goBack "1" stops, or stays 99999 when
				// the route has no such stop.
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
					url = buildHttpUrl(getUrlPrefix("kin", "1") + "yy*apizz*routezz*" + curRoute + "zz*estimate");
					connectTimeout = getConnectTimeout("kin", "1");
					readTimeout = getReadTimeout("kin", "1");
					// Routes loaded once keep a single download attempt and the base connect
					// timeout; the others use the configured retry count, and an override timeout
					// applies when it is nonzero.
					if (!isOnceRoute) {
						int tmpConnectTimeout = getOverrideConnectTimeout("kin", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = getRetryCount("kin", "1");
					}
				} else if (city.equals("tao")) {
					// The current time in milliseconds is appended so that each request URL
					// differs.
					url = buildHttpUrl(getUrlPrefix("tao", "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + ApiHostSelector.getRouteToken() + "=" +  curRoute);
					long time = new Date().getTime();
					url += "&ts_=" + time;
					connectTimeout = getConnectTimeout("tao", "1");
					readTimeout = getReadTimeout("tao", "1");
					if (isOnceRoute) {
						retryCountDownload = 1;
					} else {
						int tmpConnectTimeout = getOverrideConnectTimeout("tao", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = getRetryCount("tao", "1");
					}
				} else if (city.equals("ksn")) {
					url = buildHttpUrl(getUrlPrefix("ksn", "1") + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + ApiHostSelector.getRouteToken() + "=" +  curRoute);
					long time = new Date().getTime();
					url += "&ts_=" + time;
					connectTimeout = getConnectTimeout("ksn", "1");
					readTimeout = getReadTimeout("ksn", "1");
					if (isOnceRoute) {
						retryCountDownload = 1;
					} else {
						int tmpConnectTimeout = getOverrideConnectTimeout("ksn", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = getRetryCount("ksn", "1");
					}
				} else if (city.equals("tch")) {
					url = buildHttpUrl(getUrlPrefix("tch", "1") + "zz*cmsyy*apiyy*routeyy*" + ApiHostSelector.getRouteToken() + curRoute + "zz*estimate");
					connectTimeout = getConnectTimeout("tch", "1");
					readTimeout = getReadTimeout("tch", "1");
					if (isOnceRoute) {
						retryCountDownload = 1;
					} else {
						int tmpConnectTimeout = getOverrideConnectTimeout("tch", "1");
						if (tmpConnectTimeout != 0) {
							connectTimeout = tmpConnectTimeout;
						}
						retryCountDownload = getRetryCount("tch", "1");
					}
				}
				String content = downloadPage(url, stopId, "GET", connectTimeout, readTimeout, retryCountDownload);
				if (content == null) {
					if (debug){
						System.err.println("download fail: " + url);
					}
					// Returning here skips the remaining routes and markDone for this route,
					// unlike exceptions, which fall through to markDone.
					return false;
				}
				JSONObject obj = null;
				org.json.JSONArray array = null;
				// tch and kin responses are a top-level array; the other cities return an object
				// keyed by route id.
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
					// Old estimates for the route are cleared before the rebuild, but only for
					// ordinary loads.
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
						// The feed's GoBack is 1-based; this makes it 0 or 1, and a missing or
						// non-numeric field counts as direction 0.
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
						// Value is in minutes and becomes seconds, so "3" gives 180; zero or
						// negative values are kept unchanged. With no Value but a comeTime the
						// code is -98, and with neither it is -1.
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

					// Stop keys differ by city: kin is resolved through the sequence number, tao
					// and tch use city+SID+"_"+goBack, and others also append "_"+sequence, such
					// as "ksn123_0_5".
					if ((city.equals("kin"))) {
						// Return-direction stops continue the route's stop numbering, so a kin
						// SeqNo with goBack 1 is shifted to start at sequenceNoPointer; if return
						// stops begin at 30, SeqNo 1 maps to 30.
						int lookupSequenceNo = goBack == 1 ? sequenceNoPointer - 1 + sequenceNoInt : sequenceNoInt;
						content = findStopIdBySequence(stopArray, goBack + "", lookupSequenceNo);
					} else if (city.equals("tao")||(city.equals("tch"))) {
						content = city + stopIdStr + "_" + goBack;
					} else {
						content = city + stopIdStr + "_" + goBack + "_" + sequenceNoInt;
					}
					
					// When the built key is not a known stop, lookup tries the stop name, then the
					// city+SID prefix, and otherwise keeps the built key.
					if ((!hasStopId(stopArray, content)) && (!stopName.isEmpty())) {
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
						// Plate entries stored under city+SID are moved to the resolved stop key
						// so they match the keys used in tmpMap.
						String sortStopId = plateNumMap.get(city + stopIdStr) != null ? (String) plateNumMap.get(city + stopIdStr) : null;
						if (sortStopId != null) {
							plateNumMap.put(content, sortStopId);
							plateNumMap.remove(city + stopIdStr);
						}
						if (goBack == 1) {
							// Applies the same return-direction offset as the kin lookup, for
							// every city.
							sequenceNoInt = sequenceNoInt + (sequenceNoPointer - 1);
						}
						EstimateRecord rec = new EstimateRecord(content, comeIn, comeTime, plateNum, "", sequenceNoInt);
						rec.estimate = estimate;
						dbList.add(rec);
					} else {
						try {
							// Only the first row for each plate yields a location; rows with an
							// empty plate are ignored.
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
				// In location mode the method returns after the first route, so later
				// '@'-separated routes are not processed.
				if (locations != null) {
					return true;
				}
				if (!isFromAlertTool) {
					writeEstimates(cur, dbList, false, false, true);
				}
				cacheSession(cur, tmpMap);
				EstimateTimeInfo.clearEstimatePlateNum(cur);
				EstimateTimeInfo.setEstimatePlateNum(cur, plateNumMap);
			} catch (Exception rx) {
				rx.printStackTrace();
				hasFailed = true;
			}
			// markDone runs after both success and a caught exception.
			if(!isFromAlertTool) {
				markDone(cur);
			}
		}
		return !hasFailed;
	}

	/**
	 * Returns toStop mapped to six fare strings. It returns null when either stop id is unresolved
	 * or the download fails, and an empty map on any other exception.
	 */
	public HashMap queryFares(String routeId, String fromStop, String toStop, String language) {
		HashMap db = new HashMap();
		try {
			HashMap lstRef = null;
			if (resultCache == null){
				resultCache = new HashMap();
			}
			// The per-route map is cached in the static resultCache only when it is non-empty, so
			// an empty result is fetched again on the next call.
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
			String url = buildHttpUrl(getUrlPrefix("tao", "6") + "yy*ebusyy*graphql");
			String toStopId = "";
			String fromStopId = "";
			// Stop keys carry a three-letter city prefix before the first '_'; "tao1234_0" yields
			// "1234".
			String frNum = fromStop.split("_")[0].substring(3);
			String srNum = toStop.split("_")[0].substring(3);
			fromStopId = (String)lstRef.get(frNum);
			toStopId = (String)lstRef.get(srNum);
			if((fromStopId == null)||(toStopId == null)){
				return null;
			}
			// The ids go into the JSON unquoted, so they must be numeric strings to match the Int
			// variables.
			queryString = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + (String)curRoute + ",\"fromStopId\":" + (String)fromStopId + ",\"toStopId\":" + (String)toStopId + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, from: $fromStopId, to: $toStopId) { edges { node { id goBack from to full eFull reduced eReduce priority ePriority  }  } }}\"}";
			retryCountDownload = getRetryCount("tao", "6");
			connectTimeout = getConnectTimeout("tao", "6");
			readTimeout = getReadTimeout("tao", "6");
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
			// Only the first fare edge is read; an empty edges array throws and leaves db empty.
			JSONObject obj = jAyr.getJSONObject(0);
			jsonObj = obj.getJSONObject("node");
			int cashLevel1 = jsonObj.getInt("full");
			int cardLevel1 = jsonObj.getInt("eFull");
			int cashLevel2 = jsonObj.getInt("reduced");
			int cardLevel2 = jsonObj.getInt("eReduce");
			int cashLevel3 = jsonObj.getInt("priority");
			int cardLevel3 = jsonObj.getInt("ePriority");
			ArrayList sortResult = new ArrayList();
			// Any language containing "en" in any letter case gets English labels.
			if(language.toLowerCase().contains("en")){
				// Entries follow "000<label>_<amount>_0_@".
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
	
	/**
	 * content is a comma-separated list of "caption#className" items. Each item replaces the first
	 * routeTable entry whose caption matches, and new entries are appended. className "empty" only
	 * deletes, and items without exactly one '#' are skipped.
	 */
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
			// routeTable is replaced only after every item is applied, so an exception before this
			// point leaves it unchanged.
			routeTable = new String[resultArray.size()];
			for (int fromIndex = 0; fromIndex < routeTable.length; fromIndex++) {
				routeTable[fromIndex] = ((String) resultArray.get(fromIndex));
			}
		} catch (Exception ex) {}
	}
}
