/*
 * Turns a stored style index into what a stop list needs: size resources, theme flags, drawables
 * and arrival-time colours. getFontIndex reads the file and also refreshes the static
 * bIsSuperLargeFont, which sizeIndex then consults. Size lookups therefore follow the last
 * getFontIndex or setFontSize call. Theme tables are read at index / 3 and size tables at
 * sizeIndex. Custom colours live in a static map keyed by short strings, loaded lazily from the
 * active set's file and written back whole by setCustomColor; applyCustomColor repaints shared
 * drawables from that map.
 */
package com.calretro.busquerysystemtou.recentinfo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtou.Config;
import com.calretro.busquerysystemtou.R;

import java.util.HashMap;

/**
 * The display style of the stop lists. The font index packs a theme (row) and a size as
 * row*3 + size (size 0 small, 1 medium, 2 large; "super large" is size 2 with bIsSuperLargeFont).
 * Each theme has its own arrival-time look; the theme at customIndex takes the colours of the
 * custom colour set in use (RecentCustomColor), stored four arrival bands per theme.
 */
public class RecentFontSize {
	// 主題: 經典, 對話框, 路線圖, 置中, 自訂顏色, 水平
	public static final String[] themeName = {"經典", "對話框", "路線圖", "置中", "自訂顏色", "水平"};
	/**
	 * Parallel to themeName. Each per-theme table here has six entries, one per theme, and is read
	 * at index / 3.
	 */
	public static final String[] themeNameEn = {"Classic", "Bubble", "Route Line", "Centered", "Custom Colors", "Horizontal"};
	/**
	 * Marks the Route Line and Custom Colors themes, the same two themes that show the image line.
	 */
	private static final boolean[] extraStyle = {false, false, true, false, true, false};
	private static final boolean[] bubbleType = {false, true, false, false, false, false};
	private static final boolean[] middleType = {false, false, false, true, false, false};
	private static final boolean[] imgLineVisible = {false, false, true, false, true, false};
	// 各到站時段 (未發車/即將進站/2分內/其他) 的指標方向: 1 進站, 2 出站
	private static final Integer[][] trianglePointerType = {null, {1, 1, 1, 1}, {1, 1, 1, 1}, {2, 2, 2, 2}, {1, 1, 1, 1}, null};
	/**
	 * Four drawables, one per arrival band, in the band order used by band().
	 */
	private static final Integer[] arrivalTimeBackground = {R.drawable.arrivaltimebggray, R.drawable.arrivaltimebgorange,
			R.drawable.arrivaltimebgdarker, R.drawable.arrivaltimebgblack};
	/**
	 * The drawables that applyCustomColor recolours in place.
	 */
	private static final Integer[] customArrivalTimeBackground = {R.drawable.arrivaltimebgcustom0, R.drawable.arrivaltimebgcustom1,
			R.drawable.arrivaltimebgcustom2, R.drawable.arrivaltimebgcustom3};
	/**
	 * Indexed by theme, not by the full style index. Classic has null, and only the custom theme
	 * uses the custom drawables.
	 */
	private static final Integer[][] backgroundDrawable = {null, arrivalTimeBackground, arrivalTimeBackground,
			arrivalTimeBackground, customArrivalTimeBackground, arrivalTimeBackground};
	// 各時段預設的底色
	private static final int[] bandColor = {Color.parseColor("#aaaaaa"), Color.parseColor("#f27d0c"),
			Color.parseColor("#62222f"), Color.parseColor("#32001f")};
	/**
	 * One-line status words for the classic theme. arrivalTimeTextCircle holds the same words in
	 * the same order, split over two lines.
	 */
	private static final String[] arrivalTimeText = {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"};
	private static final String[] arrivalTimeTextCircle = {"未發\n車", "不停\n靠", "末班\n已過", "今日\n停駛", "未營\n運", "即將\n進站", "下載\n中"};
	/**
	 * Four entries: sizes 0 to 2, plus entry 3 for super large, chosen by sizeIndex.
	 */
	private static final int[] fontSize = {R.dimen.routefontsmall, R.dimen.routefontmiddle, R.dimen.routefontlarge, R.dimen.routefontsuperlarge};
	private static final int[] circleDigitFontSize = {R.dimen.circledigitsmall, R.dimen.circledigitmiddle, R.dimen.circledigitlarge, R.dimen.circledigitsuperlarge};
	/**
	 * Only three icons, so super large shows the large icon.
	 */
	private static final int[] fontIcon = {R.drawable.fontsize0, R.drawable.fontsize1, R.drawable.fontsize2};
	private static final String[] sizeName = {"小字型", "中字型", "大字型", "特大"};
	private static final String[] sizeNameEn = {"Small", "Medium", "Large", "XBig"};

	// 自訂顏色主題與水平主題的第一個索引
	public static int customIndex = 12;
	/**
	 * 15 / 3 = 5, the Horizontal theme. Comparisons use index / 3, so any size of that theme
	 * matches.
	 */
	public static int horizontalStyleIndex = 15;
	/**
	 * Set only by getFontIndex and setFontSize, and true only when the size is large (index % 3 ==
	 * 2).
	 */
	public static boolean bIsSuperLargeFont = false;
	// 該主題固定使用的字型 (FontFace 索引), null 表示用使用者選的字型
	public static Integer[] fixedFontIndex = {null, null, 4, null, null, null};
	// 該主題車牌的背景
	public static Integer[] plateNumBackground = {null, R.drawable.platenumbackgroundblue, null, null,
			R.drawable.platenumbackgroundcustom, null};

	// 目前自訂顏色組的顏色: t/b+索引 到站時間文字/背景, st/sb 站名, pt/pb 車牌
	private static HashMap<String, Integer> customColor;
	/**
	 * Names the set whose colours are in customColor. It stays null until loadCustomColor runs,
	 * and applyCustomColorRuntime uses null as its "not yet applied" test.
	 */
	private static String customColorSet;

	static String getFileName() {
		return Config.rootPath + "/recentFontSize.txt";
	}

	// 沒有設定時為經典主題, 中字型
	public static int getFontIndex() {
		int index = 1;
		boolean bSuper = false;
		String[] lines = FileUtil.readLine(getFileName());
		if (lines != null && lines.length > 0) {
			String[] items = lines[0].split(",");
			try {
				int savedIndex = Integer.parseInt(items[0]);
				// Only indexes 0 to 17 (six themes times three sizes) are accepted. An
				// out-of-range or non-numeric first field keeps the default, and the super flag is
				// then ignored.
				if (savedIndex >= 0 && savedIndex < themeName.length * 3) {
					index = savedIndex;
					bSuper = items.length > 1 && items[1].equals("1");
				}
			} catch (NumberFormatException e) {
			}
		}
		// Super large only counts on the large size. For example, a saved "5,1" gives index 5
		// (Bubble, large) with bIsSuperLargeFont true, while "4,1" gives false.
		bIsSuperLargeFont = bSuper && index % 3 == 2;
		return index;
	}

	public static void setFontSize(int index, boolean bSuperFont) {
		FileUtil.writeFile(getFileName(), index + "," + (bSuperFont ? "1" : "0"));
		bIsSuperLargeFont = bSuperFont && index % 3 == 2;
	}

	// 同一主題的下一個字型大小: 小 -> 中 -> 大 -> 小
	public static void setNextFont() {
		int index = getFontIndex();
		// Keeps the theme, cycles the size and clears super large. For example, index 8 (Route
		// Line, large) gives 8/3*3 = 6 plus (8%3+1)%3 = 0, so 6.
		setFontSize(index / 3 * 3 + (index % 3 + 1) % 3, false);
	}

	private static int sizeIndex(int index) {
		// Returns 0 to 2, or 3 when large and super are both set. The static flag reflects the
		// last getFontIndex or setFontSize call.
		return index % 3 == 2 && bIsSuperLargeFont ? 3 : index % 3;
	}

	// 字型大小的 dimen 資源
	public static int getFontSize(int index) {
		return fontSize[sizeIndex(index)];
	}

	public static int getCircleDigitFontSize(int index) {
		return circleDigitFontSize[sizeIndex(index)];
	}

	public static String getFontDesc(String language) {
		int index = getFontIndex();
		// Any language string containing "en", in any case, picks the English names.
		boolean bEnglish = language != null && language.toLowerCase().contains("en");
		String[] themes = bEnglish ? themeNameEn : themeName;
		String[] sizes = bEnglish ? sizeNameEn : sizeName;
		// For example, index 13 without super gives themes[4] and sizes[1], which is "Custom
		// Colors / Medium" in English.
		return themes[index / 3] + " / " + sizes[sizeIndex(index)];
	}

	public static int getFontIcon(String language) {
		// The language argument is not read.
		return fontIcon[getFontIndex() % 3];
	}

	public static boolean isExtraStyle(int index) {
		return extraStyle[index / 3];
	}

	public static boolean isBubbleType(int index) {
		return bubbleType[index / 3];
	}

	public static boolean isMiddleType(int index) {
		return middleType[index / 3];
	}

	public static boolean isImgLineVisible(int index) {
		return imgLineVisible[index / 3];
	}

	public static Integer[] getTrianglePointerType(int index) {
		return trianglePointerType[index / 3];
	}

	public static Integer getVerticalImgLine(int index) {
		return R.drawable.linklineverticallong;
	}

	public static Integer getBorderBackground(int index) {
		// Only the custom theme has a border drawable; every other theme gets null.
		return index / 3 == customIndex / 3 ? R.drawable.bordercustom : null;
	}

	// 到站狀態文字, 顯示時再翻譯; 經典主題為一行, 其他為圓圈內兩行
	public static String[] getArrivalTimeText(String language, int index) {
		return index / 3 == 0 ? arrivalTimeText : arrivalTimeTextCircle;
	}

	public static boolean getHorizontalFlag() {
		// Reads the file on each call and is true for any size of the horizontal theme (indexes 15
		// to 17).
		return getFontIndex() / 3 == horizontalStyleIndex / 3;
	}

	// 每條路線都可水平顯示 (捷運路線顯示各站的行車時間)
	public static boolean isSupportedHorizontalRouteId(String routeId) {
		// Only a null routeId is unsupported.
		return routeId != null;
	}

	public static boolean isSupportedRouteId(int index, String routeId) {
		// Routes are checked only under the horizontal theme; every other theme accepts all
		// routes.
		return index / 3 != horizontalStyleIndex / 3 || isSupportedHorizontalRouteId(routeId);
	}

	// 不支援時改用經典主題的同一大小
	public static int getSupportedRouteStyleIndex(int index, String routeId) {
		// For example, index 16 with a null routeId falls back to 16 % 3 = 1, Classic medium.
		return isSupportedRouteId(index, routeId) ? index : index % 3;
	}

	public static Integer[] getBackgroundDrawableBusStop(int theme) {
		// theme here is index / 3, not the full style index, and Classic gives null.
		return backgroundDrawable[theme];
	}

	public static Integer[] getBackgroundDrawableNearestArrivalAndNearestStop(int theme) {
		return backgroundDrawable[theme];
	}

	// 與 ArrivalTimeColor 相同的時段: 0 未發車等, 1 即將進站, 2 兩分鐘內, 3 其他
	private static int band(int seconds) {
		// Mapping: -98 gives 3, other values from -1 to -9999 give 0, values below -9999 or from 0
		// to 29 give 1, 30 to 119 give 2, and 120 or more give 3. For example, 45 seconds is band
		// 2.
		if (seconds == -98)
			return 3;
		else if (seconds < 0 && seconds >= -9999)
			return 0;
		else if (seconds < 30 || seconds < -9999)
			return 1;
		else if (seconds < 120)
			return 2;
		return 3;
	}

	// 經典主題傳回 null (文字用時段的顏色), 其他主題為底色上的文字顏色
	public static Integer getArrivalTimeColorBusStop(int index, Integer seconds) {
		int theme = index / 3;
		if (theme == 0)
			return null;
		// Keys are "t" + 4*theme + band. For theme 4 and 90 seconds that is "t18" (16 + 2), and an
		// unset key gives white.
		if (theme == customIndex / 3)
			return getCustomColor("t" + (4 * theme + band(seconds)), Color.WHITE);
		return Color.WHITE;
	}

	public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int index, Integer seconds) {
		return getArrivalTimeColorBusStop(index, seconds);
	}

