/*
 * Builds and runs the custom color dialog. setCustomColor has two modes chosen by routeId: null
 * edits the shared color sets and shows five set selectors and a preview button, while non-null
 * edits one route's colors and hides both. The buttons reuse state saved on the instance, so they
 * work only after setCustomColor has run. Picking a set or resetting writes through the
 * RecentCustomColor and RecentCustomRouteColor stores, then reloads the adapter. Exceptions are
 * swallowed throughout.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.adaptor.AdaptorChangeColor;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomColor;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;

import java.util.ArrayList;
import java.util.HashSet;

public class SetCustomColor {
	AlertDialog dlgChangeColor;
	AdaptorChangeColor adapter;
	Context context;
	String mRouteId, mLanguage;
	Activity activity;
	TextView [] tvColorSet;
	
	public void setCustomColor(Activity activity, final Context context, String lang, final String routeId, DialogInterface.OnDismissListener listener)
	{
		try{
			mRouteId = routeId;
    		// route id not valid, exit
    		if(routeId != null &&
    				ReadBusInfoDB.getRouteInfo(routeId) == null)
    			return;
    			
    		this.context = context;
    		this.activity = activity;
    		this.mLanguage = lang;
    		
    		RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex);
    		
			// 產生設定自訂顏色的對話視窗
			AlertDialog.Builder alertCustomColor = new AlertDialog.Builder(context);

			// The adapter receives the route id, so its rows hold either that route's colors or
			// the current set's.
			adapter = new AdaptorChangeColor(context, activity, lang, mRouteId);

			LayoutInflater li = activity.getLayoutInflater();
			View simpleList = li.inflate(R.layout.activity_change_color, null);
			alertCustomColor.setView(simpleList);

			// Setup List View
			ListView listNewChangeColor = (ListView) simpleList.findViewById(R.id.lvChangeColor);
			listNewChangeColor.setAdapter(adapter);

			// 重置按鈕
			Button btnChangeColorReset = (Button) simpleList.findViewById(R.id.btnChangeColorDefault);
			btnChangeColorReset.setText(Translation.translation(lang, "預設值", "Default"));
			btnChangeColorReset.setOnClickListener(clickChangeColorDefault);

			// 取消
			Button btnChangeColorCancel = (Button) simpleList.findViewById(R.id.btnChangeColorCancel);
			btnChangeColorCancel.setText(Translation.translation(lang, "確定", "OK"));
			btnChangeColorCancel.setOnClickListener(clickChangeColorCancel);

			// 預覽
			Button btnChangeColorPreview = (Button) simpleList.findViewById(R.id.btnChangeColorPreview);
			btnChangeColorPreview.setText(Translation.translation(lang, "預覽", "Preview"));
			btnChangeColorPreview.setOnClickListener(clickChangeColorPreview);
			
			// 設定單一路線自訂顏色, 無法預覽
			if(mRouteId != null)
				btnChangeColorPreview.setVisibility(View.GONE);
			
			LinearLayout llChangeColorSet = (LinearLayout) simpleList.findViewById(R.id.llChangeColorSet);
			
			// 設定單一路線,不顯示組別設定
			if(mRouteId != null)
				llChangeColorSet.setVisibility(View.GONE);
			
			// Set Button
			Integer [] btnIds = {R.id.tvChangeColorSet1, R.id.tvChangeColorSet2, R.id.tvChangeColorSet3,
							   R.id.tvChangeColorSet4, R.id.tvChangeColorSet5};
			// Filled in both modes, although setupSetButton returns early for a single route.
			tvColorSet = new TextView[5];
			for(int i=0;i < btnIds.length;i++)
			{
				tvColorSet[i] = (TextView) simpleList.findViewById(btnIds[i]);
				tvColorSet[i].setOnClickListener(clickSetButton);
			}
			
			// Instruction
			TextView tvChangeColorInstruction = (TextView) simpleList.findViewById(R.id.tvChangeColorInstruction);
			if(mRouteId != null)
			{
				tvChangeColorInstruction.setText(Translation.translation(lang, "請設定路線名稱的文字或背景顏色", "Please set text color or background color of the route."));
			}
			else
				tvChangeColorInstruction.setText(Translation.translation(lang, "請設定各種到站時間及站牌名稱的文字或背景顏色,"
					+ "App可以儲存5組不同的顏色樣式,請任選一組使用,設定好可先預覽效果", "Please set text color or background color. "
					+ "App porvides 5 color sets. You can select any one of them to use."));
			
			// Must follow the loop above, which fills tvColorSet.
			setupSetButton();
			
			dlgChangeColor = alertCustomColor.show();
			
			// The listener is attached after show(), so it fires on the dismissal triggered by
			// clickChangeColorCancel.
			if(listener != null)
				dlgChangeColor.setOnDismissListener(listener);
		}catch(Exception e){}
	}
	
	// 重置該路線或所有站牌的文字或背景顏色
	View.OnClickListener clickChangeColorDefault = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Resets either this route's saved colors or the file of the currently selected
				// set, then reloads the adapter so the list shows defaults.
				String dbPath = RecentCustomColor.readSet();
				if(mRouteId != null)
				{
					RecentCustomRouteColor.removeRouteColor(mRouteId);
				}
				else
				{
					RecentCustomColor.deleteSettingFile(dbPath);
				}
				adapter.setupData();
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
			}
		}
	};
	// 設定完成
	View.OnClickListener clickChangeColorCancel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dlgChangeColor.dismiss();
		}
	};
	// 選擇自訂顏色組別
	View.OnClickListener clickSetButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tvSet = (TextView) v;
			// The button's visible text is stored as the set identifier that readSet later
			// returns, so labels must match stored names.
			RecentCustomColor.writeSet(tvSet.getText().toString());
			setupSetButton();
			adapter.setupData();
			adapter.notifyDataSetChanged();
		}
	};
	
	// 預覽自訂顏色效果
	View.OnClickListener clickChangeColorPreview = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			previewCustomColor(context, mLanguage);
		}

	};
	
	public void setupSetButton()
	{
		try{
			if(mRouteId != null)
				return;
			
			String nowSet = RecentCustomColor.readSet();
			for(int i=0;i < tvColorSet.length;i++){
				// The selected set gets the green circle and every other set the plain one.
				if(tvColorSet[i].getText().toString().equals(nowSet))
				{
					tvColorSet[i].setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybiggreen));
				}
				else
					tvColorSet[i].setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybig));
			}
		}catch(Exception e){}
	}	
	
	/**
	 * Opens RouteStopActivity on a random route as a live sample of the current colors; nothing
	 * opens if no route qualifies.
	 */
	public static void previewCustomColor(Context context, String lang)
	{
		try{
			ArrayList<String> routeList = new ArrayList<String>(); 
			for(String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList)
			{
				// Only routes with more than 35 stops qualify, capped at the first 50 met in the
				// set's iteration order, so the preview shows a long stop list.
				if(ReadStopInfo.getStopInfoByRouteId(routeId).size() > 35 && routeList.size() < 50)
				{
					routeList.add(routeId);
				}
			}
			
			ArrayList<StopInfo> stopInfoList = null;
			if(routeList.size() > 0)
				stopInfoList = ReadStopInfo.getStopInfoByRouteId(
					routeList.get((int) (Math.random() * routeList.size()) % routeList.size()));

			if(stopInfoList != null && stopInfoList.size() > 0)
			{
				String routeID = stopInfoList.get(0).routeId;
				// goBack is stored as text and sent as an int extra; a non-numeric value throws,
				// the exception is swallowed, and nothing opens.
				int goBack = Integer.parseInt(stopInfoList.get(0).goBack);

				Intent webStopActivity = new Intent(context, RouteStopActivity.class);
				webStopActivity.putExtra("GoBack", goBack);
				webStopActivity.putExtra("RouteID", routeID);
				webStopActivity.putExtra("Language", lang);
				
				context.startActivity(webStopActivity);
			}
		}catch(Exception e){}
	}	
}
