/*
 * Shows the stations of one rail line or one route on a map, each labelled with its fare or travel
 * time from a chosen departure station. onCreate reads the intent extras and the device position,
 * sets up the two radio groups, and calls showStation, whose first call only requests the map;
 * onMapReady stores the map and calls showStation again. That second pass loads the stops, picks
 * the departure station and starts GetMRTFareTask, which fetches the fares in the background and
 * hands them to showStationMarker to redraw every marker. Choosing a fare type or tapping a marker
 * reruns only the task, while changing direction reruns all of showStation.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.gps.GPSTracker;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MRTMapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; showStation and showStationMarker return early while it is null.
     */
    GoogleMap mMap;
    /**
     * Makes showStation request the map only once; the call that makes the request returns at
     * once, and onMapReady repeats the call.
     */
    boolean bMapInitialized = false;
    /**
     * Stations drawn as markers; showStationMarker always reads it from here.
     */
    ArrayList<StopInfo> allStopInfo = new ArrayList<StopInfo>();
    /**
     * Camera target: the departure station when one was picked, else the first stop loaded.
     */
    LatLng stopCenter;

    /**
     * Device position read once in onCreate; it stays (0, 0) when no fix is available.
     */
    double mLat;
    double mLog;
    /**
     * First three characters of the RouteID extra; chooses the label block in showRadioGroup and
     * the parsing rules in getFareInfoFareAndTravelTime.
     */
    String mrtLine;
    /**
     * Source-language name of the departure station. It is set from the nearest or first stop, or
     * from a tapped marker's snippet, and compared with each marker's name to highlight it.
     */
    String mSrcStation = "";
    /**
     * Set only when the RouteID is longer than three characters; when non-empty, only that route's
     * stops are shown and the direction selector is enabled.
     */
    String mRouteId = "";

    Context context;
    Activity activity;
    String mLanguage;
    /**
     * One dialog shared by all tasks; each task dismisses the one still showing before it shows
     * its own.
     */
    ProgressDialog barProgressDialog;

    RadioGroup rgGroup;
    RadioGroup rgDirection;

    /**
     * Four labels per line in a fixed order: tmr at 0, tam at 4, kmr at 8, tch at 12. Within each
     * block the order matches the four fields returned by getFareInfoFareAndTravelTime, which
     * fareFlag indexes.
     */
    String []fareType = {"現金(元)", "刷卡(元)", "優待(元)", "行車時間(分鐘)",
                         "全票(元)", "兒童票(元)", "優待票(元)", "行車時間(分鐘)",
                         "現金(元)", "刷卡(元)", "優待(元)", "行車時間(分鐘)",
                         "現金全票(元)", "現金半票(元)", "刷卡全票(元)", "刷卡半票(元)"};

    String []fareTypeEn = {"Cash", "Card", "Discount", "Travel Time(Minute)",
                           "Adult", "Child", "Discount", "Travel Time(Minute)",
                           "Cash", "Card", "Discount", "Travel Time(Minute)",
                           "Cash", "Cash Discount", "Card", "Card Discount"};

    /**
     * Compared with StopInfo.goBack when filtering a route's stops.
     */
    String mDirection = "0";//0 : Go, 1 : Back

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrtmap);

        this.getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        this.getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null) {
            mLanguage = "Zh_tw";
        }

        // The position is read before any stops are loaded because the nearest-station search in
        // getAllMRTStopInfo uses it.
        LatLng latLng = getCurrentLocation();
        mLat = latLng.latitude;
        mLog = latLng.longitude;
        String routeId = intent.getStringExtra("RouteID");
        if (routeId != null) {
            // Requires a RouteID of at least three characters; "tmr" alone gives mrtLine "tmr" and
            // leaves mRouteId empty, while a longer ID also fills mRouteId below.
            mrtLine = routeId.substring(0, 3);//tmr
        } else {
            mrtLine = "";
        }

        if (routeId != null && routeId.length() > 3) {
            mRouteId = routeId;
        }

        rgDirection = (RadioGroup) findViewById(R.id.radioMRTMapDirectionGroup);
        // Direction only matters for a single route, so in whole-line mode the group is hidden.
        if (mRouteId != null && mRouteId.isEmpty() == false) {
            rgDirection.setOnCheckedChangeListener(clickRgDirection);
            rgDirection.check(R.id.radioMRTMapDirectionGo);
            rgDirection.setVisibility(View.VISIBLE);

            ((RadioButton)findViewById(R.id.radioMRTMapDirectionGo)).setText(Translation.translation(mLanguage, "去程", "Go"));
            ((RadioButton)findViewById(R.id.radioMRTMapDirectionBack)).setText(Translation.translation(mLanguage, "返程", "Back"));
        } else {
            rgDirection.setVisibility(View.GONE);
        }

        rgGroup = (RadioGroup) findViewById(R.id.radioMRTMapGroup);
        rgGroup.setOnCheckedChangeListener(clickRgGroup);
        // Normal fare is the default, so fareFlag starts at 0.
        rgGroup.check(R.id.radioMRTMapFareNormal);

        // Must run after mrtLine is set, since it picks the label block from it.
        showRadioGroup();

        activity = this;
        context = this;

        String title = intent.getStringExtra("Title");
        if (title == null) {
            title = Translation.translation(mLanguage, "捷運", "MRT");
        }

        // A "FULL" prefix marks a ready-made title, e.g. "FULLabc" shows "abc". Any other title
        // gets the travel time and fare suffix.
        if (title.startsWith("FULL")) {
            String mainTitle = title.substring(4);
            this.getActionBar().setTitle(mainTitle);
        } else {
            this.getActionBar().setTitle(Translation.translation(mLanguage, title + "行車時間及票價", title + " Travel Time and Fare"));
        }

        // On this first call it only requests the map; stations are drawn after onMapReady.
        showStation();
    }

    /**
     * Labels the four fare buttons from the block for mrtLine. A line matching no case keeps
     * startIndex 0, the tmr labels.
     */
    public void showRadioGroup() {
        try {
            int startIndex = 0;
            if (mrtLine.equals("tmr")) {
                startIndex = 0;
            } else if (mrtLine.equals("tam")) {
                startIndex = 4;
            } else if (mrtLine.equals("kmr")) {
                startIndex = 8;
            } else if (mrtLine.equals("tch")) {
                startIndex = 12;
            }

            ((RadioButton)findViewById(R.id.radioMRTMapFareNormal)).setText(
                    Translation.translation(mLanguage, fareType[startIndex], fareTypeEn[startIndex]));

            ((RadioButton)findViewById(R.id.radioMRTMapFareEasy)).setText(
                    Translation.translation(mLanguage, fareType[startIndex + 1], fareTypeEn[startIndex + 1]));

            ((RadioButton)findViewById(R.id.radioMRTMapFareDiscount)).setText(
                    Translation.translation(mLanguage, fareType[startIndex + 2], fareTypeEn[startIndex + 2]));

            ((RadioButton)findViewById(R.id.radioMRTMapTravel)).setText(
                    Translation.translation(mLanguage, fareType[startIndex + 3], fareTypeEn[startIndex + 3]));

        } catch (Exception e) {

        }
    }

    /**
     * The banner is shown only when the string resource is "1" and Config.SHOWADS is set;
     * otherwise it is hidden.
     */
    public void showADS() {
        try {
            if (getResources().getString(R.string.showads).equals("1")&& Config.SHOWADS) {
                AdView adView = (AdView)findViewById(R.id.adView);
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = Config.getAdquest();
                adView.loadAd(adRequest);
            } else {
                ((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Runs in two phases: the first call asks for the map, and later calls load the stops and
     * start the fare fetch.
     */
    public void showStation() {

        try {
            if (bMapInitialized == false) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.mapmrt);
                mapFragment.getMapAsync(this);
                bMapInitialized = true;
                return;
            }
        } catch (Exception e) {

        }

        try {
            if (mMap == null) {
                return;
            }

            // Only route mode reads mDirection, and that is the only mode in which the group is
            // visible.
            if (rgDirection.getCheckedRadioButtonId() == R.id.radioMRTMapDirectionGo) {
                mDirection = "0";
            } else {
                mDirection = "1";
            }

            // Must finish before the task is built, because it sets mSrcStation and stopCenter,
            // which the task and the camera move use.
            getAllMRTStopInfo();

            // The true flag recentres the camera, which only happens on this path and not on
            // fare-type changes or marker taps.
            new GetMRTFareTask(mrtLine, mSrcStation, true).execute();

            showADS();
        } catch (Exception e) {

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The style is applied before the first draw so markers appear on the styled map.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mrtmapstyle));
        showStation();
    }

    /**
     * Fills allStopInfo and picks the departure station. In route mode it keeps the stops whose
     * goBack equals mDirection and takes the first as the source. In line mode it gathers every
     * stop of every route starting with mrtLine, skips stop locations already seen, and takes the
     * one nearest the device.
     */
    public void getAllMRTStopInfo() {
        // Starts far above any real distance, so the first stop examined always becomes the
        // nearest.
        double minDistance = 1E30;
        double calDistance;
        StopInfo nearStop = null;

        try {
            if (mRouteId != null && mRouteId.isEmpty() == false) {
                allStopInfo = new ArrayList<StopInfo>();
                ArrayList<StopInfo> arr = ReadStopInfo.getStopInfoByRouteId(mRouteId);
                for (StopInfo stopInfo : arr) {
                    if (stopInfo.goBack.equals(mDirection)) {
                        allStopInfo.add(stopInfo);
                    }
                }

                if (allStopInfo.size() > 0) {
                    nearStop = allStopInfo.get(0);
                }
            } else {
                HashSet<String> routeIDSet = new HashSet<String>();
                for (String routeId : ReadBusInfoDB.allRouteIdList) {
                    if (routeId.startsWith(mrtLine) == false) {
                        continue;
                    }

                    ArrayList<StopInfo> arr = ReadStopInfo.getStopInfoByRouteId(routeId);
                    for (StopInfo stopInfo : arr) {
                        // A station shared by several routes of the line is added once, keyed by
                        // stopLocationId.
                        if (routeIDSet.contains(stopInfo.stopLocationId)) {
                            continue;
                        }

                        routeIDSet.add(stopInfo.stopLocationId);
                        calDistance = GPSDistance
                                .GetDistance(mLat, mLog, stopInfo.lat(), stopInfo.log());
                        if (calDistance < minDistance) {
                            minDistance = calDistance;
                            nearStop = stopInfo;
                        }

                        allStopInfo.add(stopInfo);
                    }
                }
            }

            if (nearStop != null) {
                stopCenter = new LatLng(nearStop.lat(), nearStop.log());
                mSrcStation = nearStop.nameSrc();
                if (mrtLine.equals("tmr")) {
                    // For tmr the name keeps only the text after the first space, e.g. "A B"
                    // becomes "B". showStationMarker trims marker names the same way so the two
                    // can be compared; a leading space (index 0) is left alone.
                    int spaceIndex = mSrcStation.indexOf(" ");
                    if (spaceIndex > 0) {
                        mSrcStation = mSrcStation.substring(spaceIndex+1);
                    }
                }
            } else {
                // Fallback centre when no departure station was chosen.
                if (allStopInfo != null && allStopInfo.size() > 0) {
                    stopCenter = new LatLng(allStopInfo.get(0).lat(), allStopInfo.get(0).log());
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns (0, 0) when no fix is available or the tracker throws. When MainActivity's
     * simulation flag is on, that simulated position is used instead, and the tracker is stopped
     * after this single read.
     */
    public LatLng getCurrentLocation() {
        double lat = 0.0;
        double log = 0.0;
        try {
            GPSTracker gpsTracker = new GPSTracker(this, null);
            if (MainActivity.mUseSimulatedMyLocation == true) {
                gpsTracker.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
            }

            if (gpsTracker.canGetLocation() == true) {
                lat = gpsTracker.getLatitude();
                log = gpsTracker.getLongitude();
            }
            gpsTracker.stopUsingGPS();
        } catch (Exception e) {

        }
        LatLng latLng = new LatLng(lat, log);

        return latLng;
    }

    /**
     * A new fare type keeps the departure station and camera and only refetches and redraws.
     */
    RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            changeStation();
        }
    };

    /**
     * A new direction reruns showStation, so the stops are reloaded, the first stop of that
     * direction becomes the source and the camera recentres.
     */
    RadioGroup.OnCheckedChangeListener clickRgDirection = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            showStation();
        }
    };

    /**
     * Turns a station's fare entries into "a_b_c_d", ordered like the four radio buttons, or ""
     * when that cannot be done. tmr and tch read only the first entry, which must split into
     * exactly four tokens. kmr and tam place each entry's price (token 2) by its category (token
     * 1) and take travel time from the last matching entry. split drops trailing empty tokens, so
     * an entry ending in "_" has too few tokens and is rejected.
     */
    public String getFareInfoFareAndTravelTime(ArrayList<String> arr) {
        try {
            if (mrtLine.equals("tmr")) {
                String []tokens = arr.get(0).split("_");
                if (tokens.length == 4) {
                    return tokens[0] + "_" + tokens[1] + "_" + tokens[2] + "_" + tokens[3];
                }
            } else if (mrtLine.equals("tch")) {
                String []tokens = arr.get(0).split("_");
                if (tokens.length == 4) {
                    if (tokens[0].length() > 3) {
                        // For tch the first field loses its first three characters when it is
                        // longer than three.
                        tokens[0] = tokens[0].substring(3);
                    }
                    return tokens[0] + "_" + tokens[1] + "_" + tokens[2] + "_" + tokens[3];
                }
            } else {
                //cash_card_discount_traveltime
                //Adult Child Disc Travel
                String fare1 = "";
                String fare2 = "";
                String fare3 = "";
                String travel = "";

                for (int i = 0 ; i < arr.size() ; i++ ) {
                    // Example: "x_成人_20_5", "x_學生_16_5", "x_孩童_10_5" give "20_16_10_5".
                    if (mrtLine.equals("kmr")) {
                        String[] tokens = arr.get(i).split("_");
                        if (tokens.length == 4) {
                            if (tokens[1].equals("成人")) {
                                fare1 = tokens[2];
                            } else if (tokens[1].equals("學生")) {
                                fare2 = tokens[2];
                            } else if (tokens[1].equals("孩童")) {
                                fare3 = tokens[2];
                            }
                            travel = tokens[3];
                        }
                    }

                    if (mrtLine.equals("tam")) {
                        String[] tokens = arr.get(i).split("_");
                        if (tokens.length == 4) {
                            if (tokens[1].equals("成人")) {
                                fare1 = tokens[2];
                            } else if (tokens[1].equals("孩童")) {
                                fare2 = tokens[2];
                            } else if (tokens[1].equals("愛心")) {
                                fare3 = tokens[2];
                            }
                            travel = tokens[3];
                        }
                    }
                }

                // All four slots must be filled; a tam station with no 愛心 entry returns "", so its
                // marker shows no fare.
                if (fare1.isEmpty() == false && fare2.isEmpty() == false
                 && fare3.isEmpty() == false && travel.isEmpty() == false) {
                    return fare1 + "_" + fare2 + "_" + fare3 + "_" + travel;
                }
            }
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Clears the map and redraws one marker per station. Each marker shows the selected field of
     * its fare, or a location image for the departure station, and tch also gets a connecting
     * line.
     */
    public void showStationMarker(ArrayList<StopInfo> stationList, boolean moveCamera, HashMap<String, ArrayList<String>> fareHashMap) {
        try {
            if (mMap == null) {
                return;
            }

            mMap.clear();

            // Index into the four fields of the normalised fare string.
            int fareFlag = 0;// 0:normal 1:easy 2:discount 3:travel time
            if (rgGroup.getCheckedRadioButtonId() == R.id.radioMRTMapFareNormal) {
                fareFlag = 0;
            } else if (rgGroup.getCheckedRadioButtonId() == R.id.radioMRTMapFareEasy) {
                fareFlag = 1;
            } else if (rgGroup.getCheckedRadioButtonId() == R.id.radioMRTMapFareDiscount) {
                fareFlag = 2;
            } else if (rgGroup.getCheckedRadioButtonId() == R.id.radioMRTMapTravel) {
                fareFlag = 3;
            }

            TextView tvHint = (TextView)findViewById(R.id.tvMRTMapHint);
            if (mrtLine.equals("tch")) {
                tvHint.setText(Translation.translation(mLanguage, "點車站名稱可設定票價起始站", "Click station to show bus fare"));
            } else {
                if (fareFlag == 3) {
                    tvHint.setText(Translation.translation(mLanguage, "點車站名稱可設定行車時間起始站", "Click station to set departure for travel time"));
                } else {
                    tvHint.setText(Translation.translation(mLanguage, "點車站名稱可設定票價起始站", "Click station to set departure for fare"));
                }
            }

            int tchNum = 1;
            for (StopInfo st : stationList) {
                String fare = "";
                String title = st.name();
                String nameSrc = st.nameSrc();

                try {
                    // When fareHashMap is null this lookup throws inside the inner try, so the
                    // station is still drawn, with an empty fare.
                    ArrayList<String> arr = fareHashMap.get(st.stopId);
                    if (arr != null && arr.size() > 0) {
                        String fareInfo = getFareInfoFareAndTravelTime(arr);

                        // An empty fare string splits into one token, so the fare stays empty.
                        String[] tokens = fareInfo.split("_");
                        if (tokens.length == 4) {
                            fare = tokens[fareFlag];
                        }
                    }
                } catch (Exception e) {

                }

                double strutLat = st.lat();
                double strutLog = st.log();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(strutLat, strutLog));

                // Same trimming as in getAllMRTStopInfo, so nameSrc can equal mSrcStation at the
                // highlight check.
                if (mrtLine.equals("tmr")) {
                    int spaceIndex = title.indexOf(" ");
                    if (spaceIndex > 0) {
                        title = title.substring(spaceIndex + 1);
                    }
                    spaceIndex = nameSrc.indexOf(" ");
                    if (spaceIndex > 0) {
                        nameSrc = nameSrc.substring(spaceIndex + 1);
                    }
                }

                // tch stations are numbered in list order, e.g. "1. name", "2. name".
                if (mrtLine.equals("tch")) {
                    title = tchNum + ". " + title;
                    tchNum++;
                }

                IconGenerator iconGenerator = new IconGenerator(context);
                iconGenerator.setContentPadding(2,0,2,0);
                iconGenerator.setTextSize(16);
                // The departure station gets the location image and no fare; every other station
                // shows its fare in a circle.
                if (mSrcStation.equals(nameSrc)) {
                    iconGenerator.setTextColor(Color.parseColor("#a276eb"));
                    iconGenerator.setImageType(R.drawable.markerhere48);
                } else {
                    iconGenerator.setTextColor(Color.parseColor("#32001f"));
                    iconGenerator.setCircleText(fare);
                }
                iconGenerator.setBackground(null);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(title)));
                markerOptions.title("");
                // The snippet carries the station's name, which the click listener reads to set
                // the new departure station.
                markerOptions.snippet(nameSrc);
                Marker stopMapMarker = mMap.addMarker(markerOptions);
                if (!mSrcStation.equals(nameSrc)) {
                    // The lower anchor applies only to the circle markers, not the
                    // departure-station image.
                    stopMapMarker.setAnchor(0.5f, 0.7f);
                }
            }

            // tch stations are joined in list order, so the line follows the order in which the
            // stops were loaded.
            if (mrtLine.equals("tch")) {
                ArrayList<LatLng> arrLatLng = new ArrayList<LatLng>();
                for (int i = 0 ; i < stationList.size() ; i++) {
                    arrLatLng.add(new LatLng(stationList.get(i).lat(), stationList.get(i).log()));
                }

                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.addAll(arrLatLng);
                rectOptions.width(8);
                rectOptions.color(Color.parseColor("#55aabb"));
                mMap.addPolyline(rectOptions);
            }

            // Reinstalled on each redraw; returning true consumes the tap, so the map's own marker
            // handling does not run.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (marker != null) {
                        try {
                            String nameSrc = marker.getSnippet();
                            mSrcStation = nameSrc;
                            changeStation();

                        } catch (Exception e) {

                        }
                    }
                    return true;
                }
            });

            // Fare-type changes and marker taps pass false, so the user's pan and zoom are kept.
            if (moveCamera == true) {
                if (mrtLine.equals("tch")) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopCenter, 16));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopCenter, 13));
                }
            }
        } catch (Exception e) {

        }
    }

    public void changeStation() {
        try {
            new GetMRTFareTask(mrtLine, mSrcStation, false).execute();
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the fare map for one departure station and then redraws the markers. The line and
     * station are copied at construction, so a later tap changes only the next task.
     */
    private class GetMRTFareTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
        public String mCityCode;
        public String mSrc;
        boolean mMoveCamera;

        public GetMRTFareTask(String cityCode, String src, boolean moveCamera){
            mCityCode = cityCode;
            mSrc = src;
            mMoveCamera = moveCamera;
        }

        @Override
        protected void onPreExecute() {
            if (barProgressDialog != null && barProgressDialog.isShowing()) {
                barProgressDialog.dismiss();
            }
            // Reassigned on every run, so a later task's dialog replaces an earlier one.
            barProgressDialog = ProgressDialog.show(MRTMapActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected HashMap<String, ArrayList<String>> doInBackground(String ...param) {
            // mRouteId is read from the activity when the task runs and is empty in whole-line
            // mode.
            return FeedbackDataFetcher.getMRTFare(mCityCode, mSrc, mRouteId);
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<String>> fareHashMap) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            // The redraw always uses the activity's current allStopInfo, whatever fares came back.
            showStationMarker(allStopInfo, mMoveCamera, fareHashMap);

        }
    }
}