	// position 為時段 0 到 3
	public static Integer getArrivalTimeBackgroundColor(int index, int position) {
		int theme = index / 3;
		// Uses the same key scheme with "b". Position 1 in theme 4 reads "b17" and falls back to
		// that band's default colour.
		if (theme == customIndex / 3)
			return getCustomColor("b" + (4 * theme + position), bandColor[position]);
		return bandColor[position];
	}

	public static Integer getStopNameColor(int index) {
		// Keys carry only the theme, for example "st4". Non-custom themes and unset keys give
		// null.
		return index / 3 == customIndex / 3 ? getCustomColor("st" + index / 3, null) : null;
	}

	public static Integer getStopNameBackgroundColor(int index) {
		return index / 3 == customIndex / 3 ? getCustomColor("sb" + index / 3, null) : null;
	}

	public static Integer getPlateNumTextColor(int index) {
		return index / 3 == customIndex / 3 ? getCustomColor("pt" + index / 3, null) : null;
	}

	public static Integer getPlateNumBackgroundColor(int index) {
		return index / 3 == customIndex / 3 ? getCustomColor("pb" + index / 3, null) : null;
	}

	// 淺色車牌底色上改用深色圖示; 其他情況由呼叫者用白色圖示
	public static Integer getPlateNumDrawable(int index, String plateNum) {
		// plateNum is not read; the choice rests only on the plate background colour.
		return isLightPlateNum(index) ? (Integer) R.drawable.bus32 : null;
	}

