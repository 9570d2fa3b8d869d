/*
 * Holds one station facility's display name and page URL, as GetTRAInfo.getTrainStationInfo fills
 * them in.
 */
package com.calretro.busquery.train;

// 車站設施: 名稱及說明網頁
public class Facility {
	public String name;
	public String url;

	public Facility(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
