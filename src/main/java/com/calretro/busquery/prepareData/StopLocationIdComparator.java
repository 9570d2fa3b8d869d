package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts stop location ids in String.compareTo order.
class StopLocationIdComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
