/*
 * Builds a city's bus data and fetches live arrival estimates and other live data from web
 * services. For export, exportServices clears the row and id collections, fetchRouteMap reads a
 * service list, and fetchRouteDetails pulls each service's routes and hands their stops to
 * writeStops. For live arrivals, queryStopArrivals splits a three-part stop key, signs the request
 * with buildSignature and passes it to fetchBusTimes, which stores formatted results through
 * EstimateTimeInfo. The download helpers write responses to local cache files, and the JSON
 * readers parse those files only when the instance's succeeded flag is set afterwards.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer {
private static final String userAgent="Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	/**
	 * Instance-wide status flag that readJsonArray and readJsonObject check after a download, and
	 * that fetchBusTimes and fetchBusLocations set.
	 */
	public boolean succeeded=false;
	public boolean verbose=false;
	/**
	 * When true, buildSignature cycles through apiKeys in order instead of picking one at random;
	 * this and keyIndex are static, so every instance shares one rotation position.
	 */
	public static boolean rotateKeys=false;
	public static int keyIndex=0;
	public static int batchSize=50;
	HashMap stopNames=new HashMap();
	HashMap routeNames=new HashMap();
	HashMap stopLocations=new HashMap();
	HashSet seenIds=new HashSet();
	HashMap responseCache=new HashMap();
	HashMap timingCache=new HashMap();
	public String lastUrl="";
	HashMap requestCounts;
	Object lock;
	public static final String byteOrderMark = "\uFEFF";

	/**
	 * Two lowercase hex digits per byte; negative bytes are shifted into 0..255 first, so -1
	 * becomes 255 and gives "ff", and 58 gives 3 and 10, that is "3a".
	 */
	public static String toHex(byte bt) {
		int data=bt;
		String[] map = new String[] { "0", "1", "2", "3", "4", "5", "6", "7","8", "9", "a", "b", "c", "d", "e", "f" };
		if (data < 0) {
			data = 256 + bt;
		}
		return map[data / 16] + map[data % 16];
	}
	/**
	 * With rotateKeys on, each queryStopArrivals call uses the next key, so the loop sends one
	 * test query per key, starting wherever keyIndex currently stands.
	 */
	public static void runTest(){
		BusDataPreparer t=new BusDataPreparer();
		t.verbose=true;
		rotateKeys=true;
		for (int i=0;i<apiKeys.length;i++){
			System.out.println("Test Key "+i);
			if (!t.queryStopArrivals("edb62&cta14508&cta2970@Northbound",new HashMap(),new Object())){
				System.err.println("Error: "+i);
			}
		}
	}
	JSONArray stopRows,stops,routes;
	HashSet routeIds,stopIds;
	/**
	 * Appends the comma-separated keys after the existing ones; if anything throws, for example
	 * keys is null, apiKeys stays as it was.
	 */
	static public  void addApiKeys(String keys){
		try{
			String[] newKeys=keys.split(",");
			String[] allKeys=new String[apiKeys.length+newKeys.length];
			int index=0;
			for (int i=0;i<apiKeys.length;i++){
				allKeys[index]=apiKeys[i];
				index=index+1;
			}
			for (int i=0;i<newKeys.length;i++){
				allKeys[index]=newKeys[i];
				index=index+1;
			}
			apiKeys=allKeys;
		}
		catch(Exception err){
		}
	}

	public static String[] apiKeys={"YOUR_API_KEY"};
	/**
	 * Loads the named city database before querying, because fetchBusTimes looks up the route's
	 * stops through ReadStopInfo.
	 */
	public static void main(String[] args){
	
		BusDataPreparer t=new BusDataPreparer();
		t.verbose=true;
		ReadBusInfoDB.initialize("citydb/busedinburgh","En");
	t.queryStopArrivals("edb3!66&edb36234748&edb36234748_0",new HashMap(),new Object());
	
		EstimateTimeInfo.printEstimateTime();
	}

	/**
	 * Request key: the MD5 hex (32 characters) of an API key followed by the current hour in the
	 * Europe/London zone, so the value changes every hour.
	 */
	private static String buildSignature(){
		//Generate Signature first
		int i=(int)(apiKeys.length*Math.random());
		// Round robin: with three keys, successive calls use 0, 1, 2, 0 and so on; the bound check
		// below also guards against keyIndex being left too large after apiKeys shrinks.
		if (rotateKeys){
			i=keyIndex;
			keyIndex=keyIndex+1;
			if (keyIndex==apiKeys.length) keyIndex=0;
		}
		if (i>=apiKeys.length) i=0;
		String chosenApi=apiKeys[i];
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		Date today = new Date();
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		String currentDate=sdf.format(today);
		try{
			String act=chosenApi+currentDate;
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(act.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < hash.length; ++j) {
				sb.append(toHex(hash[j]));
			}
			return sb.toString();
		}
		catch (Exception err){
		}
		// Reached only if the digest step throws, in which case the caller gets null.
		return null;
	}
	
