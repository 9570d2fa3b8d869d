package com.calretro.stubserver;

import java.util.List;

/**
 * Stand-in server: Edinburgh's My Bus Tracker, GET
 * http://ws.mybustracker.co.uk/?module=json&key=&function=getBusTimes&stopId= (any key).
 * {"busTimes":[{"stopId","mnemoService","timeDatas":[{"time" HH:mm,"minutes","nameDest","terminus"}]}]}, the next
 * three buses of each service at the stop, from the timetable in stubs/data/edb and the time in London.
 */
public class EdinburghBusTimesHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		if (!"getBusTimes".equals(request.param("function"))) {
			return Response.text(404, "stub server: My Bus Tracker function " + request.param("function") + " is not served");
		}
		String stopId = String.valueOf(request.param("stopId"));
		Timetable timetable = Timetable.load("edb");
		int now = Timetable.now("Europe/London");
		StringBuilder json = new StringBuilder("{\"busTimes\":[");
		String comma = "";
		for (Timetable.Stop s : timetable.stops) {
			if (!s.sid.equals(stopId) || s.minutes == null) {
				continue;
			}
			Timetable.Stop terminus = timetable.terminus(s);
			json.append(comma).append("{\"stopId\":\"").append(stopId).append("\",\"mnemoService\":\"").append(s.route)
					.append("\",\"refService\":\"").append(s.route).append("\",\"timeDatas\":[");
			comma = ",";
			List<int[]> next = Timetable.next(s, now, 3);
			for (int i = 0; i < next.size(); i++) {
				int arrival = next.get(i)[1];
				json.append(i > 0 ? "," : "").append("{\"time\":\"").append(Timetable.clock(arrival)).append("\",\"minutes\":")
						.append((arrival - now) / 60).append(",\"nameDest\":\"").append(terminus.name).append("\",\"terminus\":\"")
						.append(terminus.sid).append("\",\"reliability\":\"B\",\"type\":\"N\"}");
			}
			json.append("]}");
		}
		return Response.json(json.append("]}").toString());
	}
}
