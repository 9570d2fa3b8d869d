package com.calretro.stubserver;

import java.util.List;

/**
 * Stand-in server: Taipei/New Taipei real-time estimates page, GET
 * https://pda.5284.gov.taipei/MQS/businfo2.jsp?routeId={route name} (BusDataFetcher "tpe12"). HTML rows
 * tr.ttego{n} (GoBack 0) and tr.tteback{n} (GoBack 1): stop name, then "{m}分", 將到站 (2 minutes or
 * less), 進站中 (under a minute), 尚未發車, 末班車已過 or 不停靠, from the timetable in stubs/data/tpe
 * and the time in Taipei. An unknown route: 404.
 */
public class TaipeiEstimateHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String route = String.valueOf(request.param("routeId"));
		List<Timetable.Stop> stops = Timetable.load("tpe").route(route);
		if (stops.isEmpty()) {
			return Response.text(404, "stub server: no Taipei route " + route);
		}
		int now = Timetable.now("Asia/Taipei");
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		int row = 0;
		for (Timetable.Stop s : stops) {
			html.append("<tr class=\"").append(s.goBack.equals("0") ? "ttego" : "tteback").append(row++ % 2 + 1)
					.append("\"><td><a href=\"stop.jsp?sid=").append(s.sid).append("\">").append(s.name)
					.append("</a></td><td align=\"center\">").append(text(s, now)).append("</td></tr>\n");
		}
		return new Response(200, "text/html; charset=utf-8",
				html.append("</table></body></html>").toString().getBytes("UTF-8"));
	}

	static String text(Timetable.Stop s, int now) {
		if (s.minutes == null) {
			return "不停靠";
		}
		if (Timetable.beforeFirst(s, now)) {
			return "尚未發車";
		}
		List<int[]> next = Timetable.next(s, now, 1);
		if (next.isEmpty()) {
			return "末班車已過";
		}
		int minutes = (next.get(0)[1] - now) / 60;
		return minutes == 0 ? "進站中" : minutes <= 2 ? "將到站" : minutes + "分";
	}
}
