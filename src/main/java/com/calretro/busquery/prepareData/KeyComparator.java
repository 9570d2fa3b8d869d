/*
 * Compares two values as Strings in natural lexicographic order; any argument that is not a String
 * fails the cast, and null fails in compareTo.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class KeyComparator implements Comparator
{
	final BusDataPreparer owner;
    KeyComparator(BusDataPreparer owner)
    {
		this.owner = owner;
    }

	public int compareStrings(String s1, String s2)
	{
		return s1.compareTo(s2);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareStrings((String)o1, (String)o2);
	}
}
