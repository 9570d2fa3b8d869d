package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts the weekday digits of a headway period ascending, so its joined weekday string reads like
// "12345" (BusScheduleUpdater.buildScheduleSetWithVersion).
class TimeSortComparator implements Comparator {
	final BusScheduleUpdater owner;

	TimeSortComparator(BusScheduleUpdater owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
