/*
 * Supplies the two pages of the VCR/slider pager: the VCR controls at position 0 and the slider at
 * position 1. Each created view is handed back to the shared ViewPagerVcrSlider. Views are added
 * to the pager directly, and each view serves as its own page key.
 */
package app.dranovo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

class SliderPagerAdapter extends PagerAdapter
{
	final ViewPagerVcrSlider slider;
	final Context context;

	String[] titles = { "Vcr", "Slider" };

	int[] layoutIds = { R.layout.vpage_vcr, R.layout.vpage_slider };

	SliderPagerAdapter(ViewPagerVcrSlider slider, Context context)
	{
		super();
		this.slider = slider;
		this.context = context;
	}

	@Override
	public Object instantiateItem(ViewGroup pager, int position)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup layout = (ViewGroup) inflater.inflate(layoutIds[position], pager, false);
		pager.addView(layout);
		// Each time page 0 is created, the VCR view is bound to the model again and the seek-start
		// event fires.
		if (position == 0)
		{
			slider.vcrView = layout.findViewById(R.id.VcrTbxView1);
			slider.vcrView.setModel(slider.model);
			slider.vcrView.setSlideVisible(true);
			if (slider.eventListener != null) slider.eventListener.onSeekStart();
		}
		if (position == 1)
		{
			// The seek bar is assigned before initControls runs.
			slider.seekBar = layout.findViewById(R.id.sliderMove);
			slider.initControls();
		}
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view)
	{
		collection.removeView((View) view);
	}

	@Override
	public int getCount()
	{
		return layoutIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
