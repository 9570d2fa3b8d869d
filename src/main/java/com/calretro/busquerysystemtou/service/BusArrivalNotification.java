package com.calretro.busquerysystemtou.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.BusArrivalTimeStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// 到站提醒 (BusArrivalTimeStop "stopId:routeId" → 分鐘): 到站時間常駐在通知列,
// 公車在設定的分鐘數內到站時發出提醒通知並移除該提醒; 沒有提醒時結束
public class BusArrivalNotification extends Service {
	static final int NOTIFICATION_ID = 1002;
	static final int ALERT_NOTIFICATION_ID = 2000;
	static final long REFRESH_PERIOD = 10 * 1000;

	String mLanguage;
	ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();
	// StopInfo → 提醒的分鐘數
	HashMap<StopInfo, Integer> mMinutes = new HashMap<StopInfo, Integer>();
	Handler mHandler;

	public static void startService(Context context) {
		ServiceNotification.start(context, BusArrivalNotification.class);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLanguage = Locale.getDefault().getLanguage();
		if (mHandler == null)
			mHandler = new Handler(Looper.getMainLooper());
		if (intent != null && ServiceNotification.ACTION_STOP.equals(intent.getAction()))
			BusArrivalTimeStop.deleteSettingFile();
		readBusArrivalTimeStop();
		startForeground(NOTIFICATION_ID, buildNotification());
		if (mStopInfoList.isEmpty()) {
			stopForeground(true);
			stopSelf();
			return START_NOT_STICKY;
		}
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

	void readBusArrivalTimeStop() {
		mStopInfoList = new ArrayList<StopInfo>();
		mMinutes = new HashMap<StopInfo, Integer>();
		for (Map.Entry<String, String> entry : BusArrivalTimeStop.readBusArrivalTimeStop().entrySet()) {
			try {
				String[] items = entry.getKey().split(":");
				int minutes = Integer.parseInt(entry.getValue().trim());
				for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(items[1])) {
					if (stopInfo.stopId.equals(items[0])) {
						mStopInfoList.add(stopInfo);
						mMinutes.put(stopInfo, minutes);
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	Runnable refresh = new Runnable() {
		@Override
		public void run() {
			try {
				Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
				Config.downloadEstimateTime.resumeDownload();
				Util.refreshArrivalTime(mStopInfoList);
				for (StopInfo stopInfo : new ArrayList<StopInfo>(mStopInfoList)) {
					if (stopInfo.estimateTime >= 0 && stopInfo.estimateTime <= mMinutes.get(stopInfo) * 60)
						alert(stopInfo);
				}
				if (mStopInfoList.isEmpty()) {
					stopForeground(true);
					stopSelf();
					return;
				}
				ServiceNotification.notify(BusArrivalNotification.this, NOTIFICATION_ID, buildNotification());
			} catch (Exception e) {
			}
			mHandler.postDelayed(this, REFRESH_PERIOD);
		}
	};

	// 公車即將到站: 提醒一次後移除
	void alert(StopInfo stopInfo) {
		String key = stopInfo.stopId + ":" + stopInfo.routeId;
		Notification.Builder builder = ServiceNotification.builder(this, true, R.drawable.alarm48);
		builder.setContentTitle(Translation.translation(mLanguage,
				stopInfo.routeName() + " 即將抵達 " + stopInfo.name(), stopInfo.routeName() + " is arriving at " + stopInfo.name()));
		builder.setContentText(ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
		ServiceNotification.notify(this, ALERT_NOTIFICATION_ID + (key.hashCode() & 0xfff), builder.build());
		BusArrivalTimeStop.remove(key);
		mStopInfoList.remove(stopInfo);
		mMinutes.remove(stopInfo);
	}

	Notification buildNotification() {
		Notification.Builder builder = ServiceNotification.builder(this, false, R.drawable.alarm48);
		Notification.InboxStyle style = new Notification.InboxStyle();
		String first = "";
		for (StopInfo stopInfo : mStopInfoList) {
			String line = stopInfo.routeName() + " " + stopInfo.name() + " "
					+ ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo))
					+ Translation.translation(mLanguage, " (" + mMinutes.get(stopInfo) + "分內提醒)", " (alert within " + mMinutes.get(stopInfo) + " min)");
			if (first.isEmpty())
				first = line;
			style.addLine(line);
		}
		String title = Translation.translation(mLanguage, "公車到站提醒", "Bus arrival notification");
		builder.setContentTitle(title).setContentText(first).setStyle(style.setBigContentTitle(title));
		ServiceNotification.addStopAction(this, builder, BusArrivalNotification.class,
				Translation.translation(mLanguage, "全部取消", "Cancel all"));
		return builder.build();
	}
}
