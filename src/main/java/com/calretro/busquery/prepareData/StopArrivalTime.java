/*
 * A mutable holder with every field a string, arrivalTime included.
 */
package com.calretro.busquery.prepareData;

// 一站的一班到站 (倫敦地鐵等以站查詢的城市)
public class StopArrivalTime {
	public String lineName;
	public String destination;
	public String platform;
	public String arrivalTime;
}
