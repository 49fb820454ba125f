package app.dranovo;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's replies to ActTurnBasedListGames: the games (3), the inbox (5) and one message (2).
 * Replies may come on any thread, so views are touched only on the UI thread.
 */
class ServerCallback implements OnlineGame.GameInfoListener {
	// The row views of a game; columnIds is still null when the games arrive.
	private static final int[] ROW_IDS = { R.id.gdCol, R.id.gdOpp, R.id.gdRank };
	final ActTurnBasedListGames owner;

	ServerCallback(ActTurnBasedListGames owner) { this.owner = owner; }

	/**
	 * Games whose turn flag is '1' go into the first tab, every game into the second. A row shows
	 * the user's colour (the first letter of the result), the opponent and the rest of the result.
	 */
	@Override
	public void onGameList(String error, String[] ids, String flags, String colors, String[] names, String[] results) {
		if (error != null && error.length() > 0) {
			owner.setLoadingAsync(false, error, true, false);
			return;
		}
		ArrayList<String> mine = new ArrayList<>(), all = new ArrayList<>();
		StringBuilder mineColors = new StringBuilder(), allColors = new StringBuilder();
		List<Map<String, Object>> mineRows = new ArrayList<>(), allRows = new ArrayList<>();
		for (int i = 0; ids != null && i < ids.length; i++) {
			Map<String, Object> row = new HashMap<>();
			row.put(ActTurnBasedListGames.columnKeys[0],
					results[i].charAt(0) == 'B' ? owner.blackButtonBitmap : owner.whiteButtonBitmap);
			row.put(ActTurnBasedListGames.columnKeys[1], names[i]);
			row.put(ActTurnBasedListGames.columnKeys[2], results[i].substring(1));
			all.add(ids[i]);
			allColors.append(colors.charAt(i));
			allRows.add(row);
			if (flags != null && flags.charAt(i) == '1') {
				mine.add(ids[i]);
				mineColors.append(colors.charAt(i));
				mineRows.add(row);
			}
		}
		owner.activeGames = mine;
		owner.activeGameFlags = mineColors.toString();
		owner.allGames = all;
		owner.allGameFlags = allColors.toString();
		owner.runOnUiThread(() -> {
			owner.gamesListView1.setAdapter(new GamesAdapter(owner, mineRows, R.layout.tb_games_row,
					ActTurnBasedListGames.columnKeys, ROW_IDS));
			owner.gamesListView2.setAdapter(new GamesAdapter(owner, allRows, R.layout.tb_games_row,
					ActTurnBasedListGames.columnKeys, ROW_IDS));
			owner.emptyView1.setVisibility(mineRows.isEmpty() ? View.VISIBLE : View.GONE);
			owner.emptyView2.setVisibility(allRows.isEmpty() ? View.VISIBLE : View.GONE);
			owner.setLoading(false, null, true, false);
		});
		// The inbox loads next.
		owner.setLoadingAsync(true, null, false, true);
		owner.tbServer.requestInbox();
	}

	@Override
	public void onInbox(String error, String[] ids, String[] texts, String[] stamps) {
		if (error != null && error.length() > 0) {
			owner.setLoadingAsync(false, error, false, false);
			return;
		}
		ArrayList<InboxEntry> entries = new ArrayList<>();
		for (int i = 0; ids != null && i < ids.length; i++)
			entries.add(new InboxEntry(ids[i], texts[i], stamps[i]));
		owner.inboxEntries = entries;
		owner.fillGameList();
		owner.setLoadingAsync(false, null, false, false);
	}

	/**
	 * The opened message gets the opened icon, then its dialog shows.
	 */
	@Override
	public void onInboxMessage(String error, String id, String html) {
		if (error != null && error.length() > 0) {
			owner.runOnUiThread(() -> ToastHelper.showToast(error, false, Toast.LENGTH_LONG));
			return;
		}
		for (Object entry : owner.inboxEntries) {
			InboxEntry ge = (InboxEntry) entry;
			if (ge.id.equals(id)) {
				ge.opened = true;
				owner.fillGameList();
				owner.runOnUiThread(() -> owner.showMessageDialog(ge.sender, ge.stamp, html));
			}
		}
	}
}
