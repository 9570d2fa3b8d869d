package com.calretro.busquery.prepareData;

// StringOrderComparator 的擁有者型別 (原外部類別); 比較時不使用它
class FeedOwner {
}
