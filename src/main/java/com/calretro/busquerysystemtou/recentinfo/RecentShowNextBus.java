package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 是否顯示下一班車資訊; 沒有設定時顯示: "1" 或 "0"
public class RecentShowNextBus {
	static String getFileName() {
		return Config.rootPath + "/recentShowNextBus.txt";
	}

	public static boolean bShowNextBus() {
		String[] lines = FileUtil.readLine(getFileName());
		if (lines == null || lines.length == 0)
			return true;
		return lines[0].equals("1");
	}
}
