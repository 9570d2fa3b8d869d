package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.util.List;

/**
 * Stand-in server: intercity bus estimates, GET https://www.taiwanbus.tw/eBUSPage/Query/ws/getRData.ashx?type=4&key=
 * {route number}{branch}{1 = outbound, 2 = back}: {"data":[{idx,sid,na,ena,ptime,car}],"cars":[]} for the stops
 * of that direction, ptime = "即將進站" under a minute, "N分" or "H時N分" until the next bus, "末班駛離" after the
 * last one; from the timetable in stubs/data/int and the stop names in stubs/data/citydb/busintercity.
 */
public class IntercityHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String key = String.valueOf(request.param("key"));
		String route = key.substring(0, Math.max(0, key.length() - 1)), goBack = String.valueOf(Integer.parseInt("0" + key.substring(key.length() - 1)) - 1);
		int now = Timetable.now("Asia/Taipei");
		StringBuilder json = new StringBuilder("{\"data\":[");
		for (Timetable.Stop s : Timetable.load("int").route(route)) {
			if (!s.goBack.equals(goBack)) {
				continue;
			}
			String english = s.name;
			for (String[] l : Data.csv("citydb/busintercity/stoplocation")) {
				english = l[0].equals("int" + s.sid) ? l[4] : english;
			}
			List<int[]> next = Timetable.next(s, now, 1);
			int minutes = next.isEmpty() ? -1 : (next.get(0)[1] - now) / 60;
			String ptime = next.isEmpty() ? "末班駛離" : minutes < 1 ? "即將進站" : minutes < 60 ? minutes + "分" : minutes / 60 + "時" + minutes % 60 + "分";
			json.append(json.length() > 9 ? "," : "").append("{\"idx\":").append(s.seq).append(",\"sid\":").append(quote(s.sid))
					.append(",\"na\":").append(quote(s.name)).append(",\"ena\":").append(quote(english)).append(",\"ptime\":").append(quote(ptime))
					.append(",\"car\":").append(quote(next.isEmpty() ? "" : s.plates[next.get(0)[0] % s.plates.length])).append("}");
		}
		if (json.length() == 9) {
			return Response.text(404, "stub server: no intercity route " + key);
		}
		return Response.json(json.append("],\"cars\":[]}").toString());
	}
}
