package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Fetches fares, per-stop arrival estimates and jump-route names, and matches downloaded stop
 * entries to StopInfo records. Failures are mostly swallowed and show up as null or empty results.
 */
public class BusDataFetcher {
    public static final String UTF8_BOM = "\ufeff";
    static Pattern tableRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    static HashMap sharedMap = new HashMap();
    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public boolean debug = false;
    public String lastError = "";
    public HashMap resultMap = new HashMap();
    public Object lockObject = new Object();
    public List itemList = null;

    public HashMap fetchFares(String routeId, String firstStopId, String lastStopId, String locale) {
        HashMap result = new HashMap();
        try {
            String xno = routeId.substring(3);
            String fromId = firstStopId.split("_")[0].substring(3);
            String toId = lastStopId.split("_")[0].substring(3);
            String chtld = lookupString("tch", "5");
            String url = buildHttpUrl(chtld + "yy*cmsyy*graphql");
            int timeout1 = readIntField1("tch", "5");
            int timeout2 = readIntField2("tch", "5");
            // Stop ids lose everything from the first underscore, then their first three
            // characters, like the route id. The numbers go into the JSON unquoted, so a
            // non-numeric remainder gives an invalid body.
            String payload = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + xno + ",\"fromStopId\":" + fromId + ",\"toStopId\":" + toId + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, fromStopId: $fromStopId, toStopId: $toStopId) { edges { node { id goBack fromStopId toStopId full eFull reduced eReduced priority ePriority boardingEFull  boardingEReduce  boardingEPriority   }  } }}\"}";
            String fareJson = downloadContent(url, "POST", timeout1, timeout2, 3, payload, true, "application/json");
            // A failed download returns null, while any other exception below returns an empty
            // map. Callers can tell the two apart.
            if (fareJson == null) {
                if (debug) {
                    System.err.println("download fail: " + url);
                }
                return null;
            }
            JSONObject root = new JSONObject(fareJson);
            // Only the first edge is read. An empty edges array throws and yields the empty map.
            JSONObject faresNode = root.getJSONObject("data").getJSONObject("fares").getJSONArray("edges").getJSONObject(0).getJSONObject("node");
            int full = faresNode.getInt("full");
            int eFull = faresNode.getInt("eFull");
            int reduced = faresNode.getInt("reduced");
            int eReduced = faresNode.getInt("eReduced");
            int priority = faresNode.getInt("priority");
            int ePriority = faresNode.getInt("ePriority");
            ArrayList fareList = new ArrayList();
            // Any locale containing "en" in any case, such as "en_US", gets English labels.
            boolean isEnglish = locale.toLowerCase().contains("en");
            if (isEnglish) {
                // Each entry is "000" + label + "_" + amount + "_0_@". For example, full = 15
                // gives "000Cash Full_15_0_@".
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
            // All six fares are stored under the last stop id only.
            result.put(lastStopId, fareList);
        } catch (Exception e) {}
        return result;
    }

    public HashMap updateEstimates(String routeId, String dir, HashMap stopInfos, Object lockObj, boolean isJumpRoute) {
        resultMap = stopInfos;
        lockObject = lockObj;
        // Several route ids may be joined with "@". Each one is processed in turn, and the plate
        // sets for jump routes go into one shared result.
        String[] ids = routeId.split("@");
        HashMap result = new HashMap();
        int idx = 0;
        while (idx < ids.length) {
            String id = ids[idx];
            try {
                HashMap estimateResult = new HashMap();
                String routeName = ReadBusInfoDB.getRouteInfo(id).getNameSrc();
                int timeout = readIntField1("tpe", "11");
                String detailUrl;
                if (id.startsWith("tpe") || id.startsWith("ntp")) {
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
                // An id without a tpe or ntp prefix ends the whole call with null, and the plates
                // gathered for earlier ids are dropped.
                if (detailUrl.isEmpty()) return null;
                ArrayList stopsList = ReadStopInfo.getStopInfoByRouteId(id);
                ArrayList dirRoutes = new ArrayList();
                int lastSequence = 99999;
                Iterator stopIterator = stopsList.iterator();
                while (stopIterator.hasNext()) {
                    StopInfo stop = (StopInfo) stopIterator.next();
                    if (stop.sequenceNo < lastSequence && stop.goBack.equals("1")) {
                        lastSequence = stop.sequenceNo;
                    }
                    // Directions are listed in the order they first appear in the stop list. The
                    // downloaded pages below are indexed in that same order.
                    if (stop.goBack.equals("0") && !dirRoutes.contains("0")) dirRoutes.add("0");
                    if (stop.goBack.equals("1") && !dirRoutes.contains("1")) dirRoutes.add("1");
                }
                ArrayList rawHtmlResults = new ArrayList();
                boolean allSucceeded = true;
                Iterator dirIterator = dirRoutes.iterator();
                while (dirIterator.hasNext()) {
                    String dirStr = (String) dirIterator.next();
                    // The random integer below 99,999,999 makes repeated requests for the same
                    // direction differ in URL.
                    String fullUrl = detailUrl + "&goback=" + dirStr + "&ts=" + (int) (Math.random() * 9.9999999E7D);
                    String result2 = downloadPage(fullUrl, dir + dirStr, "GET", timeout);
                    if (result2 != null) {
                        rawHtmlResults.add(result2);
                    } else {
                        allSucceeded = false;
                        break;
                    }
                }
                // Every direction must download before anything is parsed. A single failure
                // returns null without clearing or inserting estimates.
                if (!allSucceeded) return null;
                int htmlIdx = 0;
                // the route's estimates are cleared only once, before the first insert
                boolean isFirstOfRun = false;
                Iterator allDirIterator = dirRoutes.iterator();
                while (allDirIterator.hasNext()) {
                    String currentDir = (String) allDirIterator.next();
                    int currentHtmlIdx = htmlIdx;
                    int newHtmlIdx = htmlIdx + 1;
                    // The page holds plate entries and stop entries, separated by "@_|". Without
                    // that separator, sections[1] throws, and the route is skipped by the outer
                    // catch.
                    String[] sections = ((String) rawHtmlResults.get(currentHtmlIdx)).split("@_\\|");
                    if (debug) System.out.println((String) rawHtmlResults.get(newHtmlIdx - 1));
                    HashMap ntHtmlIndices = new HashMap();
                    try {
                        String[] ntHtmlSections = sections[0].split("\\|");
                        for (int ntHtmlItemIdx = 0; ntHtmlItemIdx < ntHtmlSections.length; ntHtmlItemIdx++) {
                            String[] parts = ntHtmlSections[ntHtmlItemIdx].split(",");
                            if (parts.length >= 4) {
                                String prefix = parts[0];
                                String liStatus = parts[1];
                                int sequence = Integer.parseInt(parts[2]);
                                String goBackFlag = parts[3];
                                if (goBackFlag.equals(currentDir)) {
                                    // A plate whose status field is "l" keeps an "@@" marker.
                                    // Non-jump routes store it with the marker, and jump routes
                                    // strip it.
                                    if (liStatus.equals("l")) prefix = "@@" + prefix;
                                    // Plates are keyed by their sequence field, and that key is
                                    // matched against the 0-based position of the stop entry
                                    // below. For example, sequence 0 pairs with the first stop
                                    // entry.
                                    ntHtmlIndices.put(sequence, prefix);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // plate entries after the first malformed one are ignored
                    }
                    HashSet busStopItems = new HashSet();
                    // Stop entries are separated by "|", and their fields by "_,". Entries with
                    // fewer than three fields still advance the position.
                    String[] busStopSections = sections[1].split("\\|");
                    int busStopIdx = 0;
                    for (int si = 0; si < busStopSections.length; si++) {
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
                                if (ntHtmlIndices.get(Integer.valueOf(oldBusStopIdx)) != null) {
                                    ntPlateNum = (String) ntHtmlIndices.get(Integer.valueOf(oldBusStopIdx));
                                }
                                // Stop ids already assigned in this direction are passed in and
                                // recorded, so repeated stop names can resolve to different stops.
                                String stopId = findUnusedStopId(stopsList, currentDir, stopName, busStopItems);
                                if (stopId != null) {
                                    busStopItems.add(stopId);
                                    if (stopId != null) {
                                        // Jump routes only collect plate numbers per stop id. They
                                        // never clear or insert estimates, and they are not marked
                                        // done.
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
                            busStopIdx++;
                        }
                    }
                    htmlIdx = newHtmlIdx;
                }
                // The plate map is replaced only after every direction has been parsed. For jump
                // routes it is replaced with an empty map.
                EstimateTimeInfo.clearEstimatePlateNum(id);
                EstimateTimeInfo.setEstimatePlateNum(id, estimateResult);
            } catch (Exception ex2) {
                // a route that fails is skipped
            }
            // This runs even when the route threw above, so a skipped route is still marked done.
            if (!isJumpRoute) markDone(id);
            idx++;
        }
        return result;
    }

    public HashMap matchStopIndexes(ArrayList arrayList, String dir, ArrayList stops) {
        HashMap result = new HashMap();
        try {
            HashSet usedSequences = new HashSet();
            for (int i = 0; i < stops.size(); i++) {
                // For each name in order, the first unused stop in the given direction with the
                // same name is taken. A name listed twice therefore maps to two distinct
                // sequences. Unmatched positions get no key.
                for (StopInfo stop : (ArrayList<StopInfo>) arrayList) {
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

    public HashMap matchStopsByLocation(ArrayList arrayList, String[] arr, String dir) {
        HashMap result = new HashMap();
        try {
            int i = 0;
            while (i < arr.length) {
                String[] parts = arr[i].split("_,");
                // Only entries with exactly five fields are used. The third field is read as
                // latitude and the fourth as longitude.
                if (parts != null && parts.length == 5) {
                    String name = parts[0];
                    double lat = Double.parseDouble(parts[2]);
                    double lon = Double.parseDouble(parts[3]);
                    String bestStopId = null;
                    // The starting value exceeds any distance, so the first stop in the direction
                    // always wins initially.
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
                        // The key is the nearest stop id. When two entries share a nearest stop,
                        // the later name overwrites the earlier one.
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

    public HashSet fetchJumpRouteNames() {
        HashSet jumpNames = new HashSet();
        try {
            String url = "https://ebus.gov.taipei/ebus";
            // Line breaks are removed because "." in the regex below does not match them. Without
            // this, a section or list item spanning lines would be missed.
            String html = fetchWithRedirects(url, "", "GET", null, false, 8000, 8000, 3).replace("\r\n", "").replace("\n", "");
            // The first occurrence of the marker, with its leading space, starts the section. The
            // section ends at the next closing section tag. If either is absent, the result is the
            // empty set.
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
}
