/*
 * Fetches a walking route between two points on a background task and then opens
 * BasicMapDemoActivity with markers and a polyline for it. processWalkPath stores the endpoints,
 * stop name and language in public fields and starts ProcessWalkTask. The task shows a spinner,
 * queries walking directions, may download a fallback path into mPolyLineWalkPath, and passes the
 * first parsed direction item, or null, to showStopWalkPathOnMap. That method reads the same
 * fields, so processWalkPath must set them before it runs.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquerysystemtou.adaptor.AdaptorDirection;
import com.calretro.busquerysystemtou.adaptor.AdaptorDirection.DirectionItemInfo;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

//讀取並顯示步行路線
public class ShowStopWalkPath 
{
	public ProgressDialog barProgressDialog;
	public Context mContext;
	public Activity mActivity;
	public String mStopName;
	public String mLanguage;
	public double mLat;
	public double mLog;
	public double mLat2;
	public double mLog2;
	public boolean bReverseFocus;
	/**
	 * Filled only by the fallback download. In the no-direction case its first two values are
	 * shown as distance in metres and walking time in minutes, and the rest are coordinates for
	 * the line.
	 */
	public ArrayList<Double> mPolyLineWalkPath = null;
	
	
	public ShowStopWalkPath()
	{
	}
	
	/**
	 * Keeps the current position as the first marker.
	 */
	public void processWalkPath(Context context,Activity activity,String stopName,double lat,double log,double lat2,double log2,String language)
	{
		processWalkPath(context,activity,stopName,lat,log,lat2,log2,language,false);
	}
    
    public void processWalkPath(Context context,Activity activity,String stopName,double lat,double log,double lat2,double log2,String language,boolean reverseFocus)
    {
    	ProcessWalkTask task = new ProcessWalkTask();
    	ArrayList<Double> arg = new ArrayList<Double>();
    	mContext = context;
    	mActivity = activity;
    	mStopName = stopName;
    	mLanguage = language;
    	bReverseFocus = reverseFocus;
    	mLat = lat; mLog = log; mLat2 = lat2; mLog2 = log2;
    	arg.add(lat); arg.add(log); arg.add(lat2); arg.add(log2);
    	task.execute(arg);
    }

    //顯示站牌步行地圖路線
	public void showStopWalkPathOnMap(Context context,DirectionItemInfo diInfo)
	{
		// With no parsed direction, only two markers are drawn: the current position and the stop.
		// bReverseFocus swaps them so the stop becomes marker [1] at index 0.
		if (diInfo == null)
		{
			String stopName[] = new String[2];
			double lagitude[] = new double[2];
			double logitude[] = new double[2];
			if(bReverseFocus)
			{
				stopName[1] = "[" + 2 + "] " + Translation.translation("目前位置");
				lagitude[1] = mLat; logitude[1] = mLog;
				stopName[0] = "[" + 1 + "] " + mStopName;
				lagitude[0] = mLat2; logitude[0] = mLog2;
			}
			else
			{
				stopName[0] = "[" + 1 + "] " + Translation.translation("目前位置");
				lagitude[0] = mLat; logitude[0] = mLog;
				stopName[1] = "[" + 2 + "] " + mStopName;
				lagitude[1] = mLat2; logitude[1] = mLog2;
			}
			Intent intent = new Intent(context,BasicMapDemoActivity.class);
			
			// More than two values means coordinates follow the distance and time; e.g. eight
			// values give a six-value polyline, each entry tagged with the final icon.
			if(mPolyLineWalkPath!=null && mPolyLineWalkPath.size() >2)
			{
				double polyLine[] = new double[mPolyLineWalkPath.size()-2];
				int polyLineTypes[] = new int[mPolyLineWalkPath.size()-2];
				
				for(int j=2;j<mPolyLineWalkPath.size(); j++)
				{
					polyLine[j-2] = (double)mPolyLineWalkPath.get(j);
					polyLineTypes[j-2] = R.layout.map_icon_final;
				}
				
				String msg = String.format("距離:%.0f 公尺\n步行時間:%.0f分",(double)mPolyLineWalkPath.get(0),(double)mPolyLineWalkPath.get(1));
				intent.putExtra("ExtraMsg",msg);

				intent.putExtra("PolyLine",polyLine);
				intent.putExtra("PolyLineTypes", polyLineTypes);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("ShowLine", true);
			}
			intent.putExtra("Title", mStopName + " " + Translation.translation("站牌位置"));
			intent.putExtra("StopName",stopName);
			intent.putExtra("Lagitude", lagitude);
			intent.putExtra("Logitude", logitude);
			intent.putExtra("KeepSnippet",true);
			intent.putExtra("DetailMarker",true);
			intent.putExtra("LocationIcon",true);
			context.startActivity(intent);
		}
		else
		{
			ArrayList<LatLng> stepLocations = diInfo.stepLocations;
			double polyLine[] = diInfo.polyLine;
			ArrayList<String> stepTypes = diInfo.stepTypes;
			ArrayList<String> stepRoutes = diInfo.stepRoutes;
			// Step locations come in pairs, so each pair is one step, and one extra marker is
			// added for the stop; e.g. six locations give three steps and four markers. Fewer than
			// two locations leave nothing to draw and no map is opened.
			int nItemCount = (stepLocations.size()/2) + 1;
			if(nItemCount <= 1) return;
			int polyLineTypes[] = new int[nItemCount];
			String stopName[] = new String[nItemCount];
			double lagitude[] = new double[nItemCount];
			double logitude[] = new double[nItemCount];
			int i;
			for(i=0;i<stepTypes.size() && i<(nItemCount-1);i++)
			{
				String strType = (String)stepTypes.get(i);
				if(strType.equals("WALK")) polyLineTypes[i] = R.layout.map_icon_walk;
				else if(strType.equals("SUBWAY")) polyLineTypes[i] = R.layout.map_icon_metro;
				else if(strType.equals("TRAIN")) polyLineTypes[i] = R.layout.map_icon_train;
				else if(strType.equals("FERRY")) polyLineTypes[i] = R.layout.map_icon_ferry;
				else if(strType.equals("BUS")) polyLineTypes[i] = R.layout.map_icon_bus;
				else polyLineTypes[i] = R.layout.map_icon_final;
			}
			// After the loop, i is the last slot, which always gets the final icon.
			polyLineTypes[i] = R.layout.map_icon_final;

			// Each step marker sits at the first location of its pair. The first is labelled as
			// the current position, non-walking steps get the translated ride prefix before the
			// route, and walking steps show the route text alone.
			for(i=0;i<stepLocations.size()/2;i++)
			{
				String strType = (String)stepTypes.get(i);
				if(i==0) stopName[i] = "[" + (i+1) + "] " + Translation.translation("目前位置");
				else if(!strType.equals("WALK")) stopName[i] = "["+(i+1) + "] " + Translation.translation("搭") + (String)stepRoutes.get(i);
				else stopName[i] = "[" + (i+1) + "] "+ (String)stepRoutes.get(i);
				lagitude[i] = stepLocations.get(i*2).latitude;
				logitude[i] = stepLocations.get(i*2).longitude;
			}
			// The stop marker uses the last location, the end of the final step; with six
			// locations i is 3, so index 5 is read.
			stopName[i] = "["+(i+1) + "] "+ mStopName;
			lagitude[i] = stepLocations.get(i*2-1).latitude;
			logitude[i] = stepLocations.get(i*2-1).longitude;
			
			// When a fallback path exists, it replaces the direction's polyline with every value
			// of the list.
			if(mPolyLineWalkPath!=null)
			{
				polyLine = new double[mPolyLineWalkPath.size()];
				for(i=0;i<mPolyLineWalkPath.size();i++)
				{
					polyLine[i] = (double)mPolyLineWalkPath.get(i);
				}
			}
			
			Intent intent = new Intent(context,BasicMapDemoActivity.class);
			intent.putExtra("Title", mStopName + " " + Translation.translation("站牌位置步行路線"));
			intent.putExtra("StopName",stopName);
			intent.putExtra("Lagitude", lagitude);
			intent.putExtra("Logitude", logitude);
			// The map is focused on the first marker.
			intent.putExtra("FocusLagitude", lagitude[0]);
			intent.putExtra("FocusLogitude", logitude[0]);
			intent.putExtra("PolyLine",polyLine);
			intent.putExtra("PolyLineTypes", polyLineTypes);
			intent.putExtra("DetailMarker",true);
			intent.putExtra("ShowLine", true);
			context.startActivity(intent);
		}
    }
	
	//產生步行資料
	private class ProcessWalkTask extends AsyncTask<ArrayList<Double>,Void, String>
	{
		
		@Override
        protected void onPreExecute() 
		{
			// A spinner with a transparent background covers the screen while the route loads.
			barProgressDialog = ProgressDialog.show(mContext, null,null,true);  
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);// 載入旋轉圖
        }
		
		@Override
		protected String doInBackground(ArrayList<Double>... values)
		{
			ArrayList<Double> endPoint = values[0];
			QueryDirection qd = new QueryDirection(mLanguage);
			qd.queryDirectionRouteInfo(endPoint.get(0),endPoint.get(1),endPoint.get(2),endPoint.get(3),"walking",false);
			String jsonData = qd.toString();
			
			//額外嘗試使用MapQuest引擎取得路線資訊
			mPolyLineWalkPath = null;
			// The fallback runs only when the directions query returned an empty, non-null string
			// and MapQuest is enabled; mPolyLineWalkPath is cleared first so an old path is not
			// reused. A language containing "tw" in any case sends zh_TW, any other sends null.
			if (jsonData != null && jsonData.isEmpty() && Config.enableMapQuest)
			{
				String strLang = mLanguage.toLowerCase().contains("tw")? "zh_TW" : null;
		        
				ArrayList<Double> routePath = EstimateTimeProvider.downloadRoutePath(strLang,endPoint.get(0),endPoint.get(1),endPoint.get(2),endPoint.get(3));
				if(routePath!=null && routePath.size()>0) mPolyLineWalkPath = routePath;
			}
			return jsonData;
		}
		
		 @Override
		protected void onPostExecute(String result)
		 {
			
			 // Closing the spinner has its own try, so a failure there still lets the map open.
			 try
			 {
				//關閉process dialog
		        if(barProgressDialog!= null && barProgressDialog.isShowing()) barProgressDialog.dismiss();
			 }catch(Exception ex){}
			
			 // Only the first parsed direction item is shown; with none, the two-marker view is
			 // used.
			 AdaptorDirection adaptor = new AdaptorDirection(mContext,mActivity,result,mLanguage);
			 if(adaptor.getCount()>0) 
			 {
				 DirectionItemInfo diInfo = (DirectionItemInfo)adaptor.getItem(0);
				 showStopWalkPathOnMap(mContext,diInfo);
			 }
			 else
			 {
				showStopWalkPathOnMap(mContext,null);
			 }
		 }
	}
	
}
