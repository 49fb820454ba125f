/*
 * Keeps the VCR page and the move slider in step as the user swipes between pages. Starting a drag
 * ends any press on the VCR view and refreshes the slider's range and position from the model, and
 * the selected page decides whether swiping stays on.
 */
package app.dranovo;

import androidx.viewpager.widget.ViewPager;

class PagerPageListener implements ViewPager.OnPageChangeListener
{
	final ViewPagerVcrSlider slider;
	 
	PagerPageListener(ViewPagerVcrSlider slider)
	{
		this.slider = slider;
	}
	
	@Override
    public void onPageScrollStateChanged(int state)
    {
		// The slide hint shows only while the pager is idle (state 0).
		slider.vcrView.setSlideVisible(state == ViewPager.SCROLL_STATE_IDLE);
		if (state == ViewPager.SCROLL_STATE_DRAGGING)
		{
			slider.vcrView.finishPress(true);
			slider.seekBar.setMax(slider.model.node.countMoves());
			slider.seekBar.setProgress(slider.model.node.moveNumber);
		}
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
    	// Swiping is enabled only while the first page is shown.
    	slider.setSwipeEnabled(position == 0);
    }
}
