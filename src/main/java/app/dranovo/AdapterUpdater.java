package app.dranovo;

import android.view.View;

/**
 * Puts the messages adapter into its list on the UI thread; the empty text shows only without
 * rows.
 */
class AdapterUpdater implements Runnable {
	final ActTurnBasedListGames owner;
	final GamesAdapter adapter;

	AdapterUpdater(ActTurnBasedListGames owner, GamesAdapter adapter) {
		this.owner = owner;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		owner.messagesListView.setAdapter(adapter);
		owner.messagesEmptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	}
}
