/*
 * Maps a train class name to its header color by matching the name's start against a fixed table,
 * and returns a fallback color for null or unmatched names.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.graphics.Color;

// 台鐵各車種的代表色 (標題底色), 依車種名稱的開頭比對
public class TrainColor {
	// 車種名稱開頭, 顏色; 較長的名稱放在前面 (區間快 在 區間 之前)
	static String[][] trainColors = {
			{"太魯閣", "#c0392b"}, {"普悠瑪", "#c0392b"}, {"自強", "#e67e22"}, {"莒光", "#b8860b"},
			{"復興", "#2e8b57"}, {"區間快", "#1f5fa8"}, {"區間", "#3d85c6"}, {"電車", "#3d85c6"},
			{"普快", "#6d4c41"}
	};

	public static int getTrainColor(String trainClassName) {
		if (trainClassName != null) {
			for (String[] trainColor : trainColors) {
				// The first match wins, so 區間快 has to come before 區間 in the table.
				if (trainClassName.startsWith(trainColor[0]))
					return Color.parseColor(trainColor[1]);
			}
		}
		return Color.parseColor("#607d8b");
	}
}
