package com.calretro.busquery.apiai;

// 站名、路線名轉成語音查詢 (api.ai) 用的名稱
public class DBBusInfoToApiAi {

	// 去掉標點與符號 (句點、逗號、引號、斜線…) 及前後空白; 文字、數字、空白、括號與
	// 資料格式用的 @ # & _ - (如 "紅線@@#ff0000" 的顏色) 保留
	public static String removeSpecialChar(String name) {
		if (name == null) return null;
		return name.replaceAll("[^\\p{L}\\p{N}\\s()（）@#&_\\-]", "").trim();
	}
}
