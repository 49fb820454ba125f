/*
 * Drives a local bot plugin. Moves go out through playMove, which sends them at once if the plugin
 * already holds the game. Otherwise it first sends the whole game as an encoded command and parks
 * the move until that load is answered. Replies arrive in onMessage and run on the attached
 * activity's UI thread when one is set. handleResponse then clears busy, marks the game loaded and
 * forwards results to the listener. reset and ignoreNextMove make the next move reply be dropped.
 */
package app.dranovo;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.Locale;

/**
 * Local game plugin.
 * 
 * Responses are handled on the UI thread of the attached activity, or directly if none is attached.
 *
 */
public class LocalGame extends Plugin
{
	/**
	 * Callback for events in a local game:<br>
	 * onUpdate(): when a move is about to be sent to the plugin<br>
	 * onMove(): a move response from the plugin; error is null on success<br>
	 * onBusyChanged(): the plugin's status response<br>
	 */
	public interface GameListener
	{
		void onUpdate();
		void onMove(String error, boolean resign, boolean isBlack, int x, int y);
		void onBusyChanged(boolean busy);
	}

	private Bitmap icon;
	private String botName;

	private Activity activity = null;
	/**
	 * The parked move command (3 black, 4 white) and its argument, held while the game loads; 0
	 * means nothing is parked.
	 */
	private int pendingType = 0;
	private String pendingArg = null;
	/**
	 * Drops exactly one move reply; any move reply or load reply clears it.
	 */
	private boolean suppressResponse = false;

	private Board board = null;
	private GameRecord tree = null;

	/**
	 * ready means the plugin already holds the current game, so a move can be sent on its own.
	 */
	private boolean ready = false, busy = false;
	private GameListener listener = null;

