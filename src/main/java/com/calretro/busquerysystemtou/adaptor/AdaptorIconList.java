package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;

/**
 * The icons a favourite group can take, one row per FavoriteStop.iconPool entry in that order
 * (a row's position is the stored icon index), each shown beside the group's name.
 */
public class AdaptorIconList extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mFolderName;

	public AdaptorIconList(Activity act, Context context, String folderName) {
		activity = act;
		mContext = context;
		mFolderName = folderName;
	}

	@Override
	public int getCount() {
		return FavoriteStop.iconPool.length;
	}

	@Override
	public Object getItem(int i) {
		return FavoriteStop.iconPool[i];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_iconlist, null);
		TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorIconListName);
		tv.setText(mFolderName);
		tv.setCompoundDrawablesWithIntrinsicBounds(FavoriteStop.iconPool[position], 0, 0, 0);
		return convertView;
	}
}
