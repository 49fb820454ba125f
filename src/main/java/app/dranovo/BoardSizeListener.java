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

    // Every change replaces the game with a new record, and the handicap bar and handicap are reset to
    // match.
    activity.sgfModel = new GameRecord(progress + 5);
    activity.gobanView.setRecord(activity.sgfModel);

    activity.handiSeek.setMax(activity.gobanView.getHandicapCount() - 1);
    activity.handiSeek.setProgress(0);
    activity.handiSeek.setEnabled(activity.gobanView.getHandicapCount() >= 2);

    activity.gobanView.applyHandicap(0);
    activity.gobanView.invalidate();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
