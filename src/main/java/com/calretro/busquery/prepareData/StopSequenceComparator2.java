/*
 * Orders StopInfo objects by ascending sequenceNo, so fetchRouteStops can walk stops in route
 * order; equal numbers compare as 0.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator2 implements Comparator {
	
	public int compareSequence(StopInfo s1, StopInfo s2) {
		// Explicit comparisons are used instead of subtraction, so large or negative sequence
		// numbers cannot overflow the result sign.
		return s1.sequenceNo > s2.sequenceNo ? 1 : s1.sequenceNo < s2.sequenceNo ? -1 : 0;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareSequence((StopInfo)o1, (StopInfo)o2);
	}
}
