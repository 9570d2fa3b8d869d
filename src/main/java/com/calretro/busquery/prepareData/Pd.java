package com.calretro.busquery.prepareData;

// 城市分組 (同 CityGroupCheck)
public class Pd {

	public static boolean isLOSGroupCity(String id) {
		return CityGroupCheck.isLOSGroupCity(id);
	}

	public static boolean isNYCGroupCity(String id) {
		return CityGroupCheck.isNYCGroupCity(id);
	}
}
