package com.calretro.busquery.prepareData;

import com.calretro.busquerysystemtou.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Wellington (Metlink, route ids "wil"): the kind of service from the route id, arrival times
 * through the arrival-time kernel (Metlink's GTFS-realtime trip updates), and timetables from the
 * app's own server as for the other cities.
 */
public class GetWillingtonBusData {

	// 路線代碼第 5、6 字: GTFS 的 route_type
	public static String getBusTypeDesc(String busType) {
		if (busType.equals("00")) return "Tram";
		if (busType.equals("01")) return "Subway";
		if (busType.equals("02")) return "Train";
		if (busType.equals("03")) return "Bus";
		if (busType.equals("04")) return "Ferry";
		if (busType.equals("05")) return "Cable Car";
		return null;
	}

	public void downloadEstimateTime(String routeId, HashMap resultMap, Object lock) {
		new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", false);
	}

	/**
	 * A day's timetable (date yyyy-MM-dd) as JSON text: type 1 the departures of the day
	 * (getBusFrequency2), type 0 the times at every stop of the trip leaving at arrivalTime
	 * (getBusSchedule); null when the server gives none.
	 */
	public String downloadSchedule(String routeId, String date, String arrivalTime, int type) {
		String weekday = "0";
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			weekday = "" + (c.get(Calendar.DAY_OF_WEEK) - 1);
		} catch (Exception e) {
		}
		if (type == 1) {
			return FeedbackDataFetcher.downloadHostMonsterInfo(FeedbackDataFetcher.getSvr() + "getBusFrequency2?routeid=" + FeedbackDataFetcher.enc(routeId)
					+ "&weekday=" + weekday + "&date=" + date.replace("-", "") + "&version=2.0");
		}
		Object schedule = FeedbackDataFetcher.getBusSchedule(new String[]{routeId}, arrivalTime, weekday, date.replace("-", ""), Config.sn);
		return schedule == null ? null : schedule.toString();
	}
}
