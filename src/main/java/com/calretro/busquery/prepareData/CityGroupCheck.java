package com.calretro.busquery.prepareData;

import java.util.Arrays;
import java.util.List;

// 城市分組: 畫面依組別決定到站時間的顯示方式; 參數為路線代碼或城市代碼 (前三碼為城市)
public class CityGroupCheck {
	// 以站為單位下載到站時間的城市 (倫敦、愛丁堡): 一站一站查詢, 沒有整條路線的車輛位置
	static final List<String> losGroupCities = Arrays.asList("lon", "edb");
	// 紐約與同樣以路線查詢車輛、以站位代碼顯示的城市 (華盛頓 wdc, wdt)
	static final List<String> nycGroupCities = Arrays.asList("nyc", "wdc", "wdt");

	public static boolean isLOSGroupCity(String id) {
		return inGroup(losGroupCities, id);
	}

	public static boolean isNYCGroupCity(String id) {
		return inGroup(nycGroupCities, id);
	}

	// 自己伺服器網址中, 位址與程式名稱之間的路徑 (測試資料庫的參數另外附在查詢字串); 目前不需要
	public static String getValue1(String testUrl) {
		return UrlParts.getPrefix();
	}

	// 程式名稱之後的副檔名; 目前不需要
	public static String getValue2(String type) {
		return UrlParts.getSuffix();
	}

	static boolean inGroup(List<String> cities, String id) {
		return id != null && id.length() >= 3 && cities.contains(id.substring(0, 3));
	}
}
