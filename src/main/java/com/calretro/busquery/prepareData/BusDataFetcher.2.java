package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
    public static final String byteOrderMark = "\uFEFF";
    static Pattern egoRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

    public boolean stopped = false;
    public boolean cancelled = false;
    public boolean debug = false;

    public String lastError = "";
    public HashMap resultMap = new HashMap();
    public Object lock = new Object();
    public List cookies = null;

    /**
     * Null key and trust managers make the context use the JVM defaults. The result replaces the
     * process-wide default factory for every later HttpsURLConnection. On failure the previous
     * default stays.
     */
    private static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 1 when lookupRouteValue yields null, a non-number, or throws.
     */
    private int readIntField(String cityTag, String prefix)
    {
        try {
            String value = this.lookupRouteValue(cityTag, prefix, 3);
            if (value != null) {
                int val = Integer.parseInt(value);
                return val;
            }
        }
        catch(Exception e) {}
        return 1;
    }

    /**
     * Ids are "@"-separated, and ids without a cached estimate are skipped. An exception,
     * including a null argument, silently stops the remaining ids.
     */
    public static void fillNextBusTimes(String routePtxIds) {
        String[] ids;
        try {
            ids = routePtxIds.split("@");

            for (String id : ids) {
                HashMap estimate = BusDataFetcher.getCachedEstimate(id);
                if (estimate != null) {
                    EstimateTimeInfo.fillNextBusTime(id, estimate);
                }
            }
            return;
        } catch (Exception e) {

        }
    }

    /**
     * Returns the text after prefix, up to the first "@", of the first routeTable entry that
     * starts with prefix. For prefix "ab" and entry "abX@Y" this gives "X". Returns "" when
     * nothing matches.
     */
    private String findEntryValue(String prefix) {
        String table;
        try {
            for(int i = 0; i < routeTable.length; ++i) {
                table = routeTable[i];
                if (table.startsWith(prefix)) {
                    String[] segs = table.substring(prefix.length()).split("@");
                    return segs[0];
                }
            }
            return "";
        } catch (Exception e) {

        }
        return "";
    }

    private String buildHttpUrl(String path) {
        // A leading "s^" marks a path that needs HTTPS. The marker is stripped and the rest goes
        // through the same token replacement with an https scheme.
        if ((path != null) && (path.startsWith("s^"))) {
            return buildHttpsUrl(path.substring(2));
        }

        String scheme = "ht" + "tp";
        String hostPart = scheme + "://";
        String fullUrl = hostPart + path;
        fullUrl = fullUrl.replace("xx*", ".");
        fullUrl = fullUrl.replace("yy*", "/");
        fullUrl = fullUrl.replace("aa+", ".");
        fullUrl = fullUrl.replace("bb-", ".");
        fullUrl = fullUrl.replace("zz*", "/");
        return fullUrl;
    }

    private String buildHttpsUrl(String path) {
        String scheme = "ht" + "tps";
        String hostPart = scheme + "://";
        String fullUrl = hostPart + path;
        fullUrl = fullUrl.replace("xx*", ".");
        fullUrl = fullUrl.replace("yy*", "/");
        fullUrl = fullUrl.replace("aa+", ".");
        fullUrl = fullUrl.replace("bb-", ".");
        fullUrl = fullUrl.replace("zz*", "/");
        return fullUrl;
    }

    /**
     * Makes up to retryCount attempts with no delay between them. Any non-200 code, exception or
     * null result counts as a failure. An empty body returns "", which counts as success. Returns
     * null after all attempts fail.
     */
    public String downloadContent(String urlStr, String requestMethod, int connectTimeout, int readTimeout, int retryCount, String postData, boolean gzip, String contentType) {
        String resultStr = null;
        HttpURLConnection connection;
        HttpsURLConnection httpsConnection;
        while (retryCount > 0) {
            boolean httpsMode;
            try {
                // The scheme is chosen by a case-sensitive substring test anywhere in the URL, not
                // by the URL's actual protocol.
                httpsMode = urlStr.contains("https");
                if (debug) System.out.println("[BUS] Downloading ...." + urlStr);

                connection = null;
                httpsConnection = null;
                URL url = new URL(urlStr);
                int postBytesLen = 0;
                boolean ok = true;
                byte[] postBytes = null;
                if (postData != null) {
                    // getBytes() uses the platform default charset, and Content-Length is the byte
                    // count, not the character count.
                    postBytes = postData.getBytes();
                    postBytesLen = postBytes.length;
                }
                int responseCode;
                if (!httpsMode) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(requestMethod);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    connection.setRequestProperty("accept", "application/json");
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("charset", "utf-8");

                    if (gzip) connection.setRequestProperty("Accept-Encoding", "gzip");

                    String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
                    connection.setRequestProperty("User-Agent", userAgent);

                    if (postBytes != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Length", "" + postBytesLen);
                        OutputStream postStream = connection.getOutputStream();
                        postStream.write(postBytes);
                    }
                    responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        ok = false;
                    }

                } else {
                    httpsConnection = (HttpsURLConnection) url.openConnection();
                    httpsConnection.setRequestMethod(requestMethod);
                    httpsConnection.setConnectTimeout(connectTimeout);
                    httpsConnection.setReadTimeout(readTimeout);
                    httpsConnection.setRequestProperty("accept", "application/json");
                    httpsConnection.setRequestProperty("Content-Type", contentType);
                    httpsConnection.setRequestProperty("charset", "utf-8");

                    if (gzip) httpsConnection.setRequestProperty("Accept-Encoding", "gzip");

                    String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
                    httpsConnection.setRequestProperty("User-Agent", userAgent);

                    if (postBytes != null) {
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setRequestProperty("Content-Length", "" + postBytesLen);
                        OutputStream postStream = httpsConnection.getOutputStream();
                        postStream.write(postBytes);
                    }
                    responseCode = httpsConnection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        ok = false;
                    }
                }
                if (!ok) {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                } else {
                    InputStream in;
                    if (httpsMode) in = httpsConnection.getInputStream();
                    else in = connection.getInputStream();

                    GZIPInputStream ref = null;
                    // With gzip set, the body is always decompressed. An uncompressed reply makes
                    // GZIPInputStream throw, and the attempt is retried.
                    if (gzip) ref = new GZIPInputStream(in);

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;

                    if (ref != null) {
                        while ((n = ref.read(b)) > 0) {
                            bo.write(b, 0, n);
                        }
                    } else {
                        while ((n = in.read(b)) > 0) {
                            bo.write(b, 0, n);
                        }
                    }
                    byte[] byte_data = bo.toByteArray();
                    resultStr = new String(byte_data, "UTF-8");

                    bo.close();
                    if (ref != null) ref.close();
                    in.close();
                }

                if (httpsMode) httpsConnection.disconnect();
                else connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (resultStr != null) {
                break;
            } else {
                retryCount -= 1;
                if (debug) System.err.println("Retry downloading http, nTry=" + retryCount);
            }
        }
        return resultStr;
    }

    public String fetchWithRedirects(String urlStr, String requestBody, String method, List cookieData, boolean asAjax, int connectTimeout, int readTimeout, int retryCount) {
        String responseText = null;
        // Cleared first so that cookies only ever reflects the 200 response of this call. It stays
        // null when every attempt fails.
        this.cookies = null;

        // The check is case-insensitive, so any URL containing "https" is handed off whole. Only
        // plain-http requests are handled by the loop below.
        String fullUrl = urlStr.toLowerCase();
        if (fullUrl.contains("https")) {
            return fetchWithRetry(urlStr, requestBody, method, cookieData, connectTimeout, readTimeout, retryCount);
        }

        String requestMethod = method;

        // The counter only advances in the failure branch below. The loop makes at most retryCount
        // attempts, with a 500 ms pause between them and none after the last. A retryCount of 0 or
        // less sends nothing and returns null.
        for (int retry = 0; retry < retryCount; ) {
            try {

                if (debug) System.out.println("[BUS] Downloading ...." + urlStr);

                // This ID only ties the start log line to its completion line. It is random in
                // 0..9999 and not guaranteed unique.
                int downloadId = (int) (Math.random() * 10000.0);
                ReadBusInfoDB.log("Downloading individualCityTW: ID#" + downloadId +" " +connectTimeout + " " +readTimeout + " " +urlStr );

                HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();

                if (connectTimeout != 0) connection.setConnectTimeout(connectTimeout);

                if (readTimeout != 0) connection.setReadTimeout(readTimeout);

                // 加入cookie
                if (cookieData != null) {
                    try {
                        for (Iterator iActive = cookieData.iterator(); iActive.hasNext(); ) {
                            String cookieValue = ((String)iActive.next());
                            // Only the name=value part before the first ";" is sent, as one Cookie
                            // header per entry. A malformed entry ends the loop, and the cookies
                            // after it are dropped.
                            connection.addRequestProperty("Cookie", cookieValue.split(";")[0]);
                        }
                    }
                    catch(Exception e) {}
                }


                // "GETNOTRUST" and any method containing "GET" collapse to plain "GET" before
                // setRequestMethod. The normalized value is also what redirects reuse.
                if (requestMethod.equals("GETNOTRUST")) {
                    requestMethod = "GET";
                }

                if (requestMethod.contains("GET")) {
                    requestMethod = "GET";
                }

                connection.setRequestMethod(requestMethod);

                String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
                connection.setRequestProperty("User-Agent", userAgent);

                if (asAjax) {
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                }

                // HttpURLConnection follows same-protocol redirects by default, so a 301/302
                // mostly shows up here when the Location switches protocol. The recursive call
                // then sends an https target to fetchWithRetry.
                int responseCode = connection.getResponseCode();
                boolean retained = false;
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) retained = true;

                if (retained) {
                    String newUrl = connection.getHeaderField("Location");
                    if (newUrl != null) {
                        // Each redirect hop starts a new call with the full retryCount and the
                        // already normalized method. A redirect without a Location header counts
                        // as a failed attempt.
                        return fetchWithRedirects(newUrl, requestBody, requestMethod, cookieData, asAjax, connectTimeout, readTimeout, retryCount);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // This is an instance field, so concurrent calls on one fetcher overwrite each
                    // other's cookies.
                    cookies = (List) connection.getHeaderFields().get("Set-Cookie");
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
                    byte[] tmpBuf = new byte[8192];
                    int sizeRead;

                    while ((sizeRead = inputStream.read(tmpBuf)) > 0)
                        bytesBuffer.write(tmpBuf, 0, sizeRead);

                    byte[] byte_data = bytesBuffer.toByteArray();
                    responseText = new String(byte_data, "UTF-8");

                    bytesBuffer.close();
                    inputStream.close();
                    ReadBusInfoDB.log("DownloadComplete!! ID#" + downloadId);
                } else {
                    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if(ReadBusInfoDB.enableLog) {
                    ReadBusInfoDB.log(stackTraceToString(e));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(ReadBusInfoDB.enableLog) {
                    ReadBusInfoDB.log(stackTraceToString(e));
                }
            }

            if (responseText != null) {
                break;
            } else {
                retry += 1;
                if (retry == retryCount) break;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                ReadBusInfoDB.log("Retry: " + retry);
            }
        }
        return responseText;
    }

    /**
     * Returns the id of the first stop whose direction and source name both match exactly, or
     * null.
     */
    public String findStopId(ArrayList stops, String direction, String stopName) {
        Iterator stopIterator = stops.iterator();

        StopInfo stop;
        do {
            if (!stopIterator.hasNext()) {
                return null;
            }
            stop = (StopInfo)stopIterator.next();
        } while(!stop.goBack.equals(direction) || !stop.nameSrc().equals(stopName));

        return stop.stopId;
    }

    /**
     * Like findStopId, but skips ids already in usedStops. Stops that repeat a name on one route
     * thus map to distinct ids in list order.
     */
    public String findUnusedStopId(ArrayList stops, String direction, String stopName, HashSet usedStops) {
        Iterator stopIterator = stops.iterator();

        StopInfo stop;
        do {
            if (!stopIterator.hasNext()) {
                return null;
            }
            stop = (StopInfo)stopIterator.next();
        } while(!stop.goBack.equals(direction) || !stop.nameSrc().equals(stopName) || usedStops.contains(stop.stopId));

        return stop.stopId;
    }

    /**
     * Assumes routeId starts with "tan"; the first three characters are cut off unchecked.
     * Vehicles with a missing field or an unparseable number are skipped. A download or top-level
     * parse failure returns null instead of the list. The passed list is appended to and returned.
     */
    public ArrayList loadBusLocations(String routeId, ArrayList results) {
        try {
            String param = "3";
            String url = this.buildHttpsUrl(lookupString("tan", param) + "yy*" + "NewTNBusWebyy*APIsyy*CarInfo.ashx?pathId=" + routeId.substring("tan".length()));

            String json = downloadPage(url, "", "GET", readIntField1("tan", param), readIntField2("tan", param), 1);

            JSONArray jSONArray = new JSONArray(json);
            int i = 0;
            JSONObject obj;
            while (i < jSONArray.length()) {
                obj = jSONArray.getJSONObject(i);
                String no;
                String lat;
                String lon;
                String goBack;
                String speed;
                String angle;
                try {
                    no = obj.getString("No");
                    lat = obj.getString("Lat");
                    lon = obj.getString("Lon");
                    speed = obj.getString("Speed");
                    angle = obj.getString("Angle");
                    goBack = obj.getString("GoBack");

                    results.add(new BusLocationInfo(no, Double.parseDouble(lat), Double.parseDouble(lon), Integer.parseInt(goBack), speed, angle));
                }
                catch (Exception e) {
                }

                i++;
            }
            return results;
        }
        catch(Exception e) {

        }
        return null;
    }

    /**
     * The route prefix picks host and timeouts. Any other prefix leaves url empty and both
     * timeouts at 0 before the timestamp is appended.
     */
    public HashMap loadRouteStopIds(String routeId, String goBack) {
        HashMap idMap = new HashMap();
        int connectTimeout = 0;
        int readTimeout = 0;
        String param;
        String url;
        String pageData;
        try {
            ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);

            url = "";

            if (routeId.startsWith("ntp")) {
                param = "1";
                url = buildHttpUrl(lookupString("ntp", param) + "yy*" + "ntpcebusyy*" + "Twyy*" + "Map?rid=" + ApiHostSelector.ridPrefix() + routeId.substring("ntp".length()) + "&sec=" + goBack);
                connectTimeout = readIntField1("ntp", param);
                readTimeout = readIntField2("ntp", param);
            } else if (routeId.startsWith("kee")) {
                param = "1";
                url = buildHttpUrl(lookupString("kee", param) + "zz*" + "klebusyy*" + "dmapzz*" + "twyy*" + "map?rid=" + ApiHostSelector.ridPrefix() + routeId.substring("kee".length()) + "&sec=" + goBack);
                connectTimeout = readIntField1("kee", param);
                readTimeout = readIntField2("kee", param);
            } else if (routeId.startsWith("tpe")) {
                param = "1";
                url = buildHttpUrl(lookupString("tpe", param) + "yy*" + "newmapzz*" + "Twyy*" + "Map?rid=" + ApiHostSelector.ridPrefix() + routeId.substring("tpe".length()) + "&sec=" + goBack);
                connectTimeout = readIntField1("tpe", param);
                readTimeout = readIntField2("tpe", param);
            }

            Date now = new Date();
            // The millisecond timestamp gives every request a different query string.
            url = url + "&ts_=" + now.getTime();

            pageData = downloadPage(url, "", "GET", connectTimeout, readTimeout);

            if (pageData == null) {
                return null;
            }
            HashSet usedStops = new HashSet();
            // The captured name is raw inner HTML and must equal nameSrc() exactly; entities are
            // not decoded.
            Pattern divPattern = Pattern.compile("<div class=\"stopName\"><span.*?>(.*?)</span></div>");
            Matcher divMatcher = divPattern.matcher(pageData);

            // Keys are the 1-based position of each stopName div on the page. The index advances
            // even when no id matched, so three divs with the second unmatched give keys "1" and
            // "3".
            int index = 1;
            while (divMatcher.find()) {
                String stopName = divMatcher.group(1);
                String stopId = findUnusedStopId(stops, goBack, stopName, usedStops);
                if (stopId != null) {
                    idMap.put(index + "", stopId);
                    usedStops.add(stopId);
                }
                index++;
            }
        }
        catch(Exception e) {

        }

        // An exception mid-loop keeps the entries matched so far. Only an empty map turns into
        // null.
        if (idMap.size() == 0) return null;
        return idMap;
    }

}
