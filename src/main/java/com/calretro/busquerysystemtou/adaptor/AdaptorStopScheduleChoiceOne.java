/*
 * Shows a list of strings as rows whose background marks their role: a default drawable, an
 * optional caller-chosen one, the selected row and the go-back row. Callers set these through the
 * setters, and getView applies them in a fixed order so the later checks win.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;

import java.util.ArrayList;

public class AdaptorStopScheduleChoiceOne extends BaseAdapter {
    Activity activity;
    public ArrayList<String> text;
    String mLanguage;
    Context mContext;
    /**
     * Holds a drawable resource id that is passed to getDrawable, not a color value. Null keeps
     * the default drawable.
     */
    Integer backgroundColor = null;
    int selectedIndex = -1;
    /**
     * 0 picks the adaptor_stopschedulechoiceone layout and any other value picks
     * adaptor_stringlist. It is read only when a row is inflated, so it must be set before the
     * list first draws.
     */
    int type = 0;
    int goBackIndex = -1;

    public AdaptorStopScheduleChoiceOne(Activity act, Context context, ArrayList<String> text, String lang) {
        activity = act;
        this.text = text;
        mLanguage = lang;
        mContext = context;
        selectedIndex = -1;
    }
    public void setType(int t){type = t;}
    public void setBackgroundColor(Integer c)
    {
        backgroundColor = c;
    }

    public void setSelectedIndex(int s) {
        this.selectedIndex = s;
    }
    public void setGoBackIndex(int i)
    {
        goBackIndex = i;
    }
    /**
     * Only the list reference is replaced here, so the caller must still notify the list view that
     * the data changed.
     */
    public void setData(ArrayList<String> text)
    {
        this.text = text;
    }
    private class ViewHolder{
        TextView mText;LinearLayout mllText;
    }

    @Override
    public int getCount() {
        return text.size();
    }

    @Override
    public Object getItem(int i) {
        return text.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflator = activity.getLayoutInflater();
        if (convertView == null) {
            if(type == 0) {
                convertView = inflator.inflate(R.layout.adaptor_stopschedulechoiceone, null);
            }else{
                convertView = inflator.inflate(R.layout.adaptor_stringlist, null);
            }
            holder = new ViewHolder();
            // Both layouts must contain these two ids, because the holder looks them up the same
            // way for either type.
            holder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleChoiceOne);
            holder.mllText = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleChoiceOne);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // The default background is reset on each bind so that a recycled row does not keep a
        // highlight from its previous position.
        holder.mllText.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonblue));
        try {
            if (backgroundColor != null) {
                holder.mllText.setBackground(activity.getResources().getDrawable(backgroundColor));
            }
            if (selectedIndex != -1) {
                if (selectedIndex == position) {
                    holder.mllText.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurple));
                }
            }
            // This check runs last, so a row that is both selected and the go-back row shows red.
            // For example, selectedIndex 2 with goBackIndex 2 gives row 2 the red drawable.
            if (goBackIndex != -1) {
                if (goBackIndex == position) {
                    holder.mllText.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));
                }
            }
        }catch (Exception exp){}
        String t =  text.get(position);
        holder.mText.setText(t);
        // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_large_material));

        return convertView;
    }
}
