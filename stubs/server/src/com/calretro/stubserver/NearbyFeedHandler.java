/*
 * Serves one feed per Kind chosen at construction, computed from a CSV under nearby and the Taipei
 * clock. Bike, parking and locker counts shift every 5, 10 or 30 minutes through a hash of the row
 * id, and buses() places each trip running now along its path with along(), by the share of trip
 * time elapsed.
 */
package com.calretro.stubserver;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server: the feeds of the nearby screen's data classes, computed from stubs/data/nearby and the
 * time in Taipei:
 * BIKE (PTX /MOTC/v2/Bike/Availability/{City}: bikes to rent move with the time of day, bikes.csv),
 * CARPARK and PARKING (PTX /MOTC/v1/Parking/OffStreet/{CarPark,ParkingAvailability}/City/{City}, parking.csv),
 * BUS (PTX /MOTC/v2/Bus/RealTimeByFrequency/City/{City}: each running trip of buses.csv where its path puts
 * it now, or at stubserver.clock), MASK (pharmacies' mask stock GeoJSON, masks.csv: sold from 8:00 to 20:00), SYDNEY, TORONTO and
 * CHICAGO (camera lists, cameras.csv), LUGGAGE (the own server's getLuggageStore: lockers within radius,
 * nearest first, lockers.csv).
 */
public class NearbyFeedHandler implements Handler {
	public enum Kind { BIKE, CARPARK, PARKING, BUS, MASK, SYDNEY, TORONTO, CHICAGO, LUGGAGE }

	private final Kind kind;

	public NearbyFeedHandler(Kind kind) {
		this.kind = kind;
	}

	static ZonedDateTime now() {
		return ZonedDateTime.now(ZoneId.of("Asia/Taipei"));
	}

	static int minuteOfDay() {
		ZonedDateTime now = now();
		return now.getHour() * 60 + now.getMinute();
	}

	static String q(String s) {
		return NearbyPlacesHandler.q(s);
	}

	@Override
	public Response handle(Request r) throws Exception {
		String[] segments = r.segments();
		String city = segments[segments.length - 1];
		StringBuilder json = new StringBuilder();
		String updateTime = now().toOffsetDateTime().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		switch (kind) {
		case BIKE: {
			json.append("[");
			// Every row of bikes.csv is listed whatever the city in the path, unlike PTX, whose
			// city endpoint returns only that city's stations.
			for (String[] b : Data.csv("nearby/bikes.csv")) {
				int capacity = Integer.parseInt(b[1]);
				int rent = Math.floorMod(b[0].hashCode() + minuteOfDay() / 5, capacity + 1);
				json.append(json.length() > 1 ? "," : "").append("{\"StationUID\":").append(q(b[0])).append(",\"StationID\":")
						.append(q(b[0].substring(3))).append(",\"ServiceStatus\":1,\"ServiceType\":2,\"AvailableRentBikes\":").append(rent)
						.append(",\"AvailableReturnBikes\":").append(capacity - rent).append(",\"SrcUpdateTime\":").append(q(updateTime))
						.append(",\"UpdateTime\":").append(q(updateTime)).append("}");
			}
			return Response.json(json.append("]").toString());
		}
		case CARPARK:
		case PARKING: {
			json.append("{\"UpdateTime\":").append(q(updateTime)).append(kind == Kind.CARPARK ? ",\"CarParks\":[" : ",\"ParkingAvailabilities\":[");
			int n = 0;
			for (String[] p : Data.csv("nearby/parking.csv")) {
				if (!p[0].equals(city)) {
					continue;
				}
				json.append(n++ > 0 ? "," : "").append("{\"CarParkID\":").append(q(p[1])).append(",\"CarParkName\":{\"Zh_tw\":")
						.append(q(p[2])).append("}");
				if (kind == Kind.CARPARK) {
					json.append(",\"Address\":").append(q(p[3])).append(",\"CarParkPosition\":{\"PositionLat\":").append(p[4])
							.append(",\"PositionLon\":").append(p[5]).append("}}");
				} else {
					int total = Integer.parseInt(p[6]);
					int used = total * Math.floorMod(p[1].hashCode() + minuteOfDay() / 10, 90) / 100;
					json.append(",\"TotalSpaces\":").append(total).append(",\"AvailableSpaces\":").append(total - used).append("}");
				}
			}
			return Response.json(json.append("]}").toString());
		}
		case BUS:
			return Response.json(buses(city, updateTime));
		case MASK: {
			json.append("{\"type\":\"FeatureCollection\",\"features\":[");
			// sold evenly from 8:00 to 20:00
			double left = Math.max(0, Math.min(1, (20 * 60 - minuteOfDay()) / 720.0));
			int n = 0;
			for (String[] m : Data.csv("nearby/masks.csv")) {
				json.append(n++ > 0 ? "," : "").append("{\"type\":\"Feature\",\"properties\":{\"id\":").append(q(m[0]))
						.append(",\"name\":").append(q(m[1])).append(",\"address\":").append(q(m[2])).append(",\"phone\":").append(q(m[3]))
						.append(",\"mask_adult\":").append((int) (Integer.parseInt(m[6]) * left)).append(",\"mask_child\":")
						.append((int) (Integer.parseInt(m[7]) * left)).append(",\"updated\":").append(q(updateTime))
						.append("},\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(m[5]).append(",").append(m[4]).append("]}}");
			}
			return Response.json(json.append("]}").toString());
		}
		case LUGGAGE: {
			double lat = Double.parseDouble(r.param("lat")), lon = Double.parseDouble(r.param("log"));
			double radius = r.param("radius") == null ? 1000 : Double.parseDouble(r.param("radius"));
			List<String[]> found = new ArrayList<>();
			for (String[] l : Data.csv("nearby/lockers.csv")) {
				if (NearbyPlacesHandler.distance(lat, lon, Double.parseDouble(l[2]), Double.parseDouble(l[3])) <= radius) {
					found.add(l);
				}
			}
			found.sort((a, b) -> Double.compare(NearbyPlacesHandler.distance(lat, lon, Double.parseDouble(a[2]), Double.parseDouble(a[3])),
					NearbyPlacesHandler.distance(lat, lon, Double.parseDouble(b[2]), Double.parseDouble(b[3]))));
			json.append("{\"result\":[");
			for (int i = 0; i < found.size(); i++) {
				String[] l = found.get(i);
				int boxes = Integer.parseInt(l[4]);
				json.append(i > 0 ? "," : "").append("{\"id\":").append(q(l[0])).append(",\"name\":").append(q(l[1])).append(",\"lat\":")
						.append(l[2]).append(",\"log\":").append(l[3]).append(",\"boxes\":")
						.append(boxes - Math.floorMod(l[0].hashCode() + minuteOfDay() / 30, boxes)).append(",\"address\":").append(q(l[5]))
						.append("}");
			}
			return Response.json(json.append("]}").toString());
		}
		default:
			return Response.json(cameras());
		}
	}

	String cameras() throws Exception {
		String city = kind == Kind.SYDNEY ? "syd" : kind == Kind.TORONTO ? "ttc" : "cta";
		StringBuilder json = new StringBuilder(kind == Kind.SYDNEY ? "{\"type\":\"FeatureCollection\",\"features\":[" : kind == Kind.TORONTO ? "{\"Data\":[" : "[");
		int n = 0;
		for (String[] c : Data.csv("nearby/cameras.csv")) {
			if (!c[0].equals(city)) {
				continue;
			}
			json.append(n++ > 0 ? "," : "");
			if (kind == Kind.SYDNEY) {
				json.append("{\"type\":\"Feature\",\"id\":").append(q(c[1])).append(",\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
						.append(c[4]).append(",").append(c[3]).append("]},\"properties\":{\"title\":").append(q(c[2]))
						.append(",\"view\":").append(q(c[2])).append(",\"region\":\"SYD_MET\",\"href\":")
						.append(q("https://webcams.transport.nsw.gov.au/livetraffic-webcams/cameras/" + c[1] + ".jpeg")).append("}}");
			} else if (kind == Kind.TORONTO) {
				json.append("{\"Number\":").append(q(c[1])).append(",\"Name\":").append(q(c[2])).append(",\"Latitude\":").append(c[3])
						.append(",\"Longitude\":").append(c[4]).append(",\"Url\":")
						.append(q("https://opendata.toronto.ca/transportation/tmc/rescucameraimages/CameraImages/loc" + c[1] + ".jpg"))
						.append("}");
			} else {
				json.append("{\"address\":").append(q(c[2])).append(",\"first_approach\":\"EB\",\"second_approach\":\"WB\",\"latitude\":")
						.append(q(c[3])).append(",\"longitude\":").append(q(c[4])).append(",\"location_id\":").append(q(c[1])).append("}");
			}
		}
		return json.append(kind == Kind.CHICAGO ? "]" : "]}").toString();
	}

	/** Each trip of each route of the city that runs now, at its place along the route's path (time share of the trip). */
	String buses(String city, String gpsTime) throws Exception {
		StringBuilder json = new StringBuilder("[");
		double now = Timetable.now("Asia/Taipei") / 60.0;
		for (String[] b : Data.csv("nearby/buses.csv")) {
			if (!b[0].equals(city)) {
				continue;
			}
			int first = Minutes.of(b[4]), last = Minutes.of(b[5]);
			int headway = Integer.parseInt(b[6]), tripMinutes = Integer.parseInt(b[7]);
			String[] plates = b[8].split(" ");
			String[] points = b[9].split("\\|");
			double[][] path = new double[points.length][];
			for (int i = 0; i < points.length; i++) {
				String[] latLon = points[i].trim().split(" ");
				path[i] = new double[] { Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]) };
			}
			for (int trip = 0; first + trip * headway <= last; trip++) {
				double elapsed = now - (first + trip * headway);
				if (elapsed < 0 || elapsed >= tripMinutes) {
					continue;
				}
				double[] at = along(path, elapsed / tripMinutes);
				// Speed is always 25 here, unlike the PTX feed, which reports each bus's measured
				// speed.
				json.append(json.length() > 1 ? "," : "").append("{\"PlateNumb\":").append(q(plates[trip % plates.length]))
						.append(",\"RouteName\":{\"Zh_tw\":").append(q(b[1])).append(",\"En\":").append(q(b[2])).append("},\"Direction\":")
						.append(b[3]).append(",\"BusPosition\":{\"PositionLat\":").append(String.format(Locale.ROOT, "%.6f", at[0]))
						.append(",\"PositionLon\":").append(String.format(Locale.ROOT, "%.6f", at[1])).append("},\"Speed\":25,\"Azimuth\":")
						.append(String.format(Locale.ROOT, "%.1f", at[2])).append(",\"DutyStatus\":0,\"BusStatus\":0,\"GPSTime\":").append(q(gpsTime))
						.append("}");
			}
		}
		return json.append("]").toString();
	}

	/** The point at a share (0..1) of the path's length, with the bearing of its segment: {lat, lon, degrees}. */
	static double[] along(double[][] path, double share) {
		double total = 0;
		for (int i = 1; i < path.length; i++) {
			total += NearbyPlacesHandler.distance(path[i - 1][0], path[i - 1][1], path[i][0], path[i][1]);
		}
		double rest = total * share;
		for (int i = 1; i < path.length; i++) {
			double d = NearbyPlacesHandler.distance(path[i - 1][0], path[i - 1][1], path[i][0], path[i][1]);
			if (rest <= d || i == path.length - 1) {
				double f = d == 0 ? 0 : Math.min(1, rest / d);
				double bearing = Math.toDegrees(Math.atan2((path[i][1] - path[i - 1][1]) * Math.cos(Math.toRadians(path[i][0])),
						path[i][0] - path[i - 1][0]));
				return new double[] { path[i - 1][0] + (path[i][0] - path[i - 1][0]) * f, path[i - 1][1] + (path[i][1] - path[i - 1][1]) * f,
						(bearing + 360) % 360 };
			}
			rest -= d;
		}
		return new double[] { path[0][0], path[0][1], 0 };
	}
}
