package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts route ids (and other plain strings) in String.compareTo order, so a sorted list keeps the
// same order from run to run.
class RouteIdComparator2 implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
