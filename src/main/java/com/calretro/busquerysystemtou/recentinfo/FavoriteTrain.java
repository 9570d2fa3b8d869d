package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.util.ArrayList;

/**
 * Favourite trains, one file per language: favoriteTrainFile + "Zh_tw" or "En". Each line is
 * "TRA|from@to@type$location" (or THSR); an empty "to" is a station timetable.
 */
public class FavoriteTrain {
	public static String favoriteTrainFile = Config.rootPath + "/favoriteTrain";

	// 該語言中某種列車 (TRA/THSR) 的收藏, 不含前面的 "TRA|"
	public static ArrayList<String> getFavoriteStopList(String language, String routeType) {
		ArrayList<String> list = new ArrayList<String>();
		String[] lines = FileUtil.readLine(favoriteTrainFile + language);
		if (lines == null)
			return list;
		for (String line : lines) {
			if (line.startsWith(routeType + "|"))
				list.add(line.substring(routeType.length() + 1));
		}
		return list;
	}

	// key 為 "TRA|from@to@type"; 沒有迄站的收藏以 from@from 比對
	public static void remove(String key, String language) {
		String[] lines = FileUtil.readLine(favoriteTrainFile + language);
		if (lines == null)
			return;
		ArrayList<String> kept = new ArrayList<String>();
		for (String line : lines) {
			if (!trainKey(line).equals(key))
				kept.add(line);
		}
		FileUtil.writeLine(favoriteTrainFile + language, kept.toArray(new String[0]));
	}

	private static String trainKey(String line) {
		String[] typeAndItem = line.split("\\|", 2);
		if (typeAndItem.length != 2)
			return line;
		String[] items = typeAndItem[1].split("@");
		if (items.length != 3)
			return line;
		String to = items[1].isEmpty() ? items[0] : items[1];
		return typeAndItem[0] + "|" + items[0] + "@" + to + "@" + items[2].split("\\$")[0];
	}
}