	public static Integer getPlateNumDrawableLowFloor(int index, String plateNum) {
		return isLightPlateNum(index) ? (Integer) R.drawable.wheelchair : null;
	}

	private static boolean isLightPlateNum(int index) {
		Integer color = getPlateNumBackgroundColor(index);
		if (color == null)
			return false;
		// Weighted brightness from 0 to 1. Pure white gives 0.299+0.587+0.114 = 1.0, and anything
		// above 0.6 counts as light.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.6;
	}

	// 往白色調亮 factor (0 到 1)
	public static int lighter(Integer color, float factor) {
		// Each channel moves factor of the way toward 255, and alpha is kept. For example, red 100
		// with factor 0.4 gives 100 + 155*0.4 = 162.
		int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
		int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
		int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
		return Color.argb(Color.alpha(color), red, green, blue);
	}

	public static int[] plateNumGradientColor(Integer color) {
		// The gradient runs from the colour lightened by 40% to the colour itself.
		return new int[]{lighter(color, 0.4f), color};
	}

	// index 為 4*主題 + 時段
	public static void setCustomTextColor(int index, Integer textColor, Integer backgroundColor) {
		setCustomColor("t" + index, textColor, "b" + index, backgroundColor);
	}

	public static void setStopNameColor(int theme, Integer textColor, Integer backgroundColor) {
		setCustomColor("st" + theme, textColor, "sb" + theme, backgroundColor);
	}

