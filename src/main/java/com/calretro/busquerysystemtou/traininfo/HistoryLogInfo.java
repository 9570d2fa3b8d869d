/*
 * Plain holder pairing a travel date with its TrainStation, as shown by AdaptorTrainHistoryLog.
 */
package com.calretro.busquerysystemtou.traininfo;

// 一筆訂票紀錄: 乘車日期及列車 (車次, 起訖站, 車種)
public class HistoryLogInfo {
	public String date;
	public TrainStation trainStation;

	public HistoryLogInfo(String date, TrainStation trainStation) {
		this.date = date;
		this.trainStation = trainStation;
	}
}
