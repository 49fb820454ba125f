package app.dranovo;

import android.content.DialogInterface;

/**
 * OK in the resign dialog: the current game is resigned, with no reason.
 */
class ResignConfirmListener implements DialogInterface.OnClickListener {
	final ActTurnBasedGame owner;

	ResignConfirmListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.setBusy(true);
		owner.server.sendResign(owner.gameIds[owner.gameIndex], null);
	}
}
