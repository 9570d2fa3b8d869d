package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.Config;
import com.calretro.stubserver.Timetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Routes queued on Config.downloadEstimateTime, as the screens queue them, get the arrival times the
 * stand-in server computes from its timetables (stubs/data/{tpe,sin,edb,aus}) through their city's
 * fetcher; a route the server does not know keeps no times while the others come in.
 */
public class ArrivalTimeTest {

	@Test
	public void queuedRoutesGetTheirCitysArrivalTimes() throws Exception {
		ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList("src/main/assets/citydb/bustpedb", "stubs/data/citydb/bussingapore",
				"stubs/data/citydb/busedinburgh", "stubs/data/citydb/busaustin")), "En");
		// 0東 (Taipei, BusDataFetcher), 11 (Singapore, BusDataDownloader), 3 (Edinburgh, BusDataPreparer),
		// 801 (Austin, BusScheduleParser + RealtimeFeedLoader); 212 is not in the stand-in's timetable: 404
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (String routeId : new String[] {"tpe11512", "tpe10181", "sin11", "edb3!66", "aus801"}) {
			stops.addAll(ReadStopInfo.getStopInfoByRouteId(routeId));
		}
		Config.downloadEstimateTime.addRouteIdToQueue(stops);
		try {
			for (int i = 0; i < 600 && !Config.getDownloadComplete(stops); i++) {
				Thread.sleep(100);
			}
			assertTrue("all routes downloaded", Config.getDownloadComplete(stops));
		} finally {
			Config.downloadEstimateTime.clearDownloadQueue();
		}
		Util.refreshArrivalTime(stops);

		int withTimes = 0;
		for (StopInfo s : stops) {
			String city = s.routeId.substring(0, 3), what = s.routeId + " " + s.stopId + " " + s.estimateTime;
			if (s.routeId.equals("tpe11512")) {
				assertEquals(what, -99, s.estimateTime);
				continue;
			}
			Timetable.Stop t = timetableStop(s);
			int now = Timetable.now(city.equals("tpe") ? "Asia/Taipei" : city.equals("sin") ? "Asia/Singapore"
					: city.equals("edb") ? "Europe/London" : "America/Chicago");
			List<int[]> next = Timetable.next(t, now, 1);
			if (t.minutes == null) {
				assertEquals(what, -2, s.estimateTime);		// 不停靠
			} else if (city.equals("tpe") && Timetable.beforeFirst(t, now)) {
				assertEquals(what, -1, s.estimateTime);		// 尚未發車
			} else if (next.isEmpty()) {
				// 末班車已過: Taipei and the GTFS city say so; Singapore and Edinburgh have no bus (-1)
				assertEquals(what, city.equals("tpe") || city.equals("aus") ? -3 : -1, s.estimateTime);
			} else {
				int seconds = next.get(0)[1] - now;
				if (city.equals("tpe") && seconds < 180) {
					assertTrue(what, s.estimateTime > 0 && s.estimateTime <= 180);	// 將到站, 進站中
				} else {
					assertTrue(what + " expected " + seconds, Math.abs(s.estimateTime - seconds) <= 120);
				}
				withTimes++;
			}
		}
		// most stops of the directions that run round the clock (Taipei 0東 0, Singapore 11 0, Edinburgh, Austin)
		assertTrue("stops with times: " + withTimes, withTimes >= 10);
	}

	// the stand-in's timetable stop of a database stop: Taipei by direction and name, the others by stop code
	private static Timetable.Stop timetableStop(StopInfo s) throws Exception {
		String city = s.routeId.substring(0, 3);
		String code = s.stopLocationId.substring(3);
		for (Timetable.Stop t : Timetable.load(city).stops) {
			if (t.goBack.equals(s.goBack) && (city.equals("tpe") ? t.name.equals(s.nameSrc()) : t.sid.equals(code))) {
				return t;
			}
		}
		throw new AssertionError("no timetable stop for " + s.stopId);
	}
}
