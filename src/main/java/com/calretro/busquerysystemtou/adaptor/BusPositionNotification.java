/*
 * Walks the user through two dialogs: first a stop on the tracked bus's direction, then a
 * distance. The choice is saved as a CarTracking entry and the tracking notification service is
 * started. setupBusPositionNotification must run first, because it sets the fields that
 * chooseDistance reads when the second dialog is built.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;

import java.util.ArrayList;
import java.util.HashMap;

// 上下車提醒: 選一個站牌與距離, 追蹤的公車 (車牌) 進入該距離時由 CarTrackingNotification 提醒
// (與地圖的下車提醒同一個 CarTracking 格式)
public class BusPositionNotification {
	/**
	 * The two label arrays match by index. Entry i stands for (i + 1) * 500 metres, from 500 m up
	 * to 5 km.
	 */
	static final String[] distanceName = {"500公尺", "1公里", "1.5公里", "2公里", "2.5公里", "3公里", "3.5公里", "4公里", "4.5公里", "5公里"};
	static final String[] distanceNameEn = {"500m", "1km", "1.5km", "2km", "2.5km", "3km", "3.5km", "4km", "4.5km", "5km"};

	Context mContext;
	String mLanguage;
	String mRouteId;
	String mPlateNum;

	public void setupBusPositionNotification(Activity activity, Context context, String language, String routeId, String plateNum) {
		try {
			mContext = context;
			mLanguage = language;
			mRouteId = routeId;
			mPlateNum = plateNum;

			// 只列出這輛車行駛方向的站牌 (有它的到站時間的方向), 沒有動態時列出全部
			ArrayList<StopInfo> allStops = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap<String, Integer> plateTimes = EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
			// The direction comes from the first stop, in route order, that has an estimate for
			// this plate. If none has one, goBack stays null and every stop is listed.
			String goBack = null;
			for (StopInfo stopInfo : allStops) {
				if (plateTimes.containsKey(stopInfo.stopId)) {
					goBack = stopInfo.goBack;
					break;
				}
			}
			final ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
			for (StopInfo stopInfo : allStops) {
				if (goBack == null || stopInfo.goBack.equals(goBack))
					stops.add(stopInfo);
			}
			String[] names = new String[stops.size()];
			// Labels are numbered from 1 in list order, for example "[3] " followed by the stop
			// name.
			for (int i = 0; i < stops.size(); i++)
				names[i] = "[" + (i + 1) + "] " + stops.get(i).name();

			new AlertDialog.Builder(context)
					.setTitle(Translation.translation(language, "選擇要上車或下車的站牌", "Select the stop to get on or off"))
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							chooseDistance(stops.get(which));
						}
					}).show();
		} catch (Exception e) {
		}
	}

	void chooseDistance(final StopInfo stopInfo) {
		// English labels are used when the language string contains "en" in any case. The same
		// array also supplies the label stored in the key.
		final String[] labels = mLanguage.toLowerCase().contains("en") ? distanceNameEn : distanceName;
		new AlertDialog.Builder(mContext)
				.setTitle(Translation.translation(mLanguage, stopInfo.name() + " 距離多少時提醒", "Notify when the bus is near " + stopInfo.name()))
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 500 公尺一級, 與地圖的下車提醒相同
						String key = mRouteId + ":" + mPlateNum + ":" + stopInfo.name() + ":" + stopInfo.lat() + ":" + stopInfo.log()
								+ ":" + stopInfo.stopId + ":" + stopInfo.stopLocationId + ":" + labels[which];
						// Picking index 2 stores "1500" as the value with "1.5km" at the end of
						// the colon-joined key.
						CarTracking.add(key, "" + (which + 1) * 500);
						// The service is started after the entry is added, so it sees the new
						// entry.
						CarTrackingNotification.startService(mContext);
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, "已加入通知狀態列", "Added to notification toolbar"),
								Toast.LENGTH_SHORT).show();
					}
				}).show();
	}
}
