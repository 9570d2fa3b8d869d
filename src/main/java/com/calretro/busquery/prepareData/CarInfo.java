/*
 * One display row. All fields are public and are set once by the constructor, and color selects
 * the row kind listed below.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

// 行車記錄/到站預測清單的一列
public class CarInfo {
	public String sequenceNo;
	public String goBack;
	public String stopName;
	public String arrivalName;	// 該列的時刻 "HH:mm"
	// 列的種類: 2 標題, 3 依車牌預估, 4 推算, 5 返程標示; -1 為使用者選的時刻 (找附近時段的記錄)
	public int color;
	public StopInfo stopInfo;

	public CarInfo(String sequenceNo, String goBack, String stopName, String arrivalName, int color, StopInfo stopInfo) {
		this.sequenceNo = sequenceNo;
		this.goBack = goBack;
		this.stopName = stopName;
		this.arrivalName = arrivalName;
		this.color = color;
		this.stopInfo = stopInfo;
	}
}
