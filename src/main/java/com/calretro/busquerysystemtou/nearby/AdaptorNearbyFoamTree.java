/*
 * Shows a single list row holding a WebView that renders the given HTML and exposes this adapter
 * to the page's JavaScript under the name "Android". The page reports a tapped cell through
 * select, which moves to the UI thread and either switches NearbyActivity's tab host or passes the
 * label to showNearbyName. The HTML is loaded only when the row view is first inflated.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.calretro.busquerysystemtou.R;

/**
 * 熱門查詢種類 (raw 檔 jamfoamtree 的網頁, NearbyActivity.getPopularNearbyType 填好內容) 在清單的一列.
 * 點網頁的一格: 分頁種類切到那個分頁 (開始查詢), 其它 (特定商店、行李寄放) 交給 NearbyActivity.showNearbyName.
 */
public class AdaptorNearbyFoamTree extends BaseAdapter {
	Context mContext;
	Activity mActivity;
	NearbyActivity mNearbyActivity;
	String mHtml;
	String mLanguage;
	double mLat, mLog;
	WebView webView = null;

	public AdaptorNearbyFoamTree(Context context, Activity activity, NearbyActivity nearbyActivity, String html, String language,
			double lat, double log) {
		mContext = context;
		mActivity = activity;
		mNearbyActivity = nearbyActivity;
		mHtml = html;
		mLanguage = language;
		mLat = lat;
		mLog = log;
	}

	@Override
	public int getCount() {
		// The whole page lives in one row, so the list always has exactly one item.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return mHtml;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_nearbyfoamtree, null);
			webView = (WebView) convertView.findViewById(R.id.wvAdaptorNearbyFoamTree);
			webView.getSettings().setJavaScriptEnabled(true);
			// The page calls select through this name; without it, taps on cells reach no Java
			// code.
			webView.addJavascriptInterface(this, "Android");
			webView.loadDataWithBaseURL(null, mHtml, "text/html", "utf-8", null);
		}
		return convertView;
	}

	// 網頁點選一格 (JavaScript 執行緒呼叫)
	@JavascriptInterface
	public void select(final String id, final String label) {
		// JavaScript interface calls arrive off the UI thread, so the view changes are posted to
		// it.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				int index = -1;
				try {
					// A non-numeric id leaves index at -1, so "abc" falls through to the label
					// branch, as does a number at or beyond the length of AllTypeName.
					index = Integer.parseInt(id);
				} catch (NumberFormatException e) {
				}
				if (index >= 0 && index < NearbyTypes.AllTypeName.length) {
					mNearbyActivity.mTabHost.setCurrentTab(index);
				} else {
					mNearbyActivity.showNearbyName(label);
				}
			}
		});
	}
}
