package com.calretro.stubserver;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server: Taiwan city bus fares between two stops of a route, from stubs/data/fare.csv (the full fare
 * grows per stop travelled up to a cap; reduced fares are half, rounded up), in each city's format:
 * - POST http://citybus.taichung.gov.tw/cms/graphql QUERY_FARES (routeId, fromStopId, toStopId):
 *   {"data":{"fares":{"edges":[{"node":{full,eFull,reduced,eReduced,priority,ePriority,…}}]}}}
 * - GET http://ebus.tycg.gov.tw/NewTaoyuan/NewAPI/API/Fare_V2.ashx?RouteId&FromStopId&ToStopId:
 *   {full,e-full,reduced,e-reduced,senior,e-senior}
 * - POST https://ebus.tycg.gov.tw/ebus/graphql QUERY_FARES (routeId, fromStopId/toStopId = estimate ids, see
 *   below): edges of {full,eFull,reduced,eReduce,priority,ePriority}; QUERY_ESTIMATE_TIMES (routeId): the
 *   route's estimateTimes edges, node {id = sid*10+goBack, goBack 1|2, sid, comeTime, comeBusId, etas:[{busId,
 *   etaTime minutes, isLast}], isSuspended, isOperationDay}, from the timetable in stubs/data/tao, and no buses
 * - GET https://2384.tainan.gov.tw/NewTNBusAPI_V2/API/FareV1.ashx?pathid&sname&ename (stop names):
 *   {fareCash,fareIc,fareCashHalf,fareIcHalf}
 * - GET http://ibus.tbkc.gov.tw/bus/NewAPI/Fare.ashx?route&fromstopid&tostopid: [{fare,discountfare}]
 */
public class FareHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String body = request.bodyText();
		if (request.host.startsWith("citybus.")) {
			int[] f = fare("tch", number(body, "routeId"), number(body, "fromStopId"), number(body, "toStopId"));
			return f == null ? unknown(request) : Response.json("{\"data\":{\"fares\":{\"edges\":[{\"node\":{\"id\":1,\"full\":" + f[0]
					+ ",\"eFull\":" + f[0] + ",\"reduced\":" + f[1] + ",\"eReduced\":" + f[1] + ",\"priority\":" + f[1] + ",\"ePriority\":"
					+ f[1] + ",\"boardingEFull\":0,\"boardingEReduce\":0,\"boardingEPriority\":0}}]}}}");
		}
		if (request.path.endsWith("Fare_V2.ashx")) {
			int[] f = fare("tao", request.param("RouteId"), request.param("FromStopId"), request.param("ToStopId"));
			return f == null ? unknown(request) : Response.json("{\"full\":" + f[0] + ",\"e-full\":" + f[0] + ",\"reduced\":" + f[1]
					+ ",\"e-reduced\":" + f[1] + ",\"senior\":" + f[1] + ",\"e-senior\":" + f[1] + "}");
		}
		if (request.path.endsWith("/graphql") && body.contains("QUERY_FARES")) {
			String from = number(body, "fromStopId"), to = number(body, "toStopId");
			int[] f = from == null || to == null ? null
					: fare("tao", number(body, "routeId"), String.valueOf(Integer.parseInt(from) / 10), String.valueOf(Integer.parseInt(to) / 10));
			return f == null ? unknown(request) : Response.json("{\"data\":{\"fares\":{\"edges\":[{\"node\":{\"id\":1,\"full\":" + f[0]
					+ ",\"eFull\":" + f[0] + ",\"reduced\":" + f[1] + ",\"eReduce\":" + f[1] + ",\"priority\":" + f[1] + ",\"ePriority\":"
					+ f[1] + "}}]}}}");
		}
		if (request.path.endsWith("/graphql")) {
			List<Timetable.Stop> stops = Timetable.load("tao").route(String.valueOf(number(body, "routeId")));
			if (stops.isEmpty()) {
				return unknown(request);
			}
			int now = Timetable.now("Asia/Taipei");
			StringBuilder json = new StringBuilder("{\"data\":{\"route\":{\"id\":" + number(body, "routeId")
					+ ",\"buses\":{\"edges\":[]},\"estimateTimes\":{\"edges\":[");
			for (int i = 0; i < stops.size(); i++) {
				Timetable.Stop s = stops.get(i);
				List<int[]> next = Timetable.next(s, now, 2);
				String plate = next.isEmpty() ? "" : s.plates[next.get(0)[0] % s.plates.length];
				json.append(i > 0 ? "," : "").append("{\"node\":{\"id\":").append(Integer.parseInt(s.sid) * 10 + Integer.parseInt(s.goBack))
						.append(",\"goBack\":").append(s.goBack).append(",\"sid\":").append(s.sid).append(",\"comeTime\":\"")
						.append(next.isEmpty() ? "" : Timetable.clock(next.get(0)[1])).append("\",\"comeBusId\":\"").append(plate)
						.append("\",\"isSuspended\":false,\"isConstruction\":false,\"isEvent\":false,\"isOperationDay\":true,\"etas\":[");
				for (int j = 0; j < next.size(); j++) {
					json.append(j > 0 ? "," : "").append("{\"busId\":\"").append(s.plates[next.get(j)[0] % s.plates.length])
							.append("\",\"etaTime\":").append((next.get(j)[1] - now) / 60).append(",\"isLast\":")
							.append(next.get(j)[1] - s.minutes * 60 + s.headway > s.last).append("}");
				}
				json.append("]}}");
			}
			return Response.json(json.append("]}}}}").toString());
		}
		if (request.host.startsWith("2384.")) {
			int[] f = fare("tan", request.param("pathid"), request.param("sname"), request.param("ename"));
			return f == null ? unknown(request) : Response.json("{\"fareCash\":" + f[0] + ",\"fareIc\":" + f[0] + ",\"fareCashHalf\":"
					+ f[1] + ",\"fareIcHalf\":" + f[1] + "}");
		}
		int[] f = fare("ksn", request.param("route"), request.param("fromstopid"), request.param("tostopid"));
		return f == null ? unknown(request) : Response.json("[{\"fare\":" + f[0] + ",\"discountfare\":" + f[1] + "}]");
	}

	/** {full, reduced} between two stops of a route, or null when the route or a stop is unknown. */
	static int[] fare(String city, String route, String from, String to) throws Exception {
		for (String[] r : Data.csv("fare.csv")) {
			if (r[0].equals(city) && r[1].equals(route)) {
				List<String> stops = Arrays.asList(r[2].split(" "));
				int i = stops.indexOf(from), j = stops.indexOf(to);
				if (i < 0 || j < 0 || i == j) {
					return null;
				}
				int full = Math.min(Integer.parseInt(r[5]), Integer.parseInt(r[3]) + Integer.parseInt(r[4]) * (Math.abs(i - j) - 1));
				return new int[] {full, (full + 1) / 2};
			}
		}
		return null;
	}

	/** The number after "name": in a JSON body, or null. */
	static String number(String body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\\s*(\\d+)").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static Response unknown(Request request) {
		return Response.text(404, "stub server: no fare or route for " + request.path + "?" + request.query + " " + request.bodyText());
	}
}
