/*
 * Holds one string in its own file under Config.rootPath. writeRecentLanguage stores it through
 * FileUtil.writeFile, and readRecentLanguage returns the file's first line.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 是否播報站名; 一個小檔案, 放在 Config.rootPath 下
public class RecentSayStopName {
	static String getFileName() {
		return Config.rootPath + "/recentSayStopName.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentLanguage() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentLanguage(String value) {
		FileUtil.writeFile(getFileName(), value);
	}
}
