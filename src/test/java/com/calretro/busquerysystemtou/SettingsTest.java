package com.calretro.busquerysystemtou;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void eachRowChangesItsSettingAndTheSettingSurvivesARestart() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.showSetting();
		ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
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
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FontFace.init(main, "En");
		main.showSetting();
		list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		String[] expected = {"Classic / Large", "Change from Mile → Meter", "JosefinSans Regular:1234567890abcdeABCDE",
				"Change from Black/White → Colorful", "Yes", "No", "No"};
		for (int row = 3; row <= 9; row++) {
			View view = list.getAdapter().getView(row, null, list);
			assertEquals(expected[row - 3], ((TextView) view.findViewById(R.id.tvAdaptorSettingDetail)).getText().toString());
		}
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		}
		return null;
	}
}
