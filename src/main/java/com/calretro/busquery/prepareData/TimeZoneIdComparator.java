/*
 * Uses the raw offset, which ignores daylight saving. Ids with equal offsets sort by name, and an
 * unknown id is treated as GMT by TimeZone.getTimeZone.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;
import java.util.TimeZone;

// 時區代碼依時差排序, 時差相同依代碼
class TimeZoneIdComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		String id1 = (String) o1, id2 = (String) o2;
		int c = Integer.compare(TimeZone.getTimeZone(id1).getRawOffset(), TimeZone.getTimeZone(id2).getRawOffset());
		return c != 0 ? c : id1.compareTo(id2);
	}
}
