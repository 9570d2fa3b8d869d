/*
 * Holds one mode string in its own file under Config.rootPath. writeRecentMode stores the value,
 * and readRecentMode returns the first line of that file.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 橫向時是否自動切換為水平顯示: "1" 允許, "0" 不允許
public class RecentAutoHorizontal {
	static String getFileName() {
		return Config.rootPath + "/recentAutoHorizontal.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentMode() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentMode(String mode) {
		FileUtil.writeFile(getFileName(), mode);
	}
}
