package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts the station keys of a timetable group in String.compareTo order: ascending when ascending
// is 1 (the "_0" groups, which run towards the higher station numbers), descending otherwise.
class RouteKeyComparator implements Comparator {
	final StopDataBuilder owner;
	private int ascending;

	RouteKeyComparator(StopDataBuilder owner, int ascending) {
		this.owner = owner;
		this.ascending = ascending;
	}

	@Override
	public int compare(Object o1, Object o2) {
		int c = ((String) o1).compareTo((String) o2);
		return ascending == 1 ? c : -c;
	}
}
