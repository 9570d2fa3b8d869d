package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.GetPermission;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ShowOneStopActivity;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.nearby.NearbyTypes;
import com.calretro.busquerysystemtou.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemtou.service.BusArrivalNotification;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{

	public int mMinutes;

	StopInfo mClickedStopInfo = null;
	AdaptorStopScheduleList stopArrivalTimeAdapter;
	AlertDialog.Builder builderSingleStopArrivalTime ;
	public View customTitleStopArrivalTime;
	public View dialogViewStopArrivalTime = null;
	DatePickerDialog dPicker ;
	Dialog dialogStopArrivalTime;



	HashMap<String, ArrayList<String>> mAllSchedule = null;
	String stopScheduleDate = "";
	String mUsedGoBack = "";
	public ArrayList<StopInfo> stopInfoList;
	String mLanguage;
	Activity activity;
	Context mContext;


	/**
	 * Centres the map on mClickedStopInfo and marks it with nearby stops of the same direction.
	 * Does nothing when no stop is clicked.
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
			// The clicked stop goes first; the loop skips its own sequenceNo in the same
			// direction, so it is not added twice.
			showedStopList.add(aClickedStopInfo);

			for (int i=0; i< stopInfoList.size(); i++) {
				StopInfo stopInfo = stopInfoList.get(i);
				// minGo ends as the smallest sequenceNo among goBack "1" stops in the whole list,
				// not just shown ones. It stays 10000 when there are none.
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

					// A stop is kept if it is under 500 from the clicked stop by GPSDistance, or
					// within sequecNumber positions of it. That is one stop each side for English
					// and two otherwise; for example, clicked stop 12 keeps 10 to 14.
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
	public void showMarkerInfo(GoogleMap mMap, ArrayList<StopInfo> showedStopList, int clickedSequenceNo, int busSequencNomin)
	{

		try {
			// Drops earlier markers so only this call's stops remain on the map.
			mMap.clear();

			double mCurrentLag = 0.0;
			double mCurrentLog = 0.0;
			double fsCurrentLag = 0.0;
			double fsCurrentLog = 0.0;

			try {
				// If activity is not a RouteStopActivity, or no location is known, the
				// current-location marker is placed at 0,0.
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

			// The loop runs one step past the list so the current-location marker is always added
			// last, after every stop marker.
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
				// The clicked stop is matched by sequenceNo alone; only same-direction stops reach
				// this list, so one stop matches.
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
					// Return-direction stops are renumbered to start at 1. For example, with
					// busSequencNomin 40, stop 42 is labelled [3].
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
			// Stored before the permission check because setArrivalTimeNotificationInside takes no
			// argument and reads mMinutes.
			mMinutes = minutes;

			GetPermission getPermission = new GetPermission();
			// Continues only when the permission helper returns true; otherwise no notification is
			// registered.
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
			// The key is "stopId:routeId" and the value is the minutes as text.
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
			String routeId = aStopInfo.routeId;
			// metro and ferry routes use a wider transfer radius
			double radius = 250.0;
			if (routeId.startsWith("tmr") || routeId.startsWith("kmr") || routeId.startsWith("tam")) {
				radius = 500.0;
			}
			String stopName = aStopInfo.name();
			String stopLocationId = aStopInfo.stopLocationId;
			ArrayList transferStopInfo = Util.getTransferStopInfo(aStopInfo.lat().doubleValue(), aStopInfo.log().doubleValue(), radius);
			// No activity starts when there are no transfer stops within the radius.
			if (transferStopInfo != null && !transferStopInfo.isEmpty()) {
				double stopLag = aStopInfo.lat();
				double stopLog = aStopInfo.log();
				Intent intent = new Intent(mContext, ShowOneStopActivity.class);
				String[] names = {Translation.translation("目前位置"), stopName};
				double[] lags = new double[2];
				double[] logs = new double[2];
				// Slot 0 is the current-location entry with 0,0 coordinates; slot 1 is the stop
				// itself.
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
		Intent intent = new Intent(mContext, NearbyActivity.class);
		intent.putExtra("lagitude", aStopInfo.lat());
		intent.putExtra("logitude", aStopInfo.log());
		intent.putExtra("Title", aStopInfo.name());
		intent.putExtra("Language", mLanguage);
		intent.putExtra("query", NearbyTypes.AllTypeName[0]);
		mContext.startActivity(intent);
	}

	public String formatStopArrivalTime(ArrayList<StopArrivalTime> fromTimeArray, String today) {
		StringBuilder stringBuilder = new StringBuilder();

		for (StopArrivalTime tmp :fromTimeArray)
		{

			// Adds "<br>" only between entries, so a single entry has no separator.
			if (!stringBuilder.toString().isEmpty()) {
				stringBuilder.append("<br>");
			}
			String time1 = tmp.arrivalTime;
			time1 = ShowDetailInfo.convertEstimateTime(time1, today);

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
		Date today = new Date();
		// Date.getYear counts from 1900 and getMonth from 0, hence the offsets; the result is
		// zero-padded yyyy-MM-dd.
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
			// With Sunday as first day, this yields 0 to 6 from Sunday. Otherwise it returns the
			// raw 1 to 7 value. A parse failure returns "0".
			int n=c.getFirstDayOfWeek();
			if (n==1) {
				dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;       //SUNDAY == 0, SATURDAY == 6
			} else {
				dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			}
		}catch(Exception ex)
		{
		}

		return ""+dayOfWeek;
	}

	public void showAllSchedule(StopInfo aStopInfo, String usedGoBack) {
		try {
			mUsedGoBack = usedGoBack;
			String firstTime = aStopInfo.platform;

			// A platform value shaped like "HH:mm" is used as the first time directly.
			if (firstTime != null && (firstTime.contains(":") && firstTime.length() == 5)) {

			} else {
				ArrayList<String> allStopSchedule = mAllSchedule.get(mUsedGoBack);

				// pick the first scheduled time not earlier than now
				if (allStopSchedule != null) {
					Date today = new Date();
					String time = String.format("%02d", today.getHours()) + ":" + String.format("%02d", today.getMinutes());
					for (String tmp : allStopSchedule) {
						// Plain string comparison works because both sides are zero-padded
						// "HH:mm".
						if (tmp.compareTo(time) >= 0) {
							firstTime = tmp;
							break;
						}
					}
				}

				// When no scheduled time is at or after now, the last time of the day is used
				// instead.
				if (firstTime == null || (!firstTime.contains(":") || firstTime.length() != 5)) {
					if (allStopSchedule != null && allStopSchedule.size() > 0) {
						firstTime = allStopSchedule.get(allStopSchedule.size() - 1);
					}
				}
			}

			stopScheduleDate = getToday();
			final Calendar c = Calendar.getInstance();


			// The picker opens on today, matching stopScheduleDate.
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
}
