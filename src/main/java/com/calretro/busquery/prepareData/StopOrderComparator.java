/*
 * Orders EstimateRecord objects by ascending sequenceNo, and equal numbers compare as equal;
 * compare never reads the outer field.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// EstimateRecord 依站序排列, 同一車的連續各站相鄰 (只在第一站顯示車牌)
class StopOrderComparator implements Comparator {
	final BusDataFetcher outer;

	StopOrderComparator(BusDataFetcher owner) {
		this.outer = owner;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return Integer.compare(((EstimateRecord) o1).sequenceNo, ((EstimateRecord) o2).sequenceNo);
	}
}
