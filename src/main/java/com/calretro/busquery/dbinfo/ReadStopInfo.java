package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.HashMap;

// 各路線的站牌, 由 ReadBusInfoDB.initialize 從 stop 檔載入
public class ReadStopInfo {

	static HashMap<String, ArrayList<StopInfo>> stopInfoMap = new HashMap<String, ArrayList<StopInfo>>();

	// 路線的站牌, 去程在前、依序號排列; 未知路線為空清單
	// 清單是複本, 其中的 StopInfo 與資料庫共用 (到站時間寫在上面)
	public static ArrayList<StopInfo> getStopInfoByRouteId(String routeId) {
		ArrayList<StopInfo> list = stopInfoMap.get(routeId);
		if (list == null) return new ArrayList<StopInfo>();
		return new ArrayList<StopInfo>(list);
	}

	public static void clear() {
		stopInfoMap = new HashMap<String, ArrayList<StopInfo>>();
	}
}
