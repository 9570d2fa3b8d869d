/*
 * Turns a flat list of "HH:mm" times into rows of four buttons, each colored by how its time
 * relates to the current clock. The constructor encodes each row as one string of four
 * "@"-separated cells, each holding a time plus a status letter. getView decodes that string back
 * onto the buttons, and all the buttons share the click listener held by the parent
 * AdaptorBusStop.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;
import java.util.Date;

public class AdaptorStopScheduleChoiceFour extends BaseAdapter {
    Activity activity;
    public ArrayList<String> item;
    String mLanguage;
    Context mContext;
    AdaptorBusStop mParent;
    public AdaptorStopScheduleChoiceFour(AdaptorBusStop parent, Activity act, Context context, ArrayList<String> text, String lang){
        activity = act;
        mLanguage = lang;
        mContext = context;
        mParent = parent;
        try {
            Date dt = new Date();
            // Times are compared as strings, which sorts correctly only because both sides are
            // zero-padded "HH:mm".
            String time = String.format("%02d", dt.getHours()) + ":" + String.format("%02d", dt.getMinutes());
            item = new ArrayList<String>();
            int i;

            // Group times four per row; suffix L = past, E = next, G = later
            StringBuilder sb = new StringBuilder();
            i = 0;
            boolean flag = true;
            // Example with times 07:10, 08:05, 08:30, 09:00 and 09:15 at 08:00: the first row
            // becomes "07:10L@08:05E@08:30G@09:00G". The fifth time opens a new row, which the
            // tail step pads to "09:15G@_@_@_".
            for(int j=0;j<text.size();j++) {
                // A full row is flushed only when a fifth element arrives, so the last row, full
                // or not, is added after the loop. An empty input leaves item empty.
                if (i==4) {
                    item.add(sb.toString());
                    sb = new StringBuilder();
                    i = 0;
                }
                if (!sb.toString().isEmpty()) {
                    sb.append("@");
                }
                String t = text.get(j);
                String timeStatus = t.compareTo(time)< 0 ? "L" : (flag ? "E" : "G");
                sb.append(t + timeStatus);
                // Only the first time at or after now is marked E, and clearing flag makes every
                // later time G.
                if(t.compareTo(time)>=0 && flag) {
                    flag = false;
                }

                i += 1;
            }
            if(i>0) {
                // Padding with "_" cells keeps every row at exactly four cells, which getView
                // needs before it fills any button. A full last row adds no padding, since the
                // loop starts at 4.
                for (int j = i; j < 4; j++) {
                    sb.append("@_");
                }
                item.add(sb.toString());
            }

        }catch(Exception e){}
    }

    private class ViewHolder {
        Button mBtn1;Button mBtn2;Button mBtn3;Button mBtn4;
    }

    @Override
    public int getCount() {
        return item.size();
    }

    @Override
    public Object getItem(int i) {
        return item.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflator = activity.getLayoutInflater();
        Button[] buttonList = new Button[4];
        try {
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.adaptor_stopschedulechoicefour,null);
                holder = new ViewHolder();
                holder.mBtn1 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour1);
                holder.mBtn2 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour2);
                holder.mBtn3 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour3);
                holder.mBtn4 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour4);

                // The listener is attached only when a row is inflated and recycled rows keep it,
                // so one listener serves all four buttons in every row.
                holder.mBtn1.setOnClickListener(mParent.clickArrivalTimeListFour);
                holder.mBtn2.setOnClickListener(mParent.clickArrivalTimeListFour);
                holder.mBtn3.setOnClickListener(mParent.clickArrivalTimeListFour);
                holder.mBtn4.setOnClickListener(mParent.clickArrivalTimeListFour);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            String t = (String) item.get(position);

            buttonList[0] = holder.mBtn1;
            buttonList[1] = holder.mBtn2;
            buttonList[2] = holder.mBtn3;
            buttonList[3] = holder.mBtn4;

            Date currentTime = new Date();
            String nowHour = String.format("%02d", currentTime.getHours());
            String nowMinute = String.format("%02d", currentTime.getMinutes());
            String[] tSplit =  t.split("@");
            if(tSplit.length == 4) {

                for (int j = 0; j < tSplit.length; j++) {
                    // Removing "_" turns a padding cell into an empty string, which blanks that
                    // button.
                    String s = tSplit[j].replace("_","");
                    if(s.isEmpty())
                    {
                        buttonList[j].setText("");
                        continue;
                    }

                    // Each cell is five time characters followed by a single status letter, and
                    // each letter picks its own text color.
                    String f = s.substring(5,6);
                    s = s.substring(0,5);
                    if(f.equals("L")) {
                        buttonList[j].setTextColor(Color.parseColor("#ffffff"));
                    }else if(f.equals("E")){
                        buttonList[j].setTextColor(Color.parseColor("#ffff00"));
                    }else{
                        buttonList[j].setTextColor(Color.parseColor("#eeee00"));
                    }
                    buttonList[j].setText(s);
                }
            }
        }catch(Exception exp){
        }

        return convertView;
    }
}
