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
		// The VCR page counts as active only while the pager is idle (state 0).
		slider.vcrView.setPageActive(state == 0);
		// When a drag starts (state 1), the seek bar is resynced to the cursor's move count and
		// position.
		if (state == 1)
		{
			slider.vcrView.setControlsEnabled(true);
			slider.seekBar.setMax(slider.model.cursor.getMoveCount());
			slider.seekBar.setProgress(slider.model.cursor.moveIndex);
		}
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
    	slider.setPageActive(position == 0);
    }
}
