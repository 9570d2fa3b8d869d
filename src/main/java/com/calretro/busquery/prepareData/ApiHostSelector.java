package com.calretro.busquery.prepareData;

// 各城市 API 網址中插入的片段 (主機名稱後綴、參數值前綴); 目前的網址都不需要, 一律為 ""
public class ApiHostSelector {

	// ws.mybustracker<hostSuffix>.co.uk
	public static String hostSuffix() {
		return "";
	}

	// datamall2 BusArrivalv2<getUrlSuffix>?...
	public static String getUrlSuffix() {
		return "";
	}

	// 路線名參數的前綴 (MQS businfo2.jsp, dybusRoute.aspx, BusXMLLine_close.aspx)
	public static String getRoutePrefix() {
		return "";
	}

	// routeIds<getRouteToken>=..., route/<getRouteToken>{id}/estimate
	public static String getRouteToken() {
		return "";
	}

	// 高雄、台南路線代碼的前綴
	public static String getIdPrefix() {
		return "";
	}

	public static String idPrefix() {
		return "";
	}

	// RouteInfo?rid=<getRidPrefix>..., Map?rid=<ridPrefix>...
	public static String getRidPrefix() {
		return "";
	}

	public static String ridPrefix() {
		return "";
	}

	// 公路客運 routeNo=<routeNoPrefix>...
	public static String routeNoPrefix() {
		return "";
	}

	// 台中 RealRoute 查詢的代碼前綴
	public static String getRequestPrefix() {
		return "";
	}
}
