// Stand-in for Google Maps' OnMapReadyCallback (Google Play services are not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
