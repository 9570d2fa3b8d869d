/*
 * Answers PTX bus Route, Schedule and DailyTimeTable queries with JSON built from CSV rows grouped
 * by sub-route and direction. The only query option read is the RouteID clauses of $filter. Other
 * OData filters, $select, $top and $format are ignored, and the answer is always JSON, unlike PTX,
 * which applies them.
 */
package com.calretro.stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server: PTX bus routes and timetables (http://ptx.transportdata.tw/MOTC/...), for BusScheduleUpdater:
 * GET v2/Bus/Route/{City/{city}|InterCity}/ (RouteID, SubRoutes[SubRouteID]),
 * v2/Bus/Schedule/{City/{city}|InterCity}/ (per sub-route and direction: Timetables with ServiceDay and the first
 * stop's StopTimes, Frequencys, VersionID) and v3/Bus/DailyTimeTable/{City/{city}|InterCity}/ ({DailyTimeTables:
 * today's departures in Taipei, with Date}); $filter "RouteID eq '…' or …" keeps those routes. Computed from
 * stubs/data/ptx/busschedule.csv and busfrequency.csv.
 */
public class PtxBusScheduleHandler implements Handler {
	private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	@Override
	public Response handle(Request request) throws Exception {
		String[] seg = request.segments();
		// MOTC, v2|v3, Bus, Route|Schedule|DailyTimeTable, City, {city} | InterCity
		String kind = seg[3], city = seg[4].equals("City") ? seg[5] : seg[4];
		List<String> routeIds = new ArrayList<>();
		Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher(String.valueOf(request.param("$filter")));
		while (m.find()) {
			routeIds.add(m.group(1));
		}
		// sub-route and direction → their rows
		Map<String, List<String[]>> timetables = rows("ptx/busschedule.csv", city, routeIds);
		Map<String, List<String[]>> frequencies = rows("ptx/busfrequency.csv", city, routeIds);
		StringBuilder json = new StringBuilder();
		if (kind.equals("Route")) {
			Map<String, StringBuilder> routes = new LinkedHashMap<>();
			for (List<String[]> rows : timetables.values()) {
				String[] r = rows.get(0);
				StringBuilder subRoutes = routes.computeIfAbsent(r[1], k -> new StringBuilder());
				if (r[3].equals("0")) {
					subRoutes.append(subRoutes.length() > 0 ? "," : "").append("{\"SubRouteID\":\"").append(r[2]).append("\"}");
				}
			}
			for (Map.Entry<String, StringBuilder> e : routes.entrySet()) {
				json.append(json.length() > 0 ? "," : "").append("{\"RouteID\":\"").append(e.getKey()).append("\",\"SubRoutes\":[")
						.append(e.getValue()).append("]}");
			}
			return answer(request, "[" + json + "]");
		}
		LocalDate today = LocalDate.now(ZoneId.of("Asia/Taipei"));
		int weekday = today.getDayOfWeek().getValue() % 7;
		for (Map.Entry<String, List<String[]>> e : timetables.entrySet()) {
			String[] r = e.getValue().get(0);
			StringBuilder tables = new StringBuilder();
			for (String[] t : e.getValue()) {
				if (kind.equals("DailyTimeTable") && t[4].charAt(weekday) != '1') {
					continue;
				}
				for (String time : t[6].split(" ")) {
					tables.append(tables.length() > 0 ? "," : "").append("{");
					if (!kind.equals("DailyTimeTable")) {
						tables.append("\"ServiceDay\":").append(serviceDay(t[4])).append(",");
					}
					tables.append("\"StopTimes\":[{\"StopSequence\":1,\"StopName\":{\"Zh_tw\":\"").append(t[5]).append("\"},\"ArrivalTime\":\"")
							.append(time).append("\",\"DepartureTime\":\"").append(time).append("\"}]}");
				}
			}
			StringBuilder freqs = new StringBuilder();
			for (String[] f : frequencies.getOrDefault(e.getKey(), new ArrayList<>())) {
				freqs.append(freqs.length() > 0 ? "," : "").append("{\"StartTime\":\"").append(f[5]).append("\",\"EndTime\":\"").append(f[6])
						.append("\",\"MinHeadwayMins\":").append(f[7]).append(",\"MaxHeadwayMins\":").append(f[8]).append(",\"ServiceDay\":")
						.append(serviceDay(f[4])).append("}");
			}
			json.append(json.length() > 0 ? "," : "").append("{");
			if (kind.equals("DailyTimeTable")) {
				json.append("\"Date\":\"").append(today).append("\",");
			}
			// VersionID is fixed at 1 here, whereas PTX reports the version of its timetable data.
			json.append("\"RouteID\":\"").append(r[1]).append("\",\"SubRouteID\":\"").append(r[2]).append("\",\"Direction\":").append(r[3])
					.append(",\"VersionID\":1,\"Timetables\":[").append(tables).append("],\"Frequencys\":[").append(freqs).append("]}");
		}
		return answer(request, kind.equals("DailyTimeTable") ? "{\"DailyTimeTables\":[" + json + "]}" : "[" + json + "]");
	}

	private static Map<String, List<String[]>> rows(String file, String city, List<String> routeIds) throws Exception {
		Map<String, List<String[]>> rows = new LinkedHashMap<>();
		for (String[] r : Data.csv(file)) {
			if (r[0].equals(city) && (routeIds.isEmpty() || routeIds.contains(r[1]))) {
				rows.computeIfAbsent(r[2] + "," + r[3], k -> new ArrayList<>()).add(r);
			}
		}
		return rows;
	}

	// "0111110" (Sunday … Saturday) → {"Sunday":0,"Monday":1,…}
	private static String serviceDay(String days) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < 7; i++) {
			sb.append(i > 0 ? "," : "").append("\"").append(DAYS[i]).append("\":").append(days.charAt(i));
		}
		return sb.append("}").toString();
	}

	// gzip, when the client asks for it, is the server's (StubServer.write)
	private static Response answer(Request request, String json) throws Exception {
		return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
