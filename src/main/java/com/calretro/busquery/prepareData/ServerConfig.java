package com.calretro.busquery.prepareData;

import com.calretro.busquerysystemtou.Config;

// 自己的伺服器位址 (時刻表、GTFS 班次方向): App 的設定 Config.serverAddress
public class ServerConfig {
	// "http://主機/"
	public static String getServerAddress() {
		return Config.serverAddress;
	}

	// 不含 "http://" 與結尾 "/" 的主機名稱 (呼叫端自己補上 "http://")
	public static String baseUrl() {
		String host = getServerAddress().replaceFirst("^[a-zA-Z]+://", "");
		return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}
}
