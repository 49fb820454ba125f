/*
 * Keeps the move-numbering controls of PrefNumOptions in step with the seek bar: each progress
 * change relabels the count and then has the owner read the seek bar and both check boxes back
 * into its value.
 */
package app.dranovo;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

class NumSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PrefNumOptions owner;
    final TextView tvNum;
    final CheckBox cbRelative;
    final CheckBox cbReverse;
    final SeekBar sbNum;

    NumSeekListener(PrefNumOptions owner, TextView tvNum, CheckBox cbRelative, CheckBox cbReverse, SeekBar sbNum) {
        this.owner = owner;
        this.tvNum = tvNum;
        this.cbRelative = cbRelative;
        this.cbReverse = cbReverse;
        this.sbNum = sbNum;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 reads as off and 10 as all; any other value, say 4, is shown as the number
        // itself after the no_move_numbers text.
        tvNum.setText(owner.getContext().getString(R.string.no_move_numbers) + " " +
            (progress == 0 ? owner.getContext().getString(R.string.no_off) :
                (progress == 10 ? owner.getContext().getString(R.string.no_all) : String.valueOf(progress))));
        // The two options apply only while numbering is on (count above 0).
        cbRelative.setEnabled(progress > 0);
        cbReverse.setEnabled(progress > 0);
        owner.updateValueFromViews(sbNum, cbRelative, cbReverse);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
