package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.adaptor.AdaptorRouteList;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The routes through a place (the stops of StopInfoList, nearest first), each with its arrival
 * time at that stop, refreshed every Config.RefreshTime seconds. A row opens the route's stops at
 * that stop.
 */
public class RouteListActivity extends Activity {
	Context mContext;
	String mLanguage;
	double mLat, mLog;
	ArrayList<StopInfo> stopInfoList;
	ListView lv;
	AdaptorRouteList adapterRouteList;
	int refreshTimer;
	Timer timer1 = null, timer2 = null;
	private boolean onCreateFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateFlag = true;
		setContentView(R.layout.activity_route_list);
		ActivityUtil.setActionBar(this);
		mContext = this;

		Intent i = getIntent();
		mLat = i.getDoubleExtra(ShowDetailInfo.LAGITUDE, 0);
		mLog = i.getDoubleExtra(ShowDetailInfo.LOGITUDE, 0);
		stopInfoList = (ArrayList<StopInfo>) i.getSerializableExtra(ShowDetailInfo.STOPINFOLIST);
		if (stopInfoList == null) stopInfoList = new ArrayList<StopInfo>();
		mLanguage = ActivityUtil.getLanguage(i);
		String query = i.getStringExtra(ShowDetailInfo.QUERY);
		getActionBar().setTitle(query != null && !query.isEmpty() ? query : Translation.translation(mLanguage, "經過的公車路線", "Bus Routes"));

		lv = (ListView) findViewById(R.id.lvRouteList);
		adapterRouteList = new AdaptorRouteList(this, mContext, stopInfoList, mLanguage);
		lv.setAdapter(adapterRouteList);
		lv.setOnItemClickListener(clickRoute);
		if (stopInfoList.size() > 0 && Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
		}
		showADS();
		setupRefreshTimer();
	}

	AdapterView.OnItemClickListener clickRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			StopInfo st = (StopInfo) parent.getItemAtPosition(position);
			Intent intent = new Intent(mContext, RouteStopActivity.class);
			intent.putExtra("GoBack", Integer.parseInt(st.goBack));
			intent.putExtra("RouteID", st.routeId);
			intent.putExtra("StopID", st.stopId);
			intent.putExtra("HIGHLIGHTSTOPLO", st.stopLocationId);
			intent.putExtra("Lagitude", mLat);
			intent.putExtra("Logitude", mLog);
			intent.putExtra("Language", mLanguage);
			startActivity(intent);
		}
	};

	public void refresh() {
		Util.refreshArrivalTime(stopInfoList);
		adapterRouteList.setData(stopInfoList);
		adapterRouteList.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
			Config.downloadEstimateTime.clearDownloadQueue();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload();
			if (!onCreateFlag && stopInfoList.size() > 0) Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
		}
		onCreateFlag = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			cancelTimer();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every 500 ms: the countdown, and the list redrawn while the arrival times are still coming.
	 */
	public Handler refreshMsgHandler = new Handler() {
		int count = 0;

		@Override
		public void handleMessage(Message msg) {
			TextView tv = (TextView) findViewById(R.id.tvRouteListUpdateMsg);
			tv.setText(Translation.translation("離下次資料更新") + " " + refreshTimer + Translation.translation("秒"));
			if (refreshTimer > 0 && count == 0) refreshTimer--;
			count = 1 - count;
			if (!Config.getDownloadComplete(stopInfoList)) refresh();
		}
	};

	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};

	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshHandler.obtainMessage(1).sendToTarget();
			}
		}, refreshTimer * 1000, refreshTimer * 1000);
		timer2 = new Timer();
		timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshMsgHandler.obtainMessage(1).sendToTarget();
			}
		}, 500, 500);
	}

	public void cancelTimer() {
		if (timer1 != null) timer1.cancel();
		if (timer2 != null) timer2.cancel();
	}

	public void showADS() {
		ActivityUtil.showADS(this);
	}
}
