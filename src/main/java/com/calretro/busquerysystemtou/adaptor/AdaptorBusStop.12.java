package com.calretro.busquerysystemtou.adaptor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentMode;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each task below replaces the shared barProgressDialog in onPreExecute, and each onPostExecute
 * dismisses whatever dialog that field holds at that moment. If tasks overlap, the first one to
 * finish closes the most recent dialog.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    Context mContext;
    String mLanguage;
    ProgressDialog barProgressDialog;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogDirection;
    HashMap<String, String> mDirHasArrivalTime = null;
    ArrayList<String> mScheduleMsg = null;
    String stopScheduleDate = "";
    HashMap<String, Integer> mStopTravelTime = null;

    private CarInfo mFirstCarInfo = null;


    private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String> {
        StopInfo mStopInfo;
        Button mClickedButton;
        ViewHolder mViewHolder;

        public DownloadHKRealtimeTask(ViewHolder viewHolder, Button clickedButton, StopInfo stopInfo) {
            mStopInfo = stopInfo;
            mClickedButton = clickedButton;
            mViewHolder = viewHolder;
        }

        /**
         * The dialog is indeterminate with a transparent window. setContentView must come after
         * show, because the window exists only once it is shown.
         */
        @Override
        protected void onPreExecute() {
            // new build progressBar
            // 顯示出來進度條
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... params) {
            String realtimeInfo;
            try {
                // Any failure becomes "", which onPostExecute shows as the "no prediction"
                // message.
                realtimeInfo = EstimateTimeProvider.getHKBusRealtime(mStopInfo.routeId, mStopInfo.stopId, mStopInfo.stopLocationId, mLanguage);
            } catch (Exception e) {
                e.printStackTrace();
                realtimeInfo = "";
            }
            return realtimeInfo;
        }

        @Override
        protected void onPostExecute(String realtimeInfo) {
            // 關閉正在讀取動畫
            try {
                // Dismiss errors are swallowed so that the result below is still displayed.
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }

            try {
                String arrivalText = realtimeInfo.isEmpty()
                        ? "<b><font color=\"#0000aa\">" + Translation.translation(mLanguage, "目前未有預估到站時間", "There is no arrival prediction at this moment") + "</font></b>"
                        : realtimeInfo;
                String displayText = Translation.translation(mLanguage, "預估到站時間 &#8635;", "Realtime Arrival Time &#8635;") + "<br>" + arrivalText;
                // With no ViewHolder, only the clicked button's text is updated. With one,
                // clickStop re-renders the row.
                if (mViewHolder != null) {
                    clickStop(mViewHolder, mStopInfo, displayText);
                } else {
                    mClickedButton.setText(Html.fromHtml(displayText));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
        String mRouteId;
        String mDate;

        public loadPlateNumInfoTask(String routeId, String date) {
            mRouteId = routeId;
            mDate = date;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar

            // 顯示出來進度條

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);

            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... params) {
            try {
                return FeedbackDataFetcher.getCarLog(mRouteId, mDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On failure, showCarLog still runs, with null logs.
            return null;

        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> mAllLogs) {
            // 關閉正在讀取動畫

            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                showCarLog(mRouteId, mAllLogs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
        String mPlateNum;
        String mRouteId;
        int mDateIndex;
        /**
         * This shadows the adapter's own mStopTravelTime. The map given to the constructor is what
         * reaches showCarInfo.
         */
        HashMap<String, Integer> mStopTravelTime;
        String clickedStopId;

        public loadCarInfoTask(String routeId, String plateNum, int dateIndex, HashMap<String, Integer> stopTravelTime, String stopId) {
            mPlateNum = plateNum;
            mRouteId = routeId;
            mDateIndex = dateIndex;
            mStopTravelTime = stopTravelTime;
            clickedStopId = stopId;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar

            // 顯示出來進度條

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);

            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                // The overload that takes a CarInfo is used only after mFirstCarInfo has been set.
                if (mFirstCarInfo != null) {
                    return FeedbackDataFetcher.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo);
                } else {
                    return FeedbackDataFetcher.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(JSONObject carInfo) {
            // 關閉正在讀取動畫

            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                showCarInfo(mRouteId, mPlateNum, carInfo, mDateIndex, mStopTravelTime, clickedStopId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class loadMRTFareInfoTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
        String mRouteId;
        String mStopName;
        int mPosition;

        public loadMRTFareInfoTask(String routeId, String stopName, int position) {
            mRouteId = routeId;
            mStopName = stopName;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // new build progressBar

            // 顯示出來進度條

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);

            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected HashMap<String, ArrayList<String>> doInBackground(String... params) {
            try {
                String stopName = mStopName;
                // Get-on/off fare cities need a stop name with a ":". Without one,
                // stopNameSplit[1] throws, the exception is caught and the result is null.
                if (Config.isGetOnOffFareCity(mRouteId)) {
                    String[] stopNameSplit = stopName.split(":");
                    return FeedbackDataFetcher.getCityBusFare(mRouteId, stopNameSplit[0], stopNameSplit[1], mLanguage);
                } else if (Config.isIntercityFareCity(mRouteId)) {
                    // Intercity cities look up the source stop name and fall back to the displayed
                    // name when none is found.
                    stopName = findStopNameSrcByStopName(mRouteId, stopName);
                    if (stopName == null) {
                        stopName = mStopName;
                    }

                } else if (!mRouteId.startsWith("hkb")) {
                    String[] stringSplit = mStopName.split(" ");
                    if (stringSplit.length == 2) {
                        stopName = stringSplit[1];
                    }
                } else {  // hkb
                    // hkb names are expected as "seq : name". For example, "3 : Central" gives seq
                    // 3 and "Central", and the source name for seq 3 replaces it when one exists.
                    // A non-numeric seq throws and the task returns null.
                    String[] stringSplit = mStopName.split(" : ");
                    if (stringSplit.length == 2) {
                        stopName = stringSplit[1];
                        int stopSeq = Integer.parseInt(stringSplit[0].trim());
                        String stopNameSrc = findStopNameSrcBySeq(mRouteId, stopSeq);
                        if (stopNameSrc != null) {
                            stopName = stopNameSrc;
                        }
                    }
                }

                // The first three characters of the route id are passed as the first argument. A
                // route id shorter than three characters throws and yields null.
                return FeedbackDataFetcher.getMRTFare(mRouteId.substring(0, 3), stopName, mRouteId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<String>> mData) {
            // 關閉正在讀取動畫

            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }


            try {
                showMRTFareInfoDetail(mRouteId, mStopName, mData, mPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // new build progressBar
            // 顯示出來進度條
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... params) {
            // On any failure this stays "", never null. The null check in onPostExecute passes,
            // and parsing "" then throws and is caught.
            String jsonData = "";
            try {
                String weekday = getWeekDay(stopScheduleDate);
                if (mStopScheduleDialogRouteId.startsWith("wil")) {
                    jsonData = new GetWillingtonBusData().downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
                } else {
                String testUrl = "";
                if (RecentMode.isTestingMode()) {
                    testUrl = "&testdb=1";
                }
                String startGetScheduleUrl = FeedbackDataFetcher.getSvr() + CityGroupCheck.getValue1(testUrl) + "zz*getBusFrequency2" + CityGroupCheck.getValue2("o");
                // Dashes are stripped from stopScheduleDate. testUrl is passed to getValue1 and
                // also appended to the query, so test mode changes both parts. The whole string
                // goes through dec before download.
                String url = FeedbackDataFetcher.dec(startGetScheduleUrl + "?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId) + "&weekday=" + weekday + "&date=" + stopScheduleDate.replace("-", "") + "&version=2.0" + testUrl);

                jsonData = FeedbackDataFetcher.downloadHostMonsterInfo(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(String scheduleJson) {
            // 關閉正在讀取動畫
            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }

            if (scheduleJson != null) {
                try {
                    // Both maps are replaced before parsing. A parse failure leaves them empty or
                    // partly filled rather than holding the previous route's data.
                    mAllSchedule = new HashMap<String, ArrayList<String>>();
                    mDirHasArrivalTime = new HashMap<String, String>();
                    JSONArray data = new JSONArray(scheduleJson);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject scheduleObject = data.getJSONObject(i);
                        // Each entry has a direction "d", an optional departure list "a", and an
                        // optional flag "h". The flag is stored as a string only when it is above
                        // 0.
                        String dir = scheduleObject.get("d").toString();
                        if (scheduleObject.has("a")) {
                            JSONArray schedule = scheduleObject.getJSONArray("a");
                            ArrayList<String> sList = new ArrayList<String>();
                            for (int j = 0; j < schedule.length(); j++) {
                                sList.add(schedule.getString(j));
                            }
                            mAllSchedule.put(dir, sList);
                        }
                        if (scheduleObject.has("h")) {
                            int hasArrival = scheduleObject.getInt("h");
                            if (hasArrival > 0) {
                                mDirHasArrivalTime.put(dir, hasArrival + "");
                            }
                        }
                    }
                    ArrayList<String> scheduleList = mAllSchedule.get(mStopScheduleDialogDirection);
                    if ((scheduleList != null) && (scheduleList.size() > 0)) {
                        String hasArrival = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
                        // Flag "2" changes only the dialog title. Both branches use the same click
                        // handler.
                        if ((hasArrival != null) && hasArrival.equals("2")) {
                            //Display all arrivalTime for user's select
                            String dialogTitle = Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time");
                            showArrivalTimeListView(dialogTitle, scheduleList, clickChangeArrivalTime);
                        } else {
                            String dialogTitle = Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable");
                            showArrivalTimeListView(dialogTitle, scheduleList, clickChangeArrivalTime);
                        }
                    } else {
                        ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this selection!"), Toast.LENGTH_LONG).show();

                        // Even with no schedule, the stop arrival view still opens, with "-" as
                        // the time and empty collections.
                        showStopArrivalTime(mStopScheduleDialogRouteId, mStopScheduleDialogDirection, "-", new HashMap<String, String>(), new ArrayList<String>());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Task to download stop time (arrivalTime)
     */
    private class loadStopScheduleTask extends AsyncTask<String, Void, JSONArray> {
        String mArrivalTime;
        String mRouteId;
        String mDirection;

        public loadStopScheduleTask(String routeId, String arrivalTime, String direction) {
            mRouteId = routeId;
            mArrivalTime = arrivalTime;
            mDirection = direction;
        }


        @Override
        protected void onPreExecute() {
            // new build progressBar
            // 顯示出來進度條
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            //改變原背景顏色
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            barProgressDialog.setContentView(R.layout.progress_bar);
        }


        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                String[] routeIds = new String[1];
                routeIds[0] = mRouteId;
                String weekday = getWeekDay(stopScheduleDate);

                // A null arrival time becomes "lastbus". This value is also what
                // showStopArrivalTime receives.
                if (mArrivalTime == null) {
                    mArrivalTime = "lastbus";
                }

                String hasArrivalTime = null;

                if (mDirHasArrivalTime != null) {
                    hasArrivalTime = mDirHasArrivalTime.get(mDirection);
                }

                // A direction flagged "2" by DownloadAllScheduleTask queries with weekday "*"
                // instead of the computed weekday. If that task has not filled mDirHasArrivalTime,
                // the computed weekday is kept.
                if ((hasArrivalTime != null) && hasArrivalTime.equals("2")) {
                    weekday = "*";
                }

                // Route ids starting with "wil" bypass the server schedule and parse
                // GetWillingtonBusData output directly. Here the last argument is 0, while
                // DownloadAllScheduleTask passes 1.
                if (mRouteId.startsWith("wil")) {
                    String scheduleJson = new GetWillingtonBusData().downloadSchedule(mRouteId, stopScheduleDate, mArrivalTime, 0);
                    return new JSONArray(scheduleJson);
                }

                return FeedbackDataFetcher.getBusSchedule(routeIds, mArrivalTime, weekday, stopScheduleDate.replace("-", ""), Config.sn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray scheduleArray) {
            // 關閉正在讀取動畫
            try {
                if ((barProgressDialog != null) && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            try {
                HashMap<String, String> mStopArrivalTime = new HashMap<String, String>();
                ArrayList<String> mStopNameArr = new ArrayList<String>();
                // If the download failed, scheduleArray is null. The exception is caught here and
                // no arrival view is shown.
                for (int i = 0; i < scheduleArray.length(); i++) {
                    JSONObject stopTimeObject = scheduleArray.getJSONObject(i);
                    String direction = stopTimeObject.get("d").toString();

                    // Direction "0" always supplies the cm/em messages, whichever direction was
                    // asked for. mScheduleMsg is rebuilt as [cm, em], with "" for a missing key,
                    // so the last "0" entry wins.
                    if (direction.equals("0")) {
                        String cmStr = "";

                        if (stopTimeObject.has("cm")) {
                            cmStr = stopTimeObject.getString("cm");
                        }

                        String emStr = "";

                        if (stopTimeObject.has("em")) {
                            emStr = stopTimeObject.getString("em");
                        }

                        mScheduleMsg = new ArrayList<String>();
                        mScheduleMsg.add(cmStr);
                        mScheduleMsg.add(emStr);

                    }

                    if (direction.equals(mDirection)) {
                        JSONArray stops = stopTimeObject.getJSONArray("s");
                        for (int j = 0; j < stops.length(); j++) {
                            JSONObject stopObject = stops.getJSONObject(j);
                            try {
                                // For cities with GTFS schedules, stops are keyed by a three-digit
                                // zero-padded sequence, "@@", and the name. For example, seq 7
                                // with name "Main St" gives "007@@Main St", so sequences below
                                // 1000 sort as text in numeric order. If "t", "s" or "n" is
                                // missing, the exception is swallowed and the stop falls through
                                // to the stop-id path below.
                                if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
                                    String arrivalTime = stopObject.getString("t");
                                    int stopSeq = stopObject.getInt("s");
                                    String stopName = stopObject.getString("n");
                                    try {
                                        int seqLength = 3;
                                        String seqStr = String.format("%0" + seqLength + "d", stopSeq);
                                        mStopArrivalTime.put(seqStr + "@@" + stopName, arrivalTime);
                                        // This skips the stop-id handling, so a GTFS stop never
                                        // appears in mStopNameArr.
                                        continue;
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {

                            }
                            String arrivalTime = stopObject.getString("t");

                            // In the stop-id path, a stop without "i" is dropped entirely.
                            if (stopObject.has("i")) {
                                String stopId = stopObject.getString("i");
                                mStopNameArr.add(stopId + "@" + arrivalTime);

                                // A stop id seen a second time in the same direction is stored as
                                // id + "_1". There is only one suffix level, so a third occurrence
                                // overwrites the "_1" entry. mStopNameArr still keeps every visit
                                // in order.
                                if (mStopArrivalTime.get(stopId) != null) {
                                    stopId = stopId + "_1";
                                }

                                mStopArrivalTime.put(stopId, arrivalTime);
                            }

                        }
                    }
                }

                showStopArrivalTime(mRouteId, mDirection, mArrivalTime, mStopArrivalTime, mStopNameArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
