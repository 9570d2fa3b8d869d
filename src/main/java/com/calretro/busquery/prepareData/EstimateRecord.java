package com.calretro.busquery.prepareData;

// 一站的預估到站 (BusDataFetcher 各城市下載後由 saveStopEstimates 寫入 EstimateTimeInfo)
class EstimateRecord {
	public String stopId;
	public int seconds;			// 秒數或狀態碼 (-1 未發車, -2 不停靠, -3 末班已過, -4 未營運, -98 看時刻)
	public String arrivalTime;	// 到站時刻文字
	public String plateNum;		// 來車車牌
	public String position;		// 車輛位置說明, 寫入時接在車牌 "<>" 之後
	public int sequenceNo;		// 站序, StopOrderComparator 依此排序
	public Object plateKey;		// 同一站只寫一次: 以 stopId 為鍵
	public String extraInfo;	// 說明 (HTML)
	public String estimateText;
	public String nextBusTimes;	// 下幾班 "車牌@分@@車牌@分"
	public String estimate;

	public EstimateRecord(String stopId, int seconds, String arrivalTime, String plateNum, String position, int sequenceNo) {
		this.stopId = stopId;
		this.seconds = seconds;
		this.arrivalTime = arrivalTime;
		this.plateNum = plateNum;
		this.position = position;
		this.sequenceNo = sequenceNo;
		this.plateKey = stopId;
	}
}
