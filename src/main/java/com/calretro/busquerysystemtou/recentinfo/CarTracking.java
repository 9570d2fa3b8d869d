package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

// 追蹤中的公車或列車: 一行 "key,value", 由追蹤服務 (CarTrackingNotification) 讀取:
// 路線代碼/車牌; 下車提醒 "路線代碼:車牌或RouteStop:站名:緯度:經度[:stopId:stopLocationId]:距離文字"/公尺;
// 列車 "tra或hsr"+車次/"站序@@@車次 車種"
public class CarTracking {
	static String getFileName() {
		return Config.rootPath + "/carTracking.txt";
	}

	// 同一個 key 只留最新的值
	public static void add(String key, String value) {
		ArrayList<String> lines = new ArrayList<String>();
		String[] oldLines = FileUtil.readLine(getFileName());
		if (oldLines != null) {
			for (String line : oldLines) {
				if (!line.isEmpty() && !line.startsWith(key + ","))
					lines.add(line);
			}
		}
		lines.add(key + "," + value);
		FileUtil.writeLine(getFileName(), lines.toArray(new String[0]));
	}

	// key → value, 依加入順序; 沒有檔案時為空
	public static LinkedHashMap<String, String> readCarTracking() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String[] lines = FileUtil.readLine(getFileName());
		if (lines == null)
			return map;
		for (String line : lines) {
			int index = line.lastIndexOf(',');
			if (index > 0)
				map.put(line.substring(0, index), line.substring(index + 1));
		}
		return map;
	}

	public static void remove(String key) {
		ArrayList<String> lines = new ArrayList<String>();
		String[] oldLines = FileUtil.readLine(getFileName());
		if (oldLines == null)
			return;
		for (String line : oldLines) {
			if (!line.isEmpty() && !line.startsWith(key + ","))
				lines.add(line);
		}
		FileUtil.writeLine(getFileName(), lines.toArray(new String[0]));
	}

	public static void deleteSettingFile() {
		new File(getFileName()).delete();
	}
}
