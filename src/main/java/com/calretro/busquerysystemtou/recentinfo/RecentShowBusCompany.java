package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 是否顯示客運公司名稱; 沒有設定時不顯示: "1" 或 "0"
public class RecentShowBusCompany {
	static String getFileName() {
		return Config.rootPath + "/recentShowBusCompany.txt";
	}

	public static boolean isShowCompanyName() {
		String[] lines = FileUtil.readLine(getFileName());
		if (lines == null || lines.length == 0)
			return false;
		return lines[0].equals("1");
	}
}
