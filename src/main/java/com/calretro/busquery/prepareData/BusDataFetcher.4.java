package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls bus arrival estimates for routes from the ksn and tan APIs and stores them per route in
 * EstimateTimeInfo. apiBaseUrl holds routes joined by "@". The first three characters of a route
 * are its prefix and the rest is the id sent to the API.
 */
public class BusDataFetcher {
    public static final String UTF8_BOM = "\ufeff";
    static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    public boolean stopped = false;
    public boolean cancelled = false;
    public boolean debug = false;
    public String lastError = "";
    public HashMap resultMap = new HashMap();
    public Object lock = new Object();

    /**
     * Each route is processed on its own. An exception marks only that route failed and the loop
     * moves on, but a failed download or a rejected entry returns false at once.
     */
    public boolean updateKsnEstimates(String apiBaseUrl, String referer, HashMap resultMap, Object lock) {
        this.resultMap = resultMap;
        this.lock = lock;
        boolean success = true;
        String apiUrl = "";
        for (String route : apiBaseUrl.split("@")) {
            boolean fail = false;
            try {
                // A route shorter than three characters throws here, so the route is counted as
                // failed.
                route.substring(0, 3);
                String idToken = ApiHostSelector.getIdPrefix() + route.substring(3);
                apiUrl = buildHttpUrl(lookupString("ksn", "3") + "yy*buszz*newAPIyy*GetEstimateTime.ashx?type=web&routeid=" + idToken + "&lang=Cht");
                int timeout = getConnectTimeout("ksn", "3");
                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(route);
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
                    // The API numbers each direction from 1, but the stored direction-1 stops
                    // continue on from direction 0. Their lowest stored sequence is the offset
                    // applied below. It stays 99999 when the route has no direction-1 stop.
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
                    // A missing lastInfo is left as null. This text, meaning the last bus has
                    // left, turns "not departed" stops into -3 below.
                    if (lastInfo != null && lastInfo.equals("末班車已駛離")) {
                        lastBusDeparted = true;
                    }
                    String goBack = null;
                    try {
                        // The API's goback is 1-based and the stored direction is 0-based, so "1"
                        // becomes "0" and "2" becomes "1". A missing or non-numeric value rejects
                        // the whole response.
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
                    // The old estimates are cleared only after the first entry passes the checks
                    // above. A response rejected at its first entry therefore keeps the previous
                    // estimates.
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
                        // Status codes used here: -3 means the last bus is gone, -1 means not
                        // departed or unknown, -98 keeps the text in estimateMsg, and zero or more
                        // is seconds.
                        if (estimateMsg.contains("末班")) {
                            estimateTime = -3;
                            estimateMsg = "";
                        } else if (estimateMsg.equals("未發車")) {
                            estimateTime = lastBusDeparted ? -3 : -1;
                            estimateMsg = "";
                        } else if (estimateMsg.equals("即將進站")) {
                            isInStop = true;
                            // Consecutive arriving stops get staggered small times so they still
                            // sort in stop order. Three in a row give 35, 40 and 45 seconds.
                            estimateTime = 35 + stopSequence;
                            stopSequence += 5;
                            estimateMsg = "";
                        } else if (estimateMsg.equals("進站中")) {
                            isInStop = true;
                            // An at-stop status opening a run counts as 15 seconds. Inside a run
                            // it continues the 35 + 5n series.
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
                            // Only a bare whole number counts as minutes, so "7" gives 420
                            // seconds. Any other text falls to -98 and is shown as is.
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
                        // Any stop that is not arriving breaks the run, so the next arriving stop
                        // starts again at 35.
                        if (!isInStop) {
                            stopSequence = 0;
                        }
                        if (goBack.equals("1")) {
                            // This maps the API sequence onto the stored one. With direction-1
                            // stops starting at 21, API seq 1 becomes 21.
                            seq += minSeq - 1;
                        }
                        String stopId = findStopIdBySequence(stops, "" + goBack, seq);
                        // Estimates whose sequence matches no stored stop are dropped.
                        if (stopId != null) {
                            records.add(new EstimateRecord(stopId, estimateTime, estimateMsg, vehicleId, carNo, seq));
                        }
                    }
                    saveEstimates(route, records);
                }
            } catch (Exception e5) {
                fail = true;
            }
            if (fail) {
                success = false;
            }
            // Runs for every route that finishes its loop, whether it failed or not.
            markDone(route);
        }
        return success;
    }

