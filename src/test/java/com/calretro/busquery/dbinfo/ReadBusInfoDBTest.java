/*
 * Loads the app's Taipei city database with ReadBusInfoDB.initialize and checks stops, routes and
 * a stop location against known values. initialize sets static state that the later ReadStopInfo
 * and ReadBusInfoDB lookups read, so it has to run first. Calling it again with "En" reloads the
 * same ids with English names.
 */
package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class ReadBusInfoDBTest {

	static final String TAIPEI = "src/main/assets/citydb/bustpedb";

	/**
	 * Names of one direction's stops, "0" or "1", in the order the list holds them.
	 */
	private static List<String> names(List<StopInfo> stops, String goBack) {
		ArrayList<String> names = new ArrayList<String>();
		for (StopInfo s : stops) {
			if (s.goBack.equals(goBack)) names.add(s.name());
		}
		return names;
	}

	// The app's Taipei database: stops in order per direction, colour and operator, a location's routes
	@Test
	public void readsTheTaipeiDatabase() {
		ReadBusInfoDB.initialize(TAIPEI, "Zh_tw");

		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tpe10211");
		List<String> go = names(stops, "0");
		assertEquals(Arrays.asList("臺北車站(青島)", "臺大醫院", "中正紀念堂", "東門"), go.subList(0, 4));
		assertEquals("市政府", go.get(go.size() - 1));
		List<String> back = names(stops, "1");
		Collections.reverse(back);
		// Direction 1 reversed equals direction 0, so the route serves the same stops both ways.
		assertEquals(go, back);
		// Index go.size() is the first direction 1 stop only if the list holds every direction 0
		// stop first. With 20 outward stops, that stop must have sequenceNo 21.
		assertEquals(go.size() + 1, stops.get(go.size()).sequenceNo);	// direction 1 numbers follow direction 0
		assertEquals("信義幹線", stops.get(0).routeName());

		RouteInfo bus = ReadBusInfoDB.getRouteInfo("tpe10211");
		assertEquals("欣欣客運", bus.getCompanyName());
		assertNull(bus.color);
		RouteInfo metro = ReadBusInfoDB.getRouteInfo("tmrBL");
		assertEquals("板南線", metro.name);
		assertEquals("#0070BD", metro.color);
		assertEquals("臺北捷運", metro.companyName);
		StopInfo taipeiMain = ReadStopInfo.getStopInfoByRouteId("tmrBL").get(2);
		assertEquals("BL12 台北車站", taipeiMain.name());
		assertEquals(25.0463, taipeiMain.lat(), 1e-6);	// location id carries "@@<seconds>"

		TreeSet<String> routes = new TreeSet<String>();
		// The seventh stop of tpe10181 gives a location. The scan over every route then collects
		// the name of each route with a stop there.
		String location = ReadStopInfo.getStopInfoByRouteId("tpe10181").get(6).stopLocationId;
		for (String routeId : ReadBusInfoDB.allRouteIdList) {
			for (StopInfo s : ReadStopInfo.getStopInfoByRouteId(routeId)) {
				if (s.stopLocationId.equals(location)) routes.add(s.routeName());
			}
		}
		assertEquals("忠孝敦化", ReadBusInfoDB.stopLocationIdMap.get(location).name);
		assertEquals(new TreeSet<String>(Arrays.asList("0東", "212")), routes);

		ReadBusInfoDB.initialize(TAIPEI, "En");
		assertEquals("Xinyi Main Line", ReadBusInfoDB.getRouteInfo("tpe10211").name);
		assertEquals("NTU Hospital", ReadStopInfo.getStopInfoByRouteId("tpe10211").get(1).name());
	}
}
