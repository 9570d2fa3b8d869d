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
 * line, RunTime in seconds) and Route (RouteID, LineID, RouteName, StartStationName, EndStationName = the first
 * and last station of the line).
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
				} else {
					return Response.text(404, "stub server: no metro data " + kind);
				}
			}
		}
		return Response.json(json.append("]").toString());
	}

	private static StringBuilder comma(StringBuilder json) {
		return json.length() > 1 ? json.append(",") : json;
	}

	private static String name(String zh, String en) {
		return "{\"Zh_tw\":" + quote(zh) + ",\"En\":" + quote(en) + "}";
	}
}
