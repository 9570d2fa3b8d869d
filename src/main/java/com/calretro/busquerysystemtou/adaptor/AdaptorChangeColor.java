/*
 * Backs a colour-settings list in which each row previews one sample label and has buttons to pick
 * its text colour and its background colour. setupData fills three row-indexed arrays: label text,
 * text colour and background colour. Without a route id it builds six sample rows from stored
 * custom settings; with one, it builds a single row holding that route's colours. getView paints
 * each row from those arrays. A button click records the row and which colour is being edited in
 * shared fields, then setTextViewColor opens a picker whose confirm handler writes the choice into
 * the arrays, the visible row and the stored settings.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.ShowDetailInfo;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.calretro.busquerysystemtou.recentinfo.RecentMode;

public class AdaptorChangeColor extends BaseAdapter{
	Activity activity;
	/**
	 * Sample values, one per row: 9999 marks the stop-name row, 9998 the plate-number row, and the
	 * rest go through the arrival-time formatter. The three arrays below take this length at
	 * construction, so they keep six slots even after setupData shrinks this array to one.
	 */
	Integer arrivalTime[]={-1,5,35,500,9999,9998};
	String arrivalTimeText[]= new String[arrivalTime.length];
	Integer textColor[] = new Integer[arrivalTime.length];
	Integer arrivalTimeBackgroundColor[]=new Integer[arrivalTime.length];
	/**
	 * Drawable resource ids for the normal rows, filled by setupData only outside route mode.
	 */
	Integer backgroundDrawable[];
	Context mContext;
	/**
	 * Set by the click listeners just before the picker opens and read by its confirm handler:
	 * mType 0 edits text colour, 1 edits background colour.
	 */
	int mPosition,mType;
	/**
	 * Holder of the row whose button was clicked, so the confirm handler can repaint that row
	 * directly.
	 */
	ViewHolder mClickedHolder;
	String mLanguage,mRouteId;
	/**
	 * In testing mode the colour buttons show the raw colour integers instead of translated
	 * labels.
	 */
	boolean bIsTestingMode = false;
	View.OnClickListener clickText = new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) {
				try{
					// The button's tag is its row's ViewHolder, set in getView, and its position
					// field names the row. In route mode position stays at its default 0, which is
					// the single row.
					mClickedHolder = (ViewHolder)v.getTag();															
					mPosition = mClickedHolder.position;
					mType = 0;	
					// The picker opens on the row's current text colour.
					int color = textColor[mPosition];
					setTextViewColor(mContext,mLanguage,color);
				}catch(Exception ex){}
			}
        };
	View.OnClickListener clickBackground = new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) {
				try{
					mClickedHolder = (ViewHolder)v.getTag();															
					mPosition = mClickedHolder.position;
					mType = 1;
					// The picker opens on the row's current background colour.
					int color = arrivalTimeBackgroundColor[mPosition];
					setTextViewColor(mContext,mLanguage,color);
				}catch(Exception e){}
			}
        };
	
	public AdaptorChangeColor(Context context,Activity inputActivity,String language,String rid)
	{
		super();
		activity = inputActivity;
		mContext = context;
		mLanguage = language;
		mRouteId = rid;
		bIsTestingMode = RecentMode.isTestingMode();
		// setupData runs in the constructor, so the arrays are filled before the first getView.
		setupData();
	}
	public void setupData()
	{
		try{
            RecentCustomRouteColor.readRouteColor();//reload the custom route colors
			RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex);			
			if(mRouteId != null)
			{				
				RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(mRouteId);
				Integer colorInfo[] = ShowDetailInfo.getRouteColor(mRouteId);
				// Route mode swaps the six samples for one row, so getCount returns 1. Slot 0 of
				// the colour arrays then holds the route's text and background colours from
				// getRouteColor.
				arrivalTime = new Integer[1];
				arrivalTime[0] = -1;
				// If the route lookup fails, slot 0 of the text and colour arrays stays unset.
				if(rinfo==null)return;				
				textColor[0] = colorInfo[0];
				arrivalTimeBackgroundColor[0] = colorInfo[1];
				arrivalTimeText[0] = rinfo.name;
				return;
			}
			
			//get all the customarrivaltimetext color first
			for(int i=0;i<arrivalTime.length;i++)
			{
				// Missing stored colours fall back to black on white for the stop-name row and to
				// white on red for the plate row.
				if(arrivalTime[i] == 9999)
				{
					Integer stopNameColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);				
					if(stopNameColor == null)textColor[i] = Color.BLACK;
					else textColor[i] = stopNameColor;
					Integer stopNameBackgroundColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
					if(stopNameBackgroundColor == null)arrivalTimeBackgroundColor[i] = Color.WHITE;
					else arrivalTimeBackgroundColor[i] = stopNameBackgroundColor;
				}else if(arrivalTime[i] == 9998)
				{
					Integer plateNumTextColor = RecentFontSize.getPlateNumTextColor(RecentFontSize.customIndex);
					if(plateNumTextColor == null)textColor[i] = Color.WHITE;
					else textColor[i] = plateNumTextColor;
					
					Integer plateNumBackgroundColor = RecentFontSize.getPlateNumBackgroundColor(RecentFontSize.customIndex);
					if(plateNumBackgroundColor == null) arrivalTimeBackgroundColor[i] = Color.RED;
					else arrivalTimeBackgroundColor[i] = plateNumBackgroundColor;
					
				}
				else// for normal
				{
					textColor[i]	= RecentFontSize.getArrivalTimeColorBusStop(RecentFontSize.customIndex,arrivalTime[i]);
					// The text colour is looked up by the arrival value, but the background by the
					// row index i.
					arrivalTimeBackgroundColor[i] = RecentFontSize.getArrivalTimeBackgroundColor(RecentFontSize.customIndex, i);
				}	
			}
			
			// Integer division: customIndex 6, 7 and 8 all read the same drawable set, index 2.
			backgroundDrawable = RecentFontSize.getBackgroundDrawableBusStop(RecentFontSize.customIndex/3);
			
			String arrivalTimeTranslation[] = RecentFontSize.getArrivalTimeText(mLanguage, RecentFontSize.customIndex);
			for(int i=0;i<arrivalTime.length;i++)
					{					
						// The plate row shows fixed sample text. The stop-name label is replaced
						// with "Stop Name" in getView when the language string contains "en".
						if(arrivalTime[i] == 9999)arrivalTimeText[i] = "站牌名稱";
						else if(arrivalTime[i] == 9998)arrivalTimeText[i] = "908-MUD";
						else
							arrivalTimeText[i] = ShowDetailInfo.convertEstimateTimeCircle(arrivalTime[i], "", arrivalTimeTranslation);
					}
		}catch(Exception ex){}
	}
	@Override
	public int getCount() {		
		// Six in sample mode, one in route mode.
		return arrivalTime.length;
	}

	@Override
	public Object getItem(int position) {
		return arrivalTime[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder
	{
		TextView mArrivalTime;
		TextView mStopName;
		Button mButtonText,mButtonBackground;
		int position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater mInflater = activity.getLayoutInflater();
		ViewHolder mViewHolder = null;
		if(view == null)
		{
			view = mInflater.inflate(R.layout.adaptor_changecolor, null);
			mViewHolder = new ViewHolder();
			mViewHolder.mArrivalTime = (TextView)view.findViewById(R.id.tvChangeColorArrivalTime);
			mViewHolder.mStopName = (TextView)view.findViewById(R.id.tvChangeColorStopName);
			mViewHolder.mButtonText = (Button)view.findViewById(R.id.btnChangeTextColor);
			mViewHolder.mButtonBackground = (Button)view.findViewById(R.id.btnChangeBackgroundColor);
			view.setTag(mViewHolder);
		}else
		{
			mViewHolder = (ViewHolder)view.getTag();
		}
		
		
		if(bIsTestingMode == false)
		{
			mViewHolder.mButtonText.setText(Translation.translation(mLanguage, "文字\n顏色", "Text\nColor"));
			mViewHolder.mButtonBackground.setText(Translation.translation(mLanguage, "背景\n顏色", "Background\nColor"));
		}else
		{
			mViewHolder.mButtonText.setText(""+textColor[position]);
			mViewHolder.mButtonBackground.setText(""+arrivalTimeBackgroundColor[position]);		
		}
        
        // Listeners and tags are set on every bind, not just at inflate, and the holder's position
        // is refreshed below. This way clicks on a recycled row resolve to the row currently
        // bound.
        mViewHolder.mButtonText.setOnClickListener(clickText);
        mViewHolder.mButtonText.setTag(mViewHolder);
        
        mViewHolder.mButtonBackground.setOnClickListener(clickBackground);
        mViewHolder.mButtonBackground.setTag(mViewHolder);
		
		if(mRouteId != null)
		{
			try{
				RouteInfo rinfo = ReadBusInfoDB.getRouteInfo(mRouteId);			
				// In route mode the label and its colours come from the route data through
				// formatRouteColor, not from the arrays.
				mViewHolder.mArrivalTime.setText(rinfo.name);	
				ShowDetailInfo.formatRouteColor(mViewHolder.mArrivalTime, mRouteId);			
			}catch(Exception ex){}
		}			
		else
		{	
			mViewHolder.mArrivalTime.setText(arrivalTimeText[position]);
			// Any language string containing "en", in any case, gets the English stop label.
			if(mLanguage.toLowerCase().contains("en") && arrivalTime[position] == 9999)
			{
				mViewHolder.mArrivalTime.setText("Stop Name");
			}
			mViewHolder.mArrivalTime.setTextColor(textColor[position]);
			mViewHolder.position = position;
			// Clears the bus icon that a recycled plate row may have left on this view.
			mViewHolder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if(arrivalTime[position] == 9999)
			{
				// The stop-name row uses a flat colour, so any shaped background is removed first.
				mViewHolder.mArrivalTime.setBackgroundDrawable(null);	
				mViewHolder.mArrivalTime.setBackgroundColor(arrivalTimeBackgroundColor[position]);
			}
			else if(arrivalTime[position] == 9998)
			{
				// A null entry for this drawable set means the plate row gets no shaped
				// background. Otherwise the gradient and the 1-pixel border are both derived from
				// the row's background colour.
				if(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3] != null)
				{
					Drawable dBackground = activity.getResources().getDrawable(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3]);
					GradientDrawable grad = ((GradientDrawable)dBackground);
					 grad.setColors(RecentFontSize.plateNumGradientColor(arrivalTimeBackgroundColor[position]));
					 grad.setStroke(1, arrivalTimeBackgroundColor[position]);
					mViewHolder.mArrivalTime.setBackground(dBackground);	
				}else
					mViewHolder.mArrivalTime.setBackground(null);
				
				mViewHolder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
			}
			else
			{
				Drawable dBackground = activity.getResources().getDrawable(backgroundDrawable[position]);
				GradientDrawable grad2=((GradientDrawable)dBackground);
				grad2.setColor(arrivalTimeBackgroundColor[position]);
				
				// On a white fill the border takes the text colour; on any other fill it matches
				// the fill.
				if(arrivalTimeBackgroundColor[position] == Color.WHITE)
					grad2.setStroke(1, textColor[position]);
				else
					grad2.setStroke(1, arrivalTimeBackgroundColor[position]);
				
				mViewHolder.mArrivalTime.setBackgroundDrawable(dBackground);				
			}		
			mViewHolder.mStopName.setText(Translation.translation(mLanguage, "站牌名稱", "Stop Name"));		
		}
		return view;
	}
	public void setTextViewColor(Context context,String language,int initialColor)
	{
		try{
		// Only the confirm button acts: the live-selection listener and the cancel button do
		// nothing, so the arrays and stored settings change only on confirm.
		ColorPickerDialogBuilder
		   .with(context)
		   .setTitle(Translation.translation(language, "請選擇顏色","Choose color"))
		   .initialColor(initialColor)
		   .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
		   .density(12)
		   .setOnColorSelectedListener(new OnColorSelectedListener() {
		        @Override
		        public void onColorSelected(int selectedColor) {
		        }
		    })
		   .setPositiveButton(Translation.translation(language, "確認","ok"), new ColorPickerClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
		        	// Base storage index for the four normal rows of this drawable set. For
		        	// example, customIndex 7 gives 4*(7/3) = 8, so row 1 is saved at index 9.
		        	int lastBackgroundDrawableIndex = 4*(RecentFontSize.customIndex/3);
		        	try{
			        	if(mType == 0)
			        	{
			        		mClickedHolder.mArrivalTime.setTextColor(selectedColor);
			        		textColor[mPosition] = selectedColor;	
			        		// Route mode saves text and background as a pair for this route, with
			        		// the unchanged colour taken from the arrays.
			        		if(mRouteId != null)
			        			RecentCustomRouteColor.addRouteColor(mRouteId, textColor[mPosition], arrivalTimeBackgroundColor[mPosition]);
			        		else if(arrivalTime[mPosition] == 9999)
			        			RecentFontSize.setStopNameColor(RecentFontSize.customIndex/3, selectedColor, arrivalTimeBackgroundColor[mPosition]);
			        		else if(arrivalTime[mPosition]==9998)
			        			RecentFontSize.setPlateNumColor(RecentFontSize.customIndex/3, selectedColor, arrivalTimeBackgroundColor[mPosition]);
			        		else
			        		{
			        			// The border is rebuilt here because, on a white fill, it follows
			        			// the text colour that just changed.
			        			RecentFontSize.setCustomTextColor(lastBackgroundDrawableIndex+mPosition,selectedColor,arrivalTimeBackgroundColor[mPosition]);
			        			Drawable dBackground = activity.getResources().getDrawable(backgroundDrawable[mPosition]);
								GradientDrawable grad2=((GradientDrawable)dBackground);	
								if(arrivalTimeBackgroundColor[mPosition] == Color.WHITE)
									grad2.setStroke(1, selectedColor);
								else
									grad2.setStroke(1, arrivalTimeBackgroundColor[mPosition]);
							    mClickedHolder.mArrivalTime.setBackground(dBackground);	
			        		}			        		
			        	}
			        	else
			        	{
			        		// The array is updated first, so the save calls below read the new
			        		// background colour.
			        		arrivalTimeBackgroundColor[mPosition] = selectedColor;
			        		if(mRouteId != null)
			        		{
			        			RecentCustomRouteColor.addRouteColor(mRouteId, textColor[mPosition], arrivalTimeBackgroundColor[mPosition]);
			        			 mClickedHolder.mArrivalTime.setBackgroundColor(selectedColor);
			        		}else if(arrivalTime[mPosition] == 9999)
			        		{
			        			RecentFontSize.setStopNameColor(RecentFontSize.customIndex/3, textColor[mPosition], selectedColor);
			        			 mClickedHolder.mArrivalTime.setBackgroundColor(selectedColor);
			        		}else if(arrivalTime[mPosition] == 9998)
			        		{
			        			// Only a plate row with a shaped background is repainted here. The
			        			// colour is saved whether or not a background was repainted.
			        			if(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3] != null)
								{
			        				Drawable dBackground = activity.getResources().getDrawable(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3]);
			        				GradientDrawable grad = ((GradientDrawable)dBackground);
			        				grad.setColors(RecentFontSize.plateNumGradientColor(selectedColor));
			        				grad.setStroke(1, selectedColor);
			        				mClickedHolder.mArrivalTime.setBackground(dBackground);	
								}			        			
			        			RecentFontSize.setPlateNumColor(RecentFontSize.customIndex/3, textColor[mPosition], selectedColor);
			        		}
			        		else
			        		{
			        			Drawable dBackground = activity.getResources().getDrawable(backgroundDrawable[mPosition]);
								GradientDrawable grad2=((GradientDrawable)dBackground);
								grad2.setColor(selectedColor);
							    mClickedHolder.mArrivalTime.setBackground(dBackground);	
							    // Same border rule as in getView: white fills take a border in the
							    // text colour.
							    if(selectedColor != Color.WHITE)
							    	grad2.setStroke(1, selectedColor);
							    else
							    	grad2.setStroke(1, textColor[mPosition]);
								RecentFontSize.setCustomTextColor(lastBackgroundDrawableIndex+mPosition,textColor[mPosition],selectedColor);
			        		}
			        	}
		        	}catch(Exception ex){}
		        }
		   })
		   .setNegativeButton(Translation.translation(language, "取消","cancel"), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	
		        }
		   })
		   .build()
		   .show();
		}catch(Exception ex){}
	}
}
