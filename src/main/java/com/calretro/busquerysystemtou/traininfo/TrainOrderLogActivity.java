/*
 * Shows the booking-history records stored for one trail type and lets the user reopen a record in
 * TrainMapActivity. onCreate reads the caller's extras, labels the header row, shows a one-time
 * notice, scrolls a hint line, fills the list from WriteOrderLog.readHistoryLog and loads an ad.
 * Tapping a row saves the ID shown on screen and opens the record with URL type "2". A long press
 * offers delete or reorder, and reorder opens the record with an empty ID and URL type "1". The
 * handlers write the station, train and date fields first, and startOrderTicket then reads them to
 * build the Intent.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentShowTrainLogAlert;
import com.calretro.busquerysystemtou.recentinfo.RecentTrainOrderID;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TrainOrderLogActivity extends Activity 
{
	/**
	 * Stays true until the first onResume, so the list built in onCreate is not rebuilt straight
	 * away; every later resume reloads it.
	 */
	public boolean firstTime = true;
	public Activity activity;
	public Context context;
	public ListView lv;
	AdaptorTrainHistoryLog adapter;
	public String mTrailType;
	public String mPersonId;
	public String selectedDate;
	public String mLanguage;
	public String mFromStation;
	public String mToStation;
	public String mTrainNo;
	/**
	 * Static, so it is shared by all instances; onCreate resets it so that each new screen loads
	 * its ad once.
	 */
	public static boolean adsShowed = false;
	TextView tvAdaptorOCId;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_order_log);		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(TrainOrderLogActivity.this)));	
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		activity=this;
		context=this;
		Intent caller=getIntent();
		// A missing language falls back to "Zh_tw", which chooseLangText treats as Chinese.
		mLanguage=caller.getStringExtra("Language");
		if(mLanguage==null)
		{
			mLanguage="Zh_tw";
		}
		mTrailType=caller.getStringExtra("TRAILTYPE");
		mPersonId=caller.getStringExtra("PERSONALID");
		// A null ID becomes "" so the extras built later never carry null for it.
		if(mPersonId==null)
		{
			mPersonId="";
		}
		((TextView)findViewById(R.id.tvHistoryLogHeadDate)).setText(chooseLangText(mLanguage,"日期","Date"));
		((TextView)findViewById(R.id.tvHistoryLogHeadTrainNo)).setText(chooseLangText(mLanguage,"車次","TrainNo"));
		((TextView)findViewById(R.id.tvHistoryLogHeadOriginal)).setText(chooseLangText(mLanguage,"起點","Original"));
		((TextView)findViewById(R.id.tvHistoryLogHeadDestination)).setText(chooseLangText(mLanguage,"終點","Destination"));
		((TextView)findViewById(R.id.tvHistoryLogHeadClass)).setText(chooseLangText(mLanguage,"車種","Class"));
		Button btnInputHistoryId=(Button)findViewById(R.id.btnHistoryLogId);
		btnInputHistoryId.setText(chooseLangText(mLanguage,"身份證號碼","PassportID"));
		btnInputHistoryId.setOnClickListener(clickInputId);
		tvAdaptorOCId=(TextView)findViewById(R.id.tvHistoryLogId2);
		// Pre-fills the ID label with the last saved ID, or leaves it empty when none was saved.
		String recentId=RecentTrainOrderID.readRecentID();
		if(recentId!=null)
		{
			tvAdaptorOCId.setText(recentId);
		}
		else
		{
			tvAdaptorOCId.setText("");
		}
		lv=(ListView)findViewById(R.id.lvAdaptorTrainOrderLogList);
		getActionBar().setTitle(chooseLangText(mLanguage,"歷史訂票紀錄","Booking Records"));
		showAlertMessage();
		TextView tvHistoryHint=(TextView)findViewById(R.id.tvHistoryLogHint);
		// The "TRAILTYPE" extra must be present, because equals is called on it; any value other
		// than "TRA" gets the second hint.
		if(mTrailType.equals("TRA"))
		{
			tvHistoryHint.setText(chooseLangText(mLanguage, "點選紀錄可連結至台鐵官網查詢訂票代碼,按住紀錄不放可選擇重新訂票及刪除功能",
					"Click record to connect TRA website to inquiry booking code. Long press record for re-ordering ticket or deleting record"));
		}
		else
		{
			tvHistoryHint.setText(chooseLangText(mLanguage, "點選紀錄可連結至高鐵官網查詢訂票代碼,按住紀錄不放可選擇重新訂票及刪除功能",
					"Click record to connect THSR website to inquiry booking code.  Long press record for re-ordering ticket or deleting record"));
		}
		HorizontalScrollView sv=(HorizontalScrollView)findViewById(R.id.svHistoryLogHint);
		sv.setVisibility(View.VISIBLE);
		// Starts the scroll only after the hint text is set, because showAnimation sizes its
		// duration from that text.
		showAnimation(tvHistoryHint);
		adsShowed=false;
		showOrderLog();
		showADS();
	}	
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// The first resume directly follows onCreate, which has already built the list, so
			// only later resumes reload it.
			if(firstTime==false) showOrderLog();
			firstTime=false;
		}
		catch(Exception e)
		{
			
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId())
	    {
		    case android.R.id.home:
		        // call this to finish the current activity
		        finish();
		        return true;
	    	}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			String chooseMenuStr = chooseLangText(mLanguage,"請選擇功能","Choose one function");
			menu.setHeaderTitle(chooseMenuStr);
			menu.setHeaderIcon(R.drawable.ticket48);
			super.onCreateContextMenu(menu, v, menuInfo);
			switch (v.getId())
			{
				case R.id.lvAdaptorTrainOrderLogList:
					MenuInflater inflater= getMenuInflater();
					// The English menu is chosen only on an exact "En" match, not on the contains
					// test that chooseLangText uses.
					if(mLanguage.equals("En")==true)
					{
						inflater.inflate(R.menu.trainhistorylogmenuen, menu);
					}
					else
					{
						inflater.inflate(R.menu.trainhistorylogmenu, menu);
					}
					break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The position in the menu info indexes the adapter that showOrderLog or the delete branch
		// last installed.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ArrayList<HistoryLogInfo> infoList=null;
		switch (item.getItemId())
		{
			case R.id.trainhistorylogmenu_delete:
				// show() returns at once, so the deletion below runs without waiting for the
				// notice to be dismissed.
				showDeleteAlertMsg();
				HistoryLogInfo logInfoDelete=(HistoryLogInfo)adapter.getItem(info.position);			
				// A record is identified by its date together with its train ID.
				WriteOrderLog.deleteRecord(logInfoDelete.date, logInfoDelete.trainStation.trainId);
				// Reloads the list and pushes it into the existing adapter, so the list keeps its
				// listeners.
				infoList=WriteOrderLog.readHistoryLog(mTrailType, mLanguage,100);
				adapter.setData(infoList);
				adapter.notifyDataSetChanged();
				return true;
			case R.id.trainhistorylogmenu_reorder:
				HistoryLogInfo logInfo=(HistoryLogInfo)adapter.getItem(info.position);
				if(logInfo!=null)
				{
					// Reorder clears the saved person ID and uses URL type "1", unlike a plain
					// tap.
					mPersonId="";
					mFromStation=logInfo.trainStation.startStation;
					mToStation=logInfo.trainStation.endStation;
					mTrainNo=logInfo.trainStation.trainId;
					selectedDate=logInfo.date;
					startOrderTicket(mPersonId,"1");
				}
				return true;
			default:
				return super.onContextItemSelected(item);
	
		}
	}
	/**
	 * Builds a fresh adapter on each call and registers the long-press menu and the tap handler
	 * again.
	 */
	public void showOrderLog()
	{
		ArrayList<HistoryLogInfo> infoList=WriteOrderLog.readHistoryLog(mTrailType, mLanguage,100);
		adapter=new AdaptorTrainHistoryLog(activity,infoList,mLanguage);
		lv.setAdapter(adapter);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(clickOrderLog);
	}
	AdapterView.OnItemClickListener clickOrderLog=new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			HistoryLogInfo selectLog=(HistoryLogInfo)parent.getItemAtPosition(position);
			String currentId= tvAdaptorOCId.getText().toString();
			// The on-screen ID is saved as the recent ID before it is passed along.
			RecentTrainOrderID.writeRecentID(currentId);
			mPersonId=currentId;
			mFromStation=selectLog.trainStation.startStation;
			mToStation=selectLog.trainStation.endStation;
			mTrainNo=selectLog.trainStation.trainId;
			selectedDate=selectLog.date;
			startOrderTicket(mPersonId,"2");
		}
	};
	/**
	 * Reads the station, train and date fields set by the calling handler. For "TRA" the station
	 * names go into the Intent as they are. Otherwise each name becomes an index into the
	 * alphabetically sorted keys of TrainActivity.spStation's synonym map: the first key that
	 * contains the name wins. For example, with keys ["A","AB","B"] and from-station "B", "AB"
	 * matches first, so the index is 1.
	 */
	public void startOrderTicket(String personID,String urlType)
	{
		Intent intent=new Intent(context,TrainMapActivity.class);
		// -1 when the station is not found in the sorted list
		int fromStation=-1, toStation=-1;
		if(mTrailType.equals("TRA"))
		{
			intent.putExtra("fromstation", mFromStation);
			intent.putExtra("tostation", mToStation);
		}
		else
		{
			ArrayList<String> synonymKeyList=new ArrayList<String>();
			synonymKeyList.addAll(TrainActivity.spStation.getSynonymSet().keySet());
			Collections.sort(synonymKeyList,new Comparator<String>()
			{
		         @Override
		         public int compare(String station1, String station2)
		         {
				        return station1.compareTo(station2);
				 }
			});
			for(int i=0;i<synonymKeyList.size();i++)
			{
				if(synonymKeyList.get(i).contains(mFromStation)==true)
				{
					fromStation=i;
					break;
				}
			}
			for(int i=0;i<synonymKeyList.size();i++)
			{
				if(synonymKeyList.get(i).contains(mToStation)==true)
				{
					toStation=i;
					break;
				}
			}
			// Indexes are sent as strings, and "-1" is sent when no key matched.
			intent.putExtra("fromstation", fromStation+"");
			intent.putExtra("tostation", toStation+"");
		}
		intent.putExtra("PERSONALID", personID);
		intent.putExtra("trainno", mTrainNo);
		intent.putExtra("scheduledate", selectedDate);
		intent.putExtra("TRAILtype", mTrailType);
		intent.putExtra("Language", mLanguage);
		intent.putExtra("URLTYPE", urlType);
		// Stays "" for any URL type other than "1" or "2"; for "TRA" this extra carries the
		// language string instead of a URL.
		String orderURL="";
		if(urlType.equals("2"))
		{
			if(mTrailType.equals("TRA"))
			{
				orderURL=mLanguage;
			}
			else
			{
				orderURL="https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
			}
		}
		
		if(urlType.equals("1"))
		{
			if(mTrailType.equals("TRA"))
			{
				orderURL=mLanguage;
			}
			else
			{
				orderURL="https://irs.thsrc.com.tw/IMINT/";
			}
		}
		intent.putExtra("orderticket", orderURL);
		context.startActivity(intent);
	}
	public String chooseLangText(String language,String cht,String eng)
	{
		// Lowercases first and tests for a substring: "En" gives English, while "Zh_tw" becomes
		// "zh_tw", which has no "en", and gives Chinese.
		if(language.toLowerCase().contains("en"))
		{
			return eng;
		}
		else
		{
			return cht;
		}
	}
	public void showAnimation(TextView tv)
	{
		try
		{
			// Keeps the hint on one line so the animation can scroll it sideways.
			tv.setSingleLine(true);
			String orginStr=tv.getText().toString();
			Animation animLongLeftRight=AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
			// Adds 200 ms for each character past 15: a 40-character hint gives 25*200+10000 =
			// 15000 ms, and anything of 15 characters or fewer gets 10000 ms.
			int length=orginStr.length()-15;
			if(length<0)
			{
				length=0;
			}
			animLongLeftRight.setDuration(length*200+10000);        
			tv.startAnimation(animLongLeftRight);
		}
		catch(Exception e)
		{
			
		}
	}
	public void showADS()
	{
		String adIDString=getResources().getString(R.string.showads);
		// The ad view is hidden unless the "showads" resource is "1" and Config.SHOWADS is true.
		if(adIDString.equals("1")==false || Config.SHOWADS==false)
		{
			AdView mAdView = (AdView) this.findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
		else
		{
			// The flag keeps loadAd from running more than once per onCreate.
			if(adsShowed==false)
			{
				AdView mAdView = (AdView) this.findViewById(R.id.adView);
				mAdView.loadAd(Config.getAdquest());
				adsShowed=true;
			}
		}
	}
	public void showAlertMessage()
	{
		// Any stored value means the notice was already shown; the marker is written before the
		// dialog appears, so the notice appears only once.
		String hasShowedAlert=RecentShowTrainLogAlert.readRecentLanguage();
		if(hasShowedAlert!=null)
		{
			return;
		}
		RecentShowTrainLogAlert.writeRecentLanguage("1");
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setCancelable(false);
		alertbox.setTitle(Translation.translation("注意"));
		if(mTrailType.equals("TRA"))
		{
			alertbox.setMessage(chooseLangText(mLanguage,"歷史訂票紀錄僅代表曾經使用本APP連結至台鐵網站進行訂票動作，並不代表已成功完成訂票，訂票成功與否以台鐵網站訂票紀錄為準。","The records reveal you used this APP to connect to TRA website to booking ticket. They are not the same as TRA's booking records."));
		}
		else
		{
			alertbox.setMessage(chooseLangText(mLanguage,"歷史訂票紀錄僅代表曾經使用本APP連結至高鐵網站進行訂票動作，並不代表已成功完成訂票，訂票成功與否以高鐵網站訂票紀錄為準。","The records reveal you used this APP to connect to THSR website to booking ticket. They are not the same as THSR's booking records."));
		}
		
		
		alertbox.setPositiveButton(chooseLangText(mLanguage,"瞭解了","I understand that"), new DialogInterface.OnClickListener() {
	
		    // do something when the button is clicked
		    public void onClick(DialogInterface arg0, int arg1) {
		        arg0.cancel();
		}});
		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
		alertbox.create().show();
	}
	View.OnClickListener clickInputId=new View.OnClickListener()
	{
		public void onClick(View btn)
		{
			inputId();
			
		}
	};
	public void inputId()
	{
		try
		{
			final EditText taskEditText = new EditText(this);
			// Pre-fills the input with the last saved ID.
			String recentId=RecentTrainOrderID.readRecentID();
			if(recentId!=null)
			{
				taskEditText.setText(recentId);
			}
			taskEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			final AlertDialog titleDialog = new AlertDialog.Builder(this)
			
		    .setMessage(chooseLangText(mLanguage,"身份證號碼","PassportID"))
		    .setView(taskEditText)
		    .setPositiveButton(chooseLangText(mLanguage,"確認","Confirm"), new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int which)
		    	{ 
		    		// Confirm saves the text as the recent ID and updates the label that a later
		    		// tap reads; Cancel changes nothing.
		    		String id= String.valueOf(taskEditText.getText());
		    		RecentTrainOrderID.writeRecentID(id);
		    		tvAdaptorOCId.setText(id);
		    	}
		    })
		    .setNegativeButton(chooseLangText(mLanguage,"取消","Cancel"), null)		    
		    .create();
		    
		    	// Replaces the dialog's title with an inflated layout that has a colored
		    	// background.
		    	LayoutInflater inflater = getLayoutInflater();
				View view=inflater.inflate(R.layout.custom_title_busschedule, null);
				LinearLayout layoutCustomDialogTitle=((LinearLayout)view.findViewById(R.id.layoutCustomDialogTitle));
				layoutCustomDialogTitle.setBackgroundColor(Color.parseColor("#55aabb"));
				TextView tvCustomTitle=((TextView)view.findViewById(R.id.tvCustomTitle));
				tvCustomTitle.setText(chooseLangText(mLanguage,"請輸入身份證號碼","Input your passport ID"));
				titleDialog.setCustomTitle(view);
				titleDialog.show();
		}
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	
	public void showDeleteAlertMsg()
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setCancelable(false);
		alertbox.setTitle(Translation.translation("注意"));
		// Only the "TRA" trail type sets a message; other types get a title and a button only.
		if(mTrailType.equals("TRA"))
		{
			alertbox.setMessage(chooseLangText(mLanguage,"刪除僅會刪除本裝置上的訂票紀錄，並不會取消官網上的訂票，如欲取消訂票 ，請用取消訂票紀錄功能。","Delete logs will not cancel booking records in TRA/THSR Database. If you want to cancel booking, please use cancel booking record function"));
		}
		alertbox.setPositiveButton(chooseLangText(mLanguage,"瞭解了","I understand that"), new DialogInterface.OnClickListener() {
	
		    // do something when the button is clicked
		    public void onClick(DialogInterface arg0, int arg1) {
		        arg0.cancel();
		}});
		alertbox.setIcon(android.R.drawable.ic_dialog_alert);
		alertbox.create().show();
	}
}
