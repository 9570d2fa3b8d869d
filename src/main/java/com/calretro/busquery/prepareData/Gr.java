package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.GPSDistance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Route maps, timetable pages, walking paths, locker stores and hint pictures from the app's own
 * server (FeedbackDataFetcher.getSvr()), and the nearest metro station from the city database.
 */
public class Gr {
	// 捷運系統 (路線代碼前三碼)
	static final String[] mrtCity = {"tmr", "tam", "kmr"};

	/**
	 * URL of the route map image (type "0") or of the timetable page (type "1"); "" when the
	 * server has none.
	 */
	public static String getRouteMapOrScheduleUrl(String routeId, String routeName, String type) {
		String url = FeedbackDataFetcher.download(FeedbackDataFetcher.getSvr() + "getRouteMapUrl?routeid=" + FeedbackDataFetcher.enc(routeId)
				+ "&name=" + FeedbackDataFetcher.enc(routeName) + "&type=" + FeedbackDataFetcher.enc(type), null);
		return url == null ? "" : url.trim();
	}

	public static String downloadRouteMapUrl(String routeId) {
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		return getRouteMapOrScheduleUrl(routeId, ri != null ? ri.name : "", "0");
	}

	/**
	 * Walking path between two points: distance (m), minutes, then lat,lng pairs; null when the
	 * server gives none.
	 */
	public static ArrayList<Double> downloadRoutePath(String language, Double fromLat, Double fromLog, Double toLat, Double toLog) {
		try {
			String json = FeedbackDataFetcher.download(FeedbackDataFetcher.getSvr() + "getRoutePath?lang=" + FeedbackDataFetcher.enc(language)
					+ "&from=" + fromLat + "," + fromLog + "&to=" + toLat + "," + toLog, null);
			if (json == null) return null;
			JSONObject obj = new JSONObject(json);
			ArrayList<Double> result = new ArrayList<Double>();
			result.add(obj.getDouble("distance"));
			result.add(obj.getDouble("time"));
			JSONArray path = obj.getJSONArray("path");
			for (int i = 0; i < path.length(); i++) {
				result.add(path.getDouble(i));
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Booking page of the luggage-locker store nearest to the place; "" when none is near.
	 */
	public static String getLaLaLockerStoreUrl(String language, String title, double lat, double log) {
		String url = FeedbackDataFetcher.download(FeedbackDataFetcher.getSvr() + "getLockerStore?lang=" + FeedbackDataFetcher.enc(language)
				+ "&title=" + FeedbackDataFetcher.enc(title) + "&lat=" + lat + "&log=" + log, null);
		return url == null ? "" : url.trim();
	}

	/**
	 * Puts, for each metro system of the database with a station within maxDistance metres, its
	 * nearest station under the system's id, as GetTRAInfo.getNearestStation gives the train
	 * stations: {StationID, StationName{Zh_tw, En}, PositionLat, PositionLon, Distance}.
	 */
	public static void getMRTNearestStation(double lat, double log, JSONObject ret, double maxDistance) {
		try {
			for (String city : mrtCity) {
				StopInfo nearest = null;
				double nearestDistance = maxDistance;
				for (String routeId : ReadBusInfoDB.allRouteIdList) {
					if (!routeId.startsWith(city)) continue;
					for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
						double d = GPSDistance.GetDistance(lat, log, stopInfo.lat(), stopInfo.log());
						if (d <= nearestDistance) {
							nearestDistance = d;
							nearest = stopInfo;
						}
					}
				}
				if (nearest == null) continue;
				StopLocation location = ReadBusInfoDB.getStopLocation(nearest.stopLocationId);
				JSONObject name = new JSONObject();
				name.put("Zh_tw", location.nameSrc);
				name.put("En", location.nameEng == null || location.nameEng.isEmpty() ? location.nameSrc : location.nameEng);
				JSONObject station = new JSONObject();
				station.put("StationID", location.locationId);
				station.put("StationName", name);
				station.put("PositionLat", location.lat);
				station.put("PositionLon", location.lon);
				station.put("Distance", (int) nearestDistance);
				ret.put(city, station);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * URL of a hint picture on the server, the English one for English; null without a picture
	 * name.
	 */
	public static String getNotificationHintPicPath(String pictureName, String language) {
		if (pictureName == null || pictureName.isEmpty()) return null;
		boolean english = language != null && language.toLowerCase().contains("en");
		return FeedbackDataFetcher.getSvr() + "hint/" + pictureName + (english ? "_en" : "") + ".png";
	}

	public static boolean isShowStopLocationIdGTFSCity(String routeOrCityId) {
		return EstimateTimeProvider.isShowStopLocationIdGTFSCity(routeOrCityId);
	}
}
