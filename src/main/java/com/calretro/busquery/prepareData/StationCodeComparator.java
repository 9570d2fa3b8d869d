/*
 * Ranks station option values in buildTrainJson with String.compareTo after casting both objects
 * to String; the preparer field is not read here.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Helper Class: sorts strings in natural order
class StationCodeComparator implements Comparator {
	final TrainDataPreparer adapter;
	StationCodeComparator(TrainDataPreparer adapter){this.adapter = adapter;}

	/**
	 * The comparison is character by character, so numbered values do not sort numerically: "A10"
	 * comes before "A9".
	 */
	public int compareStrings(String s1, String s2) {	
		return (s1.compareTo(s2));
    }

	@Override
	public int compare(Object o1, Object o2) {
		return compareStrings((String)o1, (String)o2);
	}
}
