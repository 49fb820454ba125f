package app.dranovo;

import android.view.View;
import android.widget.AdapterView;

/**
 * A game of the all-games tab opens with the other games of that tab.
 */
class AllGamesListClickListener implements AdapterView.OnItemClickListener {
	final ActTurnBasedListGames owner;

	AllGamesListClickListener(ActTurnBasedListGames owner) { this.owner = owner; }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		owner.openGame(view, position, owner.allGames, owner.allGameFlags, false);
	}
}
