/*
 * Feeds a list view with search results: real routes, routes with no service today, and matching
 * stop names, each drawn as one row. The constructor caches user settings and favourites, then
 * updateFilterOutRoute builds the shown list from the raw route list. It drops hidden operators or
 * city prefixes and appends pseudo-entries whose routeId is "NOSERVICE" or "STOPID". getView
 * recycles rows through a ViewHolder and picks colours and texts by the routeId marker or city
 * prefix; for ordinary routes it also wires a star button. Adding a favourite stores the tapped
 * button in mClickedFavoriteRouteView, so the folder dialog's dismiss listener can redraw that
 * star afterwards.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.LowFloorBus;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.SelectFavoriteStopFolder;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentShowBusCompany;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * getCount, getItem and getView all index routeNameList, the filtered list, so list positions
 * always refer to it and never to routeNameListIn.
 */
public class AdaptorSearchRouteList extends BaseAdapter {
	Context mContext;
	Activity activity;
	/**
	 * In-memory copy of the saved favourites; routes are keyed "ROUTENAME:" plus routeId. getView
	 * reads it to draw stars, and the click handler removes entries from it.
	 */
	HashMap<String, String> favoriteStop;
	public ArrayList<RouteInfo> routeNameList;
	/**
	 * Unfiltered source list, kept so updateFilterOutRoute can rebuild routeNameList from scratch
	 * with a different filter.
	 */
	ArrayList<RouteInfo> routeNameListIn;
	HashSet<String> stopNameList;
	HashSet<String> noServiceRouteName;
	String mLanguage;
	/**
	 * The star button tapped last. The click handler sets it before the folder dialog opens, and
	 * the dismiss listener reads it back, so only one pending add is tracked at a time.
	 */
	View mClickedFavoriteRouteView;

	/**
	 * Index into RecentFontSize's sizes; setFontSize refreshes it and getView turns it into a
	 * dimension resource.
	 */
	int mRecentFontIndex = 0;
	/**
	 * When true, operator names are shown for every route, not only for "int" routes and the "twn"
	 * or "any" cities.
	 */
	boolean bShowCompanyName = false;

	// 選定資料夾後的Code
	DialogInterface.OnDismissListener onAddFavoriteRouteDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				// Reread from storage rather than taken from the cached map, because the folder
				// dialog saves the favourite itself and may have been cancelled; the star then
				// shows what was really stored.
				favoriteStop = FavoriteStop.readFavoriteStop();

				View view = mClickedFavoriteRouteView;
				// The tag is the RouteInfo that getView set on the button. Any failure here, such
				// as no button tapped yet, is swallowed and the star stays as it was.
				RouteInfo routeInfo = (RouteInfo) view.getTag();
				String strFavoriteStop = "ROUTENAME:"
						+ routeInfo.routeId;

