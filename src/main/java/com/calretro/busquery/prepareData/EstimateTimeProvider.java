package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.util.HashMap;

// 畫面取用已下載的到站資料
public class EstimateTimeProvider {

	// 某車牌的車到路線各站的秒數 (stopId → 秒), 沒有資料時為空
	public static HashMap<String, Integer> getPlateNumEstimateTime(String routeId, String plateNum) {
		return EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
	}

	// GTFS 城市的站牌以站位代碼 (站牌上的號碼) 顯示
	public static boolean isShowStopLocationIdGTFSCity(String id) {
		return DownloadEstimateTime.isSupportedGFTSCity(id);
	}
}
