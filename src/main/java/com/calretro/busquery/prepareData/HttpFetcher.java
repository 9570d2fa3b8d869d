/*
 * Text GET helpers. fetch passes one timeout as both the connect and read limits to
 * UrlParts.fetchText. fetchWithRetry repeats fetch until it gets a non-null body. read is a
 * separate HttpURLConnection GET with its own two timeouts.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.net.HttpURLConnection;
import java.net.URL;

// 自己伺服器的 GET 下載 (BusScheduleParser)
public class HttpFetcher {

	// 網址中的編碼片段沒有解碼程式: 原樣交出
	public static String resolveUrl(String url) {
		return url;
	}

	// 回應內容 (UTF-8); 失敗或非 200 時為 null
	public static String fetch(String url, int timeout) {
		return UrlParts.fetchText(url, timeout, timeout);
	}

	// 最多試 retryCount 次 (至少一次), 每次間隔 500 ms
	public static String fetchWithRetry(String url, int retryCount, int timeout) {
		String result = null;
		// A retryCount of 0 or less still makes one attempt. A count of 3 makes up to three tries
		// with two 500 ms pauses between them.
		for (int i = 0; i < Math.max(1, retryCount); i++) {
			if (i > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt during a pause stops the retries and returns null.
					return null;
				}
			}
			result = fetch(url, timeout);
			if (result != null) break;
		}
		return result;
	}

	static String read(String url, int connectTimeout, int readTimeout) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			return FileUtil.readText(connection.getInputStream());
		} catch (Exception e) {
			return null;
		} finally {
			// The connection is disconnected in finally, on success, on a non-200 status and on an
			// exception alike.
			if (connection != null) connection.disconnect();
		}
	}
}
