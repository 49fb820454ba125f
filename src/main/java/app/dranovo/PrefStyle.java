/*
 * A dialog preference for a gray colour scheme, packed into one int with the text level in the
 * high byte and the background level in the low byte. When bound, it sets two seek bars and paints
 * an enabled sample and a disabled sample. The disabled text gray is derived by
 * BoardDimmer.grayColor. The seek listeners then edit colorValue. Confirming persists the value
 * and pushes both levels into the app theme, while cancelling restores savedColorValue.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class PrefStyle extends DialogPreference {
    /**
     * 0x20FC means text level 0x20 (32) on background level 0xFC (252). savedColorValue is what a
     * cancel restores.
     */
    int colorValue = 0x20FC;
    private int savedColorValue = 0x20FC;
    TextView tvEnabled;
    TextView tvDisabled;

    public PrefStyle(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setDialogLayoutResource(R.layout.dlg_style_settings);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View v) {
        v.setBackgroundColor(0xFFFFFFFF);
        // Division and remainder by 256 split the packed value. Each level is then used for all
        // three RGB channels, which gives a gray.
        int textLum = colorValue / 256;
        int backLum = colorValue % 256;
        tvEnabled = v.findViewById(R.id.tvEnabled);
        tvDisabled = v.findViewById(R.id.tvDisabled);
        SeekBar sbBkgr = v.findViewById(R.id.sbColBkgr);
        SeekBar sbText = v.findViewById(R.id.sbColText);
        sbBkgr.setProgress(backLum);
        sbText.setProgress(textLum);
        // The disabled sample keeps the same background but uses a text gray computed from both
        // levels.
        int disabledLum = BoardDimmer.grayColor(backLum, textLum);

        tvEnabled.setBackgroundColor(Color.argb(0xFF, backLum, backLum, backLum));
        tvEnabled.setTextColor(Color.argb(0xFF, textLum, textLum, textLum));
        tvDisabled.setBackgroundColor(Color.argb(0xFF, backLum, backLum, backLum));
        tvDisabled.setTextColor(Color.argb(0xFF, disabledLum, disabledLum, disabledLum));
        // The listeners are attached after the initial progress is set, so the preview above is
        // drawn here rather than by them.
        sbBkgr.setOnSeekBarChangeListener(new StyleBkgrSeekListener(this));
        sbText.setOnSeekBarChangeListener(new StyleTextSeekListener(this));

         super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            persistInt(colorValue);
            savedColorValue = colorValue;
            // setRange takes the background level first and the text level second, the reverse
            // of the packing order.
            AppBWGo.instance.theme.setRange(colorValue % 256, colorValue / 256);
        }
        else colorValue = savedColorValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Both branches fall back to 0x20FC; the XML default value is never used.
        if(restorePersistedValue) colorValue = getPersistedInt(0x20FC);
        else {
            colorValue = 0x20FC; // default to BWGo-default
            persistInt(colorValue);
        }
        savedColorValue = colorValue;
    }
}
