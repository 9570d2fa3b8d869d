package com.calretro.stubserver;

import java.time.LocalTime;
import java.time.ZoneId;

/**
 * Stand-in server: highway and county bus predictions of www.taiwanbus.tw,
 * GET /app_api/SP_PredictionTime_V3.ashx?routeNo={no}&branch={branch}&goBack={1|2}&Lang=&Source=w.
 * A JSON array with one object {alertInfo, stopInfo: [{seq, name, predictionTime, carNo, carLow}]}: the stops
 * of that direction, each with the time (HH:mm) the next bus passes it (after the last bus of the day, the
 * first of the next day) and its plate. Computed from stubs/data/taiwanbus (route.csv: departures; stop.csv: stops and minutes from the
 * first stop) and the time in Taipei. An unknown route or direction gets an empty array.
 */
public class TaiwanBusPredictionHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String key = request.param("routeNo") + "," + request.param("branch") + "," + request.param("goBack");
		String[] route = null;
		for (String[] r : Data.csv("taiwanbus/route.csv")) {
			if ((r[0] + "," + r[1] + "," + r[2]).equals(key)) {
				route = r;
			}
		}
		if (route == null) {
			return Response.json("[]");
		}
		int now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay() / 60;
		int first = Minutes.of(route[3]), last = Minutes.of(route[4]), headway = Integer.parseInt(route[5]);
		String[] plates = route[6].split(" ");
		StringBuilder json = new StringBuilder("[{\"alertInfo\":\"\",\"stopInfo\":[");
		int n = 0;
		for (String[] s : Data.csv("taiwanbus/stop.csv")) {
			if (!(s[0] + "," + s[1] + "," + s[2]).equals(key)) {
				continue;
			}
			int offset = Integer.parseInt(s[5]);
			// the first trip that has not yet passed this stop; none left today: tomorrow's first
			int trip = Math.max(0, (now - offset - first + headway - 1) / headway);
			if (first + trip * headway > last) {
				trip = 0;
			}
			String time = Minutes.text(first + trip * headway + offset);
			String plate = plates[trip % plates.length];
			json.append(n++ > 0 ? "," : "").append("{\"seq\":").append(s[3]).append(",\"name\":\"").append(s[4])
					.append("\",\"predictionTime\":\"").append(time).append("\",\"carNo\":\"").append(plate)
					.append("\",\"carLow\":\"\"}");
		}
		return Response.json(json.append("]}]").toString());
	}
}
