package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Sorts "sequence*wait*stopId" entries by ascending stop sequence, so a trip is listed from its
// first stop on (ScheduleUpdater.buildScheduleSummary).
class StopSequenceComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return Integer.compare(Integer.parseInt(((String) o1).split("\\*")[0]),
				Integer.parseInt(((String) o2).split("\\*")[0]));
	}
}
