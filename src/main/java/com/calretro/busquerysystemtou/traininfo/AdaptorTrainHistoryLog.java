/*
 * Binds a list of HistoryLogInfo to rows of five TextViews, one per booking record, reusing
 * inflated rows through a ViewHolder stored as the view's tag. setData only swaps the list, so
 * callers must call notifyDataSetChanged afterwards. The train class column goes through
 * TrainActivity.translation with the language given at construction.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;

/**
 * 訂票紀錄清單 (TrainOrderLogActivity): 每列為日期, 車次, 起站, 迄站, 車種, 與畫面上的欄位標題對齊.
 * 英文時車種經 TrainActivity.translation 翻譯.
 */
public class AdaptorTrainHistoryLog extends BaseAdapter {
	Activity activity;
	/**
	 * Never null after construction; setData replaces a null list with an empty one.
	 */
	ArrayList<HistoryLogInfo> logList;
	/**
	 * Passed straight to TrainActivity.translation, which translates only when the language
	 * contains "en".
	 */
	String mLanguage;

	public AdaptorTrainHistoryLog(Activity activity, ArrayList<HistoryLogInfo> logList, String language) {
		this.activity = activity;
		this.mLanguage = language;
		setData(logList);
	}

	public void setData(ArrayList<HistoryLogInfo> logList) {
		// A null list becomes empty, so getCount returns 0 rather than throwing.
		this.logList = logList == null ? new ArrayList<HistoryLogInfo>() : logList;
	}

	@Override
	public int getCount() {
		return logList.size();
	}

	@Override
	public Object getItem(int position) {
		return logList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions and change whenever the list does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Finds the TextViews only when a row is first inflated; recycled rows get them from the
		// tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_trainhistorylog, null);
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.tvAdaptorTrainHistoryLogDate);
			holder.trainNo = (TextView) convertView.findViewById(R.id.tvAdaptorTrainHistoryLogTrainNo);
			holder.original = (TextView) convertView.findViewById(R.id.tvAdaptorTrainHistoryLogOriginal);
			holder.destination = (TextView) convertView.findViewById(R.id.tvAdaptorTrainHistoryLogDestination);
			holder.trainClass = (TextView) convertView.findViewById(R.id.tvAdaptorTrainHistoryLogClass);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is set on each call, so a recycled row never keeps text from its previous
		// record.
		HistoryLogInfo info = logList.get(position);
		holder.date.setText(info.date);
		holder.trainNo.setText(info.trainStation.trainId);
		holder.original.setText(info.trainStation.startStation);
		holder.destination.setText(info.trainStation.endStation);
		holder.trainClass.setText(TrainActivity.translation(mLanguage, info.trainStation.trainClassName));
		return convertView;
	}

	private class ViewHolder {
		TextView date, trainNo, original, destination, trainClass;
	}
}
