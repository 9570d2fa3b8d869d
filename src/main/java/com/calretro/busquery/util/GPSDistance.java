/*
 * Spherical geometry on degree coordinates: haversine distance in metres on a sphere of radius
 * 6371 km, and a centre point found by averaging unit vectors.
 */
package com.calretro.busquery.util;

import java.util.ArrayList;

// 經緯度距離 (公尺) 與中心點
public class GPSDistance {

	static final double EARTH_RADIUS = 6371000;

	// 兩點的大圓距離 (haversine), 單位公尺
	public static double GetDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: points one degree of latitude apart give about 111195 m.
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// 各點在球面上的中心 (三維向量平均), 沒有點時為 null
	public static LocationInfo GetCentralGeoCoordinate(ArrayList<LocationInfo> locations) {
		if (locations == null || locations.isEmpty()) return null;
		double x = 0, y = 0, z = 0;
		for (LocationInfo loc : locations) {
			double lat = Math.toRadians(loc.latitude);
			double lon = Math.toRadians(loc.longitude);
			// Averaging vectors keeps points near the ±180° meridian together: longitudes 179 and
			// -179 give a centre near 180, not 0.
			x += Math.cos(lat) * Math.cos(lon);
			y += Math.cos(lat) * Math.sin(lon);
			z += Math.sin(lat);
		}
		x /= locations.size();
		y /= locations.size();
		z /= locations.size();
		double lon = Math.atan2(y, x);
		double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
		return new LocationInfo(Math.toDegrees(lat), Math.toDegrees(lon));
	}
}
