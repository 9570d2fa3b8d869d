/*
 * Draws one row per theme in RecentFontSize.themeName, each with four sample arrival-time cells in
 * that theme's colours, backgrounds and fonts. Font indices come three per theme (theme * 3 + size
 * step), so the constructor takes the current theme from getFontIndex() / 3 and getView keeps the
 * size step getFontIndex() % 3 for every row. setIndex changes only which row is highlighted and
 * does not redraw anything itself.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;

/**
 * The themes of the font-size demo, one row each, drawn with sample arrival times in the theme's
 * look and the chosen size. The selected row (index) is the theme in use.
 */
public class AdaptorRouteDemo2 extends BaseAdapter {
	// 範例到站時間(秒): 未發車, 即將進站, 1分, 8分
	static final int[] sampleSeconds = {-1, 5, 60, 480};

	Activity activity;
	Context mContext;
	String mLanguage;
	int index;

	public AdaptorRouteDemo2(Activity activity, Context context, String language) {
		this.activity = activity;
		mContext = context;
		mLanguage = language;
		// For example, a font index of 7 selects theme 2, the third row.
		index = RecentFontSize.getFontIndex() / 3;
		RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getCount() {
		return RecentFontSize.themeName.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the theme index itself, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The four cells match sampleSeconds one to one, by index.
	 */
	private class ViewHolder {
		TextView mName;
		TextView[] mArrivalTime = new TextView[4];
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.adaptor_routedemo, null);
			holder = new ViewHolder();
			holder.mName = (TextView) view.findViewById(R.id.tvAdaptorRouteDemoName);
			int[] ids = {R.id.tvAdaptorRouteDemoTime1, R.id.tvAdaptorRouteDemoTime2, R.id.tvAdaptorRouteDemoTime3, R.id.tvAdaptorRouteDemoTime4};
			for (int i = 0; i < ids.length; i++)
				holder.mArrivalTime[i] = (TextView) view.findViewById(ids[i]);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// 該主題在目前大小下的字型索引
		int fontIndex = position * 3 + RecentFontSize.getFontIndex() % 3;
		// getDimension returns pixels, which is why the size is later applied with
		// COMPLEX_UNIT_PX.
		float textSize = mContext.getResources().getDimension(RecentFontSize.getFontSize(fontIndex));
		holder.mName.setText(Translation.translation(mLanguage, RecentFontSize.themeName[position], RecentFontSize.themeNameEn[position]));
		// The highlight is recomputed on every bind, so a recycled row loses an old highlight.
		view.setBackgroundColor(position == index ? Color.parseColor("#cfe3ff") : Color.WHITE);
		String[] statusText = RecentFontSize.getArrivalTimeText(mLanguage, fontIndex);
		Integer[] background = RecentFontSize.getBackgroundDrawableBusStop(position);
		for (int i = 0; i < sampleSeconds.length; i++) {
			TextView tv = holder.mArrivalTime[i];
			int seconds = sampleSeconds[i];
			// Sample -1 shows statusText[0], 5 seconds shows statusText[5], and 60 and 480 seconds
			// show "1分" and "8分" through integer division by 60.
			if (seconds < 0)
				tv.setText(Translation.translation(statusText[0]));
			else if (seconds < 30)
				tv.setText(Translation.translation(statusText[5]));
			else
				tv.setText(seconds / 60 + Translation.translation("分"));
			Integer color = RecentFontSize.getArrivalTimeColorBusStop(fontIndex, seconds);
			// When the theme gives no text colour for this time, the cell's colour falls back to
			// the theme's colour for that cell position i.
			tv.setTextColor(color != null ? color : RecentFontSize.getArrivalTimeBackgroundColor(fontIndex, i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// A null background is set explicitly so a recycled cell does not keep another theme's
			// drawable.
			if (background != null)
				tv.setBackground(activity.getResources().getDrawable(background[i]));
			else
				tv.setBackground(null);
			// 主題有固定字型時用該字型
			if (RecentFontSize.fixedFontIndex[position] != null)
				FontFace.setFont(mContext, tv, RecentFontSize.fixedFontIndex[position]);
			else
				FontFace.setFont(mLanguage, mContext, tv, RecentBoldFace.getBoldFace());
		}
		return view;
	}
}
