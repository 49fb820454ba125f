/*
 * Sets the text level in PrefStyle's packed colorValue and recolours the enabled and disabled
 * preview texts.
 */
package app.dranovo;

import android.graphics.Color;
import android.widget.SeekBar;

class StyleTextSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PrefStyle owner;

    StyleTextSeekListener(PrefStyle owner) { this.owner = owner; }

    @Override
    public void onProgressChanged(SeekBar seekBar, int text, boolean fromUser) {
        // The text level replaces the high byte; the background level stays.
        int back = owner.colorValue % 256;
        // With colorValue 51300 (text 200, back 100) and progress 50, colorValue becomes 12900.
        owner.colorValue = text * 256 + back;
        // The disabled gray mixes both levels, so it changes with the text level as well.
        int disabledLum = BoardDimmer.grayColor(back, text);
        owner.tvEnabled.setTextColor(Color.argb(0xFF, text, text, text));
        owner.tvDisabled.setTextColor(Color.argb(0xFF, disabledLum, disabledLum, disabledLum));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
