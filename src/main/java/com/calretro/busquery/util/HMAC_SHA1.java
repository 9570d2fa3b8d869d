/*
 * Builds the date and signature for header-signed requests: getServerTime gives the GMT date
 * string, and getSignature signs that exact string prefixed with "x-date: ".
 */
package com.calretro.busquery.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// PTX/TDX 的 HMAC 簽章: Base64(HMAC-SHA1(金鑰, "x-date: " + 日期))
public class HMAC_SHA1 {

	// 現在時間, RFC-1123 格式的 GMT, 例如 "Tue, 05 Mar 2024 10:00:00 GMT"
	public static String getServerTime() {
		// Locale.US keeps English day and month names whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	/**
	 * On any failure it prints the error and returns an empty string rather than throwing.
	 */
	public static String getSignature(String key, String xDate) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] hash = mac.doFinal(("x-date: " + xDate).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (Exception e) {
			System.err.println("HMAC_SHA1: " + e);
			return "";
		}
	}
}
