/*
 * Runs on the RefreshingService cycle. readItems turns each saved "stopId:routeId" alert into a
 * StopInfo plus its minute threshold. Each update queues those routes for download and refreshes
 * their arrival times. A stop whose estimate falls inside its threshold fires one alert
 * notification and is then removed from the saved settings and from both in-memory collections.
 * The base class ends the service once isEmpty reports nothing left.
 */
package com.calretro.busquerysystemtou.service;

import android.app.Notification;
import android.content.Context;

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
import java.util.Map;

// 到站提醒 (BusArrivalTimeStop "stopId:routeId" → 分鐘): 到站時間常駐在通知列,
// 公車在設定的分鐘數內到站時發出提醒通知並移除該提醒; 沒有提醒時結束
public class BusArrivalNotification extends RefreshingService {
	/**
	 * Differs from FavoriteStopService (1001) and CarTrackingNotification (1003), so each service
	 * keeps its own ongoing notification.
	 */
	static final int NOTIFICATION_ID = 1002;
	/**
	 * Base id for alerts; notifyAlert adds 0 to 4095 taken from the key's hash.
	 */
	static final int ALERT_NOTIFICATION_ID = 2000;

	/**
	 * Holds the same StopInfo objects that are the keys of mMinutes, so mMinutes.get never misses
	 * for a listed stop.
	 */
	ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();
	// StopInfo → 提醒的分鐘數
	HashMap<StopInfo, Integer> mMinutes = new HashMap<StopInfo, Integer>();

	public static void startService(Context context) {
		ServiceNotification.start(context, BusArrivalNotification.class);
	}

	@Override
	int notificationId() {
		return NOTIFICATION_ID;
	}

	@Override
	void readItems(boolean stop) {
		// Cancel from the notification deletes every saved alert before they are read again.
		if (stop)
			BusArrivalTimeStop.deleteSettingFile();
		readBusArrivalTimeStop();
	}

	@Override
	boolean isEmpty() {
		return mStopInfoList.isEmpty();
	}

	void readBusArrivalTimeStop() {
		// Fresh collections on every start command, so a repeated start does not add the same
		// stops twice.
		mStopInfoList = new ArrayList<StopInfo>();
		mMinutes = new HashMap<StopInfo, Integer>();
		for (Map.Entry<String, String> entry : BusArrivalTimeStop.readBusArrivalTimeStop().entrySet()) {
			try {
				// Key is "stopId:routeId", e.g. "1234:R5" gives stop "1234" on route "R5".
				String[] items = entry.getKey().split(":");
				// A non-numeric value, or a key without ':', throws here and only that entry is
				// skipped by the empty catch.
				int minutes = Integer.parseInt(entry.getValue().trim());
				// Only the first stop of the route with a matching stopId is kept; if none
				// matches, the alert is silently not shown.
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

	@Override
	void update() {
		// The download queue is filled again on every tick rather than once.
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
		Config.downloadEstimateTime.resumeDownload();
		Util.refreshArrivalTime(mStopInfoList);
		// Iterates over a copy because alert removes from mStopInfoList.
		for (StopInfo stopInfo : new ArrayList<StopInfo>(mStopInfoList)) {
			// estimateTime is in seconds and negative values never alert; e.g. a 5-minute
			// threshold is 300 s, so 240 alerts and 360 waits.
			if (stopInfo.estimateTime >= 0 && stopInfo.estimateTime <= mMinutes.get(stopInfo) * 60)
				alert(stopInfo);
		}
	}

	// 公車即將到站: 提醒一次後移除
	void alert(StopInfo stopInfo) {
		// Rebuilt in the same "stopId:routeId" form as the settings key, so the removal below hits
		// the saved entry.
		String key = stopInfo.stopId + ":" + stopInfo.routeId;
		notifyAlert(ALERT_NOTIFICATION_ID, key, Translation.translation(mLanguage,
				stopInfo.routeName() + " 即將抵達 " + stopInfo.name(), stopInfo.routeName() + " is arriving at " + stopInfo.name()),
				ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
		// Deleted from storage so a restarted service cannot alert for this stop again.
		BusArrivalTimeStop.remove(key);
		mStopInfoList.remove(stopInfo);
		mMinutes.remove(stopInfo);
	}

	@Override
	Notification buildNotification() {
		ArrayList<String> lines = new ArrayList<String>();
		for (StopInfo stopInfo : mStopInfoList)
			lines.add(stopInfo.routeName() + " " + stopInfo.name() + " "
					+ ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo))
					+ Translation.translation(mLanguage, " (" + mMinutes.get(stopInfo) + "分內提醒)", " (alert within " + mMinutes.get(stopInfo) + " min)"));
		return buildNotification(R.drawable.alarm48, Translation.translation(mLanguage, "公車到站提醒", "Bus arrival notification"),
				lines, Translation.translation(mLanguage, "全部取消", "Cancel all"));
	}
}
