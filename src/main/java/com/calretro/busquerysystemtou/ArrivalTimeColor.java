/*
 * Maps an arrival estimate in seconds to a background color, a background drawable or a direction
 * triangle drawable, and splits a formatted arrival text into number and unit views. The
 * background methods check the seconds in the same order: the special value -98 first, then
 * negative values, then below 30, below 120, and the rest. Each drawable method catches its own
 * exceptions and returns null instead of throwing, so callers must handle a null drawable.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArrivalTimeColor {
    // Color for arrival time
    public static int getArrivalTimeBackgroundColor(int aSec)
    {
        // Buckets, checked in order: -98; -9999 to -1; below 30, which also catches anything under
        // -9999 because the previous test excludes it; 30 to 119; 120 and up. For example -10000
        // gets the third color, 45 the fourth, and -98 shares the last color.
        if(aSec == -98)
            return Color.parseColor("#32001f");
        else if(aSec < 0 && aSec >= -9999)
            return Color.parseColor("#aaaaaa");
        else if(aSec < 30 || aSec < -9999)
            return Color.parseColor("#f27d0c");
        else if(aSec < 120)
            return Color.parseColor("#62222f"); // color bright
        else
            return Color.parseColor("#32001f"); // color dark
    }

    public static Drawable getArrivalTimeBackgroundDrawable2(Activity act, int aSec)
    {
        // Unlike the other two background methods, every negative value except -98 takes the gray
        // drawable here, so -10000 is gray rather than orange.
        if(aSec == -98)
            return act.getResources().getDrawable(R.drawable.arrivaltimebgblack);
        else if(aSec < 0 )
            return act.getResources().getDrawable(R.drawable.arrivaltimebggray);
        else if(aSec < 30)
            return act.getResources().getDrawable(R.drawable.arrivaltimebgorange);
        else if(aSec < 120)
            return act.getResources().getDrawable(R.drawable.arrivaltimebgdarker); // color bright
        else
            return act.getResources().getDrawable(R.drawable.arrivaltimebgblack); // color dark

    }

    public static Drawable getArrivalTimeBackgroundDrawable(Activity act, int aSec, Integer[] aArrivalTimeBg)
    {
        // The array needs four resource ids, indexed as below; a shorter array or a bad id throws
        // inside the try and yields null.
        if (aArrivalTimeBg == null) return null;
        // 0 --> gray background
        // 1 --> orange background
        // 2 --> darker background
        // 3 --> black background

        try {
            if(aSec == -98)
                return act.getResources().getDrawable(aArrivalTimeBg[3]);
            else if(aSec < 0 && aSec >= -9999)
                return act.getResources().getDrawable(aArrivalTimeBg[0]);
            else if(aSec < 30 || aSec < -9999)
                return act.getResources().getDrawable(aArrivalTimeBg[1]);
            else if(aSec < 120)
                return act.getResources().getDrawable(aArrivalTimeBg[2]); // color bright
            else
                return act.getResources().getDrawable(aArrivalTimeBg[3]); // color dark
        }catch(Exception e){}
        return null;
    }

    public static Drawable getTriangleDrawable(Activity act, int aDirection, Integer unknown, Integer inbound, Integer outbound)
    {
        try {
            // Direction 1 picks inbound, 2 outbound and 0 unknown; any other direction, or a null
            // id for the chosen one, returns null.
            if(aDirection == 1 && inbound != null)
                return act.getResources().getDrawable(inbound);
            else if(aDirection == 2 && outbound != null)
                return act.getResources().getDrawable(outbound);
            else if(aDirection == 0 && unknown != null)
                return act.getResources().getDrawable(unknown);
        }catch(Exception e){}
        return null;
    }
    public static Drawable getArrivalTimePointerBackgroundDrawable(Activity act, int aSec, Integer[] aDirection) {

        int arrival0 = R.drawable.trianglegray;
        int arrival30 = R.drawable.triangleorange;
        int arrival120 = R.drawable.triangledarker;
        int arrival1000 = R.drawable.triangleblack;
        int outboundTriangle = R.drawable.triangle;

        try {
            // The time bucket picks which aDirection entry is read, so the array needs four
            // entries. Unknown is passed as null, so direction 0 always gives null, and outbound
            // gets the same triangle whatever the time. Here -98 is just another negative value.
            if (aSec < 0)
                return getTriangleDrawable(act, aDirection[0], null, arrival0, outboundTriangle);
            else if (aSec < 30)
                return getTriangleDrawable(act, aDirection[1], null, arrival30, outboundTriangle);
            else if (aSec < 120)
                return getTriangleDrawable(act, aDirection[2], null, arrival120, outboundTriangle);
            else
                return getTriangleDrawable(act, aDirection[3], null, arrival1000, outboundTriangle);
        } catch (Exception e) {
        }
        return null;
    }

    public static void showArrivalTimeTextCircle(Context c, TextView view1, TextView view2, int aSec, String aroutName, int textViewId, String[] savedTranslations)
    {
        try {
            String str = ShowDetailInfo.convertEstimateTimeCircle(aSec, aroutName, savedTranslations);
            Pattern formatNumberUnit = Pattern.compile("(\\d+)(\u5206|\u79d2|min|sec)");
            Matcher matchUnit = formatNumberUnit.matcher(str);
            // Only the first number directly followed by one of the four unit tokens is split out;
            // for example "5min" puts "5" in view1 and "min" in view2.
            if (matchUnit.find()) {

                String arrivalText = matchUnit.group(1);
                String arrivalUnit = matchUnit.group(2);
                view1.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(textViewId));   // number fontsize
                view2.setVisibility(View.VISIBLE);   // unit
                view1.setText(arrivalText);
                view2.setText(arrivalUnit);
            } else {
                // With no match the whole text goes into view1, and view2's visibility and view1's
                // text size are left as they were.
                view1.setText(str);
            }
        }catch(Exception e){}
    }
}
