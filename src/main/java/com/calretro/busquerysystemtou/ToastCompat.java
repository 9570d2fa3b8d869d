/*
 * Thin pass-through to Toast.makeText, giving callers one static place to build toasts.
 */
package com.calretro.busquerysystemtou;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat {
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
