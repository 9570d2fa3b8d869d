package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquerysystemtou.BasicMapDemoActivity;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.CarTracking;
import com.calretro.busquerysystemtou.recentinfo.RecentCarTrackingServiceAlert;
import com.calretro.busquerysystemtou.service.CarTrackingNotification;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Activity activity;
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	Context mContext;
	public Dialog dialogXiaoMi;
	Dialog dialogSelectStopArrivalTime;
	TextView tvBottomHint;
	ProgressDialog barProgressDialog;
	/**
	 * This starts as an empty string rather than null, so it can be compared before any plate is
	 * clicked.
	 */
	public String mClickedPlateNum="";
	public String mClickedPlateNumRouteId;
	boolean bShowedClickPlateNumHint = false;
	String bHasPlateNumFlag = null;
	Dialog dialogPlateNumList;
	HashMap<String, Integer> mStopIdArrivalTime = null;
	String mLanguage;
	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	ListView lvStopList;
	ListView lvStopArrivalTimeList;
	/**
	 * Fetches one stop's logged arrival times for one route and date, and puts them into the
	 * right-hand list of the open dialog. A progress spinner covers the fetch.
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
			// The spinner uses a transparent window with a custom layout, so only the progress bar
			// is visible.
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
				// A failed fetch comes back as null and is shown as an empty list. This still
				// replaces the adapter's data.
				if(arg0 == null) {
					arg0 = new ArrayList<String>();
				}
				if(adaptorStopArrivalTimeList != null) {
					// The hint text and alignment change only when at least one arrival time came
					// back.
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

	/**
	 * Builds the two-column dialog. Stops are on the left, and the arrival-time column starts
	 * empty.
	 */
	public void showStopArrivalTimeList(String routeId, String stopId) {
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
				// A "GoBack" label row goes in only where the direction flag changes between
				// neighbouring stops. The empty starting flag means no label is ever put before
				// the first stop.
				if (!goBackFlag.isEmpty() && !goBackFlag.equals(stopInfo.goBack)) {
					arrStops.add(Translation.translation(mLanguage,"返程", "GoBack"));
					// i counts source stops, not display rows. At the first change, exactly i stop
					// rows come before the label, so i is also the label's row. For example, flags
					// 0,0,0,1,1 put stops in rows 0 to 2 and the label in row 3, with i equal to
					// 3.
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

			// Any nonzero date index titles the dialog as yesterday.
			if (mCarInfoDateIndex != 0)
				todayOrYesterday = Translation.translation(mLanguage,"昨日", "Yesterday");
			titleText.setText(Translation.translation(mLanguage,(todayOrYesterday + "各站到站時間"),
					(todayOrYesterday + "Stop ArrivalTime " + todayOrYesterday)));
					
			builder.setCustomTitle(title);			
			dialogSelectStopArrivalTime = builder.show();
			// The dialog uses the full screen width and 80% of its height. A 1080x1920 display
			// gives 1080x1536.
			int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels*1.0F);
			int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels*0.8F);
			dialogSelectStopArrivalTime.getWindow().setLayout(width, height);
		} catch (Exception e) {

		}
	}

	int mCarInfoDateIndex = 0; //0: today, 1:yesterday;
	private CarInfo mFirstCarInfo = null;
	
	Button.OnClickListener clickCarInfoTracking = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
			}
		};
	
	public void getOnOffNotification() {
		BusPositionNotification busPosNotification = new BusPositionNotification();
		
		busPosNotification.setupBusPositionNotification(activity, mContext, mLanguage, mClickedPlateNumRouteId, mClickedPlateNum);
	}

	public void showCarInfoHint(String bHasPlateNum) {
		try {
			bHasPlateNumFlag = bHasPlateNum;
			// The flag is stored before this early return, so it is kept even when no hint is
			// shown. The counter advances only past this check.
			if(!bShowedClickPlateNumHint)
				return;
			// The toast fires only when the shared counter is exactly 30. Every later call moves
			// past 30, so it shows once per counter lifetime.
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
			// The counter stops at 2. The toast shows only on the first call (counter 0), the
			// second call only increments, and later calls do nothing.
			if (Config.nShowDrivingLogHint < 2) {
				if(Config.nShowDrivingLogHint == 0)
				{
					Toast toast;
					// A null stopName selects the stop-name hint. Any other value selects the
					// track-button hint.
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
    /**
     * Shows each plate's log in a picker list. The Go and Back headers are hidden when no entry
     * carries direction flag "0" or "1" respectively.
     */
    public void showCarLog(final String date, final HashMap<String, HashMap<String, ArrayList<String>>> data) {
		try {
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
    	// This does nothing until an arrival-time adapter exists.
    	if(carInfoArrivalTimeAdapter != null)
    	carInfoArrivalTimeAdapter.showStopArrivalNotification();
	}
    
    public void showCarTrackingServiceAlertMessage(String message, String englishMessage) {
    	try {
			// A non-null stored value is what the "never show again" box writes. Once it is set, a
			// short toast replaces the dialog.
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
			// The checkbox rides on the button's tag so the click handler can read its state from
			// the clicked view.
			btnOk.setTag(noHintCheckBox);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) ((View) v).getTag();
					if (checkBox.isChecked()) {
						RecentCarTrackingServiceAlert.writeRecentLanguage("1");
					}
					// The field is assigned by builder.show() below. The button can only be
					// clicked after that, so the field is set by then.
					dialogXiaoMi.dismiss();
				}
			});

			// This has its own try so that a failure loading the hint picture still lets the
			// dialog show.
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
			if (carInfoArrivalTimeAdapter == null)
				return;
			// The refresh is skipped while yesterday's data is shown, or when the first car's
			// color is -1.
			if((mFirstCarInfo != null  && mFirstCarInfo.color == -1) || mCarInfoDateIndex != 0)
				return;
			carInfoArrivalTimeAdapter.resetData();
			carInfoArrivalTimeAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		
	}
    /**
     * Registers the car for tracking and starts the notification service before the notice, so the
     * notice describes a service that is already running.
     */
    public void carTracking(String routeId, String plateNum) {
    	CarTracking.add(routeId, plateNum);
    	CarTrackingNotification.startService(mContext);
    	showCarTrackingServiceAlertMessage(
    			"公車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態位置</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務"			
    			,"Car tracking information is shown on screen top notification bar. Car position is dynamically updated even if APP is closed.\nNote: Please turn off this function when you don't need this background service.");
    }
	public void startPlateNumMap(Context context, StopInfo stopInfoItem, String plateNum) {
		try {

			Intent intent = new Intent(context, BasicMapDemoActivity.class);
			ArrayList<BusLocationInfo> busLocationInfos= new ArrayList<BusLocationInfo>();
			
			ArrayList<StopInfo> allStopInfoItems = ReadStopInfo.getStopInfoByRouteId(stopInfoItem.routeId);
			ArrayList<StopInfo> stopInfoItems = new ArrayList<StopInfo>();
			// Only stops in the same direction as the clicked stop are passed to the map.
			for(StopInfo stopInfo:allStopInfoItems) {
				if(stopInfo.goBack.equals(stopInfoItem.goBack))
					stopInfoItems.add(stopInfo);
			}
			// goBack must parse as an int. A non-numeric flag throws here, the outer catch
			// swallows it, and no map opens.
			BusLocationInfo busLocationInfo = new BusLocationInfo(plateNum,0.0,0.0,Integer.parseInt(stopInfoItem.goBack),"","REALTIME");
			busLocationInfos.add(busLocationInfo);
			String[] stopName = new String[stopInfoItems.size()];
			double lagitude[] = new double[stopInfoItems.size()]; // 纬度
			double logitude[] = new double[stopInfoItems.size()];
			String stopID[] = new String[stopInfoItems.size()];
			for(int i=0;i<stopInfoItems.size();i++) {
				// Map labels are numbered from 1 in list order, for example "[1] name", not by
				// sequenceNo.
				stopName[i] = "["+(i+1)+"] "+stopInfoItems.get(i).name();
				lagitude[i] = stopInfoItems.get(i).lat();
				logitude[i] = stopInfoItems.get(i).log();
				stopID[i] = stopInfoItems.get(i).stopId;
			}
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfoItem.routeId);
			String routeName = routeInfo.name;
			String routeOD = "";
			// Direction "0" shows the destination and any other flag shows the departure, after
			// "往".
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
		// The row position doubles as its id.
		return arg0;
	}
	
	public void showItemArrivalTime(final StopInfo stopInfoItem, final ViewHolder viewHolder, final boolean bShowCarInfo) {	
	}
}
