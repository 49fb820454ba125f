package app.dranovo;

import android.view.MotionEvent;
import android.view.View;

/**
 * A finger down on the top bar cancels the toast; the bar still gets the touch.
 */
class FingerDownListener implements View.OnTouchListener {
	final ActTurnBasedGame owner;

	FingerDownListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			ToastHelper.cancelToast();
		return false;
	}
}
