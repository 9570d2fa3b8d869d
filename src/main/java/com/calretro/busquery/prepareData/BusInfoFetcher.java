/*
 * Fetches a bus route's stop list from a city's web service and compares it, direction by
 * direction, with text the caller supplies. queryRoute picks a handler from the first three
 * characters of the route id. Each handler builds a URL (most from an encoded host in routeTable),
 * downloads JSON or HTML through the download helpers, extracts stop names for every key of the
 * direction map and concatenates the formatResult output. Only directions whose fetched text
 * differs from the supplied text appear, so an empty result means every direction matched.
 * Handlers catch their own exceptions and return error strings, while the download helpers keep
 * the last response's Set-Cookie headers in the shared cookies field.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold the route table and the last cookies. queryRoute creates a fresh instance on
 * every call, so overrideRoutes only affects an instance the caller keeps and queries through
 * directly.
 */
public class BusInfoFetcher {
	public static HashMap cache = new HashMap();
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public final static String byteOrderMark = "\uFEFF";
	public boolean loaded = false;
	public boolean failed = false;
	/**
	 * When true, request URLs, download failures and parsed arrays are printed.
	 */
	public boolean debug = false;
	public String lastError = "";
    public HashMap stopCache = new HashMap();
    public Object lock = new Object();
    /**
     * Set-Cookie headers of the most recent 200 response, or null, because each download clears it
     * first.
     */
    public List cookies = null;

	/* Entries are "key#encodedHost", optionally followed by "@"-separated values; the first value is the connect timeout. */
	private String[] routeTable = {
	"tpe12#pdaxx*5284xx*govxx*taipei@100@2000",
	"kee1#117bb-56xx*232aa+115@500@2000",
	"int1#s^wwwaa+taiwanbusxx*tw@500@2000",
	"tch3#117aa+56bb-10xx*196@500@2000@3@1000",
	"tch4#117aa+56aa+10bb-196",
	"tch1#117aa+56bb-10xx*196@500@2000@3@1000",
	"tpe11#wwwxx*taipeibusxx*govxx*taipei",
	"ntp1#routesxx*5284xx*comxx*tw",
	"tpe1#wwwaa+e-busbb-govxx*taipei",
	"kin1#ebusxx*kinmenaa+govbb-tw@500@2000@3@1000",
	"ksn3#ibusxx*tbkcaa+govxx*tw",
	"tan1#tourguidexx*tainanbb-govaa+tw@500@2000@3@1000",
	"tan3#2384xx*tainanbb-govbb-tw@500@2000",
	"tao1#apidataxx*tycgxx*govaa+tw@500@2000@3@1000",
	"tao4#ebusaa+tycgbb-govaa+tw@500@2000@3@1000",
	"tao5#ebusaa+tycgbb-govaa+tw@500@2000@3@1000",
	"ksn1#ibusxx*tbkcxx*govxx*tw@500@2000@3@1000",
	"int1s#wwwaa+taiwanbusxx*tw"
	};

	/**
	 * Returns the connect timeout in milliseconds for key t+key, which is the first "@" value of
	 * the entry. For an entry "tao1#host@500@2000@3@1000", splitting the text after "tao1#" on "@"
	 * gives the host, then "500", so 500 is returned. Entries with no "@" values, such as tch4,
	 * and unparsable values give 0, which download treats as no timeout.
	 */
	private int lookupTimeout(String t,String key) {
		int time=0;
		try {
			// Appending "#" makes the key match exactly, so looking up "int1" never picks up the
			// "int1s" entry.
			key=t+key+"#";
			for (int i=0;i<routeTable.length;i++) {
				if (routeTable[i].startsWith(key)) {
					String[] split=routeTable[i].substring(key.length()).split("@");
					if (split.length>1) {
						try{time=Integer.parseInt(split[1]);}catch(Exception e) {}
						break;
					}
				}
			}
		}catch(Exception e) {}
		return time;
	}
	
