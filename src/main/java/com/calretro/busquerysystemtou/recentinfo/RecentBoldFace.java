/*
 * Bold is on only when the first line is exactly "1". A missing file, "0" or any other text makes
 * getBoldFace return false.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 到站時間是否用粗體字: "1" 粗體
public class RecentBoldFace {
	static String getFileName() {
		return Config.rootPath + "/recentBoldFace.txt";
	}

	public static boolean getBoldFace() {
		return "1".equals(FileUtil.readFirstLine(getFileName()));
	}

	public static void writeRecentLanguage(String value) {
		FileUtil.writeFile(getFileName(), value);
	}
}
