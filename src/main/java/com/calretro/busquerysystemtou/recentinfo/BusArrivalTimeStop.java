/*
 * Stores bus arrival reminders in a key-value file under Config.rootPath. Each call rebuilds the
 * path and delegates to KeyValueFile, and deleteSettingFile removes the whole file.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquerysystemtou.Config;

import java.io.File;
import java.util.LinkedHashMap;

// 到站提醒: 一行 "stopId:routeId,分鐘", 由到站提醒服務讀取
public class BusArrivalTimeStop {
	static String getFileName() {
		return Config.rootPath + "/busArrivalTimeStop.txt";
	}

	public static void add(String key, String value) {
		KeyValueFile.add(getFileName(), key, value);
	}

	public static LinkedHashMap<String, String> readBusArrivalTimeStop() {
		return KeyValueFile.read(getFileName());
	}

	public static void remove(String key) {
		KeyValueFile.remove(getFileName(), key);
	}

	public static void deleteSettingFile() {
		new File(getFileName()).delete();
	}
}
