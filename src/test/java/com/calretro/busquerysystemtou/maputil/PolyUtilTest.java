/*
 * Checks PolyUtil's two path helpers. decode turns an encoded polyline string into LatLng points.
 * simplify drops points lying within a tolerance of the line and keeps the ones that change its
 * shape.
 */
package com.calretro.busquerysystemtou.maputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.android.gms.maps.model.LatLng;

public class PolyUtilTest {
	@Test
	public void decodesEncodedPolyline() {
		// Google's documented example of the encoded polyline format
		List<LatLng> path = PolyUtil.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		// Three points are decoded, and each coordinate is compared within 1e-9.
		assertEquals(3, path.size());
		assertEquals(38.5, path.get(0).latitude, 1e-9);
		assertEquals(-120.2, path.get(0).longitude, 1e-9);
		assertEquals(40.7, path.get(1).latitude, 1e-9);
		assertEquals(-120.95, path.get(1).longitude, 1e-9);
		assertEquals(43.252, path.get(2).latitude, 1e-9);
		assertEquals(-126.453, path.get(2).longitude, 1e-9);
	}

	@Test
	public void simplifyDropsPointsWithinToleranceAndKeepsEnds() {
		List<LatLng> line = new ArrayList<LatLng>();
		line.add(new LatLng(25.0400, 121.5000));
		line.add(new LatLng(25.04003, 121.5010)); // about 3 m off the line
		line.add(new LatLng(25.0400, 121.5020));
		line.add(new LatLng(25.0410, 121.5030)); // about 110 m off: a real corner
		line.add(new LatLng(25.0400, 121.5040));
		// With a tolerance of 10, the point about 3 m off is dropped and the corner about 110 m
		// off stays, leaving four of the five points.
		List<LatLng> simple = PolyUtil.simplify(line, 10);
		assertEquals(4, simple.size());
		// assertSame checks that the kept points are the input's own objects, and that the first
		// and last input points both survive.
		assertSame(line.get(0), simple.get(0));
		assertSame(line.get(2), simple.get(1));
		assertSame(line.get(3), simple.get(2));
		assertSame(line.get(4), simple.get(3));
	}
}
