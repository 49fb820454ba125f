/*
 * A dialog preference that stores one int packing two choices: the tens digit picks what is shown
 * (off, current or next) and the units digit picks how (alpha or ghost). When the dialog opens,
 * the two radio groups are checked from showVarValue. A shared ShowVarRadioListener is then handed
 * both groups and the label while the user edits. On close, the value is either persisted or
 * rolled back to savedValue. buildSummary turns a stored int into display text using the same
 * digit split.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class PrefShowVarSetting extends DialogPreference {
    int showVarValue = 0;
    private int savedValue = 0;

    public PrefShowVarSetting(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setDialogLayoutResource(R.layout.dlg_showvar_settings);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @SuppressWarnings({"WrongConstant", "ResourceType"})
    @Override
    protected void onBindDialogView(View v) {
        v.setBackgroundColor(0xFFFFFFFF);
        // The tens digit indexes idsType and the units digit indexes idsHow, so type must be 0 to
        // 2 and opt 0 or 1. For example, 21 checks svNext and svGhost.
        int type = showVarValue / 10;
        int opt = showVarValue % 10;
        RadioGroup rgShow = v.findViewById(R.id.svShowWhat);
        TextView  tvHow = v.findViewById(R.id.svTvShowHow);
        RadioGroup rgHow = v.findViewById(R.id.svShowHow);
        int[] idsType = new int[]{R.id.svOff, R.id.svCur, R.id.svNext};
        rgShow.check(idsType[type]);
        int[] idsHow = new int[]{R.id.svAlpha, R.id.svGhost};
        rgHow.check(idsHow[opt]);

        // The how-choice and its label are usable only when something is shown. The buttons are
        // disabled one by one because disabling a ViewGroup does not disable its children.
        tvHow.setEnabled(type != 0);
        rgHow.setEnabled(type != 0);
        for (int i = 0; i < rgHow.getChildCount(); i++)
            rgHow.getChildAt(i).setEnabled(type != 0);

        // One listener instance serves both groups. It receives the groups and the label so it can
        // react to a change in either one.
        ShowVarRadioListener showListener = new ShowVarRadioListener(this, rgShow, rgHow, tvHow);
        rgShow.setOnCheckedChangeListener(showListener);
        rgHow.setOnCheckedChangeListener(showListener);

        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // OK stores the edited value and makes it the new fallback. Cancel rolls showVarValue back
        // to the last saved value, so edits made in the dialog are dropped.
        if (positiveResult) {
            persistInt(showVarValue);
            savedValue = showVarValue;
        } else showVarValue = savedValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With nothing to restore, the preference starts at 0 (off) and writes that value,
        // ignoring the XML default.
        if (restorePersistedValue) showVarValue = getPersistedInt(0);
        else {
            showVarValue = 0;
            persistInt(showVarValue);
        }
        savedValue = showVarValue;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static CharSequence buildSummary(Context ctxt, int value) {
        // Uses the same packing as the dialog. For example, 10 gives sv_cur [sv_alpha]. Any
        // nonzero tens digit other than 1 reads as next, and any units digit other than 0 reads as
        // ghost.
        int type = value / 10;
        int opt = value % 10;
        String summary = type == 0 ? ctxt.getString(R.string.sv_off) : String.format("%s [%s]",
                ctxt.getString((type == 1 ? R.string.sv_cur : R.string.sv_next)),
                ctxt.getString((opt == 0 ? R.string.sv_alpha : R.string.sv_ghost)));
        return summary;
    }
}
