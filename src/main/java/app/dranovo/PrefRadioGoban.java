/*
 * A radio-choice preference whose options are shown in the goban dialog layout.
 */
package app.dranovo;

import android.content.Context;
import android.util.AttributeSet;

public class PrefRadioGoban extends PrefRadio
{
	public PrefRadioGoban(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.layout.goban_pref_dlg, true);
	}
}
