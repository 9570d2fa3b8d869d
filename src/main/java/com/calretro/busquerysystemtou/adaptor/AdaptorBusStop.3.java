package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemtou.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentSayStopName;
import com.calretro.busquerysystemtou.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemtou.recentinfo.RecentShowNextBus;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> nearStopLocationId;
	public HashMap<String,HashSet<String>> mBusNearStopInfo;
	public ArrayList<String> mNextBusTime = null;
	int mShowType = 0;
	int mRecentFontIndex = 0;
	String mGoBack = null;
	String mHkSchedule = null;
	HashMap<String,ArrayList<String>> mAllSchedule = null;
	HashMap<String,String> mDirHasArrivalTime = null;
	HashMap<String,String> mHasStopSchedule = null;
	HashMap<String,String> mHasCarInfo = null;
	public HashMap<String,String> favoriteStop;
	EstimatedDepart mEstimatedDepart = null;
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
	boolean bShowEstimatedDepart = false;
	
	RouteStopActivity parentRouteStopActivity = null;
	
	Context mContext;
	Activity activity;


	int mCarInfoDateIndex = 0;
	Dialog dialogSelectStopArrivalTime;
	Dialog dialogPlateNumList;
	public Dialog dialogPlateNum;
	StopInfo mClickedStopArrivalTimeStopInfo;
	StopInfo mClickedStopInfo;
	public Dialog dialogXiaoMi;
	public String mClickedPlateNum = "";
	public String mClickedPlateNumRouteId;
	public  String mClickedPlateNumDate;

	
	
	boolean mShowHorizontal = false;//水平模式
	int selectedStop = -1;
	boolean mShowNextBusFlag = false;
	boolean bShowTravelTime = false;
	boolean bShowedClickPlateNumHint = false;
	String bHasPlateNumFlag = null;
	HashMap<String, Integer> mStopTravelTime = null;
	boolean bBoldFace = false;
	public String mNoCarInfoMsg = null;
	private CarInfo mFirstCarInfo = null;
	String mLanguage;
	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	
	View.OnClickListener clickYesterday = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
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
			recalculatTravelTime(position);
		}
	};
	
	View.OnClickListener clickCarInfoTracking = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
		}
	};
	
	View.OnClickListener clickGetOffNotification = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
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
						// This runs only after a click, by which time builder.show() below has set
						// dialogXiaoMi.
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
				dialogPlateNumList.dismiss();
				dialogPlateNum.dismiss();
				AdaptorCarLog.CarLog carLog = (AdaptorCarLog.CarLog) parent.getItemAtPosition(position);
				// Clears any stop and time picked earlier, so the new plate number's data is not
				// anchored to it.
				mFirstCarInfo = null;
				new loadCarInfoTask(mClickedPlateNumRouteId, carLog.plateNum, mCarInfoDateIndex, null, null).execute(new String[0]);
			}catch(Exception e){
				
			}
		}
	};
	
	View.OnClickListener clickTrainTransfer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new ShowDetailInfo().showTrainTransferMenu(mLanguage, activity, mContext, mClickedStopInfo.lat(), mClickedStopInfo.log(), mClickedStopInfo.name(), null, 0);
		}
	};
	
	View.OnClickListener clickHongKongRealtime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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
				// A missing value counts as off, so the first click turns reading on.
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
				// The direction separator row has no stop behind it.
				if(position == adaptorStopList.goBackIndex){
					return;
				}
				//goBackIndex 為去回程分隔列，其後的位置需減一
				int stopIndex = (adaptorStopList.goBackIndex != -1 && position > adaptorStopList.goBackIndex) ? position - 1 : position;
				StopInfo stopInfo = (StopInfo) stopList.get(stopIndex);
				mClickedStopArrivalTimeStopInfo = stopInfo;
				adaptorStopList.setSelectedIndex(position);
				adaptorStopList.notifyDataSetChanged();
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
				dialogSelectStopArrivalTime.dismiss();
				String arrivalTime = (String) adaptorStopArrivalTimeList.getItem(position);
				// The chosen stop and time become the anchor for the load below, which passes an
				// empty plate number.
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
	 * Reads stored display preferences first, then may change font index and horizontal mode from
	 * orientation and route support. Any exception in the two try blocks keeps whatever values
	 * were already set.
	 */
	public AdaptorBusStop(RouteStopActivity activity2, Context context, Activity activity, ArrayList<StopInfo> stopInfoAllList, ArrayList<String> nearStopLocationId, String _filter, HashMap<String,HashSet<String>> busNearStopInfo, ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer, int _showType, String language, String estimatedDepart){
        mRecentFontIndex = RecentFontSize.getFontIndex();
        bBoldFace = RecentBoldFace.getBoldFace();
        mShowHorizontal = RecentFontSize.getHorizontalFlag();
        RecentCustomRouteColor.readRouteColor();//讀取用戶定義路線顏色
        try{
        	String readMode = RecentAutoHorizontal.readRecentMode();//讀取自動切换模式
            Configuration config = context.getResources().getConfiguration();
            boolean isLandscape = false;

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            }
            if(stopInfoAllList.size()>0){
            	String routeId = stopInfoAllList.get(0).routeId;
            	
				// Horizontal mode is turned off when the stored font index does not support this
				// route.
				boolean okRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, routeId);
				if(mShowHorizontal && !okRouteId){
					mShowHorizontal = false;
				}
	            if(isLandscape){
	            	// In landscape, horizontal mode is forced only when the route supports it and
	            	// the auto mode setting is absent or "1".
	            	if(RecentFontSize.isSupportedHorizontalRouteId(routeId) && (readMode ==null || readMode.equals("1"))){
	            		mShowHorizontal=true;
	            		// Keeps the size step within the horizontal styles, e.g. stored index 4
	            		// gives horizontalStyleIndex + 1.
	            		mRecentFontIndex = RecentFontSize.horizontalStyleIndex + (mRecentFontIndex%3) ;
	            		
	            	}
	            }
            }

        }catch(Exception e){
        	
        }
        
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

        try{
        	if(stopInfoAllList != null && stopInfoAllList.size()>0){
        		boolean okRouteId = RecentFontSize.isSupportedRouteId(mRecentFontIndex, stopInfoAllList.get(0).routeId);
        		if(mShowHorizontal && !okRouteId){
        			mShowHorizontal = false;
        			// Maps the font index to one this route supports, so a horizontal index is not
        			// kept once horizontal mode is dropped.
        			mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(mRecentFontIndex, stopInfoAllList.get(0).routeId);
        		}
        	}
        	String showedHint = RecentShowClickPlateNumHint.readRecentLanguage();
        	// Any stored value, even "0", counts as the hint already shown.
        	if(showedHint != null){
        		bShowedClickPlateNumHint = true;
        	}else{
        		bShowedClickPlateNumHint = false;
        	}
        }catch(Exception e){
        	
        }
		
		// Language and filter must be set before setData, because setEstimatedDepart reads
		// mLanguage and mGoBack.
		mLanguage = language;
		
		this.activity = activity;
		this.mContext = context;
		this.mShowType = _showType;
		this.mGoBack = _filter;
		this.parentRouteStopActivity = activity2;
		favoriteStop = FavoriteStop.readFavoriteStop();//讀取收藏站牌
		this.setData(stopInfoAllList, nearStopLocationId, _filter, busNearStopInfo, routeFareBuffer, estimatedDepart);
	}
	
	/**
	 * An empty filter keeps every stop; otherwise only stops whose goBack equals it. The kept
	 * StopInfo objects are the caller's, so the plateNum edits below change them in the caller's
	 * list too.
	 */
	public void setData(ArrayList<StopInfo> stopInfoAllList, ArrayList<String> _nearStopLocationId, String _filter, HashMap<String,HashSet<String>> busNearStopInfo, ArrayList<RouteStopActivity.RouteFareBuffer> routeFareBuffer, String estimatedDepart){
		nearStopLocationId = _nearStopLocationId;
		mBusNearStopInfo = null;
		mRouteFareBuffer = routeFareBuffer;
		
		if(busNearStopInfo != null){
			// HashMap.clone is shallow; the inner HashSets are still shared with the caller.
			mBusNearStopInfo = (HashMap<String, HashSet<String>>) busNearStopInfo.clone();
		}
		

		stopInfoList = new ArrayList<StopInfo>();
		StopInfo stopInfo;
		for(int i=0; i<stopInfoAllList.size();i++){
			stopInfo = stopInfoAllList.get(i);
			if(((_filter.isEmpty()) || (stopInfo.goBack.equals(_filter)))){
				stopInfoList.add(stopInfo);
			}
		}
		//NYC 路線：plateNum 格式為 "xxx@yyy"，只保留 @ 前段，與前一站相同者清除
		String sameDistrictStopName = "";
		for(StopInfo si:stopInfoList){
			if((Pd.isNYCGroupCity(si.routeId)||si.routeId.startsWith("nyc")) && (si.plateNum != null)){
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

		// Next-bus times belong to the old list, so setNextBusTime must be called again after
		// setData.
		mNextBusTime=null;

		// Called last because it reads stopInfoList and mBusNearStopInfo set above.
		setEstimatedDepart(estimatedDepart);
	}
	
	public void setBusNearStopInfo(HashMap<String,HashSet<String>> busNearStopInfo){
		// Stores the given map itself, unlike setData, which stores a copy.
		mBusNearStopInfo = busNearStopInfo;
	}
	
	public void setShowTravelime(boolean _bShowTravelTime){		
		bShowTravelTime = _bShowTravelTime;
	}

	public void setStopTravelTime(HashMap<String, Integer> stopTravelTime){
		mStopTravelTime = stopTravelTime;
	}
	
	public void setNextBusTime(ArrayList<String> nextBusTime){
		// Shallow copy; a null argument throws.
		mNextBusTime = (ArrayList<String>) nextBusTime.clone();
	}
	
	public String getHasPlateNumFlag(){
		return bHasPlateNumFlag;
	}

	
	
	public void setNoCarInfoMsg(String msg){
		mNoCarInfoMsg = msg;
	}
	
	public void setAllSchedule(HashMap<String,ArrayList<String>> allSchedule, HashMap<String,String> dirHasArrivalTime, String hkSchedule, HashMap<String,String> hasStopSchedule, HashMap<String,String> hasCarInfo, HashMap<String, Integer> stopTravelTime){
		mAllSchedule = allSchedule;
		mDirHasArrivalTime = dirHasArrivalTime;
		mHkSchedule = hkSchedule;
		mHasStopSchedule = hasStopSchedule;
		mHasCarInfo = hasCarInfo;
		// Also replaces any map given earlier through setStopTravelTime.
		mStopTravelTime = stopTravelTime;
	}

	public void setEstimatedDepart(String estimatedDepart){
		mEstimatedDepart = new EstimatedDepart(estimatedDepart);
		// The departure estimate is computed only when bShowEstimatedDepart is set.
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
		if(mRouteFareBuffer == null) return false;
		for(RouteStopActivity.RouteFareBuffer buffer:mRouteFareBuffer){
			// Both ends are inclusive and direction must match, e.g. start 3 and end 6 cover
			// sequenceNo 3 to 6.
			if(buffer.goBack.equals(stop.goBack) && stop.sequenceNo>=buffer.start && stop.sequenceNo <= buffer.end){
				return true;
			}
		}
		return false;
	}
	public boolean isInFareBufferStart(StopInfo stop){
		if(mRouteFareBuffer == null) return false;
		for(RouteStopActivity.RouteFareBuffer buffer:mRouteFareBuffer){
			if(buffer.goBack.equals(stop.goBack) && stop.sequenceNo==buffer.start){
				return true;
			}
		}
		return false;
	}
	public boolean isInFareBufferEnd(StopInfo stop){
		if(mRouteFareBuffer == null) return false;
		for(RouteStopActivity.RouteFareBuffer buffer:mRouteFareBuffer){
			if(buffer.goBack.equals(stop.goBack)&& stop.sequenceNo==buffer.end){
				return true;
			}
		}
		return false;
	}
	
	public int toPixel(Context context, int dp){
		// Truncates toward zero, e.g. 10 dp at density 2.625 gives 26 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density);	
	}
	
	public void setSelected(int sel){
		selectedStop = sel;
	}
	/**
	 * "a<>b" gives {"a","b"} and "null<>b" gives {null,"b"}. Text without "<>", or starting with
	 * it, comes back whole with a null second part.
	 */
	static public String[] getNextBusInfo(String hkRealTime){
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
            	try{
            		if(carInfoArrivalTimeAdapter != null){
            			carInfoArrivalTimeAdapter.releaseTTS();
            		}
            		// Cleared so clickSayStopName does not reach an adapter whose speech engine
            		// was released.
            		carInfoArrivalTimeAdapter= null;
            	}catch(Exception e){
            		
            	}
            }
        };





	
}
