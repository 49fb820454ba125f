package app.dranovo;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

class NumOptionsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SeekBar numSeek;
    final CheckBox cbReverse;
    final CheckBox cbRelative;
    final PrefNumOptions owner;

    NumOptionsCheckListener(PrefNumOptions owner, CheckBox cbReverse, SeekBar numSeek, CheckBox cbRelative) {
        this.owner = owner;
        this.cbReverse = cbReverse;
        this.numSeek = numSeek;
        this.cbRelative = cbRelative;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        // The reverse box depends on this checkbox and is cleared when it is unchecked. This happens
        // before updateValueFromViews so the stored value sees the cleared state.
        cbReverse.setEnabled(checked);
        if(!checked) cbReverse.setChecked(false);
        owner.updateValueFromViews(numSeek, cbRelative, cbReverse);
    }
}
