/*
 * Compares arrival texts in two groups, minute counts and clock times, in the order the type
 * comment lays out.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// 到站時間文字的排序: 即時資料的分鐘數 ("7") 在前, 依數值; 時刻 ("14:05", 補零) 在後, 依文字
class TimeStringComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		String s1 = (String) o1, s2 = (String) o2;
		boolean clock1 = s1.contains(":"), clock2 = s2.contains(":");
		// Only the presence of ':' decides the group; e.g. comparing "14:05" with "7" returns 1,
		// which puts the minute count first.
		if (clock1 != clock2) return clock1 ? 1 : -1;
		if (clock1) return s1.compareTo(s2);
		try {
			// A numeric compare puts "7" before "12", where string order would reverse them.
			return Integer.compare(Integer.parseInt(s1.trim()), Integer.parseInt(s2.trim()));
		} catch (NumberFormatException e) {
			// If either count does not parse (e.g. "--"), the pair falls back to string order.
			return s1.compareTo(s2);
		}
	}
}
