/*
 * Lists the stops in mSlList, showing each stop's name and a street address looked up from its
 * latitude and longitude. getView calls getAddress each time a row is bound, and getAddress uses a
 * Geocoder whose locale follows mLanguage.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquerysystemtou.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdaptorSimilarStop extends BaseAdapter {
    Activity activity;
    Context mContext;
    ArrayList<StopLocation> mSlList;
    String mLanguage;

    public AdaptorSimilarStop(Activity act, Context context, String lang, ArrayList<StopLocation> slList){
        activity = act;
        mSlList = slList;
        mContext = context;
        mLanguage = lang;
    }
    private class ViewHolder{
        TextView mText;
        TextView mAddress;
    }
    /**
     * Returns the first address line of the first Geocoder result with any leading digits removed,
     * so "12 Main Rd" becomes " Main Rd". It returns an empty string when no result comes back or
     * when any exception is thrown.
     */
    public String getAddress(double lat, double lng)
    {
        String add = "";
        try {
            Geocoder geocoder ;
            List<Address> addresses;
            // Only the exact value "En" selects English, and every other language value gets
            // Traditional Chinese results.
            if(mLanguage.equals("En")) {
                geocoder = new Geocoder(mContext, Locale.ENGLISH);
            }else{
                geocoder = new Geocoder(mContext, Locale.TRADITIONAL_CHINESE);
            }

            try {
                addresses = geocoder.getFromLocation(lat, lng, 1);
                if(addresses != null && addresses.size() >0 ) {
                    add = addresses.get(0).getAddressLine(0);
                    // Drop the leading house number
                    add = add.replaceAll("^(\\d+)(.*)", "$2");

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch(Exception e){

        }
        return add;
    }
    @Override
    public int getCount() {
        return mSlList.size();
    }

    @Override
    public Object getItem(int i) {
        return mSlList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflator = activity.getLayoutInflater();
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.adaptor_similarstoppanel, null);
            holder = new ViewHolder();
            holder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorMainSimilarStopStopName);
            holder.mAddress = (TextView) convertView.findViewById(R.id.tvAdaptorMainSimilarStopAddress);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        StopLocation sl = mSlList.get(position);
        holder.mText.setText(sl.name);
        // The lookup runs on each bind, recycled rows included, because the address is cached
        // neither in the holder nor in the StopLocation.
        String address = getAddress(sl.lat,sl.lon);
        holder.mAddress.setText(address);

        return convertView;
    }
}
