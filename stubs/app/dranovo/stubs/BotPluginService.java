// A plain stand-in for a Go engine, not an engine: it speaks the GOBOT side of the plugin protocol
// and always answers with the first empty point in reading order, or a pass. No Go rules, no captures.
package app.dranovo.stubs;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import plugin.remote.service.api.IPluginCallback;
import plugin.remote.service.api.IPluginService;

public class BotPluginService extends Service {
	private final Handler main = new Handler(Looper.getMainLooper());
	private IPluginCallback callback;
	/** Every request the app sent, as "what:arg", for tests to read. */
	public final List<String> received = new ArrayList<>();
	/** Occupied points, [x][y]. */
	private boolean[][] taken = new boolean[19][19];

	private final IPluginService.Stub binder = new IPluginService.Stub() {
		@Override
		public void registerCallback(IPluginCallback cb) {
			callback = cb;
		}

		@Override
		public int getVersion() {
			return 1;
		}

		@Override
		public String get(int id) {
			switch (id) {
			case -1: return "Stand-in bot";
			case -2: return "A plain stand-in: plays the first empty point.";
			case 0: return "First point";
			}
			return null;
		}

		@Override
		public Bitmap getBitmap(int id) {
			if (id != 0) return null;
			Bitmap icon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			icon.eraseColor(Color.DKGRAY);
			return icon;
		}

		@Override
		public void send(int what, String arg) {
			received.add(what + ":" + arg);
			switch (what) {
			case 1:
				reply(1, 0, "0");
				break;
			case 2:
				load(arg);
				reply(2, 0, "ok");
				break;
			case 3:
			case 4:
				occupy(arg);
				reply(what, 0, firstEmpty());
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** "S<size>K<komi>:<tokens>", each token a colour and "xy" or "@p". */
	private void load(String game) {
		int size = Integer.parseInt(game.substring(1, game.indexOf('K')));
		taken = new boolean[size][size];
		for (int i = game.indexOf(':') + 1; i + 2 < game.length(); i += 3)
			occupy(game.substring(i + 1, i + 3));
	}

	/** null and "@p" change nothing. */
	private void occupy(String xy) {
		if (xy == null || xy.charAt(0) == '@') return;
		int x = xy.charAt(0) - 'a', y = xy.charAt(1) - 'a';
		if (x < taken.length && y < taken.length) taken[x][y] = true;
	}

	private String firstEmpty() {
		for (int y = 0; y < taken.length; y++)
			for (int x = 0; x < taken.length; x++)
				if (!taken[x][y]) {
					taken[x][y] = true;
					return "" + (char) ('a' + x) + (char) ('a' + y);
				}
		return "@p";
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
