/*
 * Keeps per-route colour pairs in a static map loaded from one file. On load it drops lines that
 * do not split into three parts, and lines whose colours are not integers. addRouteColor and
 * removeRouteColor reload the file first, change the map, then write every entry back, so changes
 * on disk since the last load are kept.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.util.HashMap;

/**
 * The colours the user set for single routes: a line "routeId,textColor,backgroundColor" each.
 * readRouteColor loads the file; getRouteColor answers from what was loaded.
 */
public class RecentCustomRouteColor {
	/**
	 * Empty until readRouteColor runs, so getRouteColor answers null for every route before the
	 * first load.
	 */
	private static HashMap<String, Integer[]> routeColor = new HashMap<String, Integer[]>();

	static String getFileName() {
		return Config.rootPath + "/customRouteColor.txt";
	}

	public static void readRouteColor() {
		HashMap<String, Integer[]> colors = new HashMap<String, Integer[]>();
		String[] lines = FileUtil.readLine(getFileName());
		if (lines != null) {
			for (String line : lines) {
				String[] items = line.split(",");
				if (items.length != 3)
					continue;
				try {
					colors.put(items[0], new Integer[]{Integer.parseInt(items[1]), Integer.parseInt(items[2])});
				} catch (NumberFormatException e) {
				}
			}
		}
		// The map is replaced whole, so routes no longer in the file vanish from getRouteColor
		// after a reload.
		routeColor = colors;
	}

	// {文字顏色, 背景顏色}, 沒有設定時傳回 null
	public static Integer[] getRouteColor(String routeId) {
		return routeColor.get(routeId);
	}

	public static void addRouteColor(String routeId, Integer textColor, Integer backgroundColor) {
		readRouteColor();
		routeColor.put(routeId, new Integer[]{textColor, backgroundColor});
		writeRouteColor();
	}

	public static void removeRouteColor(String routeId) {
		readRouteColor();
		routeColor.remove(routeId);
		writeRouteColor();
	}

	private static void writeRouteColor() {
		String[] lines = new String[routeColor.size()];
		int i = 0;
		for (String routeId : routeColor.keySet()) {
			Integer[] colors = routeColor.get(routeId);
			// Lines are written in the HashMap's iteration order, so the file's earlier line order
			// is not kept.
			lines[i++] = routeId + "," + colors[0] + "," + colors[1];
		}
		FileUtil.writeLine(getFileName(), lines);
	}
}
