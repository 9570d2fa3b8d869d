/*
 * Shows a route's map image. onCreate styles the action bar, loads or hides the banner ad, titles
 * the screen from the RouteName extra, then starts DownLoadImageTask with the ROUTEID extra. The
 * task shows a spinner dialog on the UI thread and fetches and decodes the image off it. On
 * completion it dismisses the spinner and either displays the bitmap or hides the image view and
 * shows a translated no-map message. The spinner is held in an activity field so the task's pre
 * and post steps share it.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystemtou.nearby.TouchImageView;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;

public class RouteMapActivity extends Activity{

	TouchImageView ivRouteMap;
	ProgressDialog barProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_map);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Ads load only when the string resource equals "1" and Config.SHOWADS is also true;
		// otherwise the ad view is removed from the layout.
		if(this.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{
			AdView adView = (AdView)this.findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		}
		else
			((AdView)this.findViewById(R.id.adView)).setVisibility(View.GONE);
		Intent intent = this.getIntent();
		String RouteName = intent.getStringExtra("RouteName");
		String ROUTEID = intent.getStringExtra("ROUTEID");
		
		this.getActionBar().setTitle(RouteName + "路線圖");
		
		ivRouteMap = (TouchImageView) findViewById(R.id.ivRouteMap);
		
        new DownLoadImageTask(ivRouteMap).execute(ROUTEID);
        
	}

	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap>{

		TouchImageView imageView;


        @Override
    	protected void onPreExecute() {
        	// Indeterminate dialog with null title and message; its content is then replaced by
        	// the custom progress layout on a transparent window.
        	barProgressDialog = ProgressDialog.show(RouteMapActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }
        
		public DownLoadImageTask(TouchImageView imageView){
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// The route id in urls[0] is first resolved to a download URL; a null or empty result
			// returns null, which leads to the no-map message.
			String urlString = Gr.downloadRouteMapUrl(urls[0]);
            Bitmap bitmap = null;
            try {
            	if(urlString == null || urlString.isEmpty())
            		return null;
                URL url = new URL(urlString);
                // Any failure in parsing, opening or decoding is caught below and leaves bitmap
                // null; the finally closes the stream even when decoding throws.
                InputStream in = url.openStream();
                try {
                    bitmap   = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Dismiss errors are swallowed so the result is still applied to the views.
			try{
				if(barProgressDialog!=null)
					if(barProgressDialog.isShowing())
						barProgressDialog.dismiss();
			}catch(Exception e){}
			
			TextView tvRouteMapNoImage = (TextView) findViewById(R.id.tvRouteMapNoImage);
			
			// A null result covers both a missing URL and a failed download or decode.
			if(result != null)
			{
				imageView.setImageBitmap(result);
				tvRouteMapNoImage.setVisibility(View.GONE);
			}
			else
			{
				imageView.setVisibility(View.GONE);
				tvRouteMapNoImage.setText(Translation.translation("查無路線圖"));
			}
		}


	}	
}
