package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusDataDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main in a folder with the Singapore database: service 11's next buses at stop 80009, then the traffic cameras
	@Test
	public void mainPrintsTheArrivalsAndTheTrafficCameras() throws Exception {
		DataToolRun.copyCities(tmp.getRoot(), "bussingapore");
		String output = DataToolRun.run(tmp.getRoot(), BusDataDownloader.class);
		assertTrue(output, output.matches("(?s).*\nsin11\n  sin80009_0_1 \\d+ \\d\\d(<>SG\\d\\d@\\d+(@@SG\\d\\d@\\d+)*)? \\d\\d:\\d\\d \\d\\d:\\d\\d\n.*"));
		assertTrue(output, output.contains("\"CameraID\":\"1703\""));
	}

	// downloadAll: stops (with their Chinese names), services and route stops into the caller's objects and dir
	@Test
	public void downloadAllBuildsTheStopsRoutesAndRouteStops() throws Exception {
		String dir = tmp.getRoot().getPath();
		JSONObject stops = new JSONObject(), routeStops = new JSONObject(), routes = new JSONObject();
		assertTrue(new BusDataDownloader().downloadAll(dir, stops, routeStops, routes));
		assertEquals(10, new JSONArray(FileUtil.read(dir + "/Stopsin.json", "UTF-8")).length());
		assertEquals(10, new JSONObject(FileUtil.read(dir + "/ChineseNamesin.json", "UTF-8")).getJSONObject("result").getJSONArray("records").length());
		JSONObject stop = stops.getJSONArray("result").getJSONObject(0);
		assertEquals("80009 丹戎加东路前 Bef Tanjong Katong Rd 1.300800", stop.getString("id") + " " + stop.getString("name") + " "
				+ stop.getString("english") + " " + stop.getString("lat"));
		JSONObject route = routes.getJSONArray("result").getJSONObject(0);
		assertEquals("11 11##SBST Bef Tanjong Katong Rd Haig Rd Mkt", route.getString("routeId") + " " + route.getString("english") + " "
				+ route.getString("departure") + " " + route.getString("destination"));
		// direction 2 is numbered after direction 1's highest StopSequence
		TreeSet<String> found = new TreeSet<String>();
		JSONArray list = routeStops.getJSONArray("result");
		for (int i = 0; i < list.length(); i++) {
			found.add(list.getJSONObject(i).getInt("seqNo") + ":" + list.getJSONObject(i).getString("stationId"));
		}
		assertTrue(found.toString(), found.size() == 10 && found.contains("1:80009_0_1") && found.contains("5:80071_0_1")
				&& found.contains("6:80079_1_1") && found.contains("10:80008_1_1"));
	}

	// a service's schedule: its first bus after 08:30 starts in the slot it falls in; empty frequencies give no slots
	@Test
	public void scheduleStartsInTheSlotOfTheFirstBus() throws Exception {
		BusDataDownloader downloader = new BusDataDownloader();
		assertEquals("[09:00@16:59@10@15, 17:00@19:00@8@11, 19:01@23:30@12@20]",
				downloader.buildSchedule("0900", "2330", "8-12@10-15@8-11@12-20").toString());
		assertEquals("[]", downloader.buildSchedule("0600", "2330", "").toString());
	}
}
