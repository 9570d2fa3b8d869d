/*
 * A serializable snapshot of one vehicle. The six-argument constructor leaves tripId null, and
 * neither constructor sets routeId or stopInfo.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.io.Serializable;

// 一輛車的位置 (地圖畫面以 Intent 傳遞, 須可序列化)
public class BusLocationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String plateNum;
	public double lat;
	public double log;
	public int direction;		// 去返程 (goBack)
	public String speed;
	public String azimuth;		// 方位角文字, 空白表示不明
	public String tripId;		// GTFS 班次代碼
	public String routeId;
	public StopInfo stopInfo;	// 車輛所在或將到的站

	public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth) {
		this(plateNum, lat, log, direction, speed, azimuth, null);
	}

	public BusLocationInfo(String plateNum, double lat, double log, int direction, String speed, String azimuth, String tripId) {
		this.plateNum = plateNum;
		this.lat = lat;
		this.log = log;
		this.direction = direction;
		this.speed = speed;
		this.azimuth = azimuth;
		this.tripId = tripId;
	}
}
