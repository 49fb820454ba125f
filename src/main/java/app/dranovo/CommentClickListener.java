package app.dranovo;

import android.view.View;

/**
 * A tap on the comment box restarts the board mode and shows the cursor.
 */
class CommentClickListener implements View.OnClickListener {
	final ActTurnBasedGame owner;

	CommentClickListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onClick(View v) {
		owner.gobanView.restartMode();
		owner.commentView.setCursorVisible(true);
	}
}
