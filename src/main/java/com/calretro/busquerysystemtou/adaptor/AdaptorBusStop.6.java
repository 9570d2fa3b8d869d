package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.EstimateTimeProvider;
import com.calretro.busquery.prepareData.FeedbackDataFetcher;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.nearby.NearbyActivity;
import com.calretro.busquerysystemtou.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemtou.traininfo.TrainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Adapter for bus stop rows. It also receives the map callback for the stop detail dialog.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{
	public static String noOtherRoute = "No other prediction";

	int mShowType = 0;

	StopInfo mClickedStopInfo = null;

	Context mContext = null;
	Activity activity = null;
	String mLanguage = null;

	ViewHolder mClickedViewHolder = null;
	Dialog dialog;

	String mGoBack = null;
	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;
	EstimatedDepart mEstimatedDepart = null;

	GoogleMap mMap = null;

	boolean mShowNextBusFlag = false;

	public void updateShowNextBusFlag(){
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
	}

	public static String formatNextBusString(String locale, String route_name, String arrivalTime){
		String result = "";
		try{
			// Text without ":" is treated as a duration. The hour marker is replaced and a minutes
			// unit is appended.
			if (!arrivalTime.contains(":")){ // time
				arrivalTime = arrivalTime.replace("時", Translation.translation(locale, "時", "h"));
				arrivalTime += Translation.translation(locale, "分", "min");
			}

			// For "SG" routes the third character picks the dot colour. A name shorter than three
			// characters throws, and the catch returns "".
			if (route_name.startsWith("SG")){
				String color = "#99ff99";
				String line_char = route_name.substring(2, 3);
				if (line_char.equals("1")){
					color = "#ffc200";
				}else if (line_char.equals("2")){ // red
					color = "#dc1000";
				}
				result = "<font color=\"" + color + "\">●</font>" + arrivalTime;
			}else{
				// Any route name containing "atdepot", in any case, is replaced by the translated
				// depot label.
				if (route_name.toLowerCase().contains("atdepot")){
					route_name = Translation.translation(locale, "未發車", "AtDepot");
				}
				result = "<font color=\"#99ff99\">●</font>" + arrivalTime + "(" + route_name + ")";
			}
		}catch(Exception ex){

		}
		return result;
	}


	public boolean hasEstimatedDepartInfo(){
		boolean result = false;
		try{
			if (mEstimatedDepart == null){
				return false;
			}

			if (mEstimatedDepart.hasEstimatedDepart){
				result = true;
			}
		}catch(Exception ex){

		}
		return result;
	}

	/**
	 * nameEng is used as a row state flag here: "0" is collapsed and anything starting with "2" is
	 * expanded. Each call toggles between the two. Only the collapse branch calls
	 * notifyDataSetChanged.
	 */
	public void showTTCBusDetailStatus(final ViewHolder holder) {
		final StopInfo si = holder.item;
		if (si.nameEng.equals("0")) {
			si.nameEng = "2";
			holder.mArrivalTimePb.setVisibility(View.GONE);
			holder.mPlateNum.setVisibility(View.GONE);

			Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}

			holder.mAdditionalMsg.setVisibility(View.VISIBLE);
			if (si.platform != null && !si.platform.isEmpty()) {
				holder.mAdditionalMsg.setText(Html.fromHtml(si.platform));
			} else {
				holder.mAdditionalMsg.setText(noOtherRoute);
			}
		} else if (si.nameEng.startsWith("2")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}

			holder.mPlateNum.setVisibility(View.VISIBLE);

			si.nameEng = "0";
			this.notifyDataSetChanged();
		}
	}

	/**
	 * A positive estimateTime always starts a download and leaves the state flag alone. Otherwise
	 * "0" becomes "1" (downloading), "2..." collapses back to "0", and a null flag does nothing.
	 */
	public void enableDownloadLondonBusStatus(final ViewHolder holder, int estimateTime) {
		final StopInfo si = holder.item;
		if (estimateTime > 0){
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			new DownloadNYCBusEstimateTime(holder, estimateTime).execute();
		}else if (si.nameEng != null && si.nameEng.equals("0")) {
			si.nameEng = "1";
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
			}

			new DownloadNYCBusEstimateTime(holder, estimateTime).execute();
		} else if (si.nameEng != null && si.nameEng.startsWith("2")) {
			holder.mAdditionalMsg.setVisibility(View.GONE);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(drawable);
			// && binds tighter than ||, so a GTFS city shows the icon even without a stop
			// schedule.
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) || DownloadEstimateTime.isSupportedGFTSCity(si.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mPlateNum.setVisibility(View.VISIBLE);

			si.nameEng = "0";
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the London variant, this only expands on exactly "0" and collapses on exactly "2". A
	 * null nameEng throws here.
	 */
	public void enableDownloadNYCBusStatus(final ViewHolder holder) {
		final StopInfo si = holder.item;
		if (si.nameEng.equals("0")) {

			si.nameEng = "1";
			holder.mArrivalTimePb.setVisibility(View.VISIBLE);
			holder.mArrivalTime.setText("");
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
			}
			holder.mArrivalTime.setVisibility(View.GONE);
			new DownloadNYCBusEstimateTime(holder, 0).execute();
		} else if (si.nameEng.equals("2")) {
			// The stop is taken off the download queue before collapsing.
			Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(si);
			holder.mAdditionalMsg.setVisibility(View.GONE);
			holder.mArrivalTime.setVisibility(View.VISIBLE);
			holder.mArrivalTime.setText("▼");
			holder.mPlateNum.setVisibility(View.VISIBLE);
			Drawable drawable = activity.getResources().getDrawable(R.drawable.schedule);
			holder.mArrivalTimeImg.setBackground(drawable);
			if (!RouteStopActivity.bUsedLinkedLineArrival(holder.item.routeId)) {
				holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			}
			holder.mArrivalTime.setVisibility(View.GONE);
			if (mShowType == 0) {
				holder.mFavorite.setVisibility(View.GONE);
				holder.mRefresh.setVisibility(View.GONE);
				holder.mShowSchedule.setVisibility(View.GONE);
			}
			si.nameEng = "0";
			// Only "nyc" routes redraw their arrival time after collapsing.
			if (holder.item.routeId.startsWith("nyc")){
				showItemArrivalTime(si, holder, false);
			}
		}
	}

	/**
	 * OCT-group routes only get a schedule when showType is 1, while CTA-group routes always do.
	 * If both match, the CTA fetch runs last and its result is kept. Returns "" when neither
	 * matches or the fetch throws.
	 */
	public String getGTFSStopSchedule(String routeId, StopInfo si, int showType){
		String result = "";
		try{
			if (DownloadEstimateTime.isOCTGroupCity(routeId) && showType == 1) {
				result = FeedbackDataFetcher.getGTFSStopSchedule(si.routeId, si.goBack, si.stopLocationId, si.sequenceNo);
			}
			if (DownloadEstimateTime.isCTAGroupCity(routeId)) {
				result = FeedbackDataFetcher.getGTFSStopSchedule(si.routeId, si.goBack, si.stopLocationId, si.sequenceNo);
			}
		}catch(Exception ex){

		}
		return result;
	}


	/**
	 * Hong Kong realtime routes fetch their arrival info before opening the dialog. All other
	 * routes open it directly with no realtime text.
	 */
	public void clickStop(View view, StopInfo si) {
		try{
			ViewHolder holder = (ViewHolder) view.getTag();
			try{
				if (EstimateTimeProvider.isHKRealtimeRoute(si.routeId)) {
					new DownloadHKRealtimeTask(holder, null, si).execute();
					return;
				}
			} catch (Exception ex) {
			}

			clickStop(holder, si, null);
			return;
		}catch(Exception ex){

		}
	}


	public void clickStop(ViewHolder holder, StopInfo si, String arrivalTimeInfo) {
		try{
			String cityName = null;
			// These fields are the clicked stop state that the dialog's button listeners read.
			mClickedViewHolder = holder;
			mClickedStopInfo = si;

			// Show Google map as dialog
			View view = ((RouteStopActivity) activity).initializeGoogleMap();
			// The map view is reused across dialogs, so it must be detached from its previous
			// parent. Android refuses to add a view that already has a parent.
			if (view != null){
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null){
					parent.removeView(view);
				}
			}

			AlertDialog.Builder dialog_container = null;
			// Cities in the luggage list get a near full-screen dialog. This assumes Config.cityId
			// has at least one entry.
			boolean isNearbyList = NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0));
			float dialogHeightPer = 0f;
			if (!isNearbyList){
				dialog_container = new AlertDialog.Builder(mContext);
				dialogHeightPer = 0.9f;
			}else{
				dialog_container = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
				Rect rectangle = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
				int minWidth = (int)(rectangle.width()*1f);
				int minHeight = (int)(rectangle.height()*1f);
				view.setMinimumWidth(minWidth);
				view.setMinimumHeight(minHeight);
				dialogHeightPer = 0.95f;
			}
			dialog_container.setView(view);

			Button pb = (Button) view.findViewById(R.id.btnAdaptorRouteStopNearShop);
			pb.setOnClickListener(clickNearShop);

			try{
				// near bike
				Button btnNearBikeBtn = (Button) view.findViewById(R.id.btnAdaptorRouteStopBike);
				if (btnNearBikeBtn != null){
					btnNearBikeBtn.setOnClickListener(clickRouteStopBike);
					if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))){
						String bikeKeyword = mContext.getResources().getString(R.string.bikekeyword);
						String defaultkeyword = Translation.translation(mLanguage, "腳踏車", "Bike");
						if (bikeKeyword == null || bikeKeyword.isEmpty()){
							bikeKeyword = defaultkeyword;
						}
						String title = Translation.translation(mLanguage, "附近的" + bikeKeyword + "租借站即時資訊",
								"Nearby " + bikeKeyword +" Station");
						btnNearBikeBtn.setText(title);

					}else{
						btnNearBikeBtn.setVisibility(View.GONE);
					}
				}
			}catch(Exception ex){
				
			}

			// Luggage
			try{
				Button btnLuggage = (Button) view.findViewById(R.id.btnAdaptorRouteStopLuggage);
				if (btnLuggage != null){
					btnLuggage.setOnClickListener(clickRouteStopLuggage);
					if (!NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))){
						btnLuggage.setVisibility(View.GONE);
					}
				}
			}catch(Exception ex){

			}

			// Schedule
			Button btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopSchedule);
			btnSchedule.setVisibility(View.GONE);
			// The schedule button needs both a schedule for the current direction and an arrival
			// flag of "1". A missing flag for direction "1" falls back to direction "0".
			if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) && mDirHasArrivalTime != null) {
				// "1" means arrival time info exists for this direction
				String goBackFlag = mDirHasArrivalTime.get(mGoBack);
				if (goBackFlag == null && mGoBack.equals("1")) {
					goBackFlag = mDirHasArrivalTime.get("0");
				}
				if (goBackFlag != null && goBackFlag.equals("1")) {
					btnSchedule.setOnClickListener(clickRouteStopSchedule);
					btnSchedule.setVisibility(View.VISIBLE);
				}
			}
			// GTFS cities and "lon" routes show the schedule button regardless of the checks
			// above.
			if (DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)){
				btnSchedule.setOnClickListener(clickRouteStopSchedule);
				btnSchedule.setVisibility(View.VISIBLE);
			}
			if (mClickedStopInfo.routeId.startsWith("lon")){
				btnSchedule.setOnClickListener(clickRouteStopSchedule);
				btnSchedule.setVisibility(View.VISIBLE);
			}

			// realtime
			try {
				Button realtime = (Button) view.findViewById(R.id.btnAdaptorRouteStopRealtimeSchedule);
				realtime.setVisibility(View.GONE);
				// Only the Hong Kong realtime path passes arrivalTimeInfo. Without it the realtime
				// button stays hidden.
				if (arrivalTimeInfo != null) {
					realtime.setVisibility(View.VISIBLE);
					realtime.setText(Html.fromHtml(arrivalTimeInfo));
					realtime.setOnClickListener(clickHongKongRealtime);
				}
			} catch (Exception ex) {

			}

			TextView btnRouteStopFullMap = (TextView) view.findViewById(R.id.tvBtnRouteStopFullMap);
			btnRouteStopFullMap.setOnClickListener(clickStopMap);

			TextView btnRouteStopStreetView = (TextView) view.findViewById(R.id.tvBtnRouteStopStreetView);
			btnRouteStopStreetView.setOnClickListener(clickStopStreetView);

			// btnSchedule is reused for the remaining buttons. The schedule button's visibility
			// set above is not touched again.
			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopOtherBus);
			btnSchedule.setOnClickListener(clickRouteStopOtherBus);

			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopFavoriteStop);
			btnSchedule.setOnClickListener(clickAddFavoriteStop);

			btnSchedule = (Button) view.findViewById(R.id.btnAdaptorRouteStopArrivalNotification);
			btnSchedule.setOnClickListener(clickBusStopArrivalNotification);
			try{
				// Arrival notifications are hidden for GTFS cities and when the first city is
				// "hkb".
				if (DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId) || (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))){
					btnSchedule.setVisibility(View.GONE);
				}
			}catch(Exception ex){

			}

			TextView btnDirection = (TextView) view.findViewById(R.id.tvBtnRouteStopDirection);
			btnDirection.setOnClickListener(clickDirectionPlan);

			LayoutInflater titleLayout = activity.getLayoutInflater();
			View title = titleLayout.inflate(R.layout.custom_title_busschedule, null);

			// Bus stop
			LinearLayout ll = (LinearLayout) title.findViewById(R.id.layoutCustomDialogTitle);
			ll.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView titleTV = (TextView) title.findViewById(R.id.tvCustomTitle);

			// The title uses only the name part before the first "#". The first three characters
			// of routeId are the city prefix.
			String names = mClickedStopInfo.name().split("#")[0];
			cityName = mClickedStopInfo.routeId.substring(0, 3);

			// Show arrival time and train transfer; a failure here skips the rest of this block
			try{
				if (DownloadEstimateTime.isCTAGroupCity(mClickedStopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(mClickedStopInfo.routeId)|| mClickedStopInfo.routeId.startsWith("bar")) {
					LinearLayout llArrivalTime = (LinearLayout) view.findViewById(R.id.llAdaptorRouteStopArrivalTime);
					llArrivalTime.setVisibility(View.VISIBLE);
					TextView tvArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
					// An estimateTime of -98 with a non-empty platform means the platform text
					// holds a clock time. Its first "@@" field is cut to five characters, so
					// "08:15:00@@x" shows "08:15". A shorter field throws, and the outer catch
					// then skips the train transfer setup as well.
					if (mClickedStopInfo.estimateTime == -98 && mClickedStopInfo.platform != null && !mClickedStopInfo.platform.isEmpty()){ // arrivalTime
						String arrivalTime = mClickedStopInfo.platform.split("@@")[0];
						arrivalTime = arrivalTime.substring(0, 5);
						tvArrivalTime.setText(arrivalTime);
					}else{ // estimated arrival time
						tvArrivalTime.setText(ShowDetailInfo.convertEstimateTime(mClickedStopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(mClickedStopInfo)));
					}
					tvArrivalTime.setBackground(ArrivalTimeColor.getArrivalTimeBackgroundDrawable2(activity, mClickedStopInfo.estimateTime));

					TextView tvArrivalTimeHint = (TextView) view.findViewById(R.id.tvAdaptorRouteStopArrivalTimeHint);
					tvArrivalTimeHint.setText(Translation.translation(mLanguage, "下一班車:", "Next Arrival:"));
				}

				final Button btnTrainTransfer = (Button) view.findViewById(R.id.btnAdaptorBusStopTrainTransfer);
				btnTrainTransfer.setOnClickListener(clickTrainTransfer);

				if (TrainActivity.supportedTrainCity.contains(Config.cityId.get(0))) {
					btnTrainTransfer.setVisibility(View.VISIBLE);
				} else {
					btnTrainTransfer.setVisibility(View.GONE);
				}
				JSONObject retStation = new JSONObject();
				// getMRTNearestStation fills retStation. Any of the keys "tmr", "tam" or "kmr"
				// selects the label that mentions MRT.
				EstimateTimeProvider.getMRTNearestStation(mClickedStopInfo.lat(), mClickedStopInfo.log(), retStation, ShowDetailInfo.NearestMRTDistance);
				try{
					if (retStation.has("tmr") || retStation.has("tam") || retStation.has("kmr")){ // MRT
						btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵/捷運規劃", "Direction to Nearest Train Station"));
					}else{
						btnTrainTransfer.setText(Translation.translation(mLanguage, "本站轉乘火車/高鐵路線規劃", "Direction to Nearest Train Station"));
					}
				}catch(Exception ex){

				}
			}catch(Exception ex){

			}
			if (DownloadEstimateTime.isOCTGroupCity(cityName)) {
				// The three-character city prefix is dropped before the lookup. For example,
				// "nycMTA_12345" with no map entry is shown as "#12345".
				String StopLocationID = mClickedStopInfo.stopLocationId.substring(3);
				String stopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(StopLocationID);
				if (stopId == null)
					stopId = StopLocationID;
				stopId = stopId.replace("MTA_", "");
				titleTV.setText(names + "\n#" + stopId);
			}
			else if (DownloadEstimateTime.isCTAGroupCity(cityName) || cityName.equals("bar") || cityName.equals("ire") || cityName.equals("wil") || cityName.equals("ptl") || cityName.equals("sin")) {
				String StopLocationID = mClickedStopInfo.stopLocationId.substring(3);
				// The split is on a literal dot, so "ctaA.123" becomes "A.123", then ["A", "123"],
				// and the title shows "#123".
				String stopId[] = StopLocationID.split("\\.");
				if (mClickedStopInfo.stopLocationId.startsWith("sin")){
					// Singapore
					try{
						// Singapore looks up the full id with its prefix, unlike the OCT branch
						// above.
						String shortStopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(mClickedStopInfo.stopLocationId);
						if (shortStopId != null){
							titleTV.setText(names + "\n" + shortStopId + "#" + mClickedStopInfo.stopLocationId.substring(3));
						}else{
							titleTV.setText(names + "\n#" + mClickedStopInfo.stopLocationId.substring(3));
						}
					}catch(Exception ex){

					}
				}
				else if (stopId.length >= 2){
					titleTV.setText(names + "\n#" + stopId[1]);
				}
				else if (stopId.length > 0) {
					titleTV.setText(names + "\n#" + stopId[stopId.length - 1]);
				}
			}
			else {
				titleTV.setText(names);
			}

			dialog_container.setCustomTitle(title);

			try{
				// On the first dialog the map is requested asynchronously and onMapReady places
				// the markers. After that the stored map is reused directly.
				if (mMap == null) {
					SupportMapFragment mapFrag = (SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.routestopmap);
					mapFrag.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
			}catch(Exception ex){

			}

			dialog = dialog_container.show();

			try {
				// Set card view size
				if (isNearbyList){
					int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels*1f);
					// For example, a 2000-pixel-high screen gives a 1900-pixel dialog at 0.95.
					int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels*dialogHeightPer);
					dialog.getWindow().setLayout(width, height);
				}else{
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			catch (Exception ex) {

			}

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						AdaptorBusStop.this.dialog.dismiss();
					}
					// Returning true for every key means the dialog consumes all key events. Back
					// dismisses it through the field.
					return true;
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showOneStop(mClickedStopInfo);
		}
	};

	View.OnClickListener clickNearShop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mClickedStopInfo != null) {
				showNearbySight(mClickedStopInfo);
			}
		}
	};

	View.OnClickListener clickHongKongRealtime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			new DownloadHKRealtimeTask(null, btn, mClickedStopInfo).execute();
		}
	};

	/**
	 * Tries two MIUI permission editor screens in turn, then falls back to the app's system
	 * details page. The last startActivity is not caught.
	 */
	private void onDisplayPopupPermission() {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", mContext.getPackageName());
            mContext.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", mContext.getPackageName());
                mContext.startActivity(intent);
            } catch (Exception e1) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
	    try{
            mMap = googleMap;
            // Indoor maps are turned off before the markers are drawn.
            mMap.setIndoorEnabled(false);

            showMapMarkerInfo(mMap);
        }catch(Exception ex){

        }
    }
}
