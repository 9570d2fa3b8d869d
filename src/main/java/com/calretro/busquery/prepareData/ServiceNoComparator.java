/*
 * Orders route or stop numbers by the value of their leading digits and breaks ties with plain
 * String order.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// 路線/站牌號碼的排序: 先比開頭的數字, 再比其後的文字 ("2" < "10" < "10e")
class ServiceNoComparator implements Comparator {
	final BusDataDownloader outer;

	ServiceNoComparator(BusDataDownloader owner) {
		this.outer = owner;
	}

	@Override
	public int compare(Object o1, Object o2) {
		String s1 = (String) o1, s2 = (String) o2;
		int c = Long.compare(leadingNumber(s1), leadingNumber(s2));
		return c != 0 ? c : s1.compareTo(s2);
	}

	private static long leadingNumber(String s) {
		int i = 0;
		while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i))) i++;
		// Digits are capped at 18 so parseLong stays within long range. A string with no leading
		// digit gets Long.MAX_VALUE and sorts after every numbered one, e.g. "A1" after "999".
		return i == 0 ? Long.MAX_VALUE : Long.parseLong(s.substring(0, i));
	}
}
