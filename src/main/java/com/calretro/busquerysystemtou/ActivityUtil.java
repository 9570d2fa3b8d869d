package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * What the added screens share: the title bar in the set colour with a back arrow, the screen's
 * language from the Intent ("Zh_tw" without one), the ad banner and finishing on the back arrow.
 */
public class ActivityUtil {
	public static void setActionBar(Activity activity) {
		activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(activity)));
		activity.getActionBar().setIcon(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public static String getLanguage(Intent intent) {
		String language = intent.getStringExtra("Language");
		return language == null ? "Zh_tw" : language;
	}

	// 字串 showads 為 "1" 且 Config.SHOWADS 時載入廣告, 否則不顯示
	public static void showADS(Activity activity) {
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		if (activity.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
			adView.loadAd(Config.getAdquest());
		else
			adView.setVisibility(View.GONE);
	}

	// 延遲 delay 毫秒執行一次 task, 之後結束它的 Timer 執行緒
	public static void runOnce(final TimerTask task, long delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				task.run();
				timer.cancel();
			}
		}, delay);
	}

	// 標題列的返回鍵: 結束這個畫面
	public static boolean finishOnHome(Activity activity, MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return false;
		activity.finish();
		return true;
	}
}
