/*
 * Builds and runs a settings dialog where the user picks a display theme from a list, a font size
 * from a radio group, bold text from a check box and a font face from a tappable preview. Font
 * choices are saved through RecentFontSize as one index, row times three plus size slot, so each
 * list row owns three consecutive values. showRouteDemo decodes the saved index back into a row
 * and a radio choice. The listeners read the dialogView, adapterRouteDemo, mLanguage and mContext
 * fields that showRouteDemo fills, so they only work after it has run.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquerysystemtou.adaptor.AdaptorRouteDemo2;
import com.calretro.busquerysystemtou.recentinfo.NewMenuItem;
import com.calretro.busquerysystemtou.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;
import com.google.android.gms.ads.AdView;

public class ShowRouteStopExample 
{
	/**
	 * Holds the highlighted theme row; its getIndex supplies the row part of the font index when
	 * the size changes or OK is pressed.
	 */
	AdaptorRouteDemo2 adapterRouteDemo;

	Dialog dialogRouteDemo;
	View dialogView;
	Context mContext;
	String mLanguage;
	TextView tvRouteDemoFontMain;
	TextView tvRouteDemoFontDetail;
	
	/**
	 * Tapping a row saves the new index at once, combining the tapped position with the checked
	 * size; e.g. row 2 with Middle gives 2*3+1 = 7. The adapter index is then updated and
	 * refreshed so the list highlights the new row.
	 */
	AdapterView.OnItemClickListener lvClickRouteDemo = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,long id) 
		{
			try
			{
				RadioGroup rg = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
				int nID = rg.getCheckedRadioButtonId();
				int nSizeIndex = 0;
				boolean bSuperFont = false;
				// With no radio checked, getCheckedRadioButtonId matches none of these ids, so the
				// size stays 0 and is saved as Small. Super-large shares slot 2 with Large and
				// differs only by the flag passed to setFontSize.
				if (nID == R.id.rdRouteDemoSmall) nSizeIndex = 0;
				else if(nID==R.id.rdRouteDemoMiddle) nSizeIndex = 1;
				else if(nID==R.id.rdRouteDemoLarge) nSizeIndex = 2;
				else if(nID==R.id.rdRouteDemoSuperLarge)
				{
					bSuperFont = true;
					nSizeIndex = 2;				
				}
				RecentFontSize.setFontSize(position*3 + nSizeIndex,bSuperFont);
				adapterRouteDemo.setIndex(position);
				adapterRouteDemo.notifyDataSetChanged();
			}catch(Exception ex){}
		}
	};
	
	//
	//按下確定按鈕
	//
	View.OnClickListener clickRouteDemoOK = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// Saves the size again with the adapter's row so OK commits the current state even if
			// no change event fired, then stores bold as "1" or "0". When the saved row has an
			// entry in RecentFontSize.fixedFontIndex, FontFace.getNextFont is called again. The
			// bold step has its own try, so a failure there still lets the dialog dismiss.
			try
			{
				RadioGroup rg = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
				int nID = rg.getCheckedRadioButtonId();
				int nSizeIndex = 0;
				boolean bSuperFont = false;
				if (nID == R.id.rdRouteDemoSmall) nSizeIndex = 0;
				else if(nID==R.id.rdRouteDemoMiddle) nSizeIndex = 1;
				else if(nID==R.id.rdRouteDemoLarge) nSizeIndex = 2;
				else if(nID==R.id.rdRouteDemoSuperLarge) 
				{
					//特大字型 = 第二種大字型
					bSuperFont = true;
					nSizeIndex = 2;				
				}
				RecentFontSize.setFontSize(adapterRouteDemo.getIndex()*3 + nSizeIndex,bSuperFont);
				//設定粗體
				try
				{			
					CheckBox cbBoldFace = (CheckBox)dialogView.findViewById(R.id.cbBoldFace);
					RecentBoldFace.writeRecentLanguage(cbBoldFace.isChecked()? "1" : "0");
					//重新設定字型
					int nFace = RecentFontSize.getFontIndex();
					if(RecentFontSize.fixedFontIndex[nFace/3] != null)
					{
						FontFace.getNextFont(mLanguage);
					}
				}catch(Exception ex){}
				
				dialogRouteDemo.dismiss();
			}catch(Exception ex){}
		}
	};
	
	//
	//選擇字型
	//
	View.OnClickListener clickRouteDemoFont = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// Clears the DISPLAYFONT marker from NewMenuItem, advances FontFace to its next font
			// for this language, then refreshes the preview so the user sees the new face.
			try
			{
				NewMenuItem.remove(NewMenuItem.DISPLAYFONT);
				FontFace.getNextFont(mLanguage);
				displayFont();
			}catch(Exception ex){}			
		}
	};
	
	//
	//按下取消
	//
	View.OnClickListener clickRouteDemoCancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// The Cancel button is set to GONE in showRouteDemo, so this runs only if that
			// visibility is changed.
			dialogRouteDemo.dismiss();
		}
	};
	
	//
	//設定是否為粗體字
	//
	CompoundButton.OnCheckedChangeListener clickCheckBox = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1)
		{
			//設定粗體
			try
			{			
				// Same bold write and font step as the OK handler, run on each toggle so the
				// choice takes effect before OK is pressed.
				CheckBox cbBoldFace = (CheckBox)dialogView.findViewById(R.id.cbBoldFace);
				RecentBoldFace.writeRecentLanguage(cbBoldFace.isChecked()? "1" : "0");
				//重新設定字型
				int nFace = RecentFontSize.getFontIndex();
				if(RecentFontSize.fixedFontIndex[nFace/3] != null)
				{
					FontFace.getNextFont(mLanguage);
				}
			}catch(Exception ex){}
		}
	};
	
	RadioGroup.OnCheckedChangeListener clickFontSize = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1)
		{
			try
			{
				// Changing the size keeps the highlighted row, so only the low part of the index,
				// 0 to 2, changes.
				RadioGroup rg = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
				int nID = rg.getCheckedRadioButtonId();
				int nSizeIndex = 0;
				boolean bSuperFont = false;
				if (nID == R.id.rdRouteDemoSmall) nSizeIndex = 0;
				else if(nID==R.id.rdRouteDemoMiddle) nSizeIndex = 1;
				else if(nID==R.id.rdRouteDemoLarge) nSizeIndex = 2;
				else if(nID==R.id.rdRouteDemoSuperLarge)
				{
					bSuperFont = true;
					nSizeIndex = 2;				
				}
				RecentFontSize.setFontSize(adapterRouteDemo.getIndex()*3 + nSizeIndex,bSuperFont);
			}catch(Exception ex){}
		}
	};

	/**
	 * activity is used for inflating and for screen and window sizes, context for the dialog
	 * builder, and language picks Chinese or English labels. The dismiss listener lets the caller
	 * react when the dialog closes.
	 */
	public void showRouteDemo(Activity activity, Context context,String language,DialogInterface.OnDismissListener dismissListener)
	{
		try
		{
			LayoutInflater inflater = activity.getLayoutInflater();		
			float fWidth = 1.0f;
			float fHeight = 0.90f;
			mLanguage = language;
			mContext = context;
			//載入對話盒
			dialogView = (View) inflater.inflate(R.layout.activity_routedemo,null);
			
			AlertDialog.Builder adBuild;
			// Without full screen, the default dialog style is used at 99% by 90% of the screen.
			// With it, a custom style is used, the view's minimum size is set to the activity's
			// visible frame, and the window covers the full width and 95% of the height.
			if (!Config.bFullScreenDialog)
			{
				adBuild = new AlertDialog.Builder(context);
				fWidth = 0.99f;
				fHeight = 0.9f;
			}
			else
			{
				adBuild = new AlertDialog.Builder(context,R.style.CustomAlertDialog);
				Rect rect = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				dialogView.setMinimumWidth((int)(rect.width()*1.0f));
		        dialogView.setMinimumHeight((int)(rect.height()*1.0f));
		        fHeight = 0.95f;
			}
			adBuild.setView(dialogView);
			
			ListView lvRouteDemo = (ListView)dialogView.findViewById(R.id.lvRouteDemo);
			adapterRouteDemo = new AdaptorRouteDemo2(activity,context,language);
			lvRouteDemo.setAdapter(adapterRouteDemo);
	    	lvRouteDemo.setBackgroundColor(Color.WHITE);
	    	lvRouteDemo.setOnItemClickListener(lvClickRouteDemo);
	    	// Scrolls the list to the saved row, which is the index divided by three.
	    	lvRouteDemo.setSelection(RecentFontSize.getFontIndex()/3);
	    	
	    	tvRouteDemoFontMain = (TextView)dialogView.findViewById(R.id.tvRouteDemoFontMain);
	    	tvRouteDemoFontDetail = (TextView)dialogView.findViewById(R.id.tvRouteDemoFontDetail);
	    	LinearLayout layoutRouteDemoFont = (LinearLayout)dialogView.findViewById(R.id.llRouteDemoFont);
	    	layoutRouteDemoFont.setOnClickListener(clickRouteDemoFont);
	    	displayFont();

	    	
		    //設定確定按鈕
		    Button btnOk = (Button)dialogView.findViewById(R.id.btnRouteDemoOk);
		    btnOk.setText(Translation.translation(language,"確定","OK"));
		    btnOk.setOnClickListener(clickRouteDemoOK);
		    
		    //設定取消按鈕
		    Button btnCancel = (Button)dialogView.findViewById(R.id.btnRouteDemoCancel);
		    btnCancel.setText(Translation.translation(language,"取消","Cancel"));
		    btnCancel.setOnClickListener(clickRouteDemoCancel);
		    btnCancel.setVisibility(View.GONE);
		    
		    //設定字型大小
		    RadioGroup rg = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
		    // Decodes the saved index: a remainder of 0, 1 or 2 picks Small, Middle or Large, and
		    // slot 2 becomes Super-large when bIsSuperLargeFont is set; e.g. index 8 is row 2 with
		    // Large or Super-large.
		    int nIndex = RecentFontSize.getFontIndex()%3;
		    boolean bSuperFont = RecentFontSize.bIsSuperLargeFont;
		    if(nIndex == 0) rg.check(R.id.rdRouteDemoSmall);
		    else if(nIndex==1) rg.check(R.id.rdRouteDemoMiddle);
		    else if(nIndex==2) 
		    {
		    	if(bSuperFont) rg.check(R.id.rdRouteDemoSuperLarge);	
		    	else rg.check(R.id.rdRouteDemoLarge);
		    }
		    
			RadioButton rdSmall = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoSmall);
			RadioButton rdMiddle = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoMiddle);
			RadioButton rdLarge = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoLarge);
			RadioButton rdSuperLarge = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoSuperLarge);
			rdSmall.setText(Translation.translation(language,"小字型","Small"));
			rdMiddle.setText(Translation.translation(language,"中字型","Medium"));
			rdLarge.setText(Translation.translation(language,"大字型","Large"));
			rdSuperLarge.setText(Translation.translation(language,"特大","XBig"));
		    
		    
		    // Attached only after the initial check, so restoring the saved size does not fire
		    // clickFontSize and rewrite the stored value.
		    rg.setOnCheckedChangeListener(clickFontSize);
		    
		    
		    //設定是否為粗體
		    try
		    {
		    	CheckBox cbBoldFace = (CheckBox)dialogView.findViewById(R.id.cbBoldFace);
		    	cbBoldFace.setText(Translation.translation(language,"粗體字","Bold"));
		    	// setChecked runs before the listener is attached, so restoring the saved state
		    	// does not rewrite it or call getNextFont.
		    	cbBoldFace.setChecked(RecentBoldFace.getBoldFace());
		    	cbBoldFace.setOnCheckedChangeListener(clickCheckBox);
		    }catch(Exception ex){}
		    	    
		    View customTitleView = (View)((Activity)activity).getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
		    LinearLayout mTitlePanelTop = (LinearLayout)customTitleView.findViewById(R.id.layoutCustomDialogTitle);
		    mTitlePanelTop.setBackgroundColor(Color.parseColor("#398AFC"));
		    TextView tvCustomTitle = (TextView)customTitleView.findViewById(R.id.tvCustomTitle);
		    tvCustomTitle.setText(Translation.translation(language,"選擇一個顯示主題/字體和字型大小","Select your favorite theme, font and size"));
		    
	    	//設定預覽按鈕
	    	Button button = (Button)dialogView.findViewById(R.id.btnRouteDemoPreviewFont);
	    	button.setText(Translation.translation(language,"預覽","Preview"));
	    	button.setOnClickListener(clickPreview);
	    	
		    adBuild.setCustomTitle(customTitleView);
		    
		    //顯示對話盒
		    dialogRouteDemo = adBuild.show();
		    // The window size can only be set once show has created the dialog window; e.g. a 1080
		    // by 1920 screen in non-full-screen mode gives 1069 by 1728 pixels after truncation.
		    DisplayMetrics dm = activity.getResources().getDisplayMetrics();  
		    int nScreenWidth= (int) (dm.widthPixels * fWidth);
		    int nScreenHeight = (int) (dm.heightPixels * fHeight);
		    dialogRouteDemo.getWindow().setLayout(nScreenWidth, nScreenHeight);    

		    dialogRouteDemo.setOnDismissListener(dismissListener);
		    
		    showADS(dialogView);
		 }catch(Exception ex){}
	}

	
	/**
	 * Opens the colour preview with the context and language saved by showRouteDemo.
	 */
	View.OnClickListener clickPreview = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			SetCustomColor.previewCustomColor(mContext,mLanguage);
		}
	};
	
	//顯示字型
	public void displayFont()
	{
		// Applies the selected face to the detail view first, then shows the font name above a
		// fixed sample of digits and Latin letters in that face. Needs the two TextView fields
		// that showRouteDemo assigns.
		try
		{
			//設定目前選擇的字型
			FontFace.setFont(mLanguage, mContext, tvRouteDemoFontDetail);
			String strFont = FontFace.getCurrentFont(mLanguage);
			tvRouteDemoFontMain.setText(Translation.translation(mLanguage, "設定字型\n請點此處","Font: "));
			tvRouteDemoFontDetail.setText(strFont + "\n" + Translation.translation(mLanguage,"12345abcdeABCDE","12345abcdeABCDE"));
		}catch(Exception ex){}
	}
	
	//顯示廣告ADS
	public void showADS(View dialogView)
	{
		try
		{
			// Ads load only when the showads string resource is exactly "1" and Config.SHOWADS is
			// true; otherwise the AdView is hidden so it takes no space. A missing view or other
			// failure is printed and the dialog stays open.
			String strShow = (String)mContext.getResources().getString(R.string.showads);
			//確定廣告
    		if(strShow.equals("1") && Config.SHOWADS)
    		{
    			AdView adView = (AdView)dialogView.findViewById(R.id.adView);
	            //載入廣告
	    		adView.loadAd(Config.getAdquest());
    		}
    		else
    		{
    			AdView adView = (AdView)dialogView.findViewById(R.id.adView);
    			adView.setVisibility(View.GONE);    		
    		}
    	}catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	
	
}
