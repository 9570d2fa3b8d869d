package com.calretro.stubserver;

/**
 * Stand-in server: Keelung city bus route pages, GET http://ebus.klcba.gov.tw/klebus/dmap/tw/map?rid={route}&sec=0
 * (BusScheduleUpdater.syncKeelung). An HTML page whose {@code <div class="ib">} lists, per day type (平日, 假日),
 * the fixed departures ("發車間距" with "固定班次：HH:mm、…") or the first and last bus ("發車時間", 頭班車/末班車 as
 * HHmm) with the headway ("發車間距", "min~max分鐘"); a route that does not run on holidays says "假日停駛".
 * Computed from stubs/data/kee/timetable.csv. An unknown route gets a page without that div.
 */
public class KeelungRouteHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String[][] days = new String[2][];
		for (String[] t : Data.csv("kee/timetable.csv")) {
			if (t[0].equals(request.param("rid"))) {
				days[t[1].equals("weekday") ? 0 : 1] = t;
			}
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		if (days[0] != null) {
			String[] names = {"平日", "假日"};
			StringBuilder times = new StringBuilder(), headways = new StringBuilder();
			for (int d = 0; d < 2; d++) {
				String[] t = days[d];
				if (t == null) {
					headways.append("<h3>發車間距(").append(names[d]).append(")</h3>\n<ul><li>假日停駛</li></ul>\n");
				} else if (!t[2].isEmpty()) {
					headways.append("<h3>發車間距(").append(names[d]).append(")</h3>\n<ul><li>固定班次：")
							.append(t[2].replace(" ", "、")).append("</li></ul>\n");
				} else {
					times.append("<h3>發車時間(").append(names[d]).append(")</h3>\n<ul><li><span>頭班車:</span>").append(t[3].replace(":", ""))
							.append("</li><li><span>末班車:</span>").append(t[4].replace(":", "")).append("</li></ul>\n");
					headways.append("<h3>發車間距(").append(names[d]).append(")</h3>\n<ul><li><pre>").append(t[5]).append("~").append(t[6])
							.append("分鐘</pre></li></ul>\n");
				}
			}
			html.append("<div class=\"ib\">\n").append(times).append(headways).append("</div>\n");
		}
		return new Response(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes("UTF-8"));
	}
}
