package com.calretro.stubserver;

import static com.calretro.stubserver.Data.quote;

import java.time.LocalTime;
import java.time.ZoneId;

/**
 * Stand-in server: intercity bus estimates, GET https://www.taiwanbus.tw/eBUSPage/Query/ws/getRData.ashx?type=4&key=
 * {route number (4)}{branch}{1 = goBack 1, 2 = goBack 2}: {"data":[{idx,sid,na,ena,ptime,car}],"cars":[]} for the
 * stops of that direction, ptime = "即將進站" under a minute, "N分" or "H時N分" until the next bus, "末班駛離"
 * after the last one; from the timetable in stubs/data/taiwanbus (as TaiwanBusPredictionHandler) and the time in
 * Taipei, sid and ena from the stop of that name in stubs/data/citydb/busintercity.
 */
public class IntercityHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String key = String.valueOf(request.param("key"));
		if (key.length() < 6) {
			return Response.text(404, "stub server: no intercity route " + key);
		}
		String route = key.substring(0, 4), branch = key.substring(4, key.length() - 1), goBack = key.substring(key.length() - 1);
		int now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay();
		StringBuilder json = new StringBuilder();
		for (String[] d : Data.csv("taiwanbus/route.csv")) {
			if (!d[0].equals(route) || !d[1].equals(branch) || !d[2].equals(goBack)) {
				continue;
			}
			int first = LocalTime.parse(d[3]).toSecondOfDay(), last = LocalTime.parse(d[4]).toSecondOfDay(), headway = Integer.parseInt(d[5]) * 60;
			String[] plates = d[6].split(" ");
			for (String[] s : Data.csv("taiwanbus/stop.csv")) {
				if (!s[0].equals(route) || !s[1].equals(branch) || !s[2].equals(goBack)) {
					continue;
				}
				String sid = "", english = s[4];
				for (String[] l : Data.csv("citydb/busintercity/stoplocation")) {
					if (l[2].equals(s[4])) {
						sid = l[0].substring(3);
						english = l[4];
					}
				}
				int offset = Integer.parseInt(s[5]) * 60;
				int trip = Math.max(0, (now - offset - first + headway - 1) / headway);
				int minutes = (first + trip * headway + offset - now) / 60;
				boolean none = first + trip * headway > last;
				String ptime = none ? "末班駛離" : minutes < 1 ? "即將進站" : minutes < 60 ? minutes + "分" : minutes / 60 + "時" + minutes % 60 + "分";
				json.append(json.length() > 0 ? "," : "").append("{\"idx\":").append(s[3]).append(",\"sid\":").append(quote(sid))
						.append(",\"na\":").append(quote(s[4])).append(",\"ena\":").append(quote(english)).append(",\"ptime\":")
						.append(quote(ptime)).append(",\"car\":").append(quote(none ? "" : plates[trip % plates.length])).append("}");
			}
		}
		if (json.length() == 0) {
			return Response.text(404, "stub server: no intercity route " + key);
		}
		return Response.json("{\"data\":[" + json + "],\"cars\":[]}");
	}
}
