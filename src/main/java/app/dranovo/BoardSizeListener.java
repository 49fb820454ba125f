package app.dranovo;

import android.widget.SeekBar;

/**
 * Used to change the board size based on seek bar scroll level.
 */
class BoardSizeListener implements SeekBar.OnSeekBarChangeListener {
  final ActNewSgf activity;

  BoardSizeListener(ActNewSgf activity) { this.activity = activity; }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress 0 maps to a 5x5 board, so the board is progress + 5 lines wide.
    activity.sizeText.setText(String.format(activity.getString(R.string.game_sz_fmt),
        progress + 5, progress + 5));

    // Every change replaces the game with a new record, and the move bar and handicap are reset to
    // match.
    activity.game = new GameRecord(progress + 5);
    activity.boardView.setGame(activity.game);

    activity.moveBar.setMax(activity.boardView.getSize() - 1);
    activity.moveBar.setProgress(0);
    activity.moveBar.setEnabled(activity.boardView.getSize() >= 2);

    activity.boardView.setHandicap(0);
    activity.boardView.invalidate();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
