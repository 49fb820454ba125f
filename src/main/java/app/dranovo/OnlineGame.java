/*
 * Wraps an online server plugin. Requests go out as numbered commands whose text fields are joined
 * by '|'. onMessage decodes each numbered reply and passes it to one of three listeners, where a
 * null error means success. The key, server name, author, URL and three images are read on each
 * connect. Resigning needs plugin version 2, scoring needs version 3, and game-list flags are read
 * only from version 1.
 */
package app.dranovo;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Locale;

/**
 * Online game plugin.
 */
public class OnlineGame extends Plugin
{
	/** Callback for status results; error is null on success */
	public interface StatusListener
	{
		void onResult(String error);
		void onScoreResult(String error, String[] messages);
	}
	
	/** Callback for channel messages */
	public interface MessageListener
	{
		void onMessage(String channel, String error, String message);
	}
	
	/** Callback for various game info:<br>
	 * onInboxMessage: message id and text<br>
	 * onGameList: game ids, flags, colors, names and results<br>
	 * onInbox: message ids, texts and stamps<br>
	 */
	public interface GameInfoListener
	{
		void onInboxMessage(String error, String id, String text);
		void onGameList(String error, String[] ids, String flags, String colors, String[] names, String[] results);
		void onInbox(String error, String[] ids, String[] texts, String[] stamps);
	}

	private Bitmap boardImage;
	private Bitmap boardImageSmall;
	private Bitmap thumbnail;
	private String serverName;
	private String author;
	private String key;
	private String url;

	private GameInfoListener gameListener = null;
	private MessageListener messageListener = null;
	private StatusListener statusListener = null;

	OnlineGame(String category, String name, String pluginId)
	{
		super(category, name, pluginId);
	}

