// Stand-in for the colour-picker library's ColorPickerView: a grid of colour swatches (hues across, lightness down) and a bar showing the pick.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's view draws a round wheel of colour dots, not this grid of swatches.
 */
public class ColorPickerView extends View {
	/**
	 * The library's enum also has FLOWER; only CIRCLE exists here.
	 */
	public enum WHEEL_TYPE {
		CIRCLE
	}

	// saturation and value of each row of hues, dark to light; a grey row comes last
	private static final float[][] SHADES = { { 1f, 0.45f }, { 1f, 0.7f }, { 1f, 1f }, { 0.65f, 1f }, { 0.35f, 1f } };
	private static final int ROWS = SHADES.length + 2; // + grey row + bar of the picked colour

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnColorSelectedListener> mListeners = new ArrayList<OnColorSelectedListener>();
	private int mDensity = 10;
	private int mSelectedColor = Color.WHITE;

	public ColorPickerView(Context context) {
		super(context);
	}

	public void setDensity(int density) {
		mDensity = Math.max(2, density);
		requestLayout();
	}

	public void setInitialColor(int color) {
		mSelectedColor = color;
		invalidate();
	}

	public void addOnColorSelectedListener(OnColorSelectedListener listener) {
		mListeners.add(listener);
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}

	/** The swatch colour at a column and row of the grid. */
	public int colorAt(int column, int row) {
		if (row == SHADES.length) {
			int grey = Math.round(255f * column / (mDensity - 1));
			return Color.rgb(grey, grey, grey);
		}
		return Color.HSVToColor(new float[] { 360f * column / mDensity, SHADES[row][0], SHADES[row][1] });
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Math.round(300 * getResources().getDisplayMetrics().density) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width * ROWS / mDensity, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getWidth() / mDensity;
		for (int row = 0; row <= SHADES.length; row++) {
			for (int column = 0; column < mDensity; column++) {
				int color = colorAt(column, row);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(color);
				canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, mPaint);
				if (color == mSelectedColor) {
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(cell / 8);
					mPaint.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
					canvas.drawRect(column * cell + cell / 8, row * cell + cell / 8, (column + 1) * cell - cell / 8, (row + 1) * cell - cell / 8, mPaint);
				}
			}
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mSelectedColor);
		canvas.drawRect(0, (SHADES.length + 1) * cell + cell / 4, getWidth(), getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cell = (float) getWidth() / mDensity;
		int column = (int) (event.getX() / cell), row = (int) (event.getY() / cell);
		if (column < 0 || column >= mDensity || row < 0 || row > SHADES.length) return true;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mSelectedColor = colorAt(column, row);
			invalidate();
			for (OnColorSelectedListener listener : mListeners) listener.onColorSelected(mSelectedColor);
		}
		return true;
	}
}
