/*
 * Feeds a list view with one row per plate number, showing that vehicle's logged times for
 * direction "0" and direction "1". The constructor splits a nested map: top-level keys "0" and "1"
 * are kept as direction flags rather than plates, and every other key becomes a CarLog. Those
 * CarLogs are sorted by plate string. getView hides any direction column whose flag was absent and
 * renders each time list as HTML through formatLogTime. Rows reuse a ViewHolder kept in the view's
 * tag.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorCarLog extends BaseAdapter{
	Context mContext;
	Activity activity;
	/**
	 * Holds whichever of the keys "0" and "1" appeared at the top level of the input map. getView
	 * checks it to decide which direction columns stay shown, for every row alike.
	 */
	public ArrayList<String> dirFlag;
	public ArrayList<CarLog> carLogList;
	private class ViewHolder
	{
		TextView mPlateNum,mDirGo,mDirBack;
	}
	public AdaptorCarLog(Activity inputActivity,Context inputContext,HashMap<String,HashMap<String,ArrayList<String>>>info)
	{
		super();
			activity = inputActivity;
			mContext = inputContext;
			dirFlag = new ArrayList<String>();
			
			carLogList = new ArrayList<>();
			// A null map leaves both lists empty, so getCount returns 0 and no rows are drawn.
			if(info == null)return;
			try{
				ArrayList<String> plateNumList = new ArrayList<>();
				plateNumList.addAll(info.keySet());
				for(String plateNum:plateNumList)
				{
					if(plateNum.equals("0") || plateNum.equals("1"))
					{
						dirFlag.add(plateNum);
						continue;
					}
					
						HashMap<String,ArrayList<String>> data = info.get(plateNum);						
						CarLog log = new CarLog(plateNum,data);
						carLogList.add(log);
				}	
				// Plates sort by plain string order, not numeric value, so "10" comes before "9".
				Collections.sort(carLogList, new Comparator<CarLog>() {
					@Override
					public int compare(AdaptorCarLog.CarLog lhs, CarLog rhs) {
						int result = 0;
						try{
							result = lhs.plateNum.compareTo(rhs.plateNum);
						}catch(Exception ex){}
					
						return result;
					}
				});	
		}catch(Exception ex){}
		
	}
	public class CarLog
	{
		String plateNum;
		ArrayList<String> dir0List;
		ArrayList<String> dir1List;
		/**
		 * A direction missing from this plate's map becomes an empty list, so formatLogTime
		 * renders it as "".
		 */
		public CarLog(String plateNum,HashMap<String,ArrayList<String>> info)
		{
			this.plateNum = plateNum; 
			dir0List = info.get("0");
			if(dir0List == null) dir0List = new ArrayList<>();
			dir1List = info.get("1");
			if(dir1List == null) dir1List = new ArrayList<>();
		}
	}
 /**
  * Returns the field itself, not a copy, so callers share the adapter's flag list.
  */
 public ArrayList<String> getDirectionFlag(){return this.dirFlag;}
@Override
public int getCount() {
	return carLogList.size();
}

@Override
public Object getItem(int position) {
	return carLogList.get(position);
}

@Override
public long getItemId(int position) {
	return position;
}

/**
 * Builds HTML with two times per line, separated by an em space, and no break after the last
 * entry. Times a, b, c give "a&emsp;b<br>c", each wrapped in bold coloured font. A null or empty
 * list returns "".
 */
public static String formatLogTime(ArrayList<String> info)
{
	String result = "";
	try{
	StringBuilder sb = new StringBuilder();
	int counter = 0;
	for(int i=0;i<info.size();i++)
	{
		if(counter > 0)
			sb.append("&emsp;");
		sb.append("<font color=#55aabb><b>"+info.get(i)+"</b></font>");
		counter++;
		// The index check stops a trailing break: four times give "a&emsp;b<br>c&emsp;d", and
		// exactly two give "a&emsp;b".
		if(counter == 2 && i<info.size()-1)
		{
			sb.append("<br>");
			counter = 0;
		}		
	}	
	result = sb.toString();
	}catch(Exception ex){}
	return result;
}

@Override
public View getView(int position, View view, ViewGroup parent) {
	LayoutInflater mInflater = activity.getLayoutInflater();
	ViewHolder mViewHolder = null;
	if(view == null)
	{
		// A new row is inflated only when the list offers no recycled view; otherwise the holder
		// comes back from the tag.
		view = mInflater.inflate(R.layout.adaptor_platenumlist, null);
		mViewHolder = new ViewHolder();
		mViewHolder.mPlateNum = (TextView)view.findViewById(R.id.tvAdaptorPlateNumListPlateNum);
		mViewHolder.mDirGo = (TextView)view.findViewById(R.id.tvAdaptorPlateNumListGo);
		mViewHolder.mDirBack = (TextView)view.findViewById(R.id.tvAdaptorPlateNumListBack);
		view.setTag(mViewHolder);
	}else
	{
		mViewHolder = (ViewHolder)view.getTag();
	}
	
	try{		
		CarLog data = carLogList.get(position);
		mViewHolder.mPlateNum.setText(data.plateNum);
		mViewHolder.mDirGo.setVisibility(View.VISIBLE);
		mViewHolder.mDirGo.setVisibility(View.VISIBLE);
		
		// A direction key absent from the input map hides that column in every row.
		if(dirFlag.contains("0") == false) mViewHolder.mDirGo.setVisibility(View.GONE);
		if(dirFlag.contains("1") == false) mViewHolder.mDirBack.setVisibility(View.GONE);
		
		mViewHolder.mDirGo.setText(Html.fromHtml(formatLogTime(data.dir0List)));
		mViewHolder.mDirBack.setText(Html.fromHtml(formatLogTime(data.dir1List)));
	}catch(Exception ex){}
	return view;
}

}
