/*
 * Downloads live bus positions for a list of city codes and merges them into one NearbyInfo list.
 * Each code is looked up in ptxCity; unknown codes are skipped, and each known city costs one
 * request through NearbyAPI.fetchRealtimeData. Unless useStaticData is set, each bus's GPS time
 * decides whether its fix is recent enough to list.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 城市裡所有公車的位置 (交通部 PTX 的定時定位 RealTimeByFrequency). placeId 為 "BusPosition:車牌",
 * rating 為時速, vicinity 為方向與定位時間.
 */
public class BusPositionData {
	static String ptxBusUrl = "http://ptx.transportdata.tw/MOTC/v2/Bus/RealTimeByFrequency/City/";
	// 城市代碼 → PTX 的城市名稱; 其它城市沒有公車位置
	static String[] ptxCity = { "tpe", "Taipei", "ntp", "NewTaipei", "kee", "Keelung", "tao", "Taoyuan", "hsn", "Hsinchu",
			"tch", "Taichung", "tan", "Tainan", "ksn", "Kaohsiung", "yil", "YilanCounty", "kin", "KinmenCounty" };
	// 不用靜態資料時, 只留這麼多秒內定位的公車
	public static int freshSeconds = 180;

	/**
	 * useStaticData: true 時列出每輛車最後一次定位的位置 (含停在場站久未回報的車),
	 * false 時只列 freshSeconds 秒內有定位的車. 所有城市都下載失敗時為 null.
	 */
	public NearbyQueryInfo fetchBusPositions(ArrayList<String> nearestCities, boolean useStaticData) {
		// The list stays null until some city's response parses as a JSON array. So null means
		// every city failed, or no code was known, while an empty list means data came back with
		// nothing to show.
		ArrayList<NearbyInfo> list = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// Taken once, so every bus is judged against the same instant.
		long now = new Date().getTime();
		for (String cityCode : nearestCities) {
			String city = null;
			for (int i = 0; i < ptxCity.length; i += 2) {
				if (ptxCity[i].equals(cityCode)) {
					city = ptxCity[i + 1];
				}
			}
			if (city == null) {
				continue;
			}
			try {
				JSONArray buses = new JSONArray(NearbyAPI.fetchRealtimeData(ptxBusUrl + city + "?$format=JSON"));
				if (list == null) {
					list = new ArrayList<NearbyInfo>();
				}
				for (int i = 0; i < buses.length(); i++) {
					JSONObject bus = buses.getJSONObject(i);
					JSONObject position = bus.optJSONObject("BusPosition");
					if (position == null) {
						continue;
					}
					// "2024-05-01T08:30:00+08:00" 的時區去掉冒號才能用 Z 解析
					String gpsTime = bus.optString("GPSTime");
					Date time = null;
					try {
						// An unparseable or missing GPSTime leaves time null, which drops the bus
						// unless useStaticData is set.
						time = format.parse(gpsTime.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
					} catch (Exception e) {
					}
					// With freshSeconds at 180, a fix 181 s old is dropped and one exactly 180 s
					// old is kept.
					if (!useStaticData && (time == null || now - time.getTime() > freshSeconds * 1000L)) {
						continue;
					}
					String plate = bus.optString("PlateNumb");
					// A bus without RouteName throws into the city's catch. Buses already added
					// stay, and the rest of that city is skipped.
					String routeName = bus.getJSONObject("RouteName").optString("Zh_tw");
					// Characters 11 to 16 of an ISO time are HH:mm, e.g. "08:30". Shorter strings
					// add no time.
					String vicinity = (bus.optInt("Direction") == 0 ? "去程" : "返程")
							+ (gpsTime.length() >= 16 ? " " + gpsTime.substring(11, 16) : "");
					// The id joins the city code and the plate, e.g. "BusPosition:tpe:" plus the
					// plate. The speed goes into rating, defaulting to 0.
					list.add(new NearbyInfo(position.getDouble("PositionLat"), position.getDouble("PositionLon"), routeName + " " + plate,
							"", "BusPosition:" + cityCode + ":" + plate, bus.optDouble("Speed", 0), vicinity));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list == null ? null : new NearbyQueryInfo(null, list);
	}
}
