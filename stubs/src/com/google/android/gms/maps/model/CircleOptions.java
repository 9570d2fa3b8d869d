// Stand-in for Google Maps' CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	private LatLng mCenter;
	private double mRadius;
	private float mStrokeWidth = 10;
	private int mStrokeColor = 0xff000000, mFillColor;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	/** radius in metres */
	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}
}
