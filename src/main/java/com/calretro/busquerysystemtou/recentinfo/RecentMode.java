/*
 * Testing mode is on only when the file's first line is exactly "1"; a missing file or any other
 * text means off.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 測試模式 (測試資料庫, 顯示顏色數值); 沒有設定時關閉: "1" 或 "0"
public class RecentMode {
	static String getFileName() {
		return Config.rootPath + "/recentMode.txt";
	}

	public static boolean isTestingMode() {
		return "1".equals(FileUtil.readFirstLine(getFileName()));
	}
}
