/*
 * Turns the handicap seek bar position into a stone count, shows it in the handicap text and
 * applies it to the board view.
 */
package app.dranovo;

import android.widget.SeekBar;

/**
 * Used for changing handicap based on scroll position.
 */
class HandicapListener implements SeekBar.OnSeekBarChangeListener {
	final ActNewSgf activity;

  HandicapListener(ActNewSgf activity) { this.activity = activity; }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Position 0 means no handicap and later positions skip one, so position 1 gives 2 stones
		// and position 3 gives 4; a count of 1 never occurs.
		int handi = (progress == 0) ? 0 : progress + 1;
		activity.handiText.setText(String.format(activity.getString(R.string.handi_fmt), handi));
		activity.gobanView.applyHandicap(handi);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
