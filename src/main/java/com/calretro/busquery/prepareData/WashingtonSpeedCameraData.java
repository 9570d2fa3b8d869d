/*
 * Builds a NearbyQueryInfo of Washington speed cameras by passing the payload, the
 * "speedcamera:wdc" tag and columns 0 to 3 to NearbyAPI.parseLines; a null list from the parser
 * gives null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// 華盛頓的測速照相 (raw 檔 washingtonspeedcamera, 每行 "地點,說明,緯度,經度")
public class WashingtonSpeedCameraData {

	public NearbyQueryInfo parseSpeedCameras(String payload) {
		ArrayList<NearbyInfo> list = NearbyAPI.parseLines(payload, "speedcamera:wdc", new int[] { 0, 1, 2, 3 });
		return list == null ? null : new NearbyQueryInfo(null, list);
	}
}
