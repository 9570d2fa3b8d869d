package com.calretro.busquerysystemtou;

import android.content.Context;

/**
 * Start-up state the screens wait for: the start-up sets bInitialized once the data it loads
 * beside the bus database is ready.
 */
public class ShowEventAndMotcSourceType {
	public static boolean bInitialized = false;

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
