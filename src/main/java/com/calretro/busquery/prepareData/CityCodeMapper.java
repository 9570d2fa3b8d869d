/*
 * A static lookup from three-letter city codes to PTX/TDX city names, filled once by a static
 * initializer from alternating code and name entries.
 */
package com.calretro.busquery.prepareData;

import java.util.HashMap;

// 城市代碼 (路線代碼前三碼) → 交通部 PTX/TDX API 的城市名稱
public class CityCodeMapper {
	private static final HashMap<String, String> cityNames = new HashMap<String, String>();
	static {
		String[] pairs = {"tpe", "Taipei", "ntp", "NewTaipei", "kee", "Keelung", "tao", "Taoyuan", "hsc", "Hsinchu",
				"hsn", "HsinchuCounty", "mia", "MiaoliCounty", "tch", "Taichung", "chc", "ChanghuaCounty", "nan", "NantouCounty",
				"yun", "YunlinCounty", "cyc", "Chiayi", "cyi", "ChiayiCounty", "tan", "Tainan", "ksn", "Kaohsiung",
				"pin", "PingtungCounty", "yil", "YilanCounty", "hua", "HualienCounty", "tai", "TaitungCounty",
				"kin", "KinmenCounty", "pen", "PenghuCounty"};
		// Entries are read two at a time, so the array has to keep an even length.
		for (int i = 0; i < pairs.length; i += 2) cityNames.put(pairs[i], pairs[i + 1]);
	}

	// 不在表中 (例如公路總局 "THB") 為 null, 呼叫端沿用原代碼
	public static String mapCityCode(String cityCode) {
		return cityNames.get(cityCode);
	}

	/**
	 * Performs the same lookup as mapCityCode and returns the PTX name, or null for codes not in
	 * the table.
	 */
	public static String toCityCode(String cityCode) {
		return cityNames.get(cityCode);
	}
}
