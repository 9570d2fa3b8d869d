package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystemtou.BasicMapDemoActivity;
import com.calretro.busquerysystemtou.MIUIUtils;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.SelectFavoriteStopFolder;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentXiaoMiServiceAlert;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * List adapter for a route's stops. It also hosts the stop menu, arrival reminders, schedule, fare
 * and plate-number dialogs, and receives the map callback.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{
	public ArrayList<StopInfo> stopInfoList; 
	public ArrayList<String> nearStopLocationId; 
	public HashMap<String, HashSet<String>> mBusNearStopInfo;
	
	
	public ArrayList<String> mNextBusTime = null;
	int mShowType = 0;
	int nShowedHintTimes = 0;
	public boolean bShowCarInfoHint = true;
    Context mContext;
    Activity activity;
    Dialog dialog;
    Dialog dialogArrivalTimeList;
    Dialog dialogSelectStopArrivalTime;
    Dialog dialogStopArrivalTime;
    public Dialog dialogPlateNum;
    Dialog dialogPlateNumList;
    public Dialog dialogXiaoMi;
    public View customTitleStopArrivalTime;
    public View dialogViewStopArrivalTime;
    TextView tvBottomHint;
    int mRecentFontIndex = 0;
    ProgressDialog barProgressDialog;
    public HashMap<String, String> favoriteStop;
    ViewHolder mClickedViewHolder;
    StopInfo mClickedStopInfo;
    StopInfo mClickedStopArrivalTimeStopInfo;
    View mClickedFavoriteStopView;
    String mGoBack = null;
    String mHkSchedule = null;
    String mStopSchedule = "";
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null;
    HashMap<String, String> mHasStopSchedule = null;
    HashMap<String, String> mHasCarInfo = null;
    ArrayList<String> mScheduleMsg = null;
    ArrayList<String> mFareInfoSrcList = null;
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogArrivalTime;
    String mStopScheduleDialogDirection;
    String stopScheduleDate = "";
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    public Integer mPlateNumHeight = null;
    String mUsedGoBack = "";
    HashMap<String, String> fullStopSchedule = new HashMap<String, String>();
    public int mMinutes;
    DatePickerDialog dPicker;
    
	AdaptorStopScheduleList stopArrivalTimeAdapter;
	AdaptorFareInfoList fareInfoAdapter;
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	
	AlertDialog.Builder builderSingleStopArrivalTime;
    
	public static String noEnRoute = "No current prediction";
	public static String noOtherRoute = "No other prediction";
	public static String noService = "No current prediction";
    String mLanguage;
    GoogleMap mMap = null;
    RouteStopActivity parentRouteStopActivity = null;
    int mCarInfoDateIndex = 0;
    public String mClickedPlateNum = "";
    boolean bShowedCarInfoHint = false;
    boolean mShowHorizontal = false;
    int selectedStop = -1;
    boolean mShowNextBusFlag = false;
    boolean bShowTravelTime = false;
    boolean bShowedClickPlateNumHint = false;
    String bHasPlateNumFlag = null;
    HashMap<String, Integer> mStopTravelTime = null;
    HashMap<String, Integer> mStopIdArrivalTime = null;
    boolean bBoldFace = false;
    public String mClickedPlateNumRouteId;
    public String mClickedPlateNumDate;
    public ArrayList<String> mClickedPlateNumList;
    public String mNoCarInfoMsg = null;
    private CarInfo mFirstCarInfo = null;
    
	ArrayList<StopInfo> mFareInfoStopInfoList = null;
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
	String mFareInfoDialogStopName;
	String mFareInfoDialogRouteId;
	String mFareInfoGoBack = null;
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;
	
	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	
	ListView lvStopList;
	ListView lvStopArrivalTimeList;
	EditText edCustomArrivalTime;
    /**
     * These stop-menu listeners all read mClickedStopInfo or mClickedViewHolder, so those fields
     * must be set before the menu dialog is shown.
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
			dialog.dismiss();
			// In horizontal layout the stop schedule is fetched directly for the clicked holder.
			// Otherwise it goes through enableDownloadLondonBusStatus with mode 1.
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
			try{
				Intent mIntent = new Intent(mContext, NearbyStreetViewActivity.class);
				// Extra keys are spelled as the receiving activity reads them, so they must not be
				// renamed on one side only.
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
				ArrayList<StopInfo> routeStop = new ArrayList<StopInfo>();
				// Only stops in the current direction (mGoBack) are plotted. Markers are numbered
				// from 1 in list order.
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
	    			// The focus is matched by sequenceNo. If the clicked stop is not in this
	    			// direction, focusIndex stays -1.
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
			try{
				// Favorites are re-read on dismiss because the folder dialog may have added or
				// removed this stop. The clicked button carries its StopInfo as its tag.
				favoriteStop = FavoriteStop.readFavoriteStop();
				View v = mClickedFavoriteStopView;
				StopInfo currentStop = (StopInfo)v.getTag();
					    		
				Drawable imageDrawable;
					    		
				// The key is "stopId:routeId", the same format that clickAddFavoriteStop passes to
				// the folder dialog. If the two differ, the icon never shows as a favorite.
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
			// The stop menu is closed before the folder picker opens. The icon is refreshed later
			// by onAddFavoriteStopDismissListener.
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
				// The float-window hint is shown only below API 26, on MIUI, when no recent XiaoMi
				// alert record exists and the permission is missing. Returning here means no
				// reminder list is offered until it is enabled.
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
				
				ArrayList<String> timeList = new ArrayList<String>();
				// Thirteen preset choices, 1, 3, 5 … 25 minutes, each computed as i*2+1. Changing
				// the count or step here also changes what clickSetArrivalTimeNotification derives
				// from the row position.
				for(int i = 0; i < 13; i++){
					// Any language code containing "en", in any case, gets English labels. All
					// others get Chinese.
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
				String strMinutes = edCustomArrivalTime.getText().toString();
				// Starts at -1 so that empty or non-numeric input falls into the warning toast
				// below. Zero and any positive value are accepted as they are.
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
			// Each row index maps to an odd minute count, so row 0 gives 1 minute and row 12 gives
			// 25 minutes. This must stay in step with the labels built in
			// clickBusStopArrivalNotification.
			setArrivalTimeNotification(position*2+1);
		}
	};
	
	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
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
			// DatePicker months are zero-based, hence the +1. Month and day are padded to two
			// digits, so month index 0 and day 5 become "-01-05" after the year.
			stopScheduleDate = selectedYear + "-"
					+String.format("%02d",(selectedMonth+1))+"-"+
					String.format("%02d", selectedDay);
			new DownloadAllScheduleTask().execute();
		}
	};
	
	
	View.OnClickListener clickBusSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(parentRouteStopActivity!=null)
				parentRouteStopActivity.showRouteSchedule();
		}
	};
	
	
	AdapterView.OnItemClickListener lvclickChangeDeparture = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if(stopArrivalTimeAdapter!=null){
				// The tapped row becomes the new starting point for the travel-time calculation,
				// and the list is redrawn to show it.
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
			dialogStopArrivalTime.dismiss();
		}
	};
	
	
	View.OnClickListener clickDirection = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try{
				ArrayList<String> dirList = new ArrayList<String>();
				Iterator iterator = ReadStopInfo.getStopInfoByRouteId(
						mStopScheduleDialogRouteId).iterator();
				boolean hasGo = false; 
				boolean hasBack = false;
				while(iterator.hasNext()){
					StopInfo eachStop = (StopInfo)iterator.next();
					// goBack "0" marks the outbound direction and "1" the return direction. Only
					// directions that actually have stops are offered.
					if(eachStop.goBack.equals("0")) hasGo = true;
					if(eachStop.goBack.equals("1")) hasBack = true;
				}
				String goPlan = "";
				String backPlan = "";
				RouteInfo route = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
				// Without route info the direction labels carry no endpoints. The return label
				// swaps departure and destination.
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
				ArrayList<String> arrivalTimeList = mAllSchedule.get(
						mStopScheduleDialogDirection);
				// A null or empty list for the chosen direction only shows a toast, and no dialog
				// opens.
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
				
				// A value of "2" for the direction selects the "approximate departure" title. Any
				// other value, or no entry, shows the list as a fixed timetable.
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
				String arrivalTime = ((Button)view).getText().toString();
				dialogArrivalTimeList.dismiss();
				// The list dialog closes even when the tapped button is blank. Only non-empty text
				// updates the chosen time and reloads the stop schedule.
				if(!arrivalTime.isEmpty()){
					mStopScheduleDialogArrivalTime = arrivalTime;
					new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, 
							mStopScheduleDialogDirection).execute();
				}
			}catch(Exception e){}
		}
	};
	
}
