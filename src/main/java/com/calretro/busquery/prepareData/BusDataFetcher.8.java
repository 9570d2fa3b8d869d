package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches live estimates for routes over HTTP and stores them per route key through
 * EstimateTimeInfo. The load methods also collect bus positions or a sid-to-id map, depending on
 * which optional arguments are non-null.
 */
public class BusDataFetcher {
    public static final String byteOrderMark = "\uFEFF";

    static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern minutesPattern = Pattern.compile("(\\d+)分");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    public static boolean countSuspended = true;
    public boolean cancelled = false;
    public boolean finished = false;
    public boolean debug = false;
    public String lastError = "";
    public HashMap resultMap = new HashMap<>();
    public Object lock = new Object();

    /**
     * Route keys in carEncoder are separated by '@', and each key is a 3-character prefix followed
     * by the numeric route id: "abc123" gives method "abc" and carID "123". A non-null arrayList
     * switches to collecting bus positions only. With good true, nothing is cleared or saved as
     * records and markDone is skipped. Returns false as soon as a download or the edges lookup
     * fails; otherwise returns false only if some key threw.
     */
    public boolean loadEstimateStops(String carEncoder, String carBase, HashMap resultMap, Object lock, boolean checked, boolean good, ArrayList arrayList) {
        boolean ok = true;
        // resultMap and lock are adopted only in the plain estimate mode, which is the only mode
        // that calls markDone. Other modes keep the instance's current fields.
        if (good || arrayList != null) {
        } else {
            this.resultMap = resultMap;
            this.lock = lock;
        }
        String[] methods = carEncoder.split("@");
        for (int i = 0; i < methods.length; i++) {
            try {
                // A key shorter than 3 characters throws here. The catch below then sets ok to
                // false and moves on to the next key.
                String method = methods[i].substring(0, 3);
                String carID = methods[i].substring(3);
                ArrayList stopIds = ReadStopInfo.getStopInfoByRouteId(methods[i]);
                String urlStop = buildHttpUrl(this.lookupString("tch", "5") + "yy*cmsyy*graphql");
                // carID is inserted unquoted as the Int! variable, so it must be digits or the
                // request body is not valid JSON.
                String jsonBus = "{\"operationName\":\"Route\",\"variables\":{\"routeId\":" + carID
                        + ",\"lang\":\"zh\"},\"query\":\"query Route($routeId: Int!, $lang: String!) {   route(xno: $routeId, lang: $lang) {     id     name   estimateStops {       ...estimateStopsInfo  }   busInfos {       ...busInfosInfo   }   }   }   fragment estimateStopsInfo on EstimateStopConnection {   edges {     node {       id       carId eta sid   carId comeCarId    stopName       comeTime       goBack       lat       lon       isOperationDay       isSuspended       isConstruction       isEvent       etas {   carId      eta    }   }   }  }  fragment busInfosInfo on RouteBusConnection {   edges {     goBack     node {       id       providerId       lat       lon       azimuth       carType       driverId       dataTime       busStatus    }    }  } \"}";

                int timeOut = this.readIntField1("tch", "5");
                int timeReadTimeOut = this.readIntField2("tch", "5");
                int retryCount = 3;

                // When not checked, a non-zero fast connect timeout replaces the configured one,
                // and the configured retry count replaces the default of 3.
                if (!checked) {
                    int fastTimeOut = this.readIntField4("tch", "5");
                    if (fastTimeOut != 0) {
                        timeOut = fastTimeOut;
                    }
                    retryCount = this.readIntField("tch", "5");
                }

                String data_stop = this.downloadContent(urlStop, "POST", timeOut, timeReadTimeOut, retryCount, jsonBus, true, "application/json");
                boolean success = true;
                if (data_stop == null) {
                    success = false;
                    if (this.debug) System.err.println("download fail: " + urlStop);
                }
                // Returning here leaves the remaining keys unfetched and skips markDone for this
                // key.
                if (!success) {
                    return false;
                }
                JSONObject jObject = new JSONObject(data_stop);
                if (this.debug) System.out.println(jObject);

                String identifying = "estimateStops";

                // Position mode reads busInfos instead of estimateStops; the same query requests
                // both.
                if (arrayList != null) identifying = "busInfos";

                JSONArray properties_array = null;
                // If any level (data, route, the connection or edges) is missing, properties_array
                // stays null and the method returns false.
                try {
                    JSONObject jResults = jObject.getJSONObject("data");
                    JSONObject oRoute = jResults.getJSONObject("route");
                    JSONObject oStops = oRoute.getJSONObject(identifying);
                    properties_array = oStops.getJSONArray("edges");
                } catch (Exception rre) {
                }
                if (properties_array == null) {
                    return false;
                }

                // Old estimates are cleared only after a usable response has arrived, so a failed
                // fetch keeps the previous values.
                if (!good && arrayList == null)
                    EstimateTimeInfo.clear(methods[i]);

                ArrayList estimateRecordArrayList = new ArrayList();
                HashMap estimatPlateNumMap = new HashMap();
                HashMap<String, String> estimatTimeMap = new HashMap<String, String>();
                HashSet<String> foundStopIds = new HashSet<String>();
                int seq = 1;

                for (int j = 0; j < properties_array.length(); j++) {
                    JSONObject oStopTemp = properties_array.getJSONObject(j);
                    JSONObject o = oStopTemp.getJSONObject("node");

                    // Each edge becomes one BusLocationInfo. goBack is read from the edge, not the
                    // node, and shifted to zero-based, so 1 becomes 0. An edge with any missing
                    // field is dropped silently.
                    if (arrayList != null) {
                        try {
                            String busID = o.getString("id");
                            double y = o.getDouble("lat");
                            double x = o.getDouble("lon");
                            int stopStatutsIdx = Integer.parseInt(oStopTemp.get("goBack").toString()) - 1;
                            String azimuth = o.get("azimuth").toString();
                            arrayList.add(new BusLocationInfo(busID, y, x, stopStatutsIdx, "0", azimuth));
                        } catch (Exception eq) {
                        }
                        continue;
                    }
                    String stopName = "";
                    try {
                        stopName = o.getString("stopName");
                    } catch (Exception xx) {
                    }

                    // goBack is 1-based from the server and stored 0-based. When it is absent, the
                    // default 0 is the same as goBack 1.
                    int goBack = 0;
                    try {
                        goBack = o.getInt("goBack") - 1;
                    } catch (Exception e) {
                    }
                    String sid = "";
                    try {
                        sid = o.get("sid").toString();
                    } catch (Exception e) {
                    }

                    int min = -1;
                    // comeTime, comeCarId and carId are required. If any is missing, the exception
                    // ends the whole route key, not just this stop.
                    String comeTime = o.getString("comeTime");
                    String busIdCome = o.get("comeCarId").toString();
                    String busId = o.get("carId").toString();
                    String etaTime = null;
                    try {
                        etaTime = o.get("eta").toString();
                    } catch (Exception e) {
                    }

                    String etaText = "";
                    try {
                        // If this call stores a plate number under method+sid, it is re-keyed to
                        // the final stop key below.
                        etaText = buildEstimateString(method + sid, estimatPlateNumMap, o, busIdCome, comeTime, busId, etaTime, "etas", "carId", "eta", false);
                    } catch (Exception e) {
                    }

                    // no eta: -98 when a come time is known, else -1
                    if (etaTime == null || etaTime.equals("null") || etaTime.isEmpty()) {
                        if (comeTime != null && !comeTime.isEmpty())
                            min = -98;
                    } else {
                        // eta is in minutes and min holds seconds, so "4" gives 240. Zero and
                        // negative values are kept unchanged, and unparsable text leaves -1.
                        try {
                            min = Integer.parseInt(etaTime);
                        } catch (Exception tt) {
                        }
                        if (min > 0) min = min * 60;
                    }

                    if (busId == null) busId = "";

                    // Stop keys have the form method+sid+"_"+goBack, for example "abc456_0".
                    String urlTemp = method + sid + "_" + goBack;

                    // A key the route does not know is looked up by stop name within the same
                    // direction, then by sid prefix. If both fail, the built key is kept anyway.
                    if (!containsStopId(stopIds, urlTemp) && !stopName.isEmpty()) {
                        urlTemp = findStopId(stopIds, goBack + "", stopName);
                        if (urlTemp == null) {
                            //尝试用sid模糊找
                            urlTemp = findStopIdByPrefix(stopIds, goBack + "", method + sid);
                            if (urlTemp == null) urlTemp = method + sid + "_" + goBack;
                        }
                    }

                    estimatTimeMap.put(urlTemp, etaText);

                    // Moving the plate number keeps it under the same key as estimatTimeMap and
                    // the record.
                    String plateNum = (String) estimatPlateNumMap.get(method + sid);
                    if (plateNum != null) {
                        estimatPlateNumMap.put(urlTemp, plateNum);
                        estimatPlateNumMap.remove(method + sid);
                    }
                    EstimateRecord theRec;
                    // seq numbers the records 1, 2, 3 in the order the server lists the edges.
                    estimateRecordArrayList.add(theRec = new EstimateRecord(urlTemp, min, comeTime, busId, "", seq));
                    theRec.estimateText = etaText;
                    seq++;
                }

                // Position mode ends after the first route key; later keys in carEncoder are not
                // fetched.
                if (arrayList != null) return true;
                // Only non-good mode saves records. The text cache and plate numbers are replaced
                // in every estimate mode.
                if (!good)
                    saveStopEstimates(methods[i], estimateRecordArrayList, false, false, true);

                cacheSession(methods[i], estimatTimeMap);
                EstimateTimeInfo.clearEstimatePlateNum(methods[i]);
                EstimateTimeInfo.setEstimatePlateNum(methods[i], estimatPlateNumMap);
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            // Runs after every key, even one that threw, but not after the early returns above.
            if (!good && this.lock != null && this.resultMap != null) markDone(methods[i]);
        }

        return ok;
    }

    /**
     * Same flow as loadEstimateStops against the other service, with a default of 4 retries. A
     * non-null returnCarIDs adds a third mode: it fills sid to node id and returns after the first
     * key.
     */
    public boolean loadEstimateTimes(String carEncoder, String carBase, HashMap resultMap, Object lock, boolean checked, boolean good, ArrayList arrayList, HashMap returnCarIDs) {
        boolean ok = true;
        if (good || arrayList != null || returnCarIDs != null) {
        } else {
            this.resultMap = resultMap;
            this.lock = lock;
        }
        String[] methods = carEncoder.split("@");
        for (int i = 0; i < methods.length; i++) {
            try {
                String method = methods[i].substring(0, 3);
                String carID = methods[i].substring(3);
                ArrayList stopIds = ReadStopInfo.getStopInfoByRouteId(methods[i]);
                String urlPage = "";
                urlPage = buildHttpUrl(this.lookupString("tao", "6") + "yy*ebusyy*graphql");
                String postData = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\","
                        +"\"routeId\":"+carID+"},"
                        +"\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {"
                        +"  route(xno: $routeId, lang: $lang) {"
                        +"    id"
                        +"    buses {"
                        +"      ...busesInEstimateTimeFragment"
                        +"          }"
                        +"    estimateTimes {"
                        +"      ...estimateTimesFragment"
                        +"          }  "
                        +"    }"
                        +"}"
                        +"fragment busesInEstimateTimeFragment on RouteBusConnection {"
                        +"  edges {"
                        +"    goBack node {"
                        +"      id"
                        +"      azimuth lat lon type"
                        +"          }  "
                        +"    }"
                        +"  } "
                        +"fragment estimateTimesFragment on EstimateTimeConnection {"
                        +"  edges {"
                        +"    node {"
                        +"      id  goBack   comeTime  comeBusId sid isSuspended"
                        +"      isConstruction"
                        +"      isEvent"
                        +"      isOperationDay"
                        +"      etas {"
                        +"        busId"
                        +"        etaTime"
                        +"        isLast      "
                        +"        }      "
                        +"    }  "
                        +"    }"
                        +"  }"
                        +"\"}"
                ;

                String urlStop = urlPage;
                String jsonBus = postData;

                int timeOut = this.readIntField1("tao", "6");
                int timeReadTimeOut = this.readIntField2("tao", "6");
                int retryCount = 4;

                if (!checked) {
                    int fastTimeOut = this.readIntField4("tao", "6");
                    if (fastTimeOut != 0) {
                        timeOut = fastTimeOut;
                    }
                    retryCount = this.readIntField("tao", "6");
                }

                String data_stop = this.downloadContent(urlStop, "POST", timeOut, timeReadTimeOut, retryCount, jsonBus, true, "application/json");
                boolean success = true;
                if (data_stop == null) {
                    success = false;
                    if (this.debug) System.err.println("download fail: " + urlStop);
                }
                if (!success) {
                    return false;
                }
                JSONObject jObject = new JSONObject(data_stop);
                if (this.debug) System.out.println(jObject);

                String identifying = "estimateTimes";

                if (arrayList != null) identifying = "buses";

                JSONArray properties_array = null;
                try {
                    JSONObject jResults = jObject.getJSONObject("data");
                    JSONObject oRoute = jResults.getJSONObject("route");
                    JSONObject oStops = oRoute.getJSONObject(identifying);
                    properties_array = oStops.getJSONArray("edges");
                } catch (Exception rre) {
                }
                if (properties_array == null) {
                    return false;
                }

                // Edges lacking sid or id are skipped; a later edge with the same sid overwrites
                // an earlier one.
                if (returnCarIDs != null) {
                    for (int j = 0; j < properties_array.length(); j++) {
                        try {
                            JSONObject oStopTemp = properties_array.getJSONObject(j);
                            JSONObject o = oStopTemp.getJSONObject("node");
                            try {
                                o.getInt("goBack");
                            } catch (Exception ex) {
                            }
                            try {
                                returnCarIDs.put(o.get("sid").toString(), o.get("id").toString());
                            } catch (Exception qq) {
                            }
                        } catch (Exception e) {
                        }
                    }
                    return true;
                }

                if (!good && arrayList == null)
                    EstimateTimeInfo.clear(methods[i]);

                ArrayList estimateRecordArrayList = new ArrayList();
                HashMap estimatPlateNumMap = new HashMap();
                HashMap<String, String> estimatTimeMap = new HashMap<String, String>();
                HashSet<String> foundStopIds = new HashSet<String>();
                int seq = 1;

                // Every edge overwrites comeTime. A missing comeTime throws and ends the route
                // key.
                String comeTime = "";

                for (int j = 0; j <properties_array.length(); j++) {
                    JSONObject oStopTemp = properties_array.getJSONObject(j);

                    JSONObject o = oStopTemp.getJSONObject("node");

                    if (arrayList != null) {
                        try {
                            String busID = o.getString("id");
                            double y = o.getDouble("lat");
                            double x = o.getDouble("lon");
                            int stopStatutsIdx = Integer.parseInt(oStopTemp.get("goBack").toString()) - 1;
                            String azimuth = o.get("azimuth").toString();
                            arrayList.add(new BusLocationInfo(busID, y, x, stopStatutsIdx, "0", azimuth));
                        } catch (Exception eq) {
                        }
                        continue;
                    }

                    int goBack = 0;
                    try {
                        String path = o.getInt("goBack") + "";
                        goBack = Integer.parseInt(path) - 1;
                    } catch (Exception e) {
                    }
                    String sid = "";
                    try {
                        sid = o.get("sid").toString();
                    } catch (Exception e) {
                    }

                    comeTime = o.getString("comeTime");

                    int min = -1;

                    String etaTime = null;
                    String busId = "";
                    String busIdCome = "";
                    // -3: suspended, -4: not an operation day
                    try {
                        // Suspended takes precedence over not an operation day, and -3 applies
                        // only while countSuspended is true.
                        if (o.getBoolean("isSuspended") && countSuspended) min = -3;
                        if (min == -1) {
                            try {
                                if (!o.getBoolean("isOperationDay")) {
                                    min = -4;
                                }
                            } catch (Exception e) {
                            }
                        }
                        try {
                            busIdCome = o.get("comeCarId").toString();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    try {
                        JSONArray etas = o.getJSONArray("etas");
                        // Only the first eta entry is used. A missing busId throws before etaTime
                        // is read, so etaTime stays null.
                        if (etas.length() > 0) {
                            JSONObject eta = etas.getJSONObject(0);
                            busId = eta.getString("busId");
                            try {
                                etaTime = eta.get("etaTime").toString();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    String urlT = method + sid;
                    String etaText = "";
                    try {
                        etaText = buildEstimateString(urlT, estimatPlateNumMap, o, busIdCome, comeTime, busId, etaTime, "etas", "busId", "etaTime", false);
                    } catch (Exception e) {
                    }

                    // This overrides -3 and -4: they survive only when there is neither an eta nor
                    // a come time.
                    if (etaTime == null || etaTime.equals("null") || etaTime.isEmpty()) {
                        if (comeTime != null && !comeTime.isEmpty())
                            min = -98;
                    } else {

                        try {
                            min = Integer.parseInt(etaTime);
                        } catch (Exception tt) {
                        }
                        if (min > 0) min = min * 60;
                    }

                    if (busId == null) busId = "";

                    // The key is always method+sid+"_"+goBack here, with no name or prefix
                    // fallback.
                    String urlTemp = method + sid + "_" + goBack;
                    containsStopId(stopIds, urlTemp);

                    estimatTimeMap.put(urlTemp, etaText);

                    String plateNum = (String) estimatPlateNumMap.get(method + sid);
                    if (plateNum != null) {
                        estimatPlateNumMap.put(urlTemp, plateNum);
                        estimatPlateNumMap.remove(method + sid);
                    }
                    EstimateRecord theRec;
                    estimateRecordArrayList.add(theRec = new EstimateRecord(urlTemp, min, comeTime, busId, "", seq));
                    theRec.estimateText = etaText;
                    seq++;
                }

                if (arrayList != null) return true;
                if (!good)
                    saveStopEstimates(methods[i], estimateRecordArrayList, false, false, true);

                cacheSession(methods[i], estimatTimeMap);
                EstimateTimeInfo.clearEstimatePlateNum(methods[i]);
                EstimateTimeInfo.setEstimatePlateNum(methods[i], estimatPlateNumMap);
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
            if (!good && this.lock != null && this.resultMap != null) markDone(methods[i]);
        }

        return ok;
    }

    /**
     * Each timetable on the page becomes direction index i and each row one record. Always returns
     * true and calls markDone, even when the download or parsing fails.
     */
    public boolean loadMetroTimes(String carEncoder, HashMap resultMap, Object lock, boolean fastSpeed){
        this.resultMap = resultMap;
        this.lock = lock;

        // fastSpeed allows 1 connection attempt instead of 2; both timeouts are 3000 ms.
        int connectCount = fastSpeed?1:2;
        try {
            HashMap<String, String> pos = new HashMap<String, String>();
            String method = carEncoder.substring(0, 3);

            Pattern routeNamePattern = Pattern.compile("(.*?)\\((.*?)\\)");
            // Group 2 holds the number before the minutes word. Group 3 holds the whole cell text
            // when that word is absent.
            Pattern minutesPattern = Pattern.compile("<div.*?>((.*?) 分鐘|(.*?))<\\/div>");
            Pattern stopNamePattern = Pattern.compile("<div.*?>(.*?)<\\/div>");

            String url = buildHttpUrl("trainsmonitorxx*ntmetroxx*comxx*tw/");

            String dataPost = "";
            String dataGet = downloadPage(url, dataPost,"GET",3000,3000,connectCount);
            int i = 0;
            int ind1=0, ind2;
            boolean clear = false;
            while(true){
                ind1 = dataGet.indexOf("<table class=\"table table-striped\"",ind1);
                if(ind1<0)break;
                ind2 = dataGet.indexOf("</table>",ind1);
                if(ind2<0)break;
                // Line breaks are removed because the row and cell patterns use '.', which does
                // not match newlines without DOTALL.
                String table = dataGet.substring(ind1,ind2).replace("\r\n","").replace("\n","");

                Pattern tableRow = Pattern.compile("<tr.*?>(.*?)<\\/tr>");
                Matcher matcher_row = tableRow.matcher(table);
                ArrayList estimateRecordArrayList = new ArrayList();
                int arrivalOrder = 1;
                while (matcher_row.find()) {
                    String row = matcher_row.group(1);

                    Pattern tableCol = Pattern.compile("<td.*?>(.*?)<\\/td>");
                    Matcher matcher_col = tableCol.matcher(row);

                    int j = 0;
                    String carID = "";
                    int minutes = -1;
                    String stopName = "";
                    while(matcher_col.find()){
                        String col = matcher_col.group(1);

                        if(j==0){
                            Matcher m = routeNamePattern.matcher(col);
                            if(m.find() ){
                                // The key is method, then the parenthesized text of the first
                                // cell, then "_" and the table index: "Name(A1)" in the second
                                // table gives method+"A1_1".
                                carID = method + m.group(2)+"_"+i;
                            }
                        }
                        else if(j==1){
                            Matcher m = minutesPattern.matcher(col);
                            if(m.find() ){
                                String text = m.group(2);
                                if(text==null || text.isEmpty())text = m.group(3);

                                // That exact text stores 29, below the 60 that "1" yields. Other
                                // text is minutes times 60, and non-numeric text leaves -1.
                                if(text.equals("即將進站")){
                                    minutes = 29;
                                }
                                else {
                                    try{
                                        minutes = Integer.parseInt(text)*60;
                                    }catch(Exception e){}
                                }
                            }
                        }
                        else if(j==2){
                            Matcher m = stopNamePattern.matcher(col);
                            if(m.find() ){
                                stopName = m.group(1).replace(" ","");
                            }
                        }

                        j++;

                    }

                    // Old estimates are cleared once, at the first row found, so a page without
                    // rows keeps the previous data.
                    if(!clear) {
                        EstimateTimeInfo.clear(carEncoder);
                        clear = true;
                    }

                    // Rows whose first cell has no parenthesized part are skipped and take no
                    // arrivalOrder number.
                    if(!carID.isEmpty()){
                        // The stop name goes in the argument position that the bus loaders use for
                        // the bus id.
                        estimateRecordArrayList.add(new EstimateRecord(carID, minutes, "", stopName, "", arrivalOrder));
                        if(stopName!=null&&!stopName.isEmpty()) pos.put(carID, stopName);
                        arrivalOrder++;
                    }
                }
                if(estimateRecordArrayList.size()>0) {
                    // Each table is saved as soon as it is parsed, with different flags from the
                    // bus loaders.
                    saveStopEstimates(carEncoder, estimateRecordArrayList, true, true, false);
                }

                // Searching resumes just past the start of the current table's closing tag.
                ind1=ind2+1;
                i++;
            }

            // The carID-to-stop-name map is stored as this route's plate-number map.
            EstimateTimeInfo.clearEstimatePlateNum(carEncoder);
            EstimateTimeInfo.setEstimatePlateNum(carEncoder, pos);
        }catch(Exception e) {
            e.printStackTrace();
        }
        markDone(carEncoder);
        return true;
    }


}
