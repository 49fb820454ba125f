// A plain stand-in for a turn-based game server, not a server: it keeps games and an inbox in memory
// (static, so tests seed and read them) and answers the TURNBASED side of the plugin protocol.
// Game records are linear SGF; positions take no captures and the opponent never moves by itself.
package app.dranovo.stubs;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugin.remote.service.api.IPluginCallback;
import plugin.remote.service.api.IPluginService;

public class ServerPluginService extends Service {

	/** One game as the server keeps it; tests may read and change the fields. */
	public static class Game {
		public String id, opponent, sgf;
		/** The user plays black. */
		public boolean black;
		public boolean myTurn, scoring;
		/** null while running, else e.g. "W+R" or "B+3.5". */
		public String result;
		public String resignReason, scoreChanges, scoreComment;
	}

	public static class Message {
		public String id, text, stamp, html;
	}

	public static final List<Game> games = new ArrayList<>();
	public static final List<Message> inbox = new ArrayList<>();
	/** Every request as "what:arg", oldest first. */
	public static final List<String> requests = new ArrayList<>();

	/** Ids hold no '|' or ','; the opponent and the texts must not be empty. */
	public static Game addGame(String id, String opponent, boolean black, boolean myTurn, String sgf) {
		Game g = new Game();
		g.id = id;
		g.opponent = opponent;
		g.black = black;
		g.myTurn = myTurn;
		g.sgf = sgf;
		games.add(g);
		return g;
	}

	/** The text holds no '|'. */
	public static Message addMessage(String id, String text, String stamp, String html) {
		Message m = new Message();
		m.id = id;
		m.text = text;
		m.stamp = stamp;
		m.html = html;
		inbox.add(m);
		return m;
	}

	public static Game findGame(String id) {
		for (Game g : games) if (g.id.equals(id)) return g;
		return null;
	}

	public static void clear() {
		games.clear();
		inbox.clear();
		requests.clear();
	}

	private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	private final Handler main = new Handler(Looper.getMainLooper());
	private IPluginCallback callback;

