/*
 * Covers the bus map, the walking path to a stop, route planning between places and the get-off
 * reminder, all under Robolectric with a simulated location. start() grants location and storage
 * permissions, opens the main screen and waits for the bus database. Later screens are reached by
 * clicking, then building the activity for the intent that nextStarted() returns. mapOf() reaches
 * each map through getMapAsync once markers exist. realLocationAgain() closes the screens and
 * turns off the simulated location that start() turns on before every test.
 */
package com.calretro.busquerysystemtou;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.adaptor.AdaptorDirection.DirectionItemInfo;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route on the map with its buses, the walking path to a stop, route plans and the get-off reminder. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Built in start() before each test; openRouteMap() and the other tests begin from it.
	 */
	MainActivity main;

	@Before
	public void start() throws Exception {
		MainActivity.mUseSimulatedMyLocation = true;
		// These permissions are granted before the main screen starts, so location and storage
		// need no permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ReadBusInfoDB.isInitialized();
			}
		});
	}

	@After
	public void realLocationAgain() throws Exception {
		OpenScreens.closeAll();
		MainActivity.mUseSimulatedMyLocation = false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, for the direction labels
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void routeMapShowsStopsRouteLineAndTheRouteBuses() throws Exception {
		// 0東 is route tpe10181; its map opens from the route screen's menu.
		BasicMapDemoActivity map = openRouteMap("0東");
		final GoogleMap gm = mapOf(map);
		// the stops of the direction shown (0東 towards Nangang), in order, then the buses of the stand-in's PTX feed
		final List<StopInfo> stops = new ArrayList<StopInfo>();
		// Keeps only the direction-0 stops, the direction the map shows first.
		for (StopInfo st : ReadStopInfo.getStopInfoByRouteId("tpe10181"))
			if (st.goBack.equals("0")) stops.add(st);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once bus markers follow the stop markers and the route line has
				// been drawn.
				return gm.getMarkers().size() > stops.size() && gm.getPolylines().size() > 0;
			}
		});
		List<String> directionPlates = Arrays.asList("EAL-0101", "EAL-0102", "EAL-0103", "EAL-0104");
		// Markers list the stops first, in route order with numbered titles, then the buses, each
		// with a plate as its snippet and a position inside the box checked below.
		for (int i = 0; i < gm.getMarkers().size(); i++) {
			Marker m = gm.getMarkers().get(i);
			if (i < stops.size()) {
				assertEquals("[" + (i + 1) + "] " + stops.get(i).name(), m.getTitle());
				assertEquals(stops.get(i).lat(), m.getPosition().latitude, 1e-9);
			} else {
				assertTrue(m.getSnippet(), directionPlates.contains(m.getSnippet()));
				assertTrue(m.getPosition().latitude > 25.04 && m.getPosition().longitude > 121.518 && m.getPosition().longitude < 121.608);
			}
		}
		// the route line runs from the first stop to the last, one arrowed segment a pair of points
		List<Polyline> lines = gm.getPolylines();
		// Each polyline is one two-point segment; the first starts at the first stop and the last
		// ends at the last stop.
		assertEquals(stops.get(0).lat(), lines.get(0).getPoints().get(0).latitude, 1e-9);
		assertEquals(stops.get(stops.size() - 1).log(), lines.get(lines.size() - 1).getPoints().get(1).longitude, 1e-9);
		assertEquals(2, lines.get(0).getPoints().size());

		// 262's directions: a label on two lines stays whole beside the other
		RadioGroup directions = (RadioGroup) openRouteMap("262").findViewById(R.id.radioMapGroup);
		// Every direction button fits inside the group's height, and the second label wraps onto
		// more than one line instead of being cut.
		for (int i = 0; i < directions.getChildCount(); i++)
			assertTrue(directions.getChildAt(i).getBottom() <= directions.getHeight());
		assertTrue(((RadioButton) directions.getChildAt(1)).getLineCount() > 1);
	}

	@Test
	public void walkingPathFromTheSimulatedLocationToAStop() throws Exception {
		// The arrival tab lists nearby stops, and tapping row 0's stop name opens the walking
		// path.
		main.findViewById(R.id.btnMainSubTabArrivalBus).performClick();
		ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, nextStarted(main)).setup().get();
		// Idling lets the list fill before row 0 is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
		StopInfo stop = (StopInfo) lv.getItemAtPosition(0);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvAdaptorArrivalBusStopName).performClick();
		BasicMapDemoActivity map = Robolectric.buildActivity(BasicMapDemoActivity.class, nextStarted(arrival)).setup().get();
		GoogleMap gm = mapOf(map);
		// the stand-in walks north-south, then east-west: start, the turn, the stop
		List<Marker> markers = gm.getMarkers();
		// Three markers: the current location, the turn and the stop; the turn heads east when the
		// stop's longitude is larger than the simulated one, and west otherwise.
		assertEquals(3, markers.size());
		assertEquals("[1] Current Location", markers.get(0).getTitle());
		assertEquals(MainActivity.simulatedLat, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(stop.log() > MainActivity.simulatedLog ? "[2] Head east" : "[2] Head west", markers.get(1).getTitle());
		assertEquals("[3] " + stop.name(), markers.get(2).getTitle());
		List<LatLng> path = gm.getPolylines().get(0).getPoints();
		// The path starts at the simulated longitude and ends at the stop, within 1e-5 degrees.
		assertEquals(MainActivity.simulatedLog, path.get(0).longitude, 1e-5);
		assertEquals(stop.lat(), path.get(path.size() - 1).latitude, 1e-5);
		assertEquals(stop.log(), path.get(path.size() - 1).longitude, 1e-5);

		// far outside the data (Directions: ZERO_RESULTS): the own server's path when MapQuest is on
		Config.enableMapQuest = true;
		try {
			// A start at 24.80, 121.00 lies far outside the data; with the flag on, the screen
			// gets an 11-point path that begins at that start, plus a distance message.
			new ShowStopWalkPath().processWalkPath(arrival, arrival, stop.name(), 24.80, 121.00, stop.lat(), stop.log(), "En");
			map = Robolectric.buildActivity(BasicMapDemoActivity.class, nextStarted(arrival)).setup().get();
		} finally {
			Config.enableMapQuest = false;
		}
		path = mapOf(map).getPolylines().get(0).getPoints();
		assertEquals(11, path.size());
		assertEquals(24.80, path.get(0).latitude, 1e-9);
		assertTrue(((TextView) map.findViewById(R.id.tvExtraMsg)).getText().toString().startsWith("距離:"));
	}

	@Test
	public void routePlanBetweenTwoPlacesAndNoPath() throws Exception {
		((EditText) main.findViewById(R.id.edMainQuery)).setText("從Taipei Main Sta.(Zhongxiao)到Taipei City Hall");
		// A "從…到…" question opens the route plan between the two named places.
		main.findViewById(R.id.btnMainQuery).performClick();
		Intent intent = nextStarted(main);
		assertEquals(LocationRouteActivity.class.getName(), intent.getComponent().getClassName());
		final LocationRouteActivity plan = Robolectric.buildActivity(LocationRouteActivity.class, intent).setup().get();
		final ListView lv = (ListView) plan.findViewById(R.id.lvLocationRoute);
		// The adapter is set once the plan has arrived, and its first row is the quickest plan.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		assertEquals("From: Taipei Main Sta.(Zhongxiao)", ((TextView) plan.findViewById(R.id.tvLocationRouteFrom)).getText().toString());
		// the quickest: the metro from Taipei Main Station to Taipei City Hall, walks at both ends
		String steps = ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvAdaptorDirectionSteps)).getText().toString();
		assertTrue(steps, steps.contains("Take Bannan Line") && steps.contains("BL12 Taipei Main Station → BL18 Taipei City Hall"));
		DirectionItemInfo info = (DirectionItemInfo) lv.getItemAtPosition(0);
		// Element 0 of the plan's polyLine array matches the first point's latitude, 25.04635.
		assertEquals(25.04635, info.polyLine[0], 1e-5);

		// Songshan Airport: no route serves both ends, too far to walk
		((EditText) plan.findViewById(R.id.edLocationRouteDestination)).setText("Songshan Airport");
		// A new search with the airport as the destination ends in a "No route" message and an
		// empty list.
		plan.findViewById(R.id.btnLocationRouteSearch).performClick();
		final TextView msg = (TextView) plan.findViewById(R.id.tvLocationRouteMsg);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return msg.getText().toString().startsWith("No route");
			}
		});
		assertEquals(0, lv.getCount());
	}

	@Test
	public void getOffReminderForAStopIsStoredForTheService() throws Exception {
		// Starts with no stored reminders, so the entry read back can only come from this tap.
		CarTracking.deleteSettingFile();
		BasicMapDemoActivity map = openRouteMap("0東");
		final GoogleMap gm = mapOf(map);
		// Marker index 2 is the third stop, Huashan 1914 Creative Park (tpe30003).
		gm.clickMarker(gm.getMarkers().get(2));
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.btnAdaptorStopMapGetOff).performClick();
		ListView distances = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList);
		// Row 1 of the distances is 1 km: it is stored as 1000 metres under a key ending in 1km,
		// and the reminder service is requested.
		distances.performItemClick(null, 1, 1);
		assertEquals("1000", CarTracking.readCarTracking()
				.get("tpe10181:RouteStop:Huashan 1914 Creative Park:25.0441:121.5283:tpe30003:tpe1003:1km"));
		assertEquals(CarTrackingNotification.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	// a route from the route search, its map from the route's menu
	private BasicMapDemoActivity openRouteMap(String route) throws Exception {
		main.findViewById(R.id.btnMainSubTabBusRoute).performClick();
		RouteInputActivity input = Robolectric.buildActivity(RouteInputActivity.class, nextStarted(main)).setup().get();
		((EditText) input.findViewById(R.id.edRouteInput)).setText(route);
		// Idling lets the filtered route list update before its first row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) input.findViewById(R.id.lvRouteInput)).performItemClick(null, 0, 0);
		RouteStopActivity stop = Robolectric.buildActivity(RouteStopActivity.class, nextStarted(input)).setup().get();
		// clickMenuItem returns true only when the menu item was handled.
		assertTrue(shadowOf(stop).clickMenuItem(R.id.routestopmenu_busmap));
		return Robolectric.buildActivity(BasicMapDemoActivity.class, nextStarted(stop)).setup().get();
	}

	// the stand-in map the screen draws on, once the screen has drawn its markers
	private static GoogleMap mapOf(BasicMapDemoActivity map) throws Exception {
		final GoogleMap[] gm = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				// The callback can run later, so the map is kept in an array and awaited below.
				gm[0] = googleMap;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gm[0] != null && gm[0].getMarkers().size() > 0;
			}
		});
		return gm[0];
	}

	private static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each call consumes the next started intent, so an earlier unread start would be
				// returned first.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// Up to 600 rounds 50 ms apart, about 30 seconds; ok keeps the last result for the final
		// assertion.
		for (int i = 0; i < 600 && !(ok = done.call()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", ok);
	}
}
