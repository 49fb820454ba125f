/*
 * Takes the tapped row's position as an index into inboxEntries and asks the server for that
 * entry's id, so row order must match that list.
 */
package app.dranovo;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped message is asked from the server.
 */
class MessagesClickListener implements AdapterView.OnItemClickListener {
	final ActTurnBasedListGames owner;

	MessagesClickListener(ActTurnBasedListGames owner) { this.owner = owner; }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.tbServer.requestMessage(((InboxEntry) owner.inboxEntries.get(position)).id);
	}
}
