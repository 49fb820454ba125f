/*
 * A ViewPager whose swiping can be turned off and whose height follows its tallest page. With
 * swiping off, both touch hooks return false, so the pager neither intercepts touches meant for
 * its pages nor scrolls.
 */
package app.dranovo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SwipeControlViewPager extends ViewPager
{
	private boolean swipeEnabled = true;

	public SwipeControlViewPager(Context context)
	{
		super(context);
	}

	public void setSwipeEnabled(boolean swipeEnabled)
    {
        this.swipeEnabled = swipeEnabled;
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (swipeEnabled) return super.onInterceptTouchEvent(event);
		return false;
	}

	/** sizes the pager to the height of its tallest child */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// The first pass lets the pager create its pages, so they can be measured below.
		super.onMeasure(widthSpec, heightSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// An unspecified height lets each page report its natural height. For example, pages
			// 120 and 200 px tall give an exact height of 200.
			child.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int h = child.getMeasuredHeight();
			if (h > height) height = h;
		}
		// With no children, or only children of zero height, the incoming height spec is kept.
		if (height != 0) heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthSpec, heightSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (swipeEnabled) return super.onTouchEvent(event);
		return false;
	}

	public SwipeControlViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
