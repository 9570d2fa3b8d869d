/*
 * Builds a fixed list of text lines once in the constructor and shows one line per row. The spoken
 * type comes first in corner brackets, then the message; only when both are null or empty does it
 * fall back to three translated usage hints.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;

/**
 * 附近查詢的說明: type 為使用者說的話 (空白時不顯示), listMsg 為訊息; 兩者都空白時顯示這個畫面的用法.
 */
public class AdaptorNearbyInstruction extends BaseAdapter {
	Activity mActivity;
	String mLanguage;
	ArrayList<String> lines = new ArrayList<String>();

	public AdaptorNearbyInstruction(Activity activity, String type, String listMsg, String language) {
		mActivity = activity;
		mLanguage = language;
		if (type != null && !type.isEmpty()) {
			lines.add("「" + type + "」");
		}
		if (listMsg != null && !listMsg.isEmpty()) {
			lines.add(listMsg);
		}
		// For example, type "ATM" with a null message gives one row, 「ATM」, and no hints.
		if (lines.isEmpty()) {
			lines.add(Translation.translation(language, "點選上方的分類, 查詢附近的商店、交通與生活資訊", "Tap a category above to find nearby places"));
			lines.add(Translation.translation(language, "按麥克風說出商店名稱或關鍵字, 例如: 麥當勞", "Tap the microphone and say a store name or keyword, e.g. McDonald"));
			lines.add(Translation.translation(language, "在選單的搜尋範圍可調整距離", "Change the distance in the menu's searching scope"));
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows skip inflation, so the text is set on every call, not only for new
			// views.
			convertView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_nearbyinstruction, null);
		}
		((TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstruction)).setText(lines.get(position));
		return convertView;
	}
}
