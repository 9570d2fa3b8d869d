/*
 * Drives each subclass through one cycle. onStartCommand reads the items, posts the ongoing
 * notification with startForeground, and then either ends at once when isEmpty or starts the
 * refresh loop on the main looper. Every REFRESH_PERIOD the loop calls update, ends when update
 * has emptied the items, and otherwise re-posts the notification under the same id. Subclasses
 * supply the items and lines; buildNotification(int, ...) and notifyAlert build the ongoing and
 * alert notifications through ServiceNotification.
 */
package com.calretro.busquerysystemtou.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;
import java.util.Locale;

// 常駐通知的服務共用 (FavoriteStopService, BusArrivalNotification, CarTrackingNotification):
// 啟動時讀取項目並顯示常駐通知, 每 REFRESH_PERIOD 更新一次; 沒有項目時結束
abstract class RefreshingService extends Service {
	// 通知內容更新的間隔 (到站時間由 Config.downloadEstimateTime 每 Config.RefreshTime 秒下載)
	static final long REFRESH_PERIOD = 10 * 1000;

	/**
	 * Re-read from the device locale on every start command.
	 */
	String mLanguage;
	/**
	 * Main looper, so update and buildNotification always run on the main thread.
	 */
	Handler mHandler;

	/**
	 * The foreground notification id; each refresh re-posts under it, so subclasses must not share
	 * it.
	 */
	abstract int notificationId();

	// 讀取項目; stop: 按下通知上的取消 (ACTION_STOP)
	abstract void readItems(boolean stop);

	abstract boolean isEmpty();

	// 每次更新時先做的事 (可移除項目)
	abstract void update();

	abstract Notification buildNotification();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLanguage = Locale.getDefault().getLanguage();
		if (mHandler == null)
			mHandler = new Handler(Looper.getMainLooper());
		// A null intent (the system restarting a sticky service) counts as a normal start, not a
		// cancel.
		readItems(intent != null && ServiceNotification.ACTION_STOP.equals(intent.getAction()));
		// A service started with startForegroundService must call startForeground, so this happens
		// even when the service ends right after.
		startForeground(notificationId(), buildNotification());
		if (isEmpty()) {
			end();
			return START_NOT_STICKY;
		}
		// Prevents a second refresh loop when the service receives another start command.
		mHandler.removeCallbacks(refresh);
		mHandler.post(refresh);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mHandler != null)
			mHandler.removeCallbacks(refresh);
		super.onDestroy();
	}

	void end() {
		// true also removes the ongoing notification.
		stopForeground(true);
		stopSelf();
	}

	Runnable refresh = new Runnable() {
		@Override
		public void run() {
			try {
				// An exception from update or buildNotification is swallowed, and the loop still
				// reschedules itself.
				update();
				if (isEmpty()) {
					end();
					// Returns without reposting, which is the only way the loop stops short of
					// onDestroy.
					return;
				}
				ServiceNotification.notify(RefreshingService.this, notificationId(), buildNotification());
			} catch (Exception e) {
			}
			mHandler.postDelayed(this, REFRESH_PERIOD);
		}
	};

	// 常駐通知: 每個項目一行, 第一行也顯示在收合的通知上; cancel 為取消按鈕的文字
	Notification buildNotification(int smallIcon, String title, ArrayList<String> lines, String cancel) {
		Notification.Builder builder = ServiceNotification.builder(this, false, smallIcon);
		Notification.InboxStyle style = new Notification.InboxStyle();
		String first = "";
		for (String line : lines) {
			// The first non-empty line becomes the collapsed text; empty lines are still added to
			// the expanded list.
			if (first.isEmpty())
				first = line;
			style.addLine(line);
		}
		builder.setContentTitle(title).setContentText(first).setStyle(style.setBigContentTitle(title));
		ServiceNotification.addStopAction(this, builder, getClass(), cancel);
		return builder.build();
	}

	// 提醒通知 (響鈴), 每個 key 一則
	void notifyAlert(int alertNotificationId, String key, String title, String text) {
		Notification.Builder builder = ServiceNotification.builder(this, true, R.drawable.alarm48);
		builder.setContentTitle(title);
		builder.setContentText(text);
		// hashCode() & 0xfff is 0 to 4095, so a repeated alert for the same key replaces its
		// earlier notification instead of stacking.
		ServiceNotification.notify(this, alertNotificationId + (key.hashCode() & 0xfff), builder.build());
	}
}
