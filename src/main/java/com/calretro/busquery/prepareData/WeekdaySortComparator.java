package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts weekday digits ("0" = Sunday … "6" = Saturday) ascending, so the joined weekday string of a
// departure reads like "0123456" (BusScheduleUpdater.buildScheduleSetWithVersion).
class WeekdaySortComparator implements Comparator {
	final BusScheduleUpdater owner;

	WeekdaySortComparator(BusScheduleUpdater owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
