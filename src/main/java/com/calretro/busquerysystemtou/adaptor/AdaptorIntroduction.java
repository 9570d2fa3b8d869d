package com.calretro.busquerysystemtou.adaptor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.IntroductionActivity;
import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;

/**
 * Introduction rows. A "[H]" prefix marks a header (bold) and "[R]" a recent query that can be
 * tapped (blue); the prefix is not shown, so the row text is the query itself.
 */
public class AdaptorIntroduction extends BaseAdapter {
	IntroductionActivity activity;
	ArrayList<String> text;

	public AdaptorIntroduction(IntroductionActivity act, ArrayList<String> text) {
		activity = act;
		this.text = text;
	}

	@Override
	public int getCount() {
		return text.size();
	}

	@Override
	public Object getItem(int i) {
		return text.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_introduction, null);
		TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorIntroductionMainText);
		String t = text.get(position);
		// 重複使用的列要把字型與顏色設回來
		tv.setTypeface(Typeface.DEFAULT);
		tv.setTextColor(Color.BLACK);
		if (t.startsWith("[H]")) {
			t = t.substring(3);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (t.startsWith("[R]")) {
			t = t.substring(3);
			tv.setTextColor(Color.parseColor("#1565C0"));
		}
		tv.setText(t);
		return convertView;
	}
}
