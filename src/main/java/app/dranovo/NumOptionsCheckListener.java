package app.dranovo;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

class NumOptionsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SeekBar numSeek;
    final CheckBox slideNums;
    final CheckBox usePo;
    final PrefNumOptions owner;

    NumOptionsCheckListener(PrefNumOptions owner, CheckBox slideNums, SeekBar numSeek, CheckBox usePo) {
        this.owner = owner;
        this.slideNums = slideNums;
        this.numSeek = numSeek;
        this.usePo = usePo;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        // Slide numbers depend on this checkbox and are cleared when it is unchecked. This happens
        // before updateValueFromViews so the stored value sees the cleared state.
        slideNums.setEnabled(checked);
        if(!checked) slideNums.setChecked(false);
        owner.updateValueFromViews(numSeek, usePo, slideNums);
    }
}
