/*
 * Downloads rail data from a web API and turns it into comma-separated stop, station-location and
 * route files, and separately scrapes timetable pages into printed time chains. exportLine drives
 * the export: each downloadFileAsync call is joined before the next parse, travel times go into
 * the shared travelTimes map, stations go into a local station map, and both feed buildStopJson.
 * The built JSON objects are flattened by toCsv and written under outputPath. main instead runs
 * crawlRoutes, which fetches an index page, passes each linked page to parseRouteTables to fill a
 * nested map, and prints chains of times from that map.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.MotcAuth;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * travelTimes and stopMap live on the instance, so their contents carry over between calls on the
 * same builder.
 */
public class StopDataBuilder {
	/**
	 * Each reader strips this mark from the start of every line before joining, since the JSON
	 * parser would fail on the leading character.
	 */
	public static final String BOM = "\uFEFF";
	/**
	 * Sent as the User-Agent header by both downloadText and downloadFile.
	 */
	private static final String USER_AGENT = "Mozilla/5.0";
	public HashMap stopMap;
	/**
	 * Gates the progress, retry and map dump messages printed by the download and load methods;
	 * main turns it on.
	 */
	public boolean debug = false;
	public boolean cancelled = false;
	/**
	 * Per line ID, maps the concatenation fromStationID+toStationID to RunTime; loadTravelTimes
	 * replaces the contents and buildStopJson reads them, so travel times must be loaded before
	 * stops are built.
	 */
	public HashMap<String, HashMap<String, Integer>> travelTimes = new HashMap();
	public static void main(String[] args) {
        
		// Runs only the timetable crawl, with debug output; the export pipeline is reached only
		// through exportLine.
		StopDataBuilder builder = new StopDataBuilder();
        builder.debug = true;
        builder.crawlRoutes();
	}
	// Expands the placeholder-encoded host and path into a full URL
	private String BuildHttpUrl(String url)
	{
		// Each token is replaced everywhere in the prefixed text, three of them by a dot and two
		// by a slash.
		String uri = "h" + "t" + "tp";
		uri = uri + "://" + url;
		uri = uri.replace("xx*", ".");
		uri = uri.replace("yy*", "/");
		uri = uri.replace("aa+", ".");
		uri = uri.replace("bb-", ".");
		uri = uri.replace("zz*", "/");
		return uri;
	}
	/**
	 * Same expansion as BuildHttpUrl but with the secure scheme; crawlRoutes and parseRouteTables
	 * build their page addresses through it.
	 */
	private String BuildHttpsUrl(String url)
	{
		String uri = "h" + "t" + "tps";
		uri = uri + "://" + url;
		uri = uri.replace("xx*", ".");
		uri = uri.replace("yy*", "/");
		uri = uri.replace("aa+", ".");
		uri = uri.replace("bb-", ".");
		uri = uri.replace("zz*", "/");
		return uri;
	}
	/**
	 * Makes up to nTry GET attempts with no delay between them and returns the whole body decoded
	 * as UTF-8, or null when every attempt fails or nTry is zero or less; unlike downloadFile it
	 * adds no auth headers.
	 */
	public String downloadText(String fileUrl, int nTry) {
    	String ret = null;
		while (nTry > 0)
		{
			try {
				if (debug) {
	    			System.out.println("[BUS] Downloading ...." + fileUrl);
	    		}
	            URL url = new URL(fileUrl);
	            HttpURLConnection http = (HttpURLConnection)url.openConnection();
	            http.setRequestMethod("GET");
	            http.setConnectTimeout(3000);
	            http.setReadTimeout(3000);
	            http.setRequestProperty("User-Agent", USER_AGENT);
	            // A non-200 status raises no exception, so ret stays null and the loop goes on to
	            // the next attempt.
	            int statusCode = http.getResponseCode();
	            if (statusCode == HttpURLConnection.HTTP_OK) {
	                InputStream is = http.getInputStream();
	                try {
	    			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				    byte[] buffer = new byte[8192];
				    // The whole body is buffered before decoding, so multi-byte characters split
				    // across reads still decode correctly.
				    while (true) {
				        int read = is.read(buffer);
				        if (read <= 0)
							break;
				        byteStream.write(buffer, 0, read);
				    }
				    byte[] bytes = byteStream.toByteArray();
				    ret = new String(bytes, "UTF-8");
				    
				    byteStream.close();
	                } finally {
				    is.close();
				    http.disconnect();
	                }
	            } else {
	            	if (debug) {
	            		System.out.println("No file to download. Server replied HTTP code: " + statusCode);
	            	}
	            }
	            http.disconnect();
	        } catch (MalformedURLException e) {
	        	e.printStackTrace();
	        } catch (Exception e) {
	        }
	    	// Any failure other than a malformed URL, timeouts included, is swallowed silently and
	    	// only uses up one attempt.
	    	if (ret != null) 
	    	{
	    		break;
	    	}
			nTry--;
			if (debug) System.err.println("Retry downloading http, nTry=" + nTry);
		}
        return ret;
    }
	/**
	 * Turns the array under key into one row per element, emitting the fields named in keys in
	 * that order, comma-joined, with commas removed from each value. An empty key name yields an
	 * empty field. Example with lineType L and keys goBack, seqNo, routeId: values 0, 3, R give
	 * the row 0,3,LR.
	 */
	public String toCsv(String lineType, JSONObject jsonObj, String key, ArrayList<String> keys, boolean removeSpecialChar) {
		StringBuilder ret = new StringBuilder();
		try {
		  JSONArray result = jsonObj.getJSONArray(key);
	      if (result.length() > 0) {
	    	  JSONObject o1 = result.getJSONObject(0);
	    	  for (int i = 0; i < result.length(); i++) {
		          JSONObject route = result.getJSONObject(i);
		          int fieldCount = 0;
		          String stationName = "";
		          for (int j = 0; j < keys.size(); j++) {
		        	  if (fieldCount > 0)
	        			  ret.append(",");
		        	  fieldCount++;
		        	  if (keys.get(j).isEmpty())
		        	  {
		        		  ret.append("");
		        		  continue;
		        	  }
		        	  // A missing key throws JSONException; the catch then returns the rows built
		        	  // so far, which may end partway through a row.
		        	  String tmp =  route.get(keys.get(j)).toString();
		        	  // Matching is a case-insensitive substring test, so any key containing name
		        	  // counts; if several match, the raw value of the last one is what gets
		        	  // appended.
		        	  if (keys.get(j).toLowerCase().contains("name")) {
		        		  stationName = tmp;
		        		  if (removeSpecialChar) {
		        			  tmp = DBBusInfoToApiAi.removeSpecialChar(tmp);
		        		  }
		        	  }
		        	  // The substring test covers id, routeId, stationId and stopLocationId alike,
		        	  // so each of them gets the lineType prefix.
		        	  if (keys.get(j).toLowerCase().contains("id"))
		        	  {
		        		  tmp = lineType + tmp;
		        	  }
		        	  ret.append(tmp.replace(",", ""));
		          }
		          // The appended column is the raw value, not stripped and with its commas kept.
		          if (!stationName.isEmpty()) {
        			  ret.append("," + stationName);
        		  }  
		          ret.append("\n");
		          
	    	  }
	      }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
	/**
	 * Removes every parenthesised part from each key and returns the value of the first key whose
	 * remainder equals stationName exactly, e.g. key A(1) matches A. When several keys match,
	 * HashMap iteration order decides the winner; null means no match.
	 */
	public String findValueByName(HashMap<String, String> stationMap, String stationName) {
		for (String key : stationMap.keySet()) {
			String value = stationMap.get(key);
			String name = key.replaceAll("\\(.*?\\)", "");
			if (name.equals(stationName))
				return value;
		}
		return null;
	}
	/**
	 * Reads the station-of-line JSON at stopFile and emits two records per station of each line,
	 * one for each direction, with coordinates from stationMap and estimates from travelTimes. Any
	 * exception before the final put leaves the returned object without a result key, and toCsv
	 * then yields an empty string.
	 */
	public JSONObject buildStopJson(String lineType, String stopFile, HashMap<String, Station> stationMap) {
		JSONArray result = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		stopMap = new HashMap();
		try {
			String allLine;
			File file = new File(stopFile);
			FileInputStream fis = new FileInputStream(file);
			List<String> lines = new ArrayList<String>();
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			// Lines are joined with no separator, which keeps the JSON valid because raw line
			// breaks can only occur between tokens.
			while ((allLine = br.readLine()) != null) {
				int startIdx = 0;
				if (allLine.startsWith(BOM)) {
				    startIdx = 1;
				}
				allLine = allLine.substring(startIdx);
				sb.append(allLine);
			}
			
			br.close();
			isr.close();
			fis.close();
			
			JSONArray routerArr = new JSONArray(sb.toString());
			for(int i = 0; i < routerArr.length(); i++) {
				  JSONObject route = routerArr.getJSONObject(i);
				  String routeId = route.getString("LineID");
				  JSONArray stations = route.getJSONArray("Stations");
				  // The first and last entries are the origins for the forward and return
				  // estimates; an empty Stations array throws here and aborts the whole build.
				  String startRouteId = stations.getJSONObject(0).getString("StationID");
				  String endRouteId = stations.getJSONObject(stations.length()-1).getString("StationID");
				  for (int j = 0; j < stations.length(); j++) {
					  JSONObject station = stations.getJSONObject(j);
					  String stationId = station.getString("StationID");
					  String stationNameZhTw = null;
					  String stationNameEn = null;
					  JSONObject stationName = station.getJSONObject("StationName");
					  // A missing Zh_tw leaves null; a missing or empty En falls back to the Zh_tw
					  // value.
					  try {
						  stationNameZhTw = stationName.getString("Zh_tw");
					  } catch (Exception e) {}
					  try {
						  stationNameEn = stationName.getString("En");
					  } catch (Exception e) {}
					  if (stationNameEn == null || stationNameEn.isEmpty())
						  stationNameEn = stationNameZhTw;
					  int seqNo = station.getInt("Sequence");
					  String seqNoStr = seqNo + "";
					 
					  String latitude, longitude;
					  Station s = stationMap.get(stationId);
					  // Stations absent from stationMap are dropped from both directions, so the
					  // output can have gaps in seqNo.
					  if (s == null)
					  {
						  System.err.println("Can't find stopLocationId " + stationId);
						  continue;
					  }
					  else
					  {
						  latitude = s.latitude;
						  longitude = s.longitude;
					  }
					  // travel time from the first station of the line, 99999 when unknown
					  int estimateTime = 0;
					  // Forward estimate: 0 at the first station, otherwise the value stored under
					  // firstId+stationId for this line, e.g. first A and station C look up AC;
					  // 99999 when the line has no entry or the pair is missing.
					  if (!stationId.equals(startRouteId)) {
						  String key = startRouteId + stationId;
						  {
							  HashMap<String, Integer> tTimes = travelTimes.get(routeId);
							  if (tTimes != null)
							  {
								  Integer runTime = tTimes.get(key);
								  if (runTime != null)
									  estimateTime = runTime;
								  else
									  estimateTime = 99999;
							  }
							  else
								  estimateTime = 99999;
						  }
					  }
					  else
					  {
						  estimateTime = 0;
					  }
					  JSONObject finalStation = new JSONObject();
					  finalStation.put("routeId", routeId);
					  finalStation.put("goBack", "0");
					  finalStation.put("stationNameZh", stationNameZhTw);
					  finalStation.put("stationEn", stationNameEn);
					  finalStation.put("seqNo", seqNoStr);
					  finalStation.put("latitude", latitude);
					  finalStation.put("longitude", longitude);
					  finalStation.put("stationId", stationId + "_" + 0);
					  // The ID and estimate are joined by @@, e.g. S@@120, and the forward
					  // stationId carries the suffix _0.
					  finalStation.put("stopLocationId", stationId + "@@" + estimateTime);
					  result.put(finalStation);
					  
					//back station 
					  estimateTime = 0;
					  // Mirrors the forward estimate but measures from the last station, looking
					  // up lastId+stationId, with 0 at the last station itself.
					  if (!stationId.equals(endRouteId)) {
						  String key = endRouteId + stationId;
						  {
							  HashMap<String, Integer> tTimes = travelTimes.get(routeId);
							  if (tTimes != null)
							  {
								  Integer runTime = tTimes.get(key);
								  if (runTime != null)
									  estimateTime = runTime;
								  else
									  estimateTime = 99999;
							  }
							  else
								estimateTime = 99999;
						  }
					  }
					  else
					  {
						  estimateTime = 0;
					  }
					  // Return numbers continue after the forward ones in reverse order: with 10
					  // stations, Sequence 1 becomes 20 and Sequence 10 becomes 11.
					  int backSeqNo = stations.length() * 2 - seqNo + 1;
					  String backSeqNoStr = backSeqNo + "";
					  JSONObject finalStation1 = new JSONObject();
					  finalStation1.put("routeId", routeId);
					  finalStation1.put("goBack", "1");
					  finalStation1.put("stationNameZh", stationNameZhTw);
					  finalStation1.put("stationEn", stationNameEn);
					  finalStation1.put("seqNo", backSeqNoStr);
					  finalStation1.put("latitude", latitude);
					  finalStation1.put("longitude", longitude);
					  finalStation1.put("stationId", stationId + "_" + 1);
					  finalStation1.put("stopLocationId", stationId + "@@" + estimateTime);
					  result.put(finalStation1);
					  
				  }
		      }
			jsonObj.put("result", result);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return jsonObj;
	}
	/**
	 * Emits one record per station in the order set by StopLocationComparator, with the ID, both
	 * names and the coordinate strings; a JSON error leaves the result key unset.
	 */
	public JSONObject buildStopLocationJson(HashMap<String, Station> stationMap)
    {
    	JSONObject jsonObj = new JSONObject();
    	JSONArray results = new JSONArray();
    	
    	try {

	    	ArrayList<String> keys = new ArrayList<String>(); 
	    	keys.addAll(stationMap.keySet());
		  	StopLocationComparator csc = new StopLocationComparator(this);
		  	Collections.sort(keys, csc);
	    	
	    	for (String key : keys)
	    	{
	    		Station value = stationMap.get(key);
	    		
	    		JSONObject s = new JSONObject();
				s.put("id", value.id);
				s.put("english", value.english);
				s.put("name", value.name);
				s.put("lon", value.longitude);
				s.put("lat", value.latitude);
				results.put(s);
	    	}
	    	jsonObj.put("result", results);
    	} catch (JSONException e) {
		    e.printStackTrace();
		}
    	return jsonObj;
    }
	/**
	 * Prints, for each direction group gathered from the linked pages, chains of times that move
	 * forward from one page key to the next.
	 */
	public void crawlRoutes()
	{
		try {
			String fullUrl = BuildHttpsUrl("wwwxx*ntmetroxx*comxx*tw" + "zz*contentzz*?parent_id=10679");
			// Only one attempt is made; if it returns null, indexOf throws and the outer catch
			// ends the crawl with nothing printed.
			String html = downloadText(fullUrl, 1);
			int idx = html.indexOf("content_10_1");
			// The marker must be found after position 0, and only links between it and the next
			// closing div are followed.
			if (idx > 0) {
				int idxEnd = html.indexOf("</div>", idx);
				if (idxEnd > 0) {
					String part = html.substring(idx, idxEnd);
					part = part.replace("\r\n", "").replace("\n", "");
					// Each captured href is appended directly to the host text, so only paths that
					// begin with a slash form a valid address.
					Pattern regex = Pattern.compile("<a href=\"(.*?)\".*?<\\/a>");
					Matcher m = regex.matcher(part);
			    	int i = 0;
					HashMap<String, HashMap<String, String>> routeTmap = new HashMap<String, HashMap<String, String>>();
					while (m.find()) {
						String url = m.group(1);
						System.out.println(i + " " + url);
						parseRouteTables("wwwxx*ntmetroxx*comxx*tw" + url, routeTmap);
						i++;
					}
					// Keys are children_goBackInt groups from parseRouteTables; each value maps a
					// page's heading key to its comma-joined hour:minute entries.
					for (String id : routeTmap.keySet())
					{
				    	HashMap<String, String> route = routeTmap.get(id);
				    	String regex1 = "_0";
				    	boolean goBack;
						// A group key containing _0 is sorted with comparator mode 1, and every
						// other group with mode 0.
						if (id.contains(regex1)) {
							goBack = false;
						} else {
							goBack = true;
						}
				    	Set<String> keys = route.keySet();
				    	ArrayList<String> seqNoStrs = new ArrayList<String>();
				    	seqNoStrs.addAll(route.keySet());
				    	 
				    	RouteKeyComparator c = new RouteKeyComparator(this, goBack ? 0 : 1);
				    	Collections.sort(seqNoStrs, c);
					    int col = 0;
					    boolean end = false;
					    // Each pass builds one chain for column col: the first sorted key gives
					    // its col-th entry, and each following key gives its earliest entry not
					    // less than the previous pick. Example: A with 06:00,06:10 and B with
					    // 06:05,06:12 print 1*06:00*A@2*06:05*B, then 1*06:10*A@2*06:12*B, and the
					    // third pass stops.
					    while (!end && true) {
					    	StringBuilder var = new StringBuilder();
					    	String first = "";
					    	String prevTimeCmp = "";
					       	int iter = 1;
					    	for (String seqNoStr : seqNoStrs) {
					       		String times = route.get(seqNoStr);
					       		String args[] = times.split(",");
					       		// If a key runs out partway through a walk, the partly built chain
					       		// is still printed, because first was already set.
					       		if (col >= args.length)
					       		{
					       			end = true;
					       			break;
					       		}
					       		
					       		if (!var.toString().isEmpty())
							    	var.append("@");
								else
								{
									first = args[col];
									prevTimeCmp = first;
								}
					       		
					       		int j;
								for (j = 0; j < args.length; j++) {
									String x = args[j];
									// This is a plain string comparison, so entries sort like
									// times only while their hour and minute parts have equal
									// digit counts.
									if (x.compareTo(prevTimeCmp) >= 0) {
										break;
									}
								}
								// A key with no entry at or after the previous pick is left out of
								// the chain, but iter still advances, so each number keeps its
								// key's position in the sorted order.
								if (j < args.length) {
									var.append(iter + "*" + args[j] + "*" + seqNoStr);
									prevTimeCmp = args[j];
								}
								iter++;
					        }
			       
				        col++;
					    if (!first.isEmpty()) {
					        System.out.println(id + " " + first + " " + var.toString());
					    }
					    	   
					    }
					}
				}
			}
		} catch (Exception e)
		{
			
		}
	}
	/**
	 * Runs the full export for one line type; the order matters because stops need the travel
	 * times and the station map loaded first.
	 */
	public void exportLine(String inputPath, String outputPath, String lineType)
	{
		// Both paths are created as directories when absent, since the downloaded JSON is saved
		// under inputPath and the CSV files under outputPath.
		File file = new File(inputPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(outputPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// An empty mapped type ends the export before any download.
		String tdxType = TdxLineType.get(lineType);
		if (tdxType.isEmpty()) {
			return;
		}
		String postUrl;
		String csvOutFile;
		// For dlr no travel times are fetched, and travelTimes keeps whatever an earlier call on
		// this instance loaded, or stays empty; in that case every stop except the direction's
		// origin gets 99999.
		if (!lineType.equals("dlr")) {
			// Asks for up to 100000 records in JSON under the root that MotcAuth supplies.
			postUrl = MotcAuth.getDefaultPropRoot() + "/Rail/Metro/S2STravelTime/" + tdxType + "?$top=100000&$format=JSON";
			csvOutFile = inputPath + "/EstimateTime" + lineType + ".json";
			downloadFileAsync(postUrl, csvOutFile);
			this.loadTravelTimes(csvOutFile);
		}
		postUrl = MotcAuth.getDefaultPropRoot() + "/Rail/Metro/Station/" + tdxType + "?$top=100000&$format=JSON";
		csvOutFile = inputPath + "/StopLocation" + lineType + ".json";
		downloadFileAsync(postUrl, csvOutFile);
		
		HashMap<String, Station> stationMap = new HashMap<String, Station>(); 
		//Rebuild station map
		loadStations(csvOutFile, stationMap);
		// Built while stationMap holds every station, and written out later as stoplocation.
		JSONObject jsonObjLoc = buildStopLocationJson(stationMap);
		
		postUrl = MotcAuth.getDefaultPropRoot() + "/Rail/Metro/StationOfLine/" + tdxType + "?$top=100000&$format=JSON";
		csvOutFile = inputPath + "/Stop" + lineType + ".json";
		downloadFileAsync(postUrl, csvOutFile);
		
		HashMap<String, ArrayList<String>> lmap = new HashMap<String, ArrayList<String>>(); 
		// Reads the Stop file downloaded just above and also resets stopMap.
		JSONObject jsonObj = buildStopJson(lineType, csvOutFile, stationMap);
		
		postUrl = MotcAuth.getDefaultPropRoot() + "/Rail/Metro/Route/" + tdxType + "?$top=100000&$format=JSON";
		csvOutFile = inputPath + "/Route" + lineType + ".json";
		// csvOutFile now names the Route file, and buildRouteJson reads it below.
		downloadFileAsync(postUrl, csvOutFile);
		
		String stopOutFile = outputPath + "/stop" ;
		// None of these keys contains name, so stop rows have exactly five columns; routeId,
		// stationId and stopLocationId all get the lineType prefix.
		String stopCsv = toCsv(lineType, jsonObj, "result", new ArrayList<String>(
	    		  Arrays.asList( "goBack", "seqNo", "routeId", "stationId", "stopLocationId")), true);
		FileUtil.writeFile(stopOutFile, stopCsv);
		
		String stopLocOutFile = outputPath + "/stoplocation";
		// The name value is passed through removeSpecialChar and the raw name is appended as a
		// sixth column; only id gets the prefix.
		String stopLocCsv = toCsv(lineType, jsonObjLoc, "result", new ArrayList<String>(
	    		  Arrays.asList( "id", "lon", "name", "lat", "english")), true);
		FileUtil.writeFile(stopLocOutFile, stopLocCsv);
		
		String routeOutFile = outputPath + "/route";
		JSONObject jrouteObj = buildRouteJson(lineType, csvOutFile);
		// Only routeId gets the prefix; when the line name is non-empty it is also appended raw,
		// colour suffix included, as an eighth column.
		String routeCsv = toCsv(lineType, jrouteObj, "result", new ArrayList<String>(
	    		  Arrays.asList( "destination", "departure", "name", "routeId", "english", "destinationen", "departureen")), true);
		FileUtil.writeFile(routeOutFile, routeCsv);
		
		// Receives the stop and station JSON only after all three files are written.
		CityCodes.update(jsonObj, jsonObjLoc);
	}
	/**
	 * Parses the station JSON at csvFile and adds one Station per new StationID, keeping the first
	 * entry when an ID repeats. Coordinates are kept as text through toString. A record without
	 * Zh_tw or En throws JSONException, which stops loading at that record and keeps the stations
	 * already added.
	 */
	public void loadStations(String csvFile, HashMap<String, Station> stationMap)
	{
		String allLine;
        try {
			File file = new File(csvFile);
			FileInputStream fis = new FileInputStream(file);
			List<String> lines = new ArrayList<String>();
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			while ((allLine = br.readLine()) != null) {
				int startIdx = 0;
				if (allLine.startsWith(BOM)) {
				    startIdx = 1;
				}
				allLine = allLine.substring(startIdx);
				sb.append(allLine);
			}
			br.close();
			isr.close();
			fis.close();

			JSONArray router = new JSONArray(sb.toString());
			for (int i = 0; i < router.length(); i++) {
				JSONObject jsonStation = router.getJSONObject(i);
				String stationId = jsonStation.getString("StationID");
				String latitude = jsonStation.getJSONObject("StationPosition").get("PositionLat").toString();
				String longitude = jsonStation.getJSONObject("StationPosition").get("PositionLon").toString();
				String stationNameZh = jsonStation.getJSONObject("StationName").getString("Zh_tw");
				String stationNameEn = jsonStation.getJSONObject("StationName").getString("En");
				Station s = stationMap.get(stationId);
				if (s == null)
				{
					Station s1 = new Station(this, stationId, stationNameZh, stationNameEn, latitude, longitude);
					stationMap.put(stationId, s1);
				}
			}
			
        } catch (JSONException e) {
		    e.printStackTrace();
		} catch( FileNotFoundException e ) {  
		    e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  

	}
	/**
	 * Saves the response body to localFilePath, sending auth headers from MotcAuth, with up to
	 * five attempts, no delay between them and 3-second connect and read timeouts; returns true
	 * once a 200 response is fully written.
	 */
	public boolean downloadFile(String fileUrl, String localFilePath) {
    	boolean ret = false;
		int nTry = 5;
		while (nTry > 0)
		{
			try {
				if (debug) {
	    			System.out.println("[BUS] Downloading ...." + fileUrl);
	    		}
	            URL url = new URL(fileUrl);
	            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
	            urlConn.setRequestMethod("GET");
	            urlConn.setConnectTimeout(3000);
	            urlConn.setReadTimeout(3000);
	            urlConn.setRequestProperty("User-Agent", USER_AGENT);
		        MotcAuth.addPtxAuthHeaders(fileUrl, urlConn);
                int responseCode = urlConn.getResponseCode();
	            if (responseCode == HttpURLConnection.HTTP_OK) {
	                InputStream is = urlConn.getInputStream();
	                try {
			        // Opening the stream truncates the file, so a retry overwrites any partial
			        // content left by an earlier attempt.
			        FileOutputStream fos = new FileOutputStream(localFilePath);
			        try {
				    byte[] buffer = new byte[8192];
				    while (true) {
				        int read = is.read(buffer);
				        if (read <= 0)
							break;
				        fos.write(buffer, 0, read);
				    }
			        } finally {
				    fos.close();
			        }
	                } finally {
				    is.close();
				    urlConn.disconnect();
	                }
				    ret = true;
				    if (debug) {
		    			System.out.println("File downloaded to " + localFilePath);
		    		}
	            } else {
	            	if (debug)
	            		System.out.println("No file to download. Server replied HTTP code: " + responseCode);
	            }
	            urlConn.disconnect();
	        } catch (MalformedURLException e) {
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    	// Non-200 replies and IO errors both fall through to another attempt; after the fifth
	    	// failure false is returned.
	    	if (ret) 
	    		break;
			nTry--;
			if (debug) System.err.println("Retry downloading http, nTry=" + nTry);
		}
        return ret;
    }
	/**
	 * Returns the text inside each pair of double quotes, in order, with no escape handling; e.g.
	 * a "x" b "y" gives x and y, and an unmatched final quote is ignored.
	 */
	public String[] extractQuoted(String txt)
	{
		Pattern regex = Pattern.compile("\"(.*?)\"");
		Matcher m = regex.matcher(txt);
		ArrayList<String> list = new ArrayList();
		while (m.find()) {
			list.add(m.group(1));
		}
		String[] order = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			order[i] = list.get(i);
		}
		return order;
	}
	/**
	 * Writes one key,value line per entry in HashMap iteration order without escaping values; an
	 * empty map gives an empty string.
	 */
	public String mapToText(HashMap<String, String> map)
	{
		StringBuilder ret = new StringBuilder();
		for (String key: map.keySet())
		{
			String value = map.get(key);
			ret.append(key + "," + value + "\n");
		}
		return ret.toString();
	}
	/**
	 * Fills travelTimes with the RunTime values from the travel-time JSON at csvFile. Only the
	 * first record for each LineID is read, and later records with the same LineID are skipped.
	 * Keys join the two station IDs directly, e.g. A01 and A02 give A01A02, matching the lookups
	 * in buildStopJson.
	 */
	public void loadTravelTimes(String csvFile)
	{
		// Cleared first, so a missing or unreadable file leaves the map empty and every stop
		// lookup falls back to 99999.
		travelTimes.clear();
		String allLine;
       	try {
 			File file = new File(csvFile);
 			FileInputStream fis = new FileInputStream(file);
 			List<String> lines = new ArrayList<String>();
 			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
 			BufferedReader br = new BufferedReader(isr);
 			StringBuilder sb = new StringBuilder();
 			while ((allLine = br.readLine()) != null) {
 				int startIdx = 0;
 				if (allLine.startsWith(BOM)) {
 				    startIdx = 1;
 				}
 				allLine = allLine.substring(startIdx);
 				sb.append(allLine);
 			}
 			br.close();
 			isr.close();
 			fis.close();

 			JSONArray timeTable = new JSONArray(sb.toString());
 			HashSet<String> lineIds = new HashSet<String>();
 			for (int i = 0; i < timeTable.length(); i++)
 			{
 				JSONObject jsonTime = timeTable.getJSONObject(i);
 				String lineId = jsonTime.getString("LineID");
 				if (lineIds.contains(lineId))
 					continue;
 				lineIds.add(lineId);
 				JSONArray fromToTimes = jsonTime.getJSONArray("TravelTimes");
 				for (int j = 0; j < fromToTimes.length(); j++) {
 					JSONObject fromToTime = fromToTimes.getJSONObject(j);
 					String fromStationId = fromToTime.getString("FromStationID");
 					String toStationId = fromToTime.getString("ToStationID");
 					// A missing RunTime throws JSONException, which stops loading and keeps the
 					// entries added so far.
 					int runTime = fromToTime.getInt("RunTime");
 					
 					HashMap<String, Integer> tTimes = travelTimes.get(lineId);
 					if (tTimes == null)
 					{
 						HashMap<String, Integer> tTimesRoute = new HashMap<String, Integer>();
 						tTimesRoute.put(fromStationId + toStationId, runTime);
 						travelTimes.put(lineId, tTimesRoute);
 					}
 					else
 					{
 						tTimes.put(fromStationId + toStationId, runTime);
 					}
 				}
 			}
 			
        } catch (JSONException e) {
		    e.printStackTrace();
		} catch( FileNotFoundException e ) {  
		    e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
       	if (debug) {
    		System.out.println(travelTimes);
    	}
	}
	/**
	 * Downloads one timetable page and stores each of its timetables in tmap under the group key
	 * children_goBackInt, mapping the page's heading key to that table's comma-joined hour:minute
	 * entries. Any exception, a null download included, is swallowed and leaves tmap with whatever
	 * was added.
	 */
	public void parseRouteTables(String url, HashMap<String, HashMap<String, String>> tmap)
	{
		try {
			String fullUrl = BuildHttpsUrl(url);
			String html = downloadText(fullUrl, 1);
			html = html.replace("\r\n", "").replace("\n", "");
			// The page key is the heading text up to its first space; with no match it stays empty
			// and no table is stored.
			Pattern regex = Pattern.compile("<h3>(.*?) .*?<br");
			Matcher m = regex.matcher(html);
			String routeId = "";
	    	if (m.find()) {
				routeId = m.group(1);
			}
	    	regex = Pattern.compile("<table.*?class=\"table3_8\".*?>(.*?)<\\/table>");
			m = regex.matcher(html);
			int goBackInt = 0;
			String parentId = "";
			// Group numbers alternate from table to table: the first gets 12345, the second 06,
			// the third 12345 again, and so on.
			while (m.find()) {
				String children = "";
				if (parentId.equals("06"))
				{
					parentId = "12345";
					children = parentId;
				}
				else if (!parentId.equals("12345"))
				{
					parentId = "12345";
					children = parentId;
				}
				else
				{
					parentId = "06";
					children = parentId;
				}
				ArrayList<String> seqNoStrs = new ArrayList<String>();
							
				String subTb = m.group(1);
				Pattern regexDesc = Pattern.compile("<td.*?>(.*?)<br");
				Matcher mDesc = regexDesc.matcher(subTb);
				// Direction comes from the first cell's text: the first phrase sets 1, the second
				// sets 0, and the second wins if both appear; with neither, the previous table's
				// value carries over.
				if (mDesc.find()) {
					String desc = mDesc.group(1);
					System.out.println(desc);
					if (desc.contains("往紅樹林")) {
						goBackInt = 1;
					}
					if (desc.contains("往崁頂")) {
						goBackInt = 0;
					}
				}
				subTb = subTb.replace("\r\n", "").replace("\n", "");
				int start = 0;
				while (true)
				{
					int trOpen = subTb.indexOf("<tr", start);
					if (trOpen < 0)
						break;
					int trClose = subTb.indexOf("</tr>", trOpen);
					if (trClose < 0)
						break;
					String row = subTb.substring(trOpen, trClose);
					
					// Takes the first two cells of each row; a tag wrapping the first cell's text
					// is stripped, keeping only the inner text.
					regexDesc = Pattern.compile("<td.*?>(.*?)<\\/td>.*?<td.*?>(.*?)<\\/td>");
					mDesc = regexDesc.matcher(row);
					if (mDesc.find()) {
						String results[] = new String[2];
						for (int i = 0; i < mDesc.groupCount(); i++) {
							results[i] = mDesc.group(i+1);
						}
						results[0] = results[0].replaceAll("<.*?>(.*?)<\\/.*?>", "$1");
						ArrayList<String> nums = numberedValues(results[0], results[1]);
						seqNoStrs.addAll(nums);
					}
					start = trClose;
				}
				StringBuilder var = new StringBuilder();
				for( String num : seqNoStrs) {
					if (!var.toString().isEmpty())
			    		var.append(",");
			    	var.append(num);
				}
				if (!routeId.isEmpty())
				{
					// A group key and page key seen again overwrite the earlier entry.
					String routeWithParent = children + "_" + goBackInt;
					HashMap<String, String> td = tmap.get(routeWithParent);
					if (td == null)
					{
						td = new HashMap<String, String>();
						td.put(routeId, var.toString());
						tmap.put(routeWithParent, td);
					}
					else
					{
						td.put(routeId, var.toString());
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	/**
	 * Starts a DownloadThread and blocks on join until it ends, so the caller goes on only after
	 * the thread finishes; the return value is false in every case.
	 */
	public boolean downloadFileAsync(String fileUrl, String filePath)
	{
		DownloadThread t = new DownloadThread(this, fileUrl, filePath);
        t.start();
        try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return false;
	}
	/**
	 * Parses the route JSON and emits one record per route ID, the first occurrence winning; for
	 * dlr the LineID serves as the ID and the line names are replaced with fixed values.
	 */
	public JSONObject buildRouteJson(String lineType, String routeFile) {
		JSONArray result = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		String allLine;
		try {
			File file = new File(routeFile);
			FileInputStream fis = new FileInputStream(file);
			List<String> lines = new ArrayList<String>();
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			while ((allLine = br.readLine()) != null) {
				int startIdx = 0;
				if (allLine.startsWith(BOM)) {
				    startIdx = 1;
				}
				allLine = allLine.substring(startIdx);
				sb.append(allLine);
			}
			
			br.close();
			isr.close();
			fis.close();
			
			JSONArray routerArr = new JSONArray(sb.toString());
			JSONArray results = new JSONArray();
			HashSet<String> lineIds = new HashSet<String>();
			for(int i = 0; i < routerArr.length(); i++) {
				  JSONObject route = routerArr.getJSONObject(i);
				  String departureStopNameZh = route.getJSONObject("StartStationName").getString("Zh_tw");
				  String destinationStopNameZh = route.getJSONObject("EndStationName").getString("Zh_tw");
				  String departureStopNameEn = "", destinationStopNameEn = "";
				  // The destination En is read only if the departure En succeeded; a missing name
				  // stays empty and then falls back to its Zh_tw name.
				  try {
					  departureStopNameEn = route.getJSONObject("StartStationName").getString("En");
					  try {
						  destinationStopNameEn = route.getJSONObject("EndStationName").getString("En");
					  } catch (Exception e) {}
				  }  catch (Exception e) {}
				  if (departureStopNameEn == null || departureStopNameEn.isEmpty())
					  departureStopNameEn = departureStopNameZh;
				  if (destinationStopNameEn == null || destinationStopNameEn.isEmpty())
					  destinationStopNameEn = destinationStopNameZh;
				  // RouteID is read even for dlr, so a record without it throws and ends the whole
				  // build.
				  String routeIdOpt = route.getString("RouteID");
				  if (lineType.equals("dlr"))
					  routeIdOpt = route.getString("LineID");
				  JSONObject routeName = null;
				  try {
					  routeName = route.getJSONObject("RouteName");
				  } catch (Exception e) {}
				  // Duplicates are skipped only after the station names are read, so a duplicate
				  // record with missing names still throws.
				  if (lineIds.contains(routeIdOpt))
					  continue;
				  lineIds.add(routeIdOpt);
				  String routeNameStrZh = "", routeNameStrEn = "";
				  if (routeName != null) {
					  routeNameStrZh = routeName.getString("Zh_tw");
					  try {
						routeNameStrEn = routeName.getString("En");
					  } catch (Exception e) {}
					  if (routeNameStrEn == null || routeNameStrEn.isEmpty())
						  routeNameStrEn = routeNameStrZh;
				  }
				  if (lineType.equals("dlr")) {
					  routeNameStrZh = "淡海輕軌";
					  routeNameStrEn = "Danhai LRT";
				  }
				  // colour suffix appended to the line name
				  String routeIdSuffix = "";
				  // Three specific line names get @@ plus a hex colour suffix, added to both the
				  // name and english fields; all other lines get none.
				  if (routeNameStrZh.equals("紅線"))
					  routeIdSuffix = "@@#ff0000";
				  else if (routeNameStrZh.equals("橘線"))
					  routeIdSuffix = "@@#FFCC66";
				  else if (routeNameStrZh.equals("機場捷運線"))
					  routeIdSuffix = "@@#800080";
				  
				  JSONObject route1 = new JSONObject();
				  route1.put("routeId", routeIdOpt);
				  route1.put("name", routeNameStrZh + routeIdSuffix);
				  route1.put("departure", departureStopNameZh);
				  route1.put("destination", destinationStopNameZh);
				  route1.put("english", routeNameStrEn + routeIdSuffix);
				  route1.put("departureen", departureStopNameEn);
				  route1.put("destinationen", destinationStopNameEn);
				  results.put(route1);
			}
			jsonObj.put("result", results);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return jsonObj;
	}
	/**
	 * Returns each digit run in key prefixed with stationName and a colon, e.g. stationName 06 and
	 * key 05 25 give 06:05 and 06:25; a key with no digits gives an empty list.
	 */
	public ArrayList<String> numberedValues(String stationName, String key)
	{
		Pattern regexTime = Pattern.compile("(\\d+)");
		Matcher mTime = regexTime.matcher(key);
		ArrayList<String> num = new ArrayList();
		while (mTime.find()) {
			num.add(stationName + ":" + mTime.group(1).trim());
		}
		return num;
	}
}
