package com.calretro.busquery.prepareData;

// 自己的伺服器位址 (時刻表、GTFS 班次方向); 與 App 的 Config.serverAddress 同值
// (busquery.* 不引用 App 的套件, 兩邊要一起改)
public class ServerConfig {
	public static String serverAddress = "http://busquery.calretro.com/";

	// "http://主機/"
	public static String getServerAddress() {
		return serverAddress;
	}

	// 不含 "http://" 與結尾 "/" 的主機名稱 (呼叫端自己補上 "http://")
	public static String baseUrl() {
		String host = serverAddress.replaceFirst("^[a-zA-Z]+://", "");
		return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}
}
