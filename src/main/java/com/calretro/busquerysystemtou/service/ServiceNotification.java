/*
 * Static helpers shared by the RefreshingService subclasses. start launches a service, builder
 * sets up a notification on the ongoing or alert channel with a tap-to-open intent, addStopAction
 * adds the cancel button, and notify posts a notification. Ongoing and alert notifications differ
 * only in channel, auto-cancel and ongoing flags, and on older systems in defaults and priority.
 */
package com.calretro.busquerysystemtou.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calretro.busquerysystemtou.Translation;

import java.util.Locale;

// 背景服務共用: 啟動前景服務、常駐通知與提醒通知的建立
class ServiceNotification {
	/**
	 * Set on the cancel button's intent; RefreshingService checks it to tell a cancel apart from a
	 * normal start.
	 */
	static final String ACTION_STOP = "com.calretro.busquerysystemtou.service.STOP";
	// 常駐通知不響鈴; 提醒通知 (公車將到站、快到站牌) 會響鈴振動
	static final String CHANNEL_ONGOING = "busquery_service";
	static final String CHANNEL_ALERT = "busquery_alert";

	static void start(Context context, Class<? extends Service> serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		// From API 26 a background start must use startForegroundService, after which the service
		// must call startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}

	static Notification.Builder builder(Context context, boolean alert, int smallIcon) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Both channels are created on every call; creating an existing channel again keeps
			// the user's settings for it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ONGOING,
					Translation.translation(Locale.getDefault().getLanguage(), "常駐資訊", "Status"), NotificationManager.IMPORTANCE_LOW));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALERT,
					Translation.translation(Locale.getDefault().getLanguage(), "到站提醒", "Arrival alerts"), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, alert ? CHANNEL_ALERT : CHANNEL_ONGOING);
		} else {
			builder = new Notification.Builder(context);
			// Before channels existed, alert sound and heads-up behaviour come from defaults and
			// priority.
			if (alert)
				builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
		}
		builder.setSmallIcon(smallIcon);
		// 點通知回到 App
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent can be null, and then tapping the notification does nothing.
		if (launch != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags()));
		// Alerts disappear when tapped; ongoing ones cannot be swiped away and make sound only the
		// first time.
		if (alert)
			builder.setAutoCancel(true);
		else
			builder.setOngoing(true).setOnlyAlertOnce(true);
		return builder;
	}

	// 通知上的 "全部取消" 按鈕: 以 ACTION_STOP 再啟動該服務
	static void addStopAction(Context context, Notification.Builder builder, Class<? extends Service> serviceClass, String title) {
		// Reaches the service's onStartCommand, where ACTION_STOP triggers cancel.
		Intent intent = new Intent(context, serviceClass).setAction(ACTION_STOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent per service
		// class.
		builder.addAction(0, title, PendingIntent.getService(context, 0, intent, flags()));
	}

	static void notify(Context context, int id, Notification notification) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private static int flags() {
		// FLAG_IMMUTABLE exists from API 23 and is required from API 31.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return flags;
	}
}
