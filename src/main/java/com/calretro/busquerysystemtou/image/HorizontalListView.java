/*
 * Lays out every adapter item as a child view, side by side from left to right, and scrolls them
 * by moving the view's scroll offset. fillList rebuilds all children whenever the adapter is set
 * or reports a change. onMeasure and onLayout then size and place them, and clamp keeps the offset
 * between 0 and maxScroll. Touch goes to a GestureDetector: drags move the offset directly, flings
 * start the OverScroller that computeScroll polls each frame, and taps map to the child under the
 * finger.
 */
package com.calretro.busquerysystemtou.image;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * 橫向的列表 (手機打橫時的車次時刻表): 依 adapter 由左而右排出每一列, 手指拖曳或滑動捲動, 點一列呼叫 OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Reapplied to the new children in fillList, so the selection survives data changes.
	 */
	private int mSelectedPosition = INVALID_POSITION;
	/**
	 * An index waiting for the next onLayout, because child positions are not known yet.
	 */
	private int mPendingScrollIndex = INVALID_POSITION;
	private final OverScroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillList();
		}

		@Override
		public void onInvalidated() {
			fillList();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching stops a running fling. Returning true is needed so the detector goes on
				// to report scrolls, flings and taps.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which increases the offset and
				// reveals content further right.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward swipe (negative velocity) must move the
				// offset forward. The fling range is 0 to maxScroll.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap to content coordinates, since children keep their unscrolled
				// positions. Example: a tap at x 50 with offset 300 hits the child spanning 300 to
				// 420.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// i is also the adapter position, because fillList adds every item in
						// order and never recycles.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		fillList();
	}

	// 每一列都建出來 (時刻表的站數不多)
	private void fillList() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Every child is recreated with a null convertView, so no view is reused.
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// The default params fill the height, which onLayout turns into an exact child
					// height.
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
				child.setSelected(i == mSelectedPosition);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return (mSelectedPosition >= 0 && mSelectedPosition < getChildCount()) ? getChildAt(mSelectedPosition) : null;
	}

	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	// 捲到第 index 列, 使它在最左邊
	public void scrollToIndex(int index) {
		if (index < 0 || index >= getChildCount()) {
			return;
		}
		// Before the first layout, or while one is pending, left positions are stale. The index is
		// therefore saved and applied in onLayout.
		if (getWidth() == 0 || isLayoutRequested()) {
			mPendingScrollIndex = index;
			return;
		}
		mScroller.forceFinished(true);
		scrollTo(clamp(getChildAt(index).getLeft()), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childHeightSpec;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
					child.getLayoutParams().height);
			// An unspecified width lets each child take its natural width. The view's own height
			// wraps the tallest child plus padding.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height = maxHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int height = child.getLayoutParams().height == LayoutParams.MATCH_PARENT
					? bottom - top - getPaddingTop() - getPaddingBottom() : child.getMeasuredHeight();
			// Only MATCH_PARENT children can differ here; they are remeasured at their measured
			// width with the exact inner height.
			if (height != child.getMeasuredHeight()) {
				child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + height);
			x += child.getMeasuredWidth();
		}
		// A pending index wins. Otherwise the current offset is clamped again, since the content
		// may have become narrower.
		if (mPendingScrollIndex != INVALID_POSITION && mPendingScrollIndex < getChildCount()) {
			scrollTo(clamp(getChildAt(mPendingScrollIndex).getLeft()), 0);
			mPendingScrollIndex = INVALID_POSITION;
		} else {
			scrollTo(clamp(getScrollX()), 0);
		}
	}

	private int maxScroll() {
		if (getChildCount() == 0) {
			return 0;
		}
		// The right edge of the last child plus right padding, minus the view width. Example:
		// content ending at 900 with no padding in a 400-wide view gives 500, so clamp(700) is 500
		// and clamp(-20) is 0.
		return Math.max(0, getChildAt(getChildCount() - 1).getRight() + getPaddingRight() - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}

	@Override
	public void computeScroll() {
		// Returns true while the fling runs; each frame moves the offset and requests another
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
}
