package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;

import java.io.File;

/**
 * Menu items still marked as new (⚡) until the user opens them once. The file holds the names
 * still new, one a line; before it is first written every item is new.
 */
public class NewMenuItem {
	public static final String DISPLAYFONT = "DISPLAYFONT";
	private static final String[] allItems = {DISPLAYFONT};

	static String getFileName() {
		return Config.rootPath + "/newMenuItem.txt";
	}

	public static String readFile() {
		if (!new File(getFileName()).exists())
			return String.join("\n", allItems);
		StringBuilder items = new StringBuilder();
		String[] lines = FileUtil.readLine(getFileName());
		if (lines != null) {
			for (String line : lines) {
				if (items.length() > 0)
					items.append("\n");
				items.append(line);
			}
		}
		return items.toString();
	}

	public static void remove(String item) {
		StringBuilder items = new StringBuilder();
		for (String line : readFile().split("\n")) {
			if (line.isEmpty() || line.equals(item))
				continue;
			if (items.length() > 0)
				items.append("\n");
			items.append(line);
		}
		FileUtil.writeFile(getFileName(), items.toString());
	}
}
