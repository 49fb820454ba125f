package app.dranovo;

import android.widget.Toast;

/**
 * A game record from the server: it is loaded, then scored when the game is in its scoring
 * phase.
 */
class GameLoadListener implements OnlineGame.MessageListener {
	final ActTurnBasedGame owner;

	GameLoadListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onMessage(String gameId, String error, String sgf) {
		owner.runOnUiThread(() -> {
			// An error is shown and the wait stays, so no move goes to a game that did not load.
			if (error != null && error.length() > 0) {
				ToastHelper.showToast(error, true, Toast.LENGTH_LONG);
				return;
			}
			owner.currentGameId = gameId;
			owner.loadGame(sgf);
			// A game to score stays busy until the server's marks arrive.
			owner.awaitingMarks = owner.confirmScoring();
			if (owner.awaitingMarks)
				owner.server.requestScore(gameId);
			else
				owner.setBusy(false);
			owner.refreshUi();
			owner.showTurnToast();
		});
	}
}
