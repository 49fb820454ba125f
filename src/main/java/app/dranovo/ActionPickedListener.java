package app.dranovo;

/**
 * The top bar's buttons and menu picks; hints show on a tap, not on auto repeat.
 */
class ActionPickedListener implements TouchButtonBar.OnActionPickedListener {
	final ActTurnBasedGame owner;

	ActionPickedListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onActionPicked(int id, boolean tap) {
		owner.onMenuAction(id, tap);
	}
}
