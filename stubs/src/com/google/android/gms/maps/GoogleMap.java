// Stand-in for Google Maps' GoogleMap: keeps what the code adds and calls the code's listeners where a real map would.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

	private final SupportMapFragment mFragment;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<CircleOptions> mCircles = new ArrayList<CircleOptions>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private MapStyleOptions mStyle;
	private boolean mIndoorEnabled = true, mMyLocationEnabled;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraMoveListener mOnCameraMoveListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		mPolylines.add(polyline);
		return polyline;
	}

	/**
	 * The real addCircle returns a Circle; here nothing is returned and the options are kept as
	 * given.
	 */
	public void addCircle(CircleOptions options) {
		mCircles.add(options);
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mCircles.clear();
	}

	/**
	 * Always true here; the real map returns false when the style JSON has problems.
	 */
	public boolean setMapStyle(MapStyleOptions style) {
		mStyle = style;
		return true;
	}

	/**
	 * Always true here; the real map returns false when another map already has indoor maps
	 * enabled.
	 */
	public boolean setIndoorEnabled(boolean enabled) {
		mIndoorEnabled = enabled;
		return true;
	}

	/**
	 * No location-permission check, unlike the real map, which throws SecurityException without
	 * it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		mOnCameraMoveListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/**
	 * Fixed here; the real maximum depends on the map type and the camera's location.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** Moves at once; the camera listener hears of it afterwards on the main thread, as on a real map. */
	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target;
		float zoom = update.zoom;
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			double lngSpan = b.northeast.longitude - b.southwest.longitude;
			if (lngSpan < 0) lngSpan += 360;
			double ySouth = mercatorY(b.southwest.latitude), yNorth = mercatorY(b.northeast.latitude);
			target = new LatLng(mercatorLat((ySouth + yNorth) / 2), b.southwest.longitude + lngSpan / 2);
			// Falls back to the screen size before layout; the real newLatLngBounds(bounds,
			// padding) throws IllegalStateException while the map has no size.
			int[] size = viewSize();
			double w = size[0] - 2 * update.padding, h = size[1] - 2 * update.padding;
			if (w <= 0 || h <= 0) throw new IllegalStateException("View size is too small after padding");
			double tile = 256 * density();
			double zoomX = log2(w * 2 * Math.PI / (Math.toRadians(lngSpan) * tile));
			double zoomY = log2(h * 2 * Math.PI / ((yNorth - ySouth) * tile));
			zoom = (float) Math.min(zoomX, zoomY);
		}
		mCamera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraMoveListener != null) mOnCameraMoveListener.onCameraMove();
			}
		});
	}

	public Projection getProjection() {
		int[] size = viewSize();
		double pixelsPerRadian = 256 * density() * Math.pow(2, mCamera.zoom) / (2 * Math.PI);
		double halfLng = Math.toDegrees(size[0] / 2.0 / pixelsPerRadian);
		double halfY = size[1] / 2.0 / pixelsPerRadian;
		double y = mercatorY(mCamera.target.latitude);
		LatLng southwest, northeast;
		if (halfLng >= 180) {
			southwest = new LatLng(mercatorLat(y - halfY), -180);
			northeast = new LatLng(mercatorLat(y + halfY), 179.999999);
		} else {
			southwest = new LatLng(mercatorLat(y - halfY), mCamera.target.longitude - halfLng);
			northeast = new LatLng(mercatorLat(y + halfY), mCamera.target.longitude + halfLng);
		}
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	// What the map holds and the user's taps, for tests.

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public List<CircleOptions> getCircles() {
		return mCircles;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** A tap on the map. */
	public void clickMap(LatLng point) {
		if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(point);
	}

	/** A tap on a marker: unless the listener consumes it, the map centres on the marker and opens its info window. */
	public void clickMarker(Marker marker) {
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) return;
		moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
		marker.showInfoWindow();
	}

	private int[] viewSize() {
		View view = mFragment.getView();
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0)
			return new int[] { view.getWidth(), view.getHeight() };
		DisplayMetrics metrics = metrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	private float density() {
		return metrics().density;
	}

	private DisplayMetrics metrics() {
		return mFragment.getContext() != null ? mFragment.getContext().getResources().getDisplayMetrics()
				: Resources.getSystem().getDisplayMetrics();
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double mercatorLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(y)));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