	private String unescape(String s)
	{
		// "\@" becomes '|', any other escaped character is kept as is
		StringBuilder sb = new StringBuilder();
		// i starts at -1 so the pre-increment visits index 0 first. The escape branch moves i one
		// more step past the escaped character, so "a\@b" becomes "a|b" and "a\\b" becomes "a\b".
		for (int i = -1; ++i < s.length(); )
		{
			char ch = s.charAt(i);
			if (ch == '\\')
			{
				ch = s.charAt(++i);
				if (ch == '@') ch = '|';
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	// ---------------- package internal interface ---------------

	void sendMove(String coord, SgfNode node, String nodeComment)
	{
		// Sends "coord|point|comment": the point is empty for a pass and the comment is empty when
		// none is given.
		if (nodeComment == null) nodeComment = "";
		String str = String.format(Locale.US, "%s|%s|%s",coord, !node.isPass() ? SgfUtil.pointToSgf(node.getPointX(), node.getPointY()) : "", nodeComment); // empty coordinate for a pass
		send(4, str);
	}

	void requestGame(String arg)
	{
		send(6, arg);
	}

	void requestScore(String coord)
	{
		send(8, coord);
	}

	void requestMessage(String text)
	{
		send(2, text);
	}

	boolean supportsScoring()
	{
		// Scoring requires plugin version 3 or later.
		return getVersion() >= 3;
	}

	Bitmap getThumbnail()
	{
		return thumbnail;
	}

	String getUrl()
	{
		return url;
	}

	Bitmap getBoardImage()
	{
		return boardImage;
	}

	Bitmap getBoardImageSmall()
	{
		return boardImageSmall;
	}

	String getAuthor()
	{
		return author;
	}

	String getServerName()
	{
		return serverName;
	}

	String getKey()
	{
		return key;
	}

	void requestGameList()
	{
		send(3, null);
	}

	void requestInbox()
	{
		send(5, null);
	}

	void requestSettings()
	{
		send(1, null);
	}

	@Override
	protected void onConnected()
	{
		serverName = queryString(1);
		author = queryString(2);
		key = queryString(0);
		url = queryString(3);
		boardImage = queryBitmap(0);
		boardImageSmall = queryBitmap(1);
		thumbnail = queryBitmap(2);
	}

	@Override
	protected void onDetached()
	{
		gameListener = null;
		messageListener = null;
		statusListener = null;
	}

	void sendSetup(String coord, List<int[]> stones, String nodeComment)
	{
		if (nodeComment == null) nodeComment = "";
		// The payload is coord, then two letters per stone (p[0] then p[1], counted from 'a'),
		// then the comment, all joined by '|'. For example, stones (0,0) and (2,1) give
		// "coord|aacb|".
		StringBuilder sb = new StringBuilder(coord);
		sb.append('|');
		if (stones != null)
		{
			for (int[] p : stones)
				sb.append((char) (p[0] + 97)).append((char) (p[1] + 97));
		}
		sb.append('|').append(nodeComment);
		send(9, sb.toString());
	}

	void sendResign(String gameId, String reason)
	{
		// Plugins below version 2 get no command; the status listener is told the operation is not
		// supported.
		if (getVersion() < 2)
		{
			if (statusListener != null) statusListener.onResult(AppBWGo.instance.getString(R.string.op_not_supported));
			return;
		}
		if (reason == null) reason = "";
		String str = String.format(Locale.US, "%s|%s", gameId, reason);
		send(7, str);
	}

	@Override
	protected void onMessage(int command, int errorCode, String str)
	{
		switch (command)
		{
			// Replies to move (4), setup (9) and resign (7) each report only success or the error
			// text.
			case 4:
				if (statusListener != null) statusListener.onResult(errorCode == 0 ? null : str);
				break;

			case 9:
				if (statusListener != null) statusListener.onResult(errorCode == 0 ? null : str);
				break;

			case 7:
				if (statusListener != null) statusListener.onResult(errorCode == 0 ? null : str);
				break;

			case 8:
				if (statusListener != null)
				{
					if (errorCode != 0) statusListener.onScoreResult(str, null);
					else
					{
						// A score reply is a comma list of at most five entries; a longer list is
						// reported as a bad reply with no scores.
						String[] scores = str.split(",");
						if (scores.length > 5) statusListener.onScoreResult(AppBWGo.instance.getString(R.string.err_score_resp), null);
						else statusListener.onScoreResult(null, scores);
					}
				}
				break;
				
			case 3:
				{
					if (errorCode != 0)
					{
						if (gameListener != null) gameListener.onGameList(str, null, null, null, null, null);
						break;
					}

					if (gameListener != null)
					{
						String flags = null;
						// Success is reported here as an empty error string rather than null,
						// including for an empty list.
						if (str == null) gameListener.onGameList("", null, null, null, null, null);
						else
						{
							// Fields are separated by "||": game ids, colors, names, results,
							// and from version 1 the flags. Values inside a field are
							// separated by '|'. String.split drops trailing empty fields, so a
							// shorter payload throws on indexing.
							String[] details = str.split("\\|\\|");
							String[] ids = details[0].split("\\|");
							String colors = details[1];
							String[] names = details[2].split("\\|");
							String[] results = details[3].split("\\|");
							if (getVersion() >= 1) flags = details[4];
							// Only names and results are unescaped; ids, colors and flags are
							// passed as they arrive.
							for (int i = 0; i < names.length; i++)
								names[i] = unescape(names[i]);
							for (int i = 0; i < results.length; i++)
								results[i] = unescape(results[i]);
							gameListener.onGameList("", ids,  flags, colors, names, results);
						}
					}

					break;
				}

			case 6:
				if (errorCode != 0)
				{
					if (messageListener != null) messageListener.onMessage(null, str, null);
					break;
				}
				if (messageListener != null)
				{
					// A channel reply is "channel|text", split at the first '|', so the text may
					// itself contain '|'.
					int ix = str.indexOf('|');
					messageListener.onMessage(str.substring(0, ix), null, str.substring(ix + 1));
				}
				break;
				
			case 2:
				if (gameListener != null)
				{
					if (errorCode != 0) gameListener.onInboxMessage(str, null, null);
					else
					{
						// The payload must be "id|text", split at the first '|'.
						int ix = str.indexOf('|');
						gameListener.onInboxMessage(null, str.substring(0, ix), str.substring(ix + 1));
					}
				}
				break;
				
			case 5:
			{
				if (gameListener == null) break;
				// An empty successful reply becomes an empty inbox, with "" as the error.
				if (errorCode != 0) gameListener.onInbox(str, null, null, null);
				else if (str == null || str.length() == 0) gameListener.onInbox("", null, null, null);
				else
				{
					// Inbox payload is ids||texts||stamps, with '|' separating values within each
					// field. Empty trailing fields and values are kept, so a reply without stamps
					// still has its three fields.
					String[] data = str.split("\\|\\|", -1);
					// The ids are split without the -1 limit, so trailing empty ids are dropped,
					// while texts and stamps keep theirs.
					String[] ids = data[0].split("\\|");
					String[] texts = data[1].split("\\|", -1);
					String[] stamps = data[2].split("\\|", -1);
					for (int i = 0; i < texts.length; i++)
						texts[i] = unescape(texts[i]);
					for (int i = 0; i < stamps.length; i++)
						stamps[i] = unescape(stamps[i]);
					gameListener.onInbox("", ids, texts, stamps);
				}
				break;
			}

		}
	}

	/**
	 * Only one listener of each kind is held, and setting one replaces the previous one.
	 */
	void setGameInfoListener(GameInfoListener l)
	{
		gameListener = l;
	}

	void setMessageListener(MessageListener l)
	{
		messageListener = l;
	}

	void setStatusListener(StatusListener l)
	{
		statusListener = l;
	}
}
