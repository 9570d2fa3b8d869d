package com.calretro.busquery.prepareData;

// 捷運線代碼 (城市碼) 對應 TDX/PTX 的軌道系統代碼 (Rail/Metro/.../{RailSystem})
class TdxLineType {

	// 沒有對應時為 "" (StopDataBuilder.exportLine 不下載)
	static String get(String lineType) {
		if (lineType.equals("tmr")) return "TRTC";		// 臺北捷運
		if (lineType.equals("kmr")) return "KRTC";		// 高雄捷運
		if (lineType.equals("tam")) return "TYMC";		// 桃園機場捷運
		if (lineType.equals("dlr")) return "NTDLRT";	// 淡海輕軌
		return "";
	}
}
