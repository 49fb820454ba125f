package app.dranovo;

/**
 * The server plugin is bound: the bar gets its buttons once, and the games are asked for.
 */
class RefreshCallback implements Plugin.ReadyListener {
	final ActTurnBasedListGames owner;

	RefreshCallback(ActTurnBasedListGames owner) { this.owner = owner; }

	@Override
	public void onReady(Plugin sender) {
		owner.tbxView.initOnce(owner.tbServer.getServerName(), owner.tbServer.getBoardImageSmall());
		owner.tbServer.requestGameList();
	}
}
