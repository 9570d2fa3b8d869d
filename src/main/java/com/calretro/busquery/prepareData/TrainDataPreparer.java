/*
 * Builds three JSON result arrays (stops, stop locations, routes) for rail lines from downloaded
 * pages and a public station dataset. prepareAll makes the folder, then calls loadStations, which
 * fills the three name maps, and then buildTrainJson. buildTrainJson reads those maps, parses the
 * station list page and calls loadRouteDirections to group direction options by line. Every
 * download goes through downloadAsync, which joins its thread, so each file is complete before it
 * is read back. fetchRouteStops is a separate static path: it reads stored stops and routes,
 * builds one info URL per stop and hands the page to RouteHtmlLoader.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainDataPreparer {

	/**
	 * Any line that starts with U+FEFF loses that character before it is appended, so the JSON
	 * parser and the regexes never see it.
	 */
	public static final String byteOrderMark = "\uFEFF";

	/**
	 * Sent as the User-Agent request header on every download.
	 */
	private final static String userAgent = "Mozilla/5.0";
	/**
	 * Default output folder, used by main.
	 */
	public String tempDir = "tmp";
	/**
	 * Kept in step with routeColors by index, 12 entries each: "CC" is at index 3, so it gets
	 * "#f27d0c".
	 */
	ArrayList routeCodes = new ArrayList(Arrays.asList("NS", "EW", "NE", "CC",
			"CE", "DT", "BP", "PE", "SW", "SE", "PW", "CG"));
	String[] routeColors = new String[] { "#dc241f", "#007d32", "#800080",
			"#f27d0c", "#f27d0c", "#0098d8",
			"#a1a4a7", "#a1a4a7", "#a1a4a7", "#a1a4a7", "#a1a4a7", "#007d32" };
	/**
	 * loadStations fills these maps. The line maps are keyed by the two-letter prefix of stn_code,
	 * and stationChineseNames by the lowercased English station name.
	 */
	public HashMap lineEnglishNames = new HashMap();
	public HashMap lineChineseNames = new HashMap();
	public HashMap stationChineseNames = new HashMap();

	public boolean debug = false;
	public boolean enabled = false;
	/**
	 * download sets this to the most recent URL it requested.
	 */
	public String lastUrl = "";

	// Fetch train information for every stop of the route in the given direction
	public static ArrayList fetchRouteStops(String routeId, String dir) {
		// Returns one JSONArray per stop whose goBack equals dir, in ascending sequence order.
		ArrayList masterStops = new ArrayList();
		ArrayList<StopInfo> alMyTransportStops = ReadStopInfo
				.getStopInfoByRouteId(routeId);
		RouteInfo route = ReadBusInfoDB.getRouteInfo(routeId);
		// Find terminal stop code for this route
		String terminal = "";
		// Direction "0" takes the text after "##" in the destination, and any other value takes it
		// from the departure; a value without "##" makes [1] throw.
		if (dir.equals("0")) {
			terminal = route.destination.split("##")[1];
		} else {
			terminal = route.departure.split("##")[1];
		}
		
		Collections.sort(alMyTransportStops, new StopSequenceComparator2());
		// Finds the smallest sequence number among goBack "1" stops; the sentinel 999999 stays if
		// there are none.
		int offset = 999999;
		for (StopInfo stop : alMyTransportStops) {
			if (stop.goBack.equals("1")
					&& stop.sequenceNo < offset)
				offset = stop.sequenceNo;
		}
	
		for (StopInfo stop : alMyTransportStops) {
			if (!stop.goBack.equals(dir))
				continue;
			// Drops the first three characters of the stop id and keeps the text before the first
			// underscore as the stop code.
			String[] stopIdArray = stop.stopId.substring(3).split("_");
			String stopCode = stopIdArray[0];
			
			String url = "https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
					+ stopCode
					+ "."
					+ terminal
					+ "."
					+ stop.routeId.substring(3) + ".html";

			System.out.println(route.name + " " + stop.name() +" " + url);
			
			// The page is fetched synchronously, and its parsed stops become one element of
			// masterStops.
			String content = RouteHtmlLoader.fetchHtml(url);

			// Parse route stops from the content
			JSONArray stops = new JSONArray();
			// Return-direction stops are renumbered from 1. If buildTrainJson's 200 - locVal
			// numbers ran 170..199, offset is 170, so 170 becomes 1 and 199 becomes 30.
			int masterNo = stop.sequenceNo;
			if (dir.equals("1"))
				masterNo = stop.sequenceNo - offset + 1;
			System.out.println("Process " + routeId + ", dir="+dir+", seq=" + masterNo
					+ ", stopId=" + stopCode);

			RouteHtmlLoader.parseStops(content, stops, masterNo, stopCode);
			masterStops.add(stops);
		}
		return masterStops;
	}

	public static void main(String[] args) {
		// Runs the full preparation into "tmp" with debug output; the three filled JSONObjects are
		// not saved here.
		TrainDataPreparer prep = new TrainDataPreparer();
		prep.debug = true;
		prep.prepareAll(prep.tempDir, new JSONObject(), new JSONObject(),
				new JSONObject());
	}

	/**
	 * Returns 0 if en_route maps route to locationId and 1 if zh_route does, checking en_route
	 * first, otherwise -1. buildTrainJson passes route_start and route_end, so 0 marks the line's
	 * start station and 1 its end.
	 */
	public int matchDirection(HashMap en_route, HashMap zh_route,
			String route, String locationId) {

		String value = (String) en_route.get(route);
		if (value != null) {
			if (value.equals(locationId))
				return 0;
		}
		value = (String) zh_route.get(route);
		if (value != null) {
			if (value.equals(locationId))
				return 1;
		}
		return -1;
	}

	public HashMap loadRouteDirections(String filename, Set station) {
		HashMap directions_map = new HashMap(); // key=option value, value=option text
		HashMap dir_list = new HashMap(); // key=route, value=set of "station##code"
		try {
			Iterator it = station.iterator();
			while (it.hasNext()) {
				// Each station's page overwrites the same file. The return value is not checked,
				// so whatever the file holds afterwards is read.
				downloadAsync("https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainDirectionByTrainStationId."
						+ (String) it.next() + ".html", filename, "GET");

				File file = new File(filename);
				FileInputStream fis = new FileInputStream(file);
				ArrayList<String> data = new ArrayList<String>();
				InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
				BufferedReader reader = new BufferedReader(fr);

				// Read
				StringBuilder sb = new StringBuilder();

				String line = "";
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(byteOrderMark))
						line = line.substring(1);
					// Lines are joined without separators, so the whole page is one line and the
					// ".*?" patterns, which stop at line breaks, can span it.
					sb.append(line);
				}

				reader.close();
				fr.close();
				fis.close();
				// If the select is absent, replaceAll leaves the text unchanged and the option
				// pattern scans the whole page.
				String filtered = sb.toString().replaceAll(
						".*?<select id='train_direction'.*?>(.*?)<\\/select>.*",
						"$1");
				Pattern p = Pattern
				.compile("<option.*?value='(.*?)'.*?>(.*?)<\\/option>");
				Matcher m = p.matcher(filtered);
				while (m.find()) {
					// Option values are shared across stations, so a repeated value keeps the text
					// from the last station read.
					directions_map.put(m.group(1), m.group(2));
				}
			}

			ArrayList keys = new ArrayList();
			keys.addAll(directions_map.keySet());
			Collections.sort(keys, new DirectionComparator(this));
			for (Object okey : keys) {
				String key = (String) okey;
				if (key.equals("default"))
					continue;
				String name = (String) directions_map.get(key);
				// Splits option text into the part inside the parentheses (the grouping key) and
				// the part before them. For example, value "X1_2" with text "Alpha (AB)" adds
				// "Alpha##X1" to the set under "AB". Text without parentheses is left whole in
				// both.
				String zh_route = name.replaceAll(".*?\\((.*?)\\)", "$1");
				String en_route = name.replaceAll("(.*?)\\(.*?\\)", "$1")
				.trim();
				String stationCode = key.split("_")[0];
				if (en_route.equals("default"))
					continue;

				HashSet subList = (HashSet) dir_list.get(zh_route);
				if (subList == null) {
					subList = new HashSet();
					subList.add(en_route + "##" + stationCode);
					dir_list.put(zh_route, subList);
				} else
					subList.add(en_route + "##" + stationCode);
			}
			if (debug)
				System.out.println(dir_list);
			return dir_list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dir_list;
	}

	public void loadStations(String dir) {
		// Cleared first, so names from an earlier call never mix with this download.
		lineEnglishNames.clear();
		lineChineseNames.clear();
		stationChineseNames.clear();
		try {
			String publicStopFileName = dir + "/StopSG.json";
			// Up to 1000 records are requested in one page.
			downloadAsync(
					"https://data.gov.sg/api/action/datastore_search?resource_id=65c1093b-0c34-41cf-8f0e-f11318766298&limit=1000",
					publicStopFileName, "GET");

			File file = new File(publicStopFileName);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(fr);

			// Read
			StringBuilder sb = new StringBuilder();

			String line = "";
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(byteOrderMark))
					line = line.substring(1);
				sb.append(line);
			}

			reader.close();
			fr.close();
			fis.close();
			// The records sit under result.records; every field value is copied into m as a
			// string.
			JSONObject jobj = new JSONObject(sb.toString());
			jobj = jobj.getJSONObject("result");
			JSONArray jarray = jobj.getJSONArray("records");
			for (int i = 0; i < jarray.length(); i++) {
				jobj = jarray.getJSONObject(i);
				// Iterate stations
				Iterator iterator = jobj.keys();
				String code = "";
				HashMap m = new HashMap();
				while (iterator.hasNext()) {
					String objKey = (String) iterator.next();
					String val = jobj.get(objKey).toString();
					if (objKey.equals("stn_code"))
						code = val;
					m.put(objKey, val);
				}

				// Only the two-letter line prefix keys the line maps, so the last record with each
				// prefix wins. A missing or shorter stn_code throws here, and the outer catch
				// drops all remaining records.
				code = code.substring(0, 2);
				String mrt_station_chinese = (String) m
				.get("mrt_station_chinese");
				String mrt_station_english = (String) m
				.get("mrt_station_english");
				String mrt_line_chinese = (String) m.get("mrt_line_chinese");
				String mrt_line_english = (String) m.get("mrt_line_english");
				lineEnglishNames.put(code, mrt_line_english);
				lineChineseNames.put(code, mrt_line_chinese);
				// A record without mrt_station_english throws on toLowerCase and also ends the
				// loop.
				stationChineseNames.put(mrt_station_english.toLowerCase(),
						mrt_station_chinese);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void buildTrainJson(String localFilePath, JSONObject stops,
			JSONObject stopLocation, JSONObject routes) {
		try {
			JSONArray sss = new JSONArray(); // stops
			JSONArray slll = new JSONArray(); // stopLocation
			JSONArray rrr = new JSONArray(); // route

			File file = new File(localFilePath);
			FileInputStream fis = new FileInputStream(file);
			ArrayList<String> data = new ArrayList<String>();
			InputStreamReader fr = new InputStreamReader(fis, "UTF-8");
			BufferedReader reader = new BufferedReader(fr);

			// Read
			StringBuilder sb = new StringBuilder();

			String line = "";
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(byteOrderMark))
					line = line.substring(1);
				sb.append(line);
			}

			reader.close();
			fr.close();
			fis.close();

			// Extract select content
			String html = sb.toString();
			// Keeps only the options of the station list select; as in loadRouteDirections, the
			// joined single-line text lets the patterns span the page.
			String filtered = html
			.replaceAll(
					".*?<select id='mrt_station_list'.*?>(.*?)<\\/select>.*",
					"$1");

			Pattern p = Pattern
			.compile("<option.*?value='(.*?)'.*?>(.*?)<\\/option>");
			Matcher m = p.matcher(filtered);
			HashMap mrt_list = new HashMap(); // key=option value, value=option text
			while (m.find()) {
				String key = m.group(1);
				// Placeholder options are skipped by a case-insensitive "default" test on the
				// value.
				if (key.toLowerCase().contains("default"))
					continue;
				mrt_list.put(key, m.group(2));
			}

			String line_mrt_name = "";
			String line_mrt_loc = "";
			String mrt_name_zh = "";
			String mrt_name_en_alone = "";

			String route_num = ""; // route number

			HashMap route_start = new HashMap(); // key=routeNum, value=English station name
			HashMap route_end = new HashMap(); // key=routeNum, value=English station name
			HashMap route_end_stop_num = new HashMap(); // key=routeNum, value=highest stop number

			ArrayList keys = new ArrayList();
			keys.addAll(mrt_list.keySet());
			Collections.sort(keys, new StationCodeComparator(this));

			System.out.println(keys.size());
			System.out.println(keys);
			
			for (Object okey : keys) {
				String key = (String) okey;
				line_mrt_name = (String) mrt_list.get(key);
				// Option text has the form "name (codes)". For "Alpha (AB1/CD24)" the name is
				// "Alpha" and the codes are "AB1" and "CD24", split on "/".
				mrt_name_en_alone = line_mrt_name.replaceAll(
						"(.*?)\\(.*?\\)", "$1").trim();
				mrt_name_zh = (String) stationChineseNames.get(mrt_name_en_alone
						.toLowerCase());
				// Stations with no Chinese name in the dataset reuse the English name.
				if (mrt_name_zh == null) {
					mrt_name_zh = mrt_name_en_alone;
				}
				// Station codes are listed inside the parentheses
				line_mrt_loc = line_mrt_name.replaceAll(".*?\\((.*?)\\)",
						"$1");

				if (line_mrt_loc.contains("STC"))
					System.out.println(line_mrt_loc);
				String[] sortedLines = line_mrt_loc.split("/");
				ArrayList sortedLinesArrayList = new ArrayList(
						Arrays.asList(sortedLines));
				// Split STC into SWC/SEC and PTC into PWC/PEC
				for (int i = 0; i < sortedLinesArrayList.size(); i++) {
					String tmp = (String) sortedLinesArrayList.get(i);
					if (tmp.trim().equals("STC")) {
						// The replacements are appended at the end of the list, and the loop
						// visits them without further change.
						sortedLinesArrayList.remove(tmp);
						sortedLinesArrayList.add("SWC");
						sortedLinesArrayList.add("SEC");
					}
					else if(tmp.trim().equals("PTC")){
						sortedLinesArrayList.remove(tmp);
						sortedLinesArrayList.add("PWC");
						sortedLinesArrayList.add("PEC");
					}
				}
				for (int i = 0; i < sortedLinesArrayList.size(); i++) {
					line_mrt_loc = ((String) sortedLinesArrayList.get(i)).trim();
					// A code needs at least three characters: a two-letter line plus a stop
					// number.
					if (line_mrt_loc.length() < 3)
						continue;
					route_num = line_mrt_loc.substring(0, 2);

					// PEC|PWC map back to PTC, SEC|SWC to STC
					if (line_mrt_loc.equals("PEC") || line_mrt_loc.equals("PWC")) {
						line_mrt_loc = "PTC";
					} else if (line_mrt_loc.equals("SEC")
							|| line_mrt_loc.equals("SWC")) {
						line_mrt_loc = "STC";
					}

					String stop_num = line_mrt_loc.substring(2);
					// Stop "C" or "1" marks the line's start; if several match, the last in sorted
					// order wins.
					if (stop_num.equals("C") || stop_num.equals("1")) {
						route_start.put(route_num, mrt_name_en_alone);
					}

					int locVal = 0;
					try {
						// A non-numeric stop such as "C" becomes 0.
						locVal = Integer.parseInt(stop_num);
					} catch (Exception ex) {
						locVal = 0;
					}
					// route_end keeps the station with the highest stop number; on a tie the first
					// seen stays.
					Integer oldval = (Integer) route_end_stop_num.get(route_num);
					if (oldval == null) {
						route_end.put(route_num, mrt_name_en_alone);
						route_end_stop_num.put(route_num, locVal);
					} else if (locVal > oldval) {
						route_end_stop_num.put(route_num, locVal);
						route_end.put(route_num, mrt_name_en_alone);
					}
					JSONObject stopsJobj = new JSONObject();
					stopsJobj.put("routeId", route_num);
					stopsJobj.put("goBack", 0);
					stopsJobj.put("stationNameZh",
							line_mrt_loc + " " + mrt_name_zh);
					stopsJobj.put("stationEn", line_mrt_loc + " "
							+ mrt_name_en_alone);
					stopsJobj.put("seqNo", locVal);
					stopsJobj.put("latitude", 0.0);
					stopsJobj.put("longitude", 0.0);
					// The id combines the option value, the direction and the code, for example
					// "v_0_AB1".
					stopsJobj.put("stationId", key + "_" + "0" + "_"
							+ line_mrt_loc);
					stopsJobj.put("stopLocationId", line_mrt_loc);
					sss.put(stopsJobj);
					// These routes get no reverse direction
					if (!route_num.equals("PE") && !route_num.equals("SE")
							&& !route_num.equals("PW") && !route_num.equals("SW")
							&& !route_num.equals("BP")) {
						stopsJobj = new JSONObject();
						stopsJobj.put("routeId", route_num);
						stopsJobj.put("goBack", 1);
						stopsJobj.put("stationNameZh",
								line_mrt_loc + " " + mrt_name_zh);
						stopsJobj.put("stationEn", line_mrt_loc + " "
								+ mrt_name_en_alone);
						// Reverse entries count down from 200, so stop 1 gets 199 and stop 30 gets
						// 170, which reverses the order when sorted ascending.
						stopsJobj.put("seqNo", 200 - locVal);
						stopsJobj.put("latitude", 0.0);
						stopsJobj.put("longitude", 0.0);
						stopsJobj.put("stationId", key + "_" + 1 + "_"
								+ line_mrt_loc);
						stopsJobj.put("stopLocationId", line_mrt_loc);
						sss.put(stopsJobj);
					}

					// for stop location file
					JSONObject stopLocationsJobj = new JSONObject();
					// One location entry per code and station option, with zero coordinates.
					stopLocationsJobj.put("id", line_mrt_loc);
					stopLocationsJobj.put("english", line_mrt_loc + " "
							+ mrt_name_en_alone);
					stopLocationsJobj.put("name", line_mrt_loc + " "
							+ mrt_name_zh);
					stopLocationsJobj.put("lon", 0.0);
					stopLocationsJobj.put("lat", 0.0);
					slll.put(stopLocationsJobj);
				}
			}
			// A fixed "dummy" location is appended after all real ones.
			JSONObject dummyStation = new JSONObject();
			dummyStation.put("id", "dummy");
			dummyStation.put("english", "dummy");
			dummyStation.put("name", "dummy");
			dummyStation.put("lon", 0);
			dummyStation.put("lat", 0);
			slll.put(dummyStation);

			if (debug)
				System.out.println(sss);

			// Prepare route json array
			HashMap rotues = loadRouteDirections(localFilePath + ".route",
					mrt_list.keySet());

			keys = new ArrayList();
			keys.addAll(rotues.keySet());
			Collections.sort(keys, new RouteIdComparator(this));
			for (Object okey : keys) {
				String key = (String) okey;
				String en_start = "";
				String en_end = "";
				ArrayList sameRouteStationList = new ArrayList();
				Iterator it = ((HashSet) rotues.get(key)).iterator();
				while (it.hasNext()) {
					String stationName = (String) it.next();
					// The text before "##" is the English station name, and it is matched against
					// the start and end names found above.
					String stationCode = stationName
					.split("##")[0];

					int matchRst = matchDirection(route_start, route_end, key,
							stationCode);

					if (matchRst == 1) {
						en_end = stationName;
						continue;
					}
					// Normal direction
					if (matchRst == 0) {
						en_start = stationName;
						continue;
					}
					sameRouteStationList.add(stationName);
				}

				// Unmatched stations fill the destination first, then the departure
				int nextIndex = 0;
				if (en_end.isEmpty()) {
					// Unmatched entries come in HashSet iteration order. An empty list throws
					// here, and the outer catch then skips every result below.
					en_end = (String) sameRouteStationList.get(0);
					nextIndex = 1;
				}
				if (en_start.isEmpty())
					en_start = (String) sameRouteStationList.get(nextIndex);
				// Lines not in routeCodes get no "@@colour" suffix.
				int i = routeCodes.indexOf(key);
				String colorCodeAdd = null;
				if (i >= 0)
					colorCodeAdd = routeColors[i];

				JSONObject routeJobj = new JSONObject();
				routeJobj.put("routeId", key);
				String name_zh = (String) lineChineseNames.get(key);
				if (name_zh == null)
					name_zh = key;
				// A line name becomes, for example, "Chinese(AB)@@#dc241f", or the code itself,
				// "AB(AB)", when the dataset has no name.
				name_zh += "(" + key + ")";
				String name_en = (String) lineEnglishNames.get(key);
				if (name_en == null)
					name_en = key;
				name_en += "(" + key + ")";
				if (colorCodeAdd != null) {
					name_zh += "@@" + colorCodeAdd;
				}
				routeJobj.put("name", name_zh);
				String[] departureName = en_start.split("##");
				// A known Chinese name is stored as "chinese##code"; otherwise the English
				// "name##code" is kept, so the code stays after "##" either way.
				String depStationNameZh = (String) stationChineseNames.get(departureName[0].toLowerCase());
				if(depStationNameZh==null){
					depStationNameZh = en_start;
				} else {
					depStationNameZh += "##" + departureName[1];
				}
				routeJobj.put("departure", depStationNameZh);
				String[] destinationName = en_end.split("##");
				String destStationNameZh = (String) stationChineseNames.get(destinationName[0].toLowerCase());
				if(destStationNameZh==null){
					destStationNameZh = en_end;
				} else {
					destStationNameZh += "##" + destinationName[1];
				}
				routeJobj.put("destination", destStationNameZh);
				if (colorCodeAdd != null) {
					routeJobj.put("english", name_en + "@@" + colorCodeAdd);
				} else {
					routeJobj.put("english", name_en);
				}
				routeJobj.put("departureen", en_start);
				routeJobj.put("destinationen", en_end);
				rrr.put(routeJobj);
			}

			// Results are attached only after every route succeeds; any exception leaves all three
			// objects without "result".
			stops.put("result", sss);
			stopLocation.put("result", slll);
			routes.put("result", rrr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for HTTP 200, after copying the body to filename in 8 KB chunks. Other
	 * codes leave any existing file untouched, and I/O errors are printed and return false.
	 */
	public boolean download(String url, String filename, String method) {
		lastUrl = url;
		boolean returnRst = false;
		try {
			if (debug)
				System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			// The cast assumes an https URL.
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			try {
			con.setRequestMethod(method);
			// add request header
			con.setRequestProperty("User-Agent", userAgent);
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				// Write response into file
				InputStream is = con.getInputStream();
				try {
					FileOutputStream fos = new FileOutputStream(filename);
					try {
						byte[] buffer = new byte[8192];
						int k = 0;
						while ((k = is.read(buffer)) > 0) {
							fos.write(buffer, 0, k);
						}
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
				returnRst = true;
				if (debug)
					System.out.println("File downloaded to " + filename);
			} else {
				if (debug)
					System.out.println("No file to download. Server replied HTTP code: "
							+ responseCode);
			}
			} finally {
				con.disconnect();
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return returnRst;
	}

	public void prepareAll(String folder, JSONObject stops,
			JSONObject stopLocations, JSONObject routes) {
		// The downloads are written into folder, so it must exist first.
		new File(folder).mkdirs();
		// The name maps must be filled before buildTrainJson reads them.
		loadStations(folder);
		String stopLocationFileName = folder + "/StopTPEMRT.json";
		downloadAsync(
				"https://www.mytransport.sg/content/mytransport/home/commuting/trainservices.html#Train_Timetable",
				stopLocationFileName, "GET");
		buildTrainJson(stopLocationFileName, stops, stopLocations, routes);
	}

	/**
	 * Starts a DownloadThread and joins it, so the call blocks until it ends. It always returns
	 * false, and an interrupt only prints the trace.
	 */
	public boolean downloadAsync(String url, String filename, String method) {
		DownloadThread dt = new DownloadThread(this, url, filename, method);
		dt.start();
		try {
			dt.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
}
