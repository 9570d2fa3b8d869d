/*
 * Shows a railway booking page, booking-records page or station-facility page in a WebView, and
 * after each page finishes loading it injects JavaScript that fills the booking form from the
 * intent extras. onCreate reads the extras, sets the result, picks the URL and title, then starts
 * the WebView. The client's onPageFinished hides the URL field and calls fillOrderForm unless a
 * facility page is shown. fillOrderForm builds one script from quote-escaped field values and, for
 * THSR, selects the station menus by index.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

/**
 * 台鐵/高鐵官網的訂票及訂票紀錄網頁 (或車站設施網頁) 放在 WebView 中. 呼叫者 (TrainnoActivity,
 * TrainOrderLogActivity) 給: TRAILtype, Language, fromstation/tostation (台鐵為站名, 高鐵為車站選單的位置),
 * PERSONALID, trainno, scheduledate (yyyy-MM-dd), URLTYPE ("1" 訂票, "2" 查訂票紀錄, 沒有時為訂票),
 * orderticket (高鐵為網址, 台鐵為語言); 給 facility (網址) 時只顯示該設施網頁, fromstation 為標題.
 * 網頁載入後把起訖站, 車次, 日期, 身分證字號填入表單. 結束時傳回 TRAILtype.
 */
public class TrainMapActivity extends Activity {
	// 台鐵訂票, 訂票紀錄 (查詢/取消) 網頁
	static final String TRA_ORDER_URL = "https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip121/query";
	static final String TRA_HISTORY_URL = "https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip115/query";

	WebView web;
	String mTrailType, mLanguage, mFromStation, mToStation, mPersonalId, mTrainNo, mScheduleDate, mUrlType;
	String mFacility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_map);
		ActivityUtil.setActionBar(this);

		Intent intent = getIntent();
		mTrailType = intent.getStringExtra("TRAILtype");
		// Defaults to TRA; any other value is treated as THSR when choosing the URL, the title and
		// the form fields.
		if (mTrailType == null) {
			mTrailType = "TRA";
		}
		mLanguage = ActivityUtil.getLanguage(intent);
		// Missing extras become empty strings through extra, so the equals, isEmpty and replace
		// calls below need no null checks.
		mFromStation = extra(intent, "fromstation");
		mToStation = extra(intent, "tostation");
		mPersonalId = extra(intent, "PERSONALID");
		mTrainNo = extra(intent, "trainno");
		mScheduleDate = extra(intent, "scheduledate");
		mUrlType = extra(intent, "URLTYPE");
		// Read without a default because null selects booking mode; any non-null value, even an
		// empty one, selects the facility page.
		mFacility = intent.getStringExtra("facility");
		String orderTicket = extra(intent, "orderticket");

		// 傳回種類, 讓呼叫者重新載入該種列車的資料
		Intent result = new Intent();
		result.putExtra("TRAILtype", mTrailType);
		// The result is set up front, so any later finish, including through the home button,
		// reports the train type.
		setResult(RESULT_OK, result);

		String url;
		if (mFacility != null) {
			url = mFacility;
			getActionBar().setTitle(mFromStation);
		} else {
			// Only "2" means booking records; an empty or any other URLTYPE means booking.
			boolean history = mUrlType.equals("2");
			if (mTrailType.equals("TRA")) {
				url = history ? TRA_HISTORY_URL : TRA_ORDER_URL;
				// 台鐵的 orderticket 為語言
				if (orderTicket.toLowerCase().contains("en")) {
					url += "?lang=EN_US";
				}
			} else {
				// An empty orderticket falls back to the fixed THSR booking site.
				url = orderTicket.isEmpty() ? "https://irs.thsrc.com.tw/IMINT/" : orderTicket;
			}
			String title = mTrailType.equals("TRA") ? Translation.translation(mLanguage, "台鐵", "TRA ")
					: Translation.translation(mLanguage, "高鐵", "THSR ");
			title += history ? Translation.translation(mLanguage, "訂票紀錄", "Booking Records")
					: Translation.translation(mLanguage, "訂票", "Booking");
			getActionBar().setTitle(title);
		}

		EditText edTrainMapUrl = (EditText) findViewById(R.id.edTrainMapUrl);
		edTrainMapUrl.setText(url);
		web = (WebView) findViewById(R.id.wvTrainMap);
		showADS();
		startWebView(url);
	}

	String extra(Intent intent, String name) {
		String value = intent.getStringExtra(name);
		return value == null ? "" : value;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	private void startWebView(String url) {
		// 填表單要用 JavaScript
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDomStorageEnabled(true);
		web.setWebChromeClient(new WebChromeClient());
		web.setWebViewClient(wvClient);
		web.loadUrl(url);
	}

	WebViewClient wvClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link the user follows loads inside this WebView and is not handed to another
			// app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The URL box stays visible only until the first page finishes loading.
			findViewById(R.id.edTrainMapUrl).setVisibility(View.GONE);
			if (mFacility == null) {
				// This runs on every finished page, so moving within the site fills any matching
				// fields again.
				fillOrderForm(view);
			}
		}
	};

	// 單引號及反斜線跳脫, 放進 JavaScript 字串
	static String quote(String s) {
		// Backslashes are escaped first so that the backslashes added before quotes are not
		// doubled, for example O'Neil becomes 'O\'Neil'.
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * 把訂票資料填入網頁表單 (有該欄位才填). 台鐵: pid, startStation, endStation (站名), rideDate, trainNoList1.
	 * 高鐵: selectStartStation, selectDestinationStation (選單位置), toTimeInputField, toTrainIDInputField, idNumber.
	 */
	public void fillOrderForm(WebView view) {
		String[][] fields;
		if (mTrailType.equals("TRA")) {
			// TRA takes station names as they are, and the date's dashes become slashes, so
			// yyyy-MM-dd becomes yyyy/MM/dd.
			fields = new String[][]{{"pid", mPersonalId}, {"startStation", mFromStation}, {"endStation", mToStation},
					{"rideDate", mScheduleDate.replace("-", "/")}, {"trainNoList1", mTrainNo}};
		} else {
			fields = new String[][]{{"idNumber", mPersonalId}, {"toTimeInputField", mScheduleDate.replace("-", "/")},
					{"toTrainIDInputField", mTrainNo}};
		}
		// set skips empty values and fields the page lacks; pick ignores indexes outside the
		// menu's option range, so a -1 from index leaves the menu unchanged.
		StringBuilder js = new StringBuilder("javascript:(function() {"
				+ "function set(n, v) { var e = document.getElementsByName(n); if (e.length > 0 && v != '') e[0].value = v; }"
				+ "function pick(n, i) { var e = document.getElementsByName(n); if (e.length > 0 && i >= 0 && i < e[0].options.length) e[0].selectedIndex = i; }");
		for (String[] field : fields) {
			js.append("set(").append(quote(field[0])).append(", ").append(quote(field[1])).append(");");
		}
		if (!mTrailType.equals("TRA")) {
			// For THSR, fromstation and tostation hold menu positions, so "3" selects the fourth
			// option.
			js.append("pick('selectStartStation', ").append(index(mFromStation)).append(");");
			js.append("pick('selectDestinationStation', ").append(index(mToStation)).append(");");
		}
		js.append("})()");
		// Loading a javascript: URL runs the script in the page that is currently shown.
		view.loadUrl(js.toString());
	}

	static int index(String value) {
		try {
			// Non-numeric or empty values give -1, which pick ignores.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return -1;
		}
	}

	public void showADS() {
		ActivityUtil.showADS(this);
	}
}