	/**
	 * Encodes the game up to the current node as an "S<size>K<komi>:" header, the stones of the
	 * last setup node on the path, then a colour letter and two coordinate letters per move. For
	 * example, a 9x9 board with komi 6.5, an empty setup root and a black move at (2,3) gives
	 * "S9K6.5:Bcd". It also rebuilds the board field.
	 */
	private String encodeMoves()
	{
		int pnum = 1;
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "S%dK", tree.board.size));
		String value = tree.node.rootNode.firstValue("KM");
		if (value != null)
		{
			boolean ok = true;
			try
			{
				// The parse only checks the komi: the KM text is written unchanged, and a missing
				// or unparsable komi becomes "0".
				Float.parseFloat(value);
			} catch (NumberFormatException ex)
			{
				ok = false;
			}
			if (ok) sb.append(value).append(':');
			else sb.append("0:");
		}
		else sb.append("0:");
		int[] path = SgfUtil.parsePath(tree.getPath());

		SgfNode node = null, lastSetup = null, sync = null, next = null;

		// The board is reused when the size matches and replaced otherwise.
		if (board != null && board.size == tree.board.size) board.clearStones();
		else board = new Board(tree.board.size);

		node = tree.roots.get(path[0]).rootNode;
		// sync is the current node of the chosen root. Path index 0 picks the root, and each later
		// index picks a child.
		sync = tree.roots.get(path[0]).currentNode;
		// find the last setup node on the path
		for (int i = 1; i < path.length && node != null; i++, node = node.getChild(path[i]))
		{
			if (!node.isMove()) lastSetup = node;
			// The scan stops at the current node, so setup nodes after it are ignored.
			if (node == sync) break;
		}

		// The path is replayed onto the board up to the last setup node, whose stones are then
		// written in one go. Moves continue from its child, and pnum holds the path index being
		// visited.
		if (lastSetup != null)
		{
			for (node = tree.roots.get(path[0]).rootNode; node != null; node = node.getChild(path[pnum]))
			{
				board.loadSgf(node);
				if (node == lastSetup)
				{
					// output stones
					appendStones(sb);
					// If the setup node is itself the current node, next stays null and no moves
					// follow.
					if (node != sync)
					{
						pnum++;
						next = node.getChild(path[pnum]);
					}
					node = next;
					break;
				}
				pnum++;
			}
		}
		else node = tree.roots.get(path[0]).rootNode;

		// output moves
		for (; pnum < path.length && node != null; pnum++, node = node.getChild(path[pnum]))
		{
			sb.append((char)(node.isBlack() ? 'B' : 'W'));
			// Coordinates outside the board are written as "@p".
			if (node.getPointX() >= 0 && node.getPointY() >= 0 && node.getPointX() < tree.board.size && node.getPointY() < tree.board.size)
			{
				// 97 is 'a', so coordinate 0 becomes 'a' and 18 becomes 's'.
				sb.append((char)(97 + node.getPointX())).append((char)(97 + node.getPointY()));
			}
			else sb.append("@p");
			if (node == sync) break;
		}
		return sb.toString();
	}

	LocalGame(String category, String name, String pluginId)
	{
		super(category, name, pluginId);
	}

	// ---------------- package internal interface ---------------

	void attach(Activity activity, GameRecord tree)
	{
		this.activity = activity;
		this.tree = tree;
	}

	/**
	 * The bot name and icon are fetched on each connect, and the game is marked as not loaded so
	 * the next move resends it.
	 */
	@Override
	protected void onConnected()
	{
		botName = queryString(0);
		icon = queryBitmap(0);
		ready = false;
	}

	/**
	 * Clears both references so that later replies reach no listener and use no activity.
	 */
	@Override
	protected void onDetached()
	{
		listener = null;
		activity = null;
	}

	void ignoreNextMove()
	{
		// ignore the next move response
		suppressResponse = true;
	}

	String getBotName()
	{
		return botName;
	}

	Bitmap getIcon()
	{
		return icon;

	}
	
	boolean isBusy()
	{
		return busy;
	}

	/**
	 * Forces a full game reload on the next move and discards the reply to any move already in
	 * flight.
	 */
	void reset()
	{
		ignoreNextMove();
		ready = false;
	}

	void requestStatus()
	{
		send(1, null);
	}

	/** sends a move to the plugin, importing the game first if the plugin is not ready */
	void reportMove(boolean isBlack, SgfNode moveData)
	{
		String str = null;
		if (moveData != null)
		{
			// Before the game is loaded the move text is not passed on. Only the colour command is
			// parked, and the game encoding is sent instead.
			if (moveData.getPointX() >= 0 && moveData.getPointY() >= 0 && moveData.getPointX() < tree.board.size && moveData.getPointY() < tree.board.size)
				str = String.format("%c%c", (char) (moveData.getPointX() + 97), (char) (moveData.getPointY() + 97));
			else str = "@p";
		}
		playMove(isBlack ? 3 : 4, !ready ? null : str);
	}

	void setListener(GameListener l)
	{
		listener = l;
	}

	private void appendStones(StringBuilder sb)
	{
		// Scans the board row by row, writing a B for value 1 or a W for value 2, followed by two
		// position letters.
		for (int y = 0; y < board.size; y++)
			for (int x = 0; x < board.size; x++)
			{
				if (board.stones[y][x] == 1) sb.append('B');
				else if (board.stones[y][x] == 2) sb.append('W');
				else continue;
				if (y >= tree.board.size || x >= tree.board.size) continue;
				sb.append((char)(97 + y)).append((char)(97 + x));
			}
	}

	private void sendCommand(final String cmd)
	{
		// If the connection is gone, the plugin reconnects and the command is sent from the ready
		// callback. ready is cleared because the new connection has not loaded the game.
		if (isConnected()) send(2, cmd);
		else
		{
			ready = false;
			connect(new ReadyListener()
			{
				@Override
				public void onReady(Plugin plugin)
				{
					send(2, cmd);
				}
			});
		}
	}

	private void playMove(int move, String args)
	{
		// busy is set before onUpdate so isBusy() already returns true inside the callback;
		// handleResponse clears it.
		busy = true;
		if (listener != null) listener.onUpdate();
		if (ready) send(move, args);
		else
		{
			// A second call before the load reply arrives overwrites the parked move.
			pendingType = move;
			pendingArg = args;
			sendCommand(encodeMoves());
		}
	}

	private void handleResponse(int command, int status, String str)
	{
		busy = false;
		switch (command)
		{
			case 1:
				// A status reply of "1" means the plugin is busy.
				if (listener != null) listener.onBusyChanged(str.equals("1"));
				break;

			case 3:
			case 4:
				// A move reply carries two coordinate letters, or "@r" for resign, and any
				// non-zero status turns the text into the error.
				if (!suppressResponse && listener != null) listener.onMove(status == 0 ? null : str,
					str.equals("@r"), command == 3, str.charAt(0) - 97, str.charAt(1) - 97);
				suppressResponse = false;
				break;

			case 2:
				// A successful load sends the parked move; after a failed load the parked move is
				// dropped, yet ready is still set.
				if (status == 0)
				{
					ready = true;
					if (pendingType != 0) send(pendingType, pendingArg);
				}
				else ready = true;
				pendingType = 0;
				suppressResponse = false;
				break;
		}
	}

	@Override
	protected void onMessage(final int command, final int status, final String str)
	{
		// With no activity attached, the response is handled on the calling thread.
		if (activity == null) handleResponse(command, status, str);
		else activity.runOnUiThread(new Runnable() {
			public void run() {
				handleResponse(command, status, str);
			}});
	}
}
