/*
 * Loads a city's static bus data from headerless comma-separated files in one or more folders and
 * publishes it through static maps that other code reads. initialize parses every folder into
 * local maps first, then assigns them to the static fields under a lock. bInitialized is false
 * while loading and is set to true only after every field is assigned. A row from a later folder
 * replaces an earlier one with the same id. Stop lists go to ReadStopInfo.stopInfoMap, sorted
 * outbound first, then by sequence. The getters read the current maps without locking, and clear
 * swaps in empty maps.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;

// 城市資料庫: 讀入城市資料夾的 route、stop、stoplocation (無標題、逗號分隔),
// 以及選用的 idmap、companycolor、transferdiscount、schedule
public class ReadBusInfoDB {

	/**
	 * Set to false when initialize or clear starts, and set to true only at the end of initialize.
	 */
	public static boolean bInitialized = false;
	public static boolean enableLog = false;

	public static HashSet<String> allRouteIdList = new HashSet<String>();
	public static HashMap<String, StopLocation> stopLocationIdMap = new HashMap<String, StopLocation>();
	public static HashMap<String, ArrayList<RouteInfo>> routeInfoMapByName = new HashMap<String, ArrayList<RouteInfo>>();
	public static HashMap<String, String> londonLaptIdStopId = new HashMap<String, String>();	// idmap: id,對應 id

	static HashMap<String, RouteInfo> routeInfoMap = new HashMap<String, RouteInfo>();
	static HashMap<String, String[]> companyRouteColor = new HashMap<String, String[]>();		// 業者 → {底色, 字色}
	static HashMap<String, String> transferDiscountRoute = new HashMap<String, String>();	// routeId → 轉乘優惠說明

	/**
	 * Serializes initialize and clear; lookups do not take this lock.
	 */
	private static final Object lock = new Object();

	public static void initialize(String path, String lang) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		initialize(paths, lang);
	}

	// lang: "En" 時名稱用英文欄, 其他 (含 null) 用中文
	public static void initialize(ArrayList<String> paths, String lang) {
		synchronized (lock) {
			bInitialized = false;
			// Any language starting with "en" in any case, such as "En" or "english", selects the
			// English columns.
			boolean english = lang != null && lang.toLowerCase(Locale.US).startsWith("en");

			HashSet<String> routeIds = new HashSet<String>();
			HashMap<String, StopLocation> locations = new HashMap<String, StopLocation>();
			HashMap<String, ArrayList<RouteInfo>> routesByName = new HashMap<String, ArrayList<RouteInfo>>();
			HashMap<String, String> idMap = new HashMap<String, String>();
			HashMap<String, RouteInfo> routes = new HashMap<String, RouteInfo>();
			HashMap<String, String[]> companyColors = new HashMap<String, String[]>();
			HashMap<String, String> transferDiscount = new HashMap<String, String>();
			HashMap<String, ArrayList<StopInfo>> stops = new HashMap<String, ArrayList<StopInfo>>();

			for (String path : paths) {
				// Columns are id, longitude, name, latitude, and optionally English name and
				// source name. A row with a bad number is logged and skipped, and nameSrc falls
				// back to the third column.
				for (String[] c : readCsv(path + "/stoplocation", 4)) {
					String nameEng = c.length > 4 ? c[4] : "";
					String name = english && !nameEng.isEmpty() ? nameEng : c[2];
					String nameSrc = c.length > 5 ? c[5] : c[2];
					try {
						locations.put(c[0], new StopLocation(c[0], Double.parseDouble(c[1]), name, Double.parseDouble(c[3]), nameEng, nameSrc));
					} catch (NumberFormatException e) {
						log("stoplocation: " + c[0] + " " + e);
					}
				}

				for (String[] c : readCsv(path + "/route", 4)) {
					String routeId = c[3];
					// Splits off the company after "##". For example, "Blue@@#0000ff##Metro" gives
					// eng[0] "Blue@@#0000ff" and company "Metro". The colour is taken from the
					// Chinese name first, then from the English one.
					String[] eng = (c.length > 4 ? c[4] : "").split("##", 2);
					String company = eng.length > 1 ? eng[1] : "";
					String color = colorOf(c[2]);
					if (color == null) color = colorOf(eng[0]);
					String nameZh = stripColor(c[2]);
					String nameEng = stripColor(eng[0]);
					String destinationEng = c.length > 5 ? c[5] : "";
					String departureEng = c.length > 6 ? c[6] : "";
					String nameSrc = stripColor(c.length > 7 ? c[7] : c[2]);

					String name = english && !nameEng.isEmpty() ? nameEng : nameZh;
					String departure = english && !departureEng.isEmpty() ? departureEng : c[1];
					String destination = english && !destinationEng.isEmpty() ? destinationEng : c[0];
					RouteInfo ri = new RouteInfo(routeId, name, nameEng, departure, destination, departureEng, destinationEng, color, null);
					ri.nameSrc = nameSrc;
					ri.companyName = company;
					ri.companyNameEn = company;
					// The extra text is whatever the source name adds after the Chinese name. For
					// example, name "5" with source "5 Night" gives "Night".
					if (nameSrc.startsWith(nameZh) && nameSrc.length() > nameZh.length()) {
						ri.extraRouteInfo = nameSrc.substring(nameZh.length()).trim();
					}
					// A repeated routeId replaces the earlier RouteInfo in routes, but
					// routesByName keeps both the old and the new object under the name.
					routes.put(routeId, ri);
					routeIds.add(routeId);
					ArrayList<RouteInfo> sameName = routesByName.get(name);
					if (sameName == null) {
						sameName = new ArrayList<RouteInfo>();
						routesByName.put(name, sameName);
					}
					sameName.add(ri);
				}

				for (String[] c : readCsv(path + "/stop", 5)) {
					try {
						// Column order is goBack, sequenceNo, routeId, stopId, stopLocationId.
						// Estimates start at -99, and a row whose sequence is not an integer is
						// logged and skipped.
						StopInfo stopInfo = new StopInfo(c[2], c[3], c[4], c[0], Integer.parseInt(c[1].trim()), -99, null, null);
						ArrayList<StopInfo> list = stops.get(c[2]);
						if (list == null) {
							list = new ArrayList<StopInfo>();
							stops.put(c[2], list);
						}
						list.add(stopInfo);
					} catch (NumberFormatException e) {
						log("stop: " + c[3] + " " + e);
					}
				}

				for (String[] c : readCsv(path + "/idmap", 2)) {
					idMap.put(c[0], c[1]);
				}
				for (String[] c : readCsv(path + "/companycolor", 3)) {
					companyColors.put(c[0], new String[] {c[1], c[2]});
				}
				for (String[] c : readCsv(path + "/transferdiscount", 2)) {
					transferDiscount.put(c[0], c[1]);
				}
				// schedule: routeId,組別 (0 平日去程, 1 平日返程, 2 假日去程, 3 假日返程),HH:mm
				for (String[] c : readCsv(path + "/schedule", 3)) {
					RouteInfo ri = routes.get(c[0]);
					if (ri == null) continue;
					// The four time lists are created on the route's first schedule row. Rows for
					// routes not loaded yet are ignored.
					if (ri.schedule == null) {
						ri.schedule = new ArrayList<ArrayList<String>>();
						for (int i = 0; i < 4; i++) ri.schedule.add(new ArrayList<String>());
					}
					try {
						// A group that is not a number, or falls outside 0 to 3, throws. It is
						// caught as a RuntimeException, and only that row is lost.
						ri.schedule.get(Integer.parseInt(c[1].trim())).add(c[2]);
					} catch (RuntimeException e) {
						log("schedule: " + c[0] + " " + e);
					}
				}
			}

			for (ArrayList<StopInfo> list : stops.values()) {
				Collections.sort(list, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo s1, StopInfo s2) {
						// goBack is compared as text, so "0" comes before "1", and ties are
						// ordered by sequence number.
						int c = s1.goBack.compareTo(s2.goBack);
						return c != 0 ? c : Integer.compare(s1.sequenceNo, s2.sequenceNo);
					}
				});
			}

			// All fields are swapped in together after parsing, so readers never see a map that is
			// still being filled.
			allRouteIdList = routeIds;
			stopLocationIdMap = locations;
			routeInfoMapByName = routesByName;
			londonLaptIdStopId = idMap;
			routeInfoMap = routes;
			companyRouteColor = companyColors;
			transferDiscountRoute = transferDiscount;
			ReadStopInfo.stopInfoMap = stops;
			log("initialize " + paths + ": " + routes.size() + " routes, " + locations.size() + " stop locations");
			bInitialized = true;
		}
	}

	public static boolean isInitialized() {
		return bInitialized;
	}

	/**
	 * Leaves ReadStopInfo.stopInfoMap as it is; that class has its own clear.
	 */
	public static void clear() {
		synchronized (lock) {
			bInitialized = false;
			allRouteIdList = new HashSet<String>();
			stopLocationIdMap = new HashMap<String, StopLocation>();
			routeInfoMapByName = new HashMap<String, ArrayList<RouteInfo>>();
			londonLaptIdStopId = new HashMap<String, String>();
			routeInfoMap = new HashMap<String, RouteInfo>();
			companyRouteColor = new HashMap<String, String[]>();
			transferDiscountRoute = new HashMap<String, String>();
		}
	}

	public static RouteInfo getRouteInfo(String routeId) {
		return routeInfoMap.get(routeId);
	}

	// 站位; 捷運站的 "<id>@@<秒數>" 以 id 查
	public static StopLocation getStopLocation(String stopLocationId) {
		if (stopLocationId == null) return null;
		// For example, "M12@@90" is looked up as "M12".
		int index = stopLocationId.indexOf("@@");
		return stopLocationIdMap.get(index >= 0 ? stopLocationId.substring(0, index) : stopLocationId);
	}

	// 同名的多條路線 (支線), 每個路線名一行: 路線名,routeId,routeId...
	public static String makeSubRouteIdCsv() {
		// A TreeMap orders the lines by source name, and ids are sorted within a line. Names with
		// a single route are left out, so routes R1 and R2 named "Red" give "Red,R1,R2".
		TreeMap<String, ArrayList<String>> byName = new TreeMap<String, ArrayList<String>>();
		for (RouteInfo ri : routeInfoMap.values()) {
			ArrayList<String> ids = byName.get(ri.nameSrc);
			if (ids == null) {
				ids = new ArrayList<String>();
				byName.put(ri.nameSrc, ids);
			}
			ids.add(ri.routeId);
		}
		StringBuilder sb = new StringBuilder();
		for (String name : byName.keySet()) {
			ArrayList<String> ids = byName.get(name);
			if (ids.size() < 2) continue;
			Collections.sort(ids);
			if (sb.length() > 0) sb.append("\n");
			sb.append(name);
			for (String id : ids) sb.append(",").append(id);
		}
		return sb.toString();
	}

	// 城市 (站位 id 前綴) 中名稱含 name 的站名, 不分大小寫
	public static HashSet<String> getPossibleStopName(String city, String name) {
		HashSet<String> result = new HashSet<String>();
		// name must not be null. A null city searches every stop. Matching is a case-insensitive
		// substring test on name or nameSrc, and the display names are returned without
		// duplicates.
		String key = name.toLowerCase(Locale.US);
		for (StopLocation sl : stopLocationIdMap.values()) {
			if (city != null && !sl.locationId.startsWith(city)) continue;
			if (sl.name.toLowerCase(Locale.US).contains(key) || sl.nameSrc.toLowerCase(Locale.US).contains(key)) {
				result.add(sl.name);
			}
		}
		return result;
	}

	// 路線業者的底色 (rrggbb, 無 "#"), 沒有時為 null
	public static String getCompanyRouteColor(String routeId) {
		String[] colors = companyColorOf(routeId);
		return colors != null ? colors[0] : null;
	}

	public static String getCompanyRouteTextColor(String routeId) {
		String[] colors = companyColorOf(routeId);
		return colors != null ? colors[1] : null;
	}

	private static String[] companyColorOf(String routeId) {
		RouteInfo ri = getRouteInfo(routeId);
		// Null when the route is unknown or its company has no row in companycolor.
		return ri != null ? companyRouteColor.get(ri.companyName) : null;
	}

	public static boolean isTransferDiscountRoute(String routeId) {
		return transferDiscountRoute.containsKey(routeId);
	}

	// 轉乘優惠說明, "f:" 開頭的原樣顯示
	public static String getTransferDiscountRouteInfo(String routeId) {
		return transferDiscountRoute.get(routeId);
	}

	// 今日不營運的路線名 → 起訖站, 查無時為 null
	public static String getNoServiceRouteNameLongName(String name) {
		ArrayList<RouteInfo> routes = routeInfoMapByName.get(name);
		if (routes == null || routes.isEmpty()) return null;
		// Uses the first route with that name. longName is preferred, otherwise the text is
		// "departure - destination".
		RouteInfo ri = routes.get(0);
		return ri.longName != null ? ri.longName : ri.departure + " - " + ri.destination;
	}

	public static void log(String msg) {
		if (enableLog) {
			System.out.println(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + msg);
		}
	}

	// 檔案的每一行切成欄位, 欄位少於 minColumns 的行略過; 檔案不存在時為空
	private static ArrayList<String[]> readCsv(String file, int minColumns) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String[] lines = FileUtil.readLine(file);
		if (lines == null) return rows;
		for (String line : lines) {
			// Passing -1 keeps trailing empty columns, so "a,b,," gives four columns and passes a
			// minimum of 4.
			String[] columns = line.split(",", -1);
			if (columns.length >= minColumns) rows.add(columns);
		}
		return rows;
	}

	// "名稱@@#rrggbb" 的顏色
	private static String colorOf(String name) {
		int index = name.indexOf("@@");
		if (index < 0) return null;
		// For example, "紅線@@#ff0000" gives "#ff0000", "R@@00ff00" gives "#00ff00", and "R@@" gives
		// null.
		String color = name.substring(index + 2).trim();
		if (color.isEmpty()) return null;
		return color.startsWith("#") ? color : "#" + color;
	}

	private static String stripColor(String name) {
		int index = name.indexOf("@@");
		return index >= 0 ? name.substring(0, index) : name;
	}
}
