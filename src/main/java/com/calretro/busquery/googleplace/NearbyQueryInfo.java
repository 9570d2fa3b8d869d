/*
 * The constructor sets only nextToken and the list. lastToken stays null and iType stays 0 until a
 * caller assigns them.
 */
package com.calretro.busquery.googleplace;

import java.util.ArrayList;

// 一次附近查詢的結果: 地點清單與下一頁的 token (沒有下一頁時為 null)
public class NearbyQueryInfo {
	public String nextToken;
	public ArrayList<NearbyInfo> nearbyInfoList;
	public String lastToken;	// 這一頁查詢用的 token
	public int iType;			// 查詢種類

	public NearbyQueryInfo(String nextToken, ArrayList<NearbyInfo> nearbyInfoList) {
		this.nextToken = nextToken;
		this.nearbyInfoList = nearbyInfoList;
	}

	public ArrayList<NearbyInfo> getNearbyInfoList() {
		return nearbyInfoList;
	}
}
