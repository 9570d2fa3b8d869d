/*
 * Ranks direction option keys for loadRouteDirections with plain String.compareTo; compare casts
 * both arguments to String, and the stored preparer is not read here.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Helper Class: sorts strings in natural order
class DirectionComparator implements Comparator {
	final TrainDataPreparer adapter;

	DirectionComparator(TrainDataPreparer adapter) {
		this.adapter = adapter;
	}

	/**
	 * The ordering is by UTF-16 code units, so "X10" sorts before "X2" because '1' is below '2'.
	 */
	public int compareStrings(String s1, String s2) {
		return (s1.compareTo(s2));
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareStrings((String) o1, (String) o2);
	}
}
