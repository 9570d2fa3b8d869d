/*
 * Fetches the Toronto camera list through NearbyAPI.fetchRealtimeData and turns each entry of its
 * Data array into a NearbyInfo tagged "trafficcamera:" plus the camera number. Any failure while
 * fetching or parsing prints a trace and gives null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// 多倫多的交通攝影機 (City of Toronto 開放資料 RESCU cameras: Data 陣列, 每個有 Number、Name、Latitude、Longitude、Url)
public class TorontoTrafficCameraData {
	public static String cameraUrl = "https://opendata.toronto.ca/transportation/tmc/rescucameraimages/Data/tmcearthcameras.json";

	public NearbyQueryInfo getCameras() {
		try {
			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			// The fetched text must parse as a JSON object with a Data array; anything else throws
			// and ends in null.
			JSONArray cameras = new JSONObject(NearbyAPI.fetchRealtimeData(cameraUrl)).getJSONArray("Data");
			for (int i = 0; i < cameras.length(); i++) {
				JSONObject camera = cameras.getJSONObject(i);
				// getDouble throws when Latitude or Longitude is missing or not numeric, which
				// drops the whole list. Name, Url and Number fall back to empty strings through
				// optString.
				list.add(new NearbyInfo(camera.getDouble("Latitude"), camera.getDouble("Longitude"), camera.optString("Name"),
						camera.optString("Url"), "trafficcamera:" + camera.optString("Number"), 0, ""));
			}
			return new NearbyQueryInfo(null, list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
