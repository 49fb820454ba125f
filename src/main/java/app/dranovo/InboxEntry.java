package app.dranovo;

/**
 * One inbox message of ActTurnBasedListGames: its sender line, its stamp and whether it was
 * opened.
 */
class InboxEntry {
	final String id;
	final String sender;
	final String stamp;
	boolean opened = false;

	InboxEntry(String id, String sender, String stamp) {
		this.id = id;
		this.sender = sender;
		this.stamp = stamp;
	}
}
