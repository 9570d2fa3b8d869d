package com.calretro.stubserver;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server: Hsinchu Science Park shuttle route pages, GET http://traffic.sipa.gov.tw/info/{route}.html.
 * Per direction N: {@code <table class="timetable dirN">} with the departures, and {@code <table class="estimate dirN">}
 * with a row per stop (sequence, name, then "N分" until the next bus, the scheduled HH:mm when that bus has
 * not left its first stop yet, or 末班駛離 after the last one). Computed from stubs/data/htp/timetable.csv
 * (route, direction, departures, minutes from the first stop), the stops of stubs/data/citydb/bushsinchutechpark
 * and the time in Taipei. An unknown route gets 404.
 */
public class SipaRouteHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String route = "htp" + request.segments()[1].replace(".html", "");
		Map<String, String> names = new HashMap<>();
		for (String[] l : Data.csv("citydb/bushsinchutechpark/stoplocation")) {
			names.put(l[0], l[2]);
		}
		int now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay() / 60;
		StringBuilder html = new StringBuilder();
		for (String[] t : Data.csv("htp/timetable.csv")) {
			if (!("htp" + t[0]).equals(route)) {
				continue;
			}
			String[] departures = t[2].split(" "), minutes = t[3].split(" ");
			html.append("<h3>").append(t[1].equals("0") ? "去程" : "回程").append("</h3>\n<table class=\"timetable dir").append(t[1]).append("\"><tr>");
			for (String d : departures) {
				html.append("<td>").append(d).append("</td>");
			}
			html.append("</tr></table>\n<table class=\"estimate dir").append(t[1]).append("\">\n");
			int i = 0;
			for (String[] s : Data.csv("citydb/bushsinchutechpark/stop")) {
				if (!s[2].equals(route) || !s[0].equals(t[1]) || i >= minutes.length) {
					continue;
				}
				int offset = Integer.parseInt(minutes[i++]);
				String text = "末班駛離";
				for (String d : departures) {
					int start = Minutes.of(d);
					if (start + offset >= now) {
						text = start > now ? Minutes.text(start + offset) : (start + offset - now) + "分";
						break;
					}
				}
				html.append("<tr><td>").append(i).append("</td><td>").append(names.get(s[4])).append("</td><td>").append(text).append("</td></tr>\n");
			}
			html.append("</table>\n");
		}
		if (html.length() == 0) {
			return Response.text(404, "stub server: no Science Park route " + route);
		}
		return new Response(200, "text/html; charset=utf-8", ("<html><body>\n" + html + "</body></html>").getBytes("UTF-8"));
	}
}
