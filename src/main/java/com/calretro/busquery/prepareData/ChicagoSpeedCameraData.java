/*
 * Fetches the Chicago speed-camera list, saves the raw JSON under camDir, then parses it into
 * NearbyInfo entries. Any network, file or JSON error returns null, and nothing is kept in memory.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// 芝加哥的測速照相 (City of Chicago 開放資料 Speed Camera Locations), 下載到 camDir 再解析
public class ChicagoSpeedCameraData {
	public static String cameraUrl = "https://data.cityofchicago.org/resource/4i42-qv3h.json";

	public NearbyQueryInfo parseSpeedCameras(String camDir) {
		try {
			String json = NearbyAPI.fetchRealtimeData(cameraUrl);
			// The file is written before parsing, so JSON that later fails to parse is still left
			// on disk.
			new File(camDir).mkdirs();
			FileUtil.writeFile(camDir + "/chicagospeedcamera.json", json);

			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			JSONArray cameras = new JSONArray(json);
			for (int i = 0; i < cameras.length(); i++) {
				JSONObject camera = cameras.getJSONObject(i);
				String approach = camera.optString("first_approach");
				// first_approach "NB" and second_approach "SB" give "NB / SB". An empty second
				// approach leaves just "NB".
				if (!camera.optString("second_approach").isEmpty()) {
					approach += " / " + camera.optString("second_approach");
				}
				list.add(new NearbyInfo(camera.getDouble("latitude"), camera.getDouble("longitude"), camera.optString("address"), "",
						"speedcamera:cta" + camera.optString("location_id", "" + i), 0, approach));
			}
			return new NearbyQueryInfo(null, list);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
