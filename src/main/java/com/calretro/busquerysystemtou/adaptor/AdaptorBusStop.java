/*
 * Backs the stop list of a route screen: each row shows one stop (show type 0) or one route
 * serving a stop (show type 1), with its arrival prediction, the plate numbers of nearby buses,
 * fare-buffer marks and styling chosen by the three-letter prefix of the routeId. The same adaptor
 * also runs every dialog those rows open. Row taps fill shared fields (mClickedStopInfo,
 * mStopScheduleDialog*, mFareInfo*, mClickedPlateNum*) that later button and list listeners read,
 * so those listeners only work after the dialog that filled them. Network work goes through
 * private AsyncTasks that show barProgressDialog in onPreExecute and fetch in doInBackground;
 * onPostExecute dismisses it on the UI thread and calls a show* method. Expandable rows keep their
 * state in StopInfo.nameEng: "0" collapsed, "1" loading, "2" (optionally followed by HTML)
 * expanded, and getView redraws each row from that state.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.BasicMapDemoActivity;
import com.calretro.busquerysystemtou.BusScheduleActivity;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.GetPermission;
import com.calretro.busquerysystemtou.LowFloorBus;
import com.calretro.busquerysystemtou.MIUIUtils;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.SelectFavoriteStopFolder;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ShowOneStopActivity;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemtou.nearby.NearbyTypes;
import com.calretro.busquerysystemtou.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemtou.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemtou.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemtou.recentinfo.RecentCarTrackingServiceAlert;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentMode;
import com.calretro.busquerysystemtou.recentinfo.RecentSayStopName;
import com.calretro.busquerysystemtou.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemtou.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemtou.recentinfo.RecentXiaoMiServiceAlert;
import com.calretro.busquerysystemtou.service.BusArrivalNotification;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;
import com.calretro.busquerysystemtou.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the map callback. clickStop asks the map fragment for the map only while
 * mMap is still null, and onMapReady keeps the map it receives. Later stop clicks therefore redraw
 * the markers at once through showMapMarkerInfo instead of waiting for another asynchronous map
 * request.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{
	/**
	 * Rows actually shown. setData rebuilds it from the full list it is given, so getCount,
	 * getItem, the positions used by getView and the stop order used by clickStopMap and
	 * showMapMarkerInfo all refer to this filtered list, not to the caller's list. Positions in
	 * mNextBusTime must line up with it.
	 */
	public ArrayList<StopInfo> stopInfoList; 
	/**
	 * stopLocationIds drawn with the highlight colours in getView. getView calls contains on it
	 * for every vertical row, so the caller must pass a list, even an empty one; setData stores
	 * the reference without copying it.
	 */
	public ArrayList<String> nearStopLocationId; 
	/**
	 * Plate numbers of buses near each stop, keyed by stopId, or by stopLocationId for routes
	 * starting with "nyc". A plate may start with "@@", which the row code strips and treats as a
	 * low-floor mark. setData stores a copy, setBusNearStopInfo the caller's own map.
	 */
	public HashMap<String, HashSet<String>> mBusNearStopInfo;
	
	
	/**
	 * One entry per row position. getView only shows an entry when it is non-empty and that row's
	 * estimateTime is -1 or -99, that is when no live prediction exists. setData sets the list
	 * back to null, so times from an old data set are never drawn against new rows.
	 */
	public ArrayList<String> mNextBusTime = null; //收集所有站的下班車到站時間
	int mShowType = 0; //0 : 站牌 , 1: 路線
	int nShowedHintTimes = 0;
	/**
	 * While true, rows that display a plate call showCarInfoHint, which counts toward the one-time
	 * hint toast. showCarInfo sets it to false once a driving log has been opened, so rows drawn
	 * afterwards stop counting.
	 */
	public boolean bShowCarInfoHint = true;
    Context mContext;
    Activity activity;
    /**
     * Stop detail dialog opened by clickStop. Most menu listeners dismiss it first so their own
     * screen or dialog is not stacked under it; the key listener installed by clickStop also
     * closes it on back, and showCarInfo closes it after the driving log appears.
     */
    Dialog dialog;
    //for car arrival time plate num click
    Dialog dialogArrivalTimeList;
    /**
     * Two-column stop and arrival-time picker built by showStopArrivalTimeList;
     * lvClickStopArrivalTimeList dismisses it after a time is picked on the right-hand side.
     */
    Dialog dialogSelectStopArrivalTime;
    /**
     * Shared by the timetable dialog and the fare dialog. While it is non-null,
     * showStopArrivalTime and showMRTFareInfoDetail refill the dialog already open instead of
     * showing another one; showAllSchedule and showMRTFareInfo set it to null so that their next
     * result opens a fresh dialog.
     */
    Dialog dialogStopArrivalTime;
    //車牌更新
    public Dialog dialogPlateNum;
    /**
     * Plate choice dialog from showCarLog; clickCarLogItem closes it together with the driving log
     * dialog under it before loading the chosen plate.
     */
    Dialog dialogPlateNumList;
    /**
     * Holds whichever confirm notice was shown last: the floating-window hint, the arrival alert
     * notice, the car tracking notice or the get-off hint. Every confirm button dismisses through
     * this field, so it must point at the dialog that owns the button, which each show method
     * ensures by assigning it last.
     */
    public Dialog dialogXiaoMi;
    /**
     * Title and body views of the timetable or fare dialog. They are inflated only when
     * builderSingleStopArrivalTime is null and are then reused by every refresh while that dialog
     * stays open, so findViewById calls always hit the views on screen.
     */
    public View customTitleStopArrivalTime;
    public View dialogViewStopArrivalTime;
    /**
     * Bottom hint of the two-column stop picker. It starts as a request to pick a stop, and
     * loadStopArrivalTimeTask replaces it with a tap hint once at least one arrival time has come
     * back.
     */
    TextView tvBottomHint;
    /**
     * Style index read from preferences. Dividing it by 3 gives the style family used by the
     * family-wide lookups (backgrounds, plate backgrounds, the custom colour test); the remainder
     * is the size slot, which the constructor keeps when it moves a landscape route into the
     * horizontal family.
     */
    int mRecentFontIndex = 0;
    /**
     * Spinner shared by all AsyncTasks of this adaptor. Each onPreExecute assigns a new one and
     * each onPostExecute dismisses whatever the field holds at that moment, after checking that it
     * is still showing.
     */
    ProgressDialog barProgressDialog;
    /**
     * Favorite stops keyed "stopId:routeId". Every lookup, removal and add in this class builds
     * the key the same way, and the map is re-read from storage whenever the folder chooser
     * closes.
     */
    public HashMap<String, String> favoriteStop;
    /**
     * Row and stop of the last clickStop call. The stop dialog buttons (map, street view, bike,
     * luggage, transfer, arrival alert, schedule, direction planning) read these fields rather
     * than receiving the stop as an argument, so they act on whichever stop opened the dialog.
     */
    ViewHolder mClickedViewHolder;
    StopInfo mClickedStopInfo;
    /**
     * Stop chosen in the left column of the two-column picker. lvClickStopArrivalTimeList builds
     * the reference trip from it together with the time picked in the right column.
     */
    StopInfo mClickedStopArrivalTimeStopInfo;
    /**
     * Favorite button clicked last; onAddFavoriteStopDismissListener reads the StopInfo stored in
     * its tag to decide which icon to draw once the folder chooser closes.
     */
    View mClickedFavoriteStopView;
    /**
     * Direction filter given to the constructor: "0", "1", or empty for both. It is also the key
     * into mHasStopSchedule and mDirHasArrivalTime when getView and clickStop decide how a row or
     * the stop dialog behaves.
     */
    String mGoBack = null;
    /**
     * Schedule text for showHongkongBusSchedule, optionally followed by "@@" and a source path;
     * null or empty makes that method show a no-schedule toast instead of opening the page.
     */
    String mHkSchedule = null;
    String mStopSchedule = "";
    //已經loading的班次資料儲存
    HashMap<String, ArrayList<String>> mAllSchedule = null;//儲存所有的schedule
    /**
     * Keyed by direction "0"/"1". clickChangeDirection reads the value: one starting with "3"
     * reloads at once, "2" asks for a near departure time, and anything else (or null) shows the
     * timetable.
     *
     * Keyed by direction "0" or "1"; the value is a type code read in viewSchedule. While null,
     * viewSchedule does nothing.
     */
    HashMap<String, String> mDirHasArrivalTime = null;
    /**
     * Directions that have per-stop timetables. When it contains mGoBack, expanding a row
     * downloads that stop's timetable (DownloadNYCBusEstimateTime, GetStopScheduleTask) instead of
     * realtime data, and clickStop may offer the schedule button.
     */
    HashMap<String, String> mHasStopSchedule = null;
    /**
     * A value of "1" for the direction of the open timetable makes showStopArrivalTime show the
     * driving log button; any other value or a missing key hides it.
     */
    HashMap<String, String> mHasCarInfo = null;
    /**
     * Chinese and English hint pair taken from the direction "0" record of the last timetable
     * response. showStopArrivalTime uses it only with exactly two entries and a non-empty first
     * one; a text starting with "<attach>" is appended to the default hint, any other text
     * replaces it.
     */
    ArrayList<String> mScheduleMsg = null;
    /**
     * Source-language stop names from the "srclist" entry of a fare response. A response without a
     * non-empty list keeps the previous one, so the departure picker of the intercity fare dialog
     * still has choices after a refresh.
     */
    ArrayList<String> mFareInfoSrcList = null;
    //
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogArrivalTime;
    String mStopScheduleDialogDirection;
    /**
     * Date of the timetable in yyyy-MM-dd. showAllSchedule resets it to today, the date picker
     * replaces it, and both schedule tasks derive a weekday and a yyyyMMdd form from it, so its
     * format must stay as built here.
     */
    String stopScheduleDate = "";
    /**
     * Built from the string given to setData. The departure prediction it holds is only computed
     * after the user taps the Predict label on the first row, which sets bShowEstimatedDepart;
     * later setData calls then recompute it straight away.
     */
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    /**
     * Height of a one-line plate label, measured in the first vertical getView call from the text
     * "ONE" and cached. It stays null until a vertical row has been drawn.
     */
    public Integer mPlateNumHeight = null;
    /**
     * Direction passed to showAllSchedule. showStopArrivalTime hides both direction buttons when
     * mAllSchedule lacks the opposite key, for example "1" with no "0" entry, since there would be
     * nothing to switch to.
     */
    String mUsedGoBack = "";
    /**
     * Keyed by stopId. The value is appended as HTML to the realtime message.
     *
     * Values are keyed by stopId and always begin with "<br>".
     */
    HashMap<String, String> fullStopSchedule = new HashMap<String, String>();
    /**
     * Lead time of the pending arrival alert in minutes. It is stored before the overlay
     * permission check in setArrivalTimeNotification, so setArrivalTimeNotificationInside still
     * has it when that method is called after the check.
     */
    public int mMinutes;
    /**
     * Created by showAllSchedule with today's date; clickPickDate shows it, and datePickerListener
     * reloads all departures for the chosen day.
     */
    DatePickerDialog dPicker;
    
	/**
	 * Timetable list adapter. It is reused through setData while the timetable dialog stays open
	 * and is cleared by showAllSchedule so the next timetable gets a new one.
	 */
	AdaptorStopScheduleList stopArrivalTimeAdapter;
	/**
	 * Fare table adapter. showMRTFareInfoDetail reuses it except for get-on/get-off fare cities,
	 * where every result builds a new one; showMRTFareInfo clears it for a new dialog.
	 */
	AdaptorFareInfoList fareInfoAdapter;
	/**
	 * Driving log adapter. The dismiss listener releases its speech engine and sets it to null,
	 * which turns recalculatTravelTime, refreshPlateNumArrivalPrediction and
	 * showStopArrivalNotification into no-ops until another log opens.
	 */
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	
	/**
	 * Null means the next timetable or fare result must inflate new views and build a new dialog;
	 * non-null means the open dialog's views are refilled in place.
	 */
	AlertDialog.Builder builderSingleStopArrivalTime;
    
	/**
	 * Shown when a realtime row has no platform text.
	 *
	 * Shared placeholder text shown when no arrival prediction is available.
	 */
	public static String noEnRoute = "No current prediction";
	/**
	 * Shown in an expanded row when no schedule or platform text is available for it.
	 */
	public static String noOtherRoute = "No other prediction";
	public static String noService = "No current prediction";
    /**
     * Language code. Any value whose lower-case form contains "en" selects English labels, the
     * English notification texts, the English neighbour range in the map markers and the smaller
     * stop-name font in horizontal rows.
     */
    String mLanguage;
    GoogleMap mMap = null;
    /**
     * Owning screen; clickBusSchedule asks it for the route timetable and does nothing when the
     * adaptor was built without one.
     */
    RouteStopActivity parentRouteStopActivity = null;
    int mCarInfoDateIndex = 0;	// 0: today, 1: yesterday
    public String mClickedPlateNum = "";
    boolean bShowedCarInfoHint = false;
    /**
     * When true getView hands every row to getViewRouteStopHorizontal and never inflates or
     * touches the vertical layout.
     */
    boolean mShowHorizontal = false;//水平模式
    /**
     * Position drawn with the green empty circle in horizontal rows; the default -1 matches no
     * row.
     */
    int selectedStop = -1;
    /**
     * Mirrors the stored next-bus preference. getView shows the right-hand next-bus lines only
     * when it is true and Config.showNextBus is not "0"; updateShowNextBusFlag refreshes it.
     */
    boolean mShowNextBusFlag = false;
    /**
     * When true horizontal rows show minutes from mStopTravelTime in black instead of the coloured
     * prediction.
     */
    boolean bShowTravelTime = false;
    /**
     * True once the plate hint preference has been stored. While it is false, showCarInfoHint
     * records the plate and returns before touching the counter.
     */
    boolean bShowedClickPlateNumHint = false;
    /**
     * Last plate number passed to showCarInfoHint and returned by getHasPlateNumFlag; it stays
     * null until a row with a plate has been drawn.
     */
    String bHasPlateNumFlag = null;
    /**
     * Travel minutes keyed by stopId. Horizontal rows show them in travel-time mode, and plate
     * taps in the listed cities pass them to loadCarInfoTask.
     */
    HashMap<String, Integer> mStopTravelTime = null;
    /**
     * Seconds keyed by stopId. Horizontal rows show whole minutes: 450 becomes 7 min because of
     * the integer division by 60. When a stop has an entry it replaces whatever arrival text the
     * row had.
     */
    HashMap<String, Integer> mStopIdArrivalTime = null;
    boolean bBoldFace = false;
    /**
     * Route of the open driving log. The today, yesterday, plate list, stop arrival and tracking
     * buttons all reuse it rather than taking a route of their own.
     */
    public String mClickedPlateNumRouteId;
    /**
     * Date in MM-dd of the plate list or stop arrival request, taken from getDate, so it follows
     * the today/yesterday choice.
     */
    public String mClickedPlateNumDate;
    /**
     * Plate numbers of the open log, sorted as strings by getPlateNumList.
     */
    public ArrayList<String> mClickedPlateNumList;
    public String mNoCarInfoMsg = null;
    //for car arrival time plate num click
    private CarInfo mFirstCarInfo = null;
    
	/**
	 * Stops of one direction for the get-on/get-off picker. getAllStopName numbers its labels in
	 * the same order, so a picked list position indexes this list directly.
	 */
	ArrayList<StopInfo> mFareInfoStopInfoList = null;
	/**
	 * Fare buffer ranges per direction, read by isInFareBuffer and its start and end variants;
	 * null means no row is inside a buffer.
	 */
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
	/**
	 * Departure stop label of the fare dialog. For hkb routes it has the form "sequence : name" so
	 * loadMRTFareInfoTask can map the sequence back to the source-language name.
	 */
	String mFareInfoDialogStopName;
	//For show fare Info
	String mFareInfoDialogRouteId;
	/**
	 * Direction shown by the get-on/get-off fare dialog; showMRTFareInfoDetail checks the matching
	 * radio button from it.
	 */
	String mFareInfoGoBack = null;
	/**
	 * stopIds of the chosen get-on and get-off stops. startLoadFareInfoTask joins them with ":"
	 * and loadMRTFareInfoTask splits at ":" again, taking the first two parts.
	 */
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;
	
	/**
	 * Left and right lists of the two-column stop arrival picker, built by
	 * showStopArrivalTimeList. The left one also knows the separator position between directions.
	 */
	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	
	ListView lvStopList;
	ListView lvStopArrivalTimeList;
	/**
	 * Custom minutes field. showListView assigns it only when a custom button is requested, which
	 * is how clickCustomArrivalTime can read it.
	 */
	EditText edCustomArrivalTime;
    /**
     * Menu action: opens the stops within transfer distance of the clicked stop.
     */
    View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showOneStop(mClickedStopInfo);
		}
	};
    View.OnClickListener clickRouteStopBike = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage,
					mClickedStopInfo.name(), mClickedStopInfo.lat(), mClickedStopInfo.log());
		}
	};
	View.OnClickListener clickRouteStopLuggage = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ShowDetailInfo.showNearbyLuggageInfo(mContext, mLanguage,
					mClickedStopInfo.name(), mClickedStopInfo.lat(), mClickedStopInfo.log());
		}
	};
    
    
	View.OnClickListener clickRouteStopSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Closes the stop dialog, then shows the stop's timetable: in horizontal mode as a
			// separate dialog, otherwise by expanding the clicked row with request type 1, which
			// always downloads regardless of the row's expand state.
			dialog.dismiss();
			if(mShowHorizontal){
				new GetStopScheduleTask(mClickedViewHolder).execute();
			}else{
				enableDownloadLondonBusStatus(mClickedViewHolder, 1);
			}
		}
	};
	
	View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Opens street view at the clicked stop with its name as title; a failure to start the
			// screen is swallowed.
			try{
				Intent mIntent = new Intent(mContext, NearbyStreetViewActivity.class);
				mIntent.putExtra("lagitude", mClickedStopInfo.lat());
				mIntent.putExtra("logitude", mClickedStopInfo.log());
				mIntent.putExtra("Title", mClickedStopInfo.name());
				mIntent.putExtra("Language", mLanguage);
				mContext.startActivity(mIntent);
			}catch(Exception e){}
		}
	};
	
	View.OnClickListener clickStopMap = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try{
				// Draws every stop of the current direction on a map. Labels are numbered by list
				// order ([1], [2], ...), and the clicked stop is found by matching sequenceNo;
				// when none matches, HighLightMark is sent as -1.
				ArrayList<StopInfo> routeStop = new ArrayList<StopInfo>();
				for(StopInfo eachStop : stopInfoList){
					if(eachStop.goBack.equals(mGoBack))
					routeStop.add(eachStop);
				}
	    		String[] stopName = new String[routeStop.size()];
	    		double[] lagitude = new double[routeStop.size()];
	    		double[] logitude = new double[routeStop.size()];
	    		int focusIndex = -1;
	    		for (int i = 0; i < routeStop.size(); i++) {
	    			stopName[i] = "["+(i+1)+"] "+routeStop.get(i).name();
	    			lagitude[i] = routeStop.get(i).lat();
	    			logitude[i] = routeStop.get(i).log();
	    			if(routeStop.get(i).sequenceNo == mClickedStopInfo.sequenceNo){
	    				focusIndex = i;
	    			}
	    		}
				Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
				intent.putExtra("Title", mClickedStopInfo.name()+" " +
							Translation.translation("站牌位置"));
				intent.putExtra("StopName", stopName);
				intent.putExtra("Lagitude", lagitude);
				intent.putExtra("Logitude", logitude);
				intent.putExtra("FocusLagitude", mClickedStopInfo.lat());
				intent.putExtra("FocusLogitude", mClickedStopInfo.log());
				intent.putExtra("KeepSnippet", true);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("LocationIcon", false);
				intent.putExtra("HighLightMark", focusIndex);
				mContext.startActivity(intent);
			}catch(Exception e){}
		}
	};
	
	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new
			DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface arg0) {
			// The folder chooser may or may not have saved the stop, so the favorites are re-read
			// from storage and the icon of the clicked button is chosen from the fresh map rather
			// than guessed.
			try{
				favoriteStop = FavoriteStop.readFavoriteStop();
				View v = mClickedFavoriteStopView;
				StopInfo currentStop = (StopInfo)v.getTag();
					    		
				Drawable imageDrawable;
					    		
				if(favoriteStop.keySet().contains(currentStop.stopId+":"+currentStop.routeId)){
					imageDrawable = activity.getResources().getDrawable(R.drawable.favorite48);
				}else{
					imageDrawable = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}
				((ImageButton)v).setImageDrawable(imageDrawable);
			}catch(Exception e){}
		}
	};
	
	View.OnClickListener clickAddFavoriteStop = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Opens the folder chooser for the clicked stop without a dismiss listener; the stop
			// dialog is already closed and has no icon to refresh.
			dialog.dismiss();
			SelectFavoriteStopFolder select = new SelectFavoriteStopFolder();
    			
			select.showFavoriteStopFolder(activity, mContext, mLanguage, 
    					mClickedStopInfo.stopId+":"+mClickedStopInfo.routeId, mClickedStopInfo.stopLocationId, null);
		}
	};
	
	
	View.OnClickListener clickBusStopArrivalNotification = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			try{
				// Before API 26, when ShowDetailInfo.isMiUi is true and floating windows are not
				// allowed, the permission hint is shown and no alert is set, unless the user
				// earlier chose never to see that hint.
				if(Build.VERSION.SDK_INT < 26 && RecentXiaoMiServiceAlert.readRecentLanguage()==null
						&& ShowDetailInfo.isMiUi()
						&& !MIUIUtils.isFloatWindowOptionAllowed(mContext)){
					showArrivalServiceAlertXiaoMiHint(
							"小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒", 
							"XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!"
							);
					return;
				}
			}catch(Exception e){}
			
			try{
				dialog.dismiss();
				
				// Offers 13 lead times: 1, 3, 5, ... 25 minutes. clickSetArrivalTimeNotification
				// maps a position back with position*2+1, so list order and this formula must stay
				// in step.
				ArrayList<String> timeList = new ArrayList<String>();
				for(int i = 0; i < 13; i++){
					timeList.add(mLanguage.toLowerCase().contains("en")?"Before "+((i*2)+1)+" minutes":"到站前 "+(i*2+1)+" 分鐘提醒");
				}
				
				showListView(mClickedStopInfo.name(), timeList, 
		    			clickSetArrivalTimeNotification, "自訂時間(分鐘)", "Specific Time(Min)", clickCustomArrivalTime);
			}catch(Exception e){}
		}
	};
	
	View.OnClickListener clickCustomArrivalTime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Reads free-form minutes. Text that is not an integer leaves -1 and, like any
				// negative value, shows a toast and keeps the list open; 0 is accepted and sets an
				// alert at arrival.
				String strMinutes = edCustomArrivalTime.getText().toString();
				int minutes = -1;
				try{
					minutes = Integer.parseInt(strMinutes);
				}catch(Exception e){}
				if(minutes < 0){
					ToastCompat.makeText(mContext, 
			    			Translation.translation(mLanguage, "請設定適當的提醒時間,以分鐘為單位", "Setup a valid notification time(minutes)"), 
			    			Toast.LENGTH_SHORT).show();
					return;
				}
				dialogArrivalTimeList.dismiss();
				setArrivalTimeNotification(minutes);
			}catch(Exception e){}
		}
	};
	
	AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			dialogArrivalTimeList.dismiss();
			// Position 0 gives 1 minute and position 12 gives 25, matching the labels built in
			// clickBusStopArrivalNotification.
			setArrivalTimeNotification(position*2+1);
		}
	};
	
	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				// Starts route planning from the clicked stop; the toast first tells the user that
				// a destination still has to be chosen.
				ToastCompat.makeText(mContext, 
		    			Translation.translation(mLanguage, "請設定從此站出發的目的地", "Please setup destination."), 
		    			Toast.LENGTH_LONG).show();
				
				ShowDetailInfo.showDirectionPlanFromCurrentLocationWithFlag(mContext, mLanguage, 
						mClickedStopInfo.lat(), 
						mClickedStopInfo.log(), 
						mClickedStopInfo.name(), true, false);
			}catch(Exception e){}
		}
	};
	
	
	
	View.OnClickListener clickNearShop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does nothing until clickStop has set mClickedStopInfo.
			if(mClickedStopInfo != null){
				showNearbySight(mClickedStopInfo);
			}
		}
	};
	
	
	private DatePickerDialog.OnDateSetListener datePickerListener 
	    = new DatePickerDialog.OnDateSetListener() {
	 
		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
			// DatePicker months start at 0, so month index 0 and day 5 give "-01-05" after
			// padding. The new date then reloads every departure through DownloadAllScheduleTask.
			stopScheduleDate = selectedYear + "-"
					+String.format("%02d",(selectedMonth+1))+"-"+
					String.format("%02d", selectedDay);
			new DownloadAllScheduleTask().execute();
		}
	};
	
	
	View.OnClickListener clickBusSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only works when the adaptor was built with an owning RouteStopActivity.
			if(parentRouteStopActivity!=null)
				parentRouteStopActivity.showRouteSchedule();
		}
	};
	
	
	AdapterView.OnItemClickListener lvclickChangeDeparture = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Tapping a timetable row makes that stop the origin of the travel-time column. The
			// adapter is null until showStopArrivalTime has created it.
			if(stopArrivalTimeAdapter!=null){
				stopArrivalTimeAdapter.reCalculateTravelTime(position);
				stopArrivalTimeAdapter.notifyDataSetChanged();
			}
		}
	}; 
	
	
	View.OnClickListener clickPickDate = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// show dialog
			dPicker.show();
		}
	};
    
	
	View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Closes the shared timetable or fare dialog. The field still holds it until
			// showAllSchedule or showMRTFareInfo clears it, so a later refresh would target the
			// closed dialog.
			dialogStopArrivalTime.dismiss();
		}
	};
	
	
	View.OnClickListener clickDirection = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try{
				// Offers only directions that have stops. Labels start with the go or back word
				// followed by "departure→destination", and clickChangeDirection relies on that
				// first word to choose direction "0" or "1".
				ArrayList<String> dirList = new ArrayList<String>();
				Iterator iterator = ReadStopInfo.getStopInfoByRouteId(
						mStopScheduleDialogRouteId).iterator();
				boolean hasGo = false; 
				boolean hasBack = false;
				while(iterator.hasNext()){
					StopInfo eachStop = (StopInfo)iterator.next();
					if(eachStop.goBack.equals("0")) hasGo = true;
					if(eachStop.goBack.equals("1")) hasBack = true;
				}
				String goPlan = "";
				String backPlan = "";
				RouteInfo route = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
				if(route!=null){
					goPlan = " : "+route.departure+"→"+route.destination;
					backPlan = " : "+route.destination+"→"+route.departure;
				}

				if(hasGo) dirList.add(Translation.translation(mLanguage, "去"+goPlan, "Go"+goPlan));
				if(hasBack) dirList.add(Translation.translation(mLanguage, "返"+backPlan, "Bk"+backPlan));
				showListView(Translation.translation(mLanguage, "請選擇方向", "Select Direction"), dirList, 
						clickChangeDirection);
			}catch(Exception e){}
		}
	};
	
	View.OnClickListener clickArrivalTime = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				// Lists the departures of the current direction; a missing or empty list shows a
				// toast. A type code of "2" only changes the title, asking for an approximate
				// departure rather than an exact one.
				ArrayList<String> arrivalTimeList = mAllSchedule.get(
						mStopScheduleDialogDirection);
				if(arrivalTimeList == null || arrivalTimeList.size() == 0){
					ToastCompat.makeText(mContext, 
			    			Translation.translation(mLanguage, 
			    					"今日無預訂發車時刻請選擇其它日期", "No Schedule for this date, choose another date!"), 
			    			Toast.LENGTH_LONG).show();
					return;
				}
				
				String showDirectDeparture = null;
				if(mDirHasArrivalTime != null){
					showDirectDeparture = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
				}
				
				if(showDirectDeparture!=null && showDirectDeparture.equals("2")){
					showArrivalTimeListView(Translation.translation(mLanguage, 
		    			"請選擇大約發車時間", "Select a near Departure Time"), arrivalTimeList, 
							clickChangeArrivalTime);
				}else{
					showArrivalTimeListView(Translation.translation(mLanguage, 
			    			"預訂發車時刻表", "Scheduled Departure Timetable"), arrivalTimeList, 
							clickChangeArrivalTime);
				}
			}catch(Exception e){}
		}
	};
	
	
	View.OnClickListener clickArrivalTimeListFour = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				// Cells of the four-column time grid carry the time as button text; tapping an
				// empty cell just closes the list.
				String arrivalTime = ((Button)view).getText().toString();
				dialogArrivalTimeList.dismiss();
				if(!arrivalTime.isEmpty()){
					mStopScheduleDialogArrivalTime = arrivalTime;
					new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, 
							mStopScheduleDialogDirection).execute();
				}
			}catch(Exception e){}
		}
	};

	/*
	 * Besides the list rows, this adapter keeps the dialog state for schedule, fare and plate lookups.
	 * Directions are the strings "0" (go) and "1" (back) throughout.
	 */
	//for ChangeArrivalTime
	AdapterView.OnItemClickListener clickChangeArrivalTime = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The picked time becomes the timetable departure, and the whole timetable reloads for
			// it in the same direction.
			String item = (String) arg0.getItemAtPosition(arg2);			
			mStopScheduleDialogArrivalTime = item;
			dialogArrivalTimeList.dismiss();
			new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection).execute();
		}
	};
	//for show car arrival time direction click
	AdapterView.OnItemClickListener clickChangeDirection = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			try{
				// Any label that does not start with the go word counts as direction "1",
				// including the English "Bk" labels.
				String item = (String) arg0.getItemAtPosition(arg2);
				String oldDirection = mStopScheduleDialogDirection;
				if(item.startsWith("去") || item.startsWith("Go")){
					mStopScheduleDialogDirection = "0";
				}else{
					mStopScheduleDialogDirection = "1";
				}
				dialogArrivalTimeList.dismiss();

				//set arrival time
				ArrayList<String> mGoSchedule = mAllSchedule.get(mStopScheduleDialogDirection);

				// When the new direction has departures the next step depends on its type code;
				// otherwise a toast is shown and the previous direction is restored, so the open
				// timetable and its stored direction stay in agreement.
				if(mGoSchedule!=null && mGoSchedule.size()>0){
					String hasArrivalTime = null;
					if(mDirHasArrivalTime!=null){
						hasArrivalTime = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
					}
					// Codes starting with "3" reload at once without a picker. If the code is
					// longer than two characters and its first two digits are 30 to 39, the
					// departure resets to the first scheduled time: "35x" parses 35 and picks
					// index 0, while "3" alone keeps the current departure.
					if(hasArrivalTime!=null && hasArrivalTime.startsWith("3")){
						dialogArrivalTimeList.dismiss();	
						int prefix = 0;
						if(hasArrivalTime.length()>2){
							try {
								prefix = Integer.parseInt(hasArrivalTime.substring(0, 2));
							}catch (Exception parseException){}
						}
						if(prefix>=30 && prefix<=39){
							mStopScheduleDialogArrivalTime = mGoSchedule.get(0);
						}
						new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection).execute();
					}else if(hasArrivalTime!=null && hasArrivalTime.equals("2")){
						//show list ui
						showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻","Select Near Departure Time"), mGoSchedule, clickChangeArrivalTime);
					}else{
						showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表","Scheduled Departure Timetable"), mGoSchedule, clickChangeArrivalTime);
					}
				}else{
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表","No Schedule for this direction!"), Toast.LENGTH_LONG).show();
					mStopScheduleDialogDirection = oldDirection;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener clickDirectionGo = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Sets the direction, then shares the picker logic with the direction list through
			// clickDirectionAction.
			mStopScheduleDialogDirection = "0";
			clickDirectionAction();
		}
	};
	View.OnClickListener clickDirectionBack = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mStopScheduleDialogDirection = "1";
			clickDirectionAction();
		}
	};

	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each radio button reloads the fare for its direction, starting again from that
			// direction's first and last stops.
			if(checkedId == R.id.rbFareInfoGo){
				loadFareInfoByDirection(mFareInfoDialogRouteId, "0");
			}else if(checkedId == R.id.rbFareInfoBack){
				loadFareInfoByDirection(mFareInfoDialogRouteId, "1");
			}
		}
	};
	View.OnClickListener clickFareInfoGetOn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//1.上車站
			ArrayList<String> a = getAllStopName(mFareInfoStopInfoList);
			showListView(Translation.translation(mLanguage, "請選擇上車站名","Select Get On Stop"), a, clickChangeFareInfoGetOn);
		}
	};
	View.OnClickListener clickFareInfoGetOff = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//1.下車站
			ArrayList<String> a = getAllStopName(mFareInfoStopInfoList);
			showListView(Translation.translation(mLanguage, "請選擇下車站名","Select Get Off Stop"), a, clickChangeFareInfoGetOff);
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoGetOn = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try {
				// Only the get-on stop changes; the get-off stop stays as chosen before and the
				// fare reloads for the new pair.
				StopInfo s = mFareInfoStopInfoList.get(position);
				mFareInfoFromStopId = s.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(s.routeId);

			}catch (Exception e){}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoGetOff = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try {
				// Mirror of the get-on handler for the get-off stop.
				StopInfo s = mFareInfoStopInfoList.get(position);
				mFareInfoToStopId = s.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(s.routeId);
			}catch (Exception e){}
		}
	};

	//for Metro
	View.OnClickListener clickFareInfoStopName =  new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				//get all route
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				ArrayList<String> allNameList = new ArrayList<>();

				String prefix3 = mFareInfoDialogRouteId.substring(0, 3);
				if(Config.isIntercityFareCity(mFareInfoDialogRouteId)){
					//再加上 srcName 優先, 避免round trip station name 重複
					if(mFareInfoSrcList!=null && mFareInfoSrcList.size()>0){
						for(String srcName:mFareInfoSrcList){
							String stopName = findStopNameByStopNameSrc(mFareInfoDialogRouteId, srcName);
							if(stopName!=null){
								allNameList.add(stopName);
							}
						}
					}else{
						ArrayList<StopInfo> stopListUp = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
						for (StopInfo stopInfo : stopListUp) {
							String nameSrc = stopInfo.name();
							if (allNameList.contains(nameSrc)) continue;
							allNameList.add(nameSrc);
						}
					}
				}else if(mFareInfoDialogRouteId.startsWith("hkb")){
					// hkb routes list both directions in one list. goMaxSeq collects the largest
					// go sequence and backMinSeq the smallest back sequence, starting from
					// sentinels no real sequence reaches.
					int goMaxSeq = -10000;
					int backMinSeq = 10000;

					//同時也計算哪個序號最大
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
					for(StopInfo s: stopInfoList){
						if(s.goBack.equals("1")){
							//back
							if(s.sequenceNo<backMinSeq){
								backMinSeq = s.sequenceNo;
							}
						}
						if(s.goBack.equals("0")){
							//go
							if(s.sequenceNo>goMaxSeq){
								goMaxSeq = s.sequenceNo;
							}
						}
					}
					//去程與返程的序號加上去程 , 所以會與去程相同, 這樣就可以依據sequence sort了
					for(StopInfo s: stopInfoList){
						//add back seq start at go stop max sequence and after
						//this will have sequence continue and not overlap the go stop
						int sequence = s.sequenceNo;
						// Back stops continue from goMaxSeq: with go 1..10 and back 11..20, back
						// stop 11 gets 10 + (11 - 11) = 10 and back stop 20 gets 19, so the sort
						// below interleaves nothing.
						if(s.goBack.equals("1")){
							//back
							sequence = goMaxSeq + (s.sequenceNo - backMinSeq);
						}

						//加入sequence, 以便之後排序用
						allNameList.add(sequence+" : "+s.name());
					}

					//sort by sequence 省得麻煩
					try {
						// Orders labels by their numeric prefix. Collections.sort is stable, so
						// labels with the same number, such as the last go stop and the first back
						// stop, keep their insertion order.
						Collections.sort(allNameList, new Comparator<String>() {
							@Override
							public int compare(String o1, String o2) {
								int sequenceNo1 = Integer.parseInt(o1.split(" : ")[0]);
								int sequenceNo2 = Integer.parseInt(o2.split(" : ")[0]);
								if(sequenceNo1> sequenceNo2){
									return 1;
								}else if(sequenceNo1< sequenceNo2){
									return -1;
								}else{
									return 0;
								}
							}
						});
					}catch (Exception e){}
				}else{
					//使用 srcName 名字來找
					for(String r:routeSet){
						// Other cities list the go-direction source names of every route with the
						// same prefix, so a station served by several lines appears once per line.
						if(!r.startsWith(prefix3)) continue;

						ArrayList<StopInfo> stopListUp = ReadStopInfo.getStopInfoByRouteId(r);

						//MRT station list up, only go
						for(StopInfo stopInfo: stopListUp){
							if(!stopInfo.goBack.equals("0")) continue;

							allNameList.add(stopInfo.nameSrc());
						}
					}
				}



				//show List
				if(Config.isIntercityFareCity(mFareInfoDialogRouteId)){
					// Only the title differs between the three kinds of list; every choice goes to
					// clickChangeFareInfoStopName.
					showListView(Translation.translation(mLanguage, "請選擇票價起始站名","Select Get On Stop"), allNameList, clickChangeFareInfoStopName);

				}else if(mFareInfoDialogRouteId.startsWith("hkb")){
					showListView(Translation.translation(mLanguage, "請選擇上車站名","Select Get On Stop"), allNameList, clickChangeFareInfoStopName);

				}else{
					showListView(Translation.translation(mLanguage, "請選擇起始站名","Select Departure Stop"), allNameList, clickChangeFareInfoStopName);
				}
			}catch (Exception eedf){}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoStopName = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			try {
				// The chosen label becomes the departure, and its list position is passed on as
				// the row to select in the refreshed table.
				String item = (String) arg0.getItemAtPosition(arg2);
				mFareInfoDialogStopName = item;
				dialogArrivalTimeList.dismiss();

				//Start load Metro fareInfo
				new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, arg2).execute();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//for select dst index
	View.OnClickListener clickFareInfoDstRoute = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				//get all route
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;

				//prefix 3
				String prefix3 = mFareInfoDialogRouteId.substring(0, 3);

				// One nameSrc per route sharing the prefix; a route whose RouteInfo cannot be read
				// throws, and the catch shows no list at all.
				ArrayList<String> allNameList = new ArrayList<>();

				for (String r : routeSet) {
					if (!r.startsWith(prefix3)) continue;
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(r);

					//使用 nameSrc
					allNameList.add(ri.nameSrc);
				}

				showListView(Translation.translation(mLanguage, "請選擇終點路線", "Select Destination Route"), allNameList, clickChangeFareInfoDstRoute);
			}catch (Exception e){
			}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoDstRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				//Read desRoute id
				String nameSrc = (String)parent.getItemAtPosition(position);

				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;

				//prefix 3
				String prefix3 = mFareInfoDialogRouteId.substring(0, 3);

				String newRouteId = null;
				// Maps the picked nameSrc back to a routeId by scanning the same set; if two
				// routes share a nameSrc, the first one in HashSet order wins.
				for (String r : routeSet) {
					if (!r.startsWith(prefix3)) continue;
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(r);

					if(ri.nameSrc.equals(nameSrc)){
						newRouteId = ri.routeId;
						break;
					}
				}

				// No match keeps the current route and leaves the list open.
				if(newRouteId == null) return;

				//save
				mFareInfoDialogRouteId = newRouteId;
				dialogArrivalTimeList.dismiss();
				//load again
				new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, 0).execute();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				// Tapping a fare row makes its stop the new departure. hkb rows are turned back
				// into "sequence : stop" so loadMRTFareInfoTask can find the source name by
				// sequence.
				AdaptorFareInfoList.MRTFareInfo fInfo = (AdaptorFareInfoList.MRTFareInfo)fareInfoAdapter.getItem(position);
				//use sequence to set mFareInfoDialogStopName for hkb routes
				if(mFareInfoDialogRouteId.startsWith("hkb")){
					mFareInfoDialogStopName = fInfo.sequence+" : "+fInfo.stop;
				}else {
					mFareInfoDialogStopName = fInfo.stop;
				}
				//Read FareInfo
				new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position).execute();
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickShowPlateNum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				//判別第一台車的routeId, direction, stopId, plateNum
				//利用目前的arriveTime

				//find stopId
				ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);

				//find max sequence for go dir
				int maxSequence = 0;
				// maxSequence is the largest go-direction sequence, which is the number of go
				// stops when sequences run 1..n.
				for(int i = 0 ; i < stopList.size(); i++){
					if(stopList.get(i).goBack.equals("0")){
						//去程
						if(stopList.get(i).sequenceNo>maxSequence){
							maxSequence = stopList.get(i).sequenceNo;
						}
					}
				}
				//plus maxSequence
				int firstStopSequence = 0 + 1;
				if(mStopScheduleDialogDirection.equals("1")){
					firstStopSequence += maxSequence;
				}

				StopInfo stopInfo = stopList.get(firstStopSequence - 1);//index = sequence - 1
				//set first car info
				mFirstCarInfo = new CarInfo(firstStopSequence+"", mStopScheduleDialogDirection, stopInfo.name(), mStopScheduleDialogArrivalTime, 0, stopInfo);

				//start load
				new loadCarInfoTask(mStopScheduleDialogRouteId, null, 1, null, null).execute();

			}catch(Exception e){}
		}
	};
	View.OnClickListener clickPlateNum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// A direct plate tap clears any reference trip so the log request is made for that
				// plate alone.
				mFirstCarInfo = null;
				//車牌查詢, 必須抓到routeId, stopId
				StopInfo stopInfo = (StopInfo)v.getTag();
				// Rows may list several plates on separate lines; only the first one is queried.
				String text = ((TextView)v).getText().toString();
				try{
					//只保留第一行
					String[] split = text.split("\n");
					text = split[0];
				}catch (Exception esg){}

				//判斷城市
				String city = null;
				if(Config.cityId!=null){
					city = Config.cityId.get(0);
				}

				// Without a configured city nothing happens. Routes whose prefix is in the first
				// list start background tracking of the plate; the listed city ids instead open
				// the driving log with the row's travel times and stopId; any other city ignores
				// the tap.
				if(city==null) return;

				//判斷車站型態或用路線
				if(stopInfo.routeId.startsWith("nyc")
						|| stopInfo.routeId.startsWith("lon")
						|| stopInfo.routeId.startsWith("cta")
						|| stopInfo.routeId.startsWith("ttc")
						|| stopInfo.routeId.startsWith("sfm")
						|| stopInfo.routeId.startsWith("los")
						|| stopInfo.routeId.startsWith("act")
						|| stopInfo.routeId.startsWith("lat")
						|| stopInfo.routeId.startsWith("sct")
						|| stopInfo.routeId.startsWith("sep")){
					//start
					carTracking(stopInfo.routeId, text);

				}else if(city.equals("tpe") || city.equals("kee") || city.equals("tao") ||city.equals("hsn") ||city.equals("tch") ||city.equals("tan")
						 || city.equals("ksn") || city.equals("yil") ||city.equals("kin") ||city.equals("int")
						|| city.equals("any") || city.equals("twn")){
					//start load car info
					new loadCarInfoTask(stopInfo.routeId, text, 0, mStopTravelTime, stopInfo.stopId).execute();
				}
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickPlateNumList = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// getDate honours mCarInfoDateIndex, so the plate list follows the today/yesterday
				// choice of the open log.
				String date = getDate();
				mClickedPlateNumDate = date;
				new loadPlateNumInfoTask(mClickedPlateNumRouteId, date).execute();
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickStopArrivalTime = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// Opens the two-column picker for the same route and date, letting the user find a
				// trip by stop and time instead of by plate.
				String date = getDate();
				mClickedPlateNumDate = date;
				showStopArrivalTimeList(mClickedPlateNumRouteId, date);
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickToday = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				// The open log is closed first because showCarInfo builds a new one for the same
				// plate and today's date.
				if(dialogPlateNum!=null){
					dialogPlateNum.dismiss();
				}
				new loadCarInfoTask(mClickedPlateNumRouteId, mClickedPlateNum, 0, null, null).execute();
			}catch(Exception ee){}
		}
	};
	
	View.OnClickListener clickYesterday = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Same as clickToday but for the previous day (date index 1).
				if(dialogPlateNum != null){
					dialogPlateNum.dismiss();
				}
				//查詢前一天的車輛資訊
				new loadCarInfoTask(mClickedPlateNumRouteId, mClickedPlateNum, 1, null, null).execute(new String[0]);
			}catch(Exception e){
				
			}
		}
	};
	
	AdapterView.OnItemClickListener lvclickCarInfoItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping a log row makes it the origin of the travel-time column.
			recalculatTravelTime(position);
		}
	};
	
	View.OnClickListener clickCarInfoTracking = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tracks the plate of the open driving log in the notification area.
			carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
		}
	};
	
	View.OnClickListener clickGetOffNotification = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Shows a notice with a bell-icon instruction. The checkbox is hidden because this
				// notice has no stored never-show flag, and the dialog is kept in dialogXiaoMi so
				// the confirm button can close it.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View dialogView = activity.getLayoutInflater().inflate(R.layout.adaptor_confirmdialog, null);
				builder.setView(dialogView);
				TextView tvConfirmText = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
				tvConfirmText.setText(Html.fromHtml(Translation.translation(mLanguage,
						"\u8acb\u5728\u8981\u4e0a\u8eca\u6216\u4e0b\u8eca\u7684\u7ad9\u724c\u540d\u7a31\u53f3\u908a\u7684<font color=\"#0000ff\">\u9234\u5679\u5716\u793a\ud83d\udd14</font>\u4e0a\u9ede\u4e00\u4e0b",
						"Click the <font color=\"#0000ff\">bell icon</font> on the right of the stop name to setup")));
				CheckBox cbConfirm = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
				cbConfirm.setVisibility(View.GONE);
				Button btnConfirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
				btnConfirm.setText(Translation.translation(mLanguage, "\u6211\u77ad\u89e3\u4e86", "I understand that"));
				btnConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogXiaoMi.dismiss();
					}
				});
				View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
				TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
				tvTitle.setText(Translation.translation(mLanguage, "\u6ce8\u610f", "Notice"));
				builder.setCustomTitle(titleView);
				dialogXiaoMi = builder.show();
			}catch(Exception e){
				
			}
		}
	};
	
	AdapterView.OnItemClickListener clickCarLogItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				// Both the plate list and the log under it close, the reference trip is cleared,
				// and the chosen plate loads for the same date index.
				dialogPlateNumList.dismiss();
				dialogPlateNum.dismiss();
				AdaptorCarLog.CarLog carLog = (AdaptorCarLog.CarLog) parent.getItemAtPosition(position);
				mFirstCarInfo = null;
				new loadCarInfoTask(mClickedPlateNumRouteId, carLog.plateNum, mCarInfoDateIndex, null, null).execute(new String[0]);
			}catch(Exception e){
				
			}
		}
	};
	
	View.OnClickListener clickTrainTransfer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the transfer menu for the clicked stop's location and name.
			new ShowDetailInfo().showTrainTransferMenu(mLanguage, activity, mContext, mClickedStopInfo.lat(), mClickedStopInfo.log(), mClickedStopInfo.name(), null, 0);
		}
	};
	
	View.OnClickListener clickHongKongRealtime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null holder tells DownloadHKRealtimeTask to write the refreshed text onto this
			// button instead of reopening the stop dialog.
			Button button = (Button) v;
			new DownloadHKRealtimeTask(null, button, mClickedStopInfo).execute(new Void[0]);
		}
	};
	
	View.OnClickListener clickSayStopName = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				Button button = (Button) v;
				//切換是否朗讀站名
				String sayStopName = RecentSayStopName.readRecentLanguage();
				// Toggles the stored flag: null or "0" becomes "1", any other value "0". The
				// button and the open log adapter are then refreshed to match.
				RecentSayStopName.writeRecentLanguage(sayStopName == null || sayStopName.equals("0") ? "1" : "0");
				showSpeakerBtnForSayStopName(button);
				if(carInfoArrivalTimeAdapter != null){
					carInfoArrivalTimeAdapter.setSayStopName();
				}
			}catch(Exception e){
				
			}
		}
	};
	
	AdapterView.OnItemClickListener lvClickStopList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(mClickedPlateNumRouteId);
				// The picker list has one extra separator row at goBackIndex between the
				// directions. Tapping it does nothing; later positions shift back by one, so with
				// the separator at 10, position 11 reads stop index 10.
				if(position == adaptorStopList.goBackIndex){
					return;
				}
				//goBackIndex 為去回程分隔列，其後的位置需減一
				int stopIndex = (adaptorStopList.goBackIndex != -1 && position > adaptorStopList.goBackIndex) ? position - 1 : position;
				StopInfo stopInfo = (StopInfo) stopList.get(stopIndex);
				// Remembered so the time tapped in the right column can be tied to this stop.
				mClickedStopArrivalTimeStopInfo = stopInfo;
				adaptorStopList.setSelectedIndex(position);
				adaptorStopList.notifyDataSetChanged();
				// Loads that stop's arrival times for the date of the open log into the right
				// column.
				new loadStopArrivalTimeTask(mClickedPlateNumRouteId, stopInfo.stopId, mClickedPlateNumDate).execute(new String[0]);
			}catch(Exception e){
				
			}
		}
	};
	
	AdapterView.OnItemClickListener lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				if(dialogPlateNum != null){
					dialogPlateNum.dismiss();
				}
				// Builds a reference trip from the picked stop and time, marked with -1, then
				// loads the log without a plate so the server finds the trip from it.
				dialogSelectStopArrivalTime.dismiss();
				String arrivalTime = (String) adaptorStopArrivalTimeList.getItem(position);
				mFirstCarInfo = new CarInfo("" + mClickedStopArrivalTimeStopInfo.sequenceNo,
						mClickedStopArrivalTimeStopInfo.goBack,
						mClickedStopArrivalTimeStopInfo.name(), arrivalTime, -1,
						mClickedStopArrivalTimeStopInfo);
				new loadCarInfoTask(mClickedPlateNumRouteId, "", mCarInfoDateIndex, null, null).execute(new String[0]);
			}catch(Exception e){
				
			}
		}
	};
	
	
	
	/**
	 * Reads style preferences, may switch a landscape screen to the horizontal style, then stores
	 * context, filter and owner and hands the list to setData. The first stop's routeId decides
	 * which styles are supported, so an empty list keeps the stored style unchanged.
	 */
	public AdaptorBusStop(RouteStopActivity activity2, Context context, Activity activity, ArrayList<StopInfo> stopInfoAllList, ArrayList<String> nearStopLocationId, String _filter, HashMap<String,HashSet<String>> busNearStopInfo, ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer, int _showType, String language, String estimatedDepart){
        mRecentFontIndex = RecentFontSize.getFontIndex();
        bBoldFace = RecentBoldFace.getBoldFace();
        mShowHorizontal = RecentFontSize.getHorizontalFlag();
        RecentCustomRouteColor.readRouteColor();//讀取用戶定義路線顏色
        try{
        	// Auto-switch preference: null or "1" allows the landscape switch below; any other
        	// stored value keeps the vertical style.
        	String readMode = RecentAutoHorizontal.readRecentMode();//讀取自動切换模式
            Configuration config = context.getResources().getConfiguration();
            boolean isLandscape = false;

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            }
            if(stopInfoAllList.size()>0){
            	String routeId = stopInfoAllList.get(0).routeId;
            	
				// A stored horizontal preference is dropped for routes the current style does not
				// support.
				boolean okRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, routeId);
				if(mShowHorizontal && !okRouteId){
					mShowHorizontal = false;
				}
	            // In landscape, supported routes move into the horizontal family while keeping the
	            // size slot: with family start H and stored index 7, the new index is H + 7 % 3 =
	            // H + 1.
	            if(isLandscape){
	            	if(RecentFontSize.isSupportedHorizontalRouteId(routeId) && (readMode ==null || readMode.equals("1"))){
	            		mShowHorizontal=true;
	            		mRecentFontIndex = RecentFontSize.horizontalStyleIndex + (mRecentFontIndex%3) ;
	            		
	            	}
	            }
            }

        }catch(Exception e){
        	
        }
        
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

        try{
        	if(stopInfoAllList != null && stopInfoAllList.size()>0){
        		// Checks again with the possibly changed index; an unsupported horizontal choice
        		// falls back to a style the route supports.
        		boolean okRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, stopInfoAllList.get(0).routeId);
        		if(mShowHorizontal && !okRouteId){
        			mShowHorizontal = false;
        			mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(mRecentFontIndex, stopInfoAllList.get(0).routeId);
        		}
        	}
        	String showedHint = RecentShowClickPlateNumHint.readRecentLanguage();
        	// Any stored value counts as the hint having been acknowledged.
        	if(showedHint != null){
        		bShowedClickPlateNumHint = true;
        	}else{
        		bShowedClickPlateNumHint = false;
        	}
        }catch(Exception e){
        	
        }
		
		mLanguage = language;
		
		// Fields are set before setData because setData ends in setEstimatedDepart, which reads
		// mLanguage and mGoBack.
		this.activity = activity;
		this.mContext = context;
		this.mShowType = _showType;
		this.mGoBack = _filter;
		this.parentRouteStopActivity = activity2;
		// Favorites are read once here and refreshed by the favorite dismiss listener.
		favoriteStop = FavoriteStop.readFavoriteStop();//讀取收藏站牌
		this.setData(stopInfoAllList, nearStopLocationId, _filter, busNearStopInfo, routeFareBuffer, estimatedDepart);
	}
	
	public void setData(ArrayList<StopInfo> stopInfoAllList, ArrayList<String> _nearStopLocationId, String _filter, HashMap<String,HashSet<String>> busNearStopInfo, ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer, String estimatedDepart){
		// Replaces the row data. The buses-near-stop map is copied with clone, which makes a new
		// map but shares its HashSet values with the caller.
		nearStopLocationId = _nearStopLocationId;
		mBusNearStopInfo = null;
		mRouteFareBuffer = routeFareBuffer;
		
		if(busNearStopInfo != null){
			mBusNearStopInfo = (HashMap<String, HashSet<String>>) busNearStopInfo.clone();
		}
		

		stopInfoList = new ArrayList<StopInfo>();
		StopInfo stopInfo;
		for(int i=0; i<stopInfoAllList.size();i++){
			stopInfo = stopInfoAllList.get(i);
			// An empty filter keeps every stop; otherwise only stops of that direction remain, in
			// the caller's order. The filter must not be null.
			if(((_filter.isEmpty()) || (stopInfo.goBack.equals(_filter)))){
				stopInfoList.add(stopInfo);
			}
		}
		//NYC 路線：plateNum 格式為 "xxx@yyy"，只保留 @ 前段，與前一站相同者清除
		String sameDistrictStopName = "";
		// Only the part before "@" is kept, and a value equal to the previous kept one is blanked:
		// plates "A@1", "A@2", "B@3" on consecutive stops become "A", null, "B". Values without
		// exactly one "@" stay as they are and do not break the run.
		for(StopInfo si:stopInfoList){
			if((CityGroupCheck.isNYCGroupCity(si.routeId)||si.routeId.startsWith("nyc")) && (si.plateNum != null)){
				String[] districtInfo = si.plateNum.split("@");
				if(districtInfo.length==2){
					if(districtInfo[0].equals(sameDistrictStopName)){
						si.plateNum = null;
					}else{
						si.plateNum = districtInfo[0];
						sameDistrictStopName = districtInfo[0];
					}
				}
			}
		}

		// Next-bus times belonged to the old rows, so they are dropped until setNextBusTime
		// supplies new ones.
		mNextBusTime=null;

		// Rebuilt on every setData; the prediction is recomputed only if the user has already
		// turned it on.
		setEstimatedDepart(estimatedDepart);
	}
	
	public void setBusNearStopInfo(HashMap<String,HashSet<String>> busNearStopInfo){
		// Stores the caller's map directly, unlike setData, which copies it.
		mBusNearStopInfo = busNearStopInfo;
	}
	
	public void setShowTravelime(boolean _bShowTravelTime){		
		bShowTravelTime = _bShowTravelTime;
	}

	public void setStopTravelTime(HashMap<String, Integer> stopTravelTime){
		mStopTravelTime = stopTravelTime;
	}
	
	public void setNextBusTime(ArrayList<String> nextBusTime){
		// Copies the list so later changes by the caller do not reach the rows; the argument must
		// not be null.
		mNextBusTime = (ArrayList<String>) nextBusTime.clone();
	}
	
	public String getHasPlateNumFlag(){
		return bHasPlateNumFlag;
	}

	
	
	public void setNoCarInfoMsg(String msg){
		mNoCarInfoMsg = msg;
	}
	
	public void setAllSchedule(HashMap<String,ArrayList<String>> allSchedule, HashMap<String,String> dirHasArrivalTime, String hkSchedule, HashMap<String,String> hasStopSchedule, HashMap<String,String> hasCarInfo, HashMap<String, Integer> stopTravelTime){
		// Stores the caller's maps by reference; the schedule dialogs and getView read them on
		// every use.
		mAllSchedule = allSchedule;
		mDirHasArrivalTime = dirHasArrivalTime;
		mHkSchedule = hkSchedule;
		mHasStopSchedule = hasStopSchedule;
		mHasCarInfo = hasCarInfo;
		mStopTravelTime = stopTravelTime;
	}

	public void setEstimatedDepart(String estimatedDepart){
		// bShowEstimatedDepart stays false until the user taps Predict, so normally only the raw
		// data is kept here.
		mEstimatedDepart = new EstimatedDepart(estimatedDepart);
		if(bShowEstimatedDepart){
			mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
		}
	}
	

	public ArrayList<StopInfo> getStopInfoList(){
		return stopInfoList;
	}
	
	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	public boolean isInFareBuffer(StopInfo stop){
		// Inclusive sequence range per direction: a go buffer 5..8 contains go stops 5 and 8 but
		// not back stop 6. A null buffer list means no stop is inside.
		if(mRouteFareBuffer == null) return false;
		for(RouteStopActivity.RouteFareBuffer buffer:mRouteFareBuffer){
			if(buffer.goBack.equals(stop.goBack) && stop.sequenceNo>=buffer.start && stop.sequenceNo <= buffer.end){
				return true;
			}
		}
		return false;
	}
	public boolean isInFareBufferStart(StopInfo stop){
		if(mRouteFareBuffer == null) return false;
		for(RouteStopActivity.RouteFareBuffer buffer:mRouteFareBuffer){
			// True only on a buffer's first sequence, where getView shows the start label.
			if(buffer.goBack.equals(stop.goBack) && stop.sequenceNo==buffer.start){
				return true;
			}
		}
		return false;
	}
	public boolean isInFareBufferEnd(StopInfo stop){
		if(mRouteFareBuffer == null) return false;
		for(RouteStopActivity.RouteFareBuffer buffer:mRouteFareBuffer){
			// True only on a buffer's last sequence, where the end label and, in horizontal rows,
			// the section label are shown.
			if(buffer.goBack.equals(stop.goBack)&& stop.sequenceNo==buffer.end){
				return true;
			}
		}
		return false;
	}
	
	public int toPixel(Context context, int dp){
		// Truncates toward zero: 5 dp at density 2.75 gives 13 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density);	
	}
	
	public void setSelected(int sel){
		selectedStop = sel;
	}
	static public String[] getNextBusInfo(String hkRealTime){
		// Splits "plate<>nextInfo" into the plate part and the next-bus part. Without "<>", or
		// with "<>" at position 0, the input comes back whole with null info. "AB-12<>R1@5" gives
		// ["AB-12", "R1@5"]; "null<>R1@5" gives [null, "R1@5"]; null gives [null, null].
		String[] result = {hkRealTime,null};
		try{
			if(hkRealTime!= null){
				if(hkRealTime.contains("<>")){
					int splitPos = hkRealTime.indexOf("<>");
					if(splitPos >0){
						result[1] = hkRealTime.substring(splitPos+2);
						result[0] = hkRealTime.substring(0,splitPos);
						if(result[0].equals("null")) result[0]=null;
					}
				}
			}
				
		}catch(Exception e){
		}
		return result;
	}

		DialogInterface.OnDismissListener onClickCarInfoDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	// Stops speech of the log adapter when its dialog closes and drops the adapter, so
            	// later calls see that no log is open.
            	try{
            		if(carInfoArrivalTimeAdapter != null){
            			carInfoArrivalTimeAdapter.releaseTTS();
            		}
            		carInfoArrivalTimeAdapter= null;
            	}catch(Exception e){
            		
            	}
            }
        };


    /**
     * Compact row used in horizontal mode: stop name, one arrival text, a circle that shows plates
     * and acts as the plate button, and a fare-section label. Recycled rows are reset (label
     * hidden, listener and text cleared) before they are filled.
     */
    public View getViewRouteStopHorizontal(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ViewHolder holder = null;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {
            rowView = inflater.inflate(R.layout.adaptor_routestophorizontal, null);
            holder = new ViewHolder();

            holder.mAdaptor = (LinearLayout) rowView.findViewById(R.id.LinearLayoutBusStop);
            holder.mStopName = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
            holder.mArrivalTime = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
            holder.mPlateNum = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
            holder.mRouteStopFareSection = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        // Localized arrival words for the current style, passed to the circle formatter in the
        // last branch.
        String [] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        RecentFontSize.getFontSize(mRecentFontIndex);

        StopInfo info = stopInfoList.get(position);
        String allNextPlateNum[] = getNextBusInfo(info.plateNum);
        String plateNum = allNextPlateNum[0];

        holder.item = info;

        // Hidden first because a recycled row may still show the label of another stop.
        holder.mRouteStopFareSection.setVisibility(View.GONE);

        // 車站名稱
        holder.mStopName.setText(info.name());

        // 預估到站時間
        if (bShowTravelTime) {
            // Travel-time mode shows minutes from mStopTravelTime, or "-" when the stop has no
            // entry.
            String timeStr = "-";
            try {
                if (mStopTravelTime != null) {
                    Integer intTime = mStopTravelTime.get(info.stopId);
                    if (intTime != null) {
                        timeStr = intTime + Translation.translation(mLanguage, "分", "m");
                    }
                }
            } catch (Exception e) {
            }
            holder.mArrivalTime.setText(timeStr);
        } else if (info.estimateTime == -98 && info.platform != null && (DownloadEstimateTime.isSupportedGFTSCity(info.routeId) || DownloadEstimateTime.isCTAGroupCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId))) {
            String[] time = info.platform.split("@@");
            holder.mArrivalTime.setText(time[0].substring(0, 5));
        } else if (info.estimateTime == -98 && info.platform != null) {
            String[] time = info.platform.split("@@");
            holder.mArrivalTime.setText(time[0]);
        } else if (info.routeId.startsWith("ptl")) {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(info.estimateTime, DownloadEstimateTime.downloadQueueId(info)));
        } else {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(info.estimateTime, info.routeId, arrivalTimeText));
        }

        // 車牌
        holder.mPlateNum.setOnClickListener(null);
        // Cleared first so a recycled circle keeps neither a previous stop's plate nor its click
        // handler.
        holder.mPlateNum.setText("");
        Drawable draw = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);

        // The selected stop uses the green empty circle until a plate replaces it.
        if (position == selectedStop) {
            draw = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptygreen);
        }

        if ((info.routeId.startsWith("dlr") || info.routeId.startsWith("htp")
                || info.routeId.startsWith("rom") || info.routeId.startsWith("tao")
                || info.routeId.startsWith("tai")  || info.routeId.startsWith("hua")
                || info.routeId.startsWith("yil") || info.routeId.startsWith("nan")
                || info.routeId.startsWith("chc") || info.routeId.startsWith("cyc")
                || info.routeId.startsWith("cyi") || info.routeId.startsWith("yun")
                || info.routeId.startsWith("mia") || info.routeId.startsWith("hsn")
                || info.routeId.startsWith("hsc") || info.routeId.startsWith("pin")
                || info.routeId.startsWith("pen") || info.routeId.startsWith("tch")
                || info.routeId.startsWith("ksn") || info.routeId.startsWith("tan")
                || info.routeId.startsWith("kin") || info.routeId.startsWith("int")
                || info.routeId.startsWith("ntp") || info.routeId.startsWith("kee")
                || info.routeId.startsWith("lon")
                || CityGroupCheck.isLOSGroupCity(info.routeId)
                || (info.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11))
                || (info.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11))
                || (info.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 13))
                || (info.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 13))
                || (info.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 5))
                || (info.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 5))
                ) && plateNum != null && !plateNum.isEmpty()) {
            // A leading "@@" marks a low-floor bus in the data; replace removes it, and any later
            // "@@", before display.
            if (plateNum.startsWith("@@")) {
                plateNum = plateNum.replace("@@", "");
            }
            LowFloorBus.isLowFloorBus(plateNum);
            holder.mPlateNum.setText(plateNum);
            draw = activity.getResources().getDrawable(R.drawable.car56right3);
            holder.mPlateNum.setOnClickListener(clickPlateNum);
            holder.mPlateNum.setTag(info);
        }

        // Buses near the stop override the single plate: all their plates are listed one per line
        // in HashSet order, and the circle becomes the plate button. Prefixes lon, sin, lot and
        // the LOS group are excluded.
        if (mBusNearStopInfo != null && !info.routeId.startsWith("lon") && !CityGroupCheck.isLOSGroupCity(info.routeId) && !info.routeId.startsWith("sin") && !info.routeId.startsWith("lot")) {
            HashSet<String> plateNumInfo = null;

            if (info.routeId.startsWith("nyc")) {
                plateNumInfo = mBusNearStopInfo.get(info.stopLocationId);
            } else {
                plateNumInfo = mBusNearStopInfo.get(info.stopId);
            }

            if (plateNumInfo != null) {
                StringBuilder sb = new StringBuilder();
                for (String p : plateNumInfo) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    String plate = p;
                    if (plate.startsWith("@@")) {
                        plate = plate.replace("@@", "");
                    }
                    LowFloorBus.isLowFloorBus(plate);
                    sb.append(plate);
                }
                holder.mPlateNum.setText(sb.toString());
                draw = activity.getResources().getDrawable(R.drawable.car56right3);
                holder.mPlateNum.setOnClickListener(clickPlateNum);
                holder.mPlateNum.setTag(info);
            }
        }

        // 票價分段
        if (isInFareBuffer(info)) {
            // Rows inside a fare buffer get a light blue background; the section label appears
            // only on the buffer's last stop.
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));

            if (isInFareBufferEnd(info)) {

                holder.mRouteStopFareSection.setVisibility(View.VISIBLE);
                holder.mRouteStopFareSection.setText(Translation.translation(mLanguage, "分段區間", "FareSec."));
            }
        } else {
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // Applied after both plate checks so the bus icon wins over the empty circle.
        holder.mPlateNum.setBackground(draw);

        if (bShowTravelTime) {
            holder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
        } else {
            // Colour follows the prediction value through ArrivalTimeColor.
            int textColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(info.estimateTime);
            holder.mArrivalTime.setTextColor(textColor);
        }

        if (mLanguage.toLowerCase().contains("en")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        }
        holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));

        try {
            // OCT group rows show no prediction text here; mStopIdArrivalTime, when it holds the
            // stop, overrides whatever text was set above.
            if (DownloadEstimateTime.isOCTGroupCity(info.routeId)) {
                holder.mArrivalTime.setText("");
            }
            if (mStopIdArrivalTime != null) {
                Integer timeInt = mStopIdArrivalTime.get(info.stopId);
                if (timeInt != null) {
                    int minutes = timeInt / 60;
                    holder.mArrivalTime.setText(minutes + Translation.translation(mLanguage, "分", "min"));
                }
            }
        } catch (Exception e) {
        }

        return rowView;
    }

    // List adaptor that renders one row per stop (or per route at a stop) with its arrival information.

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Draws one vertical row, or delegates to the horizontal layout. A recycled row keeps
        // every visibility, text, listener and background from its previous stop, so the method
        // first resets them and then applies, in order, layout style, click handlers by city
        // prefix, name, colours, prediction text, expand state from nameEng, plates and next-bus
        // details; later steps overwrite earlier ones.
        final View[] ret = {convertView};
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        ViewHolder holder;
        // Style values are read for every row from the current style index;
        // applyCustomColorRuntime applies user colours before any view is styled.
        final int customFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
        final boolean bExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
        final boolean bBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
        final boolean bMiddleType = RecentFontSize.isMiddleType(mRecentFontIndex);
        final boolean bImgLineVisible = RecentFontSize.isImgLineVisible(mRecentFontIndex);
        final int circleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
        final String[] arrivalTimeTranslation = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        final Integer[] trianglePointerType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
        final Integer verticalImgLine = RecentFontSize.getVerticalImgLine(mRecentFontIndex);
        Integer nBorderBackground = RecentFontSize.getBorderBackground(mRecentFontIndex);
        final Integer customStopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);
        RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);
        // Horizontal mode returns here, before the vertical layout is inflated or touched.
        if (mShowHorizontal) {
            return getViewRouteStopHorizontal(position, ret[0], parent);
        }

        // Views are found once per inflated row and kept in the ViewHolder set as the row's tag;
        // fonts are applied only then, not on reuse.
        if (ret[0] == null) {
            ret[0] = layoutInflater.inflate(R.layout.adaptor_busstop, null);
            holder = new ViewHolder();
            holder.mStopName = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopStopName);
            FontFace.setFont(mLanguage, mContext, holder.mStopName);
            holder.mArrivalTime = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgTriangleSrc = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
            holder.mPlateNum = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopPlateNum);
            FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
            holder.mPlatform = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopPlatform);
            FontFace.setFont(mLanguage, mContext, holder.mPlatform);
            holder.mAdditionalMsg = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
            holder.mArrivalTimePb = (ProgressBar) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
            holder.mArrivalTimeImg = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgLine = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLine = (RelativeLayout) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLineMain = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
            holder.mArrivalTimeTvLineSub = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
            holder.mArrivalTimeImgTriangle = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
            holder.mFavorite = (ImageButton) ret[0].findViewById(R.id.imgBtnAdaptorBusStopFavorite);
            holder.mStopNameHead = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopStopNameHead);
            FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
            holder.mStopNo = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopStopNo);
            holder.mAdaptor = (LinearLayout) ret[0].findViewById(R.id.LinearLayoutBusStop);
            holder.mllArrivalTime = (RelativeLayout) ret[0].findViewById(R.id.llBusStopArrivalTime);
            holder.mllParentArrivalTime = (LinearLayout) ret[0].findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
            holder.mllLinkedLine = (RelativeLayout) ret[0].findViewById(R.id.llLinkLine);
            holder.mLlNextBusInfo = (LinearLayout) ret[0].findViewById(R.id.llAdaptorBusStopNextBusInfo);
            holder.mTvNextBusInfo1 = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
            holder.mTvNextBusInfo2 = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopNextBusInfo2);
            holder.mRefresh = (ImageButton) ret[0].findViewById(R.id.imgBtnAdaptorBusStopRefresh);
            holder.mShowSchedule = (ImageButton) ret[0].findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
            holder.mBufferStart = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopBufferStart);
            holder.mBufferEnd = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopBufferEnd);
            try{
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
                FontFace.setFont(mLanguage, mContext, holder.mStopNo);
            }catch (Exception e){
            }
            ret[0].setTag(holder);
        } else {
            holder = (ViewHolder) ret[0].getTag();
        }
        // Reset of every per-row setting before styling, so a recycled row never shows leftovers
        // from another stop.
        holder.mBufferStart.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferStart.setBackgroundColor(Color.parseColor("#efffff"));
        holder.mBufferEnd.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferEnd.setBackgroundColor(Color.parseColor("#efffff"));
        // Family test used throughout: two indexes share a family when their quotients by 3 match,
        // so 9, 10 and 11 all count as custom when customIndex is one of them. Custom colours are
        // lightened by 30 % for the buffer labels.
        if(mRecentFontIndex/3 == RecentFontSize.customIndex/3){
            Integer bufferColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
            if(bufferColor!=null){
                int brightColor = RecentFontSize.lighter(bufferColor,0.3f);
                holder.mBufferStart.setTextColor(brightColor);
                holder.mBufferEnd.setTextColor(brightColor);
            }
            bufferColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
            if(bufferColor!=null){
                int brightColor = RecentFontSize.lighter(bufferColor,0.3f);
                holder.mBufferStart.setBackgroundColor(brightColor);
                holder.mBufferEnd.setBackgroundColor(brightColor);
            }
        }
        holder.mBufferStart.setVisibility(View.INVISIBLE);
        holder.mBufferEnd.setVisibility(View.INVISIBLE);
        holder.mllLinkedLine.setVisibility(View.GONE);
        holder.mPlateNum.setVisibility(View.VISIBLE);
        holder.mPlatform.setVisibility(View.GONE);
        holder.mAdditionalMsg.setVisibility(View.GONE);
        holder.mArrivalTime.setVisibility(View.VISIBLE);
        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
        holder.mArrivalTimePb.setVisibility(View.GONE);
        holder.mArrivalTimeImg.setVisibility(View.GONE);
        holder.mArrivalTimeImgLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
        holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
        holder.mStopNameHead.setVisibility(View.GONE);
        holder.mLlNextBusInfo.setVisibility(View.GONE);
        holder.mRefresh.setVisibility(View.GONE);
        holder.mShowSchedule.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        if (bExtraStyle) {
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
        }
        try {
            // Measures once with sample text; the plate text is overwritten later in this method.
            if (mPlateNumHeight == null) {
                holder.mPlateNum.setText("ONE");
                holder.mPlateNum.measure(0, 0);
                mPlateNumHeight = holder.mPlateNum.getMeasuredHeight();
            }
            // The Predicting label may have left a blinking animation and partial alpha on this
            // view.
            holder.mAdditionalMsg.setAlpha(1f);
            holder.mAdditionalMsg.clearAnimation();
        } catch (Exception e) {
        }


        final StopInfo item = stopInfoList.get(position);
        holder.mBufferStart.setText("");
        holder.mBufferEnd.setText("");
        // Buffer labels only have Chinese text; in English the label is empty though still
        // visible.
        if(isInFareBufferStart(item)){
            holder.mBufferStart.setVisibility(View.VISIBLE);
            holder.mBufferStart.setText(Translation.translation(mLanguage, "分段緩衝區開始", ""));
        }
        if(isInFareBufferEnd(item)){
            holder.mBufferEnd.setVisibility(View.VISIBLE);
            holder.mBufferEnd.setText(Translation.translation(mLanguage, "分段緩衝區結束", ""));
        }
        // Show type 0 hides the button, which the cities wired below use as a menu opener; show
        // type 1 shows the favorite state from the stored map.
        if (mShowType == 0) {
            holder.mFavorite.setVisibility(View.GONE);
            Drawable d = activity.getResources().getDrawable(R.drawable.menu482);
            holder.mFavorite.setImageDrawable(d);
        } else {
            holder.mFavorite.setVisibility(View.VISIBLE);
            String tempStopRoute = item.stopId + ":" + item.routeId;
            if (favoriteStop.keySet().contains(tempStopRoute)) {
                Drawable d = activity.getResources().getDrawable(R.drawable.favorite48);
                holder.mFavorite.setImageDrawable(d);
            } else {
                Drawable d = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                holder.mFavorite.setImageDrawable(d);
            }
        }
        holder.item = item;
        // Plate part and next-bus part of item.plateNum, split by getNextBusInfo and used by the
        // plate and next-bus sections near the end.
        String[] nextBusTimeInfo = getNextBusInfo ( item.plateNum );
        String nextBusTime = nextBusTimeInfo [ 0 ];
        String nextBusInfo = nextBusTimeInfo [ 1 ];
        // Right-hand next-bus lines require both the app config and the user preference.
        boolean bShowRightNextBusInfo = (Config.showNextBus.equals("0") || !mShowNextBusFlag) ? false : true;
        String nextBusInfoTemp = bShowRightNextBusInfo ? nextBusInfo : null;
        try {
            if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId) ||
                    bExtraStyle || bMiddleType) {
                // Linked-line routes and the extra and middle styles use a full-height arrival
                // column with 5 dp margins and no row padding.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0,0,0,0);
                holder.mllParentArrivalTime.setLayoutParams(lp);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                float scale = mContext.getResources().getDisplayMetrics().density;
                int marginPixel = (int) (5 * scale);
                params.setMargins(marginPixel, marginPixel, marginPixel, marginPixel);
                holder.mArrivalTime.setLayoutParams(params);
                holder.mAdaptor.setPadding(0, 0, 0, 0);
                // Linked-line routes and the extra style draw the vertical line, the coloured box
                // and its pointer; the middle style alone shows the linked-line strip instead.
                if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId) || bExtraStyle) {
                    if (bImgLineVisible || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                        holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
                    } else {
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
                    }
                    holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);
                    // border around the arrival time column
                    Drawable borderBackground = null;
                    if (nBorderBackground != null) {
                        borderBackground = activity.getResources().getDrawable(nBorderBackground);
                    } else {
                        borderBackground = activity.getResources().getDrawable(R.drawable.border_rectangle);
                    }
                    // The custom family recolours the border with the stop-name background colour,
                    // which needs a GradientDrawable; without that colour the default border is
                    // used.
                    if(mRecentFontIndex/3 == RecentFontSize.customIndex/3){
                        GradientDrawable border = (GradientDrawable) borderBackground;
                        Integer borderColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                        if(borderColor!=null){
                            border.setColor(borderColor);
                        }else{
                            borderBackground = activity.getResources().getDrawable(R.drawable.border_rectangle);
                        }
                    }
                    holder.mllParentArrivalTime.setBackground(borderBackground);
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                    if(!bExtraStyle) {
                        llParams.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
                    }
                    holder.mllArrivalTime.setLayoutParams(llParams);
                } else {
                    holder.mllLinkedLine.setVisibility(View.VISIBLE);
                }
                // The extra style hides the plain arrival text; its time is drawn inside
                // mArrivalTimeTvLine instead.
                if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTime.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(verticalImgLine));
                }
                if (bMiddleType) {
                    holder.mArrivalTime.setGravity(Gravity.RIGHT|Gravity.CENTER);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
                }
                // Routes starting with "lot" hide every line and pointer element.
                if (item.routeId.startsWith("lot")){
                    holder.mArrivalTimeTvLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mllLinkedLine.setVisibility(View.GONE);
                }
            }
            // The empty branch is taken when a bubble, extra or middle style is on and the route
            // is not linked-line. Otherwise the source pointer is hidden and the arrival text gets
            // 3 dp and 6 dp side margins.
            if (!(!bBubbleType && !bExtraStyle && !bMiddleType) && !RouteStopActivity
                    .bUsedLinkedLineArrival(item.routeId)) {
            } else {
                holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) RelativeLayout.LayoutParams.WRAP_CONTENT,
                        (int) RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
                holder.mArrivalTime.setLayoutParams(params);
            }
        }catch (Exception e) {
        }
        holder.mStopName.setSingleLine(false);
        // OCT group rows get refresh and schedule buttons. Each climbs up to ten parents to find
        // the view tagged with the ViewHolder, then expands with request type 2 (refresh) or 1
        // (schedule).
        if (DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
            holder.mRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    View v = (View) v1.getParent();
                    int count = 0;
                    while (v.getTag() == null && count < 10) {
                        v = (View) v.getParent();
                        count++;
                    }
                    if (v != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        enableDownloadLondonBusStatus(holder, 2);
                    }
                }
            });
            holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    View v = (View) v1.getParent();
                    int count = 0;
                    while (v.getTag() == null && count < 10) {
                        v = (View) v.getParent();
                        count++;
                    }
                    if (v != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        enableDownloadLondonBusStatus(holder, 1);
                    }
                }
            });
        }
        // For these cities the favorite button is wired per row. With show type 0 it opens the
        // stop menu through clickStop; with type 1 it removes a favorite at once, or opens the
        // folder chooser whose dismiss listener redraws the icon.
        if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ||
                item.routeId.startsWith("bru") ||
                item.routeId.startsWith("wil") ||
                item.routeId.startsWith("ire") ||
                CityGroupCheck.isNYCGroupCity(item.routeId) ||
                DownloadEstimateTime.isCTAGroupCity(item.routeId) ||
                DownloadEstimateTime.isOCTGroupCity(item.routeId) ||
                item.routeId.startsWith("bar") ||
                item.routeId.startsWith("lot") ||
                CityGroupCheck.isLOSGroupCity(item.routeId)
                ) {
            holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StopInfo item = ((StopInfo) v.getTag());
                    mClickedFavoriteStopView = v;
                    if (item == null) return;
                    if (mShowType == 0) {
                        // Climbs to the view tagged with the ViewHolder, at most ten steps,
                        // because clickStop reads the holder from that view's tag.
                        View v2 = (View) v.getParent();
                        int count = 0;
                        while ((v2.getTag() == null) && count < 10) {
                            v2 = (View) v2.getParent();
                            count++;
                        }
                        clickStop(v2, item);
                    } else {
                        ImageButton imageButton = (ImageButton) v;
                        if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                            favoriteStop.remove(item.stopId + ":" + item.routeId);
                            FavoriteStop.remove(item.stopId + ":" + item.routeId);
                            imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.favoriteempty48));
                            (ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT)).show();
                        } else {
                             new SelectFavoriteStopFolder().showFavoriteStopFolder(
                                     activity,
                                     mContext,
                                     mLanguage,
                                     item.stopId + ":" + item.routeId,
                                     item.stopLocationId,
                                     onAddFavoriteStopDismissListener);
                        }
                    }

                }
            });
        }
        // For these cities tapping the arrival area toggles the realtime expansion. Each handler
        // re-checks the prefix of the row's current item before acting.
        if (item.routeId.startsWith("bru")||
                item.routeId.startsWith("wil")||
                item.routeId.startsWith("ire")||
                CityGroupCheck.isNYCGroupCity(item.routeId)||
                DownloadEstimateTime.isCTAGroupCity(item.routeId)||
                DownloadEstimateTime.isOCTGroupCity(item.routeId)||
                item.routeId.startsWith("bar")||
                item.routeId.startsWith("lot")
                ){
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    if (vh.item.routeId.startsWith("bru")||
                            vh.item.routeId.startsWith("wil")||
                            vh.item.routeId.startsWith("ire")||
                            CityGroupCheck.isNYCGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isCTAGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isOCTGroupCity(vh.item.routeId)||
                            vh.item.routeId.startsWith("bar")||
                            vh.item.routeId.startsWith("lot")
                            ){
                        enableDownloadNYCBusStatus(vh);
                    }
                }
            });
            if (bExtraStyle){
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder vh = (ViewHolder) view.getTag();
                        if (vh.item.routeId.startsWith("bru")||
                                vh.item.routeId.startsWith("wil")||
                                vh.item.routeId.startsWith("ire")||
                                CityGroupCheck.isNYCGroupCity(vh.item.routeId)||
                                DownloadEstimateTime.isCTAGroupCity(vh.item.routeId)||
                                DownloadEstimateTime.isOCTGroupCity(vh.item.routeId)||
                                vh.item.routeId.startsWith("bar")||
                                vh.item.routeId.startsWith("lot")
                                ){
                            enableDownloadNYCBusStatus(vh);
                        }
                    }
                });
            }
            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    if (vh.item.routeId.startsWith("bru")||
                            vh.item.routeId.startsWith("wil")||
                            vh.item.routeId.startsWith("ire")||
                            CityGroupCheck.isNYCGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isCTAGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isOCTGroupCity(vh.item.routeId)||
                            vh.item.routeId.startsWith("bar")||
                            vh.item.routeId.startsWith("lot")
                            ){
                        enableDownloadNYCBusStatus(vh);
                    }
                }
            });
        }
        // Rows with per-stop timetables, GFTS cities and "lon" routes expand through
        // enableDownloadLondonBusStatus with request 0. Being set after the realtime listener,
        // this one replaces it when a row matches both groups.
        if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) ||
                DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ||
                item.routeId.startsWith("lon")) {
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder)view.getTag();
                    enableDownloadLondonBusStatus(vh,0);
                }
            });
            if (bExtraStyle){
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder vh = (ViewHolder)view.getTag();
                        enableDownloadLondonBusStatus(vh,0);
                    }
                });
            }
            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder)view.getTag();
                    enableDownloadLondonBusStatus(vh,0);
                }
            });
        }
        // tmr routes open a timetable PDF named after the last three characters of stopLocationId;
        // ids of three characters or fewer do nothing.
        if (item.routeId.startsWith("tmr")){
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StopInfo stopInfo = ((ViewHolder)view.getTag()).item;
                    if (stopInfo != null && stopInfo.stopLocationId.length()>3){
                        String post = stopInfo.stopLocationId.substring(stopInfo.stopLocationId.length()-3);
                        String url = "http://web.metro.taipei/img/ALL/TTPDF/"+post+".pdf";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                    }
                }
            });
            if (bExtraStyle){
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StopInfo stopInfo = ((ViewHolder)view.getTag()).item;
                        if (stopInfo != null && stopInfo.stopLocationId.length()>3){
                            String post = stopInfo.stopLocationId.substring(stopInfo.stopLocationId.length()-3);
                            String url = "http://web.metro.taipei/img/ALL/TTPDF/"+post+".pdf";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(intent);
                        }
                    }
                });
            }
        }
        // White base background; fare buffers are marked by the labels set above.
        ret[0].setBackgroundColor(Color.parseColor("#ffffff"));
        isInFareBuffer(item);
        // Stops near the user get dark red text on yellow; others use the style colour, or black,
        // with no background.
        if (nearStopLocationId.contains(item.stopLocationId)) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));
        }else{
            if(customStopNameColor!=null){
                holder.mStopName.setTextColor(customStopNameColor);
            }else{
                holder.mStopName.setTextColor(Color.BLACK);
            }
            holder.mStopName.setBackground(null);
        }
        if (mShowType == 0) {
            // These city groups split "name#number" into a name and a stop number: "Main St#4021"
            // shows "Main St" and 4021. For "wdt" routes the number part may contain other
            // characters before its final digits.
            if (CityGroupCheck.isLOSGroupCity(item.routeId)|CityGroupCheck.isNYCGroupCity(item.routeId)) {
                String stopName = item.name().replace("MTA_", "");
                String stopLocation = "";
                try {
                    Pattern stopNameAndLocationPattern = Pattern.compile(item.routeId.startsWith("wdt") ? "(.*?)#(.*?\\d+$)" : "(.*?)#(\\d+$)");
                    Matcher matcher = stopNameAndLocationPattern.matcher(stopName);
                    if (matcher.find()) {
                        stopName = matcher.group(1);
                        stopLocation = matcher.group(2);
                    }
                } catch (Exception e) {

                }
                holder.mStopNo.setVisibility(View.VISIBLE);
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText(stopLocation + "");
            } else if (item.routeId.startsWith("rom") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") ||
                    item.routeId.startsWith("ptl") ||
                    item.routeId.startsWith("sin") ||
                    DownloadEstimateTime.isCTAGroupCity(item.routeId) ||
                    DownloadEstimateTime.isOCTGroupCity(item.routeId) ||
                    item.routeId.startsWith("bar") ||
                    Gr.isShowStopLocationIdGTFSCity(item.routeId)
                    ) {
                // For these cities the stop number is stopLocationId without its three-character
                // prefix, refined per city below, and hidden when Config.bShowLocationId is false.
                holder.mStopNo.setVisibility(View.VISIBLE);
                String stopName = item.name();
                String stopId = item.stopLocationId.substring(3);
                // bar ids keep the part after the first dot: "bar1.2345" gives "2345".
                if (item.routeId.startsWith("bar")) {
                    stopId = item.stopLocationId.substring(3);
                    String[] MTAArray = stopId.split("\\.");
                    if (MTAArray.length >=2){
                        stopId = MTAArray[1];
                    }
                }else if (item.routeId.startsWith("sin")) {
                    try {
                        // sin stops show a short code before the id when the lookup has one, as
                        // "code(id)".
                        String stopCode = (String) ReadBusInfoDB.londonLaptIdStopId.get(item.stopLocationId);
                        if (stopCode != null) {
                            stopId = stopCode + "(" + stopId + ")";
                        }
                    }catch (Exception e){

                    }
                }else if(DownloadEstimateTime.isOCTGroupCity(item.routeId)){
                    // OCT stops show the mapped code, or the raw id, unless the name carries a
                    // "#number" suffix, which then wins as the number.
                    String stopId2 = item.stopLocationId.substring(3);
                    String stopCode = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopId2);
                    if (stopCode != null) {
                        stopId2 = stopCode;
                    }
                    stopId = stopId2;
                    try {
                        stopName = stopName.replace("MTA_", "");
                        Pattern stopNameAndLocationPattern = Pattern.compile(item.routeId.startsWith("wdt") ? "(.*?)#(.*?\\d+$)" : "(.*?)#(\\d+$)");
                        Matcher matcher = stopNameAndLocationPattern.matcher(stopName);
                        if (matcher.find()){
                            stopName = matcher.group(1);
                            stopId = matcher.group(2);
                        }
                    }catch (Exception e){

                    }
                }
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText("" + stopId);
                if (!Config.bShowLocationId) {
                    holder.mStopNo.setVisibility(View.GONE);
                }
            } else {
                holder.mStopName.setText(item.name());
            }
        } else if (mShowType == 1) {
            // Show type 1 rows name the route and its terminus in the row's direction: go rows
            // show the destination, back rows the departure.
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(item.routeId);
            String stopName = "";
            if (routeInfo != null) {
                if (item.goBack.equals("0")) {
                    stopName = Translation.translation("to") + " " + routeInfo.destination;
                } else {
                    stopName = Translation.translation("to") + " " + routeInfo.departure;
                }
            }
            holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);
            holder.mStopName.setTextColor(Color.parseColor("#55aabb"));
            // These groups show the route name in a separate coloured head; formatRouteColor
            // returning true adds a leading space.
            if (DownloadEstimateTime.isLOSGroupCity(item.routeId)||
                    DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                    item.routeId.startsWith("nyc")||
                    item.routeId.startsWith("bru")||
                    DownloadEstimateTime.isCTAGroupCity(item.routeId)||
                    DownloadEstimateTime.isOCTGroupCity(item.routeId)||
                    item.routeId.startsWith("bar")
                    ) {
                holder.mStopNameHead.setVisibility(View.VISIBLE);
                String space = ShowDetailInfo.formatRouteColor(holder.mStopNameHead, item.routeId) ? " " : "";
                holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);
                holder.mStopNameHead.setText(space + item.routeName() + " ");
                holder.mStopName.setText(stopName);
            } else {
                holder.mStopName.setText(item.routeName() + " " + stopName);
            }
        }
        // The style may override the prediction colour; otherwise ArrivalTimeColor decides from
        // estimateTime.
        Integer customArrivalTextColor = RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex,item.estimateTime);
        if(customArrivalTextColor == null){
            customArrivalTextColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
        }
        holder.mArrivalTime.setTextColor(customArrivalTextColor);
        holder.mArrivalTimeTvLineMain.setTextColor(customArrivalTextColor);
        holder.mArrivalTimeTvLineSub.setTextColor(customArrivalTextColor);
        Drawable backgroundDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable
                (activity, item.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
        holder.mArrivalTime.setBackground(backgroundDrawable);
        if (bBubbleType || bMiddleType) {
            Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                    (activity, item.estimateTime, trianglePointerType);
            holder.mArrivalTimeImgTriangleSrc.setImageDrawable(backgroundTriangle);
        }
        // The ViewHolder is stored on each clickable piece so its listener can find the row's
        // current item.
        holder.mArrivalTime.setTag(holder);
        if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mArrivalTimeTvLine.setBackground(backgroundDrawable);
            Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                    (activity, item.estimateTime, trianglePointerType);
            if(backgroundTriangle == null){
                holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
            }else {
                holder.mArrivalTimeImgTriangle.setBackground(backgroundTriangle);
            }
        }
        holder.mArrivalTimeTvLine.setTag(holder);
        holder.mArrivalTimeImg.setTag(holder);
        holder.mAdaptor.setTag(holder);
        holder.mFavorite.setTag(item);
        // cta and nyc rows start with an empty circle and blank texts, filled later by the expand
        // flow.
        if (item.routeId.startsWith("cta")||item.routeId.startsWith("nyc")){
            holder.mArrivalTimeTvLine.setBackground(mContext.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
            holder.mArrivalTimeTvLineMain.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineSub.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineMain.setText("");
            holder.mArrivalTimeTvLineSub.setText("");
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
            holder.mArrivalTimeTvLineSub.setTextColor(Color.parseColor("#555555"));
        }
        // The arrival view takes the stop name's layout height; the fare and schedule branches
        // below may replace it with fixed pixel heights.
        int fixHeight = holder.mStopName.getLayoutParams().height;
        holder.mArrivalTime.getLayoutParams().height = fixHeight;
        holder.bHasMRTFareInfo = false;
        // Type "4" for the current direction marks routes with a fare table; tapping their arrival
        // area opens showMRTFareInfo.
        if (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack) && mDirHasArrivalTime.get(mGoBack).equals("4")){
            holder.bHasMRTFareInfo = true;
        }

        if (holder.bHasMRTFareInfo) {
            // && binds tighter than ||, so each test reads (first pair) or (type map has mGoBack).
            if (mAllSchedule != null && mAllSchedule.size() > 0 || mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack)) {
                final ArrayList<String> pdTimeStrs = mAllSchedule.get(mGoBack);
                if (pdTimeStrs != null && pdTimeStrs.size() > 0 || mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack)) {
                    Drawable d = activity.getResources().getDrawable(R.drawable.expand);
                    if (!bMiddleType){
                        // 135 and 25 are raw pixel sizes, not dp.
                        holder.mArrivalTime.getLayoutParams().height = 135;
                    }
                    holder.mArrivalTimeImg.setBackground(d);
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImg.getLayoutParams().height = 25;
                    holder.mArrivalTimeImg.getLayoutParams().width = 25;
                    holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder vh = (ViewHolder) v.getTag();
                            showMRTFareInfo(vh.item, "");
                        }
                    });
                    if (bExtraStyle) {
                        holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                showMRTFareInfo(vh.item, "");
                            }
                        });
                    }
                    holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder vh = (ViewHolder) v.getTag();
                            showMRTFareInfo(vh.item, "");
                        }
                    });
                }
            }
        }
        // Cities without realtime expansion show the usual prediction text.
        if (!item.routeId.startsWith("bru") &&
                !item.routeId.startsWith("wil") &&
                !item.routeId.startsWith("ire") &&
                !CityGroupCheck.isNYCGroupCity(item.routeId) &&
                !DownloadEstimateTime.isCTAGroupCity(item.routeId) &&
                !DownloadEstimateTime.isOCTGroupCity(item.routeId) &&
                !item.routeId.startsWith("bar") &&
                !item.routeId.startsWith("lot")
                ) {
            // When the configured city is hkb the column shows the stop's order instead of a
            // prediction: first row sequence 3 and this row 7 show 5. The fixed value 600 gives
            // every row the same colour.
            if (Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("hkb"))) {
                int displayOrder = stopInfoList.get(position).sequenceNo - stopInfoList.get(0).sequenceNo;
                Drawable backgroundDrawable2 = ArrivalTimeColor.getArrivalTimeBackgroundDrawable
                        (activity, 600, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
                if (bExtraStyle) {
                    holder.mArrivalTimeTvLine.setBackground(backgroundDrawable2);
                    holder.mArrivalTimeTvLineMain.setText((displayOrder + 1) + "");
                    Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                            (activity, 600, trianglePointerType);
                    if(backgroundTriangle == null){
                        holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
                    }else {
                        holder.mArrivalTimeImgTriangle.setBackground(backgroundTriangle);
                    }
                } else {
                    holder.mArrivalTime.setBackground(backgroundDrawable2);
                    if (bBubbleType) {
                        Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                                (activity, 600, trianglePointerType);
                        holder.mArrivalTimeImgTriangleSrc.setImageDrawable(backgroundTriangle);
                    }
                    holder.mArrivalTime.setText((displayOrder + 1) + "");
                }
            } else {
                // A row with no prediction (-1 or -99) shows its next scheduled time when one
                // exists for its position.
                if (mNextBusTime != null && position < mNextBusTime.size() &&
                        (item.estimateTime == -1 || item.estimateTime == -99) &&
                        !mNextBusTime.get(position).isEmpty()) {
                    if (bExtraStyle) {
                        holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
                    } else {
                        holder.mArrivalTime.setText(mNextBusTime.get(position));
                    }
                } else {
                    if (item.routeId.startsWith("sin")) {
                        if (bExtraStyle) {
                            ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
                                    item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeTranslation
                            );
                        } else {
                            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                        }
                    } else if ((item.routeId.startsWith("kmr") ||
                            item.routeId.startsWith("tmr") ||
                            item.routeId.startsWith("tam"))
                            && position == 0) {
                        // The first row of these metro routes carries a fixed label in place of a
                        // time.
                        if (bExtraStyle) {
                            holder.mArrivalTimeTvLineMain.setText(Translation.translation("捷運\n預計\n行車\n時間"));
                        } else {
                            holder.mArrivalTime.setText(Translation.translation("捷運預計行車時間"));
                        }
                    } else {
                        // -98 with platform text: these groups show the time before "@@" cut to
                        // five characters; other cities show the whole first part and, if present,
                        // the text after "@@" as HTML in the extra line.
                        if ((item.estimateTime == -98) && (item.platform != null) &&
                                (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                                        || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                            String[] sArray = item.platform.split("@@");
                            String previousText = sArray[0].substring(0, 5);
                            if (bExtraStyle) {
                                holder.mArrivalTimeTvLineMain.setText(previousText);
                            } else {
                                holder.mArrivalTime.setText(previousText);
                            }
                        } else if ((item.estimateTime == -98) && (item.platform != null)) {
                            String[] sArray = item.platform.split("@@");
                            if (bExtraStyle) {
                                holder.mArrivalTimeTvLineMain.setText(sArray[0]);
                            } else {
                                holder.mArrivalTime.setText(sArray[0]);
                            }
                            if (sArray.length > 1) {
                                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                                holder.mAdditionalMsg.setText(Html.fromHtml(sArray[1]));
                            }
                        } else {
                            // ptl and sin format by download queue id, other routes by routeId;
                            // the extra style draws into the circle views.
                            if (item.routeId.startsWith("ptl")) {
                                if (bExtraStyle) {
                                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
                                            item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeTranslation
                                    );
                                } else {
                                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                                }
                            } else if(bExtraStyle) {
                                ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
                                        item.estimateTime, item.routeId, circleDigitFontSize, arrivalTimeTranslation
                                );
                            } else{
                                holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
                            }
                        }
                    }
                }
            }
        } else {
            // Realtime cities render from nameEng: "0" collapsed with the schedule icon, "2"
            // expanded with the realtime text, "1" loading with the spinner. stopSchedule is the
            // "<br>"-prefixed timetable cached by DownloadNYCBusEstimateTime for this stop.
            String stopSchedule = "";
            if (fullStopSchedule.containsKey(item.stopId)) {
                stopSchedule = fullStopSchedule.get(item.stopId);
            }
            holder.mStopName.setEllipsize(null);
            holder.mStopName.setSingleLine(false);
            holder.mArrivalTime.setEms(2);
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
            if (mShowType == 0) {
                holder.mStopName.setTextColor(Color.BLACK);
            }
            if (item.nameEng.equals("0")) {
                Drawable d = activity.getResources().getDrawable(R.drawable.schedule);
                holder.mArrivalTimeImg.setBackground(d);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mPlateNum.setVisibility(View.VISIBLE);
                if (item.routeId.startsWith("nyc")){
                    showItemArrivalTime(item, holder,false);
                }
            } else if (item.nameEng.equals("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if (item.routeId.startsWith("bru") ||
                        item.routeId.startsWith("wil")||
                        item.routeId.startsWith("ire")||
                        DownloadEstimateTime.isCTAGroupCity(item.routeId)||
                        DownloadEstimateTime.isOCTGroupCity(item.routeId)||
                        item.routeId.startsWith("bar")||
                        CityGroupCheck.isLOSGroupCity(item.routeId)||
                        CityGroupCheck.isNYCGroupCity(item.routeId)
                        ){
                    // Red underlined heading; "bar" routes label it as next arrival, the rest as
                    // realtime.
                    String mark = item.routeId.startsWith("bar") ?
                            "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>" :
                            "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    if ((item.platform != null) && (!item.platform.isEmpty())) {
                        // wil and ire show only the text before "@@", -98 CTA and OCT rows the
                        // text after it, others the whole platform; each is followed by the cached
                        // timetable.
                        if (item.routeId.startsWith("wil") || item.routeId.startsWith("ire")){
                            holder.mAdditionalMsg.setText(Html.fromHtml(
                                    mark + item.platform.split("@@")[0] + stopSchedule));
                        }else if ((item.estimateTime == -98) && (item.platform != null) &&
                                (DownloadEstimateTime.isCTAGroupCity(item.routeId)
                                        || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                            String[] sArray = item.platform.split("@@");
                            holder.mAdditionalMsg.setText(Html.fromHtml(mark + sArray[1] + stopSchedule));
                        } else {
                            holder.mAdditionalMsg.setText(
                                    Html.fromHtml(mark + item.platform + stopSchedule));
                        }

                    } else {
                        holder.mAdditionalMsg.setText(
                                Html.fromHtml(mark + noEnRoute + stopSchedule));
                    }
                }else {
                    // lot and ctaL rows show the platform as HTML, or the fallback text, with no
                    // stop code.
                    if (item.routeId.startsWith("lot") || item.routeId.startsWith("ctaL")) {
                        if ((item.platform != null) && (!item.platform.isEmpty())) {
                            holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                        } else {
                            holder.mAdditionalMsg.setText(noEnRoute);
                        }
                    } else {
                        if ((item.platform != null) && (!item.platform.isEmpty())) {
                            // Other cities prefix the stop code: the id without its prefix and
                            // "MTA_", split on dots, keeps the second part, or the last part when
                            // there is no dot; "nyc123.456" gives "456".
                            String[] stopNameAndLocationID = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopNameAndLocationID.length >= 2) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[1] + "\n" + item.platform);
                            } else if (stopNameAndLocationID.length > 0) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[stopNameAndLocationID.length - 1] + "\n" + item.platform);
                            }
                        } else {
                            String[] stopNameAndLocationID = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopNameAndLocationID.length >= 2) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[1] + "\n" + noEnRoute);
                            } else if (stopNameAndLocationID.length > 0) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[stopNameAndLocationID.length - 1] + "\n" + noEnRoute);
                            }
                        }
                    }
                }
                Drawable d = activity.getResources().getDrawable(R.drawable.scheduleclose);
                holder.mArrivalTimeImg.setBackground(d);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mFavorite.setVisibility(View.VISIBLE);
                if (DownloadEstimateTime.isOCTGroupCity(item.stopId)){
                    holder.mShowSchedule.setVisibility(View.VISIBLE);
                }
                if (item.routeId.startsWith("nyc")){
                    showItemArrivalTime(item, holder,true);
                }
            } else if (item.nameEng.equals("1")) {
                // Loading state: spinner visible, text empty, expand icon hidden but keeping its
                // space.
                holder.mArrivalTime.setText("");
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
            }
        }
        // Timetable-capable rows redraw from nameEng: "0" shows the expand icon, "2" plus HTML the
        // cached timetable, "1" the spinner. sin and the LOS group are left out of the per-stop
        // timetable case.
        if (((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) &&
                (!(item.routeId.startsWith("sin")||CityGroupCheck.isLOSGroupCity(item.routeId)))
                ) ||
                DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ||
                item.routeId.startsWith("lon")
                ) {
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
            if (item.nameEng!=null && item.nameEng.equals("0")) {
                if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))||
                        DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                        item.routeId.startsWith("sin")||CityGroupCheck.isLOSGroupCity(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                Drawable d = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(d);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if (!bMiddleType && DownloadEstimateTime.isSupportedGFTSCity(item.routeId)){
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                if (!bMiddleType && (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))){
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                holder.mPlateNum.setVisibility(View.VISIBLE);
            } else if (item.nameEng!=null && item.nameEng.startsWith("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))||
                        DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                        item.routeId.startsWith("lon")) {
                    // nameEng "2" alone has no timetable text; longer values carry the HTML after
                    // the leading "2", so "2<b>07:10</b>" shows 07:10 in bold.
                    if (item.nameEng.length() < 2){
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    }else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.nameEng.substring(1)));
                    }
                } else {
                    if ((item.platform != null) && (!item.platform.isEmpty())) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                Drawable d = activity.getResources().getDrawable(R.drawable.collapse);
                holder.mArrivalTimeImg.setBackground(d);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))||
                        DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                        item.routeId.startsWith("sin")||CityGroupCheck.isLOSGroupCity(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
            } else if (item.nameEng!=null && item.nameEng.equals("1")) {
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
            }
        }
        // tmr routes always show the expand icon unless the fare branch already set it up.
        if (item.routeId.startsWith("tmr") && !holder.bHasMRTFareInfo){
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            Drawable d = activity.getResources().getDrawable(R.drawable.expand);
            holder.mArrivalTimeImg.setBackground(d);
            holder.mArrivalTimeImg.getLayoutParams().height = 25;
            holder.mArrivalTimeImg.getLayoutParams().width = 25;
        }
        // Plate view reset to the style's background and no icon before the plate branches decide.
        holder.mPlateNum.setText("");
        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));
        try{
            if(RecentFontSize.plateNumBackground[mRecentFontIndex/3]!=null){
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3]));
            }
            if(RecentFontSize.getPlateNumTextColor(mRecentFontIndex)!=null){
                holder.mPlateNum.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
            }
        }catch (Exception e){
        }
        holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        // Cities not in this list show the platform badge when they have one; lon uses the
        // platform circle, others a blue circle.
        if (!item.routeId.startsWith("hk") &&
                !item.routeId.startsWith("tmr") &&
                !item.routeId.startsWith("tam") &&
                !item.routeId.startsWith("kmr") &&
                !item.routeId.startsWith("htp") &&
                !item.routeId.startsWith("kee") &&
                !item.routeId.startsWith("hkb") &&
                !item.routeId.startsWith("hkg") &&
                !item.routeId.startsWith("hkt") &&
                !item.routeId.startsWith("hkf") &&
                !item.routeId.startsWith("wil") &&
                !item.routeId.startsWith("ire") &&
                !item.routeId.startsWith("tpe") && !item.routeId.startsWith("ntp") &&
                !item.routeId.startsWith("tao") &&
                !item.routeId.startsWith("tai") &&
                !item.routeId.startsWith("hua") &&
                !item.routeId.startsWith("yil") &&
                !item.routeId.startsWith("nan") &&
                !item.routeId.startsWith("chc") &&
                !item.routeId.startsWith("cyc") &&
                !item.routeId.startsWith("cyi") &&
                !item.routeId.startsWith("yun") &&
                !item.routeId.startsWith("mia") &&
                !item.routeId.startsWith("hsn") &&
                !item.routeId.startsWith("hsc") &&
                !item.routeId.startsWith("pin") &&
                !item.routeId.startsWith("pen") &&
                !item.routeId.startsWith("tch") &&
                !item.routeId.startsWith("ksn") &&
                !item.routeId.startsWith("tan") &&
                !item.routeId.startsWith("kin") &&
                !item.routeId.startsWith("int") &&
                !CityGroupCheck.isLOSGroupCity(item.routeId) &&
                !CityGroupCheck.isNYCGroupCity(item.routeId) &&
                !item.routeId.startsWith("ptl") &&
                !item.routeId.startsWith("sin") &&
                !item.routeId.startsWith("bru") &&
                !DownloadEstimateTime.isCTAGroupCity(item.routeId) &&
                !DownloadEstimateTime.isOCTGroupCity(item.routeId) &&
                !item.routeId.startsWith("bar") &&
                !item.routeId.startsWith("lot") &&
                (item.platform != null) &&
                (!item.platform.isEmpty())
                ) {
            if (item.routeId.startsWith("lon")){
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
            }else {
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));
            }
            holder.mPlatform.setVisibility(View.VISIBLE);
            String platform = (item.platform == null) ? "" : item.platform;
            holder.mPlatform.setText(platform);
        }
        // GFTS cities never show the badge.
        if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
            holder.mPlatform.setVisibility(View.GONE);
        }
        if (CityGroupCheck.isLOSGroupCity(item.routeId)||item.routeId.startsWith("lon")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mStopName.setSingleLine(false);
        } else if (item.routeId.startsWith("nyc")|| item.routeId.startsWith("cta")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
        } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId)||DownloadEstimateTime.isCTAGroupCity(item.routeId)) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if (item.routeId.startsWith("bru") ||
                item.routeId.startsWith("wil") ||
                item.routeId.startsWith("ire") ||
                CityGroupCheck.isNYCGroupCity(item.routeId) ||
                item.routeId.startsWith("bar") ||
                item.routeId.startsWith("lot")
                ) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else {
            if (Config.bDisplaySmallFont &&
                    !CityGroupCheck.isLOSGroupCity(item.routeId) &&
                    !CityGroupCheck.isNYCGroupCity(item.routeId) &&
                    !item.routeId.startsWith("ptl") &&
                    !item.routeId.startsWith("sin") &&
                    !item.routeId.startsWith("bru") &&
                    !DownloadEstimateTime.isCTAGroupCity(item.routeId) &&
                    !DownloadEstimateTime.isOCTGroupCity(item.routeId) &&
                    !item.routeId.startsWith("bar") &&
                    !item.routeId.startsWith("ire") &&
                    !item.routeId.startsWith("wil") &&
                    !item.routeId.startsWith("lot")
                    ) {
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }
        }
        // The style font size overrides every size set above for the stop name.
        holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(customFontSize));
        // sin rows with a prediction colour the plate circle by the first character of the plate
        // part (0 green, 1 orange, other red) and add a wheelchair icon when it ends in "1".
        if (item.routeId.startsWith("sin") &&
                (nextBusTime != null && !nextBusTime.isEmpty()) && item.estimateTime >= 0) {
            holder.mPlateNum.setText("");
            if(nextBusTime.startsWith("0")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
            }else if(nextBusTime.startsWith("1")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
            }else{
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
            }
            if (nextBusTime.endsWith("1")){
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair,0,0,0);
            }else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty,0,0,0);
            }
        }
        // smr routes show only the schedule icon in the arrival area.
        if (item.routeId.startsWith("smr")){
            holder.mArrivalTime.setVisibility(View.GONE);
            holder.mArrivalTimeTvLine.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
            holder.mArrivalTimeImgLine.setVisibility(View.GONE);
            holder.mArrivalTimePb.setVisibility(View.GONE);
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            holder.mllLinkedLine.setVisibility(View.GONE);
            Drawable d = activity.getResources().getDrawable(R.drawable.schedule);
            holder.mArrivalTimeImg.setBackground(d);
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        }
        if (bMiddleType || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mStopName.setSingleLine(false);
        }
        // plate number of the approaching bus
        if (item.routeId.startsWith("dlr") || item.routeId.startsWith("htp") ||
                item.routeId.startsWith("rom") || item.routeId.startsWith("tao") ||
                item.routeId.startsWith("tai") ||
                item.routeId.startsWith("hua") ||
                item.routeId.startsWith("yil") ||
                item.routeId.startsWith("nan") ||
                item.routeId.startsWith("chc") ||
                item.routeId.startsWith("cyc") ||
                item.routeId.startsWith("cyi") ||
                item.routeId.startsWith("yun") ||
                item.routeId.startsWith("mia") ||
                item.routeId.startsWith("hsn") ||
                item.routeId.startsWith("hsc") ||
                item.routeId.startsWith("pin") ||
                item.routeId.startsWith("pen") ||
                item.routeId.startsWith("tch") ||
                item.routeId.startsWith("ksn") ||
                item.routeId.startsWith("tan") ||
                item.routeId.startsWith("kin") ||
                item.routeId.startsWith("int") ||
                item.routeId.startsWith("ntp") ||
                item.routeId.startsWith("kee") ||
                DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                item.routeId.startsWith("lon")||
                CityGroupCheck.isLOSGroupCity(item.routeId) ||
                (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1|| DownloadEstimateTime.downloadSourceTypeTpe == 11))||
                (item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1|| DownloadEstimateTime.downloadSourceTypeNtp == 11))||
                (item.routeId.startsWith("ntp")  && DownloadEstimateTime.downloadSourceTypeNtp == 13)||
                (item.routeId.startsWith("tpe")  && DownloadEstimateTime.downloadSourceTypeTpe == 13)||
                (item.routeId.startsWith("ntp")  && DownloadEstimateTime.downloadSourceTypeNtp == 5)||
                (item.routeId.startsWith("tpe")  && DownloadEstimateTime.downloadSourceTypeTpe == 5)
                ) {
                // These cities show the incoming bus plate. A leading "@@" or LowFloorBus marks
                // low floor; names containing ">r<" get a ferry icon; style icons are used when
                // the style has one, default icons otherwise.
                if ((nextBusTime != null && !nextBusTime.isEmpty())) {
                    String currentPlateNum;
                    boolean bLowFloor;
                    if (nextBusTime.startsWith("@@")) {
                        currentPlateNum = nextBusTime.replace("@@", "");
                        bLowFloor = true;
                    } else {
                        currentPlateNum = nextBusTime;
                        bLowFloor = false;
                    }
                    if (LowFloorBus.isLowFloorBus(currentPlateNum)) {
                        bLowFloor = true;
                    }
                    holder.mPlateNum.setText(currentPlateNum);
                    if (item.name().contains(">r<")){
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
                    }else if (bLowFloor) {
                        if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,currentPlateNum)!=null){
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,currentPlateNum), 0, 0, 0);
                        }else {
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                        }
                    }else {
                        if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,currentPlateNum)!=null){
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,currentPlateNum), 0, 0, 0);
                        }else {
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                        }
                    }
                    holder.mPlateNum.setOnClickListener(clickPlateNum);
                    holder.mPlateNum.setTag(item);
                    // Counts toward the hint toast unless the city is a GFTS city.
                    if (bShowCarInfoHint && !DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
                        showCarInfoHint(currentPlateNum);
                    }
                }
        }
        // When the plate text has several lines, next-bus pairs "route@time" separated by "@@" are
        // shown only if their route appears in the plate text: "R1@5@@R2@12" with plates
        // mentioning only R1 shows only the first line.
        if (nextBusInfo != null && !nextBusInfo.isEmpty() && (nextBusTime != null && nextBusTime.contains("\n"))) {
            try {
                String[] nextBusArray = nextBusInfo.split("@@");
                String firstBusInfo = "";
                String secondBusInfo = "";
                for (int i = 0; i < 2; i++) {
                    if (i < nextBusArray.length) {
                        String[] temp = nextBusArray[i].split("@");
                        if (temp.length >= 2 && nextBusTime.contains(temp[0])) {
                            if (i == 0) {
                                firstBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                            } else {
                                secondBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                            }
                        }
                    }
                }
                if (!firstBusInfo.isEmpty() || !secondBusInfo.isEmpty()) {
                    holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
                    holder.mTvNextBusInfo1.setText(Html.fromHtml(firstBusInfo));
                    holder.mTvNextBusInfo2.setText(Html.fromHtml(secondBusInfo));
                }
            } catch (Exception e) {
            }
        }
        // Right-hand next-bus lines show the first two pairs whatever the plates say; malformed
        // pairs give empty lines while the box stays visible.
        if (nextBusInfoTemp != null && !nextBusInfoTemp.isEmpty()) {
            String[] nextBusArray = nextBusInfoTemp.split("@@");
            String firstBusInfo = "";
            String secondBusInfo = "";
            for (int i = 0; i < 2; i++) {
                if (i < nextBusArray.length) {
                    String[] temp = nextBusArray[i].split("@");
                    if (temp.length >= 2) {
                        if (i == 0) {
                            firstBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                        } else {
                            secondBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                        }
                    }
                }
            }
            holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
            holder.mTvNextBusInfo1.setText(Html.fromHtml(firstBusInfo));
            holder.mTvNextBusInfo2.setText(Html.fromHtml(secondBusInfo));
        }
        // highlight nearby bus
        if (mBusNearStopInfo != null && ( (!item.routeId.startsWith("lon")) && (!CityGroupCheck.isLOSGroupCity(item.routeId))) &&
                !item.routeId.startsWith("sin") &&
                !item.routeId.startsWith("lot")) {
            // Buses near the stop replace the plate text with every plate, one per line; a single
            // low-floor bus makes the whole label use the low-floor icon.
            HashSet<String> busPlateNumSet = null;
            if (item.routeId.startsWith("nyc")){
                busPlateNumSet = mBusNearStopInfo.get(item.stopLocationId);
            } else{
                busPlateNumSet = mBusNearStopInfo.get(item.stopId);
            }
            if (busPlateNumSet != null) {
                boolean bLowFloor = false;
                StringBuilder lines = new StringBuilder();
                for (String newplate : busPlateNumSet) {
                    String busPlateNum = newplate;
                    if (!lines.toString().isEmpty()) {
                        lines.append("\n");
                    }
                    if (busPlateNum.startsWith("@@")){
                        busPlateNum = busPlateNum.replace("@@", "");
                        bLowFloor = true;
                    }
                    if (LowFloorBus.isLowFloorBus(busPlateNum)) {
                        bLowFloor = true;
                    }
                    lines.append(busPlateNum);
                }

                holder.mPlateNum.setText(lines.toString());
                if (bLowFloor) {
                    if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,lines.toString())!=null){
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,lines.toString()), 0, 0, 0);
                    }else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                    }
                } else {
                    if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,lines.toString())!=null){
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,lines.toString()), 0, 0, 0);
                    }else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                    }
                }
                holder.mPlateNum.setOnClickListener(clickPlateNum);
                holder.mPlateNum.setTag(item);
                // Only the first plate in set order feeds the hint counter.
                Iterator<String> iterator = busPlateNumSet.iterator();
                if (iterator.hasNext()) {
                    showCarInfoHint(iterator.next());
                }
            }
        }
        // First row with no prediction and departure data: before activation it offers a Predict
        // label; afterwards an empty platform shows a blinking Predicting text.
        if (mEstimatedDepart!=null && mEstimatedDepart.hasEstimatedDepart &&
                (item.estimateTime == -99 || item.estimateTime == -1) &&
                position == 0) {
            if (!bShowEstimatedDepart) {
                holder.mPlateNum.setVisibility(View.VISIBLE);
                holder.mPlateNum.setText(Translation.translation(mLanguage,"預測發車","Predict"));
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32,0,0,0);
                holder.mPlateNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Turning prediction on refreshes the predictions, computes the
                            // estimate and redraws all rows.
                            bShowEstimatedDepart = true;
                            Util.refreshArrivalTime(stopInfoList);
                            mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
                            notifyDataSetChanged();
                            ToastCompat.makeText(mContext,
                                    Translation.translation(mLanguage, "啟動下一班車發車時間預測功能", "Active predicting next bus depart time"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                if (item.platform == null || item.platform.isEmpty()) {
                    try {
                        holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                        holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
                        holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));
                        // Fades from 0 to 1 in 300 ms and back, forever, until the row is reset at
                        // the next getView.
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(300);
                        animation.setStartOffset(20);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        holder.mAdditionalMsg.startAnimation(animation);
                    }catch (Exception e){

                    }
                }
            }
        }
        return ret[0];
    }


	public void updateShowNextBusFlag(){
		// Re-reads the preference so the next getView reflects a change made in settings.
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
	}

	public static String formatNextBusString(String locale, String route_name, String arrivalTime){
		// Formats one next-bus line as HTML. A time without ":" is a minute count: "5" becomes
		// "5min" in English, and "時" becomes "h". Routes starting "SG" get a dot coloured by their
		// third character ("1" amber, "2" red, else green) and no name; others a green dot and the
		// route in brackets: ("R2", "12") gives dot + "12min(R2)".
		String result = "";
		try{
			if (!arrivalTime.contains(":")){ // time
				arrivalTime = arrivalTime.replace("時", Translation.translation(locale, "時", "h"));
				arrivalTime += Translation.translation(locale, "分", "min");
			}

			if (route_name.startsWith("SG")){
				String color = "#99ff99";
				String line_char = route_name.substring(2, 3);
				if (line_char.equals("1")){
					color = "#ffc200";
				}else if (line_char.equals("2")){ // red
					color = "#dc1000";
				}
				result = "<font color=\"" + color + "\">●</font>" + arrivalTime;
			}else{
				if (route_name.toLowerCase().contains("atdepot")){
					route_name = Translation.translation(locale, "未發車", "AtDepot");
				}
				result = "<font color=\"#99ff99\">●</font>" + arrivalTime + "(" + route_name + ")";
			}
		}catch(Exception ex){

		}
		return result;
	}


	public boolean hasEstimatedDepartInfo(){
		// False when no estimate object exists or it reported no departure data.
		boolean result = false;
		try{
			if (mEstimatedDepart == null){
				return false;
			}

			if (mEstimatedDepart.hasEstimatedDepart){
				result = true;
			}
		}catch(Exception ex){

		}
		return result;
	}

	public void showTTCBusDetailStatus(final ViewHolder holder) {
		// Toggles a row between collapsed "0" and expanded "2" showing the platform text; "1" and
		// other values are left alone. Only the collapse path redraws the list.
		final StopInfo si = holder.item;
		if (si.nameEng.equals("0")) {
			si.nameEng = "2";
			holder.mArrivalTimePb.setVisibility(View.GONE);
			holder.mPlateNum.setVisibility(View.GONE);

			Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}

			holder.mAdditionalMsg.setVisibility(View.VISIBLE);
			if (si.platform != null && !si.platform.isEmpty()) {
				holder.mAdditionalMsg.setText(Html.fromHtml(si.platform));
			} else {
				holder.mAdditionalMsg.setText(noOtherRoute);
			}
		} else if (si.nameEng.startsWith("2")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}

			holder.mPlateNum.setVisibility(View.VISIBLE);

			si.nameEng = "0";
			this.notifyDataSetChanged();
		}
	}

	public void enableDownloadLondonBusStatus(final ViewHolder holder, int estimateTime) {
		// A request above 0 is a type (1 schedule, 2 refresh) and always downloads. Otherwise
		// nameEng "0" moves to loading "1" and downloads, and any value starting with "2"
		// collapses back to "0" and redraws. A loading row ignores taps, so a double tap starts
		// one download.
		final StopInfo si = holder.item;
		if (estimateTime > 0){
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			new DownloadNYCBusEstimateTime(holder, estimateTime).execute();
		}else if (si.nameEng != null && si.nameEng.equals("0")) {
			si.nameEng = "1";
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
			}

			new DownloadNYCBusEstimateTime(holder, estimateTime).execute();
		} else if (si.nameEng != null && si.nameEng.startsWith("2")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) || DownloadEstimateTime.isSupportedGFTSCity(si.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mPlateNum.setVisibility(View.VISIBLE);

			si.nameEng = "0";
			this.notifyDataSetChanged();
		}
	}

	public void enableDownloadNYCBusStatus(final ViewHolder holder) {
		// Realtime toggle: "0" shows the spinner, marks "1" and downloads; "2" restores the
		// collapsed look, hides the menu buttons in show type 0 and redraws nyc times. "1" ignores
		// taps.
		final StopInfo si = holder.item;
		if (si.nameEng.equals("0")) {

			si.nameEng = "1";
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			holder.mArrivalTime.setText("");
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
			}
			holder.mArrivalTime.setVisibility(View.GONE);
			new DownloadNYCBusEstimateTime(holder, 0).execute();
		} else if (si.nameEng.equals("2")) {
			// Removed so the collapsed row stops being refreshed in the background.
			Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(si);
			holder.mAdditionalMsg.setVisibility(View.GONE);
			holder.mArrivalTime.setVisibility(View.VISIBLE);
			holder.mArrivalTime.setText("▼");
			holder.mPlateNum.setVisibility(View.VISIBLE);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.schedule);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mArrivalTime.setVisibility(View.GONE);
			if (mShowType == 0) {
				holder.mFavorite.setVisibility(View.GONE);
				holder.mRefresh.setVisibility(View.GONE);
				holder.mShowSchedule.setVisibility(View.GONE);
			}
			si.nameEng = "0";
			if (holder.item.routeId.startsWith("nyc")){
				showItemArrivalTime(si, holder, false);
			}
		}
	}

	public String getGTFSStopSchedule(String routeId, StopInfo si, int showType){
		String result = "";
		try{
			// OCT cities fetch only for request type 1, CTA cities always; errors yield an empty
			// string, which callers treat as no timetable.
			if (DownloadEstimateTime.isOCTGroupCity(routeId) && showType == 1) {
				result = FeedbackDataFetcher.getGTFSStopSchedule(si.routeId, si.goBack, si.stopLocationId, si.sequenceNo);
			}
			if (DownloadEstimateTime.isCTAGroupCity(routeId)) {
				result = FeedbackDataFetcher.getGTFSStopSchedule(si.routeId, si.goBack, si.stopLocationId, si.sequenceNo);
			}
		}catch(Exception ex){

		}
		return result;
	}


	public void clickStop(View view, StopInfo si) {
		try{
			ViewHolder holder = (ViewHolder) view.getTag();
			try{
				// HK realtime routes first download the realtime text and reopen through the other
				// overload; all others open the stop dialog at once.
				if (EstimateTimeProvider.isHKRealtimeRoute(si.routeId)) {
					new DownloadHKRealtimeTask(holder, null, si).execute();
					return;
				}
			} catch (Exception ex) {
			}

			clickStop(holder, si, null);
			return;
		}catch(Exception ex){

		}
	}


	/**
	 * Shows the stop dialog: the reused map view, buttons chosen by city, and a title with the
	 * stop code. The clicked row and stop are stored first because the buttons act on them later.
	 * arrivalTimeInfo, when given, is HTML for the realtime button.
	 */
	public void clickStop(ViewHolder holder, StopInfo si, String arrivalTimeInfo) {
		try{
			String cityName = null;
			mClickedViewHolder = holder;
			mClickedStopInfo = si;

			// Show Google map as dialog
			View view = ((RouteStopActivity) activity).initializeGoogleMap();
			// The map view is shared across calls; it is detached from its previous parent because
			// a view can have only one.
			if (view != null){
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null){
					parent.removeView(view);
				}
			}

			AlertDialog.Builder dialog_container = null;
			// Cities with luggage data use the full-screen style: minimum size is the visible
			// window and the dialog takes 95 % of the screen height.
			boolean isNearbyList = NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0));
			float dialogHeightPer = 0f;
			if (!isNearbyList){
				dialog_container = new AlertDialog.Builder(mContext);
				dialogHeightPer = 0.9f;
			}else{
				dialog_container = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
				Rect rectangle = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
				int minWidth = (int)(rectangle.width()*1f);
				int minHeight = (int)(rectangle.height()*1f);
				view.setMinimumWidth(minWidth);
				view.setMinimumHeight(minHeight);
				dialogHeightPer = 0.95f;
			}
			dialog_container.setView(view);

			Button pb = (Button) view.findViewById(R.id.btnAdaptorRouteStopNearShop);
			pb.setOnClickListener(clickNearShop);

			try{
				// near bike
				Button btnNearBikeBtn = (Button) view.findViewById(R.id.btnAdaptorRouteStopBike);
				// The bike button is titled with the bike keyword resource, or a default word, and
				// hidden where bikes are not supported.
				if (btnNearBikeBtn != null){
					btnNearBikeBtn.setOnClickListener(clickRouteStopBike);
					if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))){
						String bikeKeyword = mContext.getResources().getString(R.string.bikekeyword);
						String defaultkeyword = Translation.translation(mLanguage, "腳踏車", "Bike");
						if (bikeKeyword == null || bikeKeyword.isEmpty()){
							bikeKeyword = defaultkeyword;
						}
						String title = Translation.translation(mLanguage, "附近的" + bikeKeyword + "租借站即時資訊",
								"Nearby " + bikeKeyword +" Station");
						btnNearBikeBtn.setText(title);

					}else{
						btnNearBikeBtn.setVisibility(View.GONE);
					}
				}
			}catch(Exception ex){
				
			}

			// Luggage
			try{
				Button btnLuggage = (Button) view.findViewById(R.id.btnAdaptorRouteStopLuggage);
				if (btnLuggage != null){
					btnLuggage.setOnClickListener(clickRouteStopLuggage);
					if (!NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))){
						btnLuggage.setVisibility(View.GONE);
					}
				}
			}catch(Exception ex){

			}

			// Schedule
			Button btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopSchedule);
			// Hidden by default. Shown when the direction has per-stop timetables and type "1",
			// direction "1" falling back to direction "0"'s type; GFTS and "lon" routes always
			// show it.
			btnSchedule.setVisibility(View.GONE);
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) && mDirHasArrivalTime != null) {
				// "1" means arrival time info exists for this direction
				String goBackFlag = mDirHasArrivalTime.get(mGoBack);
				if (goBackFlag == null && mGoBack.equals("1")) {
					goBackFlag = mDirHasArrivalTime.get("0");
				}
				if (goBackFlag != null && goBackFlag.equals("1")) {
					btnSchedule.setOnClickListener(clickRouteStopSchedule);
					btnSchedule.setVisibility(View.VISIBLE);
				}
			}
			if (DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)){
				btnSchedule.setOnClickListener(clickRouteStopSchedule);
				btnSchedule.setVisibility(View.VISIBLE);
			}
			if (mClickedStopInfo.routeId.startsWith("lon")){
				btnSchedule.setOnClickListener(clickRouteStopSchedule);
				btnSchedule.setVisibility(View.VISIBLE);
			}

			// realtime
			try {
				// Appears only when clickStop received arrival text from DownloadHKRealtimeTask;
				// tapping it refreshes that text.
				Button realtime = (Button) view.findViewById(R.id.btnAdaptorRouteStopRealtimeSchedule);
				realtime.setVisibility(View.GONE);
				if (arrivalTimeInfo != null) {
					realtime.setVisibility(View.VISIBLE);
					realtime.setText(Html.fromHtml(arrivalTimeInfo));
					realtime.setOnClickListener(clickHongKongRealtime);
				}
			} catch (Exception ex) {

			}

			TextView btnRouteStopFullMap = (TextView) view.findViewById(R.id.tvBtnRouteStopFullMap);
			btnRouteStopFullMap.setOnClickListener(clickStopMap);

			TextView btnRouteStopStreetView = (TextView) view.findViewById(R.id.tvBtnRouteStopStreetView);
			btnRouteStopStreetView.setOnClickListener(clickStopStreetView);

			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopOtherBus);
			btnSchedule.setOnClickListener(clickRouteStopOtherBus);

			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopFavoriteStop);
			btnSchedule.setOnClickListener(clickAddFavoriteStop);

			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopBusSchedule);
			btnSchedule.setOnClickListener(clickBusSchedule);

			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopArrivalNotification);
			btnSchedule.setOnClickListener(clickBusStopArrivalNotification);
			try{
				// GFTS routes and the hkb city hide the arrival alert button.
				if (DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId) || (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))){
					btnSchedule.setVisibility(View.GONE);
				}
			}catch(Exception ex){

			}

			TextView btnDirection = (TextView) view.findViewById(R.id.tvBtnRouteStopDirection);
			btnDirection.setOnClickListener(clickDirectionPlan);

			LayoutInflater titleLayout = activity.getLayoutInflater();
			View title = titleLayout.inflate(R.layout.custom_title_busschedule, null);

			// Bus stop
			LinearLayout ll = (LinearLayout) title.findViewById(R.id.layoutCustomDialogTitle);
			ll.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView titleTV = (TextView) title.findViewById(R.id.tvCustomTitle);

			// Title uses the name before any "#"; cityName is the routeId's three-character
			// prefix.
			String names = mClickedStopInfo.name().split("#")[0];
			cityName = mClickedStopInfo.routeId.substring(0, 3);

			// Show arrival time and train transfer; a failure here skips the rest of this block
			try{
				// CTA, OCT and bar routes show the next arrival: "HH:mm" from a -98 platform,
				// otherwise the formatted prediction. Any failure in this block also skips the
				// train transfer setup.
				if (DownloadEstimateTime.isCTAGroupCity(mClickedStopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(mClickedStopInfo.routeId)|| mClickedStopInfo.routeId.startsWith("bar")) {
					LinearLayout llArrivalTime = (LinearLayout) view.findViewById(R.id.llAdaptorRouteStopArrivalTime);
					llArrivalTime.setVisibility(View.VISIBLE);
					TextView tvArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
					if (mClickedStopInfo.estimateTime == -98 && mClickedStopInfo.platform != null && !mClickedStopInfo.platform.isEmpty()){ // arrivalTime
						String arrivalTime = mClickedStopInfo.platform.split("@@")[0];
						arrivalTime = arrivalTime.substring(0, 5);
						tvArrivalTime.setText(arrivalTime);
					}else{ // estimated arrival time
						tvArrivalTime.setText(ShowDetailInfo.convertEstimateTime(mClickedStopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(mClickedStopInfo)));
					}
					tvArrivalTime.setBackground(ArrivalTimeColor.getArrivalTimeBackgroundDrawable2(activity, mClickedStopInfo.estimateTime));

					TextView tvArrivalTimeHint = (TextView) view.findViewById(R.id.tvAdaptorRouteStopArrivalTimeHint);
					tvArrivalTimeHint.setText(Translation.translation(mLanguage, "下一班車:", "Next Arrival:"));
				}

				final Button btnTrainTransfer = (Button) view.findViewById(R.id.btnAdaptorBusStopTrainTransfer);
				btnTrainTransfer.setOnClickListener(clickTrainTransfer);

				if (TrainActivity.supportedTrainCity.contains(Config.cityId.get(0))) {
					btnTrainTransfer.setVisibility(View.VISIBLE);
				} else {
					btnTrainTransfer.setVisibility(View.GONE);
				}
				JSONObject retStation = new JSONObject();
				// The transfer button wording depends on whether a tmr, tam or kmr station lies
				// within the nearest-station distance.
				EstimateTimeProvider.getMRTNearestStation(mClickedStopInfo.lat(), mClickedStopInfo.log(), retStation, ShowDetailInfo.NearestMRTDistance);
				try{
					if (retStation.has("tmr") || retStation.has("tam") || retStation.has("kmr")){ // MRT
						btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵/捷運規劃", "Direction to Nearest Train Station"));
					}else{
						btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵路線規劃", "Direction to Nearest Train Station"));
					}
				}catch(Exception ex){

				}
			}catch(Exception ex){

			}
			// OCT titles add the mapped stop code without "MTA_"; CTA group, bar, ire, wil, ptl
			// and sin add the id part after the dot, sin with its short code; others show the name
			// alone.
			if (DownloadEstimateTime.isOCTGroupCity(cityName)) {
				String StopLocationID = mClickedStopInfo.stopLocationId.substring(3);
				String stopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(StopLocationID);
				if (stopId == null)
					stopId = StopLocationID;
				stopId = stopId.replace("MTA_", "");
				titleTV.setText(names + "\n#" + stopId);
			}
			else if (DownloadEstimateTime.isCTAGroupCity(cityName) || cityName.equals("bar") || cityName.equals("ire") || cityName.equals("wil") || cityName.equals("ptl") || cityName.equals("sin")) {
				String StopLocationID = mClickedStopInfo.stopLocationId.substring(3);
				String stopId[] = StopLocationID.split("\\.");
				if (mClickedStopInfo.stopLocationId.startsWith("sin")){
					// Singapore
					try{
						String shortStopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(mClickedStopInfo.stopLocationId);
						if (shortStopId != null){
							titleTV.setText(names + "\n" + shortStopId + "#" + mClickedStopInfo.stopLocationId.substring(3));
						}else{
							titleTV.setText(names + "\n#" + mClickedStopInfo.stopLocationId.substring(3));
						}
					}catch(Exception ex){

					}
				}
				else if (stopId.length >= 2){
					titleTV.setText(names + "\n#" + stopId[1]);
				}
				else if (stopId.length > 0) {
					titleTV.setText(names + "\n#" + stopId[stopId.length - 1]);
				}
			}
			else {
				titleTV.setText(names);
			}

			dialog_container.setCustomTitle(title);

			try{
				// First use requests the map asynchronously and onMapReady draws the markers;
				// later calls draw at once.
				if (mMap == null) {
					SupportMapFragment mapFrag = (SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.routestopmap);
					mapFrag.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
			}catch(Exception ex){

			}

			dialog = dialog_container.show();

			try {
				// Set card view size
				if (isNearbyList){
					// Full-screen style uses full width and 95 % height; otherwise the window
					// matches the width and wraps its height.
					int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels*1f);
					int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*dialogHeightPer);
					dialog.getWindow().setLayout(width, height);
				}else{
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			catch (Exception ex) {

			}

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consumes every key; back closes the stop dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						AdaptorBusStop.this.dialog.dismiss();
					}
					return true;
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the vendor permission editor for this package, trying a second editor class if the
	 * first cannot start, and finally the app details screen.
	 */
	private void onDisplayPopupPermission() {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", mContext.getPackageName());
            mContext.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", mContext.getPackageName());
                mContext.startActivity(intent);
            } catch (Exception e1) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
	    try{
            // Kept so later stop clicks reuse the map; indoor maps are turned off.
            mMap = googleMap;
            mMap.setIndoorEnabled(false);

            showMapMarkerInfo(mMap);
        }catch(Exception ex){

        }
    }


	/**
	 * Marks the clicked stop and same-direction stops that are close by, then centres at zoom 15.
	 * minGo tracks the smallest back sequence so back stops can be numbered from 1.
	 */
	public void showMapMarkerInfo(GoogleMap mMap)
	{
		if (mMap == null)
		{
			return ;
		}
		try {

			StopInfo aClickedStopInfo = mClickedStopInfo;

			if (aClickedStopInfo == null)
			{
				return ;
			}
			int minGo =10000;
			ArrayList<StopInfo> showedStopList = new ArrayList<StopInfo>();
			showedStopList.add(aClickedStopInfo);

			for (int i=0; i< stopInfoList.size(); i++) {
				StopInfo stopInfo = stopInfoList.get(i);
				if (stopInfo.sequenceNo < minGo && stopInfo.goBack.equals("1"))
				{
					minGo =  stopInfo.sequenceNo;
				}

				if (stopInfo.goBack.equals(aClickedStopInfo.goBack) && stopInfo.sequenceNo != aClickedStopInfo.sequenceNo)
				{
					double stopDistantce = GPSDistance.GetDistance(aClickedStopInfo.lat(), aClickedStopInfo.log(), stopInfo.lat(), stopInfo.log());
					int sequecNumber = 2;

					if (mLanguage.toLowerCase().contains("en"))
					{
						sequecNumber = 1;
					}

					// With clicked sequence 10, Chinese shows 8 to 12 and English 9 to 11, plus
					// any farther stop within 500 m.
					if ( (stopDistantce < 500) || (stopInfo.sequenceNo >= aClickedStopInfo.sequenceNo - sequecNumber&& stopInfo.sequenceNo <= aClickedStopInfo.sequenceNo + sequecNumber)  )

					{
						showedStopList.add(stopInfo);
					}
				}
			}

			showMarkerInfo(mMap, showedStopList, aClickedStopInfo.sequenceNo, minGo);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(aClickedStopInfo.lat(), aClickedStopInfo.log()), 15));

		}catch(Exception ex)
		{

		}
	}
	/**
	 * Clears the map and adds one marker per stop plus a final one for the current location, which
	 * sits at 0,0 when the location is unknown. The clicked stop uses style 3 and size 10, others
	 * style 5 and size 9.
	 */
	public void showMarkerInfo(GoogleMap mMap, ArrayList<StopInfo> showedStopList, int clickedSequenceNo, int busSequencNomin)
	{

		try {
			mMap.clear();

			double mCurrentLag = 0.0;
			double mCurrentLog = 0.0;
			double fsCurrentLag = 0.0;
			double fsCurrentLog = 0.0;

			try {
				RouteStopActivity rActivity = (RouteStopActivity) activity;
				LatLng mlocation = rActivity.getCurrentLocation();
				if (mlocation == null) {
					fsCurrentLag = mCurrentLag;
					fsCurrentLog = mCurrentLog;
				} else {
					fsCurrentLag = mlocation.latitude;
					fsCurrentLog = mlocation.longitude;
					mCurrentLag = fsCurrentLag;
					mCurrentLog = fsCurrentLog;

				}
			} catch (Exception ex) {
			}

			for (int i = 0; i < showedStopList.size() + 1; i++) {

				StopInfo stopInfo;
				MarkerOptions mp = new MarkerOptions();

				if (i == showedStopList.size()) {
					String from = Translation.translation(mLanguage, "目前位置", "Current Location");
					mp.position(new LatLng(fsCurrentLag, fsCurrentLog));
					mp.snippet(from);

					IconGenerator tmpIconGen = new IconGenerator(mContext);
					tmpIconGen.setImageType(R.drawable.markerhere48);
					tmpIconGen.setBackground(null);
					tmpIconGen.setTextColor(Color.parseColor("#0000aa"));
					tmpIconGen.setTextSize(10);
					tmpIconGen.setContentPadding(2, 0, 2, 0);

					Bitmap icon1 = tmpIconGen.makeIcon(from);

					mp.icon(BitmapDescriptorFactory.fromBitmap(icon1));
					mMap.addMarker(mp);
					continue;
				}
				stopInfo = showedStopList.get(i);
				mp.position(new LatLng(stopInfo.lat(), stopInfo.log()));
				mp.snippet(stopInfo.name());


				IconGenerator tmpIconGen = new IconGenerator(mContext);
				if (stopInfo.sequenceNo == clickedSequenceNo  ) {
					tmpIconGen.setStyle(3);
					tmpIconGen.setTextSize(10);
				} else {
					tmpIconGen.setStyle(5);
					tmpIconGen.setTextSize(9);
				}
				tmpIconGen.setContentPadding(2, 0, 2, 0);
				int stopSeque = stopInfo.sequenceNo;
				if (stopInfo.goBack.equals("1"))
				{
					// Back stops are renumbered from 1: with minimum back sequence 21, stop 23 is
					// labelled [3].
					stopSeque = stopSeque - busSequencNomin +1;
				}
				CharSequence charSequenceStopName = "["+stopSeque+"] " + stopInfo.name();
				Bitmap icon1 = tmpIconGen.makeIcon(charSequenceStopName);
				mp.icon(BitmapDescriptorFactory.fromBitmap(icon1));
				mp.title(stopInfo.name());

				mMap.addMarker(mp);

			}

		}catch(Exception ex)
		{
		}
	}
	public void setArrivalTimeNotification(int minutes) {
		try {
			// Stores the minutes, then checks the overlay permission; when the check returns false
			// no alert is registered now.
			mMinutes = minutes;

			GetPermission getPermission = new GetPermission();
			if (getPermission.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 101))
			{

			} else {
				return;
			}

			setArrivalTimeNotificationInside();
		} catch (Exception ex)
		{
		}
	}

	public void setArrivalTimeNotificationInside( )
	{
		try {

			StopInfo aClickedBusArrivalTime = mClickedStopInfo;
			// Alert key is "stopId:routeId" with the minutes as text; the service is started and
			// the explanation shows unless it was turned off.
			BusArrivalTimeStop.add(aClickedBusArrivalTime.stopId + ":" + aClickedBusArrivalTime.routeId, mMinutes + "");
			BusArrivalNotification.startService(mContext);

			showArrivalServiceAlertMessage("公車到站時間資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">動態播報到站時間</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態到站時間</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務",
					"Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service.");
		} catch(Exception ex)
		{
		}
	}

	public void showOneStop(StopInfo aStopInfo) {
		try {
			// Opens the transfer view for stops within 250 m, or 500 m for tmr, kmr and tam;
			// nothing opens when no transfer stop is found. The first point is a current-location
			// placeholder at 0,0.
			String routeId = aStopInfo.routeId;
			// metro and ferry routes use a wider transfer radius
			double radius = 250.0;
			if (routeId.startsWith("tmr") || routeId.startsWith("kmr") || routeId.startsWith("tam")) {
				radius = 500.0;
			}
			String stopName = aStopInfo.name();
			String stopLocationId = aStopInfo.stopLocationId;
			ArrayList transferStopInfo = Util.getTransferStopInfo(aStopInfo.lat().doubleValue(), aStopInfo.log().doubleValue(), radius);
			if (transferStopInfo != null && !transferStopInfo.isEmpty()) {
				double stopLag = aStopInfo.lat();
				double stopLog = aStopInfo.log();
				Intent intent = new Intent(mContext, ShowOneStopActivity.class);
				String[] names = {Translation.translation("目前位置"), stopName};
				double[] lags = new double[2];
				double[] logs = new double[2];
				lags[0] = 0.0;
				logs[0] = 0.0;
				lags[1] = stopLag;
				logs[1] = stopLog;
				intent.putExtra("StopInfoList", transferStopInfo);
				intent.putExtra("ShowTransferRoute", "1");
				intent.putExtra("Radius", radius);
				intent.putExtra("StopName", names);
				intent.putExtra("Lagitude", lags);
				intent.putExtra("Logitude", logs);
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			}
		} catch (Exception ex) {

		}
	}

	public void showNearbySight(StopInfo aStopInfo) {
		// Opens the nearby places list at the stop, using the first place type as the query.
		Intent intent = new Intent(mContext, NearbyActivity.class);
		intent.putExtra("lagitude", aStopInfo.lat());
		intent.putExtra("logitude", aStopInfo.log());
		intent.putExtra("Title", aStopInfo.name());
		intent.putExtra("Language", mLanguage);
		intent.putExtra("query", NearbyTypes.AllTypeName[0]);
		mContext.startActivity(intent);
	}

	public String formatStopArrivalTime(ArrayList<StopArrivalTime> fromTimeArray, String today) {
		// Joins arrivals with "<br>" as bold time, line name and destination. Each arrivalTime
		// must be integer text, or parseInt throws to the caller.
		StringBuilder stringBuilder = new StringBuilder();

		for (StopArrivalTime tmp :fromTimeArray)
		{

			if (!stringBuilder.toString().isEmpty()) {
				stringBuilder.append("<br>");
			}
			String time1 = tmp.arrivalTime;
			time1 = ShowDetailInfo.convertEstimateTime(Integer.parseInt(time1), today);

			String plantForm = tmp.platform;
			if (plantForm ==null || plantForm.equals("null")) {
				plantForm = "";
			}

			stringBuilder.append(
					"<b><font color=\"#0000aa\"> " +
							 time1 +
							"</font></b>, <b><font color=\"#55aabb\">" +
							tmp.lineName +
							"</font></b>" +
							" to " + tmp.destination  );
		}
		return stringBuilder.toString();
	}

	public String getToday() {
		// Date.getYear counts from 1900 and months from 0; the result is yyyy-MM-dd.
		Date today = new Date();
		String toDay = String.format("%04d",(today.getYear()+1900))+ "-"+
				String.format("%02d",(today.getMonth()+1)) + "-" +
				String.format("%02d", today.getDate());

		return toDay;
	}

	public String getWeekDay(String dateString) {
		int dayOfWeek = 0;
		try {
			final Calendar c = Calendar.getInstance();;
			// declare format
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date thisDate = formatter.parse(dateString);
			c.setTime(thisDate);
			// This yields 0 to 6 from Sunday, whatever the locale's first day of the week. A
			// parse failure returns "0".
			int n=c.getFirstDayOfWeek();
			if (n==1) {
				dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;       //SUNDAY == 0, SATURDAY == 6
			} else {
				dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
			}
		}catch(Exception ex)
		{
		}

		return ""+dayOfWeek;
	}

	public void showAllSchedule(StopInfo aStopInfo, String usedGoBack) {
		try {
			// A platform already in "HH:mm" is used as departure; otherwise the first scheduled
			// time not before now, compared as zero-padded strings: at 14:07 with 13:50 and 14:10
			// the pick is 14:10, and after the last time the last one is used.
			mUsedGoBack = usedGoBack;
			String firstTime = aStopInfo.platform;

			if (firstTime != null && (firstTime.contains(":") && firstTime.length() == 5)) {

			} else {
				ArrayList<String> allStopSchedule = mAllSchedule.get(mUsedGoBack);

				// pick the first scheduled time not earlier than now
				if (allStopSchedule != null) {
					Date today = new Date();
					String time = String.format("%02d", today.getHours()) + ":" + String.format("%02d", today.getMinutes());
					for (String tmp : allStopSchedule) {
						if (tmp.compareTo(time) >= 0) {
							firstTime = tmp;
							break;
						}
					}
				}

				if (firstTime == null || (!firstTime.contains(":") || firstTime.length() != 5)) {
					if (allStopSchedule != null && allStopSchedule.size() > 0) {
						firstTime = allStopSchedule.get(allStopSchedule.size() - 1);
					}
				}
			}

			// Resets date and dialog state so the result opens a new dialog for today.
			stopScheduleDate = getToday();
			final Calendar c = Calendar.getInstance();


			dPicker =new DatePickerDialog(activity, 4, datePickerListener,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			builderSingleStopArrivalTime = null;
			stopArrivalTimeAdapter = null;
			customTitleStopArrivalTime = null;
			dialogViewStopArrivalTime = null;
			dialogStopArrivalTime = null;


			loadStopScheduleTask jb = new loadStopScheduleTask(aStopInfo.routeId, firstTime, usedGoBack);
			jb.execute();
		} catch (Exception ex) {

		}
	}


    /**
     * Fills or opens the timetable dialog for one route, direction and departure. Type codes shape
     * it: "3…" is a fixed timetable without date, departure button or arrival column; "2" shows
     * approximate departures without date; anything else shows the date picker.
     */
    public void showStopArrivalTime(String routeId, String direction, String arrivalTime, HashMap<String, String> scheduleData, ArrayList<String> scheduleList) {
        float widthPercent = 1.0f, heightPercent = 0.95f;
        try {
            // First call of a session inflates the body and title and picks full-screen or 99 % by
            // 90 % sizing; later calls reuse them.
            if (builderSingleStopArrivalTime == null) {
                dialogViewStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedule, null);

                if (!Config.bFullScreenDialog) {
                    widthPercent = 0.99f; heightPercent = 0.90f;
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                } else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

                    Rect displayRectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    dialogViewStopArrivalTime.setMinimumWidth(displayRectangle.width());
                    dialogViewStopArrivalTime.setMinimumHeight(displayRectangle.height());
                }

                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);

                customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_stopschedule, null);
            }

            Button btnDate = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
            btnDate.setText(stopScheduleDate);
            TextView tvNoSchedule = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
            tvNoSchedule.setText(Translation.translation(mLanguage, "(發車頻率)", "(Frequency)"));

            String hasArrivalTime = null;
            if (mDirHasArrivalTime != null)
                hasArrivalTime = mDirHasArrivalTime.get(direction);

            String titleArrivalTime = null;
            // Title text from a "3" code: "3Bar" gives "Bar"; a two-digit code 30-39 drops two
            // characters, so "31Foo" gives "Foo".
            if (hasArrivalTime != null && hasArrivalTime.startsWith("3")) {
                titleArrivalTime = hasArrivalTime.substring(1);
                if (hasArrivalTime.length() > 2) {
                    int start = 0;
                    try {
                        start = Integer.parseInt(hasArrivalTime.substring(0, 2));
                    } catch (Exception e) {  }
                    // a two-digit code 30-39 carries one more prefix character
                    if (start >= 30 && start <= 39)
                        titleArrivalTime = hasArrivalTime.substring(2);
                }
                btnDate.setVisibility(View.GONE);
                tvNoSchedule.setVisibility(View.GONE);
            } else {
                if (hasArrivalTime!= null && hasArrivalTime.equals("2") ) {
                    btnDate.setVisibility(View.GONE);
                    tvNoSchedule.setVisibility(View.VISIBLE);
                } else {
                    btnDate.setVisibility(View.VISIBLE);
                    tvNoSchedule.setVisibility(View.GONE);
                    btnDate.setOnClickListener(clickPickDate);
                }
            }

            Button btnBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorStopScheduleBack);
            btnBack.setText(Translation.translation(mLanguage, "返回", "Back"));
            btnBack.setOnClickListener(clickBack);

            ListView lvStopSchedule = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorStopSchedule);
            // Tells the list whether a back direction exists in the departures.
            boolean hasBackDirection = mAllSchedule.containsKey("1");
            if (stopArrivalTimeAdapter == null) {
                stopArrivalTimeAdapter = new AdaptorStopScheduleList(activity, mContext, routeId, direction, hasBackDirection, scheduleData, scheduleList, mLanguage, hasArrivalTime);
                lvStopSchedule.setAdapter(stopArrivalTimeAdapter);
                lvStopSchedule.setOnItemClickListener(lvclickChangeDeparture);
                lvStopSchedule.setDivider(null);
                lvStopSchedule.setDividerHeight(0);
            } else {
                stopArrivalTimeAdapter.setData(routeId, direction, hasBackDirection, scheduleData, scheduleList, hasArrivalTime);
                stopArrivalTimeAdapter.notifyDataSetChanged();
            }
            try {
                lvStopSchedule.setSelection(0);
            } catch (Exception e) { }

            TextView hint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);
            hint.setHint("");
            String isGoogle = hasArrivalTime;
            String none = "";
            // Type "1" outside GFTS schedule cities adds the stop-name hint and a toast.
            if (isGoogle != null && isGoogle.equals("1")) {
                if (!DownloadEstimateTime.isSupportedGFTSScheduleCity(routeId)) {
                    none = Translation.translation(mLanguage, "點站名可看該站所有預計到站時間，", "Click on stop name to view all planned schedule. ");
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點站名可看所有預計到站時間", "Click on stop name for all schedule"), Toast.LENGTH_SHORT).show();
                }
            }
            String str = none + Translation.translation(mLanguage, "點行車時間可看以該站開始的行車時間，點選發車時間可查詢其它發車時間行程，注意:各站預計班表是根據過去歷史資料統計平均得到，與實際到站時間會有5-15分鐘的誤差",
                "Click travel time button to set departure and re-estimate travel time. Click departure time for showing other trip");
            if (mScheduleMsg != null && mScheduleMsg.size() == 2 && !mScheduleMsg.get(0).isEmpty()) {
                String estimateMsg = Translation.translation(mLanguage, mScheduleMsg.get(0), mScheduleMsg.get(1));
                if (estimateMsg.startsWith("<attach>"))
                    str += "," + estimateMsg.substring("<attach>".length());
                else
                    str = estimateMsg;
            }
            hint.setText(str);
            HorizontalScrollView svHint = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
            svHint.setVisibility(View.VISIBLE);

            showAnimation(hint);

            TextView tvName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleName);
            tvName.setText(Translation.translation(mLanguage, "站名", "Stop Name"));

            LinearLayout llArrivalTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorStopScheduleArrivalTime);
            TextView tvArrivalTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleArrivalTime);
            if (hasArrivalTime!= null && hasArrivalTime.startsWith("3"))
                llArrivalTime.setVisibility(View.GONE);
            else if (hasArrivalTime!= null && hasArrivalTime.equals("2") )
                tvArrivalTime.setText(Translation.translation(mLanguage, "估計抵達", "Arrival"));
            else
                tvArrivalTime.setText(Translation.translation(mLanguage, "到站時間", "Arrival"));

            TextView tvTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
            if (hasArrivalTime!= null && hasArrivalTime.startsWith("3") )
                tvTravelTime.setText(Translation.translation(mLanguage, "行車時間", "Travel Time"));
            else
                tvTravelTime.setText(Translation.translation(mLanguage, "行車時間", "Travel"));

            TextView tvScheduleHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

            TextView tvTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogTitle);
            tvTitle.setText(routeInfo.name);

            TextView tvDirTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogArrivalTime);
            if (hasArrivalTime!= null && titleArrivalTime!= null && !titleArrivalTime.isEmpty())
                tvDirTitle.setText(titleArrivalTime);
            else if (hasArrivalTime!= null && hasArrivalTime.equals("2") )
                tvDirTitle.setText(Translation.translation(mLanguage, "大約發車時間", "Departure"));
            else
                tvDirTitle.setText(Translation.translation(mLanguage, "選擇發車時間", "Departure"));

            Button btnArrivalTime = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogArrivalTime);
            // Stores the shown route, direction and departure for the pickers; a departure without
            // ":" shows "-".
            mStopScheduleDialogArrivalTime = arrivalTime;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogRouteId = routeId;
            if (arrivalTime != null && arrivalTime.contains(":"))
                btnArrivalTime.setText(arrivalTime);
            else
                btnArrivalTime.setText("-");
            if (hasArrivalTime != null && hasArrivalTime.startsWith("3") )
                btnArrivalTime.setVisibility(View.GONE);
            else
                btnArrivalTime.setOnClickListener(clickArrivalTime);

            Button btnGo = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogGo);
            Button btnBackDirection = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogBack);
            if (routeInfo != null) {
                btnGo.setText("→" + routeInfo.destination);
                btnBackDirection.setText("→" + routeInfo.departure);
            }
            btnGo.setOnClickListener(clickDirectionGo);
            btnBackDirection.setOnClickListener(clickDirectionBack);

            // hide the direction buttons when the other direction has no schedule
            if (mAllSchedule != null && ((mUsedGoBack.equals("1") && !mAllSchedule.containsKey("0")) || (mUsedGoBack.equals("0") && !mAllSchedule.containsKey("1")))) {
                btnGo.setVisibility(View.GONE);
                btnBackDirection.setVisibility(View.GONE);
            }

            Button btnShowCarInfo = (Button) customTitleStopArrivalTime.findViewById(R.id.btnAdapterStopScheduleCarInfo);
            btnShowCarInfo.setText(Translation.translation(mLanguage, "昨日實際行車記錄", "Driving Log"));
            btnShowCarInfo.setVisibility(View.GONE);
            // Driving log button only for directions whose car-info flag is "1".
            if (mHasCarInfo != null && mHasCarInfo.get(mStopScheduleDialogDirection) != null && mHasCarInfo.get(mStopScheduleDialogDirection).equals("1")) {
                btnShowCarInfo.setOnClickListener(clickShowPlateNum);
                btnShowCarInfo.setVisibility(View.VISIBLE);
            }

            // Yellow marks the active direction.
            if (mStopScheduleDialogDirection.equals("0")) {
                btnGo.setTextColor(Color.parseColor("#ffff00"));
                btnBackDirection.setTextColor(Color.parseColor("#ffffff"));
            }
            if (mStopScheduleDialogDirection.equals("1")) {
                btnGo.setTextColor(Color.parseColor("#ffffff"));
                btnBackDirection.setTextColor(Color.parseColor("#ffff00"));
            }

            if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ) {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                btnBackDirection.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            } else {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                btnBackDirection.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            }

            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

            showADS(dialogViewStopArrivalTime);

            // Shown once; later calls refill the open dialog.
            if (dialogStopArrivalTime == null)
                dialogStopArrivalTime = builderSingleStopArrivalTime.show();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Resized each time, after the dialog exists.
        try {
            dialogStopArrivalTime.getWindow().setLayout(
                    (int) (mContext.getResources().getDisplayMetrics().widthPixels * widthPercent),
                    (int) (mContext.getResources().getDisplayMetrics().heightPixels * heightPercent));
        } catch (Exception e) { }
    }

    public void showListView(String title, ArrayList<String> choices, AdapterView.OnItemClickListener clickEvent) {
        // Plain list dialog without a custom button.
        showListView(title, choices, clickEvent, null, null, null);
    }
    /**
     * Shows a single-choice list; a non-null Chinese text adds a button and an edit field for
     * custom input. The dialog replaces dialogArrivalTimeList, which the item listeners dismiss.
     */
    public void showListView(String title, ArrayList<String> choices, AdapterView.OnItemClickListener clickEvent, String customTextStrZh, String customTextStrEn, View.OnClickListener clickEventForCustom) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            AdaptorStopScheduleChoiceOne choiceAdapter = new AdaptorStopScheduleChoiceOne(activity, mContext, choices, mLanguage);

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(dialogView);

            ListView lvStopSchedule = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvStopSchedule.setAdapter(choiceAdapter);
            lvStopSchedule.setOnItemClickListener(clickEvent);

            if (customTextStrZh != null) {
                LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                ll.setVisibility(View.VISIBLE);

                Button btnCustom = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnCustom.setText(Translation.translation(mLanguage, customTextStrZh, customTextStrEn));
                btnCustom.setOnClickListener(clickEventForCustom);

                edCustomArrivalTime = (EditText) dialogView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
            }

            LayoutInflater factory = activity.getLayoutInflater();
            View titleView = factory.inflate(R.layout.custom_title_busschedule, null);

            LinearLayout ll = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Config.getTitleColor(mContext));

            TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builder.setCustomTitle(titleView);

            dialogArrivalTimeList = builder.show();
        } catch (Exception e) { }
    }
    public void showArrivalTimeListView(String title, ArrayList<String> choices, AdapterView.OnItemClickListener clickEvent) {
        try {
            // Same layout with a four-column time grid; the grid adapter receives this adaptor.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            AdaptorStopScheduleChoiceFour choiceAdapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, choices, mLanguage);

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(dialogView);

            ListView lvStopSchedule = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvStopSchedule.setAdapter(choiceAdapter);

            LayoutInflater factory = activity.getLayoutInflater();
            View titleView = factory.inflate(R.layout.custom_title_busschedule, null);
            LinearLayout ll = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Config.getTitleColor(mContext));

            TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builder.setCustomTitle(titleView);

            dialogArrivalTimeList = builder.show();
        } catch (Exception e) { }
    }

    public void clickDirectionAction() {
        try {
            // Direction change from the timetable buttons: type "3…" reloads directly (30-39 codes
            // reset to the first time), other codes show the picker; with no departures only a
            // toast is shown.
            ArrayList<String> arrivalTime = mAllSchedule.get(mStopScheduleDialogDirection);
            if (arrivalTime != null && arrivalTime.size() > 0) {
                String hasArrivalTime = null;
                if (mDirHasArrivalTime != null)
                    hasArrivalTime = mDirHasArrivalTime.get(mStopScheduleDialogDirection);

                if (hasArrivalTime != null && hasArrivalTime.startsWith("3")) {
                    if (hasArrivalTime.length() > 2) {
                        int start = 0;
                        try {
                            start = Integer.parseInt(hasArrivalTime.substring(0, 2));
                        } catch (Exception e) {  }
                        if (start >= 30 && start <= 39)
                            mStopScheduleDialogArrivalTime = arrivalTime.get(0);
                    }

                    new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection).execute();
                } else if (hasArrivalTime!= null && hasArrivalTime.equals("2") ) {
                    showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"), arrivalTime, clickChangeArrivalTime);
                } else
                    showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"), arrivalTime, clickChangeArrivalTime);
            } else {
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this direction!"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAnimation(TextView tv) {
        try {
            // Scrolls long hints: 10 s plus 200 ms per character beyond 15, so 40 characters take
            // 10000 + 200 × 25 = 15000 ms.
            tv.setSingleLine(true);
            String text = tv.getText().toString();
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);

            int baseDuration = 10000;
            int startDifference = text.length() - 15;
            if (startDifference < 0)
                startDifference = 0;

            animation.setDuration((baseDuration + 200 * startDifference));  // Manage the time of the animation according to the length of the text.
            tv.startAnimation(animation);
        } catch (Exception e) { }
    }

    public ArrayList<StopInfo> getFilteredStopInfoList(String routeId, String direction) {
        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
        ArrayList<StopInfo> stopInfoListFiltered = new ArrayList<>();
        // Stops of one direction in the route's order; a failing loop returns what was collected
        // so far.
        try {
            for (StopInfo item : stopInfoList) {
                if (item.goBack.equals(direction))
                    stopInfoListFiltered.add(item);
            }
        } catch (Exception e) {  }
        return stopInfoListFiltered;
    }

    public void startLoadFareInfoTask(String routeId) {
        try {
            // Fare for a get-on/get-off pair. tan routes send source names "from:to", others
            // stopIds; loadMRTFareInfoTask splits at ":".
            if (routeId.startsWith("tan")) {
                StopInfo stopInfoFrom = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId);
                StopInfo stopInfoTo = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId);

                loadMRTFareInfoTask task = new loadMRTFareInfoTask(routeId, stopInfoFrom.nameSrc() + ":" + stopInfoTo.nameSrc(), 0);
                task.execute();
            } else {
                loadMRTFareInfoTask task = new loadMRTFareInfoTask(routeId, mFareInfoFromStopId + ":" + mFareInfoToStopId, 0);
                task.execute();
            }
        } catch (Exception e) {  }
    }


    public boolean loadFareInfoByDirection(String routeId, String goBack) {
        try {
            // Selects a direction and defaults to its first and last stops. Returns false only
            // when the direction has no stops, so showMRTFareInfo can try direction "1"; an
            // exception still returns true.
            mFareInfoStopInfoList = getFilteredStopInfoList(routeId, goBack);
            mFareInfoGoBack = goBack;
            if (mFareInfoStopInfoList.size() != 0) {
                mFareInfoFromStopId = mFareInfoStopInfoList.get(0).stopId;
                mFareInfoToStopId = mFareInfoStopInfoList.get(mFareInfoStopInfoList.size() - 1).stopId;
                startLoadFareInfoTask(routeId);
            } else return false;
        } catch (Exception ex) {
        }
        return true;
    }

    public ArrayList<String> getAllStopName(ArrayList<StopInfo> stopInfoList) {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            // Numbers names from 1: "1 First", "2 Second"; positions match the input list.
            int i = 1;
            Iterator<StopInfo> it = stopInfoList.iterator();
            while (it.hasNext()) {
                StopInfo stopInfo = it.next();
                ret.add(i + " " + stopInfo.name());
                ++i;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    public void showMRTFareInfo(StopInfo stopInfo, String stopName) {
        try {
            // Starts a fare lookup in a new dialog. Get-on/off cities try direction "0", then "1";
            // intercity cities start with an empty stop name; hkb sends "sequence : name"; others
            // the source name.
            builderSingleStopArrivalTime = null;
            fareInfoAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;
            if (Config.isGetOnOffFareCity(stopInfo.routeId)) {
                if (!loadFareInfoByDirection(stopInfo.routeId, "0"))
                    loadFareInfoByDirection(stopInfo.routeId, "1");
            } else if (Config.isIntercityFareCity(stopInfo.routeId))
                new loadMRTFareInfoTask(stopInfo.routeId, "", 0).execute();
            else if (stopInfo.routeId.startsWith("hkb"))
                new loadMRTFareInfoTask(stopInfo.routeId, stopInfo.sequenceNo + " : " + stopInfo.name(), 0).execute();
            else
                new loadMRTFareInfoTask(stopInfo.routeId, stopInfo.nameSrc(), 0).execute();
        } catch (Exception ex) {
        }
    }

    public String findStopNameSrcByStopName(String routeId, String stopName) {
        try {
            // First stop on the route whose display name matches, or null.
            ArrayList<StopInfo> sil = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : sil) {
                if (si.name().equals(stopName))
                    return si.nameSrc();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public String findStopNameByStopNameSrc(String routeId, String stopNameSrc) {
        try {
            ArrayList<StopInfo> sil = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : sil) {
                if (si.nameSrc().equals(stopNameSrc)) return si.name();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public String findStopNameSrcBySeq(String routeId, int sequenceNo) {
        try {
            ArrayList<StopInfo> sil = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : sil) {
                if (si.sequenceNo == sequenceNo) return si.nameSrc();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Fills or opens the fare dialog from a fare response. "header" gives custom column titles,
     * four of them selecting the four-column layout, and "srclist" the departure choices.
     */
    public void showMRTFareInfoDetail(String routeId, String stopName, HashMap<String, ArrayList<String>> fareList, int selectIndex) {
        try {
            ArrayList<String> customFareRowList = fareList.get("header");

            float wd = 1.0f;
            float ht = 0.95f;
            if (builderSingleStopArrivalTime == null) {
                LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();

                if (customFareRowList != null && customFareRowList.size() == 4)
                    dialogViewStopArrivalTime = layoutInflaterAndroid.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);
                else
                    dialogViewStopArrivalTime = layoutInflaterAndroid.inflate(R.layout.adaptor_fareinfo, null);
                if (!Config.bFullScreenDialog) {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                    wd = 0.99f;
                    ht = 0.90f;
                } else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
                    Rect rect = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    dialogViewStopArrivalTime.setMinimumWidth((int) (rect.width() * 1.0f));
                    dialogViewStopArrivalTime.setMinimumHeight((int) (rect.height() * 1.0f));
                }
                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
                if (Config.isGetOnOffFareCity(routeId))
                    customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_fareinfoonoff, null);
                else
                    customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
            }

            //buttons
            final Button btnAdaptorFareInfoBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
            btnAdaptorFareInfoBack.setText(Translation.translation(mLanguage, "返回", "Back"));
            btnAdaptorFareInfoBack.setOnClickListener(clickBack);
            //ListView
            ListView lvAdaptorFareInfo = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
            // Other fare cities reuse the adapter and scroll to the picked row; get-on/off cities
            // build a new adapter.
            if (fareInfoAdapter != null && !Config.isGetOnOffFareCity(routeId)) {
                fareInfoAdapter.setData(routeId, fareList);
                fareInfoAdapter.notifyDataSetChanged();
                lvAdaptorFareInfo.setSelection(selectIndex);
            } else
                lvAdaptorFareInfo.setAdapter(fareInfoAdapter = new AdaptorFareInfoList(activity, mContext, routeId, fareList, mLanguage));
            //ListView
            lvAdaptorFareInfo.setOnItemClickListener(lvclickChangeFareInfoSrc);
            //Hint
            TextView tvAdaptorFareInfoHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
            tvAdaptorFareInfoHint.setHint("");
            if (Config.isGetOnOffFareCity(routeId))
                tvAdaptorFareInfoHint.setVisibility(View.GONE);
            else {
                String hintText = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");
                if (routeId.startsWith("hkb"))
                    hintText = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
                else if (Config.isIntercityFareCity(routeId))
                    hintText = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
                tvAdaptorFareInfoHint.setText(hintText);
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint);
                horizontalScrollView.setVisibility(View.VISIBLE);
                showAnimation(tvAdaptorFareInfoHint);
            }
            //Travel time column
            TextView tvAdaptorFareInfoTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);
            if (routeId.startsWith("hkb"))
                tvAdaptorFareInfoTravelTime.setText(Translation.translation(mLanguage, "站序", "Seq"));
            else
                tvAdaptorFareInfoTravelTime.setText(Translation.translation(mLanguage, "費時", "Time"));
            LinearLayout llAdaptorFareInfoTravelTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
            // The travel-time column hides when custom headers exist or, outside hkb, the data has
            // no travel times.
            if ((customFareRowList != null && customFareRowList.size() > 0) || (!routeId.startsWith("hkb") && fareInfoAdapter != null && !fareInfoAdapter.hasTravelTime()))
                llAdaptorFareInfoTravelTime.setVisibility(View.GONE);
            TextView tvAdaptorFareInfoStopName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);
            tvAdaptorFareInfoStopName.setText(Translation.translation(mLanguage, "出口站名", "Stop Name"));
            // Column titles: intercity uses the header texts (F2 hidden with two columns), hkb
            // only the fare column, tam and kmr three fixed titles, others single, IC card and
            // discount.
            if (Config.isIntercityFareCity(routeId)) {
                tvAdaptorFareInfoStopName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
                if (customFareRowList != null && customFareRowList.size() == 4) {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(customFareRowList.get(0));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setText(customFareRowList.get(1));
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(customFareRowList.get(2));
                    TextView tvAdaptorFareInfoF4 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4);
                    tvAdaptorFareInfoF4.setText(customFareRowList.get(3));
                } else if (customFareRowList != null && customFareRowList.size() == 3) {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(customFareRowList.get(0));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setText(customFareRowList.get(1));
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(customFareRowList.get(2));
                } else if (customFareRowList != null && customFareRowList.size() == 2) {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(customFareRowList.get(0));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setVisibility(View.INVISIBLE);
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(customFareRowList.get(1));
                } else {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setVisibility(View.INVISIBLE);
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
                }
            } else if (routeId.startsWith("hkb")) {
                tvAdaptorFareInfoStopName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
                TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Fare"));
                TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                tvAdaptorFareInfoF1.setVisibility(View.GONE);
                TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                tvAdaptorFareInfoF2.setVisibility(View.GONE);
            } else if (routeId.substring(0, 3).equals("tam") || routeId.substring(0, 3).equals("kmr")) {
                TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                tvAdaptorFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
                TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                tvAdaptorFareInfoF2.setText(Translation.translation(mLanguage, "類別", "Class"));
                TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
            } else {
                TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                tvAdaptorFareInfoF1.setText(Translation.translation(mLanguage, "單程票", "Single"));
                TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                tvAdaptorFareInfoF2.setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));
                TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "優惠票", "Discount"));
            }
            final RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            try {
                TextView tvFareInfoDialogTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
                tvFareInfoDialogTitle.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));
                if (Config.isIntercityFareCity(routeId))
                    tvFareInfoDialogTitle.setText(Translation.translation(mLanguage, ri.name + " 票價表", ri.name + " Bus Fares"));
                else if (routeId.startsWith("hkb"))
                    tvFareInfoDialogTitle.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
            } catch (Exception ex) {
            }
            mFareInfoDialogRouteId = routeId;
            if (!Config.isGetOnOffFareCity(routeId)) {
                TextView tvFareInfoDialogDeparture = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
                tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "入口站名", "Departure"));
                if (Config.isIntercityFareCity(routeId))
                    tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇票價起始站名", "Fare Start"));
                else if (routeId.startsWith("hkb"))
                    tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇上車車站", "GetOn"));

                TextView tvFareInfoDialogDstRoute = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
                tvFareInfoDialogDstRoute.setText(Translation.translation(mLanguage, "終點路線", "DestRoute"));

                Button btnFareInfoDepartureStopName = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
                ArrayList<String> tmpSrcList = fareList.get("srclist");
                if (tmpSrcList != null && tmpSrcList.size() > 0) {
                    mFareInfoSrcList = tmpSrcList;
                }
                // Without a departure, the first source name is used, shown by its display name
                // when the route knows it.
                if (stopName.isEmpty() && mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
                    stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
                    if (stopName == null) stopName = mFareInfoSrcList.get(0);
                }
                mFareInfoDialogStopName = stopName;
                mFareInfoDialogRouteId = routeId;
                // Leading numbers are trimmed for the button: "12 Central" gives "Central", but
                // "12 Central Park" stays whole; hkb trims "3 : Central" the same way.
                if (!Config.isIntercityFareCity(routeId)) {
                    if (!routeId.startsWith("hkb")) {
                        String[] check = stopName.split(" ");
                        if (check.length == 2) stopName = check[1];
                    } else {
                        String[] check = stopName.split(" : ");
                        if (check.length == 2) stopName = check[1];
                    }
                }
                btnFareInfoDepartureStopName.setText(stopName);
                btnFareInfoDepartureStopName.setOnClickListener(clickFareInfoStopName);
                // DstRoute
                Button btnFareInfoDialogDstRoute = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);
                if (routeId.startsWith("hkb") || Config.isIntercityFareCity(routeId)) {
                    LinearLayout llFareInfoDialogDstRoute = (LinearLayout) customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute);
                    llFareInfoDialogDstRoute.setVisibility(View.GONE);
                }
                // The destination route shows the second word of nameSrc when it has exactly two
                // words.
                String[] check = ri.nameSrc.split(" ");
                String dstNameSrc = ri.nameSrc;
                if (check.length == 2)
                    dstNameSrc = check[1];
                btnFareInfoDialogDstRoute.setText(dstNameSrc);
                btnFareInfoDialogDstRoute.setOnClickListener(clickFareInfoDstRoute);
            } else {
                try {
                    final Button btnFareInfoGetOn = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOn);
                    btnFareInfoGetOn.setOnClickListener(clickFareInfoGetOn);
                    final Button btnFareInfoGetOff = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOff);
                    btnFareInfoGetOff.setOnClickListener(clickFareInfoGetOff);

                    RadioButton rbFareInfoBack = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoBack);
                    RadioButton rbFareInfoGo = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoGo);
                    RadioGroup rgFareInfoRoute = (RadioGroup) customTitleStopArrivalTime.findViewById(R.id.rgFareInfoRoute);

                    // Direction radio buttons appear only for directions with stops, labelled with
                    // their terminus.
                    if (ShowDetailInfo.getDirectionStops(mFareInfoDialogRouteId, "0") > 0)
                        rbFareInfoGo.setText(Translation.translation(mLanguage, "往", "To ") + ri.destination);
                    else
                        rbFareInfoGo.setVisibility(View.GONE);

                    if (ShowDetailInfo.getDirectionStops(mFareInfoDialogRouteId, "1") > 0)
                        rbFareInfoBack.setText(Translation.translation(mLanguage, "往", "To ") + ri.departure);
                    else
                        rbFareInfoBack.setVisibility(View.GONE);
                    if (mFareInfoGoBack.equals("0"))
                        rbFareInfoGo.setChecked(true);
                    else
                        rbFareInfoBack.setChecked(true);
                    rgFareInfoRoute.setVisibility(View.VISIBLE);
                    rgFareInfoRoute.setOnCheckedChangeListener(clickChangeFareInfoDirection);
                    btnFareInfoGetOn.setText(ShowDetailInfo.getStopInfoByStopId(mFareInfoDialogRouteId, mFareInfoFromStopId).name());
                    btnFareInfoGetOff.setText(ShowDetailInfo.getStopInfoByStopId(mFareInfoDialogRouteId, mFareInfoToStopId).name());

                } catch (Exception ex) {
                }
            }

            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);
            showADS(dialogViewStopArrivalTime);

            // Shown once and resized on each call.
            if (dialogStopArrivalTime == null) dialogStopArrivalTime = builderSingleStopArrivalTime.show();
            try {
                int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * wd);
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * ht);
                dialogStopArrivalTime.getWindow().setLayout(width, height);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    
    public void viewSchedule(StopInfo si){
        try{
            if (mDirHasArrivalTime == null)
                return;

            String dir = si.goBack;
            // Falls back to the other direction when the stop's own is missing. Code "5" opens the
            // route schedule page, "4" the fare table, anything else the timetable.
            if (!mDirHasArrivalTime.containsKey(dir)) {
                // no schedule in the queried direction, try the other one
                String otherDir = "0";
                if (dir.equals("0"))
                    otherDir = "1";
                if (!mDirHasArrivalTime.containsKey(otherDir)) {
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表及行車時間相關資訊", "Can't find schedule or travel time info."), Toast.LENGTH_SHORT).show();
                    return;
                }
                dir = otherDir;
            }
            
            String s = mDirHasArrivalTime.get(dir);
            if(s.equals("5")){// 香港路線
                showHongkongBusSchedule();
                return;
            }
            else if(s.equals("4")){// MRT
                showMRTFareInfo(si,s);
                return;
            }
            showAllSchedule(si, dir);

        }catch(Exception e){
            return;
        }
        
    }
    
    public void showADS(View v){
        
        // to show ads
        try{
            // Loads an ad into adView when the resource flag is "1" and Config.SHOWADS; otherwise
            // hides it. A layout without adView ends in the catch.
            if(mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS){
                AdView mAdView;
                mAdView = (AdView) (v.findViewById(R.id.adView));
                mAdView.loadAd(com.calretro.busquerysystemtou.Config.getAdquest());
            }
            else{
                AdView mAdView = (AdView) (v.findViewById(R.id.adView));
                mAdView.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void showHongkongBusSchedule(){
        try{
            // Needs schedule text and at least one row, whose route names the page.
            if(mHkSchedule == null || mHkSchedule.isEmpty()){
                ToastCompat.makeText(mContext, "" + Translation.translation(mLanguage, "查無服務時間訊息","No schedule info available"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (stopInfoList == null || stopInfoList.size() == 0){
                return;
            }
            
            StopInfo si = stopInfoList.get(0);
            RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.routeId);

            showBusSchedule(ri, mHkSchedule);

        }catch(Exception e){
            return;
        }
    }
    public void showBusSchedule(RouteInfo ri, String schedule){
        Intent intent;
        try
        {
        	// Builds an HTML page with CSS from the hkbus raw resource. Schedule may be
        	// "info@@source"; a relative source gets a fixed host prefix and "null" means no
        	// source line.
        	String sourceUrl = "";
        	String info = schedule;
        	String[] s = schedule.split("@@");
        	if (s.length > 1){
        		info = s[0];
        		sourceUrl = s[1];
        		if(!sourceUrl.equals("null")){
        			if (!sourceUrl.startsWith("http"))
            			sourceUrl = "http://hkbus.wikia.com" + sourceUrl;
        		}
        		else{
        			sourceUrl ="";
        		}
        	}
        	
            StringBuilder sb = new StringBuilder();
            String[] s1 = FileUtil.readLine(activity.getResources().openRawResource(
                    activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName())));
            
            if(s1 == null)
                s1 = new String[]{""};
            
            sb.append("<!DOCTYPE html><html><head><style>");
            for(int i = 0; i< s1.length; i++)
                sb.append(s1[i]);
            sb.append("</style></head><body>");
            sb.append(info);
            if (!sourceUrl.isEmpty())
               	sb.append("<br>資料來源: <a href=\""+sourceUrl+"\">香港巴士大典("+sourceUrl+")</a><br>授權: <a href=\"http://www.wikia.com/Licensing\">CC-BY-SA</a>");
            sb.append("</body></html>");

            intent=new Intent(mContext, BusScheduleActivity.class);

            intent.putExtra("ROUTEID", ri.routeId);
            intent.putExtra("RouteName", ri.companyName + ri.name + "號線");
            intent.putExtra("address", "" );
            intent.putExtra("query", sb.toString());
            intent.putExtra("Language", mLanguage);

            activity.startActivity(intent);
        }catch(Exception e){

        }

    }
    public String getDate(){
        try{
        	// MM-dd of today, or of 24 hours earlier (86,400,000 ms) when yesterday is chosen.
        	Date d = new Date();
        	long now = d.getTime();
            if(mCarInfoDateIndex == 1)
            	d = new Date(now-86400000);
            int month = d.getMonth() + 1;
            int day = d.getDate();
            return String.format("%02d", month)  + "-" + String.format("%02d", day) ;
        }catch(Exception e){
            return "";
        }
    }
    public ArrayList<String> getPlateNumList(JSONArray array){
    	// Copies a JSON array of plates and sorts them as strings, so "B10" comes before "B9";
    	// null or a bad entry returns what was copied.
    	final ArrayList<String> plateNumList = new ArrayList<String>(); 
    	if (array == null)
    		return plateNumList;
    	try{
            int i = 0;
            while(true){
            	if (i >= array.length())
            		break;
            	plateNumList.add(array.getString(i));
            	i++;
            }
            
    		Collections.sort(plateNumList, new Comparator<String>() {
				@Override
				public int compare(String first, String second) {
					return first.compareTo(second);
				}
            } );
            
    	}catch(Exception e){
            return plateNumList;
    	}
    	return plateNumList;
    }
    public void showCarInfo(String gmapRouteId, String dir, JSONObject allRows, int dateIndex, HashMap<String,Integer> mapStopNumToName, String subRoute){
        // Opens the driving log from the server answer: keys "n", "p", "car" and "l". A null
        // answer shows a toast; a missing key ends in the catch with no dialog.
        int nDirNumber = 0;
        try{
        	// Opening a log stops further hint counting.
        	this.bShowCarInfoHint = false;
        	Config.nShowedCarInfoHint = 1000;
        	
        	if (mDirHasArrivalTime != null){
	        	if ( mDirHasArrivalTime.containsKey("0"))
	        		nDirNumber++;
	        	if (mDirHasArrivalTime.containsKey("1"))
	        		nDirNumber++;
        	}
        	
        	boolean bCorrectTimeWindow = false;
        	// A reference trip marked -1, picked from past arrivals, means the list scrolls to
        	// that trip instead of to now.
        	if (mFirstCarInfo != null){
            	if (mFirstCarInfo.color == -1){
            		bCorrectTimeWindow = true;
            	}
        	}
        	mCarInfoDateIndex = dateIndex;
        	if (allRows == null){
        		ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無行車記錄","No driving log available"), Toast.LENGTH_SHORT).show();
        		
        		return;
        	}

            // "n" : 是否同時段
            // "p" : 目前車的車牌號碼 
        	String prefix = "";
        	// "n" equal to "1" adds a same-period prefix unless a past trip was picked.
        	try {
        		String n = allRows.get("n").toString();
        		if (n.equals("1") && !bCorrectTimeWindow)
        			prefix = Translation.translation(mLanguage, "同時段", "");
        	}catch(Exception e){}
        	String clickedPlatenumSuggestFromServer = allRows.getString("p");
        	
        	JSONArray allcarsRows = allRows.getJSONArray("car");

        	mClickedPlateNumRouteId = gmapRouteId;
        	// list all plate-num for choice
        	mClickedPlateNumList = getPlateNumList(allRows.getJSONArray("l"));
        	
        	// to install the information list
            carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity, mContext, gmapRouteId, allcarsRows, mLanguage, mapStopNumToName, nDirNumber, clickedPlatenumSuggestFromServer, mNoCarInfoMsg, mCarInfoDateIndex);

            // Full-screen style fills the visible window with 95 % height; otherwise 99 % width
            // and 90 % height.
            View carInfoDialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            final AlertDialog.Builder adbCarInfoDialog;
            float fColWeight = 1;
            float fRowWeight = 0.9f;
            if(com.calretro.busquerysystemtou.Config.bFullScreenDialog){
            	adbCarInfoDialog = new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
            	Rect window = new Rect();
            	activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
            	
            	carInfoDialogView.setMinimumWidth((int)((float)window.width()*fColWeight));
            	carInfoDialogView.setMinimumHeight((int)((float)window.height()*fColWeight));
            	fRowWeight = 0.95f;
            }
            else{
            	adbCarInfoDialog = new AlertDialog.Builder(mContext);
            	fColWeight = 0.99f;
            }
            
            adbCarInfoDialog.setView(carInfoDialogView);
            
            // arrival notification and speaker buttons
            LinearLayout ll2 = (LinearLayout)carInfoDialogView.findViewById(R.id.llStopScheduleArrivalTimeListBtn);
            ll2.setVisibility(View.VISIBLE);
            Button btnSayStopName = (Button)carInfoDialogView.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
            btnSayStopName.setVisibility(View.VISIBLE);
            btnSayStopName.setText(Translation.translation(mLanguage, "上下車提醒", "Arrival notify"));
            btnSayStopName.setOnClickListener(clickGetOffNotification);
            // Get-off alert and speaker buttons appear only for today's log with a non-null second
            // argument.
            if (mCarInfoDateIndex != 0 || dir == null)
            	btnSayStopName.setVisibility(View.GONE);
            Button btnSendEmail = (Button)carInfoDialogView.findViewById(R.id.btnStopScheduleArrivalTimeListSayStopName);
            showSpeakerBtnForSayStopName(btnSendEmail);
            if (mCarInfoDateIndex != 0 || dir == null)
            	btnSendEmail.setVisibility(View.GONE);
            
            ListView lvStopScheduleArrivalTimeList = (ListView) carInfoDialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvStopScheduleArrivalTimeList.setAdapter(carInfoArrivalTimeAdapter);

            lvStopScheduleArrivalTimeList.setOnItemClickListener(lvclickCarInfoItem);
            lvStopScheduleArrivalTimeList.setDividerHeight(0);
            lvStopScheduleArrivalTimeList.setDivider(null);
            
        	// to point to the index
        	boolean bNowIsCorrectTime = false;
            // Today without a picked trip: scroll so about 7 past rows sit above the view, e.g. 10
            // past rows gives position 3, and the next item becomes the reference trip.
            if (bCorrectTimeWindow == false && mCarInfoDateIndex == 0){
                bNowIsCorrectTime = true;
            }
            try{
                if(bNowIsCorrectTime){
                    int n = carInfoArrivalTimeAdapter.getPastCarLogSize();
                    int second = 0;
                    if (n >= 7){
                        second = n - 7;
                    }
                    lvStopScheduleArrivalTimeList.setSelection(second);
                    
                    CarInfo ci = null;
                    if (carInfoArrivalTimeAdapter.carInfoList.size() > n+1){
                        ci = (CarInfo) carInfoArrivalTimeAdapter.getItem(n+1);
                    }
                    mFirstCarInfo = ci;
                }
                else if (mFirstCarInfo != null){
                	// With a reference trip, scrolls to the nearest time and recomputes from it;
                	// trips not marked -1 back up 7 rows, floored at 0.
                	int i = carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mFirstCarInfo.arrivalName);
                	recalculatTravelTime(i);
                	if (mFirstCarInfo.color != -1)	// 已到站的行車紀錄方便搜尋對前後的時間
                			i = i -7;
                	if (i < 0)
                		i = 0;
                	lvStopScheduleArrivalTimeList.setSelection(i);
                }
            }catch(Exception e){}
        	
            View customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_carinfo, null);
            LinearLayout layoutCustomDialogTitle = (LinearLayout)customTitleView.findViewById(R.id.layoutCustomDialogTitle);
            layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
            
            TextView title = (TextView)customTitleView.findViewById(R.id.tvCarInfoDialogTitle);
            String today = "";
            try{
                int n = carInfoArrivalTimeAdapter.getPastCarLogSize();
                if (carInfoArrivalTimeAdapter.getCount() > n && dateIndex == 0 && bCorrectTimeWindow == false)
                	today = Translation.translation(mLanguage, "及將到站預測", " and predictions");
            }catch(Exception e){}
            // Title names today or yesterday, the prefix, and predictions when future rows exist.
            title.setText(
            		mCarInfoDateIndex == 0 ? 
            				Translation.translation(mLanguage, "今日" + prefix + "行車記錄" + today, "Driving Log Today" + today):
            				Translation.translation(mLanguage, "昨日" + prefix + "行車記錄" + today, "Driving Log Yesterday" + today) );

            // to re-write plate-num
            TextView carInfoDialogPlateNum = (TextView)customTitleView.findViewById(R.id.tvCarInfoDialogPlateNum);
            carInfoDialogPlateNum.setText(Translation.translation(mLanguage, "車牌號碼", "Car No"));
            carInfoDialogPlateNum.setVisibility(View.GONE);

            Button btnCarInfoDialogPlateNum = (Button)customTitleView.findViewById(R.id.btnCarInfoDialogPlateNum);
            btnCarInfoDialogPlateNum.setText(Translation.translation(mLanguage, "各站到站時間", "Stop Schedule"));
            // The server-suggested plate becomes the current plate for tracking and the today and
            // yesterday buttons.
            mClickedPlateNum = clickedPlatenumSuggestFromServer;
            btnCarInfoDialogPlateNum.setOnClickListener(clickStopArrivalTime);
            
         // to show a list with plate-num, and then select a plate-num to track
            Button btnCarInfoDialogPlateNumTop = (Button)customTitleView.findViewById(R.id.btnCarInfoDialogPlateNumTop);
            btnCarInfoDialogPlateNumTop.setText(clickedPlatenumSuggestFromServer);
            btnCarInfoDialogPlateNumTop.setOnClickListener(clickPlateNumList);

            // to re-write daily link

            Button btnCarInfoDialogToday = (Button)customTitleView.findViewById(R.id.btnCarInfoDialogToday);
            btnCarInfoDialogToday.setText(Translation.translation(mLanguage, "今日", "Today"));
            btnCarInfoDialogToday.setOnClickListener(clickToday);

            Button btnCarInfoDialogYesterday = (Button)customTitleView.findViewById(R.id.btnCarInfoDialogYesterday);
            btnCarInfoDialogYesterday.setText(Translation.translation(mLanguage, "昨日", "Yesterday"));
            btnCarInfoDialogYesterday.setOnClickListener(clickYesterday);
            
            if (mCarInfoDateIndex == 0){
         	   btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffbb"));
         	   btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
            }
            else{
         	   btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffff"));
         	   btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffbb"));
            }

            Button btnCarInfoDialogTracking = (Button)customTitleView.findViewById(R.id.btnCarInfoDialogTracking);
            btnCarInfoDialogTracking.setVisibility(View.GONE);

            adbCarInfoDialog.setCustomTitle(customTitleView);
            
            try{
            	LinearLayout ll = (LinearLayout)carInfoDialogView.findViewById(R.id.llAdView);
            	ll.setVisibility(View.VISIBLE);
            	showADS(carInfoDialogView);
            	showDrivingLogHint(subRoute);
            }catch(Exception e){}
            		
            // The stop dialog closes after the log is shown.
            dialogPlateNum = adbCarInfoDialog.show();
            int width = (int)(activity.getResources().getDisplayMetrics().widthPixels*fColWeight);
            int height = (int)(activity.getResources().getDisplayMetrics().heightPixels*fRowWeight);
            dialogPlateNum.getWindow().setLayout(width, height);
            dialogPlateNum.setOnDismissListener(onClickCarInfoDismissListener);

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

        }catch(Exception e){

        }

    }
    
    public void recalculatTravelTime(int index){
    	// Null when no log dialog is open.
    	if (carInfoArrivalTimeAdapter == null)
    		return;
    	try{
        	carInfoArrivalTimeAdapter.reCalculateTravelTime(index);
        	carInfoArrivalTimeAdapter.notifyDataSetChanged();
    	}catch(Exception e){
    	}
    }
    public void showArrivalServiceAlertXiaoMiHint(String NewUserTextCht, String NewUserTextEng){
        try{

            // Notice with a never-show checkbox; confirm stores the flag when checked and then
            // opens the permission screen.
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            LayoutInflater adbInflater = activity.getLayoutInflater();

            adb.setCancelable(false);
            adb.create();

            View loginView = adbInflater.inflate(R.layout.adaptor_confirmdialog, null);
            adb.setView(loginView);
            
            TextView tvAdaptorConfirmDialog = (TextView)loginView.findViewById(R.id.tvAdaptorConfirmText);
            tvAdaptorConfirmDialog.setText(Translation.translation(mLanguage, NewUserTextCht, NewUserTextEng));

            CheckBox cbAdaptorConfigm = (CheckBox)loginView.findViewById(R.id.cbAdaptorConfigm);
            cbAdaptorConfigm.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));

            Button btnAdaptorConfirm = (Button)loginView.findViewById(R.id.btnAdaptorConfirm);
            btnAdaptorConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
            btnAdaptorConfirm.setTag(cbAdaptorConfigm);
            btnAdaptorConfirm.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    CheckBox cb = (CheckBox)arg0.getTag();
                    if (cb.isChecked()){
                        RecentXiaoMiServiceAlert.writeRecentLanguage("1");
                    }
                    AdaptorBusStop.this.dialogXiaoMi.dismiss();
                    
                    onDisplayPopupPermission();
                }
            });

            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tv = (TextView)customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tv.setText(Translation.translation(mLanguage, "注意", "Notice"));
            adb.setCustomTitle(customTitle);
            dialogXiaoMi = adb.show();

        }catch(Exception e){
            return;
        }

    }

    public void showArrivalServiceAlertMessage(String NewUserTextCht, String NewUserTextEng){
        try{
            // Skipped once never-show was stored; it can also show a hint picture in a web view.
            if(RecentArrivalServiceAlert.readRecentLanguage() != null)
                return;
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            LayoutInflater adbInflater = activity.getLayoutInflater();

            adb.setCancelable(false);
            adb.create();

            View loginView = adbInflater.inflate(R.layout.adaptor_confirmdialog, null);
            adb.setView(loginView);

            TextView tvAdaptorConfirmDialog = (TextView)loginView.findViewById(R.id.tvAdaptorConfirmText);
            tvAdaptorConfirmDialog.setText(Html.fromHtml(Translation.translation(mLanguage, NewUserTextCht, NewUserTextEng)));

            CheckBox cbAdaptorConfigm = (CheckBox)loginView.findViewById(R.id.cbAdaptorConfigm);
            cbAdaptorConfigm.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));

            Button btnAdaptorConfirm = (Button)loginView.findViewById(R.id.btnAdaptorConfirm);
            btnAdaptorConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
            btnAdaptorConfirm.setTag(cbAdaptorConfigm);
            btnAdaptorConfirm.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    CheckBox cb = (CheckBox)arg0.getTag();
                    if (cb.isChecked()){
                        RecentArrivalServiceAlert.writeRecentLanguage("1");
                    }
                    AdaptorBusStop.this.dialogXiaoMi.dismiss();
                }
            });
            
            try{
            	if(com.calretro.busquerysystemtou.Config.notificationHintPicture != null){
            		String url = Gr.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), mLanguage);
            		if(url!= null){
            			LinearLayout llConfirmDialogWebView = (LinearLayout)loginView.findViewById(R.id.llConfirmDialogWebView);
            			llConfirmDialogWebView.setVisibility(View.VISIBLE);
                        WebView wv = (WebView)loginView.findViewById(R.id.wvConfirmDialog);
                        ShowDetailInfo.showWebView(wv, url);
            		}
            	}
            }catch(Exception e2){}

            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tv = (TextView)customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tv.setText(Translation.translation(mLanguage, "注意", "Notice"));
            adb.setCustomTitle(customTitle);
            dialogXiaoMi = adb.show();
        }catch(Exception e){
        }
    }
	/**
	 * Loads a stop's arrival times for a date into the right picker list.
	 */
	private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId;
		String mStopId;
		String mDate;
		public loadStopArrivalTimeTask(String routeId, String stopId, String date) {
			mRouteId = routeId;
			mStopId = stopId;
			mDate = date;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected ArrayList<String> doInBackground(String... arg0) {
			try {
				return FeedbackDataFetcher.getCarLogByStopId(mRouteId, mStopId, mDate, mContext.getPackageName());
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> arg0) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
				// A null answer becomes an empty list so the column clears; the hint changes only
				// when times exist.
				if(arg0 == null) {
					arg0 = new ArrayList<String>();
				}
				if(adaptorStopArrivalTimeList != null) {
					if(arg0.size() > 0) {
						tvBottomHint.setText(Translation.translation(mLanguage,"點到站時間，看整趟行程和行車時間", "Click arrival time for showing trips."));
						tvBottomHint.setGravity(Gravity.RIGHT);
					}				
					adaptorStopArrivalTimeList.setData(arg0);
					adaptorStopArrivalTimeList.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	}

	public void showStopArrivalTimeList(String routeId, String stopId) {
		// Two-column picker: stops of both directions with a separator row, and on the right the
		// times loaded on demand.
		try {
			View checkerview = activity.getLayoutInflater().inflate(
					R.layout.adaptor_twocolumnlistview, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			ArrayList<StopInfo> arrStopInfo =ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList<String> arrStops = new ArrayList<String>();
			String goBackFlag = "";
			int goBackIndex = -1;
			for(int i=0; i < arrStopInfo.size(); i++) {
				StopInfo stopInfo = arrStopInfo.get(i);
				// A separator goes in where goBack changes; goBackIndex is its position, so 10 go
				// stops put it at 10.
				if (!goBackFlag.isEmpty() && !goBackFlag.equals(stopInfo.goBack)) {
					arrStops.add(Translation.translation(mLanguage,"返程", "GoBack"));
					goBackIndex = i;
				}
				arrStops.add(stopInfo.sequenceNo + " " + stopInfo.name());
				goBackFlag = stopInfo.goBack;
			}
			ArrayList<String> arrivalTimeList = new ArrayList<String>();
			adaptorStopList = new AdaptorStopScheduleChoiceOne(activity, mContext, arrStops, mLanguage);
			adaptorStopList.setType(1);
			if (goBackIndex != -1)
				adaptorStopList.setGoBackIndex(goBackIndex);
			adaptorStopArrivalTimeList = new AdaptorStopScheduleChoiceOne(activity, mContext, arrivalTimeList, mLanguage);
			adaptorStopArrivalTimeList.setBackgroundColor(R.drawable.gradientbuttonpurple);
			lvStopList = ((ListView) checkerview.findViewById(R.id.lvAdaptorTrainStationSelectionMain));
			builder.setView(checkerview);
			lvStopList.setAdapter(adaptorStopList);
			lvStopList.setOnItemClickListener(this.lvClickStopList);
			lvStopArrivalTimeList = ((ListView) checkerview.findViewById(R.id.lvAdaptorTrainStationSelectionDetail));
			lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
			lvStopArrivalTimeList.setOnItemClickListener(this.lvClickStopArrivalTimeList);
			tvBottomHint = ((TextView) checkerview.findViewById(R.id.tvAdaptorTwoColumnBottom));
			tvBottomHint.setText(Translation.translation(mLanguage,"請選一個站牌", "Click on a stop"));
			tvBottomHint.setGravity(Gravity.LEFT);

			final View title = activity.getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout layoutTitle = (LinearLayout) title
					.findViewById(R.id.layoutCustomDialogTitle);
			layoutTitle.setBackgroundColor(Color.parseColor("#0000ff"));

			TextView titleText = (TextView) title
					.findViewById(R.id.tvCustomTitle);
			String todayOrYesterday = Translation.translation(mLanguage,"今日", "Today");

			if (mCarInfoDateIndex != 0)
				todayOrYesterday = Translation.translation(mLanguage,"昨日", "Yesterday");
			titleText.setText(Translation.translation(mLanguage,(todayOrYesterday + "各站到站時間"),
					(todayOrYesterday + "Stop ArrivalTime " + todayOrYesterday)));
					
			builder.setCustomTitle(title);			
			dialogSelectStopArrivalTime = builder.show();
			int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels*1.0F);
			int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels*0.8F);
			dialogSelectStopArrivalTime.getWindow().setLayout(width, height);
		} catch (Exception e) {

		}
	}
	
	public void getOnOffNotification() {
		// Sets up bus-position alerts for the plate of the open log.
		BusPositionNotification busPosNotification = new BusPositionNotification();
		
		busPosNotification.setupBusPositionNotification(activity, mContext, mLanguage, mClickedPlateNumRouteId, mClickedPlateNum);
	}

	public void showCarInfoHint(String bHasPlateNum) {
		try {
			// Records the plate, then, once the hint preference exists, shows the toast only when
			// the shared counter is exactly 30; every call increments it.
			bHasPlateNumFlag = bHasPlateNum;
			if(!bShowedClickPlateNumHint)
				return;
			if (Config.nShowedCarInfoHint == 30) {
				ToastCompat.makeText(
						mContext,
						Translation
								.translation(mLanguage,"點車牌號碼可看車輛行車記錄\n(含過去到站記錄及將到站各站時間預測)", "Click vehicle no to see dynamic bus arrival info"),
						Toast.LENGTH_SHORT).show();
	
			}
			Config.nShowedCarInfoHint++;
		} catch (Exception e) {

		}
	}

	public void showDrivingLogHint(String stopName) {
		try {
			// Shows a toast only on the first call and counts to 2; the text depends on whether a
			// name was passed.
			if (Config.nShowDrivingLogHint < 2) {
				if(Config.nShowDrivingLogHint == 0)
				{
					Toast toast;
					if(stopName == null)
					toast = ToastCompat.makeText(
							mContext,
							Translation.translation(mLanguage,"點站名可看大約行車時間", "Click on stop name to show traveltime"),
							Toast.LENGTH_LONG);
					else
						toast = ToastCompat.makeText(
								mContext,
								Translation.translation(mLanguage,"您可以按右下角按鈕追蹤本公車動態", "Click on track button to track the bus"),
								Toast.LENGTH_LONG);
					toast.show();
				}
				Config.nShowDrivingLogHint++;
			}
		} catch (Exception e) {

		}
	}
    public void showCarLog(final String date, final HashMap<String, HashMap<String, ArrayList<String>>> data) {
		try {
			// Plate list for a date; the Go and Back headers hide when no entry has that
			// direction.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AdaptorCarLog adaptor = new AdaptorCarLog(activity, mContext, data);
			View view = activity.getLayoutInflater().inflate(
					R.layout.activity_chooseplatenum, null);
			builder.setView(view);
			ListView listView = ((ListView)view.findViewById(R.id.lvCarLogPlateNumList));
			listView.setAdapter(adaptor);
			listView.setOnItemClickListener(clickCarLogItem);
			ArrayList<String> type = adaptor.getDirectionFlag();
			TextView tvPlateNum = ((TextView)view.findViewById(R.id.tvCarLogPlateNumPlateNum));
			tvPlateNum.setText(Translation.translation(mLanguage,"車牌", "Car No"));
			TextView tvGo = ((TextView)view.findViewById(R.id.tvCarLogPlateNumGo));
			tvGo.setText(Translation.translation(mLanguage,"去程", "Go"));
			if(!type.contains("0"))
				tvGo.setVisibility(View.GONE);
			TextView tvBack = ((TextView)view.findViewById(R.id.tvCarLogPlateNumBack));
			tvBack.setText(Translation.translation(mLanguage,"返程", "Back"));
			if(!type.contains("1"))
				tvBack.setVisibility(View.GONE);
			View title = activity.getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout layoutTitle = (LinearLayout) title.findViewById(R.id.layoutCustomDialogTitle);
			layoutTitle.setBackgroundColor(Config.getTitleColor(mContext));
			TextView titleText = (TextView) title.findViewById(R.id.tvCustomTitle);
			titleText.setText(Translation.translation(mLanguage,"選擇接近發車時間的車牌", "Select Car No"));
			builder.setCustomTitle(title);
			dialogPlateNumList = builder.show();
		} catch (Exception e) {
		}
	}


    public void showStopArrivalNotification() {
    	// Ignored when no log is open.
    	if(carInfoArrivalTimeAdapter != null)
    	carInfoArrivalTimeAdapter.showStopArrivalNotification();
	}
    
    public void showCarTrackingServiceAlertMessage(String message, String englishMessage) {
    	try {
			// After never-show is stored only a short toast remains.
			if (RecentCarTrackingServiceAlert.readRecentLanguage() != null) {
				ToastCompat.makeText(mContext,Translation.translation(mLanguage,"加入車輛追蹤狀態列",
								"Add car tracking to notification toolbar"),
								Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			builder.create();
			View dialoglayout = inflater.inflate(R.layout.adaptor_confirmdialog,
					null);
			builder.setView(dialoglayout);
			TextView textView = ((TextView) dialoglayout
					.findViewById(R.id.tvAdaptorConfirmText));
			textView.setText(Html.fromHtml(Translation.translation(mLanguage,message, englishMessage)));
			CheckBox noHintCheckBox = (CheckBox) dialoglayout
					.findViewById(R.id.cbAdaptorConfigm);
			noHintCheckBox.setText(Translation.translation(mLanguage,
					"下次不再顯示", "Never show again"));

			Button btnOk = ((Button) dialoglayout
					.findViewById(R.id.btnAdaptorConfirm));
			btnOk.setText(Translation.translation(mLanguage,
					"我瞭解了", "I understand that"));
			btnOk.setTag(noHintCheckBox);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) ((View) v).getTag();
					if (checkBox.isChecked()) {
						RecentCarTrackingServiceAlert.writeRecentLanguage("1");
					}
					dialogXiaoMi.dismiss();
				}
			});

			try {
				if(Config.notificationHintPicture != null)
				{
					String peacePicPath = EstimateTimeProvider.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), mLanguage);
					if(peacePicPath != null) {
						((LinearLayout) dialoglayout.findViewById(R.id.llConfirmDialogWebView)).setVisibility(View.VISIBLE);
						ShowDetailInfo.showWebView(((WebView) dialoglayout.findViewById(R.id.wvConfirmDialog)), peacePicPath);
					}
				}
			} catch(Exception e) {
			}

	        View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
	        ((TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain)).setText(Translation.translation(mLanguage, "注意", "Notice"));
	        builder.setCustomTitle(customTitle);		
			dialogXiaoMi = builder.show();
			
		} catch(Exception e) {
		}
    }

	public void refreshPlateNumArrivalPrediction() {
		try {
			// Reloads future predictions for today's log; skipped for yesterday or a picked past
			// trip.
			if (carInfoArrivalTimeAdapter == null)
				return;
			if((mFirstCarInfo != null  && mFirstCarInfo.color == -1) || mCarInfoDateIndex != 0)
				return;
			carInfoArrivalTimeAdapter.resetData();
			carInfoArrivalTimeAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		
	}
    public void carTracking(String routeId, String plateNum) {
    	// Adds the plate to tracking, starts the service, then explains it.
    	CarTracking.add(routeId, plateNum);
    	CarTrackingNotification.startService(mContext);
    	showCarTrackingServiceAlertMessage(
    			"公車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態位置</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務"			
    			,"Car tracking information is shown on screen top notification bar. Car position is dynamically updated even if APP is closed.\nNote: Please turn off this function when you don't need this background service.");
    }
	public void startPlateNumMap(Context context, StopInfo stopInfoItem, String plateNum) {
		try {

			// Opens the map for one bus: stops of the same direction numbered from 1, with a
			// realtime location record for the plate at 0,0. goBack must be numeric.
			Intent intent = new Intent(context, BasicMapDemoActivity.class);
			ArrayList<BusLocationInfo> busLocationInfos= new ArrayList<BusLocationInfo>();
			
			ArrayList<StopInfo> allStopInfoItems = ReadStopInfo.getStopInfoByRouteId(stopInfoItem.routeId);
			ArrayList<StopInfo> stopInfoItems = new ArrayList<StopInfo>();
			for(StopInfo stopInfo:allStopInfoItems) {
				if(stopInfo.goBack.equals(stopInfoItem.goBack))
					stopInfoItems.add(stopInfo);
			}
			BusLocationInfo busLocationInfo = new BusLocationInfo(plateNum,0.0,0.0,Integer.parseInt(stopInfoItem.goBack),"","REALTIME");
			busLocationInfos.add(busLocationInfo);
			String[] stopName = new String[stopInfoItems.size()];
			double lagitude[] = new double[stopInfoItems.size()]; // 纬度
			double logitude[] = new double[stopInfoItems.size()];
			String stopID[] = new String[stopInfoItems.size()];
			for(int i=0;i<stopInfoItems.size();i++) {
				stopName[i] = "["+(i+1)+"] "+stopInfoItems.get(i).name();
				lagitude[i] = stopInfoItems.get(i).lat();
				logitude[i] = stopInfoItems.get(i).log();
				stopID[i] = stopInfoItems.get(i).stopId;
			}
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfoItem.routeId);
			String routeName = routeInfo.name;
			String routeOD = "";
			if(stopInfoItem.goBack.equals("0"))
				routeOD = routeInfo.destination;
			else
				routeOD = routeInfo.departure;

			String routeODShow = "";
			if(!routeOD.isEmpty())
				routeODShow = " "+Translation.translation("往")+" "+routeOD+" ";
			String carPos = Translation.translation(mLanguage,"公車位置", "Car Position");

			if(routeInfo != null)
				intent.putExtra("Title", routeName + routeODShow + carPos);
			else
				intent.putExtra("Title", routeName  + carPos);

			String showInstruction = Translation.translation(mLanguage,"點站牌看附近可以轉乘的公車", "Click on stop name for other nearby buses");
			intent.putExtra("StopName", stopName);
			intent.putExtra("Lagitude", lagitude);
			intent.putExtra("Logitude", logitude);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("FocusLagitude", 0);
			intent.putExtra("FocusLogitude", 0);
			intent.putExtra("DetailMarker", true);
			intent.putExtra("BusTracking", plateNum);
			intent.putExtra("KeepSnippet", true);
			intent.putExtra("StopID", stopID);
			intent.putExtra("RouteID", stopInfoItem.routeId);
			intent.putExtra("ShowInstruction", showInstruction);
			intent.putExtra("BusLocation", busLocationInfos);
			mContext.startActivity(intent);
		} catch (Exception e) {
		}
	}

    public void showSpeakerBtnForSayStopName(Button btnShowCarInfoSpeeker) {
		try {
			// The speaker button becomes the tracking button with a sound icon.
			btnShowCarInfoSpeeker.setText(Translation.translation(
					mLanguage, "追蹤公車及播報站名",
					"Tracking & Say Stop"));
			btnShowCarInfoSpeeker.setOnClickListener(clickCarInfoTracking);
			btnShowCarInfoSpeeker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sound40, 0);
		} catch (Exception e) {
		}
	}

    public void setStopIdArrivalTime(HashMap<String, Integer> mData) {
		mStopIdArrivalTime = mData;
	}
	
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	public void showItemArrivalTime(final StopInfo stopInfoItem, final ViewHolder viewHolder, final boolean bShowCarInfo) {	
		// nyc 列的到站時間; bShowCarInfo 時再顯示來車車牌 (點車牌看行車記錄)
		viewHolder.mArrivalTime.setVisibility(View.VISIBLE);
		viewHolder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfoItem.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfoItem)));
		String plateNum = getNextBusInfo(stopInfoItem.plateNum)[0];
		if (bShowCarInfo && plateNum != null && !plateNum.isEmpty()) {
			viewHolder.mPlateNum.setVisibility(View.VISIBLE);
			viewHolder.mPlateNum.setText(plateNum);
			viewHolder.mPlateNum.setOnClickListener(clickPlateNum);
			viewHolder.mPlateNum.setTag(stopInfoItem);
			if (bShowCarInfoHint) {
				showCarInfoHint(plateNum);
			}
		}
	}



    /**
     * Downloads realtime text for one stop. With a holder the stop dialog reopens with it; with
     * only a button, the button text is replaced. An error gives "" and a fallback message.
     */
    private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String> {
        StopInfo mStopInfo;
        Button mClickedButton;
        ViewHolder mViewHolder;

        public DownloadHKRealtimeTask(ViewHolder viewHolder, Button clickedButton, StopInfo stopInfo) {
            mStopInfo = stopInfo;
            mClickedButton = clickedButton;
            mViewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar
            // 顯示出來進度條
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... params) {
            String realtimeInfo;
            try {
                realtimeInfo = EstimateTimeProvider.getHKBusRealtime(mStopInfo.routeId, mStopInfo.stopId, mStopInfo.stopLocationId, mLanguage);
            } catch (Exception e) {
                e.printStackTrace();
                realtimeInfo = "";
            }
            return realtimeInfo;
        }

        @Override
        protected void onPostExecute(String realtimeInfo) {
            // 關閉正在讀取動畫
            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }

            try {
                String arrivalText = realtimeInfo.isEmpty()
                        ? "<b><font color=\"#0000aa\">" + Translation.translation(mLanguage, "目前未有預估到站時間", "There is no arrival prediction at this moment") + "</font></b>"
                        : realtimeInfo;
                String displayText = Translation.translation(mLanguage, "預估到站時間 &#8635;", "Realtime Arrival Time &#8635;") + "<br>" + arrivalText;
                if (mViewHolder != null) {
                    clickStop(mViewHolder, mStopInfo, displayText);
                } else {
                    mClickedButton.setText(Html.fromHtml(displayText));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Plate logs for a route and date, then showCarLog; a null result still reaches showCarLog.
     */
    private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
        String mRouteId;
        String mDate;

        public loadPlateNumInfoTask(String routeId, String date) {
            mRouteId = routeId;
            mDate = date;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar

            // 顯示出來進度條

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);

            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... params) {
            try {
                return FeedbackDataFetcher.getCarLog(mRouteId, mDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> mAllLogs) {
            // 關閉正在讀取動畫

            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                showCarLog(mRouteId, mAllLogs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Driving log request. With a reference trip it is sent along; onPostExecute hands the plate
     * as the second argument of showCarInfo.
     */
    private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
        String mPlateNum;
        String mRouteId;
        int mDateIndex;
        HashMap<String, Integer> mStopTravelTime;
        String clickedStopId;

        public loadCarInfoTask(String routeId, String plateNum, int dateIndex, HashMap<String, Integer> stopTravelTime, String stopId) {
            mPlateNum = plateNum;
            mRouteId = routeId;
            mDateIndex = dateIndex;
            mStopTravelTime = stopTravelTime;
            clickedStopId = stopId;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar

            // 顯示出來進度條

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);

            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                if (mFirstCarInfo != null) {
                    return FeedbackDataFetcher.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo);
                } else {
                    return FeedbackDataFetcher.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(JSONObject carInfo) {
            // 關閉正在讀取動畫

            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                showCarInfo(mRouteId, mPlateNum, carInfo, mDateIndex, mStopTravelTime, clickedStopId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fare request: normalises the stop name per city before FeedbackDataFetcher.getMRTFare.
     */
    private class loadMRTFareInfoTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
        String mRouteId;
        String mStopName;
        int mPosition;

        public loadMRTFareInfoTask(String routeId, String stopName, int position) {
            mRouteId = routeId;
            mStopName = stopName;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar

            // 顯示出來進度條

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);

            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected HashMap<String, ArrayList<String>> doInBackground(String... params) {
            try {
                String stopName = mStopName;
                if (Config.isGetOnOffFareCity(mRouteId)) {
                    // Get-on/off names are "from:to" and use a separate fare call.
                    String[] stopNameSplit = stopName.split(":");
                    return FeedbackDataFetcher.getCityBusFare(mRouteId, stopNameSplit[0], stopNameSplit[1], mLanguage);
                } else if (Config.isIntercityFareCity(mRouteId)) {
                    stopName = findStopNameSrcByStopName(mRouteId, stopName);
                    if (stopName == null) {
                        stopName = mStopName;
                    }

                } else if (!mRouteId.startsWith("hkb")) {
                    // "12 Central" gives "Central"; hkb "3 : Central" gives the source name of
                    // sequence 3, else "Central".
                    String[] stringSplit = mStopName.split(" ");
                    if (stringSplit.length == 2) {
                        stopName = stringSplit[1];
                    }
                } else {  // hkb
                    String[] stringSplit = mStopName.split(" : ");
                    if (stringSplit.length == 2) {
                        stopName = stringSplit[1];
                        int stopSeq = Integer.parseInt(stringSplit[0].trim());
                        String stopNameSrc = findStopNameSrcBySeq(mRouteId, stopSeq);
                        if (stopNameSrc != null) {
                            stopName = stopNameSrc;
                        }
                    }
                }

                return FeedbackDataFetcher.getMRTFare(mRouteId.substring(0, 3), stopName, mRouteId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<String>> mData) {
            // 關閉正在讀取動畫

            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                showMRTFareInfoDetail(mRouteId, mStopName, mData, mPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads all departures for stopScheduleDate.
     */
    private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // new build progressBar
            // 顯示出來進度條
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... params) {
            String jsonData = "";
            try {
                // Weekday 0-6 from getWeekDay.
                String weekday = getWeekDay(stopScheduleDate);
                if (mStopScheduleDialogRouteId.startsWith("wil")) {
                    jsonData = new GetWillingtonBusData().downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
                } else {
                String testUrl = "";
                if (RecentMode.isTestingMode()) {
                    testUrl = "&testdb=1";
                }
                // The request URL is built from server pieces and passed through
                // FeedbackDataFetcher.dec before download.
                String startGetScheduleUrl = FeedbackDataFetcher.getSvr() + CityGroupCheck.getValue1(testUrl) + "zz*getBusFrequency2" + CityGroupCheck.getValue2("o");
                String url = FeedbackDataFetcher.dec(startGetScheduleUrl + "?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId) + "&weekday=" + weekday + "&date=" + stopScheduleDate.replace("-", "") + "&version=2.0" + testUrl);

                jsonData = FeedbackDataFetcher.downloadHostMonsterInfo(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(String scheduleJson) {
            // 關閉正在讀取動畫
            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }

            // The response is an array of {d, a, h}: direction, departures, and a type code kept
            // only when above 0. Both maps are replaced before parsing.
            if (scheduleJson != null) {
                try {
                    mAllSchedule = new HashMap<String, ArrayList<String>>();
                    mDirHasArrivalTime = new HashMap<String, String>();
                    JSONArray data = new JSONArray(scheduleJson);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject scheduleObject = data.getJSONObject(i);
                        String dir = scheduleObject.get("d").toString();
                        if (scheduleObject.has("a")) {
                            JSONArray schedule = scheduleObject.getJSONArray("a");
                            ArrayList<String> sList = new ArrayList<String>();
                            for (int j = 0; j < schedule.length(); j++) {
                                sList.add(schedule.getString(j));
                            }
                            mAllSchedule.put(dir, sList);
                        }
                        if (scheduleObject.has("h")) {
                            int hasArrival = scheduleObject.getInt("h");
                            if (hasArrival > 0) {
                                mDirHasArrivalTime.put(dir, hasArrival + "");
                            }
                        }
                    }
                    // Then the departure picker for the current direction, or an empty timetable
                    // with a toast.
                    ArrayList<String> scheduleList = mAllSchedule.get(mStopScheduleDialogDirection);
                    if ((scheduleList != null) && (scheduleList.size() > 0)) {
                        String hasArrival = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                        if ((hasArrival != null) && hasArrival.equals("2")) {
                            //Display all arrivalTime for user's select
                            String dialogTitle = Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time");
                            showArrivalTimeListView(dialogTitle, scheduleList, clickChangeArrivalTime);
                        } else {
                            String dialogTitle = Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable");
                            showArrivalTimeListView(dialogTitle, scheduleList, clickChangeArrivalTime);
                        }
                    } else {
                        ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this selection!"), Toast.LENGTH_LONG).show();

                        showStopArrivalTime(mStopScheduleDialogRouteId, mStopScheduleDialogDirection, "-", new HashMap<String, String>(), new ArrayList<String>());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Task to download stop time (arrivalTime)
     */
    private class loadStopScheduleTask extends AsyncTask<String, Void, JSONArray> {
        String mArrivalTime;
        String mRouteId;
        String mDirection;

        public loadStopScheduleTask(String routeId, String arrivalTime, String direction) {
            mRouteId = routeId;
            mArrivalTime = arrivalTime;
            mDirection = direction;
        }


        @Override
        protected void onPreExecute() {
            // new build progressBar
            // 顯示出來進度條
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            barProgressDialog.setContentView(R.layout.progress_bar);
        }


        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                String[] routeIds = new String[1];
                routeIds[0] = mRouteId;
                String weekday = getWeekDay(stopScheduleDate);

                // No departure means "lastbus".
                if (mArrivalTime == null) {
                    mArrivalTime = "lastbus";
                }

                String hasArrivalTime = null;

                if (mDirHasArrivalTime != null) {
                    hasArrivalTime = mDirHasArrivalTime.get(mDirection);
                }

                // Type "2" asks for all weekdays with "*".
                if ((hasArrivalTime != null) && hasArrivalTime.equals("2")) {
                    weekday = "*";
                }

                if (mRouteId.startsWith("wil")) {
                    String scheduleJson = new GetWillingtonBusData().downloadSchedule(mRouteId, stopScheduleDate, mArrivalTime, 0);
                    return new JSONArray(scheduleJson);
                }

                return FeedbackDataFetcher.getBusSchedule(routeIds, mArrivalTime, weekday, stopScheduleDate.replace("-", ""), Config.sn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray scheduleArray) {
            // 關閉正在讀取動畫
            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            try {
                HashMap<String, String> mStopArrivalTime = new HashMap<String, String>();
                ArrayList<String> mStopNameArr = new ArrayList<String>();
                // Each record has "d"; the direction "0" record also carries the hint texts "cm"
                // and "em".
                for (int i = 0; i < scheduleArray.length(); i++) {
                    JSONObject stopTimeObject = scheduleArray.getJSONObject(i);
                    String direction = stopTimeObject.get("d").toString();

                    if (direction.equals("0")) {
                        String cmStr = "";

                        if (stopTimeObject.has("cm")) {
                            cmStr = stopTimeObject.getString("cm");
                        }

                        String emStr = "";

                        if (stopTimeObject.has("em")) {
                            emStr = stopTimeObject.getString("em");
                        }

                        mScheduleMsg = new ArrayList<String>();
                        mScheduleMsg.add(cmStr);
                        mScheduleMsg.add(emStr);

                    }

                    if (direction.equals(mDirection)) {
                        JSONArray stops = stopTimeObject.getJSONArray("s");
                        for (int j = 0; j < stops.length(); j++) {
                            JSONObject stopObject = stops.getJSONObject(j);
                            try {
                                // GFTS schedule cities key by zero-padded sequence and name: 7 and
                                // "Main" give "007@@Main".
                                if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
                                    String arrivalTime = stopObject.getString("t");
                                    int stopSeq = stopObject.getInt("s");
                                    String stopName = stopObject.getString("n");
                                    try {
                                        int seqLength = 3;
                                        String seqStr = String.format("%0" + seqLength + "d", stopSeq);
                                        mStopArrivalTime.put(seqStr + "@@" + stopName, arrivalTime);
                                        continue;
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {

                            }
                            String arrivalTime = stopObject.getString("t");

                            // Others key by stopId; a repeat gets "_1".
                            if (stopObject.has("i")) {
                                String stopId = stopObject.getString("i");
                                mStopNameArr.add(stopId + "@" + arrivalTime);

                                if (mStopArrivalTime.get(stopId) != null) {
                                    stopId = stopId + "_1";
                                }

                                mStopArrivalTime.put(stopId, arrivalTime);
                            }

                        }
                    }
                }

                // A null response throws inside this try and no dialog opens.
                showStopArrivalTime(mRouteId, mDirection, mArrivalTime, mStopArrivalTime, mStopNameArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Expands one row: per-stop timetable, GFTS schedule, "lon" arrivals, or a realtime refresh by
     * prefix, then redraws and sets nameEng.
     */
    private class DownloadNYCBusEstimateTime extends AsyncTask<Void, Void, Boolean>{

        ArrayList<StopArrivalTime> mStopArrivalTime;
        ViewHolder mHolder;
        StopInfo mStopInfo;
        String mRouteIdStopLocationId;
        String mGFTSStopSchedule = "";
        String mStopSchedule = "";
        int mGetScheduleType;

        public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType) {
            mStopInfo = holder.item;
            // The queue id decides the city branch.
            mRouteIdStopLocationId = Config.downloadEstimateTime.downloadQueueId(holder.item);
            mHolder = holder;
            mGetScheduleType = getScheduleType;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                try {
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if(stopList != null) {
                        // Back sequence: first back 21 and stop 25 give 25 - 22 = 3.
                        int firstStopNo = 10000;
                        for(StopInfo stopInfo: stopList) {
                            if(stopInfo.goBack.equals("1")) {
                                if(stopInfo.sequenceNo < firstStopNo) {
                                    firstStopNo = stopInfo.sequenceNo;
                                }
                            }
                        }
                        int seq = mStopInfo.sequenceNo;
                        if(mStopInfo.goBack.equals("1")) {
                            seq = seq - (firstStopNo+1);
                        }
                        mStopSchedule = FeedbackDataFetcher.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, seq, firstStopNo, Config.pName);
                    }
                } catch (Exception e) {

                }
            } else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)) {

                int sequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = FeedbackDataFetcher.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
                        mStopInfo.stopLocationId, sequenceNo);

            } else if (mRouteIdStopLocationId.startsWith("lon")) {

                mStopArrivalTime = null;
                // lon needs the arrival zip path.
                if(Config.busArrivalZipFile != null && Config.busArrivalZipFile.size() > 0) {
                    mStopArrivalTime = new DownloadEstimateTime().downloadLondonStopArrivalTime(mStopInfo.stopId, Config.busArrivalZipFile.get(0) + "stoparrival");
                }
            } else if (mRouteIdStopLocationId.startsWith("nyc")) {
                CityGroupCheck.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("wdc")) {
                CityGroupCheck.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("wdt")) {
                CityGroupCheck.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("lot")) {
                CityGroupCheck.getLondonTubeData(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("ctaL")) {
                CityGroupCheck.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("syd")) {
                CityGroupCheck.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("cta")) {
                CityGroupCheck.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("edb")) {
                CityGroupCheck.downloadEstimateTimeEDBRouteId(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("oct")) {
                CityGroupCheck.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("dub") || mRouteIdStopLocationId.startsWith("iri")) {
                CityGroupCheck.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("tou")) {
                CityGroupCheck.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("bar")) {
                CityGroupCheck.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);

                int sequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = "";
            } else if (mRouteIdStopLocationId.startsWith("bru")) {

                CityGroupCheck.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
                int sequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = FeedbackDataFetcher.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
                        mStopInfo.stopLocationId, sequenceNo);
            } else if (mRouteIdStopLocationId.startsWith("ire")) {
                CityGroupCheck.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("wil")) {
                new GetWillingtonBusData().downloadEstimateTime(mRouteIdStopLocationId, null, null);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Non-empty timetables are cached with "<br>" for getView.
            String GFTSStopSchedule = "";
            if(mGFTSStopSchedule != null&&!mGFTSStopSchedule.isEmpty()) {
                GFTSStopSchedule = "<br>" + mGFTSStopSchedule;
                fullStopSchedule.put(mStopInfo.stopId, GFTSStopSchedule);
            }
            // Timetable branch: "2" plus HTML, or "2" with fallback text.
            if ( (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId) || mStopInfo.routeId.startsWith("lon")) {
                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mPlateNum.setVisibility(View.GONE);

                Drawable draw = activity.getResources().getDrawable(R.drawable.collapse);
                mHolder.mArrivalTimeImg.setBackground(draw);
                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);

                    try {
                        if(mStopSchedule != null&&!mStopSchedule.isEmpty()) {
                            mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopSchedule));
                            mHolder.item.nameEng = "2" + mStopSchedule;
                        } else {
                            mHolder.item.nameEng = "2";
                            mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<查詢逾時,請再試一次>", "<Timeout. Please try again!>"));
                        }
                    } catch (Exception e){
                    }

                } else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {

                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    if(mGFTSStopSchedule != null&&!mGFTSStopSchedule.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopSchedule));
                        mHolder.item.nameEng = "2" + mGFTSStopSchedule;
                    } else {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    }
                } else {
                    if(mStopArrivalTime == null||mStopArrivalTime.size() == 0) {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    } else {
                        String result1 = formatStopArrivalTime(mStopArrivalTime, mStopInfo.routeId);
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(result1));
                        mHolder.item.nameEng = "2" + result1;
                    }
                }
            } else {

                // to show realtime
                mHolder.mPlateNum.setVisibility(View.GONE);
                // Realtime branch: the row is marked "2", this stop refreshed, then queued for
                // further refreshes.
                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mArrivalTime.setVisibility(View.VISIBLE);
                mHolder.mArrivalTime.setText("▲");

                String tag = "2";
                Drawable image = activity.getResources().getDrawable(R.drawable.scheduleclose);
                mHolder.mArrivalTimeImg.setBackground(image);

                if (!RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

                mHolder.mArrivalTime.setVisibility(View.GONE);

                ArrayList<StopInfo> items = new ArrayList<StopInfo>();
                items.add(mStopInfo);
                Util.refreshArrivalTime(items);
                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
                mHolder.mFavorite.setVisibility(View.VISIBLE);
                if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) {
                    mHolder.mShowSchedule.setVisibility(View.VISIBLE);
                }
                if (!mStopInfo.routeId.startsWith("bru") && !mStopInfo.routeId.startsWith("wil")
                        && !mStopInfo.routeId.startsWith("ire") && !DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                        && !DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId) && !mStopInfo.routeId.startsWith("bar")
                        && !CityGroupCheck.isNYCGroupCity(mStopInfo.routeId)) {
                    if (!mStopInfo.routeId.startsWith("lot") && !mStopInfo.routeId.startsWith("ctaL")) {
                        if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {
                            String[] route = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (route.length >= 2) {
                                mHolder.mAdditionalMsg.setText(route[1] + "\n" + mStopInfo.platform);
                            } else if (route.length > 0) {
                                mHolder.mAdditionalMsg.setText(route[route.length - 1] + "\n" + mStopInfo.platform);
                            }
                        } else {
                            String[] route = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (route.length >= 2) {
                                mHolder.mAdditionalMsg.setText(route[1] + "\n" + noEnRoute);
                            } else if (route.length > 0) {
                                mHolder.mAdditionalMsg.setText(route[route.length - 1] + "\n" + noEnRoute);
                            }
                        }
                    } else if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopInfo.platform));
                    } else {
                        mHolder.mAdditionalMsg.setText(noEnRoute);
                    }
                } else {
                    String displayText;
                    if (mStopInfo.routeId.startsWith("bar")) {
                        displayText = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    } else {
                        displayText = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    }

                    if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {
                        if (mStopInfo.estimateTime == -98 && mStopInfo.platform != null && (DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))) {
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + mStopInfo.platform.split("@@")[1] + GFTSStopSchedule));
                        } else if (!mStopInfo.routeId.startsWith("wil") && !mStopInfo.routeId.startsWith("ire")) {
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + mStopInfo.platform + GFTSStopSchedule));
                        } else {
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + mStopInfo.platform.split("@@")[0] + GFTSStopSchedule));
                        }
                    } else {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + noEnRoute + GFTSStopSchedule));
                    }
                }
                mHolder.item.nameEng = tag;

                // Queued so background updates continue while expanded.
                HashSet<String> FullStopIds = new HashSet<String>();
                FullStopIds.add(mRouteIdStopLocationId);
                Config.downloadEstimateTime.addRouteIdToQueue(FullStopIds);

                if (mHolder.item.routeId.startsWith("nyc")) {
                    showItemArrivalTime(mStopInfo, mHolder, true);
                }
            }
        }
    }

    /**
     * Horizontal-mode schedule dialog for a stop.
     */
    private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean>{

        StopInfo mStopInfo;
        String mStopSchedule = "";

        public GetStopScheduleTask(ViewHolder holder) {
            mStopInfo = holder.item;
        }

        @Override
        protected void onPreExecute() {
            //set the progress bar view
            barProgressDialog = ProgressDialog.show(mContext,null,null,true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if (stopList != null) {
                        int firstStopNo = 10000;
                        for (StopInfo stopInfo : stopList) {
                            if (stopInfo.goBack.equals("1")) {
                                if (stopInfo.sequenceNo < firstStopNo) {
                                    firstStopNo = stopInfo.sequenceNo;
                                }
                            }
                        }
                        int seq = mStopInfo.sequenceNo;
                        if (mStopInfo.goBack.equals("1")) {
                            seq = seq - (firstStopNo + 1);
                        }
                        mStopSchedule = FeedbackDataFetcher.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, seq, firstStopNo, Config.pName);
                    }
                }
            } catch (Exception e){

            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                // show the stop schedule
                LayoutInflater inflater = activity.getLayoutInflater();
                View view;
                view = inflater.inflate(R.layout.adaptor_stopschedulehorizontal, null);


                builder.setView(view);

                TextView listAll = (TextView) view.findViewById(R.id.tvAdaptorStopScheduleContent);
                // Keeps links in the timetable clickable.
                listAll.setMovementMethod(LinkMovementMethod.getInstance());   // if not, not clickable

                mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
                listAll.setText(Html.fromHtml(mStopSchedule));

                view = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
                ((LinearLayout) view.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
                ((TextView) view.findViewById(R.id.tvCustomTitle)).setText(mStopInfo.name());
                builder.setCustomTitle(view);
                dialogArrivalTimeList = builder.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Views of one row, plus the StopInfo shown; listeners read item to act on the current stop.
     */
    public class ViewHolder {
        ImageButton mFavorite;

        // for MRT fare
        boolean bHasMRTFareInfo;
        TextView mRouteStopFareSection;
        LinearLayout mAdaptor;

        TextView mArrivalTime;
        RelativeLayout mArrivalTimeTvLine;
        TextView mArrivalTimeTvLineMain;
        TextView mArrivalTimeTvLineSub;
        ImageView mArrivalTimeImgTriangle;
        ImageView mArrivalTimeImgTriangleSrc;
        TextView mPlateNum;
        TextView mAdditionalMsg;
        RelativeLayout mllArrivalTime;
        RelativeLayout mllLinkedLine;
        ProgressBar mArrivalTimePb;
        LinearLayout mllParentArrivalTime;

        StopInfo item;

        ImageView mArrivalTimeImg;
        ImageView mArrivalTimeImgLine;
        TextView mStopName;

        TextView mPlatform;
        TextView mStopNo;
        TextView mBufferStart;
        TextView mBufferEnd;
        ImageButton mRefresh;
        ImageButton mShowSchedule;
        TextView mStopNameHead;
        LinearLayout mLlNextBusInfo;
        TextView mTvNextBusInfo1;
        TextView mTvNextBusInfo2;
    }
}
