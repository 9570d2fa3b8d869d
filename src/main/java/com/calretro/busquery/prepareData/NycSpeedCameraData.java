/*
 * Builds a NearbyQueryInfo of New York speed cameras by passing the payload, the "speedcamera:nyc"
 * tag and columns 0 to 3 to NearbyAPI.parseLines; a null list from the parser gives null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

// 紐約的測速照相 (raw 檔 newyorkspeedcamera, 每行 "地點,說明,緯度,經度")
public class NycSpeedCameraData {

	public NearbyQueryInfo parseSpeedCameras(String payload) {
		ArrayList<NearbyInfo> list = NearbyAPI.parseLines(payload, "speedcamera:nyc", new int[] { 0, 1, 2, 3 });
		return list == null ? null : new NearbyQueryInfo(null, list);
	}
}
