/*
 * A PrefRadio preference that uses the stones dialog layout and passes true as the superclass's
 * fourth argument.
 */
package app.dranovo;

import android.content.Context;
import android.util.AttributeSet;

public class PrefRadioStones extends PrefRadio {

    public PrefRadioStones(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.stones_pref_dlg, true);
    }

}
