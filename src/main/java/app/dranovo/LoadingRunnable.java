/*
 * Holds the arguments of one setLoading call in final fields, so the call can be handed to a
 * thread as a Runnable; each run repeats that same call.
 */
package app.dranovo;

/**
 * ActTurnBasedListGames.setLoading on the UI thread.
 */
class LoadingRunnable implements Runnable {
	final ActTurnBasedListGames owner;
	final boolean isLoading;
	final String message;
	final boolean multi;
	final boolean clearList;

	LoadingRunnable(ActTurnBasedListGames owner, boolean isLoading, String message, boolean multi, boolean clearList) {
		this.owner = owner;
		this.isLoading = isLoading;
		this.message = message;
		this.multi = multi;
		this.clearList = clearList;
	}

	@Override
	public void run() {
		owner.setLoading(isLoading, message, multi, clearList);
	}
}
