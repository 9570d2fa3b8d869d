/*
 * Runs a bus-system feedback board for one city, where users read posted messages, post their own,
 * reply to a chosen message and set the short ID their posts carry. Every request goes through
 * FeedbackClient.getFeedback on a background thread, either in doFeedbackTask or in refresh, and
 * the returned string is passed to showFeedback on the UI thread. The first load in onCreate
 * builds adapterFeedback, and every later post, reply or timer refresh updates that same adapter
 * in place. A Timer fires every 60 seconds and sends a message to refreshHandler, which calls
 * refresh. The rename and reply dialogs share the dialogRename and dialogViewRename fields.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.FeedbackClient;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.adaptor.AdaptorFeedback;
import com.calretro.busquerysystemtou.recentinfo.RecentFeedbackUserId;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FeedbackActivity extends Activity {

	/**
	 * Request code given to startActivityForResult in speechRecognition and checked in
	 * onActivityResult.
	 */
	public static final int RESULT_SPEECH = 1000;
	/**
	 * Sent with every getFeedback request.
	 */
	public static final String version = "2.0";

	/**
	 * Refresh interval in seconds; setupRefreshTimer sets it to 60 and converts it to
	 * milliseconds.
	 */
	int refreshTimer;
	public Dialog dialogRename;
	public View dialogViewRename;
	ListView lv;
	Timer timer1 = null, timer2 = null;
	ProgressDialog barProgressDialog;
	String mCityCode = "";
	public Context mContext;
	public Activity mActivity;
	/**
	 * hasContent controls whether showADS loads an ad; showFeedback leaves it true only when the
	 * list holds at least 10 entries.
	 */
	boolean bFirstTime = true, hasContent = false;
	public String mLanguage = "Zh_tw";
	public String myId = "";

	/**
	 * Set by lvclickFeedback and read later by clickSendFeedack to pick the sequence number for a
	 * reply.
	 */
	AdaptorFeedback.FeedbackInfo clickedItem;
	AdaptorFeedback adapterFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		mCityCode = Config.cityId.get(0);

		// A stored ID wins; otherwise the first two characters of Config.mSerialNo are
		// upper-cased, which needs the serial to be at least two characters long.
		myId = RecentFeedbackUserId.readRecentLanguage();
		if (myId == null || myId.isEmpty())
			myId = Config.mSerialNo.substring(0, 2).toUpperCase();

		lv = (ListView) findViewById(R.id.lvFeedback);
		lv.setOnItemClickListener(lvclickFeedback);

		Intent intent = getIntent();
		bFirstTime = true;
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		// Falls back to the translated "Me" only if the serial-based ID also came out empty.
		if (myId == null || myId.isEmpty())
			myId = Translation.translation(mLanguage, "我", "Me");

		setTitleBar();

		EditText ed = (EditText) findViewById(R.id.edFeedbackInput);
		ed.setHint(Translation.translation(mLanguage, "輸入您的搭車經驗或建議",
				"Your Experience or Feedback"));
		ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Handles both the soft keyboard's Send action and a hardware Enter key-down;
				// returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					handleEnterKey();
					handled = true;
				}
				return handled;

			}
		});

		ImageButton btn = (ImageButton) findViewById(R.id.btnFeedbackEnter);
		btn.setOnClickListener(clickFeedbackEnter);

		(new doFeedbackTask(null, null, 0, false, true, false)).execute();

		setupRefreshTimer();

	}

	public void setTitleBar() {
		try {
			String title = Translation.translation(mLanguage, "經驗分享與問題回報",
					"Experience or Feedback") + " - " + myId;
			getActionBar().setTitle(title);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feedback, menu);
		try {
			MenuItem mi = menu.findItem(R.id.feedback_userid);
			if (mi != null)
				mi.setTitle(Translation.translation(mLanguage, "設定\n代號",
						"Setup\nID"));
		} catch (Exception e) {
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.feedback_userid:
			getPopupText(Translation.translation(mLanguage, "確定", "Ok"), myId,
					clickRenameOk);
			break;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}

	/**
	 * Opens a per-message popup menu, using the English menu when mLanguage contains "en" in any
	 * case, and remembers the clicked entry for a reply.
	 */
	AdapterView.OnItemClickListener lvclickFeedback = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			try {
				PopupMenu popup = new PopupMenu(mContext, view);
				popup.setOnMenuItemClickListener(clickPopupMenuItem);
				if (mLanguage.toLowerCase().contains("en"))
					popup.inflate(R.menu.feedbackitemmenuen);
				else
					popup.inflate(R.menu.feedbackitemmenu);

				MenuItem mi = (MenuItem) popup.getMenu().findItem(
						R.id.feedbackmenu_delete);

				clickedItem = (AdaptorFeedback.FeedbackInfo) parent
						.getItemAtPosition(position);
				// Deleting is never offered
				if (mi != null)
					mi.setVisible(false);
				popup.show();

			} catch (Exception e) {
			}
		}
	};

	PopupMenu.OnMenuItemClickListener clickPopupMenuItem = new PopupMenu.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {

			switch (item.getItemId()) {

			// Opens the shared text dialog with an empty field; its Reply button posts through
			// clickSendFeedack.
			case R.id.feedbackmenu_response:
				getPopupText(Translation.translation(mLanguage, "送出", "Reply"),
						"", clickSendFeedack);
				break;
			case R.id.feedbackmenu_delete:
				break;
			default:
				return false;
			}
			return true;
		}
	};

	/**
	 * Created on the main thread, so timer ticks sent from the Timer thread are handled there
	 * before refresh starts its own network thread.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (requestCode == RESULT_SPEECH) {
			try {
				if (resultCode == RESULT_OK) {
					ArrayList<String> text = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (text == null || text.size() == 0)
						return;
					// Only the first and most likely of up to 3 results is used; it is shown, put
					// into the input box and submitted right away.
					String result = text.get(0);
					ToastCompat.makeText(mContext, result, Toast.LENGTH_SHORT)
							.show();

					final EditText ed = (EditText) findViewById(R.id.edFeedbackInput);
					ed.setText(result);
					handleEnterKey();
				} else {

					ToastCompat
							.makeText(mContext, "抱歉 輸入句子無法理解 請再重說一次",
									Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}
	}

	public void refresh() {
		new Thread(new Runnable() {
			public void run() {
				try {

					// Fetch only: null id and comment with sequence 0, as in the first load.
					final String strEng = FeedbackClient.getFeedback(mCityCode, null,
							null, getPackageName(), Config.mSerialNo, 0, version);
					runOnUiThread(new Runnable() {
						public void run() {
							// showAll=true reuses the existing adapter, and a change in the entry
							// count pops a toast with the newest message.
							showFeedback(strEng, true, false, false);
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void showFeedback(String strFeedback, boolean showAll,
			boolean showLastMessage, boolean showPrompt) {

		try {
			// On a first build the count is read after the new adapter is made, so it equals the
			// new count and no toast appears. On reuse it is read before setData. For example, 12
			// entries before and 13 after gives a toast.
			int iPreeLen = 0;
			if (!showAll) {
				adapterFeedback = new AdaptorFeedback(mActivity, mContext,
						strFeedback, mLanguage);
				lv.setAdapter(adapterFeedback);
				iPreeLen = adapterFeedback.getCount();
			} else {
				iPreeLen = adapterFeedback.getCount();
				adapterFeedback.setData(strFeedback);
				adapterFeedback.notifyDataSetChanged();
			}
			if (showLastMessage) {
				lv.setSelection(adapterFeedback.getCount() - 1);
			} else {
				// 筆數有變動時以Toast顯示最新一筆訊息
				if (!showPrompt && iPreeLen != adapterFeedback.getCount()) {
					AdaptorFeedback.FeedbackInfo fi = (AdaptorFeedback.FeedbackInfo) adapterFeedback
							.getItem(adapterFeedback.getCount() - 1);
					// Toast text is the sender ID cut to at most two upper-case characters, then
					// ":", then the comment; for ID "ab" and comment "late", it reads "AB:late".
					ToastCompat.makeText(
							mContext,
							fi.id.substring(0, Math.min(2, fi.id.length())).toUpperCase() + ":"
									+ fi.comment, Toast.LENGTH_LONG)
							.show();
				}
			}

			lv.setDivider(null);
			lv.setDividerHeight(0);

			hasContent = true;

			if (adapterFeedback.getCount() == 0) {

				TextView tv = (TextView) findViewById(R.id.tvFeedbackHint);
				InputStream is = getResources().openRawResource(
						getResources().getIdentifier("feedbacknote", "raw",
								getPackageName()));
				String str[] = FileUtil.readLine(is);
				if (str.length >= 4) {
					tv.setText(Translation.translation(mLanguage, str[2],
							str[3]));
					tv.setVisibility(View.VISIBLE);
				}
			}
			// With fewer than 10 entries, for example 9, hasContent turns false and showADS hides
			// the banner instead of loading one.
			if (adapterFeedback.getCount() < 10) {
				hasContent = false;
			}
			// Ads are decided once, after the first list is shown, so hasContent reflects real
			// data.
			if (bFirstTime) {
				showADS();
				bFirstTime = false;
			}
		} catch (Exception e) {
		}
	}

	View.OnClickListener clickFeedbackEnter = new View.OnClickListener() {
		public void onClick(View v) {
			handleEnterKey();
		}
	};

	public void handleEnterKey() {
		try {
			EditText ed = (EditText) findViewById(R.id.edFeedbackInput);
			String strComment = ed.getText().toString();
			if (strComment.isEmpty())
				return;
			(new doFeedbackTask(myId, strComment, 0, true, true, false))
					.execute();
		} catch (Exception e) {
		}
	}

	private class doFeedbackTask extends AsyncTask<Void, Void, String> {

		String mId;
		String mComment;
		Boolean mRefresh;
		Boolean mScroll;
		Boolean mReply;
		int mFeedbackSeq;

		public doFeedbackTask(String id, String comment, int feedbackSeq,
				Boolean refresh, Boolean scroll, Boolean reply) {
			mId = id;
			mComment = comment;
			mRefresh = refresh;
			mScroll = scroll;
			mFeedbackSeq = feedbackSeq;
			mReply = reply;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate spinner with a transparent window and a custom layout, shown until
			// onPostExecute dismisses it.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params) {

			String res = FeedbackClient.getFeedback(mCityCode, mId,
					mComment, getPackageName(), Config.mSerialNo, mFeedbackSeq,
					version);
			return res;
		}

		@Override
		protected void onPostExecute(final String strFeedback) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			final EditText ed = (EditText) findViewById(R.id.edFeedbackInput);
			// Clears the input after every request, including fetch-only loads and replies written
			// in the dialog.
			ed.setText("");

			// The constructor flags map in order to showAll, showLastMessage and showPrompt.
			showFeedback(strFeedback, mRefresh, mScroll, mReply);

		}
	}

	public void cancelTimer() {
		// Resets refreshTimer to Config.RefreshTime, then stops any scheduled timers; onDestroy
		// calls this so no tick reaches a finished activity.
		refreshTimer = Config.RefreshTime;
		if (timer1 != null)
			timer1.cancel();
		if (timer2 != null)
			timer2.cancel();
	}

	public void setupRefreshTimer() {
		refreshTimer = 60;

		timer1 = new Timer();
		// First tick after 60 000 ms, then one every 60 000 ms.
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer
				* 1000);
	}

	public void setupTimerShowADS() {

		// Passes timerAds with a 50 ms delay; timerAds hands showADS to the UI thread because its
		// views must be touched there.
		ActivityUtil.runOnce(new timerAds(), 50L);
	}

	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	public class timerAds extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	}

	// Load the banner ad, or hide it when ads are off.
	public void showADS() {
		// An ad loads only when the showads string resource is "1", Config.SHOWADS is on, and the
		// list had at least 10 entries.
		if (getResources().getString(R.string.showads).equals("1")
				&& Config.SHOWADS && hasContent) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = Config.getAdquest();
			adView.loadAd(adRequest);
		} else {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}

	public void speechRecognition(String hint, int ResultCode) {
		try {
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");

			// The English setting also sets EXTRA_LANGUAGE to en_US; other languages only set a
			// zh-tw preference.
			if (mLanguage.toLowerCase().contains("en")) {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						"en_US");
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
			} else
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						"zh-tw");

			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			// 指定取出前3個結果
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, hint);

			startActivityForResult(intent, ResultCode);
		} catch (ActivityNotFoundException ex) {

			ToastCompat.makeText(
					getApplicationContext(),
					Translation.translation(mLanguage, "裝置未安裝語音辨識器",
							"Speech Recognizer not installed!"),
					Toast.LENGTH_SHORT).show();

		} catch (Exception ex) {
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	public void getPopupText(String strButton, String defaultText,
			View.OnClickListener click) {

		AlertDialog.Builder alertDialog;
		try {

			alertDialog = new AlertDialog.Builder(mActivity);

			// One dialog layout serves both renaming and replying; the view and the dialog are
			// stored in fields so the button listeners can read the text and dismiss it.
			dialogViewRename = mActivity.getLayoutInflater().inflate(
					R.layout.adaptor_favoritestopfolderrename, null);
			alertDialog.setView(dialogViewRename);

			EditText ed = null;
			ed = (EditText) dialogViewRename
					.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			ed.setText(defaultText);
			ed.requestFocus();
			Button btn = null;
			btn = (Button) dialogViewRename
					.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
			btn.setText(strButton);
			btn.setOnClickListener(click);
			btn = (Button) dialogViewRename
					.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
			btn.setText(Translation.translation(mLanguage, "取消", "Cancel"));
			btn.setOnClickListener(clickRenameCancel);

			dialogRename = alertDialog.show();
		} catch (Exception e) {
		}
	}

	View.OnClickListener clickRenameOk = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				dialogRename.dismiss();
				EditText ed = (EditText) dialogViewRename
						.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
				String name = ed.getText().toString();
				// An empty name keeps the current ID; otherwise it is saved, becomes myId, and the
				// title bar is redrawn.
				if (name.isEmpty())
					return;
				RecentFeedbackUserId.writeRecentLanguage(name);
				myId = name;
				setTitleBar();

			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickRenameCancel = new View.OnClickListener() {
		public void onClick(View v) {
			dialogRename.dismiss();
		}
	};

	View.OnClickListener clickSendFeedack = new View.OnClickListener() {
		public void onClick(View v) {
			dialogRename.dismiss();
			EditText ed = (EditText) dialogViewRename
					.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			String comment = ed.getText().toString();
			if (comment.isEmpty())
				return;
			int seq = 0;
			// Replies use the clicked entry's feedbackSeq when it is non-zero, else its own seq.
			// For example, feedbackSeq 17 sends 17, while feedbackSeq 0 with seq 42 sends 42.
			if (clickedItem.feedbackSeq != 0)
				seq= clickedItem.feedbackSeq;
			else
				seq = clickedItem.seq;
			(new doFeedbackTask(myId, comment, seq, true, false, true))
			.execute();
		}
	};
}
