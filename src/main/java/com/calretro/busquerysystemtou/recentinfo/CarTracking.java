package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;

// 追蹤中的公車或列車: 一行 "key,value" (路線代碼/車牌, 或站牌資訊/提醒距離), 由追蹤服務讀取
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
}
