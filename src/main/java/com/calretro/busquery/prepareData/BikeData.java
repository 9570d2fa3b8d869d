/*
 * Turns bike-station lines into NearbyInfo entries with placeId "bike:" plus the station id,
 * optionally labelled with live rent and return counts. downloadBikes reads the payload once to
 * keep rows with at least six fields and to collect the three-character prefixes of their ids. It
 * then downloads one availability list for each prefix that appears in ptxCity, and finally builds
 * the entries from the kept rows.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 自行車租借站. payload 每行 "代碼,名稱,緯度,經度,車位數,說明": 臺灣為 raw 檔 motcbike (代碼為 PTX 的 StationUID,
 * 說明為地址), 新加坡為 BusDataDownloader.downloadBicycleParking 的結果 (說明為車架種類).
 * realtime 時加上交通部 PTX 的即時可借/可還數量 (依 StationUID 前三碼的城市下載).
 */
public class BikeData {
	static String ptxBikeUrl = "http://ptx.transportdata.tw/MOTC/v2/Bike/Availability/";
	// StationUID 的前三碼 → PTX 的城市名稱
	static String[] ptxCity = { "TPE", "Taipei", "NWT", "NewTaipei", "TAO", "Taoyuan", "HSZ", "Hsinchu", "MIA", "MiaoliCounty",
			"TXG", "Taichung", "CYI", "Chiayi", "TNN", "Tainan", "KHH", "Kaohsiung", "PIF", "PingtungCounty", "KIN", "KinmenCounty" };

	public NearbyQueryInfo downloadBikes(String payload, boolean realtime) {
		if (payload == null) {
			return null;
		}
		ArrayList<String[]> stations = new ArrayList<String[]>();
		HashSet<String> cities = new HashSet<String>();
		for (String line : payload.split("\r?\n")) {
			// The -1 limit keeps trailing empty fields, so a row whose description is empty still
			// counts as six fields.
			String[] c = line.split(",", -1);
			if (c.length >= 6) {
				stations.add(c);
				// Ids of three characters or fewer give no prefix, so their stations never get
				// live counts.
				if (c[0].length() > 3) {
					cities.add(c[0].substring(0, 3));
				}
			}
		}

		HashMap<String, String> availability = new HashMap<String, String>();
		if (realtime) {
			for (int i = 0; i < ptxCity.length; i += 2) {
				// Only prefixes present in the payload are downloaded, one request per city.
				if (!cities.contains(ptxCity[i])) {
					continue;
				}
				try {
					JSONArray array = new JSONArray(NearbyAPI.fetchRealtimeData(ptxBikeUrl + ptxCity[i + 1] + "?$format=JSON"));
					for (int j = 0; j < array.length(); j++) {
						JSONObject a = array.getJSONObject(j);
						availability.put(a.optString("StationUID"),
								"可借: " + a.optInt("AvailableRentBikes") + "  可還: " + a.optInt("AvailableReturnBikes"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		for (String[] c : stations) {
			try {
				// With live data the vicinity is the counts, two spaces, then column 5, e.g. "可借:
				// 3  可還: 7  address". Without live data it is "車位: " plus column 4, two spaces,
				// then column 5.
				String vicinity = availability.containsKey(c[0]) ? availability.get(c[0]) + "  " + c[5] : "車位: " + c[4] + "  " + c[5];
				list.add(new NearbyInfo(Double.parseDouble(c[2]), Double.parseDouble(c[3]), c[1], "", "bike:" + c[0], 0, vicinity));
			} catch (NumberFormatException e) {
				// 標題行
			}
		}
		return new NearbyQueryInfo(null, list);
	}
}
