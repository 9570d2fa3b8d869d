/*
 * Rebuilds the schedule and frequency tables of a MySQL database from public transport API JSON,
 * city web pages and endpoints, and route databases loaded through ReadBusInfoDB. Most sync
 * methods count rows with countSchedules, load stored rows as keys
 * "routeid,weekday,direction,arrivaltime", build a fresh key set from downloads, and let
 * syncSchedules delete vanished keys and insert new ones. Headway rows go separately through
 * insertFrequencyRows, which clears a city prefix before inserting. Static fields hold connection
 * settings, the log, cookies, specialRouteKeys and headwaysInserted, so overlapping runs would
 * share them. connectDb turns auto-commit off, so changes wait for a commit such as the one in
 * runInteractiveUpdate.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.MotcAuth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusScheduleUpdater {

	public static final String byteOrderMark = "\uFEFF";

	/**
	 * Static switch read by fetchV2 and downloadHttps to print each URL and any non-200 response
	 * code; fetchCitySchedules turns it on through an instance reference, and nothing here turns
	 * it back off.
	 */
	public static boolean verbose = false;
	/**
	 * Set-Cookie header values of the latest HTTP 200 answer seen by fetchV2; set to null at the
	 * start of every fetchV2 call, so after a download with no 200 answer it is null rather than
	 * left over from an earlier call.
	 */
	public static List cookies;

	/**
	 * Weekday strings shared between parseDailyTimetables, which adds the weekday text of every
	 * "tan" or "kin" timetable it keeps, and syncKinmen and syncTainan, which clear it and then
	 * reuse it as the set of weekday fields that collectNewEntries excludes.
	 */
	public static HashSet specialRouteKeys = new HashSet();
	// -Dbusquery.db.host=… (and .port, .user, .password, .name) point the jobs at another MySQL/MariaDB
	private static String dbUser = System.getProperty("busquery.db.user", "DB_USER");
	private static String dbPassword = System.getProperty("busquery.db.password", "DB_PASSWORD");
	private static String dbPort = System.getProperty("busquery.db.port", "3306");
	private static String dbHost = System.getProperty("busquery.db.host", "127.0.0.1");
	private static String dbName = System.getProperty("busquery.db.name", "transit_bus");
	/**
	 * Table name pasted into every schedule query. A weekday value of '*' marks rows that the
	 * key-set loaders skip and countSchedules counts separately; other rows hold weekday digits 0
	 * (Sunday) to 6 (Saturday), possibly several in one field such as "12345".
	 */
	public static String scheduleTable = "schedule";
	/**
	 * Frequency table name. Rows are inserted positionally with seven values in the order routeid,
	 * direction, weekday, start, end, min headway, max headway, so the table's column order has to
	 * match; loadFrequencyRows also reads columns 6 and 7 by position as the two headways.
	 */
	public static String frequencyTable = "frequency";
	public static int counter = 0;
	/**
	 * Summary text built by countSchedules: phase 0 writes the filter and the before counts, phase
	 * 1 appends " ==> " and the after counts, so each filter ends up as one before/after line.
	 * runInteractiveUpdate and syncAllCityFilters replace it with a fresh builder.
	 */
	public static StringBuilder log = new StringBuilder();
	/**
	 * Set by fetchCitySchedules when any city of its latest call produced headway rows, which
	 * insertFrequencyRows has then written; syncKeelung reads it to decide whether those API rows
	 * must be saved before the web-page pass rewrites the city's frequency rows.
	 */
	private static boolean headwaysInserted = false;

	/**
	 * The index is the weekday digit used in every weekday field: 0 Sunday through 6 Saturday, the
	 * same as Calendar.DAY_OF_WEEK minus one. The names double as the JSON keys looked up in
	 * ServiceDays and ServiceDay objects.
	 */
	public static String[] WEEKDAY_NAMES = { "Sunday", "Monday",
			"Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	public static String dbDataDir = "../HostMonster/dbdata";

	/**
	 * User-Agent header sent by both fetchV2 and downloadHttps.
	 */
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	/**
	 * Computed once when the class initializes, so assigning dbDataDir later does not change this
	 * path.
	 */
	public static String dbDataZipPath = dbDataDir + "/dbdata.zip";
	public boolean isDirty = false;
	public boolean isRunning = false;
	public String lastVersion = "";
	/**
	 * Last VersionID seen per route, keyed by city code plus the route id without its
	 * three-character city prefix; written by parseTimetables and parseDailyTimetables and cleared
	 * at the start of each mergeScheduleSetsWithVersion call. buildScheduleSetWithVersion declares
	 * a local map of the same name that hides this field.
	 */
	public HashMap versionMap = new HashMap();

	/**
	 * Returns the weekday digit of one "yyyy-MM-dd" date by wrapping it in a one-element JSONArray
	 * for weekdayDigitsOfDates; a date that falls on a Monday gives "1", and any failure gives an
	 * empty string.
	 */
	public String weekdayDigitsOf(String yyyymmdd) {
		String weekdays = "";
		try {
			JSONArray dates = new JSONArray();
			dates.put(yyyymmdd);
			weekdays = weekdayDigitsOfDates(dates);
			return weekdays;
		} catch (Exception e) {
			return weekdays;
		}
	}
	/**
	 * Downloads a URL with GET and returns the body decoded as UTF-8, or null when all four
	 * attempts fail. An attempt fails when the status is not 200 or an IOException is thrown, and
	 * the next attempt follows at once with no delay. With gzip set it asks for gzip and unpacks
	 * the body through GZIPInputStream, so a plain body makes that attempt throw and count as
	 * failed. MotcAuth adds its own headers for the URL before the request goes out.
	 */
	private static String fetchV2(String URLHttp, boolean gzip) {

		cookies = null;
		String response = null;
		int nTry = 4;
		while (nTry > 0) {
			try {
				if (verbose)
					System.out.println("[BUS] Downloading ...." + URLHttp);

				URL url = new URL(URLHttp);
				HttpURLConnection httpConn = (HttpURLConnection) url
						.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("User-Agent", userAgent);
				MotcAuth.addPtxAuthHeaders(URLHttp, httpConn);
				if (gzip)
					httpConn.setRequestProperty("Accept-Encoding", "gzip");
				// getResponseCode sends the request, so every header has to be set before this
				// call.
				int responseCode = httpConn.getResponseCode();
				// always check HTTP response code first
				if (responseCode == HttpURLConnection.HTTP_OK) {
					cookies = httpConn.getHeaderFields().get("Set-Cookie");
					InputStream inputStream = httpConn.getInputStream();
					InputStream strm = gzip ? new GZIPInputStream(inputStream)
							: null;

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					byte[] data = new byte[8192];
					int count;
					if (gzip) {
						while ((count = strm.read(data)) > 0)
							baos.write(data, 0, count);
					} else {
						while ((count = inputStream.read(data)) > 0)
							baos.write(data, 0, count);
					}
					data = baos.toByteArray();

					// Decoding happens once on the whole buffer rather than per 8192-byte read, so
					// a multi-byte UTF-8 character split across two reads is still decoded
					// correctly.
					response = new String(data, "UTF-8");
					baos.close();

					if (gzip)
						strm.close();
					inputStream.close();

				} else {
					if (verbose)
						System.out.println("No file to download. Server replied HTTP code: "
								+ responseCode);
				}
				httpConn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only a null response retries; a 200 with an empty body yields "" and ends the loop,
			// so an empty string can come back as a success.
			if (response != null)
				break;
			nTry--;
			if (verbose)
				System.err.println("Retry downloading http, nTry=" + nTry);
		}
		return response;
	}
	/**
	 * Logs and returns counts for rows matching filter: timed schedule rows, those with ntime
	 * above 1, frequency rows, and schedule rows with weekday '*'. filter is pasted into SQL as
	 * is, inside parentheses, and must be a condition valid for both tables, such as "routeid like
	 * 'tch%'". Example return: "Total: 120, nTime>1: 0, frequecy: 8, frequecy(weekday='*'): 3". An
	 * SQL error is printed and the text built so far is returned.
	 */
	public static String countSchedules(Connection conn, String filter,
			int phase) {
		HashSet set = new HashSet();
		String res="";
		ResultSet resSet;
		int nRecords = 0;
		try {

			Statement queryStmt;
			String query;
			if (phase == 0) {
				log.append(filter + "\n");
			}
			queryStmt = conn.createStatement();
			query = "select count(*) from " + scheduleTable + " where ("
					+ filter + ") and weekday!='*'";
			resSet = queryStmt.executeQuery(query);
			while (resSet.next()) {
				nRecords = resSet.getInt(1);
			}
			res = "Total: " + nRecords;
			resSet.close();
			query = "select count(*) from " + scheduleTable + " where ("
					+ filter + ") and weekday!='*' and ntime>1";
			resSet = queryStmt.executeQuery(query);
			while (resSet.next()) {
				nRecords = resSet.getInt(1);
			}
			res += ", nTime>1: " + nRecords;
			resSet.close();

			query = "select count(*) from " + frequencyTable + " where ("
					+ filter + ")";
			resSet = queryStmt.executeQuery(query);
			while (resSet.next()) {
				nRecords = resSet.getInt(1);
			}
			res += ", frequecy: " + nRecords;
			resSet.close();

			query = "select count(*) from " + scheduleTable + " where ("
					+ filter + ") and weekday='*'";
			resSet = queryStmt.executeQuery(query);
			while (resSet.next()) {
				nRecords = resSet.getInt(1);
			}
			res += ", frequecy(weekday='*'): " + nRecords;
			resSet.close();
			queryStmt.close();
			if (phase == 1) {
				log.append(" ==> ");
			}
			log.append(res);
			if (phase == 1) {
				log.append("\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Turns headway JSON objects into frequency keys
	 * "routeId,weekdays,direction,start,end,lowerLimit,upperLimit", the seven-field layout
	 * insertFrequencyRows splits. Weekdays are "12345" for scheduletimetypeid "tz04" and "06"
	 * otherwise. A headway with exactly one peak uses that direction's whole schedule window
	 * instead of the peak times: goback "1", start_sch_go "05:30", end_sch_go "22:00" and limits
	 * 10 and 15 give "r,12345,0,05:30,22:00,10,15". A malformed headway object is printed and
	 * skipped.
	 */
	public static void parseHeadwayPeaks(String routeId, JSONArray headways,
			HashSet res) {
		for (int i = 0; i < headways.length(); i++) {
			try {
				JSONObject headway = headways.getJSONObject(i);
				String weekdays = headway.getString("scheduletimetypeid").equals(
						"tz04") ? "12345" : "06";
				// 06 == sat,sun
                String startSch_go  = headway.getString("start_sch_go");
                String endSch_go    = headway.getString("end_sch_go");
                String startSch_bk  = headway.getString("start_sch_bk");
                String endSch_bk    = headway.getString("end_sch_bk");

                JSONArray peaks  = headway.getJSONArray("peaks");

				for (int j = 0; j < peaks.length(); j++) {
					JSONObject peak = peaks.getJSONObject(j);
					String upperLimit = peak.getString("upperLimit");
					String lowerlimit = peak.getString("lowerLimit");
					String start = peak.getString("startTime");
					String end = peak.getString("endTime");
					String direction = peak.getString("goback");
					// goback is 1-based in the feed; subtracting one gives the 0/1 direction used
					// in the tables.
					int gobackIndex = Integer.parseInt(direction) - 1;
                    if (peaks.length() == 1 && gobackIndex == 0) {
                        start = startSch_go;
                        end = endSch_go;
                    }
                    if (peaks.length() == 1 && gobackIndex == 1) {
                        start = startSch_bk;
                        end = endSch_bk;
                    }
					StringBuilder sb = new StringBuilder();
					sb.append(routeId).append(",").append(weekdays)
							.append(",").append(gobackIndex).append(",");
					sb.append(start).append(",").append(end).append(",");
					sb.append(lowerlimit).append(",").append(upperLimit);
					res.add(sb.toString());

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Whole minutes from d2 to d1, negative when d1 is earlier; the division truncates toward
	 * zero, so 90.5 minutes gives 90 and -90.5 gives -90.
	 */
	public static int minutesBetween(Date d1, Date d2) {
		long diffInMillis = d1.getTime() - d2.getTime();
		// Convert the difference to minutes
		long diffInMinutes = diffInMillis / (60 * 1000);
		return (int) diffInMinutes;
	}
	/**
	 * Adds minutes to an "HH:MM" time without wrapping at midnight: "01:30" plus 1440 gives 1530
	 * minutes, returned as "25:30". insertFrequencyRows uses this to store windows that run past
	 * midnight.
	 */
	public static String addMinutes(String hhmm, int minutes) {
		int totalMinutes = toMinutes(hhmm) + minutes;
		int hour = totalMinutes / 60;
		return String.format("%02d:%02d", hour, totalMinutes - hour * 60);
	}
	/**
	 * Finds the first StopInfo with the given direction and sequence number and returns its stopId
	 * minus the first three characters, cut at the first underscore, so "abc123_9" becomes "123".
	 * Returns null when nothing matches.
	 */
	public static String findStopId(ArrayList stopInfoArr, int sequenceNo,
			String gobackStr) {
		Iterator it = stopInfoArr.iterator();
		for (; it.hasNext();) {
			StopInfo stopInfo = (StopInfo) it.next();
			if (stopInfo.goBack.equals(gobackStr)
					&& stopInfo.sequenceNo == sequenceNo) {
				String[] parts = stopInfo.stopId.substring(3).split("_");
				return parts[0];
			}
		}
		return null;
	}
	// Appends the stop id to every "sequence*time" entry when the entry count
	// matches the number of stops of the direction
	public static String attachStopIds(String routeId, String direction,
			String stopTimes) {
		// stopCount counts the stops of the requested direction, but minSequence is taken from
		// direction "1" stops only; it is the offset that maps entry 1 of a direction "1" chain
		// onto the lowest stored sequence.
		ArrayList stopInfoArr = ReadStopInfo.getStopInfoByRouteId(routeId);
		int minSequence = 10000;
		int stopCount = 0;

		for (Iterator it = stopInfoArr.iterator(); it.hasNext();) {
			StopInfo stopInfo = (StopInfo) it.next();
			if (stopInfo.goBack.equals(direction))
				stopCount++;
			if (stopInfo.goBack.equals("1")) {
				if (stopInfo.sequenceNo < minSequence) {
					minSequence = stopInfo.sequenceNo;
				}
			}
		}
		String[] entries = stopTimes.split("@");
		StringBuilder sb = new StringBuilder();
		// A chain whose entry count differs from the stop count is returned unchanged; an empty
		// input string splits into one empty entry.
		if (stopCount != entries.length)
			return stopTimes;
		for (int i = 0; i < entries.length; i++) {
			String[] parts = entries[i].split("\\*");
			int sequenceNo = Integer.parseInt(parts[0]);
			String time = parts[1];
			// For direction "1" entry n is looked up as minSequence - 1 + n, so with a lowest
			// stored sequence of 20 entry 3 matches sequence 22; other directions use n directly.
			// An entry whose stop is not found keeps the plain "sequence*time" form.
			String stopId = findStopId(stopInfoArr,
					direction.equals("1") ? minSequence - 1 + sequenceNo
							: sequenceNo, direction);
			if (!sb.toString().isEmpty())
				sb.append("@");
			if (stopId != null)
				sb.append(sequenceNo + "*" + time + "*" + stopId);
			else
				sb.append(sequenceNo + "*" + time);
		}
		return sb.toString();
	}
	/**
	 * Returns the first chain in stopTimeMap whose first entry is "1*" followed by arrivalTime,
	 * such as "1*07:10@2*07:15" for "07:10", or "" when none matches. HashMap order decides which
	 * chain wins when several start at the same time.
	 */
	public static String findStopTimes(HashMap stopTimeMap, String arrivalTime) {
		for (Iterator it = stopTimeMap.keySet().iterator(); it.hasNext();) {
			String stopTimes = (String) stopTimeMap.get((Integer) it.next());
			if (stopTimes.startsWith("1*" + arrivalTime))
				return stopTimes;
		}
		return "";
	}
	/**
	 * Opens a MySQL connection from the db settings after loading the driver class by name, and
	 * turns auto-commit off, so every change made through it stays pending until a caller commits.
	 * Returns null if loading or connecting fails, after printing the error.
	 */
	public static Connection connectDb() {
		Connection conn = null;
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":"
					+ dbPort + "/" + dbName
					+ "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8",
					dbUser, dbPassword);
			conn.setAutoCommit(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Returns a new Date shifted by millis; the caller computes the offset, so a negative value
	 * moves back in time.
	 */
	public static Date addMillis(Date date, long millis) {
		long futureTime = date.getTime() + millis;
		Date futureDate = new Date(futureTime);
		return futureDate;
	}

	/**
	 * Rebuilds a key set for one weekday: for each route in the loaded route database it fetches a
	 * JSON timetable, and each entry with a Time and Dest becomes
	 * "routeId,todayIndex,direction,time". Old keys whose weekday field is any other value are
	 * carried over, so stored keys for today are replaced by the fetched ones and the rest of the
	 * week is left alone. A failed download or unparsable body for a route skips just that route.
	 */
	public static HashSet fetchTaoyuanSchedule(Connection conn,
			HashSet oldSet, int todayIndex) {

		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/busksdb", "Zh_tw");

		HashSet routeIdSet = ReadBusInfoDB.allRouteIdList;
		HashSet res = new HashSet();
		try {
			for (Iterator it = routeIdSet.iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

				// Route ids carry a three-character city prefix, which is cut off before the id
				// goes into the query string.
				String url = fHttps("ibusxx*tbkcaa+govxx*twyy*buszz*newAPIzz*TimeTable.ashx?id="
						+ routeId.substring(3) + "&lang=CHT");
				String html = downloadHttps(url);
				if (html == null || html.isEmpty()) {
					System.out.println("No HTML ID: " + routeId);
					continue;
				}
				JSONArray times = null;
				try {
					times = new JSONArray(html);
				} catch (Exception e) {
				}
				// A body that is not a JSON array leaves times null and the route is skipped.
				if (times == null) {
					System.out.println("No Route Id Page: " + url);
					continue;
				}
				for (int i = 0; i < times.length(); i++) {
					JSONObject timeObj = times.getJSONObject(i);
					String time = null, dest = null;
					try {
						time = timeObj.getString("Time");
						dest = timeObj.getString("Dest");

					} catch (Exception e) {
					}
					if (time == null || dest == null || time.isEmpty()
							|| dest.isEmpty())
						continue;
					String direction = null;
					// Direction comes from which terminal name the destination text contains: the
					// departure name gives "1", the destination name "0", and when both match the
					// later check wins with "0". Entries matching neither are dropped.
					if (dest.contains(routeInfo.departure))
						direction = "1";
					if (dest.contains(routeInfo.destination))
						direction = "0";

					if (direction != null) {
						res.add(routeId + "," + todayIndex + "," + direction
								+ "," + time);
					}
				}
			}

			for (Iterator it = oldSet.iterator(); it.hasNext();) {
				String key = (String) it.next();
				String[] parts = key.split(",");
				// Example with todayIndex 3: an old "x,3,0,07:00" is dropped, while "x,5,0,07:00"
				// and "x,12345,0,07:00" are kept, since the whole weekday field is compared.
				if (!parts[1].equals("" + todayIndex)) {
					res.add(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Count for new Taoyuan Schedule: "
				+ res.size());
		return res;
	}
	public static HashSet fetchSchedules(Connection conn, String[] cityCodes) {
		return fetchCitySchedules(conn, cityCodes, null);
	}
	/**
	 * Builds the new key set for each city code in turn: fetchRouteIds lists the routes,
	 * mergeScheduleSetsWithVersion returns the timed keys and fills headwaySet, and
	 * insertFrequencyRows then replaces that city's frequency rows. A null from either step
	 * returns null at once, which callers report as a download failure; frequency rows already
	 * written for earlier cities stay written on the connection. version is passed through
	 * unchanged.
	 */
	public static HashSet fetchCitySchedules(Connection conn,
			String[] cityCodes, String version) {


		BusScheduleUpdater instance = new BusScheduleUpdater();
		instance.verbose = true;
		HashSet newSet = new HashSet();
		// Reset per call so syncKeelung sees only whether this call wrote headways.
		headwaysInserted = false;
		for (int i = 0; i < cityCodes.length; i++) {
			System.out.println("Processing city " + cityCodes[i]);
			HashSet routeIdSet = instance.fetchRouteIds(cityCodes[i]);
			if (routeIdSet == null)
				return null;
			HashSet headwaySet = new HashSet();
			HashSet tmp = instance.mergeScheduleSetsWithVersion(routeIdSet,
					headwaySet, version);
			if (tmp == null)
				return null;
			newSet.addAll(tmp);
			// Called even when headwaySet is empty; insertFrequencyRows then deletes nothing, so
			// the city's stored frequency rows remain.
			insertFrequencyRows(conn, headwaySet);
			if (!headwaySet.isEmpty())
				headwaysInserted = true;
		}
		System.out.println("Total Time Count for new Intercity: "
				+ newSet.size());
		return newSet;
	}
	/**
	 * Refreshes rows whose route id starts with "tch": loadTaichungNewSchedule fetches today's
	 * timetables and keeps stored keys of the other weekdays, then syncSchedules applies the
	 * difference. Counts before and after go to the log and the console.
	 */
	public static void syncTaichungRoutes(Connection conn) {
		String routeFilter = "routeid like 'tch%'";
		String msg = countSchedules(conn, routeFilter, 0);
		HashSet oldSet = loadOldSchedule(conn, routeFilter);
		HashSet newSet = loadTaichungNewSchedule(conn, oldSet);
		syncSchedules(conn, oldSet, newSet);
		String msg2 = countSchedules(conn, routeFilter, 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}
	public static void deleteScheduleRow(Connection conn, String value) {
		String[] parts = value.split(",");
		String routeId = parts[0];
		String weekday = parts[1];
		String direction = parts[2];
		String arrivalTime = parts[3];
		String version2 = "";
		String version = "";
		// For city codes "tan" and "kin" the text after "@@" is the first stop's "sequence_name"
		// added by parseDailyTimetables, which is also what insertScheduleRow stores as the
		// version.
		String[] realTime = arrivalTime.split("@@");
		if (realTime.length > 1) {
			version2 = " and version=?";
			version = realTime[1];
			arrivalTime = realTime[0];
		}
		PreparedStatement scheduleStmt;
		try {
			String query = "delete from " + scheduleTable + " where "
					+ "routeid=? and weekday=? and direction=? and arrivaltime=?"
					+ version2;
			scheduleStmt = conn.prepareStatement(query);
			scheduleStmt.setString(1, routeId);
			scheduleStmt.setString(2, weekday);
			scheduleStmt.setString(3, direction);
			scheduleStmt.setString(4, arrivalTime);
			if (!version2.isEmpty())
				scheduleStmt.setString(5, version);

			scheduleStmt.executeUpdate();
			System.out.println(query + " [" + value + "]");
			scheduleStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adds one weekday digit to a row's weekday field if it is not already there: "135" plus 2
	 * gives the digits 1, 3, 5 and 2 ordered by RouteIdComparator2 and written back to the row
	 * matched by route, direction, the original weekday text and arrival time. The presence test
	 * is a substring check on the digit. An error is printed and leaves the row unchanged.
	 */
	public static void appendWeekdayIfMissing(Connection conn, String routeId,
			String direction, String originalWeekday, int weekday,
			String arrivalTime) {
		PreparedStatement scheduleStmt;
		try {
			if (originalWeekday.contains(weekday + ""))
				return;
			// split("") gives the individual characters, so each list element is one weekday
			// digit.
			String[] weekdays = originalWeekday.split("");
			ArrayList weekdayList = new ArrayList(Arrays.asList(weekdays));
			weekdayList.add(weekday + "");
			Collections.sort(weekdayList, new RouteIdComparator2());
			StringBuilder sb = new StringBuilder();
			for (Iterator it = weekdayList.iterator(); it.hasNext();) {
				String w = (String) it.next();
				sb.append(w);
			}
			scheduleStmt = conn.prepareStatement("update " + scheduleTable + " set weekday=?"
					+ " where routeid=? and direction=? and weekday=? and arrivaltime=?");
			scheduleStmt.setString(1, sb.toString());
			scheduleStmt.setString(2, routeId);
			scheduleStmt.setString(3, direction);
			scheduleStmt.setString(4, originalWeekday);
			scheduleStmt.setString(5, arrivalTime);
			scheduleStmt.executeUpdate();
			scheduleStmt.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
	/**
	 * Copies ntime, nstation, full and stoptime from the first row of route "tmp" plus routeId
	 * with the same direction and arrival time onto that route's rows. The update does not filter
	 * on weekday, so every weekday variant of the trip takes the values. When no tmp row exists
	 * nothing changes, and any error is ignored without a message.
	 */
	public static void copyTmpStopTimes(Connection conn, String routeId,
			String direction, String weekday, String arrivalTime) {
		try {
			PreparedStatement scheduleStmt = conn.prepareStatement("select * from "
					+ scheduleTable
					+ " where routeid=? and direction=? and arrivaltime=?");
			scheduleStmt.setString(1, "tmp" + routeId);
			scheduleStmt.setString(2, direction);
			scheduleStmt.setString(3, arrivalTime);
			ResultSet scheduleRes = scheduleStmt.executeQuery();
			if (scheduleRes.next()) {
				int ntime = scheduleRes.getInt("ntime");
				int nstation = scheduleRes.getInt("nstation");
				int full = scheduleRes.getInt("full");
				String stoptime = scheduleRes.getString("stoptime");
				PreparedStatement updateStmt = conn.prepareStatement("update "
						+ scheduleTable
						+ " set ntime=?,nstation=?,full=?,stoptime=?"
						+ " where routeid=? and direction=? and arrivaltime=?");
				updateStmt.setInt(1, ntime);
				updateStmt.setInt(2, nstation);
				updateStmt.setInt(3, full);
				updateStmt.setString(4, stoptime);
				updateStmt.setString(5, routeId);
				updateStmt.setString(6, direction);
				updateStmt.setString(7, arrivalTime);
				updateStmt.executeUpdate();
				updateStmt.close();
			}
			scheduleRes.close();
			scheduleStmt.close();
		} catch (Exception e) {
		}
	}
	/**
	 * For each loaded route whose name starts with routeNamePrefix, matches every stored schedule
	 * row to the stop-time chain that starts at its arrival time, adds stop ids through
	 * attachStopIds, and writes the result to stoptime. Updates are collected first and run after
	 * the select's result set is closed, so no update runs while that result set is still being
	 * read. An error is printed and the loop moves on to the next route.
	 */
	public static void updatePenghuStopTimes(Connection conn,
			String routeNamePrefix, HashMap stopTimeMap) {
		for (Iterator it = ReadBusInfoDB.allRouteIdList.iterator(); it.hasNext();) {
			String routeId = (String) it.next();
			if (!ReadBusInfoDB.getRouteInfo(routeId).name.startsWith(routeNamePrefix))
				continue;
			try {
				PreparedStatement scheduleStmt = conn
						.prepareStatement("select routeid,arrivaltime,direction from "
								+ scheduleTable + " where routeid=?");
				scheduleStmt.setString(1, routeId);
				ResultSet scheduleRes = scheduleStmt.executeQuery();
				ArrayList queries = new ArrayList();
				while (scheduleRes.next()) {
					String rowRouteId = scheduleRes.getString("routeid");
					String arrivalTime = scheduleRes.getString("arrivaltime");
					String stopTimes = findStopTimes(stopTimeMap, arrivalTime);
					String stopTimesWithIds = attachStopIds(rowRouteId, ""
							+ scheduleRes.getInt("direction"), stopTimes);
					// An empty chain means no column started at this arrival time; the row's
					// stoptime is then left as it was.
					if (stopTimesWithIds != null && !stopTimesWithIds.isEmpty()) {
						queries.add(new String[] { stopTimesWithIds, rowRouteId,
								arrivalTime, "" + scheduleRes.getInt("direction") });
					}
				}
				scheduleRes.close();
				scheduleStmt.close();
				PreparedStatement updateStmt = conn.prepareStatement("update "
						+ scheduleTable
						+ " set stoptime=? where routeid=? and arrivaltime=? and direction=?");
				for (Iterator it2 = queries.iterator(); it2.hasNext();) {
					String[] values = (String[]) it2.next();
					updateStmt.setString(1, values[0]);
					updateStmt.setString(2, values[1]);
					updateStmt.setString(3, values[2]);
					updateStmt.setString(4, values[3]);
					updateStmt.executeUpdate();
					System.out.println("update " + scheduleTable + " set stoptime='"
							+ values[0] + "' where routeid='" + values[1]
							+ "' and arrivaltime='" + values[2] + "'");
				}
				updateStmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Replaces frequency rows with the keys in headwaySet, each
	 * "routeid,weekday,direction,start,end,min,max". Before the first insert it deletes every row
	 * whose route id starts with the first key's three-character prefix, so one call should hold
	 * one city's keys: other prefixes in the set are inserted without being cleared. A headway of
	 * "@" is stored as an empty string. Times compare as text, so they must be zero-padded; an end
	 * before its start is pushed a day on, so "22:00" to "01:30" is stored ending "25:30".
	 */
	public static void insertFrequencyRows(Connection conn, HashSet headwaySet) {
		try {
			PreparedStatement deleteStmt = conn.prepareStatement("delete from "
					+ frequencyTable + " where routeid like ?");
			PreparedStatement insertStmt = conn.prepareStatement("insert into "
					+ frequencyTable + " values(?,?,?,?,?,?,?)");
			int count = 0;
			for (Iterator it = headwaySet.iterator(); it.hasNext();) {
				String[] parts = ((String) it.next()).split(",");
				String routeId = parts[0];
				String weekday = parts[1];
				String direction = parts[2];
				String start = parts[3];
				String end = parts[4];
				String minHeadway = parts[5];
				String maxHeadway = parts[6];
				if (minHeadway.equals("@"))
					minHeadway = "";
				if (maxHeadway.equals("@"))
					maxHeadway = "";
				// An end before the start runs past midnight
				if (!start.isEmpty() && !end.isEmpty() && start.compareTo(end) > 0)
					end = addMinutes(end, 1440);
				// The prefix is cleared on the first key, so an empty set deletes and inserts
				// nothing and the stored rows stay.
				if (count == 0) {
					String cityCode = routeId.substring(0, 3);
					deleteStmt.setString(1, cityCode + "%");
					deleteStmt.executeUpdate();
				}
				insertStmt.setString(1, routeId);
				insertStmt.setString(2, direction);
				insertStmt.setString(3, weekday);
				insertStmt.setString(4, start);
				insertStmt.setString(5, end);
				insertStmt.setString(6, minHeadway);
				insertStmt.setString(7, maxHeadway);
				insertStmt.executeUpdate();
				count++;
			}
			deleteStmt.close();
			insertStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void syncSchedules(Connection conn, HashSet oldSet,
			HashSet newSet) {
		System.out.println("Deleting no longer exist schedule...");
		int insertCount = 0;
		int deleteCount = 0;
		for (Iterator it = oldSet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!newSet.contains(key)) {
				deleteScheduleRow(conn, key);
				deleteCount++;
			}
		}
		System.out.println("Totally delete " + deleteCount + " records");
		System.out.println("Inserting new schedule...");
		for (Iterator it = newSet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!oldSet.contains(key)) {
				insertScheduleRow(conn, key);
				insertCount++;
			}
		}
		System.out.println("Totally insert " + insertCount + " records");
	}
	/**
	 * Adds to target each source key whose weekday field is not in excludedWeekdays. The whole
	 * field is compared, so excluding "3" drops "x,3,0,07:00" but keeps "x,345,0,07:00".
	 * syncKinmen and syncTainan use it to carry stored keys for every weekday except today's into
	 * the fresh set.
	 */
	public static void collectNewEntries(HashSet target, HashSet source,
			HashSet excludedWeekdays) {
		for (Iterator it = source.iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!excludedWeekdays.contains(key.split(",")[1]))
				target.add(key);
		}
	}
	/**
	 * Runs syncKsnRoutes and syncPenghu on one connection, prints the log summary, and asks on
	 * standard input whether to keep the result. Only an answer starting with "y" commits, since
	 * connectDb turned auto-commit off; a second "y" exports the frequency and schedule tables
	 * through DbUploader. Any other first answer closes the connection without a commit.
	 */
	public static void runInteractiveUpdate(String[] args) {
		Connection conn = connectDb();
		log = new StringBuilder();
		syncKsnRoutes(conn);
		syncPenghu(conn);
		System.out.println("Summary");
		System.out.println(log.toString());
		try {
			Scanner scanner = new Scanner(System.in);
			System.out.println("Is the schedule okay?(y/n)");
			if (scanner.nextLine().startsWith("y")) {
				if (!conn.getAutoCommit())
					conn.commit();
				System.out.println("Schedule is saved");
				Scanner uploadScanner = new Scanner(System.in);
				System.out.println("Upload bus schedule to server?(y/n)");
				if (uploadScanner.nextLine().startsWith("y")) {
					DbUploader.exportAndUpload("../HostMonster/dbdata", "new",
							new String[] { "frequency", "schedule" },
							"dbdata.zip", "/public_html/dbdata");
				}
			} else {
				System.out.println("ByPass Schedule");
			}
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// Returns false when the frequency window lies inside the scheduled
	// arrival range of one of its weekdays
	public static boolean hasConflictingSchedule(Connection conn,
			String routeId, String weekdays, String direction,
			String startTime, String endTime) {
		PreparedStatement firstStmt;
		PreparedStatement lastStmt;
		try {
			// A window of 05:00 to 23:30 on weekdays "23" is reported as covered without querying
			// the schedule.
			if (weekdays.equals("23") && startTime.equals("05:00")
					&& endTime.equals("23:30"))
				return false;
			firstStmt = conn.prepareStatement("select arrivaltime from "
					+ scheduleTable
					+ " where routeid=? and direction=? and weekday like ?"
					+ " order by arrivaltime asc");
			lastStmt = conn.prepareStatement("select arrivaltime from "
					+ scheduleTable
					+ " where routeid=? and direction=? and weekday like ?"
					+ " order by arrivaltime desc");
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		boolean result = true;
		try {
			// For each weekday digit the two queries find the earliest and latest arrival on rows
			// whose weekday text contains that digit; a window starting at or after the earliest
			// and ending at or before the latest is covered. Arrivals from 06:00 to 22:00 on
			// weekday 1 cover 07:00-21:00 but not 05:30-21:00. A weekday with no rows does not
			// cover anything, and an SQL error returns true so the caller keeps the row.
			for (int i = 0; i < weekdays.length(); i++) {
				char weekday = weekdays.charAt(i);
				firstStmt.setString(1, routeId);
				firstStmt.setString(2, direction);
				firstStmt.setString(3, "%" + weekday + "%");
				ResultSet scheduleRes = firstStmt.executeQuery();
				String firstTime = "";
				if (scheduleRes.next())
					firstTime = scheduleRes.getString(1);
				scheduleRes.close();
				lastStmt.setString(1, routeId);
				lastStmt.setString(2, direction);
				lastStmt.setString(3, "%" + weekday + "%");
				scheduleRes = lastStmt.executeQuery();
				String lastTime = "";
				if (scheduleRes.next())
					lastTime = scheduleRes.getString(1);
				scheduleRes.close();
				if (!firstTime.isEmpty() && !lastTime.isEmpty()
						&& startTime.compareTo(firstTime) >= 0
						&& endTime.compareTo(lastTime) <= 0) {
					System.out.println(routeId + " " + weekdays + " "
							+ direction + " " + startTime + "-" + endTime
							+ " in " + firstTime + "-" + lastTime);
					result = false;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		try {
			firstStmt.close();
			lastStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Refreshes rows whose route id starts with "ksn" for the current weekday:
	 * fetchTaoyuanSchedule fetches today's times and keeps stored keys of the other days, and
	 * syncSchedules applies the difference.
	 */
	public static void syncKsnRoutes(Connection conn) {
		int todayIndex = 0;
		Calendar today = Calendar.getInstance();
		// Check if the week starts on Sunday
		boolean startsOnSunday = today.getFirstDayOfWeek() == Calendar.SUNDAY;
		// Get the day of the week as an integer
		todayIndex = today.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) whatever the locale's first day of
		// week, so subtracting one gives the 0-6 digits of WEEKDAY_NAMES.
		todayIndex = todayIndex - 1;

		String routeFilter = "routeid like 'ksn%'";
		String msg = countSchedules(conn, routeFilter, 0);
		HashSet oldSet = loadOldSchedule(conn, routeFilter);
		HashSet newSet = fetchTaoyuanSchedule(conn, oldSet, todayIndex);
		syncSchedules(conn, oldSet, newSet);
		String msg2 = countSchedules(conn, routeFilter, 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}

	private static void runShellToFile(String cmd, String path) {
		Process process;
		try {
			process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			// Create a FileOutputStream to write the output to a file
			FileOutputStream fos = new FileOutputStream(new File(path));

			// Create a BufferedWriter to write the output to the file
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				bw.write(line + "\r\n");
			}
			reader.close();
			bw.close();
			fos.close();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Refreshes the timetables of fourteen city codes in one pass through the API. The filter
	 * joins one "routeId like 'xxx%'" clause per code with " or ", and countSchedules wraps it in
	 * parentheses before adding its own conditions. When the download fails no schedule rows are
	 * deleted or inserted, and the counts are logged either way.
	 */
	public static void syncAllCities(Connection conn) {

		String cityCodes[] = { "tai", "hua", "yil", "nan", "chc", "cyc", "cyi",
				"yun", "mia", "hsn", "hsc", "pin", "pen", "int" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cityCodes.length; i++) {
			String tmp = "routeId like '" + cityCodes[i] + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
		}
		String filter = sb.toString();
		String msg = countSchedules(conn, filter, 0);
		HashSet oldSet = loadOldSchedule(conn, filter);

		HashSet newSet = fetchSchedules(conn, cityCodes);
		if (newSet == null) {
			System.out
					.println("Download new schedule failed, can not proceed, please check the network connection");
		} else
			syncSchedules(conn, oldSet, newSet);
		String msg2 = countSchedules(conn, filter, 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}
	/**
	 * Inserts a nine-field key as built by loadOldFullSchedule: routeid, weekday, direction,
	 * arrivaltime, version, stoptime, full, nstation, ntime. A field holding the text "null",
	 * which is what StringBuilder writes for a null column, becomes SQL NULL. The split on commas
	 * requires that no field contains a comma.
	 */
	public static void insertFullScheduleRow(Connection conn, String value) {
		String[] parts = value.split(",");
		String routeId = parts[0];
		String weekday = parts[1];
		String direction = parts[2];
		String arrivalTime = parts[3];
		String version = parts[4];
		String stoptime = parts[5];
		String full = parts[6];
		String nstation = parts[7];
		String ntime = parts[8];
		PreparedStatement scheduleStmt;
		try {
			String query = "insert into " + scheduleTable + " (" + ""
					+ "routeid,weekday,direction,version,"
					+ "arrivaltime,stoptime,full,nstation,ntime) "
					+ "values(?,?,?,?,?,?,?,?,?)";
			scheduleStmt = conn.prepareStatement(query);
			scheduleStmt.setString(1, routeId);
			scheduleStmt.setString(2, weekday);
			scheduleStmt.setString(3, direction);
			setStringOrNull(scheduleStmt, 4, version);
			scheduleStmt.setString(5, arrivalTime);
			setStringOrNull(scheduleStmt, 6, stoptime);
			setNumberOrNull(scheduleStmt, 7, full);
			setNumberOrNull(scheduleStmt, 8, nstation);
			setNumberOrNull(scheduleStmt, 9, ntime);
			System.out.println(query + " [" + value + "]");
			scheduleStmt.executeUpdate();
			scheduleStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void setStringOrNull(PreparedStatement stmt, int index,
			String value) throws SQLException {
		if (value == null || value.equals("null"))
			stmt.setNull(index, Types.VARCHAR);
		else
			stmt.setString(index, value);
	}
	/**
	 * Binds a numeric column as a string and leaves the conversion to the database; only null or
	 * the text "null" becomes an INTEGER-typed NULL.
	 */
	private static void setNumberOrNull(PreparedStatement stmt, int index,
			String value) throws SQLException {
		if (value == null || value.equals("null"))
			stmt.setNull(index, Types.INTEGER);
		else
			stmt.setString(index, value);
	}
	/**
	 * For each route, removes '*' rows whose arrival time lies within the route's timed range,
	 * bounds included. maxArrivalTime receives the earliest timed arrival from the ascending query
	 * and minArrivalTime the latest from the descending one. With timed rows from 06:00 to 22:30,
	 * a '*' row at 05:00 stays and one at 12:00 is deleted. Routes without timed rows are skipped,
	 * and times compare as text.
	 */
	public static void deleteWeekdayStar(Connection conn, HashSet routeIdSet) {
		PreparedStatement firstStmt;
		PreparedStatement lastStmt;
		PreparedStatement deleteStmt;
		ResultSet scheduleRes;
		try {
			firstStmt = conn.prepareStatement("select arrivaltime from "
					+ scheduleTable + " where routeid=? and weekday!='*' order by arrivaltime");
			lastStmt = conn.prepareStatement("select arrivaltime from "
					+ scheduleTable
					+ " where routeid=? and weekday!='*' order by arrivaltime desc");
			deleteStmt = conn.prepareStatement("delete from " + scheduleTable
					+ " where routeid=? and weekday='*' and arrivaltime>=?"
					+ " and arrivaltime<=?");
			for (Iterator it = routeIdSet.iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				String maxArrivalTime = "";
				firstStmt.setString(1, routeId);
				scheduleRes = firstStmt.executeQuery();
				if (scheduleRes.next()) {
					maxArrivalTime = scheduleRes.getString("arrivaltime");
				}
				scheduleRes.close();

				String minArrivalTime = "";
				lastStmt.setString(1, routeId);
				scheduleRes = lastStmt.executeQuery();
				if (scheduleRes.next()) {
					minArrivalTime = scheduleRes.getString("arrivaltime");
				}
				scheduleRes.close();
				if (maxArrivalTime.isEmpty() || minArrivalTime.isEmpty())
					continue;
				deleteStmt.setString(1, routeId);
				deleteStmt.setString(2, maxArrivalTime);
				deleteStmt.setString(3, minArrivalTime);

				deleteStmt.executeUpdate();
			}
			firstStmt.close();
			lastStmt.close();
			deleteStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * True when any of the five two-letter codes occurs anywhere in routeName, so "xEWy" matches
	 * and "xEy" does not; the match is case-sensitive.
	 */
	public static boolean containsMrtLine(String routeName) {
		String[] states = { "NE", "EW", "NS", "DT", "CC" };
		ArrayList<String> stateList = new ArrayList<String>(Arrays.asList(states));
		for (Iterator it = stateList.iterator(); it.hasNext();) {
			String state = (String) it.next();
			if (routeName.contains(state))
				return true;
		}
		return false;
	}
	private static String fHttps(String path) {
		String scheme = new StringBuilder("ht").append("tp").toString();
		String prefix = scheme + "s" + "://";
		return (prefix + path)
				.replace("xx*", ".")
				.replace("yy*", "/")
				.replace("aa+", ".")
				.replace("bb-", ".")
				.replace("zz*", "/")
				;
	}
	/**
	 * Splits content into exactly four "$"-separated groups of "@"-separated times, returning an
	 * empty list for any other count. Empty and "null" items are dropped and a group that is
	 * exactly "-" becomes an empty list, so "07:00@08:00$-$null$09:30" gives [[07:00, 08:00], [],
	 * [], [09:30]]. String.split drops trailing empty strings, so "a$b$c$" yields three groups and
	 * an empty result.
	 */
	private static ArrayList parseSplitSegments(String routeId, String content) {
		ArrayList schedules = new ArrayList();
		try {
			String[] segments = content.split("\\$");
			if (segments.length != 4)
				return schedules;
			for (String segment : segments) {
				String[] items = segment.split("@");
				ArrayList schedule = new ArrayList();
				if (!segment.equals("-"))
					for (String item : items) {
						if (item.isEmpty() || item.equals("null"))
							continue;
						schedule.add(item);
					}
				schedules.add(schedule);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schedules;
	}
	private static ArrayList parseSegmentsNoEmpty(String routeId,
			String content) {
		ArrayList schedules = new ArrayList();
		try {
			String[] segments = content.split("\\$");
			if (segments.length != 4)
				return schedules;
			for (String segment : segments) {
				String[] items = segment.split("@");
				ArrayList schedule = new ArrayList();
				for (String item : items) {
					if (item.isEmpty() || item.equals("null"))
						continue;
					schedule.add(item);
				}
				schedules.add(schedule);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schedules;
	}
	/**
	 * Reads Keelung route pages for routes not in ignore and turns them into timed keys and
	 * frequency keys. Routes in ignore get at most a no-holiday-service marker row; for the others
	 * parseRouteHtml supplies fixed weekday and holiday departures, which become keys with
	 * direction 0 and weekday "12345" or "06". A route with fixed departures is added to ignore,
	 * so the caller's set grows. A route without them gets frequency keys from its first and last
	 * bus times and headway pair, and all collected frequency keys then replace the city's
	 * frequency rows.
	 */
	public static HashSet loadKeelungSchedules(Connection conn, HashSet ignore) {

		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/buskeelungdb", "Zh_tw");
		HashSet routeIdSet = ReadBusInfoDB.allRouteIdList;
		String cityCodes[] = { "kee" };

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cityCodes.length; i++) {
			String tmp = "routeId like '" + cityCodes[i] + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
		}
		// Indexed like parseRouteHtml's lists: positions 0 and 2 are weekday entries, 1 and 3
		// holiday entries.
		String weekdayList[] = { "12345", "06", "12345", "06" };
		HashSet resultSet = new HashSet();
		HashSet headWaySet = new HashSet();
		try {
			String filter = sb.toString();
			String msg = countSchedules(conn, filter, 0);
			Statement scheduleStmt = conn.createStatement();
			for (Iterator it = routeIdSet.iterator(); it.hasNext();) {
				String routeId = (String) it.next();
				String url = buildHttpUrl("ebusxx*klcbaaa+govbb-twyy*klebuszz*dmapzz*twyy*map?rid="
						+ routeId.substring(3) + "&sec=0");
				String html = fetchV2(url, false);
				if (html == null || html.isEmpty()) {
					continue;
				}
				boolean bHoliday = false;
				// The page text 假日停駛 (no holiday service) leads to a marker frequency key for "06"
				// with window "00:01" to "00:00", minimum -98 and the marker text as maximum;
				// insertFrequencyRows stores its end as "24:00" because the end compares before
				// the start.
				if (html.contains("假日停駛")) {
					bHoliday = true;
					System.out.println(routeId + " 假日停駛");
				}
				if (ignore.contains(routeId)) {
					if (bHoliday)
						headWaySet.add(routeId
								+ ","
								+ weekdayList[1]
								+ "," + 0 + "," + "00:01,00:00" + "," + -98
								+ "," + "假日停駛");

					continue;
				}
				ArrayList schedules = parseRouteHtml(routeId, html);
				if (schedules == null)
					continue;
				boolean bFound = false;
				// Lists 0 and 1 hold the fixed weekday and holiday departures; a single time in
				// either marks the route as found.
				for (int firstItemIndex = 0; firstItemIndex < 2; firstItemIndex++) {
					ArrayList schedule = (ArrayList) schedules.get(firstItemIndex);
					if (schedule == null || schedule.size() == 0)
						continue;
					for (int i = 0; i < schedule.size(); i++) {
						String arrivalTime = (String) schedule.get(i);
						resultSet.add(routeId + "," + weekdayList[firstItemIndex]
								+ "," + 0 + "," + arrivalTime);
						bFound = true;
					}
				}
				if (bFound) {
					ignore.add(routeId);
					if (bHoliday)
						headWaySet.add(routeId
								+ ","
								+ weekdayList[1]
								+ "," + 0 + "," + "00:01,00:00" + "," + -98
								+ "," + "假日停駛");

				} else {
					// Without fixed departures, lists 2 and 3 hold first and last bus times and
					// lists 4 and 5 the matching headway pair, so a weekday window 05:30-22:00
					// with headway 10~15 gives "routeId,12345,0,05:30,22:00,10,15". A missing pair
					// is written as "@" twice, which insertFrequencyRows stores as empty headways.
					// Windows of "00" to "00" or blank are skipped.
					for (int firstItemIndex = 2; firstItemIndex < 4; firstItemIndex++) {
						ArrayList schedule = (ArrayList) schedules
								.get(firstItemIndex);
						if (schedule == null || schedule.size() == 0)
							continue;

						String startHour = (String) schedule.get(0);
						String endHour = (String) schedule.get(1);
						if (startHour.equals("00") && endHour.equals("00"))
							continue;
						if (startHour.trim().isEmpty()
								&& endHour.trim().isEmpty())
							continue;

						String futFirstTime = "@";
						String futLastTime = "@";
						ArrayList tmpSchedule = (ArrayList) schedules
								.get(firstItemIndex + 2);
						if (tmpSchedule != null && tmpSchedule.size() == 2) {
							futFirstTime = (String) tmpSchedule.get(0);
							futLastTime = (String) tmpSchedule.get(1);
						}

						headWaySet.add(routeId
								+ ","
								+ weekdayList[firstItemIndex]
								+ ","
								+ "0"
								+ ","
								+ startHour
								+ ","
								+ endHour
								+ ","
								+ futFirstTime
								+ ","
								+ futLastTime);
					}
					if (bHoliday)
						headWaySet.add(routeId + "," + weekdayList[1]
								+ "," + 0 + "," + "00:01,00:00" + "," + -98
								+ "," + "假日停駛");
				}
			}

			// Insert headway into db
			insertFrequencyRows(conn, headWaySet);
			return resultSet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultSet;
	}
	/**
	 * Runs cleanupDuplicateDirections for route ids starting with "ntp" or "tpe".
	 */
	public static void cleanupTpeNtpRoutes(Connection conn) {
		String filter = "(routeid like 'ntp%' or routeid like 'tpe%')";
		cleanupDuplicateDirections(conn, filter);
	}
	/**
	 * Removes direction 1 data of a route when it repeats direction 0. For each route matching
	 * filter it concatenates the timed arrival times of each direction in query order and deletes
	 * the direction 1 timed rows when both strings are equal; weekday values are not part of the
	 * compared text. The frequency table gets the same treatment using start and end pairs. A
	 * route with no rows in either direction compares equal, but then there is nothing to delete.
	 * An error stops the pass and is printed.
	 */
	public static void cleanupDuplicateDirections(Connection conn, String filter) {
		try {
			Statement queryStmt;
			String query;
			ResultSet scheduleRes;
			HashSet set = new HashSet();
			queryStmt = conn.createStatement();
			query = "select routeid from " + scheduleTable + " where " + filter
					+ " group by routeid";
			scheduleRes = queryStmt.executeQuery(query);
			while (scheduleRes.next()) {
				String routeId = scheduleRes.getString(1);
				set.add(routeId);
			}
			scheduleRes.close();

			for (Iterator it2 = set.iterator(); it2.hasNext();) {
				String routeId = (String) it2.next();
				query = "select direction,arrivaltime from " + scheduleTable
						+ " where routeid=? and weekday!='*' "
						+ "order by routeid,direction,weekday,arrivaltime";
				PreparedStatement routeStmt = conn.prepareStatement(query);
				routeStmt.setString(1, routeId);

				scheduleRes = routeStmt.executeQuery();

				StringBuilder sb0 = new StringBuilder();
				StringBuilder sb1 = new StringBuilder();

				// Rows arrive ordered by direction, weekday and time, and the times are appended
				// without separators, so a direction with 06:00 and 06:30 becomes "06:0006:30".
				while (scheduleRes.next()) {
					int direction = scheduleRes.getInt(1);
					String arrivalTime = scheduleRes.getString(2);
					if (direction == 0)
						sb0.append(arrivalTime);
					if (direction == 1)
						sb1.append(arrivalTime);
				}
				scheduleRes.close();
				routeStmt.close();
				if (sb1.toString().equals(sb0.toString())) {
					query = "delete from " + scheduleTable + " where " + "routeid=?"
							+ " and direction=" + "1"
							+ " and weekday!='*'";
					PreparedStatement deleteStmt = conn.prepareStatement(query);
					deleteStmt.setString(1, routeId);

					deleteStmt.executeUpdate();
					deleteStmt.close();
					System.out.println(query + " [" + routeId + "]");
				}

			}
			// frequencies
			set = new HashSet();
			query = "select routeid from " + frequencyTable + " where " + filter
					+ " group by routeid";
			scheduleRes = queryStmt.executeQuery(query);
			while (scheduleRes.next()) {
				String routeId = scheduleRes.getString(1);
				set.add(routeId);
			}
			scheduleRes.close();

			for (Iterator it2 = set.iterator(); it2.hasNext();) {
				String routeId = (String) it2.next();
				query = "select direction,start,end from " + frequencyTable
						+ " where routeid=? "
						+ "order by routeid,direction,weekday,start,end";
				PreparedStatement routeStmt = conn.prepareStatement(query);
				routeStmt.setString(1, routeId);

				scheduleRes = routeStmt.executeQuery();

				StringBuilder sb0 = new StringBuilder();
				StringBuilder sb1 = new StringBuilder();

				while (scheduleRes.next()) {
					int direction = scheduleRes.getInt(1);
					String start = scheduleRes.getString(2);
					String end = scheduleRes.getString(3);
					if (direction == 0)
						sb0.append(start + end);
					if (direction == 1)
						sb1.append(start + end);
				}
				scheduleRes.close();
				routeStmt.close();
				if (sb1.toString().equals(sb0.toString())) {
					query = "delete from " + frequencyTable + " where "
							+ "routeid=?" + " and direction="
							+ "1";
					PreparedStatement deleteStmt = conn.prepareStatement(query);
					deleteStmt.setString(1, routeId);

					deleteStmt.executeUpdate();
					deleteStmt.close();
					System.out.println(query + " [" + routeId + "]");
				}

			}

			queryStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads frequency rows as keys in the insertFrequencyRows layout, weekday before direction,
	 * with an empty or null headway written as "@", so the set can be passed back to
	 * insertFrequencyRows. A stored end such as "25:30" is not shifted again, since it already
	 * compares after its start.
	 */
	private static HashSet loadFrequencyRows(Connection conn, String filter) {
		HashSet set = new HashSet();
		try {
			Statement queryStmt = conn.createStatement();
			ResultSet resSet = queryStmt.executeQuery("select * from "
					+ frequencyTable + " where (" + filter + ")");
			while (resSet.next()) {
				String minHeadway = resSet.getString(6);
				String maxHeadway = resSet.getString(7);
				set.add(resSet.getString("routeid") + ","
						+ resSet.getString("weekday") + ","
						+ resSet.getString("direction") + ","
						+ resSet.getString("start") + ","
						+ resSet.getString("end") + ","
						+ (minHeadway == null || minHeadway.isEmpty() ? "@" : minHeadway) + ","
						+ (maxHeadway == null || maxHeadway.isEmpty() ? "@" : maxHeadway));
			}
			resSet.close();
			queryStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return set;
	}
	/**
	 * Builds a TLS SSLContext around TrustAllManager4 and installs its socket factory as the
	 * process-wide default for HttpsURLConnection objects created afterwards. On failure the
	 * previous default stays in place and the error is printed. downloadHttps restores the earlier
	 * default right after opening its connection.
	 */
	private static void installTrustAllSsl() {

		// Create a trust manager that accepts the certificates the JVM trusts.
		final TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager4() };

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Refreshes rows whose route id starts with "tao". The stored keys go to loadTaoyuanSchedules
	 * as its ignore set, so a group that comes back empty keeps its stored keys instead of having
	 * them deleted.
	 */
	public static void syncTaoyuanRoutes(Connection conn) {
		String routeFilter = "routeid like 'tao%'";
		String msg = countSchedules(conn, routeFilter, 0);
		HashSet oldSet = loadOldSchedule(conn, "routeid like 'tao%'");
		HashSet newSet = loadTaoyuanSchedules("citydb/bustaoyuandb",
				oldSet);
		syncSchedules(conn, oldSet, newSet);
		String msg2 = countSchedules(conn, routeFilter, 1);

		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}

	/**
	 * Converts "HH:MM" to minutes since midnight: "07:45" gives 465 and "25:30" gives 1530. A
	 * value without a colon or with non-digits throws.
	 */
	public static int toMinutes(String hhmm) {
		String[] parts = hhmm.split(":");
		int hour = Integer.parseInt(parts[0]);
		int minute = Integer.parseInt(parts[1]);
		int totalMinutes = hour * 60 + minute;
		return totalMinutes;

	}

	/**
	 * Returns capture group 1 of every match of pattern in input. Newline characters are removed
	 * first because "." does not match them, so lazy patterns such as "<tr>(.*?)</tr>" can span
	 * what were separate lines. A bad pattern or null input ends in the catch and returns whatever
	 * was collected by then.
	 */
	public static ArrayList regexFindGroups(String input, String pattern) {
		ArrayList res = new ArrayList();
		try {
			String rawContent = input.replace("\n", "");
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(rawContent);
			while (m.find()) {
				String group = m.group(1);
				res.add(group);
			}
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Loads every timed row matching filter as a nine-field key routeid, weekday, direction,
	 * arrivaltime, version, stoptime, full, nstation, ntime, the order insertFullScheduleRow
	 * splits. Null columns appear as the text "null". An error is printed and the keys read so far
	 * are returned.
	 */
	public static HashSet loadOldFullSchedule(Connection conn, String filter) {

		HashSet set = new HashSet();
		try {
			Statement queryStmt;
			String query;
			ResultSet resSet;
			queryStmt = conn.createStatement();
			query = "select routeid,direction,weekday,arrivaltime,version,stoptime,full,nstation,ntime from "
					+ scheduleTable
					+ " where ("
					+ filter
					+ ") and weekday!='*'";
			resSet = queryStmt.executeQuery(query);
			while (resSet.next()) {
				String routeId = resSet.getString("routeid");
				int direction = resSet.getInt("direction");
				String weekday = resSet.getString("weekday");
				String arrivalTime = resSet.getString("arrivaltime");
				String version = resSet.getString("version");
				String stoptime = resSet.getString("stoptime");
				String full = resSet.getString("full");
				String nstation = resSet.getString("nstation");
				String ntime = resSet.getString("ntime");
				StringBuilder sb = new StringBuilder();
				sb.append(routeId).append(",").append(weekday).append(",")
						.append(direction);
				sb.append(",").append(arrivalTime).append(",").append(version);
				sb.append(",").append(stoptime).append(",").append(full)
						.append(",").append(nstation).append(",").append(ntime);
				set.add(sb.toString());
			}
			resSet.close();

			queryStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Count for old Schedule: " + set.size());
		return set;
	}

	/**
	 * Splits each key's weekday field into one key per digit and keeps the rest unchanged:
	 * "r,135,0,07:00,v" gives "r,1,0,07:00,v", "r,3,0,07:00,v" and "r,5,0,07:00,v". Identical
	 * results from different source keys collapse in the set.
	 */
	public static HashSet expandWeekdays(Connection conn, HashSet oldSet) {

		HashSet set = new HashSet();
		for (Iterator it2 = oldSet.iterator(); it2.hasNext();) {
			String key = (String) it2.next();
			String[] parts = key.split(",");
			String[] weekDigits = parts[1].split("");
			// Everything after the weekday field
			String rest = key.substring(parts[0].length() + 1 + parts[1].length());
			for (String weekDigit : weekDigits) {
				if (weekDigit.isEmpty())
					continue;

				set.add(parts[0] + "," + weekDigit + rest);

			}
		}
		return set;
	}

	/**
	 * Deletes frequency rows of two fixed shapes in every city: weekday "23" from 05:00 to 23:30,
	 * and weekday "0" ending at 25:30. SQL errors are ignored without a message.
	 */
	public static void deleteOutdatedFrequency(Connection conn) {
		Statement scheduleStmt;
		try {
			scheduleStmt = conn.createStatement();
			String query = "delete from " + frequencyTable
					+ " where weekday='23' and start='05:00' and end='23:30'";
			scheduleStmt.executeUpdate(query);
			query = "delete from " + frequencyTable
					+ " where weekday='0' and end='25:30'";
			scheduleStmt.executeUpdate(query);
			scheduleStmt.close();
		} catch (Exception e) {

		}
	}
	/**
	 * Loads three route databases and waits by polling ReadBusInfoDB.bInitialized every 50 ms,
	 * with no time limit. It then prints the name and id of each frequency row's route that also
	 * has timed rows, followed by routes with weekday "0" rows ending at 25:30, the shape
	 * deleteOutdatedFrequency removes. A route is printed once per matching frequency row.
	 */
	public static void printFrequencyRoutes(Connection conn) {
		try {
			ArrayList dbList = new ArrayList();
			dbList.add("citydb/busdb");
			dbList.add("citydb/busnewtpedb");
			dbList.add("citydb/buskeelungdb");
			ReadBusInfoDB.initialize(dbList, "Zh_tw");
			while (!ReadBusInfoDB.bInitialized) {
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			}
			Statement queryStmt = conn.createStatement();
			ResultSet resSet = queryStmt.executeQuery("select routeid from "
					+ frequencyTable
					+ " where routeid in (select routeid from schedule where weekday!='*' group by routeid)");
			while (resSet.next()) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(resSet.getString(1));
				System.out.println(routeInfo.name + " " + routeInfo.routeId);
			}
			resSet.close();
			resSet = queryStmt.executeQuery("select routeid from "
					+ frequencyTable + " where weekday='0' and end='25:30'");
			while (resSet.next()) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(resSet.getString(1));
				System.out.println(routeInfo.name + " " + routeInfo.routeId);
			}
			resSet.close();
			queryStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Downloads an HTTPS URL with one GET and no retry, returning the body lines joined without
	 * line breaks, or "" on a non-200 status or I/O error; it does not return null. The custom
	 * default SSL factory is installed only around openConnection and restored in the finally
	 * block, since an HttpsURLConnection takes the default factory when the object is created.
	 */
	private static String downloadHttps(String urlHttps) {
		StringBuilder sb = new StringBuilder();
		try {
			if (verbose)
				System.out.println("[BUS] Downloading ...." + urlHttps);
			URL url = new URL(urlHttps);
			SSLSocketFactory defaultFactory = HttpsURLConnection
					.getDefaultSSLSocketFactory();
			installTrustAllSsl();
			HttpsURLConnection httpsConn;
			try {
				httpsConn = (HttpsURLConnection) url.openConnection();
			} finally {
				HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			}
			httpsConn.setRequestMethod("GET");
			httpsConn.setRequestProperty("User-Agent", userAgent);
			int responseCode = httpsConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = httpsConn.getInputStream();
				InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				isr.close();
				inputStream.close();
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: "
							+ responseCode);
			}
			httpsConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	/**
	 * Refreshes rows whose route id starts with "tpe" or "ntp" from the API, then drops direction
	 * 1 data that repeats direction 0 and deletes the outdated frequency shapes. The cleanup and
	 * counts run even when the download failed.
	 */
	public static void syncTaipeiNewTaipei(Connection conn) {
		String cityCodes[] = { "tpe", "ntp" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cityCodes.length; i++) {
			String tmp = "routeId like '" + cityCodes[i] + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
		}
		String filter = sb.toString();

		String msg = countSchedules(conn, filter, 0);
		HashSet oldSet = loadOldSchedule(conn, filter);

		HashSet newSet = fetchSchedules(conn, cityCodes);
		if (newSet == null) {
			System.out
					.println("Download new schedule failed, can not proceed, please check the network connection");
		} else
			syncSchedules(conn, oldSet, newSet);

		cleanupTpeNtpRoutes(conn);
		deleteOutdatedFrequency(conn);
		String msg2 = countSchedules(conn, filter, 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}
	/**
	 * Refreshes "kee" timetables from two sources. The API pass comes first; its route ids become
	 * the ignore set for loadKeelungSchedules, which adds routes from the city's web pages and
	 * grows that set. Because loadKeelungSchedules replaces all "kee" frequency rows, rows written
	 * by the API pass are read back beforehand and merged with the page rows afterwards. The
	 * combined keys are then synced, repeated directions removed, and '*' rows inside each route's
	 * timed range deleted.
	 */
	public static void syncKeelung(Connection conn) {

		String cityCodes[] = { "kee" };
		HashSet routeIds = new HashSet();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cityCodes.length; i++) {
			String tmp = "routeId like '" + cityCodes[i] + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
		}
		String filter = sb.toString();

		String msg = countSchedules(conn, filter, 0);
		HashSet oldSet = loadOldSchedule(conn, filter);
		HashSet set1 = fetchSchedules(conn, cityCodes);
		if (set1 != null) {
			Iterator it2 = set1.iterator();
			for (; it2.hasNext();) {
				String key = (String) it2.next();
				String[] parts = key.split(",");
				routeIds.add(parts[0]);
			}
			// headwaysInserted was set by the fetchSchedules call just above, so these are the
			// API's rows, saved before loadKeelungSchedules deletes them.
			HashSet apiHeadways = headwaysInserted ? loadFrequencyRows(conn,
					filter) : new HashSet();
			HashSet set2 = loadKeelungSchedules(conn, routeIds);
			if (!apiHeadways.isEmpty()) {
				// The rows stored at this point are the web-page ones; the union is written back,
				// and insertFrequencyRows clears the "kee" prefix again first. When the API wrote
				// no headways the page rows stay as loadKeelungSchedules stored them.
				apiHeadways.addAll(loadFrequencyRows(conn, filter));
				insertFrequencyRows(conn, apiHeadways);
			}
			set1.addAll(set2);
		}
		if (set1 == null) {
			System.out
					.println("Download new schedule failed, can not proceed, please check the network connection");
		} else
			syncSchedules(conn, oldSet, set1);
		// Runs whether or not the download succeeded; after a failed download routeIds is empty
		// and deleteWeekdayStar does nothing.
		cleanupDuplicateDirections(conn, "( routeid like 'kee%')");
		// Delete weekday='*' entries inside each route's arrival time range
		deleteWeekdayStar(conn, routeIds);

		String msg2 = countSchedules(conn, filter, 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);

	}

	/**
	 * Refreshes "kin" timetables while changing only today's weekday. specialRouteKeys is cleared
	 * before the fetch, then reset to today's digit, and collectNewEntries adds every stored key
	 * whose weekday field differs from it to the fresh set. syncSchedules therefore deletes only
	 * stored keys for today that were not fetched again, and inserts fetched keys that are new. A
	 * failed download returns before the summary is printed.
	 */
	public static void syncKinmen(Connection conn  ) {

		String cityCodes[] = { "kin" };
		String msg[] = new String[cityCodes.length];
		String msg2[] = new String[cityCodes.length];

		Calendar today = Calendar.getInstance();
		// Check if the week starts on Sunday
		boolean startsOnSunday = today.getFirstDayOfWeek() == Calendar.SUNDAY;
		// Get the day of the week as an integer
		int todayIndex = today.get(Calendar.DAY_OF_WEEK);
		todayIndex = todayIndex - 1;

		for (int i = 0; i < cityCodes.length; i++) {
			String city = cityCodes[i];
			StringBuilder sb = new StringBuilder();
			String tmp = "routeId like '" + city + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
			String filter = sb.toString();

			msg[i] = countSchedules(conn, filter, 0);
			specialRouteKeys.clear();
			HashSet oldSet = loadOldSchedule(conn, filter);
			HashSet set1 = fetchSchedules(conn, new String[] { city });
			if (set1 == null) {
				System.out
						.println("Download new schedule failed, can not proceed, please check the network connection");
				return;
			}
			specialRouteKeys.clear();
			specialRouteKeys.add(new StringBuilder().append(todayIndex).toString());
			// Example with today 3: a stored "kin1,5,0,07:00@@1_A" is copied into set1 and
			// survives, while a stored "kin1,3,0,07:00@@1_A" survives only if it was fetched
			// again.
			collectNewEntries(set1, oldSet, specialRouteKeys);
			syncSchedules(conn, oldSet, set1);
			msg2[i] = countSchedules(conn, filter, 1);

		}
		for (int i = 0; i < cityCodes.length; i++) {
			System.out.println("City: " + cityCodes[i] + ", Old shedule count:"
					+ msg[i] + ", new schedule count=" + msg2[i]);
		}

	}

	/**
	 * Same steps as syncKinmen for "tan", except the fetch goes through fetchCitySchedules with
	 * "v3", which reads daily timetables through fetchDailyJson.
	 */
	public static void syncTainan(Connection conn  ) {

		String cityCodes[] = { "tan" };
		String msg[] = new String[cityCodes.length];
		String msg2[] = new String[cityCodes.length];

		Calendar today = Calendar.getInstance();
		// Check if the week starts on Sunday
		boolean startsOnSunday = today.getFirstDayOfWeek() == Calendar.SUNDAY;
		// Get the day of the week as an integer
		int todayIndex = today.get(Calendar.DAY_OF_WEEK);
		todayIndex = todayIndex - 1;

		for (int i = 0; i < cityCodes.length; i++) {
			String city = cityCodes[i];
			StringBuilder sb = new StringBuilder();
			String tmp = "routeId like '" + city + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
			String filter = sb.toString();

			msg[i] = countSchedules(conn, filter, 0);
			specialRouteKeys.clear();
			HashSet oldSet = loadOldSchedule(conn, filter);
			HashSet set1 = fetchCitySchedules(conn, new String[] { city }, "v3");
			if (set1 == null) {
				System.out
						.println("Download new schedule failed, can not proceed, please check the network connection");
				return;
			}
			specialRouteKeys.clear();
			specialRouteKeys.add(new StringBuilder().append(todayIndex).toString());

			collectNewEntries(set1, oldSet, specialRouteKeys);
			syncSchedules(conn, oldSet, set1);
			msg2[i] = countSchedules(conn, filter, 1);

		}
		for (int i = 0; i < cityCodes.length; i++) {
			System.out.println("City: " + cityCodes[i] + ", Old shedule count:"
					+ msg[i] + ", new schedule count=" + msg2[i]);
		}

	}

	/**
	 * Refreshes the two metro codes "kmr" and "tam" through the API, whose timetables go through
	 * parseTimetables, then runs cleanupTpeNtpRoutes. No counts are logged.
	 */
	public static void syncMetroRoutes(Connection conn) {
		String cityCodes[] = { "kmr", "tam" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cityCodes.length; i++) {
			String tmp = "routeId like '" + cityCodes[i] + "%'";
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			sb.append(tmp);
		}
		HashSet oldSet = loadOldSchedule(conn, sb.toString());
		HashSet newSet = fetchSchedules(conn, cityCodes);
		if (newSet == null) {
			System.out
					.println("Download new schedule failed, can not proceed, please check the network connection");
		} else
			syncSchedules(conn, oldSet, newSet);
		cleanupTpeNtpRoutes(conn);
	}

	/**
	 * Fills stop-time chains for Penghu routes from HTML route pages rather than changing which
	 * schedule rows exist. Each page table is read column by column, so each column becomes one
	 * trip whose chain lists the times down that column. updatePenghuStopTimes then writes the
	 * chains to stored rows of routes whose names start with the table entry's prefix. Counts are
	 * logged before and after.
	 */
	public static void syncPenghu(Connection conn) {
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/buspenghu", "Zh_tw");
		new BusScheduleUpdater();
		try {
			String msg = countSchedules(conn, "routeid like 'pen%'", 0);
			// Each route entry takes three slots: name prefix, unused, page id
			for (int i = 0; i < CityCodes.penghuRouteTable.length; i += 3) {
				ArrayList tables = regexFindGroups(
						downloadHttps("https://www.penghu.gov.tw/phpto/home.jsp?id="
								+ CityCodes.penghuRouteTable[i + 2]),
						"<table class=\"table0(.*?)<\\/table>");
				for (Iterator it = tables.iterator(); it.hasNext();) {
					String table = (String) it.next();
					HashMap stopTimeMap = new HashMap();
					HashMap stopCountMap = new HashMap();
					ArrayList rows = regexFindGroups(table, "<tr>(.*?)<\\/tr>");
					// Data is read from row 1 and column 2 onwards; earlier rows and columns are
					// not read.
					for (int row = 1; row < rows.size(); row++) {
						ArrayList cells = regexFindGroups((String) rows.get(row),
								"<td.*?>(.*?)<\\/td>");
						for (int col = 2; col < cells.size(); col++) {
							String cell = ((String) cells.get(col)).replace(
									"&nbsp;", "").trim();
							String time = "";
							if (cell.contains(":")) {
								ArrayList times = regexFindGroups(cell,
										"(\\d+:\\d+)");
								if (times.size() > 0)
									time = (String) times.get(0);
							}
							// A cell without a time does not consume a sequence number, so a
							// column with 07:00, a blank and 07:12 gives "1*07:00@2*07:12".
							if (time.isEmpty())
								continue;
							String stopTimes = (String) stopTimeMap.get(col);
							int sequenceNo;
							String value;
							if (stopTimes != null) {
								sequenceNo = ((Integer) stopCountMap.get(col))
										.intValue() + 1;
								value = stopTimes + "@" + sequenceNo + "*" + time;
							} else {
								value = "1*" + time;
								sequenceNo = 1;
							}
							stopTimeMap.put(col, value);
							stopCountMap.put(col, sequenceNo);
						}
					}
					System.out.println(stopTimeMap);
					updatePenghuStopTimes(conn, CityCodes.penghuRouteTable[i],
							stopTimeMap);
				}
			}
			String msg2 = countSchedules(conn, "routeid like 'pen%'", 1);
			System.out.println("Old shedule count:" + msg
					+ ", new schedule count=" + msg2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static HashSet loadOldSchedule(Connection conn, String filter) {
		HashSet set = new HashSet();
		try {
			Statement queryStmt;
			String query;
			ResultSet resSet;
			queryStmt = conn.createStatement();
			query = "select * from " + scheduleTable + " where (" + filter
					+ ") and weekday!='*'";
			resSet = queryStmt.executeQuery(query);
			while (resSet.next()) {
				String routeId = resSet.getString("routeid");
				int direction = resSet.getInt("direction");
				String weekday = resSet.getString("weekday");
				String arrivalTime = resSet.getString("arrivaltime");
				String version = resSet.getString("version");
				if (!version.isEmpty())
					version = "@@" + version;
				set.add(routeId + "," + weekday + "," + direction + ","
						+arrivalTime + version);
			}
			resSet.close();

			queryStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Count for old Schedule: " + set.size());
		return set;
	}



	public static void insertScheduleRow(Connection conn, String value) {
		String[] parts = value.split(",");
		String routeId = parts[0];
		String weekday = parts[1];
		String direction = parts[2];
		String arrivalTime = parts[3];
		PreparedStatement scheduleStmt;
		try {

			String[] realTime = arrivalTime.split("@@");
			arrivalTime = realTime[0];
			if (arrivalTime.length() == 4)
				arrivalTime = "0" + arrivalTime;
			else
				arrivalTime = realTime[0].substring(0, 5);
			String version = realTime.length > 1 ? realTime[1] : "";
			String query = "insert into " + scheduleTable + " ("
					+ "routeid,weekday,direction,version,arrivaltime"
					+ ") values" + "(?,?,?,?,?)";
			scheduleStmt = conn.prepareStatement(query);
			scheduleStmt.setString(1, routeId);
			scheduleStmt.setString(2, weekday);
			scheduleStmt.setString(3, direction);
			scheduleStmt.setString(4, version);
			scheduleStmt.setString(5, arrivalTime);
			System.out.println(query + " [" + routeId + "," + weekday + ","
					+ direction + "," + version + "," + arrivalTime + "]");
			scheduleStmt.executeUpdate();
			scheduleStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes frequency rows that timed schedule rows already cover. After removing the weekday
	 * "23" 05:00-23:30 shape, it lists the routes of each city code and direction, asks
	 * hasConflictingSchedule about every row, and gathers those it reports as covered. Route ids
	 * match with "%code%", so the code may appear anywhere in the id. Deletions run only after all
	 * reads, and any error ends the method without a message.
	 */
	public static void deleteFrequencyConflicts(Connection conn, String cityCodes[]) {

		try {
			Statement frequencyStmt;
			String query;
			ResultSet scheduleRes;
			frequencyStmt = conn.createStatement();
			query = "delete from " + frequencyTable
					+ " where weekday='23' and start='05:00' and end='23:30'";
			frequencyStmt.executeUpdate(query);

			PreparedStatement routeIdStmt = conn.prepareStatement("select routeid from "
					+ frequencyTable
					+ " where routeid like ? and direction=? group by routeid");
			PreparedStatement routeStmt = conn.prepareStatement("select * from "
					+ frequencyTable + " where routeid=? and direction=?");
			ArrayList<String> duplicateEntries = new ArrayList();
			for (int i = 0; i < cityCodes.length; i++) {
				String directionArr[] = new String[] { "0", "1" };
				for (int iDirection = 0; iDirection < 2; iDirection++) {
					String direction = directionArr[iDirection];
					routeIdStmt.setString(1, "%" + cityCodes[i] + "%");
					routeIdStmt.setString(2, direction);
					HashSet routeIdSet = new HashSet();
					scheduleRes = routeIdStmt.executeQuery();
					while (scheduleRes.next()) {
						String routeId = scheduleRes.getString(1);
						routeIdSet.add(routeId);
					}
					scheduleRes.close();
					// Now get weekdays for each route
					for (Iterator it2 = routeIdSet.iterator(); it2.hasNext();) {
						String routeId = (String) it2.next();
						routeStmt.setString(1, routeId);
						routeStmt.setString(2, direction);
						scheduleRes = routeStmt.executeQuery();
						while (scheduleRes.next()) {
							String weekday = scheduleRes.getString("weekday");
							String startTimeStr = scheduleRes.getString("start");
							String endTimeStr = scheduleRes.getString("end");
							boolean b = hasConflictingSchedule(conn, routeId,
									weekday, direction, startTimeStr, endTimeStr);
							if (b)
								continue;
							duplicateEntries.add(routeId + "@@" + weekday + "@@"
									+ direction + "@@" + startTimeStr + "@@"
									+ endTimeStr);

						}
						scheduleRes.close();
					}

				}

			}
			routeIdStmt.close();
			routeStmt.close();
			if (duplicateEntries.size() > 0) {
				PreparedStatement deleteStmt = conn.prepareStatement("delete from "
						+ frequencyTable + " where routeid=? and weekday=?"
						+ " and direction=? and start=? and end=?");
				for (Iterator it = duplicateEntries.iterator(); it.hasNext();) {
					String value = (String) it.next();
					String[] parts = value.split("@@");
					String routeId = parts[0];
					String weekday = parts[1];
					String direction = parts[2];
					String startTimeStr = parts[3];
					String endTimeStr = parts[4];

					deleteStmt.setString(1, routeId);
					deleteStmt.setString(2, weekday);
					deleteStmt.setString(3, direction);
					deleteStmt.setString(4, startTimeStr);
					deleteStmt.setString(5, endTimeStr);
					deleteStmt.executeUpdate();
				}
				deleteStmt.close();
			}
			frequencyStmt.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Returns every H:MM token in content, so "06:30 07:15" gives [06:30, 07:15]. Text containing
	 * an opening parenthesis returns an empty list.
	 */
	public static ArrayList extractTimes(String content) {
		ArrayList times = new ArrayList();
		if (content.contains("("))
			return times;
		String regex = "(\\d+:\\d+)";

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while (m.find()) {
			times.add(m.group(1));
		}
		return times;
	}

	/**
	 * Parses a Keelung route page into six lists: fixed weekday and holiday departures, weekday
	 * and holiday first/last bus times, and weekday and holiday headway pairs. Returns null when
	 * the page has no <div class="ib">; otherwise parsing reads only up to the next "</div>". The
	 * patterns key on the headings for interval (間距), weekday (平日), holiday (假日) and time (時間). An
	 * exception returns the lists built so far, which can be fewer than six.
	 */
	public static ArrayList parseRouteHtml(String routeId, String html) {
		ArrayList schedules = new ArrayList();
		System.out.println("RouteID: " + routeId);
		try {

			int firstIndex = html.indexOf("<div class=\"ib\">");
			if (firstIndex < 0)
				return null;
			int lastIndex = html.indexOf("</div>", firstIndex);
			String content = html.substring(firstIndex, lastIndex);
			Pattern headerPatternWeekday = Pattern
					.compile("<h3.*?>.*?間距.*?平日.*?<\\/h3>.*?<li>.*?固定班次：(.*?)<");
			Pattern headerPatternHoliday = Pattern
					.compile("<h3.*?>.*?間距.*?假日.*?<\\/h3>.*?<li>.*?固定班次：(.*?)<");

			Pattern headTailPatternWeekday = Pattern
					.compile("<h3.*?>.*?時間.*?平日.*?<\\/h3>.*?<li><span>頭班車:<\\/span>(.*?)<\\/li>.*?<li><span>末班車:<\\/span>(.*?)<\\/li>");
			Pattern headTailPatternHoliday = Pattern
					.compile("<h3.*?>.*?時間.*?假日.*?<\\/h3>.*?<li><span>頭班車:<\\/span>(.*?)<\\/li>.*?<li><span>末班車:<\\/span>(.*?)<\\/li>");

			Pattern freqPatternWeekday = Pattern
					.compile("<h3.*?>.*?間距.*?平日.*?<\\/h3>.*?<li><pre.*?>.*?(\\d+)~(\\d+)分鐘.*?<\\/pre><\\/li>");
			Pattern freqPatternHoliday = Pattern
					.compile("<h3.*?>.*?間距.*?假日.*?<\\/h3>.*?<li><pre.*?>.*?(\\d+)~(\\d+)分鐘.*?<\\/pre><\\/li>");

			Pattern headwayPatternWeekday = Pattern
					.compile("<h3.*?>.*?間距.*?平日.*?<\\/h3>.*?<li><pre.*?>.*?(\\d+)分鐘.*?<\\/pre><\\/li>");
			Pattern headwayPatternHoliday = Pattern
					.compile("<h3.*?>.*?間距.*?假日.*?<\\/h3>.*?<li><pre.*?>.*?(\\d+)分鐘.*?<\\/pre><\\/li>");

			String content2 = content.replace("\r\n", "");
			content2 = content2.replace("\n", "");

			Matcher m = headerPatternWeekday.matcher(content2);
			ArrayList realFixed = new ArrayList();
			if (m.find()) {
				String fixedStr = m.group(1);
				System.out.println("Weekday 固定:" + fixedStr);
				realFixed = extractTimes(fixedStr);
			}
			schedules.add(realFixed);

			m = headerPatternHoliday.matcher(content2);
			realFixed = new ArrayList();
			if (m.find()) {
				String fixedStr = m.group(1);
				System.out.println("Holiday 固定:" + fixedStr);
				realFixed = extractTimes(fixedStr);
			}
			schedules.add(realFixed);

			m = headTailPatternWeekday.matcher(content2);
			realFixed = new ArrayList();
			if (m.find()) {
				String first = m.group(1);
				String last = m.group(2);

				System.out.println("Weekday 頭末:" + first + " " + last);
				first = first.trim();
				last = last.trim();
				if (!first.equals("NULL") && !last.equals("NULL")) {
					String newFirst = first;
					// Four-digit times gain a colon, so "0530" becomes "05:30"; other lengths pass
					// through unchanged.
					if (first.length() == 4)
						newFirst = first.substring(0, 2) + ":"
						+ first.substring(2, 4);
					String newLast = last;
					if (last.length() == 4)
						newLast = last.substring(0, 2) + ":"
						+ last.substring(2, 4);
					realFixed.add(newFirst);
					realFixed.add(newLast);
				}
			}
			schedules.add(realFixed);

			m = headTailPatternHoliday.matcher(content2);
			realFixed = new ArrayList();
			if (m.find()) {
				String first = m.group(1);
				String last = m.group(2);
				if (!first.equals("NULL") && !last.equals("NULL")) {
					System.out.println("Holiday 頭末:" + first + " " + last);
					first = first.trim();
					last = last.trim();
					String newFirst = first;
					if (first.length() == 4)
						newFirst = first.substring(0, 2) + ":"
						+ first.substring(2, 4);
					String newLast = last;
					if (last.length() == 4)
						newLast = last.substring(0, 2) + ":"
						+ last.substring(2, 4);
					realFixed.add(newFirst);
					realFixed.add(newLast);
				}
			}
			schedules.add(realFixed);

			// hour and minute receive the lower and upper bounds of an "a~b分鐘" range (分鐘 is
			// minutes); when no range matches, a single "n分鐘" value fills both, so "20分鐘" gives
			// [20, 20].
			m = freqPatternWeekday.matcher(content2);
			String hour = "";
			String minute = "";
			int freqGroupCount = 0;
			while (m.find()) {
				hour = m.group(1);
				minute = m.group(2);
				System.out.println("Weekday 間距:" + hour + " " + minute);
				freqGroupCount++;
			}
			if (freqGroupCount == 0) {
				m = headwayPatternWeekday.matcher(content2);
				while (m.find()) {
					hour = m.group(1);
					minute = m.group(1);
					System.out.println("Weekday 間距:" + hour + " " + minute);
					freqGroupCount++;
				}
			}

			if (freqGroupCount == 2) {
				System.out.println();
			}
			realFixed = new ArrayList();
			// A headway pair is kept only when exactly one match was found; two or more matches
			// leave an empty list.
			if (freqGroupCount == 1 && (!hour.isEmpty() && !minute.isEmpty())) {
				realFixed.add(hour);
				realFixed.add(minute);
			}
			schedules.add(realFixed);

			m = freqPatternHoliday.matcher(content2);
			hour = "";
			minute = "";
			freqGroupCount = 0;
			while (m.find()) {
				hour = m.group(1);
				minute = m.group(2);
				System.out.println("Holiday 間距:" + hour + " " + minute);
				freqGroupCount++;
			}
			if (freqGroupCount == 0) {
				m = headwayPatternHoliday.matcher(content2);
				while (m.find()) {
					hour = m.group(1);
					minute = m.group(1);
					System.out.println("Holiday 間距:" + hour + " " + minute);
					freqGroupCount++;
				}
			}
			if (freqGroupCount == 2) {
				System.out.println();
			}
			realFixed = new ArrayList();
			if (freqGroupCount == 1 && (!hour.isEmpty())) {
				realFixed.add(hour);
				realFixed.add(minute);
				schedules.add(realFixed);
			} else {
				schedules.add(new ArrayList());
			}
			return schedules;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return schedules;
	}
	private static String buildHttpUrl(String path) {
		String scheme = new StringBuilder("ht").append("tp").toString();
		String prefix = scheme + "://";
		return (prefix + path)
				.replace("xx*", ".")
				.replace("yy*", "/")
				.replace("aa+", ".")
				.replace("bb-", ".")
				.replace("zz*", "/")
				;
	}
	/**
	 * Builds keys from the schedule groups stored in the Taichung route database. A route needs
	 * exactly four groups, mapped by index to weekday and direction: 0 is "12345"/0, 1 is
	 * "12345"/1, 2 is "06"/0 and 3 is "06"/1. Each time becomes "routeId,weekdays,direction,time".
	 */
	public static HashSet loadTaichungSchedules() {
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/bustaichungdb",
				"Zh_tw");
		HashSet routeIdSet = ReadBusInfoDB.allRouteIdList;
		String directionArr[] = { "0", "1", "0", "1" };
		String weekdayArr[] = { "12345", "12345", "06", "06" };
		HashSet resultSet = new HashSet();
		try {
			for (Iterator iter = routeIdSet.iterator(); iter.hasNext();) {
				String routeId = (String) iter.next();
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				ArrayList groupList = routeInfo.getSchedule();
				if (groupList == null || groupList.size() != 4)
					continue;
				for (int firstItemIndex = 0; firstItemIndex < 4; firstItemIndex++) {
					ArrayList schedule = (ArrayList) groupList.get(firstItemIndex);
					if (schedule == null || schedule.size() == 0)
						continue;
					for (int i = 0; i < schedule.size(); i++) {
						String arrivalTime = (String) schedule.get(i);
						resultSet.add(routeId + "," + weekdayArr[firstItemIndex]
								+ "," + directionArr[firstItemIndex] + ","
								+ arrivalTime);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Count for new Taichung Schedule: "
				+ resultSet.size());
		return resultSet;
	}
	/**
	 * Builds keys from each route's page through RouteHtmlLoader and parseSplitSegments, with the
	 * same index-to-weekday/direction mapping as loadTaichungSchedules. Times longer than five
	 * characters are cut to "HH:MM". When a group comes back empty, every key in ignore starting
	 * with "routeId,weekdays,direction" is copied in, so those stored rows are kept instead of
	 * deleted.
	 */
	public static HashSet loadTaoyuanSchedules(String citydb,
			HashSet ignore  ) {
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize(citydb, "Zh_tw");
		HashSet routeIdSet = ReadBusInfoDB.allRouteIdList;

		String directionArr[] = { "0", "1", "0", "1" };
		String weekdayArr[] = { "12345", "12345", "06", "06" };
		HashSet resultSet = new HashSet();
		try {
			for (Iterator iter = routeIdSet.iterator(); iter.hasNext();) {
				String routeId = (String) iter.next();

				String html = RouteHtmlLoader.fetchHtml(routeId);
				if (html == null || html.isEmpty()) {
					System.out.println("No HTML ID: " + routeId);
					continue;
				}
				ArrayList schedules = parseSplitSegments(routeId, html);
				if (schedules == null || schedules.size() != 4)
					continue;
				for (int firstItemIndex = 0; firstItemIndex < 4; firstItemIndex++) {
					ArrayList schedule = (ArrayList) schedules.get(firstItemIndex);
					if (schedule == null || schedule.size() == 0) {
						// Keep the old entries of an empty group
						String prefix = routeId + ","
								+ weekdayArr[firstItemIndex] + ","
								+ directionArr[firstItemIndex];
						// Copied keys keep any "@@version" suffix, so they match the stored keys
						// exactly and syncSchedules leaves them alone.
						for (Iterator it2 = ignore.iterator(); it2.hasNext();) {
							String key = (String) it2.next();
							if (key.startsWith(prefix)) {
								resultSet.add(key);
							}
						}
					} else
						for (int i = 0; i < schedule.size(); i++) {
							String arrivalTime = (String) schedule.get(i);
							if (arrivalTime.length() > 5)
								arrivalTime = arrivalTime.substring(0, 5);

							resultSet.add(routeId + ","
									+ weekdayArr[firstItemIndex] + ","
									+ directionArr[firstItemIndex] + ","
									+ arrivalTime);
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Count for new Taoyuan Schedule: "
				+ resultSet.size());
		return resultSet;
	}

	/**
	 * Builds keys from the last seven days of Taichung daily schedules. For each route it requests
	 * the schedule for today and each of the six days before, records under each direction and
	 * time the weekday digit of each day the time appeared on, then joins those digits, ordered by
	 * RouteIdComparator2, into the weekday field. A time seen on Monday and Tuesday in direction 0
	 * becomes one key holding both digits.
	 */
	public static HashSet loadTaichungDailySchedules(Connection conn,
			HashSet oldSet) {
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/bustaichungdb",
				"Zh_tw");
		HashSet routeIdSet = ReadBusInfoDB.allRouteIdList;

		Date date = new Date();
		SimpleDateFormat minFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

		Calendar today = Calendar.getInstance();

		// Check if the week starts on Sunday
		boolean startsOnSunday = today.getFirstDayOfWeek() == Calendar.SUNDAY;

		// Get the day of the week as an integer
		int todayIndex = today.get(Calendar.DAY_OF_WEEK);
		todayIndex = todayIndex - 1;

		HashSet resultSet = new HashSet();
		try {
			for (Iterator iter = routeIdSet.iterator(); iter.hasNext();) {
				String routeId = (String) iter.next();
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

				System.out.println("Process " + routeInfo.name + " " + routeId);

				HashMap directionMap = new HashMap();
				String routeStrippedId = routeId.substring(3);
				for (int i = 0; i < 7; i++) {
					// The int product -i * 86400 * 1000 reaches -518400000 at i = 6, which is
					// still within int range.
					Date historyDate = addMillis(date, -i * 86400 * 1000);
					String dateText = String.format("%04d-%02d-%02d",
							historyDate.getYear() + 1900, historyDate.getMonth() + 1,
							historyDate.getDate());
					String httpPath = buildHttpUrl("citybusxx*taichungxx*govxx*twzz*cmszz*apiyy*routeyy*"
							+ routeStrippedId + "yy*schedule?date=" + dateText);
					String html = fetchV2(httpPath, false);
					if (html == null || html.isEmpty()) {
						System.out.println("No HTML ID: " + routeId);
						continue;
					}
					JSONArray scheduleJson = null;
					try {
						scheduleJson = new JSONArray(html);

					} catch (Exception e) {
					}
					if (scheduleJson == null) {
						System.out.println("No Route Id Page: " + httpPath);
						continue;
					}

					for (int j = 0; j < scheduleJson.length(); j++) {
						JSONObject jobj = scheduleJson.getJSONObject(j);
						String tmStr = null, direction = null;

						try {
							tmStr = jobj.getString("schedule_time");

							// goback is 1-based in the response; an entry missing schedule_time or
							// goback leaves a null and is skipped below.
							direction = "" + (jobj.getInt("goback") - 1);
						} catch (Exception e) {
						}

						if (tmStr != null && direction != null) {
							HashMap dayMap = (HashMap) directionMap.get(direction);
							if (dayMap == null) {
								dayMap = new HashMap();
								directionMap.put(direction, dayMap);
							}
							ArrayList timeList = (ArrayList) dayMap.get(tmStr);
							if (timeList == null) {
								timeList = new ArrayList();
								dayMap.put(tmStr, timeList);
							}
							timeList.add("" + todayIndex);
						}

					}
					// After a parsed day, todayIndex steps back one weekday, wrapping from 0
					// (Sunday) to 6 (Saturday).
					todayIndex--;
					if (todayIndex < 0)
						todayIndex = 6;
				}

				for (Iterator it = directionMap.keySet().iterator(); it.hasNext();) {
					String directionStr = (String) it.next();
					HashMap dayMap = (HashMap) directionMap.get(directionStr);
					for (Iterator iter2 = dayMap.keySet().iterator(); iter2.hasNext();) {
						String tmStr = (String) iter2.next();
						ArrayList dayList = (ArrayList) dayMap.get(tmStr);
						Collections.sort(dayList, new RouteIdComparator2());

						StringBuilder sb = new StringBuilder();
						for (Iterator it2 = dayList.iterator(); it2.hasNext();) {
							String dayIndexStr = (String) it2.next();
							sb.append(dayIndexStr);
						}
						resultSet.add(routeId + "," + sb.toString() + ","
								+ directionStr + "," + tmStr);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Count for new Taichung Schedule2: "
				+ resultSet.size());
		return resultSet;
	}
	/**
	 * Rewrites every timed "tch" row so each carries a single weekday digit while keeping version,
	 * stoptime and the counts: loadOldFullSchedule reads the rows, expandWeekdays splits them, all
	 * timed rows are deleted, and each expanded key is inserted again. If the delete fails nothing
	 * is inserted.
	 */
	public static void syncTaichungRoutesAlt(Connection conn) {
		String msg = countSchedules(conn, "routeid like 'tch%'", 0);

		HashSet oldSet = expandWeekdays(conn,
				loadOldFullSchedule(conn, "routeid like 'tch%'"));
		Iterator it2;
		try {
			Statement deleteStmt = conn.createStatement();
			deleteStmt.executeUpdate("delete from " + scheduleTable
					+ " where (routeid like 'tch%') and weekday!='*'");
			deleteStmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Re-insert each schedule row once per weekday digit
		for (it2 = oldSet.iterator(); it2.hasNext();) {
			String value = (String) it2.next();
			insertFullScheduleRow(conn, value);
		}
		String msg2 = countSchedules(conn, "routeid like 'tch%'", 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}
	/**
	 * Builds Taichung keys for today only and keeps stored keys of the other weekdays. Routes are
	 * processed in RouteIdComparator3 order. When today's timetable response has no non-empty
	 * "schedules" array but has "headway", the peaks become frequency keys and the times come from
	 * the route's schedule endpoint instead. Each time becomes
	 * "routeId,todayDigit,direction,time", and collected frequency keys then replace the city's
	 * frequency rows.
	 */
	public static HashSet loadTaichungNewSchedule(Connection conn,
			HashSet oldSet) {
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/bustaichungdb",
				"Zh_tw");
		HashSet routeIdSet = ReadBusInfoDB.allRouteIdList;

		Date date = new Date();
		SimpleDateFormat minFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

		Calendar today = Calendar.getInstance();

		// Check if the week starts on Sunday
		boolean startsOnSunday = today.getFirstDayOfWeek() == Calendar.SUNDAY;

		// Get the day of the week as an integer
		int todayIndex = today.get(Calendar.DAY_OF_WEEK);
		todayIndex = todayIndex - 1;

		String dayStr[] = { "0", "1", "2", "3", "4", "5", "6" };

		HashSet resultSet = new HashSet();
		int headwayCount = 0;
		HashSet insertSet = new HashSet();
		try {
			ArrayList routeIdList = new ArrayList();
			routeIdList.addAll(routeIdSet);
			Collections.sort(routeIdList, new RouteIdComparator3());
			for (Iterator iter = routeIdList.iterator(); iter.hasNext();) {
				String routeId = (String) iter.next();
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

				System.out.println("Process " + routeInfo.name + " " + routeId);
				HashMap directionMap = new HashMap();
				String routeStrippedId = routeId.substring(3);
				HashSet daySet = new HashSet();
				// The loop body runs once, for today (i = 0).
				for (int i = 0; i < 1; i++) {
					String dayOfWeek = dayStr[todayIndex];

					if (daySet.contains(dayOfWeek))
						continue;
					Date historyDate = addMillis(date, -i * 86400 * 1000);
					String dateText = String.format("%04d-%02d-%02d",
							historyDate.getYear() + 1900, historyDate.getMonth() + 1,
							historyDate.getDate());
					String httpPath = buildHttpUrl("citybusxx*taichungxx*govxx*twzz*cmszz*apiyy*routeyy*"
							+ routeStrippedId + "yy*timetable?date=" + dateText);
					String html = fetchV2(httpPath, false);
					if (html == null || html.isEmpty()) {
						System.out.println("No HTML ID: " + routeId);
						continue;
					}

					JSONArray scheduleJson = null;
					try {
						JSONObject jobjTmp = new JSONObject(html);
						if (jobjTmp.has("schedules"))
							scheduleJson = jobjTmp.getJSONArray("schedules");
						if (scheduleJson == null || scheduleJson.length() == 0) {
							if (jobjTmp.has("headway")) {
								scheduleJson = jobjTmp.getJSONArray("headway");
								System.out.println("Headway schedule");
								parseHeadwayPeaks(routeId, scheduleJson, insertSet);
								try {
									httpPath = buildHttpUrl("citybusxx*taichungxx*govxx*twzz*cmszz*apiyy*routeyy*"
											+ routeStrippedId + "yy*schedule?date=" + dateText);
									html = fetchV2(httpPath, false);
									if (html == null || html.isEmpty()) {
										System.out.println("No HTML ID: " + routeId);
										// This continue leaves the single-pass loop, so the route
										// contributes frequency keys but no times.
										continue;
									}
									scheduleJson = new JSONArray(html);
								} catch (Exception e) {
								}
								headwayCount++;

							}
						}

					} catch (Exception e) {
					}

					if (scheduleJson == null) {
						System.out.println("No Route Id Page: " + httpPath);
						continue;
					}

					if (scheduleJson.length() > 0)
						daySet.add(dayOfWeek);
					for (int j = 0; j < scheduleJson.length(); j++) {
						JSONObject jobj = scheduleJson.getJSONObject(j);
						String tmStr = null, direction = null;

						try {
							tmStr = jobj.getString("schedule_time");

							direction = "" + (jobj.getInt("goback") - 1);
						} catch (Exception e) {
						}

						if (tmStr != null && direction != null) {
							HashMap dayMap = (HashMap) directionMap.get(direction);
							if (dayMap == null) {
								dayMap = new HashMap();
								directionMap.put(direction, dayMap);
							}
							// Times are grouped under today's digit, so each fetched time yields
							// one key for that day.
							ArrayList timeList = (ArrayList) dayMap.get(dayStr[todayIndex]);
							if (timeList == null) {
								timeList = new ArrayList();
								dayMap.put(dayStr[todayIndex], timeList);
							}
							timeList.add(tmStr);
							dayMap.put(dayStr[todayIndex], timeList);
						}
					}

				}

				for (Iterator it = directionMap.keySet().iterator(); it.hasNext();) {
					String directionStr = (String) it.next();
					HashMap dayMap = (HashMap) directionMap.get(directionStr);
					for (Iterator iter2 = dayMap.keySet().iterator(); iter2.hasNext();) {
						String dayIndex = (String) iter2.next();
						ArrayList timeList = (ArrayList) dayMap.get(dayIndex);

						for (Iterator it3=timeList.iterator();it3.hasNext();) {
							String tmStr=(String)it3.next();
							resultSet.add(routeId +","+dayIndex+","+directionStr+","+tmStr);
						}
					}
				}

			}

			// Stored keys for other weekdays are carried over; with today 4, "t,4,0,07:00" is
			// dropped unless fetched again, while "t,12345,0,07:00" is kept.
			for (Iterator it2 = oldSet.iterator(); it2.hasNext();) {
				String key = (String) it2.next();
				String[] parts = key.split(",");
				// parts[1] is weekdays string
				if (parts[1].equals("" + todayIndex)) {

				} else
					resultSet.add(key);
			}
			// Skipped when no route used headways, so the city's stored frequency rows then stay.
			if (insertSet.size() > 0) {
				insertFrequencyRows(conn, insertSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("N-Headway: " + headwayCount);

		System.out.println("Total Time Count for new Taichung Schedule2: "
				+ resultSet.size());
		return resultSet;
	}
	/**
	 * Refreshes rows whose route id starts with "htp" from HtmlScheduleParser, which returns each
	 * route's times grouped by direction; every time is stored with weekday "12345". An empty
	 * result is treated as a download failure and nothing is synced, so a failed fetch does not
	 * delete the stored rows.
	 */
	public static void syncHsinchu(Connection conn  ) {
		ReadBusInfoDB.clear();
		ReadBusInfoDB.initialize("citydb/bushsinchutechpark",
				"Zh_tw");

		String msg = countSchedules(conn, "routeid like 'htp%'", 0);
		HashSet oldSet = loadOldSchedule(conn, "routeid like 'htp%'");
		HashSet newSet = new HashSet();
		HtmlScheduleParser inst = new HtmlScheduleParser();
		for (Iterator iter = ReadBusInfoDB.allRouteIdList.iterator(); iter.hasNext();) {
			String routeId = (String) iter.next();
			HashMap groupList = inst.parseRoute(routeId);
			for (Iterator iter2 = groupList.keySet().iterator(); iter2.hasNext();) {
				String direction = (String) iter2.next();
				ArrayList scheduleList = (ArrayList) groupList.get(direction);
				for (Iterator iter3 = scheduleList.iterator(); iter3.hasNext();) {
					String timeStr = (String) iter3.next();
					newSet.add(routeId + "," + "12345" + "," + direction + ","
							+ timeStr);
				}
			}
		}

		if (newSet.size() == 0) {
			System.out
					.println("Download new schedule failed, can not proceed, please check the network connection");
		} else
			syncSchedules(conn, oldSet, newSet);
		String msg2 = countSchedules(conn, "routeid like 'htp%'", 1);
		System.out.println("Old shedule count:" + msg + ", new schedule count="
				+ msg2);
	}

	/**
	 * Logs the current counts for each filter without changing data: each filter's line is
	 * followed by " ==> " and its counts from countSchedules phase 1, and the whole log is then
	 * printed.
	 */
	public static void syncAllCityFilters(Connection conn) {
		String allFilters[] = new String[] { "routeid like 'sin%'",
				"routeid like 'kee%'", "routeid like 'tan%'",
				"routeid like 'kin%'", "routeid like 'tpe%' or routeId like 'ntp%'",
				"routeid like 'tch%'", "routeid like 'tao%'",
				"routeid like 'ksn%'",
				"routeId like 'tai%' or routeId like 'hua%'"
						+ " or routeId like 'yil%' or routeId like 'nan%'"
						+ " or routeId like 'chc%' or routeId like 'cyc%'"
						+ " or routeId like 'cyi%' or routeId like 'yun%'"
						+ " or routeId like 'mia%' or routeId like 'hsn%'"
						+ " or routeId like 'hsc%' or routeId like 'pin%'"
						+ " or routeId like 'pen%' or routeId like 'int%'",
				"routeid like 'pen%'" };
		log = new StringBuilder();
		for (int i = 0; i < allFilters.length; i++) {
			String routeFilter = allFilters[i];
			log.append(routeFilter + "\n");
			countSchedules(conn, routeFilter, 1);
		}
		System.out.println(log.toString());
	}
	/**
	 * Replaces all "sin" frequency and schedule rows with data from
	 * BusDataDownloader.buildRouteMap. Keys not starting with "SCH" read "route@direction@weekday"
	 * and hold "start@end@min@max" values, each inserted as one frequency row. Keys
	 * "SCH@route@direction@weekday" hold stop entries that become one schedule row with a fixed
	 * version text and full set to 1. Both tables are cleared for "sin" before inserting.
	 */
	public static void syncSinRoutes(Connection conn) {

		BusDataDownloader downloader = new BusDataDownloader();
		downloader.verbose = true;
		HashMap frequencyMap = downloader.buildRouteMap("tmp");
		try {
			countSchedules(conn, "routeId like 'sin%'", 0);
			Statement frequencyStmt;
			String query, routeId;

			frequencyStmt = conn.createStatement();
			query = "delete from " + frequencyTable + " where routeid like 'sin%'";
			frequencyStmt.executeUpdate(query);
			PreparedStatement insertFrequencyStmt = conn.prepareStatement(
					"insert into " + frequencyTable + " values(?,?,?,?,?,?,?)");

			Iterator it, it2;

			for (it = frequencyMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.startsWith("SCH"))
					continue;
				ArrayList timeList = (ArrayList) frequencyMap.get(key);
				String[] parts = key.split("@");
				routeId = "sin" + parts[0];
				String direction = parts[1];
				String weekday = parts[2];

				for (it2 = timeList.iterator(); it2.hasNext();) {
					String value2 = (String) it2.next();
					String[] parts2 = value2.split("@");
					String startStr = parts2[0];
					String endStr = parts2[1];
					String headwayMin = parts2[2];
					String headwayMax = parts2[3];
					insertFrequencyStmt.setString(1, routeId);
					insertFrequencyStmt.setString(2, direction);
					insertFrequencyStmt.setString(3, weekday);
					insertFrequencyStmt.setString(4, startStr);
					insertFrequencyStmt.setString(5, endStr);
					insertFrequencyStmt.setString(6, headwayMin);
					insertFrequencyStmt.setString(7, headwayMax);

					insertFrequencyStmt.executeUpdate();
				}
			}
			insertFrequencyStmt.close();
			query = "delete from " + scheduleTable + " where routeid like 'sin%'";
			frequencyStmt.executeUpdate(query);
			PreparedStatement insertScheduleStmt = conn.prepareStatement(
					"insert into " + scheduleTable + " "
					+ "(routeid,weekday,direction,version,arrivaltime,stoptime,full,ntime,nstation) values"
					+ "(?,?,?,'travel:Off-Peak Travel Time',?,?,1,?,?)");

			for (it = frequencyMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (!key.startsWith("SCH"))
					continue;
				ArrayList timeList = (ArrayList) frequencyMap.get(key);
				String[] parts = key.split("@");
				routeId = "sin" + parts[1];

				String direction = parts[2];
				String weekday = parts[3];
				StringBuilder sb = new StringBuilder();
				String lastStopNo = "";
				String lastTime = "";
				String firstArrivalTime="";
				// The chain stops at the first entry whose second "*" field compares lower than
				// the previous one: entries "1*06:00", "2*06:05" and "3*05:50" give stoptime
				// "1*06:00@2*06:05", arrival "06:00", ntime 2 and nstation 3, the full list size.
				for (it2 = timeList.iterator(); it2.hasNext();) {
					String value2 = (String) it2.next();
					String stopNo = value2.split("\\*")[1];

					if (!lastTime.isEmpty() && lastTime.compareTo(stopNo) > 0) {
						break;
					}
					if (sb.toString().isEmpty()){
						firstArrivalTime=value2.split("\\*")[1];
					}else{
						sb.append("@");
					}
					sb.append(value2);
					lastTime = stopNo;
				}

				insertScheduleStmt.setString(1, routeId);
				insertScheduleStmt.setString(2, weekday);
				insertScheduleStmt.setString(3, direction);
				insertScheduleStmt.setString(4, firstArrivalTime);
				insertScheduleStmt.setString(5, sb.toString());
				insertScheduleStmt.setInt(6, sb.toString().split("@").length);
				insertScheduleStmt.setInt(7, timeList.size());
				insertScheduleStmt.executeUpdate();
			}
			insertScheduleStmt.close();
			frequencyStmt.close();

			countSchedules(conn, "routeId like 'sin%'", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prints the stop-time arrays of metro routes whose id contains one of containsMrtLine's
	 * codes, for directions 0 and 1, fetched through TrainDataPreparer.fetchRouteStops.
	 */
	public static void printMrtSchedules(Connection conn) {

		ReadBusInfoDB.initialize("citydb/mrtsingapore", "Zh_tw");
		try {
			for (Iterator it = ReadBusInfoDB.allRouteIdList.iterator(); it
					.hasNext();) {
				String routeId = (String) it.next();
				if (!containsMrtLine(routeId))
					continue;
				String[] dirArr = new String[] { "0", "1" };
				for (int direction = 0; direction < dirArr.length; direction++) {
					String dir = dirArr[direction];
					ArrayList stopList = TrainDataPreparer.fetchRouteStops(routeId,
							dir);
					for (Iterator it2 = stopList.iterator(); it2.hasNext();) {
						JSONArray stopTimes = (JSONArray) it2.next();
						System.out.println(stopTimes);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Converts each "yyyy-MM-dd" string to its weekday digit, Calendar.DAY_OF_WEEK minus one, and
	 * concatenates them in input order, keeping repeats, so a Saturday then a Sunday give "60". A
	 * parse failure returns the digits gathered before it.
	 */
	public String weekdayDigitsOfDates(JSONArray dates) {
		String weekdays = "";
		try {
			for (int i = 0; i < dates.length(); i++) {
				String yyyymmdd = dates.getString(i);
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				Date d = f.parse(yyyymmdd);
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				boolean startsOnSunday = c.getFirstDayOfWeek() == Calendar.SUNDAY;
				int weekdayIndex = c.get(Calendar.DAY_OF_WEEK);
				weekdayIndex = weekdayIndex - 1;
				weekdays += weekdayIndex;
			}
			return weekdays;
		} catch (Exception e) {
			return weekdays;
		}
	}
	/**
	 * Groups one route's metro timetables as direction to weekday string to arrival times. An
	 * entry matches when its SubRouteID, cut to the city's sub-route length, or its RouteID equals
	 * the route id without its city prefix, and its Direction equals the direction being built.
	 * The weekday string lists each day whose ServiceDays flag is true or missing, so an entry
	 * without ServiceDays counts for "0123456". The last VersionID seen is saved in versionMap.
	 */
	public HashMap parseTimetables(String cityCode, String routeId,
			JSONArray mrtArr) {
		HashMap directionMap = new HashMap();
		try {

			ArrayList directionList = new ArrayList();
			directionList.add("0");
			directionList.add("1");
			String routeStrippedId = routeId.substring(3);
			String versionId = "";
			for (Iterator it = directionList.iterator(); it.hasNext();) {
				String directionStr = (String) it.next();
				HashMap weekDayMap = new HashMap();

				for (int i = 0; i < mrtArr.length(); i++) {
					JSONObject routeInfo = mrtArr.getJSONObject(i);
					String tempRouteId = null;
					int subRouteLen = CityCodes.subRouteIdLength(cityCode);
					if (subRouteLen != -1) {
						String subRouteId = routeInfo.getString("SubRouteID");
						if (subRouteId.length() > subRouteLen)
							subRouteId = subRouteId.substring(0, subRouteLen);
						tempRouteId = subRouteId;
						if (!subRouteId.equals(routeStrippedId))
							continue;
					} else {
						tempRouteId = routeInfo.getString("RouteID");
						if (!tempRouteId.equals(routeStrippedId))
							continue;
					}
					// Parse version id
					try {
						versionId = routeInfo.get("VersionID").toString();
					} catch (Exception e) {
					}
					int direction = -1;
					direction = routeInfo.getInt("Direction");
					String routeDirectionStr = "" + direction;
					if (!directionStr.equals(routeDirectionStr))
						continue;
					StringBuilder sb = new StringBuilder();
					for (int weekday = 0; weekday < WEEKDAY_NAMES.length; weekday++) {
						Boolean active = null;
						try {
							JSONObject obj = routeInfo.getJSONObject("ServiceDays");
							active = obj.getBoolean(WEEKDAY_NAMES[weekday]);
						} catch (Exception e) {
						}
						// Unlike parseDailyTimetables and parseFrequencies, a missing day flag
						// counts as service here.
						if (active == null || active)
							sb.append(weekday);
					}

					JSONArray busArr = null;
					try {
						busArr = routeInfo.getJSONArray("Timetables");
					} catch (Exception e) {
					}
					if (busArr == null)
						continue;
					for (int j = 0; j < busArr.length(); j++) {
						JSONObject obj = (JSONObject) busArr.getJSONObject(j);
						String arrivalTime = obj.getString("ArrivalTime");

						ArrayList weekDayList = (ArrayList) weekDayMap.get(sb
								.toString());
						if (weekDayList == null) {
							weekDayList = new ArrayList();
							weekDayList.add(arrivalTime);
							weekDayMap.put(sb.toString(), weekDayList);
						} else {
							weekDayList.add(arrivalTime);
						}
					}
					directionMap.put(directionStr, weekDayMap);
				}
			}
			this.versionMap.put( cityCode+ routeStrippedId, versionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directionMap;
	}

	public HashSet buildScheduleSet(String assembledRouteIds,
			HashSet headWaySet) {
		return buildScheduleSetWithVersion(assembledRouteIds, headWaySet, null);
	}

	/**
	 * Builds keys for a batch of routes given as "@"-joined ids of one city, such as
	 * "tpe12@tpe34". It fetches all their timetables in one request with an OData filter "RouteID
	 * eq '...' or ...", parses each route's times and frequencies, and adds headway keys to
	 * headWaySet in the insertFrequencyRows layout. Returns null when the fetch fails or version
	 * is neither null nor "v3".
	 */
	public HashSet buildScheduleSetWithVersion(String assembledRouteIds,
			HashSet headWaySet, String version) {
		HashSet result = new HashSet();
		String cityCode = assembledRouteIds.substring(0, 3);
		String routeId = assembledRouteIds.substring(3);
		String[] routeIdArr = assembledRouteIds.split("@");
		StringBuilder sb = new StringBuilder();
		for (String routeId2 : routeIdArr) {
			if (!sb.toString().isEmpty())
				sb.append(" or ");
			String strippedId2 = routeId2.substring(3);
			int subRouteIdLen = CityCodes.subRouteIdLength(cityCode);
			// For sub-route cities the stripped id is shortened at its end by the sub-route length
			// minus 4: with a length of 7, "1234567" becomes "1234", the RouteID sent in the
			// filter.
			if (subRouteIdLen != -1) {
				int deduct = subRouteIdLen - 4;
				strippedId2 = strippedId2.substring(0,
						strippedId2.length() - deduct);
			}
			sb.append("RouteID eq '" + strippedId2 + "'");
		}
		JSONArray mrtArr = null;
		if (version == null)
			mrtArr = fetchJsonArray(cityCode, sb.toString());
		else if (version.equals("v3"))
			mrtArr = fetchDailyJson(cityCode, sb.toString());
		if (mrtArr == null)
			return null;
		StringBuilder sb2 = new StringBuilder();

		HashMap versionMap = new HashMap();
		HashMap headwayHashMap = new HashMap();
		boolean bTrackVersion = false;
		// For "tpe" and "ntp" the weekday groups of one route, direction and time are merged, so a
		// time listed under "12345" and "6" becomes one key whose weekday field holds all six
		// digits, ordered by WeekdaySortComparator.
		if (cityCode.equals("tpe") || cityCode.equals("ntp")) {
			bTrackVersion = true;
		}
		for (String routeId2 : routeIdArr) {

			HashMap directionMap;
			if (cityCode.equals("tam") || cityCode.equals("kmr")) {
				directionMap = parseTimetables(cityCode, routeId2, mrtArr);
			} else {
				directionMap = parseDailyTimetables(cityCode, routeId2, mrtArr);
			}
			HashMap vList = new HashMap();
			HashMap headwayMap = parseFrequencies(cityCode, routeId2, mrtArr);
			for (Iterator it = directionMap.keySet().iterator(); it.hasNext();) {
				String directionStr = (String) it.next();
				HashMap weekDayMap = (HashMap) directionMap.get(directionStr);
				for (Iterator it2 = weekDayMap.keySet().iterator(); it2.hasNext();) {
					String weekdays = (String) it2.next();
					ArrayList timeList = (ArrayList) weekDayMap.get(weekdays);
					sb2 = new StringBuilder();
					for (Iterator it3 = timeList.iterator(); it3.hasNext();) {
						String time = (String) it3.next();
						result.add(routeId2 + "," + weekdays + ","
								+ directionStr + "," + time);
						if (bTrackVersion) {
							String hashKey = routeId2 + "," + directionStr + ","
									+ time;
							String[] weekdayArr = weekdays.split("");
							HashSet weekdaySet = (HashSet) versionMap.get(hashKey);
							if (weekdaySet == null) {
								weekdaySet = new HashSet();
								for (String weekday : weekdayArr) {
									if (!weekday.isEmpty())
										weekdaySet.add(weekday);
								}
								versionMap.put(hashKey, weekdaySet);
							} else {
								if (!weekdaySet.contains(weekdays)) {
									for (String weekday : weekdayArr) {
										if (!weekday.isEmpty())
											weekdaySet.add(weekday);
									}
								}
							}

						}

					}
				}

			}

			for (Iterator it = headwayMap.keySet().iterator(); it.hasNext();) {
				String directionStr = (String) it.next();
				HashMap weekDayMap = (HashMap) headwayMap.get(directionStr);
				for (Iterator it2 = weekDayMap.keySet().iterator(); it2.hasNext();) {
					String weekdays = (String) it2.next();
					ArrayList timeList = (ArrayList) weekDayMap.get(weekdays);
					for (Iterator it3 = timeList.iterator(); it3.hasNext();) {
						String time = (String) it3.next();
						// Headway items are "start_end_min_max"; joined with route and direction
						// on "_", the key later splits into six parts, which requires route ids
						// without underscores.
						String hashKey = routeId2 + "_" + directionStr + "_"
								+ time;
						String[] weekdayArr = weekdays.split("");
						HashSet weekdaySet = (HashSet) headwayHashMap.get(hashKey);
						if (weekdaySet == null) {
							weekdaySet = new HashSet();
							for (String weekday : weekdayArr) {
								if (!weekday.isEmpty())
									weekdaySet.add(weekday);
							}
							headwayHashMap.put(hashKey, weekdaySet);
						} else {
							if (!weekdaySet.contains(weekdays)) {
								for (String weekday : weekdayArr) {
									if (!weekday.isEmpty())
										weekdaySet.add(weekday);
								}
							}
						}
					}
				}
			}
		}

		if (bTrackVersion) {
			result.clear();
			for (Iterator it = versionMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				HashSet weekdaySet = (HashSet) versionMap.get(key);
				ArrayList weekdayList = new ArrayList();
				weekdayList.addAll(weekdaySet);
				Collections.sort(weekdayList, new WeekdaySortComparator(this));
				StringBuilder sb3 = new StringBuilder();
				for (Iterator it2 = weekdayList.iterator(); it2.hasNext();) {
					String weekday = (String) it2.next();
					sb3.append(weekday);
				}
				String[] parts = key.split(",");
				String query = parts[0] + "," + sb3.toString() + ","
						+ parts[1] + "," + parts[2];
				result.add(query);

				if (sb3.toString().length() > 7)
					System.out.println(query);

			}
		}
		// Each headway key is rebuilt as "route,weekdays,direction,start,end,min,max", with the
		// merged weekday digits ordered by TimeSortComparator.
		for (Iterator it = headwayHashMap.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			HashSet weekdaySet = (HashSet) headwayHashMap.get(key);
			ArrayList weekdayList = new ArrayList();
			weekdayList.addAll(weekdaySet);
			Collections.sort(weekdayList, new TimeSortComparator(this));
			StringBuilder sb3 = new StringBuilder();
			for (Iterator it2 = weekdayList.iterator(); it2.hasNext();) {
				String weekday = (String) it2.next();
				sb3.append(weekday);
			}
			String[] parts = key.split("_");
			String query = parts[0] + "," + sb3.toString() + "," + parts[1]
					+ "," + parts[2] + "," + parts[3] + "," + parts[4] + ","
					+ parts[5];
			headWaySet.add(query);
			if (sb3.toString().length() > 7)
				System.out.println(query);

		}
		return result;
	}

	public HashSet mergeScheduleSets(HashSet routeIdSet, HashSet headwayHashSet) {
		return mergeScheduleSetsWithVersion(routeIdSet, headwayHashSet,
				(String) null);
	}

	/**
	 * Splits the route ids into batches of 50 and merges the keys that buildScheduleSetWithVersion
	 * returns for each, so 120 routes give calls for 50, 50 and 20. A null batch result returns
	 * null for the whole set. versionMap is cleared first so it holds only these routes.
	 */
	public HashSet mergeScheduleSetsWithVersion(HashSet routeIdSet, HashSet headwayHashSet,
			String version) {
		int maxCount = 50;
		HashSet result = new HashSet();
		versionMap.clear();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Iterator it = routeIdSet.iterator(); it.hasNext();) {
			String routeId = (String) it.next();

			if (!sb.toString().isEmpty())
				sb.append("@");
			sb.append((String) routeId);
			count++;
			if (count != maxCount)
				continue;
			HashSet tmpSet = buildScheduleSetWithVersion(sb.toString(),
					headwayHashSet, version);
			if (tmpSet == null)
				return null;
			result.addAll(tmpSet);
			sb = new StringBuilder();
			count = 0;
		}
		if (!sb.toString().isEmpty()) {
			HashSet tmpSet = buildScheduleSetWithVersion(sb.toString(),
					headwayHashSet, version);
			if (tmpSet == null)
				return null;
			result.addAll(tmpSet);
		}
		return result;
	}

	/**
	 * Fetches timetable JSON for one city in one request, returning null when the download fails.
	 * The code picks the endpoint: "ntp" uses the NewTaipei path, "kmr" and "tam" use metro
	 * station timetables without gzip and a smaller field list, "int" keeps the intercity path,
	 * and any other code uses the city path named by CityCodeMapper. The filter is wrapped in
	 * parentheses except for "tan" and "kin". A body that is not a JSON array is printed and null
	 * is returned.
	 */
	public JSONArray fetchJsonArray(String city, String filter2) {
		boolean bGzip = true;
		JSONArray fMrtArr = null;

		try {

			String cityName = CityCodeMapper.toCityCode(city);
			String selectFilter = "&$select=RouteID,SubRouteID,Direction,Timetables,Frequencys,VersionID";
			String filter = filter2;
			if (!city.equals("tan") && !city.equals("kin"))
				filter = "(" + filter + ")";

			String busTimetableUrl = MotcAuth.getDefaultBaseUrl() + "/Bus/Schedule/InterCity/?$top=100000&$format=JSON";
			if (city.equals("ntp"))
				busTimetableUrl = MotcAuth.getDefaultBaseUrl()
						+ "/Bus/Schedule/City/NewTaipei/?$top=100000&$format=JSON";
			else if (city.equals("kmr")) {
				busTimetableUrl = MotcAuth.getDefaultBaseUrl();
				busTimetableUrl += "/Rail/Metro/StationTimeTable/KRTC"
						+ "?$top=100000&$format=JSON";
				selectFilter = "&$select=RouteID,Direction,Timetables,ServiceDays";
				bGzip = false;
			} else if (city.equals("tam")) {
				busTimetableUrl = MotcAuth.getDefaultBaseUrl();
				busTimetableUrl += "/Rail/Metro/StationTimeTable/TYMC"
						+ "?$top=100000&$format=JSON";
				selectFilter = "&$select=RouteID,Direction,Timetables,ServiceDays";
				bGzip = false;
			} else if (city.equals("int")) {

			} else {
				busTimetableUrl = MotcAuth.getDefaultBaseUrl() + "/Bus/Schedule/City/"
						+ cityName + "/?$top=100000&$format=JSON";
			}
			String response = fetchV2(busTimetableUrl + "&$filter="
					+ URLEncoder.encode(filter) + selectFilter, bGzip);

			if (response == null)
				return null;
			fMrtArr = new JSONArray(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fMrtArr;
	}

	/**
	 * Groups one route's timetables as direction to weekday string to first-stop time. For "tan"
	 * and "kin" the weekday string comes from the dates of SpecialDays with ServiceStatus 0, or
	 * else from the entry's Date; for other cities from ServiceDays or ServiceDay flags equal to
	 * 1, a missing flag meaning no service. Trips with an empty weekday string or no time are
	 * dropped. For "tan" and "kin" each time gets "@@" plus the first stop's sequence and name,
	 * and the weekday string is added to specialRouteKeys.
	 */
	public HashMap parseDailyTimetables(String city, String routeId,
			JSONArray mrtArr) {
		HashMap directionMap = new HashMap();
		try {

			ArrayList directionList = new ArrayList();
			directionList.add("0");
			directionList.add("1");
			String routeStrippedId = routeId.substring(3);
			String versionId = "";
			for (Iterator it = directionList.iterator(); it.hasNext();) {
				String directionStr = (String) it.next();
				HashMap weekDayMap = new HashMap();

				for (int i = 0; i < mrtArr.length(); i++) {
					JSONObject routeInfo = mrtArr.getJSONObject(i);
					String tempRouteId = null;
					int subRouteLen = CityCodes.subRouteIdLength(city);
					if (subRouteLen != -1) {
						String subRouteId = routeInfo.getString("SubRouteID");
						if (subRouteId.length() > subRouteLen)
							subRouteId = subRouteId.substring(0, subRouteLen);
						tempRouteId = subRouteId;
						if (!subRouteId.equals(routeStrippedId))
							continue;
					} else {
						tempRouteId = routeInfo.getString("RouteID");
						if (!tempRouteId.equals(routeStrippedId))
							continue;
					}
					// Parse version id
					try {
						versionId = routeInfo.get("VersionID").toString();
					} catch (Exception e) {
					}
					int direction = -1;
					direction = routeInfo.getInt("Direction");
					String routeDirectionStr = "" + direction;
					if (!directionStr.equals(routeDirectionStr))
						continue;

					JSONArray busArr = null;
					try {
						busArr = routeInfo.getJSONArray("Timetables");
					} catch (Exception e) {
					}
					if (busArr == null)
						continue;
					for (int j = 0; j < busArr.length(); j++) {

						JSONObject busJson = busArr.getJSONObject(j);
						StringBuilder sb = new StringBuilder();
						if (city.equals("tan") || city.equals("kin")) {
							if (busJson.has("SpecialDays")) {
								JSONArray specialDayArr = busJson
										.getJSONArray("SpecialDays");
								for (int divideIndex = 0; divideIndex < specialDayArr
										.length(); divideIndex++) {
									JSONObject divideJobj = specialDayArr
											.getJSONObject(divideIndex);
									JSONArray dates = divideJobj.getJSONArray("Dates");

									int status = divideJobj.getInt("ServiceStatus");
									if (status == 0)
										sb.append(weekdayDigitsOfDates(dates));
								}
							} else {
								if (routeInfo.has("Date")) {
									String dateStr = routeInfo.getString("Date")
											.substring(0, 10);
									String weekDays = weekdayDigitsOf(dateStr);
									if (!weekDays.isEmpty())
										sb.append(weekDays);
								}
							}

						} else {
							for (int weekday = 0; weekday < WEEKDAY_NAMES.length; weekday++) {
								Boolean active = null;
								Integer iActive = null;
								try {
									JSONObject obj = busJson.getJSONObject("ServiceDays");
									iActive = obj.getInt(WEEKDAY_NAMES[weekday]);
								} catch (Exception e) {
								}
								if (iActive == null) {
									try {
										JSONObject obj = busJson.getJSONObject("ServiceDay");
										iActive = obj.getInt(WEEKDAY_NAMES[weekday]);
									} catch (Exception e) {
									}
								}
								if (iActive == null) {
								} else {
									active = iActive == 1;
								}
								if (active != null && active)
									sb.append(weekday);
							}
						}
						if (sb.toString().isEmpty())
							continue;
						JSONArray stopTimes = busJson.getJSONArray("StopTimes");
						int firstStopNo = 10000;
						String time = "";
						String stationName = "";
						// Take the time of the stop with the lowest sequence
						for (int stopIndex = 0; stopIndex < stopTimes.length(); stopIndex++) {
							JSONObject timeJson = (JSONObject) stopTimes
									.getJSONObject(stopIndex);
							int stopNo = timeJson.getInt("StopSequence");

							if (stopNo < firstStopNo) {
								try {
									time = timeJson.getString("ArrivalTime");

								} catch (Exception e) {

								}
								if (time.isEmpty())
									time = timeJson.getString("DepartureTime");
								stationName = timeJson.getJSONObject("StopName")
										.getString("Zh_tw");
								firstStopNo = stopNo;
							}

						}
						if (time.isEmpty())
							continue;
						ArrayList weekDayList = (ArrayList) weekDayMap.get(sb
								.toString());
						if (city.equals("tan") || city.equals("kin")) {

							// A first stop with sequence 1 named A at 06:40 gives "06:40@@1_A";
							// insertScheduleRow later stores "1_A" as the version.
							time += "@@" + firstStopNo + "_" + stationName;
							specialRouteKeys.add(sb.toString());
						}
						if (weekDayList == null) {
							weekDayList = new ArrayList();
							weekDayList.add(time);
							weekDayMap.put(sb.toString(), weekDayList);
						} else {
							weekDayList.add(time);
						}
					}
					directionMap.put(directionStr, weekDayMap);
				}
			}
			this.versionMap.put(city+ routeStrippedId,versionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directionMap;
	}
	/**
	 * Lists a city's route ids as city code plus API id. For sub-route cities each SubRouteID cut
	 * to the sub-route length becomes an id and repeats collapse in the set; otherwise RouteID is
	 * used. Endpoints follow fetchJsonArray's choice, with $top=10000 for city routes. A failed
	 * download or any parse error ends in the catch, which returns null.
	 */
	public HashSet fetchRouteIds(String city) {
		HashSet routeIdList = new HashSet();
		try {
			String cityName = CityCodeMapper.toCityCode(city);
			String selectFilter = "&$select=RouteID,SubRoutes";
			String busRouteUrl = MotcAuth.getDefaultBaseUrl() + "/Bus/Route/InterCity/?$top=100000&$format=JSON";

			boolean bGzip = true;
			if (city.equals("ntp")) {
				busRouteUrl = MotcAuth.getDefaultBaseUrl()
						+ "/Bus/Route/City/NewTaipei/?$top=100000&$format=JSON";
			} else if (city.equals("kmr")) {
				busRouteUrl = MotcAuth.getDefaultBaseUrl();
				busRouteUrl += "/Rail/Metro/Route/KRTC"
						+ "?$top=100000&$format=JSON";
				bGzip = false;
				selectFilter = "&$select=RouteID";

			} else if (city.equals("tam")) {
				busRouteUrl = MotcAuth.getDefaultBaseUrl();
				busRouteUrl += "/Rail/Metro/Route/TYMC"
						+ "?$top=100000&$format=JSON";
				bGzip = false;
				selectFilter = "&$select=RouteID";
			} else if (city.equals("int")) {

			} else
				busRouteUrl = MotcAuth.getDefaultBaseUrl() + "/Bus/Route/City/" + cityName
						+ "/?$top=10000&$format=JSON";

			String response = fetchV2(busRouteUrl + selectFilter, bGzip);

			JSONArray fMrtArr = new JSONArray(response);
			for (int i = 0; i < fMrtArr.length(); i++) {
				JSONObject busJson = (JSONObject) fMrtArr.getJSONObject(i);
				String fRouteId = busJson.getString("RouteID");
				int subRouteIdLen = CityCodes.subRouteIdLength(city);
				if (subRouteIdLen != -1) {
					JSONArray subRouteArr = busJson.getJSONArray("SubRoutes");
					for (int j = 0; j < subRouteArr.length(); j++) {
						JSONObject subRouteJson = subRouteArr.getJSONObject(j);
						String subRouteId = subRouteJson.getString("SubRouteID");
						subRouteId = subRouteId.substring(0, subRouteIdLen);
						String assembledId = city + subRouteId;
						routeIdList.add(assembledId);

					}
				} else {
					String assembledId = city + fRouteId;
					routeIdList.add(assembledId);
				}
			}
			return routeIdList;
		} catch (Exception e) {
			e.printStackTrace();
			routeIdList = null;
		}
		return routeIdList;
	}
	/**
	 * Fetches daily timetables from the v3 base URL and returns the "DailyTimeTables" array of the
	 * response object, or null on failure; gzip is not requested. Endpoint choice and parentheses
	 * follow fetchJsonArray, except that the TYMC branch answers to the code "tamV3".
	 */
	public JSONArray fetchDailyJson(String city, String filter2) {
		JSONArray fMrtArr = null;
		try {
			String cityName = CityCodeMapper.toCityCode(city);
			String selectFilter = "&$select=Date,RouteID,SubRouteID,Direction,Timetables";
			String filter = filter2;
			if (!city.equals("tan") && !city.equals("kin"))
				filter = "(" + filter + ")";
			String busTimetableUrl = MotcAuth.getV3BaseUrl() + "/Bus/DailyTimeTable/InterCity/"
					+ "?$top=100000&$format=JSON";
			if (city.equals("ntp")) {
				busTimetableUrl = MotcAuth.getV3BaseUrl()
						+ "/Bus/DailyTimeTable/City/NewTaipei/"
						+ "?$top=100000&$format=JSON";
			} else if (city.equals("kmr")) {
				busTimetableUrl = MotcAuth.getV3BaseUrl();
				busTimetableUrl += "/Rail/Metro/StationTimeTable/KRTC"
						+ "?$top=100000&$format=JSON";
				selectFilter = "&$select=RouteID,Direction,Timetables,ServiceDays";
			} else if (city.equals("tamV3")) {
				busTimetableUrl = MotcAuth.getDefaultBaseUrl();
				busTimetableUrl += "/Rail/Metro/StationTimeTable/TYMC"
						+ "?$top=100000&$format=JSON";
				selectFilter = "&$select=RouteID,Direction,Timetables,ServiceDays";
			} else if (city.equals("int")) {

			} else {
				busTimetableUrl = MotcAuth.getV3BaseUrl() + "/Bus/DailyTimeTable/City/"
						+ cityName + "/" + "?$top=100000&$format=JSON";
			}
			String response = fetchV2(busTimetableUrl + "&$filter="
					+ URLEncoder.encode(filter) + selectFilter, false);
			if (response == null)
				return null;
			JSONObject jsonObj = new JSONObject(response);
			fMrtArr = jsonObj.getJSONArray("DailyTimeTables");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fMrtArr;
	}

	/**
	 * Groups one route's frequency entries as direction to weekday string to "start_end_min_max",
	 * matching entries as parseDailyTimetables does. Weekday digits come from ServiceDays or
	 * ServiceDay flags equal to 1: Monday to Friday with StartTime 06:00, EndTime 09:00 and
	 * headways 8 and 12 gives "12345" holding "06:00_09:00_8_12". Entries with no active day are
	 * skipped.
	 */
	public HashMap parseFrequencies(String city, String routeId,
			JSONArray mrtArr) {
		HashMap directionMap = new HashMap();
		try {

			ArrayList directionList = new ArrayList();
			directionList.add("0");
			directionList.add("1");
			String routeStrippedId = routeId.substring(3);
			for (Iterator it = directionList.iterator(); it.hasNext();) {
				String directionStr = (String) it.next();
				HashMap weekDayMap = new HashMap();

				for (int i = 0; i < mrtArr.length(); i++) {
					JSONObject routeInfo = mrtArr.getJSONObject(i);
					String tempRouteId = null;
					int subRouteLen = CityCodes.subRouteIdLength(city);
					if (subRouteLen != -1) {
						String subRouteId = routeInfo.getString("SubRouteID");
						if (subRouteId.length() > subRouteLen)
							subRouteId = subRouteId.substring(0, subRouteLen);
						tempRouteId = subRouteId;
						if (!subRouteId.equals(routeStrippedId))
							continue;
					} else {
						tempRouteId = routeInfo.getString("RouteID");
						if (!tempRouteId.equals(routeStrippedId))
							continue;
					}
					// Parse version id
					try {

						routeInfo.get("VersionID").toString();
					} catch (Exception e) {
					}
					int direction = -1;

					direction = routeInfo.getInt("Direction");
					String routeDirectionStr = "" + direction;
					if (!directionStr.equals(routeDirectionStr))
						continue;

					JSONArray freqArr = null;
					try {
						freqArr = routeInfo.getJSONArray("Frequencys");
					} catch (Exception e) {
					}
					if (freqArr == null)
						continue;
					for (int j = 0; j < freqArr.length(); j++) {
						JSONObject freqJson = (JSONObject) freqArr.getJSONObject(j);
						StringBuilder sb = new StringBuilder();

						for (int weekday = 0; weekday < WEEKDAY_NAMES.length; weekday++) {
							Integer iActive = null;
							try {
								JSONObject obj = freqJson.getJSONObject("ServiceDays");
								iActive = obj.getInt(WEEKDAY_NAMES[weekday]);
							} catch (Exception e) {
							}
							if (iActive == null) {
								try {
									JSONObject obj = freqJson.getJSONObject("ServiceDay");
									iActive = obj.getInt(WEEKDAY_NAMES[weekday]);
								} catch (Exception e) {
								}
							}

							if (iActive != null && iActive == 1)
								sb.append(weekday);
						}

						if (sb.toString().isEmpty())
							continue;

						String startTime = freqJson.getString("StartTime");
						String endTime = freqJson.getString("EndTime");
						String minHeadway = freqJson.get("MinHeadwayMins").toString();
						String maxHeadway = freqJson.get("MaxHeadwayMins").toString();
						String time = startTime + "_" + endTime + "_"
								+ minHeadway + "_" + maxHeadway;
						ArrayList weekDayList = (ArrayList) weekDayMap.get(sb.toString());
						if (weekDayList == null) {
							weekDayList = new ArrayList();
							weekDayList.add(time);
							weekDayMap.put(sb.toString(), weekDayList);
						} else {
							weekDayList.add(time);
						}
					}
					directionMap.put(directionStr, weekDayMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directionMap;
	}
}
