/*
 * A plain holder that is filled once by its constructor. The constructor keeps the given lists
 * themselves, so later changes to those lists show through here.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// 時刻表中一站的時刻與各時刻的班次別名代碼 (times 與 aliasIds 平行)
class RouteStopTimes {
	public int sequenceNo;
	public String stopCode;
	public ArrayList times;
	public ArrayList aliasIds;

	public RouteStopTimes(int sequenceNo, String stopCode, ArrayList times, ArrayList aliasIds) {
		this.sequenceNo = sequenceNo;
		this.stopCode = stopCode;
		this.times = times;
		this.aliasIds = aliasIds;
	}
}
