/*
 * One service tracks three kinds of CarTracking entry, told apart by isTrain on the value and
 * isGetOff on the key. Each update queues the bus routes for arrival-time download and starts a
 * background lookup of the current position of each "tra" train. It also checks every get-off
 * entry's distance, alerting and deleting any entry that is within its threshold.
 * buildNotification then turns every remaining entry into one line through trackingText. Train
 * positions arrive asynchronously in mTrainPosition, which the background threads and the main
 * thread share under a lock.
 */
package com.calretro.busquerysystemtou.service;

import android.app.Notification;
import android.content.Context;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.MainActivity;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.gps.GPSTracker;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

// 追蹤中的公車、列車與下車提醒 (CarTracking) 常駐在通知列:
// 公車 (路線代碼 → 車牌) 顯示下一站與到站時間; 列車 ("站序@@@車次 車種") 顯示目前車站與誤點;
// 下車提醒 (站牌資訊 → 公尺) 在追蹤的公車, 或手機的位置, 進入設定距離時發出提醒並移除
public class CarTrackingNotification extends RefreshingService {
	/**
	 * Distinct from the ids of the other RefreshingService subclasses so their ongoing
	 * notifications stay separate.
	 */
	static final int NOTIFICATION_ID = 1003;
	/**
	 * Base id; notifyAlert adds 0 to 4095 from the key's hash.
	 */
	static final int ALERT_NOTIFICATION_ID = 3000;

	/**
	 * Keeps the stored order, which is also the order of lines in the notification.
	 */
	LinkedHashMap<String, String> mTracking = new LinkedHashMap<String, String>();
	// 列車 key → 目前位置文字, 由背景執行緒查詢
	HashMap<String, String> mTrainPosition = new HashMap<String, String>();
	/**
	 * Created on the first readItems and stopped in onDestroy.
	 */
	GPSTracker mGps;

	public static void startService(Context context) {
		ServiceNotification.start(context, CarTrackingNotification.class);
	}

	@Override
	int notificationId() {
		return NOTIFICATION_ID;
	}

	@Override
	void readItems(boolean stop) {
		// Cancel from the notification deletes all tracking settings before they are reread.
		if (stop)
			CarTracking.deleteSettingFile();
		mTracking = CarTracking.readCarTracking();
		// Kept across repeated start commands so only one tracker is ever created.
		if (mGps == null)
			mGps = new GPSTracker(this, null);
	}

	@Override
	boolean isEmpty() {
		return mTracking.isEmpty();
	}

	@Override
	public void onDestroy() {
		if (mGps != null)
			mGps.stopUsingGPS();
		super.onDestroy();
	}

	static boolean isTrain(String value) {
		return value.contains("@@@");
	}

	/**
	 * Only consulted after isTrain is false, so a plain bus-tracking entry must have no ':' in its
	 * key.
	 */
	static boolean isGetOff(String key) {
		return key.contains(":");
	}

	@Override
	void update() {
		// 公車的到站資料: 路線加入下載佇列
		HashSet<String> routeIds = new HashSet<String>();
		for (Map.Entry<String, String> entry : mTracking.entrySet()) {
			// Get-off keys also start with the route code, so splitting on ':' serves both kinds;
			// a bus key with no ':' is used whole.
			if (!isTrain(entry.getValue()))
				routeIds.add(entry.getKey().split(":")[0]);
		}
		// Leaves the download queue alone when only trains are tracked.
		if (!routeIds.isEmpty()) {
			Config.downloadEstimateTime.addRouteIdToQueue(routeIds);
			Config.downloadEstimateTime.resumeDownload();
		}
		// Iterates over a copy because checkGetOff removes entries from mTracking.
		for (Map.Entry<String, String> entry : new ArrayList<Map.Entry<String, String>>(mTracking.entrySet())) {
			if (isTrain(entry.getValue())) {
				// Only keys starting with "tra" in any case get a position lookup; other trains
				// show just their stored text.
				if (entry.getKey().toLowerCase().startsWith("tra"))
					refreshTrainPosition(entry.getKey(), entry.getValue().split("@@@")[1].split(" ")[0]);
			} else if (isGetOff(entry.getKey())) {
				checkGetOff(entry.getKey(), entry.getValue());
			}
		}
	}

