/*
 * Dialog preference holding one boolean: the radio group is set from the value when the dialog is
 * bound, and read back and persisted only when it closes with OK.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A boolean preference chosen with two radio buttons. The dialog layout's root is a RadioGroup
 * whose first child means true and whose second child means false.
 */
public class PrefRadio extends DialogPreference
{
	private final boolean defaultValue;
	private boolean value;
	private RadioGroup group = null;

	public PrefRadio(Context context, AttributeSet attrs, int dialogLayout, boolean defaultValue)
	{
		super(context, attrs);
		this.defaultValue = defaultValue;
		value = defaultValue;

		setDialogLayoutResource(dialogLayout);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		view.setBackgroundColor(0xffffffff);
		group = (RadioGroup) view;
		// Child 0 is checked for true and child 1 for false, so the group needs at least two
		// children.
		group.check(group.getChildAt(value ? 0 : 1).getId());
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// True only when the first child is checked; any other checked id, or none (-1), gives
			// false.
			value = group.getCheckedRadioButtonId() == group.getChildAt(0).getId();
			persistBoolean(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getBoolean(index, defaultValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defValue)
	{
		// Without a stored value the default is written at once, so later persisted reads find it.
		value = restoreValue ? getPersistedBoolean(defaultValue) : (Boolean) defValue;
		if (!restoreValue) persistBoolean(value);
	}
}
