package com.calretro.busquerysystemtou;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in: Robolectric's own TabHost shadow keeps the tabs in a list and never puts their
 * indicators in the TabWidget, so the screens that style or hide their tabs find none. These shadows
 * implement nothing, so TabHost and its TabSpec run their real code. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
