/*
 * Feeds a list with CarInfo rows for one bus. resetData fills carInfoList through
 * ArrivalListBuilder and records how many leading rows are past stops. getView draws each row by
 * its color code and adds travel times counted from the row chosen with reCalculateTravelTime.
 * setSayStopName creates or releases the TextToSpeech engine from the saved setting,
 * showStopArrivalNotification speaks through it, and releaseTTS stops it.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.prepareData.ArrivalListBuilder;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentSayStopName;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A bus's driving log (the stops it passed, from getCarInfo's "car" rows) followed by the
 * predicted arrivals at the stops ahead, built by ArrivalListBuilder. Travel times count from the
 * chosen row. With "say stop name" on, the next stop is spoken when it changes.
 */
public class AdaptorCarInfo extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mRouteId;
	String mLanguage;
	JSONArray mCarRows;
	HashMap<String, Integer> mStopTravelTime;
	int mDirNumber;
	String mPlateNum;
	String mNoCarInfoMsg;
	int mDateIndex;
	/**
	 * Rows in display order; resetData replaces the whole list instead of editing it.
	 */
	public ArrayList<CarInfo> carInfoList = new ArrayList<CarInfo>();
	/**
	 * Number of leading rows that are past stops; it falls back to the full list size when the
	 * builder's summary cannot be read.
	 */
	int pastCarLogSize = 0;
	/**
	 * Row that travel times count from; -1 means no travel times and no highlighted row.
	 */
	int startIndex = -1;
	TextToSpeech tts = null;
	/**
	 * Last stop spoken, so the same next stop is not announced twice; it is cleared together with
	 * the engine.
	 */
	String spokenStopName = null;

	public AdaptorCarInfo(Activity act, Context context, String routeId, JSONArray carRows, String language, HashMap<String, Integer> stopTravelTime, int dirNumber, String plateNum, String noCarInfoMsg, int dateIndex) {
		activity = act;
		mContext = context;
		mRouteId = routeId;
		mCarRows = carRows;
		mLanguage = language;
		mStopTravelTime = stopTravelTime;
		mDirNumber = dirNumber;
		mPlateNum = plateNum;
		mNoCarInfoMsg = noCarInfoMsg;
		mDateIndex = dateIndex;
		// The rows are built first, so carInfoList is filled before any list asks for rows; the
		// speech setting is read afterwards.
		resetData();
		setSayStopName();
	}

	/**
	 * Rebuilds the list; the predictions follow the latest downloaded arrival times.
	 */
	public void resetData() {
		ArrayList<CarInfo> list = new ArrayList<CarInfo>();
		String summary = new ArrivalListBuilder().buildCarInfoList(list, mCarRows, mStopTravelTime, mRouteId, mPlateNum,
				mDirNumber, mNoCarInfoMsg, mDateIndex, mLanguage);
		// This default holds when the summary is null, has fewer than three fields, or has a
		// non-numeric third field; a summary of "S1,08:15,4" gives 4.
		pastCarLogSize = list.size();
		try {
			// "stopId,arrivalTime,已過站數"
			pastCarLogSize = Integer.parseInt(summary.split(",")[2]);
		} catch (Exception e) {
		}
		carInfoList = list;
	}

	public int getPastCarLogSize() {
		return pastCarLogSize;
	}

	/**
	 * Travel times are counted from this row on.
	 */
	public void reCalculateTravelTime(int index) {
		// Only the index is stored; the new times and highlight appear when the list next draws
		// its rows.
		startIndex = index;
	}

	/**
	 * The row whose time is nearest to arrivalTime ("HH:mm"); 0 when none has a time.
	 */
	public int findNearestItemByArrivalTime(String arrivalTime) {
		// For a target of "08:20" (500 minutes) and rows at "08:15" (495) and "08:27" (507), the
		// differences are 5 and 7, so the 08:15 row wins; ties keep the earlier row because the
		// comparison is strict.
		int nearest = 0;
		int best = Integer.MAX_VALUE;
		int wanted = minutes(arrivalTime);
		if (wanted < 0) return 0;
		for (int i = 0; i < carInfoList.size(); i++) {
			int t = minutes(carInfoList.get(i).arrivalName);
			if (t < 0) continue;
			int diff = Math.abs(t - wanted);
			if (diff < best) {
				best = diff;
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * Returns minutes since midnight, so "08:05" gives 485. Only two characters after the colon
	 * are read, so "08:05 (est)" also gives 485. Null, text with no colon, or "8:5" gives -1.
	 */
	static int minutes(String hhmm) {
		try {
			String[] t = hhmm.trim().split(":");
			return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1].substring(0, 2));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Starts or stops speech after the "say stop name" setting changed.
	 */
	public void setSayStopName() {
		try {
			String say = RecentSayStopName.readRecentLanguage();
			// Speech runs only when the saved value is "1" and mDateIndex is 0; any other setting
			// or date index releases the engine.
			if (say != null && say.equals("1") && mDateIndex == 0) {
				if (tts == null) {
					// An existing engine is kept, so calling this again while speech is on creates
					// nothing new.
					tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(int status) {
							try {
								if (status == TextToSpeech.SUCCESS) {
									// The voice follows the screen language: English when it
									// contains "en", Taiwan Chinese otherwise; a failed init
									// leaves the language unset.
									tts.setLanguage(mLanguage.toLowerCase().contains("en") ? Locale.ENGLISH : Locale.TAIWAN);
								}
							} catch (Exception e) {
							}
						}
					});
				}
			} else {
				releaseTTS();
			}
		} catch (Exception e) {
		}
	}

	public void releaseTTS() {
		try {
			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}
		} catch (Exception e) {
		}
		// Clearing spokenStopName makes a later engine announce the current next stop again.
		tts = null;
		spokenStopName = null;
	}

	/**
	 * Speaks the next stop the bus reaches (the first predicted row) once each time it changes.
	 */
	public void showStopArrivalNotification() {
		try {
			if (tts == null) return;
			// The first row coloured 3 or 4 is taken as the next stop, and the method returns
			// right after it whether or not it spoke; with no such row nothing is said.
			for (CarInfo ci : carInfoList) {
				if (ci.color != 3 && ci.color != 4) continue;
				if (!ci.stopName.equals(spokenStopName)) {
					spokenStopName = ci.stopName;
					// QUEUE_FLUSH drops any announcement still playing, so only the newest stop is
					// heard.
					tts.speak(Translation.translation(mLanguage, "下一站 ", "Next stop ") + ci.stopName, TextToSpeech.QUEUE_FLUSH, null, "nextstop");
				}
				return;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		return carInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return carInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView mStopName;
		TextView mArrivalTime;
		TextView mTravelTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.adaptor_carinfo, null);
			holder = new ViewHolder();
			holder.mStopName = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoStopName);
			holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoArrivalTime);
			holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoTravelTime);
			FontFace.setFont(mLanguage, mContext, holder.mStopName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CarInfo ci = carInfoList.get(position);
		// Color codes 2 and 5 mark heading rows, which show no sequence number, are bold and get
		// no travel time.
		boolean header = ci.color == 2 || ci.color == 5;
		holder.mStopName.setText(header ? ci.stopName : ci.sequenceNo.trim() + " " + ci.stopName);
		holder.mStopName.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		holder.mArrivalTime.setText(ci.arrivalName);
		String travel = "";
		// Travel time wraps past midnight: a start row at "23:50" (1430) and a row at "00:10" (10)
		// give (10 - 1430 + 1440) % 1440 = 20 minutes; rows above the start or with unreadable
		// times stay blank.
		if (!header && startIndex >= 0 && position >= startIndex) {
			int from = minutes(carInfoList.get(startIndex).arrivalName), to = minutes(ci.arrivalName);
			if (from >= 0 && to >= 0) travel = ((to - from + 1440) % 1440) + Translation.translation(mLanguage, "分", "m");
		}
		holder.mTravelTime.setText(travel);
		// 0/1: 已過站 (依方向交替底色), 3: 依車牌預估, 4: 推算, 2/5: 標題
		int background;
		int textColor = Color.BLACK;
		switch (ci.color) {
			case 0: background = Color.parseColor("#f0f0f0"); break;
			case 1: background = Color.parseColor("#ffffff"); break;
			case 3: background = Color.parseColor("#e0f0ff"); textColor = Color.parseColor("#1f5fa8"); break;
			case 4: background = Color.parseColor("#fff4d8"); textColor = Color.parseColor("#777777"); break;
			default: background = Color.parseColor("#55aabb"); textColor = Color.WHITE; break;
		}
		// The start row's highlight overrides its colour-code background.
		if (position == startIndex) background = Color.parseColor("#ffdd55");
		convertView.setBackgroundColor(background);
		holder.mStopName.setTextColor(textColor);
		holder.mArrivalTime.setTextColor(textColor);
		holder.mTravelTime.setTextColor(textColor);
		return convertView;
	}
}
