/*
 * Turns Google encoded polyline strings into lists of LatLng. It also reduces point lists with a
 * recursive Douglas-Peucker pass that marks the points to keep in a boolean array. Distances for
 * the simplification use a flat projection around each segment's start point, in meters.
 */
package com.calretro.busquerysystemtou.maputil;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;

/**
 * 路线轨迹的座标工具: 解开 Google 编码的 polyline, 以 Douglas-Peucker 简化轨迹.
 */
public class PolyUtil {
	private static final double EARTH_RADIUS = 6371009;

	// Encoded Polyline Algorithm Format: 每个值为与前一点的差, 乘 1e5 后以 5 bits 一组的 base64 字元 (加 63) 表示
	public static List<LatLng> decode(final String encodedPath) {
		int len = encodedPath.length();
		List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < len) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				// Starting at 1 and subtracting 64 instead of 63 lets each chunk's continuation
				// bit carry into the next position and cancel out, so plain addition rebuilds the
				// value. Example: 'A' gives b 1 and result 2, a delta of 1e-5 degrees. 'B' gives
				// result 3, which is odd, so the delta is ~1 = -2.
				int result = 1;
				int shift = 0;
				int b;
				do {
					b = encodedPath.charAt(index++) - 63 - 1;
					result += b << shift;
					shift += 5;
				} while (b >= 0x1f);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Coordinates accumulate as integers and are scaled only here, so no rounding error
			// builds up along the path.
			path.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}
		return path;
	}

	// Douglas-Peucker: 去掉离轨迹不超过 tolerance 公尺的点, 保留头尾两点
	public static List<LatLng> simplify(List<LatLng> poly, double tolerance) {
		int n = poly.size();
		if (n < 3) {
			// Two or fewer points are returned unchanged, in a new list.
			return new ArrayList<LatLng>(poly);
		}
		boolean[] keep = new boolean[n];
		keep[0] = true;
		keep[n - 1] = true;
		simplify(poly, tolerance, 0, n - 1, keep);
		List<LatLng> result = new ArrayList<LatLng>();
		for (int i = 0; i < n; i++) {
			if (keep[i]) {
				result.add(poly.get(i));
			}
		}
		return result;
	}

	private static void simplify(List<LatLng> poly, double tolerance, int start, int end, boolean[] keep) {
		if (end - start < 2) {
			return;
		}
		double maxDistance = 0;
		int maxIndex = start;
		for (int i = start + 1; i < end; i++) {
			double d = distanceToLine(poly.get(i), poly.get(start), poly.get(end));
			if (d > maxDistance) {
				maxDistance = d;
				maxIndex = i;
			}
		}
		// The farthest point is kept and both halves are processed again; if it lies within
		// tolerance, every inner point of this span is dropped.
		if (maxDistance > tolerance) {
			keep[maxIndex] = true;
			simplify(poly, tolerance, start, maxIndex, keep);
			simplify(poly, tolerance, maxIndex, end, keep);
		}
	}

	// p 到线段 a-b 的距离 (公尺), 以 a 为原点的平面近似 (轨迹的线段都很短)
	private static double distanceToLine(LatLng p, LatLng a, LatLng b) {
		double cosLat = Math.cos(Math.toRadians(a.latitude));
		double bx = Math.toRadians(b.longitude - a.longitude) * cosLat * EARTH_RADIUS;
		double by = Math.toRadians(b.latitude - a.latitude) * EARTH_RADIUS;
		double px = Math.toRadians(p.longitude - a.longitude) * cosLat * EARTH_RADIUS;
		double py = Math.toRadians(p.latitude - a.latitude) * EARTH_RADIUS;
		double lengthSquared = bx * bx + by * by;
		// t is the projection of p onto a-b, clamped to the segment, so points past either end are
		// measured to that endpoint. A zero-length segment measures to a.
		double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
		return Math.hypot(px - t * bx, py - t * by);
	}
}
