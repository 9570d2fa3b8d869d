/*
 * Parses the server's feedback JSON text into FeedbackInfo records and draws each one as a row
 * with its number, author id, time and comment. setData builds a fresh list and swaps it in whole,
 * so the constructor and later refreshes share one parsing path. Replies are indented and carry
 * the number of the comment they answer.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shared comments, oldest first, as the app's server lists them (FeedbackClient.getFeedback): a JSON
 * array of {"seq", "feedbackSeq", "id", "comment", "time"}. feedbackSeq is the seq of the comment
 * a reply answers, 0 for a new comment. Text that is not such an array gives an empty list.
 */
public class AdaptorFeedback extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	ArrayList<FeedbackInfo> feedbackList = new ArrayList<FeedbackInfo>();

	public static class FeedbackInfo {
		public int seq;
		public int feedbackSeq;
		public String id;
		public String comment;
		public String time;
	}

	public AdaptorFeedback(Activity act, Context context, String strFeedback, String lang) {
		activity = act;
		mContext = context;
		mLanguage = lang;
		setData(strFeedback);
	}

	public void setData(String strFeedback) {
		ArrayList<FeedbackInfo> list = new ArrayList<FeedbackInfo>();
		try {
			// Missing keys come back as 0 from optInt and "" from optString, so a record never
			// holds null text.
			JSONArray array = new JSONArray(strFeedback);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				FeedbackInfo fi = new FeedbackInfo();
				fi.seq = obj.optInt("seq");
				fi.feedbackSeq = obj.optInt("feedbackSeq");
				fi.id = obj.optString("id");
				fi.comment = obj.optString("comment");
				fi.time = obj.optString("time");
				list.add(fi);
			}
		} catch (Exception e) {
		}
		// If parsing fails partway, the records already added are kept, so one bad element cuts
		// the list short instead of emptying it.
		feedbackList = list;
	}

	@Override
	public int getCount() {
		return feedbackList.size();
	}

	@Override
	public Object getItem(int i) {
		return feedbackList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No view holder is used, so the three TextViews are looked up again on every bind.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_feedback, null);
		FeedbackInfo fi = feedbackList.get(position);
		TextView tvId = (TextView) convertView.findViewById(R.id.tvAdaptorFeedbackId);
		TextView tvComment = (TextView) convertView.findViewById(R.id.tvAdaptorFeedbackComment);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tvAdaptorFeedbackTime);
		// 回覆的留言縮排並標出回覆的是哪一則
		int indent = fi.feedbackSeq != 0 ? 40 : 0;
		// setPadding takes pixels, so a reply starts at 50 px from the left and a new comment at
		// 10 px.
		convertView.setPadding(indent + 10, 8, 10, 8);
		String reply = fi.feedbackSeq != 0 ? Translation.translation(mLanguage, " 回覆 #", " reply to #") + fi.feedbackSeq : "";
		// For example, seq 7 answering seq 3 in English reads "#7 abc reply to #3", while a new
		// comment reads "#7 abc".
		tvId.setText("#" + fi.seq + " " + fi.id + reply);
		tvComment.setText(fi.comment);
		tvTime.setText(fi.time);
		// The language-dependent font is applied only to the comment text and not to the id or
		// time lines.
		FontFace.setFont(mLanguage, mContext, tvComment);
		return convertView;
	}
}
