/*
 * Feeds a settings list in which each string in text becomes one row with a main label and a
 * detail line, split on "@". For most positions the detail line does not come from the string. It
 * is rebuilt on each bind from the stored value of a setting, read through the Recent* helpers,
 * FontFace and Config, and worded through Translation for mLanguage. A row's meaning is therefore
 * tied to its list position, so the caller's list order must match the fixed positions checked in
 * getView.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.NewMenuItem;
import com.calretro.busquerysystemtou.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemtou.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemtou.recentinfo.RecentShowMainSubFunc;

import java.util.ArrayList;

public class AdaptorSetting extends BaseAdapter {
    Activity activity;
    /**
     * Entries have the form "label@detail" or start with "<hidden>". The list is kept by
     * reference, not copied, so edits by the caller reach getCount and getView directly.
     */
    public ArrayList<String> text;
    String mLanguage;
    Context mContext;

    public AdaptorSetting(Context context, Activity act, ArrayList<String> text, String lang) {
        activity = act;
        mContext = context;
        this.text = text;
        mLanguage = lang;
    }

    private class ViewHolder{
        TextView mTextMain;
        TextView mTextDetail;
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
        // The two TextViews are looked up only for a new row, and recycled rows reuse the
        // ViewHolder stored in the tag. Because of that, the branches below must set visibility
        // and text again on each bind.
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.adaptor_setting, null);
            holder = new ViewHolder();
            holder.mTextMain = (TextView) convertView.findViewById(R.id.tvAdaptorSettingMain);
            holder.mTextDetail = (TextView) convertView.findViewById(R.id.tvAdaptorSettingDetail);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        String t = (String) text.get(position);
        // A hidden row keeps its place in the list but collapses both text views, and the row view
        // itself is still returned.
        if (t.startsWith("<hidden>")) {
            holder.mTextDetail.setVisibility(View.GONE);
            holder.mTextMain.setVisibility(View.GONE);
        } else {
            holder.mTextDetail.setVisibility(View.VISIBLE);
            holder.mTextMain.setVisibility(View.VISIBLE);
            // Only entries with exactly one "@" are filled in. For example "Units@x" gives
            // ["Units","x"], but "Units@" splits to length 1 because trailing empty strings are
            // dropped, so it skips all text and font updates in this call.
            String[] tSplit = t.split("@");
            if (tSplit.length == 2) {
                // Row 1 gets a marker character appended to its label while Config.getDBStatus()
                // is true. Row 5 gets the same marker while the text returned by
                // NewMenuItem.readFile() contains DISPLAYFONT.
                if (position == 1 && Config.getDBStatus()) {
                    holder.mTextMain.setText(tSplit[0] + "" + "\u26a1");
                } else if (position == 5) {
                    String sOP = NewMenuItem.readFile();
                    if (sOP.contains(NewMenuItem.DISPLAYFONT)) {
                        holder.mTextMain.setText(tSplit[0] + "\u26a1");
                    } else {
                        holder.mTextMain.setText(tSplit[0]);
                    }
                } else {
                    holder.mTextMain.setText(tSplit[0]);
                }
                // For rows 3 to 9 the detail line is rebuilt from stored settings and the detail
                // part of the entry is ignored. Only the other rows show tSplit[1].
                if (position == 3) {
                    String tFontSizeStatus = RecentFontSize.getFontDesc(
                            mLanguage);
                    holder.mTextDetail.setText(tFontSizeStatus);
                } else if (position == 4) {
                    String tLast = RecentDisplayUnit.readRecentLanguage();
                    // A missing stored unit counts as meter, so the default text offers the switch
                    // to miles.
                    if (tLast == null || tLast.equals("meter")) {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "目前以公尺為單位→變更為以英哩為單位",
                                "Change from Meter → Mile"));
                    } else {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "目前以英哩為單位→變更為以公尺為單位",
                                "Change from Mile → Meter"));
                    }

                } else if (position == 5) {
                    String currentFont = FontFace.getCurrentFont(
                            mLanguage);

                    // Shows the current font name followed by sample characters, so the row
                    // previews that font once setFont runs below.
                    holder.mTextDetail.setText(currentFont + ":" +
                            Translation.translation(mLanguage,
                                    "12345abcdeABCDE測試字型",
                                    "1234567890abcdeABCDE"));

                } else if (position == 6) {
                    String tLast = RecentRouteColor.readRecentLanguage();
                    // A missing stored value counts as colorful.
                    if (tLast == null || tLast.equals("colorful")) {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "目前為彩色→變更為黑白",
                                "Change from Colorful → Black/White"));
                    } else {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "目前為黑白→變更為彩色",
                                "Change from Black/White → Colorful"));
                    }
                } else if (position == 7) {
                    String status = RecentShowFavoriteStopOnMain.readRecentLanguage();
                    // Null or "0" shows the option as off, and any other stored value shows it as
                    // on.
                    if (status == null || status.equals("0")) {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "不顯示",
                                "No"));
                    } else {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "顯示",
                                "Yes"));
                    }
                } else if (position == 8) {
                    String status = RecentAutoHorizontal.readRecentMode();

                    // Unlike row 7, a missing value here reads as allowed, and only a stored value
                    // other than "1" shows it as off.
                    if (status == null || status.equals("1")) {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "允許",
                                "Yes"));
                    } else {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "不允許",
                                "No"));
                    }

                } else if (position == 9) {
                    String status = RecentShowMainSubFunc.readRecentLanguage();

                    if (status == null || status.equals("1")) {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "顯示",
                                "Yes"));
                    } else {
                        holder.mTextDetail.setText(Translation.translation(mLanguage,
                                "不顯示",
                                "No"));
                    }
                } else {
                    holder.mTextDetail.setText(tSplit[1]);
                }
                // Fonts are applied after the text is set, on each bind of a two-part entry, so a
                // recycled view follows the current mLanguage.
                FontFace.setFont(mLanguage, mContext, holder.mTextMain);
                FontFace.setFont(mLanguage, mContext, holder.mTextDetail);

            }

        }
        return convertView;
    }
}
