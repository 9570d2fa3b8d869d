/*
 * Shows transit stops as numbered or named markers on a map, and can add a route-plan line, live
 * vehicle markers and route shapes downloaded in the background. onCreate copies the intent extras
 * into the shared fields mStopName, lag, log, mStopIdList and the focus point. In live modes
 * updateBusLocationThread first refills those fields off the main thread; otherwise the map starts
 * at once. onMapReady then calls showMarkerInfo, which rebuilds every marker from those fields.
 * Once live data is found, setupRefreshTimer starts a refresh timer and a one-second counter; both
 * post to handlers that redraw and show the elapsed seconds, and onPause and onDestroy cancel
 * them.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorPlateNumRouteList;
import com.calretro.busquerysystemtou.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystemtou.adaptor.ServiceAlertDialog;
import com.calretro.busquerysystemtou.gps.GPSTracker;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.calretro.busquerysystemtou.maputil.PolyUtil;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;
import com.calretro.busquerysystemtou.traininfo.TrainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicMapDemoActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * onMapReady replaces both values with the map's own maximum and minimum zoom before
     * setProperZoomLevel reads them; that loop starts at MAP_ZOOM_MAX and steps down toward
     * MAP_ZOOM_MIN.
     */
    private static float MAP_ZOOM_MAX = 3;
    private static float MAP_ZOOM_MIN = 21;
    ProgressDialog barProgressDialog;
    Context mContext;
    Activity mActivity;
    TextView tvInstructionRight;
    /**
     * Flat coordinate list read in pairs, lat then lon, to draw the blue route-plan line when
     * bShowLine is set.
     */
    double[] polyLine;
    /**
     * One entry per stop marker, holding a layout resource id that showMarkerInfo only compares
     * against to pick a transport icon; in route-plan mode it needs at least mStopName.length
     * entries.
     */
    int[] polyLineTypes;

    /**
     * mStopName, lag and log are parallel arrays indexed by stop, and showMarkerInfo reads index i
     * of all three, so every method that refills them replaces them together with equal lengths.
     */
    String[] mStopName;
    public LatLng mLoc;
    double[] lag;
    double[] log;
    /**
     * Map centre used by onMapReady and showDirectionOnMap; a latitude of 0 counts as unset, and
     * onMapReady then centres on lag[0], log[0].
     */
    double focusLag, focusLog;
    boolean bShowLine = false;
    boolean bKeepSnippet = false;
    String mInstruction = "";
    /**
     * Every marker added by showMarkerInfo: stop markers first in stop order, then vehicle
     * markers. Each redraw removes and clears them, and the zoom helpers measure against them.
     */
    private List<Marker> mListMarkers = new ArrayList<Marker>();
    /**
     * Vehicles to draw. An entry whose azimuth is the text REALTIME makes onCreate start a live
     * update instead of drawing the positions as given.
     */
    public ArrayList<BusLocationInfo> mBusLocationInfoList = null;
    public boolean bShowDetailMarkerInfo = false;   //是否显示所有站牌名称(否则以数字显示)
    public boolean bShowLocationIcon = false;
    public boolean bAutoZoom = false;
    public boolean bRequestSelectedMarker = false;
    public boolean bSearchLocation = false;    //点选地图查询目的地
    public boolean bSearchLocationOnly = false;    //点选地图查询目的地
    public boolean bReturnPosition = false;    //送回user选择的位置讯息
    /**
     * showMarkerInfo sets this to -2 in tracking and arrival-time modes, and in tracking mode sets
     * it to the index of the get-on/off stop when one is found.
     */
    public int highLightMarkIndex = -1;    // -1:第一个  -2:不使用  其它:特定的站牌HighLight
    public String busTracking = "";   //STOPNAME@@STOPNAME...@@@...  STOPNAME=stopId@StopName@ExtraInfo@Lag@Log
    /**
     * Stop ids parallel to mStopName; showMarkerInfo compares them with getOnOffStopId and puts
     * them in marker snippets that clickStop later splits.
     */
    public String[] mStopIdList = null;
    /**
     * Text drawn in the marker's circle for each stop, usually an arrival time; a null array or a
     * null entry draws no circle text.
     */
    public String[] mStopNameExtraInfo = null;
    /**
     * Stop location ids parallel to mStopIdList; a snippet gets both ids only when both arrays and
     * both entries are non-null.
     */
    public String[] mStopLocationIdList = null;
    public String mRouteId="";
    public String mLanguage;

    /**
     * Snippet of the stop whose distance dialog is open; the two distance click handlers append
     * the chosen distance to it before registering tracking.
     */
    String mClickedStopInfo = null;
    /**
     * Both label arrays have ten entries in the same order. List position p stands for (p+1)*500
     * meters, so position 2 gives 1500 meters and the label "1.5".
     */
    public String[] arrivalNotificationDistance={"500公尺","1公里","1.5公里","2公里","2.5公里","3公里","3.5公里","4公里","4.5公里","5公里"};
    public String[] arrivalNotificationDistanceEn={"500m","1km","1.5km","2km","2.5km","3km","3.5km","4km","4.5km","5km"};

    public String mShowRoutePath="";  //显示本车曾行驶的路线

    LinearLayout llPlateNumRouteList=null;
    ListView lvPlateNumRouteList;
    AdaptorPlateNumRouteList adaptor;
    /**
     * Polylines drawn from downloaded route shapes. clearPolyLines removes them before each
     * redraw, which keeps them apart from the route-plan line that mMap.clear removes.
     */
    ArrayList<Polyline> routeShapes=new ArrayList<Polyline>();

    /**
     * In search mode the checked button chooses between nearby routes and direction planning for a
     * map tap; in arrival-time mode the same buttons switch the direction of travel.
     */
    public RadioGroup rgGroup;
    public RadioButton rdRoute;
    public RadioButton rdDirection;
    /**
     * Direction shown for a route picked from the driven-route list: 0 for outbound, 1 for return,
     * as setupNewRouteStop filters it.
     */
    int mGoBack=0;

    /**
     * While true, the next setupRefreshTimer call creates a new pair of timers. It is set back to
     * false there and back to true in onResume, so repeated calls within one visible period don't
     * stack timers.
     */
    boolean bFirstTime=true;
    /**
     * Refresh period in seconds, taken from Config.RefreshTime, or 30 for train routes.
     */
    int refreshTimer;
    /**
     * timer1 runs timerRefresh every refreshTimer seconds; timer2 runs timerCounter once a second.
     * Both stay null while cancelled.
     */
    Timer timer1 = null;

    /**
     * Stop id to highlight in tracking mode; null leaves every stop unhighlighted.
     */
    String getOnOffStopId = null;
    /**
     * Stops of the current direction when the screen shows arrival times. A non-null value turns
     * on arrival-time mode throughout the class, and clickChangeDirection replaces it.
     */
    ArrayList<StopInfo> mArrivalTimeStopInfo = null;
    /**
     * Direction of travel used to filter vehicles and route shapes: 0 or 1, taken from the GoBack
     * extra or from the live vehicle.
     */
    int mDirection=0;
    /**
     * Seconds since the last redraw. timerCounter's handler increments it and refreshHandler
     * resets it to 0.
     */
    int refreshCount=0;
    Object objTimer=new Object();   //同步使用

    Timer timer2 = null;
    boolean bOnCreate = true;   //第一次进入程式不执行onResume()
    /**
     * Set by the live update methods once data has been fetched; onPause and onResume cancel and
     * restart the timers only when it is true.
     */
    boolean bNeedSetupTimer=false;
    boolean bStopNameContainMyLocation=false;   //表示第0号站牌代表目前所在位置

    /**
     * Stop chosen in the clickStop dialog; the nearby-bus, bike and street-view buttons all read
     * it.
     */
    private StopInfo mSelectedStopInfo = null;

    /**
     * Encoded shape strings for the current route and direction. onMapReady and a direction change
     * reset it to null so the next draw downloads a fresh shape; downloadRoutePath fills it from
     * its worker thread.
     */
    private String[] cachedPath=null;   //路线路径快取

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads every extra into fields, configures the optional panels and radio buttons, then
        // starts the map either directly or after a background live update.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_demo);

        // The action bar uses the app's title colour and a transparent icon, leaving only the
        // title and the up arrow.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);    //让返回上一页的home显示出来

        mContext = this;
        mActivity = this;

        // Extra keys such as "Lagitude" and "Logitude" must match the senders' spelling exactly;
        // showDirectionMap below uses the same keys.
        Intent it = getIntent();
        String mMapTitle = it.getStringExtra("Title");
        getActionBar().setTitle(mMapTitle);

        TextView tvInstruction=(TextView) findViewById(R.id.tvMapInstruction);

        polyLineTypes = it.getIntArrayExtra("PolyLineTypes");
        polyLine = it.getDoubleArrayExtra("PolyLine");
        mStopName = it.getStringArrayExtra("StopName");
        lag = it.getDoubleArrayExtra("Lagitude");
        log = it.getDoubleArrayExtra("Logitude");
        // A default of 0 marks the focus as unset; onMapReady then falls back to the first stop.
        focusLag = it.getDoubleExtra("FocusLagitude", 0);
        focusLog = it.getDoubleExtra("FocusLogitude", 0);
        bShowLine = it.getBooleanExtra("ShowLine", false);
        bKeepSnippet = it.getBooleanExtra("KeepSnippet", false);
        // When true, stop 0 is the user's own position, so marker numbers start at 0 instead of 1.
        bStopNameContainMyLocation = it.getBooleanExtra("mylocation", false);
        bAutoZoom = it.getBooleanExtra("AutoZoom", false);
        bRequestSelectedMarker = it.getBooleanExtra("RequestSelectedMarker", false);
        bShowDetailMarkerInfo = it.getBooleanExtra("DetailMarker", false);
        bShowLocationIcon = it.getBooleanExtra("LocationIcon", false);
        // A null instruction hides the instruction line instead of showing empty text.
        mInstruction = it.getStringExtra("ShowInstruction");
        bSearchLocation = it.getBooleanExtra("SearchLocation", false);
        bSearchLocationOnly = it.getBooleanExtra("SearchLocationOnly", false);
        bReturnPosition = it.getBooleanExtra("ReturnPosition", false);
        // Default -1 highlights the first stop; -2 highlights none; any other value highlights
        // that stop index.
        highLightMarkIndex = it.getIntExtra("HighLightMark", -1);
        // Null unless a vehicle is being tracked. When set, it holds the tracked stop list in the
        // format described at its field.
        busTracking = it.getStringExtra("BusTracking");
        getOnOffStopId = it.getStringExtra("GetOnOffStopId");
        mRouteId = it.getStringExtra("RouteID");
        mStopIdList = it.getStringArrayExtra("StopID");
        mShowRoutePath = it.getStringExtra("ShowRoutePath");
        // ExtraMsg is optional, and its text view becomes visible only when the extra is present.
        String mExtraMsg = it.getStringExtra("ExtraMsg");
        if (mExtraMsg!=null){
            TextView tvExtraMsg = ((TextView) findViewById(R.id.tvExtraMsg));
            tvExtraMsg.setVisibility(View.VISIBLE);
            tvExtraMsg.setText(mExtraMsg);
        }

        //显示提示
        if (mInstruction == null) {
            tvInstruction.setVisibility(View.GONE);
        } else {
            tvInstruction.setText(mInstruction);
        }

        // Without a Language extra the Chinese labels are used; the English checks elsewhere look
        // for "en" case-insensitively or the exact value "En".
        mLanguage = it.getStringExtra("Language");
        if (mLanguage == null) {
            mLanguage = "Zh_tw";
        }

        llPlateNumRouteList = (LinearLayout)findViewById(R.id.llPlateNumRouteList);
        // The driven-route panel and its list are prepared only when ShowRoutePath is present; any
        // failure is swallowed, leaving lvPlateNumRouteList null, and then the adapter setup in
        // downloadDrivedRouteId's onPostExecute throws into its own catch.
        if (mShowRoutePath!=null){
            try {
                llPlateNumRouteList.setVisibility(View.VISIBLE);
                TextView tvPlateNumRouteList = (TextView)findViewById(R.id.tvPlateNumRouteList);
                tvPlateNumRouteList.setText(Translation.translation(mLanguage, "本車曾行駛路線", "Drived Routes"));
                // The paint flag is OR-ed in, so the header keeps its existing flags and gains an
                // underline.
                tvPlateNumRouteList.setPaintFlags(tvPlateNumRouteList.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
                lvPlateNumRouteList = (ListView)findViewById(R.id.lvPlateNumRouteList);
            }catch (Exception ex){
            }
        }

        // The group starts with clickRgGroup, which only shows the hint; the map tap listener
        // checks which button is checked when the tap happens.
        rgGroup = (RadioGroup) findViewById(R.id.radioMapGroup);
        rgGroup.setOnCheckedChangeListener(clickRgGroup);
        rdRoute = (RadioButton) findViewById(R.id.radioMapRoute);
        rdDirection = (RadioButton) findViewById(R.id.radioMapDirection);
        // Outside search mode the radio group is hidden unless the arrival-time branch below shows
        // it again for direction switching.
        if (!bSearchLocation){
            rgGroup.setVisibility(View.GONE);
        } else {
            rdRoute.setText(Translation.translation(mLanguage, "顯示經過目的地站牌的公車路線", "Show Bus Routes"));
            rdDirection.setText(Translation.translation(mLanguage, "顯示從目前位置出發到目的地的路線規劃", "Show Direction Planning"));
            showHint();
        }

        // Unchecked casts; the sender must put an ArrayList of the matching element type under
        // these keys, or later element access fails.
        mArrivalTimeStopInfo = (ArrayList<StopInfo>) it.getSerializableExtra("ShowArrivalTimeStopInfo");
        mDirection = it.getIntExtra("GoBack",0);            //0:去程  1:回程
        mBusLocationInfoList = (ArrayList<BusLocationInfo>) it.getSerializableExtra("BusLocation");

        //显示闪动的圆点
        if (busTracking != null || mArrivalTimeStopInfo != null) {
            try {
                TextView tvCircle = (TextView) findViewById(R.id.tvMapBlinkCircle);
                tvCircle.setVisibility(View.VISIBLE);
                // The frame animation works only after the drawable is set as background and
                // fetched back; short fade times make the frames switch crisply.
                tvCircle.setBackground(getResources().getDrawable(R.drawable.animationgreen));
                AnimationDrawable frameAnimation = (AnimationDrawable) tvCircle.getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();
            }catch (Exception ex){}
        }

        // Arrival-time mode forces stop names and snippets on, so every stop marker carries the
        // data clickStop needs.
        if (mArrivalTimeStopInfo != null) {
            //列出站名，点击更换方向
            bShowDetailMarkerInfo = true;
            bKeepSnippet = true;
            tvInstruction.setText(Translation.translation(mLanguage,
                    "點站牌看附近可轉乘的其它公車", "Click Stop for viewing other nearby buses"));
            tvInstruction.setVisibility(View.VISIBLE);
            try {
                // Direction switching is offered only when no vehicle is tracked and the route is
                // found in the local database.
                if (busTracking == null) {
                    RouteInfo info = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if (info != null) {
                        rdRoute.setTextColor(Color.parseColor("#2874a6"));
                        rdDirection.setTextColor(Color.parseColor("#2874a6"));

                        // A direction button is shown only when that direction has stops.
                        // Direction "0" is labelled with the destination and direction "1" with
                        // the departure.
                        if (ShowDetailInfo.getDirectionStops(mRouteId, "0") > 0) {
                            rdRoute.setText(Translation.translation(mLanguage, "往", "To ") + info.destination);
                        } else {
                            rdRoute.setVisibility(View.GONE);
                        }

                        if (ShowDetailInfo.getDirectionStops(mRouteId, "1") > 0) {
                            rdDirection.setText(Translation.translation(mLanguage, "往", "To ") + info.departure);
                        } else {
                            rdDirection.setVisibility(View.GONE);
                        }

                        // The listener is detached while a button is checked in code; otherwise
                        // setChecked would fire clickChangeDirection and reload the stops before
                        // the map exists.
                        rgGroup.setOnCheckedChangeListener(null);
                        if (mDirection == 0) {
                            rdRoute.setChecked(true);
                        } else {
                            rdDirection.setChecked(true);
                        }

                        // Only after the initial check is clickChangeDirection attached, so later
                        // changes come from the user.
                        rgGroup.setVisibility(View.VISIBLE);
                        rgGroup.setOnCheckedChangeListener(clickChangeDirection);
                    }
                }
            }catch (Exception ex){}
        }

        //需要即时更新资料
        if (needUpdateBusLocation(mBusLocationInfoList) || mArrivalTimeStopInfo != null) {
            // Only this branch looks up the right-hand instruction view. The counter handler
            // writes to it, and the refresh timers are started only by the update methods reached
            // from this branch.
            tvInstructionRight = (TextView)findViewById(R.id.tvMapInstructionRight);
            new updateBusLocationThread().execute();
        } else {
            // Static mode: the map draws exactly the stops and line that came in the intent.
            startGoogleMap();
        }

        // Runs in every mode; with no vehicle list its background step does nothing and the panel
        // is hidden.
        new downloadDrivedRouteId().execute();
        // Ads load shortly after start through a one-shot timer task, so the map setup isn't held
        // up.
        setupTimerShowADS();

        //切换显示站牌名称
        Button btn = (Button) findViewById(R.id.imgShowInfo);
        btn.setOnClickListener(clickShowInfo);
        if (bShowDetailMarkerInfo) {
            btn.setText(Translation.translation(mLanguage, "不顯示站牌名稱", "No Show Name"));
        } else {
            btn.setText(Translation.translation(mLanguage, "顯示站牌名稱", "Show Name"));
        }
    }

    public void showHint() {
        // A short toast asking the user to tap the destination on the map.
        ToastCompat.makeText(mContext, Translation.translation(mLanguage,
                "移動地圖並在目的地位置上點一下", "Move map and click the destination location"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume(){
        // Skips the first call that follows onCreate, because the live update started there
        // already sets up the timers. Later resumes set bFirstTime so setupRefreshTimer creates
        // fresh timers, matching the cancel in onPause.
        super.onResume();

        if (bOnCreate){
            bOnCreate=false;
        }else {
            if (bNeedSetupTimer) {
                bFirstTime = true;
                setupRefreshTimer();
            }
        }
    }

    @Override
    public void onPause(){
        // Timers are cancelled only when live refreshing was in use, so static maps have nothing
        // to stop.
        super.onPause();
        if (bNeedSetupTimer){
            cancelTimer();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels unconditionally; cancelTimer tolerates null timers.
        super.onDestroy();
        cancelTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar closes this screen instead of navigating elsewhere.
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();   // 强制将页面带回上一页
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private GoogleMap mMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs each time startGoogleMap is called, including after a direction change. It records
        // the zoom limits, draws markers and installs the tap listener, then sets the camera.
        mMap = googleMap;
        // The map's real zoom limits replace the static starting values before any zoom search
        // runs.
        MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
        MAP_ZOOM_MIN = mMap.getMinZoomLevel();

        // A custom style is loaded only for route-path mode ("1"), and a load failure keeps the
        // default style.
        try {
            //显示本车行驶路线时使用的地图样式
            if (mShowRoutePath!=null && mShowRoutePath.equals("1")){
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstylebuslocation));
            }
        }catch(Exception ex){}

        // Clearing the cache makes showMarkerInfo download the route shape again for this map
        // instance in live modes.
        cachedPath = null;
        showMarkerInfo(mMap);

        // Map taps act only in search modes, with three outcomes: return the point to the caller,
        // plan a route to it, or list stops near it.
        if (bSearchLocation || bSearchLocationOnly){
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    // The result puts ShowLine as the string "1" or "0", following the checked
                    // radio button, together with the tapped coordinates, then closes.
                    if (bReturnPosition) {
                        Intent it = new Intent();
                        //ShowLine=1:路线规划  ShowLine=0:附近的站牌
                        if (rdDirection.isChecked()){
                            it.putExtra("ShowLine","1");
                        }else {
                            it.putExtra("ShowLine", "0");
                        }
                        it.putExtra("Lagitude", point.latitude);
                        it.putExtra("Logitude", point.longitude);
                        setResult(Activity.RESULT_OK, it);
                        finish();
                    } else if(rdDirection.isChecked()){
                        //顯示自起點至選取點的路線規劃
                        showDirectionOnMap(point);
                    } else {
                        //取得目的地附近的站牌资讯
                        showNearbyStopOnMap(point);
                    }
                }
            });
        }

        LatLng mapCenter;
        // A focus latitude of 0 counts as unset, so the first stop becomes the centre.
        if (focusLag != 0) {
            mapCenter = new LatLng(focusLag, focusLog);
        } else {
            mapCenter = new LatLng(lag[0], log[0]);
        }

        // Route-plan and auto-zoom maps search for a zoom level. The search is deferred 50 ms and
        // run on the UI thread so the map has its first layout. With count = markers - 1, the
        // search ends once every marker is inside; for example, 5 markers give count 4, and it
        // ends when num reaches 5.
        if (bShowLine || bAutoZoom) {
            mLoc = mapCenter;
            try {
                // 显示我的位置图层
                mMap.setMyLocationEnabled(true);
            } catch (Exception ex) {
            }

            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProperZoomLevel(mLoc, 50, mListMarkers.size()-1);
                        }
                    });
                }
            };
            ActivityUtil.runOnce(t, 50L);
        } else {
            // Arrival-time maps fit all stop and vehicle markers; other maps zoom to level 17 on
            // the centre.
            if (mArrivalTimeStopInfo != null) {
                zoomToAllMarkers();
            } else {
                //放大到焦点上
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 17));
            }
        }
    }

    //显示经过站牌公车于地图上的位置,当有更新时使用
    public void showMarkerInfo(GoogleMap mMap) {
        // Rebuilds every marker from the shared stop arrays and vehicle list. onMapReady,
        // refreshHandler, the route and direction clicks and the name toggle all call it, and it
        // does nothing until the map exists.
        if (mMap == null) {
            return;
        }

        try {
            // Earlier markers are removed one by one, so redrawing never duplicates markers.
            for (Marker m : mListMarkers) {
                m.remove();
            }
            mListMarkers.clear();

            // A full mMap.clear happens only in static mode. In live modes it would also erase the
            // route shapes, which are downloaded just once while cachedPath is set.
            if (busTracking == null && mArrivalTimeStopInfo == null) {
                mMap.clear();
            }

            //显示目前行驶公车的公车路线
            if ((mShowRoutePath!=null && mShowRoutePath.equals("1")) || cachedPath==null && (busTracking != null || mArrivalTimeStopInfo != null)) {
                HashSet<String> routeIds = new HashSet<String>();
                routeIds.add(mRouteId);
                new downloadRoutePath(routeIds).execute();
            }

            // Tracking starts with no highlight (-2) and picks the first stop whose id equals
            // getOnOffStopId. mStopIdList must be at least as long as mStopName when an id is
            // given.
            if (busTracking != null) {
                highLightMarkIndex = -2;
                for (int i = 0; i < mStopName.length; i++) {
                    if (getOnOffStopId != null && mStopIdList[i].equals(getOnOffStopId)) {
                        highLightMarkIndex = i;
                        break;
                    }
                }
            }

            if (mArrivalTimeStopInfo != null) {
                highLightMarkIndex = -2;
            }

            // Each stop index i becomes one marker, and the order of addMarker calls keeps
            // mListMarkers[i] equal to stop i.
            for (int i = 0; i < mStopName.length; i++) {
                MarkerOptions mo = new MarkerOptions();
                LatLng loc = new LatLng(lag[i], log[i]);
                mo.position(loc);

                if (bKeepSnippet) {
                    try {
                        if (mArrivalTimeStopInfo != null) {
                            // Every bracketed part, such as the "[3] " number prefix, is stripped,
                            // so "[3] Main St" becomes "Main St" in the snippet.
                            String stopName = mStopName[i].replaceAll("(\\[.*?\\])", "").trim();
                            // The snippet is colon-joined as route:RouteStop:name:lat:lon, with
                            // stopId and stopLocationId appended when known. clickStop reads
                            // fields 0, 2 and 5, so without the ids it fails on field 5 and its
                            // catch shows nothing.
                            String snippet = mRouteId + ":" + "RouteStop" + ":" + stopName + ":" + lag[i] + ":" + log[i];

                            if (mStopIdList != null && mStopLocationIdList != null && mStopIdList[i] != null && mStopLocationIdList[i] != null) {
                                snippet += ":" + mStopIdList[i] + ":" + mStopLocationIdList[i];
                            }

                            mo.snippet(snippet);
                        } else if (busTracking != null) {
                            String stopName = mStopName[i].replaceAll("(\\[.*?\\])", "").trim();
                            String snippet = "";
                            // Tracking snippets are built only for non-train routes; train stops
                            // get an empty snippet, and the marker click listener returns early
                            // for trains anyway.
                            if (TrainActivity.getTrainType(mRouteId)<0){
                                snippet=mRouteId + ":" + busTracking + ":" + stopName + ":" + lag[i] + ":" + log[i];

                                if (mStopIdList != null && mStopLocationIdList != null && mStopIdList[i] != null && mStopLocationIdList[i] != null) {
                                    snippet += ":" + mStopIdList[i] + ":" + mStopLocationIdList[i];
                                }
                            }
                            mo.snippet(snippet);
                        } else {
                            // Static snippets are '@'-joined as name@lat@lon, which the marker
                            // click listener splits to open the single-stop screen.
                            mo.snippet(mStopName[i] + "@" + lag[i] + "@" + log[i]);
                        }
                    } catch (Exception ex) {
                        //snippet设定失败时仍显示标记
                    }
                }

                // Route-plan markers use the transport icon of the leg starting at that point,
                // chosen from polyLineTypes[i].
                if (bShowLine) {
                    IconGenerator iconGenerator = new IconGenerator(mContext);
                    // The pin icon stays only for map_icon_final; any type not listed, including
                    // an unset 0 entry, falls to the plain marker48 icon.
                    int imgType = R.drawable.markerhere48;
                    if (polyLineTypes[i] == R.layout.map_icon_walk) {
                        imgType = R.drawable.walk32;
                    } else if (polyLineTypes[i] == R.layout.map_icon_metro) {
                        imgType = R.drawable.metro32;
                    } else if (polyLineTypes[i] == R.layout.map_icon_train) {
                        imgType = R.drawable.train32;
                    } else if (polyLineTypes[i] == R.layout.map_icon_ferry) {
                        imgType = R.drawable.ferry32;
                    } else if (polyLineTypes[i] == R.layout.map_icon_bus) {
                        imgType = R.drawable.bus32;
                    } else if (polyLineTypes[i] == R.layout.map_icon_driving) {
                        imgType = R.drawable.car32;
                    } else if (polyLineTypes[i] != R.layout.map_icon_final) {
                        imgType = R.drawable.marker48;
                    }
                    iconGenerator.setImageType(imgType);
                    iconGenerator.setBackground(null);
                    iconGenerator.setTextColor(Color.parseColor("#008800"));
                    iconGenerator.setTextSize(10);

                    // Shown numbers start at 1, or at 0 when stop 0 is the user's position; for
                    // example, index 2 is labelled "[3]" normally and "[2]" with a location entry.
                    int startIndex = 1;
                    if (bStopNameContainMyLocation) {
                        startIndex = 0;
                    }

                    if (bShowDetailMarkerInfo) {
                        mo.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mStopName[i])));
                    } else {
                        mo.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon("[" + (i + startIndex) + "]")));
                    }

                    mo.title(mStopName[i]);
                } else if ((i == 0 && highLightMarkIndex == -1) || (i == highLightMarkIndex)) {
                    IconGenerator iconGenerator = new IconGenerator(mContext);
                    iconGenerator.setStyle(3);    //气泡样式
                    iconGenerator.setContentPadding(2, 0, 2, 0);

                    if (bShowLocationIcon) {
                        //加入图示
                        iconGenerator.setImageType(R.drawable.markerhere48);
                        iconGenerator.setBackground(null);
                        iconGenerator.setTextColor(Color.parseColor("#008800"));
                    }

                    // Circle text appears only for stops with extra info, and train routes use a
                    // slightly larger size.
                    if (mStopNameExtraInfo != null) {
                        if (mStopNameExtraInfo[i] != null) {
                            iconGenerator.setCircleTextSize(12);
                            if (TrainActivity.getTrainType(mRouteId)>=0){
                                iconGenerator.setCircleTextSize(13);
                            }
                            iconGenerator.setCircleText(mStopNameExtraInfo[i]);
                        }
                    }

                    // Route-path mode uses size 8 and other modes use 10; the train check after it
                    // overrides both with 14.
                    if (mShowRoutePath!=null && mShowRoutePath.equals("1")){
                        iconGenerator.setTextSize(8);
                    }else {
                        iconGenerator.setTextSize(10);
                    }

                    if (TrainActivity.getTrainType(mRouteId)>=0){
                        iconGenerator.setTextSize(14);
                    }
                    
                    mo.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mStopName[i])));
                    mo.title(mStopName[i]);
                } else {
                    // Other stops use bubble style 4 and show either their full name or just their
                    // number, following bShowDetailMarkerInfo.
                    IconGenerator iconGenerator = new IconGenerator(mContext);
                    iconGenerator.setStyle(4);    //气泡样式
                    iconGenerator.setContentPadding(2, 0, 2, 0);

                    if (bShowLocationIcon) {
                        //加入图示
                        iconGenerator.setImageType(R.drawable.marker48);
                        iconGenerator.setBackground(null);
                        iconGenerator.setTextColor(Color.parseColor("#008800"));
                    }

                    if (mShowRoutePath!=null && mShowRoutePath.equals("1")){
                        iconGenerator.setTextSize(8);
                    }else {
                        iconGenerator.setTextSize(10);
                    }

                    if (TrainActivity.getTrainType(mRouteId)>=0){
                        iconGenerator.setTextSize(14);
                    }

                    if (mStopNameExtraInfo != null) {
                        if (mStopNameExtraInfo[i] != null) {
                            iconGenerator.setCircleTextSize(12);
                            if (TrainActivity.getTrainType(mRouteId)>=0){
                                iconGenerator.setCircleTextSize(13);
                            }
                            iconGenerator.setCircleText(mStopNameExtraInfo[i]);
                        }
                    }

                    int startIndex = 1;
                    if (bStopNameContainMyLocation) {
                        startIndex = 0;
                    }

                    if (bShowDetailMarkerInfo) {
                        mo.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mStopName[i])));
                    } else {
                        mo.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon("" + (i + startIndex))));
                    }

                    mo.title(mStopName[i]);
                }

                // Added markers are kept so the next redraw and the zoom helpers can reach them.
                Marker mm = mMap.addMarker(mo);
                mListMarkers.add(mm);
            }

            // Vehicle markers come after all stop markers, drawn from a custom layout rendered to
            // a bitmap.
            if (mBusLocationInfoList != null) {
                for (BusLocationInfo m : mBusLocationInfoList) {
                    MarkerOptions mo = new MarkerOptions();
                    LatLng loc = new LatLng(m.lat, m.log);

                    mo.position(loc);
                    mo.snippet(m.plateNum);

                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View customView = null;
                    if (TrainActivity.getTrainType(mRouteId)>=0){
                        customView = inflater.inflate(R.layout.map_icon_trainlocation, null);
                    }else {
                        customView = inflater.inflate(R.layout.map_icon_buslocation, null);
                    }
                    TextView tv = (TextView) customView.findViewById(R.id.tvBusLocationPlatenum);
                    tv.setText(m.plateNum);

                    ImageView iv = (ImageView) customView.findViewById(R.id.ivBusLocationIcon);
                    // A missing or unparsable azimuth, including the REALTIME marker text, gives
                    // rotation 0; "87.6" becomes 87 through the int cast.
                    int azimuth=0;
                    try {
                        if (!(m.azimuth.isEmpty())){
                            azimuth=(int)Double.parseDouble(m.azimuth);
                        }
                    }catch(Exception ex){
                        azimuth=0;
                    }

                    if (TrainActivity.getTrainType(mRouteId)>=0){
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.train64));
                        tv.setTextColor(Color.parseColor("#0000ff"));
                    }else {
                        // For buses, NearbyAPI.getDrawable chooses one of the two car images from
                        // the azimuth string; trains always get the train image.
                        iv.setImageDrawable(getResources().getDrawable(
                                NearbyAPI.getDrawable(m.azimuth, new int[]{R.drawable.car4218090, R.drawable.car4290})
                        ));
                    }

                    // The bitmap is rotated by the azimuth in degrees, so a vehicle facing 90
                    // turns a quarter clockwise.
                    mo.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, customView)))
                            .rotation(azimuth);

                    Marker mm = mMap.addMarker(mo);
                    // The plate number stays visible in the info window, and the top z-index keeps
                    // vehicles drawn above the stop markers.
                    mm.showInfoWindow();
                    mm.setZIndex(Float.MAX_VALUE);
                    mListMarkers.add(mm);
                }
            }

            //polyLine依序为 lat,lon,lat,lon...
            if (bShowLine) {
                // Coordinates are paired in order; an odd final value is ignored because of length
                // / 2, so 7 values give 3 points.
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                for (int i = 0; i < polyLine.length / 2; i++) {
                    points.add(new LatLng(polyLine[i * 2], polyLine[i * 2 + 1]));
                }

                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.addAll(points);
                rectOptions.width(5);
                rectOptions.color(Color.BLUE);

                mMap.addPolyline(rectOptions);
            }

            // The marker click listener set last replaces the one before it, so when both flags
            // are on, the selected-marker handler wins.
            if (bKeepSnippet) {
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker != null) {
                            // Train stop clicks are consumed and do nothing.
                            if (TrainActivity.getTrainType(mRouteId)>=0){
                                return true;
                            }

                            String mInfo = marker.getSnippet();
                            // Static snippets open the single-stop screen; live snippets open the
                            // stop menu in clickStop.
                            if (busTracking == null && mArrivalTimeStopInfo == null) {
                                String[] mPart=mInfo.split("@");
                                //取得站牌名称
                                showOneStopActivity(mActivity, mPart[0], Double.parseDouble(mPart[1]),
                                        Double.parseDouble(mPart[2]));
                            } else {
                                clickStop(mInfo);
                            }
                        }
                        // Returning true consumes the click, so the library doesn't add its
                        // default info window and camera move.
                        return true;
                    }
                });
            }

            // The tapped marker's title is returned to the caller as StopName, and this screen
            // closes.
            if (bRequestSelectedMarker){
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker != null) {
                            try {
                                String mStopInfo = marker.getTitle();
                                Intent intent = new Intent();
                                intent.putExtra("StopName", mStopInfo);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }catch(Exception ex){
                            }
                        }
                        return true;
                    }
                });
            }
        } catch (Exception ex) {}
    }
    
    //逐步缩小地图,直到范围内包含足够的标记
    void setProperZoomLevel(LatLng l, int range, int count){
        // Searches downward from the maximum zoom. At each level it moves the camera, measures
        // centre-to-northeast distance in whole kilometres and collects newly visible markers into
        // markerList. Within range, it stops once num exceeds count; beyond range, it stops at the
        // first visible marker or when the next level is below the minimum. It also stops once the
        // next level would be 0 or lower.
        float zoomLevel = MAP_ZOOM_MAX;
        boolean next = true;
        //single marker
        List<Marker> markerList = new ArrayList<Marker>();
        //center location
        Location locCenter = latlngToLocation(l);
        int num = 0;
        while(next == true) {
            float nextZoomLevel = zoomLevel - 1;
            //get mapview bounds
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(l, zoomLevel));
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            //get northeast corner
            Location locLeftTop = latlngToLocation(bounds.northeast);
            //calculate distance
            float dist = locCenter.distanceTo(locLeftTop);
            //convert m to km
            float distKM = (float) Math.round(dist / 1000);
            //check distance
            boolean check = (distKM > range) ? false : true;
            for(Marker m : mListMarkers) {
                // markerList stops a marker from being counted again at wider zoom levels, so num
                // is the number of distinct markers seen so far.
                if(bounds.contains(m.getPosition()) && !markerList.contains(m)) {
                    num++;
                    markerList.add(m);
                }
                // The stop test runs after each marker, so the loop can end part way through the
                // list once the condition holds.
                if(check == true) {
                    if(num > count) {
                        next = false;
                        break;
                    }
                }else {
                    if(num > 0 || nextZoomLevel < MAP_ZOOM_MIN) {
                        next = false;
                        break;
                    }
                }
            }
            //check minZoomLevel
            if(nextZoomLevel <= 0 ) {
                next = false;
            }
            //reduce zoom level
            zoomLevel = nextZoomLevel;
        }
    }

    private Location latlngToLocation(LatLng l) {
        // Wraps a LatLng in a Location so that distanceTo can measure between points.
        Location loc = new Location("");
        loc.setLatitude(l.latitude);
        loc.setLongitude(l.longitude);
        return loc;
    }

    private void zoomToAllMarkers(){
        // Fits the camera to all markers with 30 pixels of padding. With no markers, build throws,
        // the catch swallows it, and the camera stays put.
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : mListMarkers) {
                builder.include(m.getPosition());
            }
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 30);
            mMap.moveCamera(cu);
        }catch(Exception ex){
        }
    }

    public static Bitmap createDrawableFromView(Context context, View view) {
        // Renders a detached view into a bitmap: it lays the view out at screen size, then draws
        // it onto a canvas of its measured size. The context must be an Activity because of the
        // cast.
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

    //显示地图上路线规划转乘
    public static void showDirectionMap(Context context, ArrayList<LatLng> lst, double[] polyLine, ArrayList<String> lstTotalTravelMode, ArrayList<String> lstTotalNavi, String mLanguage) {
        // lst holds a start and an end point for each leg, so it has size / 2 legs and one marker
        // per leg plus the destination. Size 6 gives 3 legs and 4 markers; fewer than 2 points
        // opens nothing.
        int count = lst.size() / 2 + 1;
        if (count <= 1) {
            return;
        }

        int[] polyLineTypes = new int[count];
        int nMax = lstTotalTravelMode.size();

        String vihicle="";
        int i=0;
        // Travel modes become icon tags, and the last slot is left for the destination. Modes
        // WALK, BUS, WALK give walk, bus, walk and then final.
        for (i=0;i<nMax;i++){
            if (i==count-1) break;
            vihicle=lstTotalTravelMode.get(i);
            if (vihicle.equals("WALK")) {
                polyLineTypes[i] = R.layout.map_icon_walk;
            } else if (vihicle.equals("DRIVING")) {
                polyLineTypes[i] = R.layout.map_icon_driving;
            } else if (vihicle.equals("SUBWAY")) {
                polyLineTypes[i] = R.layout.map_icon_metro;
            } else if (vihicle.equals("TRAIN")) {
                polyLineTypes[i] = R.layout.map_icon_train;
            } else if (vihicle.equals("FERRY")) {
                polyLineTypes[i] = R.layout.map_icon_ferry;
            } else if (vihicle.equals("BUS")) {
                polyLineTypes[i] = R.layout.map_icon_bus;
            } else {
                polyLineTypes[i] = R.layout.map_icon_final;
            }
        }

        //最后一个站牌
        polyLineTypes[i]=R.layout.map_icon_final;

        String[] mStopName = new String[count];
        double[] lag = new double[count];
        double[] log = new double[count];

        int j=0;
        // Each leg's marker uses that leg's start point at even index j*2, labelled with its
        // number plus the navigation text; driving legs get just the number. lstTotalTravelMode
        // and lstTotalNavi need at least one entry per leg.
        for (; j < lst.size() / 2; j++) {
            vihicle=lstTotalTravelMode.get(j);
            if (vihicle.equals("DRIVING")){
                mStopName[j] = "["+(j+1)+"]";
            }else if (vihicle.equals("WALK")){
                mStopName[j] = "["+(j+1)+"] "+lstTotalNavi.get(j);
            }else {
                if (mLanguage.equals("En")){
                    mStopName[j] = "["+(j+1)+"] Take "+lstTotalNavi.get(j);
                }else {
                    mStopName[j] = "["+(j+1)+"] 搭" + lstTotalNavi.get(j);
                }
            }

            lag[j] = lst.get(j * 2).latitude;
            log[j] = lst.get(j * 2).longitude;
        }

        if (mLanguage.equals("En")) {
            mStopName[j] = "[" + (j + 1) + "] Destination";
        } else {
            mStopName[j] = "[" + (j + 1) + "] 終點";
        }
        // The destination marker takes the end point of the last leg, at index j*2-1; with 3 legs
        // that is index 5.
        lag[j] = lst.get(j * 2 - 1).latitude;
        log[j] = lst.get(j * 2 - 1).longitude;

        //显示目的地及在地图上的位置
        Intent it = new Intent(context, BasicMapDemoActivity.class);
        if (mLanguage.equals("En")) {
            it.putExtra("Title", "Direction Plan Route");
        } else {
            it.putExtra("Title", "路線規劃地圖");
        }
        it.putExtra("StopName", mStopName);
        it.putExtra("Lagitude", lag);
        it.putExtra("Logitude", log);
        it.putExtra("FocusLagitude", lag[0]);
        it.putExtra("FocusLogitude", log[0]);
        it.putExtra("PolyLine", polyLine);
        it.putExtra("PolyLineTypes", polyLineTypes);
        it.putExtra("DetailMarker", true);
        it.putExtra("ShowLine", true);
        context.startActivity(it);
    }

    //显示某一站牌
    public void showOneStopActivity(Context ctx, String stopName, double lag, double log) {
        // Opens the single-stop screen with two points: index 0 is labelled as the current
        // position and uses this map's first stop, and index 1 is the tapped stop.
        Intent it = new Intent(ctx, ShowOneStopActivity.class);

        String[] targetStopName = new String[2];
        double[] targetLag = new double[2];
        double[] targetLog = new double[2];

        targetStopName[0] = Translation.translation("目前位置");
        targetStopName[1] = stopName;

        targetLag[0] = this.lag[0];
        targetLog[0] = this.log[0];

        targetLag[1] = lag;
        targetLog[1] = log;

        it.putExtra("StopName", targetStopName);
        it.putExtra("Lagitude", targetLag);
        it.putExtra("Logitude", targetLog);
        it.putExtra("Language", mLanguage);

        ctx.startActivity(it);
    }

    //取得目的地附近的站牌资讯
    public void showNearbyStopOnMap(LatLng loc) {
        // Looks up the stops nearest the tapped point and opens the near-stop list. A null result
        // becomes an empty map, so that screen always receives one; any failure opens nothing.
        try {
            double Lagitude = loc.latitude;
            double Logitude = loc.longitude;
            HashMap stopInfoList = Util.getNearestStop(Lagitude, Logitude);

            if (stopInfoList == null) {
                stopInfoList = new HashMap();
            }

            Intent intent = new Intent(mContext, NearStopActivity.class);
            intent.putExtra("Lagitude", Lagitude);
            intent.putExtra("Logitude", Logitude);
            intent.putExtra("StopInfoList", stopInfoList);
            intent.putExtra("Query", Translation.translation(mLanguage, "目的地點附近的站牌", "Route Stops at the Location"));
            intent.putExtra("Language", mLanguage);
            intent.putExtra("ShowTransferRoute", "1");
            mContext.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    //显示自起点至选取点的路线规划
    public void showDirectionOnMap(LatLng loc) {
        // Plans a route from the focus point to the tapped point through ShowDetailInfo, in its
        // latitude/longitude mode.
        ShowDetailInfo.showLocationRoute(mContext, mLanguage, "USELATLOG", focusLag, focusLog, loc.latitude, loc.longitude);
    }

    //设定下车提醒的距离
    public void getOffBusNotification(String stopInfo) {
        // Saves the snippet for the distance handlers and takes the stop name from colon field 2
        // as the dialog title.
        try {
            mClickedStopInfo = stopInfo;
            String stopname[] = stopInfo.split(":");

            //小米手机需允许显示浮动视窗
            try {
                // Below Android O, when no earlier choice is stored and ShowDetailInfo.isMiUi
                // reports true, the floating-window permission is checked. If it isn't granted, a
                // hint dialog replaces the distance list.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (RecentXiaoMiServiceAlert.readRecentLanguage() == null) {
                        if (ShowDetailInfo.isMiUi() == true) {
                            if (MIUIUtils.isFloatWindowOptionAllowed(mContext) == false) {
                                ServiceAlertDialog.showArrivalServiceAlertXiaoMiHint(mActivity, mContext, mLanguage, "小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒", "XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!");
                                return;
                            }
                        }
                    }
                }
            }catch (Exception ex){}

            // Ten rows in the same order as the distance arrays, in English when the language
            // contains "en".
            ArrayList<String> lst = new ArrayList<String>();
            for (int i=0;i<arrivalNotificationDistance.length;i++){
                if (mLanguage.toLowerCase().contains("en")) {
                    lst.add("Distance < " + arrivalNotificationDistanceEn[i]);
                }
                else {
                    lst.add("距離小於 " + arrivalNotificationDistance[i] + " 時提醒");
                }
            }

            // The extra button lets the user type a distance in meters instead of picking a row.
            showListView(stopname[2], lst, clickSetArrivalTimeNotification, "自訂距離(公尺)", "Distance(Meter)", clickCustomDistance);
        } catch (Exception ex) {
        }
    }

    public void showListView(String stopName, ArrayList<String> lst, AdapterView.OnItemClickListener clickAction, String customName, String customEnName, View.OnClickListener clickCustomAction) {
        // Builds the choice dialog and keeps it in dialogArrivalTimeList so the item handlers can
        // dismiss it. The custom-distance row, and so edCustomDistance, exists only when
        // customName is non-null.
        try {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(this, mContext, lst, mLanguage);

            LayoutInflater inflater = getLayoutInflater();
            View vista = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            dialog.setView(vista);

            //初始化数据
            if (customName != null) {
                LinearLayout liExtra = (LinearLayout) vista.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                liExtra.setVisibility(View.VISIBLE);

                Button btnExtra = (Button) vista.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnExtra.setText(Translation.translation(mLanguage, customName, customEnName));
                btnExtra.setOnClickListener(clickCustomAction);
                edCustomDistance = (EditText) vista.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
            }

            ListView lv = (ListView) vista.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adaptor);
            lv.setOnItemClickListener(clickAction);

            //去除原有的title bar
            LayoutInflater inflaterTitle = this.getLayoutInflater();
            View vista1 = inflaterTitle.inflate(R.layout.custom_title_busschedule, null);

            LinearLayout ll=(LinearLayout)vista1.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Config.getTitleColor(mContext));

            //设定title
            TextView tv = (TextView) vista1.findViewById(R.id.tvCustomTitle);
            tv.setText(stopName);
            dialog.setCustomTitle(vista1);

            dialogArrivalTimeList = dialog.show();
        } catch (Exception ex) {
        }
    }

    AlertDialog dialogArrivalTimeList;
    EditText edCustomDistance;

    //设定监听事件
    AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Closes the dialog first, then turns the list position into meters: position 3 gives
            // (3+1)*500 = 2000 with the label "2km" or its Chinese form.
            dialogArrivalTimeList.dismiss();

            String stopInfo = mClickedStopInfo;
            String notificationAdr = arrivalNotificationDistance[position];
            int distance = (position+1)*500;   //公尺

            if (mLanguage.toLowerCase().contains("en")) {
                notificationAdr = arrivalNotificationDistanceEn[position];
            }

            // The readable distance becomes one more colon field of the stored stop snippet.
            stopInfo += ":" + notificationAdr;
            //设定使用者离站牌距离的到站提醒资讯
            setupDistance(stopInfo, distance);
        }
    };

    public void setupDistance(String stopInfo, int distance) {
        // Stores the snippet with the distance in meters as text, starts the tracking notification
        // service, then shows the explanation dialog; errors are swallowed.
        try {
            CarTracking.add(stopInfo, "" + distance);   //设定CarTracking内容
            CarTrackingNotification.startService(mContext);     //启动CarTracking
            ServiceAlertDialog.showArrivalServiceAlertMessage(mActivity, mContext, mLanguage,
                    "公車上下車站資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務",
                    "Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Please turn off this function when you don't need this background service.");
        } catch (Exception ex) {
        }
    }

    View.OnClickListener clickCustomDistance = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Text that isn't a whole number leaves i at -1, and negatives also show the toast
                // and keep the dialog open; 0 and above are accepted. For example, "800" registers
                // 800 with the label "800公尺".
                String customDistanceMeter = edCustomDistance.getText().toString();
                int i = -1;
                try {
                    i = Integer.parseInt(customDistanceMeter);
                } catch (Exception ex) {
                }
                if (i < 0) {
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請設定適當的距離,以公尺為單位", "Setup a valid distance value(meters)"), Toast.LENGTH_SHORT).show();
                } else {
                    dialogArrivalTimeList.dismiss();
                    String stopInfo = mClickedStopInfo;
                    String notificationAdr = i + "公尺";

                    if (mLanguage.toLowerCase().contains("en")) {
                        notificationAdr = i + "meter";
                    }

                    stopInfo += ":" + notificationAdr;
                    //设定使用者离站牌距离的到站提醒资讯
                    setupDistance(stopInfo, i);
                }
            } catch (Exception ex) {
            }
        }
    };

    //延迟显示广告
    public void setupTimerShowADS() {
        // A one-shot timer task runs 50 ms later and moves to the UI thread before it touches the
        // ad view.
        TimerTask t = new timerAds();
        ActivityUtil.runOnce(t, 50);
    }

    public class timerAds extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }

    public void showADS() {
        // Ads load only when the showads string resource is "1", Config.SHOWADS is true and
        // Config.limittedAds is false; otherwise the ad view is hidden.
        if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS == true && Config.limittedAds == false) {
            AdRequest adRequest = Config.getAdquest();

            AdView adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } else {
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches live data behind a transparent progress spinner, then starts the map. It is used at
     * start and after a direction change.
     */
    public class updateBusLocationThread extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
            // The refill is chosen by route type: train data, then arrival-time stops, then live
            // vehicle positions. All of them write the shared fields.
            try {
                if (TrainActivity.getTrainType(mRouteId)>=0){
                    composeTrainMarkerStopName();
                }else if (mArrivalTimeStopInfo != null) {
                    updateBusLocationAndArrivalTime();
                } else {
                    mBusLocationInfoList = updateBusLocation(mBusLocationInfoList, false);
                }
            }catch(Exception ex){}
            return mBusLocationInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<BusLocationInfo> arrivalTime) {
            // The spinner is dismissed only when it is still showing, so a dialog already
            // dismissed is left alone.
            try {
                //释放资源
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            }catch(Exception ex){
            }

            try {
                // In arrival-time mode the focus moves to the stop near the user before the map is
                // created. The arrays swapped in through runOnUiThread are already in place, since
                // that runnable was queued on the main thread before this method.
                if (mArrivalTimeStopInfo != null) {
                    updateFocusLatLog();
                }

                startGoogleMap();
            }catch(Exception ex){
            }
        }
    }

    //显示目前行驶公车的公车路线
    public class downloadRoutePath extends AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
        HashSet<String> mRoutes;

        public downloadRoutePath(HashSet<String> routes) {
            mRoutes = routes;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap<String, ArrayList<LocationInfo>> doInBackground(Void... voids) {
            // Zero routes or more than one give an empty map and nothing is drawn.
            if (mRoutes.size() > 1 || mRoutes.size() == 0) {
                return new HashMap<>();
            }

            try {
                ArrayList<String> lstRoutes = new ArrayList<String>();
                lstRoutes.addAll(mRoutes);
                // Route ids starting with "nyc" take their segments from
                // EstimateTimeProvider.getRouteShape as encoded polylines; if that throws, the
                // code falls through to the general paths below.
                if (lstRoutes.get(0).startsWith("nyc")) {
                    ArrayList lst = EstimateTimeProvider.getRouteShape(lstRoutes.get(0));
                    HashMap<String, ArrayList<LocationInfo>> stops = new HashMap<String, ArrayList<LocationInfo>>();
                    int j = 0;
                    for (Object o : lst) {
                        String encodedPolyline = (String) o;
                        List<LatLng> decodedPolyLine = PolyUtil.decode(encodedPolyline);
                        ArrayList<LatLng> latLogPoints = new ArrayList<LatLng>();
                        latLogPoints.addAll(decodedPolyLine);
                        ArrayList<LocationInfo> locs = new ArrayList<LocationInfo>();
                        for (int i = 0; i < latLogPoints.size(); i++) {
                            LocationInfo loc = new LocationInfo(latLogPoints.get(i).latitude, latLogPoints.get(i).longitude);
                            locs.add(loc);
                        }

                        stops.put("" + j, locs);
                        j++;    //线段数组序号  0,1,2,.........
                    }
                    return stops;
                }
            } catch (Exception ex) {
            }

            //是否显示经过站牌公车于地图上的位置
            if (busTracking == null && mArrivalTimeStopInfo == null) {
                return NearbyAPI.downloadRoutePath(mRoutes);
            } else {
                //取得該路线的路径shape
                String[] pathShape=null;
                try {
                    if (cachedPath != null) {
                        pathShape = cachedPath;
                    } else {
                        pathShape = EstimateTimeProvider.downloadRouteEncodedShape(mRouteId, "" + mDirection);
                        cachedPath = pathShape;
                    }

                    if (pathShape != null && pathShape.length != 0) {
                        ArrayList<String> lst = new ArrayList<String>(Arrays.asList(pathShape));
                        HashMap<String, ArrayList<LocationInfo>> stops = new HashMap<String, ArrayList<LocationInfo>>();
                        int j = 0;
                        for (Object o : lst) {
                            String encodedPolyline = (String) o;
                            List<LatLng> decodedPolyLine = null;

                            try {
                                // A segment is either an encoded polyline or "LATLON" followed by
                                // comma-separated pairs. "LATLON25.0,121.5,25.1,121.6" gives two
                                // points, and an odd trailing value stops parsing but keeps the
                                // points already read.
                                if (!encodedPolyline.startsWith("LATLON")) {
                                    decodedPolyLine = PolyUtil.decode(encodedPolyline);
                                } else {
                                    decodedPolyLine = new ArrayList<LatLng>();
                                    //LATLON lat,lon,lat,lon...
                                    encodedPolyline = encodedPolyline.substring("LATLON".length(), encodedPolyline.length());
                                    String[] polyLine = encodedPolyline.split(",");

                                    try {
                                        for (int i = 0; i < polyLine.length; i = i + 2) {
                                            LatLng loc = new LatLng(Double.parseDouble(polyLine[i]), Double.parseDouble(polyLine[i + 1]));
                                            decodedPolyLine.add(loc);
                                        }
                                    } catch (Exception ex) {
                                        //保留已解析的座标
                                    }
                                }
                            } catch (Exception ex) {
                                decodedPolyLine = new ArrayList<LatLng>();
                            }

                            final List<LatLng> lists = decodedPolyLine;

                            //简化轨道
                            decodedPolyLine = PolyUtil.simplify(lists, 10);
                            ArrayList<LatLng> latLogPoints = new ArrayList<LatLng>();
                            latLogPoints.addAll(decodedPolyLine);

                            ArrayList<LocationInfo> locs = new ArrayList<LocationInfo>();
                            for (int i = 0; i < latLogPoints.size(); i++) {
                                LocationInfo loc = new LocationInfo(latLogPoints.get(i).latitude, latLogPoints.get(i).longitude);
                                locs.add(loc);
                            }

                            stops.put("" + j, locs);
                            j++;    //线段数组序号  0,1,2,.........
                        }

                        return stops;

                    } else {
                        return new HashMap<>();
                    }
                } catch (Exception ex) {
                    return new HashMap<>();
                }
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<LocationInfo>> m) {
            try {
                // From Android N on, each segment is drawn with arrow caps; older versions draw
                // one plain polyline per segment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    drawLineWithArrow(m);
                } else {
                    // Colours cycle in the order HashMap keys come back, so a fifth segment reuses
                    // the first colour. Live modes use a single blue.
                    String[] colors = {"00ff00", "00ffff", "FFA500", "aaffdd"};

                    //是否显示经过站牌公车于地图上的位置
                    if (busTracking != null || mArrivalTimeStopInfo != null) {
                        String[] c = {"2874a6"};
                        colors = c;
                    }

                    //清除polylines
                    clearPolyLines();

                    int k = 0;
                    for (String key : m.keySet()) {
                        String color = colors[k++ % colors.length];

                        ArrayList<LatLng> latlongs = new ArrayList<LatLng>();
                        ArrayList<LocationInfo> lst = m.get(key);
                        for (int i = 0; i < lst.size(); i++) {
                            LatLng l = new LatLng(lst.get(i).latitude, lst.get(i).longitude);
                            latlongs.add(l);
                        }

                        PolylineOptions rectOptions = new PolylineOptions();
                        rectOptions.addAll(latlongs);

                        //是否显示经过站牌公车于地图上的位置
                        if (busTracking == null && mArrivalTimeStopInfo == null) {
                            // Live modes use width 3 and static maps width 2.
                            rectOptions.width(2);
                        } else {
                            rectOptions.width(3);
                        }

                        rectOptions.color(Color.parseColor("#" + color));
                        Polyline polyline = mMap.addPolyline(rectOptions);
                        routeShapes.add(polyline);
                    }
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Each pair of consecutive points becomes its own two-point polyline with a round start
         * and a tinted arrow end cap, so direction shows along the whole line; a segment of 10
         * points makes 9 polylines.
         */
        protected void drawLineWithArrow(HashMap<String, ArrayList<LocationInfo>> m) {
            try {
                String[] colors = {"00ff00", "00ffff", "FFA500", "aaffdd"};

                if (busTracking != null || mArrivalTimeStopInfo != null) {
                    String[] c = {"2874a6"};
                    colors = c;
                }

                //清除polylines
                clearPolyLines();
                int k = 0;
                for (String key : m.keySet()) {
                    String color = colors[k++ % colors.length];
                    ArrayList<LocationInfo> lst = m.get(key);
                    // One tinted arrow bitmap is made per segment and shared by all of its pieces.
                    BitmapDescriptor img = getEndCapIcon(mContext, Color.parseColor("#" + color));

                    for (int i = 0; i < lst.size() - 1; i++) {
                        LatLng l1 = new LatLng(lst.get(i).latitude, lst.get(i).longitude);
                        LatLng l2 = new LatLng(lst.get(i + 1).latitude, lst.get(i + 1).longitude);

                        PolylineOptions rectOptions = new PolylineOptions();
                        rectOptions.add(l1, l2);

                        //是否显示经过站牌公车于地图上的位置
                        if (busTracking == null && mArrivalTimeStopInfo == null) {
                            rectOptions.width(2);
                        } else {
                            rectOptions.width(3);
                        }

                        rectOptions.color(Color.parseColor("#" + color));
                        rectOptions.startCap(new RoundCap());
                        rectOptions.endCap(new CustomCap(img, 4));
                        rectOptions.jointType(JointType.ROUND);
                        Polyline polyline = mMap.addPolyline(rectOptions);
                        routeShapes.add(polyline);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    //取得本车曾行驶的路线
    public class downloadDrivedRouteId extends AsyncTask<Void, Void, String> {
        HashSet<String> mRoutes;
        ArrayList<String> mDrivedRouteIdList = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (mBusLocationInfoList != null && mBusLocationInfoList.size() > 0) {
                    //避免车牌中的单引号破坏查询语句
                    String plateNum = String.valueOf(mBusLocationInfoList.get(0).plateNum).replace("'", "''");
                    // The query is sent through EstimateTimeProvider.getStatementJSON; the rows
                    // sit under "result", and each row's data[0] is a route id.
                    JSONArray result = EstimateTimeProvider.getStatementJSON("<s> routeid from platenumrouteid where platenum='"
                            + plateNum + "'").getJSONArray("result");
                    mDrivedRouteIdList = new ArrayList<String>();
                    // The loop starts at row 1, so row 0 of the result is never used.
                    for (int i = 1; i < result.length(); i++) {
                        String routeId = result.getJSONObject(i).getJSONArray("data").getString(0);
                        mDrivedRouteIdList.add(routeId);
                    }
                }
            } catch (Exception ex) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The panel is hidden when no routes came back, and the adapter is still created
                // with whatever list exists.
                if (mDrivedRouteIdList == null || mDrivedRouteIdList.size() == 0) {
                    llPlateNumRouteList.setVisibility(View.GONE);
                }
                adaptor = new AdaptorPlateNumRouteList(mContext, mActivity, mDrivedRouteIdList);
                lvPlateNumRouteList.setAdapter(adaptor);
                lvPlateNumRouteList.setOnItemClickListener(clickDrivedRouteId);
            } catch (Exception ex) {
            }
        }

        protected void drawLineWithArrow(HashMap<String, ArrayList<LocationInfo>> m) {
            try {
                String[] colors = {"00ff00", "00ffff", "FFA500", "aaffdd"};

                //清除polylines
                clearPolyLines();
                int k = 0;
                for (String key : m.keySet()) {
                    String color = colors[k++ % 4];
                    ArrayList<LocationInfo> lst = m.get(key);
                    BitmapDescriptor img = getEndCapIcon(mContext, Color.parseColor("#" + color));

                    for (int i = 0; i < lst.size() - 1; i++) {
                        LatLng l1 = new LatLng(lst.get(i).latitude, lst.get(i).longitude);
                        LatLng l2 = new LatLng(lst.get(i + 1).latitude, lst.get(i + 1).longitude);

                        PolylineOptions rectOptions = new PolylineOptions();
                        rectOptions.add(l1, l2);
                        rectOptions.width(2);
                        rectOptions.color(Color.parseColor("#" + color));
                        rectOptions.startCap(new RoundCap());
                        rectOptions.endCap(new CustomCap(img, 4));
                        rectOptions.jointType(JointType.ROUND);
                        Polyline polyline = mMap.addPolyline(rectOptions);
                        routeShapes.add(polyline);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public void clearPolyLines() {
        // Removes the first shape from the map and then from the list until none remain; an
        // exception stops the loop and leaves the rest.
        try {
            while (routeShapes.size() > 0) {
                routeShapes.get(0).remove();
                routeShapes.remove(0);
            }
        }catch(Exception ex){
        }
    }

    //产生箭头端点图示
    public BitmapDescriptor getEndCapIcon(Context context, int color) {
        // Tints the arrow image by multiplying with the colour, so white areas take the colour and
        // dark areas stay dark, then renders it at its natural size.
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.endcap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    //依方向重新设定站牌
    public void setupNewRouteStop(String routeId, int goBack) {
        // Keeps the route's stops whose goBack parses to the given direction, numbers them from 1
        // and focuses on the first. A parse error exits before any field is replaced, so the old
        // stops stay.
        try {
            ArrayList<StopInfo> lst = ReadStopInfo.getStopInfoByRouteId(routeId);
            ArrayList<StopInfo> mLst = new ArrayList<StopInfo>();

            for (StopInfo t : lst) {
                int goBackInt = Integer.parseInt(t.goBack);
                if (goBackInt == goBack) {
                    mLst.add(t);
                }
            }

            String[] targetStopName = new String[mLst.size()];
            double[] targetLag = new double[mLst.size()];
            double[] targetLog = new double[mLst.size()];

            for (int i = 0; i < mLst.size(); i++) {
                targetStopName[i] = "[" + (i + 1) + "] " + mLst.get(i).name();
                targetLag[i] = mLst.get(i).lat();
                targetLog[i] = mLst.get(i).log();

                if (i == 0) {
                    focusLag = targetLag[i];
                    focusLog = targetLog[i];
                }
            }

            mStopName = targetStopName;
            lag = targetLag;
            log = targetLog;
        }catch(Exception ex){
        }
    }

    public void setupBusStopDirection() {
        // Shows the outbound and return buttons for a chosen driven route and hides the name
        // toggle.
        LinearLayout llBus = (LinearLayout) findViewById(R.id.llMapGroupBusPostionShowStop);
        llBus.setVisibility(View.VISIBLE);

        Button btnGo = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopGo);
        btnGo.setText(Translation.translation(mLanguage, "去程站牌", "Go-Stops"));
        btnGo.setOnClickListener(clickShowStopGo);

        Button btnBack = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopBack);
        btnBack.setText(Translation.translation(mLanguage, "回程站牌", "Back-stops"));
        btnBack.setOnClickListener(clickShowStopBack);

        Button btn = (Button) findViewById(R.id.imgShowInfo);
        btn.setVisibility(View.GONE);
    }

    //点选本车曾行驶的路线
    AdapterView.OnItemClickListener clickDrivedRouteId = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Switching to a driven route starts in direction 0, shows the direction buttons,
            // loads that route's stops, then redraws.
            mRouteId = (String) adaptor.getItem(position);
            mGoBack = 0;    //0:去程  1:回程
            setupBusStopDirection();
            setupNewRouteStop(mRouteId, mGoBack);
            showMarkerInfo(mMap);
        }
    };

    View.OnClickListener clickShowStopGo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outbound stops of the chosen route, redrawn at once.
            mGoBack = 0;    //0:去程  1:回程
            setupNewRouteStop(mRouteId, mGoBack);
            showMarkerInfo(mMap);
        }
    };

    View.OnClickListener clickShowStopBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Return stops of the chosen route, redrawn at once.
            mGoBack = 1;        //0:去程  1:回程
            setupNewRouteStop(mRouteId, mGoBack);
            showMarkerInfo(mMap);
        }
    };

    RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Only shows the hint; the tap listener reads the checked button when the tap happens.
            showHint();
        }
    };

    View.OnClickListener clickShowInfo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing before the map exists; otherwise it flips between names and numbers,
            // updates the label and redraws.
            if (mMap != null) {
                bShowDetailMarkerInfo = !bShowDetailMarkerInfo;
                Button btn = (Button) view;
                if (bShowDetailMarkerInfo) {
                    btn.setText(Translation.translation(mLanguage, "不顯示站牌名稱", "No ShowName"));
                } else {
                    btn.setText(Translation.translation(mLanguage, "顯示站牌名稱", "ShowName"));
                }
                showMarkerInfo(mMap);
            }
        }
    };

    public boolean needUpdateBusLocation(ArrayList<BusLocationInfo> busInfo) {
        // True when any vehicle's azimuth is REALTIME. A null list gives false, and an entry with
        // a null azimuth ends the scan with false.
        if (busInfo == null) {
            return false;
        }

        try {
            for (BusLocationInfo temp : busInfo) {
                if (temp.azimuth.equals("REALTIME")) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    //取得即时车辆位置
    public ArrayList<BusLocationInfo> updateBusLocation(ArrayList<BusLocationInfo> busInfo, boolean bRealtime) {
        // Returns a new list where each vehicle marked REALTIME (or every vehicle when bRealtime
        // is set) is replaced by its live record matched by plate; unmatched entries stay as
        // given. When a match is found, the stops, focus and direction are refreshed and the
        // timers start. Any failure returns the input list unchanged.
        if (busInfo == null) {
            return busInfo;
        }

        try {
            ArrayList<BusLocationInfo> mList = new ArrayList<BusLocationInfo>();

            for (BusLocationInfo temp : busInfo) {
                if (temp.azimuth.equals("REALTIME") || bRealtime) {

                    //stopId,Time_sec
                    HashMap<String, Integer> stopInfoWs = new HashMap<String, Integer>();

                    ArrayList<BusLocationInfo> liveBusInfo = new ArrayList<BusLocationInfo>();
                    // Route ids starting with "lon" or "cta" use CityGroupCheck, which fills
                    // liveBusInfo and returns seconds per stop id; other routes fetch vehicle
                    // positions only.
                    if (mRouteId.startsWith("lon")) {
                        stopInfoWs = CityGroupCheck.downloadLonStopArrivalTime(mRouteId, temp.plateNum, liveBusInfo);
                    } else if (mRouteId.startsWith("cta")) {
                        stopInfoWs = CityGroupCheck.downloadCTAStopArrivalTime(mRouteId, temp.plateNum, liveBusInfo);
                    } else {
                        liveBusInfo = EstimateTimeProvider.getBusLocation(mRouteId);
                    }

                    if (liveBusInfo != null && liveBusInfo.size() > 0) {
                        //并更新公车站牌完整资讯
                        for (BusLocationInfo liveBusLoc : liveBusInfo) {
                            if (liveBusLoc.plateNum.equals(temp.plateNum)) {
                                if (mStopName != null && mStopIdList != null) {
                                    if (mRouteId.startsWith("cta") == false && mRouteId.startsWith("lon") == false) {
                                        //取得精确的stopLocationId
                                        EstimateTimeProvider.mergeAccurateStopIdToBusLocation(mRouteId, temp.plateNum, busInfo, stopInfoWs, true);
                                    }

                                    mStopNameExtraInfo = new String[mStopIdList.length];
                                    for (int i = 0; i < mStopIdList.length; i++) {
                                        Integer x = stopInfoWs.get(mStopIdList[i]);
                                        if (x != null) {
                                            // Seconds become whole minutes by integer division, so
                                            // 150 seconds shows as "2" followed by the minute
                                            // label.
                                            mStopNameExtraInfo[i] = "" + x / 60 + Translation.translation(mLanguage, "分", "min");
                                        } else {
                                            mStopNameExtraInfo[i] = null;
                                        }
                                    }
                                }

                                // The live record takes the old record's stopInfo before it
                                // replaces it in the output list.
                                liveBusLoc.stopInfo = temp.stopInfo;
                                temp = liveBusLoc;
                                focusLag = temp.lat;
                                focusLog = temp.log;
                                mDirection = temp.direction;
                                // The stop markers are rebuilt for the direction the live vehicle
                                // is travelling.
                                composeNewMarkerStopName(mRouteId, "" + temp.direction);

                                bNeedSetupTimer=true;
                                //定时更新公车位置
                                setupRefreshTimer();
                                // Only the first live record with the same plate is used.
                                break;
                            }
                        }
                    }
                }

                mList.add(temp);
            }

            return mList;
        } catch (Exception ex) {
            return busInfo;
        }
    }

    public void updateBusLocationAndArrivalTimeCTA() {
        // CTA arrival-time refresh: a null plate asks for all vehicles of the route. It keeps the
        // vehicles in the current direction and rebuilds every stop array from
        // mArrivalTimeStopInfo, with the time text as circle text.
        try {
            ArrayList<BusLocationInfo> busLoacation = new ArrayList<BusLocationInfo>();
            HashMap<String, Integer> estimateTime = CityGroupCheck.downloadCTAStopArrivalTime(mRouteId, null, busLoacation);
            mBusLocationInfoList = new ArrayList<BusLocationInfo>();
            for (BusLocationInfo t : busLoacation) {
                if (t.direction == mDirection) {
                    mBusLocationInfoList.add(t);
                }
            }

            bStopNameContainMyLocation = false;
            mStopName = new String[mArrivalTimeStopInfo.size()];
            lag = new double[mArrivalTimeStopInfo.size()];
            log = new double[mArrivalTimeStopInfo.size()];
            mStopIdList=new String[mArrivalTimeStopInfo.size()];
            mStopLocationIdList=new String[mArrivalTimeStopInfo.size()];
            mStopNameExtraInfo=new String[mArrivalTimeStopInfo.size()];

            for (int i = 0; i < mArrivalTimeStopInfo.size(); i++) {
                StopInfo s = mArrivalTimeStopInfo.get(i);
                mStopName[i] = "[" + (i + 1) + "] " + s.name();
                mStopIdList[i] = s.stopId;
                mStopLocationIdList[i] = s.stopLocationId;
                lag[i] = s.lat();
                log[i] = s.log();

                String myTime = "";
                Integer eT = estimateTime.get(s.stopId);
                if (eT != null) {
                    myTime = ShowDetailInfo.convertEstimateTime(eT, mRouteId);
                }

                // A null or empty time text leaves the stop without circle text.
                if (myTime != null && !myTime.isEmpty()) {
                    mStopNameExtraInfo[i] = myTime;
                } else {
                    mStopNameExtraInfo[i] = null;
                }
            }

            bNeedSetupTimer=true;
            setupRefreshTimer();
        } catch (Exception ex) { }
    }

    public void updateBusLocationAndArrivalTime() {
        // Refreshes arrival times and vehicles for the current direction. The new arrays are built
        // in locals and assigned together on the UI thread, so a redraw there sees them all at
        // once.
        try {
            if (mRouteId.startsWith("cta")) {
                updateBusLocationAndArrivalTimeCTA();
            } else {
                DownloadEstimateTime dw = new DownloadEstimateTime();
                dw.downloadArrivalTimeKernel(mRouteId, "", false);
                Util.refreshArrivalTime(mArrivalTimeStopInfo);

                ArrayList<BusLocationInfo> busLoacation = new ArrayList<BusLocationInfo>();
                // For "lon" routes, vehicles are built from stops that report a plate number,
                // placed at the stop's position with the stop's direction.
                if (mRouteId.startsWith("lon")) {
                    try {
                        for (StopInfo t : mArrivalTimeStopInfo) {
                            if (t.plateNum != null && !t.plateNum.isEmpty()) {
                                BusLocationInfo info = new BusLocationInfo(t.plateNum, t.lat(), t.log(), Integer.parseInt(t.goBack), "", "");
                                busLoacation.add(info);
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    busLoacation = EstimateTimeProvider.getBusLocation(mRouteId);
                }

                final ArrayList<BusLocationInfo> busList = new ArrayList<BusLocationInfo>();
                for (BusLocationInfo t : busLoacation) {
                    if (t.direction == mDirection) {
                        busList.add(t);
                    }
                }

                final String[] stopNames = new String[mArrivalTimeStopInfo.size()];
                final double[] stopLag = new double[mArrivalTimeStopInfo.size()];
                final double[] stopLog = new double[mArrivalTimeStopInfo.size()];
                final String[] stopIds = new String[mArrivalTimeStopInfo.size()];
                final String[] stopLocationIds = new String[mArrivalTimeStopInfo.size()];
                final String[] stopExtraInfo = new String[mArrivalTimeStopInfo.size()];

                for (int i = 0; i < mArrivalTimeStopInfo.size(); i++) {
                    StopInfo s = mArrivalTimeStopInfo.get(i);
                    stopNames[i] = "[" + (i + 1) + "] " + s.name();
                    stopIds[i] = s.stopId;
                    stopLocationIds[i] = s.stopLocationId;
                    stopLag[i] = s.lat();
                    stopLog[i] = s.log();

                    String platform = "";
                    // Code -98 with platform text shows the platform. "lon" routes convert only
                    // non-negative times and leave negatives blank; other routes convert every
                    // value.
                    if (s.estimateTime == -98 && s.platform != null && !s.platform.isEmpty()) {
                        platform = s.platform;
                    } else {
                        if (mRouteId.startsWith("lon")) {
                            if (s.estimateTime >= 0) {
                                platform = ShowDetailInfo.convertEstimateTime(s.estimateTime, mRouteId);
                            }
                        } else {
                            platform = ShowDetailInfo.convertEstimateTime(s.estimateTime, mRouteId);
                        }
                    }

                    if (platform != null) {
                        stopExtraInfo[i] = platform;
                    } else {
                        stopExtraInfo[i] = null;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBusLocationInfoList = busList;
                        bStopNameContainMyLocation = false;
                        mStopName = stopNames;
                        lag = stopLag;
                        log = stopLog;
                        mStopIdList = stopIds;
                        mStopLocationIdList = stopLocationIds;
                        mStopNameExtraInfo = stopExtraInfo;
                    }
                });

                bNeedSetupTimer=true;
                setupRefreshTimer();
            }
        }catch(Exception ex){}
    }

    public void updateFocusLatLog() {
        // Moves the focus to the nearest listed stop when the device location is known and that
        // stop is within 300. Starting from 1E20 means the first stop always sets the first
        // candidate.
        try {
            GPSTracker gps = new GPSTracker(mContext, null);
            if (gps.canGetLocation()) {
                double lat1=gps.getLatitude();
                double log1=gps.getLongitude();
                double distance=1E20;
                double lag2=0;
                double log2=0;

                for (StopInfo s : mArrivalTimeStopInfo) {
                    double distanceTemp= GPSDistance.GetDistance(lat1,log1,s.lat(),s.log());

                    if (distanceTemp<distance){
                        distance=distanceTemp;
                        lag2 = s.lat();
                        log2 = s.log();
                    }
                }

                //如果最近的距离小于300M，focusLag,focusLog取该站牌座标
                if (distance<300){
                    focusLag=lag2;
                    focusLog=log2;
                }
            }

            // GPS tracking is stopped even when no location was available.
            gps.stopUsingGPS();
        }catch(Exception ex){}
    }

    public void startGoogleMap() {
        // Try to obtain the map from the SupportMapFragment.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
    }

    public void cancelTimer(){
        // Resets the period and cancels both timers, setting them to null; setupRefreshTimer runs
        // again only after onResume sets bFirstTime.
        try {
            refreshTimer=Config.RefreshTime;
            if (TrainActivity.getTrainType(mRouteId)>=0){
                refreshTimer =30;
            }

            if (timer1 != null) {
                timer1.cancel();
                timer1 = null;
            }

            if (timer2 != null) {
                timer2.cancel();
                timer2 = null;
            }
        }catch (Exception ex){}
    }

    //定时更新公车位置
    public void setupRefreshTimer() {
        try {
            // Creates the timers only once per visible period, since the update methods call this
            // on every refresh. With a 20-second RefreshTime, the first refresh fires after 20000
            // ms and then every 20000 ms; train routes use 30 seconds.
            if (bFirstTime == true) {
                refreshTimer=Config.RefreshTime;
                if (TrainActivity.getTrainType(mRouteId)>=0){
                    refreshTimer =30;
                }

                timer1 = new Timer();
                timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
                bFirstTime = false;
                refreshCount = 0;
                timer2 = new Timer();
                timer2.schedule(new timerCounter(), 1000, 1000);
            }
        } catch (Exception ex) {
        }
    }

    public void composeNewMarkerStopName(String routeId, String goBack) {
        // Replaces the stop names, positions and both id arrays with the stops whose goBack text
        // equals the given direction, numbered "[1] ", "[2] " and so on. Circle text is left
        // unchanged.
        try {
            ArrayList<StopInfo> lst = ReadStopInfo.getStopInfoByRouteId(routeId);
            ArrayList<StopInfo> mLst = new ArrayList<StopInfo>();
            for (StopInfo t : lst) {
                if (t.goBack.equals(goBack)) {
                    mLst.add(t);
                }
            }

            bStopNameContainMyLocation = false;
            String[] items = new String[mLst.size()];

            mStopName = new String[mLst.size()];
            lag = new double[mLst.size()];
            log = new double[mLst.size()];
            mStopIdList=new String[mLst.size()];
            mStopLocationIdList=new String[mLst.size()];

            for (int i = 0; i < mLst.size(); i++) {
                items[i] = mLst.get(i).name();
                mStopName[i] = "[" + (i + 1) + "] " + items[i];
                lag[i] = mLst.get(i).lat();
                log[i] = mLst.get(i).log();
                mStopIdList[i] = mLst.get(i).stopId;
                mStopLocationIdList[i] = mLst.get(i).stopLocationId;
            }
        }catch(Exception ex){}
    }

    public void showOneStopActivity(StopInfo s){
        // Lists stops near the given one within 250, or 500 for route ids starting with "tmr",
        // "kmr" or "tam". When none are found, nothing opens.
        double distance = 250;
        try {
            if (s.routeId.startsWith("tmr") || s.routeId.startsWith("kmr") || s.routeId.startsWith("tam")) {
                distance = 500;
            }

            String newStopName = s.name();
            double newLag = s.lat();
            double newLog = s.log();
            String newStopId = s.stopId;
            String newStopLocationId = s.stopLocationId;

            //显示站牌资讯清单
            ArrayList<StopInfo> stopInfoList = Util.getTransferStopInfo(newLag, newLog, distance);
            if (stopInfoList == null || stopInfoList.isEmpty()) {
                return;
            }

            Intent intNearbyStop = new Intent(mContext, ShowOneStopActivity.class);
            String[] targetStopName = new String[2];
            double[] targetLag = new double[2];
            double[] targetLog = new double[2];

            targetStopName[0] = Translation.translation("目前位置");
            targetStopName[1] = newStopName;

            // The current-position entry gets coordinates 0,0 and the stop itself is index 1.
            targetLag[0] = 0;
            targetLog[0] = 0;

            targetLag[1] = newLag;
            targetLog[1] = newLog;

            intNearbyStop.putExtra("StopInfoList", stopInfoList);
            intNearbyStop.putExtra("ShowTransferRoute", "1");
            intNearbyStop.putExtra("Radius", distance);

            intNearbyStop.putExtra("StopName", targetStopName);
            intNearbyStop.putExtra("Lagitude", targetLag);
            intNearbyStop.putExtra("Logitude", targetLog);
            intNearbyStop.putExtra("Language", mLanguage);
            mContext.startActivity(intNearbyStop);
        }catch(Exception ex){}
    }

    public void composeTrainMarkerStopName(){
        // Train refresh: it fetches the live train position for trains of type 0 and adds one
        // vehicle marker at the reported station, labelled with the delay. It then rebuilds the
        // stops from busTracking and picks a focus.
        try {
            mBusLocationInfoList = new ArrayList<BusLocationInfo>();

            focusLag = 0;
            focusLog = 0;
            // The train number is the route id after its first three characters, and those three
            // characters, lowercased, select the operator for the station lookup.
            String trainNo = mRouteId.substring(3);
            JSONObject jsonRealtime= null;
            if (TrainActivity.getTrainType(mRouteId)==0){
                jsonRealtime = GetTRAInfo.getTrainPosition(trainNo);
            }

            if (jsonRealtime != null && jsonRealtime.length()>0){
                String lastUpdateTime=jsonRealtime.getString("UpdateTime");
                // A position whose update time fails checkUpdateTime is treated as missing.
                if (!ShowDetailInfo.checkUpdateTime(lastUpdateTime)){
                    jsonRealtime=null;
                }
            }

            if (jsonRealtime!=null && jsonRealtime.length()>0) {
                String trainName=jsonRealtime.getJSONObject("StationName").getString("Zh_tw");
                String trainId=jsonRealtime.getString("StationID");

                String trainTime=jsonRealtime.get("DelayTime").toString();
                String trainDetailInfo="";

                // Delay text appears only for a non-empty delay other than "0", and then it is
                // appended to the instruction line on the UI thread.
                if (!trainTime.isEmpty() && !trainTime.equals("0")){
                    trainDetailInfo=Translation.translation(mLanguage, "誤點","Delay ")+trainTime+Translation.translation(mLanguage, "分","m");
                }

                if (!trainDetailInfo.isEmpty()) {
                    final String instructionText = mInstruction + " " + trainDetailInfo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = (TextView) (findViewById(R.id.tvMapInstruction));
                            tv.setText(instructionText);
                        }
                    });
                }
                String trainNameEn=trainName;
                if (mLanguage.toLowerCase().contains("en")){
                    trainNameEn=jsonRealtime.getJSONObject("StationName").getString("En");
                }

                JSONObject jsonTargetStation=GetTRAInfo.getTrainStationInfo(mRouteId.toLowerCase().substring(0,3),trainId);
                if (jsonTargetStation!=null){
                    double poslag=0;
                    double poslog=0;
                    try {
                        // A station without a parsable position leaves coordinates 0,0, and then
                        // the nearest-stop search below runs.
                        poslag=Double.parseDouble(jsonTargetStation.getJSONObject("StationPosition").get("PositionLat").toString());
                        poslog=Double.parseDouble(jsonTargetStation.getJSONObject("StationPosition").get("PositionLon").toString());
                    }catch(Exception ex){}

                    focusLag = poslag;
                    focusLog = poslog;

                    BusLocationInfo trainLoc=new BusLocationInfo(trainDetailInfo,focusLag,focusLog,0,"","");
                    mBusLocationInfoList.add(trainLoc);
                }
            }

            String[] routes=busTracking.split("@@@");
            String[] mStopInfoList=routes[0].split("@@");

            bStopNameContainMyLocation = false;
            mStopName = new String[mStopInfoList.length];
            lag = new double[mStopInfoList.length];
            log = new double[mStopInfoList.length];
            mStopIdList=new String[mStopInfoList.length];
            mStopLocationIdList=new String[mStopInfoList.length];
            mStopNameExtraInfo=new String[mStopInfoList.length];

            //STOPNAME=stopId@StopName@ExtraInfo@Lag@Log
            String[] stopInfo=null;
            for (int i = 0; i < mStopInfoList.length; i++) {
                stopInfo=mStopInfoList[i].split("@");
                mStopName[i] = "[" + (i + 1) + "] " + stopInfo[1];
                lag[i] = Double.parseDouble(stopInfo[3]);
                log[i] = Double.parseDouble(stopInfo[4]);
                mStopIdList[i]=stopInfo[0];
                mStopLocationIdList[i]="";
                mStopNameExtraInfo[i]=stopInfo[2].replace("#", ":");
            }

            // With no live train position, the focus goes to the nearest stop within 300; if the
            // longitude is still 0 after that, it goes to the first stop.
            if (focusLag==0) {
                try {
                    //确定焦点至目前离站牌最近的站牌
                    GPSTracker gps = new GPSTracker(mContext, null);
                    if (gps.canGetLocation()) {
                        double lat1=gps.getLatitude();
                        double log1=gps.getLongitude();
                        double distance=1E20;
                        double lag2=0;
                        double log2=0;

                        for (int k=0;k<mStopName.length;k++){
                            double distanceTemp= GPSDistance.GetDistance(lat1,log1,lag[k], log[k]);

                            if (distanceTemp<distance){
                                distance=distanceTemp;
                                lag2 = lag[k];
                                log2= log[k];
                            }
                        }

                        //如果最近的距离小于300M，focusLag,focusLog取该站牌座标
                        if (distance<300){
                            focusLag=lag2;
                            focusLog=log2;
                        }
                    }

                    gps.stopUsingGPS();
                    //如果定位失败,则显示第1个站牌
                    if (focusLog==0){
                        focusLag=lag[0];
                        focusLog=log[0];
                    }
                }catch(Exception ex){
                }
            }

            bNeedSetupTimer=true;
            setupRefreshTimer();

        }catch(Exception ex){}
    }

    public void setupTitle(){
        // Sets the action bar to the route name plus its heading: the destination for direction 0
        // and the departure for 1. A missing route leaves the title as it was.
        try {
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
            String title = "";

            if (mDirection == 0) {
                title = Translation.translation(mLanguage, "往", "To ") + routeInfo.destination;
            } else {
                title = Translation.translation(mLanguage, "往", "To ") + routeInfo.departure;
            }

            getActionBar().setTitle(routeInfo.name + " " + title);
        }catch(Exception ex){}
    }

    public StopInfo findStopInfoByStopId(String routeId, String stopId) {
        // Scans the route's stops in order and returns the first whose id matches, or null when
        // none match or the lookup fails.
        try {
            ArrayList<StopInfo> routeStops = ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo stopInfo: routeStops) {
                if (stopInfo.stopId.equals(stopId)) {
                    return stopInfo;
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    View.OnClickListener clickNearShop=new View.OnClickListener(){
        public void onClick(View v){
            // Lists other buses near the stop chosen in the clickStop dialog.
            showOneStopActivity(mSelectedStopInfo);
        }
    };

    View.OnClickListener clickStopBike=new View.OnClickListener(){
        public void onClick(View v) {
            // Shows bike stations near the chosen stop through ShowDetailInfo.
            ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, mSelectedStopInfo.name(), mSelectedStopInfo.lat(), mSelectedStopInfo.log());
        }
    };

    View.OnClickListener clickStopStreetView=new View.OnClickListener(){
        public void onClick(View v) {
            // Opens the street view screen at the chosen stop, titled with its name.
            try{
                Intent intStreetView = new Intent(mContext, NearbyStreetViewActivity.class);
                intStreetView.putExtra("lagitude", mSelectedStopInfo.lat());
                intStreetView.putExtra("logitude", mSelectedStopInfo.log());
                intStreetView.putExtra("Title", mSelectedStopInfo.name());
                intStreetView.putExtra("Language", mLanguage);
                mContext.startActivity(intStreetView);
            }catch(Exception ex){}
        }
    };

    public void clickStop(String stopId) {
        // The argument is a whole marker snippet, not a bare id: field 0 is the route, field 2 the
        // title and field 5 the stop id. A stop that can't be found opens no dialog.
        try {
            String[] mPart=stopId.split(":");
            String routeId = mPart[0];
            String markerTitle = mPart[2];

            StopInfo stopInfo = findStopInfoByStopId(routeId, mPart[5]);
            if (stopInfo == null) {
                return;
            }

            // The dialog buttons read this stop when they are tapped.
            mSelectedStopInfo = stopInfo;

            //custom to alertDialog title
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogview = null;
            // The menu layout depends on the language, while every button id is shared by both
            // layouts.
            if (mLanguage.toLowerCase().contains("en")) {
                dialogview = inflater.inflate(R.layout.adaptor_stopmapmenuen, null);
            } else {
                dialogview = inflater.inflate(R.layout.adaptor_stopmapmenu, null);
            }

            //custom dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setView(dialogview);

            Button btnNearStop = (Button) dialogview.findViewById(R.id.btnAdaptorStopMapOtherBus);
            btnNearStop.setOnClickListener(clickNearShop);

            try {
                Button btnNearBike = (Button) dialogview.findViewById(R.id.btnAdaptorStopMapBike);
                if (btnNearBike != null) {
                    btnNearBike.setOnClickListener(clickStopBike);

                    //NearbyActivity.class:supportedBikeCity
                    if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
                        String bikeScience = mContext.getResources().getString(R.string.bikekeyword);
                        String bikePrePend = Translation.translation(mLanguage, "腳踏車", "Bike");

                        if (bikeScience == null || bikeScience.isEmpty()) {
                            bikeScience = bikePrePend;
                        }

                        btnNearBike.setText(Translation.translation(mLanguage, "附近的" + bikeScience + "租借站即時資訊", "Nearby " + bikeScience + " Station"));
                    } else {
                        btnNearBike.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
            }

            Button btnStopStreetView = (Button) dialogview.findViewById(R.id.btnAdaptorStopMapStreetView);
            btnStopStreetView.setOnClickListener(clickStopStreetView);

            //设定下车提醒 (站牌的snippet)
            final String stopSnippet = stopId;
            dialogview.findViewById(R.id.btnAdaptorStopMapGetOff).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getOffBusNotification(stopSnippet);
                }
            });

            //去除原有的title bar
            inflater = this.getLayoutInflater();
            View title = inflater.inflate(R.layout.custom_title_busschedule, null);
            LinearLayout ll=(LinearLayout)title.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Color.parseColor("#55aabb"));

            TextView tv = (TextView) title.findViewById(R.id.tvCustomTitle);
            tv.setText(markerTitle);
            dialog.setCustomTitle(title);

            // The zoom-out animation starts after the dialog is shown, on the view that is now
            // attached.
            dialog.show();

            //动画
            dialogview.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomoutshort));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //定时更新公车位置
    public class timerRefresh extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and makes the same refill choice as
            // updateBusLocationThread, but forces a live vehicle lookup. The redraw is then posted
            // to the main thread.
            if (TrainActivity.getTrainType(mRouteId)>=0){
                composeTrainMarkerStopName();
            } else if (mArrivalTimeStopInfo != null) {
                updateBusLocationAndArrivalTime();
            } else {
                mBusLocationInfoList=updateBusLocation(mBusLocationInfoList, true);
            }

            refreshHandler.obtainMessage(1).sendToTarget();
        }
    }

    //每1秒更新计数器
    public class timerCounter extends TimerTask {
        @Override
        public void run() {
            // Posts a message every second so the counter text updates on the main thread.
            refreshCounterHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Created while the activity is being built on the main thread, so both handlers run their
     * work there.
     */
    public Handler refreshCounterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Adds one second and shows the time since the last redraw, such as "Renew:7s".
            synchronized (objTimer) {
                refreshCount++;
            }
            tvInstructionRight.setVisibility(View.VISIBLE);
            tvInstructionRight.setText(Translation.translation(mLanguage, "離上次更新:", "Renew:") + refreshCount + Translation.translation(mLanguage, "秒", "s"));
        }
    };

    //更新地图标记并重设计数器
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Redraws the markers from the refreshed fields, then resets the period and the
            // counter to 0.
            showMarkerInfo(mMap);

            refreshTimer=Config.RefreshTime;
            if (TrainActivity.getTrainType(mRouteId)>=0){
                refreshTimer =30;
            }

            synchronized (objTimer) {
                refreshCount = 0;
            }
        }
    };

    RadioGroup.OnCheckedChangeListener clickChangeDirection=new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            try {
                // Only arrival-time mode responds: the direction button selects 1 and any other
                // button selects 0, then the title and the stop list for that direction are
                // rebuilt.
                if (mArrivalTimeStopInfo==null){
                    return;
                }

                if (i == R.id.radioMapDirection){
                    mDirection=1;
                }else {
                    mDirection=0;
                }

                //setTitle
                setupTitle();

                //取得routeId的停靠站牌清单
                ArrayList<StopInfo> newStopInfoList=new ArrayList<StopInfo>();
                ArrayList<StopInfo> stopInfoList =ReadStopInfo.getStopInfoByRouteId(mRouteId);
                //取得该方向的站牌
                for (StopInfo t:stopInfoList){
                    if (t.goBack.equals("" + mDirection)) {
                        newStopInfoList.add(t);
                    }
                }
                mArrivalTimeStopInfo=newStopInfoList;

                // The focus moves to the first stop of the new direction, when it has any stops.
                if (mArrivalTimeStopInfo.size() > 0) {
                    focusLag = mArrivalTimeStopInfo.get(0).lat();
                    focusLog = mArrivalTimeStopInfo.get(0).log();
                }

                // The cached shape and every map object are cleared so the new direction's shape
                // and markers replace them. The update task then refreshes the data and restarts
                // the map, while the existing timers keep running.
                cachedPath=null;
                mMap.clear();

                //更新地图显示站牌及位置
                new updateBusLocationThread().execute();

            }catch(Exception ex){}
        }
    };
}
