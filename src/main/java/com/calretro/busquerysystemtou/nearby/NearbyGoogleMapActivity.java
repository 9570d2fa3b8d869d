/*
 * Opens a Google Maps web search in a WebView instead of calling the Places API, and offers a
 * static helper that shows street view images in a WebView. onCreate reads the center, query and
 * radius from the intent, builds the URL with getSearchUrl and hands it to
 * ShowDetailInfo.showWebView.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;

/**
 * 不用 Places API 時 (Config.enableAPIFlag 為 false) 的附近查詢: 在 App 裡打開 Google 地圖網頁,
 * 以 (lagitude, logitude) 為中心搜尋 Title, 縮放依 RADIUS. Extras: lagitude, logitude, Title, Language, RADIUS.
 */
public class NearbyGoogleMapActivity extends Activity {
	public String mLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_google_map);
		ActivityUtil.setActionBar(this);

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		double lag = intent.getDoubleExtra("lagitude", 0);
		double log = intent.getDoubleExtra("logitude", 0);
		String query = intent.getStringExtra("Title");
		if (query == null) {
			query = "";
		}
		// Defaults to 1000 m, which getSearchUrl turns into zoom 15.
		int radius = intent.getIntExtra("RADIUS", 1000);
		getActionBar().setTitle(Translation.translation(mLanguage, "附近的", "Nearby ") + query);

		ActivityUtil.showADS(this);

		ShowDetailInfo.showWebView((WebView) findViewById(R.id.wvNearbyGoogleMap), getSearchUrl(lag, log, query, radius));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	// Google 地圖網頁的搜尋網址; 半徑 500 公尺為縮放 16, 半徑加倍縮放減 1
	public static String getSearchUrl(double lag, double log, String query, int radius) {
		// A radius under 100 is treated as 100; for example, 2000 gives 16 - log2(4) = 14, and 100
		// gives 16 - log2(0.2) ≈ 18.32, rounded to 18.
		long zoom = Math.round(16 - Math.log(Math.max(radius, 100) / 500.0) / Math.log(2));
		// The query is URL-encoded so spaces and non-ASCII text survive in the path.
		return "https://www.google.com/maps/search/" + Uri.encode(query) + "/@" + lag + "," + log + "," + zoom + "z";
	}

	/**
	 * 在 WebView 顯示 (lag, log) 四個方向的街景影像 (Street View Static API);
	 * 街景 API 關閉時改開 Google 地圖網頁的街景.
	 */
	public static void showStreetViewOnWebView(WebView webView, double lag, double log) {
		// An empty photo URL means the street view API is off, so the Maps web panorama at the
		// same point is shown instead.
		if (StreetViewAPI.getPhotoUrl(400, 300, lag, log, 0, 0).isEmpty()) {
			ShowDetailInfo.showWebView(webView, "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + lag + "," + log);
			return;
		}
		StringBuilder html = new StringBuilder("<html><body style=\"margin:0\"><div style=\"white-space:nowrap;overflow-x:scroll\">");
		// Four images, at headings 0, 90, 180 and 270, sit side by side in a horizontally
		// scrolling row; each URL's & is escaped as &amp; inside the HTML attribute.
		for (int heading = 0; heading < 360; heading += 90) {
			html.append("<img style=\"height:100%;margin-right:2px\" src=\"")
					.append(StreetViewAPI.getPhotoUrl(400, 300, lag, log, heading, 0).replace("&", "&amp;")).append("\"/>");
		}
		html.append("</div></body></html>");
		// The page holds only images, so scripts are turned off.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
	}
}