	// 車牌的下一站 (到站秒數最小的站), estimateTime 為該車到站秒數; 沒有動態時為 null
	static StopInfo nextStop(String routeId, String plateNum) {
		// Seconds until this plate reaches each stop, keyed by stopId.
		HashMap<String, Integer> times = EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
		StopInfo next = null;
		for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			Integer seconds = times.get(stopInfo.stopId);
			// Keeps the smallest non-negative time; e.g. {A:120, B:-1, C:60} picks C.
			if (seconds != null && seconds >= 0 && (next == null || seconds < next.estimateTime))
				next = new StopInfo(stopInfo.routeId, stopInfo.stopId, stopInfo.stopLocationId, stopInfo.goBack,
						stopInfo.sequenceNo, seconds, null, plateNum);
		}
		return next;
	}

	// 下車提醒: "路線代碼:車牌或RouteStop:站名:緯度:經度[:stopId:stopLocationId]:距離文字" → 公尺
	// 傳回目前距離 (公尺), 沒有位置時為 -1
	double getOffDistance(String key) {
		// Fields: [0] route, [1] plate or "RouteStop", [2] stop name, [3] latitude, [4] longitude,
		// and the last one is the distance text.
		String[] items = key.split(":");
		double stopLat = Double.parseDouble(items[3]);
		double stopLog = Double.parseDouble(items[4]);
		// For a tracked plate the distance is measured from the bus's next stop; with no live
		// position it falls through to the phone location.
		if (!items[1].equals("RouteStop")) {
			StopInfo next = nextStop(items[0], items[1]);
			if (next != null)
				return GPSDistance.GetDistance(next.lat(), next.log(), stopLat, stopLog);
		}
		// The simulated location from MainActivity is applied before every reading.
		mGps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
		// -1 lets callers tell "no position" apart from a real distance of 0.
		if (!mGps.canGetLocation())
			return -1;
		return GPSDistance.GetDistance(mGps.getLatitude(), mGps.getLongitude(), stopLat, stopLog);
	}

	void checkGetOff(String key, String value) {
		double distance = getOffDistance(key);
		// The value is the threshold in metres; e.g. 300 alerts at 250 m, and -1 (no position)
		// never alerts.
		if (distance < 0 || distance > Integer.parseInt(value.trim()))
			return;
		String stopName = key.split(":")[2];
		notifyAlert(ALERT_NOTIFICATION_ID, key, Translation.translation(mLanguage, "即將到達 " + stopName, "Approaching " + stopName),
				Translation.translation(mLanguage, String.format("距離 %.0f 公尺, 請準備下車", distance),
						String.format("%.0f m away, please get ready", distance)));
		// Removed from storage and from memory so each get-off point alerts only once.
		CarTracking.remove(key);
		mTracking.remove(key);
	}

	void refreshTrainPosition(final String key, final String trainNo) {
		// The network lookup runs off the main thread; its text only appears in a notification
		// built after the thread stores it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = GetTRAInfo.getTrainPosition(trainNo);
					// A null or empty reply keeps whatever text was stored before.
					if (json == null || json.length() == 0)
						return;
					// English station name when mLanguage contains "en", Chinese otherwise.
					String station = json.getJSONObject("StationName").getString(mLanguage.contains("en") ? "En" : "Zh_tw");
					String delay = json.get("DelayTime").toString();
					String text = Translation.translation(mLanguage, "目前在 " + station, "Now at " + station);
					// A delay of "" or "0" adds nothing, so on-time trains show only the station.
					if (!delay.isEmpty() && !delay.equals("0"))
						text += Translation.translation(mLanguage, " 誤點" + delay + "分", " delay " + delay + "m");
					synchronized (mTrainPosition) {
						mTrainPosition.put(key, text);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	String trackingText(String key, String value) {
		if (isTrain(value)) {
			String position;
			synchronized (mTrainPosition) {
				position = mTrainPosition.get(key);
			}
			// E.g. "123 X: Now at Y", or just "123 X" before the first lookup finishes.
			return value.split("@@@")[1] + (position == null ? "" : ": " + position);
		}
		if (isGetOff(key)) {
			String[] items = key.split(":");
			// The distance is computed again here, separately from checkGetOff in update.
			double distance = getOffDistance(key);
			String distanceText = distance < 0 ? Translation.translation(mLanguage, "尚無位置", "No position yet")
					: String.format(Translation.translation(mLanguage, "距離 %.0f 公尺", "%.0f m away"), distance);
			return items[2] + ": " + distanceText + " (" + items[items.length - 1] + ")";
		}
		String routeName = "";
		// The route name comes from the route's first stop and is empty when the route has no
		// stops.
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(key);
		if (!stops.isEmpty())
			routeName = stops.get(0).routeName() + " ";
		StopInfo next = nextStop(key, value);
		if (next == null)
			return routeName + value + ": " + Translation.translation(mLanguage, "尚無車輛動態", "No position yet");
		return routeName + value + ": " + Translation.translation(mLanguage, "下一站 ", "Next ") + next.name() + " "
				+ ShowDetailInfo.convertEstimateTimeService(next.estimateTime, key);
	}

	@Override
	Notification buildNotification() {
		ArrayList<String> lines = new ArrayList<String>();
		// A failing entry yields an empty line instead of dropping the whole notification.
		for (Map.Entry<String, String> entry : mTracking.entrySet()) {
			String line = "";
			try {
				line = trackingText(entry.getKey(), entry.getValue());
			} catch (Exception e) {
			}
			lines.add(line);
		}
		return buildNotification(R.drawable.bus32, Translation.translation(mLanguage, "車輛追蹤", "Vehicle tracking"),
				lines, Translation.translation(mLanguage, "全部取消", "Cancel all"));
	}
}
