/*
 * Builds a marker bitmap in two passes. First it measures the text bubble, the optional circle and
 * the optional drawable from the current settings; then it draws them stacked top to bottom in one
 * centered column. The setters only store state on the instance and every makeIcon call reads all
 * of it. Style, circle text and image therefore stay in force for later icons until changed.
 * setStyle and setBackground switch between the colored bubble and a supplied or empty background.
 */
package com.calretro.busquerysystemtou.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * 地图标记的图示: 把文字画进气泡, 成为 Bitmap (交给 BitmapDescriptorFactory.fromBitmap).
 * 由上而下: 文字气泡, 圆圈文字 (setCircleText, 如票价或月台代号), 图示 (setImageType, 图的底端即标记的位置).
 * setStyle 的号码: 1 预设(白), 2 白, 3 红, 4 蓝, 5 绿, 6 紫, 7 橘; 白色气泡用黑字, 其余用白字.
 * setBackground(null) 不画气泡, 只画文字.
 */
public class IconGenerator {
	/**
	 * Indexes 0 to 2 are all white; setStyle maps any value outside 1 to 7 to index 1.
	 */
	private static final int[] STYLE_COLORS = { Color.WHITE, Color.WHITE, Color.WHITE, Color.rgb(0xcc, 0x00, 0x00),
			Color.rgb(0x00, 0x66, 0xcc), Color.rgb(0x00, 0x99, 0x33), Color.rgb(0x88, 0x33, 0xaa), Color.rgb(0xff, 0x88, 0x00) };

	private final Context mContext;
	private final DisplayMetrics mMetrics;
	private int mStyleColor = Color.WHITE;
	/**
	 * True draws the colored bubble with its pointer; false uses mBackground instead.
	 */
	private boolean mStyleBackground = true;
	private Drawable mBackground = null;
	private int mTextColor = Color.BLACK;
	private int mTextSize = 14;
	private int mCircleTextSize = 10;
	private String mCircleText = null;
	private int mImageType = 0;
	private int mPaddingLeft = 4, mPaddingTop = 2, mPaddingRight = 4, mPaddingBottom = 2;

	public IconGenerator(Context context) {
		mContext = context;
		mMetrics = context.getResources().getDisplayMetrics();
	}

