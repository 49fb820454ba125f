package app.dranovo;

import android.widget.SeekBar;

/**
 * Changes the handicap of the new game screen as the handicap seek bar moves.
 */
class HandicapSeekListener implements SeekBar.OnSeekBarChangeListener {
	final ActNewGame owner;

	HandicapSeekListener(ActNewGame owner) { this.owner = owner; }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Handicap 1 is skipped: progress 0, 1 and 2 give handicap 0, 2 and 3.
		int handi = (progress == 0) ? 0 : progress + 1;
		owner.handicapLabel.setText(String.format(owner.getString(R.string.handi_fmt), handi));
		owner.goban.applyHandicap(handi);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
