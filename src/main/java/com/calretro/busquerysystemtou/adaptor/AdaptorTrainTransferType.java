/*
 * Turns a JSON object of rail types into an ordered list with tra first, then thsr, then the other
 * codes alphabetically. Each row shows the type's icon and name, its nearest station and the
 * distance. Values that are not objects, and the exceptionType key, are skipped. types and
 * stations are parallel lists, so index i of one always goes with index i of the other. Tapping a
 * row asks ShowDetailInfo.showLocationRoute for a route from (mLat, mLog) to that station's
 * coordinates.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 轉乘選單 (ShowDetailInfo.showTrainTransferListView): 每列為一種軌道運輸離出發點最近的車站及距離, 點選後
 * 規劃從出發點 (lat, log) 到該站的路線. result 的鍵為種類 ("tra" 台鐵, "thsr" 高鐵, 捷運路線代碼如 "tmr"),
 * 值為 {StationName{Zh_tw, En}, PositionLat, PositionLon, Distance (公尺)} (GetTRAInfo.getNearestStation,
 * Gr.getMRTNearestStation). 與 exceptionType 相同的種類 (目前所在的系統) 不列出.
 */
public class AdaptorTrainTransferType extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	double mLat, mLog;
	int mRequestCode;
	ArrayList<String> types = new ArrayList<String>();
	ArrayList<JSONObject> stations = new ArrayList<JSONObject>();

	public AdaptorTrainTransferType(Activity activity, Context context, String language, JSONObject result,
			double lat, double log, String exceptionType, int requestCode) {
		this.activity = activity;
		this.mContext = context;
		this.mLanguage = language;
		this.mLat = lat;
		this.mLog = log;
		this.mRequestCode = requestCode;
		// 台鐵, 高鐵在前, 其餘依代碼
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<String> it = result.keys();
		while (it.hasNext())
			keys.add(it.next());
		Collections.sort(keys);
		// Keys {tmr, tra, thsr, kmr} sort to [kmr, thsr, tmr, tra]. Moving thsr and then tra to
		// the front gives [tra, thsr, kmr, tmr].
		for (String first : new String[]{"thsr", "tra"}) {
			if (keys.remove(first))
				keys.add(0, first);
		}
		for (String key : keys) {
			JSONObject station = result.optJSONObject(key);
			// optJSONObject returns null for a value that is not an object, so such keys get no
			// row.
			if (station == null || key.equals(exceptionType))
				continue;
			types.add(key);
			stations.add(station);
		}
	}

	String typeName(String type) {
		if (type.equals("tra"))
			return Translation.translation(mLanguage, "台鐵", "TRA");
		if (type.equals("thsr"))
			return Translation.translation(mLanguage, "高鐵", "THSR");
		if (type.equals("tmr"))
			return Translation.translation(mLanguage, "台北捷運", "Taipei MRT");
		if (type.equals("tam"))
			return Translation.translation(mLanguage, "機場捷運", "Airport MRT");
		if (type.equals("kmr"))
			return Translation.translation(mLanguage, "高雄捷運", "Kaohsiung MRT");
		// Any code not matched above falls back to the generic MRT label.
		return Translation.translation(mLanguage, "捷運", "MRT");
	}

	@Override
	public int getCount() {
		return stations.size();
	}

	@Override
	public Object getItem(int position) {
		return stations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_traintransfertype, null);
		String type = types.get(position);
		final JSONObject station = stations.get(position);
		JSONObject name = station.optJSONObject("StationName");
		// A station without a StationName object shows only the type and the station suffix.
		final String stationName = name == null ? "" : Translation.translation(mLanguage, name.optString("Zh_tw"), name.optString("En"));

		ImageView iv = (ImageView) convertView.findViewById(R.id.ivAdaptorTrainTransferTypeIcon);
		// tra and thsr have their own icons, and every other type uses the metro icon.
		iv.setImageResource(type.equals("tra") ? R.drawable.train48 : type.equals("thsr") ? R.drawable.hsr48 : R.drawable.metro32);
		TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorTrainTransferTypeName);
		tv.setText(typeName(type) + " " + stationName + Translation.translation(mLanguage, "站", " Station"));
		tv = (TextView) convertView.findViewById(R.id.tvAdaptorTrainTransferTypeDistance);
		// A missing Distance is shown as 0.
		tv.setText(ShowDetailInfo.resolveDisplayUnit(mLanguage, station.optDouble("Distance", 0)));

		// The listener is replaced on every bind, so a recycled row always routes to the station
		// it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Missing station coordinates default to 0.
				ShowDetailInfo.showLocationRoute(mContext, mLanguage, "USELATLOG", mLat, mLog,
						station.optDouble("PositionLat", 0), station.optDouble("PositionLon", 0));
			}
		});
		return convertView;
	}
}
