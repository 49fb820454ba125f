/*
 * Registered on a view as its focus listener, it asks the input method service to hide the
 * keyboard on a focus loss, using the comment box's window token; gaining focus does nothing.
 */
package app.dranovo;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard goes when the comment box loses the focus.
 */
class CommentFocusListener implements View.OnFocusChangeListener {
	final ActTurnBasedGame owner;

	CommentFocusListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			InputMethodManager imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(owner.commentView.getWindowToken(), 0);
		}
	}
}