	public static void setPlateNumColor(int theme, Integer textColor, Integer backgroundColor) {
		setCustomColor("pt" + theme, textColor, "pb" + theme, backgroundColor);
	}

	/**
	 * Loads the colour set in use and paints the custom theme's drawables with it. The drawables
	 * share their state, so every list that draws them afterwards shows the set's colours.
	 */
	public static void applyCustomColor(Activity activity, int index) {
		// The load comes before the theme check, so the active set is reread even when another
		// theme is shown.
		loadCustomColor();
		int theme = index / 3;
		if (theme != customIndex / 3)
			return;
		for (int position = 0; position < customArrivalTimeBackground.length; position++) {
			GradientDrawable background = (GradientDrawable) activity.getResources().getDrawable(customArrivalTimeBackground[position]);
			int color = getArrivalTimeBackgroundColor(index, position);
			background.setColor(color);
			// A pure white background is outlined in that band's text colour; any other background
			// is outlined in its own colour.
			background.setStroke(1, color == Color.WHITE ? getCustomColor("t" + (4 * theme + position), Color.WHITE) : color);
		}
		Integer plateColor = getPlateNumBackgroundColor(index);
		if (plateColor != null) {
			// For the custom theme this is the custom plate drawable.
			GradientDrawable plate = (GradientDrawable) activity.getResources().getDrawable(plateNumBackground[theme]);
			plate.setColors(plateNumGradientColor(plateColor));
			plate.setStroke(1, plateColor);
		}
		Integer borderColor = getStopNameBackgroundColor(index);
		if (borderColor != null) {
			Drawable border = activity.getResources().getDrawable(R.drawable.bordercustom);
			((GradientDrawable) border).setColor(borderColor);
		}
	}

