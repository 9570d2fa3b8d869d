package com.calretro.busquerysystemtou.adaptor;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Besides the list rows, this adapter keeps the dialog state for schedule, fare and plate lookups.
 * Directions are the strings "0" (go) and "1" (back) throughout.
 */
public class AdaptorBusStop extends BaseAdapter
        implements OnMapReadyCallback {

	Context mContext;
	String mLanguage;

	//已經loading的班次資料儲存
	HashMap<String, ArrayList<String>> mAllSchedule = null;//儲存所有的schedule
	/**
	 * Keyed by direction "0"/"1". clickChangeDirection reads the value: one starting with "3"
	 * reloads at once, "2" asks for a near departure time, and anything else (or null) shows the
	 * timetable.
	 */
	HashMap<String, String> mDirHasArrivalTime = null;
	//
	String mStopScheduleDialogRouteId;
	String mStopScheduleDialogDirection;
	String mStopScheduleDialogArrivalTime;

	//車牌更新
	public Dialog dialogPlateNum;
	public String mClickedPlateNum = "";
	HashMap<String, Integer> mStopTravelTime = null;
	public String mClickedPlateNumRouteId;
	public String mClickedPlateNumDate;

	ArrayList<String> mFareInfoSrcList = null;

	//for car arrival time plate num click

	Dialog dialogArrivalTimeList;
	//for ChangeArrivalTime
	AdapterView.OnItemClickListener clickChangeArrivalTime = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			String item = (String) arg0.getItemAtPosition(arg2);			
			mStopScheduleDialogArrivalTime = item;
			dialogArrivalTimeList.dismiss();
			// The reload uses the direction and route already held in the fields, so only the
			// chosen time changes.
			new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection).execute();
		}
	};
	//for show car arrival time direction click
	AdapterView.OnItemClickListener clickChangeDirection = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			try{
				String item = (String) arg0.getItemAtPosition(arg2);
				String oldDirection = mStopScheduleDialogDirection;
				// Any item that does not start with "去" or "Go" is taken as the back direction
				// "1".
				if(item.startsWith("去") || item.startsWith("Go")){
					mStopScheduleDialogDirection = "0";
				}else{
					mStopScheduleDialogDirection = "1";
				}
				dialogArrivalTimeList.dismiss();

				//set arrival time
				ArrayList<String> mGoSchedule = mAllSchedule.get(mStopScheduleDialogDirection);

				if(mGoSchedule!=null && mGoSchedule.size()>0){
					String hasArrivalTime = null;
					if(mDirHasArrivalTime!=null){
						hasArrivalTime = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
					}
					if(hasArrivalTime!=null && hasArrivalTime.startsWith("3")){
						dialogArrivalTimeList.dismiss();	
						int prefix = 0;
						// Only values longer than two characters get a parsed prefix. For example,
						// "35..." gives 35 and picks the first departure, while a bare "3" keeps
						// the current arrival time.
						if(hasArrivalTime.length()>2){
							try {
								prefix = Integer.parseInt(hasArrivalTime.substring(0, 2));
							}catch (Exception parseException){}
						}
						// A prefix of 30 to 39 resets the time to the first scheduled departure
						// for the new direction.
						if(prefix>=30 && prefix<=39){
							mStopScheduleDialogArrivalTime = mGoSchedule.get(0);
						}
						new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime, mStopScheduleDialogDirection).execute();
					}else if(hasArrivalTime!=null && hasArrivalTime.equals("2")){
						//show list ui
						showArrivalTimeListView(Translation.translation(mLanguage, "請選擇假設發車時刻","Select Near Departure Time"), mGoSchedule, clickChangeArrivalTime);
					}else{
						showArrivalTimeListView(Translation.translation(mLanguage, "預訂發車時刻表","Scheduled Departure Timetable"), mGoSchedule, clickChangeArrivalTime);
					}
				}else{
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "查無預訂時刻表","No Schedule for this direction!"), Toast.LENGTH_LONG).show();
					// Restore the previous direction so later taps keep using a direction that has
					// a schedule.
					mStopScheduleDialogDirection = oldDirection;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener clickDirectionGo = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mStopScheduleDialogDirection = "0";
			clickDirectionAction();
		}
	};
	View.OnClickListener clickDirectionBack = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mStopScheduleDialogDirection = "1";
			clickDirectionAction();
		}
	};


	//For show fare Info
	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;
	AdaptorFareInfoList fareInfoAdapter;

	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each radio button maps to a direction code: Go is "0" and Back is "1".
			if(checkedId == R.id.rbFareInfoGo){
				loadFareInfoByDirection(mFareInfoDialogRouteId, "0");
			}else if(checkedId == R.id.rbFareInfoBack){
				loadFareInfoByDirection(mFareInfoDialogRouteId, "1");
			}
		}
	};

	ArrayList<StopInfo> mFareInfoStopInfoList = null;
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;
	View.OnClickListener clickFareInfoGetOn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//1.上車站
			ArrayList<String> a = getAllStopName(mFareInfoStopInfoList);
			showListView(Translation.translation(mLanguage, "請選擇上車站名","Select Get On Stop"), a, clickChangeFareInfoGetOn);
		}
	};
	View.OnClickListener clickFareInfoGetOff = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//1.下車站
			ArrayList<String> a = getAllStopName(mFareInfoStopInfoList);
			showListView(Translation.translation(mLanguage, "請選擇下車站名","Select Get Off Stop"), a, clickChangeFareInfoGetOff);
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoGetOn = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try {
				// The tapped position indexes mFareInfoStopInfoList directly, so the names shown
				// must stay in the same order as that list.
				StopInfo s = mFareInfoStopInfoList.get(position);
				mFareInfoFromStopId = s.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(s.routeId);

			}catch (Exception e){}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoGetOff = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try {
				StopInfo s = mFareInfoStopInfoList.get(position);
				mFareInfoToStopId = s.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(s.routeId);
			}catch (Exception e){}
		}
	};

	//for Metro
	View.OnClickListener clickFareInfoStopName =  new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				//get all route
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				ArrayList<String> allNameList = new ArrayList<>();

				// Routes that share the first three characters count as one system. A route id
				// shorter than three characters throws here, the outer catch swallows it, and no
				// list is shown.
				String prefix3 = mFareInfoDialogRouteId.substring(0, 3);
				if(Config.isIntercityFareCity(mFareInfoDialogRouteId)){
					//再加上 srcName 優先, 避免round trip station name 重複
					if(mFareInfoSrcList!=null && mFareInfoSrcList.size()>0){
						for(String srcName:mFareInfoSrcList){
							String stopName = findStopNameByStopNameSrc(mFareInfoDialogRouteId, srcName);
							if(stopName!=null){
								allNameList.add(stopName);
							}
						}
					}else{
						ArrayList<StopInfo> stopListUp = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
						for (StopInfo stopInfo : stopListUp) {
							String nameSrc = stopInfo.name();
							// The stop list can repeat names, so each name is added only once.
							if (allNameList.contains(nameSrc)) continue;
							allNameList.add(nameSrc);
						}
					}
				}else if(mFareInfoDialogRouteId.startsWith("hkb")){
					// These sentinels are replaced by the real go maximum and back minimum during
					// the loop below.
					int goMaxSeq = -10000;
					int backMinSeq = 10000;

					//同時也計算哪個序號最大
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mFareInfoDialogRouteId);
					for(StopInfo s: stopInfoList){
						if(s.goBack.equals("1")){
							//back
							if(s.sequenceNo<backMinSeq){
								backMinSeq = s.sequenceNo;
							}
						}
						if(s.goBack.equals("0")){
							//go
							if(s.sequenceNo>goMaxSeq){
								goMaxSeq = s.sequenceNo;
							}
						}
					}
					//去程與返程的序號加上去程 , 所以會與去程相同, 這樣就可以依據sequence sort了
					for(StopInfo s: stopInfoList){
						//add back seq start at go stop max sequence and after
						//this will have sequence continue and not overlap the go stop
						int sequence = s.sequenceNo;
						if(s.goBack.equals("1")){
							//back
							sequence = goMaxSeq + (s.sequenceNo - backMinSeq);
						}

						//加入sequence, 以便之後排序用
						allNameList.add(sequence+" : "+s.name());
					}

					//sort by sequence 省得麻煩
					try {
						Collections.sort(allNameList, new Comparator<String>() {
							@Override
							public int compare(String o1, String o2) {
								// Each entry must begin with "<int> : ". Any other form throws,
								// and the catch leaves the list in whatever order it has reached.
								int sequenceNo1 = Integer.parseInt(o1.split(" : ")[0]);
								int sequenceNo2 = Integer.parseInt(o2.split(" : ")[0]);
								if(sequenceNo1> sequenceNo2){
									return 1;
								}else if(sequenceNo1< sequenceNo2){
									return -1;
								}else{
									return 0;
								}
							}
						});
					}catch (Exception e){}
				}else{
					//使用 srcName 名字來找
					for(String r:routeSet){
						if(!r.startsWith(prefix3)) continue;

						ArrayList<StopInfo> stopListUp = ReadStopInfo.getStopInfoByRouteId(r);

						//MRT station list up, only go
						for(StopInfo stopInfo: stopListUp){
							// Only go-direction stops are listed, so each station appears once per
							// route.
							if(!stopInfo.goBack.equals("0")) continue;

							allNameList.add(stopInfo.nameSrc());
						}
					}
				}



				//show List
				if(Config.isIntercityFareCity(mFareInfoDialogRouteId)){
					showListView(Translation.translation(mLanguage, "請選擇票價起始站名","Select Get On Stop"), allNameList, clickChangeFareInfoStopName);

				}else if(mFareInfoDialogRouteId.startsWith("hkb")){
					showListView(Translation.translation(mLanguage, "請選擇上車站名","Select Get On Stop"), allNameList, clickChangeFareInfoStopName);

				}else{
					showListView(Translation.translation(mLanguage, "請選擇起始站名","Select Departure Stop"), allNameList, clickChangeFareInfoStopName);
				}
			}catch (Exception eedf){}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoStopName = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			try {
				String item = (String) arg0.getItemAtPosition(arg2);
				mFareInfoDialogStopName = item;
				dialogArrivalTimeList.dismiss();

				//Start load Metro fareInfo
				new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, arg2).execute();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//for select dst index
	View.OnClickListener clickFareInfoDstRoute = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				//get all route
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;

				//prefix 3
				String prefix3 = mFareInfoDialogRouteId.substring(0, 3);

				ArrayList<String> allNameList = new ArrayList<>();

				for (String r : routeSet) {
					if (!r.startsWith(prefix3)) continue;
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(r);

					//使用 nameSrc
					allNameList.add(ri.nameSrc);
				}

				showListView(Translation.translation(mLanguage, "請選擇終點路線", "Select Destination Route"), allNameList, clickChangeFareInfoDstRoute);
			}catch (Exception e){
			}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoDstRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				//Read desRoute id
				String nameSrc = (String)parent.getItemAtPosition(position);

				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;

				//prefix 3
				String prefix3 = mFareInfoDialogRouteId.substring(0, 3);

				String newRouteId = null;
				for (String r : routeSet) {
					if (!r.startsWith(prefix3)) continue;
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(r);

					if(ri.nameSrc.equals(nameSrc)){
						newRouteId = ri.routeId;
						break;
					}
				}

				// With no matching route the list dialog stays open and nothing reloads.
				if(newRouteId == null) return;

				//save
				mFareInfoDialogRouteId = newRouteId;
				dialogArrivalTimeList.dismiss();
				//load again
				new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, 0).execute();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				AdaptorFareInfoList.MRTFareInfo fInfo = (AdaptorFareInfoList.MRTFareInfo)fareInfoAdapter.getItem(position);
				//use sequence to set mFareInfoDialogStopName for hkb routes
				if(mFareInfoDialogRouteId.startsWith("hkb")){
					// hkb entries use the same "sequence : name" form as the hkb stop list, so the
					// tapped row matches that list.
					mFareInfoDialogStopName = fInfo.sequence+" : "+fInfo.stop;
				}else {
					mFareInfoDialogStopName = fInfo.stop;
				}
				//Read FareInfo
				new loadMRTFareInfoTask(mFareInfoDialogRouteId, mFareInfoDialogStopName, position).execute();
			}catch (Exception e){}
		}
	};


	//for car arrival time plate num click
	private CarInfo mFirstCarInfo = null;
	View.OnClickListener clickShowPlateNum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				//判別第一台車的routeId, direction, stopId, plateNum
				//利用目前的arriveTime

				//find stopId
				ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);

				//find max sequence for go dir
				int maxSequence = 0;
				// maxSequence is the highest go sequence, or 0 if the route has no go stops.
				for(int i = 0 ; i < stopList.size(); i++){
					if(stopList.get(i).goBack.equals("0")){
						//去程
						if(stopList.get(i).sequenceNo>maxSequence){
							maxSequence = stopList.get(i).sequenceNo;
						}
					}
				}
				//plus maxSequence
				int firstStopSequence = 0 + 1;
				// Back stops are taken to follow the go stops in numbering. For example, with 20
				// go stops, direction "1" gives sequence 21.
				if(mStopScheduleDialogDirection.equals("1")){
					firstStopSequence += maxSequence;
				}

				// This relies on stopList being ordered by sequence with the go stops first. A
				// shorter list throws, the catch swallows it, and nothing loads.
				StopInfo stopInfo = stopList.get(firstStopSequence - 1);//index = sequence - 1
				//set first car info
				mFirstCarInfo = new CarInfo(firstStopSequence+"", mStopScheduleDialogDirection, stopInfo.name(), mStopScheduleDialogArrivalTime, 0, stopInfo);

				//start load
				new loadCarInfoTask(mStopScheduleDialogRouteId, null, 1, null, null).execute();

			}catch(Exception e){}
		}
	};
	View.OnClickListener clickPlateNum = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Clear any first-car info left by clickShowPlateNum so this tap looks up only the
				// plate that was tapped.
				mFirstCarInfo = null;
				//車牌查詢, 必須抓到routeId, stopId
				StopInfo stopInfo = (StopInfo)v.getTag();
				String text = ((TextView)v).getText().toString();
				try{
					//只保留第一行
					String[] split = text.split("\n");
					// The text may hold several lines, and only the first one is passed on for the
					// lookup.
					text = split[0];
				}catch (Exception esg){}

				//判斷城市
				String city = null;
				if(Config.cityId!=null){
					city = Config.cityId.get(0);
				}

				// Without a city id the tap does nothing.
				if(city==null) return;

				//判斷車站型態或用路線
				if(stopInfo.routeId.startsWith("nyc")
						|| stopInfo.routeId.startsWith("lon")
						|| stopInfo.routeId.startsWith("cta")
						|| stopInfo.routeId.startsWith("ttc")
						|| stopInfo.routeId.startsWith("sfm")
						|| stopInfo.routeId.startsWith("los")
						|| stopInfo.routeId.startsWith("act")
						|| stopInfo.routeId.startsWith("lat")
						|| stopInfo.routeId.startsWith("sct")
						|| stopInfo.routeId.startsWith("sep")){
					//start
					carTracking(stopInfo.routeId, text);

				}else if(city.equals("tpe") || city.equals("kee") || city.equals("tao") ||city.equals("hsn") ||city.equals("tch") ||city.equals("tan")
						 || city.equals("ksn") || city.equals("yil") ||city.equals("kin") ||city.equals("int")
						|| city.equals("any") || city.equals("twn")){
					//start load car info
					new loadCarInfoTask(stopInfo.routeId, text, 0, mStopTravelTime, stopInfo.stopId).execute();
				}
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickPlateNumList = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				String date = getDate();
				// The date is stored so that later steps for this plate use the same day.
				mClickedPlateNumDate = date;
				new loadPlateNumInfoTask(mClickedPlateNumRouteId, date).execute();
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickStopArrivalTime = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				String date = getDate();
				mClickedPlateNumDate = date;
				showStopArrivalTimeList(mClickedPlateNumRouteId, date);
			}catch (Exception e){}
		}
	};
	View.OnClickListener clickToday = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				if(dialogPlateNum!=null){
					dialogPlateNum.dismiss();
				}
				// Mode 0 without travel times or a stop id reloads the tapped plate for today.
				new loadCarInfoTask(mClickedPlateNumRouteId, mClickedPlateNum, 0, null, null).execute();
			}catch(Exception ee){}
		}
	};
}
