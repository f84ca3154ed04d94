/*
 * Measures the ViewPager twice. The first pass is normal, so the pager adds its pages. The second
 * uses an exact height taken from the child whose id equals curIdx, measured at the content width
 * with unbounded height, or minHeight if that is larger. setCurIdx and setMinHeight request
 * layout, so the height follows the page shown.
 */
package obtaRen.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that takes the height of the page at curIdx (pages carry their index as id, see
 * SlideImageLayout), at least minHeight, so it can sit inside a ScrollView.
 */
public class ViewPagerExtend extends ViewPager {
	private int curIdx = 0;
	private int minHeight = 0;

	public ViewPagerExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurIdx(int idx) {
		curIdx = idx;
		requestLayout();
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass lets ViewPager add its pages.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() == curIdx) {
				child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				// Example: a page 420 px tall with 10 px padding top and bottom, and minHeight
				// 300, gives 440. If no child has id curIdx, height stays 0 and minHeight is used.
				height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
				break;
			}
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(height, minHeight), MeasureSpec.EXACTLY));
	}
}
