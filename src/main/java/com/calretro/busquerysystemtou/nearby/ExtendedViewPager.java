/*
 * A ViewPager subclass that adds no behaviour; its two constructors let it be created in code or
 * inflated from a layout with attributes.
 */
package com.calretro.busquerysystemtou.nearby;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ShowOneStopActivity 持有的分頁元件 (ViewPager).
 */
public class ExtendedViewPager extends ViewPager {
	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
