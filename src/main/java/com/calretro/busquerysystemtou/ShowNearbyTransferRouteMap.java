/*
 * Shows grouped transfer bus stops around a focus point on a Google Map and lets the user move
 * that point. showNearStopMapByGroup fetches stops through Util.getTransferStopInfo, widening the
 * radius when nothing comes back, and sorts them by distance from the focus.
 * getTransferRouteStopInfo then groups them into lettered platforms, and makeStopMarker draws one
 * marker per group plus the radius circle. A map tap or the search-area button replaces the focus
 * coordinates and runs the same path again. Tapping a marker hands that platform's stops to
 * MainNearStop; the stop list, grouping map and focus fields are shared state rewritten on every
 * run.
 */
package com.calretro.busquerysystemtou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.image.IconGenerator;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ShowNearbyTransferRouteMap
{
	Activity mActivity;
	Context mContext;
	
	String mLanguage;
	TextView mTvRadius;
	
	/**
	 * Centre of the current search, set by the constructor and overwritten by a map tap or the
	 * search-area button; the camera listener also measures against it.
	 */
	double mFocusLat;
	double mFocusLog;
	
	/**
	 * Distance-sorted result of the last search; the marker click handler filters it by
	 * transferPlatform, so it must be regrouped whenever it is replaced.
	 */
	ArrayList<StopInfo> stopInfoList;
	
	LatLng transferRouteCenter;
	/**
	 * Keyed by stop name plus bearing (or an earlier key when a nearby same-named stop was
	 * merged); the first stop in each list carries the group's platform letter.
	 */
	HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo;
	
	GoogleMap mMap;
	
	/**
	 * Held as a field so the confirm button's listener can dismiss the dialog that builder.show()
	 * returned.
	 */
	AlertDialog dialog;
	
	Button mBtnSearchArea;
	
	MainNearStop mMainNearStop;
	
	AdView mAdView;
	
	/**
	 * Limits the no-stop alert to one showing per instance.
	 */
	boolean bFirstTime = true;
	
	public ShowNearbyTransferRouteMap(Context context, Activity activity, String language, double lat, double log,
            TextView tvRadius, Button btnSearchArea, MainNearStop mainNearStop, AdView adView) 
	{
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		mTvRadius = tvRadius;
		
		mFocusLat = lat;
		mFocusLog = log;
		mBtnSearchArea = btnSearchArea;
		
		mMainNearStop = mainNearStop;
		
		mAdView = adView;
		
		// The button stays hidden until the camera listener sees the map moved more than 100 m
		// from the focus.
		mBtnSearchArea.setVisibility(View.GONE);
		mBtnSearchArea.setOnClickListener(clickSearchArea);
	}

	public void showNearStopMapByGroup(GoogleMap googleMap, boolean moveCamera, boolean showMyLocation)
	{
		try
		{
			// Copied into final locals so the anonymous comparator can read them.
			final double lat = mFocusLat;
			final double log = mFocusLog;
			
			mMap = googleMap;
			// mMap is kept for the listeners, which call back into this method with it.
			mMap.setOnCameraMoveListener(onCameraMove);
			mMap.setOnMapClickListener(clickOnMap);
			mMap.setInfoWindowAdapter(adapterInfoWindow);
			
			// widen the search radius until transfer stops are found or the attempts run out
			double miles = 300;
			// With no results the radii tried are 300, 800, 1300 and 1800; the fourth empty result
			// makes count 4 and exits before adding, so miles stays 1800 and that is the radius
			// drawn and labelled.
			int count = 0;
			int maxCount = 4;
			ArrayList<StopInfo> newStopInfos = null;
			do
			{
				newStopInfos = Util.getTransferStopInfo(lat, log, miles, false);
				// A null result is treated as empty so the loop continues and the later sort gets
				// a list.
				if(newStopInfos == null)
					newStopInfos = new ArrayList<StopInfo>();
				
				if(newStopInfos.size() != 0)
					break;
				
				count++;
				if(count >= maxCount)
					break;
				
				miles += 500;
			}
			while(count < maxCount);
			
			stopInfoList = newStopInfos;
			
			// Ascending distance from the focus; if GetDistance throws, the pair compares as
			// equal. The order matters because platform letters are handed out in this order, so
			// the nearest group becomes A.
			Collections.sort(stopInfoList, new Comparator<StopInfo>() 
			{
			    @Override
			    public int compare(StopInfo o1, StopInfo o2)
			    {
				    try
				    {
					    double distance1 = GPSDistance.GetDistance(lat, log, o1.lat(), o1.log());
					    double distance2 = GPSDistance.GetDistance(lat, log, o2.lat(), o2.log());
					    
					    if(distance1 > distance2)
						    return 1;
					    else if(distance1 < distance2)
						    return -1;
				    }
				    catch(Exception e)
				    {
				    }
				    
				    return 0;
			    }
			});
	        
	        // Grouping must run first: makeStopMarker reads transferRouteStopInfo and the platform
	        // letters it assigns.
	        getTransferRouteStopInfo();
			makeStopMarker(googleMap, moveCamera, miles, showMyLocation);
		}
		catch(Exception e)
		{
		}
	}
	
	public void getTransferRouteStopInfo()
	{
		try
		{
			// Rebuilt from scratch on each search so letters restart at A.
			transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>();
			transferRouteCenter = null;
			int transferStopCount = 0;
			
			for(StopInfo stopInfo : stopInfoList)
			{
				String bearing = stopInfo.bearing();
				String stopName = stopInfo.name();
				String key = stopName;
				
				if(transferStopCount == 0 && transferRouteCenter == null)
					transferRouteCenter = new LatLng(stopInfo.lat(), stopInfo.log());
				
				// An empty bearing falls back to the goBack value as text; for a stop named "Main
				// St" whose goBack is 1, the key becomes "Main St_1".
				if(bearing == null || bearing.isEmpty())
					bearing = stopInfo.goBack + "";
				
				if(!bearing.isEmpty())
					key += "_" + bearing;
				
				// stops with the same name within 5 meters share an existing group
				boolean bNewKey = false;
				// The first already grouped stop with the same name within 5 m supplies its key,
				// so same-named stops with different bearings merge. bNewKey marks that a match
				// was found. Each stop scans every earlier stop.
				for(String tmpKey : transferRouteStopInfo.keySet())
				{
					ArrayList<StopInfo> tmpStopInfos = transferRouteStopInfo.get(tmpKey);
					for(StopInfo tmpStopInfo : tmpStopInfos)
					{
						double distance = GPSDistance.GetDistance(tmpStopInfo.lat(), tmpStopInfo.log(), stopInfo.lat(), stopInfo.log());
						if(distance < 5 && stopInfo.name().equals(tmpStopInfo.name()))
						{
							key = tmpKey;
							bNewKey = true;
							break;
						}
					}
					
					if(bNewKey)
						break;
				}
				
				ArrayList<StopInfo> subStopInfos = transferRouteStopInfo.get(key);
				// A new group takes the next letter from character code 65 ('A'), so groups are
				// lettered A, B, C… in the order they first appear.
				if(subStopInfos == null)
				{
					subStopInfos = new ArrayList<StopInfo>();
					stopInfo.transferPlatform = String.format("%c", 65 + transferStopCount);
					transferStopCount += 1;
					subStopInfos.add(stopInfo);
					
					transferRouteStopInfo.put(key, subStopInfos);
				}
				else
				{
					// Later members copy the group's letter so the marker click, which filters by
					// letter, finds the whole group.
					stopInfo.transferPlatform = subStopInfos.get(0).transferPlatform;
					subStopInfos.add(stopInfo);
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public void makeStopMarker(GoogleMap googleMap, boolean moveCamera, double miles, boolean showMyLocation)
	{
		try
		{
			if(transferRouteStopInfo == null)
				return;
			
			if(googleMap == null)
				return;
			
			// Clears the previous markers and circle before redrawing.
			googleMap.clear();
			
			// The camera target and circle centre are the focus point, replacing any value
			// getTransferRouteStopInfo stored.
			transferRouteCenter = new LatLng(mFocusLat, mFocusLog);
			int markerCount = 0;
			
	        for(String transferRouteName : transferRouteStopInfo.keySet())
	        {
	        	ArrayList<StopInfo> stopInfos = transferRouteStopInfo.get(transferRouteName);
				
				ArrayList<LocationInfo> locList = new ArrayList<LocationInfo>();
				
	        	String name = stopInfos.get(0).name();
	        	for(int i=0;i<stopInfos.size();i++)
	        	{
	        		locList.add(new LocationInfo(stopInfos.get(i).lat().doubleValue(), stopInfos.get(i).log().doubleValue()));
	        	}
	        	
	        	// The group's marker sits at the central coordinate of all its stops.
	        	LocationInfo centerLoc = GPSDistance.GetCentralGeoCoordinate(locList);
        		double lat = centerLoc.latitude;
        		double log = centerLoc.longitude;
				String transferPlatform = stopInfos.get(0).transferPlatform;
				
				MarkerOptions ops = new MarkerOptions();
				ops.position(new LatLng(lat, log));
				
	        	IconGenerator icon = new IconGenerator(mContext);
	            icon.setStyle(2);
	            icon.setContentPadding(2, 0, 2, 0);
	            icon.setTextSize(12);
	            icon.setTextColor(Color.parseColor("#32001f"));
	            // The icon shows the letter and stop name; the snippet carries the letter, which
	            // the click handler reads back to find the group.
	            ops.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon(transferPlatform, name)));
	            ops.title("");
	            ops.snippet(transferPlatform);
	            
	            googleMap.addMarker(ops);
	            
	            markerCount++;
	        }
	        
	        // This marker's snippet is empty, and no single-character platform letter equals that,
	        // so tapping it passes no stops on.
	        if(showMyLocation)
	    	{
	    		String strMyLocation = Translation.translation(mLanguage, "目前位置", "My Location");
	    		MarkerOptions ops = new MarkerOptions();
				ops.position(new LatLng(mFocusLat, mFocusLog));
				
	    	    IconGenerator iconLine = new IconGenerator(mContext);
	    	    iconLine.setStyle(6);
	    		iconLine.setContentPadding(2, 0, 2, 0);
	    		iconLine.setTextSize(10);
		        ops.icon(BitmapDescriptorFactory.fromBitmap(iconLine.makeIcon(strMyLocation)));
		        ops.title("");
		        ops.snippet("");
		        
		        googleMap.addMarker(ops);
	    	}
	        
	        // Gathers every stop whose letter matches the tapped snippet, in distance order, and
	        // passes them with the first stop's coordinates. Returning true consumes the click, so
	        // the map's default marker handling is skipped and the info window is opened
	        // explicitly.
	        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
	        {
	            @Override
	            public boolean onMarkerClick(Marker marker)
	            {
	            	if(marker != null)
	            	{
	            		try
	            		{
		            		String transferPlatform = marker.getSnippet();
			            	ArrayList<StopInfo> stationStopInfos = new ArrayList<StopInfo>();
			            	
			            	for(StopInfo info : stopInfoList)
		            		{
		            			if(info.transferPlatform.equals(transferPlatform))
		            			{
		            				stationStopInfos.add(info);
		            			}
		            		}
			            	
			            	if(stationStopInfos.size() > 0)
			            	{
			            		StopInfo stopInfo = stationStopInfos.get(0);
			            		
			            		showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), stationStopInfos);
			            	}
			            	
			            	marker.showInfoWindow();
	            		}
	            		catch(Exception e)
	            		{
	            		}
	            	}
					
					return true;
				}
			});
	        
	        if(transferRouteCenter != null)
	    	{
	        	// Map taps and the search-area button pass false, so the user's view is left where
	        	// it is.
	        	if(moveCamera)
				{
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, 17.0f));
				}
				
	        	drawCircle(googleMap, transferRouteCenter, miles);
	        	
	        	String tmpStr = String.format("%.0f", miles);
	        	// The label reads the value as metres, e.g. 800 gives "Radius: 800m".
	        	mTvRadius.setText(Translation.translation(mLanguage, "方圓" + tmpStr + "公尺內", "Radius: " + tmpStr + "m"));
	    	}
	        
	        // An ad already set to GONE is left alone; otherwise it turns INVISIBLE, keeping its
	        // space, when no marker was drawn.
	        if(mAdView != null && mAdView.getVisibility() != View.GONE)
	        {
		        if(markerCount == 0)
		        	mAdView.setVisibility(View.INVISIBLE);
		        else
		        	mAdView.setVisibility(View.VISIBLE);
	        }
	        
	        if(markerCount == 0)
	        {
	        	if(bFirstTime)
	        	{
	        		showNoStopOnMapAlertMessage("目前位置為中心附近沒有公車站牌,您可以移動地圖並在地圖上任一個位置點一下,即會出現該位置附近的公車站牌",
	        			"There is no bus stop near current location. You can move the map and tap any location on the map, "
	        			+ "and the bus stop near the location will appear");
	        		
	        		bFirstTime = false;
	        	}
	        }
		}
		catch(Exception e)
		{
		}
	}
	
	public void drawCircle(GoogleMap map, LatLng latLng, double miles)
	{
		try
		{
			CircleOptions op = new CircleOptions();
			op.center(latLng);
			// CircleOptions takes the radius in metres.
			op.radius(miles);
			op.strokeColor(Color.GRAY);
			op.fillColor(Color.TRANSPARENT);
			op.strokeWidth(1);
			map.addCircle(op);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Shows the search-area button once the camera centre is more than 100 m from the focus; it
	 * never hides it, which happens only when a new search starts.
	 */
	GoogleMap.OnCameraMoveListener onCameraMove = new GoogleMap.OnCameraMoveListener() 
	{
	    @Override
	    public void onCameraMove()
	    {
	    	try
	    	{
	    		CameraPosition cameraPosition = mMap.getCameraPosition();
		        LatLng target = cameraPosition.target;
				double distance = GPSDistance.GetDistance(target.latitude, target.longitude, mFocusLat, mFocusLog);
			    
			    if(distance > 100)
			    	mBtnSearchArea.setVisibility(View.VISIBLE);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	};
	
	/**
	 * Makes the camera centre the new focus and searches again without moving the camera or adding
	 * a my-location marker, then hides MainNearStop, stops its downloads and clears the estimate
	 * queue.
	 */
	View.OnClickListener clickSearchArea = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				CameraPosition cameraPosition = mMap.getCameraPosition();
		        LatLng target = cameraPosition.target;
		        
		        mFocusLat = target.latitude;
			    mFocusLog = target.longitude;
			    
			    mBtnSearchArea.setVisibility(View.GONE);
			    
			    showNearStopMapByGroup(mMap, false, false);
			    
			    if(mMainNearStop != null)
			    {
			    	mMainNearStop.hide();
			    	mMainNearStop.stopDownloadNearStop();
			    	Config.downloadEstimateTime.clearDownloadQueue();
			    }
			}
			catch(Exception e)
			{
			}
		}
	};
	
	/**
	 * Same as the search-area button, but with the tapped point as the new focus.
	 */
	GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener()
	{
	    @Override
	    public void onMapClick(LatLng point)
	    {
	    	try
	    	{
	    		mFocusLat = point.latitude;
			    mFocusLog = point.longitude;
			    
			    mBtnSearchArea.setVisibility(View.GONE);
			    
			    showNearStopMapByGroup(mMap, false, false);
			    
			    if(mMainNearStop != null)
			    {
			    	mMainNearStop.hide();
			    	mMainNearStop.stopDownloadNearStop();
			    	Config.downloadEstimateTime.clearDownloadQueue();
			    }
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    }
	};
	
	/**
	 * getInfoWindow returns a fixed inflated layout for every marker, so the map never falls back
	 * to getInfoContents.
	 */
	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() 
	{
        @Override
        public View getInfoWindow(Marker marker)
        {
        	View view = mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
            return view;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            return null;
        }
    };
    
    /**
     * Acts only when mMainNearStop is set and there is at least one stop; the queue is cleared
     * before the list is replaced so pending downloads for the old stops are dropped.
     */
    public void showOneStopActivity(Context context, String name, double lat, double log, ArrayList<StopInfo> stopInfos)
    {
    	try
    	{
    		if(mMainNearStop != null)
    		{
    			if(stopInfos != null && stopInfos.size() > 0)
    			{
    				Config.downloadEstimateTime.clearDownloadQueue();
    				mMainNearStop.resetNearStop(stopInfos);
    				mMainNearStop.startDownloadNearStop(lat, log);
    			}
    		}
    	}
    	catch(Exception e)
    	{
    	}
    }
	
    /**
     * Builds a confirm dialog with a translated message and custom title, hides the checkbox, and
     * stores the shown dialog so the button can dismiss it.
     */
    @SuppressLint("InflateParams")
	public void showNoStopOnMapAlertMessage(String chineseStr, String englishStr)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			 
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);
			
			TextView tvText = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
			tvText.setText(Translation.translation(mLanguage, chineseStr, englishStr));
			
			CheckBox cbConfirm = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
			cbConfirm.setVisibility(View.GONE);
			
			Button btnConfirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
			btnConfirm.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					dialog.dismiss();
				}
			});
			
			View customDialogView = mActivity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView) customDialogView.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
			builder.setCustomTitle(customDialogView);
			
			dialog = builder.show();
		}
		catch(Exception e)
		{
		}
	}
}
