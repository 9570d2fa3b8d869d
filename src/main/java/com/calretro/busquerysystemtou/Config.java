/*
 * Holds the app's settings and shared state as static fields read by every screen, plus small
 * helpers that classify route or city codes by their first three characters and report download
 * and database status. The estimate-time downloader and the database loader are reached through
 * here, so these helpers return false or empty while the downloader is missing or the database is
 * not loaded.
 */
package com.calretro.busquerysystemtou;

import android.content.Context;
import android.graphics.Color;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentRouteColor;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The app's settings and state, all static. The start-up (MainActivity) sets the city, the root
 * path and the downloader before any screen reads them.
 */
public class Config {
	// 城市代碼 (路線代碼的前三碼), 第一個為目前城市; cityName 與 cityId 平行. 預設為內附資料庫的台北,
	// MainActivity 換成設定中選的城市
	public static final List<String> taipeiCityId = Arrays.asList("tpe", "tmr");
	public static final List<String> taipeiCityName = Arrays.asList("台北市", "台北捷運");
	/**
	 * Mutable copies of the fixed-size Taipei lists, so they can be changed or resized.
	 */
	public static List<String> cityId = new ArrayList<String>(taipeiCityId);
	public static List<String> cityName = new ArrayList<String>(taipeiCityName);
	// App 的檔案目錄 (常用站牌, 設定, 下載檔)
	public static String rootPath = "/data/data/com.calretro.busquerysystemtou/files";
	// 畫面更新到站時間的週期(秒)
	public static int RefreshTime = 20;
	// 到站時間下載器: 各畫面把路線或站位放進它的佇列
	public static DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();

	// 自己的伺服器 (FeedbackDataFetcher, FeedbackClient, Gr, NextServer 讀取)
	public static String serverAddress = "http://busquery.calretro.com/";

	// 廣告
	public static boolean SHOWADS = true;
	public static boolean limittedAds = false;

	// 顯示選項
	public static boolean bShowLocationId = false;
	public static boolean bDisplaySmallFont = false;
	public static boolean bFullScreenDialog = false;
	public static boolean bUseAddressInGoogleMap = false;
	// "0" 不顯示下一班車資訊
	public static String showNextBus = "1";

	// 1: 在 App 內的地圖/路徑規劃; 其他值交給 Google Map App
	public static int googleMapType = 1;
	public static int googleDirectionType = 1;
	public static boolean enableAPIFlag = true;
	public static boolean enableMapQuest = false;

	// 介紹檔, 伺服器給的設定字串
	public static String introFile = rootPath + "/introduction.txt";
	public static String configString = "";
	// 倫敦到站資料檔的網址前段 (null: 不使用)
	public static ArrayList<String> busArrivalZipFile = null;

	// 裝置序號 (Android 8 起 Build.SERIAL 一律為 "unknown"; 不在此讀取, 資料工具在一般 JVM 上也會載入 Config),
	// 序號檔內容, 套件名稱, App 名稱
	public static String mSerialNo = "unknown";
	public static String sn = "";
	public static String pName = "com.calretro.busquerysystemtou";
	public static String aName = "公車動態查詢";

	// 提示次數
	public static int nShowDrivingLogHint = 0;
	public static int nShowedCarInfoHint = 0;
	// 提示圖片: 種類 -> 圖片名稱 (null: 不顯示提示圖片)
	public static HashMap<String, String> notificationHintPicture = null;

	/**
	 * Stored by setRouteCode for later reads through getRouteCode; starts empty.
	 */
	private static String routeCode = "";

	// 台灣各縣市公車: 路線圖網址由伺服器提供
	private static final List<String> routeMapServerCity = Arrays.asList("tpe", "ntp", "kee", "tao", "tch", "tan", "ksn");
	// 上下車站計費的城市
	private static final List<String> getOnOffFareCity = Arrays.asList("tch", "tao", "tan", "ksn");

	public static AdRequest getAdquest() {
		return new AdRequest.Builder().build();
	}

	public static int getTitleColor(Context context) {
		// A fixed colour; the context is not used.
		return Color.parseColor("#398AFC");
	}

	// 公路客運 (int) 以起訖站票價表計費; 參數可為路線代碼或城市代碼
	public static boolean isIntercityFareCity(String id) {
		// Example: "int123" is true, "tpe123" false, null false.
		return id != null && id.startsWith("int");
	}

	public static boolean isGetOnOffFareCity(String id) {
		// Only the first three characters count: "tch0001" and "tch" both match, while null or
		// shorter strings are false.
		return id != null && id.length() >= 3 && getOnOffFareCity.contains(id.substring(0, 3));
	}

	public static boolean isRouteMapUrlFromServer(String routeId) {
		return routeId != null && routeId.length() >= 3 && routeMapServerCity.contains(routeId.substring(0, 3));
	}

	// 自訂顏色的路線一定顯示顏色; 其他路線依設定 (彩色/黑白)
	public static boolean bShowRouteColor(String routeId) {
		RecentCustomRouteColor.readRouteColor();
		if (RecentCustomRouteColor.getRouteColor(routeId) != null)
			return true;
		String mode = RecentRouteColor.readRecentLanguage();
		// No saved mode counts as colourful; any other value than "colorful" gives black and
		// white.
		return mode == null || mode.equals("colorful");
	}

	public static boolean getDownloadComplete() {
		// False while no downloader is set.
		return downloadEstimateTime != null && downloadEstimateTime.isDownloadComplete();
	}

	public static boolean getDownloadComplete(String queueId) {
		return downloadEstimateTime != null && downloadEstimateTime.isDownloadComplete(queueId);
	}

	public static boolean getDownloadComplete(ArrayList<StopInfo> stopInfoList) {
		if (downloadEstimateTime == null)
			return false;
		// An empty list counts as complete; otherwise every stop's queue must be done.
		for (StopInfo stopInfo : stopInfoList) {
			if (!downloadEstimateTime.isDownloadComplete(DownloadEstimateTime.downloadQueueId(stopInfo)))
				return false;
		}
		return true;
	}

	// 資料庫是否已載入
	public static boolean getDBStatus() {
		return ReadBusInfoDB.isInitialized();
	}

	// 各城市的路線數
	public static ArrayList<String> getDBInfo() {
		ArrayList<String> info = new ArrayList<String>();
		if (!ReadBusInfoDB.isInitialized())
			return info;
		TreeMap<String, Integer> count = new TreeMap<String, Integer>();
		// Counts routes per three-letter city prefix; the TreeMap orders the lines by city code.
		for (Object routeId : ReadBusInfoDB.allRouteIdList) {
			String city = ((String) routeId).substring(0, 3);
			count.put(city, count.containsKey(city) ? count.get(city) + 1 : 1);
		}
		for (String city : count.keySet()) {
			int index = cityId.indexOf(city);
			// A code not in cityId, or past the end of cityName, is shown as the code itself;
			// example: two routes under "tpe" give "台北市(tpe): 2".
			String name = index >= 0 && index < cityName.size() ? cityName.get(index) : city;
			info.add(name + "(" + city + "): " + count.get(city));
		}
		return info;
	}

	public static void setRouteCode(String code) {
		routeCode = code;
	}

	public static String getRouteCode() {
		return routeCode;
	}

	public static String getNotificationHintPicture(String type) {
		if (notificationHintPicture == null)
			return null;
		// Null both when no hint table is loaded and when the type has no picture.
		return notificationHintPicture.get(type);
	}
}
