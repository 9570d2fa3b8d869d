/*
 * Turns a bus's reported stop times into display rows appended to the caller's CarInfo list, then
 * may add predicted arrival rows for the stops ahead and returns a summary string. The first pass
 * reads the JSON array of reported stops. Unless the flag or a stop message stops it, the second
 * pass starts at the nearest unreported stop in the plate's ETA map and walks the route in
 * sequence order. Each stop's time comes either from its ETA seconds added to the current clock or
 * from the last known time shifted by the difference in approximate travel offsets. The private
 * helpers parse, shift and compare "HH:mm" strings and look stops up by id.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrivalListBuilder {

    /**
     * Converts "HH:mm" to minutes since midnight, so "08:15" gives 495; a null string, one without
     * exactly one colon, or one with non-numeric parts yields 0 instead of throwing.
     */
    private int parseMinutes(String timeStr) {
        try {
            String[] parts = timeStr.split(":");
            if (parts.length == 2) {
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Returns the forward gap in seconds and wraps past midnight: "23:50" to "00:10" gives -1420,
     * plus 1440 is 20 minutes, so 1200 seconds.
     */
    private int secondsBetween(String startTime, String endTime) {
        try {
            // Cutting to five characters lets "HH:mm:ss" values parse; with three parts
            // parseMinutes would return 0.
            if (startTime.length() > 5) startTime = startTime.substring(0, 5);
            if (endTime.length() > 5) endTime = endTime.substring(0, 5);
            int start = parseMinutes(startTime);
            int end = parseMinutes(endTime);
            int diff = end - start;
            if (diff < 0) diff += 1440; 
            return diff * 60;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Linear search for an exact stopId match; returns null when nothing matches, and also when
     * stops is null, because the exception is swallowed.
     */
    private StopInfo findStopById(ArrayList<StopInfo> stops, String stopId) {
        try {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).stopId.equals(stopId)) {
                    return stops.get(i);
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * The direction must match exactly, but only the part of stopId before the first underscore is
     * compared with the requested id.
     */
    private StopInfo findStopInRoute(ArrayList<StopInfo> stopDatas, String goback, String stopId) {
        if (stopDatas == null) return null;
        for (StopInfo stopData : stopDatas) {
            if (stopData.goBack.equals(goback) && stopData.stopId.split("_")[0].equals(stopId)) {
                return stopData;
            }
        }
        return null;
    }

    /**
     * Adds a possibly negative offset and wraps into one day: "23:50" plus 20 is 1450, which wraps
     * to 10, giving "00:10"; "00:10" minus 20 is -10, and ((-10 % 1440) + 1440) % 1440 = 1430
     * gives "23:50".
     */
    private String addMinutesToTime(String timeStr, int minutesToAdd) {
        int totalMinutes = parseMinutes(timeStr) + minutesToAdd;
        totalMinutes = ((totalMinutes % 1440) + 1440) % 1440;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes - (hours * 60);
        
        if (hours >= 24) {
            hours = hours - 24;
        }
        
        return String.format("%02d:%02d", hours, minutes);
    }
    
    /**
     * Signed difference with no midnight wrap, unlike secondsBetween: "23:58" to "00:02" gives
     * -1436.
     */
    private int minutesDifference(String startTime, String endTime) {
        try {
            if (startTime.length() > 5) startTime = startTime.substring(0, 5);
            if (endTime.length() > 5) endTime = endTime.substring(0, 5);
            
            int start = parseMinutes(startTime);
            int end = parseMinutes(endTime);
            return end - start;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Appends rows to carList and returns "matchedStopId,arrivalTime,count". The early returns
     * inside give "" instead. Any exception escaping the inner blocks is swallowed, and the
     * defaults set below are returned.
     */
    public String buildCarInfoList(ArrayList<CarInfo> carList, JSONArray stopTimeArray, 
                                   HashMap<String, Integer> approxTimes, String routeId, 
                                   String plateNumNb, int clientType, String stopPlateNumNb, 
                                   int includeArrivalListFlag, String userLanguage) {

        ArrayList<StopInfo> routeStops = null;
        StopInfo matchedStop = null;
        String arrivalTime = "";
        int numArrivalStops = 0;
        String lastGoBack = "-1";

        try {
            routeStops = ReadStopInfo.getStopInfoByRouteId(routeId);
            int uniqueId = 0;
            // processedStops is keyed by the "s" and "t" strings joined together, so repeated JSON
            // entries add one row only. currentTimeMap keeps each stop's reported time for the
            // duplicate check in the prediction pass.
            HashSet<String> processedStops = new HashSet<>();
            HashMap<String, String> currentTimeMap = new HashMap<>();
            ArrayList<String> previousStopIds = new ArrayList<>();
            
            // time and approximate travel time of the last known stop
            String lastStopTime = null;
            Integer lastApproxTime = null;

            for (int i = 0; i < stopTimeArray.length(); i++) {
                JSONObject stopTimeObj = stopTimeArray.getJSONObject(i);
                String jsonStopId = stopTimeObj.getString("id");
                String jsonStopS = stopTimeObj.getString("s");
                String jsonStopT = stopTimeObj.getString("t");
                String jsonLastGoBack = stopTimeObj.getString("d");
                String jsonStopKey = jsonStopS + jsonStopT;
                
                if (processedStops.contains(jsonStopKey)) continue;
                
                // The lookup id is the first three characters of routeId followed by the JSON id.
                // A routeId shorter than three characters throws, which ends the whole method
                // through the outer catch.
                StopInfo currentStop = findStopInRoute(routeStops, jsonLastGoBack, routeId.substring(0, 3) + jsonStopId);
                if (currentStop == null) continue;
                
                // uniqueId flips between 0 and 1 whenever "d" differs from the previous accepted
                // entry. Because lastGoBack starts as "-1", the first entry normally gets 1.
                if (!lastGoBack.equals(jsonLastGoBack)) {
                    uniqueId = 1 - uniqueId;
                }
                
                // Keeps only the two most recent stop ids, newest first: after A, B, C the list
                // goes [A], then [B,A], then remove index 1 to [B] and add C to get [C,B].
                if (previousStopIds.size() >= 2) {
                    previousStopIds.remove(1);
                }
                
                currentTimeMap.put(currentStop.stopId, jsonStopT);
                previousStopIds.add(0, currentStop.stopId);
                
                carList.add(new CarInfo(currentStop.sequenceNo + "", currentStop.goBack, currentStop.name(), jsonStopT, uniqueId, null));
                processedStops.add(jsonStopKey);
                
                // Tracks the last reported stop only when approxTimes is given. A stop missing
                // from that map leaves lastApproxTime null, which disables the extrapolation
                // branch below.
                if (approxTimes != null) {
                    lastApproxTime = approxTimes.get(currentStop.stopId);
                    lastStopTime = jsonStopT;
                }
                
                lastGoBack = jsonLastGoBack;
            }
            
            // Counts every row in carList, including any rows the caller added before this call.
            numArrivalStops = carList.size();
            
            if (includeArrivalListFlag != 0) return "";

            if (stopPlateNumNb == null) {
                try {
                    // Sentinel minimum; only ETAs of at least 0 and below this value can be
                    // chosen.
                    int minEtaSeconds = 9999999;
                    String[] directions = {"0", "1"};
                    
                    HashMap<String, Integer> plateEtaMap = EstimateTimeProvider.getPlateNumEstimateTime(routeId, plateNumNb);
                    if (plateEtaMap == null || plateEtaMap.size() == 0) return "";
                    
                    // nearest stop not yet reported, by estimated seconds
                    String nearestStopId = null;
                    for (String stopId : plateEtaMap.keySet()) {
                        int eta = plateEtaMap.get(stopId);
                        // The two most recently reported stops are excluded, so the prediction
                        // starts past the bus's current position.
                        if (!previousStopIds.contains(stopId) && eta < minEtaSeconds && eta >= 0) {
                            minEtaSeconds = eta;
                            nearestStopId = stopId;
                        }
                    }
                    
                    if (nearestStopId == null) return "";
                    
                    matchedStop = findStopById(routeStops, nearestStopId);
                    if (matchedStop == null) return "";
                    
                    // Client type 2 lists only the matched stop's direction; otherwise direction
                    // "0" is listed first and then "1".
                    if (clientType == 2 && matchedStop.goBack != null) {
                        directions = new String[]{matchedStop.goBack};
                    }
                    
                    boolean headerAdded = true;
                    String returnDirection = "";
                    boolean endingStopAdded = false;
                    boolean firstStopPassed = false;
                    boolean isBaseStopFound = false;
                    
                    for (String currentDirection : directions) {
                        ArrayList<StopInfo> directionStops = new ArrayList<>();
                        for (StopInfo stopItem : routeStops) {
                            if (stopItem.goBack.equals(currentDirection)) {
                                directionStops.add(stopItem);
                            }
                        }
                        
                        Collections.sort(directionStops, new StopSequenceComparator3(this));
                        
                        boolean firstStopFound = false;
                        for (StopInfo stopItem : directionStops) {
                            if (!stopItem.goBack.equals(currentDirection)) continue;
                            // isBaseStopFound and firstStopPassed live outside the direction loop.
                            // Once the nearest stop is reached in direction "0", every direction
                            // "1" stop is eligible; if the nearest stop is in direction "1", all
                            // direction "0" stops are skipped.
                            if (stopItem.stopId.equals(nearestStopId)) isBaseStopFound = true;
                            if (!isBaseStopFound) continue;
                            
                            Object stopData = plateEtaMap.get(stopItem.stopId);
                            if (stopData != null) firstStopPassed = true;
                            if (firstStopPassed == false) continue;
                            
                            Integer etaObj = plateEtaMap.get(stopItem.stopId);
                            String estimatedTime;
                            boolean fromPlateEta = false;
                            
                            // Extrapolate when an anchor exists and the stop has no ETA, or once
                            // extrapolation has begun in this direction. For example, anchor
                            // "10:00" with offset 12 and stop offset 20 gives
                            // addMinutesToTime("10:00", 8) = "10:08".
                            if (lastApproxTime != null && (etaObj == null || firstStopFound)) {
                                // extrapolate from the last known time with the approximate travel times
                                firstStopFound = true;
                                try {
                                    Integer baseETA = approxTimes.get(stopItem.stopId);
                                    // A stop with no approximate offset, or with estimateTime -2,
                                    // -3 or -4, gets no row at all.
                                    if (baseETA == null || 
                                        stopItem.estimateTime == -2 || stopItem.estimateTime == -3 || stopItem.estimateTime == -4) {
                                        continue;
                                    }
                                    estimatedTime = addMinutesToTime(lastStopTime, baseETA.intValue() - lastApproxTime.intValue());
                                } catch (Exception e) {
                                    estimatedTime = "-";
                                }
                            } else {
                                if (etaObj == null) continue;
                                // The current local hour and minute come from the Date getters.
                                // ETA seconds are integer-divided into minutes, so 09:58 with 150
                                // s adds 2 minutes and gives "10:00".
                                Date currentDate = new Date();
                                String currentHHmm = String.format("%02d", currentDate.getHours()) + ":" + String.format("%02d", currentDate.getMinutes());
                                
                                if (stopItem.estimateTime == -2 || stopItem.estimateTime == -3 || stopItem.estimateTime == -4) continue;
                                
                                estimatedTime = addMinutesToTime(currentHHmm, (etaObj.intValue() / 60));
                                
                                // skip stops already reported at about the same time
                                String prevStopTime = currentTimeMap.get(stopItem.stopId);
                                // Drops a prediction within 5 minutes of that stop's reported
                                // time: 10:03 against 10:00 is skipped, but 10:05 is kept.
                                if (prevStopTime != null) {
                                    int minuteDiff = minutesDifference(estimatedTime, prevStopTime);
                                    if (minuteDiff < 0) minuteDiff = -minuteDiff;
                                    if (minuteDiff < 5) continue;
                                }
                                
                                try {
                                    // A plate-ETA row becomes the new anchor, so later stops
                                    // without an ETA are shifted from this stop's time and offset.
                                    lastApproxTime = (approxTimes != null) ? approxTimes.get(stopItem.stopId) : null;
                                    fromPlateEta = true;
                                    // arrivalTime is set only for the nearest stop chosen above
                                    // and is returned in the summary.
                                    if (stopItem.stopId.equals(matchedStop.stopId)) {
                                        arrivalTime = estimatedTime;
                                    }
                                } catch (Exception e) {}
                                lastStopTime = estimatedTime;
                            }

                            // One header row of type 2 goes before the first predicted row.
                            // English is chosen when the lowercased language contains "en".
                            if (headerAdded) {
                                String headerText = userLanguage.toLowerCase().contains("en") 
                                    ? "Predicted trip stop arrival time" 
                                    : "以下是本車將到站各站時間預測";
                                carList.add(new CarInfo(" ", "0", headerText, "", 2, null));
                                headerAdded = false;
                            }
                            
                            // One type 5 separator goes before the first direction "1" row. This
                            // happens only when both directions are listed and a direction "0" row
                            // was already added.
                            if (endingStopAdded && directions.length == 2 && 
                                stopItem.goBack.equals("1") && returnDirection.isEmpty()) {
                                
                                String labelText = userLanguage.toLowerCase().contains("en") ? "Go Back" : "返程";
                                carList.add(new CarInfo(" ", "0", labelText, "", 5, null));
                                returnDirection = stopItem.goBack;
                            }
                            
                            // Type 3 marks rows from plate ETAs and type 4 marks extrapolated
                            // rows; only these rows carry the StopInfo.
                            int carInfoType = fromPlateEta ? 3 : 4;
                            carList.add(new CarInfo(stopItem.sequenceNo + "", stopItem.goBack, stopItem.name(), estimatedTime, carInfoType, stopItem));
                            
                            if (stopItem.goBack.equals("0")) {
                                endingStopAdded = true;
                            }
                        }
                    }
                } catch (Exception e) {}

            } else {
                try {
                    // A message is added only when the value splits into exactly two parts on "@":
                    // the first part is the local text and the second the English text.
                    String[] msgParts = stopPlateNumNb.split("@");
                    if (msgParts.length == 2) {
                        String selectedMessage = userLanguage.toLowerCase().contains("en") ? msgParts[1] : msgParts[0];
                        carList.add(new CarInfo(" ", "0", selectedMessage, "", 2, null));
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        
        // Without a matched stop, for example on the stop message path, the result looks like
        // "@,,N".
        String matchedStopId = (matchedStop != null) ? matchedStop.stopId : "@";
        return matchedStopId + "," + arrivalTime + "," + numArrivalStops;
    }
    

}
