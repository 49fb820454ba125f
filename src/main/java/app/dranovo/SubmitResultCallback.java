package app.dranovo;

import android.widget.Toast;

/**
 * Status callbacks for what ActGameTb sends to the server: a submitted game, and a request for
 * the server's score marks.
 */
class SubmitResultCallback implements OnlineGame.StatusListener {
	final ActGameTb tab;

  SubmitResultCallback(ActGameTb tab) { this.tab = tab; }

	/**
	 * Returns true for a null or empty message. Otherwise it clears the wait flag, shows the
	 * message on the UI thread and returns false.
	 */
	private boolean checkError(String message) {
		if (message != null && message.length() > 0) {
			tab.runOnUiThread(() -> {
          tab.waitingForServer = false;
					tab.refreshUi();
					ToastHelper.showToast(message, true, Toast.LENGTH_LONG);
				});
			return false;
		}
		return true;
	}

	@Override
	public void onResult(String message) {
		if (checkError(message)) {
			// Moves on to the next game id; after the last one the activity finishes.
			if (++tab.gameIndex >= tab.gameIds.length)
				tab.finish(); // finish multiple games or just one game
			else {
				tab.runOnUiThread(() -> tab.refreshUi());
				tab.game.requestGame(tab.gameIds[tab.gameIndex]);
			}
		}
	}

	@Override
	public void onScoreResult(String message, String[] moves) {
		if (checkError(message)) {
			tab.pendingMarks = new int[tab.gameTree.board.size][tab.gameTree.board.size];
			for (int i = 0; i < moves.length; ++i) {  // for each move-kind level
				int pv = ActGameTb.scoreFieldMarks[i];
				String s = moves[i];
				// Each move is two letters, column then row, counted from 'a': "cd" gives x 2, y
				// 3.
				for (int j = 0; j < s.length(); j += 2) {
					int x = s.charAt(j) - 'a';
					int y = s.charAt(j + 1) - 'a';
					tab.pendingMarks[x][y] = pv;
				}
			}
			tab.runOnUiThread(() -> {
					tab.gameTree.board.marks = AppBWGo.copyGrid(tab.pendingMarks);
					tab.gameTree.board.countMarkedStones();
					tab.gameTree.board.markDirty();
					tab.waitingForServer = false;
					tab.setMode(2);
					tab.refreshUi();
				});
			}
	}
}
