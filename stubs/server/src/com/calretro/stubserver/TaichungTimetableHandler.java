package com.calretro.stubserver;

/**
 * Stand-in server: Taichung city bus timetables, GET http://citybus.taichung.gov.tw/cms/api/route/{route}/schedule?date=
 * (a JSON array of departures {schedule_time: HH:mm, goback: 1|2}) and .../timetable?date= (the same array as
 * {schedules: […], headway: []}), computed from stubs/data/tch/route.csv (first, last departure and headway per
 * direction; the same every day). An unknown route has no departures.
 */
public class TaichungTimetableHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String[] seg = request.segments();
		StringBuilder json = new StringBuilder();
		for (String[] r : Data.csv("tch/route.csv")) {
			if (!r[0].equals(seg[3])) {
				continue;
			}
			for (int m = Minutes.of(r[2]); m <= Minutes.of(r[3]); m += Integer.parseInt(r[4])) {
				json.append(json.length() > 0 ? "," : "").append("{\"schedule_time\":\"").append(Minutes.text(m))
						.append("\",\"goback\":").append(r[1]).append("}");
			}
		}
		String array = "[" + json + "]";
		return Response.json(seg[4].equals("timetable") ? "{\"schedules\":" + array + ",\"headway\":[]}" : array);
	}
}
