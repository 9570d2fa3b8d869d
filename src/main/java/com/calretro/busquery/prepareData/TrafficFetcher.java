package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ZipDownloader;

// FetchThread 的擁有者: 下載路況資料, url 存成檔案 key, 成功與否留在 result
public class TrafficFetcher {
	public boolean result;

	public boolean fetch(String url, String key) {
		return ZipDownloader.downloadFile(url, key);
	}
}
