package com.calretro.stubserver;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: LTA DataMall bus arrivals, GET
 * http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2?BusStopCode=&ServiceNo= (header AccountKey,
 * any value). {"BusStopCode","Services":[{"ServiceNo","Operator","NextBus","NextBus2","NextBus3"}]}; each
 * NextBus has EstimatedArrival (Singapore time, +08:00), VisitNumber, Load, Feature, Type, or empty
 * strings when no bus is left today; from the timetable in stubs/data/sin and the time in Singapore.
 */
public class SingaporeArrivalHandler implements Handler {
	static final ZoneId ZONE = ZoneId.of("Asia/Singapore");
	static final String[] LOADS = {"SEA", "SDA", "LSD"};

	@Override
	public Response handle(Request request) throws Exception {
		String code = String.valueOf(request.param("BusStopCode")), service = request.param("ServiceNo");
		Timetable timetable = Timetable.load("sin");
		int now = Timetable.now(ZONE.getId());
		// service -> its buses at this stop, {trip, arrival}, soonest first
		Map<String, List<int[]>> buses = new LinkedHashMap<>();
		for (Timetable.Stop s : timetable.stops) {
			if (s.sid.equals(code) && s.minutes != null && (service == null || service.equals(s.route))) {
				List<int[]> list = buses.computeIfAbsent(s.route, r -> new ArrayList<>());
				list.addAll(Timetable.next(s, now, 3));
				list.sort((a, b) -> Integer.compare(a[1], b[1]));
			}
		}
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
		StringBuilder json = new StringBuilder("{\"odata.metadata\":\"http://datamall2.mytransport.sg/ltaodataservice/$metadata#BusArrivalv2/@Element\",\"BusStopCode\":\"")
				.append(code).append("\",\"Services\":[");
		String comma = "";
		for (Map.Entry<String, List<int[]>> e : buses.entrySet()) {
			json.append(comma).append("{\"ServiceNo\":\"").append(e.getKey()).append("\",\"Operator\":\"SBST\"");
			comma = ",";
			for (int i = 0; i < 3; i++) {
				json.append(",\"NextBus").append(i == 0 ? "" : String.valueOf(i + 1)).append("\":{");
				if (i < e.getValue().size()) {
					int[] bus = e.getValue().get(i);
					// now, plus the seconds until the bus comes by the timetable's clock (stubserver.clock may set it)
					String arrival = ZonedDateTime.now(ZONE).plusSeconds(bus[1] - now).format(iso);
					json.append("\"EstimatedArrival\":\"").append(arrival).append("\",\"Latitude\":\"0\",\"Longitude\":\"0\",\"VisitNumber\":\"1\",\"Load\":\"")
							.append(LOADS[bus[0] % 3]).append("\",\"Feature\":\"WAB\",\"Type\":\"SD\"}");
				} else {
					json.append("\"EstimatedArrival\":\"\",\"Latitude\":\"\",\"Longitude\":\"\",\"VisitNumber\":\"\",\"Load\":\"\",\"Feature\":\"\",\"Type\":\"\"}");
				}
			}
			json.append("}");
		}
		return Response.json(json.append("]}").toString());
	}
}
