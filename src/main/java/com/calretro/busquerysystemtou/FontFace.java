/*
 * Keeps the app-wide font choice in static state. Three parallel arrays (Chinese names, English
 * names, asset paths) and a lazily filled Typeface cache all share one position, fontIndex. init
 * must run first, because it creates the cache, stores the Context used for asset loads and calls
 * resetFontIndex. resetFontIndex picks the index from a fixed entry for the current size group,
 * then a saved asset path, then a configured default. getNextFont cycles and saves the choice, and
 * the setFont overloads apply the cached Typeface to views, loading it from assets on first use.
 */
package com.calretro.busquerysystemtou;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calretro.busquerysystemtou.recentinfo.RecentFont;
import com.calretro.busquerysystemtou.recentinfo.RecentFontSize;

public class FontFace {
    /**
     * Shared position into fontName, fontNameEn, textViewFont and fontList; every setFont overload
     * without an index argument reads it, so it must stay below textViewFont.length.
     */
    public static int fontIndex;

    //各字型
    public static String[] fontName = new String[]{"預設","JosefinSans一般","Colabrate細體","Alegreya一般",
            "Caviar一般","NimbusRomNo9L一般", "Sansation一般","RomanSerif一般", "Aller一般"};
    /**
     * Parallel to fontName; getFontIndex matches a display name against both arrays at the same
     * index.
     */
    public static String[] fontNameEn = new String[]{"Defafult","JosefinSans Regular","Colabrate Thin",
            "Alegreya Regular","Caviar","NimbusRomNo9","Sansation-Regular","RomanSerif", "Aller"};
    /**
     * Slot 0 holds Typeface.DEFAULT after init; other slots stay null until a setFont call loads
     * and caches them. Until init runs, the array is null and setFont calls do nothing.
     */
    public static Typeface[] fontList; //需要因為context 因此無法初始化

    public static int EstimateTimeFontIndex = 4; //預估時間字型

    public static boolean bFirstTime = true;

    public static Typeface fontAller;

    public static Typeface systemDefaultFont;
    /**
     * Parallel to the name arrays. The path is also the value saved by getNextFont and matched by
     * resetFontIndex. Entry 0 is never loaded from assets because init pre-fills slot 0.
     */
    public static String[] textViewFont = {"default","fonts/sansregular.ttf","fonts/ColabThi.otf",
            "fonts/Alegreya-Regular.otf","fonts/CaviarDreams.ttf","fonts/NimbusRomNo9L-Reg.otf",
            "fonts/Sansation-Regular.ttf", "fonts/RomanSerif.ttf","fonts/Aller_Rg.ttf"}; //字型檔案路徑

    /**
     * Set in init; all asset loads in the setFont overloads use this context rather than their
     * context argument.
     */
    public static Context mContext;
    /**
     * -1 means no configured default; resetFontIndex uses it only when it is below
     * textViewFont.length.
     */
    public static int defaultFontIndex = -1;




    /**
     * A non-numeric or null string throws, and the exception is swallowed: the old default stays
     * and the index is not recomputed. For example, "3" sets the default to 3 and reruns the
     * selection.
     */
    public static void setDefaultFontFaceIndex(String s){
        try {
            defaultFontIndex = Integer.parseInt(s);
            resetFontIndex();
        }catch (Exception e){
        }
    }
    public static void init(Context context, String Language) {
        //initial

        fontList = new Typeface[textViewFont.length]; //宣告長度
        for (int i = 0; i < fontList.length; i++) {
            if(i == 0) //系統預設
                fontList[i] = Typeface.DEFAULT;
            else
                fontList[i] = null;
        }

        // Loaded eagerly and kept apart from the cache; setFontAller uses it regardless of
        // fontIndex.
        fontAller = Typeface.createFromAsset(context.getAssets(), "fonts/Aller_Rg.ttf");


        mContext = context;
        // Both branches start at index 0; resetFontIndex below then decides the final value.
        if(Language.toLowerCase().contains("en")) {
            fontIndex = 0; //使用英文
        }
        else
        {
            fontIndex = 0; //使用中文
        }
        resetFontIndex();
    }

    /**
     * Precedence: a fixed entry for the current size group, then the saved asset path, then
     * defaultFontIndex. If none applies, fontIndex keeps its previous value.
     */
    public static void resetFontIndex(){


        try {
            int index = RecentFontSize.getFontIndex();
            // Three size indices share one slot, so size index 5 reads slot 1. An out-of-range
            // slot throws and falls through to the saved-font lookup; a null entry means no fixed
            // font for that group.
            Integer setNumber = RecentFontSize.fixedFontIndex[index/3];
            if(setNumber != null){
                fontIndex = setNumber;
                // An out-of-range fixed value falls back to 0, keeping later array reads in
                // bounds.
                if(fontIndex >= textViewFont.length)
                    fontIndex = 0;
                return;
            }
        }catch (Exception e){

        }

        String data = RecentFont.readRecentLanguage();
        if(data != null) {
            for (int i = 0; i < textViewFont.length; i++) {
                if (textViewFont[i].equals(data)) {
                    fontIndex = i;
                    return;
                }
            }
            // Once any saved value exists, the configured default is not consulted, even if the
            // value matches no path.
            return;
        }

        //params
        if(defaultFontIndex != -1 && defaultFontIndex < textViewFont.length){
            fontIndex = defaultFontIndex;
        }

    }

