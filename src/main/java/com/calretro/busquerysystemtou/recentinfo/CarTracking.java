/*
 * Stores tracked buses and trains in a key-value file under Config.rootPath. Each call rebuilds
 * the path and delegates reading, adding and removing to KeyValueFile, and deleteSettingFile
 * removes the whole file.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquerysystemtou.Config;

import java.io.File;
import java.util.LinkedHashMap;

// 追蹤中的公車或列車: 一行 "key,value", 由追蹤服務 (CarTrackingNotification) 讀取:
// 路線代碼/車牌; 下車提醒 "路線代碼:車牌或RouteStop:站名:緯度:經度[:stopId:stopLocationId]:距離文字"/公尺;
// 列車 "tra或hsr"+車次/"站序@@@車次 車種"
public class CarTracking {
	static String getFileName() {
		return Config.rootPath + "/carTracking.txt";
	}

	public static void add(String key, String value) {
		KeyValueFile.add(getFileName(), key, value);
	}

	public static LinkedHashMap<String, String> readCarTracking() {
		return KeyValueFile.read(getFileName());
	}

	public static void remove(String key) {
		KeyValueFile.remove(getFileName(), key);
	}

	public static void deleteSettingFile() {
		new File(getFileName()).delete();
	}
}
