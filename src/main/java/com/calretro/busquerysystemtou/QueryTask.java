package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquerysystemtou.recentinfo.RecentQuery;

import java.util.ArrayList;

/**
 * Runs a question: the dialogue manager resolves it against the city database and the position
 * off the main thread, then ShowDetailInfo opens the screen for its intention.
 */
public class QueryTask {
	Context mContext;
	Activity mActivity;
	String mLanguage;

	/**
	 * intentions is a list in its toString() form, "[a, b, c]": the first nAnswers entries are
	 * the candidate sentences (e.g. the speech recognizer's results, best first) and an entry after
	 * them names the intention (DefaultIntention). The first candidate that is understood is
	 * shown, else the first one.
	 */
	public void doQuery(Context context, Activity activity, int nAnswers, String intentions,
			double lat, double log, String language) {
		mContext = context;
		mActivity = activity;
		mLanguage = language;

		String list = intentions == null ? "" : intentions.trim();
		if (list.startsWith("[") && list.endsWith("]"))
			list = list.substring(1, list.length() - 1);
		String[] items = list.split(", ");
		ArrayList<String> sentences = new ArrayList<String>();
		for (int i = 0; i < nAnswers && i < items.length; i++)
			sentences.add(items[i].trim());
		String intentionName = items.length > nAnswers ? items[nAnswers].trim() : null;

		new DialogueTask(sentences, intentionName, lat, log).execute();
	}

	private class DialogueTask extends AsyncTask<Void, Void, DialogueManager> {
		ArrayList<String> mSentences;
		String mIntentionName;
		double mLat, mLog;

		DialogueTask(ArrayList<String> sentences, String intentionName, double lat, double log) {
			mSentences = sentences;
			mIntentionName = intentionName;
			mLat = lat;
			mLog = log;
		}

		@Override
		protected DialogueManager doInBackground(Void... params) {
			// 資料庫在啟動時背景載入, 最多等 30 秒
			for (int i = 0; i < 300 && !ReadBusInfoDB.isInitialized(); i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			DialogueManager first = null;
			for (String sentence : mSentences) {
				DialogueManager dialogueManager = new DialogueManager(sentence, mIntentionName, mLat, mLog, mLanguage);
				if (dialogueManager.getIntentionType() != DialogueManager.UNKNOWN)
					return dialogueManager;
				if (first == null)
					first = dialogueManager;
			}
			return first;
		}

		@Override
		protected void onPostExecute(DialogueManager dialogueManager) {
			try {
				RecentQuery.addRecentQuery(RecentQuery.readRecentQuery(), dialogueManager.query);
				new ShowDetailInfo().showDetailInfo(mActivity, mContext, null, dialogueManager, "0", mLanguage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
