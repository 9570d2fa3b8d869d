package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.io.File;

/**
 * Which of the five custom colour sets is in use ("1" to "5", the labels of the set buttons).
 * Each set keeps its colours in its own settings file, written by RecentFontSize.
 */
public class RecentCustomColor {
	static String getFileName() {
		return Config.rootPath + "/recentCustomColorSet.txt";
	}

	static String getSettingFileName(String set) {
		return Config.rootPath + "/customColor" + set + ".txt";
	}

	// 沒有選過時用第一組
	public static String readSet() {
		String set = FileUtil.readFirstLine(getFileName());
		return set == null || set.isEmpty() ? "1" : set;
	}

	public static void writeSet(String set) {
		FileUtil.writeFile(getFileName(), set);
	}

	// 刪除該組的設定檔, 該組回到預設顏色
	public static void deleteSettingFile(String set) {
		File file = new File(getSettingFileName(set));
		if (file.exists())
			file.delete();
	}
}
