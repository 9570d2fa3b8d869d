/*
 * Saves one string with FileUtil.writeFile and reads it back with FileUtil.readFirstLine. Both go
 * through the path from getFileName, so the two methods always share the same file.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 追蹤列車服務說明已顯示; 一個小檔案, 放在 Config.rootPath 下
public class RecentTrainTrackingServiceAlert {
	static String getFileName() {
		return Config.rootPath + "/recentTrainTrackingServiceAlert.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentLanguage() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentLanguage(String value) {
		FileUtil.writeFile(getFileName(), value);
	}
}
