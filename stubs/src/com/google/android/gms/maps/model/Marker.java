// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap mMap;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private float mAnchorU = 0.5f, mAnchorV = 1f;
	private float mZIndex;
	private View mInfoWindow;
	private boolean mInfoWindowShown;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
		mIcon = options.icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	public void setZIndex(float zIndex) {
		mZIndex = zIndex;
	}

	public void remove() {
		mMap.getMarkers().remove(this);
	}

	/** Asks the map's InfoWindowAdapter for the window first, then for its contents, as a real map does. */
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
		if (adapter != null) {
			mInfoWindow = adapter.getInfoWindow(this);
			if (mInfoWindow == null) mInfoWindow = adapter.getInfoContents(this);
		}
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
