package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.BusScheduleActivity;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemtou.recentinfo.RecentXiaoMiServiceAlert;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over the stops of a route that also opens the schedule, driving-log and notice dialogs
 * for them. Every public entry point catches its own exceptions, so failures end the action
 * silently instead of reaching the caller.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    Dialog 		dialog;
    public Dialog 		dialogPlateNum;
    public Dialog		dialogXiaoMi;
    Context 			mContext;
    Activity 			activity;
    public ArrayList<StopInfo> stopInfoList;
    public boolean		bShowCarInfoHint = true;

    String				mHkSchedule = null;
    /**
     * Keyed by direction "0" or "1"; the value is a type code read in viewSchedule. While null,
     * viewSchedule does nothing.
     */
    HashMap<String,String> mDirHasArrivalTime = null;
    /**
     * Kept between calls of showCarInfo. A color of -1 marks the next call as being in the
     * "correct time window", which changes both the title prefix and where the list scrolls.
     */
    private CarInfo		mFirstCarInfo = null;
    public String 		mClickedPlateNum = "";
    String				mLanguage;
    int					mCarInfoDateIndex = 0;	// 0: today, 1: yesterday
    public  String 		mClickedPlateNumRouteId; 
    public  ArrayList<String>  mClickedPlateNumList; 
    public  String 		mNoCarInfoMsg = null;
    
    /**
     * Picks the direction that has data, then branches on its type code: "5" and "4" get their own
     * views and anything else gets the full schedule.
     */
    public void viewSchedule(StopInfo si){
        try{
            if (mDirHasArrivalTime == null)
                return;

            String dir = si.goBack;
            // Any direction other than "0" falls back to "0", so an unexpected value still tries
            // direction "0" before the toast.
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
            
            // A null value stored under the key throws on equals, and the outer catch ends the
            // call without a toast.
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
    
    /**
     * Ads load only when the string resource is "1" and Config.SHOWADS is set; otherwise the view
     * is hidden. A layout without adView throws, which is logged and ignored.
     */
    public void showADS(View v){
        
        // to show ads
        try{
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
    
    /**
     * Needs a non-empty stored schedule and at least one stop. The route is taken from the first
     * stop, so all stops are assumed to share it.
     */
    public void showHongkongBusSchedule(){
        try{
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
            // The raw "hkbus" resource is concatenated line by line as the page's CSS. A null read
            // gives an empty style block, not an error.
            String[] s1 = FileUtil.readLine(activity.getResources().openRawResource(
                    activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName())));
            
            if(s1 == null)
                s1 = new String[]{""};
            
            sb.append("<!DOCTYPE html><html><head><style>");
            for(int i = 0; i< s1.length; i++)
                sb.append(s1[i]);
            sb.append("</style></head><body>");
            sb.append(info);
            // The source link and license line are added only when a source survived the parsing
            // above.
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
    /**
     * Returns "MM-dd" in the device's local time for today, or for 24 hours earlier when index 1
     * is selected. For example, on 03-01 yesterday gives 02-28 or 02-29. getMonth is zero-based,
     * hence the +1. On failure it returns "".
     */
    public String getDate(){
        try{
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
    /**
     * Never returns null: a null array gives an empty list. If reading fails partway, the entries
     * read so far come back unsorted.
     */
    public ArrayList<String> getPlateNumList(JSONArray array){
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
            
    		// Plain String order, so "10" sorts before "9".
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
    /**
     * Builds and shows the driving-log dialog for today (dateIndex 0) or yesterday (1). The hint
     * flags and the date index are updated before any check, so they change even when there is no
     * log to show.
     */
    public void showCarInfo(String gmapRouteId, String dir, JSONObject allRows, int dateIndex, HashMap<String,Integer> mapStopNumToName, String subRoute){
        int nDirNumber = 0;
        try{
        	this.bShowCarInfoHint = false;
        	Config.nShowedCarInfoHint = 1000;
        	
        	if (mDirHasArrivalTime != null){
	        	if ( mDirHasArrivalTime.containsKey("0"))
	        		nDirNumber++;
	        	if (mDirHasArrivalTime.containsKey("1"))
	        		nDirNumber++;
        	}
        	
        	boolean bCorrectTimeWindow = false;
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
        	try {
        		// "n" is optional; when it is missing, the prefix simply stays empty.
        		String n = allRows.get("n").toString();
        		if (n.equals("1") && !bCorrectTimeWindow)
        			prefix = Translation.translation(mLanguage, "同時段", "");
        	}catch(Exception e){}
        	// "p", "car" and "l" are required. A missing key throws, and no dialog or toast
        	// appears.
        	String clickedPlatenumSuggestFromServer = allRows.getString("p");
        	
        	JSONArray allcarsRows = allRows.getJSONArray("car");

        	mClickedPlateNumRouteId = gmapRouteId;
        	// list all plate-num for choice
        	mClickedPlateNumList = getPlateNumList(allRows.getJSONArray("l"));
        	
        	// to install the information list
            carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity, mContext, gmapRouteId, allcarsRows, mLanguage, mapStopNumToName, nDirNumber, clickedPlatenumSuggestFromServer, mNoCarInfoMsg, mCarInfoDateIndex);

            View carInfoDialogView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            final AlertDialog.Builder adbCarInfoDialog;
            float fColWeight = 1;
            float fRowWeight = 0.9f;
            // The full-screen style takes its minimum size from the visible frame and uses 0.95 of
            // the screen height instead of 0.9. Otherwise the width is 0.99 of the screen.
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
            // Notification and speaker buttons apply only to today's log with a known direction.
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
            // Today, outside the correct time window, the list scrolls so about 7 past entries
            // show above the latest one. With n = 10 the selection is 3; with n below 7 it is 0.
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
                    
                    // Remembers the entry at index n+1 for the next call, or null when the list is
                    // not that long.
                    CarInfo ci = null;
                    if (carInfoArrivalTimeAdapter.carInfoList.size() > n+1){
                        ci = (CarInfo) carInfoArrivalTimeAdapter.getItem(n+1);
                    }
                    mFirstCarInfo = ci;
                }
                else if (mFirstCarInfo != null){
                	// Otherwise the list is realigned on the remembered car. Travel times are
                	// recomputed from that row, and it is shown 7 rows down unless its color is
                	// -1. For example, i = 4 gives -3, which is clamped to 0.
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
                // " and predictions" is added only for today outside the window, when the list
                // holds more rows than past logs.
                if (carInfoArrivalTimeAdapter.getCount() > n && dateIndex == 0 && bCorrectTimeWindow == false)
                	today = Translation.translation(mLanguage, "及將到站預測", " and predictions");
            }catch(Exception e){}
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
            // Set before the listeners so clickStopArrivalTime starts from the server's suggested
            // plate.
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
            		
            // Sized after show(), because the window layout is only applied once the dialog is
            // shown and would override earlier values.
            dialogPlateNum = adbCarInfoDialog.show();
            int width = (int)(activity.getResources().getDisplayMetrics().widthPixels*fColWeight);
            int height = (int)(activity.getResources().getDisplayMetrics().heightPixels*fRowWeight);
            dialogPlateNum.getWindow().setLayout(width, height);
            dialogPlateNum.setOnDismissListener(onClickCarInfoDismissListener);

            // The previous dialog is closed only after the new one is up.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

        }catch(Exception e){

        }

    }
    AdaptorCarInfo carInfoArrivalTimeAdapter;
    AdapterView.OnItemClickListener lvclickCarInfoItem = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			recalculatTravelTime(index);

		}
    };
    
    /**
     * Exceptions from the recalculation are dropped, and the list is not refreshed in that case.
     */
    public void recalculatTravelTime(int index){
    	if (carInfoArrivalTimeAdapter == null)
    		return;
    	try{
        	carInfoArrivalTimeAdapter.reCalculateTravelTime(index);
        	carInfoArrivalTimeAdapter.notifyDataSetChanged();
    	}catch(Exception e){
    	}
    }
    /**
     * Shown every time it is called, with no "seen" check. A checked box only stores "1", and
     * closing always goes on to onDisplayPopupPermission.
     */
    public void showArrivalServiceAlertXiaoMiHint(String NewUserTextCht, String NewUserTextEng){
        try{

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
                    // dialogXiaoMi is assigned by show() below, before any click can arrive.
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

    /**
     * Skipped once any value has been stored for this alert. It reuses the dialogXiaoMi field, so
     * its button dismisses whichever dialog that field holds last.
     */
    public void showArrivalServiceAlertMessage(String NewUserTextCht, String NewUserTextEng){
        try{
            if(RecentArrivalServiceAlert.readRecentLanguage() != null)
                return;
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            LayoutInflater adbInflater = activity.getLayoutInflater();

            adb.setCancelable(false);
            adb.create();

            View loginView = adbInflater.inflate(R.layout.adaptor_confirmdialog, null);
            adb.setView(loginView);

            TextView tvAdaptorConfirmDialog = (TextView)loginView.findViewById(R.id.tvAdaptorConfirmText);
            // Text goes through Html.fromHtml, so translations for this alert may contain markup;
            // the other hint shows plain text.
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
            
            // The hint picture is optional. Any failure loading it leaves the WebView hidden and
            // the dialog is still shown.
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
   
}
