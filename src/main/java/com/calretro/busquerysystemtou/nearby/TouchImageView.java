/*
 * Keeps a single Matrix for the image. fitImage resets it so the whole drawable fits, the scale
 * detector and drags post changes on top, and every change ends in fixTranslation, which centers
 * or clamps the offsets and applies the matrix. Zoom is bounded between the fit scale and four
 * times that scale.
 */
package com.calretro.busquerysystemtou.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可用手指移動與縮放的圖 (路線圖): 先整張放進畫面, 兩指縮放 (最大 4 倍), 一指拖曳, 不會拖出圖的邊界.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	/**
	 * Scale that fits the whole drawable in the view, also used as the minimum zoom.
	 */
	private float mFitScale = 1f;
	private float mLastX, mLastY;
	/**
	 * 0 means there is no baseline yet, so the next move only records a position.
	 */
	private int mLastPointerCount = 0;
	private final ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.getValues(mValues);
				float scale = mValues[Matrix.MSCALE_X];
				// Clamps the resulting scale: with fit 0.5, current 1.8 and factor 1.2, the result
				// 2.16 is cut to 2.0, so the matrix is scaled by 2.0/1.8 around the focus point.
				float target = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
				mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Fitting runs both here and in onSizeChanged because either the bitmap or the view size
		// may come first; fitImage returns early until both exist.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// 整張圖置中放進畫面
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(mFitScale, mFitScale);
		fixTranslation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		// The drag point is the average of all pointers, so two-finger pans move the image as
		// well.
		x /= count;
		y /= count;
		// Translating only when the pointer count matches the last move stops a finger going down
		// or up from jumping the image by the shift in the average point.
		if (action == MotionEvent.ACTION_MOVE && count == mLastPointerCount) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			fixTranslation();
		}
		mLastX = x;
		mLastY = y;
		// 手指數改變時重新取基準點, 避免圖跳動
		mLastPointerCount = (action == MotionEvent.ACTION_MOVE) ? count : 0;
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Stops parent views from intercepting the gesture while the image is pressed or
			// dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	// 圖比畫面小時置中, 比畫面大時不留空白
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d != null) {
			mMatrix.getValues(mValues);
			float scale = mValues[Matrix.MSCALE_X];
			mMatrix.postTranslate(fix(mValues[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * scale),
					fix(mValues[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * scale));
		}
		setImageMatrix(mMatrix);
	}

	private static float fix(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			// Centers the content; for example, view 1000, content 600 and trans 50 return 150,
			// putting the left edge at 200.
			return (viewSize - contentSize) / 2 - trans;
		}
		// Clamps the offset into [view - content, 0]: with view 1000 and content 1500, trans 100
		// returns -100 and trans -700 returns 200.
		return Math.max(viewSize - contentSize, Math.min(0, trans)) - trans;
	}
}
