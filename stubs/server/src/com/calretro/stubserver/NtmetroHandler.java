package com.calretro.stubserver;

import java.util.List;

/**
 * Stand-in server: the New Taipei Metro timetable pages, GET https://www.ntmetro.com.tw/content/?parent_id=10679.
 * Without id: the index, whose "content_10_1" block links each station's page (&id=code). With id: that
 * station's page, an h3 "code name站 時刻表" and, per direction the station is served in (往崁頂 = towards the
 * last station of stubs/data/ntmetro/station.csv, 往紅樹林 = towards the first), one table3_8 table per service
 * day of service.csv (12345, then 06): a row per hour with the minutes of the trains that pass, each train
 * leaving its terminal every headway minutes from first to last departure.
 */
public class NtmetroHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		List<String[]> stations = Data.csv("ntmetro/station.csv");
		String id = request.param("id");
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (id == null) {
			html.append("<div class=\"menu\">路網圖</div>\n<div class=\"content_10_1\"><ul>\n");
			for (String[] s : stations) {
				html.append("<li><a href=\"/content/?parent_id=10679&id=").append(s[0]).append("\">").append(s[1]).append("</a></li>\n");
			}
			return html(html.append("</ul></div>\n</body></html>"));
		}
		int index = -1;
		for (int i = 0; i < stations.size(); i++) {
			if (stations.get(i)[0].equals(id)) {
				index = i;
			}
		}
		if (index < 0) {
			return Response.text(404, "stub server: no New Taipei Metro station " + id);
		}
		String[] station = stations.get(index), first = stations.get(0), last = stations.get(stations.size() - 1);
		int offset = Integer.parseInt(station[2]), total = Integer.parseInt(last[2]);
		html.append("<h3>").append(station[0]).append(' ').append(station[1]).append("站 時刻表<br/></h3>\n");
		for (int direction = 0; direction < 2; direction++) {
			if (index == (direction == 0 ? stations.size() - 1 : 0)) {
				continue;	// a terminal has no trains towards itself
			}
			String towards = direction == 0 ? last[1] : first[1];
			int minutes = direction == 0 ? offset : total - offset;
			for (String[] day : Data.csv("ntmetro/service.csv")) {
				html.append("<table class=\"table3_8\">\n<tr><td colspan=\"2\">往").append(towards).append("<br/>")
						.append(day[0].equals("06") ? "假日" : "平日").append("</td></tr>\n");
				int from = toMinutes(day[1]) + minutes, to = toMinutes(day[2]) + minutes, headway = Integer.parseInt(day[3]);
				for (int hour = from / 60; hour <= to / 60; hour++) {
					html.append(String.format("<tr><td>%02d</td><td>", hour));
					for (int t = from; t <= to; t += headway) {
						if (t / 60 == hour) {
							html.append(String.format("%02d ", t % 60));
						}
					}
					html.append("</td></tr>\n");
				}
				html.append("</table>\n");
			}
		}
		return html(html.append("</body></html>"));
	}

	static int toMinutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	static Response html(CharSequence html) {
		return new Response(200, "text/html; charset=utf-8", html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
