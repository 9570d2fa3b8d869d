package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.CityGroupCheck;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This is the list adapter for stop rows. Arrival data and schedules load through the AsyncTasks
 * below, and the results are written into each row's ViewHolder.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    String mLanguage;
    Context mContext;
    /**
     * Shared placeholder text shown when no arrival prediction is available.
     */
    public static String noEnRoute = "No current prediction";
    public static String noOtherRoute = "No other prediction";
    String mGoBack = null;
    /**
     * Keys are compared against mGoBack. While it is null, the feedback-schedule path is never
     * taken.
     */
    HashMap<String, String> mHasStopSchedule = null;
    /**
     * Values are keyed by stopId and always begin with "<br>".
     */
    HashMap<String, String> fullStopSchedule = new HashMap<String, String>();
    Dialog dialogArrivalTimeList;
    Activity activity;
    ProgressDialog barProgressDialog;

    /**
     * The task dispatches on the prefix of the queue id, and the order of the prefix tests
     * matters. Only some branches fill mGFTSStopSchedule or mStopArrivalTime for onPostExecute.
     */
    private class DownloadNYCBusEstimateTime extends AsyncTask<Void, Void, Boolean>{

        ArrayList<StopArrivalTime> mStopArrivalTime;
        ViewHolder mHolder;
        StopInfo mStopInfo;
        String mRouteIdStopLocationId;
        String mGFTSStopSchedule = "";
        String mStopSchedule = "";
        int mGetScheduleType;

        public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType) {
            mStopInfo = holder.item;
            // The queue id and the StopInfo are taken from the holder once, when the task is
            // built.
            mRouteIdStopLocationId = Config.downloadEstimateTime.downloadQueueId(holder.item);
            mHolder = holder;
            mGetScheduleType = getScheduleType;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A feedback schedule for this direction takes precedence over every city-specific
            // download below.
            if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                try {
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if(stopList != null) {
                        // 10000 is a sentinel for "no stop with goBack "1" seen". If the route has
                        // no such stop, it is passed on unchanged as firstStopNo.
                        int firstStopNo = 10000;
                        for(StopInfo stopInfo: stopList) {
                            if(stopInfo.goBack.equals("1")) {
                                if(stopInfo.sequenceNo < firstStopNo) {
                                    firstStopNo = stopInfo.sequenceNo;
                                }
                            }
                        }
                        int seq = mStopInfo.sequenceNo;
                        if(mStopInfo.goBack.equals("1")) {
                            // Return-direction stops are renumbered from the first return stop.
                            // For example, if the lowest return sequenceNo is 20, stop 25 becomes
                            // 25 - (20 + 1) = 4.
                            seq = seq - (firstStopNo+1);
                        }
                        mStopSchedule = FeedbackDataFetcher.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, seq, firstStopNo, Config.pName);
                    }
                } catch (Exception e) {

                }
            } else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)) {

                int sequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = FeedbackDataFetcher.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
                        mStopInfo.stopLocationId, sequenceNo);

            } else if (mRouteIdStopLocationId.startsWith("lon")) {

                mStopArrivalTime = null;
                // London arrivals are fetched only when a zip file base is configured. Otherwise
                // mStopArrivalTime stays null and onPostExecute shows noOtherRoute.
                if(Config.busArrivalZipFile != null && Config.busArrivalZipFile.size() > 0) {
                    mStopArrivalTime = new DownloadEstimateTime().downloadLondonStopArrivalTime(mStopInfo.stopId, Config.busArrivalZipFile.get(0) + "stoparrival");
                }
            } else if (mRouteIdStopLocationId.startsWith("nyc")) {
                CityGroupCheck.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("wdc")) {
                CityGroupCheck.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("wdt")) {
                CityGroupCheck.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("lot")) {
                CityGroupCheck.getLondonTubeData(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("ctaL")) {
                CityGroupCheck.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("syd")) {
                CityGroupCheck.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("cta")) {
                CityGroupCheck.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("edb")) {
                CityGroupCheck.downloadEstimateTimeEDBRouteId(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("oct")) {
                CityGroupCheck.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("dub") || mRouteIdStopLocationId.startsWith("iri")) {
                CityGroupCheck.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("tou")) {
                CityGroupCheck.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("bar")) {
                CityGroupCheck.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);

                int sequenceNo = mStopInfo.sequenceNo;
                // An empty string means nothing is appended after the realtime text for these
                // routes.
                mGFTSStopSchedule = "";
            } else if (mRouteIdStopLocationId.startsWith("bru")) {

                CityGroupCheck.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
                int sequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = FeedbackDataFetcher.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
                        mStopInfo.stopLocationId, sequenceNo);
            } else if (mRouteIdStopLocationId.startsWith("ire")) {
                CityGroupCheck.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);
            } else if (mRouteIdStopLocationId.startsWith("wil")) {
                new GetWillingtonBusData().downloadEstimateTime(mRouteIdStopLocationId, null, null);
            }

            // The result is always true and onPostExecute ignores it. The outcome is carried only
            // in the fields set above.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The "<br>" prefix lets the schedule be appended straight after the realtime text in
            // the branches below. fullStopSchedule only gets an entry, keyed by stopId, when the
            // schedule is non-empty.
            String GFTSStopSchedule = "";
            if(mGFTSStopSchedule != null&&!mGFTSStopSchedule.isEmpty()) {
                GFTSStopSchedule = "<br>" + mGFTSStopSchedule;
                fullStopSchedule.put(mStopInfo.stopId, GFTSStopSchedule);
            }
            // The feedback-schedule case, the GTFS-city case and "lon" routes only show a schedule
            // or list. Everything else falls through to the realtime display.
            if ( (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId) || mStopInfo.routeId.startsWith("lon")) {
                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mPlateNum.setVisibility(View.GONE);

                Drawable draw = activity.getResources().getDrawable(R.drawable.collapse);
                mHolder.mArrivalTimeImg.setBackground(draw);
                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);

                    try {
                        if(mStopSchedule != null&&!mStopSchedule.isEmpty()) {
                            // replace() swaps every "Timetables" heading for the localized
                            // heading.
                            mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopSchedule));
                            // Every branch of onPostExecute rewrites item.nameEng. It becomes "2"
                            // followed by the HTML that was shown, or just "2" when nothing beyond
                            // a placeholder was shown.
                            mHolder.item.nameEng = "2" + mStopSchedule;
                        } else {
                            mHolder.item.nameEng = "2";
                            mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<查詢逾時,請再試一次>", "<Timeout. Please try again!>"));
                        }
                    } catch (Exception e){
                    }

                } else if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {

                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    if(mGFTSStopSchedule != null&&!mGFTSStopSchedule.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopSchedule));
                        mHolder.item.nameEng = "2" + mGFTSStopSchedule;
                    } else {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    }
                } else {
                    if(mStopArrivalTime == null||mStopArrivalTime.size() == 0) {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    } else {
                        String result1 = formatStopArrivalTime(mStopArrivalTime, mStopInfo.routeId);
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(result1));
                        mHolder.item.nameEng = "2" + result1;
                    }
                }
            } else {

                // to show realtime
                mHolder.mPlateNum.setVisibility(View.GONE);
                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mArrivalTime.setVisibility(View.VISIBLE);
                mHolder.mArrivalTime.setText("▲");

                String tag = "2";
                Drawable image = activity.getResources().getDrawable(R.drawable.scheduleclose);
                mHolder.mArrivalTimeImg.setBackground(image);

                if (!RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

                mHolder.mArrivalTime.setVisibility(View.GONE);

                ArrayList<StopInfo> items = new ArrayList<StopInfo>();
                items.add(mStopInfo);
                // This is called before platform and estimateTime are read below, on a one-element
                // list built just for this stop.
                Util.refreshArrivalTime(items);
                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
                mHolder.mFavorite.setVisibility(View.VISIBLE);
                if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) {
                    mHolder.mShowSchedule.setVisibility(View.VISIBLE);
                }
                // Only these prefixes and groups get the red "Realtime" or "Next Arrival" HTML
                // header. All other routes show the route segment of stopLocationId plus the
                // platform, or the no-prediction text.
                if (!mStopInfo.routeId.startsWith("bru") && !mStopInfo.routeId.startsWith("wil")
                        && !mStopInfo.routeId.startsWith("ire") && !DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                        && !DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId) && !mStopInfo.routeId.startsWith("bar")
                        && !CityGroupCheck.isNYCGroupCity(mStopInfo.routeId)) {
                    // "lot" and "ctaL" routes show platform as HTML on its own, without the
                    // stopLocationId segment.
                    if (!mStopInfo.routeId.startsWith("lot") && !mStopInfo.routeId.startsWith("ctaL")) {
                        if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {
                            // substring(3) drops the three-character city prefix, "MTA_" is
                            // removed, and the rest is split on a literal dot. For example,
                            // "abcMTA_305.42" gives ["305", "42"], so "42" is shown.
                            String[] route = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (route.length >= 2) {
                                mHolder.mAdditionalMsg.setText(route[1] + "\n" + mStopInfo.platform);
                            } else if (route.length > 0) {
                                mHolder.mAdditionalMsg.setText(route[route.length - 1] + "\n" + mStopInfo.platform);
                            }
                        } else {
                            String[] route = mStopInfo.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (route.length >= 2) {
                                mHolder.mAdditionalMsg.setText(route[1] + "\n" + noEnRoute);
                            } else if (route.length > 0) {
                                mHolder.mAdditionalMsg.setText(route[route.length - 1] + "\n" + noEnRoute);
                            }
                        }
                    } else if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopInfo.platform));
                    } else {
                        mHolder.mAdditionalMsg.setText(noEnRoute);
                    }
                } else {
                    String displayText;
                    if (mStopInfo.routeId.startsWith("bar")) {
                        displayText = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    } else {
                        displayText = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    }

                    if (mStopInfo.platform != null && !mStopInfo.platform.isEmpty()) {
                        // For an estimateTime of -98 on CTA- or OCT-group routes, platform must
                        // contain "@@", and the part after it is shown. The "wil" and "ire" routes
                        // show the part before it.
                        if (mStopInfo.estimateTime == -98 && mStopInfo.platform != null && (DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))) {
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + mStopInfo.platform.split("@@")[1] + GFTSStopSchedule));
                        } else if (!mStopInfo.routeId.startsWith("wil") && !mStopInfo.routeId.startsWith("ire")) {
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + mStopInfo.platform + GFTSStopSchedule));
                        } else {
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + mStopInfo.platform.split("@@")[0] + GFTSStopSchedule));
                        }
                    } else {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(displayText + noEnRoute + GFTSStopSchedule));
                    }
                }
                mHolder.item.nameEng = tag;

                // This stop's queue id is handed back to the shared downloader once its result has
                // been shown.
                HashSet<String> FullStopIds = new HashSet<String>();
                FullStopIds.add(mRouteIdStopLocationId);
                Config.downloadEstimateTime.addRouteIdToQueue(FullStopIds);

                // Only "nyc" routes also go through showItemArrivalTime here.
                if (mHolder.item.routeId.startsWith("nyc")) {
                    showItemArrivalTime(mStopInfo, mHolder, true);
                }
            }
        }
    }

    /**
     * This shows a blocking progress dialog, fetches the feedback schedule off the UI thread, then
     * opens it in an AlertDialog. The progress dialog lives in an outer field, so a second task
     * replaces the reference to the first.
     */
    private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean>{

        StopInfo mStopInfo;
        String mStopSchedule = "";

        public GetStopScheduleTask(ViewHolder holder) {
            mStopInfo = holder.item;
        }

        @Override
        protected void onPreExecute() {
            //set the progress bar view
            barProgressDialog = ProgressDialog.show(mContext,null,null,true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if (stopList != null) {
                        int firstStopNo = 10000;
                        for (StopInfo stopInfo : stopList) {
                            if (stopInfo.goBack.equals("1")) {
                                if (stopInfo.sequenceNo < firstStopNo) {
                                    firstStopNo = stopInfo.sequenceNo;
                                }
                            }
                        }
                        int seq = mStopInfo.sequenceNo;
                        if (mStopInfo.goBack.equals("1")) {
                            seq = seq - (firstStopNo + 1);
                        }
                        mStopSchedule = FeedbackDataFetcher.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, seq, firstStopNo, Config.pName);
                    }
                }
            } catch (Exception e){

            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Dismissal errors are swallowed so that the schedule dialog is still built.
                if(barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                // show the stop schedule
                LayoutInflater inflater = activity.getLayoutInflater();
                View view;
                view = inflater.inflate(R.layout.adaptor_stopschedulehorizontal, null);


                builder.setView(view);

                TextView listAll = (TextView) view.findViewById(R.id.tvAdaptorStopScheduleContent);
                listAll.setMovementMethod(LinkMovementMethod.getInstance());   // if not, not clickable

                // If the fetch failed, mStopSchedule is still "" and the dialog opens with an
                // empty body. If it is null, replace throws and the catch below shows no dialog at
                // all.
                mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
                listAll.setText(Html.fromHtml(mStopSchedule));

                // The view variable is reused for the custom title once the content view has been
                // set.
                view = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
                ((LinearLayout) view.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
                ((TextView) view.findViewById(R.id.tvCustomTitle)).setText(mStopInfo.name());
                builder.setCustomTitle(view);
                // The shown dialog is kept in an outer field so it can be reached later.
                dialogArrivalTimeList = builder.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * item is the StopInfo for the row. The download tasks write their display tag back into
     * item.nameEng.
     */
    public class ViewHolder {
        ImageButton mFavorite;

        // for MRT fare
        boolean bHasMRTFareInfo;
        TextView mRouteStopFareSection;
        LinearLayout mAdaptor;

        TextView mArrivalTime;
        RelativeLayout mArrivalTimeTvLine;
        TextView mArrivalTimeTvLineMain;
        TextView mArrivalTimeTvLineSub;
        ImageView mArrivalTimeImgTriangle;
        ImageView mArrivalTimeImgTriangleSrc;
        TextView mPlateNum;
        TextView mAdditionalMsg;
        RelativeLayout mllArrivalTime;
        RelativeLayout mllLinkedLine;
        ProgressBar mArrivalTimePb;
        LinearLayout mllParentArrivalTime;

        StopInfo item;

        ImageView mArrivalTimeImg;
        ImageView mArrivalTimeImgLine;
        TextView mStopName;

        TextView mPlatform;
        TextView mStopNo;
        TextView mBufferStart;
        TextView mBufferEnd;
        ImageButton mRefresh;
        ImageButton mShowSchedule;
        TextView mStopNameHead;
        LinearLayout mLlNextBusInfo;
        TextView mTvNextBusInfo1;
        TextView mTvNextBusInfo2;
    }
}
