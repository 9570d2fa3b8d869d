package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the route page of the Hsinchu Science Park shuttle buses (htp), traffic.sipa.gov.tw/info/{route}.html.
 * The page holds, per direction N (0 or 1), a {@code <table class="timetable dirN">} whose cells are the
 * departure times, and a {@code <table class="estimate dirN">} with one row per stop in order: sequence,
 * stop name, then "N分" (minutes until the bus comes) or the scheduled "HH:mm" of a bus not yet departed.
 */
public class HtmlScheduleParser {

	private static final Pattern timetablePattern = Pattern.compile("<table class=\"timetable dir([01])\">(.*?)</table>");
	private static final Pattern estimatePattern = Pattern.compile("<table class=\"estimate dir([01])\">(.*?)</table>");
	private static final Pattern rowPattern = Pattern.compile("<tr>(.*?)</tr>");
	private static final Pattern cellPattern = Pattern.compile("<td.*?>(.*?)</td>");
	private static final Pattern timePattern = Pattern.compile("(\\d{1,2}:\\d{2})");
	private static final Pattern minutesPattern = Pattern.compile("(\\d+)\\s*分");

	// 方向 ("0"/"1") → 發車時刻 "HH:mm"; 下載失敗時為空
	public HashMap parseRoute(String routeId) {
		HashMap directions = new HashMap();
		String html = download(routeId);
		if (html == null) return directions;
		Matcher table = timetablePattern.matcher(html);
		while (table.find()) {
			ArrayList times = new ArrayList();
			Matcher cell = cellPattern.matcher(table.group(2));
			while (cell.find()) {
				Matcher time = timePattern.matcher(cell.group(1));
				if (time.find()) times.add(time.group(1).length() == 4 ? "0" + time.group(1) : time.group(1));
			}
			directions.put(table.group(1), times);
		}
		return directions;
	}

	// 各站到站時間寫入 EstimateTimeInfo: "N分" 為秒數, 尚未發車 (-98) 時刻放在 platform, 末班駛離 -3;
	// 完成後 resultMap 裡已有的 routeId 標為 1. 回傳方向 → 各站的時間文字
	public HashMap parseRoute(String routeId, HashMap resultMap, Object lock) {
		HashMap directions = new HashMap();
		String html = download(routeId);
		ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (html != null && stopInfos != null) {
			EstimateTimeInfo.clear(routeId);
			Matcher table = estimatePattern.matcher(html);
			while (table.find()) {
				String goBack = table.group(1);
				ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
				for (StopInfo stopInfo : stopInfos)
					if (stopInfo.goBack.equals(goBack)) stops.add(stopInfo);
				ArrayList texts = new ArrayList();
				Matcher row = rowPattern.matcher(table.group(2));
				for (int i = 0; row.find() && i < stops.size(); i++) {
					ArrayList cells = new ArrayList();
					Matcher cell = cellPattern.matcher(row.group(1));
					while (cell.find()) cells.add(cell.group(1).trim());
					if (cells.size() < 3) continue;
					String text = (String) cells.get(2);
					texts.add(text);
					Matcher minutes = minutesPattern.matcher(text);
					Matcher time = timePattern.matcher(text);
					if (minutes.find())
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stops.get(i).stopId, null, "", "", Integer.parseInt(minutes.group(1)) * 60, null);
					else if (time.find())
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stops.get(i).stopId, null, time.group(1), "", -98, null);
					else if (text.contains("末班"))
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stops.get(i).stopId, null, "", "", -3, null);
				}
				directions.put(goBack, texts);
			}
		}
		synchronized (lock) {
			if (resultMap.get(routeId) != null) resultMap.put(routeId, 1);
		}
		return directions;
	}

	// 網頁 (UTF-8, 換行已去掉); HTTP 200 以外或錯誤時為 null
	private static String download(String routeId) {
		try {
			URL url = new URL("http://traffic.sipa.gov.tw/info/" + routeId.substring(3) + ".html");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			return FileUtil.readText(connection.getInputStream()).replace("\r", "").replace("\n", "");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
