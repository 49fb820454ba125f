package app.dranovo;

import android.widget.Toast;

/**
 * Results of ActTurnBasedGame's submits, resigns and score requests.
 */
class SubmitResultListener implements OnlineGame.StatusListener {
	final ActTurnBasedGame owner;

	SubmitResultListener(ActTurnBasedGame owner) { this.owner = owner; }

	/**
	 * True for a null or empty message. Otherwise the wait ends on the UI thread, the message is
	 * shown, and false is returned.
	 */
	private boolean checkError(String message) {
		if (message != null && message.length() > 0) {
			owner.runOnUiThread(() -> {
				owner.setBusy(false);
				owner.refreshUi();
				ToastHelper.showToast(message, true, Toast.LENGTH_LONG);
			});
			return false;
		}
		return true;
	}

	@Override
	public void onResult(String message) {
		if (checkError(message)) {
			// Moves on to the next game id; after the last one the screen finishes.
			if (++owner.gameIndex >= owner.gameIds.length)
				owner.finish();
			else
				owner.server.requestGame(owner.gameIds[owner.gameIndex]);
		}
	}

	/**
	 * Field i lists the points of mark kind i as two letters each, column then row from 'a'.
	 * They become the dead-stone grid that final scoring starts from.
	 */
	@Override
	public void onScoreResult(String message, String[] fields) {
		if (checkError(message)) {
			int size = owner.board.board.size;
			int[][] grid = new int[size][size];
			for (int i = 0; i < fields.length; ++i) {
				String s = fields[i];
				for (int j = 0; j + 1 < s.length(); j += 2)
					grid[s.charAt(j) - 'a'][s.charAt(j + 1) - 'a'] = ActGameTb.scoreFieldMarks[i];
			}
			owner.runOnUiThread(() -> {
				owner.deadGrid = grid;
				owner.setBusy(false);
				owner.onMenuAction(14, false);
			});
		}
	}
}
