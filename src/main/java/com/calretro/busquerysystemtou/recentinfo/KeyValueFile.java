/*
 * Keeps small "key,value" files. add and remove rewrite the file through linesWithout, which drops
 * the key's old line and any blank lines. read parses the lines back into a map in file order.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// 一行 "key,value" 的設定檔 (BusArrivalTimeStop, CarTracking); 同一個 key 只留最新的值
class KeyValueFile {
	// key 以外的行 (空行去掉); 沒有檔案時為 null
	static ArrayList<String> linesWithout(String fileName, String key) {
		String[] oldLines = FileUtil.readLine(fileName);
		if (oldLines == null)
			return null;
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : oldLines) {
			if (!line.isEmpty() && !line.startsWith(key + ","))
				lines.add(line);
		}
		return lines;
	}

	static void add(String fileName, String key, String value) {
		ArrayList<String> lines = linesWithout(fileName, key);
		if (lines == null)
			lines = new ArrayList<String>();
		// The new line is appended last, so the newest entry sits at the bottom. For example,
		// "A,1","B,2" followed by add A 3 gives "B,2","A,3".
		lines.add(key + "," + value);
		FileUtil.writeLine(fileName, lines.toArray(new String[0]));
	}

	// key → value, 依加入順序; 沒有檔案時為空
	static LinkedHashMap<String, String> read(String fileName) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String[] lines = FileUtil.readLine(fileName);
		if (lines == null)
			return map;
		for (String line : lines) {
			// The split is at the last comma, so a value cannot hold a comma. index > 0 skips
			// lines with no comma and lines with an empty key.
			int index = line.lastIndexOf(',');
			if (index > 0)
				map.put(line.substring(0, index), line.substring(index + 1));
		}
		return map;
	}

	static void remove(String fileName, String key) {
		ArrayList<String> lines = linesWithout(fileName, key);
		if (lines != null)
			FileUtil.writeLine(fileName, lines.toArray(new String[0]));
	}
}
