// Stand-in for Google Maps' SupportMapFragment: a plain "[map]" view, and a GoogleMap handed out on the main looper.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("[map]");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.DKGRAY);
		view.setBackgroundColor(0xFFD8EFD0);
		return view;
	}

	/** Like the real map: each call gets onMapReady later, on the main thread, always with the same map. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null) mMap = new GoogleMap(this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
