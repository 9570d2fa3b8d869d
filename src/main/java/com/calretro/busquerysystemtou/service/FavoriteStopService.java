/*
 * readFavoriteStop resolves the saved favorites that name one stop on one route into StopInfo
 * objects. Each update re-queues their routes and refreshes their arrival times, and
 * buildNotification lists one line per stop. Pressing the notification's cancel button yields an
 * empty list, so the base class ends the service. The saved favorites stay untouched, unlike the
 * other services, which delete their settings file.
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
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;

import java.util.ArrayList;

// 常用站牌的到站時間常駐在通知列, 關閉 App 後仍定時更新, 按 "取消顯示" 結束
public class FavoriteStopService extends RefreshingService {
	/**
	 * Unique among the RefreshingService subclasses, so this service's ongoing notification is
	 * separate.
	 */
	static final int NOTIFICATION_ID = 1001;

	ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();

	public static void startService(Context context) {
		ServiceNotification.start(context, FavoriteStopService.class);
	}

	@Override
	int notificationId() {
		return NOTIFICATION_ID;
	}

	@Override
	void readItems(boolean stop) {
		// Cancel gives an empty list without touching FavoriteStop, so isEmpty ends the service
		// but the favorites survive.
		mStopInfoList = stop ? new ArrayList<StopInfo>() : readFavoriteStop();
	}

	@Override
	boolean isEmpty() {
		return mStopInfoList.isEmpty();
	}

	@Override
	void update() {
		// 畫面離開時會清空並暫停下載佇列, 每次都重新加入
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
		Config.downloadEstimateTime.resumeDownload();
		Util.refreshArrivalTime(mStopInfoList);
	}

	// 常用站牌中的 "stopId:routeId" (不含只存路線或地址的項目)
	static ArrayList<StopInfo> readFavoriteStop() {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		try {
			// Keys are "stopId:routeId"; keys with another field count, or the ROUTENAME/STOPNAME
			// markers, are skipped.
			for (String key : FavoriteStop.readFavoriteStop().keySet()) {
				// The inner catch drops only the entry that fails; the outer one covers reading
				// the favorites themselves.
				try {
				String[] items = key.split(":");
				if (items.length != 2 || items[0].equals("ROUTENAME") || items[0].equals("STOPNAME"))
					continue;
				// Only the first stop of the route with the same stopId is added; an unknown stop
				// is silently left out.
				for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(items[1])) {
					if (stopInfo.stopId.equals(items[0])) {
						list.add(stopInfo);
						break;
					}
				}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	@Override
	Notification buildNotification() {
		ArrayList<String> lines = new ArrayList<String>();
		// Same line format as BusArrivalNotification, without the alert threshold.
		for (StopInfo stopInfo : mStopInfoList)
			lines.add(stopInfo.routeName() + " " + stopInfo.name() + " "
					+ ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
		return buildNotification(R.drawable.busstop48, Translation.translation(mLanguage, "常用站牌到站時間", "Favorite stops arrival time"),
				lines, Translation.translation(mLanguage, "取消顯示", "Cancel"));
	}
}