	public void setStyle(int style) {
		mStyleColor = STYLE_COLORS[(style >= 1 && style < STYLE_COLORS.length) ? style : 1];
		// Text is black only on exact white and white on every other style color.
		mTextColor = (mStyleColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
		mStyleBackground = true;
	}

	// 以 Drawable 取代气泡; null 表示不画底
	public void setBackground(Drawable background) {
		mBackground = background;
		// Turning this off also drops the pointer, so the bubble sits directly above the circle or
		// image.
		mStyleBackground = false;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	// 字的大小 (sp)
	public void setTextSize(int size) {
		mTextSize = size;
	}

	public void setCircleText(String text) {
		mCircleText = text;
	}

	public void setCircleTextSize(int size) {
		mCircleTextSize = size;
	}

	// 文字下方的图示 (R.drawable 的 id)
	public void setImageType(int drawableId) {
		mImageType = drawableId;
	}

	// 文字与气泡边缘的距离 (dp)
	public void setContentPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	// 圆圈内显示 circleText (如月台代号), 气泡内显示 text
	public Bitmap makeIcon(String circleText, String text) {
		// Stored in the field, so it also appears in later makeIcon(text) calls until it is reset.
		mCircleText = circleText;
		return makeIcon(text);
	}

	public Bitmap makeIcon(CharSequence text) {
		float density = mMetrics.density;
		String[] lines = (text == null ? "" : text.toString()).split("\n");
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Text sizes are in sp and are scaled by scaledDensity, while paddings and insets use
		// density.
		textPaint.setTextSize(mTextSize * mMetrics.scaledDensity);
		textPaint.setColor(mTextColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		float textWidth = 0;
		for (String line : lines) {
			textWidth = Math.max(textWidth, textPaint.measureText(line));
		}
		// Example at density 2 with 100 px of text and the default 4 dp side paddings: the bubble
		// width is 100 + 16 + 8 = 124 px.
		float inset = 2 * density;
		float pointer = mStyleBackground ? 5 * density : 0;
		float bubbleWidth = textWidth + (mPaddingLeft + mPaddingRight) * density + 2 * inset;
		float bubbleHeight = lineHeight * lines.length + (mPaddingTop + mPaddingBottom) * density + 2 * inset;

		// 圆圈文字
		Paint circlePaint = null;
		float circleDiameter = 0;
		if (mCircleText != null && mCircleText.length() > 0) {
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setTextSize(mCircleTextSize * mMetrics.scaledDensity);
			circlePaint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics cfm = circlePaint.getFontMetrics();
			// The circle fits the larger of its text width and line height, plus a 6 dp margin.
			circleDiameter = Math.max(circlePaint.measureText(mCircleText), cfm.descent - cfm.ascent) + 6 * density;
		}

		// 图示
		Drawable image = null;
		int imageWidth = 0, imageHeight = 0;
		if (mImageType != 0) {
			image = mContext.getResources().getDrawable(mImageType, null);
			// Drawables that report no intrinsic size get 24 dp in that dimension.
			imageWidth = image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() : (int) (24 * density);
			imageHeight = image.getIntrinsicHeight() > 0 ? image.getIntrinsicHeight() : (int) (24 * density);
		}

		int width = (int) Math.ceil(Math.max(bubbleWidth, Math.max(circleDiameter, imageWidth)));
		int height = (int) Math.ceil(bubbleHeight + pointer + circleDiameter + imageHeight);
		// At least 1x1, because createBitmap rejects zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Every part is centered on this x, since the bitmap width is the widest of the three
		// parts.
		float centerX = width / 2f;

		RectF bubble = new RectF(centerX - bubbleWidth / 2, 0, centerX + bubbleWidth / 2, bubbleHeight);
		if (mStyleBackground) {
			Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setColor(mStyleColor);
			Path path = new Path();
			path.addRoundRect(bubble, 4 * density, 4 * density, Path.Direction.CW);
			// The pointer triangle starts one pixel inside the bubble's bottom edge so the two
			// shapes overlap.
			path.moveTo(centerX - pointer, bubbleHeight - 1);
			path.lineTo(centerX, bubbleHeight + pointer);
			path.lineTo(centerX + pointer, bubbleHeight - 1);
			path.close();
			canvas.drawPath(path, fill);
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(Color.GRAY);
			// The gray outline covers only the rounded rectangle, not the pointer.
			canvas.drawRoundRect(bubble, 4 * density, 4 * density, border);
		} else if (mBackground != null) {
			mBackground.setBounds(Math.round(bubble.left), 0, Math.round(bubble.right), Math.round(bubbleHeight));
			mBackground.draw(canvas);
		}
		// ascent is negative, so subtracting it puts the first baseline one ascent below the top
		// inset and padding.
		float baseline = inset + mPaddingTop * density - fm.ascent;
		// Each line is centered in the text area, so shorter lines sit centered under the widest
		// one.
		float textCenterX = bubble.left + inset + mPaddingLeft * density + textWidth / 2;
		for (String line : lines) {
			canvas.drawText(line, textCenterX, baseline, textPaint);
			baseline += lineHeight;
		}

		// The circle starts just below the pointer tip, and the image goes below the circle.
		float top = bubbleHeight + pointer;
		if (circlePaint != null) {
			float radius = circleDiameter / 2;
			circlePaint.setColor(mStyleColor);
			canvas.drawCircle(centerX, top + radius, radius, circlePaint);
			circlePaint.setColor(mTextColor);
			circlePaint.setStyle(Paint.Style.STROKE);
			// The outline uses the text color and sits one pixel inside, so the stroke stays
			// within the filled disk.
			canvas.drawCircle(centerX, top + radius, radius - 1, circlePaint);
			circlePaint.setStyle(Paint.Style.FILL);
			Paint.FontMetrics cfm = circlePaint.getFontMetrics();
			// Subtracting half of ascent plus descent centers the glyphs vertically on the
			// circle's middle.
			canvas.drawText(mCircleText, centerX, top + radius - (cfm.ascent + cfm.descent) / 2, circlePaint);
			top += circleDiameter;
		}
		if (image != null) {
			int left = Math.round(centerX - imageWidth / 2f);
			image.setBounds(left, Math.round(top), left + imageWidth, Math.round(top) + imageHeight);
			image.draw(canvas);
		}
		return bitmap;
	}
}
