/*
 * Keeps the booking ID used most recently as a one-line text file at a fixed path. TrainActivity
 * reads it back to pass on to the booking-records screen.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 最近一次訂票使用的身分證字號
public class RecentTrainOrderID {
	static String getFileName() {
		return Config.rootPath + "/recentTrainOrderID.txt";
	}

	// 沒有寫過時傳回 null
	public static String readRecentID() {
		return FileUtil.readFirstLine(getFileName());
	}

	public static void writeRecentID(String id) {
		FileUtil.writeFile(getFileName(), id);
	}
}
