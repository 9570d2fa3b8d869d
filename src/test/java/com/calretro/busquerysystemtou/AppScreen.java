/*
 * Starts MainActivity under Robolectric with native graphics on a 360x640 dp xhdpi screen, prints
 * each shown, non-empty text view with its window position and size, and saves the rendered window
 * as a PNG. start does the run and the drawing; print walks the view tree depth first.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of "start the app": starts the launcher, prints its texts, saves a PNG. Not a *Test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreen {
	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running the queued main-looper work first lets layout finish; otherwise width or height
		// can be 0, and Bitmap.createBitmap rejects a zero size.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== MainActivity (" + root.getWidth() + "x" + root.getHeight() + ") ===");
		print(root);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path comes from the screenshot system property, defaulting to target/screenshot.png;
		// making it absolute keeps getParentFile from returning null.
		File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (FileOutputStream fo = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		System.out.println("screenshot: " + out + " (" + out.length() + " bytes)");
	}

	private static void print(View v) {
		// Returning here skips a hidden view's whole subtree, since isShown is false whenever the
		// view or any ancestor is not visible.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			int[] xy = new int[2];
			// Coordinates are relative to the window, matching the decor view that was drawn.
			v.getLocationInWindow(xy);
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText()
					+ "  @" + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
