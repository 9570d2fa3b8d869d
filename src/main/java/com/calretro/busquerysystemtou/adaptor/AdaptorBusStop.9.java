package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds and refreshes the fare-table dialog. The fields below keep the dialog, its views and the
 * current route, direction and stops across calls, so later calls update the open dialog instead
 * of creating a new one.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    public View customTitleStopArrivalTime;
    public View dialogViewStopArrivalTime;
    AlertDialog.Builder builderSingleStopArrivalTime;
    Dialog dialogStopArrivalTime;
    AdaptorFareInfoList fareInfoAdapter;
    String mFareInfoDialogRouteId;
    ArrayList<String> mFareInfoSrcList = null;
    ArrayList<StopInfo> mFareInfoStopInfoList = null;
    String mFareInfoGoBack = null;
    String mFareInfoFromStopId = null;
    String mFareInfoToStopId = null;
    String mFareInfoDialogStopName;
    String mLanguage;
    Activity activity;
    Context mContext;

    /**
     * Loads fares for one direction, using its first and last stops as the default get-on and
     * get-off stops. For example, with 5 stops the from-stop is index 0 and the to-stop is index
     * 4. Returns false only when the direction has no stops. An exception is swallowed and still
     * returns true, so the caller will not try the other direction.
     */
    public boolean loadFareInfoByDirection(String routeId, String goBack) {
        try {
            mFareInfoStopInfoList = getFilteredStopInfoList(routeId, goBack);
            mFareInfoGoBack = goBack;
            if (mFareInfoStopInfoList.size() != 0) {
                mFareInfoFromStopId = mFareInfoStopInfoList.get(0).stopId;
                mFareInfoToStopId = mFareInfoStopInfoList.get(mFareInfoStopInfoList.size() - 1).stopId;
                startLoadFareInfoTask(routeId);
            } else return false;
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Numbers names from 1, giving "1 name", "2 name" and so on. showMRTFareInfoDetail strips this
     * prefix again by splitting on a single space. Returns whatever was built before any
     * exception, and an empty list for an empty input.
     */
    public ArrayList<String> getAllStopName(ArrayList<StopInfo> stopInfoList) {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            int i = 1;
            Iterator<StopInfo> it = stopInfoList.iterator();
            while (it.hasNext()) {
                StopInfo stopInfo = it.next();
                ret.add(i + " " + stopInfo.name());
                ++i;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Clearing the builder, adapter, views and dialog forces showMRTFareInfoDetail to inflate and
     * show a new dialog for this stop, rather than reuse one from an earlier stop.
     */
    public void showMRTFareInfo(StopInfo stopInfo, String stopName) {
        try {
            builderSingleStopArrivalTime = null;
            fareInfoAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;
            if (Config.isGetOnOffFareCity(stopInfo.routeId)) {
                // Direction "1" is tried only when direction "0" has no stops.
                if (!loadFareInfoByDirection(stopInfo.routeId, "0"))
                    loadFareInfoByDirection(stopInfo.routeId, "1");
            } else if (Config.isIntercityFareCity(stopInfo.routeId))
                new loadMRTFareInfoTask(stopInfo.routeId, "", 0).execute();
            else if (stopInfo.routeId.startsWith("hkb"))
                new loadMRTFareInfoTask(stopInfo.routeId, stopInfo.sequenceNo + " : " + stopInfo.name(), 0).execute();
            else
                new loadMRTFareInfoTask(stopInfo.routeId, stopInfo.nameSrc(), 0).execute();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the source name of the first stop whose name matches. Returns null when nothing
     * matches or the lookup throws.
     */
    public String findStopNameSrcByStopName(String routeId, String stopName) {
        try {
            ArrayList<StopInfo> sil = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : sil) {
                if (si.name().equals(stopName))
                    return si.nameSrc();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Reverse of findStopNameSrcByStopName. Returns the first match, or null.
     */
    public String findStopNameByStopNameSrc(String routeId, String stopNameSrc) {
        try {
            ArrayList<StopInfo> sil = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : sil) {
                if (si.nameSrc().equals(stopNameSrc)) return si.name();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns the source name of the first stop with this sequence number, or null.
     */
    public String findStopNameSrcBySeq(String routeId, int sequenceNo) {
        try {
            ArrayList<StopInfo> sil = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo si : sil) {
                if (si.sequenceNo == sequenceNo) return si.nameSrc();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Fills the fare dialog from fareList. "header" optionally holds custom column titles and
     * "srclist" optionally holds the departure choices. The first call after showMRTFareInfo
     * inflates the views and shows the dialog. Later calls rewrite the same views in place.
     */
    public void showMRTFareInfoDetail(String routeId, String stopName, HashMap<String, ArrayList<String>> fareList, int selectIndex) {
        try {
            ArrayList<String> customFareRowList = fareList.get("header");

            float wd = 1.0f;
            float ht = 0.95f;
            if (builderSingleStopArrivalTime == null) {
                LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();

                // Exactly four custom headers need the layout with a fourth fare column. Any other
                // count uses the standard layout.
                if (customFareRowList != null && customFareRowList.size() == 4)
                    dialogViewStopArrivalTime = layoutInflaterAndroid.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);
                else
                    dialogViewStopArrivalTime = layoutInflaterAndroid.inflate(R.layout.adaptor_fareinfo, null);
                // Windowed dialogs use 99% x 90% of the screen and full-screen ones 100% x 95%. On
                // a 1080x2340 display the windowed size is 1069x2106 and the full-screen size is
                // 1080x2223.
                if (!Config.bFullScreenDialog) {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                    wd = 0.99f;
                    ht = 0.90f;
                } else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
                    Rect rect = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    dialogViewStopArrivalTime.setMinimumWidth((int) (rect.width() * 1.0f));
                    dialogViewStopArrivalTime.setMinimumHeight((int) (rect.height() * 1.0f));
                }
                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);
                if (Config.isGetOnOffFareCity(routeId))
                    customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_fareinfoonoff, null);
                else
                    customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
            }

            //buttons
            final Button btnAdaptorFareInfoBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
            btnAdaptorFareInfoBack.setText(Translation.translation(mLanguage, "返回", "Back"));
            btnAdaptorFareInfoBack.setOnClickListener(clickBack);
            //ListView
            ListView lvAdaptorFareInfo = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
            // The adapter is reused only for routes that are not get-on/get-off fare routes. Those
            // always get a fresh adapter, because their data is rebuilt per direction and stop
            // pair.
            if (fareInfoAdapter != null && !Config.isGetOnOffFareCity(routeId)) {
                fareInfoAdapter.setData(routeId, fareList);
                fareInfoAdapter.notifyDataSetChanged();
                lvAdaptorFareInfo.setSelection(selectIndex);
            } else
                lvAdaptorFareInfo.setAdapter(fareInfoAdapter = new AdaptorFareInfoList(activity, mContext, routeId, fareList, mLanguage));
            //ListView
            lvAdaptorFareInfo.setOnItemClickListener(lvclickChangeFareInfoSrc);
            //Hint
            TextView tvAdaptorFareInfoHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
            tvAdaptorFareInfoHint.setHint("");
            if (Config.isGetOnOffFareCity(routeId))
                tvAdaptorFareInfoHint.setVisibility(View.GONE);
            else {
                String hintText = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");
                if (routeId.startsWith("hkb"))
                    hintText = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
                else if (Config.isIntercityFareCity(routeId))
                    hintText = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
                tvAdaptorFareInfoHint.setText(hintText);
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint);
                horizontalScrollView.setVisibility(View.VISIBLE);
                showAnimation(tvAdaptorFareInfoHint);
            }
            //Travel time column
            TextView tvAdaptorFareInfoTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);
            if (routeId.startsWith("hkb"))
                tvAdaptorFareInfoTravelTime.setText(Translation.translation(mLanguage, "站序", "Seq"));
            else
                tvAdaptorFareInfoTravelTime.setText(Translation.translation(mLanguage, "費時", "Time"));
            LinearLayout llAdaptorFareInfoTravelTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
            // The travel-time column is hidden when custom headers exist. For routes other than
            // "hkb" it is also hidden when the loaded fares carry no travel time. Routes starting
            // with "hkb" show a sequence number there instead.
            if ((customFareRowList != null && customFareRowList.size() > 0) || (!routeId.startsWith("hkb") && fareInfoAdapter != null && !fareInfoAdapter.hasTravelTime()))
                llAdaptorFareInfoTravelTime.setVisibility(View.GONE);
            TextView tvAdaptorFareInfoStopName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);
            tvAdaptorFareInfoStopName.setText(Translation.translation(mLanguage, "出口站名", "Stop Name"));
            if (Config.isIntercityFareCity(routeId)) {
                tvAdaptorFareInfoStopName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
                if (customFareRowList != null && customFareRowList.size() == 4) {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(customFareRowList.get(0));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setText(customFareRowList.get(1));
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(customFareRowList.get(2));
                    TextView tvAdaptorFareInfoF4 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4);
                    tvAdaptorFareInfoF4.setText(customFareRowList.get(3));
                } else if (customFareRowList != null && customFareRowList.size() == 3) {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(customFareRowList.get(0));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setText(customFareRowList.get(1));
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(customFareRowList.get(2));
                } else if (customFareRowList != null && customFareRowList.size() == 2) {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(customFareRowList.get(0));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    // INVISIBLE rather than GONE keeps the middle column's width, so the second
                    // header still lines up over the third fare column.
                    tvAdaptorFareInfoF2.setVisibility(View.INVISIBLE);
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(customFareRowList.get(1));
                } else {
                    TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                    tvAdaptorFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
                    TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                    tvAdaptorFareInfoF2.setVisibility(View.INVISIBLE);
                    TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                    tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
                }
            } else if (routeId.startsWith("hkb")) {
                tvAdaptorFareInfoStopName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
                TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Fare"));
                TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                tvAdaptorFareInfoF1.setVisibility(View.GONE);
                TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                tvAdaptorFareInfoF2.setVisibility(View.GONE);
            } else if (routeId.substring(0, 3).equals("tam") || routeId.substring(0, 3).equals("kmr")) {
                TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                tvAdaptorFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
                TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                tvAdaptorFareInfoF2.setText(Translation.translation(mLanguage, "類別", "Class"));
                TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
            } else {
                TextView tvAdaptorFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
                tvAdaptorFareInfoF1.setText(Translation.translation(mLanguage, "單程票", "Single"));
                TextView tvAdaptorFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
                tvAdaptorFareInfoF2.setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));
                TextView tvAdaptorFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
                tvAdaptorFareInfoF3.setText(Translation.translation(mLanguage, "優惠票", "Discount"));
            }
            final RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
            // When the route info lookup yields no route, the exception is swallowed and the title
            // keeps the generic MRT text set just before.
            try {
                TextView tvFareInfoDialogTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
                tvFareInfoDialogTitle.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));
                if (Config.isIntercityFareCity(routeId))
                    tvFareInfoDialogTitle.setText(Translation.translation(mLanguage, ri.name + " 票價表", ri.name + " Bus Fares"));
                else if (routeId.startsWith("hkb"))
                    tvFareInfoDialogTitle.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
            } catch (Exception ex) {
            }
            mFareInfoDialogRouteId = routeId;
            if (!Config.isGetOnOffFareCity(routeId)) {
                TextView tvFareInfoDialogDeparture = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
                tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "入口站名", "Departure"));
                if (Config.isIntercityFareCity(routeId))
                    tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇票價起始站名", "Fare Start"));
                else if (routeId.startsWith("hkb"))
                    tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇上車車站", "GetOn"));

                TextView tvFareInfoDialogDstRoute = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
                tvFareInfoDialogDstRoute.setText(Translation.translation(mLanguage, "終點路線", "DestRoute"));

                Button btnFareInfoDepartureStopName = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
                ArrayList<String> tmpSrcList = fareList.get("srclist");
                // An empty or missing "srclist" keeps the previous list. This lets later refreshes
                // still fall back to the first departure.
                if (tmpSrcList != null && tmpSrcList.size() > 0) {
                    mFareInfoSrcList = tmpSrcList;
                }
                // With no stop name given, the first source entry is shown. Its display name is
                // used when one is found, otherwise the raw source text.
                if (stopName.isEmpty() && mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
                    stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
                    if (stopName == null) stopName = mFareInfoSrcList.get(0);
                }
                mFareInfoDialogStopName = stopName;
                mFareInfoDialogRouteId = routeId;
                // Strips the numeric prefix added when stops are listed. "12 Name" becomes "Name",
                // and for "hkb" routes "3 : Name" becomes "Name". A name containing further
                // separators splits into more than two parts and is left whole. Intercity routes
                // keep the name unchanged.
                if (!Config.isIntercityFareCity(routeId)) {
                    if (!routeId.startsWith("hkb")) {
                        String[] check = stopName.split(" ");
                        if (check.length == 2) stopName = check[1];
                    } else {
                        String[] check = stopName.split(" : ");
                        if (check.length == 2) stopName = check[1];
                    }
                }
                btnFareInfoDepartureStopName.setText(stopName);
                btnFareInfoDepartureStopName.setOnClickListener(clickFareInfoStopName);
                // DstRoute
                Button btnFareInfoDialogDstRoute = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);
                if (routeId.startsWith("hkb") || Config.isIntercityFareCity(routeId)) {
                    LinearLayout llFareInfoDialogDstRoute = (LinearLayout) customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute);
                    llFareInfoDialogDstRoute.setVisibility(View.GONE);
                }
                // Shows only the part after the space when the route source name has exactly two
                // space-separated parts.
                String[] check = ri.nameSrc.split(" ");
                String dstNameSrc = ri.nameSrc;
                if (check.length == 2)
                    dstNameSrc = check[1];
                btnFareInfoDialogDstRoute.setText(dstNameSrc);
                btnFareInfoDialogDstRoute.setOnClickListener(clickFareInfoDstRoute);
            } else {
                // Get-on/get-off routes pick a direction and a stop pair instead of a departure
                // and a destination route. Any failure here, such as no direction having been
                // loaded yet, leaves these header controls partly set up while the rest of the
                // dialog still shows.
                try {
                    final Button btnFareInfoGetOn = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOn);
                    btnFareInfoGetOn.setOnClickListener(clickFareInfoGetOn);
                    final Button btnFareInfoGetOff = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOff);
                    btnFareInfoGetOff.setOnClickListener(clickFareInfoGetOff);

                    RadioButton rbFareInfoBack = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoBack);
                    RadioButton rbFareInfoGo = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoGo);
                    RadioGroup rgFareInfoRoute = (RadioGroup) customTitleStopArrivalTime.findViewById(R.id.rgFareInfoRoute);

                    // A direction with no stops hides its radio button, so only directions that
                    // can be chosen are offered.
                    if (ShowDetailInfo.getDirectionStops(mFareInfoDialogRouteId, "0") > 0)
                        rbFareInfoGo.setText(Translation.translation(mLanguage, "往", "To ") + ri.destination);
                    else
                        rbFareInfoGo.setVisibility(View.GONE);

                    if (ShowDetailInfo.getDirectionStops(mFareInfoDialogRouteId, "1") > 0)
                        rbFareInfoBack.setText(Translation.translation(mLanguage, "往", "To ") + ri.departure);
                    else
                        rbFareInfoBack.setVisibility(View.GONE);
                    if (mFareInfoGoBack.equals("0"))
                        rbFareInfoGo.setChecked(true);
                    else
                        rbFareInfoBack.setChecked(true);
                    rgFareInfoRoute.setVisibility(View.VISIBLE);
                    rgFareInfoRoute.setOnCheckedChangeListener(clickChangeFareInfoDirection);
                    // The button labels come from the first and last stop ids chosen in
                    // loadFareInfoByDirection.
                    btnFareInfoGetOn.setText(ShowDetailInfo.getStopInfoByStopId(mFareInfoDialogRouteId, mFareInfoFromStopId).name());
                    btnFareInfoGetOff.setText(ShowDetailInfo.getStopInfoByStopId(mFareInfoDialogRouteId, mFareInfoToStopId).name());

                } catch (Exception ex) {
                }
            }

            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);
            showADS(dialogViewStopArrivalTime);

            // The dialog is shown only once per showMRTFareInfo call. Later refreshes update its
            // views and only resize the window.
            if (dialogStopArrivalTime == null) dialogStopArrivalTime = builderSingleStopArrivalTime.show();
            try {
                // Size is a fraction of the full display metrics. It is applied again on every
                // call, so a refresh cannot leave the window at the builder's default size.
                int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * wd);
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * ht);
                dialogStopArrivalTime.getWindow().setLayout(width, height);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogStopArrivalTime.dismiss();
        }

    };

}
