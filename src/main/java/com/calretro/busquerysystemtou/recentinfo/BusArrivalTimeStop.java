package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;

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
}
