/*
 * Parses camera lines for the city and highway feeds through one routine; the two feeds differ
 * only in the place-id prefix. LondonTrafficData also calls parseCameras.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

/**
 * 臺灣的即時影像攝影機: 市區 (raw 檔 tpentptrafficimage 等) 與國道 (highwaytrafficimage 等),
 * 每行 "代碼,名稱,緯度,經度,影像網址". 影像網址放在 photoReference.
 */
public class GetTpeNtpTrafficImageData {

	public NearbyQueryInfo parseTrafficImage(String payload) {
		return parseCameras(payload, "trafficcamera:");
	}

	public NearbyQueryInfo parseHighwayImage(String payload) {
		return parseCameras(payload, "highwaycamera:");
	}

	static NearbyQueryInfo parseCameras(String payload, String idPrefix) {
		if (payload == null) {
			// Missing text gives null, not an empty list.
			return null;
		}
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		for (String line : payload.split("\r?\n")) {
			String[] c = line.split(",");
			try {
				// A line with fewer than five fields or non-numeric c[2] and c[3] throws and is
				// skipped. For example, "C7,Bridge,25.0,121.5,img" gives the id
				// "trafficcamera:C7".
				list.add(new NearbyInfo(Double.parseDouble(c[2]), Double.parseDouble(c[3]), c[1], c[4], idPrefix + c[0], 0, ""));
			} catch (RuntimeException e) {
				// 空白行或格式不對的行
			}
		}
		return new NearbyQueryInfo(null, list);
	}
}
