/*
 * Downloads GTFS-realtime trip-update and vehicle-position messages for agencies listed in static
 * triples and turns the latest ones into per-route views. startDownloading switches off whichever
 * feed kind the agency lacks and starts a FeedDownloadThread, which keeps calling
 * downloadTripUpdates and downloadVehiclePositions; each parses a message and stores it in a
 * shared static slot under feedLock. buildBusLocations and buildStopArrivals wait up to 10 seconds
 * for that slot, then filter entities by the route id that follows the three-letter agency code in
 * their argument. Trips lacking a direction id get one from getTripDirections, which reads the
 * trip-update feed and asks a remote service for the rest. Feed data and on/off switches are
 * static and so shared by every instance.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

public class RealtimeFeedLoader {
    /**
     * Path of the text-format trip-update file: written after each network download when debug is
     * on, and read instead of the network when useLocalFiles is true.
     */
    public static String tripUpdateFileName;
    // Triples: agency code, feed spec, UTC offset in hours
    public static String [] tripUpdateFeeds = {"aus", "1@https://data.texas.gov/download/rmk2-acnw/application%2Foctet-stream", "-5",
            "ata", "1@http://onebusaway.gatech.edu:8080/trip-updates", "-4", "mtr",
            "2@https://api.stm.info/pub/od/gtfs-rt/ic/v1/tripUpdates@POST@apikey:YOUR_STM_API_KEY",
            "-4", "hou",
            "2@https://api.ridemetro.org/GtfsRealtime/TripUpdates@GET@Ocp-Apim-Subscription-Key:YOUR_RIDEMETRO_API_KEY",
            "-5", "nyc", "1@http://gtfsrt.prod.obanyc.com/tripUpdates?key=YOUR_OBANYC_API_KEY", "-4",
            "wdc", "2@https://api.wmata.com/gtfs/bus-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_API_KEY", "-4",
            "wdt", "2@https://api.wmata.com/gtfs/rail-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_API_KEY", "-4",
            "cta", "1@http://www.ctabustracker.com/bustime/api/v3/gtfsrt/tripupdates?key=YOUR_CTA_API_KEY", "-5",
            "syd", "2@https://api.transport.nsw.gov.au/v1/gtfs/realtime/buses@GET@Authorization:apikey YOUR_TFNSW_API_KEY", "10",
            "oct", "2@https://nextrip-public-api.azure-api.net/octranspo/gtfs-rt-tp/beta/v1/TripUpdates@GET@Ocp-Apim-Subscription-Key:YOUR_OCTRANSPO_API_KEY", "-4",
            "dub", "2@https://api.nationaltransport.ie/gtfsr/v2/TripUpdates@GET@x-api-key:YOUR_NTA_API_KEY", "1",
            "iri", "2@https://api.nationaltransport.ie/gtfsr/v2/TripUpdates@GET@x-api-key:YOUR_NTA_API_KEY", "1",
            "ire", "2@https://api.nationaltransport.ie/gtfsr/v2/TripUpdates@GET@x-api-key:YOUR_NTA_API_KEY", "1",
            "tou", "1@https://api.tisseo.fr/opendata/gtfsrt/GtfsRt.pb", "2",
            "bar", "1@https://api.tmb.cat/v1/transit/gtfs-rt/trip-updates?app_id=YOUR_TMB_APP_ID&app_key=YOUR_TMB_APP_KEY", "2",
            "bru", "2@https://stibmivb.opendatasoft.com/api/gtfs-rt/trip-updates@GET@Authorization:Apikey YOUR_STIB_API_KEY", "2",
            "lon", "1@https://api.tfl.gov.uk/gtfs-rt/trip-updates?app_key=YOUR_TFL_APP_KEY", "1",
            "lot", "1@https://api.tfl.gov.uk/gtfs-rt/trip-updates?app_key=YOUR_TFL_APP_KEY", "1",
            "wil", "2@https://api.opendata.metlink.org.nz/v1/gtfs-rt/tripupdates@GET@x-api-key:YOUR_METLINK_API_KEY", "12",
            "hkb", "1@https://rt.data.gov.hk/v1/transport/gtfs-rt/tripupdates", "8"};
    /**
     * Same role as tripUpdateFileName for vehicle positions; the static block below sets both
     * names.
     */
    public static String vehiclePositionFileName;
    // Triples: agency code, feed spec, unused
    public static String [] vehiclePositionFeeds;
    /**
     * Both flags start true and are cleared by startDownloading for a feed kind the agency lacks;
     * nothing in this class turns them back on, and while false the open and wait methods return
     * null.
     */
    public static boolean tripUpdateFeedsEnabled;
    public static boolean vehiclePositionFeedsEnabled;
    /**
     * Turns on timing output and, for network downloads, the text dump of each feed to the file
     * names above, which useLocalFiles can read back.
     */
    public static boolean debug;
    public static boolean useLocalFiles = false;

    public static final String byteOrderMark = "\ufeff";
    /**
     * Sent as the User-Agent header only on method-2 requests.
     */
    private final static String userAgent = "Mozilla/5.0";

    /**
     * Maps stop-and-direction keys to sets of vehicle ids; buildBusLocations clears and refills
     * this same object and getStopTripMap hands it out directly, so a caller's reference changes
     * on the next build.
     */
    private static HashMap stopTripIds = new HashMap();

    /**
     * Recorded after each successful parse without feedLock; readers use the latest* fields below
     * instead.
     */
    private static java.util.Date lastTripUpdateTime = null;
    private static GtfsRealtime.FeedMessage lastTripUpdateMessage = null;
    private static java.util.Date lastVehiclePositionTime = null;
    private static GtfsRealtime.FeedMessage lastVehiclePositionMessage = null;

    private static HashMap tripCache = new HashMap();

    static {
        tripUpdateFileName = "tripUpdate.txt";
        vehiclePositionFileName = "vehicleUpdate.txt";
        tripUpdateFeedsEnabled = true;
        vehiclePositionFeedsEnabled = true;
        debug = false;

        // Twelve slots hold four triples; slots 2, 5, 8 and 11 stay null, which lookups tolerate
        // because they step by three and read only index i and i+1.
        String [] feeds = new String[12];
        feeds[0] = "aus";
        feeds[1] = "1@https://data.texas.gov/download/eiei-9rpf/application%2Foctet-stream";
        feeds[3] = "ata";
        feeds[4] = "1@http://onebusaway.gatech.edu:8080/trip-updates";
        feeds[6] = "mtr";
        feeds[7] = "2@https://api.stm.info/pub/od/gtfs-rt/ic/v1/vehiclePositions@POST@apikey:YOUR_STM_API_KEY";
        feeds[9] = "nyc";
        feeds[10] = "1@http://gtfsrt.prod.obanyc.com/vehiclePositions?key=YOUR_OBANYC_API_KEY";
        vehiclePositionFeeds = feeds;
    }

    /**
     * Guards the hand-off of the two latest* messages between the download thread, which writes
     * them, and the wait methods, which poll them. Each slot holds the last message downloaded,
     * not one per agency.
     */
    private static Object feedLock = new Object();
    private static GtfsRealtime.FeedMessage latestTripUpdates = null;
    private static GtfsRealtime.FeedMessage latestVehiclePositions = null;

    public boolean loaded = false;

    /**
     * Returns null while trip-update feeds are disabled, which makes downloadTripUpdates return
     * before touching the published feed.
     */
    public static InputStream openTripUpdateStream(String feed) {
        if (tripUpdateFeedsEnabled == false) {
            return null;
        }
        return openFeedStream(tripUpdateFeeds, feed);
    }


    public static InputStream openVehiclePositionStream(String feed) {
        if (vehiclePositionFeedsEnabled == false) {
            return null;
        }
        return openFeedStream(vehiclePositionFeeds, feed);
    }

    /**
     * Returns an open stream for the first triple whose code equals the first three characters of
     * feed, or null when no triple matches, the spec mode is neither 1 nor 2, or any step throws
     * (including a feed shorter than three characters); the caller must close the stream.
     */
    public static InputStream openFeedStream(String [] feeds, String feed) {
        InputStream result = null;
        try {
            String agency = feed.substring(0,3);
            for (int i = 0; i < feeds.length; i = i + 3) {
                String feedname = feeds[i];
                if (feedname.equals(agency)) {
                    int j = i + 1;
                    String url = feeds[j];
                    String [] urlparts = url.split("@");
                    int urlpartcnt = urlparts.length;

                    String pref = urlparts[0];
                    if (pref.equals("1")) {         // 1: plain GET
                        String urlstr = urlparts[1];
                        URL feedUrl = new URL(urlstr);
                        result = feedUrl.openStream();
                    } else if (pref.equals("2")) {  // 2: given request method and headers
                        String urlstr = urlparts[1];
                        URL feedUrl = new URL(urlstr);
                        // The cast requires an https URL for mode 2; a plain http URL throws here
                        // and the method returns null.
                        HttpsURLConnection conn = (HttpsURLConnection)feedUrl.openConnection();
                        conn.setRequestMethod(urlparts[2]);
                        conn.setRequestProperty("User-Agent", userAgent);
                        for (int k = 3; k < urlpartcnt; k++) {
                            // Only the text between the first and second colon is sent as the
                            // value, so header values must not contain a colon.
                            String[] header = urlparts[k].split(":");
                            conn.setRequestProperty(header[0], header[1]);
                        }

                        result = conn.getInputStream();
                    }
                    // Stops at the first matching code; codes that share a URL still each need
                    // their own triple.
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // Get trip direction of a trip list
    public static void loadTripDirections(HashMap map, String agency, String tripIds) {
        try {
            long start = System.currentTimeMillis();
            String urlstr = ServerConfig.baseUrl() + UrlParts.pathPrefix() + "yy*getGTFSTripDirection"+ UrlParts.pathSuffix();
            urlstr = buildApiUrl(urlstr);
            // The whole agency string, code plus route id, goes out as routeid, and the trip ids
            // as one comma-separated list.
            urlstr = urlstr + "?routeid=" + URLEncoder.encode(agency, "UTF-8") + "&tripid=" + URLEncoder.encode(tripIds, "UTF-8")  ;
            String directions = UrlParts.fetchText(urlstr, 500, 2500);
            long getstop = System.currentTimeMillis();
            if (null != directions) {
                String [] tripidlist = tripIds.split(",");
                // The reply must carry one character per trip id in request order: ids "A,B,C"
                // with reply "010" store A as "0", B as "1" and C as "0". On a length mismatch
                // nothing is added and map keeps only what it already held.
                if (tripidlist.length == directions.length()) {
                    for (int i = 0 ; i < tripidlist.length; i++) {
                        String tripid = tripidlist[i];
                        map.put(tripid, directions.substring(i, i+1));
                    }
                }
            }

            long end = System.currentTimeMillis();
            // getstop - start is the fetch time and end - start the whole call.
            if (debug) {
                System.out.println("Getting TRipDirection: " + (getstop - start) + " " + (end - start));
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    public static void main(String [] args) {
        // runSample polls the nyc feed for 100 rounds and requests its thread to stop before the
        // single aus download below replaces the shared latestTripUpdates.
        runSample();
        RealtimeFeedLoader bstopFetcher = new RealtimeFeedLoader();
        debug = true;
        String agency = "aus";
        bstopFetcher.downloadTripUpdates(agency);
        // "aus333" splits into agency code "aus" and route id "333".
        HashMap locations = buildStopArrivals(agency + "333");
        System.out.println(locations);
    }

    public static GtfsRealtime.FeedMessage waitForVehiclePositions(String agency, int timeoutms) {
        GtfsRealtime.FeedMessage ret = null;
        try {
            if (vehiclePositionFeedsEnabled == false) {
                return null;
            }
            // The agency must equal a three-letter code exactly, so callers strip the route part
            // first. The check only decides whether waiting makes sense, since the slot is not
            // kept per agency.
            boolean agencyFound = false;
            for (int i = 0; i < vehiclePositionFeeds.length; i = i + 3) {
                if (agency.equals(vehiclePositionFeeds[i])){
                    agencyFound = true;
                    break;
                }
            }
            if (agencyFound == false) {
                return null;
            }
            // Polls every 250 ms until a message has been published or timeoutms elapses, so 10000
            // ms allows 40 sleeps; once any feed is present it returns at once, however old. An
            // interrupt or other exception is swallowed and whatever was read so far, possibly
            // null, is returned.
            int timecnt = 0;
            int step = 250;
            while (timecnt < timeoutms) {
                synchronized (feedLock) {
                    ret = latestVehiclePositions;
                }
                if (ret != null) {
                    break;
                }
                Thread.sleep(step);
                timecnt += step;
            }

        } catch (Exception ex) {
        }
        return ret;
    }
    public static void runSample() {

        RealtimeFeedLoader bstopFetcher = new RealtimeFeedLoader();
        // Downloads nyc every 10 seconds on a background thread while the loop reads; in the first
        // round each build call may block up to 10 seconds until a feed arrives.
        bstopFetcher.startDownloading("nyc", 10);

        for (int i = 0; i < 100; i++) {
            new RealtimeFeedLoader();
            debug = true;
            String agency = "nyc";

            // With agency "nyc" the route id is empty, which buildStopArrivals matches only
            // against entities whose route id is also empty, while getStopTripMap takes every
            // vehicle.
            HashMap locations = buildStopArrivals(agency);

            System.out.println(locations);

            HashMap stoptrips = getStopTripMap(agency);
            System.out.println(stoptrips);

         }
        bstopFetcher.stop();
    }

    public static int getFeedInterval(String agency) {
        int ret = 0;
        try {
            // Returns the third field of the agency's trip-update triple, the UTC offset in hours,
            // e.g. 10 for "syd"; it is 0 when no triple matches, the agency is shorter than three
            // characters or the field isn't an integer.
            agency = agency.substring(0, 3);
            for (int i = 0; i < tripUpdateFeeds.length; i = i + 3) {
                if (agency.equals(tripUpdateFeeds[i])){
                    ret = Integer.parseInt(RealtimeFeedLoader.tripUpdateFeeds[i+2]);
                    break;
                }
            }
        } catch ( Exception ex) {

        }
        return ret;
    }

    public static GtfsRealtime.FeedMessage waitForTripUpdates(String agency, int timeoutms) {
        GtfsRealtime.FeedMessage ret = null;
        try {
            if (tripUpdateFeedsEnabled == false) {
                return null;
            }
            // Same checks and polling as waitForVehiclePositions, against the trip-update list and
            // slot.
            boolean agencyFound = false;
            for (int i = 0; i < tripUpdateFeeds.length; i = i + 3) {
                if (agency.equals(tripUpdateFeeds[i])){
                    agencyFound = true;
                    break;
                }
            }
            if (agencyFound == false) {
                return null;
            }
            int timecnt = 0;
            int step = 250;
            while (timecnt < timeoutms) {
                synchronized (feedLock) {
                    ret = latestTripUpdates;
                }
                if (ret != null) {
                    break;
                }
                Thread.sleep(step);
                timecnt += step;
            }

        } catch (Exception ex) {
        }
        return ret;
    }

    public static HashMap getStopTripMap(String agency) {
        // Called for its side effect of refilling stopTripIds; the returned map is that shared
        // object, not a copy.
        buildBusLocations(agency);
        return stopTripIds;
    }

    /**
     * Read by FeedDownloadThread between downloads and during its sliced wait; the thread resets
     * it to false when it starts.
     */
    boolean stopRequested = false;

    public void stop() {
        try {
            // Only sets the flag; the thread finishes any download in progress and exits within
            // one 250 ms wait slice after that.
            stopRequested = true;
        } catch (Exception ex) {

        }
    }

    public void startDownloading(String agency, int interval) {
        // Check whether the agency has a trip update feed
        // If not, disable trip update feed
        boolean found = false;
        // agency is compared with equals, so it must be a bare three-letter code; a route-suffixed
        // value matches nothing and turns both feed kinds off for every caller, as the flags are
        // static.
        for (int i = 0; i < RealtimeFeedLoader.tripUpdateFeeds.length; i = i + 3) {
            if ( agency.equals (RealtimeFeedLoader.tripUpdateFeeds[i])) {
                found = true;
                break;
            }
        }
        if ( !(found)) {
            RealtimeFeedLoader.tripUpdateFeedsEnabled = false;
        }

        // Check whether the agency has a vehicle position feed
        // If not, disable vehicle position feed
        found = false;
        for (int i = 0; i < RealtimeFeedLoader.vehiclePositionFeeds.length; i = i + 3) {
            if ( agency.equals (RealtimeFeedLoader.vehiclePositionFeeds[i])) {
                found = true;
                break;
            }
        }
        if ( !(found)) {
            RealtimeFeedLoader.vehiclePositionFeedsEnabled = false;
        }
        // Each call starts a new thread tied to this loader, so stop() on this instance ends it.
        FeedDownloadThread th = new FeedDownloadThread(this, agency, interval);
        th.start();
    }

    public static ArrayList buildBusLocations(String agency) {
        ArrayList result = new ArrayList();

        // agency is a three-letter code followed by an optional route id: "nycMTA NYCT_M15" gives
        // dbName "nyc", routeId "MTA NYCT_M15" and match value "M15".
        String dbName = agency.substring(0,3);
        String routeId = agency.substring(3);
        String routeIdToMatch = routeId.replace("MTA NYCT_", "");

        // Cleared before waiting, so when no vehicle feed arrives the shared map is left empty
        // rather than stale.
        stopTripIds.clear();

        try {
            GtfsRealtime.FeedMessage feed = RealtimeFeedLoader.waitForVehiclePositions(agency.substring(0,3), 10000);
            if (feed == null) {
                return result;
            }

            // Fetched lazily, once per call, and only when some vehicle has no direction id.
            HashMap directions = null;
            for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
                if (entity.hasVehicle()) {
                    try {
                        GtfsRealtime.VehiclePosition vehicle = entity.getVehicle();

                        GtfsRealtime.TripDescriptor trip = vehicle.getTrip();
                        String tripRouteId = trip.getRouteId();
                        // An empty route id selects every vehicle.
                        if (routeIdToMatch.isEmpty() || tripRouteId.equals(routeIdToMatch)) {

                            String tripId = trip.getTripId();
                            GtfsRealtime.Position position = vehicle.getPosition();
                            double lat = position.getLatitude();
                            double lon = position.getLongitude();
                            double bearing = position.getBearing();
                            double speed = position.getSpeed();
                            String stopId = vehicle.getStopId();

                            GtfsRealtime.VehicleDescriptor veh = vehicle.getVehicle();
                            // The label is preferred; the id is used when the label is empty.
                            String vehId = veh.getLabel();
                            if (vehId.isEmpty()) {
                                vehId = veh.getId();
                            }
                            String prefix = "";
                            if (dbName.equals("nyc")) {
                                // For nyc the part before the first underscore, plus '_', becomes
                                // a route prefix: "MTA NYCT_1234" gives prefix "MTA NYCT_" and,
                                // after the replacements below, vehicle id "1234". An id without
                                // an underscore yields the whole id plus '_'.
                                prefix = vehId.split("_")[0] + "_";
                            }
                            vehId = vehId.replace("MTA NYCT_", "");
                            vehId = vehId.replace("MTABC_", "");

                            // Format bearing, negate orientation and rotate 90 degree
                            int bearingInt = (int) bearing;
                            // Turns a compass bearing into a counter-clockwise angle from east: 90
                            // gives 360 then 0, 180 gives 270, 30 gives 420 then 60. A bearing of
                            // 0 is kept as 0, the same result as 90.
                            if (bearing != 0) {
                                bearingInt = 450 - bearingInt;
                                if (bearingInt >= 360) {
                                    bearingInt = bearingInt - 360;
                                }
                            }

                            String tripDirtection = "";
                            if (trip.hasDirectionId()) {
                                int dirId = trip.getDirectionId();
                                tripDirtection = "" + dirId;
                            } else {
                                if (directions == null) {
                                    directions = getTripDirections(agency);
                                }
                                // getTripDirections always returns a map, but a trip it couldn't
                                // resolve gives null here and falls back to "0".
                                tripDirtection = (String) directions.get(tripId);
                                if (null == tripDirtection) {
                                    tripDirtection = "0";
                                }
                            }
                            // A non-digit direction makes parseInt throw; the per-entity catch
                            // then drops just this vehicle.
                            int tripdir = Integer.parseInt(tripDirtection);
                            BusLocationInfo mapLocationInfo = new BusLocationInfo(vehId, lat, lon, tripdir,
                                    "" + speed, "" + bearingInt, tripId);
                            // Route key joins code, the nyc prefix when present and the feed route
                            // id, e.g. "nyc" + "MTA NYCT_" + "M15".
                            mapLocationInfo.routeId = dbName + prefix + tripRouteId;
                            result.add(mapLocationInfo);

                            // Index vehicles by stop and direction
                            if ((!stopId.isEmpty()) && (null != vehId)) {
                                // Keys are code, stop id and direction, e.g. "nycMTA_123_1" for
                                // nyc or "aus123_0" elsewhere; buildStopArrivals uses the same
                                // shape without the leading code. The set keeps each vehicle once
                                // per key.
                                String retKey;
                                if (dbName.equals("nyc")) {
                                    retKey = dbName + "MTA_" + stopId + "_" + tripdir ;
                                } else {
                                    retKey = dbName + stopId+"_" + tripdir ;
                                }

                                HashSet buslist = (HashSet) stopTripIds.get(retKey);
                                if (null == buslist) {
                                    buslist = new HashSet();
                                    buslist.add(vehId);
                                    stopTripIds.put(retKey, buslist);
                                } else {
                                    buslist.add(vehId);
                                }
                            }
                        }
                    } catch (Exception ex0) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    public static HashMap buildStopArrivals(String agency) {
        // Maps each trip id to a map from stop key to display text: minutes ahead when under an
        // hour, otherwise the local clock time "HH:mm".
        HashMap result = new HashMap();

        String routeId = agency.substring(3);
        String routeIdToMatch = routeId.replace("MTA NYCT_", "");
        String dbName = agency.substring(0, 3);

        try {
            GtfsRealtime.FeedMessage feed = RealtimeFeedLoader.waitForTripUpdates(agency.substring(0,3), 10000);
            if (feed == null) {
                return result;
            }
            // The third trip-update field, hours of UTC offset, used to shift formatted times onto
            // the agency's local clock.
            int interval = getFeedInterval(agency);
            HashMap directions = null;
            SimpleDateFormat form = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
            // Parsed in the JVM default zone, so getTime() is minus that zone's epoch offset;
            // adding it to a UTC instant and formatting with the same default-zone formatter
            // cancels the JVM zone, leaving UTC plus interval hours, provided the zone's offset
            // now equals its offset at the epoch.
            Date feedStartTime = form.parse("1970 01 01 00:00:00");
            if (debug) {
                long msStartTime = interval * 3600;
                msStartTime = (feed.getHeader().getTimestamp() + msStartTime) * 1000 + feedStartTime.getTime();
                Date feedDate = new Date(msStartTime);
            }

            for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
                try {
                    if (!entity.hasTripUpdate()) {
                        continue;
                    }
                    GtfsRealtime.TripUpdate tripUpdate = entity.getTripUpdate();
                    // Offsets are measured from this per-trip timestamp, not the wall clock; a
                    // missing timestamp of 0 makes every offset large, so clock times are shown.
                    long tripUpdateTime = tripUpdate.getTimestamp();

                    GtfsRealtime.TripDescriptor tripUpdateTrip = tripUpdate.getTrip();
                    String tripRouteId = tripUpdateTrip.getRouteId();
                    String tripId = tripUpdateTrip.getTripId();
                    // Unlike buildBusLocations, an empty route id isn't a wildcard here; it
                    // matches only entities whose route id is also empty.
                    if (!tripRouteId.equals(routeIdToMatch)) {
                        continue;
                    }

                    String tripDirtection;
                    if (tripUpdateTrip.hasDirectionId()) {
                        int dirId = tripUpdateTrip.getDirectionId();
                        tripDirtection = "" + dirId;
                    } else {
                        if (directions == null) {
                            directions = getTripDirections(agency);
                        }
                        tripDirtection = (String) directions.get(tripId);
                    }
                    // Trips with no direction from the feed or from getTripDirections default to
                    // "0".
                    if (null == tripDirtection) {
                        tripDirtection = "0";
                    }

                    for (int i = 0; i < tripUpdate.getStopTimeUpdateCount(); i++) {
                        GtfsRealtime.TripUpdate.StopTimeUpdate stu = tripUpdate.getStopTimeUpdate(i);
                        String stopId = stu.getStopId();
                        int stopSeq = stu.getStopSequence();
                        // Arrival time is preferred, departure is the fallback, and a stop with
                        // neither is skipped.
                        long arrivalTime = stu.getArrival().getTime();
                        if (arrivalTime == 0) {
                            arrivalTime = stu.getDeparture().getTime();
                        }
                        if (0 != arrivalTime) {
                            // Seconds between the trip's timestamp and this arrival; the integer
                            // division below truncates toward zero.
                            int offset = (int) (arrivalTime - tripUpdateTime);
                            try {
                                offset = offset / 60;
                                long msStartTime = interval * 3600;
                                msStartTime = (tripUpdateTime + msStartTime) * 1000 + feedStartTime.getTime();
                                Date feedDate = new Date(msStartTime);

                                msStartTime = interval * 3600;
                                // A UTC arrival at 14:30 with interval -5 formats as "...
                                // 09:30:00", and characters 11 to 15 give "09:30".
                                msStartTime =  ((long) arrivalTime + msStartTime) * 1000 + feedStartTime.getTime();
                                feedDate = new Date(msStartTime);
                                String feeddateStr = form.format(feedDate);
                                String offsetStr = feeddateStr.substring(11, 16);
                                // Truncation means arrivals up to 59 seconds late still show "0";
                                // only those a full minute late are dropped. 600 s ahead gives
                                // "10", while 4000 s gives 66 minutes and so the clock time.
                                if (offset < 0) {
                                    continue;
                                }

                                if (( 0 <= offset) && (offset < 60 )) {
                                    offsetStr = "" + offset;
                                }

                                String retKey = "";
                                if (dbName.equals("nyc")) {
                                    retKey = "MTA_" + stopId + "_" + tripDirtection;
                                } else {
                                    retKey = stopId + "_" + tripDirtection;
                                }

                                // A later stop-time update with the same stop key for the same
                                // trip overwrites the earlier text.
                                HashMap tripmap = (HashMap) result.get(tripId);
                                if (null == tripmap) {
                                    tripmap = new HashMap();
                                    tripmap.put(retKey, offsetStr);
                                    result.put(tripId, tripmap);
                                } else {
                                    tripmap.put(retKey, offsetStr);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex2) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    private static String buildApiUrl(String url) {
        url = "ht" + "tp" + "://" + url;
        url = url.replace("xx*", ".");
        url = url.replace("yy*", "/");
        url = url.replace("aa+", ".");
        url = url.replace("bb-", ".");
        url = url.replace("zz*", "/");
        return url;
    }
    // Get direction of a list of trip
    private static HashMap getTripDirections(String agency) {
        HashMap ret = new HashMap();
        try {
            // Returns trip id to direction text for the route, taken first from the latest
            // published trip-update feed and, for trips there without a direction id, from one
            // remote call; with no feed yet the map is empty.
            String routeId = agency.substring(3).replace("MTA NYCT_", "");

            GtfsRealtime.FeedMessage feedTripUpdate = latestTripUpdates;
            if (feedTripUpdate == null) {
                return ret;
            }
            // A set, so each trip id is requested once.
            HashSet missedSet = new HashSet();
            java.util.List<GtfsRealtime.FeedEntity> entityList = feedTripUpdate.getEntityList();
            for (GtfsRealtime.FeedEntity entity : entityList) {
                // Entities without a trip update return protobuf defaults, so their route id is
                // empty and they pass only when routeId is empty too.
                GtfsRealtime.TripUpdate tripUpdate = entity.getTripUpdate();
                GtfsRealtime.TripDescriptor tripUpdateTrip = tripUpdate.getTrip();
                String tripRouteId = tripUpdateTrip.getRouteId();
                if (!routeId.equals(tripRouteId)) {
                    continue;
                }
                String tripId = tripUpdateTrip.getTripId();
                if (tripUpdateTrip.hasDirectionId()) {
                    int dirId = tripUpdateTrip.getDirectionId();
                    ret.put(tripId, "" + dirId);
                } else {
                    missedSet.add(tripId);
                }
            }
            int missCnt = missedSet.size();
            if (0 == missCnt) {
                return ret;
            }
            StringBuilder tripListStr = new StringBuilder();
            ArrayList<String> tripList = new ArrayList<String>();
            tripList.addAll(missedSet);
            for (String missTrip: tripList){
                if (!tripListStr.toString().isEmpty()){
                    tripListStr.append(",");
                }
                tripListStr.append(missTrip);
            }

            // Adds to ret in place; if the call fails, ret still holds the directions read from
            // the feed.
            RealtimeFeedLoader.loadTripDirections(ret, agency, tripListStr.toString());
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Loads one trip-update message, from the text-format file when useLocalFiles is set or else
     * from the network, and publishes it under feedLock as the last step, so readers never see a
     * partly built message. Any failure prints the exception and leaves the previously published
     * feed in place; the network stream is closed in finally.
     */
    public void downloadTripUpdates(String agency) {
        InputStream result = null;
        try {
            long start = System.currentTimeMillis();
            GtfsRealtime.FeedMessage feed;
            if (useLocalFiles) {
                String jsonString = FileUtil.read(tripUpdateFileName, "UTF-8");
                GtfsRealtime.FeedMessage.Builder feedBuilder = GtfsRealtime.FeedMessage.newBuilder();
                TextFormat.getParser().merge(jsonString, feedBuilder);
                feed = feedBuilder.build();
            } else {
                // The agency may carry a suffix, as the download thread adds one; only its first
                // three characters pick the feed.
                result = openTripUpdateStream(agency);
                if (result == null) {
                    return;
                }

                feed = GtfsRealtime.FeedMessage.parseFrom(result);
            }

            lastTripUpdateTime = new java.util.Date();
            lastTripUpdateMessage = feed;

            if (debug && (!useLocalFiles)) {
                // feed.toString() is protobuf text format, the form the TextFormat parser above
                // reads, so a debug run produces files usable with useLocalFiles.
                FileUtil.writeFile(tripUpdateFileName, feed.toString());
            }
            long end = System.currentTimeMillis();
            if (debug) {
                System.out.println("Getting feed: " + (end - start));
            }

            synchronized (feedLock) {
                latestTripUpdates = feed;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (null != result) {
                try {
                    result.close();
                } catch (Exception ex0){

                }
            }
        }
    }

    /**
     * Mirror of downloadTripUpdates for vehicle positions, using the vehicle list, file name and
     * latestVehiclePositions slot.
     */
    public void downloadVehiclePositions(String agency) {
        InputStream result = null;
        try {
            long start = System.currentTimeMillis();
            GtfsRealtime.FeedMessage feed;
            if (useLocalFiles) {
                String jsonString = FileUtil.read(vehiclePositionFileName, "UTF-8");
                GtfsRealtime.FeedMessage.Builder feedBuilder = GtfsRealtime.FeedMessage.newBuilder();
                TextFormat.getParser().merge(jsonString, feedBuilder);
                feed = feedBuilder.build();
            } else {
                result = openVehiclePositionStream(agency);
                if (result == null) {
                    return;
                }

                feed = GtfsRealtime.FeedMessage.parseFrom(result);
            }

            lastVehiclePositionTime = new java.util.Date();
            lastVehiclePositionMessage = feed;
            if (debug && (!useLocalFiles)) {
                FileUtil.writeFile(vehiclePositionFileName, feed.toString());
            }

            long end = System.currentTimeMillis();
            if (debug) {
                System.out.println("Getting feed: " + (end - start));
            }


            synchronized (feedLock) {
                latestVehiclePositions = feed;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (null != result) {
                try {
                    result.close();
                } catch (Exception ex0){

                }
            }
        }
    }

}
