package com.calretro.stubserver;

import java.io.IOException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: a city's timetable, stubs/data/{city}/route.csv and stop.csv in the format of
 * stubs/data/tch (route,GoBack,first departure,last departure,headway minutes[,plates] and
 * route,GoBack,SeqNo,SID,StopName,minutes from the first stop; minutes "-": the bus does not stop
 * there now). Each direction departs from its first to its last departure every headway minutes.
 * Taipei's is the own server's timetable (TaipeiTimetable) under the route names of the app's
 * Taipei database. Tests read it too, to know what the stand-in answers.
 */
public class Timetable {
	public static class Stop {
		public String route, goBack, sid, name;
		public int seq;
		/** null: not served now */
		public Integer minutes;
		public int first, last, headway;
		public String[] plates;
	}

	public final List<Stop> stops = new ArrayList<>();

	public static Timetable load(String city) throws IOException {
		if (city.equals("tpe")) {
			return taipei();
		}
		Timetable t = new Timetable();
		Map<String, String[]> directions = new HashMap<>();
		for (String[] r : Data.csv(city + "/route.csv")) {
			directions.put(r[0] + "," + r[1], r);
		}
		for (String[] r : Data.csv(city + "/stop.csv")) {
			String[] d = directions.get(r[0] + "," + r[1]);
			Stop s = new Stop();
			s.route = r[0];
			s.goBack = r[1];
			s.seq = Integer.parseInt(r[2]);
			s.sid = r[3];
			s.name = r[4];
			s.minutes = r[5].equals("-") ? null : Integer.valueOf(r[5]);
			s.first = LocalTime.parse(d[2]).toSecondOfDay();
			s.last = LocalTime.parse(d[3]).toSecondOfDay();
			s.headway = Integer.parseInt(d[4]) * 60;
			s.plates = d.length > 5 && !d[5].isEmpty() ? d[5].split(" ") : new String[] {"BUS-001"};
			t.stops.add(s);
		}
		return t;
	}

	/** Taipei's buses: the stop ids without the city prefix stand for the site's stop ids. */
	static Timetable taipei() throws IOException {
		Timetable t = new Timetable();
		for (String[] r : Data.csv(Data.asset("citydb/bustpedb/route"))) {
			if (!r[3].startsWith("tpe")) {
				continue;
			}
			for (TaipeiTimetable.Direction d : TaipeiTimetable.route(r[3])) {
				for (TaipeiTimetable.Stop ts : d.stops) {
					Stop s = new Stop();
					s.route = r.length > 7 ? r[7] : r[2];
					s.goBack = d.goBack;
					s.seq = ts.seq;
					s.sid = ts.stopId.substring(3);
					s.name = ts.name;
					s.minutes = ts.minutes;
					s.first = d.first * 60;
					s.last = d.last * 60;
					s.headway = d.headway * 60;
					s.plates = d.plates;
					t.stops.add(s);
				}
			}
		}
		return t;
	}

	/** The stops of a route (both directions), in file order. */
	public List<Stop> route(String route) {
		List<Stop> list = new ArrayList<>();
		for (Stop s : stops) {
			if (s.route.equals(route)) {
				list.add(s);
			}
		}
		return list;
	}

	/** The last stop of the stop's direction. */
	public Stop terminus(Stop stop) {
		Stop last = stop;
		for (Stop s : stops) {
			if (s.route.equals(stop.route) && s.goBack.equals(stop.goBack) && s.seq > last.seq) {
				last = s;
			}
		}
		return last;
	}

	/** Seconds since midnight in the zone, now; the system property stubserver.clock ("HH:mm") sets the time of day instead (tests). */
	public static int now(String zone) {
		String clock = System.getProperty("stubserver.clock");
		if (clock != null) {
			return LocalTime.parse(clock).toSecondOfDay();
		}
		return LocalTime.now(ZoneId.of(zone)).toSecondOfDay();
	}

	public static boolean beforeFirst(Stop s, int now) {
		return now < s.first;
	}

	/**
	 * Today's trips that have not yet passed the stop at now, at most n: {trip number, arrival in
	 * seconds since midnight (past 86400 after midnight)}. Empty when none is left or the stop is not served.
	 */
	public static List<int[]> next(Stop s, int now, int n) {
		List<int[]> list = new ArrayList<>();
		if (s.minutes == null) {
			return list;
		}
		int offset = s.minutes * 60;
		for (int trip = Math.max(0, (now - offset - s.first + s.headway - 1) / s.headway);
				s.first + trip * s.headway <= s.last && list.size() < n; trip++) {
			list.add(new int[] {trip, s.first + trip * s.headway + offset});
		}
		return list;
	}

	/** "HH:mm" of seconds since midnight. */
	public static String clock(int seconds) {
		return LocalTime.ofSecondOfDay(seconds % 86400).toString().substring(0, 5);
	}
}
