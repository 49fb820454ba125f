/*
 * A dialog preference that stores move-number options as three characters: a relative flag, a
 * reverse flag and a count. The dialog's checkboxes and seek bar rewrite the working value through
 * updateValueFromViews. OK persists that value and Cancel restores the last saved one.
 * describeValue turns a stored string into a readable summary.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class PrefNumOptions extends DialogPreference
{
	/**
	 * The working value that the dialog edits; savedValue is the last persisted one, used to undo
	 * a cancel.
	 */
	private String value = "000";
	private String savedValue = value;

	public PrefNumOptions(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setDialogLayoutResource(R.layout.dlg_numoptions);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	protected void updateValueFromViews(SeekBar sbNum, CheckBox cbRelative, CheckBox cbReverse)
	{
		// The count is stored as '0' plus the progress, so progress 10 becomes ':' and reads back
		// as 10. For example, relative on, reverse off and progress 5 give "105".
		value = String.format(Locale.US, "%d%d%c", cbRelative.isChecked() ? 1 : 0, cbReverse.isChecked() ? 1 : 0, sbNum.getProgress() + '0');
	}

	@Override
	protected void onBindDialogView(View view)
	{
		view.setBackgroundColor(0xffffffff);

		boolean isRelative = value.charAt(0) == '1';
		boolean isReverse = value.charAt(1) == '1';
		int number = value.charAt(2) - '0';
		TextView tvNum = view.findViewById(R.id.noTxtNum);
		final SeekBar sbNum = view.findViewById(R.id.noNumNum);
		final CheckBox cbRelative = view.findViewById(R.id.noRelative);
		final CheckBox cbReverse = view.findViewById(R.id.noReverse);

		cbRelative.setChecked(isRelative);
		// Both options are disabled while numbering is off (count 0).
		cbRelative.setEnabled(number > 0);
		cbRelative.setOnCheckedChangeListener(new NumOptionsCheckListener(this, cbReverse, sbNum, cbRelative));

		cbReverse.setChecked(isReverse);
		cbReverse.setEnabled(number > 0);
		cbReverse.setOnCheckedChangeListener(new ReverseCheckListener(this, sbNum, cbRelative, cbReverse));

		sbNum.setProgress(number);
		tvNum.setText(getContext().getString(R.string.no_move_numbers) + " " +
			(number == 0 ? getContext().getString(R.string.no_off) :
				(number == 10 ? getContext().getString(R.string.no_all) : String.valueOf(number))));

		sbNum.setOnSeekBarChangeListener(new NumSeekListener(this, tvNum, cbRelative, cbReverse, sbNum));

		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			persistString(value);
			savedValue = value;
		}
		else value = savedValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// A stored or default value shorter than three characters falls back to "000", which keeps
		// charAt(2) in range.
		if (restoreValue)
		{
			value = getPersistedString("000");
			if (value.length() < 3) value = "000";
		}
		else
		{
			value = (String) defaultValue;
			if (value.length() < 3) value = "000";
			persistString(value);
		}
		savedValue = value;
	}

	public static CharSequence describeValue(Context context, String value)
	{
		final boolean isRelative = value.charAt(0) == '1';
		final boolean isReverse = value.charAt(1) == '1';
		final int number = value.charAt(2) - '0';
		// For example, "115" reads as five moves plus the relative and reverse summaries. "110"
		// reads as off, because the flags are ignored at count 0.
		String s = (number == 0 ? context.getString(R.string.no_off) :
			(number == 10 ? context.getString(R.string.no_all) :
				String.format(Locale.US, context.getString(R.string.no_moves_fmt), number)));
		if (isRelative && number > 0) s += " " + context.getString(R.string.no_rel_sum);
		if (isReverse && number > 0) s += " " + context.getString(R.string.no_rev_sum);
		return s;
	}
}
