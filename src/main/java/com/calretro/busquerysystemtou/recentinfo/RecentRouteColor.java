package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 路線顏色: "colorful" 彩色或 "bw" 黑白; 一個小檔案, 放在 Config.rootPath 下
public class RecentRouteColor {
	static String getFileName() {
		return Config.rootPath + "/recentRouteColor.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentLanguage() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentLanguage(String value) {
		FileUtil.writeFile(getFileName(), value);
	}
}
