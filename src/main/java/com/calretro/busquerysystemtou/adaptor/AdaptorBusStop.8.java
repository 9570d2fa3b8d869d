package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Besides being a list adapter, this class builds and reuses the stop-schedule dialogs. Their
 * views, builder and list adapter live in fields, so one instance keeps one dialog alive across
 * calls.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    Activity activity;
    Context mContext;

    String stopScheduleDate = "";
    Dialog dialogStopArrivalTime, dialogArrivalTimeList;

    public View dialogViewStopArrivalTime, customTitleStopArrivalTime;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null, mHasCarInfo = null;
    ArrayList<String> mScheduleMsg = null;

    /**
     * mUsedGoBack starts empty, which matches neither "0" nor "1". The direction buttons are
     * therefore never hidden until it is set.
     */
    String mStopScheduleDialogDirection, mUsedGoBack = "";
    String mStopScheduleDialogArrivalTime;
    String mFareInfoFromStopId = null, mFareInfoToStopId = null;

    AlertDialog.Builder builderSingleStopArrivalTime;

    View.OnClickListener clickPickDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dPicker.show();
        }
    };
    View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogStopArrivalTime.dismiss();
        }
    };

    View.OnClickListener clickDirectionGo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // "0" is the outbound direction, whose button is labelled with the route destination.
            mStopScheduleDialogDirection = "0";
            clickDirectionAction();
        }
    };
    View.OnClickListener clickDirectionBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // "1" is the return direction, whose button is labelled with the route departure.
            mStopScheduleDialogDirection = "1";
            clickDirectionAction();
        }
    };

    AdaptorStopScheduleList stopArrivalTimeAdapter;
    EditText edCustomArrivalTime;

    String mStopScheduleDialogRouteId, mLanguage;

    public void showStopArrivalTime(String routeId, String direction, String arrivalTime, HashMap<String, String> scheduleData, ArrayList<String> scheduleList) {
        float widthPercent = 1.0f, heightPercent = 0.95f;
        try {
            // The dialog views and builder are built only on the first call. Later calls skip this
            // block and rewrite the texts and visibility of the same views. That is why every
            // label below is set again on each call instead of only once.
            if (builderSingleStopArrivalTime == null) {
                dialogViewStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedule, null);

                if (!Config.bFullScreenDialog) {
                    widthPercent = 0.99f; heightPercent = 0.90f;
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                } else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

                    Rect displayRectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                    dialogViewStopArrivalTime.setMinimumWidth(displayRectangle.width());
                    dialogViewStopArrivalTime.setMinimumHeight(displayRectangle.height());
                }

                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);

                customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_stopschedule, null);
            }

            Button btnDate = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
            btnDate.setText(stopScheduleDate);
            TextView tvNoSchedule = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
            tvNoSchedule.setText(Translation.translation(mLanguage, "(發車頻率)", "(Frequency)"));

            String hasArrivalTime = null;
            if (mDirHasArrivalTime != null)
                hasArrivalTime = mDirHasArrivalTime.get(direction);

            String titleArrivalTime = null;
            // A direction code starting with "3" carries its own title after the prefix, and hides
            // the date, frequency, arrival column and arrival button. For example, "3Weekday"
            // gives "Weekday" and "35Weekday" gives "Weekday". "37" is shorter than three
            // characters, so it keeps "7". A bare "3" leaves an empty title, and the fallback
            // texts below are used instead.
            if (hasArrivalTime != null && hasArrivalTime.startsWith("3")) {
                titleArrivalTime = hasArrivalTime.substring(1);
                if (hasArrivalTime.length() > 2) {
                    int start = 0;
                    try {
                        start = Integer.parseInt(hasArrivalTime.substring(0, 2));
                    } catch (Exception e) {  }
                    // a two-digit code 30-39 carries one more prefix character
                    if (start >= 30 && start <= 39)
                        titleArrivalTime = hasArrivalTime.substring(2);
                }
                btnDate.setVisibility(View.GONE);
                tvNoSchedule.setVisibility(View.GONE);
            } else {
                if (hasArrivalTime!= null && hasArrivalTime.equals("2") ) {
                    btnDate.setVisibility(View.GONE);
                    tvNoSchedule.setVisibility(View.VISIBLE);
                } else {
                    btnDate.setVisibility(View.VISIBLE);
                    tvNoSchedule.setVisibility(View.GONE);
                    btnDate.setOnClickListener(clickPickDate);
                }
            }

            Button btnBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorStopScheduleBack);
            btnBack.setText(Translation.translation(mLanguage, "返回", "Back"));
            btnBack.setOnClickListener(clickBack);

            ListView lvStopSchedule = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorStopSchedule);
            // mAllSchedule must be set before this call. If it is null, this line throws, the
            // catch below returns, and no dialog appears.
            boolean hasBackDirection = mAllSchedule.containsKey("1");
            // The list adapter is created once and bound to the ListView. Later calls swap its
            // data in place and notify, so the list keeps the same adapter instance.
            if (stopArrivalTimeAdapter == null) {
                stopArrivalTimeAdapter = new AdaptorStopScheduleList(activity, mContext, routeId, direction, hasBackDirection, scheduleData, scheduleList, mLanguage, hasArrivalTime);
                lvStopSchedule.setAdapter(stopArrivalTimeAdapter);
                lvStopSchedule.setDivider(null);
                lvStopSchedule.setDividerHeight(0);
            } else {
                stopArrivalTimeAdapter.setData(routeId, direction, hasBackDirection, scheduleData, scheduleList, hasArrivalTime);
                stopArrivalTimeAdapter.notifyDataSetChanged();
            }
            try {
                lvStopSchedule.setSelection(0);
            } catch (Exception e) { }

            TextView hint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);
            hint.setHint("");
            String isGoogle = hasArrivalTime;
            String none = "";
            if (isGoogle != null && isGoogle.equals("1")) {
                if (!DownloadEstimateTime.isSupportedGFTSScheduleCity(routeId)) {
                    none = Translation.translation(mLanguage, "點站名可看該站所有預計到站時間，", "Click on stop name to view all planned schedule. ");
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點站名可看所有預計到站時間", "Click on stop name for all schedule"), Toast.LENGTH_SHORT).show();
                }
            }
            String str = none + Translation.translation(mLanguage, "點行車時間可看以該站開始的行車時間，點選發車時間可查詢其它發車時間行程，注意:各站預計班表是根據過去歷史資料統計平均得到，與實際到站時間會有5-15分鐘的誤差",
                "Click travel time button to set departure and re-estimate travel time. Click departure time for showing other trip");
            // mScheduleMsg is a Chinese/English pair, and it is ignored unless it has exactly two
            // entries with a non-empty first one. Text prefixed with "<attach>" is appended after
            // a comma. Any other text replaces the whole hint.
            if (mScheduleMsg != null && mScheduleMsg.size() == 2 && !mScheduleMsg.get(0).isEmpty()) {
                String estimateMsg = Translation.translation(mLanguage, mScheduleMsg.get(0), mScheduleMsg.get(1));
                if (estimateMsg.startsWith("<attach>"))
                    str += "," + estimateMsg.substring("<attach>".length());
                else
                    str = estimateMsg;
            }
            hint.setText(str);
            HorizontalScrollView svHint = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
            svHint.setVisibility(View.VISIBLE);

            // This must run after setText, because the scroll duration is computed from the hint's
            // current length.
            showAnimation(hint);

            TextView tvName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleName);
            tvName.setText(Translation.translation(mLanguage, "站名", "Stop Name"));

            LinearLayout llArrivalTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorStopScheduleArrivalTime);
            TextView tvArrivalTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleArrivalTime);
            if (hasArrivalTime!= null && hasArrivalTime.startsWith("3"))
                llArrivalTime.setVisibility(View.GONE);
            else if (hasArrivalTime!= null && hasArrivalTime.equals("2") )
                tvArrivalTime.setText(Translation.translation(mLanguage, "估計抵達", "Arrival"));
            else
                tvArrivalTime.setText(Translation.translation(mLanguage, "到站時間", "Arrival"));

            TextView tvTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
            if (hasArrivalTime!= null && hasArrivalTime.startsWith("3") )
                tvTravelTime.setText(Translation.translation(mLanguage, "行車時間", "Travel Time"));
            else
                tvTravelTime.setText(Translation.translation(mLanguage, "行車時間", "Travel"));

            TextView tvScheduleHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);

            TextView tvTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogTitle);
            tvTitle.setText(routeInfo.name);

            TextView tvDirTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogArrivalTime);
            if (hasArrivalTime!= null && titleArrivalTime!= null && !titleArrivalTime.isEmpty())
                tvDirTitle.setText(titleArrivalTime);
            else if (hasArrivalTime!= null && hasArrivalTime.equals("2") )
                tvDirTitle.setText(Translation.translation(mLanguage, "大約發車時間", "Departure"));
            else
                tvDirTitle.setText(Translation.translation(mLanguage, "選擇發車時間", "Departure"));

            Button btnArrivalTime = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogArrivalTime);
            // These values are kept so that the direction buttons and clickDirectionAction can
            // reload the same route without being passed arguments.
            mStopScheduleDialogArrivalTime = arrivalTime;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogRouteId = routeId;
            // Only a value containing ":" is shown as a time. A null or any other value shows "-".
            if (arrivalTime != null && arrivalTime.contains(":"))
                btnArrivalTime.setText(arrivalTime);
            else
                btnArrivalTime.setText("-");
            if (hasArrivalTime != null && hasArrivalTime.startsWith("3") )
                btnArrivalTime.setVisibility(View.GONE);
            else
                btnArrivalTime.setOnClickListener(clickArrivalTime);

            Button btnGo = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogGo);
            Button btnBackDirection = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogBack);
            if (routeInfo != null) {
                btnGo.setText("→" + routeInfo.destination);
                btnBackDirection.setText("→" + routeInfo.departure);
            }
            btnGo.setOnClickListener(clickDirectionGo);
            btnBackDirection.setOnClickListener(clickDirectionBack);

            // hide the direction buttons when the other direction has no schedule
            if (mAllSchedule != null && ((mUsedGoBack.equals("1") && !mAllSchedule.containsKey("0")) || (mUsedGoBack.equals("0") && !mAllSchedule.containsKey("1")))) {
                btnGo.setVisibility(View.GONE);
                btnBackDirection.setVisibility(View.GONE);
            }

            Button btnShowCarInfo = (Button) customTitleStopArrivalTime.findViewById(R.id.btnAdapterStopScheduleCarInfo);
            btnShowCarInfo.setText(Translation.translation(mLanguage, "昨日實際行車記錄", "Driving Log"));
            btnShowCarInfo.setVisibility(View.GONE);
            // This is looked up with the direction stored just above, so the driving-log button
            // follows the direction being displayed.
            if (mHasCarInfo != null && mHasCarInfo.get(mStopScheduleDialogDirection) != null && mHasCarInfo.get(mStopScheduleDialogDirection).equals("1")) {
                btnShowCarInfo.setOnClickListener(clickShowPlateNum);
                btnShowCarInfo.setVisibility(View.VISIBLE);
            }

            // The active direction is drawn in yellow and the other in white. A direction other
            // than "0" or "1" leaves both colours unchanged.
            if (mStopScheduleDialogDirection.equals("0")) {
                btnGo.setTextColor(Color.parseColor("#ffff00"));
                btnBackDirection.setTextColor(Color.parseColor("#ffffff"));
            }
            if (mStopScheduleDialogDirection.equals("1")) {
                btnGo.setTextColor(Color.parseColor("#ffffff"));
                btnBackDirection.setTextColor(Color.parseColor("#ffff00"));
            }

            // Small text is used for English, for the small-font setting, or when the first
            // configured city is GTFS-supported. Config.cityId must hold at least one entry.
            if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ) {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                btnBackDirection.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            } else {
                btnGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                btnBackDirection.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            }

            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

            showADS(dialogViewStopArrivalTime);

            // The dialog is shown only once. Later calls update the views of the dialog that is
            // already on screen.
            if (dialogStopArrivalTime == null)
                dialogStopArrivalTime = builderSingleStopArrivalTime.show();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Sizing is applied after show, once the dialog has a window. For example, a screen 1080
        // px wide at 0.99 gives 1069 px. Failures are ignored and leave the default size.
        try {
            dialogStopArrivalTime.getWindow().setLayout(
                    (int) (mContext.getResources().getDisplayMetrics().widthPixels * widthPercent),
                    (int) (mContext.getResources().getDisplayMetrics().heightPixels * heightPercent));
        } catch (Exception e) { }
    }

    public void showListView(String title, ArrayList<String> choices, AdapterView.OnItemClickListener clickEvent) {
        showListView(title, choices, clickEvent, null, null, null);
    }
    /**
     * The extra row with a custom button and an input box is made visible only when
     * customTextStrZh is non-null. Only then is edCustomArrivalTime reassigned, so otherwise it
     * keeps whatever the previous call set.
     */
    public void showListView(String title, ArrayList<String> choices, AdapterView.OnItemClickListener clickEvent, String customTextStrZh, String customTextStrEn, View.OnClickListener clickEventForCustom) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            AdaptorStopScheduleChoiceOne choiceAdapter = new AdaptorStopScheduleChoiceOne(activity, mContext, choices, mLanguage);

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(dialogView);

            ListView lvStopSchedule = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvStopSchedule.setAdapter(choiceAdapter);
            lvStopSchedule.setOnItemClickListener(clickEvent);

            if (customTextStrZh != null) {
                LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                ll.setVisibility(View.VISIBLE);

                Button btnCustom = (Button) dialogView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnCustom.setText(Translation.translation(mLanguage, customTextStrZh, customTextStrEn));
                btnCustom.setOnClickListener(clickEventForCustom);

                edCustomArrivalTime = (EditText) dialogView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
            }

            LayoutInflater factory = activity.getLayoutInflater();
            View titleView = factory.inflate(R.layout.custom_title_busschedule, null);

            LinearLayout ll = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Config.getTitleColor(mContext));

            TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builder.setCustomTitle(titleView);

            // Each call replaces dialogArrivalTimeList, so only the most recent list dialog stays
            // reachable from this field.
            dialogArrivalTimeList = builder.show();
        } catch (Exception e) { }
    }
    public void showArrivalTimeListView(String title, ArrayList<String> choices, AdapterView.OnItemClickListener clickEvent) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            // This adapter receives this instance, so its rows can reach back into this class.
            AdaptorStopScheduleChoiceFour choiceAdapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, choices, mLanguage);

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(dialogView);

            ListView lvStopSchedule = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvStopSchedule.setAdapter(choiceAdapter);

            LayoutInflater factory = activity.getLayoutInflater();
            View titleView = factory.inflate(R.layout.custom_title_busschedule, null);
            LinearLayout ll = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
            ll.setBackgroundColor(Config.getTitleColor(mContext));

            TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomTitle);
            tvTitle.setText(title);

            builder.setCustomTitle(titleView);

            dialogArrivalTimeList = builder.show();
        } catch (Exception e) { }
    }

    /**
     * This switches the schedule dialog to mStopScheduleDialogDirection, which the Go/Back
     * listeners set to "0" or "1". If that direction has no times, a toast is shown and the dialog
     * stays as it is.
     */
    public void clickDirectionAction() {
        try {
            ArrayList<String> arrivalTime = mAllSchedule.get(mStopScheduleDialogDirection);
            if (arrivalTime != null && arrivalTime.size() > 0) {
                String hasArrivalTime = null;
                if (mDirHasArrivalTime != null)
                    hasArrivalTime = mDirHasArrivalTime.get(mStopScheduleDialogDirection);

                // For "3" codes the stop schedule is reloaded directly, without asking for a
                // departure. Only codes "30" to "39" with more text after them switch to the first
                // time of the new direction. Other codes reuse the previously stored time.
                if (hasArrivalTime != null && hasArrivalTime.startsWith("3")) {
                    if (hasArrivalTime.length() > 2) {
                        int start = 0;
                        try {
                            start = Integer.parseInt(hasArrivalTime.substring(0, 2));
                        } catch (Exception e) {  }
                        if (start >= 30 && start <= 39)
                            mStopScheduleDialogArrivalTime = arrivalTime.get(0);
                    }

                    new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection).execute();
                } else if (hasArrivalTime!= null && hasArrivalTime.equals("2") ) {
                    showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻", "Select Near Departure Time"), arrivalTime, clickChangeArrivalTime);
                } else
                    showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable"), arrivalTime, clickChangeArrivalTime);
            } else {
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表", "No Schedule for this direction!"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This scrolls the text on a single line. It runs for 10 s plus 200 ms for every character
     * beyond 15. For example, 40 characters give 10000 + 200 × 25 = 15000 ms. Any failure leaves
     * the text static.
     */
    public void showAnimation(TextView tv) {
        try {
            tv.setSingleLine(true);
            String text = tv.getText().toString();
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);

            int baseDuration = 10000;
            int startDifference = text.length() - 15;
            if (startDifference < 0)
                startDifference = 0;

            animation.setDuration((baseDuration + 200 * startDifference));  // Manage the time of the animation according to the length of the text.
            tv.startAnimation(animation);
        } catch (Exception e) { }
    }

    /**
     * This returns the stops whose goBack equals direction, in route order. If the route list is
     * null, the result is empty. An exception part-way through stops the loop and returns the
     * stops collected so far.
     */
    public ArrayList<StopInfo> getFilteredStopInfoList(String routeId, String direction) {
        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
        ArrayList<StopInfo> stopInfoListFiltered = new ArrayList<>();
        try {
            for (StopInfo item : stopInfoList) {
                if (item.goBack.equals(direction))
                    stopInfoListFiltered.add(item);
            }
        } catch (Exception e) {  }
        return stopInfoListFiltered;
    }

    public void startLoadFareInfoTask(String routeId) {
        try {
            // Routes whose id starts with "tan" are priced by stop names, so the ids are resolved
            // to names first. Other routes send the raw stop ids, joined with ":" as "from:to".
            if (routeId.startsWith("tan")) {
                StopInfo stopInfoFrom = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId);
                StopInfo stopInfoTo = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId);

                loadMRTFareInfoTask task = new loadMRTFareInfoTask(routeId, stopInfoFrom.nameSrc() + ":" + stopInfoTo.nameSrc(), 0);
                task.execute();
            } else {
                loadMRTFareInfoTask task = new loadMRTFareInfoTask(routeId, mFareInfoFromStopId + ":" + mFareInfoToStopId, 0);
                task.execute();
            }
        } catch (Exception e) {  }
    }
}
