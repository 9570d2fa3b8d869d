/*
 * Downloads the NSW live camera GeoJSON and turns each feature into a NearbyInfo tagged
 * "trafficcamera:" plus the feature id. A non-200 reply returns null at once. Any I/O or JSON
 * error prints a trace and also gives null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// 雪梨的交通攝影機 (Transport for NSW Live Traffic cameras, GeoJSON; 要帶 apikey)
public class SydneyTrafficCameraData {
	public static String cameraUrl = "https://api.transport.nsw.gov.au/v1/live/cameras";
	public static String apiKey = "YOUR_API_KEY";

	public NearbyQueryInfo getCameras() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(cameraUrl).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestProperty("Authorization", "apikey " + apiKey);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			// Body lines are joined without separators, and the JSON is then parsed from the whole
			// text in one go.
			for (String line : FileUtil.readLine(con.getInputStream())) {
				sb.append(line);
			}

			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			JSONArray features = new JSONObject(sb.toString()).getJSONArray("features");
			for (int i = 0; i < features.length(); i++) {
				JSONObject feature = features.getJSONObject(i);
				JSONObject p = feature.getJSONObject("properties");
				// GeoJSON stores coordinates as [longitude, latitude], so index 1 is passed first
				// as the latitude and index 0 second as the longitude.
				JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
				list.add(new NearbyInfo(coordinates.getDouble(1), coordinates.getDouble(0), p.optString("title"), p.optString("href"),
						"trafficcamera:" + feature.optString("id"), 0, p.optString("view")));
			}
			return new NearbyQueryInfo(null, list);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}
}
