package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Loads timetable pages and reads the train information of a station out of them.
public class RouteHtmlLoader {
	private static final String USER_AGENT = "Mozilla/5.0";

	/**
	 * GETs the page and returns its UTF-8 body, or null when the reply is not HTTP 200 or the
	 * request fails. An argument that is not a URL is a Taoyuan route id (BusScheduleUpdater): its
	 * timetable comes from the own server as four "$"-separated groups (weekday go, weekday back,
	 * weekend go, weekend back) of "@"-separated HH:mm times, "-" for an empty group.
	 */
	public static String fetchHtml(String url) {
		if (!url.contains("://")) {
			return UrlParts.fetchText(ServerConfig.getServerAddress() + UrlParts.getPrefix() + "getTaoyuanSchedule"
					+ UrlParts.getSuffix() + "?routeid=" + url, 5000, 10000);
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setRequestProperty("User-Agent", USER_AGENT);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println("fetchHtml " + url + ": HTTP " + con.getResponseCode());
				return null;
			}
			String html = FileUtil.readText(con.getInputStream());
			con.disconnect();
			return html;
		} catch (Exception e) {
			System.err.println("fetchHtml " + url + ": " + e);
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Train information of one station towards a terminal: each table row of three cells (day
	 * type, first train, last train) is added to stops as {seq, stopCode, day, first, last}. Rows
	 * of another shape, and a null page, add nothing.
	 */
	public static void parseStops(String content, JSONArray stops, int masterNo, String stopCode) {
		if (content == null)
			return;
		Matcher m = Pattern.compile("<tr[^>]*>\\s*<td[^>]*>(.*?)</td>\\s*<td[^>]*>(.*?)</td>\\s*<td[^>]*>(.*?)</td>\\s*</tr>",
				Pattern.DOTALL).matcher(content);
		try {
			while (m.find()) {
				JSONObject o = new JSONObject();
				o.put("seq", masterNo);
				o.put("stopCode", stopCode);
				o.put("day", m.group(1).replaceAll("<.*?>", "").trim());
				o.put("first", m.group(2).replaceAll("<.*?>", "").trim());
				o.put("last", m.group(3).replaceAll("<.*?>", "").trim());
				stops.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
