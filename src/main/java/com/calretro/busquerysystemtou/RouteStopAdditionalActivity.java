/*
 * Shows a station's departure timetable web page inside a WebView. onCreate reads the fromStation,
 * address and Language extras, titles the screen, sets up the ad and loads the address. The shared
 * wvClient keeps every navigation in the same WebView and replaces failed loads with a blank page.
 * After each page finishes it hides the URL field and injects a style sheet through a javascript:
 * URL. wvClient is a field initializer, so it exists before onCreate calls startWebView.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;

@SuppressWarnings("deprecation")
public class RouteStopAdditionalActivity extends Activity {

	WebView web;
	String mStation, mURL, mLanguage;
	ProgressDialog barProgressDialog;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_map);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		web = (WebView) this.findViewById(R.id.wvTrainMap);
		
		Intent intent = this.getIntent();
		mStation = intent.getStringExtra("fromStation");
		mURL	 = intent.getStringExtra("address");
		mLanguage = intent.getStringExtra("Language");

		getActionBar().setTitle(mStation+" " + Translation.translation("發車時刻表"));
		
		showADS();
		startWebView(mURL);
	}
	
	@SuppressWarnings("deprecation") 
	private void startWebView(String url) {
		// JavaScript is needed both by the page and by the javascript: URL that injectCSS loads
		// later.
		web.getSettings().setJavaScriptEnabled(true); // enable javascript
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);
		// Wide viewport plus overview mode opens the page zoomed out to the screen width; pinch
		// zoom stays on while the on-screen zoom buttons are hidden.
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
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the error page with an empty document.
			web.loadUrl("about:blank");
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override 
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);

			EditText edTrainMapUrl = (EditText)findViewById(R.id.edTrainMapUrl);
			edTrainMapUrl.setVisibility(View.GONE);
			
			try{injectCSS(view);}catch(Exception e){}
		}
	};
	
	private void injectCSS(WebView view) {
		try {
			String cssStrings = "table .header{ font-weight:bold; background-color:#D6DFEE; }"
							+ " .table_border{ border:1px solid #dddddd; border-collapse:separate; } "
							+ ".table_border td { border:1px solid #dddddd; padding:5px; }"
							+ ".caption_cell{\twidth:110px; }"
							+ ".weekdays_cell{width:150px;}"
							+ ".saturday_cell{width:150px;}"
							+ ".sunday_cell{width:165px;}"
							+ ".cell_half{width:50%; float:left; border-left:1px solid #cccccc; }";
			// The CSS is spliced into a single-quoted JavaScript string, so it must contain no
			// single quote or line break; the script appends a style element to the page head.
			String urlStr = "javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" + "var style = document.createElement('style');" + "style.type = 'text/css';" + "style.innerHTML = '" + cssStrings
					+ ";';" + "parent.appendChild(style)" + "})()";
			view.loadUrl(urlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public void showADS()
	{
		// Same gate as the route map screen: resource flag "1" and Config.SHOWADS both required,
		// otherwise the ad view is hidden.
		if(this.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{
			AdView adView = (AdView)this.findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		}
		else
			((AdView)this.findViewById(R.id.adView)).setVisibility(View.GONE);
	}		
}
