package com.calretro.stubserver;

/** Stand-in server: "HH:mm" times as minutes after midnight, for the timetable handlers. */
class Minutes {
	static int of(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	static String text(int minutes) {
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}
}
