package com.calretro.stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

/**
 * Stand-in server: the New Taipei Metro train monitor, GET http://trainsmonitor.ntmetro.com.tw/ (the Danhai LRT's
 * arrivals, BusDataFetcher.loadMetroTimes). Two "table table-striped" tables, 往崁頂 (towards the last station of
 * stubs/data/ntmetro/station.csv) then 往紅樹林 (towards the first): a row per station, "name(code)", the next train
 * ("n 分鐘", 即將進站 within the minute, 尚未發車 before the first departure, 末班車已過 after the last) and where it
 * goes, from today's service in service.csv (each train leaving its terminal every headway minutes from first to last
 * departure, as NtmetroHandler's timetables) and the time in Taipei (Timetable.now).
 */
public class NtmetroMonitorHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		List<String[]> stations = Data.csv("ntmetro/station.csv");
		String[] first = stations.get(0), last = stations.get(stations.size() - 1);
		int total = Integer.parseInt(last[2]), now = Timetable.now("Asia/Taipei");
		String weekday = String.valueOf(LocalDate.now(ZoneId.of("Asia/Taipei")).getDayOfWeek().getValue() % 7);
		String[] day = null;
		for (String[] service : Data.csv("ntmetro/service.csv")) {
			if (service[0].contains(weekday)) {
				day = service;
			}
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (int direction = 0; direction < 2; direction++) {
			String towards = direction == 0 ? last[1] : first[1];
			html.append("<h4>往").append(towards).append("</h4>\n<table class=\"table table-striped\">\n<tr><th>車站</th><th>到站</th><th>終點</th></tr>\n");
			for (int i = 0; i < stations.size(); i++) {
				String[] s = stations.get(direction == 0 ? i : stations.size() - 1 - i);
				int minutes = direction == 0 ? Integer.parseInt(s[2]) : total - Integer.parseInt(s[2]);
				html.append("<tr><td>").append(s[1]).append('(').append(s[0]).append(")</td><td><div>").append(next(day, minutes, now))
						.append("</div></td><td><div>").append(towards).append("</div></td></tr>\n");
			}
			html.append("</table>\n");
		}
		return NtmetroHandler.html(html.append("</body></html>"));
	}

	// the next train at a station the given minutes from its terminal
	static String next(String[] day, int minutes, int now) {
		int from = NtmetroHandler.toMinutes(day[1]) * 60, to = NtmetroHandler.toMinutes(day[2]) * 60, headway = Integer.parseInt(day[3]) * 60;
		if (now < from) {
			return "尚未發車";
		}
		int offset = minutes * 60, trip = Math.max(0, (now - offset - from + headway - 1) / headway);
		if (from + trip * headway > to) {
			return "末班車已過";
		}
		int wait = (from + trip * headway + offset - now) / 60;
		return wait == 0 ? "即將進站" : wait + " 分鐘";
	}
}
