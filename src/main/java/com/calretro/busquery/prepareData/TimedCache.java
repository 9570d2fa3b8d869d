/*
 * The constructor goes through update, so data and time are always set together and time is never
 * null.
 */
package com.calretro.busquery.prepareData;

import java.util.Date;
import java.util.HashMap;

// 有時間戳記的快取資料 (BusDataFetcher.sessionCache), 45 秒後視為過期
class TimedCache {
	public HashMap data;
	public Date time;

	public TimedCache(HashMap data) {
		update(data);
	}

	public void update(HashMap data) {
		this.data = data;
		this.time = new Date();
	}
}
