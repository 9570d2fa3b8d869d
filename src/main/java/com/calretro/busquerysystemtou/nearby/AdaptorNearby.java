/*
 * Feeds a ListView with nearby places, adding pages as they arrive and loading photos in the
 * background. setData appends a page and keeps a single trailing next-page row, and update
 * refreshes descriptions in place. getView picks one of three row layouts: next-page, message or
 * place. Photos are fetched by a two-thread pool into photoCache, and each finished download
 * triggers notifyDataSetChanged on the UI thread so the row is redrawn from the cache. The list
 * and the cache are each guarded by their own lock.
 */
package com.calretro.busquerysystemtou.nearby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 附近地點清單: 名稱、說明、距離與照片 (背景下載). 有下一頁時最後一列是 "下一頁":
 * 名稱為空, placeId 為下一頁的 token, photoReference 為查詢種類 (NearbyActivity 點選時用).
 * 沒有任何地點時只有一列訊息 (placeId 為空).
 */
public class AdaptorNearby extends BaseAdapter {
	Activity mActivity;
	Context mContext;
	String mLanguage;
	double mLat, mLog;
	ArrayList<NearbyInfo> nearbyInfoList = new ArrayList<NearbyInfo>();
	/**
	 * Keyed by photo URL; entries are only added while the adapter lives.
	 */
	HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
	/**
	 * URLs already queued, so each URL is downloaded at most once, even when that download fails.
	 */
	HashSet<String> requestedPhotos = new HashSet<String>();
	ExecutorService downloader = Executors.newFixedThreadPool(2);

	public AdaptorNearby(Activity activity, Context context, NearbyQueryInfo nearbyQueryInfo, double lat, double log, String language) {
		mActivity = activity;
		mContext = context;
		mLat = lat;
		mLog = log;
		mLanguage = language;
		setData(nearbyQueryInfo);
	}

	// 加上一頁的資料 (第一頁時清單是空的); 舊的 "下一頁" 列換成新的
	public void setData(NearbyQueryInfo nearbyQueryInfo) {
		synchronized (nearbyInfoList) {
			// The old next-page row is dropped first so the new places follow the previous page
			// directly.
			if (!nearbyInfoList.isEmpty() && isMoreItem(nearbyInfoList.get(nearbyInfoList.size() - 1))) {
				nearbyInfoList.remove(nearbyInfoList.size() - 1);
			}
			if (nearbyQueryInfo == null || nearbyQueryInfo.nearbyInfoList == null) {
				return;
			}
			nearbyInfoList.addAll(nearbyQueryInfo.nearbyInfoList);
			// No next-page row is added to an empty list, so the message row shows instead.
			if (nearbyQueryInfo.nextToken != null && !nearbyInfoList.isEmpty()) {
				nearbyInfoList.add(new NearbyInfo(0, 0, "", nearbyQueryInfo.iType + "", nearbyQueryInfo.nextToken, 0, ""));
			}
		}
	}

	// 重新下載的資料 (口罩數量): 同一個 placeId 的說明換成新的
	public void update(NearbyQueryInfo nearbyQueryInfo) {
		if (nearbyQueryInfo == null || nearbyQueryInfo.nearbyInfoList == null) {
			return;
		}
		HashMap<String, NearbyInfo> updated = new HashMap<String, NearbyInfo>();
		for (NearbyInfo info : nearbyQueryInfo.nearbyInfoList) {
			// If a placeId appears twice, the later entry wins.
			updated.put(info.placeId, info);
		}
		synchronized (nearbyInfoList) {
			for (NearbyInfo info : nearbyInfoList) {
				NearbyInfo newInfo = updated.get(info.placeId);
				if (newInfo != null) {
					// Only vicinity changes, and nothing is notified here, so the caller must
					// trigger the redraw.
					info.vicinity = newInfo.vicinity;
				}
			}
		}
	}