    /**
     * Downloads one page per direction of each route, then replaces the route's estimates with one
     * record per stop in the page.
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
                int connectTimeout = getConnectTimeout("tan", "4");
                int readTimeout = getReadTimeout("tan", "4");
                // With applyOverridesOnly set, the configured connect override and retry count are
                // skipped and one attempt is made.
                int retries;
                if (!applyOverridesOnly) {
                    int override = getConnectTimeoutOverride("tan", "4");
                    if (override != 0) {
                        connectTimeout = override;
                    }
                    retries = getRetryCount("tan", "4");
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
                // Every direction is downloaded before anything is parsed. If any download fails,
                // the method returns before clearing, so the stored estimates stay as they were.
                boolean allDownloads = true;
                ArrayList<String> pages = new ArrayList<>();
                Iterator<String> it = goBackValues.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String backValue = it.next();
                    String specificUrl = apiUrl + "&goback=" + Integer.parseInt(backValue);
                    // The direction value is appended to the referer as well as to the query.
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
                    // pages was filled in goBackValues order, so i tracks which direction's page
                    // is read.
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
                        // Stop ids have the form route prefix + API stop id + "_" + direction,
                        // which must match the stored stop ids.
                        String stopId = prefix + idStr + "_" + backValue2;
                        String s = obj.getString("stopStatus");
                        boolean isInStop = false;
                        if (s.equals("即將進站")) {
                            isInStop = true;
                            // Consecutive arriving stops step by 15 seconds from 25: 25, 40, 55.
                            estimateTime = 25 + stopSequence;
                            stopSequence += 15;
                        } else if (s.contains("不停靠")) {
                            estimateTime = -2;
                        } else if (s.endsWith("分鐘")) {
                            // "12分鐘" gives 12 * 60 = 720 seconds. A non-numeric prefix throws and
                            // fails the route.
                            estimateTime = Integer.parseInt(s.replace("分鐘", "")) * 60;
                        } else if (s.contains("未營運")) {
                            estimateTime = -4;
                        } else if (s.contains("末班")) {
                            estimateTime = -3;
                        } else if (s.contains("未發車")) {
                            // Any other status text keeps -1. Here -2 means the stop is skipped
                            // and -4 means not in service.
                            estimateTime = -1;
                        }
                        if (!isInStop) {
                            stopSequence = 0;
                        }
                        try {
                            plateNo = obj.getString("busNo");
                        } catch (Exception e) {
                        }
                        // A missing plate or the literal "null" both become empty.
                        if (plateNo == null || plateNo.equals("null")) {
                            plateNo = "";
                        }
                        // A bus already listed in this direction is shown only once
                        if (plateNos.contains(plateNo)) {
                            plateNo = "";
                        }
                        // Empty plates are never added, so stops with no bus never hide one
                        // another.
                        if (!plateNo.isEmpty()) {
                            plateNos.add(plateNo);
                        }
                        if (!cleared) {
                            EstimateTimeInfo.clear(route);
                            cleared = true;
                        }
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
     * When outLocations is null, this replaces the route's estimates. Otherwise it only fills
     * outLocations with bus positions and does not touch resultMap, lock or the stored estimates.
     */
    public boolean loadEstimatesAndLocations(String apiBaseUrl, String referer, HashMap resultMap, Object lock, int timeoutSeconds, boolean applyOverridesOnly, ArrayList<BusLocationInfo> outLocations) {
        String locationUrl = "";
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
                // timeoutSeconds picks the endpoint here, not a timeout. Only 1 and 3 set a URL.
                if (timeoutSeconds == 1) {
                    locationUrl = buildHttpUrl(lookupString("tan", "1") + "yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id=" + idToken);
                } else if (timeoutSeconds == 3) {
                    locationUrl = buildHttpUrl(lookupString("tan", "3") + "yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV1.ashx?id=" + idToken + "&Lang=cht");
                }
                int connectTimeout = getConnectTimeout("tan", "1");
                int readTimeout = getReadTimeout("tan", "1");
                int retries = 1;
                if (!applyOverridesOnly) {
                    int override = getConnectTimeoutOverride("tan", "1");
                    if (override != 0) {
                        connectTimeout = override;
                    }
                    retries = getRetryCount("tan", "1");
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
                // All directions are fetched first, as in updateTanEstimates, so a failed download
                // leaves the stored estimates in place.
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
                        // The stop id uses the direction reported in the row, not the direction of
                        // the page being read.
                        String backValue = etaObj.getString("GoBack");
                        String stopId = prefix + etaObj.getString("StopId") + "_" + backValue;
                        int etaSeconds = -1;
                        String timeId = etaObj.getString("TimeId");
                        // TimeId is in minutes when numeric. Anything that does not parse stays
                        // -1.
                        try {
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
                        if (outLocations != null) {
                            // Only bus positions are collected; estimates are left untouched
                            if (plateNo != null) {
                                try {
                                    if (!plateNo.isEmpty()) {
                                        // A bus is placed at the coordinates of its stop. Rows
                                        // whose stop is not found, or whose coordinates fail, are
                                        // skipped.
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
                            // The "@@" prefix is added after the duplicate check, so plateNos
                            // holds bare plates.
                            if (carType != null && carType.equals("1") && !plateNo.isEmpty()) {
                                plateNo = "@@" + plateNo;
                            }
                            // Only non-negative values are minutes. Negative TimeId values pass
                            // through as status codes, so 3 becomes 180 and -2 stays -2.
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
                // In location mode the method returns after the first route.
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
}
