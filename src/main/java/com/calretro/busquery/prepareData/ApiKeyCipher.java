package com.calretro.busquery.prepareData;

// 加密過的 API 金鑰的解碼器。解碼方式不在這份程式碼裡, 所以照原樣交出輸入的字串
public class ApiKeyCipher {

	public static String decrypt(String encrypted) {
		return encrypted;
	}
}
