/*
 * Turns one free-text question into an intention code and the data to show for it, using the
 * loaded city database and the caller's position. The constructor takes the intention from a
 * preset name when one matches, then calls understand. understand matches route names, stop names
 * and a "from A to B" pattern, and when no intention is preset it picks one by keyword priority.
 * It then fills stopInfoList, nearStopList or fromStation and toStation. When nothing usable is
 * found, intentionType stays UNKNOWN and response holds a help text; callers read the results
 * through the getters and public fields.
 */
package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 對話管理: 依城市資料庫與目前位置, 把一句問句解析成意圖與要顯示的資料 (ShowDetailInfo.showDetailInfo 依意圖開畫面)
// 意圖類型: 0 路線的站牌, 1 路線清單, 2 附近站牌, 3 到站時間, 4 從A到B (路線規劃), -1 無法理解 (回覆說明)
public class DialogueManager {
	/**
	 * Each constant is the index of its name in intentionNames.
	 */
	public static final int ROUTESTOP = 0;
	public static final int ROUTELIST = 1;
	public static final int NEARSTOP = 2;
	public static final int ARRIVALBUS = 3;
	public static final int DIRECTION = 4;
	public static final int UNKNOWN = -1;

	// 預設意圖的名稱 (DefaultIntention), 依序對應意圖類型 0~4; 有名稱時不必從問句判斷意圖
	public static final String[] intentionNames = {"RouteStop", "RouteList", "NearStop", "NearestBus", "Direction"};

	static final String[] nearStopWords = {"附近", "周邊", "旁邊", "near"};
	static final String[] nextBusWords = {"最近一班", "下一班", "何時", "幾分", "多久", "到站", "next bus", "when", "arriv"};
	static final String[] fillerWords = {"公車", "路線", "號", "路", "的", "bus", "route", "?", "？"};
	/**
	 * The greedy first group stops at the last "到". For example, "從台北車站到101" gives "台北車站" and
	 * "101". It is matched against the raw query, not the normalized one.
	 */
	static final Pattern directionPattern = Pattern.compile("從?(.*)到(.+)");

	public String query;
	public double lat;
	public double log;
	public String fromStation = null;
	public String toStation = null;

	String mLanguage;
	int intentionType = UNKNOWN;
	ArrayList<StopInfo> stopInfoList = null;
	HashMap<String, ArrayList<StopInfo>> nearStopList = null;
	String response = null;

	// intentionName 為 null 或不認得時由問句判斷意圖
	public DialogueManager(String query, String intentionName, double lat, double log, String language) {
		this.query = query == null ? "" : query.trim();
		this.lat = lat;
		this.log = log;
		mLanguage = language;
		int type = UNKNOWN;
		// A name that does not match leaves type UNKNOWN, so understand infers the intention from
		// the text.
		for (int i = 0; i < intentionNames.length; i++) {
			if (intentionNames[i].equals(intentionName))
				type = i;
		}
		understand(type);
	}

	public int getIntentionType() {
		return intentionType;
	}

	public ArrayList<StopInfo> getStopInfoList() {
		return stopInfoList;
	}

	public HashMap<String, ArrayList<StopInfo>> getNearStopList() {
		return nearStopList;
	}

	public String getResponse() {
		return response;
	}

