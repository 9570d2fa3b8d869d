package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

// 到站提醒: 一行 "stopId:routeId,分鐘", 由到站提醒服務讀取
public class BusArrivalTimeStop {
	static String getFileName() {
		return Config.rootPath + "/busArrivalTimeStop.txt";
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
	public static LinkedHashMap<String, String> readBusArrivalTimeStop() {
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
