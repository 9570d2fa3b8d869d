/*
 * Groups the asked system's station rows by line in file order, then writes one JSON array for the
 * kind in the fifth path segment, using comma() between elements and name() for the Zh_tw/En
 * pairs. StationTimeTable rows come from stationTimeTables, which steps each departure of
 * timetable.csv by its headway and shifts it by the station's whole minutes from the line's first
 * or last station.
 */
package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: the PTX metro base data, GET http://ptx.transportdata.tw/MOTC/v2/Rail/Metro/{kind}/{system},
 * JSON arrays computed from stubs/data/metro: Station (StationID, StationName, StationPosition), StationOfLine
 * (LineID, Stations with Sequence), S2STravelTime (LineID, TravelTimes of every ordered pair of stations of the
 * line, RunTime in seconds), Route (RouteID, LineID, RouteName, StartStationName, EndStationName = the first
 * and last station of the line) and StationTimeTable (each station's Timetables per RouteID, Direction and ServiceDays,
 * from the departures in stubs/data/metro/timetable.csv and the seconds from the first station).
 */
public class MetroHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String[] seg = request.segments();
		String kind = seg[4], system = seg[5];
		Map<String, List<String[]>> lines = new LinkedHashMap<>();
		for (String[] s : Data.csv("metro/station.csv")) {
			if (s[0].equals(system)) {
				lines.computeIfAbsent(s[1], k -> new ArrayList<>()).add(s);
			}
		}
		if (lines.isEmpty()) {
			return Response.text(404, "stub server: no metro system " + system);
		}
		StringBuilder json = new StringBuilder("[");
		if (kind.equals("Route")) {
			for (String[] r : Data.csv("metro/route.csv")) {
				List<String[]> st = lines.get(r[2]);
				if (r[0].equals(system) && st != null) {
					comma(json).append("{\"RouteID\":").append(quote(r[1])).append(",\"LineID\":").append(quote(r[2]))
							.append(",\"RouteName\":").append(name(r[3], r[4])).append(",\"StartStationName\":")
							.append(name(st.get(0)[4], st.get(0)[5])).append(",\"EndStationName\":")
							.append(name(st.get(st.size() - 1)[4], st.get(st.size() - 1)[5])).append("}");
				}
			}
		} else {
			for (Map.Entry<String, List<String[]>> line : lines.entrySet()) {
				String lineId = quote(line.getKey());
				if (kind.equals("Station")) {
					for (String[] s : line.getValue()) {
						comma(json).append("{\"StationID\":").append(quote(s[3])).append(",\"StationName\":").append(name(s[4], s[5]))
								.append(",\"StationPosition\":{\"PositionLat\":").append(s[6]).append(",\"PositionLon\":").append(s[7])
								.append("}}");
					}
				} else if (kind.equals("StationOfLine")) {
					StringBuilder stations = new StringBuilder("[");
					for (String[] s : line.getValue()) {
						comma(stations).append("{\"Sequence\":").append(s[2]).append(",\"StationID\":").append(quote(s[3]))
								.append(",\"StationName\":").append(name(s[4], s[5])).append("}");
					}
					comma(json).append("{\"LineID\":").append(lineId).append(",\"Stations\":").append(stations).append("]}");
				} else if (kind.equals("S2STravelTime")) {
					StringBuilder times = new StringBuilder("[");
					for (String[] from : line.getValue()) {
						for (String[] to : line.getValue()) {
							if (from != to) {
								int run = Math.abs(Integer.parseInt(to[8]) - Integer.parseInt(from[8]));
								comma(times).append("{\"FromStationID\":").append(quote(from[3])).append(",\"ToStationID\":")
										.append(quote(to[3])).append(",\"RunTime\":").append(run).append("}");
							}
						}
					}
					comma(json).append("{\"LineID\":").append(lineId).append(",\"TravelTimes\":").append(times).append("]}");
				} else if (kind.equals("StationTimeTable")) {
					// Only a RouteID in $filter is honoured, by a substring test, and only for
					// this kind; other kinds ignore $filter, and no other OData option such as
					// $top or $select is applied, unlike PTX, which applies these query options to
					// every kind.
					stationTimeTables(json, system, line.getKey(), line.getValue(), String.valueOf(request.param("$filter")));
				} else {
					return Response.text(404, "stub server: no metro data " + kind);
				}
			}
		}
		return Response.json(json.append("]").toString());
	}

	// each station's departures of each route of the line ($filter "RouteID eq '…'" keeps those routes), per direction
	// (0 from the line's first station, 1 from its last) and service days of stubs/data/metro/timetable.csv
	private static void stationTimeTables(StringBuilder json, String system, String lineId, List<String[]> stations, String filter)
			throws Exception {
		String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		int end = Integer.parseInt(stations.get(stations.size() - 1)[8]);
		for (String[] r : Data.csv("metro/route.csv")) {
			if (!r[0].equals(system) || !r[2].equals(lineId) || (filter.contains("RouteID") && !filter.contains("'" + r[1] + "'"))) {
				continue;
			}
			for (String[] t : Data.csv("metro/timetable.csv")) {
				if (!t[0].equals(system) || !t[1].equals(r[1])) {
					continue;
				}
				StringBuilder serviceDays = new StringBuilder("{");
				for (int d = 0; d < 7; d++) {
					serviceDays.append(d > 0 ? "," : "").append(quote(days[d])).append(":").append(t[2].charAt(d) == '1');
				}
				serviceDays.append("}");
				for (int direction = 0; direction < 2; direction++) {
					for (String[] s : stations) {
						int offset = (direction == 0 ? Integer.parseInt(s[8]) : end - Integer.parseInt(s[8])) / 60;
						StringBuilder times = new StringBuilder("[");
						int seq = 1;
						for (int m = Minutes.of(t[3]); m <= Minutes.of(t[4]); m += Integer.parseInt(t[5])) {
							String time = quote(Minutes.text(m + offset));
							comma(times).append("{\"Sequence\":").append(seq++).append(",\"ArrivalTime\":").append(time)
									.append(",\"DepartureTime\":").append(time).append("}");
						}
						comma(json).append("{\"RouteID\":").append(quote(r[1])).append(",\"LineID\":").append(quote(lineId))
								.append(",\"StationID\":").append(quote(s[3])).append(",\"StationName\":").append(name(s[4], s[5]))
								.append(",\"Direction\":").append(direction).append(",\"ServiceDays\":").append(serviceDays)
								.append(",\"Timetables\":").append(times).append("]}");
					}
				}
			}
		}
	}

	private static StringBuilder comma(StringBuilder json) {
		return json.length() > 1 ? json.append(",") : json;
	}

	private static String name(String zh, String en) {
		return "{\"Zh_tw\":" + quote(zh) + ",\"En\":" + quote(en) + "}";
	}
}
