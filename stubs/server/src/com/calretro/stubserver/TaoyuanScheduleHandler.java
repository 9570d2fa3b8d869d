package com.calretro.stubserver;

/**
 * Stand-in server: the app's own server's Taoyuan timetable, GET http://busquery.calretro.com/getTaoyuanSchedule?routeid=tao{route}
 * (RouteHtmlLoader.fetchHtml for BusScheduleUpdater.syncTaoyuanRoutes). Plain text, four "$"-separated groups
 * (weekday go, weekday back, weekend go, weekend back) of "@"-separated HH:mm departures, "-" for an empty group.
 * Computed from stubs/data/tao/route.csv (GoBack 1 = go, 2 = back: first to last departure every headway minutes);
 * the weekend runs as the weekdays. An unknown route gets four "-".
 */
public class TaoyuanScheduleHandler implements Handler {
	@Override
	public Response handle(Request request) throws Exception {
		String route = String.valueOf(request.param("routeid")).replaceFirst("^tao", "");
		String[] groups = {"-", "-"};
		for (String[] r : Data.csv("tao/route.csv")) {
			if (r[0].equals(route) && (r[1].equals("1") || r[1].equals("2"))) {
				StringBuilder times = new StringBuilder();
				for (int m = Minutes.of(r[2]); m <= Minutes.of(r[3]); m += Integer.parseInt(r[4])) {
					times.append(times.length() > 0 ? "@" : "").append(Minutes.text(m));
				}
				groups[Integer.parseInt(r[1]) - 1] = times.toString();
			}
		}
		return Response.text(200, groups[0] + "$" + groups[1] + "$" + groups[0] + "$" + groups[1]);
	}
}
