package com.calretro.stubserver;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server: Taichung city bus estimates, GET http://117.56.10.196/cms/api/route/{route}/estimate (and the
 * same on citybus.taichung.gov.tw). A JSON array with one object per stop of both directions (StopName, GoBack 1|2,
 * SID, SeqNo, Value = minutes until the next bus or null after the last one, ScheduleId = that bus's trip of the
 * day, ComeTime HH:mm, ComeCarId, CarId = the plate of a bus at the stop now), computed from the timetable in
 * stubs/data/tch and the time in Taipei.
 */
public class TaichungEstimateHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String route = request.segments()[3];
		Map<String, String[]> directions = new HashMap<>();
		for (String[] r : Data.csv("tch/route.csv")) {
			if (r[0].equals(route)) {
				directions.put(r[1], r);
			}
		}
		if (directions.isEmpty()) {
			return Response.text(404, "stub server: no Taichung route " + route);
		}
		int now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay();
		StringBuilder json = new StringBuilder("[");
		for (String[] s : Data.csv("tch/stop.csv")) {
			String[] d = directions.get(s[1]);
			if (!s[0].equals(route) || d == null) {
				continue;
			}
			int offset = Integer.parseInt(s[5]) * 60, headway = Integer.parseInt(d[4]) * 60;
			int first = LocalTime.parse(d[2]).toSecondOfDay(), last = LocalTime.parse(d[3]).toSecondOfDay();
			String[] plates = d[5].split(" ");
			// the first trip that has not yet passed this stop; none left today: tomorrow's first, no minutes
			int trip = Math.max(0, (now - offset - first + headway - 1) / headway);
			boolean today = first + trip * headway <= last;
			int arrival = today ? first + trip * headway + offset : first + offset;
			String value = today ? String.valueOf((arrival - now) / 60) : "null";
			String plate = today ? plates[trip % plates.length] : plates[0];
			json.append(json.length() > 1 ? "," : "").append("{\"StopName\":\"").append(s[4]).append("\",\"GoBack\":")
					.append(s[1]).append(",\"SID\":").append(s[3]).append(",\"SeqNo\":").append(s[2])
					.append(",\"ScheduleId\":").append(trip).append(",\"Value\":").append(value).append(",\"ComeTime\":\"")
					.append(LocalTime.ofSecondOfDay(arrival % 86400).toString().substring(0, 5))
					.append("\",\"ComeCarId\":\"").append(plate).append("\",\"CarId\":\"")
					.append(today && arrival - now < 60 ? plate : "").append("\"}");
		}
		return Response.json(json.append("]").toString());
	}
}
