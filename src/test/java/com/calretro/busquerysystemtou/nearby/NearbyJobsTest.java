/*
 * Drives the nearby screen end to end. openNearby starts MainActivity at the simulated location,
 * clicks menu item 4 and builds NearbyActivity from the recorded Intent. Each test then taps a
 * type tab through clickTab and reads the rows as name and distance pairs. A tab has finished
 * loading when the list holds a new AdaptorNearby and the progress dialog is hidden. waitFor polls
 * every 20 ms and fails after 30 s. The clock property and simulated-location flag that tests set
 * are cleared in realLocationAgain, which also closes the opened screens.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.ChoosePlaceActivity;
import com.calretro.busquerysystemtou.MainActivity;
import com.calretro.busquerysystemtou.OpenScreens;
import com.calretro.busquerysystemtou.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Near Shop menu of MainActivity opens NearbyActivity at the simulated location
 * (MainActivity.simulatedLat/Log, Taipei Main Station); its tabs query the stand-in's places
 * (stubs/data/nearby/places.csv) or the bundled lists (raw toilet, motcbike).
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
	@After
	public void realLocationAgain() throws Exception {
		// Clears the clock the bus position test sets, so it does not carry over to other tests.
		System.clearProperty("stubserver.clock");
		OpenScreens.closeAll();
		MainActivity.mUseSimulatedMyLocation = false;
	}

	@Test
	public void restaurantsNearestFirstNextPageDetailStreetViewAndMap() throws Exception {
		NearbyActivity nearby = openNearby();
		List<String[]> rows = clickTab(nearby, "餐廳");
		// the stand-in's first page: 20 places, nearest first, then the row that loads the next page
		assertEquals(21, rows.size());
		// The name cell carries the rating after two spaces; the distance is a separate view.
		assertEquals("鼎泰豐 (台北車站店)  ★3.6", rows.get(0)[0]);
		assertEquals("120m", rows.get(0)[1]);
		assertNearestFirst(nearby);
		assertEquals("More...", rows.get(20)[0]);

		// The next page is appended to this same adapter, so completion is detected by its count
		// growing to 24 rather than by a new adapter appearing.
		ListAdapter firstPage = nearby.lvDetailInfo.getAdapter();
		nearby.lvDetailInfo.performItemClick(null, 20, 20);
		waitFor(() -> firstPage.getCount() == 24 && !nearby.barProgressDialog.isShowing());
		rows = rows(nearby.lvDetailInfo);
		assertEquals("大戶屋 (台北車站店)  ★3.6", rows.get(23)[0]);
		assertNearestFirst(nearby);

		// a place: its details (the stand-in's Places details), street view image and the walk to it on the map
		NearbyInfo place = (NearbyInfo) firstPage.getItem(1);
		nearby.lvDetailInfo.performItemClick(null, 1, 1);
		Intent intent = shadowOf(nearby).getNextStartedActivity();
		NearbyDetailActivity detail = Robolectric.buildActivity(NearbyDetailActivity.class, intent).setup().get();
		// Details arrive asynchronously, so the wait is on the phone line; the name and address
		// lines must come first.
		waitFor(() -> detail.tvInfo.getText().toString().contains("Phone: 02 2311 1391"));
		assertTrue(detail.tvInfo.getText().toString().startsWith("吉野家 (館前店)\n臺北市中正區開封街一段79號\n"));
		waitFor(() -> detail.ivPhoto.getDrawable() != null);

		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.mapnearbydetail)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && hasMarkerAt(map[0], place.lat, place.log));

		detail.findViewById(R.id.btnNearbyDetailStreetView).performClick();
		intent = shadowOf(detail).getNextStartedActivity();
		// The street view Intent carries the place's latitude.
		assertEquals(place.lat, intent.getDoubleExtra("lagitude", 0), 1e-9);
		NearbyStreetViewActivity streetView = Robolectric.buildActivity(NearbyStreetViewActivity.class, intent).setup().get();
		waitFor(() -> streetView.ivStreetView.getDrawable() != null);
		// No toast was shown anywhere along the detail, image and map steps.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void toiletsAndYouBikeStationsWithTheirDistances() throws Exception {
		NearbyActivity nearby = openNearby();
		// the bundled toilet list within the 1000 m radius
		assertRows(clickTab(nearby, "公共廁所"), "臺北車站一樓公廁", "174m", "臺北車站地下街Y區公廁", "399m", "二二八和平紀念公園公廁", "585m",
				"中山地下街公廁", "762m");
		// the bundled YouBike stations (raw motcbike), with the bikes to rent and spaces from the PTX stand-in
		assertRows(clickTab(nearby, "YouBike"), "YouBike2.0_捷運台北車站(M8出口)", "179m", "YouBike2.0_臺北轉運站", "327m",
				"YouBike2.0_二二八和平公園", "495m", "YouBike2.0_捷運善導寺站(1號出口)", "591m");
		// The nearest station's vicinity begins with counts of bikes to rent and spaces to return.
		assertTrue(((NearbyInfo) nearby.lvDetailInfo.getAdapter().getItem(0)).vicinity.matches("可借: \\d+  可還: \\d+  .*"));
	}

	@Test
	public void anotherLocationRerunsTheSearchThere() throws Exception {
		NearbyActivity nearby = openNearby();
		clickTab(nearby, "公共廁所");
		// Kept so waitForList can wait for a different adapter once the new location is applied.
		ListAdapter before = nearby.lvDetailInfo.getAdapter();

		nearby.findViewById(R.id.btnNearbyNewLocation).performClick();
		// The place chooser is started for a result, so its Intent comes from
		// getNextStartedActivityForResult, and the result is handed back by hand with
		// receiveResult.
		Intent intent = shadowOf(nearby).getNextStartedActivityForResult().intent;
		ChoosePlaceActivity choose = Robolectric.buildActivity(ChoosePlaceActivity.class, intent).setup().get();
		((TextView) choose.findViewById(R.id.edChoosePlace)).setText("台北101");
		choose.findViewById(R.id.btnChoosePlaceSearch).performClick();
		ListView places = (ListView) choose.findViewById(R.id.lvChoosePlace);
		waitFor(() -> places.getAdapter() != null);
		places.performItemClick(null, 0, 0);
		// Choosing the first found place finishes ChoosePlaceActivity with a result code and
		// Intent.
		assertTrue(choose.isFinishing());
		shadowOf(nearby).receiveResult(intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

		// The search reruns around the chosen place, and the action bar title becomes the place's
		// name.
		assertRows(waitForList(nearby, before), "國父紀念館公廁", "859m");
		assertEquals("台北101", nearby.getActionBar().getTitle().toString());
	}

	@Test
	public void aTypeWithNothingInTheRadiusSaysSo() throws Exception {
		NearbyActivity nearby = openNearby();
		// With nothing in range, the list holds one message row whose distance view is hidden,
		// read as an empty string.
		assertRows(clickTab(nearby, "鎖店"), "Nothing found nearby. Try to enlarge the searching scope.", "");
	}

	@Test
	public void popularTypesViewAndMaskRefresh() throws Exception {
		NearbyActivity nearby = openNearby();
		// the jamfoamtree page filled with the own server's popular types in the screen's language: "Specific Store" first,
		// then the counts of the types that have a tab, clipped to the server's countThreshold (400)
		String page = (String) nearby.lvDetailInfo.getAdapter().getItem(0);
		// The groups must begin with these three entries, their weights and ids exactly as given.
		assertTrue(page, page.contains("var groups = [{ label: \"Specific Store\", weight: 390, id: \"-1\"},"
				+ "{ label: \"Restaurant\", weight: 400, id: \"3\"},{ label: \"Convenience Store\", weight: 280, id: \"15\"},"));

		// the pharmacies' mask stock; the refresh (every 50 s once the tab is open) rewrites each one's stock
		assertRows(clickTab(nearby, "口罩地圖"), "杏一藥局館前店", "363m", "大樹藥局站前店", "399m", "公園藥局", "403m", "北門健保藥局", "735m");
		// Opening the mask tab starts the refresh timer.
		assertNotNull(nearby.timer);
		ListAdapter adaptor = nearby.lvDetailInfo.getAdapter();
		// Blanking each row's vicinity first shows that the refresh below writes it again.
		for (int i = 0; i < adaptor.getCount(); i++)
			((NearbyInfo) adaptor.getItem(i)).vicinity = "";
		// Runs one refresh directly on the test thread instead of waiting for the timer's
		// schedule.
		nearby.new TimerDownloadMask().run();
		assertTrue(((NearbyInfo) adaptor.getItem(1)).vicinity.matches("Adult: \\d+  Child: \\d+\n臺北市中正區許昌街30號 02 2389 0011"));
		// shown again once the kept stock is over 40 s old: downloaded anew, not the kept copy
		for (NearbyInfo kept : NearbyAPI.maskCache)
			kept.vicinity = "";
		// Back-dates the cached stock by 41 s. The cached entries were blanked, so stock text in
		// row 1 after switching tabs away and back proves a fresh download.
		NearbyAPI.maskCacheTime = new Date(System.currentTimeMillis() - 41000);
		clickTab(nearby, "餐廳");
		clickTab(nearby, "口罩地圖");
		assertTrue(((NearbyInfo) nearby.lvDetailInfo.getAdapter().getItem(1)).vicinity.startsWith("Adult: "));
		// Stops the timer so it does not outlive the test.
		nearby.timer.cancel();
	}

	@Test
	public void busPositionsKeepATappedBusTextAndSayWhenNoneIsInView() throws Exception {
		System.setProperty("stubserver.clock", "12:30"); // buses of every route on their way
		MainActivity.mUseSimulatedMyLocation = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 10 leads to NearbyActivity. started() skips any other recorded Intent until
		// the wanted screen's.
		shadowOf(main).clickMenuItem(10);
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, started(main, NearbyActivity.class)).setup().get();
		MapSearchActivity search = Robolectric.buildActivity(MapSearchActivity.class, started(nearby, MapSearchActivity.class)).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.mapsearch)).getMapAsync(m -> map[0] = m);
		TextView text = (TextView) search.findViewById(R.id.tvMapSearchInstruction);
		// zoomed out: the stand-in's buses around Taipei Main Station
		waitFor(() -> map[0] != null && search.lastQueryCenter != null && !search.bQuerying);
		// Zooming out to level 11 makes the next query use a radius of 7000.
		map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(search.lastQueryCenter, 11));
		waitFor(() -> search.radius == 7000 && !search.bQuerying);
		assertEquals("Scale or move map or click a bus", text.getText().toString());

		// the farthest bus: the map centres on it and searches there; its text stays
		Marker far = null;
		// Starting at 0 keeps the marker farthest from the search centre.
		double most = 0;
		for (Marker m : map[0].getMarkers()) {
			double d = GPSDistance.GetDistance(search.lag, search.log, m.getPosition().latitude, m.getPosition().longitude);
			if (d > most) {
				most = d;
				far = m;
			}
		}
		// The farthest bus lies beyond a third of the radius, so clicking it moves the query
		// centre noticeably.
		assertTrue(most > search.radius / 3);
		LatLng before = search.lastQueryCenter;
		map[0].clickMarker(far);
		String described = text.getText().toString();
		assertTrue(described, described.startsWith(far.getTitle() + "  "));
		// The != compares references, which detects the new centre object set when the search
		// reruns at the bus.
		waitFor(() -> search.lastQueryCenter != before && !search.bQuerying);
		assertEquals(described, text.getText().toString());

		// out at sea nothing; back, the instruction again
		LatLng bus = far.getPosition();
		// A point out at sea has no buses, so the markers empty and the no-bus message is shown.
		map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.5, 122.3), 11));
		waitFor(() -> !search.bQuerying && map[0].getMarkers().isEmpty());
		assertEquals("No Bus Positions in this area. Move or zoom out the map and try again.", text.getText().toString());
		// Back at the clicked bus's position, markers reappear and the instruction text returns.
		map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(bus, 11));
		waitFor(() -> !search.bQuerying && !map[0].getMarkers().isEmpty());
		assertEquals("Scale or move map or click a bus", text.getText().toString());
	}

	// the next screen of that kind the activity starts (a permission request aside)
	private static Intent started(Activity from, Class<?> screen) throws Exception {
		Intent[] next = new Intent[1];
		// Recorded Intents for other screens are taken and discarded until one names the wanted
		// class.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(screen.getName()));
		return next[0];
	}

	private static void assertRows(List<String[]> rows, String... nameAndDistance) {
		// Flattening rows into name, distance pairs lets one list comparison check both content
		// and order.
		List<String> actual = new ArrayList<String>();
		for (String[] row : rows) {
			actual.add(row[0]);
			actual.add(row[1]);
		}
		assertEquals(Arrays.asList(nameAndDistance), actual);
	}

	private static boolean hasMarkerAt(GoogleMap map, double lat, double log) {
		for (Marker m : map.getMarkers()) {
			// A marker matches when both coordinates are within 1e-6 degrees.
			if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - log) < 1e-6)
				return true;
		}
		return false;
	}

	private static void assertNearestFirst(NearbyActivity nearby) {
		ListAdapter adapter = nearby.lvDetailInfo.getAdapter();
		// Rows with an empty name, such as the load-more row, are skipped. Each distance must be
		// no smaller than the previous one and within nearby.radius.
		double last = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			NearbyInfo info = (NearbyInfo) adapter.getItem(i);
			if (info.name.isEmpty())
				continue;
			double d = GPSDistance.GetDistance(nearby.lag, nearby.log, info.lat, info.log);
			assertTrue(info.name, d >= last && d <= nearby.radius);
			last = d;
		}
	}

	// MainActivity → menu "Near Shop" → NearbyActivity, with the popular-types view shown
	private static NearbyActivity openNearby() throws Exception {
		MainActivity.mUseSimulatedMyLocation = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(4);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), intent.getComponent().getClassName());
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
		// The popular-types page must be shown before tabs are tapped.
		waitFor(() -> nearby.bShowedFoamTree);
		return nearby;
	}

	// Taps the tab of a type and waits for its list: {name, distance} per row
	private static List<String[]> clickTab(NearbyActivity nearby, String typeName) throws Exception {
		ListAdapter before = nearby.lvDetailInfo.getAdapter();
		// The tab position comes from NearbyTypes.getNameIndex for the given type name.
		nearby.mTabHost.getTabWidget().getChildTabViewAt(NearbyTypes.getNameIndex(typeName)).performClick();
		return waitForList(nearby, before);
	}

	private static List<String[]> waitForList(NearbyActivity nearby, Object before) throws Exception {
		// The old adapter or the popular-types page does not count; the list is done only with a
		// new AdaptorNearby and no progress dialog.
		waitFor(() -> nearby.lvDetailInfo.getAdapter() instanceof AdaptorNearby && nearby.lvDetailInfo.getAdapter() != before
				&& !nearby.barProgressDialog.isShowing());
		return rows(nearby.lvDetailInfo);
	}

	private static List<String[]> rows(ListView list) {
		List<String[]> rows = new ArrayList<String[]>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView distance = (TextView) row.findViewById(R.id.tvAdaptorNearbyDistance);
			// A hidden distance view is read as "", as on the message row.
			rows.add(new String[] { ((TextView) row.findViewById(R.id.tvAdaptorNearbyName)).getText().toString(),
					distance.getVisibility() == View.VISIBLE ? distance.getText().toString() : "" });
		}
		return rows;
	}

	/**
	 * The condition is checked before any idling, so a condition that already holds returns at
	 * once. Otherwise it idles the looper and sleeps 20 ms until the 30 s deadline fails the
	 * assertion.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
