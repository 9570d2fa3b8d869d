/*
 * Reduces a list of stop records to the first one for each route and direction, keeping input
 * order, and shows each as a row. A row has the route name, its destination, the stop name and the
 * arrival time on a background chosen from the estimate. setData rebuilds the reduced list from
 * scratch, and a null input gives an empty list.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The routes through a place, one row per route and direction (the first, nearest stop of each
 * in the given list): route name, where it goes, the stop and its arrival time. getItem gives the
 * StopInfo.
 */
public class AdaptorRouteList extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	ArrayList<StopInfo> routeStopList = new ArrayList<StopInfo>();

	public AdaptorRouteList(Activity act, Context context, ArrayList<StopInfo> stopInfoList, String language) {
		activity = act;
		mContext = context;
		mLanguage = language;
		setData(stopInfoList);
	}

	public void setData(ArrayList<StopInfo> stopInfoList) {
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		HashSet<String> routes = new HashSet<String>();
		if (stopInfoList != null) {
			for (StopInfo stopInfo : stopInfoList) {
				// The key is "routeId:goBack", and HashSet.add returns false on a repeat. For
				// example, two stops of route 307 in direction 0 keep only the first, while route
				// 307 in direction 1 still gets its own row.
				if (routes.add(stopInfo.routeId + ":" + stopInfo.goBack)) list.add(stopInfo);
			}
		}
		routeStopList = list;
	}

	@Override
	public int getCount() {
		return routeStopList.size();
	}

	@Override
	public Object getItem(int position) {
		return routeStopList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView mRouteName;
		TextView mRouteNameExtra;
		TextView mDestination;
		TextView mArrivalTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.adaptor_routelist, null);
			holder = new ViewHolder();
			holder.mRouteName = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mRouteNameExtra = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListRouteNameExtra);
			holder.mDestination = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListDestination);
			// The view with the "City" id shows the arrival time in this list.
			holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorRouteListCity);
			((ImageButton) convertView.findViewById(R.id.imgAdaptorRouteListFavorite)).setVisibility(View.GONE);
			// Fonts are set once per created row, because they do not depend on the route.
			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mDestination);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StopInfo stopInfo = routeStopList.get(position);
		holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
		// When formatRouteColor returns true, a leading space is added to the name. The colour set
		// just above is applied on every bind, before that call.
		String space = ShowDetailInfo.formatRouteColor(holder.mRouteName, stopInfo.routeId) ? " " : "";
		holder.mRouteName.setText(space + stopInfo.routeName() + " ");
		holder.mDestination.setText(ShowDetailInfo.getRouteDestination(stopInfo));
		// Set to visible on every bind, because the row layout has this extra line.
		holder.mRouteNameExtra.setVisibility(View.VISIBLE);
		holder.mRouteNameExtra.setText(Translation.translation(mLanguage, "站牌:", "Stop: ") + stopInfo.name());
		holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId));
		holder.mArrivalTime.setTextColor(Color.WHITE);
		// White text sits on a drawable chosen from the same estimate, so the text colour is fixed
		// while the background changes.
		holder.mArrivalTime.setBackground(ArrivalTimeColor.getArrivalTimeBackgroundDrawable2(activity, stopInfo.estimateTime));
		return convertView;
	}
}
