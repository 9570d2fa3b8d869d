package com.calretro.busquerysystemtou.adaptor;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Predicts when the next bus leaves the first stop of a direction, from the day's departure times
 * that RouteStopActivity hands over as "0@HH:mm,HH:mm;1@HH:mm,..." (direction@departures).
 */
public class EstimatedDepart {
	// 方向 → 發車時間 (HH:mm, 依序)
	HashMap<String, ArrayList<String>> departures = new HashMap<String, ArrayList<String>>();
	public boolean hasEstimatedDepart = false;

	public EstimatedDepart(String estimatedDepart) {
		if (estimatedDepart == null) return;
		for (String dir : estimatedDepart.split(";")) {
			String[] s = dir.split("@");
			if (s.length != 2) continue;
			ArrayList<String> times = new ArrayList<String>();
			for (String t : s[1].split(",")) {
				if (t.length() == 5 && t.contains(":")) times.add(t);
			}
			if (times.size() > 0) {
				departures.put(s[0], times);
				hasEstimatedDepart = true;
			}
		}
	}

	/**
	 * When the first stop of the list has no bus coming (-99/-1) and no bus is near it, its
	 * arrival text becomes the next departure ("HH:mm@@預測發車", shown as a time).
	 */
	public void setEstimatedDepartTime(String language, String goBack, ArrayList<StopInfo> stopInfoList, HashMap<String, HashSet<String>> busNearStopInfo) {
		try {
			if (stopInfoList == null || stopInfoList.size() == 0) return;
			StopInfo first = stopInfoList.get(0);
			ArrayList<String> times = departures.get(goBack == null || goBack.isEmpty() ? first.goBack : goBack);
			if (times == null) return;
			if (first.estimateTime != -99 && first.estimateTime != -1) return;
			if (busNearStopInfo != null && busNearStopInfo.get(first.stopId) != null && !busNearStopInfo.get(first.stopId).isEmpty()) return;
			Date now = new Date();
			String time = String.format("%02d:%02d", now.getHours(), now.getMinutes());
			for (String t : times) {
				if (t.compareTo(time) >= 0) {
					first.estimateTime = -98;
					first.platform = t + "@@" + Translation.translation(language, "預測發車", "Predicted departure");
					return;
				}
			}
		} catch (Exception e) {
		}
	}
}
