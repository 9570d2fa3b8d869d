/*
 * Splits one instruction text into non-blank segments at construction and shows each segment as a
 * row. The first row is styled as a bold blue title and the rest as bulleted grey text. Rows are
 * disabled, so the list only displays them and cannot be clicked.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;

/**
 * 說明清單: 說明文字以 delimiter 切開, 每段一列 (空白的段落略過); 第一段為標題, 其後各列前面加上 bullet.
 * queryType 是說明的種類 (如 NEARBYSTOP), 不顯示. 各列不能點選.
 */
public class AdaptorTrainInstruction extends BaseAdapter {
	Activity activity;
	/**
	 * Filled once in the constructor; a null content leaves it empty.
	 */
	ArrayList<String> lines = new ArrayList<String>();

	public AdaptorTrainInstruction(Activity activity, String queryType, String delimiter, String bullet, String content) {
		this.activity = activity;
		if (content != null) {
			// Pattern.quote makes the delimiter literal; e.g. "T\nA\n\nB" with "\n" and "• " gives
			// "T", "• A", "• B".
			for (String line : content.split(java.util.regex.Pattern.quote(delimiter))) {
				// The blank test trims, but the kept segment is added untrimmed.
				if (!line.trim().isEmpty())
					lines.add(lines.isEmpty() ? line : bullet + line);
			}
		}
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public Object getItem(int position) {
		return lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for every row, so no row reacts to clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_traininstruction, null);
		TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorTrainInstructionText);
		tv.setText(lines.get(position));
		// 標題用粗體藍字
		if (position == 0) {
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(Color.parseColor("#0000aa"));
		} else {
			// Both branches set the style because a recycled title row would otherwise keep bold
			// blue.
			tv.setTypeface(null, Typeface.NORMAL);
			tv.setTextColor(Color.parseColor("#333333"));
		}
		return convertView;
	}
}
