package com.calretro.busquery.prepareData;

// The object a StringOrderComparator belongs to (that comparator's former outer class); the
// comparator keeps it but reads nothing from it.
class FeedOwner {
}
