/*
 * Holds one metro station, with latitude and longitude kept as strings rather than numbers; owner
 * is the StopDataBuilder passed in.
 */
package com.calretro.busquery.prepareData;

// 捷運站: 站號、中英文站名與座標 (StopDataBuilder.loadStations 讀入)
class Station {
	final StopDataBuilder owner;
	public String id;
	public String name;
	public String english;
	public String latitude;
	public String longitude;

	Station(StopDataBuilder owner, String id, String name, String english, String latitude, String longitude) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.english = english;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
