/*
 * Exercises the settings dialogs of MainActivity, the route screen and the nearby stops screen
 * under Robolectric: the settings list, the colour sets with their picker, and the font demo. Each
 * test builds its screens with Robolectric.buildActivity, clicks through dialogs read from
 * ShadowDialog.getLatestDialog, and then checks the stored values through the recentinfo classes
 * or by building a fresh screen. A screen started by another is built from the intent that
 * nextStartedActivity waits for, since the home screen's query runs off the main thread.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemtou.recentinfo.NewMenuItem;
import com.calretro.busquerysystemtou.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemtou.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemtou.recentinfo.RecentShowMainSubFunc;
import com.flask.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void closeScreens() throws Exception {
		OpenScreens.closeAll();
	}

	@Test
	public void eachRowChangesItsSettingAndTheSettingSurvivesARestart() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 13 opens a dialog with a ListView; rows 3 to 9 are each clicked once, so each
		// setting changes once from its default.
		shadowOf(main).clickMenuItem(13);
		ListView list = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int row = 3; row <= 9; row++)
			list.performItemClick(null, row, row);

		assertEquals(2, RecentFontSize.getFontIndex());
		assertEquals("mile", RecentDisplayUnit.readRecentLanguage());
		assertFalse(NewMenuItem.readFile().contains(NewMenuItem.DISPLAYFONT));
		assertEquals("bw", RecentRouteColor.readRecentLanguage());
		assertEquals("1", RecentShowFavoriteStopOnMain.readRecentLanguage());
		assertEquals("0", RecentAutoHorizontal.readRecentMode());
		assertEquals("0", RecentShowMainSubFunc.readRecentLanguage());

		// A new start reads the font face back from its file; the reopened list shows every value.
		FontFace.fontIndex = 0;
		// With the static index reset, the font row of a freshly built screen can only show the
		// right face if it was saved.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(13);
		list = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Expected detail text of rows 3 to 9, in order.
		String[] expected = {"Classic / Large", "Change from Mile → Meter", "JosefinSans Regular:1234567890abcdeABCDE",
				"Change from Black/White → Colorful", "Yes", "No", "No"};
		for (int row = 3; row <= 9; row++) {
			View view = list.getAdapter().getView(row, null, list);
			assertEquals(expected[row - 3], ((TextView) view.findViewById(R.id.tvAdaptorSettingDetail)).getText().toString());
		}
	}

	@Test
	public void customColoursOfASetAndOfARouteArePickedAndKept() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 14 opens the colour dialog.
		shadowOf(main).clickMenuItem(14);
		Dialog colours = ShadowDialog.getLatestDialog();
		// Choosing set 2 first makes the pick below change set 2 and not set 1.
		colours.findViewById(R.id.tvChangeColorSet2).performClick();
		int picked = pick((ListView) colours.findViewById(R.id.lvChangeColor), 1, R.id.btnChangeTextColor);
		// The colour is already stored by the picker's OK, so it must survive Cancel, as the
		// reopened dialog checks.
		colours.findViewById(R.id.btnChangeColorCancel).performClick();

		// reopened: set 2 is in use and its "arriving" chip has the picked text colour; set 1 keeps its own
		shadowOf(main).clickMenuItem(14);
		colours = ShadowDialog.getLatestDialog();
		ListView list = (ListView) colours.findViewById(R.id.lvChangeColor);
		assertEquals(picked, chip(list, 1).getCurrentTextColor());
		colours.findViewById(R.id.tvChangeColorSet1).performClick();
		// Switching back to set 1 must change the chip's colour, proving the pick went to set 2
		// only.
		assertNotEquals(picked, chip(list, 1).getCurrentTextColor());

		// one route: ask for 0東 on the home screen, then the route screen's menu
		((TextView) main.findViewById(R.id.edMainQuery)).setText("0東");
		// The query starts RouteStopActivity off the main thread; nextStartedActivity waits for
		// it.
		main.findViewById(R.id.btnMainQuery).performClick();
		Intent intent = nextStartedActivity(main);
		assertEquals(RouteStopActivity.class.getName(), intent.getComponent().getClassName());
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, intent).setup().get();
		shadowOf(route).clickMenuItem(R.id.routestopmenu_routecolor);
		colours = ShadowDialog.getLatestDialog();
		list = (ListView) colours.findViewById(R.id.lvChangeColor);
		// The route screen's colour dialog has a single row, for this route only.
		assertEquals(1, list.getAdapter().getCount());
		picked = pick(list, 0, R.id.btnChangeBackgroundColor);
		colours.findViewById(R.id.btnChangeColorCancel).performClick();

		shadowOf(route).clickMenuItem(R.id.routestopmenu_routecolor);
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvChangeColor);
		assertEquals(picked, ((ColorDrawable) chip(list, 0).getBackground()).getColor());
	}

	@Test
	public void theFontDemoShowsTheNextFontAndSize() throws Exception {
		// the home screen's "Near Stop" opens the nearby stops; their font-size menu item opens the demo
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnMainSubTabNearStop).performClick();
		Intent intent = nextStartedActivity(main);
		assertEquals(NearStopActivity.class.getName(), intent.getComponent().getClassName());
		NearStopActivity near = Robolectric.buildActivity(NearStopActivity.class, intent).setup().get();
		shadowOf(near).clickMenuItem(R.id.nearstopmenu_fontsize);
		Dialog demo = ShadowDialog.getLatestDialog();

		// each tap on the font row shows the next font (all of assets/fonts load), round to the first
		TextView font = (TextView) demo.findViewById(R.id.tvRouteDemoFontDetail);
		Set<String> shown = new HashSet<String>();
		// Taps as many times as there are fonts, so the demo wraps round once, and the set size
		// then proves that every font name was shown.
		for (int i = 0; i < FontFace.fontNameEn.length; i++) {
			String before = font.getText().toString();
			demo.findViewById(R.id.llRouteDemoFont).performClick();
			assertNotEquals(before, font.getText().toString());
			assertEquals(FontFace.fontNameEn[FontFace.fontIndex] + "\n12345abcdeABCDE", font.getText().toString());
			assertEquals(FontFace.fontList[FontFace.fontIndex], font.getTypeface());
			shown.add(font.getText().toString());
		}
		assertEquals(FontFace.fontNameEn.length, shown.size());
		for (int i = 0; i < FontFace.fontList.length; i++)
			assertNotNull(FontFace.textViewFont[i], FontFace.fontList[i]);

		// the theme row and the size: "Centered" at Large is index 3*3+2, kept after OK
		((ListView) demo.findViewById(R.id.lvRouteDemo)).performItemClick(null, 3, 3);
		// The theme row times three plus Large as 2 gives the index 3 * 3 + 2 = 11, kept once OK
		// closes the demo.
		demo.findViewById(R.id.rdRouteDemoLarge).performClick();
		demo.findViewById(R.id.btnRouteDemoOk).performClick();
		assertFalse(demo.isShowing());
		assertEquals(11, RecentFontSize.getFontIndex());
	}

	// taps a row's colour button, then a swatch of the picker, then its OK; gives the swatch's colour
	private static int pick(ListView list, int row, int button) {
		list.getAdapter().getView(row, null, list).findViewById(button).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		ColorPickerView view = findView(picker.getWindow().getDecorView(), ColorPickerView.class);
		// The picker is read as 12 columns over its width; the touch goes to the centre of column
		// 3, row 1, whose colour colorAt gives.
		float cell = (float) view.getWidth() / 12;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 3.5f * cell, 1.5f * cell, 0));
		int colour = view.colorAt(3, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the OK's result reaches the colour dialog before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return colour;
	}

	private static TextView chip(ListView list, int row) {
		// The row's arrival time chip, whose text and background colours show the set's colours.
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvChangeColorArrivalTime);
	}

	// the question runs off the main thread (QueryTask); its screen starts on the main looper
	// (the start-up's location permission request is no screen of the app)
	private static Intent nextStartedActivity(Activity activity) throws InterruptedException {
		// Up to 300 tries of 100 ms, about 30 seconds, before failing.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Intents without a component are skipped as not this app's screens.
			if (intent != null && intent.getComponent() != null)
				return intent;
			// Goes on at once, without sleeping, to read the next queued intent.
			if (intent != null)
				continue;
			Thread.sleep(100);
		}
		throw new AssertionError("no screen started");
	}

	/**
	 * Depth-first search that returns the first view of the type, or null when the tree holds
	 * none.
	 */
	private static <T extends View> T findView(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findView(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
