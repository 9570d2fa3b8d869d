package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ZipDownloader;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// 城市代碼表
public class CityCodes {

	// 公路客運與各縣市公車 (taiwanbus.tw): 路線代碼為 4 碼路線編號加支線
	static final List<String> intercityCodes = Arrays.asList("int", "tai", "hua", "yil", "nan", "chc", "cyc", "cyi", "yun", "mia", "hsn", "hsc", "pin");

	// 在上表中的位置, 不在表中為 -1
	public static int indexOf(String cityCode) {
		return intercityCodes.indexOf(cityCode);
	}

	// PTX 的 SubRouteID 取前幾碼當路線代碼 (4 碼 RouteID 加 1 碼支線); 不用 SubRouteID 的城市為 -1
	public static int subRouteIdLength(String cityCode) {
		return indexOf(cityCode) != -1 ? 5 : -1;
	}

	// 澎湖公車時刻表網頁: 每條路線三格 (路線名稱開頭, 說明 (不使用), home.jsp 的 id)
	public static String[] penghuRouteTable = { "1", "馬公北站-湖西", "1001" };

	// 座標寫入 JSON 時取到小數 6 位 (約 0.1 公尺)
	public static String formatCoordinate(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	public static String formatCoordinate(Double value) {
		return value == null ? "" : formatCoordinate(value.doubleValue());
	}

	// 匯出一條路線後 (StopDataBuilder.exportLine) 報告寫入的站序與站位筆數
	public static void update(JSONObject stops, JSONObject stopLocations) {
		JSONArray s = stops.optJSONArray("result"), l = stopLocations.optJSONArray("result");
		System.out.println("update: " + (s == null ? 0 : s.length()) + " stops, " + (l == null ? 0 : l.length()) + " stop locations");
	}

	// AuxLoadThread 的下載: url 存成檔案 key, 成功與否留在 result
	public boolean result;

	public boolean fetch(String url, String key) {
		return ZipDownloader.downloadFile(url, key);
	}
}