	// 不再下載新的照片, 等正在下載的做完 (最多 3 秒)
	public void waitDownloadComplete() {
		// After shutdown, showPhoto queues nothing more and rows fall back to type icons. An
		// ExecutorService can't be restarted, and awaitTermination blocks the calling thread up to
		// 3 seconds.
		downloader.shutdown();
		try {
			downloader.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	static boolean isMoreItem(NearbyInfo info) {
		return info.name.isEmpty();
	}

	@Override
	public int getCount() {
		synchronized (nearbyInfoList) {
			// Returns 1 on an empty list so the message row from getItem can be shown.
			return nearbyInfoList.isEmpty() ? 1 : nearbyInfoList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (nearbyInfoList) {
			if (nearbyInfoList.isEmpty()) {
				// Built again on each call at the search position, with an empty placeId and photo
				// reference.
				return new NearbyInfo(mLat, mLog, Translation.translation(mLanguage, "附近找不到相關的地點, 可用選單擴大搜尋範圍再試試",
						"Nothing found nearby. Try to enlarge the searching scope."), "", "", 0, "");
			}
			return nearbyInfoList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		ImageView ivPhoto;
		TextView tvName, tvVicinity, tvDistance;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.adaptor_nearby, null);
			holder = new ViewHolder();
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivAdaptorNearbyPhoto);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyName);
			holder.tvVicinity = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyVicinity);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyDistance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Goes through getItem so the empty case yields the message row.
		NearbyInfo info = (NearbyInfo) getItem(position);
		if (isMoreItem(info)) {
			// 下一頁
			holder.ivPhoto.setVisibility(View.GONE);
			holder.tvName.setText(Translation.translation(mLanguage, "下一頁...", "More..."));
			holder.tvVicinity.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
			return convertView;
		}
		if (info.placeId.isEmpty()) {
			// 訊息
			holder.ivPhoto.setVisibility(View.GONE);
			holder.tvName.setText(info.name);
			holder.tvVicinity.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
			return convertView;
		}

		String name = info.name;
		if (info.rating > 0) {
			// For example, a 4.5 rating turns "Cafe" into "Cafe  ★4.5".
			name += "  ★" + info.rating;
		}
		holder.tvName.setText(name);
		holder.tvVicinity.setVisibility(info.vicinity == null || info.vicinity.isEmpty() ? View.GONE : View.VISIBLE);
		holder.tvVicinity.setText(info.vicinity);
		holder.tvDistance.setVisibility(View.VISIBLE);
		// Measured from the position given to the constructor, not from a live fix.
		holder.tvDistance.setText(ShowDetailInfo.resolveDisplayUnit(mLanguage, GPSDistance.GetDistance(mLat, mLog, info.lat, info.log)));
		showPhoto(holder.ivPhoto, info);
		return convertView;
	}

	// 有照片時用照片 (沒下載過就在背景下載), 沒有時用種類的圖示 (placeId 冒號前的種類)
	void showPhoto(ImageView imageView, NearbyInfo info) {
		imageView.setVisibility(View.VISIBLE);
		if (info.photoReference != null && !info.photoReference.isEmpty()) {
			final String url = NearbyAPI.getPhotoUrl(info.photoReference, 200);
			Bitmap bitmap;
			synchronized (photoCache) {
				bitmap = photoCache.get(url);
				// Queued only once per URL and only while the pool is running. The check and the
				// add share the lock used for download results.
				if (bitmap == null && !requestedPhotos.contains(url) && !downloader.isShutdown()) {
					requestedPhotos.add(url);
					downloader.execute(new Runnable() {
						public void run() {
							downloadPhoto(url);
						}
					});
				}
			}
			// Until the download finishes, the type icon below is shown.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}

		int icon = -1;
		int index = info.placeId.indexOf(':');
		// index > 0 requires a non-empty type before the colon; otherwise the default marker is
		// used.
		if (index > 0) {
			icon = NearbyTypes.getTypeIcon(info.placeId.substring(0, index));
		}
		try {
			// A resource failure leaves the image empty rather than throwing from getView.
			imageView.setImageDrawable(mContext.getResources().getDrawable(icon > 0 ? icon : R.drawable.marker48));
		} catch (Exception e) {
			imageView.setImageDrawable(null);
		}
	}

	void downloadPhoto(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// A stream that doesn't decode leaves no cache entry, and its URL stays in
			// requestedPhotos.
			if (bitmap == null) {
				return;
			}
			synchronized (photoCache) {
				photoCache.put(url, bitmap);
			}
			// This runs on a pool thread, so the adapter is notified on the UI thread; getView
			// then finds the bitmap in the cache.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
