// Stand-in for Google Maps' Polyline: a line on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final GoogleMap mMap;
	private final List<LatLng> mPoints;
	private final int mColor;

	public Polyline(GoogleMap map, PolylineOptions options) {
		mMap = map;
		mPoints = new ArrayList<LatLng>(options.points);
		mColor = options.color;
	}

	public List<LatLng> getPoints() {
		// Returns its own stored list, where Google Maps returns a copy.
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public void remove() {
		mMap.getPolylines().remove(this);
	}
}
