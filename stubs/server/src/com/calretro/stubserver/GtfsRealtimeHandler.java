package com.calretro.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: a GTFS-realtime feed (protobuf FeedMessage, written here by hand: the stand-in uses
 * the JDK only), either trip updates (arrival times of the stops ahead for each trip under way or
 * leaving within 30 minutes) or vehicle positions (the trips under way, with their vehicle and next
 * stop), from a city's timetable in stubs/data and the time in the agency's zone. Trip ids are
 * {route}_{GoBack}_{HHmm of departure}, the same as GtfsScheduleHandler's.
 */
public class GtfsRealtimeHandler implements Handler {
	final String city, zone;
	final boolean tripUpdates;

	public GtfsRealtimeHandler(String city, String zone, boolean tripUpdates) {
		this.city = city;
		this.zone = zone;
		this.tripUpdates = tripUpdates;
	}

	@Override
	public Response handle(Request request) throws Exception {
		int now = Timetable.now(zone);
		long midnight = LocalDate.now(ZoneId.of(zone)).atStartOfDay(ZoneId.of(zone)).toEpochSecond();
		// the stops of each direction, in order
		Map<String, List<Timetable.Stop>> directions = new LinkedHashMap<>();
		for (Timetable.Stop s : Timetable.load(city).stops) {
			if (s.minutes != null) {
				directions.computeIfAbsent(s.route + "_" + s.goBack, d -> new ArrayList<>()).add(s);
			}
		}
		Proto feed = new Proto().message(1, new Proto().string(1, "2.0").varint(2, 0).varint(3, midnight + now));
		for (List<Timetable.Stop> stops : directions.values()) {
			Timetable.Stop first = stops.get(0);
			int duration = stops.get(stops.size() - 1).minutes * 60;
			for (int trip = 0; first.first + trip * first.headway <= first.last; trip++) {
				int departure = first.first + trip * first.headway;
				if (departure + duration < now || departure > now + (tripUpdates ? 1800 : 0)) {
					continue;
				}
				String tripId = GtfsScheduleHandler.tripId(first, departure);
				Proto descriptor = new Proto().string(1, tripId).string(5, first.route).varint(6, Integer.parseInt(first.goBack));
				String plate = first.plates[trip % first.plates.length];
				Proto vehicle = new Proto().string(1, plate).string(2, plate);
				Proto entity = new Proto().string(1, tripId);
				if (tripUpdates) {
					Proto update = new Proto().message(1, descriptor);
					for (Timetable.Stop s : stops) {
						int arrival = departure + s.minutes * 60;
						if (arrival >= now) {
							update.message(2, new Proto().varint(1, s.seq).message(2, new Proto().varint(2, midnight + arrival)).string(4, s.sid));
						}
					}
					entity.message(3, update.message(3, vehicle).varint(4, midnight + now));
				} else {
					Timetable.Stop next = stops.get(stops.size() - 1);
					for (Timetable.Stop s : stops) {
						if (departure + s.minutes * 60 >= now) {
							next = s;
							break;
						}
					}
					entity.message(4, new Proto().message(1, descriptor).varint(3, next.seq).varint(5, midnight + now)
							.string(7, next.sid).message(8, vehicle));
				}
				feed.message(2, entity);
			}
		}
		return new Response(200, "application/octet-stream", feed.bytes());
	}

	/** Protocol buffers wire format: varint and length-delimited fields. */
	static class Proto {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Proto varint(int field, long value) {
			raw(field << 3);
			raw(value);
			return this;
		}

		Proto string(int field, String value) {
			return bytes(field, value.getBytes(StandardCharsets.UTF_8));
		}

		Proto message(int field, Proto value) {
			return bytes(field, value.bytes());
		}

		byte[] bytes() {
			return out.toByteArray();
		}

		private Proto bytes(int field, byte[] b) {
			raw(field << 3 | 2);
			raw(b.length);
			out.write(b, 0, b.length);
			return this;
		}

		private void raw(long value) {
			while ((value & ~0x7FL) != 0) {
				out.write((int) (value & 0x7F) | 0x80);
				value >>>= 7;
			}
			out.write((int) value);
		}
	}
}
