package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts "sequence*seconds*stopId" entries in the order the bus reaches the stops: by stop sequence,
// then by seconds (ScheduleUpdater.buildSortedScheduleSummary).
class ArrivalOrderComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		String[] a = ((String) o1).split("\\*");
		String[] b = ((String) o2).split("\\*");
		int c = Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]));
		return c != 0 ? c : Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
	}
}