	private final IPluginService.Stub binder = new IPluginService.Stub() {
		@Override
		public void registerCallback(IPluginCallback cb) {
			callback = cb;
		}

		@Override
		public int getVersion() {
			return 3;
		}

		@Override
		public String get(int id) {
			switch (id) {
			case -1: return "Stand-in server";
			case -2: return "A plain stand-in for a turn-based server on this machine.";
			case 0: return "http://127.0.0.1:8080/";
			case 1: return "Local games";
			case 2: return "Stand-in";
			case 3: return "http://127.0.0.1:8080/game/%s";
			}
			return null;
		}

		@Override
		public Bitmap getBitmap(int id) {
			if (id < 0 || id > 2) return null;
			Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			icon.eraseColor(id == 0 ? Color.BLUE : id == 1 ? Color.GRAY : Color.WHITE);
			return icon;
		}

		@Override
		public void send(int what, String arg) {
			requests.add(what + ":" + arg);
			if (what == 3) reply(3, 0, gameList());
			else if (what == 5) reply(5, 0, inboxList());
			else if (what == 2) {
				for (Message m : inbox)
					if (m.id.equals(arg)) {
						reply(2, 0, m.id + "|" + m.html);
						return;
					}
				reply(2, 1, "No message " + arg);
			} else if (what != 1) {
				// 6 and 8 take a game id, 4, 7 and 9 start with "id|"
				String[] p = arg.split("\\|", 3);
				Game g = findGame(p[0]);
				if (g == null) reply(what, 1, "No game " + p[0]);
				else answer(what, g, p);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void answer(int what, Game g, String[] p) {
		switch (what) {
		case 6:
			reply(6, 0, g.id + "|" + g.sgf);
			return;
		case 8:
			StringBuilder[] f = areas(stones(g.sgf));
			reply(8, 0, f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4]);
			return;
		case 4:
			// "id|xy|comment", xy empty = pass
			int end = g.sgf.lastIndexOf(')');
			g.sgf = g.sgf.substring(0, end) + ";" + (g.black ? "B[" : "W[") + p[1] + "]"
					+ (p[2].isEmpty() ? "" : "C[" + p[2].replace("\\", "\\\\").replace("]", "\\]") + "]")
					+ g.sgf.substring(end);
			g.myTurn = false;
			break;
		case 7:
			g.result = (g.black ? "W" : "B") + "+R";
			g.resignReason = p[1];
			g.myTurn = false;
			g.scoring = false;
			break;
		case 9:
			g.scoreChanges = p[1];
			g.scoreComment = p[2];
			g.result = score(g);
			g.myTurn = false;
			g.scoring = false;
			break;
		}
		reply(what, 0, "ok");
	}

	/** {@code ids||colors||names||results||turns}, or null when there are no games. */
	private static String gameList() {
		if (games.isEmpty()) return null;
		StringBuilder ids = new StringBuilder(), colors = new StringBuilder(), names = new StringBuilder(),
				results = new StringBuilder(), turns = new StringBuilder();
		for (Game g : games) {
			if (ids.length() > 0) {
				ids.append('|');
				names.append('|');
				results.append('|');
			}
			ids.append(g.id);
			colors.append(g.scoring ? '1' : '0');
			names.append(escape(g.opponent));
			results.append(g.black ? 'B' : 'W').append(escape(g.result == null ? "" : g.result));
			turns.append(g.myTurn ? '1' : '0');
		}
		return ids + "||" + colors + "||" + names + "||" + results + "||" + turns;
	}

	/** {@code ids||texts||stamps}, or null when the inbox is empty. */
	private static String inboxList() {
		if (inbox.isEmpty()) return null;
		StringBuilder ids = new StringBuilder(), texts = new StringBuilder(), stamps = new StringBuilder();
		for (Message m : inbox) {
			if (ids.length() > 0) {
				ids.append('|');
				texts.append('|');
				stamps.append('|');
			}
			ids.append(m.id);
			texts.append(escape(m.text));
			stamps.append(escape(m.stamp));
		}
		return ids + "||" + texts + "||" + stamps;
	}

	/** The app reads "\@" as '|' and "\x" as x. */
	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("|", "\\@");
	}

	/** The position at the end of a linear record, [x][y]: 1 black, 2 white (no captures). */
	private static int[][] stones(String sgf) {
		Matcher sz = Pattern.compile("SZ\\[(\\d+)").matcher(sgf);
		int size = sz.find() ? Integer.parseInt(sz.group(1)) : 19;
		int[][] board = new int[size][size];
		StringBuilder ident = new StringBuilder();
		boolean inIdent = false;
		for (int i = 0; i < sgf.length(); i++) {
			char ch = sgf.charAt(i);
			if (ch == '[') {
				int j = i + 1;
				while (sgf.charAt(j) != ']') j += sgf.charAt(j) == '\\' ? 2 : 1;
				String v = sgf.substring(i + 1, j), id = ident.toString();
				int colour = id.equals("B") || id.equals("AB") ? 1 : id.equals("W") || id.equals("AW") ? 2
						: id.equals("AE") ? 0 : -1;
				if (colour >= 0 && v.length() == 2 && v.charAt(0) - 'a' < size && v.charAt(1) - 'a' < size)
					board[v.charAt(0) - 'a'][v.charAt(1) - 'a'] = colour;
				inIdent = false;
				i = j;
			} else if (Character.isUpperCase(ch)) {
				if (!inIdent) ident.setLength(0);
				ident.append(ch);
				inIdent = true;
			} else inIdent = false;
		}
		return board;
	}

	/**
	 * The final marks the server proposes: black area, white area, dead black, dead white, neutral,
	 * each a run of xy. Empty regions bordered by one colour only are that colour's area; no stone is dead.
	 */
	private static StringBuilder[] areas(int[][] board) {
		int n = board.length;
		StringBuilder[] f = {new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder(),
				new StringBuilder()};
		boolean[][] seen = new boolean[n][n];
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++) {
				if (board[x][y] != 0 || seen[x][y]) continue;
				List<int[]> region = new ArrayList<>();
				int borders = 0; // 1 black, 2 white, 3 both
				Deque<int[]> todo = new ArrayDeque<>();
				todo.push(new int[]{x, y});
				seen[x][y] = true;
				while (!todo.isEmpty()) {
					int[] pt = todo.pop();
					region.add(pt);
					for (int[] d : STEPS) {
						int nx = pt[0] + d[0], ny = pt[1] + d[1];
						if (nx < 0 || ny < 0 || nx >= n || ny >= n) continue;
						if (board[nx][ny] != 0) borders |= board[nx][ny];
						else if (!seen[nx][ny]) {
							seen[nx][ny] = true;
							todo.push(new int[]{nx, ny});
						}
					}
				}
				StringBuilder out = f[borders == 1 ? 0 : borders == 2 ? 1 : 4];
				for (int[] pt : region) out.append((char) ('a' + pt[0])).append((char) ('a' + pt[1]));
			}
		return f;
	}

	/** Area score of the proposed marks (the user's changes are only recorded), with the root's KM. */
	private static String score(Game g) {
		int[][] board = stones(g.sgf);
		StringBuilder[] f = areas(board);
		Matcher km = Pattern.compile("KM\\[([-0-9.]+)\\]").matcher(g.sgf);
		double diff = f[0].length() / 2 - f[1].length() / 2 - (km.find() ? Double.parseDouble(km.group(1)) : 0);
		for (int[] column : board)
			for (int s : column) diff += s == 1 ? 1 : s == 2 ? -1 : 0;
		return diff > 0 ? "B+" + diff : diff < 0 ? "W+" + -diff : "0";
	}

	/** Replies arrive later on the main thread, as a one-way call from another process would. */
	private void reply(int what, int status, String text) {
		final IPluginCallback cb = callback;
		main.post(() -> {
			try {
				cb.onMessage(what, status, text);
			} catch (RemoteException e) {
				// the app is gone
			}
		});
	}
}
