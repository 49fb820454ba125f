package app.dranovo;

/**
 * A change on the board of ActTurnBasedGame refreshes the screen.
 */
class GobanActionListener implements GobanView.ChangeListener {
	final ActTurnBasedGame owner;

	GobanActionListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onChange() {
		owner.refreshUi();
	}
}
