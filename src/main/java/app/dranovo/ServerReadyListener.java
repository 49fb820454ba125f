package app.dranovo;

/**
 * The server plugin is bound: its entry goes into the overflow, and a first start asks for the
 * first game.
 */
class ServerReadyListener implements Plugin.ReadyListener {
	final ActTurnBasedGame owner;
	final boolean isLogin;

	ServerReadyListener(ActTurnBasedGame owner, boolean isLogin) {
		this.owner = owner;
		this.isLogin = isLogin;
	}

	@Override
	public void onReady(Plugin sender) {
		owner.topView.setInfoItem(owner.server.getServerName(), owner.server.getBoardImageSmall(), owner.getResources());
		if (isLogin) {
			owner.setBusy(true);
			owner.server.requestGame(owner.gameIds[owner.gameIndex]);
		} else
			owner.setBusy(false);
		owner.refreshUi();
	}
}
