/*
 * Serializable record of one train run between two stations, holding train ID, class, times,
 * direction, line, delay and notes. The booking history reads its start station, end station and
 * train ID.
 */
package com.calretro.busquerysystemtou.traininfo;

import java.io.Serializable;

public class TrainStation implements Serializable
{

	private static final long serialVersionUID = 5L;
	public String startStation;
	public String endStation;
	public String trainId;
	public String trainClassName;
	public String departureTime;
	public String arrivalTime="";
	
	public int direction;
	public int line;
	public String note="";
	public String price="";
	public String seat="";
	public int iDelay=0;
	public String sDelay="";
	public int type=0;
	TrainStation childItem=null;
	public String date="";
	/**
	 * Fills most fields from the arguments; price, sDelay, date and childItem keep their defaults,
	 * and seat is reset to "".
	 */
	public TrainStation(String startStation, String endStation, String trainId,
			String trainClassName, int direction, int line,
			String departureTime,String arrivalTime, String note, int iDelay,int type)
	{
		this.startStation = startStation;
		this.endStation = endStation;
		this.trainId = trainId;
		this.trainClassName = trainClassName;
		this.departureTime = departureTime;
		this.arrivalTime=arrivalTime;
		this.direction = direction;
		this.note = note;
		this.seat="";
		this.line = line;
		this.iDelay=iDelay;
		this.type=type;
	}
}
