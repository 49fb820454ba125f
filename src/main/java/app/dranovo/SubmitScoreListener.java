package app.dranovo;

import android.content.DialogInterface;

/**
 * Submit in the score dialog: the score is accepted as it stands.
 */
class SubmitScoreListener implements DialogInterface.OnClickListener {
	final ActTurnBasedGame owner;

	SubmitScoreListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.sendDeadStones(null);
	}
}
