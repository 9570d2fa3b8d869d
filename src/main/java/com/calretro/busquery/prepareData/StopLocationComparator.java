/*
 * Orders station ids by String.compareTo, so "10" sorts before "9"; compare never reads the owner
 * field.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts station ids in String.compareTo order.
class StopLocationComparator implements Comparator {
	final StopDataBuilder owner;

	StopLocationComparator(StopDataBuilder owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
