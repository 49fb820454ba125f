/*
 * Encodes the variation display setting as one number from two radio groups, show type times ten
 * plus style, and disables the style choices while display is off.
 */
package app.dranovo;

import android.widget.RadioGroup;
import android.widget.TextView;

class ShowVarRadioListener implements RadioGroup.OnCheckedChangeListener {
    final PrefShowVarSetting owner;
    final RadioGroup rgShow;
    final RadioGroup rgHow;
    final TextView tvHow;

    ShowVarRadioListener(PrefShowVarSetting owner, RadioGroup rgShow, RadioGroup rgHow, TextView tvHow) {
        this.owner = owner;
        this.rgShow = rgShow;
        this.rgHow = rgHow;
        this.tvHow = tvHow;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both groups share this listener, so the value is rebuilt from both on every change.
        int type = indexOf(new int[]{R.id.svOff, R.id.svCur, R.id.svNext}, rgShow.getCheckedRadioButtonId());
        int opt = indexOf(new int[]{R.id.svAlpha, R.id.svGhost}, rgHow.getCheckedRadioButtonId());
        // For example svNext with svGhost gives 2 * 10 + 1 = 21.
        owner.showVarValue = type * 10 + opt;

        // Setting the group enabled does not reach its children, so each button is disabled in the
        // loop as well.
        tvHow.setEnabled(type != 0);
        rgHow.setEnabled(type != 0);
        for (int i = 0; i < rgHow.getChildCount(); i++)
            rgHow.getChildAt(i).setEnabled(type != 0);
    }

    /**
     * An id not in the list, such as -1 when no button is checked, counts as the first choice.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id) return i;
        return 0;
    }
}
