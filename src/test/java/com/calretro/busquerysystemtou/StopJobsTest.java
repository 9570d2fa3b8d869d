/*
 * Drives the stop features end to end under Robolectric at the simulated location. Each test
 * starts MainActivity, clicks a view or menu item, and builds the next activity from the Intent
 * Robolectric recorded, because started activities are recorded rather than launched. Background
 * loads are awaited by polling. waitFor idles the main looper and re-checks its condition every 50
 * ms. waitForIntent takes the next started activity, and waitForArrivals holds until every listed
 * StopInfo has an estimate. The static flag MainActivity.mUseSimulatedMyLocation is shared state:
 * start sets it and stop clears it after closing every opened screen.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentSearchStop;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the home screen at the simulated location (Taipei Main Station): stops near me, one stop's
 * routes, the stop map search and favourite stops in a folder with their export and import.
 */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest {
	// the stand-in's answers as the adaptors show them: a time, or a bus state
	static final Pattern ARRIVAL = Pattern.compile("\\d+ ?(min|sec|m|s)|Arriving|Not Departed|No Stop|Last Bus Gone|No Service Today|Not in Service");
	/**
	 * The home screen every test starts from; the near stop, map search and favourites screens are
	 * opened from its button and menu.
	 */
	MainActivity main;

	@Before
	public void start() throws Exception {
		// Set before the activity is built, so everything MainActivity opens works from the
		// simulated position rather than a real fix.
		MainActivity.mUseSimulatedMyLocation = true;
		// Both permissions are granted before setup, so location and file work can run without a
		// permission prompt interrupting the flow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Stop and route data come from ReadBusInfoDB, so no test proceeds until it is
		// initialised; waitFor fails after 600 rounds of 50 ms, about 30 s.
		waitFor(() -> ReadBusInfoDB.isInitialized());
	}

	@After
	public void stop() throws Exception {
		// Closes what this test opened so nothing carries into the next test, then returns the
		// static location flag to its default.
		OpenScreens.closeAll();
		MainActivity.mUseSimulatedMyLocation = false;
	}

	@Test
	public void nearStopsAreListedNearestFirstAndAWiderRadiusListsMore() throws Exception {
		NearStopActivity near = openNearStops();
		// Rows alternate: even positions are a stop with its distance in parentheses, odd
		// positions the routes at that stop, so six rows at 500 m mean three stops.
		ListView lv = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
		// 500 m: each stop's row (name and distance) and the row of its routes
		assertEquals(Arrays.asList("BL12 Taipei Main Station(10m)", "Bannan Line", "Taipei Main Sta.(Qingdao)(129m)", "Xinyi Main Line",
				"Taipei Main Sta.(Zhongxiao)(131m)", "0 East, 212"), rows(lv, R.id.tvAdaptorNearStopRouteNameDestinationName));
		// The activity keeps its Menu, so the radius items' checked state can be read after
		// clicks.
		Menu menu = near.mMenu;
		assertTrue(menu.findItem(R.id.nearstopmenu_500).isChecked());

		// clickMenuItem returns true when the item was handled; choosing 1000 m reloads the list,
		// which rows() sees after idling the looper.
		assertTrue(shadowOf(near).clickMenuItem(R.id.nearstopmenu_1000));
		ArrayList<String> rows = rows(lv, R.id.tvAdaptorNearStopRouteNameDestinationName);
		// Twelve rows are six stops, each with its route row.
		assertEquals(12, rows.size());
		// Starting at -1 lets a first stop at 0 m pass the ordering check.
		int last = -1;
		// Stepping by two visits only the stop rows. "BL12 Taipei Main Station(10m)" yields 10,
		// and every later stop must be at least the previous distance and no more than 1000.
		for (int i = 0; i < rows.size(); i += 2) {
			Matcher m = Pattern.compile("\\((\\d+)m\\)$").matcher(rows.get(i));
			assertTrue(rows.get(i), m.find());
			int distance = Integer.parseInt(m.group(1));
			assertTrue(rows.get(i), distance >= last && distance <= 1000);
			last = distance;
		}
		// After the click, 1000 m is the checked radius and 1500 m is not.
		assertTrue(menu.findItem(R.id.nearstopmenu_1000).isChecked());
		assertFalse(menu.findItem(R.id.nearstopmenu_1500).isChecked());
	}

	@Test
	public void oneStopShowsEachRouteWithItsArrivalTimeAndARowOpensTheRoute() throws Exception {
		// openOneStop taps the Zhongxiao stop's row and waits until its arrival times are filled.
		ShowOneStopActivity stop = openOneStop(openNearStops());
		assertEquals("Taipei Main Sta.(Zhongxiao)", ((TextView) stop.findViewById(R.id.tvOneStopName)).getText().toString());
		ListView lv = (ListView) stop.findViewById(R.id.lvOneStopDetaiInfo);
		// 0東 and 212 stop here in both directions
		HashSet<String> routes = new HashSet<String>();
		// Each row's shown time must match ARRIVAL and equal convertEstimateTime applied to that
		// row's estimateTime, which ties the adapter's text to that formatter.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StopInfo si = (StopInfo) lv.getAdapter().getItem(i);
			// Adding goBack to the key counts the two directions of one route as separate entries.
			routes.add(si.routeName() + "/" + si.goBack);
			View row = lv.getAdapter().getView(i, null, lv);
			String time = ((TextView) row.findViewById(R.id.tvAdaptorNearStopArrivalTime)).getText().toString();
			assertTrue(time, ARRIVAL.matcher(time).matches());
			assertEquals(ShowDetailInfo.convertEstimateTime(si.estimateTime, null), time);
		}
		assertEquals(new HashSet<String>(Arrays.asList("0 East/0", "0 East/1", "212/0", "212/1")), routes);

		// Kept so the route screen opened by the tap can be checked against this row's route.
		StopInfo first = (StopInfo) lv.getAdapter().getItem(0);
		// A null view still reaches the list's item click listener; the Intent it starts is only
		// recorded.
		lv.performItemClick(null, 0, 0);
		Intent intent = waitForIntent(stop);
		assertEquals(RouteStopActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(first.routeId, intent.getStringExtra("RouteID"));
		// The route screen is built from the recorded Intent, and its action bar title must be the
		// route name.
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		assertEquals(first.routeName(), route.getActionBar().getTitle().toString());
	}

	@Test
	public void mapSearchGroupsStopsShowsAGroupsArrivalsAndFindsAStopByPartOfItsName() throws Exception {
		// Menu item 1 opens the map stop search; its recorded Intent is built into
		// MainNearStopActivity.
		assertTrue(shadowOf(main).clickMenuItem(1));
		MainNearStopActivity map = Robolectric.buildActivity(MainNearStopActivity.class, waitForIntent(main)).setup().get();
		// Idling lets the map's posted work run, so the radius text and markers are in place
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Radius: 300m", ((TextView) map.findViewById(R.id.tvMainRadius)).getText().toString());
		// lettered groups, A the nearest; the last marker is "my location"
		Marker a = null;
		// Starting at Double.MAX_VALUE lets the first lettered marker become the first candidate.
		double nearest = Double.MAX_VALUE;
		HashSet<String> letters = new HashSet<String>();
		for (Marker m : map.mMap.getMarkers()) {
			// Markers with an empty snippet are passed over; each lettered group carries its
			// letter as the snippet.
			if (m.getSnippet().isEmpty())
				continue;
			letters.add(m.getSnippet());
			// The distance is measured from the simulated position, and the smallest must belong
			// to group A.
			double d = GPSDistance.GetDistance(MainActivity.simulatedLat, MainActivity.simulatedLog, m.getPosition().latitude, m.getPosition().longitude);
			if (d < nearest) {
				nearest = d;
				a = m;
			}
		}
		// Exactly the letters A to E appear, so there are five groups within the 300 m radius.
		assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C", "D", "E")), letters);
		assertEquals("A", a.getSnippet());

		// B: Taipei Main Sta.(Qingdao), the nearest bus stop (A is the metro station)
		Marker b = null;
		// Keeps the last marker whose snippet is B.
		for (Marker m : map.mMap.getMarkers())
			if (m.getSnippet().equals("B"))
				b = m;
		// Clicking the marker fills the side panel with that group's stops; waitForArrivals then
		// holds until each one has an estimate.
		map.mMap.clickMarker(b);
		ListView panel = (ListView) map.findViewById(R.id.lvMainScreenNearStop);
		waitForArrivals(panel);
		assertEquals(View.VISIBLE, map.findViewById(R.id.llMainScreenNearStop).getVisibility());
		assertEquals("B", ((TextView) map.findViewById(R.id.tvMainScreenNearStopStopNameHead)).getText().toString());
		assertEquals("Taipei Main Sta.(Qingdao)", ((TextView) map.findViewById(R.id.tvMainScreenNearStopStopName)).getText().toString());
		assertEquals(Arrays.asList("Xinyi Main Line"), rows(panel, R.id.tvAdaptorMainNearStopRouteName));
		for (String time : rows(panel, R.id.tvAdaptorMainNearStopArrivalTime))
			assertTrue(time, ARRIVAL.matcher(time).matches());

		// search by part of a name; an empty name leaves the hints as they are
		assertTrue(shadowOf(map).clickMenuItem(R.id.mapsearchmenu_speechrecognition));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.edAdaptorNearStopSearchStop);
		ListView hints = (ListView) dialog.findViewById(R.id.lvAdaptorNearStopSearch);
		// An upper-case fragment spanning two words finds the stop, so the hint search is matched
		// on parts of the name regardless of case.
		name.setText("XIAO FU");
		ArrayList<String> found = rows(hints, R.id.tvAdaptorNearStopSearchStopName);
		assertEquals(Arrays.asList("Zhongxiao Fuxing"), found);
		// Clearing the field leaves the previous hints in place rather than emptying or refilling
		// the list.
		name.setText("");
		assertEquals(found, rows(hints, R.id.tvAdaptorNearStopSearchStopName));
		// Choosing a hint shows its name in a toast and puts it first in RecentSearchStop's recent
		// queries.
		hints.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Zhongxiao Fuxing", ShadowToast.getTextOfLatestToast());
		assertEquals("Zhongxiao Fuxing", RecentSearchStop.readRecentQuery().get(0));
		// the map now groups the stops around that stop (Zhongxiao Fuxing: about 25.0416, 121.5437)
		boolean there = false;
		// Any marker within 50 m of the chosen stop's position counts, and |= keeps one hit across
		// the loop.
		for (Marker m : map.mMap.getMarkers())
			there |= GPSDistance.GetDistance(m.getPosition().latitude, m.getPosition().longitude, 25.0416, 121.5437) < 50;
		assertTrue(there);
	}

	@Test
	public void aStopInANewFolderShowsUnderItsTabAndExportThenImportRestoresIt() throws Exception {
		ShowOneStopActivity stop = openOneStop(openNearStops());
		ListView lv = (ListView) stop.findViewById(R.id.lvOneStopDetaiInfo);
		StopInfo chosen = (StopInfo) lv.getAdapter().getItem(0);
		// The favourite button lives in each row's view, so the row is inflated with getView and
		// its button clicked directly.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgBtnFavorite).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edFavoriteStopFolderListNew)).setText("Mine");
		// Typing a new name and pressing the new-folder button creates the folder and files the
		// chosen stop in it, as the toast confirms.
		dialog.findViewById(R.id.btnFavoriteStopFolderListNew).performClick();
		assertEquals("Add Favorite stop to group Mine", ShadowToast.getTextOfLatestToast());

		// Menu item 3 opens the favourites screen, ArrivalTimeActivity, which has one tab per
		// folder.
		assertTrue(shadowOf(main).clickMenuItem(3));
		ArrivalTimeActivity favourites = Robolectric.buildActivity(ArrivalTimeActivity.class, waitForIntent(main)).setup().get();
		assertFolderShows(favourites, chosen);

		// export, delete the folder, import
		assertTrue(shadowOf(favourites).clickMenuItem(R.id.arrivalbusmenu_export));
		// Export reuses the new-folder dialog layout; the typed name, backup, names the exported
		// file.
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edFavoriteStopFolderListNew)).setText("backup");
		dialog.findViewById(R.id.btnFavoriteStopFolderListNew).performClick();
		assertEquals("Export favorite stops to backup", ShadowToast.getTextOfLatestToast());

		assertTrue(shadowOf(favourites).clickMenuItem(R.id.arrivalbusmenu_delete));
		dialog = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) dialog.findViewById(R.id.lvFavoriteStopFolderList);
		// The folder's row is found by name, because its position depends on which other folders
		// exist.
		int mine = rows(folders, R.id.tvAdaptorFavoriteStopFolderName).indexOf("Mine");
		folders.performItemClick(null, mine, mine);
		// Delete acts on the folder selected by the row click. Dismissing the dialog and idling
		// the looper lets the tabs rebuild before they are read.
		dialog.findViewById(R.id.btnAdaptorFavoriteStopFolderDelete).performClick();
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Mine held the only favourite, so none remains after the deletion.
		assertTrue(FavoriteStop.readFavoriteStop().isEmpty());
		assertFalse(tabNames(favourites).contains("Mine"));
		// no stop left: the introduction, its title first
		ListView intro = (ListView) favourites.findViewById(R.id.lvShowInfoDetaiInfo);
		// With no stop left, the list falls back to the two-row introduction.
		assertEquals(Arrays.asList("No Favorite Stop in this Group", "Tap \"Add to Favorite Stops\" in a stop's menu on a route and pick "
				+ "this group to see its arrival times here."), rows(intro, R.id.tvAdaptorTrainInstructionText));

		assertTrue(shadowOf(favourites).clickMenuItem(R.id.arrivalbusmenu_import));
		dialog = ShadowDialog.getLatestDialog();
		folders = (ListView) dialog.findViewById(R.id.lvFavoriteStopFolderList);
		// The import dialog lists exported files, and backup is the only one.
		assertEquals(Arrays.asList("backup"), rows(folders, R.id.tvAdaptorFavoriteStopFolderName));
		folders.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Import file backup", ShadowToast.getTextOfLatestToast());
		// readFavoriteStop maps "stopId:routeId" to the stop's location id; the import restores
		// that entry for the chosen stop.
		assertEquals(chosen.stopLocationId, FavoriteStop.readFavoriteStop().get(chosen.stopId + ":" + chosen.routeId));
		assertFolderShows(favourites, chosen);

		// a damaged backup is refused and the favourites stay
		FileUtil.writeFile(FavoriteStop.backupFolder() + "/damaged.zip", "not a zip");
		assertFalse(FavoriteStop.importFavoriteStop("damaged"));
		assertEquals(chosen.stopLocationId, FavoriteStop.readFavoriteStop().get(chosen.stopId + ":" + chosen.routeId));
	}

	// the folder's tab lists the stop's route with its arrival time
	void assertFolderShows(ArrivalTimeActivity favourites, StopInfo chosen) throws Exception {
		// Tab titles are read first so the Mine tab can be clicked by its index.
		ArrayList<String> tabs = tabNames(favourites);
		TabWidget widget = favourites.mTabHost.getTabWidget();
		widget.getChildTabViewAt(tabs.indexOf("Mine")).performClick();
		ListView lv = (ListView) favourites.findViewById(R.id.lvShowInfoDetaiInfo);
		waitForArrivals(lv);
		// Exactly one row, because only the chosen stop was filed in Mine.
		assertEquals(1, lv.getAdapter().getCount());
		StopInfo si = (StopInfo) lv.getAdapter().getItem(0);
		assertEquals(chosen.stopId + ":" + chosen.routeId, si.stopId + ":" + si.routeId);
		String time = rows(lv, R.id.tvAdaptorArrivalBusArrivalTime).get(0);
		assertTrue(time, ARRIVAL.matcher(time).matches());
		// the route's name in its colour head, wide enough for it
		TextView head = (TextView) lv.getChildAt(0).findViewById(R.id.tvAdaptorArrivalBusRouteNameColorHead);
		assertEquals(chosen.routeName(), head.getText().toString().trim());
		// The head's width must be at least the measured width of its text, so the route name is
		// not cut off.
		assertTrue(head.getWidth() >= head.getPaint().measureText(head.getText().toString()));
	}

	/**
	 * Clicks the home screen's near stop button and builds the started NearStopActivity, whose
	 * list opens at the 500 m radius.
	 */
	NearStopActivity openNearStops() throws Exception {
		main.findViewById(R.id.btnMainSubTabNearStop).performClick();
		Intent intent = waitForIntent(main);
		assertEquals(NearStopActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NearStopActivity.class, intent).setup().get();
	}

	// a tap on the row of Taipei Main Sta.(Zhongxiao) opens it; waits for its arrival times
	ShowOneStopActivity openOneStop(NearStopActivity near) throws Exception {
		ListView lv = (ListView) near.findViewById(R.id.lvShowInfoDetaiInfo);
		// Position 4 is the third stop's own row, since stop rows and route rows alternate.
		lv.performItemClick(null, 4, 4);
		ShowOneStopActivity stop = Robolectric.buildActivity(ShowOneStopActivity.class, waitForIntent(near)).setup().get();
		waitForArrivals((ListView) stop.findViewById(R.id.lvOneStopDetaiInfo));
		return stop;
	}

	/**
	 * Collects each tab's android.R.id.title text in tab order.
	 */
	static ArrayList<String> tabNames(ArrivalTimeActivity a) {
		ArrayList<String> names = new ArrayList<String>();
		TabWidget widget = a.mTabHost.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++)
			names.add(((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		return names;
	}

	// the text of one view in each row
	static ArrayList<String> rows(ListView lv, int id) {
		// Idling first lets pending list updates land. Each row is inflated afresh with a null
		// convertView, so rows outside the visible area are read too.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> texts = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, lv).findViewById(id)).getText().toString());
		return texts;
	}

	// every row's stop has its arrival time from the stand-in (-99: none yet)
	static void waitForArrivals(ListView lv) throws Exception {
		// A missing or empty adapter means the list has not loaded yet.
		waitFor(() -> {
			ListAdapter adapter = lv.getAdapter();
			if (adapter == null || adapter.getCount() == 0)
				return false;
			for (int i = 0; i < adapter.getCount(); i++)
				if (((StopInfo) adapter.getItem(i)).estimateTime == -99)
					return false;
			return true;
		});
	}

	static Intent waitForIntent(Activity a) throws Exception {
		// The one-element array keeps the Intent the lambda takes; getNextStartedActivity removes
		// it, so it cannot be fetched a second time.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * The main looper is idled before every check so callbacks posted from background threads run.
	 * After 600 rounds with a 50 ms sleep, about 30 s, it fails with an AssertionError.
	 */
	static void waitFor(Condition c) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.holds())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
