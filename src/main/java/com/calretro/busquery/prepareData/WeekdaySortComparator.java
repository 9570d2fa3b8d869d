package com.calretro.busquery.prepareData;

// Sorts weekday digits ("0" = Sunday … "6" = Saturday) ascending, so the joined weekday string of a
// departure reads like "0123456" (BusScheduleUpdater.buildScheduleSetWithVersion): the same string
// order as TimeSortComparator.
class WeekdaySortComparator extends TimeSortComparator {

	WeekdaySortComparator(BusScheduleUpdater owner) {
		super(owner);
	}
}
