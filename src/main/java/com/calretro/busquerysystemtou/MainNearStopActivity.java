/*
 * Shows a map of bus stops around a position passed in by the launching intent, with tab buttons,
 * a stop-name search dialog and voice search. onCreate reads the extras, wires the tabs and calls
 * showNearbyStop, whose first call only requests the map asynchronously. onMapReady then stores
 * the map and calls showNearbyStop again, which builds the MainNearStop list helper and draws the
 * stops. The shared latitude and longitude fields are replaced when a searched or similar stop is
 * picked, and each change is followed by a redraw. onPause stops the stop and arrival-time
 * downloads, and onResume restarts them except on the first resume after onCreate.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorNearStopSearchStop;
import com.calretro.busquerysystemtou.adaptor.AdaptorSimilarStop;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.recentinfo.RecentSearchStop;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives the map through OnMapReadyCallback; the map-dependent work in showNearbyStop only runs
 * once onMapReady has stored it.
 */
public class MainNearStopActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Stays null until the map is ready and showNearbyStop has built it, so doResumeAction and
     * onPause do nothing before then.
     */
    MainNearStop mainNearStop = null;
    Activity activity;
    Context context;
    String mLanguage;
    /**
     * Centre used for drawing and for every intent this screen launches; it starts from the extras
     * and is replaced by the first match of a stop search.
     */
    double latitude;
    double longitude;
    String mAddress;
    AdView mAdView;
    LinearLayout llSimilarStop;

    /**
     * Request code for the speech recognizer; onActivityResult only handles results that carry
     * this code.
     */
    final int RESULT_SPEECH = 99;
    GoogleMap mMap = null;
    /**
     * Set once getMapAsync has been requested, so later calls to showNearbyStop skip the request
     * and go straight to drawing.
     */
    boolean bMapInitialized=false;
    /**
     * The first onResume after onCreate is skipped because onCreate already starts the map work;
     * later resumes restart the downloads that onPause stopped.
     */
    boolean onCreateFlag=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_near_stop);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        onCreateFlag=true;

        try{
            Config.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
        }catch (Exception e){

        }
        Intent intent = getIntent();
        mLanguage = intent.getStringExtra("Language");
        // Defaults to "Zh_tw" when the caller passes no language, so the Translation calls always
        // get a value.
        if(mLanguage==null){
            mLanguage="Zh_tw";
        }

        activity=this;
        context=this;
        // The extras keys are spelled "lagitude" and "logitude", and the same keys are written for
        // NearbyActivity and RouteInputActivity, so callers must use this spelling. A missing
        // extra yields 0.
        latitude = intent.getDoubleExtra("lagitude", 0);
        longitude = intent.getDoubleExtra("logitude", 0);
        mAddress = intent.getStringExtra("address");
        llSimilarStop = (LinearLayout)findViewById(R.id.llMainScreenSimilarStop);

        try {
            Config.setRouteCode(getPackageName());
        }catch (Exception e){

        }
        getActionBar().setTitle(Translation.translation(mLanguage, "公車站牌地圖搜尋", "Bus Stop Map Search"));

        // Set the tab labels before the map work. This first showNearbyStop call only requests the
        // map, and the stops are drawn once onMapReady fires.
        showMainScreen();
        showNearbyStop(true);

    }

    /**
     * Clears the near-stop list, resumes arrival-time downloads and restarts the near-stop
     * download at the current coordinates. This mirrors what onPause stopped.
     */
    public void doResumeAction(){
        try {
            if (mainNearStop != null) {
                mainNearStop.resetNearStop(null);
                Config.downloadEstimateTime.resumeDownload();
                mainNearStop.startDownloadNearStop(latitude, longitude);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        if(onCreateFlag){
            onCreateFlag=false;
            return;
        }
        try {
            doResumeAction();
        }catch (Exception e){

        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // Order matters here: stop the near-stop download, then pause arrival-time downloads and
        // drop their queue, so no queued request runs while the screen is hidden.
        try {
            if(mainNearStop!=null){
                mainNearStop.stopDownloadNearStop();
                Config.downloadEstimateTime.pauseDownload();
                Config.downloadEstimateTime.clearDownloadQueue();
            }

        }catch (Exception e){

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item is also reported as handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // This item opens the text search dialog, and that dialog offers voice search as a
            // separate button.
            case R.id.mapsearchmenu_speechrecognition:
                searchStop();
                return true;
            default:
                return true;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mapsearchmenu, menu);
        MenuItem item=menu.findItem(R.id.mapsearchmenu_speechrecognition);
        if(item!=null) {
            item.setIcon(R.drawable.search48);
        }
        return true;
    }

    public void showMainScreen(){
        // When the first city id is "hkb", the first tab opens route input and the third opens
        // location route planning. Otherwise the first tab runs the next-bus query and the third
        // opens route input. The second and fourth tabs are the same in both cases.
        if(Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb")){
            Button btnTmp = (Button)findViewById(R.id.btnMainSubTabArrivalBus);
            btnTmp.setText(Translation.translation(mLanguage, "路線查詢", "Bus Route"));
            btnTmp.setOnClickListener(clickRouteInput);

            btnTmp = (Button)findViewById(R.id.btnMainSubTabNearStop);
            btnTmp.setText(Translation.translation(mLanguage, "附近站牌", "Near Stop"));
            btnTmp.setOnClickListener(clickNearStop);

            btnTmp = (Button)findViewById(R.id.btnMainSubTabBusRoute);
            btnTmp.setText(Translation.translation(mLanguage, "路線規劃", "RoutePlan"));
            btnTmp.setOnClickListener(clickLocationRouteReal);

            btnTmp = (Button)findViewById(R.id.btnMainSubTabStore);
            btnTmp.setText(Translation.translation(mLanguage, "附近商店", "Near Shop"));
            btnTmp.setOnClickListener(clickLocationRoute);
        }else{
            Button btnTmp = (Button)findViewById(R.id.btnMainSubTabArrivalBus);
            btnTmp.setText(Translation.translation(mLanguage, "最近班車", "Next  Bus"));
            btnTmp.setOnClickListener(clickNearBus);

            btnTmp = (Button)findViewById(R.id.btnMainSubTabNearStop);
            btnTmp.setText(Translation.translation(mLanguage, "附近站牌", "Near Stop"));
            btnTmp.setOnClickListener(clickNearStop);

            btnTmp = (Button)findViewById(R.id.btnMainSubTabBusRoute);
            btnTmp.setText(Translation.translation(mLanguage, "路線查詢", "Bus Route"));
            btnTmp.setOnClickListener(clickRouteInput);

            btnTmp = (Button)findViewById(R.id.btnMainSubTabStore);
            btnTmp.setText(Translation.translation(mLanguage, "附近商店", "Near Shop"));
            btnTmp.setOnClickListener(clickLocationRoute);
        }
    }

    /**
     * Starts NearbyActivity centred on the current coordinates with the given radius. The query
     * extra is added only when non-null; the Near Shop tab passes null and 1000.
     */
    public void nearbySight(String query, int radius) {
        Intent intent = new Intent(context, NearbyActivity.class);
        intent.putExtra("lagitude", latitude );
        intent.putExtra("logitude", longitude);
        intent.putExtra("Language", mLanguage);
        if(query!=null) {
            intent.putExtra("query", query);
        }
        intent.putExtra("RADIUS", radius);
        context.startActivity(intent);
    }

    View.OnClickListener clickNearBus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickJob(0);
        }
    };

    View.OnClickListener clickNearStop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickJob(1);
        }
    };

    View.OnClickListener clickRouteInput = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickJob(2);
        }
    };

    View.OnClickListener clickLocationRoute = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nearbySight(null, 1000);
        }
    };
    View.OnClickListener clickLocationRouteReal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress, latitude, longitude, null, null);
        }
    };
    /**
     * Ids 0 and 1 run a canned query asking for one answer, and id 2 opens route input at the
     * current position. Any other id does nothing.
     */
    public void doClickJob(int jobId) {

        if (jobId==0){
            performQuery(DefaultIntention.getDefautIntention("最近一班公車何時來","NearestBus"),1);

        }else if(jobId==1){
            performQuery(DefaultIntention.getDefautIntention("附近有什麼公車站牌","NearStop"),1);

        }else if(jobId==2){
            Intent intent = new Intent(context, RouteInputActivity.class);
            intent.putExtra("lagitude", latitude);
            intent.putExtra("logitude", longitude);
            intent.putExtra("Language", mLanguage);
            startActivity(intent);
        }
    }

    /**
     * The list is sent as its toString() form; for example a list holding "a" and "b" is sent as
     * "[a, b]".
     */
    public void performQuery(ArrayList<String> intent, int numberOfAnswer){
        QueryTask queryTask=new QueryTask();
        queryTask.doQuery(context, activity, numberOfAnswer, intent.toString(), latitude, longitude, mLanguage);
    }

    public void showADS(){
        try {
            // Ads load only when the showads resource is "1", Config.SHOWADS is true and
            // limittedAds is false. In every other case the view is hidden. A missing ad view
            // returns before any request is built.
            if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS && !Config.limittedAds) {
                mAdView = (AdView) findViewById(R.id.adView);
                if(mAdView!=null) {
                    mAdView.setVisibility(View.VISIBLE);
                }else{
                    return;
                }
                AdRequest adquest = Config.getAdquest();
                mAdView.loadAd(adquest);
            } else {
                mAdView = (AdView) findViewById(R.id.adView);
                if(mAdView!=null) {
                    mAdView.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){

        }
    }
    /**
     * Works in two phases. The first call asks for the map and returns. Later calls, after
     * onMapReady, rebuild the list helper and redraw around latitude and longitude. doGPSHint is
     * passed to the map drawer: it is true for the initial display and false when recentring on a
     * chosen stop.
     */
    public void showNearbyStop(boolean doGPSHint){
        try {
            if(!bMapInitialized){
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.mapmainnearstop);
                mapFragment.getMapAsync(this);
                bMapInitialized=true;
                return;
            }
        }catch (Exception e){

        }

        try{
            // If the fragment lookup failed or the map has not arrived yet, mMap is still null and
            // nothing is drawn.
            if(mMap==null){
                return;
            }
            TextView tvTmp = (TextView)findViewById(R.id.tvMainScreenSimilarStopStopName);
            tvTmp.setText(Translation.translation(mLanguage, "相似站牌", "Similar Stop"));

            RelativeLayout llMapframe = (RelativeLayout)findViewById(R.id.llMainMap);
            tvTmp = (TextView)findViewById(R.id.tvMainMapHint);
            tvTmp.setText(Translation.translation(mLanguage, "移動地圖搜尋站牌或直接點站牌看到站時間", "Move map to search or click stop to show arrival time"));
            Button btnTmp = (Button)findViewById(R.id.btnMainMapSearchArea);
            btnTmp.setText(Translation.translation(mLanguage, "點一下地圖可顯示附近站牌", "Click map to search nearby bus stops"));
            TextView tvRadius = (TextView)findViewById(R.id.tvMainRadius);
            LinearLayout llNearStopList = (LinearLayout)activity.findViewById(R.id.llMainScreenNearStop);
            ListView lvNearStopList =  (ListView)activity.findViewById(R.id.lvMainScreenNearStop);
            TextView tvStopName = (TextView)activity.findViewById(R.id.tvMainScreenNearStopStopName);
            TextView tvStopNameHead = (TextView)activity.findViewById(R.id.tvMainScreenNearStopStopNameHead);

            // Each redraw creates a new MainNearStop, and the lifecycle methods act on the latest
            // one.
            mainNearStop = new MainNearStop(context, activity,
                    mLanguage, llMapframe, lvNearStopList, llNearStopList,
                    tvStopName, tvStopNameHead, llSimilarStop);

            // Runs before the map helper is built so that mAdView is already looked up when it is
            // passed in.
            showADS();

            ShowNearbyTransferRouteMap showNearbyTransferRouteMap = new ShowNearbyTransferRouteMap(context,
                    activity, mLanguage, latitude, longitude, tvRadius, btnTmp,
                    mainNearStop, mAdView);
            showNearbyTransferRouteMap.showNearStopMapByGroup(mMap, true, doGPSHint);

        }catch (Exception e){

        }
    }
    
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map first lets the second showNearbyStop call get past its null check and
        // draw.
        mMap=googleMap;
        showNearbyStop(true);
    }
    /**
     * Asks the recognizer for up to three Taiwanese Mandarin results. The answer comes back
     * through onActivityResult with RESULT_SPEECH. When no recognizer is installed, a toast is
     * shown instead.
     */
    public void speechRecognition(){
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            // Specify how many results you want to receive. The results will be
            // sorted by similarity. (Highest to lowest)
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation(mLanguage, "請說出公車站名", "Say bus stop name to search"));
            startActivityForResult(intent, RESULT_SPEECH);
        } catch (ActivityNotFoundException a) {
            ToastCompat.makeText(getApplicationContext(),
                    "Recognizer not present", Toast.LENGTH_SHORT).show();
        }catch (Exception e){

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * A false show hides the panel and ignores the list. A true show builds a new adapter from
     * busStopList each time.
     */
    public void showHideSimilarStop(boolean show, ArrayList<StopLocation> busStopList){

        try {
            if (!show) {
                llSimilarStop.setVisibility(View.GONE);
            } else {
                llSimilarStop.setVisibility(View.VISIBLE);
                ListView listView = (ListView) findViewById(R.id.lvMainScreenSimilarStop);
                AdaptorSimilarStop adaptorBusStop = new AdaptorSimilarStop(activity, context, mLanguage, busStopList);
                listView.setAdapter(adaptorBusStop);
                listView.setOnItemClickListener(clickSimilarStop);
            }
        }catch (Exception e){

        }
    }

    /**
     * Picking a similar stop recentres the coordinates on it and redraws without the GPS hint. The
     * similar-stop list stays visible, so the user can try another match.
     */
    AdapterView.OnItemClickListener clickSimilarStop = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StopLocation busStop = (StopLocation)parent.getItemAtPosition(position);
            latitude=busStop.lat;
            longitude=busStop.lon;
            showNearbyStop(false);
        }
    };
    /**
     * Only the first match moves the map, because the loop breaks after one pass. The similar list
     * appears only when there are two or more matches. For example, with 3 matches the map centres
     * on the first and the list shows all 3. With no matches the coordinates stay the same and the
     * list is hidden.
     */
    public void showStops(String sentence){
        try {
            ArrayList<StopLocation> busStopList = Util.matchStopName(sentence);
            if (busStopList.size() > 0) {
                ToastCompat.makeText(context, sentence, Toast.LENGTH_SHORT)
                        .show();
            } else {
                ToastCompat.makeText(context, sentence + " - " + Translation.translation(mLanguage, "查無站牌", "no stop found!"), Toast.LENGTH_SHORT)
                        .show();
            }
            for (StopLocation stopLocation : busStopList) {
                latitude = stopLocation.lat;
                longitude = stopLocation.lon;
                showNearbyStop(false);
                break;
            }
            if (busStopList.size() > 1) {

                showHideSimilarStop(true, busStopList);
            } else {

                showHideSimilarStop(false, null);
            }
        }catch (Exception e){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RESULT_SPEECH) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> ibusList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                //check if contain the result
                if (ibusList != null && ibusList.size() != 0) {
                    // Only the first recognizer result is used, since results are ordered from
                    // most to least likely.
                    String sentence = ibusList.get(0);
                    showStops(sentence);
                }
            }
        }
    }

    /**
     * These fields are shared between searchStop and its listeners, and they are replaced each
     * time the dialog is opened.
     */
    AlertDialog dialogRename;
    EditText edRename;
    /**
     * Set while afterTextChanged is running, so that a nested text change returns early instead of
     * recursing.
     */
    boolean skipOnChange=false;
    ListView lvSearchStop;
    AdaptorNearStopSearchStop adaptorSearchStop;

    /**
     * The list starts with recent searches. Typing or pressing the keyboard's search key replaces
     * it with matching stop names, and tapping an entry closes the dialog and shows that stop. The
     * Ok button is hidden, and the voice button is hidden for English.
     */
    public void searchStop() {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View userInput = inflater.inflate(R.layout.adaptor_nearstopsearchstop, null);

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context,R.style.CustomAlertDialog);
            Rect rectgle = new Rect();
            Window window= activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            float xScale=1.0f;
            // The minimum size is set to the visible window frame. After show(), the dialog window
            // is resized to 80% by 60% of the display; for example, a 1080x1920 display gives
            // 864x1152.
            userInput.setMinimumWidth((int)(rectgle.width()* xScale));
            float yScale=1.0f;
            userInput.setMinimumHeight((int)(rectgle.height()*yScale));
            alertDialogBuilder.setView(userInput);

            edRename = (EditText) userInput.findViewById(R.id.edAdaptorNearStopSearchStop);
            edRename.setText("");
            edRename.requestFocus();

            edRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String stopName = edRename.getText().toString();
                        showPossibleStops(stopName);
                        return true;
                    }
                    return false;
                }
            });
            edRename.addTextChangedListener(twChanged);
            edRename.setHint(Translation.translation(mLanguage, "輸入想搜尋的站牌名稱", "Input stop name"));

            Button btnOk = (Button)userInput.findViewById(R.id.btnAdaptorNearStopSearchStopOk);
            btnOk.setText(Translation.translation(mLanguage, "確定", "Ok"));
            btnOk.setVisibility(View.GONE);
            Button btnSpeechRecognition = (Button)userInput.findViewById(R.id.btnAdaptorNearStopSearchStopSpeechRecognition);
            btnSpeechRecognition.setText(Translation.translation(mLanguage, "語音搜尋", "Voice Search"));
            btnSpeechRecognition.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dialogRename.dismiss();
                            speechRecognition();
                        }
                    });
            // Any language whose lower-cased form contains "en" hides voice search, since the
            // recognizer is set to "zh-tw".
            if(mLanguage.toLowerCase().contains("en")){
                btnSpeechRecognition.setVisibility(View.GONE);
            }
            Button btnCancel = (Button)userInput.findViewById(R.id.btnAdaptorNearStopSearchStopCancel);
            btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
            btnCancel.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dialogRename.dismiss();
                        }
                    });

            // Recent searches fill the list until the first edit replaces them with name hints.
            ArrayList<String> routeHistory = RecentSearchStop.readRecentQuery();
            adaptorSearchStop = new AdaptorNearStopSearchStop(activity, context, routeHistory);
            lvSearchStop = (ListView) userInput.findViewById(R.id.lvAdaptorNearStopSearch);
            lvSearchStop.setAdapter(adaptorSearchStop);
            lvSearchStop.setOnItemClickListener(clickStop);

            // create alert dialog
            dialogRename = alertDialogBuilder.show();
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            double dialogWidthScale = 0.8;
            int width = (int) (display.widthPixels * dialogWidthScale);
            double dialogHeightScale = 0.6;
            int height = (int) (display.heightPixels* dialogHeightScale);
            try {
                dialogRename.getWindow().setLayout(width,
                        height);
            }catch (Exception e){

            }
        }catch (Exception e){

        }
    }

    AdapterView.OnItemClickListener clickStop = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The entry may be a recent search or a typed hint, depending on what the adapter
                // last held. The entry is recorded as a recent search before the map is recentred
                // on it.
                String stopName = (String) adaptorSearchStop.getItem(position);
                dialogRename.dismiss();
                ArrayList<String> routeHistory = RecentSearchStop.readRecentQuery();
                RecentSearchStop.addRecentQuery(routeHistory, stopName);
                showStops(stopName);
            }catch (Exception e){
            }
        }
    };


    TextWatcher twChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit made while a change is being handled returns here. The flag is cleared in
            // finally so that an exception cannot leave the watcher stuck off.
            if(skipOnChange){
                return;
            }
            skipOnChange=true;
            try{
                String str = edRename.getText().toString();
                showPossibleStops(str);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                skipOnChange=false;
            }
        }
    };

    /**
     * Empty input leaves the current list as it is. Hints come from the first configured city, and
     * they are copied out of a HashSet, so their order follows the set's iteration order.
     */
    public void showPossibleStops(String stopName){
        try{
            if(!stopName.isEmpty()) {
                HashSet<String> stopNameHint2 = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), stopName);

                ArrayList<String> stopNameHint = new ArrayList<String>();
                stopNameHint.addAll(stopNameHint2);

                adaptorSearchStop.setData(stopNameHint);
                adaptorSearchStop.notifyDataSetChanged();
            }
        }catch (Exception e){
        }
    }
}
