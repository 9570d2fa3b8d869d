/*
 * Backs an Android list that shows either the stops near a position, each followed by the routes
 * serving it, or the routes at one stop with their arrival times. The map constructor sorts stops
 * by distance from (lat, log) and flattens each stop into a header row plus either one summary row
 * of route names or one row per route. The list constructor filters a flat list by direction and
 * sorts it by route name, transfer index or estimated arrival. Both paths fill stopInfoList and
 * directionPosition, and getView reads them to decide whether a position is drawn as a stop
 * header, a plain text row or a route row. The favorites map is shared by the row buttons and the
 * two dismiss listeners, which reload it and repaint the button that was clicked last.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.LowFloorBus;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.SelectFavoriteStopFolder;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentShowBusCompany;
import com.calretro.busquerysystemtou.recentinfo.RecentShowNextBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Rows come from stopInfoList by index, and getItemId returns the position itself, so ids change
 * whenever setData rebuilds the list.
 */
public class AdaptorNearStop extends BaseAdapter {

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated. The
	 * holder is stored as the row's tag and read back when the list recycles that row.
	 */
	private class ViewHolder {
		TextView	mAdditionalMsg;
		TextView mArrivalTime;
		ImageView mArrivalTimeImgTriangleSrc;
		RelativeLayout mArrivalTimeTvLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		ImageView	mArrivalTimeVerticalLine;
		LinearLayout	mLlNextBusInfo;
		TextView	mTvNextBusInfo1;
		TextView	mTvNextBusInfo2;
		ImageButton mImgBtnFavorite;
		ImageView	mIvExpand;
		LinearLayout mAdaptor;
		LinearLayout mllNearStopAll;
		LinearLayout mllLinkedLine;
		
		RelativeLayout	mllArrivalTime;
		LinearLayout mllNearStopStopName;
		TextView	mRouteNameHead;
		TextView	mRouteName;
		TextView mPlatform;
		TextView mTvRouteNameExtra;
		TextView mTvRouteTransferIndex;

		
		ImageView	mImgLinkedLine;
	}
	/**
	 * Supplies the layout inflater and drawables in getView, and hosts the favorite folder
	 * dialogs.
	 */
	Activity activity;
	Context mContext;
	/**
	 * Flat row model in which each adapter position maps to one entry: a stop header, a synthetic
	 * summary or notice row, or a route row. Each setData call replaces it with a new list.
	 */
	public ArrayList<StopInfo> stopInfoList;
	
	/**
	 * Positions in stopInfoList that hold stop header rows. Only the map-based setData adds to it,
	 * so in direction mode it stays empty and no row is drawn as a header.
	 */
	public ArrayList<Integer>	directionPosition;
	/**
	 * Set by a favorite click before the folder dialog opens. The dismiss listeners read this
	 * view's tag to know which StopInfo to repaint.
	 */
	View	mClickedFavoriteStopView	=	null;
	/**
	 * Stop key to StopInfo list, kept so the stop-name favorite click can gather the route names
	 * at that stop. It is not set by the direction constructor.
	 */
	HashMap<String, ArrayList<StopInfo>> mNearStop;
	/**
	 * A non-null value switches on the transfer layout: sorting by transferPlatform first,
	 * multi-line route names, linked-line images and the transfer index text.
	 */
	public String	mShowTransferRoute;	//where to transfer to specific route
	/**
	 * True only from the map constructor. In that mode each stop gives a header plus one summary
	 * row; when false, each route gets its own row with arrival time and favorite button.
	 */
	boolean	bDisplayRouteOnly;
	
	int defaultTextWidth=-1;
	
	/**
	 * Index into the RecentFontSize styles. getView divides it by 3 to find its style group, and
	 * setFontSize can refresh it.
	 */
	public int	mRecentFontIndex=0;
	
	/**
	 * Keys are either "stopId:routeId" for a route at a stop, or "STOPNAME:name:language" for a
	 * whole stop. Only key membership is checked here.
	 */
	public HashMap<String, String> favoriteStop;
	
	/**
	 * getView combines this with Config.showNextBus to decide whether next-bus details are shown.
	 */
	boolean	mShowNextBusFlag=false;

	boolean	bBoldFace = false;
	
	boolean bShowCompanyName=false;
	
	/**
	 * Runs when the route favorite dialog closes. It reloads favorites because the dialog may have
	 * stored the key, then sets the full or empty icon on the last clicked button depending on
	 * whether "stopId:routeId" is now present. Any exception thrown here leaves the icon as it
	 * was.
	 */
	OnDismissListener	onAddFavoriteStopDismissListener	=	new OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				favoriteStop	=	FavoriteStop.readFavoriteStop();
				View v=mClickedFavoriteStopView;
				
				// The tag is the row's StopInfo, attached at the end of getView.
				StopInfo	stopInfo	=	(StopInfo) v.getTag();
				
				String	stopRouteId	=	stopInfo.stopId+":"+stopInfo.routeId;
				
