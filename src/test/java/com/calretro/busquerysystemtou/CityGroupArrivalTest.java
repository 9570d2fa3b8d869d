package com.calretro.busquerysystemtou;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.stubserver.Timetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other cities' route screens (RouteStopActivity, AdaptorBusStop) with Config.cityId set to the city and
 * its small database (stubs/data/citydb): the arrival times shown are those of the stand-in's feed, computed from
 * its timetable (stubs/data/{feed}) at the time of the download. One route per city group: the cities read through
 * RealtimeFeedLoader's trip updates (Sydney), New York (BusScheduleParser), Chicago, the London Underground and
 * Wellington (the stop row's realtime text), Hong Kong (the stop menu's realtime arrival).
 */
@RunWith(RobolectricTestRunner.class)
public class CityGroupArrivalTest {
	private long openedAt;

	@After
	public void restoreTaipei() throws Exception {
		OpenScreens.closeAll();
		Config.cityId = new ArrayList<String>(Arrays.asList("tpe", "tmr"));
		ReadBusInfoDB.initialize("src/main/assets/citydb/bustpedb", Locale.getDefault().getLanguage().equals("zh") ? "Zh_tw" : "En");
	}

	@Test
	public void tripUpdateCityRowsShowTheFeedsTimesAndNoPlatformBadge() throws Exception {
		ListView list = open("syd", "bussydney", "syd389").findViewById(R.id.lvRouteStop);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertFits(text(row, R.id.tvAdaptorBusStopArrivalTime), "syd", "Australia/Sydney", (StopInfo) list.getAdapter().getItem(i), openedAt);
			assertEquals(View.GONE, row.findViewById(R.id.tvAdaptorBusStopPlatform).getVisibility());
		}
	}

	@Test
	public void newYorkRowsShowTheScheduleMergedWithTheFeed() throws Exception {
		ListView list = open("nyc", "busnewyork", "nycMTA NYCT_M79+").findViewById(R.id.lvRouteStop);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertFits(text(list.getAdapter().getView(i, null, list), R.id.tvAdaptorBusStopArrivalTime), "nyc", "America/New_York", (StopInfo) list.getAdapter().getItem(i), openedAt);
	}

	@Test
	public void chicagoLondonUndergroundAndWellingtonRowsShowTheRealtimeTextWhenTapped() throws Exception {
		String[][] cities = {{"cta", "buschicago", "cta22", "America/Chicago", "Realtime\n"}, {"lon", "buslondon", "lotVictoria", "Europe/London", ""},
				{"wil", "buswellington", "wil-03-2", "Pacific/Auckland", "Realtime\n"}};
		for (String[] c : cities) {
			ListView list = open(c[0], c[1], c[2]).findViewById(R.id.lvRouteStop);
			View row = list.getAdapter().getView(1, null, list);
			row.findViewById(R.id.ivAdaptorBusStopArrivalTime).performClick();
			String[] shown = new String[1];
			waitFor(() -> (shown[0] = text(row, R.id.tvAdaptorBusStopAdditionalMsg)).contains("●"));
			assertTrue(shown[0], shown[0].startsWith(c[4] + "● "));
			assertFits(shown[0], c[0].equals("lon") ? "lon" : c[0], c[3], (StopInfo) list.getAdapter().getItem(1), openedAt);
		}
	}

	@Test
	public void hongKongStopMenuShowsTheRealtimeArrival() throws Exception {
		ListView list = open("hkb", "bushongkong", "hkb1A").findViewById(R.id.lvRouteStop);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		TextView[] realtime = new TextView[1];
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			realtime[0] = dialog == null ? null : dialog.findViewById(R.id.btnAdaptorRouteStopRealtimeSchedule);
			return realtime[0] != null && realtime[0].getVisibility() == View.VISIBLE;
		});
		String shown = realtime[0].getText().toString();
		assertTrue(shown, shown.startsWith("Realtime Arrival Time ↻\n"));
		assertFits(shown, "hkb", "Asia/Hong_Kong", (StopInfo) list.getAdapter().getItem(2), openedAt);
	}

	// the route screen of the city's route, once its arrival times are downloaded and shown
	private RouteStopActivity open(String city, String folder, String routeId) throws Exception {
		Config.cityId = new ArrayList<String>(Arrays.asList(city));
		ReadBusInfoDB.initialize("stubs/data/citydb/" + folder, "En");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteStopActivity.class).putExtra("RouteID", routeId).putExtra("Language", "En");
		openedAt = System.currentTimeMillis();
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		waitFor(() -> Config.getDownloadComplete(stops));
		route.refreshList();
		return route;
	}

	/**
	 * The first time shown ("N min", "Nmin", "Nsec" or arriving) is the stand-in's next arrival at the stop, as
	 * ShowDetailInfo.convertTimeUnit shows it (rounded minutes, or seconds under one minute), at a moment between opening the screen and
	 * now; no time only when no bus is left today.
	 */
	static void assertFits(String shown, String feed, String zone, StopInfo s, long openedAt) throws Exception {
		Timetable.Stop t = null;
		for (Timetable.Stop stop : Timetable.load(feed).stops)
			if (stop.route.equals(s.routeId.substring(3)) && stop.sid.equals(s.stopLocationId.substring(3)) && stop.goBack.equals(s.goBack))
				t = stop;
		int now = Timetable.now(zone), elapsed = (int) (System.currentTimeMillis() - openedAt) / 1000 + 1;
		Matcher m = Pattern.compile("(\\d+) ?(min|sec)|Arriving").matcher(shown);
		boolean fits = false;
		for (int at : new int[] {now - elapsed, now}) {
			int day = at < 0 ? 86400 : 0;	// opened before midnight: yesterday's timetable
			List<int[]> next = Timetable.next(t, at + day, 1);
			if (next.isEmpty())
				fits |= !m.find(0);
			else if (m.find(0)) {
				int seconds = m.group(1) == null ? 0 : Integer.parseInt(m.group(1)) * (m.group(2).equals("sec") ? 1 : 60), ahead = next.get(0)[1] - day - now;
				fits |= seconds > ahead - 60 && seconds <= ahead + elapsed + 30;
			}
		}
		assertTrue(s.stopId + ": " + shown, fits);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