	// 畫面第一次用到自訂顏色主題時套用 (near 的清單與站牌清單用同一組圖)
	public static void applyCustomColorRuntime(Activity activity, int index) {
		// listType is passed as 0 and is not read by the three-argument form.
		applyCustomColorRuntime(activity, index, 0);
	}

	public static void applyCustomColorRuntime(Activity activity, int index, int listType) {
		// Once customColorSet is non-null, later calls skip the repaint; calling applyCustomColor
		// directly reloads and repaints.
		if (index / 3 == customIndex / 3 && customColorSet == null)
			applyCustomColor(activity, index);
	}

	private static void loadCustomColor() {
		String set = RecentCustomColor.readSet();
		HashMap<String, Integer> colors = new HashMap<String, Integer>();
		// The active set chooses the file; for example, set "2" reads customColor2.txt.
		String[] lines = FileUtil.readLine(RecentCustomColor.getSettingFileName(set));
		if (lines != null) {
			for (String line : lines) {
				String[] items = line.split(",");
				// Only exact "key,value" lines with an integer value are kept.
				if (items.length != 2)
					continue;
				try {
					colors.put(items[0], Integer.parseInt(items[1]));
				} catch (NumberFormatException e) {
				}
			}
		}
		// Both fields are set together, so setCustomColor writes back to the file that was read.
		customColor = colors;
		customColorSet = set;
	}

	private static Integer getCustomColor(String key, Integer defaultColor) {
		if (customColor == null)
			loadCustomColor();
		Integer color = customColor.get(key);
		return color != null ? color : defaultColor;
	}

	private static void setCustomColor(String textKey, Integer textColor, String backgroundKey, Integer backgroundColor) {
		if (customColor == null)
			loadCustomColor();
		// A null colour leaves the stored one unchanged.
		if (textColor != null)
			customColor.put(textKey, textColor);
		if (backgroundColor != null)
			customColor.put(backgroundKey, backgroundColor);
		// Writes the whole map, one "key,value" per line, in HashMap order, to the file of
		// customColorSet (the set loaded last).
		String[] lines = new String[customColor.size()];
		int i = 0;
		for (String key : customColor.keySet())
			lines[i++] = key + "," + customColor.get(key);
		FileUtil.writeLine(RecentCustomColor.getSettingFileName(customColorSet), lines);
	}
}
