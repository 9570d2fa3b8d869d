/*
 * Turns the stop list of one run, read from the first element's "StopTimes" in a JSON schedule,
 * into rows for a list dialog. setData builds the rows and, in landscape, puts a label row at
 * index 0. It finds the next stop not yet departed using a clock moved back by the train's delay,
 * and marks each row as passed, current or ahead. It also records the boarding and end station
 * rows and a travel-time string. updateTrainDelayInfo reruns the position step with new delay
 * data, getView draws rows for the orientation fixed at construction, and getStationSeq serializes
 * the stops.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorAlertDialogTrainnoSchedule extends BaseAdapter {
    Activity activity;
    /**
     * Row list; in landscape, index 0 is a header whose fields hold translated column labels, so
     * JSON stop k sits at index k+1.
     */
    public ArrayList<TrainnoStation> itemInfo;
    /**
     * Delay minutes keyed by station; getTrainnoDelayTime uses only the first positive value it
     * finds.
     */
    public HashMap<String, Integer> delayTime;
    Context mContext;
    String mLanguage;
    public String currentStation, endStation;
    /**
     * setData sets these to -1 and -2 before searching. The landscape range test start <= i <= end
     * then matches no row unless the end station is found, and covers rows 0 to end if only the
     * start is missing.
     */
    public int startStationIndex, endStationIndex;
    boolean bLandScape;
    String mTrailType;
    int travelTime = 0;
    String sTravelTime = "";
    public String mTrainPosition = null;
    /**
     * Row index of the current stop, or -1 when every stop has departed.
     */
    int towardStationIndex = -1;
    /**
     * Delay in minutes last read by getPseudoCurrentTime; it is written onto the current row.
     */
    int mDelayTime = 0;

    public AdaptorAlertDialogTrainnoSchedule(String type, Context context, Activity activity, JSONArray jarrSchedule, String curStation, String endStation, HashMap<String, Integer> delayTime, String lang, boolean bLandScape, String trainPos) {
        mContext = context;
        this.activity = activity;
        mLanguage = lang;
        currentStation = curStation;
        this.endStation = endStation;
        this.delayTime = delayTime;
        this.bLandScape = bLandScape;
        mTrainPosition = trainPos;
        mTrailType = type;

        // setData reads bLandScape, mLanguage, currentStation, endStation and delayTime, so these
        // must be assigned before this call.
        setData(jarrSchedule, lang);

    }



    public class TrainnoStation {
        public String stationId;
        public String station;
        public String departureTime;
        public String arrivalTime;
        public String iDelayTime;

        public int arrivalType = 1; //-1 : 已駛離, 0 抵達, 1 未抵達


        public TrainnoStation(String station, String departureTime, String arrivalTime, String iDelayTime, String stationId) {
            this.station = station;
            this.departureTime = departureTime;
            this.arrivalTime = arrivalTime;
            this.iDelayTime = iDelayTime;
            this.stationId = stationId;
        }
    }

    public void setData(JSONArray jarrSchedule, String lang) {
        itemInfo = new ArrayList<TrainnoStation>();
        String startStationTime="", endStationTime="";

        try {
            // Only the first run in the array is read; a missing element or key throws and ends
            // setData through the catch below.
            JSONArray jarrTMP = jarrSchedule.getJSONObject(0).getJSONArray("StopTimes");


            if (bLandScape) {
                String strStation, strTime, strStop;
                String strDelay;




                strStation = Translation.translation(mLanguage, "站名", "Name");
                strTime = Translation.translation(mLanguage, "開車", "Depart");
                strStop = Translation.translation(mLanguage, "抵達", "Arrive");
                strDelay = Translation.translation(mLanguage, "誤點", "Delay");

                TrainnoStation tn = new TrainnoStation(strStation, strTime, strStop, strDelay, "");

                itemInfo.add(tn);
            }
            // Airport-line data is recognised by an "SN" key on the first stop and uses the short
            // keys D, A and SN; an empty stop list counts as ordinary train data.
            boolean bAirTrain = jarrTMP.length() > 0 && jarrTMP.getJSONObject(0).has("SN");


            String strDeptime = "DepartureTime";
            String strArrtime = "ArrivalTime";
            String strStation = "StationName";


            if (bAirTrain) {
                strDeptime = "D";
                strArrtime = "A";
                strStation = "SN";
            }



            towardStationIndex = -1;


            // getPseudoCurrentTime also refreshes the mDelayTime used further down. Example: with
            // a 5-minute delay at 08:03, nowTW is "07:58".
            String nowTW = getPseudoCurrentTime();
            // Same clock with 24 hours added, e.g. "00:20" becomes "24:20", for comparison against
            // stops rolled past midnight.
            String nowNextDay = diffHHMM(nowTW, 24*60);
            int nextDayIndex = -1;


            String latSTime = "";
            for (int i = 0; i < jarrTMP.length(); i++) {

                JSONObject jobj = jarrTMP.getJSONObject(i);
                // Any language other than exactly "Zh_tw" reads the English name.
                String strStationName = lang.equals("Zh_tw") ? jobj.getJSONObject(strStation).getString("Zh_tw") : jobj.getJSONObject(strStation).getString("En");


                String stationId = GetTRAInfo.getTrainStationId(strStationName);
                // Unknown names get an empty id, so getStationSeq still writes that field.
                if(stationId == null) stationId = "";

                String strDepartureTime = jobj.getString(strDeptime);
                String strArrivalTime = jobj.getString(strArrtime);

                TrainnoStation tn = new TrainnoStation(strStationName, strDepartureTime, strArrivalTime, "" +  0, stationId);

                // past midnight, arrival times continue after 24:00
                String latestArrivalTime = strArrivalTime;
                if(!latSTime.isEmpty()) {

                    // Worked example: the previous arrival is "23:58" and this arrival "00:05"
                    // sorts lower, so it becomes "24:05". The next stop's "00:12" is then compared
                    // with "24:05" and becomes "24:12".
                    if(latestArrivalTime.compareTo(latSTime) < 0) {
                        latestArrivalTime = diffHHMM(latestArrivalTime, 24*60);
                    }

                }

                latSTime = latestArrivalTime;
                // A departure that sorts before its own adjusted arrival is shifted too, e.g.
                // "00:07" against "24:05" becomes "24:07".
                String latestDepartureTime = strDepartureTime.compareTo(latestArrivalTime) < 0 ? diffHHMM(strDepartureTime, 24*60) : strDepartureTime;

                // Times are zero-padded HH:mm, so string comparison orders them. Only the first
                // stop not yet departed by the delay-adjusted clock is taken, and a run still
                // going from the previous day is preferred. If none remains, the index stays -1.
                if (latestDepartureTime.compareTo(nowTW) >= 0 && towardStationIndex == -1) {
                    towardStationIndex = i;
                }
                // Worked example: now is "00:20" and the stops depart at "23:50" and "24:30". The
                // first check picks index 0 because "23:50" >= "00:20", this one picks index 1,
                // and the override below replaces 0 with 1.
                if (latestDepartureTime.compareTo(nowNextDay) >= 0 && nextDayIndex == -1) {
                    nextDayIndex = i;
                }

                // The row keeps the raw times; the rolled-over values only steer the index search.
                itemInfo.add(tn);


            }

            if(nextDayIndex != -1) towardStationIndex = nextDayIndex;

            if(towardStationIndex >= 0) {
                // Indexes from the loop count JSON stops, so in landscape they are one behind the
                // row positions because of the header.
                itemInfo.get(towardStationIndex + (bLandScape ? 1 : 0)).iDelayTime = "" + mDelayTime;
            }

            startStationIndex = -1;
            endStationIndex = -2;

            // From here on towardStationIndex is a row index like the others in itemInfo.
            if(bLandScape == true && towardStationIndex != -1) {
                towardStationIndex++;
            }

            for(int i = 0; i < itemInfo.size(); i++) {
                TrainnoStation trainnoStation = itemInfo.get(i);

                // With no current stop (-1), every row, including any header, becomes 1.
                if(i < towardStationIndex) trainnoStation.arrivalType = -1;
                else if(i == towardStationIndex) trainnoStation.arrivalType = 0;
                else trainnoStation.arrivalType = 1;


                // Matching is on the displayed name. Because of else-if, a row equal to
                // currentStation is never taken as the end station, and a later duplicate name
                // overwrites an earlier match.
                if(trainnoStation.station.equals(currentStation)) {
                    startStationIndex = i;
                    startStationTime = trainnoStation.departureTime;
                }
                else if(trainnoStation.station.equals(endStation)) {
                    endStationIndex = i;
                    endStationTime = trainnoStation.arrivalTime;
                }

            }




        }
        catch(Exception e) {
            // On failure the rows added so far remain and the travel time is not computed.
            e.printStackTrace();
            return;
        }


        try {
            // Both stations must be found; otherwise sTravelTime keeps its earlier value.
            if (startStationTime.isEmpty() == false && endStationTime.isEmpty() == false) {
                // Worked example: "23:30" to "01:10" gives 100 minutes, so iH is 1 and iM is 40,
                // and the text in English is "23:30-01:10 (1h40m)".
                travelTime = diffHHMM(startStationTime, endStationTime);
                int iH = travelTime / 60;
                int iM = travelTime % 60;

                // Zero parts are left out, so 60 minutes gives "1h" and 0 minutes gives empty
                // parentheses.
                if(iH != 0) sTravelTime += iH +  Translation.translation(mLanguage, "時", "h");
                if(iM != 0) sTravelTime += iM +  Translation.translation(mLanguage, "分", "m");


                sTravelTime = startStationTime + "-" + endStationTime + " (" + sTravelTime + ")";
            }
        }
        catch(Exception e) {

        }


    }


    /**
     * Unlike setData, this compares raw departure times, with no midnight rollover and no next-day
     * preference. It starts after the landscape header, so the index found is already a row index.
     */
    public void updateTrainDelayInfo(HashMap<String, Integer> delayTime) {
        try {
            this.delayTime = delayTime;

            towardStationIndex = -1;


            String nowTW = getPseudoCurrentTime();

            for (int i = (bLandScape == true ? 1 : 0); i < itemInfo.size(); i++) {
                TrainnoStation trainnoStation = itemInfo.get(i);



                if (trainnoStation.departureTime.compareTo(nowTW) >= 0 && towardStationIndex == -1) {
                    towardStationIndex = i;
                }
                // Every stop row is cleared to "0" before the current row alone gets mDelayTime;
                // the header keeps its label.
                trainnoStation.iDelayTime = "0";


            }

            if(towardStationIndex >= 0) {
                itemInfo.get(towardStationIndex).iDelayTime = "" + mDelayTime;
            }


            for(int i = 0; i < itemInfo.size(); i++) {
                TrainnoStation trainnoStation = itemInfo.get(i);

                if(i < towardStationIndex) trainnoStation.arrivalType = -1;
                else if(i == towardStationIndex) trainnoStation.arrivalType = 0;
                else trainnoStation.arrivalType = 1;


            }
        }
        catch(Exception e) {

        }


    }

    /**
     * "08:05" gives 485; any malformed value, including a missing part after ':', gives 0.
     */
    public static int hhmmToMinute(String hhmm) {
        int m = 0;
        try {
            String[] hhmmt = hhmm.split(":");

            m = Integer.parseInt(hhmmt[0]) * 60;
            m += Integer.parseInt(hhmmt[1]);
        }
        catch(Exception e) {
            return 0;
        }
        return m;
    }

    /**
     * Adds minutes without wrapping, so hours can pass 23: "23:50" plus 1440 gives "47:50".
     * Two-digit padding keeps string comparison in time order for hours up to 99.
     */
    public static String diffHHMM(String hhmm,int diffMin) {
        String s;

        try {
            int mi1 = hhmmToMinute(hhmm);

            mi1 += diffMin;

            int hour = mi1 / 60;
            int minute = mi1 - hour * 60;
            s = String.format("%02d:%02d", hour, minute);
        }
        catch(Exception e) {
            s = "00:00";
        }
        return s;
    }

    /**
     * Minutes from hhmm1 forward to hhmm2, wrapping once past midnight: "22:00" to "00:30" gives
     * 30 - 1320 + 1440 = 150. Equal times give 0.
     */
    public static int diffHHMM(String hhmm1,String hhmm2) {
        int diffM = 0;

        try {
            int mi1 = hhmmToMinute(hhmm1);
            int mi2 = hhmmToMinute(hhmm2);


            diffM = mi2 - mi1;
            if (diffM < 0) diffM += 24 * 60;
        }
        catch(Exception e) {

        }
        return diffM;
    }

    public String getTravelTime() {
        return sTravelTime;
    }

    /**
     * Returns the first positive delay in the map's iteration order, or 0 when the map is null or
     * holds none.
     */
    public int getTrainnoDelayTime() {
        if(delayTime == null) return 0;

        for(String station : delayTime.keySet()) {
            Integer i = this.delayTime.get(station);
            if(i == null) continue;

            if(i > 0) {
                return i;
            }

        }
        return 0;
    }

    /**
     * Moving the clock back by the delay lets the timetable be compared directly: a train 10
     * minutes late at 12:05 is judged as if it were 11:55. Hours and minutes come from Date in the
     * device's default time zone, and mDelayTime is set as a side effect.
     */
    public String getPseudoCurrentTime() {
        long nowUTC = Calendar.getInstance().getTimeInMillis();
        long nowTW = nowUTC;
        mDelayTime = getTrainnoDelayTime();
        nowTW -= mDelayTime *60*1000;

        Date dt = new Date(nowTW);
        String strCurrentTime = String.format("%02d", dt.getHours()) + ":" + String.format("%02d", dt.getMinutes());

        return strCurrentTime;
    }

    @Override
    public int getCount() {
        return itemInfo.size();
    }

    @Override
    public Object getItem(int i) {
        return itemInfo.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        AdaptorAlertDialogTrainnoSchedule.ViewHolder viewHolder = null;

        LayoutInflater inflater = activity.getLayoutInflater();

        // The layout is chosen per new view; bLandScape is fixed at construction, so recycled
        // views always match it.
        if (convertView == null) {
            if (bLandScape) {
                convertView = inflater.inflate(R.layout.adaptor_trainnoschedulehorizontal, null);
            } else {
                convertView = inflater.inflate(R.layout.adaptor_trainnoschedule, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorTraingNoScheduleStation);

            viewHolder.mTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoScheduleTime);
            viewHolder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoArrivalTime);
            viewHolder.mDelayTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoDelayTime);
            viewHolder.mArrivalType = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoScheduleVerticalLine);


            // These two views exist only in the landscape layout; in portrait they stay null and
            // are touched only under bLandScape.
            if (bLandScape) {
                viewHolder.mAdaptor = (LinearLayout)convertView.findViewById(R.id.LinearLayoutTrainno);
                viewHolder.mTrainnoFareSection = (TextView)convertView.findViewById(R.id.tvAdaptorTrainnoHorizontalFareSection);
            }

            FontFace.setFont(mContext, viewHolder.mStation, TrainActivity.TrainFont, false);
            FontFace.setFont(mContext, viewHolder.mArrivalTime, TrainActivity.TrainFont, false);
            FontFace.setFont(mContext, viewHolder.mTime, TrainActivity.TrainFont, false);
            FontFace.setFont(mContext, viewHolder.mDelayTime, TrainActivity.TrainFont, false);


            convertView.setTag(viewHolder);


        } else {
            viewHolder = (AdaptorAlertDialogTrainnoSchedule.ViewHolder) convertView.getTag();
        }

        TrainnoStation trainnoStation = itemInfo.get(i);

        viewHolder.mStation.setText(TrainActivity.abbrevAirport(mTrailType, trainnoStation.station));
        viewHolder.mTime.setText(trainnoStation.departureTime);
        viewHolder.mArrivalTime.setText(trainnoStation.arrivalTime);

        if (bLandScape) {
            // Row 0 is the label header in landscape and is drawn blue.
            String color = (i == 0) ? "#5555ff" : "#000000";
            viewHolder.mStation.setTextColor(Color.parseColor(color));
            viewHolder.mTime.setTextColor(Color.parseColor(color));
            viewHolder.mArrivalTime.setTextColor(Color.parseColor(color));
            viewHolder.mDelayTime.setTextColor(Color.parseColor(color));


        }


        // In portrait only, the boarding station row is yellow and the end station row cyan; all
        // others are reset to white so recycled rows lose old colours.
        if(bLandScape == false) {
            if (trainnoStation.station.equals(currentStation)) {
                //欲搭乘起站車站
                viewHolder.mStation.setBackgroundColor(Color.parseColor("#ffff00"));
                viewHolder.mTime.setBackgroundColor(Color.parseColor("#ffff00"));
                viewHolder.mArrivalTime.setBackgroundColor(Color.parseColor("#ffff00"));


            } else if (trainnoStation.station.equals(endStation)) {
                //停留的車站
                viewHolder.mStation.setBackgroundColor(Color.parseColor("#00ffff"));
                viewHolder.mTime.setBackgroundColor(Color.parseColor("#00ffff"));
                viewHolder.mArrivalTime.setBackgroundColor(Color.parseColor("#00ffff"));


            } else {
                viewHolder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
                viewHolder.mTime.setBackgroundColor(Color.parseColor("#ffffff"));
                viewHolder.mArrivalTime.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

        // In landscape, the current stop shows the train drawable and every other row the empty
        // circle.
        if(bLandScape) {
                Drawable d;

                d = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);

                if(trainnoStation.arrivalType == 0) {
                    d = activity.getResources().getDrawable(R.drawable.train64);
                }



                viewHolder.mArrivalType.setBackground(d);
        }
        else {
            if (trainnoStation.arrivalType == -1) {
                Drawable d = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
                viewHolder.mArrivalType.setBackground(d);
            } else if (trainnoStation.arrivalType == 0) {
                Drawable d = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformfill);
                viewHolder.mArrivalType.setBackground(d);
            } else {
                Drawable d = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
                viewHolder.mArrivalType.setBackground(d);
            }
        }





        if(bLandScape == false) {
            // A delay of "0" shows nothing; other values get a rounded badge and the minute
            // suffix.
            if (trainnoStation.iDelayTime.equals("0")) {
                viewHolder.mDelayTime.setTextColor(Color.parseColor("#000000"));
                viewHolder.mDelayTime.setBackgroundColor(Color.parseColor("#ffffff"));
                viewHolder.mDelayTime.setText("");
            } else {
                viewHolder.mDelayTime.setTextColor(Color.parseColor("#ffffff"));

                Drawable drawable = activity.getResources().getDrawable(R.drawable.roundcornerfortraindelay);
                viewHolder.mDelayTime.setBackground(drawable);

                viewHolder.mDelayTime.setText(trainnoStation.iDelayTime + Translation.translation(mLanguage, "分", "m"));

            }
        }
        else {
            if (trainnoStation.iDelayTime.equals("0")) {
                viewHolder.mDelayTime.setTextColor(Color.parseColor("#000000"));
                viewHolder.mDelayTime.setText("");
            } else {
                // At row 0 iDelayTime holds the header label, so it is shown as-is, without red
                // colour or suffix.
                if(i > 0) {
                    viewHolder.mDelayTime.setTextColor(Color.parseColor("#ff5555"));
                }
                String strDelay = trainnoStation.iDelayTime;

                if(i > 0) {
                    strDelay += Translation.translation(mLanguage, "分", "m");
                }


                viewHolder.mDelayTime.setText(strDelay);

            }
        }

        if(bLandScape) {
            // The fare label is hidden first so recycled rows do not keep it. Example: with start
            // 2 and end 5, rows 2 to 5 are tinted and row 5 shows the label; with the end not
            // found (-2), nothing is tinted.
            viewHolder.mTrainnoFareSection.setVisibility(View.GONE);

            if((i >= startStationIndex) && (i <= endStationIndex)) {
                viewHolder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));

                if(i == endStationIndex) {
                    viewHolder.mTrainnoFareSection.setVisibility(View.VISIBLE);
                    viewHolder.mTrainnoFareSection.setText(Translation.translation(mLanguage, "搭車區間", ""));
                }
            }
            else {
                viewHolder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }


        return convertView;
    }

    /**
     * Returns the current row index, or -1 when there is none.
     */
    public int getTargetForwardPosition() {
        return towardStationIndex;
    }

    /**
     * Writes each stop as "id@name@HH#MM@lat@log", with ':' replaced by '#', and joins stops with
     * "@@". It then appends "@@@" plus the boarding "name@HH#MM" and "@@@" plus the end point.
     * Stops without TrainStationInfo are skipped, and any exception returns "".
     */
    public String getStationSeq() {
        try {
            String strSeq = "";
            String strStartPoint = "";
            String strEndPoint = "";

            for(int i = 0; i < itemInfo.size(); i++) {
                TrainnoStation trainnoStation = itemInfo.get(i);

                TrainStationInfo info = GetTRAInfo.getTrainStationInfo(trainnoStation.station);
                if(info == null) continue;

                String sSeq = trainnoStation.stationId + "@" + trainnoStation.station + "@" + trainnoStation.arrivalTime.replace(":", "#") + "@" + info.lat + "@" + info.log;

                // Only the separator depends on the test; the append after the semicolon always
                // runs.
                if(strSeq.isEmpty() == false) strSeq += "@@"; strSeq+=(sSeq);

                if(i == startStationIndex) strStartPoint = trainnoStation.station + "@" + trainnoStation.arrivalTime.replace(":", "#");
                if(i == endStationIndex) strEndPoint = trainnoStation.station + "@" + trainnoStation.arrivalTime.replace(":", "#");

            }

            // Same pattern: once the sequence is non-empty, an empty start point still leaves
            // "@@@" before the end point.
            if(strSeq.isEmpty() == false) strSeq += "@@@"; strSeq+=(strStartPoint);
            if(strSeq.isEmpty() == false) strSeq += "@@@"; strSeq+=(strEndPoint);

            return strSeq;
        }
        catch(Exception e)  {
            return "";
        }


    }

    /**
     * Caches a row's child views; mAdaptor and mTrainnoFareSection are filled only for the
     * landscape layout.
     */
    private class ViewHolder {
        TextView mStation;

        TextView mTime;
        TextView mArrivalTime;
        TextView mDelayTime;
        TextView mArrivalType;
        TextView mTrainnoFareSection;
        LinearLayout mAdaptor;

    }




}
