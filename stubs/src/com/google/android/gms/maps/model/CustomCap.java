// Stand-in for Google Maps' CustomCap: a bitmap drawn at a polyline's end.
package com.google.android.gms.maps.model;

public final class CustomCap extends Cap {
	public final BitmapDescriptor bitmapDescriptor;
	public final float refWidth;

	public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
		this.bitmapDescriptor = bitmapDescriptor;
		this.refWidth = refWidth;
	}
}
