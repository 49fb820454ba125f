/*
 * Moves the game model to the move picked on the slider, then tells the slider's event listener
 * that the seek has ended.
 */
package app.dranovo;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final ViewPagerVcrSlider slider;

	SeekBarListener(ViewPagerVcrSlider slider)
	{
		this.slider = slider;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Changes made by code, such as setProgress from the page listener, do not move the game.
		if (!fromUser) return;
		slider.model.goToMove(progress);
		if (slider.eventListener != null) slider.eventListener.onSeekEnd();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
