/*
 * Plain holder for one train station: both names and coordinates come from the constructor, and
 * facility starts empty to be filled later.
 */
package com.calretro.busquery.train;

import java.util.ArrayList;

// 火車站: 中英文站名, 座標, 車站設施
public class TrainStationInfo {
	public String name;
	public String nameEng;
	public double lat;
	public double log;
	public ArrayList<Facility> facility = new ArrayList<Facility>();

	public TrainStationInfo(String name, String nameEng, double lat, double log) {
		this.name = name;
		this.nameEng = nameEng;
		this.lat = lat;
		this.log = log;
	}
}
