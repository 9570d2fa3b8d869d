/*
 * Only the path segments are read, so the query options of the PTX API such as $filter, $top and
 * $format are ignored, and every answer holds all stations, trains or fares of the system as JSON.
 */
package com.calretro.stubserver;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: the TRA (台鐵) and THSR (高鐵) rail API of PTX/TDX, http://ptx.transportdata.tw/MOTC/{v2|v3}/Rail/...
 * (GetTRAInfo), computed from stubs/data/train: stations.csv (stations, facilities, line km) and trains.csv (train
 * patterns; the same timetable every day). v3 answers are objects that wrap the array (Stations, StationFacilities,
 * TrainTimetables, TrainLiveBoards, ODFares), v2 answers the bare arrays, with DailyTrainInfo in place of TrainInfo
 * and fare types as text. Live delays (TRA): the trains running now in Taipei time (Timetable.now), each late by
 * (train number * 7 + day of year) % 9 minutes (0 above 5), at the last station it has reached. Fares come from the
 * line km between the two stations.
 */
public class RailHandler implements Handler {
	public enum Kind {STATION, FACILITY, TIMETABLE, LIVEBOARD, FARE}

	static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
	// TRA fare per km of the train types 1 自強, 2 莒光, 3 復興/區間
	static final double[] TRA_RATE = {0, 2.27, 1.75, 1.46};
	static final String[] TRA_FARE_TYPE = {"", "自強", "莒光", "復興/區間"};

	final String system;
	final boolean v3;
	final Kind kind;

	/** system: "tra" or "thsr" */
	public RailHandler(String system, boolean v3, Kind kind) {
		this.system = system;
		this.v3 = v3;
		this.kind = kind;
	}

	@Override
	public Response handle(Request request) throws Exception {
		String[] seg = request.segments();
		switch (kind) {
		case STATION:
			return answer("Stations", stations());
		case FACILITY:
			return answer("StationFacilities", facilities());
		case TIMETABLE:
			return timetable(seg[seg.length - 1]);
		case LIVEBOARD:
			return answer("TrainLiveBoards", liveBoard());
		default:
			return fare(seg[seg.length - 3], seg[seg.length - 1]);
		}
	}

	Response answer(String name, List<String> items) {
		String array = "[" + String.join(",", items) + "]";
		// The v3 wrapper carries only UpdateTime and the array, where PTX v3 answers also give
		// fields such as UpdateInterval and AuthorityCode.
		return Response.json(v3 ? "{\"UpdateTime\":" + str(now()) + ",\"" + name + "\":" + array + "}" : array);
	}

