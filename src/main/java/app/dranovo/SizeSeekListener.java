package app.dranovo;

import android.widget.SeekBar;

/**
 * Changes the board size of the new game screen as the size seek bar moves.
 */
class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
	final ActNewGame owner;

	SizeSeekListener(ActNewGame owner) { this.owner = owner; }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 maps to a 5x5 board.
		owner.sizeLabel.setText(String.format(owner.getString(R.string.game_sz_fmt),
				progress + 5, progress + 5));

		// A new record replaces the game, and the handicap is reset to match.
		owner.model = new GameRecord(progress + 5);
		owner.goban.setRecord(owner.model);

		owner.handicapSeek.setMax(owner.goban.getHandicapCount() - 1);
		owner.handicapSeek.setProgress(0);
		owner.handicapSeek.setEnabled(owner.goban.getHandicapCount() >= 2);

		owner.goban.applyHandicap(0);
		owner.goban.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
