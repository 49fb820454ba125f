package app.dranovo;

/**
 * The list screen's bar: server page, server settings and reload.
 */
class ActionPickListener implements TouchButtonBar.OnActionPickedListener {
	final ActTurnBasedListGames owner;

	ActionPickListener(ActTurnBasedListGames owner) { this.owner = owner; }

	@Override
	public void onActionPicked(int id, boolean tap) {
		owner.handleMenuItem(id, false);
	}
}
