package com.calretro.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in server: Kaohsiung city bus timetable, GET https://ibus.tbkc.gov.tw/bus/newAPI/TimeTable.ashx?id={route}&lang=CHT.
 * A JSON array of the route's departures, {Time: HH:mm, Dest: "往" + the end stop of that direction}, in time
 * order, computed from stubs/data/ksn/timetable.csv (first, last, headway per direction) and the route's end
 * stops in stubs/data/citydb/busksdb/route. An unknown route gets an empty array.
 */
public class KaohsiungTimeTableHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String route = "ksn" + request.param("id");
		String[] ends = null;
		for (String[] r : Data.csv("citydb/busksdb/route")) {
			if (r[3].equals(route)) {
				ends = r;
			}
		}
		List<String> departures = new ArrayList<>();
		for (String[] t : Data.csv("ksn/timetable.csv")) {
			if (ends == null || !("ksn" + t[0]).equals(route)) {
				continue;
			}
			// direction 0 runs from the departure to the destination (route columns 1 and 0)
			String dest = "往" + (t[1].equals("0") ? ends[0] : ends[1]);
			for (int m = Minutes.of(t[2]); m <= Minutes.of(t[3]); m += Integer.parseInt(t[4])) {
				departures.add(Minutes.text(m) + "\t" + dest);
			}
		}
		Collections.sort(departures);
		StringBuilder json = new StringBuilder("[");
		for (String d : departures) {
			String[] p = d.split("\t");
			json.append(json.length() > 1 ? "," : "").append("{\"Time\":\"").append(p[0]).append("\",\"Dest\":\"").append(p[1]).append("\"}");
		}
		return Response.json(json.append("]").toString());
	}
}
