/*
 * Drives the app's screens under Robolectric, from the home screen through the route search to a
 * route's stops, and checks what they show against the stub server's timetable (TaipeiTimetable,
 * Timetable). Nearly every test starts with openRoute, which builds MainActivity, waits for the
 * bus database, types into RouteInputActivity and builds the RouteStopActivity that the picked row
 * starts. Downloads and schedules arrive off the main thread, so the helpers poll: idleUntil and
 * waitForDialog drain the main looper and sleep, up to 600 tries of 50 ms. Dialogs are always read
 * through ShadowDialog.getLatestDialog, so each step must open its dialog before it reads it.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.adaptor.AdaptorFareInfoList;
import com.calretro.busquerysystemtou.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.stubserver.TaipeiTimetable;
import com.calretro.stubserver.Timetable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Route search from MainActivity's "Bus Route" button, a route's stops with the
 * stand-in's arrival times, the stop menu (stop schedule, route timetable with the driving log and
 * plates, metro fares, favourites, arrival reminder) and the route map.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchJobsTest {
	@After
	public void closeScreens() throws Exception {
		// Runs after every test, passed or failed, so a screen's refresh timer cannot fire while
		// the next test is being set up.
		OpenScreens.closeAll();
	}

	@Test
	public void typingARouteNumberListsItAndPickingItShowsItsStopsWithArrivalsInBothDirections() throws Exception {
		// at 12:30 every stop has a bus on its way (with none, a row shows its next scheduled time)
		System.setProperty("stubserver.clock", "12:30");
		// The stub server's clock property and DeviceClock are set to the same 12:30, and the
		// finally block clears both so that later tests do not inherit them.
		DeviceClock.pin("12:30");
		try {
			RouteStopActivity stop = openRoute("212", "tpe11512");
			ListView list = (ListView) stop.findViewById(R.id.lvRouteStop);
			// The list shows direction 0 first; the back button then swaps the same ListView to
			// direction 1, so the same reference is checked again.
			assertShowsDirection(list, "0");
			stop.findViewById(R.id.btnRouteStopBack).performClick();
			assertShowsDirection(list, "1");
		} finally {
			System.clearProperty("stubserver.clock");
			DeviceClock.restore();
		}
	}

	@Test
	public void theStopMenuShowsTheStopScheduleTheDrivingLogWithItsPlateAndAddsTheStopToAFolder() throws Exception {
		final RouteStopActivity stop = openRoute("212", "tpe11512");
		// The day's schedule loads in the background; the row layout check and the schedule button
		// below need it present.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return stop.mAllSchedule != null;
			}
		});
		ListView list = (ListView) stop.findViewById(R.id.lvRouteStop);
		// Position 1 is the route's second stop; its row must be on screen, since getChildAt only
		// covers visible rows.
		StopInfo si = (StopInfo) list.getItemAtPosition(1);
		TaipeiTimetable.Direction go = TaipeiTimetable.direction("tpe11512", "0");

		// 本站預訂到站時間: the stop's times of the day under the row
		final View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		// with the day's schedule in, the row still shows its stop's name beside the arrival column
		TextView name = (TextView) row.findViewById(R.id.tvAdaptorBusStopStopName);
		// The name must be wider than a third of the list and the row shorter than the list, which
		// fails if the schedule text squeezes the name out or makes the row grow.
		assertTrue(name.getWidth() > list.getWidth() / 3 && row.getHeight() < list.getHeight());
		Dialog menu = openStopMenu(list, row, 1);
		menu.findViewById(R.id.btnAdaptorRouteStopSchedule).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(row, R.id.tvAdaptorBusStopAdditionalMsg).startsWith("Stop Schedule");
			}
		});
		// Expected first time at this stop is the first departure plus the stop's offset, for
		// example 06:00 plus 12 minutes gives 06:12; the dialog writes a space after the colon,
		// hence the replace.
		String first = TaipeiTimetable.hhmm(go.departure(0) + go.stop(si.stopId).minutes);
		assertTrue(text(row, R.id.tvAdaptorBusStopAdditionalMsg), text(row, R.id.tvAdaptorBusStopAdditionalMsg).contains(first.replace(":", ": ")));

		// 加入常用站牌: the folder list, then the first folder
		menu = openStopMenu(list, row, 1);
		menu.findViewById(R.id.btnAdaptorRouteStopFavoriteStop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The folder list is the newest dialog once the looper has idled; position 0 is the first
		// folder.
		ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFavoriteStopFolderList);
		folders.performItemClick(null, 0, 0);
		assertEquals("Add Favorite stop to group Work", ShadowToast.getTextOfLatestToast());
		// Favourites are keyed as stopId, a colon, then routeId.
		assertTrue(FavoriteStop.readFavoriteStop().containsKey(si.stopId + ":" + si.routeId));

		// 路線時刻表 → 行車記錄: the bus nearest to the chosen departure, its plate; the plate → every plate's log
		menu = openStopMenu(list, row, 1);
		menu.findViewById(R.id.btnAdaptorRouteStopBusSchedule).performClick();
		final Dialog schedule = waitForDialog(R.id.btnAdapterStopScheduleCarInfo);
		// Id 0 makes text read the given view itself, here the departure button's label.
		String departure = text(schedule.findViewById(R.id.btnStopScheduleDialogArrivalTime), 0);
		schedule.findViewById(R.id.btnAdapterStopScheduleCarInfo).performClick();
		Dialog carInfo = waitForDialog(R.id.btnCarInfoDialogPlateNumTop);
		// Picks the trip whose departure is nearest the shown one; only a strictly smaller gap
		// replaces the choice, so a tie keeps the earlier trip.
		int trip = 0;
		for (int k = 0; k < go.trips(); k++)
			if (Math.abs(go.departure(k) - TaipeiTimetable.minutes(departure)) < Math.abs(go.departure(trip) - TaipeiTimetable.minutes(departure)))
				trip = k;
		String plate = go.plate(trip);
		assertEquals(plate, text(carInfo.findViewById(R.id.btnCarInfoDialogPlateNumTop), 0));
		String log = rows((ListView) carInfo.findViewById(R.id.lvStopScheduleArrivalTimeList)).toString();
		assertTrue(log, log.contains("[" + TaipeiTimetable.hhmm(go.departure(trip)) + "]"));
		carInfo.findViewById(R.id.btnCarInfoDialogPlateNumTop).performClick();
		Dialog carLog = waitForDialog(R.id.lvCarLogPlateNumList);
		ListView plates = (ListView) carLog.findViewById(R.id.lvCarLogPlateNumList);
		String plateRow = "";
		// The last row that contains the plate wins if several do.
		for (String t : rows(plates))
			if (t.contains(plate))
				plateRow = t;
		// Expects the departure of trip % go.plates.length; with 3 plates, trip 4 looks for
		// departure(1).
		assertTrue(plateRow, plateRow.contains(TaipeiTimetable.hhmm(go.departure(trip % go.plates.length))));
	}

	@Test
	public void theStopMenuOfAMetroLineShowsTheFareToTheOtherStations() throws Exception {
		RouteStopActivity stop = openRoute("Bannan", "tmrBL");
		ListView list = (ListView) stop.findViewById(R.id.lvRouteStop);
		// On a metro line the schedule button of the stop menu opens the fare list instead of a
		// bus timetable.
		Dialog menu = openStopMenu(list, list.getChildAt(2 - list.getFirstVisiblePosition()), 2);
		menu.findViewById(R.id.btnAdaptorRouteStopBusSchedule).performClick();
		Dialog fares = waitForDialog(R.id.lvAdaptorFareInfo);
		ListView rows = (ListView) fares.findViewById(R.id.lvAdaptorFareInfo);
		ArrayList<StopInfo> stations = stop.adapterBusStop.getStopInfoList();
		// The fare list has one row for each station of the line, the departure station included.
		assertEquals(stations.size(), rows.getCount());
		// 1 station apart: single ticket 20, IC card 20, discount 8 (stubs/data fares); the departure itself 0
		AdaptorFareInfoList.MRTFareInfo from = (AdaptorFareInfoList.MRTFareInfo) rows.getAdapter().getItem(0);
		AdaptorFareInfoList.MRTFareInfo next = (AdaptorFareInfoList.MRTFareInfo) rows.getAdapter().getItem(1);
		// A station's source name is its code, a space and the fare row's stop name.
		assertEquals(stations.get(0).nameSrc(), "BL10 " + from.stop);
		assertEquals("0", from.f1);
		assertEquals(stations.get(1).nameSrc(), "BL11 " + next.stop);
		assertEquals("20 20 8", next.f1 + " " + next.f2 + " " + next.f3);
	}

	@Test
	public void aMetroLineShowsEachStationsNextTrainOrNoneLeftAndItsMinutesInTheLandscapeView() throws Exception {
		// the last train leaves at 23:54: at 23:58 it has passed the first stations, not the later ones
		DeviceClock.pin("23:58");
		try {
			final RouteStopActivity stop = openRoute("Bannan", "tmrBL");
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return stop.mAllSchedule != null;
				}
			});
			ListView list = (ListView) stop.findViewById(R.id.lvRouteStop);
			TaipeiTimetable.Direction go = TaipeiTimetable.direction("tmrBL", "0");
			// Counts the stations that still have a train after 23:58.
			int left = 0;
			for (int i = 0; i < list.getCount(); i++) {
				StopInfo si = (StopInfo) list.getItemAtPosition(i);
				int arrival = go.departure(go.trips() - 1) + go.stop(si.stopId).minutes;
				// Walks the trips backwards while they still reach this station at or after 23:58,
				// so arrival ends on the earliest such trip; if even the last trip has passed,
				// arrival keeps that earlier time and the row must show no clock time.
				for (int k = go.trips() - 1; k >= 0 && go.departure(k) + go.stop(si.stopId).minutes >= TaipeiTimetable.minutes("23:58"); k--)
					arrival = go.departure(k) + go.stop(si.stopId).minutes;
				String shown = text(list.getAdapter().getView(i, null, list), R.id.tvAdaptorBusStopArrivalTime);
				if (arrival >= TaipeiTimetable.minutes("23:58")) {
					assertEquals(si.name(), TaipeiTimetable.hhmm(arrival), shown);
					left++;
				} else {
					// A shown value without a colon means no clock time is given.
					assertFalse(si.name() + " " + shown, shown.contains(":"));
				}
			}
			// Requires both a served and an unserved station, so both branches above were taken.
			assertTrue(left > 0 && left < list.getCount());

			// The qualifier applies to activities built after it, so the second screen uses the
			// landscape rows, which show each station's offset in minutes with an m.
			RuntimeEnvironment.setQualifiers("+land");
			final RouteStopActivity land = openRoute("Bannan", "tmrBL");
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return land.mAllSchedule != null;
				}
			});
			list = (ListView) land.findViewById(R.id.lvRouteStop);
			for (int i = 0; i < list.getCount(); i++) {
				StopInfo si = (StopInfo) list.getItemAtPosition(i);
				assertEquals(go.stop(si.stopId).minutes + "m", text(list.getAdapter().getView(i, null, list), R.id.tvAdaptorRouteStopHorizontalArrivalTime));
			}
		} finally {
			DeviceClock.restore();
		}
	}

	@Test
	public void theRouteMapShowsTheServedImageOrSaysThereIsNone() throws Exception {
		RouteMapActivity map = openRouteMap(openRoute("212", "tpe11512"));
		List<TaipeiTimetable.Direction> route = TaipeiTimetable.route("tpe11512");
		// The image width follows the direction with more stops; with 20 stops it is 60 + 50 * 20
		// = 1060 pixels, and the height is always 80 + 120 * 2 = 320.
		int stops = Math.max(route.get(0).stops.size(), route.get(1).stops.size());
		ImageView image = (ImageView) map.findViewById(R.id.ivRouteMap);
		assertEquals(View.VISIBLE, image.getVisibility());
		// the stand-in draws one row of stops per direction: 60 + 50 a stop wide, 80 + 120 a direction high
		assertEquals(60 + 50 * stops, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(80 + 120 * 2, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		map = openRouteMap(openRoute("262", "tpe15612"));
		// Route 262 has no map, so the image is hidden and the message is the translation of the
		// given text.
		assertEquals(View.GONE, map.findViewById(R.id.ivRouteMap).getVisibility());
		assertEquals(Translation.translation("查無路線圖"), text(map.findViewById(R.id.tvRouteMapNoImage), 0));
	}

	@Test
	public void theArrivalReminderIsSetOnceTheOverlayPermissionComesBack() throws Exception {
		RouteStopActivity stop = openRoute("212", "tpe11512");
		ListView list = (ListView) stop.findViewById(R.id.lvRouteStop);
		StopInfo si = (StopInfo) list.getItemAtPosition(1);
		// With the overlay permission refused, confirming the reminder asks for it with
		// startActivityForResult and stores nothing yet.
		ShadowSettings.setCanDrawOverlays(false);
		Dialog menu = openStopMenu(list, list.getChildAt(1 - list.getFirstVisiblePosition()), 1);
		menu.findViewById(R.id.btnAdaptorRouteStopArrivalNotification).performClick();
		// The reminder dialog's list comes up after the looper idles; position 2 is then chosen.
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList)).performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
		// The captured request is handed back below as the permission screen's result.
		Intent request = shadowOf(stop).getNextStartedActivityForResult().intent;
		assertFalse(BusArrivalTimeStop.readBusArrivalTimeStop().containsKey(si.stopId + ":" + si.routeId));

		ShadowSettings.setCanDrawOverlays(true);
		// Feeding back RESULT_OK with the permission now granted must store the reminder, whose
		// value for this stop is 5.
		shadowOf(stop).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("5", BusArrivalTimeStop.readBusArrivalTimeStop().get(si.stopId + ":" + si.routeId));
	}

	// MainActivity → 路線查詢 → type → the route's row → its stops
	private static RouteStopActivity openRoute(String typed, String routeId) throws Exception {
		// setup runs the whole create, start and resume sequence.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The route list can only match once the bus database has been read.
				return ReadBusInfoDB.isInitialized();
			}
		});
		main.findViewById(R.id.btnMainSubTabBusRoute).performClick();
		// Robolectric does not launch started activities itself, so each next screen is built from
		// the intent its caller started.
		RouteInputActivity input = Robolectric.buildActivity(RouteInputActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) input.findViewById(R.id.edRouteInput)).setText(typed);
		ListView routes = (ListView) input.findViewById(R.id.lvRouteInput);
		// The first match must be the wanted route, and its row must show the route's name.
		assertEquals(routeId, ((RouteInfo) routes.getItemAtPosition(0)).routeId);
		assertTrue(texts(routes.getAdapter().getView(0, null, routes)).contains(ReadBusInfoDB.getRouteInfo(routeId).name));
		routes.performItemClick(null, 0, 0);
		RouteStopActivity stop = Robolectric.buildActivity(RouteStopActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return stop;
	}

	private static RouteMapActivity openRouteMap(RouteStopActivity stop) throws Exception {
		shadowOf(stop).clickMenuItem(R.id.routestopmenu_routemap);
		final RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, shadowOf(stop).getNextStartedActivity()).setup().get();
		// Done when the no-image text is hidden or has text, that is once the screen has decided
		// whether there is a map.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.findViewById(R.id.tvRouteMapNoImage).getVisibility() == View.GONE
						|| text(map.findViewById(R.id.tvRouteMapNoImage), 0).length() > 0;
			}
		});
		return map;
	}

	private static Dialog openStopMenu(ListView list, View row, int position) {
		// A row off screen comes back null from getChildAt; this fails early instead of clicking
		// nothing.
		assertNotNull(row);
		list.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Waits until the newest dialog shows and holds the given view, as the previous dialog stays
	 * newest until the next one opens.
	 */
	private static Dialog waitForDialog(final int viewId) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(viewId) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	// The rows of a direction: the stand-in's stops in order, each showing the arrival its timetable gives
	private static void assertShowsDirection(final ListView list, final String goBack) throws Exception {
		// The expected rows are the timetable's stops of route 212 for this direction, in their
		// order.
		final List<Timetable.Stop> expected = new ArrayList<Timetable.Stop>();
		for (Timetable.Stop t : Timetable.load("tpe").route("212"))
			if (t.goBack.equals(goBack))
				expected.add(t);
		// the times come with the next download (an earlier one may still show)
		Callable<String> mismatch = new Callable<String>() {
			// Returns null when every row matches, otherwise a description of the first mismatch
			// for the failure message.
			public String call() {
				if (list.getCount() != expected.size())
					return "rows: " + list.getCount();
				for (int i = 0; i < expected.size(); i++) {
					StopInfo si = (StopInfo) list.getItemAtPosition(i);
					Timetable.Stop t = expected.get(i);
					// The screen's stop ids are the timetable's sid with tpe in front.
					if (!si.stopId.equals("tpe" + t.sid) || !agrees(t, si.estimateTime, Timetable.now("Asia/Taipei")))
						return goBack + " " + i + " " + si.stopId + " " + si.estimateTime;
				}
				return null;
			}
		};
		// Polls up to 600 times 50 ms, about 30 seconds, for a download that agrees with the
		// timetable.
		for (int i = 0; i < 600 && mismatch.call() != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNull(mismatch.call());
		// Builds the expected arrival text the same way as the row does, from the English status
		// texts at the current font index.
		String[] statusText = RecentFontSize.getArrivalTimeText("En", RecentFontSize.getFontIndex());
		for (int i = 0; i < expected.size(); i++) {
			StopInfo si = (StopInfo) list.getItemAtPosition(i);
			View view = list.getAdapter().getView(i, null, list);
			assertEquals(si.name(), text(view, R.id.tvAdaptorBusStopStopName));
			assertEquals(ShowDetailInfo.convertEstimateTimeCircle(si.estimateTime, si.routeId, statusText), text(view, R.id.tvAdaptorBusStopArrivalTime));
		}
	}

	// 尚未發車 / 末班車已過: no time; under 3 minutes: 將到站 or 進站中; else the minutes to the next bus
	private static boolean agrees(Timetable.Stop t, int estimate, int now) {
		List<int[]> next = Timetable.next(t, now, 1);
		// Before the first trip or after the last, the estimate must be negative but not -99.
		if (Timetable.beforeFirst(t, now) || next.isEmpty())
			return estimate < 0 && estimate != -99;
		int seconds = next.get(0)[1] - now;
		// Within 3 minutes any estimate from 0 to 180 seconds passes; otherwise it may differ by 2
		// minutes, so a bus 600 s away accepts 480 to 720.
		return seconds < 180 ? estimate >= 0 && estimate <= 180 : Math.abs(estimate - seconds) <= 120;
	}

	private static String text(View parent, int id) {
		View v = id == 0 ? parent : parent.findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * Collects the texts of a view tree depth first, each nonempty one in brackets; a hidden view
	 * and all its children give nothing.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append("[").append(((TextView) v).getText()).append("]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	// the texts of every row of a list
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static void idleUntil(Callable<Boolean> done) throws Exception {
		// Checks once more after the loop so a timeout fails as "timed out".
		for (int i = 0; i < 600 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
