package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.stubserver.Timetable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routes queued on Config.downloadEstimateTime, as the screens queue them, get the arrival times the
 * stand-in server computes from its timetables (stubs/data/{own/tpe_*,sin,edb,aus}) through their city's
 * fetcher; a route the server does not know keeps no times while the others come in. Each row
 * renders as the screens show it (ShowDetailInfo.convertEstimateTime, English device).
 */
public class ArrivalTimeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void realClock() {
		System.clearProperty("stubserver.clock");
	}

	@Test
	public void queuedRoutesGetTheirCitysArrivalTimes() throws Exception {
		System.setProperty("stubserver.clock", "12:30");	// the timetables' clock in each city: every route runs
		// a Taipei route that the stand-in's timetable does not hold (its estimates page: 404)
		File unknown = tmp.newFolder("bustpeunknown");
		Files.write(new File(unknown, "route").toPath(), "甲站,乙站,999,tpe19999,999##,A,B,999\n".getBytes("UTF-8"));
		Files.write(new File(unknown, "stop").toPath(), "0,1,tpe19999,tpe39999,tpe1001\n".getBytes("UTF-8"));
		Files.write(new File(unknown, "stoplocation").toPath(), new byte[0]);
		ReadBusInfoDB.initialize(new ArrayList<String>(Arrays.asList("src/main/assets/citydb/bustpedb", unknown.getPath(),
				"stubs/data/citydb/bussingapore", "stubs/data/citydb/busedinburgh", "stubs/data/citydb/busaustin")), "En");
		// 0東 (Taipei, BusDataFetcher), 11 (Singapore, BusDataDownloader), 3 (Edinburgh, BusDataPreparer),
		// 801 (Austin, BusScheduleParser + RealtimeFeedLoader); 999 is unknown
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		for (String routeId : new String[] {"tpe19999", "tpe10181", "sin11", "edb3!66", "aus801"}) {
			stops.addAll(ReadStopInfo.getStopInfoByRouteId(routeId));
		}
		long queued = System.currentTimeMillis();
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
		// each route was fetched between queueing and now: its times fit the timetable at one of the two
		int elapsed = (int) (System.currentTimeMillis() - queued) / 1000 + 1;

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		int withTimes = 0;
		for (StopInfo s : stops) {
			String what = s.routeId + " " + s.stopId + " " + s.estimateTime, expected = s.estimateTime == -99 ? "Not Departed" : null;	// 999: 已下載, 沒有時間
			if (!s.routeId.equals("tpe19999")) {
				String city = s.routeId.substring(0, 3);
				int now = Timetable.now(city.equals("tpe") ? "Asia/Taipei" : city.equals("sin") ? "Asia/Singapore"
						: city.equals("edb") ? "Europe/London" : "America/Chicago");
				Timetable.Stop t = timetableStop(s);
				expected = shown(s.estimateTime, t, city, now);
				if (expected == null)
					expected = shown(s.estimateTime, t, city, now - elapsed);
			}
			assertEquals(what, expected, ShowDetailInfo.convertEstimateTime(s.estimateTime, DownloadEstimateTime.downloadQueueId(s)));
			if (s.estimateTime >= 0)
				withTimes++;
		}
		Locale.setDefault(locale);
		// most stops: at 12:30 every route runs
		assertTrue("stops with times: " + withTimes, withTimes >= 10);
	}

	// 淡海輕軌 (dlr) queued: each station's next train from the New Taipei Metro train monitor (loadMetroTimes), its
	// terminal as the row's plate; at 12:30 both services (every 15 min from 06:00, every 20 from 06:30) have a train
	// leaving each terminal
	@Test
	public void queuedLightRailGetsTheTrainMonitorsTimes() throws Exception {
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>(Arrays.asList(new StopInfo("dlrV", "dlrV01_0", "dlrV01@@0", "0", 1, -99, null, null),
				new StopInfo("dlrV", "dlrV02_0", "dlrV02@@120", "0", 2, -99, null, null), new StopInfo("dlrV", "dlrV10_1", "dlrV10@@120", "1", 7, -99, null, null)));
		System.setProperty("stubserver.clock", "12:30");
		try {
			Config.downloadEstimateTime.addRouteIdToQueue(stops);
			for (int i = 0; i < 300 && !Config.getDownloadComplete(stops); i++) {
				Thread.sleep(100);
			}
		} finally {
			Config.downloadEstimateTime.clearDownloadQueue();
			System.clearProperty("stubserver.clock");
		}
		Util.refreshArrivalTime(stops);
		StringBuilder shown = new StringBuilder();
		for (StopInfo s : stops) {
			shown.append(s.stopId + " " + s.estimateTime + " " + s.plateNum + "\n");
		}
		// 即將進站 is 29 seconds
		assertEquals("dlrV01_0 29 崁頂\ndlrV02_0 120 崁頂\ndlrV10_1 120 紅樹林\n", shown.toString());
	}

	// what the row shows when its time fits the stand-in's timetable at now, else null
	private static String shown(int time, Timetable.Stop t, String city, int now) {
		List<int[]> next = Timetable.next(t, now, 1);
		if (t.minutes == null)
			return time == -2 ? "No Stop" : null;		// 不停靠
		if (city.equals("tpe") && Timetable.beforeFirst(t, now))
			return time == -1 ? "Not Departed" : null;	// 尚未發車
		if (next.isEmpty())		// 末班車已過: Taipei and the GTFS city say so; Singapore and Edinburgh have no bus (-1)
			return city.equals("tpe") || city.equals("aus") ? (time == -3 ? "Last Bus Gone" : null) : time == -1 ? "Not Departed" : null;
		int seconds = next.get(0)[1] - now;
		// Taipei: 將到站, 進站中 within three minutes
		boolean fits = city.equals("tpe") && seconds < 180 ? time > 0 && time <= 180 : Math.abs(time - seconds) <= 120;
		return !fits ? null : time < 30 ? "Arriving" : time < 60 ? time + "sec" : Math.round(time / 60.0) + "min";
	}

	// the stand-in's timetable stop of a database stop: Taipei by route, direction and name, the others by stop code
	private static Timetable.Stop timetableStop(StopInfo s) throws Exception {
		String city = s.routeId.substring(0, 3);
		String code = s.stopLocationId.substring(3);
		for (Timetable.Stop t : Timetable.load(city).stops) {
			if (t.goBack.equals(s.goBack) && (city.equals("tpe") ? t.route.equals(ReadBusInfoDB.getRouteInfo(s.routeId).nameSrc)
					&& t.name.equals(s.nameSrc()) : t.sid.equals(code))) {
				return t;
			}
		}
		throw new AssertionError("no timetable stop for " + s.stopId);
	}
}
