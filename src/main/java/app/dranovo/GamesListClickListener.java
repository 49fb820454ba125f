package app.dranovo;

import android.view.View;
import android.widget.AdapterView;

/**
 * A game on the user's turn opens with the other games of that tab.
 */
class GamesListClickListener implements AdapterView.OnItemClickListener {
	final ActTurnBasedListGames owner;

	GamesListClickListener(ActTurnBasedListGames owner) { this.owner = owner; }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.openGame(view, position, owner.activeGames, owner.activeGameFlags, true);
	}
}
