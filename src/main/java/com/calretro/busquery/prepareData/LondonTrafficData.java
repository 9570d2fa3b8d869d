/*
 * Pages nearby traffic cameras by distance and lists speed cameras from text. The first camera
 * page parses the payload into the static cameras list. Later pages, which carry a numeric
 * pageToken, reuse that list, so a first page must be requested before them. Each page sorts a
 * copy by distance from the given point and cuts out pageSize entries.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 倫敦: 交通攝影機 (raw 檔 londontrafficimage, 每行 "代碼,名稱,緯度,經度,影像網址") 與
 * 測速照相 (raw 檔 londonspeedcamera, 每行 "地點,說明,緯度,經度").
 */
public class LondonTrafficData {
	public static int pageSize = 20;
	// 第一頁讀入的攝影機; 下一頁的查詢沒有 raw 檔內容, 用這份
	static ArrayList<NearbyInfo> cameras = null;

	/**
	 * 由近到遠每頁 pageSize 個攝影機; pageToken 為這一頁的開始位置 (第一頁為 null).
	 * 還有下一頁時, nextToken 為 "SPTOKEN:trafficcamera:下一頁的開始位置".
	 */
	public NearbyQueryInfo fetchCameras(final double lat, final double log, String payload, String pageToken) {
		int start = 0;
		try {
			// A null or non-numeric token, as on the first page, fails parseInt, and the catch
			// branch reloads cameras from the payload.
			start = Integer.parseInt(pageToken);
		} catch (Exception e) {
			NearbyQueryInfo all = GetTpeNtpTrafficImageData.parseCameras(payload, "trafficcamera:");
			if (all == null) {
				return null;
			}
			cameras = all.nearbyInfoList;
		}
		// A numeric token before any first page finds cameras still null.
		if (cameras == null) {
			return null;
		}

		// Sorting a copy leaves the shared list untouched for later pages.
		ArrayList<NearbyInfo> sorted = new ArrayList<NearbyInfo>(cameras);
		Collections.sort(sorted, new Comparator<NearbyInfo>() {
			public int compare(NearbyInfo l, NearbyInfo r) {
				return Double.compare(GPSDistance.GetDistance(lat, log, l.lat, l.log), GPSDistance.GetDistance(lat, log, r.lat, r.log));
			}
		});
		int end = Math.min(sorted.size(), start + pageSize);
		// Math.min(start, end) stops a start past the end from throwing. With 45 cameras, start 40
		// gives entries 40 to 44, and start 60 gives an empty page.
		ArrayList<NearbyInfo> page = new ArrayList<NearbyInfo>(sorted.subList(Math.min(start, end), end));
		// With 45 cameras and start 0, end is 20 and the next token is "SPTOKEN:trafficcamera:20";
		// start 40 gives null.
		String nextToken = end < sorted.size() ? "SPTOKEN:trafficcamera:" + end : null;
		return new NearbyQueryInfo(nextToken, page);
	}

	public NearbyQueryInfo parseSpeedCameras(String payload) {
		ArrayList<NearbyInfo> list = NearbyAPI.parseLines(payload, "speedcamera:lon", new int[] { 0, 1, 2, 3 });
		return list == null ? null : new NearbyQueryInfo(null, list);
	}
}
