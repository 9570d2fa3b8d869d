package com.calretro.busquerysystemtou;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAndShowsItsScreen() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.tvMainTitle)).getText().toString());
	}
}
