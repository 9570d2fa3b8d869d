package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts route ids in String.compareTo order, so the Taichung routes are fetched in the same order
// from run to run (BusScheduleUpdater.loadTaichungNewSchedule).
class RouteIdComparator3 implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