	/**
	 * Returns the text after key up to the first "@" (the encoded host) from the first entry that
	 * starts with key. Returns an empty string when nothing matches.
	 */
	private String lookupPath(String key) {
		try {
			for (int i=0;i<routeTable.length;i++) {
				if (routeTable[i].startsWith(key)) {
					return routeTable[i].substring(key.length()).split("@")[0];
				}
			}	
		}catch(Exception e) {}
		return "";
	}
	/**
	 * Builds the exact-match key t+key+"#", so callers pass a city code and an entry number
	 * separately, as in lookupField("tpe","12").
	 */
	private String lookupField(String t,String key) {
		try {
			return lookupPath(t+key+"#");
		}catch(Exception e) {
			return "";
		}
	}
	/**
	 * Runs one comparison with directions "0" and "1" and an empty map2. Each motc is then null,
	 * so the fetched text of every direction is printed whenever the download and parse succeed.
	 */
	public static void main(String[] args) {
		HashMap map=new HashMap();
		HashMap map2=new HashMap();
		map.put("0", "");
		map.put("1", "");
		
		String x=queryRoute("tan1806", "121", map, map2);
		System.out.println(x);
	}
	/**
	 * Dispatches on the first three characters of rid, so rid needs at least three characters or
	 * substring throws before any handler runs. The keys of map are direction codes such as "0"
	 * and "1". Depending on the handler, the texts to compare against come from map or map2. An
	 * unknown prefix returns an empty string, the same value as a full match.
	 */
	public static String queryRoute(String rid,String rname,HashMap map,HashMap map2) {
		BusInfoFetcher bc = new BusInfoFetcher();
		String code = rid.substring(0, 3);
		if (code.equals("tpe") || code.equals("ntp"))
			return bc.queryTaipei(rid, rname, map);
		// This prefix goes to queryStopNames, whose host is written in that method rather than
		// read from routeTable.
		if (code.equals("kee"))
			return bc.queryStopNames(rid, rname, map);
		if (code.equals("kin"))
			return bc.queryKinmen(rid, rname, map);
		// Type 1 selects the tan1 table entry and its endpoint; type 3 would select tan3.
		if (code.equals("tan"))
			return bc.queryTainan(rid, rname, map,map2,1);
		if (code.equals("tch") || code.equals("tao") || code.equals("ksn"))
			return bc.queryRouteEstimates(rid, rname, map, map2);
		if (code.equals("tai") || code.equals("hua") || code.equals("yil")
				|| code.equals("nan") || code.equals("chc")
				|| code.equals("cyc") || code.equals("cyi")
				|| code.equals("yun") || code.equals("mia")
				|| code.equals("hsn") || code.equals("hsc")
				|| code.equals("pin") || code.equals("int"))
			return bc.queryInterCity(rid, rname, map);
		return "";
	}
	/**
	 * Returns a three-line report when the fetched text differs from the supplied text, and an
	 * empty string otherwise. A null motc never equals web, so a direction with no supplied text
	 * is always reported, with "Motc: null".
	 */
	public String formatResult(String rid,String rname,String dir,String web,String motc){
		if (!web.equals(motc))
			return rid+"("+rname+",Dir="+dir+")"+"\nWeb : "+web+"\nMotc: "+motc+"\n";
		else
			return "";
	}

