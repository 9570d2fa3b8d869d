/*
 * Exercises the main screen under Robolectric: its favourite-stop list, the typed-question box,
 * the introduction and help pages, feedback with replies, and the settings menu. Each test builds
 * MainActivity and waits until ReadBusInfoDB reports it is loaded. It then clicks views or menu
 * items and follows the next started activity through nextScreen(). Rows are checked as flat
 * strings from texts() and listTexts(), which join every TextView in a row with "|". waitFor()
 * idles the main looper before each check, for up to 300 rounds 100 ms apart.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.adaptor.AdaptorSetting;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher and hub: start, favourite stops, the question box, introduction, feedback, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void closeScreens() throws Exception {
		OpenScreens.closeAll();
	}

	@Test
	public void startsLoadsTheDatabaseAndShowsAFavouriteStopsArrivalTime() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		assertEquals(main.getString(R.string.app_name), ((TextView) main.findViewById(R.id.tvMainTitle)).getText().toString());
		waitFor(ReadBusInfoDB::isInitialized);
		// as the stop menu adds it (SelectFavoriteStopFolder): key stopId:routeId
		StopInfo stop = ReadStopInfo.getStopInfoByRouteId("tpe10181").get(3);
		FavoriteStop.add(FavoriteStop.anyGroupFolderName, stop.stopId + ":" + stop.routeId, stop.stopLocationId);
		// Pausing and resuming makes the screen read the favourites again, so it picks up the one
		// just added.
		c.pause().resume();
		ListView list = main.findViewById(R.id.lvMainFavoriteStop);
		// This is the text shown while an arrival time is still loading; the wait ends once the
		// first row no longer contains it.
		String downloading = Translation.translation(ShowDetailInfo.busStatusMsg[6]);
		String[] row = new String[1];
		// row[0] is filled inside the lambda through a one-element array, because a lambda can
		// capture only effectively final locals; the assertion below must end in a non-empty last
		// cell.
		waitFor(() -> list.getAdapter() != null
				&& !(row[0] = texts(list.getAdapter().getView(0, null, list))).contains(downloading));
		// route, stop, direction, then a time or a status (not the downloading text)
		assertTrue(row[0], row[0].startsWith(stop.routeName() + "|" + stop.name() + "|") && row[0].matches(".*\\|[^|]+\\|"));
		c.pause();
	}

	@Test
	public void typedQuestionsOpenTheRouteOrTheStopsNearbyAndAnEmptyOneIsNotUnderstood() throws Exception {
		// The simulated location serves the nearby-stops question, and the finally block turns it
		// off again for the other tests.
		MainActivity.mUseSimulatedMyLocation = true;
		try {
			MainActivity main = start();
			// Typing a route number opens its route screen: 212 is route tpe11512, and the list
			// shows its direction-0 stops in order.
			Intent intent = ask(main, "212");
			assertEquals(RouteStopActivity.class.getName(), intent.getComponent().getClassName());
			ListView list = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get().findViewById(R.id.lvRouteStop);
			ArrayList<StopInfo> route = new ArrayList<StopInfo>();
			for (StopInfo stop : ReadStopInfo.getStopInfoByRouteId("tpe11512"))
				if (stop.goBack.equals("0"))
					route.add(stop);
			assertEquals(route.size(), list.getAdapter().getCount());
			for (int i = 0; i < route.size(); i++)
				assertTrue(texts(list.getAdapter().getView(i, null, list)).contains("|" + route.get(i).name() + "|"));

			// 台北車站 (the simulated location): its stops and the routes that serve them
			intent = ask(main, "附近有什麼公車站牌");
			// The nearby list shows each stop with its distance, tpe1001 at 131 m, and the routes
			// that serve it joined by ", ".
			assertEquals(NearStopActivity.class.getName(), intent.getComponent().getClassName());
			String near = listTexts(Robolectric.buildActivity(NearStopActivity.class, intent).setup().get().findViewById(R.id.lvShowInfoDetaiInfo));
			assertTrue(near, near.contains("|" + ReadBusInfoDB.getStopLocation("tpe1001").name + "(131m)|")
					&& near.contains("|" + ReadBusInfoDB.getRouteInfo("tpe10181").name + ", " + ReadBusInfoDB.getRouteInfo("tpe11512").name + "|"));

			// nothing typed: not understood, so the introduction shows the dialogue's reply
			intent = ask(main, "");
			// An empty question still opens a screen: the introduction, with a reply quoting the
			// empty text.
			assertEquals(IntroductionActivity.class.getName(), intent.getComponent().getClassName());
			String reply = listTexts(Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get().findViewById(R.id.lvIntroductionDetailInfo));
			assertTrue(reply, reply.startsWith("Sorry, \"\" is not understood. You may ask:"));
		} finally {
			MainActivity.mUseSimulatedMyLocation = false;
		}
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void introductionShowsAboutAndRecentQuestionsAndATappedOneRunsAgain() throws Exception {
		// Traditional Chinese resources supply the Chinese headings checked below.
		MainActivity main = start();
		// Asking 212 first puts it among the recent questions that the help page lists.
		ask(main, "212");
		// Menu item 16 opens the about page: the app's names, the route count per source and the
		// server.
		shadowOf(main).clickMenuItem(16);
		Activity about = Robolectric.buildActivity(IntroductionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("公車動態查詢 Bus Arrival Query|\n路線、站牌與到站時間查詢 Routes, stops and arrival times|\n路線資料:|\n"
				+ "台北捷運(tmr): 1|\n台北市(tpe): 4|\n連線伺服器主機:http://busquery.calretro.com/|\n",
				listTexts(about.findViewById(R.id.lvIntroductionDetailInfo)));

		// Menu item 15 opens help, where row 0 is the heading, so row 1 is the question 212.
		shadowOf(main).clickMenuItem(15);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity help = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
		ListView list = help.findViewById(R.id.lvIntroductionDetailInfo);
		assertTrue(listTexts(list), listTexts(list).startsWith("最近常用查詢句(可直接點選):|\n212|\n"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The help screen's result is handed back to the main screen by hand; the main screen then
		// runs the tapped question again and opens route tpe11512.
		shadowOf(main).receiveResult(intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
		intent = nextScreen(main);
		assertEquals(RouteStopActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("tpe11512", intent.getStringExtra(ShowDetailInfo.ROUTE_ID));
	}

	@Test
	public void feedbackSentAppearsInTheListReadBack() throws Exception {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(17);
		// Menu item 17 shows a confirm dialog first; confirming opens the feedback screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
		ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class, nextScreen(main)).setup();
		FeedbackActivity feedback = c.get();
		((TextView) feedback.findViewById(R.id.edFeedbackInput)).setText("212 準時");
		feedback.findViewById(R.id.btnFeedbackEnter).performClick();
		ListView list = feedback.findViewById(R.id.lvFeedback);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		String rows = listTexts(list);
		// The last row must hold the sent text followed by a time in the form yyyy-MM-dd HH:mm.
		assertTrue(rows, rows.matches("(?s).*\\|212 準時\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\|\n"));

		// a reply to it (the row's menu → 回覆) is shown as the reply to its number
		list.performItemClick(null, list.getCount() - 1, 0);
		// Clicking the last row opens a popup menu, and its reply item is run through the popup's
		// listener directly.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.feedbackmenu_response));
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edAdaptorFavoriteStopFolderRename)).setText("同意");
		// The reply dialog uses the folder-rename layout, and its OK button sends the reply.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk).performClick();
		// The post number is the text between the last # before the sent row and the next space; a
		// row "#42 …|212 準時|" gives 42.
		String post = rows.substring(rows.lastIndexOf("#", rows.lastIndexOf("|212 準時|")) + 1).split(" ")[0];
		waitFor(() -> listTexts(list).contains(" reply to #" + post + "|同意|"));
		c.destroy();
	}

	@Test
	public void menuOpensSettingsAndCustomColours() throws Exception {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(13);
		ListView settings = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(settings.getAdapter() instanceof AdaptorSetting);
		// The settings dialog's list has 10 entries, and entry 2 opens the colour chooser.
		assertEquals(10, settings.getAdapter().getCount());
		settings.performItemClick(null, 2, 2);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lvChangeColor));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	static MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(ReadBusInfoDB::isInitialized);
		return main;
	}

	// types the question, taps 查詢 and waits for the screen it opens
	private static Intent ask(MainActivity main, String question) throws Exception {
		((TextView) main.findViewById(R.id.edMainQuery)).setText(question);
		main.findViewById(R.id.btnMainQuery).performClick();
		return nextScreen(main);
	}

	// the next screen of the app that the activity starts (the permission request aside)
	static Intent nextScreen(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		// Intents with no component, or for another package such as the permission request, are
		// passed over; each check consumes one intent.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getPackageName().equals(activity.getPackageName()));
		return next[0];
	}

	/**
	 * Searches depth-first for the first ListView under view, returning null if there is none.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	private static String listTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty string; otherwise each row adds its cells followed by a
		// newline.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			sb.append(texts(adapter.getView(i, null, list))).append('\n');
		return sb.toString();
	}

	private static String texts(View v) {
		// Each TextView's text ends with "|", and a group joins its children in order, so a row of
		// route, stop and time reads "route|stop|time|".
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// Up to 300 rounds 100 ms apart, about 30 seconds; the looper is idled before each check
		// so that posted work has run.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
