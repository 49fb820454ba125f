package app.dranovo;

import android.view.View;

/**
 * Show score: the score dialog without a submit.
 */
class ShowScoreClickListener implements View.OnClickListener {
	final ActTurnBasedGame owner;

	ShowScoreClickListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onClick(View v) {
		owner.showScoreDialog(false);
	}
}
