/*
 * Recomputes PrefNumOptions' value whenever the reverse box flips, reading the seek bar and both
 * check boxes rather than the changed button.
 */
package app.dranovo;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

class ReverseCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PrefNumOptions owner;
    final SeekBar sbNum;
    final CheckBox cbRelative;
    final CheckBox cbReverse;

    ReverseCheckListener(PrefNumOptions owner, SeekBar sbNum, CheckBox cbRelative, CheckBox cbReverse) {
        this.owner = owner;
        this.sbNum = sbNum;
        this.cbRelative = cbRelative;
        this.cbReverse = cbReverse;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        // The checked argument is not used; the current state of all three views is what counts.
        owner.updateValueFromViews(sbNum, cbRelative, cbReverse);
    }
}
