package com.calretro.busquery.prepareData;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Trust manager that accepts every certificate (BusScheduleUpdater.installTrustAllSsl puts it in the
// default SSL socket factory before each https download).
class TrustAllManager4 implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
