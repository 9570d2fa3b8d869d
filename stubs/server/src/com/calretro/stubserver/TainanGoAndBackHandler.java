package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.util.List;

/**
 * Stand-in server: Tainan bus stops and estimates, GET
 * http://tourguide.tainan.gov.tw/NewTNBusAPI/API/GoAndBackWithTime.ashx?id={route}[&goback=0|1] (all strings):
 * [{"GoBack","Seq","StopId","StopName","TimeId" = minutes until the next bus, "null" after the last one,
 * "CarId" = its plate}] for the route's stops (of one direction with goback), from stubs/data/tan and the
 * time in Taipei.
 */
public class TainanGoAndBackHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		List<Timetable.Stop> stops = Timetable.load("tan").route(String.valueOf(request.param("id")));
		if (stops.isEmpty()) {
			return Response.text(404, "stub server: no Tainan route " + request.param("id"));
		}
		int now = Timetable.now("Asia/Taipei");
		StringBuilder json = new StringBuilder("[");
		for (Timetable.Stop s : stops) {
			if (request.param("goback") != null && !request.param("goback").equals(s.goBack)) {
				continue;
			}
			List<int[]> next = Timetable.next(s, now, 1);
			json.append(json.length() > 1 ? "," : "").append("{\"GoBack\":").append(quote(s.goBack)).append(",\"Seq\":")
					.append(quote(String.valueOf(s.seq))).append(",\"StopId\":").append(quote(s.sid)).append(",\"StopName\":")
					.append(quote(s.name)).append(",\"TimeId\":")
					.append(quote(next.isEmpty() ? "null" : String.valueOf((next.get(0)[1] - now) / 60))).append(",\"CarId\":")
					.append(quote(next.isEmpty() ? "" : s.plates[next.get(0)[0] % s.plates.length])).append("}");
		}
		return Response.json(json.append("]").toString());
	}
}
