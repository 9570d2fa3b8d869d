/*
 * Drives the metro fare map and three notification services end to end under Robolectric: each
 * test starts the main screen, waits for the bus database, taps through the app's screens, then
 * reads the results back from marker icons or posted notifications. The TextCanvas shadow copies
 * every drawn text into the bitmap's description, and markers() parses that to recover what a
 * marker icon shows. startService() hands the app's next requested service to a ServiceController,
 * and waitFor() polls while pushing the main looper's clock forward. Tests change static fields
 * and a system property, and reset() puts them back after every test.
 */
package com.calretro.busquerysystemtou;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.service.BusArrivalNotification;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;
import com.calretro.busquerysystemtou.service.FavoriteStopService;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering TextCanvas as the Canvas shadow at class level makes it apply to every test here, so
 * each bitmap drawn in these tests carries its texts in its description.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MRTMapAndServicesTest.TextCanvas.class)
public class MRTMapAndServicesTest {
	/** Test host: the legacy Canvas keeps drawn text on the canvas; this one also writes it on the bitmap's description, so a marker icon tells its text. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * The legacy shadow's behaviour runs first; then one "text:" line is added per call, which
		 * markers() later splits on newlines and picks out by that prefix.
		 */
		@Implementation
		@Override
		protected void drawText(String text, float x, float y, Paint paint) {
			super.drawText(text, x, y, paint);
			// A failure to write the description is swallowed, so the draw call still completes as
			// it did in the superclass.
			try {
				appendDescription("\ntext:" + text);
			} catch (RuntimeException e) {
			}
		}
	}

	@Test
	public void mrtMapShowsTheLineWithFaresAndTravelTimesFromTheNearestOrChosenStation() throws Exception {
		// 西門 (BL11) is the station nearest to the simulated location
		MainActivity.mUseSimulatedMyLocation = true;
		// These coordinates make 西門 the nearest station; the fields are static, and reset()
		// restores the defaults afterwards.
		MainActivity.simulatedLat = 25.0422;
		MainActivity.simulatedLog = 121.5080;
		MainActivity main = startMain();
		// Menu item 8 of the main screen starts the metro map; startMap() waits until its markers
		// and fares are drawn.
		shadowOf(main).clickMenuItem(8);
		MRTMapActivity map = startMap(shadowOf(main).getNextStartedActivity());
		// the stand-in's fares: 20 for one or two stations, 5 more every two further; 2 minutes a station
		Map<String, String> shown = markers(map);
		// Worked numbers: 24 minutes from 西門 to 南港展覽館 at 2 minutes a station means 12 stations,
		// and the fare is 20 for the first two plus 5 for each pair of the other 10, so 20 + 5 × 5
		// = 45. The start's own marker shows only its name, with no second text.
		assertEquals(14, shown.size());
		assertEquals("Ximen", shown.get("西門"));
		assertEquals("Longshan Temple|20", shown.get("龍山寺"));
		assertEquals("Taipei Nangang Exhibition Center|45", shown.get("南港展覽館"));
		// The travel-time radio redraws the markers with minutes instead of fares; clickRadio()
		// waits for that redraw.
		clickRadio(map, R.id.radioMRTMapGroup, R.id.radioMRTMapTravel);
		assertEquals("Taipei Nangang Exhibition Center|24", markers(map).get("南港展覽館"));
		// Tapping the 龍山寺 marker makes it the new start: one station further back, 13 stations
		// take 26 minutes to 南港展覽館, and 龍山寺 loses its number.
		for (Marker m : map.mMap.getMarkers())
			if (m.getSnippet().equals("龍山寺")) {
				map.mMap.clickMarker(m);
				break;
			}
		waitForFares(map);
		assertEquals("Taipei Nangang Exhibition Center|26", markers(map).get("南港展覽館"));
		assertEquals("Longshan Temple", markers(map).get("龍山寺"));

		// a metro route's menu: its line, one direction at a time, from the direction's first station
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class,
				new Intent(main, RouteStopActivity.class).putExtra("RouteID", "tmrBL").putExtra("Language", "En")).setup().get();
		// From the route screen of tmrBL the map shows one direction of the line at a time, with
		// the same 14 markers as the first map.
		shadowOf(route).clickMenuItem(R.id.routestopmenu_mrtmap);
		map = startMap(shadowOf(route).getNextStartedActivity());
		assertEquals("Bannan Line Travel Time and Fare", map.getActionBar().getTitle().toString());
		assertEquals(14, map.mMap.getMarkers().size());
		// From the direction's first station, the far end of the 14 markers, the fare to 南港展覽館 is
		// 50; in the back direction 西門 is 12 stations away again at 45, and 南港展覽館 becomes the
		// start.
		assertEquals("Taipei Nangang Exhibition Center|50", markers(map).get("南港展覽館"));
		clickRadio(map, R.id.radioMRTMapDirectionGroup, R.id.radioMRTMapDirectionBack);
		assertEquals(14, map.mMap.getMarkers().size());
		assertEquals("Ximen|45", markers(map).get("西門"));
		assertEquals("Taipei Nangang Exhibition Center", markers(map).get("南港展覽館"));
	}

	@Test
	public void arrivalReminderAlertsWhenTheBusIsFiveMinutesAway() throws Exception {
		// stand-in: 0東 leaves 臺北車站 at 05:40 and every 12 minutes, reaching 忠孝新生 7 minutes later (07:47)
		System.setProperty("stubserver.clock", "07:39");
		// With the clock property at 07:39, the 07:47 arrival is 8 minutes away, which is more
		// than the 5-minute alert.
		MainActivity main = startMain();
		// A refresh time of 1 makes the service update often enough for waitFor(); reset()
		// restores 20.
		Config.RefreshTime = 1;
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class,
				new Intent(main, RouteStopActivity.class).putExtra("RouteID", "tpe10181").putExtra("Language", "En")).setup().get();
		// Opens the stop menu of 忠孝新生 (tpe30004) on route tpe10181.
		clickStop(route, "tpe30004");
		// Drawing over other apps is allowed before the reminder button is tapped.
		ShadowSettings.setCanDrawOverlays(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorRouteStopArrivalNotification).performClick();
		ListView minutes = ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList);
		// Row 2 of the minutes list is the 5-minute choice; clicking it stores the reminder and
		// requests the service.
		assertEquals("Before 5 minutes", minutes.getAdapter().getItem(2).toString());
		minutes.performItemClick(null, 2, 2);

		// The first notification is the ongoing one: the 8-minute wait plus the chosen threshold.
		ServiceController<BusArrivalNotification> service = startService(BusArrivalNotification.class);
		waitFor(() -> texts().contains("Bus arrival notification: 0 East Zhongxiao Xinsheng 8min (alert within 5 min)"));
		// Before the alert, the ongoing notification is the only one posted.
		assertEquals(1, texts().size());
		// Moving the clock to 07:42 leaves 5 minutes, which reaches the threshold and triggers the
		// alert text.
		System.setProperty("stubserver.clock", "07:42");
		waitFor(() -> texts().contains("0 East is arriving at Zhongxiao Xinsheng: 5min"));
		// reminded once: the reminder is gone, the service ends and takes its ongoing notification away
		assertEquals(1, texts().size());
		assertTrue(BusArrivalTimeStop.readBusArrivalTimeStop().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void favouritesServiceShowsTheFavouriteStopsArrivalTimesAndRefreshesThem() throws Exception {
		// Same clock as the reminder test: 07:39 puts the 07:47 arrival 8 minutes away, and 07:42
		// later leaves 5.
		System.setProperty("stubserver.clock", "07:39");
		MainActivity main = startMain();
		Config.RefreshTime = 1;
		// 忠孝新生 of 0東 into the first favourite folder, from the route's stop menu
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class,
				new Intent(main, RouteStopActivity.class).putExtra("RouteID", "tpe10181").putExtra("Language", "En")).setup().get();
		clickStop(route, "tpe30004");
		// The favourite button opens the folder list, and row 0 is the first folder.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorRouteStopFavoriteStop).performClick();
		ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.lvFavoriteStopFolderList);
		folders.performItemClick(null, 0, 0);

		// Menu item 3 opens the favourites screen, whose service button is awaited until it is
		// shown.
		shadowOf(main).clickMenuItem(3);
		ArrivalTimeActivity favourites = Robolectric.buildActivity(ArrivalTimeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> favourites.findViewById(R.id.btnFavoriteStopService).isShown());
		favourites.findViewById(R.id.btnFavoriteStopService).performClick();
		ServiceController<FavoriteStopService> service = startService(FavoriteStopService.class);
		// The inbox-style notification lists one line per favourite stop, here only 忠孝新生, so
		// texts() yields that line with no " / " separator.
		waitFor(() -> texts().contains("Favorite stops arrival time: 0 East Zhongxiao Xinsheng 8min"));
		System.setProperty("stubserver.clock", "07:42");
		waitFor(() -> texts().contains("Favorite stops arrival time: 0 East Zhongxiao Xinsheng 5min"));

		// the notification's Cancel ends the service and takes the notification away
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// actions[0] of the only notification is Cancel; its pending intent's saved intent is
		// delivered as a second start command (start id 2), as the system would deliver it.
		Notification.Action cancel = shadowOf(manager).getAllNotifications().get(0).actions[0];
		assertEquals("Cancel", cancel.title.toString());
		service.withIntent(shadowOf(cancel.actionIntent).getSavedIntent()).startCommand(0, 2);
		assertTrue(texts().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void getOffReminderAlertsWithinItsDistanceOfTheStop() throws Exception {
		// the phone 2 km west of 忠孝新生 (25.0423, 121.5326), a reminder for 500 m as the map's stop menu stores it
		MainActivity.mUseSimulatedMyLocation = true;
		// About 0.02 degrees of longitude at this latitude is roughly 2 km, which the first
		// notification reports as 2015 m.
		MainActivity.simulatedLat = 25.0423;
		MainActivity.simulatedLog = 121.5126;
		MainActivity main = startMain();
		// The key holds colon-separated fields ending in the distance label 500m, and the value
		// 500 is the alert distance in metres.
		CarTracking.add("tpe10181:RouteStop:Zhongxiao Xinsheng:25.0423:121.5326:tpe30004:tpe1004:500m", "500");
		// This call only requests the service; the next line runs that request through a
		// controller.
		CarTrackingNotification.startService(main);
		ServiceController<CarTrackingNotification> service = startService(CarTrackingNotification.class);
		waitFor(() -> texts().contains("Vehicle tracking: Zhongxiao Xinsheng: 2015 m away (500m)"));
		// Moving to 121.5290 leaves 0.0036 degrees to the stop, about 363 m, which is inside 500
		// m, so the approach alert fires and the stored reminder is removed.
		MainActivity.simulatedLog = 121.5290;
		waitFor(() -> texts().contains("Approaching Zhongxiao Xinsheng: 363 m away, please get ready"));
		assertTrue(CarTracking.readCarTracking().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * Static settings and the clock property outlive a test in the same JVM, so each is put back
	 * to the value the other tests expect: refresh 20, real location, default coordinates.
	 */
	@After
	public void reset() throws Exception {
		OpenScreens.closeAll();
		System.clearProperty("stubserver.clock");
		Config.RefreshTime = 20;
		MainActivity.mUseSimulatedMyLocation = false;
		MainActivity.simulatedLat = 25.046273;
		MainActivity.simulatedLog = 121.517498;
	}

	// a stop's row on the route screen: opens the stop menu
	static void clickStop(RouteStopActivity route, String stopId) {
		// Rows are matched by stop id rather than position, and the row's view is built so the
		// click carries a view, as a real tap would.
		ListView list = route.findViewById(R.id.lvRouteStop);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((StopInfo) list.getAdapter().getItem(i)).stopId.equals(stopId)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// An unknown stop id fails the test instead of silently clicking nothing.
		throw new AssertionError("no stop " + stopId);
	}

	// the service the app started, as the system starts it
	static <T extends Service> ServiceController<T> startService(Class<T> serviceClass) {
		// getNextStartedService() consumes the app's recorded request, so each call takes the next
		// one, and its class must be the service expected.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		// create() followed by startCommand with flags 0 and start id 1 reproduces the system's
		// first start of the service.
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	// "title: text" of each notification posted, lines of an inbox style as its text
	static List<String> texts() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Inbox-style notifications keep their lines under EXTRA_TEXT_LINES and these are
			// joined with " / "; otherwise EXTRA_TEXT is used.
			CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ (lines != null ? TextUtils.join(" / ", lines) : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	static MRTMapActivity startMap(Intent intent) throws Exception {
		MRTMapActivity map = Robolectric.buildActivity(MRTMapActivity.class, intent).setup().get();
		// The map arrives asynchronously, so its markers are awaited before the fares.
		waitFor(() -> map.mMap != null && !map.mMap.getMarkers().isEmpty());
		waitForFares(map);
		// Checks by reflection that a map style was set before returning.
		assertTrue(ReflectionHelpers.getField(map.mMap, "mStyle") != null);
		return map;
	}

	static void clickRadio(MRTMapActivity map, int group, int button) throws Exception {
		((RadioGroup) map.findViewById(group)).check(button);
		// Checking a radio button starts a redraw behind a spinner; waiting keeps later reads from
		// seeing the old icons.
		waitForFares(map);
	}

	// the fare tasks show a spinner until the markers are drawn again; each dismisses the latest one, so this also
	// waits until no task is left to run
	static void waitForFares(MRTMapActivity map) throws Exception {
		waitFor(() -> OpenScreens.tasksDone() && !map.barProgressDialog.isShowing());
	}

	// station (snippet) → the texts drawn on its marker: the name, then the fare or minutes; both directions' markers agree
	static Map<String, String> markers(MRTMapActivity map) {
		Map<String, String> shown = new HashMap<>();
		for (Marker m : map.mMap.getMarkers()) {
			// The icon's bitmap is reached by reflection through the marker's mIcon field and that
			// object's bitmap field.
			Bitmap bitmap = ReflectionHelpers.getField(ReflectionHelpers.getField(m, "mIcon"), "bitmap");
			StringBuilder texts = new StringBuilder();
			// Only lines with the text: prefix come from TextCanvas; they join in drawing order
			// with "|", so a name and then a fare read "Longshan Temple|20".
			for (String line : shadowOf(bitmap).getDescription().split("\n")) {
				if (line.startsWith("text:"))
					texts.append(texts.length() > 0 ? "|" : "").append(line.substring(5));
			}
			// Two markers for one station, one per direction, merge into one value when their
			// texts match and into "a / b" otherwise, so any mismatch fails the equality checks.
			shown.merge(m.getSnippet(), texts.toString(), (a, b) -> a.equals(b) ? a : a + " / " + b);
		}
		return shown;
	}

	static MainActivity startMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stop and route lookups these tests use need the database load to have finished.
		waitFor(ReadBusInfoDB::isInitialized);
		return main;
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Real-time limit of 20 seconds; on timeout, the failure message lists the notifications
		// posted so far.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out; notifications: " + texts(), System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Each round also advances the main looper's clock by 500 ms, so delayed refreshes
			// posted there run without waiting that long in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}
}
