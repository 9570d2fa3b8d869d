package com.calretro.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: the Taipei timetables in stubs/data/own (tpe_route.csv, tpe_stop.csv), which match the
 * app's Taipei database. Each route direction runs trips from its first to its last departure every
 * headway minutes; trip k is run by plate k modulo the number of plates and reaches each stop the
 * stop's minutes after its departure. Times are minutes of the day in Taipei.
 */
public class TaipeiTimetable {
	public static class Stop {
		public String routeId, goBack, stopId, name;
		public int seq, minutes;
	}

	public static class Direction {
		public String routeId, goBack, fare;
		public int first, last, headway, bufferStart, bufferEnd;
		public String[] plates;
		public boolean map;
		public final List<Stop> stops = new ArrayList<>();

		public int trips() {
			return (last - first) / headway + 1;
		}

		public int departure(int trip) {
			return first + trip * headway;
		}

		/** The plate of a trip; "" for trains. */
		public String plate(int trip) {
			return plates[0].equals("-") ? "" : plates[trip % plates.length];
		}

		public Stop stop(String stopId) {
			for (Stop s : stops) {
				if (s.stopId.equals(stopId)) return s;
			}
			return null;
		}

		public Stop stopBySeq(int seq) {
			for (Stop s : stops) {
				if (s.seq == seq) return s;
			}
			return null;
		}

		public boolean metro() {
			return fare.equals("metro");
		}
	}

	/** The directions of a route ("0" first); empty for an unknown route. */
	public static List<Direction> route(String routeId) throws IOException {
		List<Direction> result = new ArrayList<>();
		for (String[] r : Data.csv("own/tpe_route.csv")) {
			if (!r[0].equals(routeId)) continue;
			Direction d = new Direction();
			d.routeId = r[0];
			d.goBack = r[1];
			d.first = minutes(r[2]);
			d.last = minutes(r[3]);
			d.headway = Integer.parseInt(r[4]);
			d.plates = r[5].split(" ");
			d.fare = r[6];
			d.bufferStart = r[7].isEmpty() ? -1 : Integer.parseInt(r[7]);
			d.bufferEnd = r[8].isEmpty() ? -1 : Integer.parseInt(r[8]);
			d.map = r[9].equals("1");
			result.add(d);
		}
		for (String[] s : Data.csv("own/tpe_stop.csv")) {
			for (Direction d : result) {
				if (s[0].equals(d.routeId) && s[1].equals(d.goBack)) {
					Stop stop = new Stop();
					stop.routeId = s[0];
					stop.goBack = s[1];
					stop.seq = Integer.parseInt(s[2]);
					stop.stopId = s[3];
					stop.name = s[4];
					stop.minutes = Integer.parseInt(s[5]);
					d.stops.add(stop);
				}
			}
		}
		return result;
	}

	public static Direction direction(String routeId, String goBack) throws IOException {
		for (Direction d : route(routeId)) {
			if (d.goBack.equals(goBack)) return d;
		}
		return null;
	}

	public static int now() {
		return Timetable.now("Asia/Taipei") / 60;
	}

	public static int minutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	public static String hhmm(int minutes) {
		int m = ((minutes % 1440) + 1440) % 1440;
		return String.format("%02d:%02d", m / 60, m % 60);
	}
}
