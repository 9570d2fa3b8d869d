/*
 * Builds lists of nearby parking lots from two sources. Taipei comes from comma-separated text.
 * Taoyuan and Kaohsiung come from two PTX JSON downloads, joined on CarParkID. Every entry gets a
 * place id of "parkinglot:" plus the city code and the lot's code. A failure returns null rather
 * than a partial list, except a failed availability download, which only drops the space counts.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 停車場: 臺北 (raw 檔 parkinglottpe), 桃園與高雄 (交通部 PTX 的路外停車場與即時剩餘車位).
 */
public class GetParkingLot {
	/**
	 * Base of the PTX off-street parking API; each request appends a path ending in the city name
	 * and "?$format=JSON".
	 */
	static String ptxParkingUrl = "http://ptx.transportdata.tw/MOTC/v1/Parking/OffStreet/";

	// raw 檔每行: 代碼,名稱,地址,緯度,經度,小型車格數
	public NearbyQueryInfo parseParkingLotTpe(String payload) {
		// Missing text gives null, not an empty list.
		if (payload == null) {
			return null;
		}
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		// The \r?\n split accepts both CRLF and LF line endings.
		for (String line : payload.split("\r?\n")) {
			String[] c = line.split(",");
			try {
				// A line needs six fields with numeric c[3] and c[4]; otherwise the index or
				// number exception skips it. For example, "A1,Lot,Road 1,25.04,121.5,120" gives
				// lat 25.04, lon 121.5 and the text "Road 1  小型車位: 120".
				list.add(new NearbyInfo(Double.parseDouble(c[3]), Double.parseDouble(c[4]), c[1], "", "parkinglot:tpe" + c[0], 0,
						c[2] + "  小型車位: " + c[5]));
			} catch (RuntimeException e) {
				// 空白行或格式不對的行
			}
		}
		return new NearbyQueryInfo(null, list);
	}

	public NearbyQueryInfo parseTaoParkingLot() {
		return parseCityParkingLot("Taoyuan", "tao");
	}

	public NearbyQueryInfo parseKsnParkingLot() {
		return parseCityParkingLot("Kaohsiung", "ksn");
	}

	// 一個城市的停車場 (CarPark) 加上剩餘車位 (ParkingAvailability); 剩餘車位下載不到時只列地址
	NearbyQueryInfo parseCityParkingLot(String city, String cityCode) {
		try {
			// The car park list is required: if it fails to download or parse, the outer catch
			// ends in null.
			JSONArray carParks = new JSONObject(NearbyAPI.fetchRealtimeData(ptxParkingUrl + "CarPark/City/" + city + "?$format=JSON"))
					.getJSONArray("CarParks");

			HashMap<String, String> spaces = new HashMap<String, String>();
			// Availability has its own try, so a failure leaves spaces empty and lots are still
			// listed with their address only.
			try {
				JSONArray availabilities = new JSONObject(NearbyAPI.fetchRealtimeData(ptxParkingUrl + "ParkingAvailability/City/" + city
						+ "?$format=JSON")).getJSONArray("ParkingAvailabilities");
				for (int i = 0; i < availabilities.length(); i++) {
					JSONObject a = availabilities.getJSONObject(i);
					// Missing numbers read as 0 through optInt; 35 of 200 becomes "35/200". For a
					// duplicate CarParkID, the last record wins.
					spaces.put(a.optString("CarParkID"), a.optInt("AvailableSpaces") + "/" + a.optInt("TotalSpaces"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			for (int i = 0; i < carParks.length(); i++) {
				JSONObject carPark = carParks.getJSONObject(i);
				String id = carPark.optString("CarParkID");
				JSONObject position = carPark.getJSONObject("CarParkPosition");
				String vicinity = carPark.optString("Address");
				if (spaces.containsKey(id)) {
					vicinity = "剩餘車位: " + spaces.get(id) + "  " + vicinity;
				}
				// A missing CarParkPosition, coordinate or CarParkName throws and ends the whole
				// city with null, not just this lot.
				list.add(new NearbyInfo(position.getDouble("PositionLat"), position.getDouble("PositionLon"),
						carPark.getJSONObject("CarParkName").optString("Zh_tw"), "", "parkinglot:" + cityCode + id, 0, vicinity));
			}
			return new NearbyQueryInfo(null, list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
