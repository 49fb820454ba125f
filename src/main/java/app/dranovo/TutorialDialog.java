/*
 * A tutorial help dialog that reveals five step views cumulatively. Each press of Next makes steps
 * 0 to stepIndex visible, advances stepIndex and updates the close and Next buttons. It then
 * triggers a delayed scroll. Once all five steps are shown, Next is hidden and the close button
 * appears. show() resets the counter, and any dismissal records in shared preferences that the
 * tutorial no longer needs showing.
 */
package app.dranovo;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class TutorialDialog extends HelpDialog {
    private int stepIndex = 0;
    private ScrollView scrollView;

    TutorialDialog(final Context ctx, boolean isFullscreen) {
        super(ctx, R.layout.help_tutorial, isFullscreen);
        scrollView = dialog.findViewById(R.id.htTopView);

        final View[] tutorial = new View[] {
                dialog.findViewById(R.id.htTut1),
                dialog.findViewById(R.id.htTut2),
                dialog.findViewById(R.id.htTut3),
                dialog.findViewById(R.id.htTut4),
                dialog.findViewById(R.id.htTut5)
        };
        // All steps and the close button start hidden; only the Next button reveals them.
        for(View v : tutorial) v.setVisibility(View.GONE);
        final View btnClose = dialog.findViewById(R.id.haButtonClose);
        btnClose.setVisibility(View.GONE);

        final TextView tvBtnNext = dialog.findViewById(R.id.htBtnNext);
        tvBtnNext.setOnClickListener(v -> {
            // Visibility is set before stepIndex is incremented. The first click therefore shows
            // one step, and the fifth click shows all five and hides Next.
            for(int i = 0; i < tutorial.length; i++) tutorial[i].setVisibility(i <= stepIndex ? View.VISIBLE : View.GONE);
            stepIndex++;
            dialog.findViewById(R.id.haButtonClose).setVisibility(stepIndex == tutorial.length - 1 ? View.VISIBLE : View.GONE);
            btnClose.setVisibility(stepIndex == tutorial.length ? View.VISIBLE : View.GONE);
            tvBtnNext.setVisibility(stepIndex == tutorial.length ? View.GONE : View.VISIBLE);
            scrollToTop();
        });

        // Any dismissal, whether the tutorial was finished or not, sets showTut to false.
        dialog.setOnDismissListener(dialog -> PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit().putBoolean("showTut", false).apply());
        TextView tvInstruction = dialog.findViewById(R.id.htInstruct);
        tvInstruction.setText(ctx.getText(R.string.ht_instruction));
    }

    private void scrollToTop() {
        // The Handler is bound to the calling thread, here the click handler's. After a 100 ms
        // sleep on a worker thread, fullScroll(FOCUS_DOWN) therefore runs back on that thread.
        final Handler handler = new Handler();
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) { }
            handler.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        }).start();
    }

    @Override
    public void show() {
        // Restarts the step counter every time the dialog is shown.
        stepIndex = 0;
        super.show();
    }

}
