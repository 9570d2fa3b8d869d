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
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;

import java.util.ArrayList;
import java.util.Locale;

// 常用站牌的到站時間常駐在通知列, 關閉 App 後仍定時更新, 按 "取消顯示" 結束
public class FavoriteStopService extends Service {
	static final int NOTIFICATION_ID = 1001;
	// 通知內容更新的間隔 (到站時間由 Config.downloadEstimateTime 每 Config.RefreshTime 秒下載)
	static final long REFRESH_PERIOD = 10 * 1000;

	String mLanguage;
	ArrayList<StopInfo> mStopInfoList = new ArrayList<StopInfo>();
	Handler mHandler;

	public static void startService(Context context) {
		ServiceNotification.start(context, FavoriteStopService.class);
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
		mStopInfoList = readFavoriteStop();
		startForeground(NOTIFICATION_ID, buildNotification());
		if ((intent != null && ServiceNotification.ACTION_STOP.equals(intent.getAction())) || mStopInfoList.isEmpty()) {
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

	Runnable refresh = new Runnable() {
		@Override
		public void run() {
			try {
				// 畫面離開時會清空並暫停下載佇列, 每次都重新加入
				Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
				Config.downloadEstimateTime.resumeDownload();
				Util.refreshArrivalTime(mStopInfoList);
				ServiceNotification.notify(FavoriteStopService.this, NOTIFICATION_ID, buildNotification());
			} catch (Exception e) {
			}
			mHandler.postDelayed(this, REFRESH_PERIOD);
		}
	};

	// 常用站牌中的 "stopId:routeId" (不含只存路線或地址的項目)
	static ArrayList<StopInfo> readFavoriteStop() {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		try {
			for (String key : FavoriteStop.readFavoriteStop().keySet()) {
				String[] items = key.split(":");
				if (items.length != 2 || items[0].equals("ROUTENAME") || items[0].equals("STOPNAME"))
					continue;
				for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(items[1])) {
					if (stopInfo.stopId.equals(items[0])) {
						list.add(stopInfo);
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	Notification buildNotification() {
		Notification.Builder builder = ServiceNotification.builder(this, false, R.drawable.busstop48);
		Notification.InboxStyle style = new Notification.InboxStyle();
		String first = "";
		for (StopInfo stopInfo : mStopInfoList) {
			String line = stopInfo.routeName() + " " + stopInfo.name() + " "
					+ ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo));
			if (first.isEmpty())
				first = line;
			style.addLine(line);
		}
		String title = Translation.translation(mLanguage, "常用站牌到站時間", "Favorite stops arrival time");
		builder.setContentTitle(title).setContentText(first).setStyle(style.setBigContentTitle(title));
		ServiceNotification.addStopAction(this, builder, FavoriteStopService.class,
				Translation.translation(mLanguage, "取消顯示", "Cancel"));
		return builder.build();
	}
}
