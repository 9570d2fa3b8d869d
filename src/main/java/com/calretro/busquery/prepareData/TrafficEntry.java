/*
 * Holds one camera's id, stream url, road section and position for its owner.
 */
package com.calretro.busquery.prepareData;

public class TrafficEntry
{
	final BusDataPreparer owner;
	String cctvId;
	String url;
	String roadSection;
	String position;
	
	public TrafficEntry(BusDataPreparer owner)
	{
		this.owner = owner;
	}
	

}
