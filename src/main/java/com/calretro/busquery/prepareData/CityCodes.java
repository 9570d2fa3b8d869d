package com.calretro.busquery.prepareData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// 城市代碼表
public class CityCodes {

	// 公路客運與各縣市公車 (taiwanbus.tw): 路線代碼為 4 碼路線編號加支線
	static final List<String> intercityCodes = Arrays.asList("int", "tai", "hua", "yil", "nan", "chc", "cyc", "cyi", "yun", "mia", "hsn", "hsc", "pin");

	// 在上表中的位置, 不在表中為 -1
	public static int indexOf(String cityCode) {
		return intercityCodes.indexOf(cityCode);
	}

	// 座標寫入 JSON 時取到小數 6 位 (約 0.1 公尺)
	public static String formatCoordinate(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	public static String formatCoordinate(Double value) {
		return value == null ? "" : formatCoordinate(value.doubleValue());
	}
}