    /**
     * Only a lowercased exact "en" selects English names. A null Language or a bad index throws
     * and yields "".
     */
    public static String getCurrentFont(String Language){
        try
        {
            if (Language.toLowerCase().equals("en")) {
                return fontNameEn[fontIndex];
            }
            else
                return fontName[fontIndex];
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * When a fixed font applies to the current size group, it is saved and returned without
     * advancing. Otherwise the index advances by one and wraps.
     */
    public static String getNextFont(String Language) {
        try {
            int index = RecentFontSize.getFontIndex();
            Integer setNumber = RecentFontSize.fixedFontIndex[index/3];
            if(setNumber != null){
                fontIndex = setNumber;
                if(fontIndex >= textViewFont.length)
                    fontIndex = 0;
                RecentFont.writeRecentLanguage(textViewFont[fontIndex]);
                if (Language.toLowerCase().equals("en")) {
                    return fontNameEn[fontIndex];
                }
                else
                    return fontName[fontIndex];
            }
        }catch (Exception e){

        }
        try {

            // With 9 entries, fontIndex 8 becomes 9 and wraps to 0, the first name in each array.
            fontIndex++;
            if (fontIndex >= textViewFont.length)
                fontIndex = 0;

            RecentFont.writeRecentLanguage(textViewFont[fontIndex]);
            if (Language.toLowerCase().equals("en")) {
                return fontNameEn[fontIndex];
            }
            else
                return fontName[fontIndex];
        }catch (Exception e){
            // By this point the index has already moved and been saved, for example when only
            // Language is null.
            return null;
        }
    }

    /**
     * Language and context are not read; this delegates with bold set to false.
     */
    public static void setFont(String Language, Context context, TextView textView)
    {
        try
        {
            setFont(Language,context,textView,false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On the first use of an index, the Typeface is created from assets and cached. If loading
     * throws, the exception is logged and the slot stays null, so a later call tries again.
     */
    public static void setFont(String Language, Context context, TextView textView,boolean bold){
        try{
            if(fontList != null) {
                if(fontList[fontIndex] == null){
                    fontList[fontIndex] = Typeface.createFromAsset(mContext.getAssets(), textViewFont[fontIndex]);
                }
                if (fontList[fontIndex] != null)
                {
                    if(bold)
                        textView.setTypeface(fontList[fontIndex],Typeface.BOLD);
                    else
                        textView.setTypeface(fontList[fontIndex],Typeface.NORMAL);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same lazy loading, but the typeface is applied without a style argument.
     */
    public static void setFont(String Language, Context context, EditText editText)
    {
        try {
            if(fontList != null) {
                if(fontList[fontIndex] == null){
                    fontList[fontIndex] = Typeface.createFromAsset(mContext.getAssets(), textViewFont[fontIndex]);
                }
                if (fontList[fontIndex] != null)
                    editText.setTypeface(fontList[fontIndex]);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Uses the caller's index instead of fontIndex; an out-of-range index throws and is logged.
     */
    public static void setFont(Context context, TextView textView, int index)
    {
        try {
            if(fontList != null) {
                if(fontList[index] == null){
                    fontList[index] = Typeface.createFromAsset(mContext.getAssets(), textViewFont[index]);
                }
                if (fontList[index] != null)
                    textView.setTypeface(fontList[index]);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setFont(String Language, Context context, Button buttonView)
    {
        try {
            if(fontList != null) {
                if(fontList[fontIndex] == null){
                    fontList[fontIndex] = Typeface.createFromAsset(mContext.getAssets(), textViewFont[fontIndex]);
                }
                if (fontList[fontIndex] != null)
                    buttonView.setTypeface(fontList[fontIndex]);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts only when Language contains "en" in any case, such as "En"; otherwise the view is left
     * unchanged.
     */
    public static void setFontAller(String Language, Context context, TextView textview)
    {
        try {
            if(!Language.toLowerCase().contains("en"))
                return;

            if(fontAller != null){
                textview.setTypeface(fontAller);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The font is looked up by its display name in either language; an unknown name gives -1 and
     * the view is left unchanged.
     */
    public static void setFont(Context context, TextView v, String text,boolean bolder){
        try {
            int index = getFontIndex(text);
            if(index == -1)
                return;
            if(fontList != null) {
                if(fontList[index] == null){
                    fontList[index] = Typeface.createFromAsset(mContext.getAssets(), textViewFont[index]);
                }
                if (fontList[index] != null) {
                    v.setTypeface(fontList[index]);
                    if(bolder)
                        v.setTypeface(fontList[index],Typeface.BOLD);
                    else
                        v.setTypeface(fontList[index],Typeface.NORMAL);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * A linear search that checks both name arrays at each index. For example, "Caviar" and
     * "Caviar一般" both give 4, and null text matches nothing and gives -1.
     */
    public static int getFontIndex(String text){
        try {

            for(int i = 0;i < fontName.length;i++){
                if(fontName[i].equals(text) || fontNameEn[i].equals(text)){
                    return i;
                }
            }
        }catch (Exception e){

        }
        return -1;
    }


}
