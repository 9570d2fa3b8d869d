package com.calretro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: the app's own server, the coming scheduled times of GTFS cities' routes, GET
 * http://busquery.calretro.com/zz*getBusScheduleGFTS?routeid={city}{route}[,...]&version=3.0 (the path as
 * the code sends it: its URL decoder is missing and hands the URL on unchanged). A JSON array, one
 * object per route and direction: r route id, d GoBack, l 1 (vehicles reported), hs 1, p ["{alias}#{trip id}"],
 * s [{s SeqNo, i SID, t [the next three "HH:mm"], p [their aliases]}] (stops with no time left today are
 * left out), from the timetable in stubs/data/{city} and the time in the city's zone.
 */
public class GtfsScheduleHandler implements Handler {
	static final Map<String, String> ZONES = Map.of("aus", "America/Chicago");

	@Override
	public Response handle(Request request) throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (String routeId : String.valueOf(request.param("routeid")).split(",")) {
			String city = routeId.length() > 3 ? routeId.substring(0, 3) : "";
			if (!ZONES.containsKey(city)) {
				return Response.text(404, "stub server: no GTFS schedule for " + routeId);
			}
			int now = Timetable.now(ZONES.get(city));
			Map<String, List<Timetable.Stop>> directions = new LinkedHashMap<>();
			for (Timetable.Stop s : Timetable.load(city).route(routeId.substring(3))) {
				directions.computeIfAbsent(s.goBack, d -> new ArrayList<>()).add(s);
			}
			for (List<Timetable.Stop> stops : directions.values()) {
				LinkedHashSet<String> aliases = new LinkedHashSet<>();
				StringBuilder s = new StringBuilder();
				for (Timetable.Stop stop : stops) {
					List<int[]> next = Timetable.next(stop, now, 3);
					if (next.isEmpty()) {
						continue;
					}
					StringBuilder times = new StringBuilder(), ids = new StringBuilder();
					for (int[] trip : next) {
						int departure = stop.first + trip[0] * stop.headway;
						aliases.add(trip[0] + 1 + "#" + tripId(stop, departure));
						times.append(times.length() > 0 ? "," : "").append('"').append(Timetable.clock(trip[1])).append('"');
						ids.append(ids.length() > 0 ? "," : "").append(trip[0] + 1);
					}
					s.append(s.length() > 0 ? "," : "").append("{\"s\":").append(stop.seq).append(",\"i\":\"").append(stop.sid)
							.append("\",\"t\":[").append(times).append("],\"p\":[").append(ids).append("]}");
				}
				json.append(json.length() > 1 ? "," : "").append("{\"r\":\"").append(routeId).append("\",\"d\":")
						.append(stops.get(0).goBack).append(",\"l\":1,\"hs\":1,\"p\":[");
				String comma = "";
				for (String alias : aliases) {
					json.append(comma).append('"').append(alias).append('"');
					comma = ",";
				}
				json.append("],\"s\":[").append(s).append("]}");
			}
		}
		return Response.json(json.append("]").toString());
	}

	static String tripId(Timetable.Stop stop, int departure) {
		return stop.route + "_" + stop.goBack + "_" + Timetable.clock(departure).replace(":", "");
	}
}
