package com.calretro.busquery.prepareData;

// API 金鑰的解密 (StreetViewAPI.setAPI 的 encoded 金鑰); 沒有解碼程式: 原樣交出
public class ApiKeyCipher {

	public static String decrypt(String key) {
		return key;
	}
}