/**
 * Turns two camera arrays into one NearbyQueryInfo list; any missing field or malformed entry
 * aborts the whole result with null.
 */
public NearbyQueryInfo parseCameras(JSONArray speedCameras,JSONArray rlCamerass){
		ArrayList result=new ArrayList();
		try{
			// One counter runs across both arrays so the ids stay unique: with three speed
			// cameras, the ids are speedcamera:0 to 2 and the red-light ones start at
			// speedcamera:3, while the display names restart numbering at 0 per list.
			int count=0;
			for (int i=0;i<speedCameras.length();i++){
				JSONObject cameraInfo=speedCameras.getJSONObject(i);
				String stopId="speedcamera:"+count;
				double lat=Double.parseDouble(cameraInfo.get("latitude").toString());
				double lon=Double.parseDouble(cameraInfo.get("longitude").toString());
				String streetName=(cameraInfo.getString("address"));
				String routeName="Speed Camera:"+i;
				NearbyInfo ni=new NearbyInfo(lat,lon,routeName,"",stopId,0,streetName);
				result.add(ni);
				count=count+1;
			}
			for (int i=0;i<rlCamerass.length();i++){
				JSONObject cameraInfo=rlCamerass.getJSONObject(i);
				String stopId="speedcamera:"+count;
				double lat=Double.parseDouble(cameraInfo.get("latitude").toString());
				double lon=Double.parseDouble(cameraInfo.get("longitude").toString());
				String streetName=(cameraInfo.getString("intersection"));
				String routeName="RedLight Camera:"+i;
				NearbyInfo ni=new NearbyInfo(lat,lon,routeName,"",stopId,0,streetName);
				result.add(ni);
				count=count+1;
			}
		}
			catch (JSONException err){
				err.printStackTrace();
				return null;
			}
		return new NearbyQueryInfo(null,result);
	}

	
	String fileSuffix="edb";
	/**
	 * Appends one stop-row object per stop to stopRows and each first-seen stop id to stops, and
	 * returns the name of the first stop that has an id, or "" if none does.
	 */
	public String writeStops(String routeId,int direction,JSONArray stops){
		String rt="";
		try{
			int index=0;
			for (int i=0;i<stops.length();i++){
				JSONObject currentStop=stops.getJSONObject(i);
				String stopName=(currentStop.getString("name").replace(",",""));
				String lat=(currentStop.get("latitude").toString());
				String lon=(currentStop.get("longitude").toString());

				String stopId=null;
				try{
					// Stops without an "sms" value are skipped before index is advanced, so seqNo
					// stays contiguous (1, 2, 3...) across the stops that are kept.
					stopId=currentStop.getString("sms");
					index=index+1;
					if (index==1) rt=stopName;
				} catch (Exception err){
					System.err.println("No stopid in route:"+routeId+" "+stopName);
					continue;
				}
				JSONObject rs=new JSONObject();
				rs.put("goBack",direction);
				rs.put("seqNo",index);
				rs.put("routeId",routeId);
				rs.put("stationNameZh",stopName);
				// Station ids carry the direction suffix, so the same physical stop gets a
				// distinct row per direction, e.g. id 123 with direction 0 gives "123_0".
				rs.put("stationId",stopId+"_"+direction);
				rs.put("longitude",lon);
				rs.put("latitude",lat);
				rs.put("stopLocationId",stopId);
				rs.put("stationEn",stopName);
				this.stopRows.put(rs);
				// stopIds persists across calls within one export, so a stop shared by several
				// routes is written to stops only once.
				if (!stopIds.contains(stopId)){
					JSONObject j2=new JSONObject();
					j2.put("id",stopId);
					j2.put("lon",lon);
					j2.put("lat",lat);
					j2.put("name",stopName);
					j2.put("english",stopName);
					
					this.stops.put(j2);
					stopIds.add(stopId);
				}

			}
		}
		catch(Exception err){
			err.printStackTrace();
		}
		return rt;
		
	}
	
	public HashMap  parseRoutes(JSONArray routeDirs,HashMap ret){
		if (routeDirs==null) return ret;
		try{
			for (int i=0;i<routeDirs.length();i++){
				String key=routeDirs.getJSONObject(i).getString("ref");
				String serviceCode=routeDirs.getJSONObject(i).getString("mnemo");
				String fullName=routeDirs.getJSONObject(i).getString("name");
				if (ret.get(key)!=null){
					System.err.println("Duplicate RouteID:"+key);
				}
				else{
					ret.put(key,serviceCode+"@@"+fullName);
				}
			}
		}
			 catch(Exception err){
				err.printStackTrace(); 
			}
		if (verbose){
			System.out.println(ret);
		}
		return ret;
	}
	
	
	public void fetchRouteDetails(HashMap serviceNames,String cache){
		try{
			ArrayList keys=new ArrayList();
			keys.addAll(serviceNames.keySet());
		
			// Processing follows the order defined by KeyComparator, so rows are appended to
			// routes in that order.
			Collections.sort(keys,new KeyComparator(this));
			
			for (Iterator iter=keys.iterator();iter.hasNext();){
				String currentServiceId=(String)iter.next();
				String shortName=(String)serviceNames.get(currentServiceId);
				// Commas are stripped before splitting, and codes[0] is the service code that
				// parseRoutes put before "@@".
				shortName=shortName.replace(",","").trim();
				String codes[]=shortName.split("@@");
				// Every service is downloaded into the same cache file, so each read overwrites
				// the previous service's data.
				JSONObject routeO=this.readJsonObject("https://tfeapp.com/api/website/route.php?service_name="+codes[0],cache);
				String routeName="";
				try{
					routeName=routeO.getString("description");
					String routeColor=routeO.getString("text_color");
					String backgroundColor=routeO.getString("color");
					JSONArray routes=routeO.getJSONArray("routes");
					for (int i=0;i<routes.length();i++){
						JSONObject route=routes.getJSONObject(i);
						// Colons in route ids become "!", which is the separator fetchBusTimes
						// later splits on when it extracts the service code.
						String direction=route.getString("id").replace(":","!");
						String depSMS=route.getString("destination");
						// All route directions are written with direction 0, so stationIds end in
						// "_0" whatever the route.
						String stopsDetails=this.writeStops(direction,0,route.getJSONArray("stops"));
						JSONObject r=new JSONObject();
						//routeId,name,departure,destination
						r.put("routeId",direction);
						r.put("name",codes[0]+"@@"+backgroundColor);
						// departure holds the first stop's name returned by writeStops, not a stop
						// id.
						r.put("departure",stopsDetails);
						r.put("destination",depSMS+"@@"+routeName);
						
						r.put("english",codes[0]+"@@"+backgroundColor);
						r.put("departureen",stopsDetails);
						r.put("destinationen",depSMS);
						this.routes.put(r);
						routeIds.add(direction);
					}
				}
				catch (Exception err){
				}
			}
		}
		catch (Exception err){
			err.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the HTTPS response body to fileName only on status 200, returning true just in that
	 * case; "+" is replaced by "%20" first so encoded spaces are sent in path form.
	 */
	public boolean downloadFile(String url, String fileName) {
		url=url.replace("+", "%20");
		boolean succeed=false;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...."+url);
			URL siteUrl = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) siteUrl.openConnection();
            conn.setRequestMethod("GET");
            //add request header
			conn.setRequestProperty("User-Agent", userAgent);
			int responseCode=conn.getResponseCode();
            
			if (responseCode == 200) {
	            InputStream in = conn.getInputStream();
	            FileOutputStream outputStream = null;
	            try {
	                outputStream = new FileOutputStream(fileName);
	                int bytesRead = -1;
	                byte[] buffer = new byte[8192];
	                while ((bytesRead = in.read(buffer)) > 0) {
	                    outputStream.write(buffer, 0, bytesRead);
	                }
	            } finally {
	                if (outputStream != null) outputStream.close();
	                in.close();
	                conn.disconnect();
	            }
	            succeed=true;
	            if (verbose) System.out.println("File downloaded to " + fileName);
            } else {
            	if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
          
            conn.disconnect();
		} catch (MalformedURLException err){
			err.printStackTrace();
		}
		catch (IOException err) {
			err.printStackTrace();
		}
		return succeed;
	 }
	/**
	 * Static, so all instances share one response cache keyed by the stop token.
	 */
	static HashMap lastFetchTimes=new HashMap();
	static HashMap cachedResponses=new HashMap();
	static boolean useCache=true;
	/**
	 * fullStopId is "key&stop&name"; the response's "busTimes" array is filtered down to the
	 * service in key and the route's last stop, and a formatted HTML summary of up to three
	 * arrivals is stored through EstimateTimeInfo.
	 */
	public boolean fetchBusTimes(String fullStopId,String routeId,String url,String rn){
		succeeded=false;
		boolean succeeded=false;
		try{
			//determine id first
			String[] tokens=fullStopId.split("&");
			String key="";
			String stopId="";
			if (tokens.length==3){
				key=tokens[0];
				stopId=tokens[1];
				// Registers an entry for this key with no times and -1 seconds before fetching, so
				// the key has a row even if the request fails.
				EstimateTimeInfo.insertSingaporeEstimateTime(key, tokens[2], null, null, null, -1, null);
			}

			Date d=(Date)lastFetchTimes.get(stopId);


			
			JSONArray response=null; 
			boolean useCached=false;
			// A response fetched for the same stop within the last 5 seconds is reused instead of
			// sending another request.
			if (useCache&& d!=null&&(new Date().getTime()-d.getTime())<5*1000){ //less than 5 seconds
				ReadBusInfoDB.log("Use Cache: "+stopId);
				response=(JSONArray)cachedResponses.get(stopId);
				useCached=true;
			}
			if (!useCached){
				if (verbose) System.out.println("[BUS] Downloading ...."+url);
				URL siteUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) siteUrl.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "application/json");
				//add request header
				conn.setRequestProperty("User-Agent", userAgent);
				int responseCode=conn.getResponseCode();
		
					if (responseCode == 200) {
						InputStream inputStream = conn.getInputStream();
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						StringBuilder response2 = new StringBuilder();
				
						String currentLine;
						try {
							while ((currentLine = bufferedReader.readLine()) != null) {
								response2.append(currentLine);
							}
						} finally {
							bufferedReader.close();
							inputStreamReader.close();
							inputStream.close();
							conn.disconnect();
						}
						JSONObject responseObject=new JSONObject(response2.toString());
						//parse response to array
						response=responseObject.getJSONArray("busTimes");
					} else {
						if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
					conn.disconnect();
					// Only non-null responses are cached, so a failed request leaves the previous
					// entry and its timestamp untouched.
					if (response!=null){
						lastFetchTimes.put(stopId,new Date());
						cachedResponses.put(stopId,response);
					}
			}
			if (response!=null){
				//Find the stop which matched with the stopID
				ArrayList stops=ReadStopInfo.getStopInfoByRouteId(key);
				// The last stop of the route is treated as its terminus; arrivals heading
				// elsewhere are dropped below.
				StopInfo terminus=(StopInfo)stops.get(stops.size()-1);
				// Service code from the key: "edb3!66" gives "3!66" after the first three
				// characters, and "3" after the split.
				String querryCode=key.substring(3).split("!")[0];
				for (int i=0;i<response.length();i++){
					JSONObject routeTime=response.getJSONObject(i);
					if (!routeTime.getString("mnemoService").equals(querryCode)) continue; //querry code not match
					JSONArray timeDatas=routeTime.getJSONArray("timeDatas");
					if (timeDatas!=null){
						String finalEstimateTimeString=null;
						int inSeconds=-1;
						String nextETA="";
						StringBuilder sb=new StringBuilder();
						int nextIndex=1;
						for (int t=0;t<timeDatas.length();t++){
							// At most the first three arrival entries are considered, including
							// ones skipped for a different terminus.
							if (t>=3) break;
							JSONObject timeData=timeDatas.getJSONObject(t);
							String arrivalTime=timeData.getString("time");
							String destinationName=timeData.getString("nameDest");
							String destinationId=timeData.getString("terminus");
							if (!destinationId.equals(terminus.stopLocationId.substring(3))) continue;
							// Whole minutes converted to seconds, e.g. 7 minutes gives 420
							// seconds, later shown as "7 min".
							double eT=timeData.getInt("minutes")*60;
							String logTime="";
							String stopStatus="";
							// a negative estimate still adds an empty entry but does not advance the index
							if (eT>=0){
								if (nextIndex==1) stopStatus+="To "+destinationName+"<br>";
								// Anything up to 60 seconds is shown as "<1 min" rather than a
								// rounded minute count.
								if (eT<=60-0){
									stopStatus+="● <b><font color=\"#0000aa\">&lt;1 min</font></b>";
								}
								else {
									if (nextIndex==1){
										stopStatus+="● <b><font color=\"#0000aa\">"+Math.round(eT/60)+" min</font></b>";
									}
									else{
										stopStatus+="● next"+nextIndex+": <b><font color=\"#0000aa\">"+Math.round(eT/60)+" min</font></b>";
									}
								}
								if (!arrivalTime.isEmpty()){
									stopStatus+=" ("+logTime+"Arrival at "+arrivalTime+")";
								}
								nextIndex=nextIndex+1;
							}
							// While nextIndex is 2, that is after exactly one non-negative arrival
							// has been counted, inSeconds, nextETA and the empty estimate string
							// take the current entry's values.
							if (nextIndex==2){
								inSeconds=(int)eT;
								finalEstimateTimeString="";
								nextETA=arrivalTime;
							}
							if (sb.toString().isEmpty()==false) sb.append("<br>");
							sb.append(stopStatus);
								
						}
						EstimateTimeInfo.insertSingaporeEstimateTime(key, rn, finalEstimateTimeString, nextETA, nextETA, inSeconds, sb.toString());
						System.out.println(fullStopId+"..."+sb.toString());
					}
					// Only the first matching service entry is processed.
					break;
				}
				succeeded=true;
			}
			// The field is set on any path that reaches here, while the returned local flag is
			// true only when a response was available.
			this.succeeded=true;
			}
			catch (MalformedURLException err){
				err.printStackTrace();
			}
			catch (IOException err) {
				err.printStackTrace();
			} catch (JSONException err) {
				err.printStackTrace();
			}
			

		return succeeded;
	}

	/**
	 * stopKey must have exactly three "&"-separated parts, e.g.
	 * "edb62&cta14508&cta2970@Northbound" gives stop id "14508" after the first three characters
	 * of the middle part are dropped; any other shape returns false without a request.
	 */
	public boolean queryStopArrivals(String stopKey,HashMap requestCounts,Object lock){
		this.requestCounts=requestCounts;
		this.lock=lock;
		String [] sections=stopKey.split("&");
		boolean succeeded=false;
		if (sections.length!=3) {
			return succeeded;
		}
		String key=sections[0];
		String sms=sections[1];
		String rn=sections[2];
		String routeId=key.substring(0,3);
		String direction="";
		direction=key.substring(3);
			 
		succeeded=fetchBusTimes(stopKey,routeId,"http://ws.mybustracker"+ApiHostSelector.hostSuffix()+".co.uk/?module=json&key="+buildSignature()+"&function=getBusTimes&stopId="+URLEncoder.encode(sms.substring(3)).replace("+", "%20"),rn);
		
		// The request is marked only when both a count map and a lock were supplied.
		if (this.requestCounts!=null&&this.lock!=null){
			markRequested(stopKey);
		}
		
		return succeeded;
	}
	/**
	 * Resets the accumulators first, because writeStops and fetchRouteDetails append to them, and
	 * then stores the three arrays under "result" in the given objects; always returns true.
	 */
	public boolean exportServices(String cache,JSONObject stops,JSONObject stopRows,JSONObject routes){
		//from bustracker
		this.verbose=true;
		this.stopRows=new JSONArray();
		this.stops=new JSONArray();
		this.routes=new JSONArray();
		stopIds=new HashSet();
		routeIds=new HashSet();
		String routeMapFile=cache+"/AgencyRoute"+fileSuffix+".json";
		String routeDetailsFile=cache+"/RouteStop"+fileSuffix+".json";
		HashMap serviceNames=this.fetchRouteMap("http://ws.mybustracker.co.uk/?module=json&key="+buildSignature()+"&function=getServices",routeMapFile);
		this.fetchRouteDetails(serviceNames,routeDetailsFile);
		try{
			stops.put("result",this.stops);
			stopRows.put("result",this.stopRows);
			routes.put("result",this.routes);
		}
		catch (JSONException err){
			err.printStackTrace();
		}
		return true;
	}
	/**
	 * Texts under 10 characters give "", longer ones their last five, e.g. "abcdefghij" gives
	 * "fghij".
	 */
	public String lastFiveChars(String text){
		if (text.length()<10) return "";
		return text.substring(text.length()-5);
	}
	public boolean downloadUrl(String url, String fileName) {
		this.lastUrl=url;
		// Any URL containing "https" is passed to downloadFile, which needs an HTTPS connection.
		if (url.contains("https")) return downloadFile(url,fileName);
		String target=url.replace("+", "%20");
		boolean succeed=false;
		try {
			if (verbose) System.out.println("[BUS] Downloading ...."+target);
			URL siteUrl = new URL(target);
			HttpURLConnection conn = (HttpURLConnection) siteUrl.openConnection();
			conn.setRequestMethod("GET");
			//add request header
			conn.setRequestProperty("User-Agent", userAgent);
			int responseCode=conn.getResponseCode();
			
			if (responseCode == 200) {
				InputStream in = conn.getInputStream();
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(fileName);
					int bytesRead = -1;
					byte[] buffer = new byte[8192];
					while ((bytesRead = in.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					if (outputStream != null) outputStream.close();
					in.close();
					conn.disconnect();
				}
				succeed=true;
				if (verbose) System.out.println("File downloaded to " + fileName);
			} else {
				if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			
			conn.disconnect();
		} catch (MalformedURLException err){
			err.printStackTrace();
		}
		catch (IOException err) {
			err.printStackTrace();
		}
		return succeed;
	}
	/**
	 * The first three characters of stopKey are dropped and the rest is used as the route id; keys
	 * of three characters or fewer return an empty list without a request.
	 */
	public ArrayList fetchBusLocations(String stopKey){
		ArrayList result=new ArrayList();
		if (stopKey.length()<=3) return result;
		String routeInfo=stopKey.substring(0,3);
		String routeId=stopKey.substring(3);
		String url="http://api.metro.net/agencies/lametro/routes/"+routeId+"/vehicles/";
		ArrayList ret=new ArrayList();
		try{
			JSONArray response=new JSONArray(); 
			if (verbose) System.out.println("[BUS] Downloading ...."+url);
			URL siteUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) siteUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "application/json");
			//add request header
			conn.setRequestProperty("User-Agent", userAgent);
			int responseCode=conn.getResponseCode();
		
			if (responseCode == 200) {
					InputStream inputStream = conn.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuilder response2 = new StringBuilder();
				
					String currentLine;
					while ((currentLine = bufferedReader.readLine()) != null) {
						response2.append(currentLine);
					}
					bufferedReader.close();
					inputStreamReader.close();
					inputStream.close();
					if (verbose)	System.out.println(response2.toString());
					JSONObject responseObject=new JSONObject(response2.toString());
					//parse response to array
					response=responseObject.getJSONArray("items");
				} else {
					if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				conn.disconnect();
				for (int i=0;i<response.length();i++){
					JSONObject currentBus=response.getJSONObject(i);
					BusLocationInfo bi=null;
					try{
						double lon=currentBus.getDouble("longitude");
						double lat=currentBus.getDouble("latitude");
						String busNumber=currentBus.getString("id");
						String runId=currentBus.getString("run_id");
						String direction="";
						// Direction is the last character of run_id, e.g. one ending in "1" gives
						// 1; with two characters or fewer the empty string fails to parse and the
						// vehicle is skipped.
						if (runId.length()>2){
							direction=runId.substring(runId.length()-1);
						}
						int dir=Integer.parseInt(direction);
						bi=new BusLocationInfo(busNumber,lat,lon,dir,"","");
					} catch (Exception err){
						continue;
					}
					ret.add(bi);
				}
				succeeded=true;
			
		}
		catch (MalformedURLException err){
			err.printStackTrace();
		}
		catch (IOException err) {
			err.printStackTrace();
		} catch (JSONException err) {
			err.printStackTrace();
		}
		return ret;

	}
	/**
	 * Blocks until the download thread ends, then returns null unless the succeeded flag is set,
	 * or if the cached file fails to parse.
	 */
	public JSONArray readJsonArray(String url,String cache){
		JSONArray tempMap=null;
		downloadInBackground(url,cache);
		if (!succeeded) return tempMap;
		try{
			String content=FileUtil.read(cache,"UTF-8");
			tempMap=new JSONArray(content);
		}
		catch (Exception err){
			err.printStackTrace();
		}
		return tempMap;
	}
	
	public NearbyQueryInfo fetchCameras(String cache1) {
		NearbyQueryInfo rtv=null;
		try{
			File cacheFileO=new File(cache1);
			if (!cacheFileO.exists()) cacheFileO.mkdirs();
			// Both camera feeds are downloaded into this one file, each read finishing before the
			// next download overwrites it.
			String cache=cache1+"/"+"cameracta.json";
			String speedCameraDataSource="https://data.cityofchicago.org/resource/5qvk-gt8i.json";
			String redLightCameraDatasource="https://data.cityofchicago.org/resource/x3ag-h7gt.json";
			rtv=this.parseCameras(readJsonArray(speedCameraDataSource,cache),this.readJsonArray(redLightCameraDatasource,cache));
			cacheFileO=new File(cache1);
			if (cacheFileO.exists()) cacheFileO.delete();
			
		}
		catch (Exception err){}
		return rtv;
	}
	public JSONObject readJsonObject(String url,String cache4){
		JSONObject tempMap=null;
		downloadInBackground(url,cache4);
		if (!succeeded) return tempMap;
		try{
			String content=FileUtil.read(cache4,"UTF-8");
			tempMap=new JSONObject(content);
		}
		catch (Exception err){
			err.printStackTrace();
		}
		return tempMap;
	}
	/**
	 * Sets the count to 1 only for stop ids already in the map; absent ids are not added.
	 */
	public void markRequested(String stopId){
			synchronized (lock){
				if ((Integer)requestCounts.get(stopId)!=null){
					requestCounts.put(stopId,1);
				}
		}
	}
	/**
	 * The download runs on a separate thread but is joined immediately, so the call blocks until
	 * it ends; the result always comes back false, so callers read the succeeded field instead.
	 */
	public boolean downloadInBackground(String url,String localFile){
		DataFetchThread dt=new DataFetchThread(this,url,localFile);
		dt.start();
		try{
			dt.join();
		} catch (InterruptedException err){
			err.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns an empty map if the download or the "services" array is missing, since the exception
	 * is caught here.
	 */
	public HashMap fetchRouteMap(String routeEndPoint,String cache3){
		//from bustracker
		HashMap ret=new HashMap();
		try{
			JSONObject routeObj=this.readJsonObject(routeEndPoint,cache3);
			JSONArray routeInfos=routeObj.getJSONArray("services");
			parseRoutes(routeInfos,ret);
		}
		catch (Exception err){
			err.printStackTrace();
		}
		return ret;
	}

	/**
	 * Seconds from the first "yyyyMMdd HH:mm" time to the second, e.g. 10:00 to 10:05 on the same
	 * day gives "300"; negative differences become "0" and unparsable input gives "".
	 */
	public String secondsBetween(String completeTimeString, String arrivalTimeString) {
		String rts="";
		try{
			SimpleDateFormat sdf=null;

			sdf = new SimpleDateFormat("yyyyMMdd HH:mm");


		Date start =sdf.parse(completeTimeString);
		Date now=sdf.parse(arrivalTimeString);
		long startMillis=start.getTime();
		long nowMillis=now.getTime();
		int estimatedSeconds=(int)(nowMillis-startMillis)/1000;
		if (estimatedSeconds<0) estimatedSeconds=0;
		rts=""+estimatedSeconds;
		}
		catch (Exception err){
		}
		
		return rts;
	}
}
