/*
 * Company names show only when the first line is exactly "1"; a missing file or other text hides
 * them.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 是否顯示客運公司名稱; 沒有設定時不顯示: "1" 或 "0"
public class RecentShowBusCompany {
	static String getFileName() {
		return Config.rootPath + "/recentShowBusCompany.txt";
	}

	public static boolean isShowCompanyName() {
		return "1".equals(FileUtil.readFirstLine(getFileName()));
	}
}
