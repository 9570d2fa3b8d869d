/*
 * No stored value means the next bus is shown; a stored first line other than "1" hides it.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 是否顯示下一班車資訊; 沒有設定時顯示: "1" 或 "0"
public class RecentShowNextBus {
	static String getFileName() {
		return Config.rootPath + "/recentShowNextBus.txt";
	}

	public static boolean bShowNextBus() {
		String value = FileUtil.readFirstLine(getFileName());
		return value == null || value.equals("1");
	}
}
