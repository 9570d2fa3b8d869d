/*
 * Draws a route between two points on a GoogleMap, or a single labelled marker for camera types.
 * processWalkPathOnMap stores names, coordinates and the map in fields, then starts
 * ProcessWalkTask. The task queries transit directions in the background and may fall back to a
 * MapQuest walking path, kept in mPolyLineWalkPath and mExtraMsg. On the UI thread, onPostExecute
 * hands the first direction item, or null, to showStopWalkPathOnMap. That method places one marker
 * per stop, draws a polyline and later calls setProperZoomLevel, which steps the zoom outward from
 * the map's maximum until the markers fit.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.adaptor.AdaptorDirection;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ShowWalkPathOnMap {

    public Activity mActivity;
    GoogleMap mMap;
    ArrayList<LatLng> mPolyLineWalkPath;

    /**
     * Both zoom limits are static and are overwritten from the map in showStopWalkPathOnMap before
     * setProperZoomLevel reads them, so the values set here are replaced on that path.
     */
    private static float MAP_ZOOM_MAX = 3;
    private static float MAP_ZOOM_MIN = 21;
    /**
     * Holds the markers of the latest route; setProperZoomLevel counts them to decide when to stop
     * zooming out.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    public ProgressDialog barProgressDialog;
    public Context mContext;
    public boolean bShowDetailMarkerInfo = true;
    public String mStartName;
    public String mStopName;
    public String mExtraMsg = null;
    public TextView mTvExtraMsg;

    public String mLanguage;
    public String mType;

    public double mLat;
    public double mLog;
    public double mLat2;
    public double mLog2;
    public LatLng mLoc;

    /**
     * Must be called on the UI thread, because it runs an AsyncTask. For camera types mMap and the
     * coordinate fields are not set, so showStopWalkPathOnMap relies on the other branch having
     * run first.
     */
    public void processWalkPathOnMap(GoogleMap googleMap, Context context,
                                     Activity showActivity,
                                     String iniStartName, String endStopName,
                                     double iniLatitude, double iniLongitude,
                                     double endLatitude, double endLongitude,
                                     String language, String type,
                                     TextView tvExtraMsg) {
        ProcessWalkTask demo = new ProcessWalkTask();
        ArrayList<Double> locArray = new ArrayList<Double>();

        mContext = context;
        mActivity = showActivity;
        mStopName = endStopName;
        mStartName = iniStartName;
        mLanguage = language;
        mType = type;
        mTvExtraMsg = tvExtraMsg;

        // Camera types get one marker at the end point and no route query, so no progress dialog
        // is shown.
        if (mType != null && (mType.equals("trafficcamera") || mType.equals("highwaycamera") || mType.equals("speedcamera"))) {
            showPlaceLocation(googleMap, endStopName, endLatitude, endLongitude);
        } else {
            mLat = iniLatitude;
            mLog = iniLongitude;
            mLat2 = endLatitude;
            mLog2 = endLongitude;
            mMap = googleMap;

            locArray.add(iniLatitude);
            locArray.add(iniLongitude);
            locArray.add(endLatitude);
            locArray.add(endLongitude);

            // The list order must be start latitude, start longitude, end latitude, end longitude,
            // matching the indices read in doInBackground.
            demo.execute(locArray);
        }
    }

    /**
     * Uses mContext, so it runs after processWalkPathOnMap has stored it. Any exception is
     * swallowed, so a failure leaves the map without the marker and without the camera move to
     * zoom 16.
     */
    private void showPlaceLocation(GoogleMap googleMap, String endStopName, double endLatitude, double endLongitude) {

        try {
            MarkerOptions createdMarkerOp = new MarkerOptions();
            LatLng loc = new LatLng(endLatitude, endLongitude);

            createdMarkerOp.position(loc);
            IconGenerator iconGenerate = new IconGenerator(mContext);
            iconGenerate.setImageType(R.drawable.marker48);
            iconGenerate.setBackground(null);

            iconGenerate.setTextColor(Color.parseColor("#008800"));
            iconGenerate.setTextSize(10);

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconGenerate.makeIcon(endStopName));
            createdMarkerOp.icon(icon);
            createdMarkerOp.title(endStopName);
            googleMap.addMarker(createdMarkerOp);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
        } catch (Exception e) {
        }
    }

    /**
     * With directioninfo set, stepLocations holds two points per step, read at indices 2*i and
     * 2*i+1, and stepTypes and stepRoutes hold one entry per step. A stop is made at each step's
     * first point, plus a final stop at the last step's second point. Uses mMap, which is only set
     * on the route branch of processWalkPathOnMap.
     */
    public void showStopWalkPathOnMap(Context context, AdaptorDirection.DirectionItemInfo directioninfo) {
        String[] locationName;
        double[] locationLat;
        double[] locationLog;
        double[] userDefPolyline = null;
        int[] stopType;

        // Without direction data, only the start and end points are marked, both with the final
        // icon.
        if (directioninfo == null) {
            stopType = new int[]{
                    R.layout.map_icon_final,
                    R.layout.map_icon_final
            };
            locationName = new String[]{mStartName, mStopName};
            locationLat = new double[]{mLat, mLat2};
            locationLog = new double[]{mLog, mLog2};
        } else {
            ArrayList<LatLng> linelocation = directioninfo.stepLocations;
            userDefPolyline = directioninfo.polyLine;
            ArrayList<String> linetype = directioninfo.stepTypes;
            ArrayList<String> lineroute = directioninfo.stepRoutes;
            int i;
            // Example: 3 steps give 6 locations, so linestop is 3 + 1 = 4. Fewer than 2 locations
            // give 1, and the method returns without drawing.
            int linestop = (linelocation.size() / 2) + 1;

            if (linestop <= 1) {
                return;
            }
            stopType = new int[linestop];

            for (i = 0; i < linetype.size() && i < linestop - 1; i++) {
                String type = linetype.get(i);
                if (type.equals("WALK")) {
                    stopType[i] = R.layout.map_icon_walk;
                } else if (type.equals("SUBWAY")) {
                    stopType[i] = R.layout.map_icon_metro;
                } else if (type.equals("TRAIN")) {
                    stopType[i] = R.layout.map_icon_train;
                } else if (type.equals("FERRY")) {
                    stopType[i] = R.layout.map_icon_ferry;
                } else if (type.equals("BUS")) {
                    stopType[i] = R.layout.map_icon_bus;
                } else {
                    stopType[i] = R.layout.map_icon_final;
                }
            }
            // After the loop i equals linestop - 1 when stepTypes has enough entries, so the final
            // stop gets the destination icon.
            stopType[i] = R.layout.map_icon_final;

            locationName = new String[linestop];
            locationLat = new double[linestop];
            locationLog = new double[linestop];

            // Each stop is labelled "[n]" and takes the first point of step n. Non-walk steps put
            // a fixed prefix before the route name.
            for (i = 0; i < linelocation.size() / 2; i++) {
                String type = linetype.get(i);

                if (i == 0) {
                    locationName[i] = "[1] " + mStartName;
                } else if (!type.equals("WALK")) {
                    locationName[i] = "[" + (i + 1) + "] 搭" + lineroute.get(i);
                } else {
                    locationName[i] = "[" + (i + 1) + "] " + lineroute.get(i);
                }

                locationLat[i] = linelocation.get(2 * i).latitude;
                locationLog[i] = linelocation.get(2 * i).longitude;
            }

            // With 3 steps, i is 3 here, so the destination uses linelocation.get(5), the second
            // point of the last step.
            locationName[i] = "[" + (i + 1) + "] " + mStopName;
            locationLat[i] = linelocation.get(2 * i - 1).latitude;
            locationLog[i] = linelocation.get(2 * i - 1).longitude;
        }

        // Reads the map's real zoom range so setProperZoomLevel starts at the closest zoom.
        MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
        MAP_ZOOM_MIN = mMap.getMinZoomLevel();
        // clear the list of previous markers
        mMarkers.clear();

        for (int i = 0; i < locationName.length; i++) {
            MarkerOptions createdMarkerOp = new MarkerOptions();

            createdMarkerOp.position(new LatLng(locationLat[i], locationLog[i]));
            IconGenerator iconGenerate = new IconGenerator(mContext);

            int icon = R.drawable.marker48;
            if (stopType[i] == R.layout.map_icon_walk) {
                icon = R.drawable.walk32;
            } else if (stopType[i] == R.layout.map_icon_metro) {
                icon = R.drawable.metro32;
            } else if (stopType[i] == R.layout.map_icon_train) {
                icon = R.drawable.train32;
            } else if (stopType[i] == R.layout.map_icon_ferry) {
                icon = R.drawable.ferry32;
            } else if (stopType[i] == R.layout.map_icon_bus) {
                icon = R.drawable.bus32;
            } else if (stopType[i] == R.layout.map_icon_final) {
                icon = R.drawable.markerhere48;
            } else if (stopType[i] == R.layout.map_icon_driving) {
                icon = R.drawable.car32;
            }

            iconGenerate.setImageType(icon);
            iconGenerate.setBackground(null);

            iconGenerate.setTextColor(Color.parseColor("#008800"));
            iconGenerate.setTextSize(10);
            // When detail info is off, the icon text is just the stop number, while the title
            // still holds the full name.
            if (bShowDetailMarkerInfo) {
                createdMarkerOp.icon(BitmapDescriptorFactory.fromBitmap(iconGenerate.makeIcon(locationName[i])));
            } else {
                createdMarkerOp.icon(BitmapDescriptorFactory.fromBitmap(iconGenerate.makeIcon("[" + (i + 1) + "]")));
            }
            createdMarkerOp.title(locationName[i]);

            Marker marker = mMap.addMarker(createdMarkerOp);
            mMarkers.add(marker);
        }

        // The MapQuest walking path, when one was downloaded, takes priority over the path from
        // the direction item and is drawn thinner.
        if (mPolyLineWalkPath != null) {
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(mPolyLineWalkPath);
            lineOptions.width(5).color(Color.BLUE);

            mMap.addPolyline(lineOptions);
        } else if (userDefPolyline != null) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();

            // polyLine is a flat latitude, longitude sequence. A trailing odd value is ignored
            // because the loop runs length / 2 times.
            for (int i = 0; i < userDefPolyline.length / 2; i++) {
                points.add(new LatLng(userDefPolyline[2 * i], userDefPolyline[2 * i + 1]));
            }

            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(points);
            lineOptions.width(8).color(Color.BLUE);

            mMap.addPolyline(lineOptions);
        }

        // The zoom is centred on the first stop, not on the middle of the route.
        mLoc = new LatLng(locationLat[0], locationLog[0]);

        try {
            mMap.setMyLocationEnabled(true);
        } catch (Exception e) {
        }

        // The zoom step is posted back to the UI thread, since the map camera and projection are
        // used there. Passing size - 1 makes setProperZoomLevel stop only once every marker is in
        // view.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProperZoomLevel(mLoc, 400, mMarkers.size() - 1);
                    }
                });
            }
        };

        // Runs the zoom later through ActivityUtil.runOnce with 50, after the markers have been
        // added.
        ActivityUtil.runOnce(timerTask, 50);
    }

    /**
     * Starts at MAP_ZOOM_MAX and zooms out one level per pass, counting each marker the first time
     * it falls inside the visible bounds. While the centre-to-northeast distance stays within
     * distanceKM, it stops once more than numOfMarkers have been seen. Beyond that distance it
     * stops at the first seen marker or when the zoom drops below MAP_ZOOM_MIN. With no markers,
     * only the zoom reaching 0 ends the loop.
     */
    void setProperZoomLevel(LatLng centerLoc, int distanceKM, int numOfMarkers) {
        boolean keepZoomingOut = true;
        int totalMarkerInView = 0;
        float currentZoom = MAP_ZOOM_MAX;
        List<Marker> markerForView = new ArrayList<Marker>();
        Location center = latlngToLocation(centerLoc);

        while (keepZoomingOut) {
            // Post-decrement: the camera moves to the current level and the next pass uses one
            // level lower.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLoc, currentZoom--));
            LatLngBounds curScreen = mMap.getProjection().getVisibleRegion().latLngBounds;

            // distanceTo returns metres; dividing by 1000 and rounding gives whole kilometres, so
            // 400400 m becomes 400.
            int distance = Math.round(center.distanceTo(latlngToLocation(curScreen.northeast)) / 1000);
            boolean useStatus = true;

            if (distance > distanceKM) {
                useStatus = false;
            }

            for (Marker mLoc : mMarkers) {
                if (curScreen.contains(mLoc.getPosition()) && !markerForView.contains(mLoc)) {
                    totalMarkerInView++;
                    markerForView.add(mLoc);
                }
                if (useStatus && totalMarkerInView > numOfMarkers || !useStatus && (totalMarkerInView > 0 || currentZoom < MAP_ZOOM_MIN)) {
                    keepZoomingOut = false;
                    break;
                }
            }

            // Guards the loop from running below zoom 0.
            if (currentZoom <= 0) {
                keepZoomingOut = false;
            }
        }
    }

    private Location latlngToLocation(LatLng loc) {
        Location c = new Location("");
        c.setLatitude(loc.latitude);
        c.setLongitude(loc.longitude);

        return c;
    }

    /**
     * The context must be an Activity, because of the cast. The view is measured and laid out
     * against the screen size, then drawn into an ARGB_8888 bitmap of its measured size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Takes the four coordinates as params[0] and passes the direction result string to
     * onPostExecute. The path and message fields it sets in the background are read in
     * onPostExecute.
     */
    private class ProcessWalkTask extends AsyncTask<ArrayList<Double>, Void, String> {

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate dialog with a transparent window and a custom progress
            // layout, dismissed in onPostExecute.
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(ArrayList<Double>... params) {

            ArrayList<Double> location = params[0];
            QueryDirection query = new QueryDirection(mLanguage);

            query.queryDirectionRouteInfo(location.get(0), location.get(1),
                    location.get(2), location.get(3), "transit", false);

            String directionJason = query.toString();
            // Reset so a path or message from a previous call is not shown.
            mPolyLineWalkPath = null;
            mExtraMsg = null;
            // The MapQuest fallback runs only when the direction query returned an empty string,
            // not null, and Config.enableMapQuest is on.
            if (directionJason != null && directionJason.isEmpty()) {
                if (Config.enableMapQuest) {
                    // Any language code containing "tw", in any case, requests "zh_TW"; every
                    // other language passes null.
                    String mapquest_lang=(mLanguage.toLowerCase().contains("tw")? "zh_TW" :null);
                    ArrayList<Double> result =
                            Gr.downloadRoutePath(mapquest_lang,
                                    location.get(0), location.get(1),
                                    location.get(2), location.get(3));
                    // The result layout is distance, then walking time, then latitude, longitude
                    // pairs from index 2, so more than two entries means at least one path point.
                    // For example, a result of size 6 gives two points.
                    if (result != null && result.size() > 2) {
                        mPolyLineWalkPath = new ArrayList<LatLng>();
                        // %.0f rounds to whole numbers, so a distance of 523.6 is shown as 524.
                        mExtraMsg = String.format("距離:%.0f 公尺\n步行時間:%.0f分",
                                result.get(0),
                                result.get(1));

                        for (int i = 2; i < result.size(); i += 2) {
                            mPolyLineWalkPath.add(new LatLng(result.get(i), result.get(i + 1)));
                        }
                    }
                }
            }

            return directionJason;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {
            }

            // The message view is shown only when a fallback path set a message; otherwise an
            // existing view is hidden.
            if (mExtraMsg != null && mTvExtraMsg != null) {
                mTvExtraMsg.setVisibility(View.VISIBLE);
                mTvExtraMsg.setText(mExtraMsg);
            } else if (mTvExtraMsg != null) {
                mTvExtraMsg.setVisibility(View.GONE);
            }

            // show the first route found, or only the start and end points
            AdaptorDirection adaptordemo = new AdaptorDirection(mContext, mActivity, result, mLanguage);
            // With no parsed route, showStopWalkPathOnMap(null) still marks the start and end
            // points and draws any MapQuest path.
            if (adaptordemo.getCount() > 0) {
                AdaptorDirection.DirectionItemInfo dir = (AdaptorDirection.DirectionItemInfo) adaptordemo.getItem(0);
                showStopWalkPathOnMap(mContext, dir);
            } else {
                showStopWalkPathOnMap(mContext, null);
            }
        }
    }
}
