/*
 * Supplies the path pieces that callers such as RouteHtmlLoader.fetchHtml put around a program
 * name when building an own-server URL. fetchText hands the request straight to HttpFetcher.read.
 */
package com.calretro.busquery.prepareData;

// 自己伺服器網址的路徑片段 (位址與程式名稱之間、程式名稱之後); 目前都不需要, 一律為 ""
public class UrlParts {

	public static String getPrefix() {
		return "";
	}

	public static String getSuffix() {
		return "";
	}

	public static String pathPrefix() {
		return "";
	}

	public static String pathSuffix() {
		return "";
	}

	// 回應內容 (UTF-8); 失敗或非 200 時為 null
	public static String fetchText(String url, int connectTimeout, int readTimeout) {
		return HttpFetcher.read(url, connectTimeout, readTimeout);
	}
}
