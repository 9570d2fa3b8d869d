/*
 * Checks Util.getNearestStop around one point in the Taipei database against a brute-force scan of
 * every stop on every route. Each returned stop must lie within 500 m and carry its group's name,
 * groups must come in order of their nearest member, and the returned count must equal the
 * brute-force count of stops in range.
 */
package com.calretro.busquery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class UtilTest {

	// Around 忠孝復興 in the Taipei database: every stop within 500 m, grouped by name, nearest group first
	@Test
	public void getNearestStopGivesTheStopsWithinTheDistanceNearestFirst() {
		// Zh_tw makes the stop names the Chinese ones the assertions compare.
		ReadBusInfoDB.initialize("src/main/assets/citydb/bustpedb", "Zh_tw");
		double lat = 25.04150, log = 121.54400;
		HashMap<String, ArrayList<StopInfo>> near = Util.getNearestStop(lat, log, null, 500);

		assertEquals(Arrays.asList("忠孝復興", "BL15 忠孝復興", "仁愛復興路口"), new ArrayList<String>(near.keySet()));
		int count = 0;
		// previous holds the last group's nearest distance, so group minima may never decrease.
		double previous = 0;
		for (String name : near.keySet()) {
			double nearest = Double.MAX_VALUE;
			for (StopInfo s : near.get(name)) {
				double d = GPSDistance.GetDistance(lat, log, s.lat(), s.log());
				assertTrue(d <= 500 && name.equals(s.name()));
				nearest = Math.min(nearest, d);
				count++;
			}
			assertTrue(nearest >= previous);
			previous = nearest;
		}
		// A stop served by several routes is counted once per route, the same way the groups count
		// it.
		int within = 0;
		for (String routeId : ReadBusInfoDB.allRouteIdList) {
			for (StopInfo s : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				if (GPSDistance.GetDistance(lat, log, s.lat(), s.log()) <= 500) within++;
			}
		}
		assertEquals(within, count);
		assertEquals(6, near.get("忠孝復興").size());	// 0東 and 212 both ways, 262 both ways
	}
}
