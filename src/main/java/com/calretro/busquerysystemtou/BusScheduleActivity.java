/*
 * Shows a route schedule or web page in a WebView, with the route id, display name, address, HTML
 * and button label all passed in as Intent extras. The route id prefix decides whether the address
 * is loaded as a live page or the passed HTML is rendered, and whether the address box is shown.
 * The optional button closes the screen with RESULT_OK so the caller can react. The home arrow
 * closes it without setting a result.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

public class BusScheduleActivity extends Activity {
	Context mContext;
	Activity mActivity;
	String mLanguage;
	String mRouteId;
	String mRouteName;
	String mTitle;
	String mHtml;
	String mUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_schedule);
		mContext = this;
		mActivity = this;
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	    getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
	    mLanguage = intent.getStringExtra("Language");
	    mRouteId=intent.getStringExtra("ROUTEID");
	    mRouteName=intent.getStringExtra("RouteName");
	    String addr=intent.getStringExtra("address");
	    mHtml=intent.getStringExtra("query");
	    mUrl=addr;
	    
	    String title = mRouteName+" "+Translation.translation("發車時刻表");
	    // Ids starting with "privacy" show the display name alone, without the translated schedule
	    // suffix.
	    if(mRouteId.startsWith("privacy"))
	    	title = mRouteName;
	    getActionBar().setTitle(title);
	    Button btnViewSchedule = (Button) findViewById(R.id.btnBusScheduleViewSchedule);
	    btnViewSchedule.setOnClickListener(clickViewSchedule);

	    // A non-empty "querytype" extra becomes the button label; without one the button is
	    // hidden.
	    String savedText = intent.getStringExtra("querytype");
	    if(savedText != null && !savedText.isEmpty())
	    	btnViewSchedule.setText(savedText);
        else
            btnViewSchedule.setVisibility(View.GONE);
	    WebView webBusSchedule = (WebView)findViewById(R.id.wvBusSchedule);
	    showWebView(webBusSchedule, addr, mHtml);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}
	
	View.OnClickListener clickBack=new View.OnClickListener() {public void onClick(View arg0) 
	{
		finish();
	}};
	View.OnClickListener clickViewSchedule=new View.OnClickListener() {public void onClick(View arg0) 
	{
		// An empty Intent is returned, so the caller learns only through RESULT_OK that the button
		// was pressed.
		final Intent xx=new Intent();
	    setResult(RESULT_OK, xx);
		finish();
	}};
	public void showWebView(WebView w, String addr, String query)
	{
		try {
			EditText mEdit = (EditText)findViewById(R.id.edBusScheduleUrl);
			// The address box is shown for every route id except those with these prefixes.
			if(!mRouteId.startsWith("privacy") && !mRouteId.startsWith("hk") && !mRouteId.startsWith("len") && !mRouteId.startsWith("kin") && !mRouteId.startsWith("ntp") && !mRouteId.startsWith("tpe") && !mRouteId.startsWith("kee") && !mRouteId.startsWith("lon") && !mRouteId.startsWith("smr"))
				mEdit.setText(addr);
			else
				mEdit.setVisibility(View.GONE);
			// These prefixes load the address as a live page, with JavaScript, DOM storage and
			// pinch zoom, and wvClient keeps navigation inside this WebView.
			if(mRouteId.startsWith("privacy") || mRouteId.startsWith("tch") || mRouteId.startsWith("ksn") || mRouteId.startsWith("lon") )
			{
				w.getSettings().setJavaScriptEnabled(true);
				w.getSettings().setBuiltInZoomControls(true);
				w.getSettings().setDisplayZoomControls(false);
				w.getSettings().setLoadWithOverviewMode(true);
				w.getSettings().setUseWideViewPort(true);
				w.getSettings().setDomStorageEnabled(true);
				w.setWebChromeClient(new WebChromeClient()); 
				w.setWebViewClient(wvClient);
            	w.loadUrl(addr);
			}
            else if(mRouteId.startsWith("tao"))
			{
				// Same settings as the branch above, but the passed HTML is rendered instead of
				// the address.
				w.getSettings().setJavaScriptEnabled(true);
				w.getSettings().setBuiltInZoomControls(true);
				w.getSettings().setDisplayZoomControls(false);
				w.getSettings().setLoadWithOverviewMode(true);
				w.getSettings().setUseWideViewPort(true);
				w.getSettings().setDomStorageEnabled(true);
				w.setWebChromeClient(new WebChromeClient());
				w.setWebViewClient(wvClient);
				// Base64 encoding keeps characters such as '#' and '%' in the HTML from being read
				// as URL syntax by loadData.
				byte []htmlAsBytes = query.getBytes();
				w.loadData(Base64.encodeToString(htmlAsBytes, Base64.DEFAULT), "text/html; charset=utf-8", "base64");
			}
			else
			{
				// Other prefixes render the passed HTML with default settings; a null query throws
				// here and is swallowed, leaving the view blank.
				byte []htmlAsBytes = query.getBytes();
			    w.loadData(Base64.encodeToString(htmlAsBytes, Base64.DEFAULT), "text/html; charset=utf-8", "base64");
			}
		}catch(Exception e){}
    }
	WebViewClient wvClient = new WebViewClient(){
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Every link is loaded in the same WebView, and returning true stops the system from
            // handing it to an external app.
            view.loadUrl(url);
            return true;
        }
	    @Override
	    public void onLoadResource(WebView view, String url) {	    }
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	    }
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String fUrl) {	    }
    
    };
}
