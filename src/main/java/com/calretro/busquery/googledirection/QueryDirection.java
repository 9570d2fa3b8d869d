/*
 * Builds a Google Directions API request from two coordinates, a travel mode and the language,
 * runs it synchronously and keeps the JSON body only when its status is OK. toString returns that
 * body or an empty string. Each query clears the stored result first, so a failed query never
 * leaves an earlier answer.
 */
package com.calretro.busquery.googledirection;

import com.calretro.busquery.util.FileUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 向 Google Directions API 查詢兩點間的路線 (walking / transit / driving), 結果為 Google 的 JSON
public class QueryDirection {
	static final String DIRECTION_URL = "https://maps.googleapis.com/maps/api/directions/json";
	public static String apiKey = "YOUR_API_KEY";

	String mLanguage;
	// 查詢成功 (status OK) 時為回傳的 JSON, 否則為空字串
	String mResult = "";

	public QueryDirection(String language) {
		mLanguage = language;
	}

	// alternatives: 是否要多條路線
	public void queryDirectionRouteInfo(Double lat, Double log, Double lat2, Double log2, String mode, boolean alternatives) {
		mResult = "";
		try {
			// Any language containing "en" asks Google for English; all others ask for zh-TW.
			String googleLanguage = (mLanguage != null && mLanguage.toLowerCase().contains("en")) ? "en" : "zh-TW";
			String url = DIRECTION_URL + "?origin=" + lat + "," + log
					+ "&destination=" + lat2 + "," + log2
					+ "&mode=" + URLEncoder.encode(mode, "UTF-8")
					+ "&alternatives=" + alternatives
					+ "&language=" + googleLanguage
					+ "&key=" + apiKey;
			// Only transit requests are tied to the current departure time.
			if (mode.equals("transit"))
				url += "&departure_time=now";

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// A non-200 reply returns with mResult still empty.
				if (conn.getResponseCode() != 200)
					return;
				String json = FileUtil.readText(conn.getInputStream());
				// ZERO_RESULTS、NOT_FOUND 等都當作查無路線, 呼叫者可改用其他路徑來源
				if (new JSONObject(json).optString("status").equals("OK"))
					mResult = json;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			mResult = "";
		}
	}

	@Override
	public String toString() {
		return mResult;
	}
}
