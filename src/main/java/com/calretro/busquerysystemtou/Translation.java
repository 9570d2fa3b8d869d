/*
 * Supplies bilingual text in three ways: choosing between a Chinese and an English string by the
 * screen language, looking a fixed phrase up in a built-in pair table, and looking text up in a
 * SynonymProcess table. translateMenu applies the fixed-table lookup to menu titles. The class
 * also holds per-city default favourite-stop groups, and each group method filters that table by
 * the first entry of Config.cityId.
 */
package com.calretro.busquerysystemtou;

import android.view.Menu;
import android.view.MenuItem;

import com.calretro.busquery.train.SynonymProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Picks the Chinese or English text. translation(lang, zh, en) follows the screen's language;
 * translation(text) translates a fixed phrase (either side of a pair in the table below) into the
 * device's language: Chinese when the device language is "zh", English otherwise.
 */
public class Translation {
	// 中文, 英文
	private static final String[][] phrases = {
			{"秒", "sec"}, {"分", "min"}, {"往", "to"},
			{"未發車", "Not Departed"}, {"不停靠", "No Stop"}, {"末班已過", "Last Bus Gone"},
			{"今日停駛", "No Service Today"}, {"未營運", "Not in Service"}, {"即將進站", "Arriving"},
			{"下載中", "Loading"},
			{"未發\n車", "Not\nDeparted"}, {"不停\n靠", "No\nStop"}, {"末班\n已過", "Last\nGone"},
			{"今日\n停駛", "No\nService"}, {"未營\n運", "Not in\nService"}, {"即將\n進站", "Arriv-\ning"},
			{"下載\n中", "Load-\ning"},
			{"目前位置", "Current Location"}, {"移除常用站牌", "Removed from favorites"},
			{"站牌位置", "Stop Location"}, {"站牌位置步行路線", "Walking Path to the Stop"},
			{"附近站牌位置", "Nearby Stops"}, {"捷運預計行車時間", "MRT Travel Time"},
			{"捷運\n預計\n行車\n時間", "MRT\nTravel\nTime"}, {"經過", "Buses via"}, {"的公車", ""},
			{"離下次資料更新", "Next update in"}, {"全部", "All"}, {"去程", "Go"}, {"返程", "Back"},
			{"搭", "Take"}, {"注意", "Notice"}, {"特定商店", "Specific Store"},
			{"發車時刻表", "Departure Schedule"}, {"查無路線圖", "No route map"},
			{"請點選站牌看公車資訊", "Tap a stop to see its buses"}, {"行李寄放", "Luggage Storage"},
			{"請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店", "Say a store name or keyword, e.g.\n\nMcDonald's\nBakery"}
	};
	/**
	 * Maps each Chinese and each English phrase to its pair, so a lookup finds the row from either
	 * side; it stays null until the first single-argument translation call.
	 */
	private static HashMap<String, String[]> phraseMap;

	// 各城市預設的常用站牌群組: 城市, 群組, 路線名稱條件 (%包含, $開頭為, &等於)
	private static final String[][] favoriteStopGroups = {
			{"tpe", "捷運接駁公車", "$紅", "$藍", "$棕", "$綠", "$橘"},
			{"tpe", "幹線公車", "%幹線"}
	};

	/**
	 * Any language string containing "en" in any case, such as "en_US" or "EN", picks English;
	 * null or any other value picks Chinese.
	 */
	public static String translation(String lang, String zh, String en) {
		if (lang != null && lang.toLowerCase().contains("en"))
			return en;
		return zh;
	}

	// 不在表中的文字原樣傳回
	public static String translation(String text) {
		if (text == null)
			return null;
		// The map is filled locally and then assigned in one step; later calls reuse it.
		if (phraseMap == null) {
			HashMap<String, String[]> map = new HashMap<String, String[]>();
			for (String[] phrase : phrases) {
				map.put(phrase[0], phrase);
				map.put(phrase[1], phrase);
			}
			phraseMap = map;
		}
		String[] phrase = phraseMap.get(text);
		if (phrase == null)
			return text;
		// A phrase given in either language comes back in the device's language: "min" on a zh
		// device returns "分", and "分" on any other device returns "min".
		return Locale.getDefault().getLanguage().equals("zh") ? phrase[0] : phrase[1];
	}

	// 依翻譯表 (SynonymProcess, 每行 "中文,英文") 翻譯; 裝置語言為中文或表中沒有時原樣傳回
	public static String translation(String text, SynonymProcess table) {
		if (text == null || table == null || Locale.getDefault().getLanguage().equals("zh"))
			return text;
		// When the table holds several counterparts, the first one the set's iterator yields is
		// used, and a HashSet gives no fixed order.
		HashSet<String> english = table.getSynonymSet().get(text);
		if (english == null || english.isEmpty())
			return text;
		return english.iterator().next();
	}

	/**
	 * Titles not in the fixed table stay as they are; only the items directly in this menu are
	 * visited.
	 */
	public static void translateMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null)
				item.setTitle(translation(item.getTitle().toString()));
		}
	}

	// 目前城市的預設群組, 格式 "城市__群組"
	public static ArrayList<String> getFavoriteStopGroups() {
		ArrayList<String> groups = new ArrayList<String>();
		// With Config.cityId ["tpe"], the result is "tpe__捷運接駁公車" and "tpe__幹線公車"; any other city
		// gives an empty list.
		for (String[] group : favoriteStopGroups) {
			if (isCurrentCity(group[0]))
				groups.add(group[0] + "__" + group[1]);
		}
		return groups;
	}

	/**
	 * The folder is matched against the bare group name, without the city prefix; "幹線公車" in "tpe"
	 * yields a new list ["%幹線"], and an unmatched folder yields null.
	 */
	public static ArrayList<String> getFavoriteStopGroupRoutes(String folder) {
		for (String[] group : favoriteStopGroups) {
			if (isCurrentCity(group[0]) && group[1].equals(folder))
				return new ArrayList<String>(Arrays.asList(group).subList(2, group.length));
		}
		return null;
	}

	public static boolean isDefaultGroup(String folder) {
		return getFavoriteStopGroupRoutes(folder) != null;
	}

	private static boolean isCurrentCity(String city) {
		// Only the first entry of Config.cityId counts; a null or empty list matches no city.
		return Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals(city);
	}
}
