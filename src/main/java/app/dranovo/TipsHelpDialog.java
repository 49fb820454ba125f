/*
 * A help dialog that shows one of eleven tips at a time. The index of the last tip shown is kept
 * in shared preferences under "iTip". Each call to showTip advances that index and wraps it, makes
 * only the matching view visible and loads its string with clickable links. Opening the dialog and
 * pressing Next both call showTip, so every opening moves on to a fresh tip. The checkbox writes
 * the inverse of its state to "showTipScreens".
 */
package app.dranovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

class TipsHelpDialog extends HelpDialog {

    TipsHelpDialog(final Context ctx, boolean isFullscreen) {
        super(ctx, R.layout.help_tips, isFullscreen);
        // tipInstr and tipIds are paired by position, so the two arrays must keep the same length
        // and order.
        final View[] tipInstr = new View[] {
                dialog.findViewById(R.id.tip1),
                dialog.findViewById(R.id.tip2),
                dialog.findViewById(R.id.tip3),
                dialog.findViewById(R.id.tip4),
                dialog.findViewById(R.id.tip5),
                dialog.findViewById(R.id.tip6),
                dialog.findViewById(R.id.tip7),
                dialog.findViewById(R.id.tip8),
                dialog.findViewById(R.id.tip9),
                dialog.findViewById(R.id.tip10),
                dialog.findViewById(R.id.tip11)
        };
        final int[] tipIds = new int[] { R.string.tip_1, R.string.tip_2, R.string.tip_3, R.string.tip_4, 
            R.string.tip_5, R.string.tip_6, R.string.tip_7, R.string.tip_8, R.string.tip_9, 
            R.string.tip_10, R.string.tip_11 };
        // Because showing a tip advances the stored index, each opening starts at the tip after
        // the one seen last.
        showTip(ctx, tipInstr, tipIds);

        TextView tvBtnNext = dialog.findViewById(R.id.tipBtnNext);
        tvBtnNext.setOnClickListener(v-> showTip(ctx, tipInstr, tipIds));

        CheckBox cbStopTips = dialog.findViewById(R.id.tipStopTips);
        cbStopTips.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The value is stored inverted: checking the box sets showTipScreens to false.
            prefs.edit().putBoolean("showTipScreens", !isChecked).apply();
        });
    }

    private void showTip(Context ctx, View[] tipInstr, int[] tipIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();

        int iTip = prefs.getInt("iTip", -1);
        // The index starts from -1 so that the first tip shown is index 0. After index 10, the
        // last tip, it wraps back to 0.
        if(++iTip >= tipInstr.length) iTip = 0;
        edit.putInt("iTip", iTip).apply();
        for(int i = 0; i < tipInstr.length; i++) tipInstr[i].setVisibility(i == iTip ? View.VISIBLE : View.GONE);

        // The visible view is cast to TextView, so every tip view in the layout must be one.
        TextView tv = (TextView)tipInstr[iTip];
        tv.setText(ctx.getText(tipIds[iTip]));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
