package app.dranovo;

import android.content.Context;

/**
 * The rating prompt ActTurnBasedGame shows now and then.
 */
class RateDialog extends HelpDialog {
	RateDialog(Context context, boolean isFullscreen, boolean fromMenu) {
		super(context, R.layout.help_rate, isFullscreen);
	}
}
