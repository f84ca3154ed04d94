/*
 * Builds one child per adapter item whenever the data is marked changed, lays the children in one
 * row inside the padding, and scrolls that row with the view's own horizontal scroll offset. A
 * data set observer sets mDataChanged and asks for layout. onLayout then rebuilds, measures and
 * places the children and computes mMaxX, the furthest legal scroll. Every touch goes through
 * dispatchTouchEvent to a GestureDetector whose drag, fling and tap handlers all work against
 * mMaxX, and computeScroll advances the Scroller a fling starts.
 */
package obtaRen.control;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays every adapter item left to right at its layout params size; scrolls with drag and fling.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Only onLayout clears this flag, so children are rebuilt from the adapter on the first layout
	 * after it turns true.
	 */
	private boolean mDataChanged = false;
	/**
	 * Largest scrollX allowed, recomputed on every layout; it is 0 when the row fits inside the
	 * view.
	 */
	private int mMaxX = 0;
	private Scroller mScroller;
	private GestureDetector mGesture;

	/**
	 * setAdapter registers this on the current adapter. Both callbacks only mark the data dirty
	 * and request layout, so the rebuild waits for onLayout.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling, and returning true keeps the detector
				// delivering the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the old finger x minus the new one, so a drag to the left is
				// positive and raises scrollX, clamped to 0..mMaxX.
				scrollTo(clampX(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a rightward fling should reveal content on the left,
				// which means a lower scrollX. The Scroller bounds the result to 0..mMaxX.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Turns the tap into content coordinates, the space in which the children were
				// laid out unscrolled.
				int x = (int) e.getX() + getScrollX(), y = (int) e.getY() + getScrollY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						// The child index equals the adapter position because onLayout adds one
						// child per item, in adapter order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	private int clampX(int x) {
		return Math.max(0, Math.min(x, mMaxX));
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts at the left edge with no fling in flight.
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Works only once a layout has created the child. It scrolls so the child's left edge
		// meets the left padding, clamped to mMaxX.
		if (position >= 0 && position < getChildCount())
			scrollTo(clampX(getChildAt(position).getLeft() - getPaddingLeft()), 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			mDataChanged = false;
			// Every item view is recreated with a null convertView, so no view is reused between
			// rebuilds.
			removeAllViewsInLayout();
			for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null)
					lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				addViewInLayout(child, -1, lp, true);
			}
		}
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A fixed width is measured exactly; WRAP_CONTENT and MATCH_PARENT both get an
			// unspecified width, so the child picks its own. Height follows lp.height against this
			// view's padded height.
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), getChildMeasureSpec(heightSpec, 0, lp.height));
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Example: three children 100 px wide, no padding, and a view 250 px wide. x ends at 300,
		// so mMaxX is 50; a row narrower than the view gives 0.
		mMaxX = Math.max(0, x + getPaddingRight() - (right - left));
		// Without this, content that shrank would leave the view scrolled past its new end.
		if (getScrollX() > mMaxX)
			scrollTo(mMaxX, 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves to the Scroller's next x and schedules another frame until the
			// fling ends.
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children see the event first and the detector always sees it too, so a drag that starts
		// on a clickable child still scrolls.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