				Drawable	imgBg	=	null;
				if (favoriteStop.keySet().contains(stopRouteId)) {
					imgBg	=	activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else {
					imgBg	=	activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}
				
				((ImageButton)v).setImageDrawable(imgBg);
				
			}
			catch (Exception ex) {
				
			}
		}
	};
	
	/**
	 * Same as the route listener, but it checks the stop-name key. That key must be built exactly
	 * as in the click handler and in getView, or the icon will not match what was stored.
	 */
	OnDismissListener	onAddFavoriteStopNameDismissListener	=	new OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				favoriteStop	=	FavoriteStop.readFavoriteStop();
				View v=mClickedFavoriteStopView;
				
				StopInfo	stopInfo	=	(StopInfo) v.getTag();
				
				String	stopRouteId	=	"STOPNAME:"+stopInfo.name()+":"+mLanguage;
				
				
				Drawable	imgBg	=	null;
				if (favoriteStop.keySet().contains(stopRouteId)) {
					imgBg	=	activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else {
					imgBg	=	activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}
				
				((ImageButton)v).setImageDrawable(imgBg);
			}
			catch (Exception ex) {
				
			}
		}
	};
	
	
	//	found near stop
	public AdaptorNearStop(Activity activity, Context context, double	lat, double log, HashMap<String, ArrayList<StopInfo>> nearStop, boolean bNearestFirst, String lang) {
		// Display settings are read once here. Later, only the font index and bold face can be
		// refreshed, through setFontSize.
		mLanguage	=	lang;	
		
		bShowCompanyName		=	RecentShowBusCompany.isShowCompanyName();
		bBoldFace	=	RecentBoldFace.getBoldFace();
		mRecentFontIndex	=	RecentFontSize.getFontIndex();
		mShowNextBusFlag	=	RecentShowNextBus.bShowNextBus();
		// Loads the custom route colors before any row is drawn. The direction constructor does
		// not make this call.
		RecentCustomRouteColor.readRouteColor();
		mLat	=	lat;
		mLog	=	log;
		mNearStop	=	nearStop;
		this.activity = activity;
		this.mContext	=	context;
		// Must be set before setData, which branches on it to build summary rows instead of
		// per-route rows.
		this.bDisplayRouteOnly = true;
		this.mShowTransferRoute	=	null;
		favoriteStop	=	FavoriteStop.readFavoriteStop();
		// Runs last, because setData and setNoNearStop read bDisplayRouteOnly and mLanguage.
		setData(lat,log,nearStop,bNearestFirst);
	}
	
	//	direction near stop
	public AdaptorNearStop(Activity activity, Context context, ArrayList<StopInfo> directionStop, boolean bNearestFirst, int showDirection, String currentLanguage, String showTransferRoute) {
		// In direction mode mLat and mLog stay 0 and mNearStop stays unset, so header distances
		// and the stop-name favorite route list are not available.
		mLanguage	=	currentLanguage;
		
		bShowCompanyName		=	RecentShowBusCompany.isShowCompanyName();
		bBoldFace	=	RecentBoldFace.getBoldFace();
		mRecentFontIndex	=	RecentFontSize.getFontIndex();
		mShowNextBusFlag	=	RecentShowNextBus.bShowNextBus();
		this.activity = activity;
		this.mContext	=	context;
		this.bDisplayRouteOnly = false;
		// Must be assigned before setData, whose sort order depends on whether it is null.
		this.mShowTransferRoute	=	showTransferRoute;
		
		favoriteStop	=	FavoriteStop.readFavoriteStop();
		setData(directionStop,bNearestFirst, showDirection);
	}

	/**
	 * Stops are ranked by the distance from (lat, log) to the first StopInfo of each list. Each
	 * stop adds that first entry as a header and records its index in directionPosition, then adds
	 * rows as chosen by bDisplayRouteOnly. A null map leaves zero rows; an empty map leaves one
	 * notice row.
	 */
	public void setData(double lat, double log, HashMap<String, ArrayList<StopInfo>> nearStop, boolean bNearestFirst){
		// Both lists are reset first, so a null or empty map cannot leave rows from an earlier
		// call.
		directionPosition	=	new ArrayList<Integer>();
		stopInfoList = new ArrayList<StopInfo>();
		
		if (nearStop == null) {
			return;
		}
		if (nearStop.size()	==	0) {
			setNoNearStop();
			return;
		}
		
		ArrayList<StopDistance> stopSortByDist	=	new ArrayList<StopDistance>();
		Iterator ite = nearStop.keySet().iterator();
		while(ite.hasNext()){
		    String key = (String)ite.next();    
		    ArrayList<StopInfo> StopInfoList =  nearStop.get(key);
		    // Only the first StopInfo's coordinates stand for the whole stop. A stop with an empty
		    // list gets no entry here and so no rows.
		    double	distance=999999999;
		    if (StopInfoList.size()	>	0) {
		    	distance	=	GPSDistance.GetDistance(lat, log, StopInfoList.get(0).lat(), StopInfoList.get(0).log());
		    	stopSortByDist.add(new StopDistance(StopInfoList.get(0), key,distance));
		    }
		}
		
		// Ascending distance, so the nearest stop comes first. Equal distances keep the map's
		// iteration order, because Collections.sort is stable.
		Collections.sort(stopSortByDist, new Comparator<StopDistance>() {
			
			@Override
			public int compare(StopDistance i1, StopDistance i2) {
				if (i1.distance	>	i2.distance) {
					return 1;
				}
				else if (i1.distance	<	i2.distance) {
					return -1;
				}
				else {
					return 0;
				}
			}
		});
		
		int position	=	0;
		for (int i=0; i < stopSortByDist.size(); i++) {
			
			// Looks the list up again by the stop key kept in StopDistance.
			ArrayList<StopInfo>	list	=	nearStop.get(stopSortByDist.get(i).stop);
			
			if (list != null && list.size() >0) {
				StopInfo	stopInfo	=	list.get(0);
				// position always equals the index the header is about to take. For example, the
				// first stop's header goes to 0 and its summary row to 1, so the next header goes
				// to 2.
				directionPosition.add(position);
				position++;
				stopInfoList.add(stopInfo);
				ArrayList<StopInfo>	sameStopInfo=	new ArrayList<StopInfo>();
				for (int j=0;j<list.size();j++) {
					StopInfo	si	=	list.get(j);
					// Only routeIds starting with "wil" are deduplicated through
					// checkExistStopInfo. Other entries are kept even when they repeat.
					if (si.routeId.startsWith("wil")) {
						if (!ShowDetailInfo.checkExistStopInfo(sameStopInfo, si)) {
							sameStopInfo.add(si);
						}
					}					
					else {
						sameStopInfo.add(si);	
					}
				}
				list	=	sameStopInfo;
				
				if (bDisplayRouteOnly)
				{
					// Sorted by route name so the joined summary reads in that order. A null entry
					// or null name compares as equal.
					Collections.sort(list, new Comparator<StopInfo>() {

						@Override
						public int compare(StopInfo left, StopInfo right) {
							if ((left == null) || (right == null) || (left.routeName() == null) || (right.routeName() == null))
								return 0;
							return left.routeName().compareTo(right.routeName());
						}});
					// A route is kept only if neither its id nor its name has been seen. For
					// example, A(id1,"5"), B(id2,"5") and C(id3,"7") give "5, 7".
					ArrayList<String>	filterId	=	new ArrayList<String>();
					ArrayList<String>	routeNameList	=	new ArrayList<String>();
					
					StringBuilder	routeNameStr	=	new StringBuilder();
					String	lastStopLocationId	=	"";
					for (int k=0; k < list.size(); k++) {
						StopInfo	stopInfo0	=	list.get(k);
						if (!filterId.contains(stopInfo0.routeId) && !routeNameList.contains(stopInfo0.routeName())) {
							filterId.add(stopInfo0.routeId);
							routeNameList.add(stopInfo0.routeName());
							if (!routeNameStr.toString().isEmpty()) {
								routeNameStr.append(", ");
							}
							routeNameStr.append(stopInfo0.routeName());
							// The summary row takes the stopLocationId of the last kept route.
							lastStopLocationId	=	stopInfo0.stopLocationId;
						}
					}
					

					// A synthetic StopInfo carrying the joined route names. Its position is not
					// added to directionPosition, so getView draws it as plain wrapped text
					// without arrival time.
					StopInfo stopInfo0	=	new StopInfo("", routeNameStr.toString(), lastStopLocationId, "0", 0, 0, null, null);
					stopInfoList.add(stopInfo0);
					position++;
				}
				else {

					// Per-route rows. Without nearest-first, rows are sorted by route name only.
					if (!bNearestFirst) {				
						Collections.sort(list, new Comparator<StopInfo>() {

							@Override
							public int compare(StopInfo i1, StopInfo i2) {
								return i1.routeName().compareTo(i2.routeName());
							}
						});
					}
					else {
						// Current local time as "HH:mm", computed once so every comparison uses
						// the same value; 9:05 gives "09:05". The Date hour and minute getters are
						// deprecated but still return local time.
						Date	date	=	new Date();
						final	String	curTime	=	String.format("%02d",date.getHours()) + ":" + String.format("%02d",date.getMinutes());					
						// Temporary sort encoding: -98 becomes 99999, and any other negative n
						// becomes n+999999, for example -3 becomes 999996. Negative codes thus
						// sort after real minute counts, with the former -98 rows ahead of the
						// other negatives.
						for (StopInfo i1:	list) {
							if (i1.estimateTime	==	-98) {
								i1.estimateTime	=	99999;
							}
							else if (i1.estimateTime	<	0) {
								i1.estimateTime+=999999;
							}
						}					
						// A row coded 99999 that has non-empty platform text is ranked by
						// diffHHMM(curTime, platform) instead of by its code. Other rows compare
						// by estimateTime directly.
						Collections.sort(list,new Comparator<StopInfo>() {

							@Override
							public int compare(StopInfo i1, StopInfo i2) {


								int	est1	=	i1.estimateTime;
								int	est2	=	i2.estimateTime;
								if (est1	==	99999) {
									if (i1.platform != null && !i1.platform.isEmpty()) {
										est1	=	ShowDetailInfo.diffHHMM(curTime, i1.platform);
									}
								}
								if (est2	==	99999) {
									if (i2.platform != null && !i2.platform.isEmpty()) {
										est2	=	ShowDetailInfo.diffHHMM(curTime, i2.platform);
									}
								}
								if (est1 > est2) {
									return 1;
								}
								else if (est1 < est2) {
									return -1;
								}
								else {
									return 0;
								}
							}
						});
						// Undoes the encoding after sorting, so getView sees the original codes:
						// 99999 goes back to -98, and anything above 900000 loses 999999, so
						// 999996 goes back to -3. Skipping this step would show the encoded
						// numbers.
						for (StopInfo i1:	list) {
							if (i1.estimateTime	==	99999) {
								i1.estimateTime	=	-98;
							}
							else if (i1.estimateTime	>	900000) {
								i1.estimateTime-=999999;
							}
						}	
					}

					// position advances by the number of route rows added, keeping the next header
					// index in step.
					stopInfoList.addAll(list);
					position+=list.size();
				}
			}
		}
	}

	/**
	 * Copies the non-null entries: showDirection 0 keeps all, 1 keeps goBack "0", and 2 keeps
	 * goBack "1"; any other value keeps none. It then sorts by name or by estimated arrival.
	 * directionPosition stays empty, so every row is a route row.
	 */
	public void setData(ArrayList<StopInfo> stopList, boolean bNearestFirst, int showDirection){
		directionPosition	=	new ArrayList<Integer>();
		stopInfoList = new ArrayList<StopInfo>();
		
		if (stopList == null) {
			return;
		}
		
		if (stopList.size()	==	0) {
			setNoNearStop();
			return;
		}
		
		if (stopList.size() > 0) {
			for (int i=0;i<stopList.size();i++) {
				StopInfo	stopInfo = stopList.get(i);
				if (stopInfo == null) continue;
				// An entry whose goBack is null throws inside this try and is skipped.
				try {
					if (showDirection	==	0) {
						stopInfoList.add(stopInfo);
					}
					else if (showDirection ==1) {
						if (stopInfo.goBack.equals("0")) {
							stopInfoList.add(stopInfo);
						}
					}
					else if (showDirection ==2) {
						if (stopInfo.goBack.equals("1")) {
							stopInfoList.add(stopInfo);
						}
					}
				}
				catch (Exception ex) {
					
				}
			}
			
		}
		
		if (!bNearestFirst) {
			// Transfer mode groups rows by transferPlatform text, then orders them by route name
			// within each group. If the comparator throws, for example on a null transferPlatform,
			// the exception is swallowed and rows stay in the order the sort left them.
			if (mShowTransferRoute != null) {
				try {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {

						@Override
						public int compare(StopInfo i1, StopInfo i2) {
							if (i1.transferPlatform.equals(i2.transferPlatform)) {
								return i1.routeName().compareTo(i2.routeName());
							}
							else {
								return i1.transferPlatform.compareTo(i2.transferPlatform);
							}
						}
					});
				}
				catch (Exception ex) {

				}
			}
			else {			
			// Plain route-name order. It assumes every routeName() is non-null.
			Collections.sort(stopInfoList,new Comparator<StopInfo>() {

				@Override
				public int compare(StopInfo i1, StopInfo i2) {
					return i1.routeName().compareTo(i2.routeName());
				}
			});
			}
		}
		else {
			// Same temporary encoding as in the map path: -98 becomes 99999, and other negatives
			// are shifted up by 999999 so they sort last.
			for (StopInfo i1:	stopInfoList) {
				if (i1.estimateTime	==	-98) {
					i1.estimateTime	=	99999;
				}
				else if (i1.estimateTime	<	0) {
					i1.estimateTime+=999999;
				}
			}					
			Date	date	=	new Date();
			final	String	curTime	=	String.format("%02d",date.getHours()) + ":" + String.format("%02d",date.getMinutes());					
			// Within each transferPlatform group, rows are ordered by estimated arrival using the
			// same keys as the non-transfer sort. Groups are ordered by their transferPlatform
			// text.
			if (mShowTransferRoute != null) {
				try {
					Collections.sort(stopInfoList,new Comparator<StopInfo>() {

						@Override
						public int compare(StopInfo i1, StopInfo i2) {
							if (i1.transferPlatform.equals(i2.transferPlatform)) {
								int	est1	=	i1.estimateTime;
								int	est2	=	i2.estimateTime;
								if (est1	==	99999) {
									if (i1.platform != null && !i1.platform.isEmpty()) {
										est1	=	ShowDetailInfo.diffHHMM(curTime, i1.platform);
									}
								}
								if (est2	==	99999) {
									if (i2.platform != null && !i2.platform.isEmpty()) {
										est2	=	ShowDetailInfo.diffHHMM(curTime, i2.platform);
									}
								}
								if (est1 > est2) {
									return 1;
								}
								else if (est1 < est2) {
									return -1;
								}
								else {
									return 0;
								}
							}
							else {
								return i1.transferPlatform.compareTo(i2.transferPlatform);
							}
							}						
					});
				}
				catch (Exception ex) {

				}
			}
			else {							
				// Rows coded 99999 with platform text are ranked by diffHHMM from curTime. All
				// other rows compare by their estimateTime.
				Collections.sort(stopInfoList,new Comparator<StopInfo>() {

					@Override
					public int compare(StopInfo i1, StopInfo i2) {
						int	est1	=	i1.estimateTime;
						int	est2	=	i2.estimateTime;
						if (est1	==	99999) {
							if (i1.platform != null && !i1.platform.isEmpty()) {
								est1	=	ShowDetailInfo.diffHHMM(curTime, i1.platform);
							}
						}
						if (est2	==	99999) {
							if (i2.platform != null && !i2.platform.isEmpty()) {
								est2	=	ShowDetailInfo.diffHHMM(curTime, i2.platform);
							}
						}
						if (est1 > est2) {
							return 1;
						}
						else if (est1 < est2) {
							return -1;
						}
						else {
							return 0;
						}
					}
				});
			}
			// Restores the original codes after sorting, as in the map path: 99999 goes back to
			// -98, and values above 900000 lose 999999.
			for (StopInfo i1:	stopInfoList) {
				if (i1.estimateTime	==	99999) {
					i1.estimateTime	=	-98;
				}
				else if (i1.estimateTime	>	900000) {
					i1.estimateTime-=999999;
				}
			}	
		}
	}	

	/**
	 * Returns the live list, not a copy. It is replaced by the next setData call.
	 */
	public ArrayList<StopInfo> getStopInfoList() {
		return	stopInfoList;
	}
	
	/**
	 * The font index is read on every getView call, so a redraw picks it up. Bold face is applied
	 * only when a row is first inflated, so recycled rows keep their old weight.
	 */
	public void setFontSize() {
		mRecentFontIndex	=	RecentFontSize.getFontIndex();
		bBoldFace	=	RecentBoldFace.getBoldFace();
	}
	
	/**
	 * Language code passed to Translation and FontFace. It is also part of the stop-name favorite
	 * keys, so a different language matches different stored favorites.
	 */
	public String mLanguage;
	
	/**
	 * Appends one notice row whose stopId holds the translated message. In route mode getView
	 * prints a non-header row's stopId, which is how the message appears.
	 */
	public void setNoNearStop() {
		StopInfo	stopInfo	=	new StopInfo("NOSTOP", "","","0",0,0,null,null);
		stopInfo.stopId	=	Translation.translation(mLanguage, "找不到附近的站牌,可用放大鏡擴大搜尋範圍再試試","Can't find nearby stops. Try to enlarge the searching scope.");
		stopInfoList.add(stopInfo);
	}

	/**
	 * Reference point for header distances. Only the map constructor sets it; otherwise it stays
	 * 0.
	 */
	double	mLat;
	double	mLog;
	
	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		 return position;
	}
	
	/**
	 * Converts dp to pixels by multiplying by display density and truncating. For example, 3 dp at
	 * density 2.75 gives 8 px. If the resources cannot be read, the input is returned unchanged.
	 */
	public	int toPixel(int orgPixel) {
		int	toPixel	=	orgPixel;
		try {
			float density	=	mContext.getResources().getDisplayMetrics().density;
			toPixel	=	(int)(orgPixel * density);
		}
		catch (Exception ex) {
			
		}
		return toPixel;
	}
	
	/**
	 * Builds one row. It resets every child view to its default, then chooses a layout: stop
	 * header (position in directionPosition), plain text row (route mode, not a header) or route
	 * row (direction mode). Finally it fills next-bus details and tags the favorite button with
	 * the row's StopInfo.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		LayoutInflater	inflater	=	activity.getLayoutInflater();

		// Style values are looked up on every call from mRecentFontIndex, so a changed index takes
		// effect on the next redraw.
		int	fontSize	=	RecentFontSize.getFontSize(mRecentFontIndex);
		boolean	bExtraStyle	=	RecentFontSize.isExtraStyle(mRecentFontIndex);
		boolean	isBubbleStyle	=	RecentFontSize.isBubbleType(mRecentFontIndex);		
		int	digitCircleFontSize	=	RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
		
		String	arrivalTimeText[]	=	RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		Integer	groovyNumber[]		=	RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		
		Integer		stopNameWordColor	=	RecentFontSize.getStopNameColor(mRecentFontIndex);
		
		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex,1);
		
		// Only a new row is inflated and gets its fonts set. A recycled row reuses the holder from
		// its tag.
		if (convertView	==	null) {
			convertView	=	inflater.inflate(R.layout.adaptor_nearstop, null);
			holder=new ViewHolder();
			holder.mRouteName	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteNameDestinationName);
			holder.mArrivalTime	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTime);
			
			holder.mArrivalTimeImgTriangleSrc=	(ImageView) convertView.findViewById(R.id.ivAdaptorNearStopArrivalTimeTriangleSrc);
			
			holder.mArrivalTimeTvLine	=	(RelativeLayout) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLine);
			holder.mArrivalTimeTvLineMain	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineMain);
			holder.mArrivalTimeTvLineSub	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineSub);
			
			holder.mArrivalTimeVerticalLine=	(ImageView) convertView.findViewById(R.id.ivAdaptorNearStopArrivalTimeVerticalLine);
			
			holder.mPlatform	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopPlatform);
			holder.mLlNextBusInfo	=	(LinearLayout) convertView.findViewById(R.id.llAdaptorNearStopNextBusInfo);
			holder.mTvNextBusInfo1	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopNextBusInfo1);
			holder.mTvNextBusInfo2	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopNextBusInfo2);
			holder.mAdditionalMsg=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopAdditionalMsg);
			holder.mImgBtnFavorite	=	(ImageButton) convertView.findViewById(R.id.imgBtnFavorite);
			holder.mIvExpand	=	(ImageView) convertView.findViewById(R.id.ivAdaptorNearStopExpand);
			holder.mllArrivalTime	=	(RelativeLayout) convertView.findViewById(R.id.llNearStopArrivalTime);			
			holder.mRouteNameHead	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteNameHead);
			holder.mAdaptor	=	(LinearLayout) convertView.findViewById(R.id.LinearLayoutNearStop);
			holder.mllNearStopAll	=	(LinearLayout) convertView.findViewById(R.id.LinearLayoutNearStopAll);
			holder.mllLinkedLine	=	(LinearLayout) convertView.findViewById(R.id.llLinkLine);
			holder.mImgLinkedLine	=	(ImageView) convertView.findViewById(R.id.imgLinkLine);
			holder.mTvRouteTransferIndex	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteIndex);			
			holder.mllNearStopStopName	=	(LinearLayout) convertView.findViewById(R.id.LinearLayoutNearStopStopName);			
			holder.mTvRouteNameExtra	=	(TextView) convertView.findViewById(R.id.tvAdaptorNearStopRouteNameExtra);			

			FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead);
			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
			FontFace.setFont(mLanguage, mContext, holder.mPlatform);
			
			try {
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);			
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
			}
			catch (Exception ex) {
				
			}
			convertView.setTag(holder);
		}
		else {
			holder	=	(ViewHolder) convertView.getTag();
		}
				


		StopInfo stopInfo = stopInfoList.get(position);
		
		try {
			// The listener is cleared first because a recycled row may carry one from another row
			// type. Route-mode headers get the stop-name handler, direction-mode rows get the
			// route handler, and summary rows get none.
			holder.mImgBtnFavorite.setOnClickListener(null);
			if (directionPosition.contains(position) && bDisplayRouteOnly ) {	//stop name line
				holder.mImgBtnFavorite.setOnClickListener(new OnClickListener() {
	            	@Override
	                public void onClick(View v) {
	            		
	            		// Recorded before any dialog opens, so the dismiss listener can find this
	            		// button and its tag.
	            		mClickedFavoriteStopView	=	v;
	            		
	            		StopInfo	stopInfo	=	(StopInfo) v.getTag();
	            		if (stopInfo != null) {
	            			ImageButton	imgBtn	=	(ImageButton)	v;
	            			
	            			
	            			// Built the same way as in getView and the stop-name dismiss listener,
	            			// so all three agree on one key.
	            			String	keyName	=	"STOPNAME:"+stopInfo.name()+":"+mLanguage;
	            			
	            			if (favoriteStop.keySet().contains(keyName)) {	// remove
	            				// Removed from both the in-memory map and the stored favorites,
	            				// and the icon is updated at once without a dialog.
	            				favoriteStop.remove(keyName);
	            				FavoriteStop.remove(keyName);
	            				Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.favoriteempty48);
	            				imgBtn.setImageDrawable(imgBg);
	            				ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
	            			}
	            			else {
	            				SelectFavoriteStopFolder folder	=	new SelectFavoriteStopFolder();
	            				
	            				StringBuilder	routeNameList	=	new StringBuilder();
	            				try {
		            				// Collects the distinct route names at this stop, using the
		            				// stop name as the map key. The list is sorted in place by
		            				// RouteInfo name, routes without RouteInfo are skipped, and
		            				// names are joined with "^^". For example, routes named 12, 5
		            				// and 12 give "12^^5".
		            				if (mNearStop != null) {
		            					ArrayList<StopInfo>	list	=	mNearStop.get(stopInfo.name());
		        						if (list != null && list.size() >0) {
		        							
		        							Collections.sort(list, new Comparator<StopInfo>() {

		        								@Override
		        								public int compare(StopInfo i1, StopInfo i2) {
		        									RouteInfo ri1 = ReadBusInfoDB.getRouteInfo(i1.routeId);
		        									RouteInfo ri2 = ReadBusInfoDB.getRouteInfo(i2.routeId);
		        									if (ri1== null || ri2== null) return 0;
		        									return ri1.name.compareTo(ri2.name);
		        								}
		        							});
		        							Set<String> tmpSet = new HashSet<String>();
		        							for (int i=0;i<list.size();i++) {
		        								RouteInfo ri =  ReadBusInfoDB.getRouteInfo(list.get(i).routeId);
		        								if (ri== null) continue;
		        								if (!tmpSet.contains(ri.name)) {
		        									if (!routeNameList.toString().isEmpty()) {
		        										routeNameList.append("^^");
		        									}
		        									routeNameList.append(ri.name);
		        									tmpSet.add(ri.name);
		        								}
		        							}
		        						}
		            				}
	            				}
	            				catch (Exception ex) {
	            					
	            				}
	            				
		            			// The stored value is "stopLocationId@@lat@@log@@routeNames". The
		            			// folder dialog saves it, and the dismiss listener repaints the
		            			// icon.
		            			folder.showFavoriteStopFolder(activity, mContext, mLanguage, keyName, stopInfo.stopLocationId+"@@"+ stopInfo.lat() + "@@"+ stopInfo.log() + "@@" + routeNameList.toString(), onAddFavoriteStopNameDismissListener);
	            			}
	            		}
	                }
	            });	
			}
			else {
				// Direction mode uses the "stopId:routeId" key and passes only stopLocationId to
				// the dialog.
				if (!bDisplayRouteOnly) {
					holder.mImgBtnFavorite.setOnClickListener(new OnClickListener() {
		            	@Override
		                public void onClick(View v) {
		            		
		            		mClickedFavoriteStopView	=	v;
		            		
		            		StopInfo	stopInfo	=	(StopInfo) v.getTag();
		            		if (stopInfo != null) {
		            			ImageButton	imgBtn	=	(ImageButton)	v;
		            			if (favoriteStop.keySet().contains(stopInfo.stopId+":"+stopInfo.routeId)) {	// remove
		            				favoriteStop.remove(stopInfo.stopId+":"+stopInfo.routeId);
		            				FavoriteStop.remove(stopInfo.stopId+":"+stopInfo.routeId);
		            				Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.favoriteempty48);
		            				imgBtn.setImageDrawable(imgBg);
		            				ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
		            			}
		            			else {
		            				SelectFavoriteStopFolder folder	=	new SelectFavoriteStopFolder();

			            			folder.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId+":"+stopInfo.routeId, stopInfo.stopLocationId, onAddFavoriteStopDismissListener);
		            			}
		            		}
		                }
		            });	
				}
			}
		}
		catch (Exception ex) {
			
		}
		
		try {

				
				// Hidden first so recycled rows do not keep the link image; it is shown again
				// below only in transfer mode.
				holder.mllLinkedLine.setVisibility(View.GONE);
				if (mShowTransferRoute != null) {
					LinearLayout.LayoutParams	params	=	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					params.setMargins(toPixel(0),toPixel(0),toPixel(0),toPixel(0));
					holder.mllNearStopAll.setLayoutParams(params);
					
					
					// Arrival time margins in transfer mode: 3 dp left and 5 dp top and bottom.
					// The right margin is 3 dp, except 0 in bubble style.
					RelativeLayout.LayoutParams	arrivalTimeParams	=	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);					
					float	density	=	mContext.getResources().getDisplayMetrics().density;

						int	rightMargin=(int)	(3 * density);
						int	topMargin= (int) (5 * density);
						if (isBubbleStyle) {
							arrivalTimeParams.setMargins(rightMargin,topMargin,0,topMargin);
						}
						else {
							arrivalTimeParams.setMargins(rightMargin,topMargin,rightMargin,topMargin);
						}					
					
					
					
					holder.mArrivalTime.setLayoutParams(arrivalTimeParams);
					// setEms(0) resets the ems width setting on the arrival time view.
					holder.mArrivalTime.setEms(0);	
					
					LinearLayout.LayoutParams	llNearStopStopName	=	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);					
					int	margin=(int)	(8 * density);
					int	rightMargin2=(int)	(4 * density);
					llNearStopStopName.setMargins(0,margin,rightMargin2,margin);
					holder.mllNearStopStopName.setLayoutParams(llNearStopStopName);
					
					
					LinearLayout.LayoutParams llNearStopAllParam =	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);					
					llNearStopAllParam.setMargins(0,0,0,0);
					holder.mAdaptor.setPadding(0, 0, 0, 0);	
					
					holder.mllLinkedLine.setVisibility(View.VISIBLE);
					
					Drawable	imgBg	=	null;					
					imgBg	=	activity.getResources().getDrawable(R.drawable.linkred);
					holder.mImgLinkedLine.setImageDrawable(imgBg);
				}
		}
		catch (Exception ex) {
			
		}
		
		// The arrival time block is hidden when the first configured city id is "hkb" and the
		// adapter is in direction mode.
		if ((Config.cityId!=null && Config.cityId.size() >0) && Config.cityId.get(0).equals("hkb") && !bDisplayRouteOnly) {
			holder.mllArrivalTime.setVisibility(View.GONE);			
		}
		else {
			holder.mllArrivalTime.setVisibility(View.VISIBLE);
		}
		// Recycled rows may carry any earlier state, so visibility, icons and line mode are reset
		// here. The branches below turn on only what each row needs.
		holder.mArrivalTime.setVisibility(View.VISIBLE);		
		holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
		holder.mRouteName.setVisibility(View.VISIBLE);
		holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (mShowTransferRoute != null) {
			holder.mRouteName.setSingleLine(false);
		}
		else {
			holder.mRouteName.setSingleLine(true);
		}
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		holder.mPlatform.setVisibility(View.GONE);
		holder.mAdditionalMsg.setVisibility(View.GONE);
		holder.mIvExpand.setVisibility(View.GONE);
		holder.mRouteNameHead.setVisibility(View.GONE);
		try {
			holder.mTvRouteNameExtra.setVisibility(View.GONE);
		}
		catch (Exception ex){
			
		}
		
		// Route ids starting with these prefixes keep multi-line names, overriding the single-line
		// setting just above.
		if (stopInfo.routeId.startsWith("rom") || stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("ptl"))  {
			holder.mRouteName.setSingleLine(false);
		}
		
		// Header rows show the stop name and its distance from the reference point.
		if (directionPosition.contains(position)) 
		{
			holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);		
			if (bDisplayRouteOnly) {
				convertView.setBackgroundColor(Color.parseColor("#4499aa"));
				
				double	distance =	GPSDistance.GetDistance(mLat, mLog, stopInfo.lat(), stopInfo.log());
				// For these route families the header adds a stop id: stopLocationId without its
				// first three characters and with "MTA_" removed. The prefix branches below then
				// replace the text.
				if (stopInfo.routeId.startsWith("rom") 
					||	stopInfo.routeId.startsWith("ptl")
					||	stopInfo.routeId.startsWith("sin")		
					|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
					|| stopInfo.routeId.startsWith("bar")
					||	stopInfo.routeId.startsWith("wil")	
					||	stopInfo.routeId.startsWith("ire")
					|| EstimateTimeProvider.isShowStopLocationIdGTFSCity(stopInfo.routeId)
							) {
					holder.mRouteName.setText(stopInfo.name() + " #"+ stopInfo.stopLocationId.substring(3).replace("MTA_", "")+"("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");		
					// A routeId starting with "nyc" shows only the name with "MTA_" removed.
					if (stopInfo.routeId.startsWith("nyc")) {
						holder.mRouteName.setText(stopInfo.name().replace("MTA_", "")+ "("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
					}
					else if (stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("wil")) {
						holder.mRouteName.setText(stopInfo.stopLocationId.substring(3) + " " +stopInfo.name()+ "("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
					}
					else if (stopInfo.routeId.startsWith("bar")) {
						// For "bar" the id after the first three characters is split on dots, and
						// the second piece is shown when there are at least two. For example,
						// "bar12.345" shows "#345".
						String	temp	=	stopInfo.stopLocationId.substring(3);
						String[]	temp2	=	temp.split("\\.");
						if (temp2.length >= 2) {
							temp = temp2[1];
						}
						
						holder.mRouteName.setText(stopInfo.name() + " #"+ temp +"("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");		
					}
					else if (DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)) {
						String	tmpStopId	=	stopInfo.stopLocationId.substring(3);
						// The stripped id is mapped through londonLaptIdStopId, with the raw id as
						// fallback. The id line is dropped when Config.bShowLocationId is off, and
						// the text may wrap.
						String		londonStopId	=	(String) ReadBusInfoDB.londonLaptIdStopId.get(tmpStopId);
						String tmp3 = "\n#" + (londonStopId	!=	null? londonStopId:tmpStopId);
						if (!Config.bShowLocationId) {
							tmp3 = "";
						}
						holder.mRouteName.setText(stopInfo.name() + tmp3 +"("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");	
						holder.mRouteName.setSingleLine(false);
						holder.mRouteName.setEllipsize(null);
					}			
				}
				else {
					// Other families show only the name, with "MTA_" removed, and the distance.
					holder.mRouteName.setText(stopInfo.name().replace("MTA_", "") + "("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance) +")");
				}
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#4499aa"));
				holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, 0, 0);
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				
				// Same key as the stop-name click handler, so the icon matches what is stored.
				String	keyName	=	"STOPNAME:"+stopInfo.name()+":"+mLanguage;
				
				
    		    
    		    if (favoriteStop.keySet().contains(keyName)) {
    		    	Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.favorite48);
    		    	holder.mImgBtnFavorite.setImageDrawable(imgBg);
    		    }
    		    else {
    		    	Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.favoriteempty48);
    		    	holder.mImgBtnFavorite.setImageDrawable(imgBg);
    		    }
			}
			else {
				 
				// A header outside route mode shows the name and distance inside the arrival time
				// view, with a map icon and an 800 px width, and leaves the route name empty.
				convertView.setBackgroundColor(Color.parseColor("#66aecc"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#66aecc"));
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				
				
				holder.mRouteName.setText("");
				double	distance =	GPSDistance.GetDistance(mLat, mLog, stopInfo.lat(), stopInfo.log());
				
					holder.mArrivalTime.setText(stopInfo.name()+ "("+ ShowDetailInfo.resolveDisplayUnit(mLanguage, distance)+")");	
					holder.mArrivalTime.setTextColor(Color.parseColor("#ffffff"));
					Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.selectorbusdirection);
					holder.mArrivalTime.setBackground(imgBg);
					holder.mArrivalTime.setWidth(800);	
					
					holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, R.drawable.map32, 0);
				
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				
			}
			
			holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,	mContext.getResources().getDimension(fontSize));
			holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSize));
		}
		else {
			// Route-mode non-header rows are the summary and notice rows. They print stopId as
			// wrapped text and hide arrival time.
			if (bDisplayRouteOnly ) {
				holder.mRouteName.setTextColor(Color.BLACK);
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				
				holder.mRouteName.setBackgroundColor(Color.parseColor("#FFFFFF"));
				holder.mRouteName.setText(stopInfo.stopId);
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setEllipsize(null);
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSize));
				holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSize));
			}
			else {
				// Bubble and extra styles keep their own arrival time layout. The plain style
				// hides the triangle and uses 3 dp left and 6 dp right margins, adding 3 dp top
				// and bottom in transfer mode.
				if (isBubbleStyle || bExtraStyle) {
					
				}
				else {
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					RelativeLayout.LayoutParams	params	=	new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
					
					if (mShowTransferRoute != null) {
						params.setMargins(toPixel(3),toPixel(3),toPixel(6),toPixel(3));
					}
					else {
						params.setMargins(toPixel(3),0,toPixel(6),0);
					}
					holder.mArrivalTime.setLayoutParams(params);					
				}
				
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				
				if (favoriteStop.keySet().contains(stopInfo.stopId+":"+stopInfo.routeId)) {
    				Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.favorite48);
    				holder.mImgBtnFavorite.setImageDrawable(imgBg);
    			}
    			else {
    				Drawable	imgBg	=	activity.getResources().getDrawable(R.drawable.favoriteempty48);
    				holder.mImgBtnFavorite.setImageDrawable(imgBg);
    			}
				holder.mRouteName.setSingleLine(false);
				holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);				
				holder.mRouteName.setTextColor(Color.BLACK);
				
				if (stopNameWordColor != null) {
					holder.mRouteName.setTextColor(stopNameWordColor);	
				}
				else {
					holder.mRouteName.setTextColor(Color.BLACK);
				}
				
				// Integer division groups style indices in threes. The theme background is kept
				// only when mRecentFontIndex is in the same group as customIndex; for example,
				// with customIndex 9, indices 9 to 11 keep it.
				if ((mRecentFontIndex/3 != RecentFontSize.customIndex/3) ) {	//default color
					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));					
					holder.mRouteName.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
				
				if (Config.bShowRouteColor(stopInfo.routeId))
		 		{
					holder.mRouteName.setSingleLine(true);

					holder.mRouteNameHead.setVisibility(View.VISIBLE);

					// formatRouteColor decides whether a leading space is added before the bold
					// route name in the head view.
					String	singleSpace	=	(ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, stopInfo.routeId)? " ":	"");
					
					holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
					holder.mRouteNameHead.setText(singleSpace + stopInfo.routeName() + " ");
					// Route ids starting with "hk" use getRouteDestination. All others use
					// getRouteDestinationFinal.
					if (stopInfo.routeId.startsWith("hk")) {
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(stopInfo));
					}
					else {
						holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));
					}
					
					showRouteCompanyName(holder, stopInfo);
		 		}
				else if (stopInfo.routeId.startsWith("lon")) {	
					holder.mRouteName.setSingleLine(false);
					holder.mRouteName.setText(Html.fromHtml("<font color=\"#55aabb\"><b>" + stopInfo.routeName() +"</b></font>"));
					
					holder.mAdditionalMsg.setVisibility(View.VISIBLE);
					holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					holder.mAdditionalMsg.setText(Html.fromHtml("<font color=\"#555555\">" +ShowDetailInfo.getRouteDestinationFinal(stopInfo)));					
				}
				else if (stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("ptl")) {					
					holder.mRouteName.setSingleLine(false);
					holder.mRouteName.setText(Html.fromHtml("<font color=\"#55aabb\"><b>" + stopInfo.routeName() +"<br>"+ ShowDetailInfo.getRouteDestinationFinal(stopInfo) + "</b></font>"));
	
				}	
				else {
					
					// Transfer mode uses the same head and destination split as route-colour mode,
					// but without the company name.
					if (mShowTransferRoute != null) {
						holder.mRouteName.setSingleLine(true);

						holder.mRouteNameHead.setVisibility(View.VISIBLE);

						String	singleSpace	=	(ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, stopInfo.routeId)? " ":	"");
						
						holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
						holder.mRouteNameHead.setText(singleSpace + stopInfo.routeName() + " ");
						if (stopInfo.routeId.startsWith("hk")) {
							holder.mRouteName.setText(ShowDetailInfo.getRouteDestination(stopInfo));
						}
						else {
							holder.mRouteName.setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));
						}
						
					}
					else {
						// The default row is a single line of "route - destination".
						holder.mRouteName.setSingleLine(true);
						
						if (stopInfo.routeId.startsWith("hk")) {
							holder.mRouteName.setText(stopInfo.routeName() + " - "+ ShowDetailInfo.getRouteDestination(stopInfo));
						}
						else {
							holder.mRouteName.setText(stopInfo.routeName() + " - "+ ShowDetailInfo.getRouteDestinationFinal(stopInfo));
						}
					}
					
				}


				
				Integer		arrivalTimeColor;
				
				// The background comes from the style group (index divided by 3) and estimateTime.
				// The text colour comes from the style, with ArrivalTimeColor as fallback when the
				// style gives none.
				Drawable	arrivalTimeBackgroundImageOval	=	ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, stopInfo.estimateTime, RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex/3));
				arrivalTimeColor	=		RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex, stopInfo.estimateTime);		
				


				if (arrivalTimeColor == null) {
					arrivalTimeColor	=	ArrivalTimeColor.getArrivalTimeBackgroundColor(stopInfo.estimateTime);
				}
				
				// Extra style draws the time in the vertical-line layout and hides the normal
				// arrival time view and triangle.
				if (bExtraStyle) {
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
					holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
					holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX,	mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					holder.mArrivalTimeTvLineMain.setTextColor(arrivalTimeColor);
					holder.mArrivalTimeTvLineSub.setTextColor(arrivalTimeColor);
					holder.mArrivalTimeVerticalLine.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
				}
				else {
					holder.mArrivalTime.setTextColor(arrivalTimeColor);
				}
				
				
				
				if (bExtraStyle) {					
					holder.mArrivalTimeTvLine.setBackground(arrivalTimeBackgroundImageOval);
					holder.mArrivalTimeTvLineMain.setTextColor(arrivalTimeColor);
					holder.mArrivalTimeTvLineSub.setTextColor(arrivalTimeColor);					
				}
				else {
					holder.mArrivalTime.setBackground(arrivalTimeBackgroundImageOval);
					if (isBubbleStyle) {
						// In bubble style, a null pointer drawable makes the triangle INVISIBLE
						// rather than GONE, so the row keeps its spacing.
						Drawable	tempDrawable	=	ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, stopInfo.estimateTime, groovyNumber);				
						if (tempDrawable == null) {
							holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE);
						}
						else {
							holder.mArrivalTimeImgTriangleSrc.setImageDrawable(tempDrawable);
						}
					}
				}

				if (CityGroupCheck.isLOSGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("sin") || CityGroupCheck.isNYCGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bru")
						|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)
						|| stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("lot")) {
					// For the CTA and OCT groups, a -98 row with platform text shows the first
					// five characters of its first "@@" part; for example, "14:25:00@@x" shows
					// "14:25". That part must be at least five characters long.
					if (stopInfo.estimateTime == -98	&&	stopInfo.platform != null && !stopInfo.platform.isEmpty()
						&& (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
								|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
							)
					{
						if (bExtraStyle) {
							holder.mArrivalTimeTvLineMain.setText(stopInfo.platform.split("@@")[0].substring(0, 5));
						}
						else {
							holder.mArrivalTime.setText(stopInfo.platform.split("@@")[0].substring(0, 5));
						}
					}
					else {
						if (bExtraStyle) {
							// Other rows in these groups format estimateTime with the queue id
							// from downloadQueueId instead of the routeId.
							ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo), digitCircleFontSize, arrivalTimeText);
						}
						else {
							holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
						}					
					}
				}
				else {
					// "ire" and "wil" rows with platform text show its second "@@" part. The text
					// must contain "@@", or the index fails.
					if ((stopInfo.routeId.startsWith("ire") || stopInfo.routeId.startsWith("wil"))
							&& stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
						if (bExtraStyle) {
							holder.mArrivalTimeTvLineMain.setText(stopInfo.platform.split("@@")[1]);
						}
						else {
							holder.mArrivalTime.setText(stopInfo.platform.split("@@")[1]);
						}
					}
					else {
						// A -98 row in a supported GTFS city shows the first "@@" part of the
						// platform text. Other -98 rows show the raw platform text.
						if (stopInfo.estimateTime ==-98	&&	stopInfo.platform != null 
								&& DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)
							)
						{
								if (bExtraStyle) {
									holder.mArrivalTimeTvLineMain.setText(stopInfo.platform.split("@@")[0]);
								}
								else {
									holder.mArrivalTime.setText(stopInfo.platform.split("@@")[0]);
								}
						}
						else if (stopInfo.estimateTime ==-98){
								if (bExtraStyle) {
									holder.mArrivalTimeTvLineMain.setText(stopInfo.platform);
								}
								else {
									holder.mArrivalTime.setText(stopInfo.platform);
								}
						}
						else {
							// "ptl" formats with downloadQueueId. Every other family passes its
							// routeId to the formatter.
							if (stopInfo.routeId.startsWith("ptl")) {
								if (bExtraStyle) {
									ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo), digitCircleFontSize, arrivalTimeText);
								}
								else {
									holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
								}		
							}
							else {
								if (bExtraStyle) {
									ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, stopInfo.estimateTime, stopInfo.routeId, digitCircleFontSize, arrivalTimeText);
								}
								else {
									holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId));
								}								
							}						
						}
					}
				}
				
				
				// setWidth takes pixels, so the arrival time column is 235 px on any density.
				holder.mArrivalTime.setWidth(235);
				
				holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				
				// Platform text gets its own line only when the route is outside all of these
				// families and the text is non-empty.
				if (	stopInfo.routeId.startsWith("kee") 
						|| stopInfo.routeId.startsWith("htp") 
						|| stopInfo.routeId.startsWith("tmr") 
						|| stopInfo.routeId.startsWith("tam") 
						|| stopInfo.routeId.startsWith("kmr")
					|| stopInfo.routeId.startsWith("hkb")
					|| stopInfo.routeId.startsWith("hkg")
					|| stopInfo.routeId.startsWith("hkt")
					|| stopInfo.routeId.startsWith("hkf")
					|| stopInfo.routeId.startsWith("wil")
					|| stopInfo.routeId.startsWith("ire")
					|| stopInfo.routeId.startsWith("tpe")
					|| stopInfo.routeId.startsWith("ntp")
					|| stopInfo.routeId.startsWith("tao")
					|| stopInfo.routeId.startsWith("tai")
					|| stopInfo.routeId.startsWith("hua")
					|| stopInfo.routeId.startsWith("yil")
					|| stopInfo.routeId.startsWith("nan")
					|| stopInfo.routeId.startsWith("chc")
					|| stopInfo.routeId.startsWith("cyc")
					|| stopInfo.routeId.startsWith("cyi")
					|| stopInfo.routeId.startsWith("yun")
					|| stopInfo.routeId.startsWith("mia")
					|| stopInfo.routeId.startsWith("hsn")
					|| stopInfo.routeId.startsWith("hsc")
					|| stopInfo.routeId.startsWith("pin")
					|| stopInfo.routeId.startsWith("pen")
					|| stopInfo.routeId.startsWith("tch")
					|| stopInfo.routeId.startsWith("ksn")
					|| stopInfo.routeId.startsWith("tan")
					|| stopInfo.routeId.startsWith("kin")
					|| stopInfo.routeId.startsWith("int")
					|| CityGroupCheck.isLOSGroupCity(stopInfo.routeId)
					|| stopInfo.routeId.startsWith("lot")
					|| CityGroupCheck.isNYCGroupCity(stopInfo.routeId)
					|| stopInfo.routeId.startsWith("ptl")					
					|| stopInfo.routeId.startsWith("sin")		
					|| stopInfo.routeId.startsWith("bru")		
					|| DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId)	
					|| stopInfo.routeId.startsWith("bar")		
					|| (stopInfo.platform == null || stopInfo.platform.isEmpty())
					) {
					
				}
				else {
					holder.mPlatform.setVisibility(View.VISIBLE);
					holder.mPlatform.setText(stopInfo.platform);
				}
				
				// Supported GTFS cities never show the platform line, even if the check above
				// turned it on.
				if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)) {
					holder.mPlatform.setVisibility(View.GONE);
				}

				// Small font applies to every family except "ptl", "sin" and "lon". In that case
				// only mRouteName is resized.
				if (Config.bDisplaySmallFont && !(stopInfo.routeId.startsWith("ptl") || stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("lon"))) {
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));	
				}
				else {
					holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSize));
					holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSize));
				}
			}
			
			// For these prefixes, non-empty platform text is rendered as HTML in the extra message
			// line. This applies to every non-header row.
			if ((stopInfo.routeId.startsWith("hkb") 
					|| stopInfo.routeId.startsWith("bru")
					|| stopInfo.routeId.startsWith("rom")
					|| stopInfo.routeId.startsWith("sin"))
					&& (stopInfo.platform != null && !stopInfo.platform.isEmpty())) {
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				holder.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));						
			}

			if (stopInfo.routeId.startsWith("sin")	&&	stopInfo.plateNum != null && !stopInfo.plateNum.isEmpty())	{
				int	estimateTime	=	stopInfo.estimateTime;
			}
			
			
			// In transfer mode the row shows its transferPlatform text when it has one.
			if (mShowTransferRoute != null) {
				if (stopInfo.transferPlatform != null) {
					holder.mTvRouteTransferIndex.setText(stopInfo.transferPlatform);
				}
			}
		}		
		
		// Next-bus details are hidden by default and filled only in direction mode.
		holder.mLlNextBusInfo.setVisibility(View.GONE);
		if (!bDisplayRouteOnly) {
			String	tmpStr[]	=	AdaptorBusStop.getNextBusInfo (stopInfo.plateNum);
			String	nextBus	=	tmpStr[0];
			String	nextBusInfo	=	tmpStr[1];
			// Details are dropped when either the global setting is "0" or the stored flag is off,
			// except for "sin" and LOS-group routes, which keep them.
			if ((Config.showNextBus.equals("0") || !mShowNextBusFlag)
					&& !(stopInfo.routeId.startsWith("sin") || CityGroupCheck.isLOSGroupCity(stopInfo.routeId)))
			{
				nextBusInfo	=	null;
			}
			
			if (nextBusInfo != null && !nextBusInfo.isEmpty()) {
				// The format is "a@b@@c@d". Up to two "@@" entries are read, and each needs at
				// least two "@" parts. For example, "5@12@@7@20" gives
				// formatNextBusString(lang,"5","12") and (lang,"7","20").
				String	[]	tmpNextBusInfo	=	nextBusInfo.split("@@");
				String	nextBusInfoStr	=	"";
				String nextBusInfoStr2	=	"";
				for (int i=0; i< 2 && i< tmpNextBusInfo.length; i++) {
					String []	tmp2	=	tmpNextBusInfo[i].split("@");
					if (tmp2.length >=2) {
						if (i==0) {
							nextBusInfoStr	=	AdaptorBusStop.formatNextBusString(mLanguage, tmp2[0], tmp2[1]);							
						}
						else {
							nextBusInfoStr2	=	AdaptorBusStop.formatNextBusString(mLanguage, tmp2[0], tmp2[1]);
						}
					}
				}
				holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
		        holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBusInfoStr));
		        holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBusInfoStr2));
			}
		}
		
		// Click handlers read this tag when they run, so a recycled button always acts on the
		// StopInfo it currently shows.
		holder.mImgBtnFavorite.setTag(stopInfo);

		return convertView;
	}
	
	/**
	 * Shows the operator name in brackets when company display is on, when the routeId starts with
	 * "int", or when the first city id is "twn" or "any". An empty name leaves the extra view
	 * hidden, as getView left it, and any exception is swallowed.
	 */
	public void showRouteCompanyName(ViewHolder holder, StopInfo stopInfo) {
		try {
			String	operatorName	=	"";
			if (bShowCompanyName || stopInfo.routeId.startsWith("int") || Config.cityId.get(0).equals("twn") || Config.cityId.get(0).equals("any")) {
				operatorName	=	LowFloorBus.getOperatorName(stopInfo.routeId);
			}
			if (operatorName	==	null	||	operatorName.isEmpty())
				operatorName	=	"";
			else {
				operatorName	=	"["+operatorName+"]";
			}
			
			if (!operatorName.isEmpty()) 
			{
				String	htmlFormatRouteNameExtra	="<font color=\"#aaccdd\">" + operatorName+"</font>";
				holder.mTvRouteNameExtra.setText(Html.fromHtml(htmlFormatRouteNameExtra));
				holder.mTvRouteNameExtra.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Pairs a stop key with its distance for sorting. setData reads only stop and distance.
	 */
	public class StopDistance {
		StopInfo	stopInfo;
		double	distance;
		String	stop;
		public StopDistance(StopInfo stopInfo,String stop,double distance) {
			this.stopInfo	=	stopInfo;
			this.distance	=	distance;
			this.stop	=	stop;
		}
	}

}
