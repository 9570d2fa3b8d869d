/*
 * Orders objects by casting both to String and comparing them lexicographically, so a non-String
 * argument makes compare throw ClassCastException; the FeedOwner given at construction is only
 * stored.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator implements Comparator {
    StringOrderComparator(final FeedOwner owner) {
        this.outer = owner;
    }

    public int compareStrings(String param1, String param2) {
        return param1.compareTo(param2);
    }

    @Override
    public int compare(Object param1, Object param2) {
        return this.compareStrings((String)param1, (String)param2);
    }

    final FeedOwner outer;
}
