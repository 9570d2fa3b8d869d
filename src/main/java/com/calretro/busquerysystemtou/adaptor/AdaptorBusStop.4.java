package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.LowFloorBus;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Adapter for the horizontal route-stop row: it shows each stop's name, its arrival text, the
 * plate of any bus nearby, and a fare-section marker.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    /**
     * -1 matches no row, so by default nothing gets the green highlight.
     */
    int selectedStop = -1;

    Activity activity;
    Context mContext;
    int mRecentFontIndex = 0;
    public ArrayList<StopInfo> stopInfoList;

    boolean bShowTravelTime = false;

    HashMap<String, Integer> mStopTravelTime = null;
    HashMap<String, Integer> mStopIdArrivalTime = null;
    public HashMap<String, HashSet<String>> mBusNearStopInfo;

    String mLanguage;

    /**
     * Rows are recycled through convertView, so every view state set for one stop is reset or
     * overwritten here. Without that, a reused row would keep the previous stop's plate, colours
     * or labels.
     */
    public View getViewRouteStopHorizontal(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ViewHolder holder = null;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {
            rowView = inflater.inflate(R.layout.adaptor_routestophorizontal, null);
            holder = new ViewHolder();

            holder.mAdaptor = (LinearLayout) rowView.findViewById(R.id.LinearLayoutBusStop);
            holder.mStopName = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
            holder.mArrivalTime = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
            holder.mPlateNum = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
            holder.mRouteStopFareSection = (TextView) rowView.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        String [] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        RecentFontSize.getFontSize(mRecentFontIndex);

        StopInfo info = stopInfoList.get(position);
        String allNextPlateNum[] = getNextBusInfo(info.plateNum);
        String plateNum = allNextPlateNum[0];

        holder.item = info;

        // Hidden on every call so a recycled row does not keep the label. It is shown again only
        // at a fare-buffer end.
        holder.mRouteStopFareSection.setVisibility(View.GONE);

        // 車站名稱
        holder.mStopName.setText(info.name());

        // 預估到站時間
        if (bShowTravelTime) {
            // "-" stays when travel-time data is missing or has no entry for this stop.
            String timeStr = "-";
            try {
                if (mStopTravelTime != null) {
                    Integer intTime = mStopTravelTime.get(info.stopId);
                    if (intTime != null) {
                        timeStr = intTime + Translation.translation(mLanguage, "分", "m");
                    }
                }
            } catch (Exception e) {
            }
            holder.mArrivalTime.setText(timeStr);
        } else if (info.estimateTime == -98 && info.platform != null && (DownloadEstimateTime.isSupportedGFTSCity(info.routeId) || DownloadEstimateTime.isCTAGroupCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId))) {
            // The first "@@"-separated field of platform is shown, cut to its first five
            // characters. That field must hold at least five characters, or substring throws.
            String[] time = info.platform.split("@@");
            holder.mArrivalTime.setText(time[0].substring(0, 5));
        } else if (info.estimateTime == -98 && info.platform != null) {
            String[] time = info.platform.split("@@");
            holder.mArrivalTime.setText(time[0]);
        } else if (info.routeId.startsWith("ptl")) {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(info.estimateTime, DownloadEstimateTime.downloadQueueId(info)));
        } else {
            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(info.estimateTime, info.routeId, arrivalTimeText));
        }

        // 車牌
        holder.mPlateNum.setOnClickListener(null);
        holder.mPlateNum.setText("");
        Drawable draw = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);

        // The selected row starts with the green outline. A plate found below replaces it with the
        // bus icon.
        if (position == selectedStop) {
            draw = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptygreen);
        }

        if ((info.routeId.startsWith("dlr") || info.routeId.startsWith("htp")
                || info.routeId.startsWith("rom") || info.routeId.startsWith("tao")
                || info.routeId.startsWith("tai")  || info.routeId.startsWith("hua")
                || info.routeId.startsWith("yil") || info.routeId.startsWith("nan")
                || info.routeId.startsWith("chc") || info.routeId.startsWith("cyc")
                || info.routeId.startsWith("cyi") || info.routeId.startsWith("yun")
                || info.routeId.startsWith("mia") || info.routeId.startsWith("hsn")
                || info.routeId.startsWith("hsc") || info.routeId.startsWith("pin")
                || info.routeId.startsWith("pen") || info.routeId.startsWith("tch")
                || info.routeId.startsWith("ksn") || info.routeId.startsWith("tan")
                || info.routeId.startsWith("kin") || info.routeId.startsWith("int")
                || info.routeId.startsWith("ntp") || info.routeId.startsWith("kee")
                || info.routeId.startsWith("lon")
                || Pd.isLOSGroupCity(info.routeId)
                || (info.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11))
                || (info.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11))
                || (info.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 13))
                || (info.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 13))
                || (info.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 5))
                || (info.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 5))
                ) && plateNum != null && !plateNum.isEmpty()) {
            // replace removes every "@@", not only the leading one.
            if (plateNum.startsWith("@@")) {
                plateNum = plateNum.replace("@@", "");
            }
            LowFloorBus.isLowFloorBus(plateNum);
            holder.mPlateNum.setText(plateNum);
            draw = activity.getResources().getDrawable(R.drawable.car56right3);
            holder.mPlateNum.setOnClickListener(clickPlateNum);
            holder.mPlateNum.setTag(info);
        }

        // When near-stop data exists, it replaces the plate chosen above, even for routes the
        // first check accepted. For "nyc" routes the key is stopLocationId; all others use stopId.
        if (mBusNearStopInfo != null && !info.routeId.startsWith("lon") && !Pd.isLOSGroupCity(info.routeId) && !info.routeId.startsWith("sin") && !info.routeId.startsWith("lot")) {
            HashSet<String> plateNumInfo = null;

            if (info.routeId.startsWith("nyc")) {
                plateNumInfo = mBusNearStopInfo.get(info.stopLocationId);
            } else {
                plateNumInfo = mBusNearStopInfo.get(info.stopId);
            }

            if (plateNumInfo != null) {
                StringBuilder sb = new StringBuilder();
                for (String p : plateNumInfo) {
                    // Plates go one per line. They come from a HashSet, so their order is not
                    // fixed between redraws.
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    String plate = p;
                    if (plate.startsWith("@@")) {
                        plate = plate.replace("@@", "");
                    }
                    LowFloorBus.isLowFloorBus(plate);
                    sb.append(plate);
                }
                holder.mPlateNum.setText(sb.toString());
                draw = activity.getResources().getDrawable(R.drawable.car56right3);
                holder.mPlateNum.setOnClickListener(clickPlateNum);
                holder.mPlateNum.setTag(info);
            }
        }

        // 票價分段
        if (isInFareBuffer(info)) {
            // Both branches set the colour, so a recycled row never keeps the fare tint by
            // mistake.
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));

            if (isInFareBufferEnd(info)) {

                holder.mRouteStopFareSection.setVisibility(View.VISIBLE);
                holder.mRouteStopFareSection.setText(Translation.translation(mLanguage, "分段區間", "FareSec."));
            }
        } else {
            holder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        holder.mPlateNum.setBackground(draw);

        // Travel-time mode always uses black text. Otherwise the colour follows estimateTime.
        if (bShowTravelTime) {
            holder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
        } else {
            int textColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(info.estimateTime);
            holder.mArrivalTime.setTextColor(textColor);
        }

        // Any language code containing "en" gets the smaller stop-name size, since English names
        // tend to be longer.
        if (mLanguage.toLowerCase().contains("en")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        }
        holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));

        // This block runs last, so its text replaces any arrival text set above. Values in
        // mStopIdArrivalTime are in seconds and are shown as whole minutes, e.g. 150 becomes "2".
        // Any exception leaves the earlier text in place.
        try {
            if (DownloadEstimateTime.isOCTGroupCity(info.routeId)) {
                holder.mArrivalTime.setText("");
            }
            if (mStopIdArrivalTime != null) {
                Integer timeInt = mStopIdArrivalTime.get(info.stopId);
                if (timeInt != null) {
                    int minutes = timeInt / 60;
                    holder.mArrivalTime.setText(minutes + Translation.translation(mLanguage, "分", "min"));
                }
            }
        } catch (Exception e) {
        }

        return rowView;
    }
}
