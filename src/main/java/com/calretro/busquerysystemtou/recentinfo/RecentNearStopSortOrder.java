/*
 * Holds one string in its own file under Config.rootPath. writeRecentLanguage stores it via
 * FileUtil.writeFile, and readRecentLanguage returns that file's first line.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 附近站牌的排序方式; 一個小檔案, 放在 Config.rootPath 下
public class RecentNearStopSortOrder {
	static String getFileName() {
		return Config.rootPath + "/recentNearStopSortOrder.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentLanguage() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentLanguage(String value) {
		FileUtil.writeFile(getFileName(), value);
	}
}
