/*
 * places() reads places.csv into Place rows on each call; nearby, text and details filter them,
 * and results and place write the JSON, with vicinity for nearby search and formatted_address
 * otherwise.
 */
package com.calretro.stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server: Google Places web service, https://maps.googleapis.com/maps/api/place/{nearbysearch,
 * textsearch,details}/json, answered from the place list stubs/data/nearby/places.csv (any key is taken).
 * Nearby search: the places within radius of location whose types hold the asked type (a type "a|b" asks
 * for either) or whose name, address or types hold the keyword, nearest first, 20 a page; next_page_token
 * carries the query and the next offset. Text search: the places whose name or address holds the query.
 * Details: one place with its opening hours, open_now by the time in Taipei.
 */
public class NearbyPlacesHandler implements Handler {
	public enum Kind { NEARBY, TEXT, DETAILS }

	static final int PAGE_SIZE = 20;
	private final Kind kind;

	public NearbyPlacesHandler(Kind kind) {
		this.kind = kind;
	}

	static class Place {
		String id, name, address, phone, hours, website;
		String[] types;
		double lat, lon, rating;
	}

	static List<Place> places() throws Exception {
		List<Place> list = new ArrayList<>();
		for (String[] c : Data.csv("nearby/places.csv")) {
			Place p = new Place();
			p.id = c[0];
			p.name = c[1];
			p.types = c[2].split("\\|");
			p.lat = Double.parseDouble(c[3]);
			p.lon = Double.parseDouble(c[4]);
			p.rating = Double.parseDouble(c[5]);
			p.address = c[6];
			p.phone = c[7];
			p.hours = c[8];
			p.website = c[9];
			list.add(p);
		}
		return list;
	}

	@Override
	public Response handle(Request r) throws Exception {
		switch (kind) {
		case DETAILS:
			return details(r.param("placeid") != null ? r.param("placeid") : r.param("place_id"));
		case TEXT:
			return text(r.param("query"));
		default:
			return nearby(r);
		}
	}

	Response nearby(Request r) throws Exception {
		String location = r.param("location"), radius = r.param("radius"), type = r.param("type"), keyword = r.param("keyword");
		int offset = 0;
		if (r.param("pagetoken") != null) {
			// offset;location;radius;type;keyword
			String[] t = new String(Base64.getUrlDecoder().decode(r.param("pagetoken")), StandardCharsets.UTF_8).split(";", -1);
			offset = Integer.parseInt(t[0]);
			location = t[1];
			radius = t[2];
			type = t[3].isEmpty() ? null : t[3];
			keyword = t[4].isEmpty() ? null : t[4];
		}
		if (location == null || radius == null) {
			return Response.json("{\"html_attributions\":[],\"results\":[],\"status\":\"INVALID_REQUEST\"}");
		}
		double lat = Double.parseDouble(location.split(",")[0]), lon = Double.parseDouble(location.split(",")[1]);
		double maxDistance = Double.parseDouble(radius);
		List<Place> found = new ArrayList<>();
		for (Place p : places()) {
			if (distance(lat, lon, p.lat, p.lon) <= maxDistance && matchesType(p, type) && matchesKeyword(p, keyword)) {
				found.add(p);
			}
		}
		// Results are always ordered by distance here, unlike Google, whose nearby search ranks by
		// prominence unless rankby=distance is asked; rankby is not read.
		found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
		List<Place> page = found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size()));
		String next = null;
		if (offset + PAGE_SIZE < found.size()) {
			String token = (offset + PAGE_SIZE) + ";" + location + ";" + radius + ";" + (type == null ? "" : type) + ";"
					+ (keyword == null ? "" : keyword);
			next = Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8));
		}
		return results(page, next, false);
	}

	Response text(String query) throws Exception {
		List<Place> found = new ArrayList<>();
		for (Place p : places()) {
			if (query != null && !query.isEmpty() && (contains(p.name, query) || contains(p.address, query))) {
				found.add(p);
			}
		}
		// Text search here gives at most the first 20 matches and never a next_page_token, whereas
		// Google pages text search results with that token.
		return results(found.subList(0, Math.min(PAGE_SIZE, found.size())), null, true);
	}

	Response details(String placeId) throws Exception {
		for (Place p : places()) {
			if (p.id.equals(placeId)) {
				StringBuilder json = new StringBuilder("{\"html_attributions\":[],\"result\":");
				place(json, p, true);
				json.setLength(json.length() - 1);
				json.append(",\"formatted_phone_number\":").append(q(p.phone)).append(",\"website\":").append(q(p.website));
				String[] hours = p.hours.split("-");
				int now = LocalTime.now(ZoneId.of("Asia/Taipei")).toSecondOfDay() / 60;
				int open = Minutes.of(hours[0]), close = Minutes.of(hours[1]);
				// opening_hours here has only open_now and weekday_text, with the same hours every
				// day, without the periods list Google also returns.
				json.append(",\"opening_hours\":{\"open_now\":").append(now >= open && now < close).append(",\"weekday_text\":[");
				String[] days = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
				for (int i = 0; i < days.length; i++) {
					json.append(i > 0 ? "," : "").append(q(days[i] + ": " + p.hours));
				}
				return Response.json(json.append("]}},\"status\":\"OK\"}").toString());
			}
		}
		return Response.json("{\"html_attributions\":[],\"status\":\"NOT_FOUND\"}");
	}

	Response results(List<Place> list, String next, boolean formattedAddress) {
		StringBuilder json = new StringBuilder("{\"html_attributions\":[],");
		if (next != null) {
			json.append("\"next_page_token\":").append(q(next)).append(",");
		}
		json.append("\"results\":[");
		for (int i = 0; i < list.size(); i++) {
			json.append(i > 0 ? "," : "");
			place(json, list.get(i), formattedAddress);
		}
		return Response.json(json.append("],\"status\":\"").append(list.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString());
	}

	void place(StringBuilder json, Place p, boolean formattedAddress) {
		json.append("{\"geometry\":{\"location\":{\"lat\":").append(p.lat).append(",\"lng\":").append(p.lon).append("}},\"name\":")
				.append(q(p.name)).append(",\"place_id\":").append(q(p.id)).append(",\"rating\":").append(p.rating)
				.append(",\"photos\":[{\"height\":300,\"width\":400,\"photo_reference\":").append(q("photo-" + p.id))
				.append("}],\"types\":[");
		for (int i = 0; i < p.types.length; i++) {
			json.append(i > 0 ? "," : "").append(q(p.types[i]));
		}
		json.append("],").append(formattedAddress ? "\"formatted_address\":" : "\"vicinity\":").append(q(p.address)).append("}");
	}

	static boolean matchesType(Place p, String type) {
		if (type == null || type.isEmpty()) {
			return true;
		}
		for (String asked : type.split("\\|")) {
			for (String t : p.types) {
				if (t.equals(asked)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean matchesKeyword(Place p, String keyword) {
		if (keyword == null || keyword.isEmpty()) {
			return true;
		}
		return contains(p.name, keyword) || contains(p.address, keyword) || contains(String.join(" ", p.types), keyword);
	}

	static boolean contains(String text, String part) {
		return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String q(String s) {
		return Data.quote(s);
	}
}
