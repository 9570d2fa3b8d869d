/*
 * Keeps the booking log as one tab-separated text file that each call reads whole. writeOrderInfo
 * and deleteRecord then rewrite the file whole. Every method reads through readLines, so a null
 * result from FileUtil.readLine counts as an empty log.
 */
package com.calretro.busquerysystemtou.traininfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;

/**
 * 訂票紀錄: 每次從本 APP 連到台鐵/高鐵訂票網頁時記下的列車, 存在 Config.rootPath 下, 最新的在最前面.
 * 每行以 tab 分隔: 種類 (TRA/THSR), 語言, 乘車日期, 車次, 起站, 迄站, 車種, 開車時間, 抵達時間.
 */
public class WriteOrderLog {
	static String getFileName() {
		return Config.rootPath + "/trainOrderLog.txt";
	}

	static String[] readLines() {
		String[] lines = FileUtil.readLine(getFileName());
		return lines == null ? new String[0] : lines;
	}

	// 同一種類, 日期, 車次的舊紀錄先移除
	public static void writeOrderInfo(String date, TrainStation trainStation, String trailType, String language) {
		if (trainStation == null)
			return;
		String[] fields = {trailType, language, date, trainStation.trainId, trainStation.startStation,
				trainStation.endStation, trainStation.trainClassName, trainStation.departureTime, trainStation.arrivalTime};
		StringBuilder record = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				record.append("\t");
			// Tabs and newlines become spaces and null becomes empty, so each record stays one
			// line of exactly nine fields.
			record.append(fields[i] == null ? "" : fields[i].replace("\t", " ").replace("\n", " "));
		}
		ArrayList<String> lines = new ArrayList<String>();
		// The new record goes in ahead of the old lines, which keeps the newest first.
		lines.add(record.toString());
		for (String line : readLines()) {
			// The -1 limit keeps trailing empty fields, so a record with an empty arrival time
			// still splits into nine items.
			String[] items = line.split("\t", -1);
			// Language is not compared, so a record with the same kind, date and train in another
			// language is replaced too.
			if (items.length > 3 && items[0].equals(fields[0]) && items[2].equals(fields[2]) && items[3].equals(fields[3]))
				continue;
			lines.add(line);
		}
		FileUtil.writeLine(getFileName(), lines.toArray(new String[0]));
	}

	// 某種類, 某語言的紀錄, 最新的在前, 最多 max 筆
	public static ArrayList<HistoryLogInfo> readHistoryLog(String trailType, String language, int max) {
		ArrayList<HistoryLogInfo> list = new ArrayList<HistoryLogInfo>();
		for (String line : readLines()) {
			// With max of zero or less the list stays empty.
			if (list.size() >= max)
				break;
			String[] items = line.split("\t", -1);
			if (items.length < 9 || !items[0].equals(trailType) || !items[1].equals(language))
				continue;
			TrainStation trainStation = new TrainStation(items[4], items[5], items[3], items[6], 0, 0,
					items[7], items[8], "", 0, 0);
			trainStation.date = items[2];
			list.add(new HistoryLogInfo(items[2], trainStation));
		}
		return list;
	}

	// 刪除某日期, 某車次的紀錄
	public static void deleteRecord(String date, String trainId) {
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : readLines()) {
			String[] items = line.split("\t", -1);
			// Kind is not compared, so TRA and THSR records with this date and train number both
			// go.
			if (items.length > 3 && items[2].equals(date) && items[3].equals(trainId))
				continue;
			lines.add(line);
		}
		FileUtil.writeLine(getFileName(), lines.toArray(new String[0]));
	}
}
