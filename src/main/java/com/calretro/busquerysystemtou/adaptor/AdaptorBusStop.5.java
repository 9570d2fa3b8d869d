package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemtou.ArrivalTimeColor;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.FontFace;
import com.calretro.busquerysystemtou.LowFloorBus;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.RouteStopActivity;
import com.calretro.busquerysystemtou.SelectFavoriteStopFolder;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.ToastCompat;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// List adaptor that renders one row per stop (or per route at a stop) with its arrival information.
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    /**
     * Read by row position, and only for rows without a live estimate.
     */
    public ArrayList<String> mNextBusTime = null; //收集所有站的下班車到站時間
    String mLanguage;
    int mShowType = 0; //0 : 站牌 , 1: 路線
    View mClickedFavoriteStopView;

    public boolean bShowCarInfoHint = true;

    Context mContext;
    Activity activity;
    public ArrayList<StopInfo> stopInfoList;
    int mRecentFontIndex = 0;
    String mGoBack = null;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null;
    HashMap<String, String> mHasStopSchedule = null;
    public HashMap<String, String> favoriteStop;
    public ArrayList<String> nearStopLocationId;
    public HashMap<String, HashSet<String>> mBusNearStopInfo;
    /**
     * Shown when a schedule-capable row has no other prediction text.
     */
    public static String noOtherRoute = "No other prediction";
    /**
     * Shown when a realtime row has no platform text.
     */
    public static String noEnRoute = "No current prediction";
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    /**
     * Null until the first bind measures it.
     */
    public Integer mPlateNumHeight = null;
    /**
     * Keyed by stopId. The value is appended as HTML to the realtime message.
     */
    HashMap<String, String> fullStopSchedule = new HashMap<String, String>();
    boolean mShowHorizontal = false;
    boolean mShowNextBusFlag = false;
    boolean bBoldFace = false;

    /**
     * Binds one row. Rows are recycled, so every view is reset first and then filled according to
     * the route's city group, the selected style index and the direction state. The blocks run in
     * a fixed order, and later ones override earlier ones.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View[] ret = {convertView};
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        ViewHolder holder;
        final int customFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
        final boolean bExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
        final boolean bBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
        final boolean bMiddleType = RecentFontSize.isMiddleType(mRecentFontIndex);
        final boolean bImgLineVisible = RecentFontSize.isImgLineVisible(mRecentFontIndex);
        final int circleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
        final String[] arrivalTimeTranslation = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        final Integer[] trianglePointerType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
        final Integer verticalImgLine = RecentFontSize.getVerticalImgLine(mRecentFontIndex);
        Integer nBorderBackground = RecentFontSize.getBorderBackground(mRecentFontIndex);
        final Integer customStopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);
        RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);
        // Horizontal mode returns before the ViewHolder path and receives the recycled view
        // unchanged.
        if (mShowHorizontal) {
            return getViewRouteStopHorizontal(position, ret[0], parent);
        }

        // Inflation and findViewById run only for a new row. Recycled rows reuse the cached
        // holder.
        if (ret[0] == null) {
            ret[0] = layoutInflater.inflate(R.layout.adaptor_busstop, null);
            holder = new ViewHolder();
            holder.mStopName = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopStopName);
            FontFace.setFont(mLanguage, mContext, holder.mStopName);
            holder.mArrivalTime = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgTriangleSrc = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
            holder.mPlateNum = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopPlateNum);
            FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
            holder.mPlatform = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopPlatform);
            FontFace.setFont(mLanguage, mContext, holder.mPlatform);
            holder.mAdditionalMsg = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
            holder.mArrivalTimePb = (ProgressBar) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
            holder.mArrivalTimeImg = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgLine = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLine = (RelativeLayout) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLineMain = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
            holder.mArrivalTimeTvLineSub = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
            holder.mArrivalTimeImgTriangle = (ImageView) ret[0].findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
            holder.mFavorite = (ImageButton) ret[0].findViewById(R.id.imgBtnAdaptorBusStopFavorite);
            holder.mStopNameHead = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopStopNameHead);
            FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
            holder.mStopNo = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopStopNo);
            holder.mAdaptor = (LinearLayout) ret[0].findViewById(R.id.LinearLayoutBusStop);
            holder.mllArrivalTime = (RelativeLayout) ret[0].findViewById(R.id.llBusStopArrivalTime);
            holder.mllParentArrivalTime = (LinearLayout) ret[0].findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
            holder.mllLinkedLine = (RelativeLayout) ret[0].findViewById(R.id.llLinkLine);
            holder.mLlNextBusInfo = (LinearLayout) ret[0].findViewById(R.id.llAdaptorBusStopNextBusInfo);
            holder.mTvNextBusInfo1 = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
            holder.mTvNextBusInfo2 = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopNextBusInfo2);
            holder.mRefresh = (ImageButton) ret[0].findViewById(R.id.imgBtnAdaptorBusStopRefresh);
            holder.mShowSchedule = (ImageButton) ret[0].findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
            holder.mBufferStart = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopBufferStart);
            holder.mBufferEnd = (TextView) ret[0].findViewById(R.id.tvAdaptorBusStopBufferEnd);
            // If setting a font throws, that view keeps its default typeface.
            try{
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
                FontFace.setFont(mLanguage, mContext, holder.mStopNo);
            }catch (Exception e){
            }
            // The row root carries the holder. The refresh and schedule handlers walk up to this
            // tag.
            ret[0].setTag(holder);
        } else {
            holder = (ViewHolder) ret[0].getTag();
        }
        // The buffer labels are set back to their default colors on every bind, so a recycled row
        // that had custom colors does not carry them to a row in another style.
        holder.mBufferStart.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferStart.setBackgroundColor(Color.parseColor("#efffff"));
        holder.mBufferEnd.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferEnd.setBackgroundColor(Color.parseColor("#efffff"));
        // Style indices come in groups of three, and integer division maps an index to its group.
        // If customIndex were 9, indices 9, 10 and 11 would all give 3 and take the custom colors.
        if(mRecentFontIndex/3 == RecentFontSize.customIndex/3){
            Integer bufferColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
            if(bufferColor!=null){
                int brightColor = RecentFontSize.lighter(bufferColor,0.3f);
                holder.mBufferStart.setTextColor(brightColor);
                holder.mBufferEnd.setTextColor(brightColor);
            }
            bufferColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
            if(bufferColor!=null){
                int brightColor = RecentFontSize.lighter(bufferColor,0.3f);
                holder.mBufferStart.setBackgroundColor(brightColor);
                holder.mBufferEnd.setBackgroundColor(brightColor);
            }
        }
        // Recycled rows keep whatever visibility their last binding left. Everything is reset here
        // to a base state, and each branch below only turns on what it needs, so the order of
        // these resets must come before any branch.
        holder.mBufferStart.setVisibility(View.INVISIBLE);
        holder.mBufferEnd.setVisibility(View.INVISIBLE);
        holder.mllLinkedLine.setVisibility(View.GONE);
        holder.mPlateNum.setVisibility(View.VISIBLE);
        holder.mPlatform.setVisibility(View.GONE);
        holder.mAdditionalMsg.setVisibility(View.GONE);
        holder.mArrivalTime.setVisibility(View.VISIBLE);
        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
        holder.mArrivalTimePb.setVisibility(View.GONE);
        holder.mArrivalTimeImg.setVisibility(View.GONE);
        holder.mArrivalTimeImgLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
        holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
        holder.mStopNameHead.setVisibility(View.GONE);
        holder.mLlNextBusInfo.setVisibility(View.GONE);
        holder.mRefresh.setVisibility(View.GONE);
        holder.mShowSchedule.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        if (bExtraStyle) {
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
        }
        // Measured once, with placeholder text and unspecified size limits. The cached height is
        // shared by all rows. If measuring throws, the value stays null and measuring is tried
        // again on the next bind.
        try {
            if (mPlateNumHeight == null) {
                holder.mPlateNum.setText("ONE");
                holder.mPlateNum.measure(0, 0);
                mPlateNumHeight = holder.mPlateNum.getMeasuredHeight();
            }
            // Stops the blinking alpha animation that the estimated-depart branch at the end may
            // have left on a recycled row. Without it, the message would keep fading in and out on
            // an unrelated row.
            holder.mAdditionalMsg.setAlpha(1f);
            holder.mAdditionalMsg.clearAnimation();
        } catch (Exception e) {
        }


        final StopInfo item = stopInfoList.get(position);
        holder.mBufferStart.setText("");
        holder.mBufferEnd.setText("");
        // A row can show both the start and the end label of a buffer at once.
        if(isInFareBufferStart(item)){
            holder.mBufferStart.setVisibility(View.VISIBLE);
            holder.mBufferStart.setText(Translation.translation(mLanguage, "分段緩衝區開始", ""));
        }
        if(isInFareBufferEnd(item)){
            holder.mBufferEnd.setVisibility(View.VISIBLE);
            holder.mBufferEnd.setText(Translation.translation(mLanguage, "分段緩衝區結束", ""));
        }
        // Stop mode hides the button but still resets its image, so a recycled view does not keep
        // a favorite icon.
        if (mShowType == 0) {
            holder.mFavorite.setVisibility(View.GONE);
            Drawable d = activity.getResources().getDrawable(R.drawable.menu482);
            holder.mFavorite.setImageDrawable(d);
        } else {
            holder.mFavorite.setVisibility(View.VISIBLE);
            // Favorites are keyed by "stopId:routeId", and the click handler below uses the same
            // format.
            String tempStopRoute = item.stopId + ":" + item.routeId;
            if (favoriteStop.keySet().contains(tempStopRoute)) {
                Drawable d = activity.getResources().getDrawable(R.drawable.favorite48);
                holder.mFavorite.setImageDrawable(d);
            } else {
                Drawable d = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                holder.mFavorite.setImageDrawable(d);
            }
        }
        holder.item = item;
        // Index 0 is the next bus time, or a plate possibly prefixed with "@@". Index 1 holds the
        // "@"/"@@" separated details used further down.
        String[] nextBusTimeInfo = getNextBusInfo ( item.plateNum );
        String nextBusTime = nextBusTimeInfo [ 0 ];
        String nextBusInfo = nextBusTimeInfo [ 1 ];
        // The right-side details appear only when Config.showNextBus is not "0" and
        // mShowNextBusFlag is set.
        boolean bShowRightNextBusInfo = (Config.showNextBus.equals("0") || !mShowNextBusFlag) ? false : true;
        String nextBusInfoTemp = bShowRightNextBusInfo ? nextBusInfo : null;
        try {
            if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId) ||
                    bExtraStyle || bMiddleType) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0,0,0,0);
                holder.mllParentArrivalTime.setLayoutParams(lp);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                // Margins are given in dp and converted to pixels: 5 dp at density 2.0 gives 10
                // px.
                float scale = mContext.getResources().getDisplayMetrics().density;
                int marginPixel = (int) (5 * scale);
                params.setMargins(marginPixel, marginPixel, marginPixel, marginPixel);
                holder.mArrivalTime.setLayoutParams(params);
                holder.mAdaptor.setPadding(0, 0, 0, 0);
                if (RouteStopActivity.bUsedLinkedLineArrival(item.routeId) || bExtraStyle) {
                    if (bImgLineVisible || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                        holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
                    } else {
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
                    }
                    holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);
                    // border around the arrival time column
                    Drawable borderBackground = null;
                    if (nBorderBackground != null) {
                        borderBackground = activity.getResources().getDrawable(nBorderBackground);
                    } else {
                        borderBackground = activity.getResources().getDrawable(R.drawable.border_rectangle);
                    }
                    // In the custom style group, the border drawable is cast to GradientDrawable
                    // to recolor it. Any other drawable type throws here, and the catch below then
                    // skips the rest of the layout block.
                    if(mRecentFontIndex/3 == RecentFontSize.customIndex/3){
                        GradientDrawable border = (GradientDrawable) borderBackground;
                        Integer borderColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                        if(borderColor!=null){
                            border.setColor(borderColor);
                        }else{
                            borderBackground = activity.getResources().getDrawable(R.drawable.border_rectangle);
                        }
                    }
                    holder.mllParentArrivalTime.setBackground(borderBackground);
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                    if(!bExtraStyle) {
                        llParams.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
                    }
                    holder.mllArrivalTime.setLayoutParams(llParams);
                } else {
                    holder.mllLinkedLine.setVisibility(View.VISIBLE);
                }
                if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTime.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(verticalImgLine));
                }
                if (bMiddleType) {
                    holder.mArrivalTime.setGravity(Gravity.RIGHT|Gravity.CENTER);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
                }
                // "lot" routes hide every line and pointer decoration, whatever style is selected.
                if (item.routeId.startsWith("lot")){
                    holder.mArrivalTimeTvLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mllLinkedLine.setVisibility(View.GONE);
                }
            }
            // The empty branch covers bubble, extra or middle styles without linked-line arrival.
            // The else branch runs for the plain style, or whenever the route uses linked-line
            // arrival.
            if (!(!bBubbleType && !bExtraStyle && !bMiddleType) && !RouteStopActivity
                    .bUsedLinkedLineArrival(item.routeId)) {
            } else {
                holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) RelativeLayout.LayoutParams.WRAP_CONTENT,
                        (int) RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
                holder.mArrivalTime.setLayoutParams(params);
            }
        }catch (Exception e) {
        }
        holder.mStopName.setSingleLine(false);
        // Both buttons walk up at most 10 ancestors to the first view with a tag, which is
        // expected to be the row root holding the ViewHolder. Refresh passes 2, schedule passes 1,
        // and arrival-time taps pass 0.
        if (DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
            holder.mRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    View v = (View) v1.getParent();
                    int count = 0;
                    while (v.getTag() == null && count < 10) {
                        v = (View) v.getParent();
                        count++;
                    }
                    if (v != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        enableDownloadLondonBusStatus(holder, 2);
                    }
                }
            });
            holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    View v = (View) v1.getParent();
                    int count = 0;
                    while (v.getTag() == null && count < 10) {
                        v = (View) v.getParent();
                        count++;
                    }
                    if (v != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        enableDownloadLondonBusStatus(holder, 1);
                    }
                }
            });
        }
        if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ||
                item.routeId.startsWith("bru") ||
                item.routeId.startsWith("wil") ||
                item.routeId.startsWith("ire") ||
                Pd.isNYCGroupCity(item.routeId) ||
                DownloadEstimateTime.isCTAGroupCity(item.routeId) ||
                DownloadEstimateTime.isOCTGroupCity(item.routeId) ||
                item.routeId.startsWith("bar") ||
                item.routeId.startsWith("lot") ||
                Pd.isLOSGroupCity(item.routeId)
                ) {
            holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set to the bound item on every bind, further down, so a click
                    // always sees the row's current stop.
                    StopInfo item = ((StopInfo) v.getTag());
                    mClickedFavoriteStopView = v;
                    if (item == null) return;
                    // In stop mode the button forwards to clickStop with the tagged row. In route
                    // mode it toggles the favorite.
                    if (mShowType == 0) {
                        View v2 = (View) v.getParent();
                        int count = 0;
                        while ((v2.getTag() == null) && count < 10) {
                            v2 = (View) v2.getParent();
                            count++;
                        }
                        clickStop(v2, item);
                    } else {
                        ImageButton imageButton = (ImageButton) v;
                        // The key "stopId:routeId" must match the key checked when the icon is
                        // chosen during binding.
                        if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                            // The stop is removed both from the in-memory map and from the stored
                            // list, so the icon and the saved favorites agree.
                            favoriteStop.remove(item.stopId + ":" + item.routeId);
                            FavoriteStop.remove(item.stopId + ":" + item.routeId);
                            imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.favoriteempty48));
                            (ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT)).show();
                        } else {
                             // Adding goes through the folder chooser, and the icon is not changed
                             // here. mClickedFavoriteStopView keeps the button for later use.
                             new SelectFavoriteStopFolder().showFavoriteStopFolder(
                                     activity,
                                     mContext,
                                     mLanguage,
                                     item.stopId + ":" + item.routeId,
                                     item.stopLocationId,
                                     onAddFavoriteStopDismissListener);
                        }
                    }

                }
            });
        }
        // Each handler checks the route of the holder in the tag again before starting the
        // download. The same view can later be bound to a route outside these groups while keeping
        // this listener.
        if (item.routeId.startsWith("bru")||
                item.routeId.startsWith("wil")||
                item.routeId.startsWith("ire")||
                Pd.isNYCGroupCity(item.routeId)||
                DownloadEstimateTime.isCTAGroupCity(item.routeId)||
                DownloadEstimateTime.isOCTGroupCity(item.routeId)||
                item.routeId.startsWith("bar")||
                item.routeId.startsWith("lot")
                ){
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    if (vh.item.routeId.startsWith("bru")||
                            vh.item.routeId.startsWith("wil")||
                            vh.item.routeId.startsWith("ire")||
                            Pd.isNYCGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isCTAGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isOCTGroupCity(vh.item.routeId)||
                            vh.item.routeId.startsWith("bar")||
                            vh.item.routeId.startsWith("lot")
                            ){
                        enableDownloadNYCBusStatus(vh);
                    }
                }
            });
            if (bExtraStyle){
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder vh = (ViewHolder) view.getTag();
                        if (vh.item.routeId.startsWith("bru")||
                                vh.item.routeId.startsWith("wil")||
                                vh.item.routeId.startsWith("ire")||
                                Pd.isNYCGroupCity(vh.item.routeId)||
                                DownloadEstimateTime.isCTAGroupCity(vh.item.routeId)||
                                DownloadEstimateTime.isOCTGroupCity(vh.item.routeId)||
                                vh.item.routeId.startsWith("bar")||
                                vh.item.routeId.startsWith("lot")
                                ){
                            enableDownloadNYCBusStatus(vh);
                        }
                    }
                });
            }
            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    if (vh.item.routeId.startsWith("bru")||
                            vh.item.routeId.startsWith("wil")||
                            vh.item.routeId.startsWith("ire")||
                            Pd.isNYCGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isCTAGroupCity(vh.item.routeId)||
                            DownloadEstimateTime.isOCTGroupCity(vh.item.routeId)||
                            vh.item.routeId.startsWith("bar")||
                            vh.item.routeId.startsWith("lot")
                            ){
                        enableDownloadNYCBusStatus(vh);
                    }
                }
            });
        }
        // Rows that match both this group and the one above get these listeners instead, because a
        // later setOnClickListener replaces the earlier one. The "tmr" block and the fare-info
        // block further down replace the arrival-time listener again, so the last matching block
        // decides what a tap does.
        if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) ||
                DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ||
                item.routeId.startsWith("lon")) {
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder)view.getTag();
                    enableDownloadLondonBusStatus(vh,0);
                }
            });
            if (bExtraStyle){
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder vh = (ViewHolder)view.getTag();
                        enableDownloadLondonBusStatus(vh,0);
                    }
                });
            }
            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder)view.getTag();
                    enableDownloadLondonBusStatus(vh,0);
                }
            });
        }
        // The last three characters of stopLocationId name the timetable document, so "abcdef"
        // opens "def". Ids of three characters or fewer do nothing.
        if (item.routeId.startsWith("tmr")){
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StopInfo stopInfo = ((ViewHolder)view.getTag()).item;
                    if (stopInfo != null && stopInfo.stopLocationId.length()>3){
                        String post = stopInfo.stopLocationId.substring(stopInfo.stopLocationId.length()-3);
                        String url = "http://web.metro.taipei/img/ALL/TTPDF/"+post+".pdf";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                    }
                }
            });
            if (bExtraStyle){
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StopInfo stopInfo = ((ViewHolder)view.getTag()).item;
                        if (stopInfo != null && stopInfo.stopLocationId.length()>3){
                            String post = stopInfo.stopLocationId.substring(stopInfo.stopLocationId.length()-3);
                            String url = "http://web.metro.taipei/img/ALL/TTPDF/"+post+".pdf";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(intent);
                        }
                    }
                });
            }
        }
        // The row background is set back to white on every bind.
        ret[0].setBackgroundColor(Color.parseColor("#ffffff"));
        isInFareBuffer(item);
        // Stops in nearStopLocationId get a fixed highlight. All other rows take the custom
        // stop-name color or black, and their background is cleared.
        if (nearStopLocationId.contains(item.stopLocationId)) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));
        }else{
            if(customStopNameColor!=null){
                holder.mStopName.setTextColor(customStopNameColor);
            }else{
                holder.mStopName.setTextColor(Color.BLACK);
            }
            holder.mStopName.setBackground(null);
        }
        if (mShowType == 0) {
            // The single | evaluates both checks, with the same result as ||.
            if (Pd.isLOSGroupCity(item.routeId)|Pd.isNYCGroupCity(item.routeId)) {
                String stopName = item.name().replace("MTA_", "");
                String stopLocation = "";
                try {
                    // The pattern splits a name of the form "name#code". "Main St#123" gives "Main
                    // St" and "123". For "wdt" routes, the code may also hold characters before
                    // the trailing digits, as in "Main St#A12". Without a match, the full name is
                    // kept and the code stays empty.
                    Pattern stopNameAndLocationPattern = Pattern.compile(item.routeId.startsWith("wdt") ? "(.*?)#(.*?\\d+$)" : "(.*?)#(\\d+$)");
                    Matcher matcher = stopNameAndLocationPattern.matcher(stopName);
                    if (matcher.find()) {
                        stopName = matcher.group(1);
                        stopLocation = matcher.group(2);
                    }
                } catch (Exception e) {

                }
                holder.mStopNo.setVisibility(View.VISIBLE);
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText(stopLocation + "");
            } else if (item.routeId.startsWith("rom") || item.routeId.startsWith("wil") || item.routeId.startsWith("ire") ||
                    item.routeId.startsWith("ptl") ||
                    item.routeId.startsWith("sin") ||
                    DownloadEstimateTime.isCTAGroupCity(item.routeId) ||
                    DownloadEstimateTime.isOCTGroupCity(item.routeId) ||
                    item.routeId.startsWith("bar") ||
                    Gr.isShowStopLocationIdGTFSCity(item.routeId)
                    ) {
                holder.mStopNo.setVisibility(View.VISIBLE);
                String stopName = item.name();
                // This drops the first three characters of stopLocationId, so the id must be at
                // least three characters long. "abc12345" shows "12345".
                String stopId = item.stopLocationId.substring(3);
                if (item.routeId.startsWith("bar")) {
                    stopId = item.stopLocationId.substring(3);
                    // For "bar", only the part after the first dot is shown when there is one:
                    // "1.234" shows "234".
                    String[] MTAArray = stopId.split("\\.");
                    if (MTAArray.length >=2){
                        stopId = MTAArray[1];
                    }
                }else if (item.routeId.startsWith("sin")) {
                    try {
                        // For "sin", the lookup key is the full stopLocationId. A match is shown
                        // as "code(id)". A failed lookup keeps the plain id.
                        String stopCode = (String) ReadBusInfoDB.londonLaptIdStopId.get(item.stopLocationId);
                        if (stopCode != null) {
                            stopId = stopCode + "(" + stopId + ")";
                        }
                    }catch (Exception e){

                    }
                }else if(DownloadEstimateTime.isOCTGroupCity(item.routeId)){
                    // For OCT, the key is the stopLocationId without its first three characters. A
                    // "#" code in the stop name then takes priority over both.
                    String stopId2 = item.stopLocationId.substring(3);
                    String stopCode = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopId2);
                    if (stopCode != null) {
                        stopId2 = stopCode;
                    }
                    stopId = stopId2;
                    try {
                        stopName = stopName.replace("MTA_", "");
                        Pattern stopNameAndLocationPattern = Pattern.compile(item.routeId.startsWith("wdt") ? "(.*?)#(.*?\\d+$)" : "(.*?)#(\\d+$)");
                        Matcher matcher = stopNameAndLocationPattern.matcher(stopName);
                        if (matcher.find()){
                            stopName = matcher.group(1);
                            stopId = matcher.group(2);
                        }
                    }catch (Exception e){

                    }
                }
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText("" + stopId);
                if (!Config.bShowLocationId) {
                    holder.mStopNo.setVisibility(View.GONE);
                }
            } else {
                holder.mStopName.setText(item.name());
            }
        } else if (mShowType == 1) {
            // Direction "0" shows the destination and any other value the departure. Without route
            // info, only the route name remains.
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(item.routeId);
            String stopName = "";
            if (routeInfo != null) {
                if (item.goBack.equals("0")) {
                    stopName = Translation.translation("to") + " " + routeInfo.destination;
                } else {
                    stopName = Translation.translation("to") + " " + routeInfo.departure;
                }
            }
            holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);
            holder.mStopName.setTextColor(Color.parseColor("#55aabb"));
            if (DownloadEstimateTime.isLOSGroupCity(item.routeId)||
                    DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                    item.routeId.startsWith("nyc")||
                    item.routeId.startsWith("bru")||
                    DownloadEstimateTime.isCTAGroupCity(item.routeId)||
                    DownloadEstimateTime.isOCTGroupCity(item.routeId)||
                    item.routeId.startsWith("bar")
                    ) {
                holder.mStopNameHead.setVisibility(View.VISIBLE);
                // When formatRouteColor returns true, a leading space is added before the route
                // name.
                String space = ShowDetailInfo.formatRouteColor(holder.mStopNameHead, item.routeId) ? " " : "";
                holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);
                holder.mStopNameHead.setText(space + item.routeName() + " ");
                holder.mStopName.setText(stopName);
            } else {
                holder.mStopName.setText(item.routeName() + " " + stopName);
            }
        }
        // A color from the style takes priority. Otherwise the color comes from the estimate
        // alone.
        Integer customArrivalTextColor = RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex,item.estimateTime);
        if(customArrivalTextColor == null){
            customArrivalTextColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
        }
        holder.mArrivalTime.setTextColor(customArrivalTextColor);
        holder.mArrivalTimeTvLineMain.setTextColor(customArrivalTextColor);
        holder.mArrivalTimeTvLineSub.setTextColor(customArrivalTextColor);
        Drawable backgroundDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable
                (activity, item.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
        holder.mArrivalTime.setBackground(backgroundDrawable);
        if (bBubbleType || bMiddleType) {
            Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                    (activity, item.estimateTime, trianglePointerType);
            holder.mArrivalTimeImgTriangleSrc.setImageDrawable(backgroundTriangle);
        }
        // Each clickable view carries the holder as its tag. The handlers read the item from the
        // tag when clicked, not from the item captured at bind time, so a recycled view acts on
        // the row it currently shows.
        holder.mArrivalTime.setTag(holder);
        if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mArrivalTimeTvLine.setBackground(backgroundDrawable);
            Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                    (activity, item.estimateTime, trianglePointerType);
            if(backgroundTriangle == null){
                holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
            }else {
                holder.mArrivalTimeImgTriangle.setBackground(backgroundTriangle);
            }
        }
        holder.mArrivalTimeTvLine.setTag(holder);
        holder.mArrivalTimeImg.setTag(holder);
        holder.mAdaptor.setTag(holder);
        holder.mFavorite.setTag(item);
        if (item.routeId.startsWith("cta")||item.routeId.startsWith("nyc")){
            holder.mArrivalTimeTvLine.setBackground(mContext.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
            holder.mArrivalTimeTvLineMain.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineSub.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineMain.setText("");
            holder.mArrivalTimeTvLineSub.setText("");
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
            holder.mArrivalTimeTvLineSub.setTextColor(Color.parseColor("#555555"));
        }
        // The arrival time is first sized to the height of the stop name. The fare-info and
        // schedule branches below may later set a fixed height instead.
        int fixHeight = holder.mStopName.getLayoutParams().height;
        holder.mArrivalTime.getLayoutParams().height = fixHeight;
        holder.bHasMRTFareInfo = false;
        // Fare info is shown only when the current direction maps to exactly "4" in
        // mDirHasArrivalTime.
        if (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack) && mDirHasArrivalTime.get(mGoBack).equals("4")){
            holder.bHasMRTFareInfo = true;
        }

        if (holder.bHasMRTFareInfo) {
            // && binds tighter than ||, so this reads as (schedule present and non-empty) or
            // (direction listed).
            if (mAllSchedule != null && mAllSchedule.size() > 0 || mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack)) {
                final ArrayList<String> pdTimeStrs = mAllSchedule.get(mGoBack);
                if (pdTimeStrs != null && pdTimeStrs.size() > 0 || mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack)) {
                    Drawable d = activity.getResources().getDrawable(R.drawable.expand);
                    if (!bMiddleType){
                        // These sizes are raw pixels, not dp, so they look different on screens of
                        // different density.
                        holder.mArrivalTime.getLayoutParams().height = 135;
                    }
                    holder.mArrivalTimeImg.setBackground(d);
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImg.getLayoutParams().height = 25;
                    holder.mArrivalTimeImg.getLayoutParams().width = 25;
                    holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder vh = (ViewHolder) v.getTag();
                            showMRTFareInfo(vh.item, "");
                        }
                    });
                    if (bExtraStyle) {
                        holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewHolder vh = (ViewHolder) v.getTag();
                                showMRTFareInfo(vh.item, "");
                            }
                        });
                    }
                    holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder vh = (ViewHolder) v.getTag();
                            showMRTFareInfo(vh.item, "");
                        }
                    });
                }
            }
        }
        if (!item.routeId.startsWith("bru") &&
                !item.routeId.startsWith("wil") &&
                !item.routeId.startsWith("ire") &&
                !Pd.isNYCGroupCity(item.routeId) &&
                !DownloadEstimateTime.isCTAGroupCity(item.routeId) &&
                !DownloadEstimateTime.isOCTGroupCity(item.routeId) &&
                !item.routeId.startsWith("bar") &&
                !item.routeId.startsWith("lot")
                ) {
            if (Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("hkb"))) {
                // The number is the stop's place counted from the first row, so sequence numbers
                // 15 and 12 show 4. The fixed value 600 gives every row the same background and
                // pointer, whatever its estimate.
                int displayOrder = stopInfoList.get(position).sequenceNo - stopInfoList.get(0).sequenceNo;
                Drawable backgroundDrawable2 = ArrivalTimeColor.getArrivalTimeBackgroundDrawable
                        (activity, 600, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
                if (bExtraStyle) {
                    holder.mArrivalTimeTvLine.setBackground(backgroundDrawable2);
                    holder.mArrivalTimeTvLineMain.setText((displayOrder + 1) + "");
                    Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                            (activity, 600, trianglePointerType);
                    if(backgroundTriangle == null){
                        holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
                    }else {
                        holder.mArrivalTimeImgTriangle.setBackground(backgroundTriangle);
                    }
                } else {
                    holder.mArrivalTime.setBackground(backgroundDrawable2);
                    if (bBubbleType) {
                        Drawable backgroundTriangle = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable
                                (activity, 600, trianglePointerType);
                        holder.mArrivalTimeImgTriangleSrc.setImageDrawable(backgroundTriangle);
                    }
                    holder.mArrivalTime.setText((displayOrder + 1) + "");
                }
            } else {
                // When there is no live estimate (-1 or -99), the next scheduled time for this
                // position is shown. This needs mNextBusTime to have a non-empty entry at the same
                // index as the row.
                if (mNextBusTime != null && position < mNextBusTime.size() &&
                        (item.estimateTime == -1 || item.estimateTime == -99) &&
                        !mNextBusTime.get(position).isEmpty()) {
                    if (bExtraStyle) {
                        holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
                    } else {
                        holder.mArrivalTime.setText(mNextBusTime.get(position));
                    }
                } else {
                    if (item.routeId.startsWith("sin")) {
                        if (bExtraStyle) {
                            ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
                                    item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeTranslation
                            );
                        } else {
                            holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                        }
                    } else if ((item.routeId.startsWith("kmr") ||
                            item.routeId.startsWith("tmr") ||
                            item.routeId.startsWith("tam"))
                            && position == 0) {
                        if (bExtraStyle) {
                            holder.mArrivalTimeTvLineMain.setText(Translation.translation("捷運\n預計\n行車\n時間"));
                        } else {
                            holder.mArrivalTime.setText(Translation.translation("捷運預計行車時間"));
                        }
                    } else {
                        // For -98 in GTFS, CTA or OCT groups, only the first five characters of
                        // the part before "@@" are shown, so "12:34 late@@x" shows "12:34". That
                        // part needs at least five characters.
                        if ((item.estimateTime == -98) && (item.platform != null) &&
                                (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                                        || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                            String[] sArray = item.platform.split("@@");
                            String previousText = sArray[0].substring(0, 5);
                            if (bExtraStyle) {
                                holder.mArrivalTimeTvLineMain.setText(previousText);
                            } else {
                                holder.mArrivalTime.setText(previousText);
                            }
                        } else if ((item.estimateTime == -98) && (item.platform != null)) {
                            // For other -98 rows, the part before "@@" is the time text. The part
                            // after it, when present, goes to the additional message as HTML.
                            String[] sArray = item.platform.split("@@");
                            if (bExtraStyle) {
                                holder.mArrivalTimeTvLineMain.setText(sArray[0]);
                            } else {
                                holder.mArrivalTime.setText(sArray[0]);
                            }
                            if (sArray.length > 1) {
                                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                                holder.mAdditionalMsg.setText(Html.fromHtml(sArray[1]));
                            }
                        } else {
                            // "ptl" here (like "sin" above) formats the estimate by
                            // downloadQueueId of the item instead of by its routeId.
                            if (item.routeId.startsWith("ptl")) {
                                if (bExtraStyle) {
                                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
                                            item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeTranslation
                                    );
                                } else {
                                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                                }
                            } else if(bExtraStyle) {
                                ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
                                        item.estimateTime, item.routeId, circleDigitFontSize, arrivalTimeTranslation
                                );
                            } else{
                                holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
                            }
                        }
                    }
                }
            }
        } else {
            // For these realtime groups, nameEng works as a state flag. "0" shows the schedule
            // icon, "2" shows the message with the close icon, and "1" shows the progress bar. Any
            // other value leaves the row at its reset state.
            String stopSchedule = "";
            if (fullStopSchedule.containsKey(item.stopId)) {
                stopSchedule = fullStopSchedule.get(item.stopId);
            }
            holder.mStopName.setEllipsize(null);
            holder.mStopName.setSingleLine(false);
            holder.mArrivalTime.setEms(2);
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
            if (mShowType == 0) {
                holder.mStopName.setTextColor(Color.BLACK);
            }
            if (item.nameEng.equals("0")) {
                Drawable d = activity.getResources().getDrawable(R.drawable.schedule);
                holder.mArrivalTimeImg.setBackground(d);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mPlateNum.setVisibility(View.VISIBLE);
                if (item.routeId.startsWith("nyc")){
                    showItemArrivalTime(item, holder,false);
                }
            } else if (item.nameEng.equals("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if (item.routeId.startsWith("bru") ||
                        item.routeId.startsWith("wil")||
                        item.routeId.startsWith("ire")||
                        DownloadEstimateTime.isCTAGroupCity(item.routeId)||
                        DownloadEstimateTime.isOCTGroupCity(item.routeId)||
                        item.routeId.startsWith("bar")||
                        Pd.isLOSGroupCity(item.routeId)||
                        Pd.isNYCGroupCity(item.routeId)
                        ){
                    // The header is HTML in red, underlined and bold. The stop schedule for the
                    // stop, if any, is appended after the text.
                    String mark = item.routeId.startsWith("bar") ?
                            "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>" :
                            "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    if ((item.platform != null) && (!item.platform.isEmpty())) {
                        if (item.routeId.startsWith("wil") || item.routeId.startsWith("ire")){
                            holder.mAdditionalMsg.setText(Html.fromHtml(
                                    mark + item.platform.split("@@")[0] + stopSchedule));
                        }else if ((item.estimateTime == -98) && (item.platform != null) &&
                                (DownloadEstimateTime.isCTAGroupCity(item.routeId)
                                        || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                            String[] sArray = item.platform.split("@@");
                            // This needs a platform containing "@@". The second part, not the
                            // first, is placed after the header.
                            holder.mAdditionalMsg.setText(Html.fromHtml(mark + sArray[1] + stopSchedule));
                        } else {
                            holder.mAdditionalMsg.setText(
                                    Html.fromHtml(mark + item.platform + stopSchedule));
                        }

                    } else {
                        holder.mAdditionalMsg.setText(
                                Html.fromHtml(mark + noEnRoute + stopSchedule));
                    }
                }else {
                    if (item.routeId.startsWith("lot") || item.routeId.startsWith("ctaL")) {
                        if ((item.platform != null) && (!item.platform.isEmpty())) {
                            holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                        } else {
                            holder.mAdditionalMsg.setText(noEnRoute);
                        }
                    } else {
                        if ((item.platform != null) && (!item.platform.isEmpty())) {
                            // The first three characters are dropped and "MTA_" is removed. Then
                            // the part after the first dot is used, or the last part if there is
                            // no dot: "xxxA.B" gives "B" and "xxxAB" gives "AB".
                            String[] stopNameAndLocationID = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopNameAndLocationID.length >= 2) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[1] + "\n" + item.platform);
                            } else if (stopNameAndLocationID.length > 0) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[stopNameAndLocationID.length - 1] + "\n" + item.platform);
                            }
                        } else {
                            String[] stopNameAndLocationID = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopNameAndLocationID.length >= 2) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[1] + "\n" + noEnRoute);
                            } else if (stopNameAndLocationID.length > 0) {
                                holder.mAdditionalMsg.setText(stopNameAndLocationID[stopNameAndLocationID.length - 1] + "\n" + noEnRoute);
                            }
                        }
                    }
                }
                Drawable d = activity.getResources().getDrawable(R.drawable.scheduleclose);
                holder.mArrivalTimeImg.setBackground(d);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mFavorite.setVisibility(View.VISIBLE);
                if (DownloadEstimateTime.isOCTGroupCity(item.stopId)){
                    holder.mShowSchedule.setVisibility(View.VISIBLE);
                }
                if (item.routeId.startsWith("nyc")){
                    showItemArrivalTime(item, holder,true);
                }
            } else if (item.nameEng.equals("1")) {
                holder.mArrivalTime.setText("");
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
            }
        }
        // This is a second pass for directions with a stop schedule (except "sin" and LOS routes),
        // for GTFS-supported cities and for "lon" routes. It runs after the pass above and
        // overrides its icon, its size and the additional message.
        if (((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) &&
                (!(item.routeId.startsWith("sin")||Pd.isLOSGroupCity(item.routeId)))
                ) ||
                DownloadEstimateTime.isSupportedGFTSCity(item.routeId) ||
                item.routeId.startsWith("lon")
                ) {
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
            if (item.nameEng!=null && item.nameEng.equals("0")) {
                if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))||
                        DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                        item.routeId.startsWith("sin")||Pd.isLOSGroupCity(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                Drawable d = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(d);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if (!bMiddleType && DownloadEstimateTime.isSupportedGFTSCity(item.routeId)){
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                if (!bMiddleType && (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))){
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }
                holder.mPlateNum.setVisibility(View.VISIBLE);
            } else if (item.nameEng!=null && item.nameEng.startsWith("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))||
                        DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                        item.routeId.startsWith("lon")) {
                    if (item.nameEng.length() < 2){
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    }else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.nameEng.substring(1)));
                    }
                } else {
                    if ((item.platform != null) && (!item.platform.isEmpty())) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                Drawable d = activity.getResources().getDrawable(R.drawable.collapse);
                holder.mArrivalTimeImg.setBackground(d);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
                if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))||
                        DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                        item.routeId.startsWith("sin")||Pd.isLOSGroupCity(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
            } else if (item.nameEng!=null && item.nameEng.equals("1")) {
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if (!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)){
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (item.routeId.startsWith("tmr") && !holder.bHasMRTFareInfo){
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            Drawable d = activity.getResources().getDrawable(R.drawable.expand);
            holder.mArrivalTimeImg.setBackground(d);
            holder.mArrivalTimeImg.getLayoutParams().height = 25;
            holder.mArrivalTimeImg.getLayoutParams().width = 25;
        }
        // The plate is cleared and given its default background before the branches below decide
        // what to show in it.
        holder.mPlateNum.setText("");
        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));
        try{
            // The background and text color come from the style group, mRecentFontIndex/3. Lookups
            // that fail leave the defaults in place.
            if(RecentFontSize.plateNumBackground[mRecentFontIndex/3]!=null){
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3]));
            }
            if(RecentFontSize.getPlateNumTextColor(mRecentFontIndex)!=null){
                holder.mPlateNum.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
            }
        }catch (Exception e){
        }
        holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        // The platform badge appears only for routes outside this list and only with a non-empty
        // platform. "lon" gets a different background from the others.
        if (!item.routeId.startsWith("hk") &&
                !item.routeId.startsWith("tmr") &&
                !item.routeId.startsWith("tam") &&
                !item.routeId.startsWith("kmr") &&
                !item.routeId.startsWith("htp") &&
                !item.routeId.startsWith("kee") &&
                !item.routeId.startsWith("hkb") &&
                !item.routeId.startsWith("hkg") &&
                !item.routeId.startsWith("hkt") &&
                !item.routeId.startsWith("hkf") &&
                !item.routeId.startsWith("wil") &&
                !item.routeId.startsWith("ire") &&
                !item.routeId.startsWith("tpe") && !item.routeId.startsWith("ntp") &&
                !item.routeId.startsWith("tao") &&
                !item.routeId.startsWith("tai") &&
                !item.routeId.startsWith("hua") &&
                !item.routeId.startsWith("yil") &&
                !item.routeId.startsWith("nan") &&
                !item.routeId.startsWith("chc") &&
                !item.routeId.startsWith("cyc") &&
                !item.routeId.startsWith("cyi") &&
                !item.routeId.startsWith("yun") &&
                !item.routeId.startsWith("mia") &&
                !item.routeId.startsWith("hsn") &&
                !item.routeId.startsWith("hsc") &&
                !item.routeId.startsWith("pin") &&
                !item.routeId.startsWith("pen") &&
                !item.routeId.startsWith("tch") &&
                !item.routeId.startsWith("ksn") &&
                !item.routeId.startsWith("tan") &&
                !item.routeId.startsWith("kin") &&
                !item.routeId.startsWith("int") &&
                !Pd.isLOSGroupCity(item.routeId) &&
                !Pd.isNYCGroupCity(item.routeId) &&
                !item.routeId.startsWith("ptl") &&
                !item.routeId.startsWith("sin") &&
                !item.routeId.startsWith("bru") &&
                !DownloadEstimateTime.isCTAGroupCity(item.routeId) &&
                !DownloadEstimateTime.isOCTGroupCity(item.routeId) &&
                !item.routeId.startsWith("bar") &&
                !item.routeId.startsWith("lot") &&
                (item.platform != null) &&
                (!item.platform.isEmpty())
                ) {
            if (item.routeId.startsWith("lon")){
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
            }else {
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));
            }
            holder.mPlatform.setVisibility(View.VISIBLE);
            String platform = (item.platform == null) ? "" : item.platform;
            holder.mPlatform.setText(platform);
        }
        // GTFS-supported cities never show the badge, even if it was set visible above.
        if (DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
            holder.mPlatform.setVisibility(View.GONE);
        }
        if (Pd.isLOSGroupCity(item.routeId)||item.routeId.startsWith("lon")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mStopName.setSingleLine(false);
        } else if (item.routeId.startsWith("nyc")|| item.routeId.startsWith("cta")) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
        } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId)||DownloadEstimateTime.isCTAGroupCity(item.routeId)) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if (item.routeId.startsWith("bru") ||
                item.routeId.startsWith("wil") ||
                item.routeId.startsWith("ire") ||
                Pd.isNYCGroupCity(item.routeId) ||
                item.routeId.startsWith("bar") ||
                item.routeId.startsWith("lot")
                ) {
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else {
            if (Config.bDisplaySmallFont &&
                    !Pd.isLOSGroupCity(item.routeId) &&
                    !Pd.isNYCGroupCity(item.routeId) &&
                    !item.routeId.startsWith("ptl") &&
                    !item.routeId.startsWith("sin") &&
                    !item.routeId.startsWith("bru") &&
                    !DownloadEstimateTime.isCTAGroupCity(item.routeId) &&
                    !DownloadEstimateTime.isOCTGroupCity(item.routeId) &&
                    !item.routeId.startsWith("bar") &&
                    !item.routeId.startsWith("ire") &&
                    !item.routeId.startsWith("wil") &&
                    !item.routeId.startsWith("lot")
                    ) {
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }
        }
        // This last size setting overrides every size given to mStopName above, whether from a
        // city group or from the small-font option. Only the later "smr" block changes it again.
        // Any new per-city size therefore has to go after this line to take effect.
        holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(customFontSize));
        // For "sin", the first character of nextBusTime selects the color: "0" green, "1" orange,
        // anything else red. A trailing "1" adds the wheelchair icon, and any other ending adds an
        // empty icon that keeps the width.
        if (item.routeId.startsWith("sin") &&
                (nextBusTime != null && !nextBusTime.isEmpty()) && item.estimateTime >= 0) {
            holder.mPlateNum.setText("");
            if(nextBusTime.startsWith("0")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
            }else if(nextBusTime.startsWith("1")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
            }else{
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
            }
            if (nextBusTime.endsWith("1")){
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair,0,0,0);
            }else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty,0,0,0);
            }
        }
        // "smr" routes hide every arrival widget and show only the schedule icon. This comes after
        // all other visibility changes so nothing turns them back on.
        if (item.routeId.startsWith("smr")){
            holder.mArrivalTime.setVisibility(View.GONE);
            holder.mArrivalTimeTvLine.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
            holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
            holder.mArrivalTimeImgLine.setVisibility(View.GONE);
            holder.mArrivalTimePb.setVisibility(View.GONE);
            holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            holder.mllLinkedLine.setVisibility(View.GONE);
            Drawable d = activity.getResources().getDrawable(R.drawable.schedule);
            holder.mArrivalTimeImg.setBackground(d);
            holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        }
        if (bMiddleType || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mStopName.setSingleLine(false);
        }
        // plate number of the approaching bus
        if (item.routeId.startsWith("dlr") || item.routeId.startsWith("htp") ||
                item.routeId.startsWith("rom") || item.routeId.startsWith("tao") ||
                item.routeId.startsWith("tai") ||
                item.routeId.startsWith("hua") ||
                item.routeId.startsWith("yil") ||
                item.routeId.startsWith("nan") ||
                item.routeId.startsWith("chc") ||
                item.routeId.startsWith("cyc") ||
                item.routeId.startsWith("cyi") ||
                item.routeId.startsWith("yun") ||
                item.routeId.startsWith("mia") ||
                item.routeId.startsWith("hsn") ||
                item.routeId.startsWith("hsc") ||
                item.routeId.startsWith("pin") ||
                item.routeId.startsWith("pen") ||
                item.routeId.startsWith("tch") ||
                item.routeId.startsWith("ksn") ||
                item.routeId.startsWith("tan") ||
                item.routeId.startsWith("kin") ||
                item.routeId.startsWith("int") ||
                item.routeId.startsWith("ntp") ||
                item.routeId.startsWith("kee") ||
                DownloadEstimateTime.isSupportedGFTSCity(item.routeId)||
                item.routeId.startsWith("lon")||
                Pd.isLOSGroupCity(item.routeId) ||
                (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1|| DownloadEstimateTime.downloadSourceTypeTpe == 11))||
                (item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1|| DownloadEstimateTime.downloadSourceTypeNtp == 11))||
                (item.routeId.startsWith("ntp")  && DownloadEstimateTime.downloadSourceTypeNtp == 13)||
                (item.routeId.startsWith("tpe")  && DownloadEstimateTime.downloadSourceTypeTpe == 13)||
                (item.routeId.startsWith("ntp")  && DownloadEstimateTime.downloadSourceTypeNtp == 5)||
                (item.routeId.startsWith("tpe")  && DownloadEstimateTime.downloadSourceTypeTpe == 5)
                ) {
                if ((nextBusTime != null && !nextBusTime.isEmpty())) {
                    String currentPlateNum;
                    boolean bLowFloor;
                    // A leading "@@" marks a low-floor bus and is removed before display.
                    // LowFloorBus can also mark the plate as low-floor.
                    if (nextBusTime.startsWith("@@")) {
                        currentPlateNum = nextBusTime.replace("@@", "");
                        bLowFloor = true;
                    } else {
                        currentPlateNum = nextBusTime;
                        bLowFloor = false;
                    }
                    if (LowFloorBus.isLowFloorBus(currentPlateNum)) {
                        bLowFloor = true;
                    }
                    holder.mPlateNum.setText(currentPlateNum);
                    // A name containing ">r<" shows the ferry icon, which takes priority over the
                    // low-floor icon.
                    if (item.name().contains(">r<")){
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
                    }else if (bLowFloor) {
                        if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,currentPlateNum)!=null){
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,currentPlateNum), 0, 0, 0);
                        }else {
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                        }
                    }else {
                        if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,currentPlateNum)!=null){
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,currentPlateNum), 0, 0, 0);
                        }else {
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                        }
                    }
                    holder.mPlateNum.setOnClickListener(clickPlateNum);
                    holder.mPlateNum.setTag(item);
                    // GTFS-supported cities never trigger the car info hint.
                    if (bShowCarInfoHint && !DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
                        showCarInfoHint(currentPlateNum);
                    }
                }
        }
        // nextBusInfo holds entries such as "AB-1@5 min@@CD-2@12 min". Only the first two entries
        // are used, and each one needs a plate and a text. An entry is shown only if its plate
        // appears in nextBusTime, and only when nextBusTime spans more than one line. Parsing
        // errors are swallowed and leave the panel hidden.
        if (nextBusInfo != null && !nextBusInfo.isEmpty() && (nextBusTime != null && nextBusTime.contains("\n"))) {
            try {
                String[] nextBusArray = nextBusInfo.split("@@");
                String firstBusInfo = "";
                String secondBusInfo = "";
                for (int i = 0; i < 2; i++) {
                    if (i < nextBusArray.length) {
                        String[] temp = nextBusArray[i].split("@");
                        if (temp.length >= 2 && nextBusTime.contains(temp[0])) {
                            if (i == 0) {
                                firstBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                            } else {
                                secondBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                            }
                        }
                    }
                }
                if (!firstBusInfo.isEmpty() || !secondBusInfo.isEmpty()) {
                    holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
                    holder.mTvNextBusInfo1.setText(Html.fromHtml(firstBusInfo));
                    holder.mTvNextBusInfo2.setText(Html.fromHtml(secondBusInfo));
                }
            } catch (Exception e) {
            }
        }
        // This block runs after the one above and overwrites its texts whenever the right-side
        // display is enabled. Unlike the block above, it does not require the plate to appear in
        // nextBusTime, and it shows the panel even when both lines come out empty.
        if (nextBusInfoTemp != null && !nextBusInfoTemp.isEmpty()) {
            String[] nextBusArray = nextBusInfoTemp.split("@@");
            String firstBusInfo = "";
            String secondBusInfo = "";
            for (int i = 0; i < 2; i++) {
                if (i < nextBusArray.length) {
                    String[] temp = nextBusArray[i].split("@");
                    if (temp.length >= 2) {
                        if (i == 0) {
                            firstBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                        } else {
                            secondBusInfo = formatNextBusString(mLanguage, temp[0], temp[1]);
                        }
                    }
                }
            }
            holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
            holder.mTvNextBusInfo1.setText(Html.fromHtml(firstBusInfo));
            holder.mTvNextBusInfo2.setText(Html.fromHtml(secondBusInfo));
        }
        // highlight nearby bus
        if (mBusNearStopInfo != null && ( (!item.routeId.startsWith("lon")) && (!Pd.isLOSGroupCity(item.routeId))) &&
                !item.routeId.startsWith("sin") &&
                !item.routeId.startsWith("lot")) {
            HashSet<String> busPlateNumSet = null;
            if (item.routeId.startsWith("nyc")){
                busPlateNumSet = mBusNearStopInfo.get(item.stopLocationId);
            } else{
                busPlateNumSet = mBusNearStopInfo.get(item.stopId);
            }
            if (busPlateNumSet != null) {
                // If one bus in the set is low-floor, the whole set gets the low-floor icon. The
                // icon lookup receives the plates joined by newlines.
                boolean bLowFloor = false;
                StringBuilder lines = new StringBuilder();
                for (String newplate : busPlateNumSet) {
                    String busPlateNum = newplate;
                    if (!lines.toString().isEmpty()) {
                        lines.append("\n");
                    }
                    if (busPlateNum.startsWith("@@")){
                        busPlateNum = busPlateNum.replace("@@", "");
                        bLowFloor = true;
                    }
                    if (LowFloorBus.isLowFloorBus(busPlateNum)) {
                        bLowFloor = true;
                    }
                    lines.append(busPlateNum);
                }

                holder.mPlateNum.setText(lines.toString());
                if (bLowFloor) {
                    if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,lines.toString())!=null){
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex,lines.toString()), 0, 0, 0);
                    }else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                    }
                } else {
                    if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,lines.toString())!=null){
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex,lines.toString()), 0, 0, 0);
                    }else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                    }
                }
                holder.mPlateNum.setOnClickListener(clickPlateNum);
                holder.mPlateNum.setTag(item);
                Iterator<String> iterator = busPlateNumSet.iterator();
                if (iterator.hasNext()) {
                    showCarInfoHint(iterator.next());
                }
            }
        }
        // The prediction prompt appears only on the first row, and only while its estimateTime is
        // -99 or -1. Tapping it sets bShowEstimatedDepart, so the rebind triggered by
        // notifyDataSetChanged takes the else branch and shows the blinking message instead.
        if (mEstimatedDepart!=null && mEstimatedDepart.hasEstimatedDepart &&
                (item.estimateTime == -99 || item.estimateTime == -1) &&
                position == 0) {
            if (!bShowEstimatedDepart) {
                holder.mPlateNum.setVisibility(View.VISIBLE);
                holder.mPlateNum.setText(Translation.translation(mLanguage,"預測發車","Predict"));
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32,0,0,0);
                holder.mPlateNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            bShowEstimatedDepart = true;
                            // Arrival times are refreshed before the departure estimate is
                            // computed from them. The list is redrawn only after both steps.
                            Util.refreshArrivalTime(stopInfoList);
                            mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
                            notifyDataSetChanged();
                            ToastCompat.makeText(mContext,
                                    Translation.translation(mLanguage, "啟動下一班車發車時間預測功能", "Active predicting next bus depart time"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                if (item.platform == null || item.platform.isEmpty()) {
                    try {
                        holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                        holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
                        holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));
                        // The animation fades from 0 to 1 over 300 ms, reverses and repeats
                        // without end. It stops only through clearAnimation when this view is
                        // bound again.
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(300);
                        animation.setStartOffset(20);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        holder.mAdditionalMsg.startAnimation(animation);
                    }catch (Exception e){

                    }
                }
            }
        }
        return ret[0];
    }

}
