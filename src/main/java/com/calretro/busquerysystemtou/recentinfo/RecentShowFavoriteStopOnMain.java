/*
 * Holds a single flag string in its own file under Config.rootPath. writeRecentLanguage stores it
 * through FileUtil.writeFile, and readRecentLanguage returns the first line.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 主畫面是否顯示常用站牌: "1" 或 "0"; 一個小檔案, 放在 Config.rootPath 下
public class RecentShowFavoriteStopOnMain {
	static String getFileName() {
		return Config.rootPath + "/recentShowFavoriteStopOnMain.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentLanguage() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentLanguage(String value) {
		FileUtil.writeFile(getFileName(), value);
	}
}
