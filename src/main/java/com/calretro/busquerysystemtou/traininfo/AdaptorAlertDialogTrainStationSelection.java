/*
 * Backs a list dialog for picking a station in two steps. With no group selected, setData fills
 * the list with the sorted group keys of the supplied map, leaving out "OTHER". With a group
 * selected, it shows that group's station list instead. getView draws each entry and highlights
 * the row at selectedIndex. For "AIR" group lists, getView also loads a flag image from the app's
 * assets through setLogo and getBitmapFromAsset.
 */
package com.calretro.busquerysystemtou.traininfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorAlertDialogTrainStationSelection extends BaseAdapter {
    Activity activity;
    public ArrayList<String> itemInfo;
    public String mTraType;

    Context context;


    /**
     * Position of the highlighted row; -1 leaves every row unhighlighted.
     */
    public int selectedIndex = -1;
    /**
     * 0 while the list holds group keys, 1 while it holds the stations of one group; getView reads
     * it to decide on prefix stripping and flag icons.
     */
    public int itemType;

    public AdaptorAlertDialogTrainStationSelection(Activity activity, Context context, HashMap<String, ArrayList<String>> stationGrp, String selectedGrp, String type) {
        this.activity = activity;

        this.context = context;

        // Builds itemInfo immediately, so getCount and getView never see a null list.
        setData(stationGrp, selectedGrp, type);


    }



    /**
     * Replaces itemInfo on every call, switching between group view and station view, but does not
     * reset selectedIndex.
     */
    public void setData(HashMap<String, ArrayList<String>> stationGrp, String selectedGrp, String type) {
        mTraType = type;

        itemInfo = new ArrayList<String>();

        if(selectedGrp == null) {
            itemType = 0;

            itemInfo.addAll(stationGrp.keySet());

            // Removing a key that is absent changes nothing.
            itemInfo.remove("OTHER");

            Collections.sort(itemInfo, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });




        }
        else {
            itemType = 1;

            // For a group missing from the map this yields null, so itemInfo stays empty and the
            // dialog shows no rows.
            ArrayList<String> arrGrp = stationGrp.get(selectedGrp);
            if(arrGrp != null) {
                // Only types whose lowercase form contains "air" sort their stations; other types
                // keep the list's stored order.
                if(mTraType.toLowerCase().contains("air")){
                    Collections.sort(arrGrp, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.compareTo(o2);
                        }
                    });
                }
                // itemInfo refers to the same list object held in stationGrp, so the sort above
                // also reorders the map's entry.
                itemInfo = arrGrp;
            }



        }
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

    public void setSelectedIndex (int index) {
        selectedIndex = index;
    }

    /**
     * A station not in the list leaves the current selection unchanged.
     */
    public void setSelectedStation (String station) {
        int index = itemInfo.indexOf(station);
        if(index >= 0) {
            selectedIndex = index;
        }
    }

    /**
     * Returns -1 when the name is not in the list.
     */
    public int getMainStationIndex(String mainStation) {
        return itemInfo.indexOf(mainStation);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        AdaptorAlertDialogTrainStationSelection.ViewHolder holder = null;


        LayoutInflater inflater = activity.getLayoutInflater();

        if (view == null) {
            // 當convertView為空時，加載layout的xml文件作為item頁面，交由convertView
            view = inflater.inflate(R.layout.adaptor_trainstationselectiontext, null);
            holder = new AdaptorAlertDialogTrainStationSelection.ViewHolder();


            holder.mStation = (TextView) view.findViewById(R.id.tvAdaptorTrainStationSelectionText);
            holder.mIcon = (ImageView) view.findViewById(R.id.ivAdaptorTrainStationSelectionIcon);
            FontFace.setFont(context, holder.mStation, TrainActivity.TrainFont, false);


            view.setTag(holder);
        } else {
            holder = (AdaptorAlertDialogTrainStationSelection.ViewHolder) view.getTag();
        }

        String strStation = itemInfo.get(i);

        // The first two characters of each group key are not shown, except for type "IND", where
        // the key is shown whole.
        if(itemType == 0 && mTraType.equals("IND") != true) {
            strStation = strStation.substring(2);
        }



        holder.mStation.setText(TrainActivity.abbrevAirport(mTraType, strStation));

        // Both branches set background and text colour, so a recycled row never keeps an earlier
        // highlight.
        if(i == selectedIndex) {
            Drawable d = activity.getResources().getDrawable(R.drawable.gradientbuttonred);
            holder.mStation.setBackground(d);
            holder.mStation.setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            holder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.mStation.setTextColor(Color.parseColor("#000000"));
        }
        try{

            // The icon is hidden first and made visible only by setLogo once a flag image decodes.
            // A missing country code or image leaves it hidden, and any exception is swallowed.
            if(mTraType.contains("AIR") && itemType == 0){
                holder.mIcon.setVisibility(View.INVISIBLE);
                String airID = GetTRAInfo.getCountryCodeFromName(strStation);
                if(airID != null){
                    setLogo(airID.toLowerCase(), holder.mIcon);
                }
            }
        }
        catch(Exception e){}

        return view;
    }

    private void setLogo(String airlineID, ImageView imageView){
        try{
            String imagePath = "flags/";

            // Code "hk" is looked up under the "cn" asset file.
            if(airlineID.equals("hk"))  airlineID = "cn";

            // For example, code "jp" gives the asset path "flags/jp.png".
            imagePath += airlineID + ".png";

            Bitmap b = getBitmapFromAsset(context, imagePath);
            if(b != null){
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(b);
            }

        }
        catch(Exception e){}

    }
    /**
     * Returns null if the asset cannot be opened or decoded, because every exception is swallowed.
     */
    private Bitmap getBitmapFromAsset(Context context, String airlineIcon){
        Bitmap bitmap = null;

        try{
            InputStream istr = context.getAssets().open(airlineIcon);

            bitmap = BitmapFactory.decodeStream(istr);

            istr.close();
        }
        catch(Exception ee){

        }

        return bitmap;
    }
    /**
     * Caches the two child views of a row so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView mStation;
        ImageView mIcon;

    }


}
