/*
 * Refreshes the per-stop times stored in the schedule table from live bus data, one pass per run.
 * runScheduleUpdate builds the route filter from its arguments and waits for ReadBusInfoDB to load
 * the city databases. It then fixes the time window in the static nowTime, midTime and farTime
 * strings, opens a JDBC connection and calls updateSchedules. updateSchedules selects trips whose
 * full flag is 0, keeps one row per route or per route, direction and weekday set, gets live data
 * by the three-letter prefix of the route id, and hands it to a builder for that prefix. Each
 * single-summary builder returns nWithTime^nTotal^firstTime^seq*HH:mm*stopId@..., the kee and htp
 * builders return lists of such strings, and updateSchedules writes each summary into stoptime,
 * full, ntime and nstation of the row whose arrivaltime equals firstTime. Times are zero-padded
 * HH:mm strings compared as text, and weekdays are digit strings with Sunday as 0, matched with
 * LIKE.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class ScheduleUpdater
{
    /**
     * Zero-padded HH:mm strings set by runScheduleUpdate before updateSchedules runs: nowTime is
     * the start of the window, midTime is now plus 90 minutes and farTime is now plus 120 minutes.
     * updateSchedules reads farTime directly from this static field, so calling it without
     * runScheduleUpdate leaves farTime empty.
     */
    public static String  nowTime          = "";
    public static String  midTime          = "";
    public static String  farTime          = "";
    public static int     counter          = 0;

    /**
     * SQL fragment appended unbound to the updateSchedules query, either empty or of the form "
     * and (...) " as built by buildRouteFilter; empty means every route.
     */
    public static String  routeFilter      = "";
    /**
     * Only downloadText reads this flag, to print the URL being fetched and any non-200 response
     * code.
     */
    public static boolean verbose          = false;

    public static String  scheduleTableName = "scheduletest";
    /**
     * Sent as the User-Agent request header on every download made by downloadText.
     */
    private final static String               userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
    
    // -Dbusquery.db.host=… (and .port, .user, .password, .name) point the job at another MySQL/MariaDB
    private static String         dbUser = System.getProperty("busquery.db.user", "db_user");
    /**
     * These connection settings are read once, when the class is initialised, so the system
     * properties must be set before ScheduleUpdater is first touched; changing them later has no
     * effect on openDatabase.
     */
    private static String         dbPassword = System.getProperty("busquery.db.password", "CHANGE_ME");
    private static String         dbPort = System.getProperty("busquery.db.port", "3306");
    private static String         dbHost = System.getProperty("busquery.db.host", "127.0.0.1");
    private static String         dbName = System.getProperty("busquery.db.name", "bus_schedule");

    /**
     * Each name is appended, in this order, to the citydb base directory in runScheduleUpdate, and
     * the resulting list of paths is what ReadBusInfoDB.initialize receives.
     */
    public static String[]          cityDbNames = { "busnewtpedb", "bustainan", "bushsinchu", "bushsinchucounty", "buschanghuacounty",
            "busyilancounty", "bushualiencounty", "buschiayi", "busksdb", "bustaichungdb", "buskeelungdb", "bustaoyuandb", "busdb",
            "busintercity", "bustaitung", "buspingtong", "busmiali", "busnanto", "busyunlin", "buschiyicounty", "buskinmeng",
            "buspenghu", "bushsinchutechpark" };

    /**
     * Indexed with Sunday at 0, the same numbering that runScheduleUpdate derives from
     * Calendar.DAY_OF_WEEK for the weekday column.
     */
    public static String[]          weekdayNames = { 
            "Sunday", 
            "Monday", 
            "Tuesday", 
            "Wednesday", 
            "Thursday", 
            "Friday", 
            "Saturday"}; 

    /**
     * Converts "HH:mm" to minutes since midnight by splitting on the colon: "17:30" gives 17*60+30
     * = 1050. Any seconds part is ignored, a string without a colon throws
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static int toMinutes(String Hhmm)
    {
        String hhmm[] = Hhmm.split(":");
        return Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
    }

    /**
     * Returns the second time minus the first with no wrap past midnight: ("08:00", "08:25") gives
     * 25, while ("23:50", "00:10") gives 10 - 1430 = -1420.
     */
    public static int timeDiffMinutes(String Hhmm0, String Hhmm1)
    {
        int m0 = toMinutes(Hhmm0);
        int m1 = toMinutes(Hhmm1);
        return m1 - m0;
    }
    
    /**
     * Counts schedule rows for the route in the given direction whose weekday string contains the
     * weekday digit. Callers pass direction "1" and treat a count above zero as "this route has
     * its own return-direction schedule", which switches on direction filtering and sequence
     * renumbering. Any SQL error yields 0.
     */
    public static int countDirectionSchedules(Connection dbConn, String routeId, String goBack, int weekday)
    {
        int returnCount = 0;
        try
        {
            String sql = 
                "select count(*) from schedule " + 
                "where direction=? " +
                "and routeid=? " +
                "and weekday like ?"; 
            PreparedStatement stmt = dbConn.prepareStatement(sql);
            stmt.setString(1, goBack);
            stmt.setString(2, routeId);
            // The LIKE pattern matches the digit anywhere in the stored string, so weekday 3
            // matches a row stored as "135" but not one stored as "1246".
            stmt.setString(3, "%" + weekday + "%");
            ResultSet rs = stmt.executeQuery();
            // count(*) always yields exactly one row, so this reads the count or leaves 0 if the
            // query failed before this point.
            if (rs.next()) returnCount = rs.getInt(1);
            rs.close();
            stmt.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return returnCount;
    }

    /**
     * Returns d0 minus d1 (the reverse order of timeDiffMinutes) in whole minutes, truncating
     * toward zero: a gap of 9 minutes 59 seconds gives 9.
     */
    public static int dateDiffMinutes(java.util.Date d0, java.util.Date d1)
    {
        return (int) ((d0.getTime() - d1.getTime()) / (60 * 1000));
    }

    /**
     * Adds minutes to an HH:mm time and wraps the hour once forward: "23:50" plus 20 is 1430 + 20
     * = 1450 minutes, H = 24, M = 10, and H becomes 0, giving "00:10". "08:00" plus 7 gives
     * "08:07".
     */
    public static String addMinutesToTime(String Hhmm, int minutes)
    {
        int m = toMinutes(Hhmm) + minutes;
        int H = m / 60;
        int M = m - H * 60;
        if (H >= 24) H = H - 24;
        else if (H < 0) H = H + 24;
        return String.format("%02d:%02d", H, M);
    }

    // Returns nStationWithTime^nStationTotal^firstPredTime^sequence*time*stopId@...
    public static String buildStopPredictions(String routeId, String goBack, String buff)
    {
        String result = "";
        // Stop list of the route from the loaded city databases; if it is null, findStopSequence
        // returns null for every stop, so no timed stop is listed.
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        try
        {
            // The body is a JSON array and only its first object is read; its "stopInfo" array
            // holds one record per stop with predictionTime, seq and name.
            JSONArray initialSchedules = new JSONArray(buff);
            JSONObject routeScheduleJson = initialSchedules.getJSONObject(0);
            JSONArray stopInfosArray = routeScheduleJson.getJSONArray("stopInfo");
    
            String scheduleJoined    = "";
            String firstPredTime = "";
            int    nStationTotal = 0;
            int    nStationWithTime = 0;
            for (int i=0; i < stopInfosArray.length(); i++)
            {
                JSONObject StopInfoJSONObject = stopInfosArray.getJSONObject(i);
                String strPredTime = StopInfoJSONObject.getString("predictionTime");
                int stopSequence = StopInfoJSONObject.getInt("seq");
                String stopId = "";
                String arrivalStopName = StopInfoJSONObject.getString("name");
                // Names are passed through DBBusInfoToApiAi.removeSpecialChar before matching,
                // because findStopSequence compares them by exact equality with StopInfo.name().
                arrivalStopName = DBBusInfoToApiAi.removeSpecialChar(arrivalStopName);
                // A predictionTime containing ':' is a clock time; records without one are counted
                // in nStationTotal only. substring(0, 5) keeps the leading "HH:mm" and throws for
                // a shorter string, which ends the method with an empty result.
                if (strPredTime.contains(":"))
                {
                    strPredTime = strPredTime.substring(0, 5);
                    // firstPredTime is taken only from the seq 1 record that has a clock time; if
                    // that stop has none, the summary's third field stays empty and
                    // updateSchedules finds no row to update.
                    if (stopSequence == 1) firstPredTime = strPredTime;
                    String strPair = findStopSequence(stopInfos, goBack, arrivalStopName, stopSequence);
                    // A timed stop whose name cannot be matched is skipped before nStationTotal is
                    // incremented, so it counts neither as timed nor in the total.
                    if (strPair == null) continue;
                    Integer.parseInt(strPair.split("_")[0]);
                    stopId = strPair.split("_")[1];
                    if (!scheduleJoined.isEmpty()) scheduleJoined = scheduleJoined + "@";
                    // The entry uses the feed's seq and the stripped stop id from the database
                    // match; the database sequence returned in the pair is not used.
                    scheduleJoined += stopSequence + "*" + strPredTime + "*" + stopId;
                    nStationWithTime++;
                }
                nStationTotal++;
            }
            
            // For example 3 timed stops out of 5 give
            // "3^5^08:00^1*08:00*4101@2*08:04*4102@3*08:09*4103".
            result = nStationWithTime + "^" + nStationTotal + "^" + firstPredTime + "^" + scheduleJoined; 
            
        }
        catch (Exception ex)
        {
            // On any parse error the method returns "", which updateSchedules treats as a summary
            // without four fields and skips.
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Builds the summary for the next scheduled trip from a JSON array of records with TimeId and
     * StopId. It finds the next departure after strArrTime, gives up when that departure is under
     * ten minutes away, maps stop ids to sequences, sorts them, and turns each TimeId into a clock
     * time relative to the departure. It returns null when there is no next trip, the trip is too
     * close or the route has no stops, and "" when no stop could be placed.
     */
    public static String buildScheduleSummary(Connection dbConn, String strArrTime, int weekday, String routeId,
            String goBack, String buff, String routeCity)
    {
        String result = "";
        
        // Result is "HH:mm" or "HH:mm@@version"; null means no later row for this route, direction
        // and weekday, so nothing is built.
        String strArrTime2 = findNextArrivalTime(dbConn, strArrTime, routeId, goBack, weekday);
        if (strArrTime2 == null) return null;
        String strCompoundTime2 = strArrTime2.split("@@")[0];
        
        // The schedule version, when set, gives the sequence the trip starts at
        int topSequence = 1;
        // The sequence is the part of the version before '_': a next trip of "08:30@@5_2" gives
        // topSequence 5, so stops numbered below 5 are left out and the walk must begin at stop 5.
        if (strArrTime2.split("@@").length > 1)
            topSequence = Integer.parseInt(strArrTime2.split("@@")[1].split("_")[0]);

        java.util.Date dApiAiStartTime = new Date();
        java.util.Date d0 = null;
        java.util.Date d1 = null;
        try
        {
            // Builds today's date as yyyy/MM/dd; SimpleDateFormat parses a year of more than two
            // digits literally under the yy pattern, so both times resolve to today's date in the
            // default time zone.
            String strToday = String.format("%04d", dApiAiStartTime.getYear() + 1900) + "/" + String.format("%02d", dApiAiStartTime.getMonth() + 1) + "/" + String.format("%02d", dApiAiStartTime.getDate());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            d1 = dateFormat.parse(strToday + " " + strArrTime + ":00");
            d0 = dateFormat.parse(strToday + " " + strCompoundTime2 + ":00");
            // Minutes from strArrTime to the next departure: asked at 08:00 with a next trip at
            // 08:05 gives 5 and returns null, while a next trip at 08:20 gives 20 and the build
            // goes on.
            int nearMinutes = dateDiffMinutes(d0, d1);
            if (nearMinutes < 10) return null;
        }
        catch (Exception ex)
        {
        }
        
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        // Without stop data no stop id can be mapped, so the caller gets null and skips this
        // direction.
        if (stopInfos == null) return null;
        
        try
        {
            // Lowest sequenceNo among direction "1" stops. Subtracting it and adding 1 renumbers
            // direction "1" stops from 1: with that direction stored as 21 to 40, stop 23 becomes
            // 3.
            int scheduleOffsetSequence = 10000;
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < scheduleOffsetSequence)
                {
                    scheduleOffsetSequence = sInfo.sequenceNo;
                }
            }
            
            // A count above zero means direction "1" has its own schedule rows for this weekday;
            // then stops of the other direction are dropped and direction "1" stops are
            // renumbered. With zero every matched stop is kept with its stored sequence.
            int hasMultDirection = countDirectionSchedules(dbConn, routeId, "1", weekday);            
            JSONArray strCompoundArivalTime2Array = new JSONArray(buff);
            
            ArrayList<String> arrivalSchedules = new ArrayList<String>();
            int total = 0;
            for (int i=0; i < strCompoundArivalTime2Array.length(); i++)
            {
                JSONObject rec = strCompoundArivalTime2Array.getJSONObject(i);
                // TimeId is read through toString so that both numeric and string JSON values
                // parse; despite the variable name, the value is applied as minutes when the clock
                // time is computed below.
                int waitSeconds = Integer.parseInt(rec.get("TimeId").toString());
                String arrivalStopId = rec.getString("StopId");
                // Pair is "sequence_goBack" of the first stored stop whose stripped id equals the
                // feed's StopId; unmatched records are ignored entirely.
                String strPair = findSequenceByStopId(stopInfos, arrivalStopId);
                if (strPair != null)
                {
                    int sequence = Integer.parseInt(strPair.split("_")[0]);
                    String createForAnotherDirection = strPair.split("_")[1];
                    
                    // total counts every matched stop of the chosen direction, including those
                    // later cut by topSequence or by the walk, so it is the denominator for the
                    // full flag.
                    if (!createForAnotherDirection.equals(goBack) && hasMultDirection > 0) continue;
                    total++;
                    
                    if (createForAnotherDirection.equals("1") && hasMultDirection > 0)
                        sequence = sequence - scheduleOffsetSequence + 1;
                    if (sequence >= topSequence)
                        arrivalSchedules.add(sequence + "*" + waitSeconds + "*" + arrivalStopId);
                }
            }

            // Sorted with StopStequenceComparator before the walk; the walk accepts the list only
            // when the first entry carries topSequence.
            Collections.sort(arrivalSchedules, new StopSequenceComparator());

            StringBuilder scheduleJoined = new StringBuilder();
            int lastArrivalTime = -1;
            int firstArrivalTime = 0;
            int succ = 0;
            for (int i = 0; i < arrivalSchedules.size(); i++)
            {
                String scheduleStop = arrivalSchedules.get(i);
                int sequence = Integer.parseInt(scheduleStop.split("\\*")[0]);
                // If the first sorted entry is not the start stop, the loop ends at once, succ
                // stays 0 and the method returns "".
                if (i==0 && sequence != topSequence) break;
                String strW = scheduleStop.split("\\*")[1];
                int shouldWaitSeconds = Integer.parseInt(scheduleStop.split("\\*")[1]);
                // Apart from the negative case, a value smaller than the last kept one ends the
                // walk, so the kept values never decrease along the trip.
                if (shouldWaitSeconds < 0)
                {
                    // Not departed yet: skipped after the first stop, stops the trip before it
                    if (lastArrivalTime != -1) continue;
                    break;
                }
                else if (shouldWaitSeconds < lastArrivalTime)
                    break;
                // The start stop's value becomes the base; every other stop's offset is measured
                // from it, so the start stop lands exactly on the next departure time.
                if (sequence == topSequence) firstArrivalTime = shouldWaitSeconds; 
                // Clock time is the next departure plus (value minus base) minutes plus 30
                // seconds: departure 08:30, base 4 and value 11 give 08:37:30, printed as "08:37".
                java.util.Date dNew = addMillis(d0, (shouldWaitSeconds - firstArrivalTime) * 60 * 1000 + (30 * 1000));
                String nextArrivalTime = String.format("%02d", dNew.getHours()) + ":" + String.format("%02d", dNew.getMinutes());
                if (!scheduleJoined.toString().isEmpty()) scheduleJoined.append("@");
                scheduleJoined.append(sequence + "*" + nextArrivalTime + "*" + scheduleStop.split("\\*")[2]);
                succ++;
                lastArrivalTime = shouldWaitSeconds;
            }
            // "" tells updateSchedules there is nothing to write for this trip.
            if (succ == 0) return "";
            // The count is the number of stops placed, total the matched stops of the direction,
            // and the third field the next departure that updateSchedules uses to find the row.
            return succ + "^" + total + "^" + strCompoundTime2 + "^" + scheduleJoined.toString();
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    // Next scheduled arrival after the given time, with "@@version" appended when a version is set
    public static String findNextArrivalTime(Connection dbConn, String afterTime, String routeId, String goBack, int weekday)
    {
        String scheduleStops = null;
        try
        {
            // arrivaltime is compared as text, which follows clock order only because the values
            // are zero-padded HH:mm; ordering by it with limit 1 returns the earliest departure
            // strictly after afterTime.
            String sql = 
                    "select * from schedule " + 
                    "where arrivaltime>? and direction=? " +
                    "and routeid=? " +
                    "and weekday like ? " + 
                    "order by arrivaltime limit 1"; 
            PreparedStatement stmt = dbConn.prepareStatement(sql);
            stmt.setString(1, afterTime);
            stmt.setString(2, goBack);
            stmt.setString(3, routeId);
            stmt.setString(4, "%" + weekday + "%");
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) 
            {
                scheduleStops = rs.getString("arrivaltime");
                String version = rs.getString("version");
                // The version column is appended after "@@" only when it is non-empty, so callers
                // can test for a version by splitting on "@@".
                if (!version.isEmpty())
                    scheduleStops = scheduleStops + "@@" + version;
            }
            rs.close();
            stmt.close();
        }
        catch (Exception ex)
        {
            // Any SQL error gives null, which every caller reads as "no next trip".
            ex.printStackTrace();
        }
        
        return scheduleStops;
    }
    
    // Returns nStationWithTime^nStationTotal^firstScheduleTime^sequence*time*stopId@...
    public static String buildEstimateSummary(Connection dbConn, String buff, String routeId, String goBackId,
            String routeCity, int weekday)
    {
        String result = "";
        
        // A null stop list makes the loop below throw, so the method returns "".
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        
        // Despite its name this ends up as the lowest sequenceNo among direction "1" stops and is
        // used only to renumber direction "1" stops from 1.
        int topSequence = 20000;
        int hasMultDirection;
        JSONArray estimateTimes;

        try
        {
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < topSequence)
                    topSequence = sInfo.sequenceNo;
                result = "";
            }
    
            // As in the other builders, a count above zero switches on direction filtering and
            // renumbering.
            hasMultDirection = countDirectionSchedules(dbConn, routeId, "1", weekday);            
            
            estimateTimes = null;
            // The tao and ksn feeds are XML and are parsed in the next block; every other caller
            // of this method passes a JSON array.
            if (!(routeCity.equals("tao") || routeCity.equals("ksn")))
                estimateTimes = new JSONArray(buff);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
            
        // tao and ksn deliver XML
        if (routeCity.equals("tao") || routeCity.equals("ksn"))
        {
            try
            {
                // XML.toJSONObject turns the document into nested JSON; the records are under
                // BusDynInfo, BusInfo, Route and EstimateTime. Any missing level leaves
                // estimateTimes null and the method returns null.
                JSONObject taoBuff = XML.toJSONObject(buff).getJSONObject("BusDynInfo").getJSONObject("BusInfo");
                JSONObject taoRoute = taoBuff.getJSONObject("Route");
                estimateTimes = taoRoute.getJSONArray("EstimateTime");
            }
            catch (Exception ex)
            {
            }
            if (estimateTimes == null) return null;
        }
            
        try
        {
            String firstScheduleId   = "";
            String firstScheduleTime = "";
            int nStationTotal = 0;
            int nStationWithTime = 0;
            for (int i=0; i < estimateTimes.length(); i++)
            {
                JSONObject sCompoundInfo = estimateTimes.getJSONObject(i);
                String strE = "";
                int iE = 0;
                Object objScheduleId = "";
                
                // The two feed formats spell their keys differently: lower camel case for tao and
                // ksn, capitalised for the rest. Both use GoBack and StopName.
                if (routeCity.equals("tao") || routeCity.equals("ksn"))
                {
                    strE = sCompoundInfo.getString("comeTime");
                    iE   = sCompoundInfo.getInt("seqNo"); 
                    objScheduleId = sCompoundInfo.get("schId");
                }
                else
                {
                    strE = sCompoundInfo.getString("ComeTime");
                    iE   = sCompoundInfo.getInt("SeqNo"); 
                    objScheduleId = sCompoundInfo.get("ScheduleId");
                }
                String scheduleId = objScheduleId.toString();
                
                // GoBack counts directions from 1, so subtracting 1 gives the "0" or "1" used by
                // StopInfo.goBack and the schedule direction column.
                int goBack = sCompoundInfo.getInt("GoBack");
                String stopName = sCompoundInfo.getString("StopName");
                stopName = DBBusInfoToApiAi.removeSpecialChar(stopName);
                
                // The feed's SeqNo is matched by stop name to the stored stop with the nearest
                // sequence; for direction "1" the feed number is first shifted into the stored
                // numbering.
                String strPair = findStopSequence(stopInfos, (Integer.toString(goBack - 1)), stopName, iE);
                if (strPair != null)
                {
                    int    sequence = Integer.parseInt(strPair.split("_")[0]);
                    String stopId   = strPair.split("_")[1];
                    
                    // Only records whose ComeTime contains ':' are clock times; other records are
                    // not counted at all, not even in nStationTotal.
                    if (strE.contains(":"))
                    {
                        String goBackId1 = Integer.toString(goBack - 1);
                        if (!goBackId1.equals(goBackId) && hasMultDirection > 0) continue;
                        
                        // A trip starts at SeqNo 1 in direction "0", or at SeqNo 1 in direction
                        // "1" when that direction has its own schedule. That record's schedule id
                        // becomes the trip id, and later records with a different schedule id are
                        // counted in the total but not listed, so only stops of that one trip are
                        // kept.
                        if (!((iE == 1 && goBackId1.equals("0")) || (iE == 1 && goBackId1.equals("1") && hasMultDirection > 0)))
                        {
                            if (!firstScheduleId.equals(scheduleId))
                            {
                                nStationTotal++;
                                continue;
                            }
                        }
                        else
                        {
                            firstScheduleId   = scheduleId;
                            // firstScheduleTime is the start stop's ComeTime and becomes the third
                            // summary field that updateSchedules uses to find the stored row.
                            firstScheduleTime = strE;
                        }
                            
                        if (!result.isEmpty()) result = result + "@";
                        // Renumbering happens after the comparison with the start stop, so the
                        // listed sequences of direction "1" begin at 1.
                        if (hasMultDirection > 0 && goBackId1.equals("1"))
                            sequence = sequence - topSequence + 1;
                        
                        result = result + sequence + "*" + strE + "*" + stopId;
                        nStationWithTime++;
                        nStationTotal++;
                    }
                }
            }
         
            // For example two timed stops of one trip out of six records give
            // "2^6^08:15^1*08:15*4101@2*08:19*4102".
            return nStationWithTime + "^" + nStationTotal + "^" + firstScheduleTime + "^" + result;
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return "";
    }

    /**
     * Returns "sequence_goBack" of the first stop whose stopId, with its first three characters
     * removed and anything from the first '_' cut off, equals the given id; "xyz4101_2" compares
     * as "4101". Returns null when nothing matches.
     */
    private static String findSequenceByStopId(ArrayList<StopInfo> stopInfos, String arrivalStopId)
    {   
        for (StopInfo sInfo : stopInfos)
        {
            String strStopId = sInfo.stopId.substring(3).split("_")[0];
            if (strStopId.equals(arrivalStopId))
                return sInfo.sequenceNo + "_" + sInfo.goBack;
        }
        
        return null;
    }
    
    /**
     * Returns the name of the first stop with exactly this sequence number, or "" when there is
     * none.
     */
    private static String findStopName(ArrayList<StopInfo> stopInfos, int sequence)
    {   
        for (StopInfo sInfo : stopInfos)
            if (sInfo.sequenceNo == sequence)
                return sInfo.name();
        
        return "";
    }

    // Return Sequence_StopId
    private static String findStopSequence(ArrayList<StopInfo> stopInfos, String goBackId, String arrivalStopName, int sequence)
    {
        // With no stop data there is nothing to match, so every lookup yields null.
        if (stopInfos == null) return null;

        String result = null;
        // Starting distance for the nearest-sequence search; a same-named stop 10000 or more
        // sequences away is never chosen.
        int allsequenceDiff = 10000;
        int scheduleOffsetSequence = 10000; 
        for (StopInfo sInfo : stopInfos)
        {
            if (sInfo.goBack.equals("1") && sInfo.sequenceNo < scheduleOffsetSequence)
            {
                scheduleOffsetSequence = sInfo.sequenceNo;
            }
        }
        
        // Feed sequences of direction "1" start at 1, so they are shifted into the stored
        // numbering: with direction "1" stored from 21, feed sequence 3 becomes 23.
        if (goBackId.equals("1"))
            sequence += (scheduleOffsetSequence - 1);

        // Among stops with exactly the same name the one with the smallest sequence distance wins,
        // and the first one wins a tie. With stops of that name at 4 and 30 and a target of 23,
        // the distances are 19 and 7, so stop 30 is chosen.
        for (StopInfo sInfo : stopInfos)
        {
            if (sInfo.name().equals(arrivalStopName))
            {
                int sequenceDiff = sInfo.sequenceNo - sequence;
                if (sequenceDiff < 0) sequenceDiff = -sequenceDiff;
                if (sequenceDiff < allsequenceDiff)
                {
                    // Returns the stored sequence (not renumbered for direction "1") and the stop
                    // id stripped the same way as in findSequenceByStopId.
                    result = sInfo.sequenceNo + "_" + sInfo.stopId.substring(3).split("_")[0];
                    allsequenceDiff = sequenceDiff;
                }
            }
        }

        return result;
    }

    /**
     * Collects the stored per-stop entries of one trip, seq*HH:mm*stopId, by splitting the
     * stoptime column of every row that matches route, direction, weekday and exact arrival time.
     * Rows with an empty stoptime add nothing; on an exception the list holds whatever was added
     * so far.
     */
    public static ArrayList queryStopTimes(Connection dbConn, String routeId, String goBack, int weekday,
            String arrivalTime)
    {
        ArrayList result = new ArrayList();
        try
        {
            PreparedStatement stmt = dbConn.prepareStatement("select stoptime from schedule where routeid=? " +
                    "and direction=? " + "and weekday like ? " + "and arrivaltime=?");
            stmt.setString(1, routeId);
            stmt.setString(2, goBack);
            stmt.setString(3, "%" + weekday + "%");
            stmt.setString(4, arrivalTime);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                String stoptime = rs.getString("stoptime");
                if (!stoptime.isEmpty())
                    result.addAll(Arrays.asList(stoptime.split("@")));
            }
            rs.close();
            stmt.close();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Splices live entries into a stored trip. The live list must not be empty, and its first and
     * last entries give the sequence and time bounds. Stored entries are kept only when their
     * sequence is strictly before the first live one and their time not later, or strictly after
     * the last live one and their time not earlier; stored entries between the bounds are replaced
     * by the live ones. Stored 1*08:00, 2*08:05, 5*08:20 with live 3*08:10, 4*08:14 gives 1*08:00,
     * 2*08:05, 3*08:10, 4*08:14, 5*08:20; a stored 2*08:12 would be dropped because it is later
     * than 08:10.
     */
    public static ArrayList mergeTimeSlots(ArrayList scheduleStops, ArrayList arrivalSchedules)
    {
        String arrivalMin = (String) arrivalSchedules.get(0);
        int stopSequenceMin = Integer.parseInt(arrivalMin.split("\\*")[0]);
        String timeMin      = arrivalMin.split("\\*")[1];

        String arrivalMax = (String) arrivalSchedules.get(arrivalSchedules.size() - 1);
        int stopSequenceMax = Integer.parseInt(arrivalMax.split("\\*")[0]);
        String timeMax      = arrivalMax.split("\\*")[1];
        
        ArrayList newSchedules = new ArrayList();
        for (int i = 0; i < scheduleStops.size(); i++)
        {
            String scheduleStop = (String) scheduleStops.get(i);
            int stopSequence = Integer.parseInt(scheduleStop.split("\\*")[0]);
            String time = scheduleStop.split("\\*")[1];
            if (stopSequence < stopSequenceMin && time.compareTo(timeMin) <= 0)
            {
                newSchedules.add(scheduleStop);
            }
        }
        newSchedules.addAll(arrivalSchedules);
        for (int i = 0; i < scheduleStops.size(); i++)
        {
            String scheduleStop = (String) scheduleStops.get(i);
            int stopSequence = Integer.parseInt(scheduleStop.split("\\*")[0]);
            String time = scheduleStop.split("\\*")[1];
            if (stopSequence > stopSequenceMax && time.compareTo(timeMax) >= 0)
            {
                newSchedules.add(scheduleStop);
            }
        }
        
        return newSchedules;
    }

    /**
     * Returns a new Date shifted by the given milliseconds and leaves the argument unchanged;
     * negative values shift backwards.
     */
    public static java.util.Date addMillis(java.util.Date date, long millis)
    {
        long time = date.getTime();
        java.util.Date newDate = new Date(time + (millis));
        return newDate;
    }


    /**
     * Prints the current time plus 600 seconds; the formatted fields and the weekday computed
     * along the way are not printed.
     */
    public static void printTimeWindow()
    {
        java.util.Date dApiAiStartTime = new Date();
        String strYear = String.format("%04d", dApiAiStartTime.getYear() + 1900);
        String strMonth = String.format("%02d", dApiAiStartTime.getMonth() + 1);
        String strDay = String.format("%02d", dApiAiStartTime.getDate());
        String strHour = String.format("%02d", dApiAiStartTime.getHours());
        String strMinute = String.format("%02d", dApiAiStartTime.getMinutes());
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

        java.util.Calendar cal = java.util.Calendar.getInstance();
        if (cal.getFirstDayOfWeek() == java.util.Calendar.SUNDAY)
        {}
        // Calendar.DAY_OF_WEEK counts Sunday as 1, one more than the weekday numbering used in the
        // schedule table.
        int weekday = cal.get(java.util.Calendar.DAY_OF_WEEK); // Sunday=1

        java.util.Date d0 = addMillis(dApiAiStartTime, (600 * 1000));
        System.out.println(d0);
        
    }

    /**
     * Main pass over the schedule table: selects rows with full=0 in the time window for this
     * weekday, processes each route once, builds summaries from live data and writes those that
     * are longer than or as long as what is stored. Requires farTime and routeFilter to be set
     * first; any exception ends the whole pass and later rows are not processed.
     */
    public static void updateSchedules(Connection dbConn, int  weekday, String strStartTime, String strEndTime)
    {
        try
        {
            String strRouteFilter = routeFilter;
            // With start 08:00, end 09:30 and farTime 10:00, rows after 10:00 or strictly between
            // 08:00 and 09:30 are selected, so a trip at 09:45 is not. routeFilter is concatenated
            // into the text; every other value is bound.
            String sSQL = "select * from schedule where  (arrivaltime>? or (arrivaltime>? and arrivaltime<?"
                    + "))  and weekday like ? and full=0 " + strRouteFilter + " order by arrivaltime";
            System.out.println(sSQL);
            PreparedStatement stmt = dbConn.prepareStatement(sSQL);
            // farTime is read from the static field rather than a parameter; if it is empty,
            // "arrivaltime > ''" matches every non-empty time.
            stmt.setString(1, farTime);
            stmt.setString(2, strStartTime);
            stmt.setString(3, strEndTime);
            stmt.setString(4, "%" + weekday + "%");
            ResultSet rs = stmt.executeQuery();
            
            // processed holds routeId + direction + weekday string, for example "xyz1234" + "0" +
            // "135"; processed1 holds bare route ids for the eight cities whose builders cover
            // both directions in one call. Because rows come in arrivaltime order, the earliest
            // selected row of each key is the one that is processed.
            HashSet<String> processed = new HashSet<String>();
            HashSet<String> processed1 = new HashSet<String>();
            while (rs.next())
            {
                String routeId    = rs.getString("routeid");
                int    direction  = rs.getInt("direction");
                String arrivalTime= rs.getString("arrivaltime");       // 17:30
                String stopTimes  = rs.getString("stoptime");          // 10*17:04@4*17:07...
                String onWeekdays = rs.getString("weekday");           // 135
                
                // The first three characters are the city code that picks the URL and builder; the
                // rest is the route id used in the request.
                String strTaipeiRouteId = routeId.substring(3);
                String routeCity = routeId.substring(0, 3);
                
                String keySet = routeId + direction + onWeekdays;
                
                // A row is skipped when its key was already handled, using processed1 for the
                // eight listed cities and processed for every other city.
                if ((!(routeCity.equals("kee") || routeCity.equals("tan") || routeCity.equals("ksn") || routeCity.equals("tao") || 
                        routeCity.equals("tch") || routeCity.equals("kin") || routeCity.equals("tpe") || routeCity.equals("ntp")) && processed.contains(keySet))
                        || ((routeCity.equals("kee") || routeCity.equals("tan") || routeCity.equals("ksn") || routeCity.equals("tao") || 
                                routeCity.equals("tch") || routeCity.equals("kin") || routeCity.equals("tpe") || routeCity.equals("ntp")) && processed1.contains(routeId)))
                {
                    continue;
                }
                
                // Other cities are handled once per route, direction and weekdays; these once per route
                if (!(routeCity.equals("kee") || routeCity.equals("tan") || routeCity.equals("ksn") || routeCity.equals("tao") || 
                        routeCity.equals("tch") || routeCity.equals("kin") || routeCity.equals("tpe") || routeCity.equals("ntp")))
                {
                    processed.add(keySet);
                }
                if (routeCity.equals("kee") || routeCity.equals("tan") || routeCity.equals("ksn") || routeCity.equals("tao") || 
                        routeCity.equals("tch") || routeCity.equals("kin") || routeCity.equals("tpe") || routeCity.equals("ntp"))
                {
                    processed1.add(routeId);
                }
                
                String strRegion;
                // For a city listed in CityCodes the remainder splits into a four-character route
                // number and a branch, "12345" giving "1234" and "5"; other cities send branch
                // "0".
                if (CityCodes.indexOf(routeCity) != -1)
                {
                    String strRouteNo = strTaipeiRouteId.substring(0, 4);
                    strRegion = strTaipeiRouteId.substring(4);
                    strTaipeiRouteId = strRouteNo;
                }
                else
                    strRegion = "0";
                
                // Default request built from route number, branch and the row's direction plus 1;
                // the checks below replace it for specific cities.
                String url = buildUrl("wwwaa+taiwanbusxx*twyy*app_apizz*SP_PredictionTime_V3.ashx?routeNo=" + strTaipeiRouteId + "&branch="
                        + strRegion + "&Lang=&Source=w&goBack=" + Integer.toString(direction + 1));
                if (routeCity.equals("tch"))
                    url = buildUrl("citybusaa+taichungbb-govxx*twzz*cmsyy*apiyy*routeyy*" + strTaipeiRouteId + "zz*estimate");
                if (routeCity.equals("tao"))
                    url = buildUrl("apidataxx*tycgxx*govaa+twyy*OPD-iozz*bus4zz*GetEstimateTime.xml?routeIds=" + strTaipeiRouteId);
                if (routeCity.equals("ksn"))
                    url = buildUrl("ibusxx*tbkcxx*govxx*twyy*xmlbuszz*GetEstimateTime.xml?routeIds=" + strTaipeiRouteId);
                if (routeCity.equals("kin"))
                    url = buildUrl("ebusxx*kinmenaa+govbb-twyy*apizz*routezz*" + strTaipeiRouteId + "zz*estimate");
                // For tpe, ntp and kee the data is obtained through BusDataFetcher instead of a
                // download, and url becomes a plain label that is only printed.
                if (routeCity.equals("tpe") || routeCity.equals("ntp"))
                {
                    new BusDataFetcher().updateRouteEstimates(routeId, "", new HashMap(), new Object(), "12");
                    url = "northTaipeiArrivalTime3";
                }
                if (routeCity.equals("kee"))
                {
                    new BusDataFetcher().fetchBusLocations(routeId, "", new HashMap(), new Object(), (ArrayList) null);
                    url = "northTaipeiArrivalTime";
                }
                if (routeCity.equals("tan"))
                    url = buildUrl("tourguidexx*tainanbb-govaa+twyy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id=" + strTaipeiRouteId);
                
                System.out.println(url);
                
                java.util.Date dApiAiStartTime = new Date();
                // Current time in HH:mm, passed to the builders as the time after which the next
                // scheduled trip is looked up.
                String currentTime = String.format("%02d", dApiAiStartTime.getHours()) + ":" + String.format("%02d", dApiAiStartTime.getMinutes()); 
                
                String buff = "";
                
                // For htp the route goes through HtmlScheduleParser.parseRoute; no download is
                // made and buff stays "".
                if (routeCity.equals("htp"))
                {
                    HtmlScheduleParser hp = new HtmlScheduleParser();
                    hp.parseRoute(routeId, new HashMap(), new Object());
                }
                // htp, tpe, ntp and kee skip the download, so their builders get an empty buff.
                // For the other cities a failed or non-200 download returns null and the row is
                // skipped.
                if (!(routeCity.equals("htp") || routeCity.equals("tpe") || routeCity.equals("ntp") || routeCity.equals("kee")))  
                    buff = downloadText(url, "", "GET");
                
                if (buff != null)
                {
                    ArrayList<String> directions = new ArrayList<String>();
                    String gobackId = "";
                    // The nine listed cities are processed for directions "0" and "1" on every
                    // visit; other cities only for the direction of the selected row.
                    if (routeCity.equals("htp") || routeCity.equals("kee") || routeCity.equals("tan") || routeCity.equals("ksn") 
                            || routeCity.equals("tao") || routeCity.equals("tch") || routeCity.equals("kin") || routeCity.equals("tpe")
                            || routeCity.equals("ntp"))
                    {
                        directions.add("0");
                        gobackId = "1";
                    }
                    else
                        gobackId = Integer.toString(direction);
                    directions.add(gobackId);
                    
                    // Route metadata from the loaded city databases; a route unknown there is
                    // skipped.
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                    if (routeInfo != null)
                    {
                        System.out.println("Route:" + routeInfo.name + " routeId:" + routeInfo.routeId);
                        for (String goBack: directions)
                        {
                            ArrayList<String> summaries = new ArrayList<String>();
                            
                            // ksn, tao, tch and kin go through buildEstimateSummary, tan through
                            // buildScheduleSummary, tpe and ntp through buildStopEstimateSummary,
                            // kee and htp through the list builders that may return several trips,
                            // and every other city through buildStopPredictions.
                            if (routeCity.equals("ksn") || routeCity.equals("tao") || routeCity.equals("tch") || routeCity.equals("kin"))
                                summaries.add(buildEstimateSummary(dbConn, buff, routeId, goBack, routeCity, weekday));
                            else if (routeCity.equals("tan"))
                                summaries.add(buildScheduleSummary(dbConn, currentTime, weekday, routeId, goBack, buff, routeCity));
                            else if (routeCity.equals("tpe") || routeCity.equals("ntp"))
                                summaries.add(buildStopEstimateSummary(dbConn, currentTime, weekday, routeId, goBack, buff, routeCity));
                            else if (routeCity.equals("kee"))
                                summaries = buildKeeEstimates(dbConn, currentTime, weekday, routeId, goBack, buff, routeCity);
                            else if (routeCity.equals("htp"))
                                summaries = buildHtpEstimates(dbConn, currentTime, weekday, routeId, goBack, buff, routeCity);
                            else 
                                summaries.add(buildStopPredictions(routeId, goBack, buff));
                            
                            // The list builders return null or an empty list when they cannot
                            // identify a trip; single-summary builders may have added null.
                            if (summaries == null || summaries.isEmpty()) continue;
                            
                            for (String s: summaries)
                            {
                                // A null summary means no trip was found or the next trip departs
                                // within ten minutes, so there is nothing to write.
                                if (s == null) continue;
                                // Each summary starts empty, so one without four parts writes nothing
                                String firstTime = "";
                                String buildTime = "";
                                int nStationWithTime = 0;
                                int nStationTotal = 0;
                                // String.split drops trailing empty strings. A summary with an
                                // empty stop list, such as "0^12^^", splits into two parts.
                                String[] sp = s.split("\\^");
                                int full = 0;
                                
                                if (sp.length == 4)
                                {
                                    nStationWithTime = Integer.parseInt(sp[0]);
                                    nStationTotal = Integer.parseInt(sp[1]);
                                    firstTime = sp[2];
                                    buildTime = sp[3];
                                }
                                
                                // Written only when there is a stop list and more than one timed
                                // stop. full is 1 when every counted stop has a time: "3^3^..."
                                // gives 1 and "3^5^..." gives 0.
                                if (!buildTime.equals("") && nStationWithTime > 1)
                                {
                                    if (nStationWithTime == nStationTotal)
                                        full = 1;
                                    
                                    System.out.println(routeId + "," + goBack + "," +
                                            onWeekdays + "," + arrivalTime + "," + nStationWithTime + "," + nStationTotal + "," +
                                            buildTime + "," + full);
                                    
                                    // Reads the stored row of the trip that starts at firstTime;
                                    // ntime there is the number of stop times written on an
                                    // earlier run.
                                    String selectSQL = "select arrivaltime,stoptime,weekday,ntime from schedule where " +
                                        " arrivaltime=? " + 
                                        "and routeid=? " + 
                                        "and weekday like ? " +
                                        "and direction=?"; 
                                    PreparedStatement selectStmt = dbConn.prepareStatement(selectSQL);
                                    // firstTime is the summary's trip start and must equal a
                                    // stored arrivaltime exactly; when no row matches, dbStopTotal
                                    // stays 0 and dbWeekdays stays "".
                                    selectStmt.setString(1, firstTime);
                                    selectStmt.setString(2, routeId);
                                    selectStmt.setString(3, "%" + weekday + "%");
                                    selectStmt.setString(4, goBack);
                                    ResultSet dbRs = selectStmt.executeQuery();
                                    String dbArrivalTime = "";
                                    String dbStopTimes   = "";
                                    String dbWeekdays    = "";
                                    int dbStopTotal = 0;
                                    if (dbRs.next())
                                    {
                                        dbArrivalTime = dbRs.getString("arrivaltime");
                                        dbStopTimes   = dbRs.getString("stoptime");
                                        dbWeekdays    = dbRs.getString("weekday");
                                        dbStopTotal   = dbRs.getInt("ntime");
                                    }
                                    dbRs.close();
                                    System.out.println(selectSQL + "," + dbArrivalTime + "," + dbStopTimes + "," + dbWeekdays);
                                                                        
                                    // The count is taken again from the written list, and the row
                                    // is updated only when it is at least the stored ntime, so a
                                    // refresh never replaces eight stored stop times with six.
                                    nStationWithTime = buildTime.split("@").length;
                                    if (nStationWithTime >= dbStopTotal)
                                    {
                                        String updateSQL = "";
                                        PreparedStatement updateStmt;
                                        
                                        // For ksn, tan and kin the update has no weekday
                                        // condition, so every row of that route, direction and
                                        // start time gets the same data; for other cities it is
                                        // limited to rows whose weekday string equals dbWeekdays
                                        // as read above.
                                        if (routeCity.equals("ksn") || routeCity.equals("tan") || routeCity.equals("kin"))
                                        {
                                            updateSQL = "update schedule set " +
                                                    "stoptime=?, " +
                                                    "full=?, " +
                                                    "ntime=?, " +
                                                    "nstation=? " +
                                                    "where arrivaltime=? " + 
                                                    "and routeid=? " + 
                                                    "and direction=?"; 
                                            updateStmt = dbConn.prepareStatement(updateSQL);
                                            // stoptime takes the joined stop list, full takes "0"
                                            // or "1", ntime the number of timed stops written and
                                            // nstation the total from the summary; all are bound
                                            // as strings.
                                            updateStmt.setString(1, buildTime);
                                            updateStmt.setString(2, String.valueOf(full));
                                            updateStmt.setString(3, String.valueOf(nStationWithTime));
                                            updateStmt.setString(4, String.valueOf(nStationTotal));
                                            updateStmt.setString(5, firstTime);
                                            updateStmt.setString(6, routeId);
                                            updateStmt.setString(7, goBack);
                                        }
                                        else
                                        {
                                            updateSQL = "update schedule set " +
                                                    "stoptime=?, " +
                                                    "full=?, " +
                                                    "ntime=?, " +
                                                    "nstation=? " +
                                                    "where arrivaltime=? " + 
                                                    "and routeid=? " + 
                                                    "and weekday=? " + 
                                                    "and direction=?"; 
                                            updateStmt = dbConn.prepareStatement(updateSQL);
                                            updateStmt.setString(1, buildTime);
                                            updateStmt.setString(2, String.valueOf(full));
                                            updateStmt.setString(3, String.valueOf(nStationWithTime));
                                            updateStmt.setString(4, String.valueOf(nStationTotal));
                                            updateStmt.setString(5, firstTime);
                                            updateStmt.setString(6, routeId);
                                            updateStmt.setString(7, dbWeekdays);
                                            updateStmt.setString(8, goBack);
                                        }
        
                                        System.out.println("insert>>>>>>>>> " + routeId + "(" + goBack + ")" + " -> " + firstTime + 
                                                ":  " + buildTime);
                                        
                                        // openDatabase turns auto-commit on, so each update is
                                        // committed as it runs.
                                        updateStmt.executeUpdate();
                                        updateStmt.close();
                                    }
                                    selectStmt.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }

    /**
     * Turns arguments into a SQL condition on route id prefixes: arguments before "not" are OR-ed
     * LIKE prefix matches, arguments after it are AND-ed NOT LIKE matches. {"tpe", "ntp", "not",
     * "tpe3"} gives " and (routeid like 'tpe%' or routeid like 'ntp%' and routeid not like
     * 'tpe3%') ". With no arguments the static routeFilter is left as it was.
     */
    public static void buildRouteFilter(String[] args)
    {
        ArrayList<String> allExcludeArgs = new ArrayList<String>();
        
        ArrayList<String> argsList = new ArrayList<String>(Arrays.asList(args));

        StringBuilder filter = new StringBuilder();
        boolean notRoutes = false;
        // The loop variable shadows the static routeFilter, which is why the result is assigned
        // through the class name afterwards.
        for (String routeFilter: argsList)
        {
            // "not" only sets the mode and adds nothing; a second "not" changes nothing.
            if (routeFilter.equals("not")) { notRoutes = true; continue; }
            if (notRoutes == false)
                filter.append(((filter.toString().isEmpty()) ? "" : " or ") + "routeid like '" + escapeSqlLiteral(routeFilter) + "%'");
            else
                filter.append(((filter.toString().isEmpty()) ? "" : " and ") + "routeid not like '" + escapeSqlLiteral(routeFilter) + "%'");
        }
            
        if (!filter.toString().isEmpty()) ScheduleUpdater.routeFilter = " and (" + filter.toString() + ") ";
    }

    /**
     * Doubles backslashes and single quotes so that a value stays inside its quoted literal: O'X
     * becomes O''X.
     */
    private static String escapeSqlLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * Prefixes the scheme and "://", then turns the markers xx*, aa+ and bb- into a dot and yy*
     * and zz* into a slash. The replacements run in a fixed order over the whole string.
     */
    private static String buildUrl(String compoundUrl)
    {
        String scheme = "ht" + "tp";
        final String prefix = scheme + "://";
        return (prefix + compoundUrl).replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
    }
    
    /**
     * Puts one live entry, seq*HH:mm*stopId, into a stored trip of '@'-separated entries. It
     * replaces the stored entry with the same sequence (whose stop id is absent or equal) only
     * when no later entry is earlier and no earlier entry is later than the new time and the stop
     * id appears nowhere else; otherwise the trip comes back unchanged. "1*08:00@2*08:05@3*08:10"
     * with "2*08:06*55" gives "1*08:00@2*08:06*55@3*08:10", but "2*08:11*55" is rejected because
     * 08:10 comes after it.
     */
    public static String  mergeTripIntoSchedule(String scheduleStop, String mergeScheduleStop)
    {
        String[] vJSchedules = scheduleStop.split("@");                         // 100*10:00@301*10:05@501*10:12...
        String[] vStopTime   = mergeScheduleStop.split("\\*");
        int      mergeStopSeq= Integer.parseInt(vStopTime[0]);
        String   mergeTimeStr= vStopTime[1];
        String   mergeStopId = vStopTime[2];
        
        StringBuilder scheduleJoinedSB = new StringBuilder();
        boolean inserted = false;
        String  lastMergeTimeStr = "";
        int     lastMergeStopSeq = -1;
        for (int i=0; i < vJSchedules.length; i++)
        {
            // Empty pieces, such as those from a doubled '@', are skipped and so dropped from the
            // result.
            if (vJSchedules[i].isEmpty()) continue;
            String sStopTime = vJSchedules[i];
            String[] vSchedule = sStopTime.split("\\*");
            int      stopSeq = Integer.parseInt(vSchedule[0]);
            String   timeStr = vSchedule[1];
            
            // Remembers the last stored entry so that an unmatched entry can be tested against the
            // end of the trip after the loop.
            lastMergeTimeStr = timeStr;
            lastMergeStopSeq = stopSeq;
            
            String stopId = "";
            if (vSchedule.length > 2) stopId = vSchedule[2]; 
            
            // Only the first entry with a matching sequence is replaced; once inserted is true,
            // later entries with the same sequence are copied unchanged.
            if (!(mergeStopSeq==stopSeq && !inserted && (stopId.isEmpty() || stopId.equals(mergeStopId))))
            {
                if (!scheduleJoinedSB.toString().isEmpty()) scheduleJoinedSB.append("@");
                scheduleJoinedSB.append(vJSchedules[i]);
            }
            else
            {
                for (int j=i+1; j < vJSchedules.length; j++)
                {
                    if (vJSchedules[j].isEmpty()) continue;
                    String sStopTime1 = vJSchedules[j];
                    String[] vSchedule1 = sStopTime1.split("\\*");
                    // The merged stop cannot be inserted in the middle of this trip
                    if (vSchedule1[1].compareTo(mergeTimeStr) < 0)
                        return scheduleStop;
                    if (vSchedule1.length > 2 && vSchedule1[2].equals(mergeStopId))
                        return scheduleStop;
                }
                for (int j=0; j < i; j++)
                {
                    if (vJSchedules[j].isEmpty()) continue;
                    String sStopTime2 = vJSchedules[j];
                    String[] vSchedule2 = sStopTime2.split("\\*");
                    // The merged stop cannot be inserted in the middle of this trip
                    if (vSchedule2[1].compareTo(mergeTimeStr) > 0)
                        return scheduleStop;
                    if (vSchedule2.length > 2 && vSchedule2[2].equals(mergeStopId))
                        return scheduleStop;
                }
                
                if (!scheduleJoinedSB.toString().isEmpty()) scheduleJoinedSB.append("@");
                scheduleJoinedSB.append(mergeScheduleStop);
                inserted = true;
            }
        }
        
        // With "1*08:00@2*08:05" and "3*08:12*77" nothing matched during the loop, and the entry
        // is appended because both 3 > 2 and 08:12 > 08:05; an entry that fails either test is
        // dropped.
        if (!inserted)
        {
            // The merged stop lies past the end of the trip, append it
            if (mergeStopSeq > lastMergeStopSeq && mergeTimeStr.compareTo(lastMergeTimeStr) > 0)
            {
                if (!scheduleJoinedSB.toString().isEmpty()) scheduleJoinedSB.append("@");
                scheduleJoinedSB.append(mergeScheduleStop);
            }
        }
        
        return scheduleJoinedSB.toString();
    }

    /**
     * Fetches a URL and returns its body decoded as UTF-8, or null on a non-200 response, a
     * malformed URL or any I/O error; callers treat null as "no data".
     */
    private static String downloadText(String url, String outputPath, String method)
    {
        String buff = null;
        try
        {
            if (verbose)
                System.out.println("[BUS] Downloading ...." + url);
            
            int BUFFER_SIZE = 8192;
            URL url2 = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", userAgent);
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream inputStream = connection.getInputStream();
                
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] byteArray = null;
                int bytesRead = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns -1 at the end of the stream, which ends the loop; each chunk of up
                // to 8192 bytes is appended so that decoding happens once on the whole body and
                // multi-byte characters are never split.
                while ((bytesRead = inputStream.read(buffer)) > 0)
                    bos.write(buffer, 0, bytesRead);
                byteArray = bos.toByteArray();
                buff = new String(byteArray, "UTF-8");
                
                bos.close();
                
                inputStream.close();
            }
            else
            {
                if (verbose)
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            // Disconnect happens for both outcomes, but an exception thrown earlier goes straight
            // to the catch blocks.
            connection.disconnect();
            
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return buff;
    }
        
    /**
     * Same flow as buildScheduleSummary for a JSON array whose first object has an "s" list of
     * records with an offset "e" and a stop id "s". The trip always starts at sequence 1, there is
     * no version handling, and the offsets are applied as seconds.
     */
    public static String buildJsonScheduleSummary(Connection dbConn, String strArrTime, int weekday, String routeId,
            String goBack, String buff, String routeCity)
    {
        String result = "";
        
        String strArrTime2 = findNextArrivalTime(dbConn, strArrTime, routeId, goBack, weekday);
        if (strArrTime2 == null) return null;
        String strCompoundTime2 = strArrTime2.split("@@")[0];
        
        java.util.Date d0 = null;
        java.util.Date d1 = null;
        try
        {
            java.util.Date dApiAiStartTime = new Date();
            String strToday = String.format("%04d", dApiAiStartTime.getYear() + 1900) + "/" + String.format("%02d", dApiAiStartTime.getMonth() + 1) + "/" + String.format("%02d", dApiAiStartTime.getDate());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            d1 = dateFormat.parse(strToday + " " + strArrTime + ":00");
            d0 = dateFormat.parse(strToday + " " + strCompoundTime2 + ":00");
            int nearMinutes = dateDiffMinutes(d0, d1);
            if (nearMinutes < 10) return null;
        }
        catch (Exception ex)
        {
        }
        
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        if (stopInfos == null) return null;
        
        int scheduleOffsetSequence = 10000;
        try
        {
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < scheduleOffsetSequence)
                {
                    scheduleOffsetSequence = sInfo.sequenceNo;
                }
            }
            
            int hasMultDirection = countDirectionSchedules(dbConn, routeId, "1", weekday);            
            JSONArray sjsonInfoArray = new JSONArray(buff);
            // An empty array gives "", which updateSchedules skips.
            if (sjsonInfoArray.length() <= 0) return "";
            
            ArrayList<String> arrivalSchedules = new ArrayList<String>();
            int total = 0;
            JSONObject routeScheduleJson = sjsonInfoArray.getJSONObject(0);
            JSONArray stopInfosArray = routeScheduleJson.getJSONArray("s");
            for (int i=0; i < stopInfosArray.length(); i++)
            {
                JSONObject stopTimeJsonObject = stopInfosArray.getJSONObject(i);
                // The offset is read with getInt even though the variable is named like a string.
                int strArrivalTime = stopTimeJsonObject.getInt("e");
                String arrivalStopId = stopTimeJsonObject.getString("s");
                
                String strPair = findSequenceByStopId(stopInfos, arrivalStopId);
                if (strPair != null)
                {
                    int sequence = Integer.parseInt(strPair.split("_")[0]);
                    String createForAnotherDirection = strPair.split("_")[1];
                    
                    if (!createForAnotherDirection.equals(goBack) && hasMultDirection > 0) continue;
                    total++;
                    
                    if (createForAnotherDirection.equals("1") && hasMultDirection > 0)
                        sequence = sequence - scheduleOffsetSequence + 1;
                    // Unlike buildScheduleSummary, every matched stop is listed here; there is no
                    // start-sequence cut.
                    arrivalSchedules.add(sequence + "*" + strArrivalTime + "*" + arrivalStopId);
                }
            }
            // Sorted with ArrivalTimeComparator2; the walk below needs the first entry to be
            // sequence 1.
            Collections.sort(arrivalSchedules, new ArrivalTimeComparator2());

            int lastArrivalTime = -1;
            StringBuilder scheduleJoined = new StringBuilder();
            int succ = 0;
            int baseArrivalTime = 0;
            for (int i = 0; i < arrivalSchedules.size(); i++)
            {
                String scheduleStop = arrivalSchedules.get(i);
                int sequence = Integer.parseInt(scheduleStop.split("\\*")[0]);
                if (i==0 && sequence != 1) break;
                String strW = scheduleStop.split("\\*")[1];
                int shouldWaitSeconds = Integer.parseInt(scheduleStop.split("\\*")[1]);
                // A negative offset or one smaller than the last kept offset ends the walk;
                // nothing is skipped and continued.
                if (shouldWaitSeconds < 0 || shouldWaitSeconds < lastArrivalTime) break;
                if (sequence == 1) baseArrivalTime = shouldWaitSeconds;
                // Offsets here are seconds: departure 08:30, base 120 and offset 600 give 480
                // seconds plus 30, so 08:38:30, printed "08:38".
                java.util.Date dNew = addMillis(d0, (shouldWaitSeconds - baseArrivalTime) * 1000 + (30 * 1000));
                String nextArrivalTime = String.format("%02d", dNew.getHours()) + ":" + String.format("%02d", dNew.getMinutes());
                if (!scheduleJoined.toString().isEmpty()) scheduleJoined.append("@");
                scheduleJoined.append(sequence + "*" + nextArrivalTime + "*" + scheduleStop.split("\\*")[2]);
                succ++;
                lastArrivalTime = shouldWaitSeconds;
            }
            
            if (succ == 0) return "";
            return succ + "^" + total + "^" + strCompoundTime2 + "^" + scheduleJoined.toString();
         
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Loads the MySQL JDBC driver by class name and connects with the configured host, port,
     * database, user and password, asking for auto-reconnect and UTF-8. Returns null on any
     * failure, in which case updateSchedules fails on its first query and prints the error.
     */
    private static Connection openDatabase()
    {
        Connection conn = null;
        try
        {
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + 
                    dbName + "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8", 
                    dbUser, dbPassword);
            // With auto-commit on, each update in updateSchedules is committed as it runs, so a
            // failure part way through the pass keeps the rows already written.
            conn.setAutoCommit(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return conn;
    }
    
    /**
     * All departure times of the route, direction and weekday in ascending text order. The list
     * builders use a position in this list as the trip number of the day; an error gives the times
     * read so far.
     */
    public static ArrayList queryArrivalTimes(Connection dbConn, String routeId, String goBack, int weekday)
    {
        ArrayList result = new ArrayList();
        try
        {
            String sSQL = 
                "select arrivaltime from schedule " + 
                "where routeid=? " +
                "and direction=? " + 
                "and weekday like ? " + 
                "order by arrivaltime";
            PreparedStatement stmt = dbConn.prepareStatement(sSQL);
            stmt.setString(1, routeId);
            stmt.setString(2, goBack);
            stmt.setString(3, "%" + weekday + "%");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) 
                result.add(rs.getString("arrivaltime"));
            rs.close();
            stmt.close();
        }
        catch (Exception e)
        {   
        }
        return result;
    }

    /**
     * Entry point of one run. Order matters: the route filter and the time strings must be set
     * before updateSchedules, and ReadBusInfoDB must be initialised before any builder looks up
     * stops.
     */
    public static void runScheduleUpdate(String[] scheduledRouteIDList)
    {
        ScheduleUpdater.buildRouteFilter(scheduledRouteIDList);
        
        ArrayList<String>       dbpath = new ArrayList<String>();
        for (int db = 0; db < cityDbNames.length; db++)
        {
            String dbName = cityDbNames[db];
            // The base directory comes from the busquery.citydb property and the name is appended
            // without a separator, so the base must end with a slash.
            dbpath.add(System.getProperty("busquery.citydb", "D:/ASUS/SVNHOME/BusQuerySystem/BuQuery/citydb/") + dbName);
        }
        ReadBusInfoDB.initialize(dbpath, "Zh_tw");
        // Waits in 100 ms steps until ReadBusInfoDB reports that it is initialised, since every
        // stop and route lookup in the pass depends on it.
        while (ReadBusInfoDB.bInitialized == false)
            { try { Thread.sleep(100); } catch (Exception ex) { ; } }
    
        java.util.Date dApiAiStartTime = new Date();
        // nowTime is zero-padded HH:mm, matching the format of the arrivaltime column that it is
        // compared with.
        nowTime = String.format("%02d", dApiAiStartTime.getHours()) + ":" + String.format("%02d", dApiAiStartTime.getMinutes());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        boolean SUNDAY_FIRST = false;
        if (cal.getFirstDayOfWeek() == Calendar.SUNDAY) SUNDAY_FIRST = true;

        // DAY_OF_WEEK is Sunday=1 in every locale; stored weekday strings use Sunday=0.
        int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;                // Sunday=0

        // Started at 08:00, midTime becomes 09:30 and farTime 10:00.
        java.util.Date d0 = addMillis(dApiAiStartTime, (90 * 60 * 1000));
        midTime     = String.format("%02d", d0.getHours()) + ":" + String.format("%02d", d0.getMinutes());
        java.util.Date d1 = addMillis(dApiAiStartTime, (120 * 60 * 1000));
        farTime     = String.format("%02d", d1.getHours()) + ":" + String.format("%02d", d1.getMinutes());
    
        Connection conn = ScheduleUpdater.openDatabase();
        // nowTime and midTime bound the near part of the window; farTime is read inside from the
        // static field.
        ScheduleUpdater.updateSchedules(conn, weekday, nowTime, midTime);
            
        if (conn != null)
        {
            try
            {
                // Auto-commit is on after openDatabase, so the commit normally does not run and
                // closing is all that remains.
                if (!conn.getAutoCommit()) conn.commit();
                conn.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Folds each '@'-separated segment into the trip with mergeTripIntoSchedule, in order; a
     * rejected segment leaves the trip as it was and the next segment is still tried. An empty
     * segment string splits to one empty piece, and mergeTripIntoSchedule throws
     * NumberFormatException on it.
     */
    public static String applyAllSegments(String segmentSchedules, String trip)
    {
        for (String segment: segmentSchedules.split("@"))
            trip = ScheduleUpdater.mergeTripIntoSchedule(trip, segment);
        
        return trip;
    }
    
    /**
     * Same as buildJsonScheduleSummary except that entries are sorted with ArrivalOrderComparator
     * and any exception after the checks gives "" rather than the initial result.
     */
    public static String buildSortedScheduleSummary(Connection dbConn, String strArrTime, int weekday, String routeId,
            String goBack, String buff, String routeCity)
    {
        String strArrTime2 = findNextArrivalTime(dbConn, strArrTime, routeId, goBack, weekday);
        if (strArrTime2 == null) return null;
        String strCompoundTime2 = strArrTime2.split("@@")[0];
        
        java.util.Date dApiAiStartTime = new Date();
        java.util.Date d0 = null;
        java.util.Date d1 = null;
        try
        {
            String strToday = String.format("%04d", dApiAiStartTime.getYear() + 1900) + "/" + String.format("%02d", dApiAiStartTime.getMonth() + 1) + "/" + String.format("%02d", dApiAiStartTime.getDate());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            d1 = dateFormat.parse(strToday + " " + strArrTime + ":00");
            d0 = dateFormat.parse(strToday + " " + strCompoundTime2 + ":00");
            int nearMinutes = dateDiffMinutes(d0, d1);
            if (nearMinutes < 10) return null;
        }
        catch (Exception ex)
        {
        }
        
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        if (stopInfos == null) return null;
        
        int scheduleOffsetSequence = 10000;
        try
        {
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < scheduleOffsetSequence)
                {
                    scheduleOffsetSequence = sInfo.sequenceNo;
                }
            }
            
            int hasMultDirection = countDirectionSchedules(dbConn, routeId, "1", weekday);
            
            JSONArray strCompoundArivalTime2Array = new JSONArray(buff);
            // An empty array has no first object to read, so "" is returned before the lookup.
            if (strCompoundArivalTime2Array.length() <= 0) return "";
            
            ArrayList<String> arrivalSchedules = new ArrayList<String>();
            JSONObject firstStopObject = strCompoundArivalTime2Array.getJSONObject(0);
            JSONArray firstStopArray = firstStopObject.getJSONArray("s");
            int total = 0;
            for (int i=0; i < firstStopArray.length(); i++)
            {
                JSONObject scheduleStopJSONObject = firstStopArray.getJSONObject(i);
                int waitSeconds = scheduleStopJSONObject.getInt("e");
                String arrivalStopId = scheduleStopJSONObject.getString("s");
                String strPair = findSequenceByStopId(stopInfos, arrivalStopId);
                if (strPair != null)
                {
                    int sequence = Integer.parseInt(strPair.split("_")[0]);
                    String createForAnotherDirection = strPair.split("_")[1];

                    if (!createForAnotherDirection.equals(goBack) && hasMultDirection > 0) continue;
                    total++;
                    
                    if (createForAnotherDirection.equals("1") && hasMultDirection > 0)
                        sequence = sequence - scheduleOffsetSequence + 1;
                    arrivalSchedules.add(sequence + "*" + waitSeconds + "*" + arrivalStopId);
                }
            }

            Collections.sort(arrivalSchedules, new ArrivalOrderComparator());

            StringBuilder scheduleJoined = new StringBuilder();
            int lastArrivalTime = -1;
            int succ = 0;
            int baseArrivalTime = 0;
            for (int i = 0; i < arrivalSchedules.size(); i++)
            {
                String scheduleStop = arrivalSchedules.get(i);
                int sequence = Integer.parseInt(scheduleStop.split("\\*")[0]);
                // The walk needs sequence 1 first; otherwise the summary is empty and "" is
                // returned.
                if (i==0 && sequence != 1) break;
                String strW = scheduleStop.split("\\*")[1];
                int shouldWaitSeconds = Integer.parseInt(scheduleStop.split("\\*")[1]);
                if (shouldWaitSeconds < 0 || shouldWaitSeconds < lastArrivalTime) break;
                if (sequence == 1) baseArrivalTime = shouldWaitSeconds;
                // Offsets are seconds from the sequence 1 stop, added to the next departure with
                // 30 seconds more before the minutes are printed.
                java.util.Date dNew = addMillis(d0, (shouldWaitSeconds - baseArrivalTime) * 1000 + (30 * 1000));
                String nextArrivalTime = String.format("%02d", dNew.getHours()) + ":" + String.format("%02d", dNew.getMinutes());
                if (!scheduleJoined.toString().isEmpty()) scheduleJoined.append("@");
                scheduleJoined.append(sequence + "*" + nextArrivalTime + "*" + scheduleStop.split("\\*")[2]);
                succ++;
                lastArrivalTime = shouldWaitSeconds;
            }
            
            if (succ == 0) return "";
            return succ + "^" + total + "^" + strCompoundTime2 + "^" + scheduleJoined.toString();
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * Builds the next-trip summary from the estimateTime of each stored stop instead of the
     * downloaded buffer. It keeps the ten-minute rule and the direction handling of the other
     * builders and treats estimates as seconds relative to the sequence 1 stop.
     */
    public static String buildStopEstimateSummary(Connection dbConn, String strArrTime, int weekday, String routeId,
            String goBack, String buff, String routeCity)
    {
        String result = "";
        
        String strArrTime2 = findNextArrivalTime(dbConn, strArrTime, routeId, goBack, weekday);
        if (strArrTime2 == null) return null;
        String strCompoundTime2 = strArrTime2.split("@@")[0];
        
        java.util.Date dApiAiStartTime = new Date();
        java.util.Date d0 = null;
        java.util.Date d1 = null;
        try
        {
            String strToday = String.format("%04d", dApiAiStartTime.getYear() + 1900) + "/" + String.format("%02d", dApiAiStartTime.getMonth() + 1) + "/" + String.format("%02d", dApiAiStartTime.getDate());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            d1 = dateFormat.parse(strToday + " " + strArrTime + ":00");
            d0 = dateFormat.parse(strToday + " " + strCompoundTime2 + ":00");
            int nearMinutes = dateDiffMinutes(d0, d1);
            if (nearMinutes < 10) return null;
        }
        catch (Exception ex)
        {
        }
        
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        if (stopInfos == null) return null;
        // The estimateTime values read below come from the stop list after Util.refreshArrivalTime
        // has run on it.
        Util.refreshArrivalTime(stopInfos);
        
        try
        {
            int scheduleOffsetSequence = 10000;
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < scheduleOffsetSequence)
                {
                    scheduleOffsetSequence = sInfo.sequenceNo;
                }
            }
            
            int hasMultDirection = countDirectionSchedules(dbConn, routeId, "1", weekday);
            
            ArrayList<String> arrivalSchedules = new ArrayList<String>();
            int total = 0;
            for (int i=0; i < stopInfos.size(); i++)
            {
                StopInfo stopInfo = stopInfos.get(i);
                String stopId = stopInfo.stopId.substring(3).split("_")[0];
                int stopSequence = stopInfo.sequenceNo;
                String sGoBack = stopInfo.goBack;
                // The direction filter applies only when direction "1" has its own schedule;
                // otherwise every stop of the route is listed.
                if (!sGoBack.equals(goBack) && hasMultDirection > 0) continue;
                
                int arrivalTime = stopInfo.estimateTime;
                total++;
                
                if (sGoBack.equals("1") && hasMultDirection > 0)
                    stopSequence = stopSequence - scheduleOffsetSequence + 1;
                arrivalSchedules.add(stopSequence + "*" + arrivalTime + "*" + stopId);
            }

            // Sorted with SequenceNumberComparator; the walk then requires sequence 1 first.
            Collections.sort(arrivalSchedules, new SequenceNumberComparator());

            StringBuilder scheduleJoined = new StringBuilder();
            int lastArrivalTime = -1;
            int succ = 0;
            int baseArrivalTime = 0;
            for (int i = 0; i < arrivalSchedules.size(); i++)
            {
                String scheduleStop = arrivalSchedules.get(i);
                int sequence = Integer.parseInt(scheduleStop.split("\\*")[0]);
                if (i==0 && sequence != 1) break;
                String strW = scheduleStop.split("\\*")[1];
                int shouldWaitSeconds = Integer.parseInt(scheduleStop.split("\\*")[1]);
                // A negative estimate or one smaller than the previous kept one ends the list, so
                // only a run of stops with non-decreasing estimates from stop 1 is kept.
                if (shouldWaitSeconds < 0 || shouldWaitSeconds < lastArrivalTime) break;
                if (sequence == 1) baseArrivalTime = shouldWaitSeconds;
                // Estimate 420 seconds with base 60 and departure 08:30 gives 360 + 30 seconds, so
                // 08:36:30, printed "08:36".
                java.util.Date dNew = addMillis(d0, (shouldWaitSeconds - baseArrivalTime) * 1000 + (30 * 1000));
                String nextArrivalTime = String.format("%02d", dNew.getHours()) + ":" + String.format("%02d", dNew.getMinutes());
                if (!scheduleJoined.toString().isEmpty()) scheduleJoined.append("@");
                scheduleJoined.append(sequence + "*" + nextArrivalTime + "*" + scheduleStop.split("\\*")[2]);
                succ++;
                lastArrivalTime = shouldWaitSeconds;
            }
            
            if (succ == 0) return "";
            return succ + "^" + total + "^" + strCompoundTime2 + "^" + scheduleJoined.toString();
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Splits the live estimates of one direction into trips of the day and merges each with the
     * stored times of its trip. The first stop of the direction must carry estimateTime -98 with a
     * scheduled time in platform; that time fixes the starting trip. Each later drop in predicted
     * time moves one trip earlier. Returns one summary per trip, or null when the starting trip
     * cannot be fixed.
     */
    public static ArrayList buildHtpEstimates(Connection dbConn, String strArrTime, int weekday, String routeId,
            String goBack, String buff, String routeCity)
    {
        ArrayList result = new ArrayList();

        java.util.Date dApiAiStartTime = new Date();
        String currentTime = String.format("%02d", dApiAiStartTime.getHours()) + ":" + String.format("%02d", dApiAiStartTime.getMinutes());
        
        String strArrTime2 = findNextArrivalTime(dbConn, strArrTime, routeId, goBack, weekday);
        if (strArrTime2 == null) return null;
        String strCompoundTime2 = strArrTime2.split("@@")[0];
        
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        if (stopInfos == null) return null;
        Util.refreshArrivalTime(stopInfos);
        
        try
        {
            int scheduleOffsetSequence = 10000;
            String selectArrivalTime = "";
            boolean firstTime = true;
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < scheduleOffsetSequence)
                {
                    scheduleOffsetSequence = sInfo.sequenceNo;
                }
                if (sInfo.goBack.equals(goBack))
                {
                    // Only the first stop of the requested direction decides the starting trip;
                    // firstTime turns false after it, whatever its estimate was.
                    if (firstTime)
                    {
                        if (sInfo.estimateTime == -98)
                            selectArrivalTime = sInfo.platform;
                    }
                    firstTime = false;
                }
            }
            // If the first stop is not at -98, no scheduled time is known and no trip can be
            // assigned.
            if (selectArrivalTime.isEmpty()) return null;
            
            ArrayList<String> arrivalTimeOptions = queryArrivalTimes(dbConn, routeId, goBack, weekday);
            System.out.println(arrivalTimeOptions);
            
            // Position of that time in the day's ordered departures; a time missing from the
            // schedule gives -1 and null.
            int tripIndex = arrivalTimeOptions.indexOf(selectArrivalTime);
            if (tripIndex < 0) return null;
            
            String predictTime;
            String stopId0 = "";
            HashMap<String,ArrayList> mergeTable = new HashMap<String,ArrayList>();
            int           total = 0;
            for (int i=0; i < stopInfos.size(); i++)
            {
                StopInfo stopInfo = stopInfos.get(i);
                String stopId = stopInfo.stopId.substring(3).split("_")[0];
                int stopSequence = stopInfo.sequenceNo;
                String sGoBack = stopInfo.goBack;
                
                if (!sGoBack.equals(goBack)) continue;
                total++;

                int arrivalTime = stopInfo.estimateTime;
                // Negative estimates other than -98 carry no usable time and are skipped, though
                // the stop still counts in total.
                if (arrivalTime < 0 && arrivalTime != -98)
                {
                    continue;
                }
                
                if (arrivalTime == -98)
                {
                    // 尚未發車
                    predictTime = stopInfo.platform;
                }
                else
                {
                    // Predicted clock time is now plus the estimate in whole minutes: 08:00 with
                    // 250 seconds gives 08:04.
                    predictTime = addMinutesToTime(currentTime, (arrivalTime / 60));
                }
                
                if (!predictTime.contains(":")) continue;
                
                if (sGoBack.equals("1"))
                    stopSequence = stopSequence - scheduleOffsetSequence + 1;
                
                // A predicted time earlier than the previous stop's belongs to an earlier bus:
                // with departures 07:00, 07:30, 08:00 and the start at 08:00 (position 2), a stop
                // predicted at 07:55 moves to position 1 and is grouped under 07:30.
                if (predictTime.compareTo(selectArrivalTime) < 0) tripIndex--;
                    
                if (stopSequence == 1)
                {
                    stopId0 = stopId;
                }
                    
                String selectKeySplitArrivalId1 = arrivalTimeOptions.get(tripIndex);
                
                System.out.println(selectKeySplitArrivalId1 + " " + stopSequence + " " + stopInfo.name()
                    + " " + stopInfo.stopId + " " + stopInfo.estimateTime + " " + predictTime);
                
                ArrayList<String> arri = (ArrayList<String>) mergeTable.get(selectKeySplitArrivalId1);
                if (arri == null)
                {
                    arri = new ArrayList<String>();
                    mergeTable.put(selectKeySplitArrivalId1, arri);
                }
                    
                arri.add(stopSequence + "*" + predictTime + "*" + stopId);
                // The next stop is compared with this stop's time, so every drop along the route
                // steps back one more trip.
                selectArrivalTime = predictTime;
            }
            
            // HashMap order is unspecified, so the summaries come out in no fixed trip order.
            for (String selectKeySplitArrivalId: mergeTable.keySet())
            {
                // Each group has at least one entry because it is created only when an entry is
                // added, which mergeTimeSlots requires.
                ArrayList scheduleStops = queryStopTimes(dbConn, routeId, goBack, weekday, selectKeySplitArrivalId);
                ArrayList mergedSchedules = mergeTimeSlots(scheduleStops, mergeTable.get(selectKeySplitArrivalId));
                
                StringBuilder scheduleJoined = new StringBuilder();
                int total1 = mergedSchedules.size();
                
                for (String scheduleStop: (ArrayList<String>) mergedSchedules)
                {
                    if (!scheduleJoined.toString().isEmpty()) scheduleJoined.append("@");
                    scheduleJoined.append(scheduleStop);
                }
                
                if (scheduleJoined.toString().isEmpty()) continue;
                
                // When the merged list does not begin with stop 1 at the trip's departure, that
                // entry is put in front so the summary's first stop matches its firstTime.
                if (!scheduleJoined.toString().startsWith("1*" + selectKeySplitArrivalId) &&
                    !stopId0.isEmpty())
                {
                    scheduleJoined = new StringBuilder("1*" + selectKeySplitArrivalId + "*" + stopId0 + "@" + scheduleJoined.toString());
                    total1++;
                }
                
                // total1 is the number of merged entries plus any prepended one, and total the
                // number of stops in the direction.
                String summary = total1 + "^" + total + "^" + selectKeySplitArrivalId + "^" + scheduleJoined.toString();
                result.add(summary);
            }
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Like buildHtpEstimates but it can also pick the starting trip from a running estimate: the
     * first stop's estimate is matched to the nearest scheduled departure, and the gap is carried
     * as a minute shift. Stops are grouped per trip, a drop in estimate moves to the previous
     * trip, and implausible travel-time jumps end the walk.
     */
    public static ArrayList buildKeeEstimates(Connection dbConn, String strArrTime, int weekday, String routeId,
            String goBack, String buff, String routeCity)
    {
        ArrayList result = new ArrayList();

        java.util.Date dApiAiStartTime = new Date();
        String currentTime = String.format("%02d", dApiAiStartTime.getHours()) + ":" + String.format("%02d", dApiAiStartTime.getMinutes());
        
        boolean bMultipleDirections = hasMultipleDirections(dbConn, routeId, weekday);
        // A route whose schedule has a single direction is handled entirely in the direction "0"
        // call, so the "1" call returns null.
        if (!bMultipleDirections && goBack.equals("1")) return null;
        
        ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
        if (stopInfos == null) return null;
        Util.refreshArrivalTime(stopInfos);
        
        try
        {
            ArrayList<String> arrivalTimeOptions = queryArrivalTimes(dbConn, routeId, goBack, weekday);
            System.out.println(arrivalTimeOptions);
            if (arrivalTimeOptions == null || arrivalTimeOptions.size() == 0) return null;
            
            int goBackOffsetSeqNo = 10000;
            String stopId0 = "";
            String selectKeySplitArrivalId1 = "";
            boolean lastSec = false;
            boolean firstTime = true;
            int selectMinutes = 0;
            // The offset is computed over all stops, while the trip is chosen from the first stop
            // of the requested direction only; later stops carry the same choice forward.
            for (StopInfo sInfo: stopInfos)
            {
                if (sInfo.goBack.equals("1") && sInfo.sequenceNo < goBackOffsetSeqNo)
                    goBackOffsetSeqNo = sInfo.sequenceNo;
                
                if (!sInfo.goBack.equals(goBack)) continue;
                String selectArrivalTime;
                if (firstTime && sInfo.estimateTime == -98)
                    selectArrivalTime = sInfo.platform;
                else if (firstTime && (sInfo.estimateTime >= 0 || sInfo.estimateTime == -1))
                {
                    // The first stop's predicted time is now plus its estimate in minutes, and the
                    // scheduled departure nearest to it is chosen. Now 08:00 and 420 seconds give
                    // 08:07; with 07:50 and 08:10 scheduled the distances are 17 and 3, so 08:10
                    // is chosen.
                    int minDiff = 9999999;
                    int selectNowMinutes = sInfo.estimateTime / 60;
                    String ESTStopTime = addMinutesToTime(currentTime, selectNowMinutes);
                    selectArrivalTime = "";
                    for (String sArrivalTime: arrivalTimeOptions)
                    {
                        if (sInfo.estimateTime != -1)
                        {
                            int diff = timeDiffMinutes(sArrivalTime, ESTStopTime);
                            if (diff < 0) diff = -diff;
                            if (diff < minDiff)
                            {
                                selectArrivalTime = sArrivalTime;
                                minDiff = diff; 
                            }
                            continue;
                        }
                        // Unknown estimate: take the next scheduled departure
                        if (sArrivalTime.compareTo(currentTime) >= 0)
                        {
                            selectArrivalTime = sArrivalTime;
                            break;
                        }
                    }
                    // If no scheduled time qualified, selectArrivalTime stays "" and the method
                    // returns null after the loop.
                    if (selectArrivalTime != null)
                    {
                        if (sInfo.estimateTime == -1)
                        {
                            // For an estimate of -1 the next departure after now was chosen, which
                            // is one past the bus already running, so tripIndex is decremented
                            // below: departures 07:30 and 08:00 with now 07:45 give 08:00, then
                            // 07:30.
                            lastSec = true;
                            selectMinutes = 0;
                        }
                        else
                            selectMinutes = timeDiffMinutes(ESTStopTime, selectArrivalTime);
                    }
                    else
                        selectArrivalTime = selectKeySplitArrivalId1;
                }
                else
                    selectArrivalTime = selectKeySplitArrivalId1;
                
                selectKeySplitArrivalId1 = selectArrivalTime;
                firstTime = false;
            }
            if (selectKeySplitArrivalId1.isEmpty()) return null;
            timeDiffMinutes(selectKeySplitArrivalId1, currentTime);
            
            int tripIndex   = arrivalTimeOptions.indexOf(selectKeySplitArrivalId1);
            if (lastSec) tripIndex--;
            // A decremented index of -1 means there is no earlier trip to attach the stops to.
            if (tripIndex < 0) return null;
            
            HashMap<String,ArrayList> mergeTable = new HashMap<String,ArrayList>();
            int diffIndex0 = tripIndex;
            int           total = 0;
            int lastTravelTime = -1;
            int lastEstimateMinutes = -1;
            for (int i=0; i < stopInfos.size(); i++)
            {
                StopInfo stopInfo = stopInfos.get(i);
                String stopId = stopInfo.stopId.substring(3).split("_")[0];
                int stopSequence = stopInfo.sequenceNo;
                String sGoBack = stopInfo.goBack;
                
                // With a single-direction schedule every stop is kept whatever its goBack value.
                if (!sGoBack.equals(goBack) && bMultipleDirections) continue;
                total++;
                if (stopSequence == 1)
                {
                    stopId0 = stopId;
                }
                
                int arrivalTime = stopInfo.estimateTime;
                if (arrivalTime < 0 && arrivalTime != -98)
                {
                    continue;
                }

                String predictTime;
                if (arrivalTime == -98)
                {
                    // 尚未發車
                    predictTime = stopInfo.platform;
                }
                else
                {
                    // Estimates are added in whole minutes plus selectMinutes while diffIndex0
                    // equals tripIndex, otherwise without the shift.
                    if (diffIndex0 == tripIndex)
                        predictTime = addMinutesToTime(currentTime, (arrivalTime / 60) + selectMinutes);
                    else
                        predictTime = addMinutesToTime(currentTime, (arrivalTime / 60));
                }
                if (!predictTime.contains(":")) continue;
                // Integer division: 119 seconds count as 1 minute.
                int estimateMinutes = arrivalTime / 60;
                
                if (sGoBack.equals("1") && bMultipleDirections) stopSequence = stopSequence - goBackOffsetSeqNo + 1;
                // Estimates 12, 15 and then 3 minutes: the drop at 3 shows a bus one trip earlier,
                // so later stops are grouped under the previous departure.
                if (lastEstimateMinutes != -1 && estimateMinutes < lastEstimateMinutes)
                {
                    // Estimates dropped: these stops belong to the previous trip
                    System.out.println("Change arrivaltime Index: " + estimateMinutes + " " + lastEstimateMinutes);
                    diffIndex0 = tripIndex - 1; 
                    tripIndex = diffIndex0;
                }
                if (stopSequence == 1) stopId0 = stopId;
                    
                String selectKeySplitArrivalId1_1 = arrivalTimeOptions.get(tripIndex);
                
                // Minutes from the trip's scheduled departure to this stop's predicted time.
                int travelTime = timeDiffMinutes(selectKeySplitArrivalId1_1, predictTime);
                System.out.println(selectKeySplitArrivalId1_1 + " " + stopSequence + " " + stopInfo.name()
                    + " " + stopInfo.stopId + " " + (stopInfo.estimateTime/60) + " " + predictTime + " -> " + travelTime);
                // A jump of more than 10 minutes between consecutive kept stops, such as 12 to 25,
                // ends the walk and keeps only the stops gathered so far.
                if (lastTravelTime != -1 && travelTime - lastTravelTime > 10)
                {
                    System.err.println("TravelTime gap to big: " + lastTravelTime + " -> " + travelTime);
                    break;
                }
                // Uses the stored sequenceNo, not the renumbered one: in direction "0", a stop
                // among the first seven that is more than 20 minutes from the departure ends the
                // walk.
                if (stopInfo.sequenceNo < 8 && travelTime > 20 && stopInfo.goBack.equals("0"))
                {
                    System.err.println("TravelTime > 20 " + 
                            "for the first 8 stops, not reasonable -> " + travelTime + " " + 
                            stopInfo.name() + " " + stopInfo.sequenceNo);
                    break;
                }

                ArrayList<String> arri = (ArrayList<String>) mergeTable.get(selectKeySplitArrivalId1_1);
                if (arri == null)
                {
                    arri = new ArrayList<String>();
                    mergeTable.put(selectKeySplitArrivalId1_1, arri);
                }
                    
                arri.add(stopSequence + "*" + predictTime + "*" + stopId);
                 
                lastTravelTime = travelTime;
                lastEstimateMinutes = estimateMinutes;
            }
            
            // Each trip group is merged with its stored times and formatted as in
            // buildHtpEstimates, with stop 1 put in front when it is missing.
            for (String selectKeySplitArrivalId: mergeTable.keySet())
            {
                ArrayList scheduleStops = queryStopTimes(dbConn, routeId, goBack, weekday, selectKeySplitArrivalId);
                ArrayList mergedSchedules = mergeTimeSlots(scheduleStops, mergeTable.get(selectKeySplitArrivalId));
                
                StringBuilder scheduleJoined = new StringBuilder();
                int total1 = mergedSchedules.size();
                
                for (String scheduleStop: (ArrayList<String>) mergedSchedules)
                {
                    if (!scheduleJoined.toString().isEmpty()) scheduleJoined.append("@");
                    scheduleJoined.append(scheduleStop);
                }
                
                if (scheduleJoined.toString().isEmpty()) continue;
                
                if (!scheduleJoined.toString().startsWith("1*" + selectKeySplitArrivalId) &&
                        !stopId0.isEmpty())
                {
                    scheduleJoined = new StringBuilder("1*" + selectKeySplitArrivalId + "*" + stopId0 + "@" + scheduleJoined.toString());
                    total1++;
                }
                
                String summary = total1 + "^" + total + "^" + selectKeySplitArrivalId + "^" + scheduleJoined.toString();
                result.add(summary);
            }
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * True when the schedule holds at least two distinct direction values for the route and
     * weekday; unlike countDirectionSchedules, it does not test for direction "1" specifically.
     * Any error gives false.
     */
    public static boolean hasMultipleDirections(Connection dbConn, String routeId, int weekday)
    {
        boolean multiple = false;
        try
        {
            PreparedStatement stmt = dbConn.prepareStatement("select count(distinct(direction)) from schedule where routeid=?"
                    + " and weekday like ?");
            stmt.setString(1, routeId);
            stmt.setString(2, "%" + weekday + "%");
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                if (rs.getInt(1) >= 2)
                    multiple = true;
            }
            rs.close();
            stmt.close();
        }
        catch (Exception e)
        {
        }
        return multiple;
    }

}
