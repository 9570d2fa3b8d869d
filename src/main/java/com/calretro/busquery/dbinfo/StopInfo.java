package com.calretro.busquery.dbinfo;

import java.io.Serializable;

// 一條路線在一個站牌的資料 (stop 檔的一行: goBack,sequenceNo,routeId,stopId,stopLocationId)
// 站名與座標由 stopLocationId 查 ReadBusInfoDB, 到站時間由 Util.refreshArrivalTime 填入
public class StopInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String routeId;
	public String stopId;
	public String stopLocationId;	// 捷運可帶行駛秒數: <id>@@<秒數>
	public String goBack;			// "0" 去程, "1" 返程
	public int sequenceNo;			// 返程序號接在去程之後
	public int estimateTime;		// 秒數, 或狀態碼 -1~-5, -98 (看 platform), -99 (下載中)
	public String platform;			// 到站時刻等文字, "時刻@@說明"
	public String plateNum;			// 車牌, 可帶 "<>位置"
	public String transferPlatform;
	public String nameEng = "0";	// 畫面用的展開狀態: "0" 收合, "2" 展開

	public StopInfo(String routeId, String stopId, String stopLocationId, String goBack, int sequenceNo, int estimateTime, String platform, String plateNum) {
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopLocationId = stopLocationId;
		this.goBack = goBack;
		this.sequenceNo = sequenceNo;
		this.estimateTime = estimateTime;
		this.platform = platform;
		this.plateNum = plateNum;
	}

	private StopLocation location() {
		return ReadBusInfoDB.getStopLocation(stopLocationId);
	}

	// 站名; 資料庫沒有的列 (收藏的地址、訊息列) 用 stopId 的文字
	public String name() {
		StopLocation sl = location();
		return sl != null ? sl.name : stopId;
	}

	public String nameSrc() {
		StopLocation sl = location();
		return sl != null ? sl.nameSrc : name();
	}

	public String routeName() {
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		return ri != null ? ri.name : null;
	}

	public Double lat() {
		StopLocation sl = location();
		return sl != null ? sl.lat : 0.0;
	}

	public Double log() {
		StopLocation sl = location();
		return sl != null ? sl.lon : 0.0;
	}

	// 資料庫沒有站牌方位, 呼叫端以 goBack 區分方向
	public String bearing() {
		return "";
	}
}
