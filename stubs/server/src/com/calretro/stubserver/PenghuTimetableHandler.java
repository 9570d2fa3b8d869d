package com.calretro.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: Penghu county bus timetable pages, GET https://www.penghu.gov.tw/phpto/home.jsp?id={page}.
 * An HTML page with one {@code <table class="table01">} per route direction on that page: a header row, then
 * one row per stop (sequence, stop name, then the time the bus passes it on each departure, a column per
 * departure). Computed from stubs/data/penghu/timetable.csv (page, route, direction, departures, minutes
 * from the first stop) and the stops of stubs/data/citydb/buspenghu. An unknown page has no table.
 */
public class PenghuTimetableHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		Map<String, String> names = new HashMap<>();
		for (String[] l : Data.csv("citydb/buspenghu/stoplocation")) {
			names.put(l[0], l[2]);
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (String[] t : Data.csv("penghu/timetable.csv")) {
			if (!t[0].equals(request.param("id"))) {
				continue;
			}
			List<String> stops = new ArrayList<>();
			for (String[] s : Data.csv("citydb/buspenghu/stop")) {
				if (s[2].equals(t[1]) && s[0].equals(t[2])) {
					stops.add(names.get(s[4]));
				}
			}
			String[] departures = t[3].split(" "), minutes = t[4].split(" ");
			html.append("<table class=\"table01\">\n<tr><th>站序</th><th>站名</th>");
			for (int d = 0; d < departures.length; d++) {
				html.append("<th>第").append(d + 1).append("班</th>");
			}
			html.append("</tr>\n");
			for (int i = 0; i < stops.size(); i++) {
				html.append("<tr><td>").append(i + 1).append("</td><td>").append(stops.get(i)).append("</td>");
				for (String d : departures) {
					html.append("<td align=\"center\">").append(Minutes.text(Minutes.of(d) + Integer.parseInt(minutes[i]))).append("</td>");
				}
				html.append("</tr>\n");
			}
			html.append("</table>\n");
		}
		return new Response(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes("UTF-8"));
	}
}
