/*
 * Turns a fare table keyed by stop id into sorted display rows and binds them to list items on a
 * fare screen. setData runs from the constructor and can be called again; it takes the fare column
 * count from the "header" entry, looks up the route's stops through ReadStopInfo, splits each
 * underscore-joined fare string into three fares and a travel time, and fills itemInfo. It handles
 * three cases: routes that Config marks as intercity fare routes, routes whose id starts with
 * "hkb" (both directions renumbered into one sequence and sorted), and other routes, which keep
 * only goBack "0" stops in stop-list order. getView picks a row layout from the header column
 * count and the route kind, then fills it from itemInfo, so itemInfo, nHeaderColumn and mRouteId
 * must stay consistent between setData and drawing.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorFareInfoList extends BaseAdapter {
    /**
     * Only stored here; inflation goes through activity instead.
     */
    Context mContext;
    Activity activity;
    String mLanguage;
    /**
     * Prefix and Config checks on this id choose both the parsing branch in setData and the row
     * layout in getView.
     */
    public String mRouteId;
    /**
     * Rows in display order; getCount and getItem read it directly.
     */
    public ArrayList<MRTFareInfo> itemInfo;

    /**
     * Header entry size, or 0 when fare has no non-empty "header"; 2, 3 and 4 pick dedicated
     * layouts, anything else falls through to route-based layouts.
     */
    int nHeaderColumn;
    /**
     * Set only by the non-intercity branch of setData when a parsed travel time is non-empty;
     * getView uses it to show the travel-time area on every row or on none.
     */
    boolean bHasTravelTime;

    /**
     * Caches the views of one inflated row; which fields are filled depends on the layout branch,
     * and the rest stay null.
     */
    private class ViewHolder{
        TextView    mStation;
        TextView    mF1;
        TextView    mF2;
        TextView    mF3;
        TextView    mF4;
        TextView    mTravelTime;
        LinearLayout mLL;
        LinearLayout mLLF1;
        LinearLayout mLLF2;
    }

    /**
     * One display row: fare rows carry three fare strings and an optional travel time, while
     * title, placeholder and no-fare rows have empty strings; sequence is the only sort key.
     */
    public class MRTFareInfo{
        public String stop;
        public String f1;
        public String f2;
        public String f3;
        public String travelTime;
        public int sequence;

        public MRTFareInfo(int seq, String s, String f1, String f2, String f3, String t){
            stop = s;
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            travelTime = t;
            sequence = seq;
        }
    }

    /**
     * Builds rows immediately, so the adapter has data before it is attached to a list.
     */
    public AdaptorFareInfoList(Activity act, Context cont, String routeId, HashMap<String, ArrayList<String>> fare, String language) {
        activity = act;
        mContext = cont;
        mLanguage = language;
        setData(routeId,fare);
    }

    /**
     * Linear search returning the first stop whose stopId matches, or null when the list is null
     * or nothing matches.
     */
    public StopInfo findStopInfoByStopId( ArrayList<StopInfo> stopInfoList, String stopId ){
        if (stopInfoList == null) return null;
        for (StopInfo info : stopInfoList){
            if (info.stopId.equals(stopId)) return info;
        }
        return null;
    }


    /**
     * Rebuilds itemInfo and both flags from scratch; the caller still has to notify the list
     * itself, since no notify call is made here.
     */
    public void setData(String routeId, HashMap<String, ArrayList<String>> fare){
        try {
            bHasTravelTime = false;
            nHeaderColumn = 0;
            mRouteId = routeId;
            ArrayList<String> arrHeader = fare.get("header");

            if (arrHeader!=null && arrHeader.size() > 0){   //header 的欄位數即為票價欄位數
                nHeaderColumn = arrHeader.size();
            }

            // The same stop list serves as a lookup table in the intercity branch and as the row
            // order in the other branches.
            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            itemInfo = new ArrayList<>();

            // Intercity routes take a separate path and return early, so bHasTravelTime stays
            // false for them.
            if (Config.isIntercityFareCity(mRouteId)) {
                try {
                    // Only an entirely empty map gets the placeholder; a map holding just "header"
                    // yields an empty list.
                    if (fare.size() == 0) {
                        itemInfo.add(new MRTFareInfo(1, Translation.translation(mLanguage, "尚無票價資料", "No Fare Info"), "", "", "", ""));
                    }
                    for (String stopId : fare.keySet()) {
                        if (stopId.equals("header")) continue;
                        ArrayList<String> fareList = fare.get(stopId);
                        // "FARESEC" marks a section title rather than a stop; it becomes a title
                        // row with empty fares at sequence 1.
                        if (stopId.equals("FARESEC")) {
                            // Takes the text before the first underscore of the first entry and
                            // drops three leading characters when it is longer than three, e.g.
                            // "abcdef_1" gives "def" while "abc_1" stays "abc".
                            String sTitle = fareList.get(0).split("_")[0];
                            if (sTitle.length() > 3) {
                                sTitle = sTitle.substring(3);
                            }
                            itemInfo.add(new MRTFareInfo(1, sTitle, "", "", "", ""));
                            continue;
                        }
                        StopInfo stopInfo = findStopInfoByStopId(stopInfoList, stopId);
                        // Stops absent from the stop list are dropped, except on "tan" routes,
                        // which need no stop record.
                        if (stopInfo == null && !mRouteId.startsWith("tan")) {
                            continue;
                        }
                        for (String fareStr : fareList) {
                            String f1, f2, f3, travelTime;
                            String[] arrFare;
                            // Exactly four underscore-separated parts are required; a null entry
                            // or any other count becomes a "-" row with no travel time. For
                            // example "a_b_c_@" gives fares a, b, c and an empty travel time,
                            // while "a_b_c" gives "-" for all three fares.
                            if (fareStr != null && (arrFare = fareStr.split("_")).length == 4) {
                                f1 = arrFare[0];
                                f2 = arrFare[1];
                                f3 = arrFare[2];
                                travelTime = arrFare[3];
                                if (travelTime.equals("@")) travelTime = "";
                            } else {
                                f1 = "-";
                                f2 = "-";
                                f3 = "-";
                                travelTime = "";
                            }

                            if (mRouteId.startsWith("tan")) {     // tan 路線直接以站點代碼作為站名顯示
                                itemInfo.add(new MRTFareInfo(1, stopId, f1, f2, f3, travelTime));
                                continue;
                            }
                            // Each fare string of one stop becomes its own row, all sharing that
                            // stop's sequence and name.
                            itemInfo.add(new MRTFareInfo(stopInfo.sequenceNo, stopInfo.name(), f1, f2, f3, travelTime));
                        }
                    }
                    // Collections.sort is stable, so rows with equal sequence, such as every "tan"
                    // row and the title rows at 1, keep the order in which the HashMap keys were
                    // visited.
                    Collections.sort(itemInfo, new Comparator<MRTFareInfo>() {
                        @Override
                        public int compare(MRTFareInfo o1, MRTFareInfo o2) {
                            int oneSeq = o1.sequence;
                            int twoSeq = o2.sequence;

                            if (oneSeq > twoSeq) return 1;
                            if (oneSeq < twoSeq) return -1;
                            return 0;
                        }
                    });
                } catch (Exception e) {
                }
                // Any exception inside the intercity branch is swallowed and itemInfo keeps the
                // rows added before it.
                return;
            }

            boolean  bMTRRoute = routeId.startsWith("hkb");

            // Start values act as sentinels: min stays 10000 when no goBack "1" stop exists and
            // max stays -10000 when no goBack "0" stop exists.
            int minGoBackNo = 10000;
            int maxGoBackNo = -1*10000;
            for (StopInfo stopInfo : stopInfoList){
                if (stopInfo.goBack .equals("1")){
                    if (stopInfo.sequenceNo < minGoBackNo) minGoBackNo = stopInfo.sequenceNo;
                }
                if (stopInfo.goBack .equals("0")){
                    if (stopInfo.sequenceNo > maxGoBackNo) maxGoBackNo = stopInfo.sequenceNo;
                }
            }
            for (StopInfo stopInfo : stopInfoList){
                // Non-"hkb" routes list only goBack "0" stops, so the renumbering below affects
                // only "hkb" routes.
                if (bMTRRoute || stopInfo.goBack.equals("0")) {
                    String name;
                    if (!bMTRRoute) {
                        name = stopInfo.nameSrc();

                        // A source name of exactly two space-separated parts keeps the second,
                        // e.g. "X Y" gives "Y"; one part or three or more parts keep the whole
                        // name.
                        String[] info = name.split(" ");
                        if (info.length == 2) {
                            name = info[1];
                        }
                    } else {
                        name = stopInfo.name();
                    }
                    int sequence = stopInfo.sequenceNo;

                    // Return-direction stops are shifted so they follow the outbound ones. With
                    // outbound sequences 1–10 (max 10) and return sequences 1–8 (min 1), return
                    // stop 3 becomes 3 - 1 + 1 + 10 = 13.
                    if (stopInfo.goBack .equals("1")){
                        sequence = sequence - minGoBackNo + 1 + maxGoBackNo;
                    }

                    ArrayList<String> fareList = fare.get(stopInfo.stopId);
                    // A stop with no fare entry still gets an empty row on "hkb" routes, so the
                    // station list stays complete; other routes skip it.
                    if (fareList == null) {
                        if (bMTRRoute) {
                            MRTFareInfo fareInfo = new MRTFareInfo((int )sequence, name,"","","","");
                            itemInfo.add(fareInfo);
                        }
                        continue;
                    }

                    for (String fareStr : fareList) {
                        String f1, f2, f3, travelTime;
                        String[] arrFare;
                        if (fareStr != null && (arrFare = fareStr.split("_")).length == 4) {
                            f1 = arrFare[0];
                            f2 = arrFare[1];
                            f3 = arrFare[2];
                            travelTime = arrFare[3];
                            if (travelTime.equals("@")) travelTime = "";
                        } else {
                            f1 = "-";
                            f2 = "-";
                            f3 = "-";
                            travelTime = "";
                        }

                        MRTFareInfo fareInfo = new MRTFareInfo((int )sequence, name,f1,f2,f3,travelTime);
                        itemInfo.add(fareInfo);

                        // One non-empty travel time on any row is enough to turn the travel-time
                        // area on for all rows.
                        if (travelTime.isEmpty()) continue;
                        bHasTravelTime = true;
                    }
                }
            }

            // Other routes keep stop-list order without sorting.
            if (!bMTRRoute) return;

            try {
                // The renumbered sequences put outbound rows before return rows once sorted; rows
                // of one stop stay together because the sort is stable.
                Collections.sort(itemInfo, new Comparator<MRTFareInfo>() {
                    @Override
                    public int compare(MRTFareInfo o1, MRTFareInfo o2) {
                        int oneSeq = o1.sequence;
                        int twoSeq = o2.sequence;

                        if (oneSeq > twoSeq) return 1;
                        if (oneSeq < twoSeq) return -1;
                        return 0;
                    }
                });
            }catch (Exception e) {    }

        } catch (Exception e) {
            // Exceptions outside the inner catches are printed, and itemInfo keeps whatever was
            // built before the failure.
            e.printStackTrace();
        }
    }

    public boolean hasTravelTime(){
        return bHasTravelTime;
    }

    @Override
    public int getCount() {
        // Throws if itemInfo was never assigned, so setData must have reached its list creation.
        return itemInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return itemInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        LayoutInflater inflater = activity.getLayoutInflater();
        // A layout is inflated only for a new row; recycled rows reuse the holder stored in their
        // tag, which assumes the layout choice has not changed since they were made.
        if (convertView == null) {
            if (nHeaderColumn == 4){
                convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewf1f2f3f4, null);
            }else{
                if (nHeaderColumn == 3) {
                    convertView = inflater.inflate(R.layout.adaptor_fareinfolistview, null);
                }else{
                    if (nHeaderColumn == 2) {
                        convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewf1f2, null);
                    }else {
                        if (Config.isIntercityFareCity(mRouteId)) {
                            convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewf1f2, null);
                        }else {
                            if (mRouteId.startsWith("hkb")) {
                                convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewsinglefare, null);
                            } else {
                                convertView = inflater.inflate(R.layout.adaptor_fareinfolistview, null);
                            }
                        }
                    }
                }
            }
            // The lookups here must follow the same branch order as the inflation above, because
            // each layout only provides the ids listed for its case.
            viewHolder = new ViewHolder();
            viewHolder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListStation);
            if (nHeaderColumn == 4) {
                viewHolder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                viewHolder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                viewHolder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
                viewHolder.mF4 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF4);
                viewHolder.mLL = convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
            }else {
                if (nHeaderColumn == 3) {
                    viewHolder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                    viewHolder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                    viewHolder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
                    viewHolder.mLL = convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
                } else {
                    if (nHeaderColumn == 2) {
                        viewHolder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                        viewHolder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                        viewHolder.mLL = convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
                    } else {
                        if (Config.isIntercityFareCity(mRouteId)) {
                            viewHolder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                            viewHolder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                            viewHolder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
                            viewHolder.mLL = convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
                            viewHolder.mLLF1 = convertView.findViewById(R.id.llAdaptorFareInfoListF1);
                            viewHolder.mLLF2 = convertView.findViewById(R.id.llAdaptorFareInfoListF2);
                        }else{
                            if (!mRouteId.startsWith("hkb")) {
                                viewHolder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
                                viewHolder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
                            }
                            viewHolder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
                            viewHolder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
                            viewHolder.mLL = convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
                        }
                    }
                }
            }
            // Storing the holder avoids repeating findViewById when the row is recycled.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            MRTFareInfo fareInfo = itemInfo.get(position);
            viewHolder.mStation.setText(fareInfo.stop);
            // "hkb" rows show the single fare in the F3 field with a "$" prefix, or "-" when
            // empty, and put the sequence number where the travel time would go.
            if (mRouteId.startsWith("hkb")){
                if (fareInfo.f1.isEmpty()) {
                    viewHolder.mF3.setText("-");
                } else {
                    viewHolder.mF3.setText("$" + fareInfo.f1);
                }
                // For "hkb" routes this is the renumbered position, so return-direction stops show
                // numbers continuing after the outbound ones.
                viewHolder.mTravelTime.setText(""+fareInfo.sequence);
            }else{
                if (nHeaderColumn == 4){
                    // f1 is shown without its first three characters. A shorter f1, such as the
                    // "-" placeholder, is shown as it is.
                    viewHolder.mF1.setText(fareInfo.f1.length() >= 3 ? fareInfo.f1.substring(3) : fareInfo.f1);
                    viewHolder.mF2.setText(fareInfo.f2);
                    viewHolder.mF3.setText(fareInfo.f3);
                    viewHolder.mF4.setText(fareInfo.travelTime);
                    // Fare rows keep the station name to one line, while intercity title rows
                    // below allow wrapping.
                    viewHolder.mStation.setSingleLine(true);
                    // The separate travel-time area is hidden, since here travelTime is shown in
                    // the fourth column or not at all.
                    viewHolder.mLL.setVisibility(View.GONE);
                }else {
                    if (nHeaderColumn == 3) {
                        viewHolder.mF1.setText(fareInfo.f1.length() >= 3 ? fareInfo.f1.substring(3) : fareInfo.f1);
                        viewHolder.mF2.setText(fareInfo.f2);
                        viewHolder.mF3.setText(fareInfo.f3);
                        viewHolder.mStation.setSingleLine(true);
                        viewHolder.mLL.setVisibility(View.GONE);
                    } else {
                        if (nHeaderColumn == 2) {
                            viewHolder.mF1.setText(fareInfo.f1.length() >= 3 ? fareInfo.f1.substring(3) : fareInfo.f1);
                            viewHolder.mF2.setText(fareInfo.f2);
                            viewHolder.mStation.setSingleLine(true);
                            viewHolder.mLL.setVisibility(View.GONE);
                        } else {
                            if (Config.isIntercityFareCity(mRouteId)) {
                                // An f1 longer than three characters marks a fare row. Title rows,
                                // the placeholder and "-" rows from malformed fare strings all
                                // fail this test and are drawn as titles.
                                if (fareInfo.f1 != null && fareInfo.f1.length() > 3){
                                    viewHolder.mF1.setText(fareInfo.f1.substring(3));
                                    // The first three characters of f1 are dropped for display,
                                    // and f2 gets a "$" prefix.
                                    viewHolder.mF2.setText("$" + fareInfo.f2);
                                    viewHolder.mLLF1.setVisibility(View.VISIBLE);
                                    viewHolder.mLLF2.setVisibility(View.VISIBLE);
                                    viewHolder.mStation.setSingleLine(true);
                                }else{
                                    // 標題列：隱藏票價欄位，站名可換行
                                    viewHolder.mLLF1.setVisibility(View.GONE);
                                    viewHolder.mLLF2.setVisibility(View.GONE);
                                    viewHolder.mStation.setSingleLine(false);
                                }
                                // Intercity rows never show the travel-time area.
                                viewHolder.mLL.setVisibility(View.GONE);
                            } else {
                                viewHolder.mF1.setText(fareInfo.f1);
                                viewHolder.mF2.setText(fareInfo.f2);
                                viewHolder.mF3.setText(fareInfo.f3);
                                // The minute suffix is added even when travelTime is empty, but
                                // the area is visible only when some row had a travel time.
                                viewHolder.mTravelTime.setText(fareInfo.travelTime + Translation.translation(mLanguage, "分", "m"));
                                viewHolder.mLL.setVisibility(View.GONE);
                                // Hiding first and then showing keeps recycled rows from carrying
                                // over an earlier visibility.
                                if (bHasTravelTime) {
                                    viewHolder.mLL.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }

        }catch (Exception e){

        }
        // Any binding exception is swallowed, so the row is returned with whatever values were set
        // before it.
        return convertView;
    }


}
