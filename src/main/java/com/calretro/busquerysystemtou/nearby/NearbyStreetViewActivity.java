/*
 * Shows one street view image at a time for a fixed point and lets the user turn in 90-degree
 * steps. Each turn updates heading, labels the facing direction and starts a
 * DownloadStreetViewTask for the new heading. The task puts the bitmap into the TouchImageView, or
 * shows a toast when no image came back.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquerysystemtou.ActivityUtil;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;

import java.io.InputStream;
import java.net.URL;

/**
 * 一個地點的街景 (Street View Static API 的影像); 左轉、右轉每次 90 度.
 * Extras: lagitude, logitude, Title, Language.
 */
public class NearbyStreetViewActivity extends Activity {
	public String mLanguage;
	public double lag, log;
	/**
	 * After any turn it is one of 0, 90, 180 or 270, starting from north.
	 */
	public int heading = 0;
	TouchImageView ivStreetView;
	TextView tvHeading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_street_view);
		ActivityUtil.setActionBar(this);

		Intent intent = getIntent();
		mLanguage = ActivityUtil.getLanguage(intent);
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		String title = intent.getStringExtra("Title");
		getActionBar().setTitle((title == null ? "" : title + " ") + Translation.translation(mLanguage, "街景", "Street View"));

		showADS();

		ivStreetView = (TouchImageView) findViewById(R.id.ivNearbyStreetView);
		tvHeading = (TextView) findViewById(R.id.tvNearbyStreetViewHeading);
		Button btnLeft = (Button) findViewById(R.id.btnNearbyStreetViewLeft);
		Button btnRight = (Button) findViewById(R.id.btnNearbyStreetViewRight);
		btnLeft.setText(Translation.translation(mLanguage, "向左轉", "Turn Left"));
		btnRight.setText(Translation.translation(mLanguage, "向右轉", "Turn Right"));
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				turn(-90);
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				turn(90);
			}
		});

		// turn(0) keeps heading at 0 and loads the first, north-facing image.
		turn(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.finishOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	public void turn(int degree) {
		// Adding 360 keeps the sum non-negative: from 0, turn(-90) gives 270 (West), and from 270,
		// turn(90) gives 0.
		heading = (heading + degree + 360) % 360;
		String[] zh = { "北", "東", "南", "西" };
		String[] en = { "North", "East", "South", "West" };
		// heading / 90 maps 0..270 to indices 0..3 in both arrays.
		tvHeading.setText(Translation.translation(mLanguage, "面向" + zh[heading / 90], "Facing " + en[heading / 90]));
		new DownloadStreetViewTask().execute(StreetViewAPI.getPhotoUrl(640, 480, lag, log, heading, 0));
	}

	public void showADS() {
		ActivityUtil.showADS(this);
	}

	private class DownloadStreetViewTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			// 街景關閉時網址為 ""
			if (urls[0] == null || urls[0].isEmpty()) {
				// Returning null leads to the no-street-view toast in onPostExecute.
				return null;
			}
			try {
				InputStream in = new URL(urls[0]).openStream();
				// decodeStream returns null when the response is not an image, which also leads to
				// the toast.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// TouchImageView refits each new bitmap to the view in its setImageBitmap.
				ivStreetView.setImageBitmap(bitmap);
			} else {
				// The same message covers a disabled API, a network failure and an undecodable
				// response.
				ToastCompat.makeText(NearbyStreetViewActivity.this,
						Translation.translation(mLanguage, "這個位置沒有街景", "No street view here"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
