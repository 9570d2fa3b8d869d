package com.calretro.busquery.prepareData;

// GTFS 城市: 時刻表由自己的伺服器提供 (getBusScheduleGFTS), 即時資料為 GTFS-realtime (RealtimeFeedLoader)
// disabled 與 cityCodes 平行, true 表示暫停該城市
public class CityCodes2 {
	public static String[] cityCodes = {"aus", "ata", "mtr", "hou", "nyc"};
	public static boolean[] disabled = {false, false, false, false, false};
}
