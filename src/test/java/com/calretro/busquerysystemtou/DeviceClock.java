package com.calretro.busquerysystemtou;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Test helper: the device's clock (its default time zone) starts at a given time of day, so timetable rows are known. */
public class DeviceClock {
	static final TimeZone original = TimeZone.getDefault();

	public static void pin(String hhmm) {
		long at = (Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3))) * 60000L;
		int offset = (int) (at - System.currentTimeMillis() % 86400000L);
		TimeZone.setDefault(new SimpleTimeZone(offset > 43200000 ? offset - 86400000 : offset < -43200000 ? offset + 86400000 : offset, hhmm));
	}

	public static void restore() {
		TimeZone.setDefault(original);
	}
}
