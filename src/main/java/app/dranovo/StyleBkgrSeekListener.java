/*
 * Sets the background level in PrefStyle's packed colorValue (text level times 256 plus background
 * level) and repaints both preview texts to match.
 */
package app.dranovo;

import android.graphics.Color;
import android.widget.SeekBar;

class StyleBkgrSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PrefStyle owner;

    StyleBkgrSeekListener(PrefStyle owner) { this.owner = owner; }

    @Override
    public void onProgressChanged(SeekBar seekBar, int back, boolean fromUser) {
        // The background level replaces the low byte; the text level stays.
        int text = owner.colorValue / 256;
        // With colorValue 51300 (text 200, back 100) and progress 30, colorValue becomes 51230.
        owner.colorValue = text * 256 + back;
        // The disabled text gray depends on both levels, so it is recomputed here too.
        int disabledLum = BoardDimmer.grayColor(back, text);
        owner.tvEnabled.setBackgroundColor(Color.argb(0xFF, back, back, back));
        owner.tvDisabled.setBackgroundColor(Color.argb(0xFF, back, back, back));
        owner.tvDisabled.setTextColor(Color.argb(0xFF, disabledLum, disabledLum, disabledLum));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
