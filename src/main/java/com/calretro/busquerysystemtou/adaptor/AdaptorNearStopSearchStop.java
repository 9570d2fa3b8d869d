package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.calretro.busquerysystemtou.R;

/**
 * Stop names for the stop-name search: the recent searches when the dialog opens, then the names
 * matching what is typed (setData). Each item is the name itself.
 */
public class AdaptorNearStopSearchStop extends BaseAdapter {
	Activity activity;
	Context mContext;
	ArrayList<String> stopNames;

	public AdaptorNearStopSearchStop(Activity act, Context context, ArrayList<String> stopNames) {
		activity = act;
		mContext = context;
		setData(stopNames);
	}

	public void setData(ArrayList<String> stopNames) {
		this.stopNames = stopNames == null ? new ArrayList<String>() : stopNames;
	}

	@Override
	public int getCount() {
		return stopNames.size();
	}

	@Override
	public Object getItem(int i) {
		return stopNames.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_nearstopsearchstoplist, null);
		TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorNearStopSearchStopName);
		tv.setText(stopNames.get(position));
		return convertView;
	}
}