	/**
	 * Fetches estimated-time JSON for tao, ksn and tch ids, and the plate (rid after the prefix)
	 * becomes a routeIds parameter or a path segment. Each record's GoBack is 1-based, so
	 * subtracting one yields the direction keys: GoBack 2 becomes "1". Records are grouped under
	 * each key of map and compared with map2. Any other prefix leaves url empty, the URL
	 * constructor fails inside download, and ERRORDOWNLOAD is returned.
	 */
	public String queryRouteEstimates(String rid, String rname,HashMap map,HashMap map2) {
		try {
			String code = rid.substring(0, 3);
			String plate = rid.substring(3);
			String resp = "ERRORDOWNLOAD";
			ArrayList goback=new ArrayList();
			goback.addAll(map.keySet());
			String url = "";
			int timeout=0;
			if (code.equals("tao")) {
				String host = lookupField(code,"1");
				timeout = lookupTimeout(code,"1");
				url = toHttpUrl(host + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds=" + plate);
			} else if (code.equals("ksn")) {
				String host = lookupField(code,"1");
				timeout = lookupTimeout(code,"1");
				url = toHttpUrl( host + "yy*xmlbuszz*GetEstimateTime.json?routeIds=" + plate);
			} else if (code.equals("tch")){
				String host = lookupField(code,"1");
				timeout = lookupTimeout(code,"1");
				url = toHttpUrl(host + "zz*cmsyy*apiyy*routeyy*" + plate + "zz*estimate");
			}
			String r = downloadWithTimeout(url, "", "GET",timeout);
			boolean succ = true;
			if (r == null) {
				succ = false;
				if (debug) System.err.println("download fail: " + url);
			}
			if (!succ) {
				return resp;
			}
			// tch answers with a bare array of stops. The other two answer with an object whose
			// array sits under the plate key, and a missing key throws and ends in the catch.
			JSONArray data = null;
			if (code.equals("tch"))
				data = new JSONArray(r);
			else {
				JSONObject all = new JSONObject(r);
				data = all.getJSONArray(plate);
			}
			if (data == null)
				return resp;
			
			resp = "";
			for (String dir:(ArrayList<String>)goback) {
				StringBuilder builder=new StringBuilder();
				for (int j=0; j<data.length(); j++) {
					JSONObject obj = null;
					obj = data.getJSONObject(j);
					int back= obj.getInt("GoBack")-1;
					String goBack="";
					
					goBack=back+"";
					
					if (!goBack.equals(dir))continue;
					String stop = obj.getString("StopName");
					// SID is read with get and concatenated, so numeric and string ids both
					// produce text.
					String sid = obj.get("SID")+"";
					builder.append(stop + "(" + sid + ") ");
				}
				String web=builder.toString();
				String motc=(String)map2.get(dir);
				resp+=formatResult(rid, rname, dir, web, motc);
			}
			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERRORDOWNLOAD";
		}
	}
	/**
	 * Reads stop lists with id; types 1 and 3 choose table entries tan1 and tan3 and their
	 * endpoints, while the timeout always comes from tan1. Any other type leaves url empty, so the
	 * download returns null. GoBack is compared as a string directly with the direction key, with
	 * no offset.
	 */
	public String queryTainan(String rid,String rname,HashMap map,HashMap map2,int type) {
		try {
			String code = rid.substring(0, 3);
			String plate = rid.substring(3);
			String resp = "";
			int timeout=0;
			String url = "";
			if (type==1) {
				String host = lookupField("tan","1");
				url = toHttpUrl(host +"yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id="+plate);
			}else if (type==3) {
				String host = lookupField("tan","3");
				url = toHttpUrl(host +"yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV1.ashx?id="+plate+"&Lang=cht");
			}
			timeout=lookupTimeout("tan","1");
			ArrayList goback=new ArrayList();
			goback.addAll(map.keySet());
			String r = downloadWithTimeout(url, "", "GET", timeout);
			// A failed download gives "ERROR DOWNLOAD". Parse errors and missing fields reach the
			// catch and give "ERROR".
			if (r == null)
				return "ERROR DOWNLOAD";

			for (String dir:(ArrayList<String>)goback) {
				// The response is parsed again for every direction, and each pass keeps only rows
				// whose GoBack equals that direction.
				JSONArray array = new JSONArray(r);
				StringBuilder builder=new StringBuilder();
				for (int j = 0; j < array.length(); j++) {
					JSONObject obj = array.getJSONObject(j);
					if (!obj.getString("GoBack").equals(dir))
						continue;
					String stop = obj.getString("StopName");
					
					String sid = obj.getString("StopId");
					builder.append(stop + "(" + sid + ") ");
				}
				String web=builder.toString();
				String motc=(String)map2.get(dir);
				resp+=formatResult(rid, rname, dir, web, motc);
			} 
			return resp ;
		} catch (Exception e) {

		}
		return "ERROR";
	}
	/**
	 * Lists stop names only, without ids. GoBack is 1-based as in the estimate feeds, and a record
	 * whose GoBack can't be read as an int counts as direction "0". Here the comparison text comes
	 * from map itself, so its values must hold the expected stop strings.
	 */
	public String queryKinmen(String rid,String rname,HashMap map) {

		try {
			String result = "";
			String plate = rid.substring(3);
			String host = lookupField("kin","1");
			String url = toHttpUrl(host+"yy*apizz*routezz*" + plate + "zz*estimate");
			int timeout = lookupTimeout("kin","1");
			ArrayList goback=new ArrayList();
			goback.addAll(map.keySet());
			String r = downloadWithTimeout(url, "", "GET", timeout);
			boolean succ = true;
			if (r == null) {
				succ = false;
				if (debug) System.err.println("download fail: " + url);
			}
			if (!succ)
				return "ERRDOWNLOAD";
			JSONArray array = new JSONArray(r);
			if (debug) System.out.println(array);
			
			for (String dir:(ArrayList<String>)goback) {
				StringBuilder builder=new StringBuilder();
				for (int j = 0; j < array.length(); j++) {
					JSONObject obj = array.getJSONObject(j);
					String back = "0";
					try {
						back = (obj.getInt("GoBack") - 1)+"";
					} catch (Exception e) {
					}
					String stop = obj.getString("StopName");
					if (!back.equals(dir))
						continue;
					builder.append(stop + " " );
				}
				String web=builder.toString();
				String motc=(String)map.get(dir);
				result+=formatResult(rid, rname, dir, web, motc);
			}
			return result;
		} catch (Exception e) {
		}
		return "ERRORTRYCATCH";
	}
	/**
	 * Always addresses the int1 entry, whatever the rid prefix. It makes one request per direction
	 * with goBack set to the key plus one, so "0" requests goBack=1, and the first failed download
	 * aborts with "ErrorDownload". Stop names come from the "stopInfo" array of the first element
	 * of each response.
	 */
	public String queryInterCity(String rid,String rname,HashMap map) {
		try {
			String code = rid.substring(0, 3);
			String plate = rid.substring(3);
			String rid16 = "0";
			// Known city codes carry a 4-character route number followed by the branch
			if (CityCodes.indexOf(code)!=-1) {
				// For example, plate "12345" splits into route "1234" and branch "5". A plate
				// shorter than four characters throws here and the call returns "errorDownload".
				rid16 = plate.substring(4);
				plate = plate.substring(0, 4);
			}

			String result = "";
			String host = lookupField("int","1");
			String url = toHttpUrl(host+"yy*app_apizz*SP_PredictionTime_V3.ashx?routeNo=" + plate
					+ "&branch=" + rid16 + "&Lang=&Source=w");
			int timeout = lookupTimeout("int","1");
			ArrayList lst=new ArrayList();
			lst.addAll(map.keySet());
			ArrayList routes=new ArrayList();
			boolean succ=true;
			for (Object obj:lst) {
				String dir=(String)obj;
				// parseInt means a non-numeric direction key throws, and the whole call returns
				// "errorDownload".
				String urlX=url+"&goBack="+(Integer.parseInt(dir)+1);
				String y=downloadWithTimeout(urlX, dir, "GET", timeout);
				
				if (y!=null) {
					routes.add(y);
				}else {
					if (debug) System.err.println("download fail: " + urlX);
					succ=false;
					break;
				}
			}
			if (!succ) {
				return "ErrorDownload";
			}
			// Responses are paired with directions by position. Both loops walk the same
			// unmodified keySet, so the i-th response belongs to the i-th key.
			Iterator key=map.keySet().iterator();
			for (int i=0;i<routes.size();i++) {
				String dir=(String)(key.next());
				String route=(String)routes.get(i);
				
				JSONArray array = new JSONArray(route);
				if (debug) System.out.println(array);
				JSONArray data = null;
				try{
					data = array.getJSONObject(0).getJSONArray("stopInfo");	
				}catch(Exception e) {
					
				}
					
				
				// An empty array or a first element without "stopInfo" leaves data null. That
				// stops the whole call with ERRORFORMAT and discards directions already compared.
				if (data == null)
					return "ERRORFORMAT";
				StringBuilder builder=new StringBuilder();
				for (int j = 0; j < data.length(); j++) {
					JSONObject obj = data.getJSONObject(j);
					String stop = obj.getString("name");
					builder.append(stop + " ");					
				}
				
				String web=builder.toString();
				String motc=(String)map.get(dir);
				result+=formatResult(rid, rname, dir, web, motc);
			}
			return result;
		} catch (Exception e) {
		}
		return "errorDownload";
	}

	/**
	 * Scrapes an HTML page for the route named rname (not rid) and takes stop names from table
	 * rows. Rows with class "ttego" plus digits are direction "0", rows with "tteback" plus digits
	 * are "1", and group 1 is the link text of the first cell. Any other direction key finds no
	 * pattern, throws and returns "DownloadERROR".
	 */
	public String queryTaipei(String rid,String rname,HashMap map) {
		HashMap map2=new HashMap();
		String goes="zz*MQSzz*businfo2.jsp?routeId=";
		map2.put("0", Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>"));
		map2.put("1", Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>"));
		try {
			String resp = "DownloadERROR";
			// The single-argument URLEncoder.encode uses the JVM's default charset, so the encoded
			// name depends on that default.
			String plate = URLEncoder.encode(rname);
			String host = "";
			
			host = lookupField("tpe","12");
			String url = toHttpUrl(host+goes + plate.replace(" ", "%20"));
			int timeout =lookupTimeout("tpe","12");
			ArrayList goback=new ArrayList();
			goback.addAll(map.keySet());
			// Up to three attempts: the first two use the tpe12 connect timeout and the last is
			// raised to 3000 ms by downloadWithRetry.
			String r = downloadWithRetry(url, "", "GET",timeout,3);
			boolean succ = true;
			if (r == null) {
				succ = false;
			}
			if (!succ) {
				return "ERRORDOWNLOAD";
			}
			resp = "";
			for (String dir:(ArrayList<String>)goback) {
				Pattern tableGo = (Pattern) map2.get(dir);
				Matcher matcher = tableGo.matcher(r);
				StringBuilder builder=new StringBuilder();
				while (matcher.find()) {
					String stop = matcher.group(1);
					builder.append(stop+" ");
				}
				String web=builder.toString();
				String motc=(String)map.get(dir);
				resp+=formatResult(rid, rname, dir, web, motc);
			}
			return resp;
		} catch (Exception e) {
			return "DownloadERROR";
		}
	}

	private String toHttpsUrl(String x) {
		String httpsStr="ht"+"tps";
		String https=httpsStr+"://";
		return https+x.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}
	// Turns an encoded route-table host into a URL; an "s^" prefix selects https
	private String toHttpUrl(String x) {
		if (x!=null&&x.startsWith("s^")) {
			return toHttpsUrl(x.substring(2));
		}
		String httpStr="ht"+"tp";
		String http=httpStr+"://";
		// Uses the same substitutions as toHttpsUrl, applied after the scheme is added; the scheme
		// contains none of the tokens, so it is unchanged.
		return (http+x).replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}

	/**
	 * Without a timeout argument download passes 0, so no connect timeout is set.
	 */
	private String downloadRequest(String url,String saveAs,String method) {
		
		return download(url,saveAs,method,null,false);
	};
	private String downloadAjax(String url,String saveAs,String method,boolean ajax) {
		
		return download(url,saveAs,method,null,ajax);
	};
	private String downloadWithTimeout(String url,String saveAs,String method,int timeout) {
		return download(url,saveAs,method,null,false,timeout);
	};
	/**
	 * Calls download until it returns text or until tryCount attempts have returned null, and the
	 * final attempt always uses a 3000 ms connect timeout. With tryCount 3 and timeout 100,
	 * attempts use 100, 100 and 3000 ms. A tryCount of 0 or less makes no request and returns
	 * null.
	 */
	private String downloadWithRetry(String url,String saveAs,String method,int timeout,int tryCount) {
		String rtn=null;
		while (tryCount>0) {
			if (tryCount==1)timeout=3000;
			try{
				rtn=download(url,saveAs,method,null,false,timeout);
				if (rtn==null) {
					tryCount--;
				}else {
					break;
				}
			}catch(Exception e) {
				break;
			}
		}
		return rtn;
	};
	private String download(String url, String saveFilePath,String method,List cookies,boolean ajax) {
		return download(url,saveFilePath,method,cookies,ajax,0);
	}
	/**
	 * Performs a plain HTTP request and returns the body decoded as UTF-8, or null on a non-200
	 * status or any exception. Any URL whose lower-cased text contains "https" goes to
	 * downloadSecure, which ignores timeout, cookies and ajax.
	 */
	private String download(String url, String saveFilePath,String method,List cookies,boolean ajax,int timeout) {
		String resp=null;
		this.cookies=null;
		if(url.toLowerCase().contains("https")){
			return downloadSecure(url,saveFilePath,method);
		}
		try {
			if (debug) System.out.println("[BUS] Downloading ...."+url);

			URL u = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
			// A zero timeout keeps the connection's default; only connecting is bounded, not
			// reading.
			if (timeout!=0) {
				httpConn.setConnectTimeout(timeout);
			}
			if (cookies!=null) {
				try{
					
					for (String x:(List<String>)cookies) {
						// Only the name=value part before the first ";" of each stored header is
						// sent, so attributes such as Path are dropped.
						httpConn.addRequestProperty("Cookie", x.split(";")[0]);
					}
					
				}catch(Exception e) {
					
				}
			}
			httpConn.setRequestMethod(method);

			httpConn.setRequestProperty("User-Agent", USER_AGENT);
			if (ajax) {
				
				httpConn.setRequestProperty("Pragma","no-cache");
				httpConn.setRequestProperty("X-Requested-With","XMLHttpRequest");
			}
			int responseCode = httpConn.getResponseCode();
			
			// HttpURLConnection follows same-protocol redirects itself, so this branch mainly sees
			// redirects that change protocol. The recursive call then routes an https target to
			// downloadSecure. A redirect without a Location header falls through and returns null.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				String newUrl = httpConn.getHeaderField("Location");
				if (newUrl != null){
					return download(newUrl, saveFilePath,method,cookies,ajax,timeout);
				}
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				this.cookies= httpConn.getHeaderFields().get("Set-Cookie");
				
				InputStream inputStream = httpConn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int bufferLength = 0;
				try {
					// Reads in 8 KB chunks until read returns -1. The finally block closes the
					// stream and disconnects even if a read fails.
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						baos.write(buffer, 0, bufferLength);
					}
				} finally {
					inputStream.close();
					httpConn.disconnect();
				}
				byte[] byteData = baos.toByteArray();
				
				// The body is always decoded as UTF-8, whatever charset the server declares.
				resp=new String(byteData, "UTF-8");
				baos.close();
				
				inputStream.close();
			} else {
				if (debug) System.out.println("No file to download. Server replied HTTP code: "
						+ responseCode);
			}
			httpConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return resp;
	}
	/**
	 * Makes an HTTPS request with only the method and User-Agent set, so the default connect
	 * timeout applies. The same random ID from 0 to 9999 goes to ReadBusInfoDB.log before the
	 * request and after a successful read, so the two log lines can be paired. A non-200 status or
	 * an I/O error returns null.
	 */
	private String downloadSecure(String url,String saveAs,String method)  {
		String resp=null;
		cookies=null;
		try {
			if (debug) System.out.println("[BUS] Downloading ...."+url);
			
			int ross=(int)(Math.random()*10000);
			ReadBusInfoDB.log("Downloading individualCityTW: ID#"+ross+" "+0+" "+0+" "+url);
		URL u = new URL(url);
		HttpsURLConnection httpsConn = (HttpsURLConnection) u.openConnection();
		httpsConn.setRequestMethod(method);
		httpsConn.setRequestProperty("User-Agent", USER_AGENT);

		int responseCode = httpsConn.getResponseCode();


			if (responseCode == HttpURLConnection.HTTP_OK) {
				this.cookies= httpsConn.getHeaderFields().get("Set-Cookie");
				
				InputStream inputStream = httpsConn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int bufferLength = 0;
				try {
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						baos.write(buffer, 0, bufferLength);
					}
				} finally {
					inputStream.close();
					httpsConn.disconnect();
				}
				byte[] byteData = baos.toByteArray();
				resp=new String(byteData, "UTF-8");
				
					baos.close();
				
					inputStream.close();
				ReadBusInfoDB.log("DownloadComplete!! ID#"+ross);
				if (debug) System.out.println("File downloaded to " + saveAs);
			} else {
				if (debug) System.out.println("No file to download. Server replied HTTP code: ");
			}
			httpsConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resp;
	}
	// Entries given as "key#value", comma separated, replace the table entry with the same key or are appended
	public void overrideRoutes(String x) {
		try {
			ArrayList list=new ArrayList();
			for (int i=0;i<routeTable.length;i++) {
				list.add(routeTable[i]);
			}
			// An item with no "#" or more than one is skipped. The first entry with the same key
			// is removed and the item is appended. With one entry per key, the appended entry is
			// the one lookups then find: "kin1#host@300" makes lookupTimeout("kin","1") return
			// 300.
			String[] items=x.split(",");
			for (int i=0;i<items.length;i++) {
				String item=items[i];
				String[] parts=item.split("\\#");
				if (parts.length==2) {
					String t=parts[0];
					String r=parts[1];
					for (int j=0;j<list.size();j++) {
						if (((String)list.get(j)).startsWith(t+"#")) {
							list.remove(j);
							break;
						}
					}
					list.add(item);
				}
			}
			// routeTable is replaced only after every item is processed, so an exception, for
			// example from a null argument, leaves the previous table in place.
			routeTable=new String[list.size()];
			for (int i=0;i<routeTable.length;i++) {
				routeTable[i]=(String)list.get(i);
			}
		}catch(Exception e) {
			
		}
	}
	/**
	 * Downloads one HTML page per direction key, passed as the sec parameter, with no connect
	 * timeout. The ts_ parameter carries the current time in milliseconds, so each request URL
	 * differs. Stop names are the contents of each stopName span, compared with the values of map,
	 * and the first failed download returns "DOWNLOAD ERROR".
	 */
	public String queryStopNames(String rid,String rname,HashMap map){
		try {
			String plate = rid.substring(3);

			String result = "";
			String url = toHttpUrl("ebusxx*klcbaxx*govxx*twyy*klebusyy*dmapyy*Twyy*Map?rid=" + plate);
			String p = "<div class=\"stopName\"><span class=\"center\">(.*?)<\\/span><\\/div>";
			Pattern pat = Pattern.compile(p);
			int timeout = 0;

			ArrayList keys=new ArrayList();
			keys.addAll(map.keySet());
			ArrayList pages=new ArrayList();
			boolean succ=true;
			for (Object obj:keys) {
				String x=(String)obj;
				String urlX=url+"&sec="+x;
				
				String r=downloadWithTimeout(urlX+"&ts_="+new Date().getTime(), x, "GET", timeout);
				if (r!=null) {
					pages.add(r);
				}else {
					succ=false;
					break;
				}
			}
			if (!succ) {
				return "DOWNLOAD ERROR";
			}
			
			int index=0;
			// Pages were stored in key order, so the running index pairs each page with its key.
			Iterator times=keys.iterator();
			while(times.hasNext()) {
				String time=(String)times.next();
				String t2 = (String) pages.get(index++);
				{
					Matcher matcher = pat.matcher(t2);
					StringBuilder builder=new StringBuilder();
					while (matcher.find()) {
						String def = matcher.group(1);
						builder.append(def+" ");
					}
					String web=builder.toString();
					String motc=(String)map.get(time);
					result+=formatResult(rid, rname, time, web, motc);
				}
			}
			
			return result;
		} catch (Exception e) {

		}
		return "ERROR DOWNLOAD";
	}

}
