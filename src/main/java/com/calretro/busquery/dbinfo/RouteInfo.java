package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

// 路線: route 檔的一行 (destination,departure,name,routeId,english[##業者],destinationen,departureen,nameSrc)
public class RouteInfo {
	public String routeId;
	public String name;				// 依載入語言的路線名, 已去掉 "@@#rrggbb"
	public String nameEng;
	public String nameSrc;
	public String departure;		// 起點, 可為 "站名##代碼"
	public String destination;		// 終點
	public String departureEng;
	public String destinationEng;
	public String companyName = "";	// english 欄 "##" 之後的業者
	public String companyNameEn = "";
	public String color;			// "#rrggbb", 沒有則為 null
	public String longName;
	String extraRouteInfo = "";
	ArrayList<ArrayList<String>> schedule;

	public RouteInfo(String routeId, String name, String nameEng, String departure, String destination,
			String departureEng, String destinationEng, String color, String longName) {
		this.routeId = routeId;
		this.name = name;
		this.nameEng = nameEng;
		this.nameSrc = name;
		this.departure = departure;
		this.destination = destination;
		this.departureEng = departureEng;
		this.destinationEng = destinationEng;
		this.color = color;
		this.longName = longName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getNameSrc() {
		return nameSrc;
	}

	// 原始路線名在路線名之後多出的文字, 例如 "307(莒光)" 的 "(莒光)"
	public String getExtraRouteInfo() {
		return extraRouteInfo;
	}

	// 時刻表: 平日去程、平日返程、假日去程、假日返程四組 "HH:mm", 沒有 schedule 檔時為 null
	public ArrayList getSchedule() {
		return schedule;
	}
}
