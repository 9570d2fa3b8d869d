/*
 * Turns a dialogue result into a screen, and holds shared display helpers for bus, route and stop
 * data. showDetailInfo stores the activity, context and language on the instance and the direction
 * base in the static goBackBase. It then routes by intention type to a method that packs the
 * dialogue's coordinates, query and stops into an Intent for another activity. The static helpers
 * format arrival estimates, route directions, colors, distances and HH:MM times, and open map,
 * nearby, feedback and web views. The train-transfer path runs a background lookup and shows its
 * result in a dialog.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystemtou.adaptor.AdaptorNearStop;
import com.calretro.busquerysystemtou.adaptor.AdaptorRouteList;
import com.calretro.busquerysystemtou.adaptor.AdaptorTrainTransferType;
import com.calretro.busquerysystemtou.gps.GPSTracker;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.nearby.NearbyTypes;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemtou.recentinfo.RecentFeedbackAlertMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShowDetailInfo {
	
	/**
	 * Intent extra keys. Each value, including spellings such as Lagitude, is the exact key the
	 * receiving side must read, so changing one breaks the matching reader.
	 */
	public static final String ROUTE_ID = "RouteID";
	public static final String STOP_NAME = "StopName";
	public static final String STOPID = "StopID";
	public static final String GOBACK = "GoBack";
	public static final String LAGITUDE = "Lagitude";
	public static final String LOGITUDE = "Logitude";
	public static final String LAGITUDE2 = "Lagitude2";
	public static final String LOGITUDE2 = "Logitude2";
	public static final String STOPINFOLIST = "StopInfoList";
	public static final String FAVORITESTOPGROUPINDEX = "favoriteStopGroupIndex";	
	public static final String SHOWROUTESCHEDULE = "ShowSchedule";
	public static final String SHOWDETAILMARKERINFO = "DetailMarker";
	public static final String HIGHLIGHTMARKINDEX = "HighLightMark";
	public static final String SHOWINSTRUCTION= "ShowInstruction";
	public static final String SHOWTRANSFERROUTE = "ShowTransferRoute";
	public static final String TITLE = "Title";
	public static final String DM_RESPONSE = "DMResponse";
	public static final String QUERY = "Query";	
	public static final String GETONOFFSTOPID = "GetOnOffStopId";
	public static final String SHOWARRIVALTIMESTOPINFO = "ShowArrivalTimeStopInfo";
	public static final String SHOWLINE = "ShowLine";
		
	public static final String REQUESTSELECTEDMARKER = "RequestSelectedMarker";
	public static final String RETURNPOSITION = "ReturnPosition";
	public static final String EXTRAMSG = "ExtraMsg";
		
	public static final String SEARCHLOCATION = "SearchLocation";
	public static final String SEARCHLOCATIONONLY = "SearchLocationOnly";
	
	public static final String KEEPSNIPPET = "KeepSnippet";
	public static final String RADIUS = "Radius";
	public static final String BUSLOCATION = "BusLocation";	
	public static final String SHOWLOCATIONICON = "LocationIcon";	
	public static final String STOPNAMECONTAINMYLOCATION = "mylocation";

	public static final String AUTOZOOM = "AutoZoom";
	
	public static final String FOCUSLAGITUDE = "FocusLagitude";
	public static final String FOCUSLOGITUDE = "FocusLogitude";
	
	public static final String SHOWHORIZONTALROUTESTOP = "showhorizontalroutestop";
	public static final String SHOWROUTEPATH = "ShowRoutePath";
	
	public static final String POLYLINE = "PolyLine";
	public static final String POLYLINETYPES= "PolyLineTypes";
	public static final String BUSTRACKING = "BusTracking";
		
	/**
	 * Direction code treated as forward by the direction helpers. It is static and replaced by
	 * each showDetailInfo call, so every instance and static caller sees the latest value.
	 */
	public static String goBackBase = "0";
	
	public boolean refreshFlag = false;
	
	/**
	 * Seven status labels read by position. Codes -1 to -5 map to positions 0 to 4 through
	 * -1-time, position 5 is used for estimates under 30 seconds, and position 6 is the fallback
	 * when no other case gives text.
	 */
	public static String[] busStatusMsg = new String[]{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"};
	/**
	 * Same seven labels with a line break in each, for the circle variant. It must keep the length
	 * and order of busStatusMsg, because convertEstimateTimeCircle reads the same positions.
	 */
	public static String[] busStatusMsgCircle = new String[]{"未發\n車","不停\n靠","末班\n已過","今日\n停駛","未營\n運","即將\n進站","下載\n中"};
	
	public String mLanguage = "Zh_tw";
	
	public DialogueManager dialogueManager = null;
	public AdaptorArrivalBus adapterArrivalBus = null;
	public AdaptorNearStop adapterNearStop = null;
	public AdaptorRouteList adapterRouteList = null;
	
	public Context mContext = null;
	public Activity mActivity = null;
	
	/**
	 * Holds the train-transfer list dialog once showTrainTransferListView has shown it.
	 */
	Dialog dialogArrivalTimeList = null;
	
	/**
	 * Spinner shown by ProcessToNearestStationTask while the lookup runs. There is one field per
	 * instance, written in onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog barProgressDialog = null;
	
	/**
	 * Static value handed, with the coordinates, to the Gr call in
	 * ProcessToNearestStationTask.doInBackground. Changing it affects every later task.
	 */
	public static double NearestMRTDistance = 15000;
	
	/**
	 * Entry point for a dialogue result. It first stores its inputs, because the show methods read
	 * mContext and mLanguage from the instance and the direction helpers read goBackBase.
	 */
	public void showDetailInfo(Activity activity, Context context
			, ListView lvContent, DialogueManager dialogueManagerInput
			, String goBackBaseInput, String language){
		dialogueManager = dialogueManagerInput;
		goBackBase = goBackBaseInput;
		mContext = context;
		mActivity = activity;
		mLanguage = language;
				
		// dispatch by the intention type of the dialogue
		switch(dialogueManager.getIntentionType()){		
			case 0:
				showRouteStop(lvContent, dialogueManager);
				break;
			case 1:
				showRouteList(lvContent, dialogueManager);				
				break;
			case 2:
				showNearStop(lvContent, dialogueManager);
				break;
			case 3:				
				showArrivalBus(lvContent, dialogueManager);
				break;
			// Any intention type other than 0 to 3 goes here, and may still open a direction map
			// if the query reads as a from-to phrase.
			default:
				showUnknownType(lvContent, dialogueManager);
				break;				
		}
	}
	
	/**
	 * Opens ArrivalTimeActivity with the dialogue's coordinates, query, language and stop list;
	 * the list travels through the Serializable overload of putExtra.
	 */
	public void showArrivalBus(ListView lvContent, DialogueManager dialogueManager){
		ArrayList<StopInfo> stopInfoList = dialogueManager.getStopInfoList();
		// A null list is replaced by an empty one, so the receiving activity always finds the
		// extra.
		if(stopInfoList==null)
			stopInfoList = new ArrayList<StopInfo>();
		
		Intent intent = new Intent(mContext, ArrivalTimeActivity.class);
		intent.putExtra(ShowDetailInfo.LAGITUDE, dialogueManager.lat);
		intent.putExtra(ShowDetailInfo.LOGITUDE, dialogueManager.log);
		intent.putExtra(ShowDetailInfo.STOPINFOLIST, stopInfoList);
		intent.putExtra(ShowDetailInfo.QUERY, dialogueManager.query);
		intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
	}
	
	/**
	 * Same packing as showArrivalBus, but the target is RouteListActivity.
	 */
	public void showRouteList(ListView lvContent, DialogueManager dialogueManager){
		ArrayList<StopInfo> stopInfoList = dialogueManager.getStopInfoList();
		if(stopInfoList==null)
			stopInfoList = new ArrayList<StopInfo>();
		
		Intent intent = new Intent(mContext, RouteListActivity.class);
		intent.putExtra(ShowDetailInfo.LAGITUDE, dialogueManager.lat);
		intent.putExtra(ShowDetailInfo.LOGITUDE, dialogueManager.log);
		intent.putExtra(ShowDetailInfo.STOPINFOLIST, stopInfoList);
		intent.putExtra(ShowDetailInfo.QUERY, dialogueManager.query);
		intent.putExtra("Language", mLanguage);
		mContext.startActivity(intent);
	}
	
	/**
	 * Uses only the first stop in the list to pick the route and direction. The direction code is
	 * parsed to an int here, so a non-numeric code throws NumberFormatException. An empty list
	 * starts nothing.
	 */
	public void showRouteStop(ListView lvContent, DialogueManager dialogueManager){
		ArrayList<StopInfo> stopInfoList = dialogueManager.getStopInfoList();
		if(stopInfoList.size()>0){
			String routeID = stopInfoList.get(0).routeId;
			int go_back = Integer.parseInt(stopInfoList.get(0).goBack);
			
			Intent intent = new Intent(mContext, RouteStopActivity.class);
			intent.putExtra(ShowDetailInfo.GOBACK, go_back);
			intent.putExtra(ShowDetailInfo.ROUTE_ID, routeID);
			intent.putExtra(ShowDetailInfo.LAGITUDE, dialogueManager.lat);
			intent.putExtra(ShowDetailInfo.LOGITUDE, dialogueManager.log);	
			intent.putExtra("Language", mLanguage);
			mContext.startActivity(intent);


		}
		
	}
	
	/**
	 * Sends the near-stop map as a Serializable HashMap. A failure to start NearStopActivity is
	 * swallowed and the call returns silently.
	 */
	public void showNearStop(ListView lvContent, DialogueManager dialogueManager){
		HashMap stopInfoList = dialogueManager.getNearStopList();
		if(stopInfoList==null)
			stopInfoList = new HashMap();
		
		Intent intent = new Intent(mContext, NearStopActivity.class);
		intent.putExtra(ShowDetailInfo.LAGITUDE, dialogueManager.lat);
		intent.putExtra(ShowDetailInfo.LOGITUDE, dialogueManager.log);
		intent.putExtra(ShowDetailInfo.STOPINFOLIST, stopInfoList);
		intent.putExtra(ShowDetailInfo.QUERY, dialogueManager.query);
		intent.putExtra("Language", mLanguage);
		try{
			mContext.startActivity(intent);
		}catch(Exception e){
			
		}
		
	}

	/**
	 * Passes the dialogue query as speech input and no place coordinates. showLocationRoute then
	 * either opens the map app with MainActivity.mAddress or opens LocationRouteActivity with the
	 * dialogue's coordinates.
	 */
	public void showDirectionMap(ListView lvContent, DialogueManager dialogueManager){
		String fromStation = dialogueManager.fromStation;
		String toStation = dialogueManager.toStation;
	
		showLocationRoute(mContext, mLanguage, MainActivity.mAddress, dialogueManager.lat, dialogueManager.log, null, null, dialogueManager.query);
	}
	
	/**
	 * If the query reads as a from-to phrase, it is rewritten and shown as a direction map;
	 * otherwise IntroductionActivity shows the dialogue manager's response text.
	 */
	public void showUnknownType(ListView lvContent, DialogueManager dialogueManager){
		String toStation = reformQueryForDirectionMap(dialogueManager.query);
		if(toStation != null){
			// The rewritten text replaces the query on the shared dialogue manager, so later
			// readers of dialogueManager.query see the normalized form.
			dialogueManager.query = toStation;
			showDirectionMap(lvContent, dialogueManager);
		}else{
			Intent intent = new Intent(mContext, IntroductionActivity.class);
			intent.putExtra(ShowDetailInfo.DM_RESPONSE, dialogueManager.getResponse());
			intent.putExtra("Language", mLanguage);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Tries two patterns in order and returns the first match, rebuilt as an optional from-part
	 * plus the to-part; it returns null when neither matches. For 從A到B要搭什麼車 the first pattern
	 * gives group 1 A and group 2 B, so the result is 從A到B. For 到B alone, group 1 is empty and the
	 * result is 到B. Both groups are greedy and find is unanchored, so A到B到C splits at the last 到
	 * into A到B and C.
	 */
	public static String reformQueryForDirectionMap(String query){
		String pattern[] = {"從?(.*)到(.*)(?:要|有)(?:搭|做|坐)?什麼(?:車|公車)?","從?(.*)到(.*)"};
		String toStation = null;
		boolean matchFlag = false;
		for(int i=0;i<pattern.length;i++)
		{
			Pattern r = Pattern.compile(pattern[i]);
		    // 现在创建 matcher 对象
		    Matcher m = r.matcher(query);
		    if (m.find( )) {
		       String fromStation = "";
		       if(m.group(1).isEmpty()==false)
		    	   fromStation = "從"+m.group(1);
		       toStation = fromStation+"到" + m.group(2);
		       matchFlag = true;
		    }else {
		       toStation = null;
		    }
		    if(matchFlag)
		    	break;
		}
	    return toStation;
	}
	
	
	/**
	 * Below 60 the value is shown as whole seconds; otherwise it is rounded to the nearest minute.
	 * So 45 gives 45 with the seconds unit, 89 gives 1 minute (1.48 rounds down) and 90 gives 2
	 * minutes.
	 */
	public static String convertTimeUnit(int seconds){		
		if(seconds < 60){
			return seconds+Translation.translation("秒");
		}else{
			return String.valueOf((int)Math.round(seconds/60.0))+Translation.translation("分");
		}
	}
	
	/**
	 * Maps an estimate in seconds, or a negative status code, to display text. -99 becomes code -1
	 * once the download check for the flag passes. -1 to -5 pick positions 0 to 4, so -3 gives
	 * position 2. 0 to 29 gives position 5, and 30 and above is formatted by convertTimeUnit.
	 * Anything else, such as -98 or -99 before the download completes, falls back to position 6.
	 */
	public static String convertEstimateTime(int time, String containDownLoadFlag){
		if(time==-99 && Config.getDownloadComplete(containDownLoadFlag)){
			time = -1;
		}
		String estimateTimeStr = "";
		if(time<=-1 && time>=-5){
			int index = -1-time;
			estimateTimeStr = Translation.translation(busStatusMsg[index]);
		}else if(time<30 && time>=0){
			estimateTimeStr = Translation.translation(busStatusMsg[5]);
		}else if(time >=30){
			estimateTimeStr = convertTimeUnit(time);
		}
		if(estimateTimeStr.isEmpty())
			estimateTimeStr =  Translation.translation(busStatusMsg[6]);
		return 	estimateTimeStr;
	}
	
	/**
	 * Same mapping as convertEstimateTime, but over the line-broken labels. A caller's array is
	 * used instead only when it has exactly seven entries and a non-null first entry; any other
	 * array is ignored.
	 */
	public static String convertEstimateTimeCircle(int time, String containDownLoadFlag, String[] busStatusMsgArrayInput){
		String[] busStatusMsgCircleUserd = busStatusMsgCircle;
		if(busStatusMsgArrayInput!=null && busStatusMsgArrayInput.length == 7 && busStatusMsgArrayInput[0]!=null){
			busStatusMsgCircleUserd = busStatusMsgArrayInput;
		}
		if(time==-99 && Config.getDownloadComplete(containDownLoadFlag)){
			time = -1;
		}
		String estimateTimeStr = "";
		if(time<=-1 && time>=-5){
			int index = -1-time;
			estimateTimeStr = Translation.translation(busStatusMsgCircleUserd[index]);
		}else if(time<30 && time>=0){
			estimateTimeStr = Translation.translation(busStatusMsgCircleUserd[5]);
		}else if(time >=30){
			estimateTimeStr = convertTimeUnit(time);
		}
		if(estimateTimeStr.isEmpty())
			estimateTimeStr =  Translation.translation(busStatusMsgCircleUserd[6]);
		return 	estimateTimeStr;
	}
	
	/**
	 * Ignores status codes. 0 to 29 seconds gives the label at busStatusMsg position 5, 30 and
	 * above gives a converted duration, and every negative value gives the label at position 0.
	 */
	public static String convertEstimateTimeService(int time, String containDownLoadFlag){
		String estimateTimeStr = "";
		if(time<30 && time>=0){
			estimateTimeStr = Translation.translation("即將進站");
		}else if(time >=30){
			estimateTimeStr = convertTimeUnit(time);
		}
		if(estimateTimeStr.isEmpty())
			estimateTimeStr = Translation.translation("未發車");
		return 	estimateTimeStr;
	}

	/**
	 * Builds departure, direction word and destination, with the two ends swapped when the stop's
	 * direction differs from goBackBase. An unknown route gives an empty result, and a route with
	 * both names empty would produce only the spaced word, which is also reduced to empty.
	 */
	public static String getRouteDestination(StopInfo stopInfo){
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
		String showText = "";
		if(routeInfo!=null){
			if(stopInfo.goBack.equals(goBackBase))//equals go forward				
				showText = routeInfo.departure+" " + Translation.translation("往" ) + " " + routeInfo.destination;
			else				
				showText = routeInfo.destination+" " + Translation.translation("往" ) + " " +routeInfo.departure;
		}
		if(showText.equals(" " + Translation.translation("往" ) + " ")){
			showText = "";
		}
		return showText;
	}
	
	/**
	 * Gives the route's two end names without regard to direction. For ids starting with smr, each
	 * name is cut at its first ## (X##Y becomes X) and the two are joined with a dash. A null id
	 * or an unknown route returns empty.
	 */
	public static String getRouteDestination(String routId){
		RouteInfo routeInfo = null;
		String showText = "";
		if(routId!=null){
			routeInfo = ReadBusInfoDB.getRouteInfo(routId);
			if(routeInfo!=null && routeInfo.routeId.startsWith("smr")){
				//remove "##" and trailing part
				return routeInfo.departure.replaceAll("##.*", "")+" - "+
						routeInfo.destination.replaceAll("##.*", "");
			}
			if(routeInfo!=null){
				showText = routeInfo.departure+" " + Translation.translation("往" ) + " " + routeInfo.destination;
			}
		}		
		if(showText.equals(" " + Translation.translation("往" ) + " ")){
			showText = "";
		}
		return showText;		
	}
	
	public static String getRouteDestinationFinal(StopInfo stopInfo){
		return getRouteDestinationFinal(stopInfo, false);
	}
	
	public static String getRouteDestinationFinal(StopInfo stopInfo, boolean special){
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, special);
	}
	
	/**
	 * Shows only the end the vehicle heads to: the destination when goBack equals goBackBase,
	 * otherwise the departure. special swaps the direction word for an arrow. Ids starting with
	 * lon go to the London variant, and smr ids have their ## suffixes removed. An unknown route,
	 * or text that would be just the word and a space, becomes empty.
	 */
	public static String getRouteDestinationFinal(String routeId, String goBack, boolean special){
		if(routeId.startsWith("lon"))
			return getRouteDestinationFinalLondon(routeId, goBack, special);
		String moveCharacter = "";		
		if(special){
			moveCharacter = Translation.translation("→");
		}else{
			moveCharacter = Translation.translation("往" );
		}

		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		String showText = "";
		if(routeInfo!=null && routeInfo.routeId.startsWith("smr")){
			if(goBack.equals(goBackBase))//equals go forward				
				return moveCharacter + " " + routeInfo.destination.replaceAll("##.*", "");
			else				
				return moveCharacter + " " +routeInfo.departure.replaceAll("##.*", "");
		}
		
		if(routeInfo!=null){
			if(goBack.equals(goBackBase))//equals go forward				
				showText = moveCharacter + " " + routeInfo.destination;
			else				
				showText = moveCharacter + " " +routeInfo.departure;
		}
		if(showText.equals(moveCharacter + " ")){
			showText = "";
		}
		return showText;
	}
	
	//London routes take destination and departure names from their stops
	public static String getRouteDestinationFinalLondon(StopInfo stopInfo, boolean special){
		return getRouteDestinationFinalLondon(stopInfo.routeId, stopInfo.goBack, special);		
	}
	
	/**
	 * Counts direction 0 and direction 1 stops. The destination becomes the name at index
	 * go0Count-1 and the departure the name of the last stop, which relies on direction 0 stops
	 * coming first in the list from ReadStopInfo. With 5 direction 0 and 4 direction 1 stops,
	 * destination is index 4 and departure index 8. The route's own names stay when a direction
	 * has no stops, and any exception, such as an unknown route, yields an empty string.
	 */
	public static String getRouteDestinationFinalLondon(String routeId, String goBack, boolean special){
		String moveCharacter = "";	
		String showText = "";
		try{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			String destinationName = routeInfo.destination;
			String departureName = routeInfo.departure;
			ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeInfo.routeId);
			int go0Count = 0, go1Count = 0;
			for(int i=0;i<stopInfos.size();i++){
				if(stopInfos.get(i).goBack.equals("0"))
					go0Count++;
				if(stopInfos.get(i).goBack.equals("1"))
					go1Count++;
			}
			if(go0Count>0)
				destinationName = stopInfos.get(go0Count-1).name();
			if(go1Count>0)
				departureName = stopInfos.get(stopInfos.size()-1).name();
			
			if(special){
				moveCharacter = Translation.translation("→");
			}else{
				moveCharacter = Translation.translation("往" );
			}
			
			if(routeInfo!=null){
				if(goBack.equals(goBackBase))//equals go forward				
					showText = moveCharacter + " " + destinationName;
				else				
					showText = moveCharacter + " " +departureName;
			}
			
			if(showText.equals(moveCharacter + " ")){
				showText = "";
			}
		}catch(Exception e){
			
		}
		return showText;
	}

	/**
	 * Formats a distance in meters, switching to miles when the stored unit preference is mile.
	 * 1000 becomes 0.62137 miles, rounded to 0.62 and printed as 0.62 with the mile suffix. In
	 * meters, 1234.6 prints as 1235 with the meter suffix.
	 */
	public static String resolveDisplayUnit(String language, double distance){
		String recentDisplayUnit = RecentDisplayUnit.readRecentLanguage();
		if(recentDisplayUnit!=null && recentDisplayUnit.equals("mile")){
			double mile = distance*0.00062137;
			try{
				DecimalFormat df = new DecimalFormat("#.##");    
				// Where the default locale uses a comma as decimal separator, the formatted text
				// does not parse back as a double. The catch then keeps the unrounded value, and
				// the %.2f below still rounds it for display.
				mile = Double.valueOf(df.format(mile));   
			}catch(Exception e){
				//dont care			
			}
			return String.format("%.2f", mile)+translation(language,"英哩", "mi");
		}
		return String.format("%.0f", distance)+translation(language,"公尺", "m");
	}
	
	/**
	 * English text is chosen only when language equals en ignoring case; every other value,
	 * including en_US, gets the Chinese text, and a null language throws.
	 */
	public static String translation(String language, String chineseValue, String otherValue){
		if(language.toLowerCase().equals("en"))
			return otherValue;	
		return chineseValue;
	}
	
	/**
	 * Shows the image with a fade in, a hold and a fade out, using a repeat count of 1 on the set.
	 * Without animate: a 1000 ms fade in, then a fade out starting at 3000+1000 = 4000 ms and
	 * lasting 1000 ms. With animate: a 500 ms fade in, then a fade out starting at 1500+500 = 2000
	 * ms and lasting 500 ms.
	 */
	public static void animate(final ImageView imageView, final int imageResId, boolean fast, boolean animate) {
		int duration = 3000;
		int fadein = 500;
		int fadeout = 1000;
		
		if(animate){
			duration = 1500;
			fadeout = 500;
		}else{
			fadein = 1000;
		}

	    try{
	    	imageView.setVisibility(View.INVISIBLE);
	    	imageView.setImageResource(imageResId);
		    
		    Animation in = new AlphaAnimation(0.0f, 1.0f);
		    in.setInterpolator(new DecelerateInterpolator());
		    in.setDuration(fadein);
	
		    Animation out = new AlphaAnimation(1.0f, 0.0f);
		    out.setInterpolator(new AccelerateInterpolator());
		    out.setStartOffset(duration + fadein);
		    out.setDuration(fadeout);
	
		    AnimationSet animation = new AnimationSet(false);
		    animation.addAnimation(in);
		    animation.addAnimation(out);
		    animation.setRepeatCount(1);
		    imageView.setAnimation(animation);
		
		    animation.setAnimationListener(new Animation.AnimationListener() {    
			    @Override
			    public void onAnimationStart(Animation animation) {}
			    @Override
			    public void onAnimationRepeat(Animation animation) {}
	
			    @Override
			    public void onAnimationEnd(Animation animation) {}
		    });
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Two entries match on route, stop location and direction; stopId is not compared, so entries
	 * with the same location but different stop ids count as the same.
	 */
	public static boolean checkExistStopInfo(ArrayList<StopInfo> stopInfoList, StopInfo checkStopInfo){
		for(StopInfo stopinfo:stopInfoList){
			if(stopinfo.routeId.equals(checkStopInfo.routeId)
					&& stopinfo.stopLocationId.equals(checkStopInfo.stopLocationId)
					&& stopinfo.goBack.equals(checkStopInfo.goBack)){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Applies text and background colors, trying these sources in order: the user's custom pair,
	 * fixed white on red for lon routes, the route's own color, and colors packed into the company
	 * name. Returns false when none applies or any step throws, such as an unknown route reaching
	 * routeInfo.color or an unparseable color string.
	 */
	public static boolean formatRouteColor(TextView textView, String routeId){
		RouteInfo routeInfo;
		try {
			routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			Integer[] colors = RecentCustomRouteColor.getRouteColor(routeId);
			if(colors!=null){
				textView.setTextColor(colors[0]);
				textView.setBackgroundColor(colors[1]); 
				return true;
			}
			if(routeId.startsWith("lon")){
				textView.setTextColor(Color.parseColor("#ffffff"));
				textView.setBackgroundColor(Color.parseColor("#ff0000")); 
				return true;
			}
			
			String color = routeInfo.color;			
			if(color!=null){
				// Only exactly #ffffff, in any case, gets black text; a near-white background such
				// as #fffff0 still gets white text.
				color = color.toLowerCase().equals("#ffffff")?"#000000":"#ffffff";
				textView.setTextColor(Color.parseColor(color));
				textView.setBackgroundColor(Color.parseColor(routeInfo.color)); 
				return true;
			}
			
			String company = routeInfo.getCompanyName();
			if(company!=null && company.isEmpty()==false){
				// The company name is split on #. Name#ff0000 gives a #ff0000 background with
				// white text. Name#ff0000#ffff00 gives a #ff0000 background and #ffff00 text. A
				// name with no # falls back to the company colors from the database, which must be
				// stored without the leading #. Other piece counts apply nothing.
				String[] colorsName = company.split("#");				

				if(colorsName.length==2){				
					color = "#"+colorsName[1];
					color = color.toLowerCase().equals("#ffffff")?"#000000":"#ffffff";					
					textView.setTextColor(Color.parseColor(color));
					textView.setBackgroundColor(Color.parseColor("#"+colorsName[1]));
					return true;
				}else if(colorsName.length==3){
					textView.setTextColor(Color.parseColor("#"+colorsName[2]));
					textView.setBackgroundColor(Color.parseColor("#"+colorsName[1]));
					return true;
				}
				else if(colorsName.length==1){
					String compalyRouteColor = ReadBusInfoDB.getCompanyRouteColor(routeId);
					String compalyRouteColorText = ReadBusInfoDB.getCompanyRouteTextColor(routeId);

					if(compalyRouteColor==null || compalyRouteColorText==null 
							|| compalyRouteColor.isEmpty() || compalyRouteColorText.isEmpty())
						return false;
					textView.setTextColor(Color.parseColor("#"+compalyRouteColorText));
					textView.setBackgroundColor(Color.parseColor("#"+compalyRouteColor));
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Same decision order as formatRouteColor, but returns the pair as [text, background],
	 * starting from #55aabb text on a #ffffff background. A custom pair is returned as stored. A
	 * failure or an unmatched company format returns whatever the pair held at that point.
	 */
	public static Integer[] getRouteColor(String routeId){
		RouteInfo routeInfo;
		Integer[] returnColor = new Integer[2];
		String color = null;
		try {
			returnColor[0] = Color.parseColor("#55aabb");
			returnColor[1] = Color.parseColor("#ffffff");

			routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			Integer[] customColor = RecentCustomRouteColor.getRouteColor(routeId);
			if(customColor!=null){
				return customColor;
			}
			if(routeId.startsWith("lon")){
				returnColor[0] = Color.parseColor("#ffffff");
				returnColor[1] = Color.parseColor("#ff0000"); 
				return returnColor;
			}
			
			color = routeInfo.color;
			if(color!=null){
				color = color.toLowerCase().equals("#ffffff")?"#000000":"#ffffff";
				returnColor[0] = Color.parseColor(color);
				returnColor[1] = Color.parseColor(routeInfo.color); 
				return returnColor;
			}
			
			String company = routeInfo.getCompanyName();
			if(company!=null && company.isEmpty()==false){
				String[] colorsName = company.split("#");				

				if(colorsName.length==2){				
					color = "#"+colorsName[1];
					color = color.toLowerCase().equals("#ffffff")?"#000000":"#ffffff";					
					returnColor[0]=Color.parseColor(color);
					returnColor[1]=Color.parseColor("#"+colorsName[1]);
				}else if(colorsName.length==3){
					returnColor[0]=Color.parseColor("#"+colorsName[2]);
					returnColor[1]=Color.parseColor("#"+colorsName[1]);
				}
				else if(colorsName.length==1){
					String compalyRouteColor = ReadBusInfoDB.getCompanyRouteColor(routeId);
					String compalyRouteColorText = ReadBusInfoDB.getCompanyRouteTextColor(routeId);

					if(compalyRouteColor==null || compalyRouteColorText==null 
							|| compalyRouteColor.isEmpty() || compalyRouteColorText.isEmpty())
						return returnColor;
					returnColor[0]=Color.parseColor("#"+compalyRouteColorText);
					returnColor[1]=Color.parseColor("#"+compalyRouteColor);
				}
			}
		} catch (Exception e) {
		}
		return returnColor;
	}

	
	/**
	 * Accepts a timestamp only when it has at least 19 characters and its first 19, with T
	 * replaced by a space, parse as yyyy-MM-dd HH:mm:ss in Taipei time. It must also lie within
	 * 1200 seconds (20 minutes) of now in either direction. Characters after the 19th, such as a
	 * zone offset or fraction, are ignored. Shorter or empty strings, parse failures and null
	 * input all give false.
	 */
	public static boolean checkUpdateTime(String newestUpdateTime){
		boolean updateTimeLegal = false;		
		try{
			if(newestUpdateTime.isEmpty()==false){
				ReadBusInfoDB.log("**** newestBusNearStopUpdateTime: "+newestUpdateTime);
				Date now = new Date();
				if(newestUpdateTime.length()>18){
					newestUpdateTime = newestUpdateTime.substring(0, 19);
					newestUpdateTime = newestUpdateTime.replace("T", " ");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// 時區轉換(從這邊可以看出SimpleDateFormat包含時區問題，所以會需要使用TimeZone指定時區)
					sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
					try{
						Date updateTime = sdf.parse(newestUpdateTime);
						updateTimeLegal = true;	
						long diff = updateTime.getTime()-now.getTime();
						int delaySecond = (int)diff/1000;
						if(delaySecond<0)
							delaySecond *= -1;
						if(delaySecond > 1200 ){
							ReadBusInfoDB.log("**** newestUpdateTime is out-of-date from now!");
							updateTimeLegal = false;	
						}
					} catch (ParseException e) {
						updateTimeLegal = false;	
						e.printStackTrace();
					}				
				}
			}
		}catch(Exception e){
			updateTimeLegal = false;	
		}
		
		return updateTimeLegal;
	}
	  
	
	/**
	 * Scales a dp value by the display density and truncates the result, so 15 at density 1.5
	 * gives 22 (22.5 truncated). If the resources cannot be read, the value is returned unscaled.
	 */
	public static int toPixel(Context context, int orginalPixel){
		float logicalDensity;
		try {
		      logicalDensity = context.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			return orginalPixel;
		}
		return (int) (orginalPixel * logicalDensity);
	  }

	/**
	 * Returns the first address line of the first geocoder result for the point, or an empty
	 * string when there is no result or the lookup throws. Geocoder.getFromLocation is
	 * synchronous, so the calling thread waits for it.
	 */
	public static String getAddress(Context context, String language, double lat, double log) {  
		String address = "";
		    try {
		        Geocoder coder = new Geocoder(context);
		        List<Address> addresses = null;
		        addresses = coder.getFromLocation(lat, log, 1);
		        if (null != addresses && addresses.size() > 0) {
		            Address a = addresses.get(0);
					address = a.getAddressLine(0);
		       }
		    } catch (Exception  exce) {
		    	
		    } 
		    
		    return address;		
	}

	public static void showLocationRoute(Context context, String language, String address,
			Double lat, Double lon, Double placeLat, Double placeLon){
		showLocationRoute(context, language, address, 
				lat, lon, placeLat, placeLon, null);
	}
	
	/**
	 * Chooses between handing the route to an external map app and opening LocationRouteActivity.
	 * The external path runs for the address USELATLOGGOOGLEMAP, or when the API flag is off and
	 * the direction type is not 1. There, with a destination point, both ends are geocoded.
	 * Addresses are used when the config prefers them and both were found, or when either point is
	 * 0,0; otherwise the points go as lat,lon text. Without a destination only the address is
	 * passed. Every exception, including unboxing a null coordinate, is swallowed.
	 */
	public static void showLocationRoute(Context context, String language, String address,
			Double lat, Double lon, Double placeLat, Double placeLon, String userSpeechInput){
		try{
			if(address.equals("USELATLOGGOOGLEMAP") 
					|| (!Config.enableAPIFlag && Config.googleDirectionType!=1)){
				if(placeLat!=null && placeLon!=null){
					String startAddress = getAddress(context, language, lat, lon);					
					String destAddress = getAddress(context, language, placeLat, placeLon);					
					if(Config.bUseAddressInGoogleMap && !startAddress.isEmpty() 
							&& !destAddress.isEmpty()){
						LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context,						
								startAddress,destAddress);
					}else if((placeLat==0.0 && placeLon==0.0) || (lat==0.0 && lon==0.0)){
						LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, 
								startAddress,destAddress);
					}else{						
						LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, 
								lat+","+lon,placeLat+","+placeLon);
					}
				}else{
					LocationRouteActivity.showGoogleLocationRouteUseGoogleMapApp(context, address);				
				}
			}else{
				// LocationRouteActivity receives the start point, the address, the optional
				// destination point and the speech input; ALTERNATIVE is always false from this
				// path.
				Intent intent = new Intent(context, LocationRouteActivity.class);
				intent.putExtra("lagitude", lat);
				intent.putExtra("logitude", lon);
				intent.putExtra("address", address);
				if(placeLat!=null && placeLon!=null){
					intent.putExtra("placelagitude", placeLat);
					intent.putExtra("placelogitude", placeLon);
				}	
				if(userSpeechInput!=null){
					intent.putExtra("speechinput", userSpeechInput);
				}
				intent.putExtra("ALTERNATIVE", false);
				intent.putExtra("Language", language);
				context.startActivity(intent);
			}
		}catch(Exception e){
			
		}
	}	
	
	/**
	 * True only when getprop returns a non-empty value for this property; a null from
	 * getSystemProperty counts as empty.
	 */
	public static boolean isMiUi(){
		return !TextUtils.isEmpty(ShowDetailInfo.getSystemProperty("ro.miui.ui.version.name"));
	}

	/**
	 * Runs the getprop shell command and returns its first output line. It returns null when the
	 * command prints nothing or an IOException occurs. The reader is closed in the try and again
	 * in finally, and closing an already closed BufferedReader does nothing.
	 */
	public static String getSystemProperty(String propName){
		String line;
		BufferedReader input = null;
		try
		{
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(
					new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		}
		catch (IOException ex)
		{
			return null;
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return line;
	}
	
	/**
	 * Opens NearbyActivity in map mode. index selects a name from NearbyTypes.AllTypeName, which
	 * is sent as the query, so an index outside that array throws and nothing starts.
	 */
	public static void showNearbyInfoOnMap(Context context, int index, String language, String landmarkTitle
			, double lat, double log, int radius, String instruction){
		try{
			Intent intent = new Intent(context, NearbyActivity.class);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("Language", language);
			intent.putExtra(ShowDetailInfo.TITLE, landmarkTitle);
			intent.putExtra("ShowOnMap", "1");
			intent.putExtra("showInstruction", instruction);
			intent.putExtra("query", NearbyTypes.AllTypeName[index]);
			intent.putExtra("RADIUS", radius);
			context.startActivity(intent);	   
		 }catch(Exception e){
			 
		 }
	}	
	
	public static void showFeedback(Context context, String language){
		try{
			Intent intent = new Intent(context, FeedbackActivity.class);		
			intent.putExtra("Language", language);	
			context.startActivity(intent);	   
		 }catch(Exception e){
			 
		 }
	}
	
	/**
	 * One of the thin wrappers that fix a nearby type, a radius and a bilingual on-map hint.
	 * Bikes, taxi stands and luggage use 1000, bus positions 5000 and traffic cameras 10000.
	 */
	public static void showNearbyBikeInfo(Context context, String language, String landmarkTitle
			, double lat, double log){
		try{
			 showNearbyInfoOnMap(context, NearbyTypes.bikeIndex, language, landmarkTitle,
		    				lat, log, 1000,
		    				Translation.translation(language, "移動或縮放地圖再點選一個腳踏車租借點", 
		    	        			"Scale or move the map and click a bike station"));
		 }catch(Exception e){
			 
		 }
	}		
	
	public static void showNearbyTaxiStandInfo(Context context, String language, String landmarkTitle
			, double lat, double log){
		try{
			 showNearbyInfoOnMap(context, NearbyTypes.taxiStandIndex, language, landmarkTitle,
		    				lat, log, 1000,
		    				Translation.translation(language, "移動或縮放地圖再點選一個計程車招呼站", 
		    	        			"Scale or move the map and click a taxi stand"));
		 }catch(Exception e){
			 
		 }
	}		
	
	/**
	 * Bus positions use a wider radius of 5000 than the station wrappers.
	 */
	public static void showNearbyBusPositionInfo(Context context, String language, String landmarkTitle
			, double lat, double log){
		try{
			 showNearbyInfoOnMap(context, NearbyTypes.buspositionIndex, language, landmarkTitle,
		    				lat, log, 5000,
		    				Translation.translation(language, "移動或縮放地圖再點選公車看訊息", 
		    	        			"Scale or move map or click a bus"));
		 }catch(Exception e){
			 
		 }
	}		
	
	/**
	 * Traffic cameras use the widest radius, 10000.
	 */
	public static void showNearbyTrafficInfo(Context context, String language, String landmarkTitle
			, double lat, double log){
		try{
			 showNearbyInfoOnMap(context, NearbyTypes.highwayIndex, language, landmarkTitle,
		    				lat, log, 10000,
		    				Translation.translation(language, "移動或縮放地圖再點選一個攝影機", 
		    	        			"Scale or move the map and click a camera"));
		 }catch(Exception e){
			 
		 }
	}		
	
	public static void showNearbyLuggageInfo(Context context, String language, String landmarkTitle
			, double lat, double log){
		try{
			 showNearbyInfoOnMap(context, NearbyTypes.luggageIndex, language, landmarkTitle,
		    				lat, log, 1000,
		    				Translation.translation(language, "移動或縮放地圖再點選一個行李寄放站", 
		    	        			"Scale or move the map and click a locker station"));
		 }catch(Exception e){
			 
		 }
	}		
	
	/**
	 * Routes from the device's position to the given point. The address argument travels on as
	 * speech-input text, while showLocationRoute receives the marker USELATLOG, which does not
	 * equal the external-map marker.
	 */
	public static void showDirectionPlanFromCurrentLocation(Context context, 
			String language, double lat, double log, String address){

		showDirectionPlanFromCurrentLocationWithFlag(context, 
				language, lat, log, address, false, true);
	}
	
	/**
	 * When origin is false, the GPS is not read and the current point stays 0.0,0.0. reverse swaps
	 * the ends, so the route runs from the given point to the current one. A GPS that cannot give
	 * a location also leaves 0.0,0.0, and an enabled simulated location in MainActivity replaces
	 * the real fix before it is read.
	 */
	public static void showDirectionPlanFromCurrentLocationWithFlag(Context context, 
			String language, double lat, double log, String address, boolean reverse, boolean origin){
		double currentlat = 0.0, currentLog = 0.0;
		try{
			if(origin){
				GPSTracker gps = new GPSTracker(context,
						null);
				if(MainActivity.mUseSimulatedMyLocation)
	   				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
				// check if GPS enabled		
				if (gps.canGetLocation()) {
					currentlat = gps.getLatitude();
					currentLog = gps.getLongitude();
				}
				// stop using GPS listener
				gps.stopUsingGPS();
			}
			if(reverse){
				showLocationRoute(context, language, "USELATLOG", lat, log, currentlat, currentLog, address);
			}else{
				showLocationRoute(context, language, "USELATLOG", currentlat, currentLog, lat, log, address);
			}
		}catch(Exception e){
			
		}

	}		
	
	/**
	 * Always hands the external map app coordinate text for both ends, as lat,log pairs, even when
	 * no fix was available and the start is 0.0,0.0.
	 */
	public static void showDirectionPlanFromCurrentLocationGoogleMap(Context context, 
			String language, double lat, double log, String address){
		double currentlat = 0.0, currentLog = 0.0;
		try{
			GPSTracker gps = new GPSTracker(context,
					null);
			if(MainActivity.mUseSimulatedMyLocation)
   				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			// check if GPS enabled		
			if (gps.canGetLocation()) {
				currentlat = gps.getLatitude();
				currentLog = gps.getLongitude();
			}
			// stop using GPS listener
			gps.stopUsingGPS();
			LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context,				
					currentlat+","+currentLog, lat+","+log);
		}catch(Exception e){
			
		}
	}	
	
	/**
	 * Converts HH:MM to minutes since midnight, so 08:05 gives 485. Anything without exactly one
	 * colon, such as 08:05:00, or with non-numeric parts gives 0, which is why callers cut strings
	 * to five characters first.
	 */
	public static int hhmmToMinute(String timeStr){
        try{
                String tokens[] = timeStr.split(":");
                if(tokens.length==2)
                        return Integer.parseInt(tokens[0])*60+Integer.parseInt(tokens[1]);
        }catch(Exception e){
        }

        return 0;
}

	/**
	 * Adds minutes to an HH:MM time and takes 24 off the hour once it reaches 24. For 23:50 plus
	 * 20, the total is 1450 minutes, which is hour 24 and minute 10, printed as 00:10.
	 */
	public static String timeAdd(String base, int security){
		int totalMin = hhmmToMinute(base);
		totalMin += security;
		int hour = totalMin/60;
		int minute = totalMin - hour*60;
		if(hour>=24)
			hour -= 24;
		return String.format("%02d", hour)+":"+String.format("%02d", minute); 
	}
	
	/**
	 * Returns the seconds from base to target, both cut to HH:MM, wrapping past midnight. 23:30 to
	 * 00:15 is -1395 minutes plus 1440, so 45 minutes or 2700 seconds. Equal times give 0, not a
	 * full day.
	 */
	public static int diffHHMM(String baseTime, String targetTime){
		try{
			if(baseTime.length()>5)
				baseTime = baseTime.substring(0,5);
			if(targetTime.length()>5)
				targetTime = targetTime.substring(0,5);
			int baseTimeMinute = hhmmToMinute(baseTime);
			int targetTimeMinute = hhmmToMinute(targetTime);
			int diff = targetTimeMinute - baseTimeMinute;
			if(diff<0)
				diff += 24*60;
			return diff*60;
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Returns the signed difference in minutes, not seconds, with no midnight wrap, so 23:30 to
	 * 00:15 gives -1395.
	 */
	public static int diffHHMMReal(String baseTime, String targetTime){
		try{
			if(baseTime.length()>5)
				baseTime = baseTime.substring(0,5);
			if(targetTime.length()>5)
				targetTime = targetTime.substring(0,5);
			int baseTimeMinute = hhmmToMinute(baseTime);
			int targetTimeMinute = hhmmToMinute(targetTime);
			return targetTimeMinute - baseTimeMinute;
		}catch(Exception e){
			return 0;
		}
	}


	/**
	 * Sorts stops in place by estimate, with real estimates first. -98 is parked at 99999 and,
	 * when it has a platform value, compared by the seconds until that time. Other negative codes
	 * get 999999 added, so -1 becomes 999998 and sorts after them. Both shifts are undone after
	 * sorting, so callers see the original codes.
	 */
	public static void sortEstimateTime(final ArrayList<StopInfo> stopInfoList){
		try{
			Date date = new Date();
			// Current local time as HH:MM, used inside the comparator against each platform time.
			String curTime = String.format("%02d", date.getHours())+":"+
					String.format("%02d", date.getMinutes());			
			// shift -98 and other negative states behind the real estimates
			for(StopInfo stopInfo:stopInfoList){
				if(stopInfo.estimateTime==-98){
					stopInfo.estimateTime = 99999;
					continue;
				}
				if(stopInfo.estimateTime<0)
					stopInfo.estimateTime += 999999;				
			}
			
			Collections.sort(stopInfoList, new Comparator<StopInfo>(){
				@Override
				public int compare(StopInfo arg0, StopInfo arg1) {
					int diff0 = arg0.estimateTime;
					int diff1 = arg1.estimateTime;
					// A parked entry with a platform value is ranked by diffHHMM from now, read as
					// an HH:MM time. A platform of 10:30 seen at 10:00 ranks as 1800 seconds among
					// the real estimates; without a platform it stays at 99999.
					if(diff0 == 99999 && (arg0.platform!=null && !arg0.platform.isEmpty())){
						diff0 = diffHHMM(curTime, arg0.platform);
					}
					if(diff1 == 99999 && (arg1.platform!=null && !arg1.platform.isEmpty())){
						diff1 = diffHHMM(curTime, arg1.platform);
					}				
					if(diff0>diff1){
						return 1;
					}
					if(diff0<diff1){
						return -1;
					}
					return 0;
				}
			}) ;
			
			for(StopInfo stopInfo:stopInfoList){
				// 99999 marks a former -98, and values above 900000 are former negative codes
				// returned to their originals.
				if(stopInfo.estimateTime==99999 ){
					stopInfo.estimateTime = -98;
					continue;
				}
				if(stopInfo.estimateTime>900000){
					stopInfo.estimateTime -= 999999;
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Reads the current position, or 0.0,0.0 without a fix. It then opens the train-transfer menu
	 * titled with the translated current-location label, with no exception type and request code
	 * 0.
	 */
	public void showTrainTransferMenuFromCurrentLocation(String language, Activity activity, Context context){
		try{		
			GPSTracker gps = new GPSTracker(context,
					null);
			if(MainActivity.mUseSimulatedMyLocation)
   				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			double currentlat = 0.0, currentLog = 0.0;
			// check if GPS enabled		
			if (gps.canGetLocation()) {
				currentlat = gps.getLatitude();
				currentLog = gps.getLongitude();
			}		 
			// stop using GPS listener
			gps.stopUsingGPS();
			showTrainTransferMenu(language, activity, context, 
					currentlat, currentLog, Translation.translation(language, "目前位置","Current Location"), null, 0);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Starts the background nearest-station lookup; the result dialog appears later, from
	 * onPostExecute on the UI thread.
	 */
	public void showTrainTransferMenu(String language, Activity activity, Context context, double lat, double log, String title, 
			String exceptionType, int requestCode){
		new ProcessToNearestStationTask(language, activity, context, lat, log, title, exceptionType, requestCode).execute();
	}
	
	/**
	 * Carries its own language, activity and context, which shadow the outer instance's fields of
	 * the same names, so the dialog uses the values given to showTrainTransferMenu. It does share
	 * the outer barProgressDialog.
	 */
	private class ProcessToNearestStationTask extends AsyncTask<Void, Void, JSONObject> {
		double mLat=0;
		double mLog=0;
		Activity mActivity = null;
		Context mContext = null;
		String mTitle = null;
		int mRequestCode = 0;
		String mLanguage = null;
		String mExceptionType = null;
		
		public ProcessToNearestStationTask(String language,Activity activity, Context context, double lat, double log, String title, 
				String exceptionType, int requestCode){
			mLat = lat;
			mLog = log;
			mActivity = activity;
			mContext = context;
			mTitle = title;
			mLanguage = language;
			mExceptionType =  exceptionType;
			mRequestCode = requestCode;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Indeterminate spinner with no title or message, shown on a transparent window with
			// its content replaced by the progress_bar layout.
			barProgressDialog = ProgressDialog.show(mContext,
                    null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
	                new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// GetTRAInfo's result, or an empty object when it returns null, is passed with the
			// coordinates and NearestMRTDistance into the Gr call. Whenever this method returns,
			// its result is non-null.
			JSONObject jsonObj = null;			
			jsonObj = GetTRAInfo.getNearestStation(mLat, mLog);
			if(jsonObj==null){
				jsonObj = new JSONObject();
			}
			Gr.getMRTNearestStation(mLat, mLog, jsonObj, NearestMRTDistance);
			return jsonObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// The spinner is dismissed before the list is built, so it goes away even when
				// showing the list fails; dismiss errors are ignored.
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			if(result == null)
				return;
			
			try{				

				// The title wraps mTitle in the depart-from phrase of the chosen language.
				showTrainTransferListView(mLanguage, mActivity, mContext, 
						Translation.translation(mLanguage, "從"+mTitle+"出發", "Depart from "+mTitle), 
						result, mLat, mLog, mExceptionType, mRequestCode);
			}catch(Exception e){
				
			}		
		}		
	}		
	
	/**
	 * Shows a dialog listing transfer options built by AdaptorTrainTransferType from the lookup
	 * result, under a custom title bar colored by Config.getTitleColor. The shown dialog is kept
	 * in dialogArrivalTimeList, and any failure is swallowed.
	 */
	public void showTrainTransferListView(final String language, final Activity activity, final Context context, final String title, 
			final JSONObject result, final double lat, final double log, String exceptionType, int requestCode){
		try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AdaptorTrainTransferType adaptor = 
					new AdaptorTrainTransferType(activity, context, language, result, lat, log, exceptionType, requestCode);
			
			LayoutInflater inflater = activity.getLayoutInflater();
			final View addView = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
		   	builder.setView(addView);		   	
		   	ListView lvStopScheduleArrivalTimeList = (ListView)addView.findViewById(R.id.lvStopScheduleArrivalTimeList);
		   	lvStopScheduleArrivalTimeList.setAdapter(adaptor);
		   	
		   	LayoutInflater inflater2 = activity.getLayoutInflater();
		   	final View titleCustom = inflater2.inflate(R.layout.custom_title_busschedule, null);
		   	LinearLayout layoutCustomDialogTitle = (LinearLayout)titleCustom.findViewById(R.id.layoutCustomDialogTitle);		   	
		   	TextView tvCustomTitle = ((TextView)titleCustom.findViewById(R.id.tvCustomTitle));
		   	layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(context));
		   	tvCustomTitle.setText(title);

		   	builder.setCustomTitle(titleCustom);
			dialogArrivalTimeList = builder.show();				
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Opens the URL returned by the Gr call with ACTION_VIEW. A null or empty URL starts nothing,
	 * and failures are swallowed.
	 */
	public static void bookingLuggage(Context context, String language, String landmarkTitle
			, double lat, double log){
		try{
			String bookingUrl = Gr.getLaLaLockerStoreUrl(
					language,
	        		landmarkTitle, lat, log);
			if(bookingUrl!=null && !bookingUrl.isEmpty()){
				Intent intent = new Intent(Intent.ACTION_VIEW, 
	            		Uri.parse(bookingUrl));
				context.startActivity(intent);
			}
		 }catch(Exception e){
			 
		 }
	}

	/**
	 * Needs an instance because wvClient is an instance field; each call creates a fresh
	 * ShowDetailInfo just for this WebView.
	 */
	public static void showWebView(WebView webView, String url){		
		ShowDetailInfo showDetailInfo = new ShowDetailInfo();
		showDetailInfo.showWebViewInside(webView, url);
	}
	
	/**
	 * Loading the URL and returning true keeps every followed link inside the same WebView instead
	 * of handing it to another app.
	 */
	WebViewClient wvClient = new WebViewClient()
    {
        @Override
        public void onLoadResource(WebView view, String url)
        {
        }
        
        //在webView 中相應事件
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,String url)
        {          
        	view.loadUrl(url);
            return true;
        }        
        
        //網頁載入完成調用的方法
        @Override
        public void onPageFinished(WebView view,String url)
        {        	
            super.onPageFinished(view, url);
        }
     
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
        {
        }
};
	
	/**
	 * A null URL leaves the view untouched. Built-in zoom with display controls off gives pinch
	 * zoom without on-screen buttons. Wide viewport with overview mode fits the page to the view
	 * width.
	 */
	public void showWebViewInside(WebView webView, String url){
		if(url==null)
			return;
		try{
	        WebSettings webSettings = webView.getSettings();           //get WebView Settings
	        webSettings.setJavaScriptEnabled(true);	                     //啟用JavaScript
	        webSettings.setBuiltInZoomControls(true);					// 要加這行才會有縮放的小圖示
	        webSettings.setDisplayZoomControls(false);
	        webSettings.setLoadWithOverviewMode(true);	  //Make the url fit in the page     
	        webSettings.setUseWideViewPort(true);       
	        webSettings.setDomStorageEnabled(true);
	        //set control of page
	        webView.setWebChromeClient(new WebChromeClient());
	        webView.setWebViewClient(wvClient);
	        webView.loadUrl(url);
		}catch(Exception e){
			
		}
	}

	/**
	 * Linear search over the route's stops in both directions; returns the first stop whose stopId
	 * matches, or null when none does or the lookup throws.
	 */
	public static StopInfo getStopInfoByStopId(String routeId, String stopId){
		try{
			ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo stopInfo:stopInfos){
				if(stopInfo.stopId.equals(stopId)){
					return stopInfo;
				}
			}
		}catch(Exception e){
			
		}
		return null;
	}
	
	/**
	 * Counts the route's stops whose direction code equals goBack, returning 0 on any failure.
	 */
	public static int getDirectionStops(String routeId, String goBack){
		int count = 0;
		try{
			ArrayList<StopInfo> stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo stopInfo:stopInfos){
				if(stopInfo.goBack.equals(goBack)){
					count++;
				}
			}
		}catch(Exception e){
			return 0;
		}
		return count;
	}
	
	/**
	 * Returns a new list and leaves the input unchanged. A null input gives an empty list, and if
	 * an entry throws, such as one with a null direction, the stops collected before it are
	 * returned.
	 */
	public static ArrayList<StopInfo> filterStopInfoListByDirection(ArrayList<StopInfo> stopInfos, String goBack){
		ArrayList<StopInfo> filterStopInfos = new  ArrayList<StopInfo>();
		try{
			for(StopInfo stopInfo:stopInfos){
				if(stopInfo.goBack.equals(goBack)){
					filterStopInfos.add(stopInfo);
				}
			}
		}catch(Exception e){
			
		}
		return filterStopInfos;
	}
	
	/**
	 * Static so the button listeners, built before show(), can dismiss the dialog that show()
	 * returns; each new feedback dialog replaces the reference.
	 */
	static Dialog dialogFeedback = null;
	/**
	 * Once the stored flag is 1, skips the notice and opens feedback directly. Otherwise it shows
	 * a non-cancelable notice from the feedbacknote raw resource, first line Chinese and second
	 * English. Accept stores 1 when the checkbox is ticked, closes the notice and opens feedback;
	 * Reject only closes it. A raw file with fewer than two lines throws, and no dialog appears.
	 */
	public static void showFeedbackAlertDialog(Activity activity, final Context mContext, final String mLanguage){
		
		try{
			String readRecentFeedbackAlerFlag = RecentFeedbackAlertMsg.readRecentLanguage();
			if(readRecentFeedbackAlerFlag!=null && readRecentFeedbackAlerFlag.equals("1")){
				showFeedback(mContext, mLanguage);
				return;
			}
			
			String feedbackMsgCh = "";
			String feedbackMsgEn = "";
			
			String[] msgArray = FileUtil.readLine(mContext.getResources()
					.openRawResource(mContext.getResources().getIdentifier("feedbacknote", "raw", mContext.getPackageName())));
			if(msgArray!=null){
				feedbackMsgCh = msgArray[0];
				feedbackMsgEn = msgArray[1];
			}
			AlertDialog.Builder builderMultChoise = new AlertDialog.Builder(mContext);
		   	LayoutInflater inflater = activity.getLayoutInflater();
		   	builderMultChoise.setCancelable(false);
		   	builderMultChoise.create() ;  
			
			View view_adaptor = inflater.inflate(R.layout.adaptor_confirmdialog, null);
		   	builderMultChoise.setView(view_adaptor);
		   	TextView tvAdaptorConfirmText = (TextView)view_adaptor.findViewById(R.id.tvAdaptorConfirmText);
		   	tvAdaptorConfirmText.setText(Translation.translation(mLanguage, feedbackMsgCh, feedbackMsgEn));
		   	final CheckBox cbAdaptorConfigm = (CheckBox)view_adaptor.findViewById(R.id.cbAdaptorConfigm);
		   	cbAdaptorConfigm.setText(Translation.translation(mLanguage,
					"下次不再顯示", "Never show again"));
			final Button btnAdaptorConfirm = (Button)view_adaptor.findViewById(R.id.btnAdaptorConfirm);
			btnAdaptorConfirm.setText(Translation.translation(mLanguage, "同意", "Accept"));
			// The checkbox is stored as the button's tag and read back in the click handler.
			btnAdaptorConfirm.setTag(cbAdaptorConfigm);
			btnAdaptorConfirm.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)btnAdaptorConfirm.getTag();
					if(cb.isChecked()){
						RecentFeedbackAlertMsg.writeRecentLanguage("1");
					}
					dialogFeedback.dismiss();
					showFeedback(mContext, mLanguage);
				}	   		
			});
			final Button btnAdaptorAction = (Button)view_adaptor.findViewById(R.id.btnAdaptorAction);
			btnAdaptorAction.setText(Translation.translation(mLanguage, "不同意", "Reject"));
			btnAdaptorAction.setVisibility(View.VISIBLE);
			btnAdaptorAction.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialogFeedback.dismiss(); 
				}
			});
			
			LayoutInflater inflater2 = activity.getLayoutInflater();
		   	final View titleCustom = inflater2.inflate(R.layout.custom_dialog_title_main, null);
		   	TextView tvCustomDialogTitleMain = (TextView) titleCustom.findViewById(R.id.tvCustomDialogTitleMain);
		   	tvCustomDialogTitleMain.setText(Translation.translation(mLanguage,"注意", "Notice"));
		   	builderMultChoise.setCustomTitle(titleCustom);
			dialogFeedback = builderMultChoise.show();
		}catch(Exception e){
			
		}
	}
}
