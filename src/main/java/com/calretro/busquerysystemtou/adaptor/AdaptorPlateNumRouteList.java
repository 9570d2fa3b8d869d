/*
 * Shows a list of route ids, looking up each route's name and destination text when its row is
 * drawn. Ids the route database does not know are shown raw with no destination. The list passed
 * in is held by reference, so later changes to it show on the next redraw.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;

import java.util.ArrayList;

/**
 * The routes a bus has driven (route ids): route name and its two ends. getItem gives the route id.
 */
public class AdaptorPlateNumRouteList extends BaseAdapter {
	Context mContext;
	Activity activity;
	ArrayList<String> routeIdList;

	public AdaptorPlateNumRouteList(Context context, Activity act, ArrayList<String> routeIds) {
		mContext = context;
		activity = act;
		// A null list becomes empty, so getCount and getView never see null.
		routeIdList = routeIds != null ? routeIds : new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return routeIdList.size();
	}

	@Override
	public Object getItem(int position) {
		return routeIdList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.adaptor_platenumroutelist, null);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tvAdaptorPlateNumRouteListName);
		TextView tvDestination = (TextView) convertView.findViewById(R.id.tvAdaptorPlateNumRouteListDestination);
		// The name font is chosen with an empty language string, not the screen's language.
		FontFace.setFont("", mContext, tvName);
		String routeId = routeIdList.get(position);
		// The route is looked up again on every bind, including each time a recycled row is reused
		// for this position.
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		if (ri != null) {
			tvName.setText(ri.name);
			tvDestination.setText(ShowDetailInfo.getRouteDestination(routeId));
		} else {
			// 不在目前城市資料庫的路線
			tvName.setText(routeId);
			// The destination must be cleared because a recycled row would otherwise keep another
			// route's destination.
			tvDestination.setText("");
		}
		return convertView;
	}
}