	void understand(int type) {
		String q = normalize(query);
		ArrayList<RouteInfo> routes = matchRouteName(q);
		// An empty query skips stop matching, which would otherwise search the stop names with an
		// empty text.
		ArrayList<StopLocation> stops = q.isEmpty() ? new ArrayList<StopLocation>() : matchStop(q);
		Matcher direction = directionPattern.matcher(query);
		boolean bDirection = direction.find();

		if (type == UNKNOWN) {
			// Order of checks: nearby words, next-bus words, full route names (one gives its
			// stops, several give a list), the direction pattern, partial route names, then stop
			// names. The partial branch reassigns routes, so the switch uses those matches.
			if (containsAny(q, nearStopWords))
				type = NEARSTOP;
			else if (containsAny(q, nextBusWords))
				type = ARRIVALBUS;
			else if (routes.size() > 0)
				type = routes.size() == 1 ? ROUTESTOP : ROUTELIST;
			else if (bDirection)
				type = DIRECTION;
			else if ((routes = matchPartialRouteName(q)).size() > 0)
				type = ROUTELIST;
			else if (stops.size() > 0)
				type = ARRIVALBUS;
		}

		switch (type) {
			case ROUTESTOP:
				if (routes.isEmpty())
					break;
				// 句中有這條路線的站牌時, 從該站牌的方向開始
				ArrayList<RouteInfo> route = new ArrayList<RouteInfo>(routes.subList(0, 1));
				stopInfoList = stopInfoAt(stops, route);
				for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(route.get(0).routeId)) {
					if (!stopInfoList.contains(stopInfo))
						stopInfoList.add(stopInfo);
				}
				// A preset RouteStop with no matching route or no stops ends as UNKNOWN and gets
				// the help text.
				intentionType = stopInfoList.isEmpty() ? UNKNOWN : ROUTESTOP;
				break;
			case ROUTELIST:
				// Adds one entry per route, its first stop, which is outbound because of the load
				// sort. Routes without stops are left out.
				stopInfoList = new ArrayList<StopInfo>();
				for (RouteInfo routeInfo : routes) {
					ArrayList<StopInfo> routeStops = ReadStopInfo.getStopInfoByRouteId(routeInfo.routeId);
					if (!routeStops.isEmpty())
						stopInfoList.add(routeStops.get(0));
				}
				intentionType = stopInfoList.isEmpty() ? UNKNOWN : ROUTELIST;
				break;
			case NEARSTOP:
				// 指名站牌時找該站牌附近, 否則找目前位置附近
				if (!stops.isEmpty()) {
					// This overwrites the public lat and log, so callers see the named stop's
					// position instead of their own.
					lat = stops.get(0).lat;
					log = stops.get(0).lon;
				}
				nearStopList = Util.getNearestStop(lat, log);
				intentionType = NEARSTOP;
				break;
			case ARRIVALBUS:
				if (!stops.isEmpty()) {
					stopInfoList = stopInfoAt(stops, routes);
				} else {
					stopInfoList = new ArrayList<StopInfo>();
					for (StopInfo stopInfo : Util.getTransferStopInfo(lat, log, Util.NearestThreshold)) {
						// RouteInfo objects are compared by identity. Both sides come from
						// ReadBusInfoDB's maps, so the same route gives the same object.
						if (routes.isEmpty() || routes.contains(ReadBusInfoDB.getRouteInfo(stopInfo.routeId)))
							stopInfoList.add(stopInfo);
					}
				}
				// Set even when the list is empty, so the caller shows an empty arrival list
				// rather than the help text.
				intentionType = ARRIVALBUS;
				break;
			case DIRECTION:
				// A preset Direction whose query lacks "到" leaves fromStation and toStation null.
				if (bDirection) {
					fromStation = direction.group(1);
					toStation = direction.group(2);
				}
				intentionType = DIRECTION;
				break;
		}
		if (intentionType == UNKNOWN)
			response = makeResponse();
	}

	String makeResponse() {
		String example = "212";
		ArrayList<String> routeIds = new ArrayList<String>(ReadBusInfoDB.allRouteIdList);
		Collections.sort(routeIds);
		// The example is the name of the lowest routeId in text order, falling back to "212" when
		// no routes are loaded.
		if (!routeIds.isEmpty() && ReadBusInfoDB.getRouteInfo(routeIds.get(0)) != null)
			example = ReadBusInfoDB.getRouteInfo(routeIds.get(0)).name;
		if (mLanguage != null && mLanguage.toLowerCase(Locale.US).contains("en"))
			return "Sorry, \"" + query + "\" is not understood. You may ask:\n" + example
					+ "\nNearby bus stops\nWhen is the next bus\nA stop name";
		return "抱歉，無法理解「" + query + "」。可以這樣問:\n" + example
				+ "\n附近有什麼公車站牌\n最近一班公車何時來\n站牌名稱\n從A到B";
	}

	// 句中出現的最長路線名稱 (名稱、英文名稱或原始名稱), 同名的各條路線
	ArrayList<RouteInfo> matchRouteName(String q) {
		ArrayList<RouteInfo> result = new ArrayList<RouteInfo>();
		int bestLength = 0;
		// Names shorter than the best match found so far are skipped, a longer name clears the
		// result, and an equal length adds the route. Example: for "212 express", the route "212
		// express" beats the route "212".
		for (RouteInfo routeInfo : allRoutes()) {
			for (String name : new String[] {routeInfo.name, routeInfo.nameEng, routeInfo.nameSrc}) {
				String n = normalize(name);
				if (n.isEmpty() || n.length() < bestLength || !containsWord(q, n))
					continue;
				if (n.length() > bestLength) {
					result.clear();
					bestLength = n.length();
				}
				if (!result.contains(routeInfo))
					result.add(routeInfo);
			}
		}
		return result;
	}

	// 只有路線名稱的一部分 (例如 "21"): 英數以開頭比對, 其他以包含比對
	ArrayList<RouteInfo> matchPartialRouteName(String q) {
		ArrayList<RouteInfo> result = new ArrayList<RouteInfo>();
		String token = q;
		for (String word : fillerWords)
			token = token.replace(normalize(word), "");
		token = token.trim();
		if (token.isEmpty())
			return result;
		boolean bAlphaNumeric = token.matches("[a-z0-9]+");
		for (RouteInfo routeInfo : allRoutes()) {
			String n = normalize(routeInfo.name);
			if (bAlphaNumeric ? n.startsWith(token) : n.contains(token))
				result.add(routeInfo);
		}
		return result;
	}

	// 句中出現的最長站名的各站位; 沒有時為名稱含有整句的站位
	ArrayList<StopLocation> matchStop(String q) {
		// Candidates come from the raw query. If no candidate name appears in the normalized
		// query, all candidates are returned.
		ArrayList<StopLocation> candidates = Util.matchStopName(query);
		String best = null;
		for (StopLocation stopLocation : candidates) {
			for (String name : new String[] {stopLocation.name, stopLocation.nameEng}) {
				String n = normalize(name);
				if (!n.isEmpty() && q.contains(n) && (best == null || n.length() > best.length()))
					best = n;
			}
		}
		if (best == null)
			return candidates;
		ArrayList<StopLocation> result = new ArrayList<StopLocation>();
		// Keeps every location whose name equals the best match, so two platforms with the same
		// name both stay.
		for (StopLocation stopLocation : candidates) {
			if (normalize(stopLocation.name).equals(best) || normalize(stopLocation.nameEng).equals(best))
				result.add(stopLocation);
		}
		return result;
	}

	// 這些站位上各路線的站牌; routes 不為空時只取這些路線
	ArrayList<StopInfo> stopInfoAt(ArrayList<StopLocation> stops, ArrayList<RouteInfo> routes) {
		HashSet<String> locationIds = new HashSet<String>();
		for (StopLocation stopLocation : stops)
			locationIds.add(stopLocation.locationId);
		ArrayList<StopInfo> result = new ArrayList<StopInfo>();
		if (locationIds.isEmpty())
			return result;
		for (RouteInfo routeInfo : allRoutes()) {
			if (!routes.isEmpty() && !routes.contains(routeInfo))
				continue;
			for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeInfo.routeId)) {
				String id = stopInfo.stopLocationId;
				// Removes the "@@seconds" travel-time suffix so the id matches a StopLocation id.
				if (id.contains("@@"))
					id = id.substring(0, id.indexOf("@@"));
				if (locationIds.contains(id))
					result.add(stopInfo);
			}
		}
		return result;
	}

	// 依路線代碼排序的所有路線
	static ArrayList<RouteInfo> allRoutes() {
		// Sorted as text, so "10" comes before "9".
		ArrayList<String> routeIds = new ArrayList<String>(ReadBusInfoDB.allRouteIdList);
		Collections.sort(routeIds);
		ArrayList<RouteInfo> routes = new ArrayList<RouteInfo>();
		for (String routeId : routeIds) {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			if (routeInfo != null)
				routes.add(routeInfo);
		}
		return routes;
	}

	static String normalize(String s) {
		if (s == null)
			return "";
		// Removes punctuation and lowercases the text, so "Route 5!" becomes "route 5".
		return DBBusInfoToApiAi.removeSpecialChar(s).trim().toLowerCase(Locale.US);
	}

	static boolean containsAny(String q, String[] words) {
		for (String word : words) {
			if (q.contains(normalize(word)))
				return true;
		}
		return false;
	}

	// 英數的名稱前後不能緊接英數字, 所以 "21" 不會在 "212" 中找到
	static boolean containsWord(String q, String name) {
		// For q "212 bus" and name "21", the only hit is at 0, and q[2] is the digit '2', so the
		// result is false. For name "212", the next character is a space, so the result is true.
		// Names that do not start or end with a letter or digit skip that side's boundary check.
		for (int i = q.indexOf(name); i >= 0; i = q.indexOf(name, i + 1)) {
			int end = i + name.length();
			boolean startOk = i == 0 || !isAlphaNumeric(name.charAt(0)) || !isAlphaNumeric(q.charAt(i - 1));
			boolean endOk = end == q.length() || !isAlphaNumeric(name.charAt(name.length() - 1)) || !isAlphaNumeric(q.charAt(end));
			if (startOk && endOk)
				return true;
		}
		return false;
	}

	static boolean isAlphaNumeric(char c) {
		// Only lowercase ASCII is tested, because every text is lowercased by normalize first.
		return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
	}
}