				// 將更改星號
				Drawable img;
				if (favoriteStop.keySet().contains(strFavoriteStop)) {
					img = activity.getResources().getDrawable(
							R.drawable.favorite48);
				} else {
					img = activity.getResources().getDrawable(
							R.drawable.favoriteemptygray48);
				}
				ImageButton imgBtnFavoriteStop = (ImageButton) view;
				imgBtnFavoriteStop.setImageDrawable(img);
			} catch (Exception ex) {
			}
		}
	};

	public AdaptorSearchRouteList(Context context, Activity activityIn,
			ArrayList<RouteInfo> routeNameListData,
			HashSet<String> stopNameDataList,
			HashSet<String> noServiceRouteNameData, String language,
			HashSet<String> filterRouteOut) {
		// Settings and favourites are read before updateFilterOutRoute runs. The data sets are
		// kept by reference, so later changes to them show on the next filter pass.
		resetShowCompanyName();
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mLanguage = language;
		activity = activityIn;
		mContext = context;
		favoriteStop = FavoriteStop.readFavoriteStop();
		routeNameListIn = routeNameListData;
		stopNameList = stopNameDataList;
		noServiceRouteName = noServiceRouteNameData;
		RecentCustomRouteColor.readRouteColor();
		updateFilterOutRoute(filterRouteOut);
	}

	public void resetShowCompanyName() {
		bShowCompanyName = RecentShowBusCompany.isShowCompanyName();
	}

	/**
	 * Replaces routeNameList with a fresh list: filtered routes first, then one "NOSERVICE" entry
	 * per no-service name, then stop names as "STOPID" entries. Any exception, including one from
	 * a null set, is swallowed and leaves whatever was added so far.
	 */
	public void updateFilterOutRoute(HashSet<String> filterRouteOut) {
		try {
			// 排除隱藏路線
			routeNameList = new ArrayList<RouteInfo>();
			// With an empty filter every route is copied unchanged. With a non-empty filter, only
			// ids longer than three characters are considered at all, since the first three
			// characters serve as the city prefix.
			if (filterRouteOut.size() > 0) {
				for (int i = 0; i < routeNameListIn.size(); i++) {
					RouteInfo ri = routeNameListIn.get(i);
					if (ri.routeId.length() > 3) {
						// For "hkb" a route is hidden only when every one of its operators is
						// filtered. For example, companyNameEn "A/B" with filter {"A"} gives a
						// count of 1 of 2 and the route stays; with {"A","B"} the count is 2 of 2
						// and it is skipped.
						if (Config.cityId.get(0).equals("hkb")) {
							String cn = ri.companyNameEn;
							String[] companyName = cn.split("/");
							int count = 0;
							for (int j = 0; j < companyName.length; j++) {
								for (String cNameFilter : filterRouteOut) {
									if (cNameFilter.equals(companyName[j])) {
										count++;
									}
								}
							}
							if (count >= companyName.length) {
								continue;
							}
						} else {
							// Other cities filter by the three-character prefix; for example,
							// routeId "abc123" is hidden when the set holds "abc".
							if (filterRouteOut.contains(ri.routeId
									.substring(0, 3))) {
								continue;
							}
						}
						routeNameList.add(ri);
					}
				}
			} else {
				routeNameList.addAll(routeNameListIn);
			}

			if (noServiceRouteName.size() > 0) {
				// Iterates a HashSet, so no-service rows come in no fixed order. Their other
				// RouteInfo fields are empty strings or null.
				for (String routeName : noServiceRouteName) {
					RouteInfo ri = new RouteInfo("NOSERVICE", routeName, "", "",
							"", "", "", null, null);
					routeNameList.add(ri);
				}
			}

			if (stopNameList.size() > 0) {
				ArrayList<String> stopNameArray = new ArrayList<String>();
				stopNameArray.addAll(stopNameList);
				// Comparing lower-cased copies puts "apple" before "Bus", while the original
				// spelling is kept for display.
				Collections.sort(stopNameArray, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.toLowerCase().compareTo(rhs.toLowerCase());
					}
				});
				for (String stopName : stopNameArray) {
					RouteInfo stopInfo = new RouteInfo("STOPID", stopName, "",
							"", "", "", "", null, null);
					routeNameList.add(stopInfo);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only rereads the index; rows take the new size when getView next draws them.
	 */
	public void setFontSize() {
		mRecentFontIndex = RecentFontSize.getFontIndex();
	}

	@Override
	public int getCount() {
		return routeNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return routeNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids change whenever updateFilterOutRoute rebuilds the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		// The font dimension is chosen once per call and applied to both the route name and the
		// destination.
		int mResId = RecentFontSize.getFontSize(mRecentFontIndex);
		RecentFontSize.isExtraStyle(mRecentFontIndex);
		// Inflation, view lookup and font setup run only for a new row. A recycled row brings its
		// holder back through its tag, with those fonts already set.
		if (convertView == null) {
			// 還沒有被產生，需進行相關的設定。
			convertView = inflater.inflate(R.layout.adaptor_routelist, null);
			holder = new ViewHolder();
			holder.mAdaptor = (LinearLayout) convertView
					.findViewById(R.id.llAdaptorRouteList);
			holder.mRouteName = (TextView) convertView
					.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mRouteNameExtra = (TextView) convertView
					.findViewById(R.id.tvAdaptorRouteListRouteNameExtra);
			holder.mDestination = (TextView) convertView
					.findViewById(R.id.tvAdaptorRouteListDestination);
			holder.mCityName = (TextView) convertView
					.findViewById(R.id.tvAdaptorRouteListCity);
			holder.mImgBtnFavorite = (ImageButton) convertView
					.findViewById(R.id.imgAdaptorRouteListFavorite);

			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mDestination);
			FontFace.setFont(mLanguage, mContext, holder.mCityName);

			convertView.setTag(holder);
		} else {
			// 取得 holder 之前，先判定是否有被產生過。
			holder = (ViewHolder) convertView.getTag();
		}

		// 取得目前的路線與站位資料
		RouteInfo routeInfo = routeNameList.get(position);
		// Recycled rows keep the previous row's visibility, so these three views are reset before
		// each branch turns on what it needs.
		holder.mDestination.setVisibility(View.VISIBLE);
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		holder.mRouteNameExtra.setVisibility(View.GONE);

		// A colour string on the route paints the whole row with white text. If parseColor rejects
		// the string, the exception is swallowed, leaving the recycled row's earlier colours
		// partly applied.
		if (routeInfo.color != null) {
			try {
				holder.mAdaptor.setBackgroundColor(Color
						.parseColor(routeInfo.color));
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mRouteName.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color
						.parseColor(routeInfo.color));
				holder.mRouteName.setBackgroundColor(Color
						.parseColor(routeInfo.color));
			} catch (Exception ex) {
			}
		} else {
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setBackgroundColor(Color.WHITE);
		}
		holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(),
				Typeface.BOLD);
		holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float) mContext.getResources().getDimension(mResId));

		// Extra route info is appended to the name after one space; null or empty adds nothing.
		String extraRouteName = routeInfo.getExtraRouteInfo();
		if (extraRouteName != null && !extraRouteName.isEmpty()) {
			extraRouteName = " " + extraRouteName;
		} else {
			extraRouteName = "";
		}

		try {
			String extraRouteExplain = "";
			// Transfer-discount text appears only when the language code lacks "en". Stored text
			// starting "f:" is shown as is, minus that marker. Otherwise "公車" is added unless the
			// text already contains "車", then the translated discount label; for example, "X"
			// becomes "X公車" plus the label.
			if (ReadBusInfoDB.isTransferDiscountRoute(routeInfo.routeId)
					&& !mLanguage.toLowerCase().contains("en")) {
				extraRouteExplain = ReadBusInfoDB
						.getTransferDiscountRouteInfo(routeInfo.routeId);
				if (extraRouteExplain.startsWith("f:")) {
					extraRouteExplain = extraRouteExplain.substring(2);
				} else {
					if (!extraRouteExplain.contains("車")) {
						extraRouteExplain = extraRouteExplain + "公車";
					}
					extraRouteExplain = extraRouteExplain
							+ Translation.translation(mLanguage,
									"雙向轉乘優惠",
									"Tr.Discnt.");
				}
			}

			String companyName = "";
			// The operator name is looked up when the setting is on, for ids starting "int", or
			// when the first configured city is "twn" or "any". A name that is found goes in
			// brackets before the discount text.
			if (bShowCompanyName
					|| routeInfo.routeId
							.startsWith("int")
					|| Config.cityId.get(0).equals("twn")
					|| Config.cityId.get(0).equals("any")) {
				companyName = LowFloorBus.getOperatorName(routeInfo.routeId);
			}

			if (companyName != null && !companyName.isEmpty()) {
				extraRouteExplain = "[" + companyName + "]" + extraRouteExplain;
			}

			// Shown in light blue only when something was built; otherwise the extra view stays
			// hidden from the earlier reset.
			if (!extraRouteExplain.isEmpty()) {
				String html = "<font color=\"#aaccdd\">" + extraRouteExplain
						+ "</font>";
				holder.mRouteNameExtra.setText(Html.fromHtml(html));
				holder.mRouteNameExtra.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {

		}

		// For these cities and prefixes the row is forced back to white so
		// ShowDetailInfo.formatRouteColor can style the name label itself. When it returns true
		// the name gets a leading space, and a trailing space is always added to pad the label.
		if (DownloadEstimateTime.isLOSGroupCity(routeInfo.routeId)
				|| DownloadEstimateTime.isSupportedGFTSCity(routeInfo.routeId)
				|| routeInfo.routeId.startsWith("lon")
				|| routeInfo.routeId.startsWith("bru")
				|| DownloadEstimateTime.isCTAGroupCity(routeInfo.routeId)
				|| DownloadEstimateTime.isOCTGroupCity(routeInfo.routeId)
				|| routeInfo.routeId.startsWith("bar")
				|| Config.bShowRouteColor(routeInfo.routeId)) {

			// Show route no.
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			holder.mRouteName.setBackgroundColor(Color.WHITE);

			String strPrefix = " ";
			if (ShowDetailInfo.formatRouteColor(holder.mRouteName,
					routeInfo.routeId)) {
				strPrefix = " ";
			} else {
				strPrefix = "";
			}
			holder.mRouteName.setText(strPrefix + routeInfo.name + extraRouteName + " ");
		} else {
			holder.mRouteName.setText(routeInfo.name + extraRouteName);
		}

		// Stop rows set the name label to the translated word for a stop. The destination line
		// shows the stop name with everything from "@@" on cut off and every "MTA_" removed.
		if (routeInfo.routeId.equals("STOPID")) {
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			holder.mRouteName.setText(Translation
					.translation("站牌"));

			String text = routeInfo.name.replaceAll("@@.*", "").replace("MTA_",
					"");

			// In these cities a name of the form "desc # id" splits into exactly two parts and is
			// shown as the description followed by a grey "#id". Any other shape is rendered as
			// HTML unchanged.
			if (Config.cityId != null
					&& Config.cityId.size() > 0
					&& (Config.cityId.get(0).equals("ire")
							|| Config.cityId.get(0).equals("wil")
							|| EstimateTimeProvider
									.isShowStopLocationIdGTFSCity(Config.cityId
											.get(0))
							|| DownloadEstimateTime
									.isCTAGroupCity(Config.cityId.get(0)) // CTA
							|| DownloadEstimateTime
									.isOCTGroupCity(Config.cityId.get(0))
							|| Config.cityId.get(0).equals("bar"))) {
				String stopId = "";
				String stopDesc = "";
				String[] stopInfo = text.split("#");
				if (stopInfo.length == 2) {
					stopDesc = stopInfo[0].trim();
					stopId = stopInfo[1].trim();

					// For "bar", only the second dot-separated piece of the id is shown, so
					// "1.234" shows "234". For the OCT group, the id is swapped through
					// londonLaptIdStopId when a mapping exists.
					if (Config.cityId.get(0).equals("bar")) {
						String[] stopList = stopId.split("\\.");
						if (stopList.length >= 2) {
							stopId = stopList[1];
						}
					} else if (DownloadEstimateTime.isOCTGroupCity(Config.cityId
							.get(0))) {
						String newStopId = (String) ReadBusInfoDB.londonLaptIdStopId
								.get(stopId);
						if (newStopId != null) {
							stopId = newStopId;
						}
					}

					text = stopDesc + "<font color=\"#777777\"> #" + stopId
							+ "</font>";
				}
				holder.mDestination.setText(Html.fromHtml(text));
			} else {
				holder.mDestination.setText(text);
			}

			holder.mCityName.setText("");

		} else if (routeInfo.routeId.equals("MRTLINE")) {
			// MRT line rows only come from the source list. They use the accent colour as
			// background and show the line name and its destination in white.
			try {
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color
						.parseColor("#55aabb"));
				holder.mRouteName.setBackgroundColor(Color
						.parseColor("#55aabb"));
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				holder.mRouteName.setText(routeInfo.name);
				holder.mDestination.setText(routeInfo.destination);
				holder.mCityName.setText("");
			} catch (Exception ex) {

			}
		} else if (routeInfo.routeId.equals("POI")) {
			// The POI name is cut three times, and each cut applies only when its separator is
			// present: after the first "#", then before "!", then before "@". For example,
			// "x#Park!y@z" gives "Park".
			try {
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.RED);
				holder.mRouteName.setBackgroundColor(Color.WHITE);
				holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));

				holder.mRouteName.setText(Translation.translation(mLanguage,
						"景點", "Point of Interest"));

				String poiLocation = routeInfo.name;
				String[] locationList = poiLocation.split("#");
				if (locationList.length > 1) {
					poiLocation = locationList[1];
				}
				locationList = poiLocation.split("!");
				if (locationList.length > 1) {
					poiLocation = locationList[0];
				}
				locationList = poiLocation.split("@");
				if (locationList.length > 1) {
					poiLocation = locationList[0];
				}

				holder.mDestination.setText(" " + poiLocation + " ");

				holder.mCityName.setText("");
			} catch (Exception ex) {

			}
		} else if (routeInfo.routeId.equals("POIDESC")) {
			// POI description rows hide the destination line. The red name label shows the
			// translated prefix plus the location, cut after "#" and before "@" and padded with
			// spaces.
			try {
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.RED);
				holder.mDestination.setVisibility(View.GONE);
				holder.mRouteName.setBackgroundColor(Color.RED);
				holder.mRouteName.setTextColor(Color.WHITE);

				String poiLocation = routeInfo.name;
				String[] locationList = poiLocation.split("#");
				if (locationList.length > 1) {
					poiLocation = locationList[1];
				}
				locationList = poiLocation.split("@");
				if (locationList.length > 1) {
					poiLocation = locationList[0];
				}
				poiLocation = " " + poiLocation + " ";
				String poiDesc = Translation.translation(mLanguage, "公車路線經過:",
								"Routes pass location:")
						+ poiLocation;

				holder.mRouteName.setText(poiDesc);
				holder.mCityName.setText("");
			} catch (Exception ex) {

			}
		} else if (routeInfo.routeId.equals("NOSERVICE")) {
			// No-service rows show the long name when the database has one. The route number
			// appears in the accent colour, followed by a red translated notice.
			String routeLongName = ReadBusInfoDB
					.getNoServiceRouteNameLongName(routeInfo.name);
			if (routeLongName != null) {
				holder.mDestination.setText(routeLongName);
			} else {
				holder.mDestination.setText("");
			}
			holder.mCityName.setText("");

			String noServiceStr = Translation.translation(mLanguage,
					"今日不提供服務",
					"No service on today!");
			String html = "<font color=\"" + "#55aabb" + "\">" + routeInfo.name
					+ "</font>  " + "<font color=\"" + "#ff0000" + "\">"
					+ noServiceStr + "</font>";

			holder.mRouteName.setText(Html.fromHtml(html));
		} else {
			// Only ordinary routes get a star. The button's tag carries this row's RouteInfo,
			// which both the click handler and the dismiss listener read back.
			holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
			holder.mImgBtnFavorite.setTag(routeInfo);
			holder.mImgBtnFavorite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 暫存按下去的view
					mClickedFavoriteRouteView = view;
					try {
						RouteInfo innerRouteInfo = (RouteInfo) view.getTag();
						if (innerRouteInfo != null) {
							ImageButton imgBtnFavoriteStop = (ImageButton) view;
							String strFavoriteStop = "ROUTENAME:"
									+ innerRouteInfo.routeId;

							// 將更改星號
							if (favoriteStop.keySet().contains(
									strFavoriteStop)) {
								favoriteStop.remove(strFavoriteStop);
								FavoriteStop.remove(strFavoriteStop);

								Drawable img = activity.getResources()
										.getDrawable(R.drawable.favoriteemptygray48);
								imgBtnFavoriteStop.setImageDrawable(img);
								ToastCompat.makeText(
										mContext,
										Translation.translation(mLanguage,
												"移除常用路線",
												"Remove favorite route"),
										Toast.LENGTH_SHORT).show();
							} else {
								// 喚起資料夾選定
								SelectFavoriteStopFolder selectFolder = new SelectFavoriteStopFolder();
								selectFolder
										.showFavoriteStopFolder(
												activity,
												mContext,
												mLanguage,
												strFavoriteStop,
												innerRouteInfo.name,
												onAddFavoriteRouteDismissListener);
							}
						}
					} catch (Exception ex) {

					}
				}
			});

			// The star reflects the cached map as it stands when the row is drawn.
			String strFavoriteStop = "ROUTENAME:"
					+ routeInfo.routeId;
			if (favoriteStop.keySet().contains(strFavoriteStop)) {
				Drawable img = activity.getResources().getDrawable(
						R.drawable.favorite48);
				holder.mImgBtnFavorite.setImageDrawable(img);
			} else {
				Drawable img = activity.getResources().getDrawable(
						R.drawable.favoriteemptygray48);
				holder.mImgBtnFavorite.setImageDrawable(img);
			}

			// "edb" routes always take their destination from ShowDetailInfo. Other routes prefer
			// longName and fall back to ShowDetailInfo when longName is null.
			if (routeInfo.routeId.substring(0, 3).equals("edb")) {
				holder.mDestination.setText(ShowDetailInfo
						.getRouteDestination(routeInfo.routeId));
			} else {
				if (routeInfo.longName != null) {
					holder.mDestination.setText(routeInfo.longName);
				} else {
					holder.mDestination.setText(ShowDetailInfo
							.getRouteDestination(routeInfo.routeId));
				}
			}

			// The city label is cleared first, then at most one branch fills it, chosen by the
			// first configured city or the route prefix.
			holder.mCityName.setText("");
			if (Config.cityId != null && Config.cityId.size() > 0
					&& Config.cityId.get(0).equals("hkb")) { // HKB
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeInfo.routeId);
				if (ri != null && ri.getCompanyName() != null) {
					holder.mCityName.setText(ri.getCompanyName()); // HKB
				}
			} else if (Config.cityId != null && Config.cityId.size() > 0
					&& Config.cityId.get(0).equals("bru")) { // BRU
				try {
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeInfo.routeId);
					holder.mCityName.setTextColor(Color.parseColor("#000000"));
					holder.mCityName.setBackgroundColor(Color
							.parseColor("#ffffff"));
					// For "bru" the label is the company name up to the first "#". A missing
					// record throws, which is swallowed and leaves the black-on-white label empty.
					String[] companyName = ri.getCompanyName().split("#");
					holder.mCityName.setText(companyName[0]);
				} catch (Exception ex) {
				}
			} else if (Config.cityId != null && Config.cityId.size() > 0
					&& (DownloadEstimateTime
							.isSupportedGFTSCity(Config.cityId.get(0)) || Config.cityId
							.get(0).equals("syd"))) { // GF_TS
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeInfo.routeId);
				holder.mCityName.setTextColor(Color.parseColor("#000000"));
				holder.mCityName.setBackgroundColor(Color.parseColor("#ffffff"));
				// GTFS cities and "syd" store "name#rrggbb": the label shows the name in white on
				// that colour, with "ffffff" replaced by "55aabb" so the white text stays
				// readable. Without exactly one "#", the whole company name is shown on white.
				String[] backColor = ri.getCompanyName().split("#");
				if (backColor.length == 2) {
					holder.mCityName.setTextColor(Color.parseColor("#ffffff"));
					String colorCode = backColor[1];
					if (colorCode.toLowerCase().equals("ffffff")) {
						colorCode = "55aabb";
					}
					holder.mCityName.setBackgroundColor(Color
							.parseColor("#" + colorCode));
					holder.mCityName.setText(backColor[0]);
				} else {
					holder.mCityName.setText(ri.getCompanyName());
				}
			} else if (routeInfo.routeId
					.startsWith("ire")) { // IRE
				// "ire" ids carry the city after the three-character prefix, up to the first "@";
				// for example, "ireAbc@x" gives "Abc".
				String city = routeInfo.routeId.substring(3);
				String[] desc = city.split("@");
				city = desc[0];
				holder.mCityName.setText(city);
			} else if (routeInfo.routeId
					.startsWith("wil")) { // WIL
				// Characters 4 and 5 of a "wil" id are the bus type code passed to
				// GetWillingtonBusData. A null description leaves the label empty.
				String busType = routeInfo.routeId.substring(4, 6);
				busType = GetWillingtonBusData.getBusTypeDesc(busType);
				if (busType != null) {
					holder.mCityName.setText(busType);
				}
			} else if (routeInfo.routeId.length() > 3
					&& !routeInfo.routeId.startsWith("ttc")
					&& !routeInfo.routeId.startsWith("smr")
					&& !routeInfo.routeId.startsWith("lon")
					&& !routeInfo.routeId.startsWith("lot")
					&& !routeInfo.routeId.startsWith("ptl")
					&& !routeInfo.routeId.startsWith("sin")
					&& !CityGroupCheck.isNYCGroupCity(routeInfo.routeId)
					&& !DownloadEstimateTime
							.isCTAGroupCity(routeInfo.routeId) // CTA
					&& !DownloadEstimateTime
							.isOCTGroupCity(routeInfo.routeId)
					&& !routeInfo.routeId.startsWith("bar")) {

				// The remaining prefixed routes show a city name. The prefix's position in
				// Config.cityId picks the matching Config.cityName entry; otherwise getCityNameZh
				// supplies the name. With the language exactly "En", the raw prefix is shown
				// instead.
				String cityByRouteId = routeInfo.routeId.substring(0, 3);

				int cityIndex = Config.cityId.indexOf(cityByRouteId);
				if (cityIndex >= 0) {
					cityByRouteId = Config.cityName.get(cityIndex);
				} else {
					cityByRouteId = FeedbackDataFetcher
							.getCityNameZh(cityByRouteId);

				}
				if (mLanguage.equals("En")) {
					cityByRouteId = routeInfo.routeId.substring(0, 3);
				}

				holder.mCityName.setText(cityByRouteId);
			}
		}
		// Applied after all branches, so every row type gets the chosen size, including POI
		// description rows whose destination is hidden.
		holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float) mContext.getResources().getDimension(mResId));

		return convertView;
	}

	// 供 ListView 使用的變數宣告
	private class ViewHolder {
		/**
		 * Views of one row, looked up once at inflation and reused through the row's tag.
		 */
		LinearLayout mAdaptor;
		TextView mRouteName;
		TextView mRouteNameExtra;
		TextView mDestination;
		TextView mCityName;
		ImageButton mImgBtnFavorite;
	}
}
