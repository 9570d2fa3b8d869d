/*
 * Tracks the device position for callers by registering for updates from the enabled GPS and
 * network providers and keeping whichever fix arrived last. The constructor seeds that fix with
 * the newer of the two last-known locations. onLocationChanged then overwrites it and forwards
 * each update to the optional listener. Callers check canGetLocation before reading coordinates
 * and call stopUsingGPS to unregister.
 */
package com.calretro.busquerysystemtou.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * 目前位置: 取 LocationManager 最新的已知位置 (GPS 與網路), 並持續接收更新直到 stopUsingGPS;
 * 呼叫者以 setSimulatedLocation 設定模擬位置時 (MainActivity.mUseSimulatedMyLocation), 改回傳模擬位置.
 */
public class GPSTracker implements LocationListener {
	/**
	 * Updates arrive at most every 30 seconds (30000 ms) and only after moving 10 meters.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 30;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final LocationListener mListener;
	private LocationManager locationManager;
	private Location location;
	private boolean useSimulatedLocation = false;
	private double simulatedLat, simulatedLog;

	// listener 可為 null; 否則位置更新時一併通知
	public GPSTracker(Context context, LocationListener listener) {
		mListener = listener;
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// GPS is tried first, but the kept fix is picked by timestamp, not by provider.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (!locationManager.isProviderEnabled(provider)) {
					continue;
				}
				// Callbacks are delivered on the main looper, so location is written on the UI
				// thread.
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (Exception e) {
			// 沒有定位權限或沒有定位服務: 無法取得位置
		}
	}

	public void setSimulatedLocation(boolean use, double lat, double log) {
		useSimulatedLocation = use;
		simulatedLat = lat;
		simulatedLog = log;
	}

	public boolean canGetLocation() {
		// True as soon as either a simulated position is set or any fix was received.
		return useSimulatedLocation || location != null;
	}

	public double getLatitude() {
		if (useSimulatedLocation) {
			return simulatedLat;
		}
		// A 0.0 result can't be told apart from a real coordinate, which is why canGetLocation
		// exists.
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		if (useSimulatedLocation) {
			return simulatedLog;
		}
		return location != null ? location.getLongitude() : 0.0;
	}

	public void stopUsingGPS() {
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// Any new fix replaces the old one, whatever its provider or accuracy.
		location = newLocation;
		if (mListener != null) {
			mListener.onLocationChanged(newLocation);
		}
	}
}
