/*
 * Drives the app under Robolectric through the settings dialog's city list, where picking a city
 * must load its database and make it the first entry of Config.cityId. The first test simulates a
 * restart with Taipei ids and a Singapore location, then checks that the kept city returns, that
 * route 11's arrival texts fit the timetable through CityGroupArrivalTest.assertFits, and that the
 * taxi-stand map is filled. The second test checks the Hong Kong schedule page and the Toulouse
 * schedule address. The tests share static state in Config, MainActivity and ReadBusInfoDB, which
 * restoreTaipei puts back after each test.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.nearby.MapSearchActivity;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static com.calretro.busquerysystemtou.MainActivityTest.findList;
import static com.calretro.busquerysystemtou.MainActivityTest.nextScreen;
import static com.calretro.busquerysystemtou.MainActivityTest.start;
import static com.calretro.busquerysystemtou.MainActivityTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings' route database row lists the own server's city databases; the picked one is
 * downloaded, loaded and kept for the next start, and that city's jobs run on it.
 */
@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {
	/**
	 * JUnit builds a new instance for each test, so these hold the simulated location as it was
	 * before the test changed it.
	 */
	final double lat = MainActivity.simulatedLat, log = MainActivity.simulatedLog;

	@After
	public void restoreTaipei() throws Exception {
		OpenScreens.closeAll();
		MainActivity.mUseSimulatedMyLocation = false;
		MainActivity.simulatedLat = lat;
		MainActivity.simulatedLog = log;
		// Copies, so a test changing cityId or cityName never alters the Taipei lists themselves.
		Config.cityId = new ArrayList<String>(Config.taipeiCityId);
		Config.cityName = new ArrayList<String>(Config.taipeiCityName);
		// The language follows the default locale: Zh_tw for Chinese, En otherwise.
		ReadBusInfoDB.initialize("src/main/assets/citydb/bustpedb", Locale.getDefault().getLanguage().equals("zh") ? "Zh_tw" : "En");
		MainActivity.loadedCityDB = MainActivity.CITYDB;
	}

	@Test
	public void aPickedCityIsKeptAfterARestartWithItsRoutesArrivalsAndTaxiStands() throws Exception {
		pick(start(), "Singapore", "sin");
		// a new start of the app: nothing loaded, the kept city is read back
		ReadBusInfoDB.clear();
		Config.cityId = new ArrayList<String>(Config.taipeiCityId);
		MainActivity.mUseSimulatedMyLocation = true;
		MainActivity.simulatedLat = 1.3008;
		MainActivity.simulatedLog = 103.8976;
		MainActivity main = start();
		assertEquals("sin", Config.cityId.get(0));

		// Taken before the route opens, so assertFits' time window covers the whole download.
		long openedAt = System.currentTimeMillis();
		RouteStopActivity route = openRoute(main, "11");
		ListView list = route.findViewById(R.id.lvRouteStop);
		waitFor(() -> Config.getDownloadComplete(route.stopInfoList));
		// The rows are redrawn once the download is complete, so they show the downloaded times.
		route.refreshList();
		for (int i = 0; i < list.getCount(); i++)
			CityGroupArrivalTest.assertFits(text(list.getAdapter().getView(i, null, list), R.id.tvAdaptorBusStopArrivalTime), "sin",
					"Asia/Singapore", (StopInfo) list.getItemAtPosition(i), openedAt);

		// menu 9: the LTA taxi stands around the user, on the map
		shadowOf(main).clickMenuItem(9);
		// nextScreen hands over the intent the previous screen started, and each activity is built
		// from it.
		Activity nearby = Robolectric.buildActivity(NearbyActivity.class, nextScreen(main)).setup().get();
		Activity search = Robolectric.buildActivity(MapSearchActivity.class, nextScreen(nearby)).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((MapSearchActivity) search).getSupportFragmentManager().findFragmentById(R.id.mapsearch)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
		HashSet<String> stands = new HashSet<String>();
		for (Marker m : map[0].getMarkers())
			stands.add(m.getTitle());
		// One stand must be shown and another must not, so the map holds only some of the stands.
		assertTrue(stands.toString(), stands.contains("Katong Shopping Centre Taxi Stand") && !stands.contains("Kallang Leisure Park Taxi Stand"));
	}

	@Test
	public void aHongKongRouteTimetableIsItsServiceScheduleAndAToulouseRouteOpensTheServersPage() throws Exception {
		MainActivity main = start();
		pick(main, "Hongkong", "hkb");
		RouteStopActivity route = openRoute(main, "1A");
		// The schedule menu is clicked only after mAllSchedule is set.
		waitFor(() -> route.mAllSchedule != null);
		shadowOf(route).clickMenuItem(R.id.routestopmenu_schedule);
		// For Hong Kong the schedule opens BusScheduleActivity with the page's HTML in the query
		// extra.
		Intent intent = shadowOf(route).getNextStartedActivity();
		assertEquals(BusScheduleActivity.class.getName(), intent.getComponent().getClassName());
		String page = intent.getStringExtra("query");
		assertTrue(page, page.contains("<h3>1A Star Ferry → Mong Kok</h3>") && page.contains("<tr><td>Jordan</td><td>6</td></tr>"));

		pick(main, "Toulouse", "tou");
		RouteStopActivity toulouse = openRoute(main, "L1");
		waitFor(() -> toulouse.mAllSchedule != null);
		shadowOf(toulouse).clickMenuItem(R.id.routestopmenu_schedule);
		// For Toulouse the schedule opens RouteStopAdditionalActivity, whose address extra names
		// the server's schedule page for L1.
		intent = nextScreen(toulouse);
		assertEquals(RouteStopAdditionalActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://busquery.calretro.com/schedule/touL1.html?name=L1", intent.getStringExtra("address"));
	}

	// 設定 → 路線資料庫 → the city's row; waits until its database is loaded
	private static void pick(MainActivity main, String name, String cityId) throws Exception {
		// Menu item 13 opens the settings dialog; its row at position 1 is the route database.
		shadowOf(main).clickMenuItem(13);
		ListView settings = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		settings.performItemClick(null, 1, 1);
		// Waits until the latest dialog is an AlertDialog that has a list, which is the city list.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		ListView cities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int row = 0;
		// The city row is found by its displayed name.
		while (!cities.getItemAtPosition(row).equals(name))
			row++;
		cities.performItemClick(null, row, row);
		// Both must hold: the picked id is first in Config.cityId and its database is loaded.
		waitFor(() -> Config.cityId.get(0).equals(cityId) && ReadBusInfoDB.isInitialized());
	}

	// 路線查詢 → type → the first route listed → its stops
	private static RouteStopActivity openRoute(MainActivity main, String typed) throws Exception {
		main.findViewById(R.id.btnMainSubTabBusRoute).performClick();
		RouteInputActivity input = Robolectric.buildActivity(RouteInputActivity.class, nextScreen(main)).setup().get();
		((EditText) input.findViewById(R.id.edRouteInput)).setText(typed);
		ListView routes = input.findViewById(R.id.lvRouteInput);
		assertEquals(typed, ((RouteInfo) routes.getItemAtPosition(0)).name);
		routes.performItemClick(null, 0, 0);
		return Robolectric.buildActivity(RouteStopActivity.class, nextScreen(input)).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
