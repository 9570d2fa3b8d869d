/*
 * Feeds a list view with one row per StopInfo, each showing a bus route, its stop and an estimated
 * arrival time. The constructor reads the display settings once and hands the list to setData,
 * which keeps only the rows matching the direction filter. getView picks one of three row layouts
 * from mShowType and caches each layout's views in a ViewHolder. It then fills the row, branching
 * on the routeId prefix or city group to decide how names, arrival text, platform text and
 * next-bus lines are built. For the full arrival layout, showExpandContent adds a tap-to-expand
 * detail line whose open or closed state lives in the StopInfo's nameEng field, so the state
 * survives view recycling.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.LowFloorBus;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ShowStopWalkPath;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentShowBusCompany;
import com.calretro.busquerysystemtou.recentinfo.RecentShowNextBus;

import java.util.ArrayList;

public class AdaptorArrivalBus extends BaseAdapter {

	/**
	 * Used for resources, fonts and the walk-path call; activity supplies the layout inflater and
	 * drawables.
	 */
	Context mContext;
	Activity activity;

	/**
	 * User position passed unchanged to ShowStopWalkPath as the start point when a stop name is
	 * tapped.
	 */
	double mLat;
	double mLog;
	String mLanguage;
	int mShowType; // 0是最近的到站，2是我的最愛 //3是最近站牌
	/**
	 * Forwarded to ShowStopWalkPath on a stop-name tap and not used anywhere else in this adapter.
	 */
	boolean bShowingFavoriteStop;

	/**
	 * Display settings are read once here into fields, so a later settings change only shows up in
	 * a new adapter. The setting reads run before setData, and the list is filtered with the given
	 * filter (0 all, 1 goBack "0", 2 goBack "1").
	 */
	public AdaptorArrivalBus(Context context,Activity act, double lat, double log,ArrayList<StopInfo> list, String language, int showType, int filter, boolean bFavoriteStop) {
		bShowCompanyName = RecentShowBusCompany.isShowCompanyName();
		bBoldFace = RecentBoldFace.getBoldFace();
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		RecentCustomRouteColor.readRouteColor();
		mContext = context;
		activity = act;
		mLat = lat;
		mLog = log;
		mLanguage = language;
		mShowType = showType;
		bShowingFavoriteStop = bFavoriteStop;
		setData(list, filter);
	}

	/**
	 * Text put in the expanded detail line when a row has no platform text, or when its platform
	 * splits into fewer than two "@@" pieces.
	 */
	public static String noService = "No Current Prediction";
	public static String noEnRoute = "No Current Prediction";

	/**
	 * Holds only the rows kept by setData, and getCount, getItem and getView all index this list.
	 */
	public ArrayList<StopInfo> stopInfoList;
	boolean mShowNextBusFlag = false;
	boolean bBoldFace = false;
	boolean bShowCompanyName = false;
	/**
	 * Style index from RecentFontSize. getView uses it directly for per-style values and as
	 * mRecentFontIndex/3 for per-group drawables; for example, index 7 selects group 2.
	 */
	int mRecentFontIndex = 0;
	/**
	 * Always replaces the list with a fresh one, so a null input leaves the adapter empty rather
	 * than holding stale rows. It does not call notifyDataSetChanged, so the caller has to do that
	 * after a refresh.
	 */
	public void setData(ArrayList<StopInfo> list, int filter) {
		stopInfoList = new ArrayList<StopInfo>();

		if (list == null) {
			return;
		}

		for (StopInfo stopInfo : list) {
			// Null entries are skipped so the field reads below cannot fail on them.
			if (stopInfo == null) {
				continue;
			}

			// An exception on one row, for example a null routeId or goBack, drops only that row
			// because the catch below is empty.
			try {
				// For "wil" routes, a row is skipped when ShowDetailInfo.checkExistStopInfo
				// returns true against the rows kept so far. A later row therefore never replaces
				// an earlier kept one.
				if (stopInfo.routeId.startsWith("wil")) {
					if (ShowDetailInfo.checkExistStopInfo(stopInfoList, stopInfo)) {
						continue;
					}
				}

				// Any filter value other than 0, 1 or 2 keeps no rows at all.
				if (filter == 0) {
					stopInfoList.add(stopInfo);
				}
				else if (filter == 1) {
					if (stopInfo.goBack.equals("0")) {
						stopInfoList.add(stopInfo);
					}
				}
				else if (filter == 2) {
					if (stopInfo.goBack.equals("1")) {
						stopInfoList.add(stopInfo);
					}
				}
			}
			catch (Exception ex) {
			}
		}


	}

	@Override
	public int getCount() {
		// Counts filtered rows, not the size of the list passed to setData.
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable across a setData call.
		return position;
	}
	
	/**
	 * Converts dp to whole pixels by multiplying by the screen density and truncating. For
	 * example, 3 dp at density 2.75 gives 8.25, which becomes 8. If the resources lookup throws,
	 * the dp value comes back unchanged.
	 */
	public int toPixel(int dp) {
		try {
			dp = (int)(dp * mContext.getResources().getDisplayMetrics().density);
		}
		catch (Exception ex) {
		}
		
		return dp;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		// The inflater comes from the activity rather than mContext, so the row views pick up the
		// activity's theme.
		LayoutInflater inflater = activity.getLayoutInflater();

		ViewHolder holder;
		// These style values are derived from the stored index on every bind. Only
		// mRecentFontIndex is fixed when the adapter is built.
		int recentFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
		boolean bPlainStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
		boolean bSpeechBubleType = RecentFontSize.isBubbleType(mRecentFontIndex);
		int circleNumberSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
		String[] circleMinuteSecondId = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		Integer[] trianglePointersId = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		Integer routeNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);
		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex, 1);

		// A recycled view always carries a holder for the same layout, because mShowType is fixed
		// for the adapter's lifetime. Holder fields that the chosen layout lacks stay null and are
		// only touched in the branch for that layout.
		if (convertView == null) {

			// The nearest-stop layout fills only route name, destination and arrival time. It has
			// no stop-name view, and the binding code below writes mStopName only when mShowType
			// is 2.
			if (mShowType == 3){
				convertView = inflater.inflate(R.layout.adaptor_nearstopanel, null);

				holder = new ViewHolder();
				holder.mRouteName = (TextView)convertView.findViewById(R.id.tvAdaptorMainNearStopRouteName);
				holder.mDestination = (TextView)convertView.findViewById(R.id.tvAdaptorMainNearStopDestination);
				holder.mArrivalTime = (TextView)convertView.findViewById(R.id.tvAdaptorMainNearStopArrivalTime);

				FontFace.setFontAller(mLanguage, mContext, holder.mRouteName);
				FontFace.setFontAller(mLanguage, mContext, holder.mDestination);
				FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime);


			}
			else if (mShowType == 2) {
				convertView = inflater.inflate(R.layout.adaptor_favoritestopanel, null);

				holder = new ViewHolder();
				holder.mRouteName = (TextView)convertView.findViewById(R.id.tvAdaptorFavoriteStopRouteName);
				holder.mStopName = (TextView)convertView.findViewById(R.id.tvAdaptorFavoriteStopStopName);
				holder.mDestination = (TextView)convertView.findViewById(R.id.tvAdaptorFavoriteStopDestination);
				holder.mArrivalTime = (TextView)convertView.findViewById(R.id.tvAdaptorFavoriteStopArrivalTime);

				FontFace.setFontAller(mLanguage, mContext, holder.mStopName);
				FontFace.setFontAller(mLanguage, mContext, holder.mRouteName);
				FontFace.setFontAller(mLanguage, mContext, holder.mDestination);
				FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime);
			}

			else {
				// Any mShowType other than 2 or 3 uses the full arrival layout. That includes 0,
				// which later selects the stop-name variant at the branch below.
				convertView = inflater.inflate(R.layout.adaptor_arrivalbus, null);

				holder = new ViewHolder();
				holder.mRouteNameColorHead = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusRouteNameColorHead);
				holder.mRouteNameHead = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusRouteName);
				holder.mRouteName = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName);
				holder.mStopName = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusStopName);
				holder.mStopNameMiddle = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusStopNameMiddle);
				holder.mArrivalTime = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusArrivalTime);
				holder.mArrivalTimeImgTriangleSrc = (ImageView)convertView.findViewById(R.id.ivAdaptorArrivalBusArrivalTimeTriangleSrc);
				holder.mPlatform = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusPlatform);
                holder.mLlStopName = (LinearLayout)convertView.findViewById(R.id.llAdaptorArrivalBusStopName);
				holder.mLlExpand = (RelativeLayout)convertView.findViewById(R.id.llAdaptorArrivalBusExpand);
				holder.mLlNextBusInfo = (LinearLayout)convertView.findViewById(R.id.llAdaptorArrivalBusNextBusInfo);
				holder.mTvNextBusInfo1 = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo1);
				holder.mTvNextBusInfo2 = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo2);
				holder.mAdditionalMsg = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusAdditionalMsg);
				holder.mIvExpand = (ImageView)convertView.findViewById(R.id.ivAdaptorArrivalBusExpand);
				holder.mArrivalTimeImgLine  =(ImageView)convertView.findViewById(R.id.ivAdaptorArrivalArrivalTimeVerticalLine);
				holder.mArrivalTimeTvLine = (RelativeLayout)convertView.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLine);
				holder.mArrivalTimeTvLineMain = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineMain);
				holder.mArrivalTimeTvLineSub = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineSub);
				holder.mTvRouteNameExtra = (TextView)convertView.findViewById(R.id.tvAdaptorArrivalBusRouteNameExtra);
				
				FontFace.setFont(mLanguage, mContext, holder.mRouteNameColorHead);
				FontFace.setFont(mLanguage, mContext, holder.mRouteName);
				FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead);
				FontFace.setFont(mLanguage, mContext, holder.mStopName);
				FontFace.setFont(mLanguage, mContext, holder.mStopNameMiddle);
				FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
				FontFace.setFont(mLanguage, mContext, holder.mPlatform);
				// The arrival-time views get the bold setting, and any font failure is ignored so
				// that inflation still finishes.
				try {
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
				}
				catch (Exception ex) {
					
				}
				
				// The listener is attached once per inflated view but reads the StopInfo from the
				// view's tag, which is reset on every bind below. A recycled row therefore opens
				// the walk path for the stop it currently shows.
				holder.mStopName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						StopInfo stopInfo = (StopInfo)v.getTag();

						ShowStopWalkPath showStopWalkPath = new ShowStopWalkPath();
						showStopWalkPath.processWalkPath(mContext, activity, stopInfo.name(), mLat, mLog, stopInfo.lat(), stopInfo.log(), mLanguage, bShowingFavoriteStop);

					}
				});


			}

			// The holder is stored on the row so later recycled binds skip the findViewById calls.
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		// If the position is past the filtered list, the view is returned as it is without binding
		// any data.
		if (position >= stopInfoList.size()) {
			return convertView;
		}

		final StopInfo stopInfo = stopInfoList.get(position);
		// The expand click listener reads the current row's data through this field, so it has to
		// be updated on every bind.
		holder.item= stopInfo;

		// The favorite-stop and nearest-stop layouts share one simple binding. Any exception here
		// leaves the remaining views with whatever a recycled row showed before.
		if (mShowType == 2 || mShowType == 3) {//最愛站、最近站牌
			try {
				// For "ptl" routes, only the text before the first space of the route name is
				// shown. For example, "12 Express" shows as "12".
				if (stopInfo.routeId.startsWith("ptl")) {
					String routeNameArr[] = stopInfo.routeName().split(" ");
					holder.mRouteName.setText(routeNameArr[0]);
				}
				else {
					holder.mRouteName.setText(stopInfo.routeName());
				}
				if (mShowType == 2) {
					holder.mStopName.setText(stopInfo.name().replace("MTA_", ""));
					// For these prefixes, the plain name set just above is replaced by a yellow
					// stop code, which is stopLocationId without its first three characters,
					// followed by the stop name.
					if (stopInfo.routeId.startsWith("rom") || stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("wil") || stopInfo.routeId.startsWith("ptl")){
						holder.mStopName.setText(Html.fromHtml("<font color=\"#ffff00\">" + stopInfo.stopLocationId.substring(3) + "</font> " + stopInfo.name() ));
					}
				}
				holder.mDestination.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo, false));
				// After conversion, "min" and "sec" are shortened to "m" and "s" to fit the narrow
				// arrival column.
				String estimateTimeStr = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
				estimateTimeStr = estimateTimeStr.replace("min", "m");
				estimateTimeStr = estimateTimeStr.replace("sec", "s");
	
				// Only the first matching branch applies, so a "ptl" row with estimateTime -98 and
				// a platform takes the -98 branch and never reaches the "ptl" case.
				if (stopInfo.routeId.startsWith("lot")) {
					estimateTimeStr = "TUBE";
				}
				else if (stopInfo.routeId.startsWith("ire") && (stopInfo.platform != null && !stopInfo.platform.isEmpty())) {
					// The "ire" branch shows the second "@@" piece of platform. For example,
					// "a@@b" shows "b".
					estimateTimeStr = stopInfo.platform.split("@@")[1];
				}
				else if ((DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) && (stopInfo.estimateTime == -98 && stopInfo.platform != null)) {
					// Shows the first five characters of the first "@@" piece. For example,
					// "abcdefg@@x" shows "abcde".
					estimateTimeStr = stopInfo.platform.split("@@")[0].substring(0, 5);
				}
				else if (stopInfo.estimateTime == -98 && stopInfo.platform != null) {
					estimateTimeStr = stopInfo.platform;
				}
				else if (stopInfo.routeId.startsWith("ptl")) {
					estimateTimeStr = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)); 
				}

				holder.mArrivalTime.setText(estimateTimeStr);
				// When the first configured city is "hkb", the arrival time is hidden entirely.
				if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")) {
					holder.mArrivalTime.setVisibility(View.GONE);
				}
			}
			catch (Exception ex) {

			}

		}
		else { // 最近到站

			// In the plain style, the arrival time moves into the vertical-line container: the
			// main text is shown, and the sub text, the boxed time and the pointer are hidden.
			if (bPlainStyle) {
				try {
					holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
					holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
					holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
					holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
				}
				catch (Exception ex) {
					
				}
			}
			
			// Without a bubble pointer, the pointer image is hidden and the time view gets new
			// params (wrap width, full height, 3 dp left and 6 dp right margins). These replace
			// whatever params the layout gave it.
			if (!bSpeechBubleType && !bPlainStyle) {
				try {
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					LayoutParams layoutParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT);
					layoutParams.setMargins(toPixel(3), 0, toPixel(6), 0);
					holder.mArrivalTime.setLayoutParams(layoutParams);
				}
				catch (Exception ex) {
				}
			}
			
			
			// Because views are recycled, these resets undo anything a previous row may have
			// turned on before this row's branches decide again.
			holder.mRouteName.setTextColor(Color.BLACK);

			holder.mAdditionalMsg.setVisibility(View.GONE);
			holder.mRouteNameColorHead.setVisibility(View.GONE);

			holder.mIvExpand.setVisibility(View.INVISIBLE);
			holder.mRouteName.setVisibility(View.VISIBLE);
			
			// The background depends on this row's estimateTime and the style group's drawable. It
			// goes on the plain-style container here, or on mArrivalTime further down when the
			// style is not plain.
			Drawable bg = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(this.activity, stopInfo.estimateTime, RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex/3));
			if (bPlainStyle) {
				holder.mArrivalTimeTvLine.setBackground(bg);
				holder.mArrivalTimeTvLine.setTag(holder);
			}
			
			// Rows whose routeId is one of these marker values always use the stop-name variant,
			// whatever mShowType is. They then get their own titles further down.
			if (mShowType == 0 || stopInfo.routeId.equals("STOPNAME") || stopInfo.routeId.equals("ROUTENAME") || stopInfo.routeId.equals("TRA") || stopInfo.routeId.equals("THSR")) {
				holder.mRouteNameHead.setVisibility(View.GONE);
				holder.mAdditionalMsg.setVisibility(View.GONE);
				holder.mIvExpand.setVisibility(View.INVISIBLE);
				holder.mLlStopName.setVisibility(View.VISIBLE);
				holder.mStopName.setVisibility(View.VISIBLE);				
				holder.mStopNameMiddle.setVisibility(View.GONE);
				
				try {
					holder.mTvRouteNameExtra.setVisibility(View.GONE);
				}
				catch (Exception ex) {
					
				}
				
				// A STOPNAME row shows stopId in a teal badge and puts goBack in the route-name
				// view.
				if (stopInfo.routeId.equals("STOPNAME")) {
					try {
						holder.mRouteNameColorHead.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
						holder.mRouteNameColorHead.setBackgroundColor(Color.parseColor("#55aabb"));
						holder.mRouteNameColorHead.setTextColor(Color.parseColor("#ffffff"));
						holder.mRouteNameColorHead.setText(stopInfo.stopId);
						String stopNum = stopInfo.goBack;
						holder.mRouteName.setText(stopNum);
					}
					catch (Exception ex) {
						
					}
					
				}
				else if (stopInfo.routeId.equals("ROUTENAME")) {
					try {
						// For a ROUTENAME row, stopId holds the route id to look up. If no route
						// is found, the name views keep their previous text.
						RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.stopId);
						if (routeInfo != null) {
							// The route's longName is preferred, and the computed destination is
							// used only when longName is null.
							String destination = routeInfo.longName != null ? routeInfo.longName:ShowDetailInfo.getRouteDestinationFinal(routeInfo.routeId, stopInfo.goBack, false);
							if (Config.bShowRouteColor(routeInfo.routeId)) {
								holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
								String spaceStr = "";
								// When formatRouteColor returns true, the badge text is padded
								// with a leading space. For example, route "12" becomes " 12 ".
								if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, routeInfo.routeId)) {
									spaceStr = " ";
								}
								
								holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD);
								
								holder.mRouteNameColorHead.setText(spaceStr + routeInfo.name + " ");
								holder.mRouteName.setText(destination);
							}
							else {
								holder.mRouteName.setText(routeInfo.name + " - " + destination);
							}							
						}
						
					}
					catch (Exception e) {
					}					
				}
				else if (stopInfo.routeId.equals("TRA") || stopInfo.routeId.equals("THSR")) {
					try {
						holder.mRouteNameColorHead.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
						holder.mRouteNameColorHead.setBackgroundColor(Color.parseColor("#ffffff"));
						holder.mRouteNameColorHead.setTextColor(Color.parseColor("#55aabb"));
						holder.mRouteNameColorHead.setText(stopInfo.stopId);
						String stopNum = stopInfo.goBack;
						holder.mRouteName.setText(stopNum);
						// An empty goBack would leave a blank line, so the route-name view is
						// hidden instead.
						if (stopNum.isEmpty()) {
							holder.mRouteName.setVisibility(View.GONE);
						}						
					}
					catch (Exception ex) {
						
					}
					
				}
				else if (Config.bShowRouteColor(stopInfo.routeId)) {
					holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
					String spaceStr = "";
					if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, stopInfo.routeId)) {
						spaceStr = " ";
					}
					
					holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD);
					
					holder.mRouteNameColorHead.setText(spaceStr + stopInfo.routeName() + " ");
					// Routes starting with "hk" use getRouteDestination, and every other route
					// uses getRouteDestinationFinal.
					if (stopInfo.routeId.startsWith("hk")) {
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(stopInfo));
					}
					else {
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));
					}
					
					// Only this branch can show the operator name, and the extra view was hidden
					// earlier in this block so a recycled row starts clean.
					showRouteCompanyName(holder, stopInfo);
				}
				else {
					holder.mRouteName.setText(stopInfo.routeName() + " - " + ShowDetailInfo.getRouteDestinationFinal(stopInfo));
				}
				
			}
			else {
				// This variant shows one route with the stop name under it, plus an expand arrow
				// where the route allows one.
				holder.mRouteNameHead.setVisibility(View.GONE);

				// "lon" and "ptl" routes leave the arrow invisible, as reset above. For other
				// routes, showExpandContent may still hide it again.
				if (stopInfo.routeId.startsWith("lon") || stopInfo.routeId.startsWith("ptl")) {



				}
				else {
					holder.mIvExpand.setVisibility(View.VISIBLE);
				}


				holder.mArrivalTime.setEms(4);
                holder.mLlStopName.setVisibility(View.GONE);
                holder.mStopName.setVisibility(View.GONE);
                holder.mStopNameMiddle.setVisibility(View.VISIBLE);
				holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
				holder.mRouteName.setSingleLine(false);

				if (Config.bShowRouteColor(stopInfo.routeId)) {
					holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
					
					String spaceStr = "";
					if (ShowDetailInfo.formatRouteColor(holder.mRouteNameColorHead, stopInfo.routeId)) {
						spaceStr = " ";
					}
					holder.mRouteNameColorHead.setTypeface(holder.mRouteNameColorHead.getTypeface(), Typeface.BOLD);
					holder.mRouteNameColorHead.setText(spaceStr + stopInfo.routeName() + " ");
					if (stopInfo.routeId.startsWith("hk")) {
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(stopInfo));
					}
					else {
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));
					}
				}
				else if (DownloadEstimateTime.isLOSGroupCity(stopInfo.routeId) || DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bar")) {
					holder.mRouteNameHead.setVisibility(View.VISIBLE);
					String spaceStr = "";
					if (ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, stopInfo.routeId)) {
						spaceStr = " ";
					}
					holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
					holder.mRouteNameHead.setText(spaceStr + stopInfo.routeName() + spaceStr + " ");

					holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));
				}
				else if (stopInfo.routeId.startsWith("lot")) {
					holder.mRouteName.setText(stopInfo.routeName());
				}
				else if (stopInfo.routeId.startsWith("hk")) {
					holder.mRouteName.setText(stopInfo.routeName() + " " + ShowDetailInfo.getRouteDestination(stopInfo));
				}
				else {
					holder.mRouteName.setText(stopInfo.routeName() + " " + ShowDetailInfo.getRouteDestinationFinal(stopInfo));
				}

				// "nyc" rows show the stop name with any "MTA_" text removed.
				if (stopInfo.routeId.startsWith("nyc")) {
					holder.mStopNameMiddle.setText(stopInfo.name().replace("MTA_", ""));
				}
				else if (stopInfo.routeId.startsWith("rom") || stopInfo.routeId.startsWith("ptl") || stopInfo.routeId.startsWith("wil") || stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("sin") || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bar") || EstimateTimeProvider.isShowStopLocationIdGTFSCity(stopInfo.routeId)) {
					// This default label, name followed by "#" and the stop code, is overwritten
					// just below for the "rom"/"wil"/"ire", "bar" and OCT-group cases.
					holder.mStopNameMiddle.setText(stopInfo.name() + " #" + stopInfo.stopLocationId.substring(3).replace("MTA_", ""));
					
					if (stopInfo.routeId.startsWith("rom") || stopInfo.routeId.startsWith("wil") || stopInfo.routeId.startsWith("ire")) {
						holder.mStopNameMiddle.setText(Html.fromHtml("<font color=\"#55aabb\">" + stopInfo.stopLocationId.substring(3).replace("MTA_", "") + "</font> <font color=\"#000000\">" + stopInfo.name() + "</font>" ));
					}
					else if (stopInfo.routeId.startsWith("bar")) {
						// For "bar", the three-character prefix is dropped, and if a "." remains
						// only the part after the first dot is shown. For example, "xyzAB.123"
						// shows "#123"; without a dot, the whole remainder is shown.
						final String londonStopLoctionId = stopInfo.stopLocationId.substring(3);
						String[]londonStopLoctionIdArr = londonStopLoctionId.split("\\.");
						String newLondonStopLocationId = londonStopLoctionId;
						if (londonStopLoctionIdArr.length >= 2) {
							newLondonStopLocationId = londonStopLoctionIdArr[1];
						}
						holder.mStopNameMiddle.setText(Html.fromHtml(stopInfo.name()+"<br><font color=\"#666666\"> #"+newLondonStopLocationId + "</font>" ));
					}
					else if (DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) {
						final String londonStopLoctionId = stopInfo.stopLocationId.substring(3);						
						// For the OCT group, the code is looked up in
						// ReadBusInfoDB.londonLaptIdStopId, falling back to the raw code.
						// Config.bShowLocationId can blank it while the line break is kept.
						String newLondonStopLocationId = (String)ReadBusInfoDB.londonLaptIdStopId.get(londonStopLoctionId);
						
						if (newLondonStopLocationId == null) {
							newLondonStopLocationId = londonStopLoctionId;
						}
						
						String newLondonStopLocationIdStr = "#"+newLondonStopLocationId;
						
						if (!Config.bShowLocationId) {
							newLondonStopLocationIdStr = "";
						}
						
						holder.mStopNameMiddle.setText(Html.fromHtml(stopInfo.name()+"<br><font color=\"#666666\"> " + newLondonStopLocationIdStr + "</font>" ));
					}
				}
				else {
					holder.mStopNameMiddle.setText(stopInfo.name().replace("MTA_", ""));
				}


				// Sizes are set on every bind because the stop-name variant and other rows may
				// have left different sizes on a recycled view.
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
	            holder.mStopNameMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
	
	
				// This is only reached for the route-with-stop variant, so the expand line never
				// appears in the stop-name variant.
				showExpandContent(holder, stopInfo);
			}

			try {
				// The route-name color is settled here, after all branches. The style color wins
				// if there is one, otherwise black, so the teal set earlier in this method does
				// not last.
				if (routeNameColor != null) {
					holder.mRouteName.setTextColor(routeNameColor);
				}
				else {
					holder.mRouteName.setTextColor(Color.BLACK);
				}
			}
			catch (Exception ex) {
				
			}
			

			// The expand listener gets the holder from this tag, and through it the row's current
			// item.
			holder.mLlExpand.setTag(holder);

            holder.mPlatform.setVisibility(View.GONE);

			// The stop-name badge defaults to white text on the selectorbusdirection drawable. The
			// style group's background and text color replace these when they are defined.
			holder.mStopName.setTextColor(Color.WHITE);
			holder.mStopName.setText(stopInfo.name());
			// The stop-name click listener reads this tag to find which stop to route to.
			holder.mStopName.setTag(stopInfo);


			Drawable drawable = (Drawable)activity.getResources().getDrawable(R.drawable.selectorbusdirection);
			try {
				if (RecentFontSize.plateNumBackground[mRecentFontIndex/3] != null) {
					drawable = activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3]);
				}
				if (RecentFontSize.getPlateNumTextColor(mRecentFontIndex) != null) {
					holder.mStopName.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
				}
			}
			catch (Exception ex) {
				
			}
			
			holder.mStopName.setBackground(drawable);


			// The style's color for this estimateTime is preferred, with ArrivalTimeColor's color
			// as the fallback.
			Integer arrivalTimeColor = RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex, stopInfo.estimateTime);
			if (arrivalTimeColor == null) {
				arrivalTimeColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(stopInfo.estimateTime);
			}
			holder.mArrivalTime.setTextColor(arrivalTimeColor);
			if (bPlainStyle) {
				holder.mArrivalTimeTvLineMain.setTextColor(arrivalTimeColor);
				holder.mArrivalTimeTvLineSub.setTextColor(arrivalTimeColor);
			}
			else {
				holder.mArrivalTime.setBackground(bg);
			}
			
			// If no pointer drawable is found, the pointer is made INVISIBLE rather than GONE, so
			// the time keeps its offset.
			if (bSpeechBubleType) {
				Drawable d = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, stopInfo.estimateTime, trianglePointersId);
				if (d == null) {
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE);
				}
				else {
					holder.mArrivalTimeImgTriangleSrc.setImageDrawable(d);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
				}
				
			}

			// In each case below the text goes to the plain-style main view or to mArrivalTime,
			// whichever is showing. Branch order matters: CTA and OCT rows are caught by the
			// second case, so they never reach the later GTFS -98 case.
			String estimateTimeStr = "";
			if (stopInfo.routeId.startsWith("lot")) {
				estimateTimeStr = "TUBE";
				if (bPlainStyle) {
					holder.mArrivalTimeTvLineMain.setText(estimateTimeStr);
				}
				else {
					holder.mArrivalTime.setText(estimateTimeStr);
				}					
				
			}
			else if (stopInfo.routeId.startsWith("sin") ||
					CityGroupCheck.isNYCGroupCity(stopInfo.routeId) ||
					stopInfo.routeId.startsWith("bru") ||
					DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) ||
					stopInfo.routeId.startsWith("bar")
					) {
				// For this group, -98 with a platform shows the first five characters of the first
				// "@@" piece, as in the favorite-stop path.
				if (stopInfo.estimateTime == -98 && stopInfo.platform != null) {
					estimateTimeStr = stopInfo.platform.split("@@")[0].substring(0, 5);
					if (bPlainStyle) {
						holder.mArrivalTimeTvLineMain.setText(estimateTimeStr);
					}
					else {
						holder.mArrivalTime.setText(estimateTimeStr);
					}
				}
				else if (bPlainStyle) {
					// The plain style splits the value across the main and sub views. The queue id
					// from DownloadEstimateTime is passed in place of the routeId.
					ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo), circleNumberSize, circleMinuteSecondId);
				}
				else {
					estimateTimeStr = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo));
					holder.mArrivalTime.setText(estimateTimeStr);	
				}
					
			}
			
			else if (CityGroupCheck.isLOSGroupCity(stopInfo.routeId)) {
				if (bPlainStyle) {
					ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, stopInfo.routeId, circleNumberSize, circleMinuteSecondId);
				}
				else {
					estimateTimeStr = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
					holder.mArrivalTime.setText(estimateTimeStr);
				}	
			}
			else if (stopInfo.routeId.startsWith("ire") && (stopInfo.platform != null && !stopInfo.platform.isEmpty())) {
				// The text after the first "@@" in platform is shown, so platform must contain
				// that separator.
				estimateTimeStr = stopInfo.platform.split("@@")[1];
				
				if (bPlainStyle) {
					holder.mArrivalTimeTvLineMain.setText(estimateTimeStr);
				}
				else {
					holder.mArrivalTime.setText(estimateTimeStr);
				}					
			}
			else if ((DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) && (stopInfo.estimateTime == -98 && stopInfo.platform != null)) {
				estimateTimeStr = stopInfo.platform.split("@@")[0].substring(0, 5);
				if (bPlainStyle) {
					holder.mArrivalTimeTvLineMain.setText(estimateTimeStr);
				}
				else {
					holder.mArrivalTime.setText(estimateTimeStr);
				}	
				
			}
			else if (stopInfo.estimateTime == -98) {
				// Any other route with -98 shows the whole platform string as its arrival text.
				estimateTimeStr = stopInfo.platform;
				if (bPlainStyle) {
					holder.mArrivalTimeTvLineMain.setText(estimateTimeStr);
				}
				else {
					holder.mArrivalTime.setText(estimateTimeStr);
				}					
			}
			else if (stopInfo.routeId.startsWith("ptl")) {
				if (bPlainStyle) {
					ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo), circleNumberSize, circleMinuteSecondId);
				}
				else {
					estimateTimeStr = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo));
					holder.mArrivalTime.setText(estimateTimeStr);
				}
				
			}
			else {
				if (bPlainStyle) {
					ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, stopInfo.routeId, circleNumberSize, circleMinuteSecondId);
				}
				else {
					estimateTimeStr = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
					holder.mArrivalTime.setText(estimateTimeStr);
				}					
			}
			
			// When the first city is "hkb", both the boxed time and the plain-style container are
			// hidden.
			if (Config.cityId != null && Config.cityId.size() > 0) {
				if (Config.cityId.get(0).equals("hkb")) {
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeTvLine.setVisibility(View.GONE);
				}
			}


			// Routes matching any of these prefixes or groups never get the separate platform
			// line. Every other route shows a non-empty platform there.
			if (stopInfo.routeId.startsWith("kee") ||
					stopInfo.routeId.startsWith("htp") ||
					stopInfo.routeId.startsWith("wil") ||
					stopInfo.routeId.startsWith("ire") ||
					stopInfo.routeId.startsWith("tpe") ||
					stopInfo.routeId.startsWith("ntp") ||
					stopInfo.routeId.startsWith("tao") ||
					stopInfo.routeId.startsWith("tai") ||
					stopInfo.routeId.startsWith("hua") ||
					stopInfo.routeId.startsWith("yil") ||
					stopInfo.routeId.startsWith("nan") ||
					stopInfo.routeId.startsWith("chc") ||
					stopInfo.routeId.startsWith("cyc") ||
					stopInfo.routeId.startsWith("cyi") ||
					stopInfo.routeId.startsWith("yun") ||
					stopInfo.routeId.startsWith("mia") ||
					stopInfo.routeId.startsWith("hsn") ||
					stopInfo.routeId.startsWith("hsc") ||
					stopInfo.routeId.startsWith("pin") ||
					stopInfo.routeId.startsWith("pen") ||
					stopInfo.routeId.startsWith("tch") ||
					stopInfo.routeId.startsWith("ksn") ||
					stopInfo.routeId.startsWith("tan") ||
					stopInfo.routeId.startsWith("kin") ||
					stopInfo.routeId.startsWith("int") ||
					stopInfo.routeId.startsWith("lot") ||
					CityGroupCheck.isNYCGroupCity(stopInfo.routeId) ||
					stopInfo.routeId.startsWith("ptl") ||
					stopInfo.routeId.startsWith("sin") ||
					stopInfo.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bar") || CityGroupCheck.isLOSGroupCity(stopInfo.routeId)
					) {

			}
			else if (stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
                holder.mPlatform.setVisibility(View.VISIBLE);
                holder.mPlatform.setText(stopInfo.platform);
            }
			
			// GTFS-supported routes and an "hkb" first city hide the platform line again after the
			// check above.
			if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)) {
				holder.mPlatform.setVisibility(View.GONE);
			}
			if (Config.cityId != null && Config.cityId.size() > 0) {
				if (Config.cityId.get(0).equals("hkb")) {
					holder.mPlatform.setVisibility(View.GONE);
				}
			}
			
			// Only the nearest-arrival type uses the style's font size for route text. STOPNAME
			// rows stay at the medium size.
			if (mShowType == 0) {
				if (stopInfo.routeId.equals("STOPNAME")) {
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
				}
				else {
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(recentFontSize));
				}
				holder.mRouteNameColorHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(recentFontSize));
			}
			
			if ((stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("ptl")) && (stopInfo.plateNum != null && !stopInfo.plateNum.isEmpty())) {
				if (stopInfo.estimateTime == -99) {					
				}

			}		
			
			// TRA and THSR rows replace the arrival text with a label. sequenceNo 0 gives the
			// "Train" label and any other value the "Station" label, set on both arrival views so
			// whichever is visible shows it.
			if (stopInfo.routeId.equals("TRA") || stopInfo.routeId.equals("THSR")) {
				holder.mPlatform.setVisibility(View.GONE);
                holder.mLlStopName.setVisibility(View.GONE);
				String title = "";
				if (stopInfo.sequenceNo == 0) {
					title = Translation.translation(mLanguage, "車班", "Train");
				}
				else {
					title = Translation.translation(mLanguage, "車站", "Station");
				}
				holder.mArrivalTime.setText(title);
				holder.mArrivalTimeTvLineMain.setText(title);				
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			}
			
			// STOPNAME and ROUTENAME rows get a fixed STOP or ROUTE label, with the platform and
			// stop badge hidden.
			if (stopInfo.routeId.equals("STOPNAME")) {
				holder.mPlatform.setVisibility(View.GONE);
				holder.mLlStopName.setVisibility(View.GONE);
				String title = Translation.translation(mLanguage, "站牌", "STOP");
				holder.mArrivalTime.setText(title);
				holder.mArrivalTimeTvLineMain.setText(title);				
				holder.mRouteName.setSingleLine(false);
			}
			
			if (stopInfo.routeId.equals("ROUTENAME")) {
				holder.mPlatform.setVisibility(View.GONE);
				holder.mLlStopName.setVisibility(View.GONE);
				String title = Translation.translation(mLanguage, "路線", "ROUTE");
				holder.mArrivalTime.setText(title);
				holder.mArrivalTimeTvLineMain.setText(title);				
				holder.mRouteName.setSingleLine(false);
			}

			// The next-bus panel is hidden first, and it is shown only if the parsing below
			// produces a non-empty second entry.
			holder.mLlNextBusInfo.setVisibility(View.GONE);
			String nextBus1 = "";
			String nextBus2 = "";
			
			// getNextBusInfo is called with the plate number, and the code indexes its result at
			// [0] and [1].
			String[] nextBusInfo = AdaptorBusStop.getNextBusInfo(stopInfo.plateNum);
			nextBus1 = nextBusInfo[0];
			nextBus2 = nextBusInfo[1];

			// Precedence makes this (setting enabled and the user flag on) or an "sin" route or an
			// LOS-group route. In every other case nextBus2 is cleared so the panel stays hidden.
			if (!Config.showNextBus.equals("0") && mShowNextBusFlag || stopInfo.routeId.startsWith("sin") || CityGroupCheck.isLOSGroupCity(stopInfo.routeId)) {

			}
			else {
				nextBus2 = null;
			}
			if (nextBus2 != null && !nextBus2.isEmpty()) {
				String[] nextBusArr = nextBus2.split("@@");
				// Only entries that split into two parts are shown
				nextBus1 = "";
				nextBus2 = "";
				for (int i=0; i<2; i++) {
					if (i < nextBusArr.length) {
						String[] nextBusArr2 = nextBusArr[i].split("@");
						if (nextBusArr2.length >= 2) {
							if (i == 0) {
								nextBus1 = AdaptorBusStop.formatNextBusString(mLanguage, nextBusArr2[0], nextBusArr2[1]);
							}
							else {
								nextBus2 = AdaptorBusStop.formatNextBusString(mLanguage, nextBusArr2[0], nextBusArr2[1]);	
							}
						}
					}
				}

				holder.mLlNextBusInfo.setVisibility(View.VISIBLE);

				holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus1));
				holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBus2));

			}
			
		}

		return convertView;
	}

	/**
	 * For these prefixes, the detail line simply follows the platform text, with no arrow and no
	 * toggle. For all other routes, nameEng acts as the toggle state: "0" means collapsed and "2"
	 * means expanded, and any other value leaves the line and arrow as they were.
	 */
	public void showExpandContent(ViewHolder holder, StopInfo stopInfo) {
		if (stopInfo.routeId.startsWith("hkb") || stopInfo.routeId.startsWith("bru") || stopInfo.routeId.startsWith("rom") || stopInfo.routeId.startsWith("sin")) {
			holder.mIvExpand.setVisibility(View.GONE);
			if (stopInfo.platform == null || stopInfo.platform.isEmpty()) {
				holder.mAdditionalMsg.setVisibility(View.GONE);
			}
			else {
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));
			}
			return;
		}

		// The listener is replaced on every bind. It flips nameEng on the row's own StopInfo and
		// redraws, so the state survives recycling and later binds of that row.
		holder.mLlExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder)v.getTag();
				StopInfo stopInfo2 = holder.item;

				if (stopInfo2.nameEng != null && stopInfo2.nameEng.equals("0")) {
					stopInfo2.nameEng = "2";
					showExpandContent(holder, stopInfo2);
				}
				else if (stopInfo2.nameEng != null && stopInfo2.nameEng.equals("2")) {
					stopInfo2.nameEng = "0";
					showExpandContent(holder, stopInfo2);
				}

			}
		});


		// When collapsed, the detail line is hidden and the arrow shows the expand drawable.
		if (stopInfo.nameEng != null && stopInfo.nameEng.equals("0")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable drawable = (Drawable)activity.getResources().getDrawable(R.drawable.expand);
			holder.mIvExpand.setBackground(drawable);
		}
		else if (stopInfo.nameEng != null && stopInfo.nameEng.equals("2")) {
			holder.mAdditionalMsg.setVisibility(View.VISIBLE);

			if (stopInfo.platform == null || stopInfo.platform.isEmpty()) {
				holder.mAdditionalMsg.setText(noService);

			}
			else if (stopInfo.routeId.startsWith("wil") || stopInfo.routeId.startsWith("ire")) {
				holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform.split("@@")[0]));
			}
			else if ((DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
					&& (stopInfo.platform != null && stopInfo.estimateTime == -98)) {
				// The second "@@" piece becomes the message. For the CTA and OCT groups, the boxed
				// arrival text is also replaced with the first five characters of the first piece;
				// when there is no second piece, noService is shown instead.
				String[] description = stopInfo.platform.split("@@");

				if (description.length > 1) {
					holder.mAdditionalMsg.setText(Html.fromHtml(description[1]));
					if (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) {
						holder.mArrivalTime.setText(description[0].substring(0, 5));
					}
				}
				else {
					holder.mAdditionalMsg.setText(noService);
				}
			}
			else if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || stopInfo.routeId.startsWith("hkb") || stopInfo.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("lot") || CityGroupCheck.isLOSGroupCity(stopInfo.routeId) || CityGroupCheck.isNYCGroupCity(stopInfo.routeId)){
				// The platform text is rendered as HTML for these groups, and every other route
				// shows it as plain text.
				holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));
			}
			else {
				holder.mAdditionalMsg.setText(stopInfo.platform);
			}
			final Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
			holder.mIvExpand.setBackground(drawable);
		}

	}
	
	/**
	 * The operator name is fetched when the user setting is on, for "int" routes, or when the
	 * first configured city is "twn" or "any". A non-empty name is shown in brackets and tinted.
	 */
	public void showRouteCompanyName(ViewHolder holder, StopInfo stopInfo) {
		
		try {
			String routeCompanyName = "";
			// If Config.cityId is null or empty when these get(0) calls run, the exception is
			// caught and no name is shown.
			if (bShowCompanyName || stopInfo.routeId.startsWith("int") || Config.cityId.get(0).equals("twn") || Config.cityId.get(0).equals("any")) {
				routeCompanyName = LowFloorBus.getOperatorName(stopInfo.routeId);
			}
	
			String spaceStr = "";
			
			if (routeCompanyName != null && !routeCompanyName.isEmpty()) {
				spaceStr = "["+routeCompanyName +"]";
			}
			
			// This only ever makes the extra view visible; hiding it for the next recycled row is
			// done by the caller before this method runs.
			if (!spaceStr.isEmpty()) {				
				
				String spaceStrHighlighted = "<font color=\"#aaccdd\">" + spaceStr +"</font>";
				holder.mTvRouteNameExtra.setText(Html.fromHtml(spaceStrHighlighted));
				holder.mTvRouteNameExtra.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception ex) {
			
		}



	}

	/**
	 * Caches one row's views so recycled rows skip lookups. Fields not present in the inflated
	 * layout stay null.
	 */
	private class ViewHolder {
		TextView mRouteName;
		TextView mDestination;
		TextView mArrivalTime;

		TextView mStopName;
		TextView mRouteNameHead;
		TextView mRouteNameColorHead;
		TextView mStopNameMiddle;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		ImageView mArrivalTimeImgTriangleSrc;
		ImageView mArrivalTimeImgLine;
		RelativeLayout mArrivalTimeTvLine;
		TextView mPlatform;
		RelativeLayout mLlExpand;
		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1;
		TextView mTvNextBusInfo2;
		TextView mAdditionalMsg;
		ImageView mIvExpand;
		/**
		 * Points to the StopInfo last bound to this row and is read by the expand click handler.
		 */
		StopInfo item;
        LinearLayout mLlStopName;
		TextView mTvRouteNameExtra;
	}


}
