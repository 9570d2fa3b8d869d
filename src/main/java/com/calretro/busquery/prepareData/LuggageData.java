/*
 * Turns a nearby-search URL into a luggage-locker query on the app's server, then reads the JSON
 * answer into nearby entries. parseLuggage takes the string that buildQuery returns; a null query
 * gives null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 行李寄放 (寄物櫃) 站點, 向自己的伺服器查詢: getLuggageStore?lat=&log=&radius=&uid= 傳回
 * {"result":[{"id","name","lat","log","boxes","address"}]}. placeId 為 "luggage:站點代碼".
 */
public class LuggageData {

	// 由附近查詢的網址 (NearbyAPI.queryNearby, 含 location=緯度,經度 與 radius=公尺) 組出查詢網址; 沒有位置時為 null
	public String buildQuery(String urlStr, String userId) {
		// The radius is 1000 when the URL carries none.
		String location = null, radius = "1000";
		// With no '?', indexOf gives -1 and the whole URL is scanned as the query.
		String query = urlStr.substring(urlStr.indexOf('?') + 1);
		for (String pair : query.split("&")) {
			if (pair.startsWith("location=")) {
				location = pair.substring("location=".length());
			} else if (pair.startsWith("radius=")) {
				radius = pair.substring("radius=".length());
			}
		}
		// The location must contain a comma to split into latitude and longitude; otherwise there
		// is no query.
		if (location == null || !location.contains(",")) {
			return null;
		}
		String[] latLog = location.split(",");
		try {
			// Latitude, longitude and radius go through exactly as they appeared in the source
			// URL. Only the user id is URL-encoded, and a null id is sent as empty.
			return ServerConfig.getServerAddress() + "getLuggageStore?lat=" + latLog[0] + "&log=" + latLog[1] + "&radius=" + radius
					+ "&uid=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public NearbyQueryInfo parseLuggage(String userId, String query) {
		if (query == null) {
			return null;
		}
		try {
			// Unparseable JSON or a missing "result" array falls to the catch and returns null.
			JSONArray stores = new JSONObject(NearbyAPI.fetchRealtimeData(query)).getJSONArray("result");
			ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
			for (int i = 0; i < stores.length(); i++) {
				JSONObject store = stores.getJSONObject(i);
				// Missing lat or log throws and ends the whole list in null. Missing name, id,
				// boxes or address default to "" or 0; 3 boxes at "X" gives "空櫃: 3  X".
				list.add(new NearbyInfo(store.getDouble("lat"), store.getDouble("log"), store.optString("name"), "",
						"luggage:" + store.optString("id"), 0, "空櫃: " + store.optInt("boxes") + "  " + store.optString("address")));
			}
			return new NearbyQueryInfo(null, list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
