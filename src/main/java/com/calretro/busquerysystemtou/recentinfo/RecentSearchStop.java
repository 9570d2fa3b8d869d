/*
 * Recent stop-name searches live in their own file, handled by RecentQuery's file-name overloads.
 * The same blank-line skipping, move-to-front and ten-entry cap apply.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;

// 最近搜尋的站名, 最新的在前, 一行一筆
public class RecentSearchStop {
	static String getFileName() {
		return Config.rootPath + "/recentSearchStop.txt";
	}

	public static ArrayList<String> readRecentQuery() {
		return RecentQuery.readRecentQuery(getFileName());
	}

	public static void addRecentQuery(ArrayList<String> queries, String query) {
		RecentQuery.addRecentQuery(getFileName(), queries, query);
	}
}
