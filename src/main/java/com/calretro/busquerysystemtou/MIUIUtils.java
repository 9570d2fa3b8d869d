package com.calretro.busquerysystemtou;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class MIUIUtils {
	// 是否允許顯示在其他應用程式上層 (浮動視窗)
	public static boolean isFloatWindowOptionAllowed(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.canDrawOverlays(context);
	}
}
