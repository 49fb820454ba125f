package app.dranovo;

/**
 * One inbox message of ActTurnBasedListGames: its sender line, its stamp and whether it was
 * opened.
 */
class InboxEntry {
	final String id;
	final String opponent;
	final String rank;
	boolean opened = false;

	InboxEntry(String id, String opponent, String rank) {
		this.id = id;
		this.opponent = opponent;
		this.rank = rank;
	}
}
