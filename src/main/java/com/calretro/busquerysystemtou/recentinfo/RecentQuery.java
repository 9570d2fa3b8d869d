/*
 * Keeps a short, newest-first list of strings in a file. The package-level overloads take the file
 * name, so RecentSearchStop reuses the same read and add logic.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;

// 最近的查詢句, 最新的在前, 一行一筆 (RecentSearchStop 的站名也用這裡的讀寫)
public class RecentQuery {
	public static final int MAXRECENTQUERY = 10;

	static String getFileName() {
		return Config.rootPath + "/recentQuery.txt";
	}

	public static ArrayList<String> readRecentQuery() {
		return readRecentQuery(getFileName());
	}

	public static void addRecentQuery(ArrayList<String> queries, String query) {
		addRecentQuery(getFileName(), queries, query);
	}

	static ArrayList<String> readRecentQuery(String fileName) {
		ArrayList<String> queries = new ArrayList<String>();
		String[] lines = FileUtil.readLine(fileName);
		if (lines != null) {
			for (String line : lines) {
				// Blank lines are dropped.
				if (!line.isEmpty())
					queries.add(line);
			}
		}
		return queries;
	}

	// 移到最前面, 重複的只留一筆, 最多保留 MAXRECENTQUERY 筆
	static void addRecentQuery(String fileName, ArrayList<String> queries, String query) {
		// Works on a copy, so the caller's list is unchanged and must be reread to see the new
		// order.
		ArrayList<String> newQueries = new ArrayList<String>(queries);
		// Removes only the first equal entry. For example, [b, a, c] with query a becomes [a, b,
		// c], and an eleventh entry pushes the oldest off the end.
		newQueries.remove(query);
		newQueries.add(0, query);
		while (newQueries.size() > MAXRECENTQUERY)
			newQueries.remove(newQueries.size() - 1);
		FileUtil.writeLine(fileName, newQueries.toArray(new String[0]));
	}
}
