package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

// 設定中選的城市: 一行 "城市代碼,名稱,資料夾" (資料庫在 Config.rootPath/citydb/資料夾); 空行為內附的台北
public class RecentCity {
	static String getFileName() {
		return Config.rootPath + "/recentCity.txt";
	}

	// {城市代碼, 名稱, 資料夾}; 沒有選過或選了台北時傳回 null
	public static String[] readRecentCity() {
		String line = FileUtil.readFirstLine(getFileName());
		String[] city = line == null ? null : line.split(",");
		return city != null && city.length == 3 ? city : null;
	}

	// city 為 null 時回到台北
	public static void writeRecentCity(String[] city) {
		FileUtil.writeFile(getFileName(), city == null ? "" : String.join(",", city));
	}
}
