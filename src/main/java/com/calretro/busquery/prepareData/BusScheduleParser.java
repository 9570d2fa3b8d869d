/*
 * Fetches bus schedule JSON from a server, merges it with real-time arrivals, and stores per-stop
 * arrival estimates through EstimateTimeInfo; it can also render one stop's timetable as HTML.
 * refreshRoute joins "@"-separated route ids into one request, then calls updateEstimates for each
 * route against the same response. updateEstimates calls parseSchedule to get up to three times
 * per stopId@sequence key, formats them, and inserts one entry per stop, or a negative status code
 * for some stops without times. After all routes are processed, markDone sets each route's
 * existing counter entry to 1 under the lock that refreshRoute installed.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusScheduleParser {
    public static final String byteOrderMark = "\uFEFF";

    private static final String userAgent = "Mozilla/5.0";
    
    /**
     * When true, updateEstimates prints timings and refreshRoute keeps the last request URL and
     * response in lastUrl and lastResponse.
     */
    public boolean debug = false;
    
    public String message = "";
    
    /**
     * Replaced by the map passed to refreshRoute; markDone only overwrites entries already
     * present, setting them to 1.
     */
    public HashMap stopCounters = new HashMap(); // routeId -> flag
    /**
     * Guards stopCounters in markDone; refreshRoute swaps in the caller's object, so instances
     * given the same lock serialize their counter updates.
     */
    public Object lock = new Object();
    
    /**
     * Returns the first StopInfo, in list order, whose stopId starts with name; a null list, no
     * match, or any exception in the loop (such as a non-StopInfo element) gives null.
     */
    public static StopInfo findStopByPrefix(ArrayList stopList, String name) {
        if (stopList == null) return null;

        try {
            for (int i = 0; i < stopList.size(); i++) {
                StopInfo si = (StopInfo) stopList.get(i);
                if (si.stopId.startsWith(name)) {
                    return si;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Drops the first three characters and compares what comes before the first "_", then before
     * the first "@"; for stopId "nycABC_1@2" the first check compares "ABC". An exception on any
     * element, such as an id shorter than three characters, ends the whole search with null.
     */
    public static StopInfo findStopByStopCode(ArrayList stopList, String stopCode) {
        if (stopList == null) return null;

        try {
            for (int i = 0; i < stopList.size(); i++) {
                StopInfo si = (StopInfo) stopList.get(i);
                if (si.stopId.substring(3).split("_")[0].equals(stopCode)) {
                    return si;
                }
                if (si.stopId.substring(3).split("@")[0].equals(stopCode)) {
                    return si;
                }
            }
        } catch (Exception e) {}
        return null;
    }
    
    // builds stopId@sequence -> first three times; scheduled times covered by real-time data are dropped
    // and real-time arrivals are prepended; also records directions that need regular refresh and each direction's headway flag
    private static HashMap parseSchedule(String routeId, ArrayList stopInfoList, JSONArray p, HashMap routeNeedMap, HashMap directionHeadwayMap /*out*/) {
        HashMap scheduleMap = new HashMap(); // stopId@sequence -> eta

        try {
            int pos = 0;

            // The first three characters of routeId are the city prefix, later joined to stop
            // codes to search stop ids.
            int start = 3;

            String cc = routeId.substring(0, start);

            // Keyed by alias, each value maps ids of the form code_direction to an arrival string,
            // as the lookups below read it.
            HashMap stopArrivalMap = RealtimeFeedLoader.buildStopArrivals(routeId);
            
            // Scanning starts at 0, so every entry is checked; entries for other routes in a
            // shared response are skipped.
            for (int i = pos; i < p.length(); i++) {
                JSONObject f = p.getJSONObject(i);
                if (!f.getString("r").equals(routeId)) {
                    continue;
                }
                
                String direction = String.valueOf(f.getInt("d"));

                JSONArray stops = f.getJSONArray("s");
                
                // Directions flagged here get status -3 in updateEstimates for stops that end up
                // with no times.
                int vehicleBased = f.getInt("l");
                if (vehicleBased == 1) {
                    routeNeedMap.put(direction, 1); // direction needs to be refreshed regularly
                }

                // Defaults to 1 when "hs" is missing; only an explicit 0 makes updateEstimates
                // store status -4.
                int headway = 1;
                try {
                    headway = f.getInt("hs");
                } catch (Exception e) {}
                directionHeadwayMap.put(direction, headway);
                
                // Each "p" string splits on "#" into alias id and alias, so "5#X" maps "5" to "X";
                // an entry without "#" throws and stops reading the rest, keeping aliases already
                // read.
                HashMap stopAlias = new HashMap();
                try {
                    JSONArray alias = f.getJSONArray("p");
                    for (int t = 0; t < alias.length(); t ++) {
                        String seg = alias.getString(t);
                        String[] parts = seg.split("#");
                        
                        stopAlias.put(parts[0], parts[1]);
                    }
                } catch (Exception e) {}
                
                ArrayList routeStopTimeList = new ArrayList();

                // Counts repeat visits to the same stop code within this direction, so a second
                // visit is looked up with a "_2" suffix.
                HashMap<String, Integer> stopCountMap = new HashMap<String, Integer>();
                
                for (int j = 0; j < stops.length(); j++) {
                    JSONObject s = stops.getJSONObject(j);
                    int sn = s.getInt("s");
                    String stopCode = s.getString("i");
                    JSONArray times = s.getJSONArray("t");
                    
                    ArrayList timeList = new ArrayList();
                    ArrayList alias = new ArrayList();
                    
                    JSONArray pp = s.getJSONArray("p");
                    
                    // "t" and "p" are read as parallel arrays; a shorter "p" throws, which exits
                    // through the outer catch and returns only the schedules gathered so far.
                    for (int k = 0; k < times.length(); k++) {
                        String t = times.getString(k);
                        timeList.add(t);

                        int p2 = pp.getInt(k);
                        alias.add(p2);
                    }
                    
                    int sequenceNumber = sn;
                    RouteStopTimes rst = new RouteStopTimes(sequenceNumber, stopCode, timeList, alias);
                    routeStopTimeList.add(rst);
                }
                
                try {
                    // remove entries that real-time data already covers
                    for (int j=0; j<routeStopTimeList.size(); j++) {
                        RouteStopTimes rst = (RouteStopTimes) routeStopTimeList.get(j);
                        for (int k=0; k<rst.times.size(); k++) {
                            // Alias ids are stored as Integers, so the empty-string concatenation
                            // turns them into the String keys of stopAlias.
                            String alias = (String) stopAlias.get(""+rst.aliasIds.get(k)); // alias is in stopAlias map
                            if (stopArrivalMap.containsKey(alias)) {
                                HashMap submap = (HashMap) stopArrivalMap.get(alias);
                                
                                // check if any real-time entry belongs to this stop code
                                boolean match = false;
                                for (String busStopRouteId : (Set<String>) submap.keySet()) {
                                    if (busStopRouteId.startsWith(rst.stopCode + "_")) {
                                        match = true;
                                        break;
                                    }
                                }
                                if (match) {
                                    // Both lists shrink together, and stepping k back re-checks
                                    // the element that shifted into position k.
                                    rst.times.remove(k);
                                    rst.aliasIds.remove(k);
                                    k--;
                                }
                            }
                        }
                    }

                    // prepend the real-time arrival reported for this stop code and direction
                    for (int j=0; j<routeStopTimeList.size(); j++) {
                        RouteStopTimes rst = (RouteStopTimes) routeStopTimeList.get(j);
                        String code = rst.stopCode;
                        for (String aliasKey : (Set<String>) stopArrivalMap.keySet()) {
                            HashMap submap = (HashMap) stopArrivalMap.get(aliasKey);
                            for (String busStopRouteId : (Set<String>) submap.keySet()) {
                                // The break ends only the scan of this submap, so each alias key
                                // holding code_direction prepends a time; aliasId 0 keeps both
                                // lists the same length.
                                if (busStopRouteId.equals(code + "_" + direction)) {
                                    rst.times.add(0, (String) submap.get(busStopRouteId));
                                    rst.aliasIds.add(0, 0);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
                
                // sort each stop's times and keep the first three
                for (int j=0; j<routeStopTimeList.size(); j++) {
                    RouteStopTimes rst = (RouteStopTimes) routeStopTimeList.get(j);
                    int sn = rst.sequenceNo;
                    String code = rst.stopCode;
                    
                    // Sorting follows the merge, so prepended real-time values land wherever
                    // TimeStringComparator places them rather than staying first.
                    Collections.sort(rst.times, new TimeStringComparator());
                    
                    StringBuilder sb = new StringBuilder();
                    // Only the first three sorted times are joined with commas; four times a, b,
                    // c, d give "a,b,c", and an empty list gives "".
                    for (int k=0; k<rst.times.size() && k<3; k++) {
                        if (k>0) {
                            sb.append(",");
                        }
                        sb.append((String) rst.times.get(k));
                    }
                    
                    Integer value = stopCountMap.get(code);
                    if (value == null) {
                        value = 1;
                    } else {
                        value = value+1;
                    }
                    stopCountMap.put(code, value);
                    
                    // For code "123", direction "0" and a second visit, serialid becomes
                    // "123_0_2"; the first visit stays "123_0".
                    String serialid = code+"_"+direction;
                    if (value > 1) {
                        serialid += "_" + value;
                    }
                    
                    // Prefix matching returns the first stop in list order whose id starts with
                    // city code plus serialid.
                    StopInfo si = findStopByPrefix(stopInfoList, cc+serialid);
    
                    if (si == null) {
                        // fall back to matching the stop code
                        si = findStopByStopCode(stopInfoList, code);
                    }
                    if (si != null) {
                        // Uses the same stopId@sequenceNo key that updateEstimates reads; a later
                        // stop resolving to the same StopInfo overwrites the earlier value.
                        scheduleMap.put(si.stopId+"@"+si.sequenceNo, sb.toString());
                    }
                }
            }
        } catch(Exception e) {}

        return scheduleMap;
    }
    
    /**
     * Demo run: loads one city database, starts the real-time downloader, refreshes one route with
     * a fresh counter and lock and 4 fast retries, prints the estimates, then stops the
     * downloader.
     */
    public static void main(String[] args) {
        ArrayList cdbs = new ArrayList();
        cdbs.add("citydb/busnewyork");

        String languageCode = "Zh_tw";

        ReadBusInfoDB.initialize(cdbs, languageCode);

        BusScheduleParser bsp = new BusScheduleParser();
        bsp.debug = true;
        RealtimeFeedLoader.debug = true;
        RealtimeFeedLoader sdr = new RealtimeFeedLoader();
        
        sdr.startDownloading("nyc", 10);

        HashMap counter = new HashMap();
        Object lock = new Object();
        bsp.refreshRoute("nycMTA NYCT_M79+", counter, lock, 4);

        EstimateTimeInfo.printEstimateTime();
        
        sdr.stop();
    }

    // true if the stop's city code is known and not disabled
    public static boolean isActiveCity(String stopId) {
        // A stopId shorter than three characters throws and yields false; a city code listed more
        // than once counts as active if any listing is not disabled.
        try {
            String cc = stopId.substring(0, 3);

            for (int i = 0; i < CityCodes2.cityCodes.length; i++) {
                if (CityCodes2.cityCodes[i].equals(cc)) {
                    if (!CityCodes2.disabled[i]) { // city is not disabled
                        return true;
                    }
                }
            }
        } catch(Exception e) {}

        return false;
    }

    // check for city validity
    public static boolean isKnownCity(String stopId) {
        try {
            String cc = stopId.substring(0, 3);

            for (int i = 0; i < CityCodes2.cityCodes.length; i++) {
                if (CityCodes2.cityCodes[i].equals(cc)) {
                    return true;
                }
            }
        } catch(Exception e) {}
        
        return false;
    }

    /**
     * Returns "" when the fetch gives null or the body is not a JSON array; otherwise the HTML
     * comes from buildTimetableHtml.
     */
    public String getScheduleHtml(String routeId, String direction, String stopId, int sequenceNumber, int timeout, int numColumn, String marked) {

        String encodedRouteId = URLEncoder.encode(routeId);

        String encodedStopId = URLEncoder.encode(stopId);

        // Unlike refreshRoute, this request narrows the schedule to one stop, direction and stop
        // sequence.
        String url = HttpFetcher.resolveUrl(ServerConfig.getServerAddress()+UrlParts.getPrefix()+"zz*"+"getBusScheduleGFTS"+UrlParts.getSuffix())+"?routeid=" + encodedRouteId + "&stopid="+encodedStopId+"&direction="+direction+"&stopseq="+sequenceNumber+"&version=3.0";
        
        String response = HttpFetcher.fetch(url, timeout);
        
        if (response == null) return "";

        JSONArray rootObj = null;
        try {
            rootObj = new JSONArray(response);
        } catch (Exception e) {
        }

        if (rootObj == null) {
            return "";
        }
        
        return buildTimetableHtml(routeId, direction, stopId, rootObj, numColumn, marked);
    }

    /**
     * Finds the entry for routeId, and for direction unless it is null, then the stop whose "i"
     * equals stopId minus its three-character city prefix; if several match, the last one's table
     * is returned, and "" when none match or an exception occurs.
     */
    public String buildTimetableHtml(String routeId, String direction, String stopId, JSONArray rootObj, int numColumn, String marked) {
        String ret = "";
        
        try {
            Date d = new Date();
            // Local time as zero-padded "HH:mm", so 9:05 becomes "09:05" and plain string
            // comparison orders it correctly against times in the same format.
            String currentTime = String.format("%02d", d.getHours())+":"+String.format("%02d", d.getMinutes());

            String stopCode = stopId.substring(3);

            for (int i = 0; i < rootObj.length(); i++) {
                JSONObject f = rootObj.getJSONObject(i);
                if (!f.getString("r").equals(routeId)) {
                    continue;
                }

                String d2 = String.valueOf(f.getInt("d"));
                if (direction != null && !d2.equals(direction)) continue;

                JSONArray stops = f.getJSONArray("s");
                for (int j = 0; j < stops.length(); j++) {
                    JSONObject s = stops.getJSONObject(j);
                    if (!s.getString("i").equals(stopCode)) continue;
                    
                    JSONArray times = s.getJSONArray("t");
                    
                    StringBuilder sbTable = new StringBuilder();
                    
                    sbTable.append("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br>");

                    int count = 0;
                    boolean first = true;

                    for (int k=0; k<times.length(); k++) {
                        if (count > 0) {
                            sbTable.append("&emsp;"); // separator
                        }
                        
                        String t = times.getString(k);

                        String colored;
                        
                        // With no marked time, the first time at or after now is red, later ones
                        // teal and earlier ones grey; with a marked time, only entries equal to it
                        // are red.
                        if (marked == null) {
                            if (t.compareTo(currentTime) >= 0) {
                                if (first) {
                                    colored = "<font color=#ff0000><b>" + t + "</b></font>";
                                    first = false;
                                } else {
                                    colored = "<font color=#55aabb><b>" + t + "</b></font>";
                                }
                            } else {
                                colored = "<font color=#888888>" + t + "</font>";
                            }
                        } else {
                            if (!marked.equals(t)) {
                                colored = "<font color=#55aabb><b>" + t + "</b></font>";
                            } else {
                                colored = "<font color=#ff0000><b>" + t + "</b></font>";
                            }
                        }
                        
                        sbTable.append(colored);
                        
                        count++;
                        
                        // A line break follows every numColumn entries, so 7 times with numColumn
                        // 3 give rows of 3, 3 and 1; numColumn of 0 or less never matches and
                        // keeps one row.
                        if (count == numColumn) {
                            sbTable.append("<br>");
                            count = 0;
                        }
                    }
                    
                    ret = sbTable.toString();
                }
            }

        } catch(Exception e) {}
        
        return ret;
    }
    
    /**
     * A route absent from stopCounters is not added; only existing entries are set to 1.
     */
    public void markDone(String routeId) {
        synchronized (lock) {
            Integer value = (Integer) stopCounters.get(routeId);
            
            if (value != null) {
                stopCounters.put(routeId, 1);
            }
        }
    }

    // update all stops' estimated arrivals for the given route
    public boolean updateEstimates(String cc, String routeId, JSONArray p) {

        HashMap scheduleMap;
        HashMap routeNeedMap = new HashMap(); // directions that need regular refresh
        HashMap directionHeadwayMap = new HashMap(); // direction -> headway

        ArrayList stopInfoList = null;

        try {
            stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            
            long t1 = System.currentTimeMillis();

            scheduleMap = parseSchedule(routeId, stopInfoList, p, routeNeedMap, directionHeadwayMap);

            long t2 = System.currentTimeMillis();

            if (debug) {
                System.out.println("Total ParseBusScheduleInsied: " + (t2-t1));
            }
            
            t1 = System.currentTimeMillis();
            
            // real-time entries per stop
            HashMap stopTrip = RealtimeFeedLoader.getStopTripMap(routeId);

            t2 = System.currentTimeMillis();

            if (debug) {
                System.out.println("downloadGTFSRouteVehicle: " + (t2-t1));
            }

            // Clearing comes after the schedule and trip maps are built, so a failure while
            // building them leaves the route's stored estimates untouched.
            EstimateTimeInfo.clear(routeId);

            for (int i1 = 0; i1 < stopInfoList.size(); i1++) {
                StopInfo stopInfo = (StopInfo) stopInfoList.get(i1);

                String estimates = (String) scheduleMap.get(stopInfo.stopId+"@"+stopInfo.sequenceNo);
                
                if (estimates != null) {
                    String[] parts = estimates.split(",");

                    StringBuilder sb2 = new StringBuilder();
                    String f0_eta_description = "";
                    String eta_description = "";
                    int eta_sec = -1;
                    
                    for (int j = 0; j < parts.length; j++) {
                        String s = parts[j];

                        try {
                            // The trip id comes from the stop's HashSet, whose iteration order is
                            // unspecified, so which trip is taken when there are several is
                            // arbitrary.
                            HashSet tripIdSet = (HashSet) stopTrip.get(stopInfo.stopId);
                            if (tripIdSet != null) {
                                Iterator iterator = tripIdSet.iterator();
                                if (iterator.hasNext()) {
                                    String tripId = (String) iterator.next(); // just pick the first one
                                    f0_eta_description = tripId;
                                }
                            }
                        } catch (Exception e) {
                        }

                        int secondOrDay = -1;

                        String desc = "";
                        
                        // A part containing ":" is a clock time kept as text with code -98;
                        // otherwise it is minutes, so "7" becomes 420 seconds, and an unparsable
                        // part stays -1 with empty text.
                        if (s.contains(":")) {
                            secondOrDay = -98;
                            desc = s;
                        } else {
                            try {
                                int eta_min = Integer.parseInt(s);

                                secondOrDay = eta_min*60;
                                desc = "";
                            } catch (Exception e) {
                            }
                        }

                        // Only the first part supplies the seconds and description stored as the
                        // stop's main estimate.
                        if (j == 0) {
                            eta_sec = secondOrDay;
                            eta_description = desc;
                        }

						String nextStopMin = "";
						if (j > 0) {
							// Later parts are labelled by position, so the second part reads
							// "Next2: ".
							nextStopMin = "Next"+(j+1)+": ";
						}

                        if (sb2.toString().isEmpty() == false) {
                            sb2.append("<br>");
                        }
                        if (secondOrDay < 0) {
                            desc = "● " + nextStopMin + "<b><font color=\"#0000aa\">" + desc + "</font></b>";
							sb2.append(desc);
                        } else {
                            // Seconds go back to whole minutes, so 420 shows as "7 min".
                            desc = "● " + nextStopMin + "<b><font color=\"#0000aa\">" + (Math.round(secondOrDay / 60.0)) + " min</font></b>";
							sb2.append(desc);
                        }
                    }

                    EstimateTimeInfo.insertSingaporeEstimateTime(routeId,
                            stopInfo.stopId, f0_eta_description, eta_description,
                            eta_description, eta_sec, sb2.toString());
                } else {
                    // goBack is compared with the direction keys, which parseSchedule built with
                    // String.valueOf of "d"; a stop in a direction with neither flag gets no entry
                    // at all.
                    Integer headway = (Integer) directionHeadwayMap.get(stopInfo.goBack);

                    if (headway != null && headway == 0) {
                        // headway flag is 0 for this direction
                        EstimateTimeInfo.insertSingaporeEstimateTime(routeId,
                            stopInfo.stopId, "", "", "", -4, null);
                    } else {
                        // direction needs regular refresh
                        if (routeNeedMap.get(stopInfo.goBack) != null) {
                            EstimateTimeInfo.insertSingaporeEstimateTime(routeId,
                                    stopInfo.stopId, "", "", "", -3, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }
    
    // update all stops of the given routes (separated by "@")
    public boolean refreshRoute(String routeId, HashMap counter1, Object lock1, int fastRetryCount1) {
        // The caller's counter map and lock replace this instance's own, so markDone updates
        // shared state.
        this.stopCounters = counter1;
        this.lock = lock1;

        int fastRetryCount = fastRetryCount1;

        // The city prefix is taken from the whole input, so every route in it is assumed to share
        // the first route's prefix.
        String cc = routeId.substring(0, 3);

        String[] routes = routeId.split("@");
        
        routeId = "";

        // The timeout grows 3000 per route, so two routes give 4000 + 6000 = 10000.
        int scheduleResponseTimeout = 4000;

        for (String r : routes) {
            if (routeId.isEmpty() == false) {
                routeId += ",";
            }
            routeId += r;
            scheduleResponseTimeout += 3000;
        }

        // Routes are comma-joined before encoding, so "A@B" is sent as "A%2CB".
        routeId = URLEncoder.encode(routeId);

        String url = HttpFetcher.resolveUrl(ServerConfig.getServerAddress()+UrlParts.getPrefix()+"zz*"+"getBusScheduleGFTS"+UrlParts.getSuffix())+"?routeid=" + routeId + "&version=3.0";
        
        String response = HttpFetcher.fetchWithRetry(url, fastRetryCount, scheduleResponseTimeout);
        // On a failed fetch nothing is updated and markDone is not called.
        if (response == null) return false;

        if (debug) {
            lastUrl = url;
            lastResponse = response;
        }
        
        JSONArray rootObj = null;
        try {
            rootObj = new JSONArray(response);
        } catch (Exception e) {
        }

        if (rootObj == null) {
            return false;
        }

        boolean success = true;
        
        // Every route is processed from the same response even after a failure, and success turns
        // false if any route fails.
        for (String r : routes) {
            boolean result = updateEstimates(cc, r, rootObj);
            if (!result) {
                success = false;
            }
        }

        // Counters are marked for every route whether or not its update succeeded.
        if (stopCounters != null && lock != null) {
            for (String r : routes) {
                markDone(r);
            }
        }
        
        return success;
    }

    /**
     * Set only when debug is true, holding the last schedule request and its raw response.
     */
    public String lastUrl = "";
    public String lastResponse = "";
}