	static String now() {
		return OffsetDateTime.now(TAIPEI).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static String str(String s) {
		return Data.quote(s);
	}

	static String name(String zh, String en) {
		return "{\"Zh_tw\":" + str(zh) + ",\"En\":" + str(en) + "}";
	}

	static String hhmm(int minutes) {
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	/** The stations of a system: StationID,Zh_tw,En,lat,lon,LocationCity,km,facilities */
	static List<String[]> stationRows(String system) throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (String[] r : Data.csv("train/stations.csv")) {
			if (r[0].equals(system)) {
				rows.add(java.util.Arrays.copyOfRange(r, 1, r.length));
			}
		}
		return rows;
	}

	String[] station(String id) throws Exception {
		for (String[] s : stationRows(system)) {
			if (s[0].equals(id)) {
				return s;
			}
		}
		return null;
	}

	List<String> stations() throws Exception {
		List<String> items = new ArrayList<>();
		for (String[] s : stationRows(system)) {
			// StationAddress is always an empty string here, where PTX gives each station's
			// address.
			items.add("{\"StationUID\":" + str(system.toUpperCase() + "-" + s[0]) + ",\"StationID\":" + str(s[0])
					+ ",\"StationName\":" + name(s[1], s[2]) + ",\"StationPosition\":{\"PositionLon\":" + s[4]
					+ ",\"PositionLat\":" + s[3] + "},\"StationAddress\":\"\",\"LocationCity\":" + str(s[5]) + "}");
		}
		return items;
	}

	List<String> facilities() throws Exception {
		List<String> items = new ArrayList<>();
		for (String[] s : stationRows(system)) {
			List<String> urls = new ArrayList<>();
			String[] facilities = s[7].isEmpty() ? new String[0] : s[7].split(";");
			for (int i = 0; i < facilities.length; i++) {
				String[] f = facilities[i].split("\\|");
				String url = system.equals("tra") ? "https://tip.railway.gov.tw/tra-tip-web/tip/tip009/tip911/facility"
						: "https://www.thsrc.com.tw/ArticleContent/facility";
				urls.add("{\"Name\":" + name(f[0], f[1]) + ",\"URL\":" + str(url + "?station=" + s[0] + "&item=" + (i + 1)) + "}");
			}
			items.add("{\"StationID\":" + str(s[0]) + ",\"StationName\":" + name(s[1], s[2]) + ",\"FacilityMapURLs\":["
					+ String.join(",", urls) + "]}");
		}
		return items;
	}

	/** One train of a pattern: number, type id, type names, direction, stop ids, arrival minutes of day. */
	static class Train {
		String no, typeId, typeZh, typeEn;
		int direction;
		List<String> stops = new ArrayList<>();
		List<Integer> arrivals = new ArrayList<>();
	}

	static List<Train> trains(String system) throws Exception {
		List<Train> trains = new ArrayList<>();
		for (String[] r : Data.csv("train/trains.csv")) {
			if (!r[0].equals(system)) {
				continue;
			}
			int first = Integer.parseInt(r[1]), step = Integer.parseInt(r[2]), count = Integer.parseInt(r[3]);
			int headway = Integer.parseInt(r[4]), start = LocalTime.parse(r[5]).toSecondOfDay() / 60;
			for (int k = 0; k < count; k++) {
				Train t = new Train();
				t.no = String.format("%0" + r[1].length() + "d", first + k * step);
				t.typeId = r[6];
				t.typeZh = r[7];
				t.typeEn = r[8];
				t.direction = Integer.parseInt(r[9]);
				for (String stop : r[10].split(" ")) {
					String[] p = stop.split("/");
					t.stops.add(p[0]);
					t.arrivals.add(start + k * headway + Integer.parseInt(p[1]));
				}
				trains.add(t);
			}
		}
		return trains;
	}

	Response timetable(String date) throws Exception {
		List<String> items = new ArrayList<>();
		for (Train t : trains(system)) {
			String[] from = station(t.stops.get(0)), to = station(t.stops.get(t.stops.size() - 1));
			StringBuilder info = new StringBuilder("{\"TrainNo\":" + str(t.no) + ",\"Direction\":" + t.direction);
			if (!t.typeId.isEmpty()) {
				info.append(",\"TrainTypeID\":").append(str(t.typeId)).append(",\"TrainTypeName\":").append(name(t.typeZh, t.typeEn))
						.append(",\"TripLine\":0");
			}
			info.append(",\"StartingStationID\":").append(str(from[0])).append(",\"StartingStationName\":").append(name(from[1], from[2]))
					.append(",\"EndingStationID\":").append(str(to[0])).append(",\"EndingStationName\":").append(name(to[1], to[2]))
					.append(",\"Note\":").append(v3 ? "\"\"" : name("", "")).append("}");
			List<String> stopTimes = new ArrayList<>();
			for (int i = 0; i < t.stops.size(); i++) {
				String[] s = station(t.stops.get(i));
				int arrival = t.arrivals.get(i), departure = i == t.stops.size() - 1 || i == 0 ? arrival : arrival + 1;
				stopTimes.add("{\"StopSequence\":" + (i + 1) + ",\"StationID\":" + str(s[0]) + ",\"StationName\":" + name(s[1], s[2])
						+ ",\"ArrivalTime\":" + str(hhmm(arrival)) + ",\"DepartureTime\":" + str(hhmm(departure)) + "}");
			}
			String stops = "[" + String.join(",", stopTimes) + "]";
			items.add(v3 ? "{\"TrainInfo\":" + info + ",\"StopTimes\":" + stops + "}"
					: "{\"TrainDate\":" + str(date) + ",\"DailyTrainInfo\":" + info + ",\"StopTimes\":" + stops
							+ ",\"UpdateTime\":" + str(now()) + "}");
		}
		String array = "[" + String.join(",", items) + "]";
		return Response.json(v3 ? "{\"UpdateTime\":" + str(now()) + ",\"TrainDate\":" + str(date) + ",\"TrainTimetables\":" + array + "}"
				: array);
	}

	List<String> liveBoard() throws Exception {
		int now = Timetable.now(TAIPEI.getId()) / 60, day = LocalDate.now(TAIPEI).getDayOfYear();
		List<String> items = new ArrayList<>();
		for (Train t : trains(system)) {
			int delay = (Integer.parseInt(t.no) * 7 + day) % 9;
			if (delay > 5) {
				delay = 0;
			}
			int last = t.arrivals.size() - 1;
			if (now < t.arrivals.get(0) || now >= t.arrivals.get(last) + delay) {
				continue;
			}
			int at = 0;
			while (at < last && t.arrivals.get(at + 1) + delay <= now) {
				at++;
			}
			int departure = at == 0 || at == last ? t.arrivals.get(at) : t.arrivals.get(at) + 1;
			String[] s = station(t.stops.get(at));
			items.add("{\"TrainNo\":" + str(t.no) + ",\"TrainTypeName\":" + name(t.typeZh, t.typeEn) + ",\"StationID\":" + str(s[0])
					+ ",\"StationName\":" + name(s[1], s[2]) + ",\"TrainStationStatus\":" + (now < departure + delay ? 1 : 2)
					+ ",\"DelayTime\":" + delay + ",\"SrcUpdateTime\":" + str(now()) + ",\"UpdateTime\":" + str(now()) + "}");
		}
		return items;
	}

	static long round5(double price) {
		return Math.round(price / 5) * 5;
	}

	Response fare(String fromId, String toId) throws Exception {
		String[] from = station(fromId), to = station(toId);
		if (from == null || to == null) {
			return Response.text(404, "stub server: no " + system + " station " + (from == null ? fromId : toId));
		}
		double km = Math.abs(Double.parseDouble(to[6]) - Double.parseDouble(from[6]));
		String od = "\"OriginStationID\":" + str(from[0]) + ",\"OriginStationName\":" + name(from[1], from[2])
				+ ",\"DestinationStationID\":" + str(to[0]) + ",\"DestinationStationName\":" + name(to[1], to[2])
				+ ",\"Direction\":" + (Double.parseDouble(to[6]) > Double.parseDouble(from[6]) ? 0 : 1);
		List<String> items = new ArrayList<>();
		if (system.equals("thsr")) {
			long standard = Math.max(40, round5(km * 4.4));
			items.add("{" + od + ",\"Fares\":[{\"TicketType\":\"標準座車廂\",\"Price\":" + standard + "},{\"TicketType\":\"商務座車廂\",\"Price\":"
					+ round5(standard * 1.64) + "},{\"TicketType\":\"自由座車廂\",\"Price\":" + round5(standard * 0.97) + "}]}");
			return answer("ODFares", items);
		}
		List<String> v2Fares = new ArrayList<>();
		for (int type = 1; type < TRA_RATE.length; type++) {
			long adult = Math.max(15, Math.round(km * TRA_RATE[type])), child = Math.round(adult / 2.0);
			if (v3) {
				items.add("{" + od + ",\"TrainType\":" + type + ",\"Fares\":[{\"TicketType\":1,\"FareClass\":1,\"CabinClass\":1,\"Price\":"
						+ adult + "},{\"TicketType\":1,\"FareClass\":3,\"CabinClass\":1,\"Price\":" + child + "}]}");
			} else {
				v2Fares.add("{\"TicketType\":" + str(TRA_FARE_TYPE[type] + "成人") + ",\"Price\":" + adult + "}");
				v2Fares.add("{\"TicketType\":" + str(TRA_FARE_TYPE[type] + "孩童") + ",\"Price\":" + child + "}");
			}
		}
		if (!v3) {
			items.add("{" + od + ",\"Fares\":[" + String.join(",", v2Fares) + "]}");
		}
		return answer("ODFares", items);
	}
}
