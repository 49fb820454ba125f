/*
 * Shows the main game list, rebuilt by reloadGames from the stored SGF ids plus a single joseki
 * entry, with one section added per turn-based game reported by the plugin named TURNBASED. Games
 * come in from the new-game screen, the document picker or an incoming intent's URI. LoadSgfTask
 * reads URIs off the UI thread, readStream turns the bytes into text by charset detection,
 * importGame stores the text, and openGame passes the resulting id to the editor through a
 * preference. Header expansion is stored as a two-character string by saveExpansionState and read
 * back by reloadGames. The adapter's selection switches the toolbar menu through updateMenu, and
 * deletion is deferred so a snackbar can undo it.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the callback for each turn-based section: onResult drives the pull-to-refresh
 * indicator, and onError imports and opens the SGF text it receives.
 */
public class ActMain extends AppCompatActivity implements TbGameListItem.Callback {

	/**
	 * Both headers are set by reloadGames, which onResume runs before any onStop.
	 * saveExpansionState reads their flags, so it needs the headers to exist.
	 */
	private ListItem editorHeader = null;
	private ListItem josekiHeader = null;
	private boolean isFullScreen = false;
	private UniversalDetector charsetDetector = null;

	private Menu optionsMenu;
	/**
	 * Static, so each bitmap is decoded once and shared by every instance of this screen. The
	 * bitmaps come from application resources, not from this activity.
	 */
	private static Bitmap bwgoBitmap;
	private static Bitmap josekiBitmap;

	GameListAdapter gameAdapter = null;
	/**
	 * Rebuilt on every onResume. The old entries are used to remove their menu buttons before the
	 * list is cleared.
	 */
	List<TbGameListItem> turnBasedGames = new ArrayList<>();
	private SwipeRefreshLayout gamesRefresh;
	private RecyclerView gameList;
	private FloatingActionMenu fabMenu;


	@Override
	public void onStop() {
		// Stored before stopping so that the next reloadGames restores the same open and closed
		// sections.
		saveExpansionState();
		super.onStop();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		Toolbar topToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(topToolbar);

		gamesRefresh = findViewById(R.id.gamesSwipeRefresh);
		gamesRefresh.setOnRefreshListener(
			() -> {
				// Saved first because reloadGames rebuilds the sections from the stored string;
				// otherwise a refresh would undo the user's recent expand or collapse.
				saveExpansionState();
				reloadGames();

				for (TbGameListItem tbgi : turnBasedGames) {
					tbgi.refreshTabs();
				}
			}
		);
		gamesRefresh.setColorSchemeResources(
                R.color.colorAccent, R.color.colorPrimaryDark,
                R.color.colorAccent, R.color.colorPrimaryDark
        );

		FloatingActionButton fabNew = findViewById(R.id.fab_new);

		fabNew.setOnClickListener((fabClicked) -> {
						fabMenu.close(false);
						// Request code 0 is matched in onActivityResult, which reads the
						// NEW_SGF_ID extra that the new-game screen puts in its result.
						startActivityForResult(new Intent(this, ActNewSgf.class),0);
		});

		FloatingActionButton fabOpen = findViewById(R.id.fab_open);
		fabOpen.setOnClickListener((fabClicked) ->
		{
			fabMenu.close(false);
			Intent intent;
			// On KITKAT and later the storage access framework picker is used; older versions fall
			// back to GET_CONTENT. The result arrives as request code 1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
			} else {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
			}
			intent.setType("application/x-go-sgf");
			// Starting an intent that no app handles would throw ActivityNotFoundException, so a
			// toast is shown instead.
			if (intent.resolveActivity(getPackageManager())!=null) {
				startActivityForResult(intent, 1);
			}
			else {
				String sMsg = getString(R.string.err_missing_filemgr);
				ToastHelper.showToast(sMsg, false, Toast.LENGTH_LONG);
			}
		});

		fabMenu = findViewById(R.id.fab_menu);
		fabMenu.setClosedOnTouchOutside(true);

		if(bwgoBitmap==null)
			bwgoBitmap = BitmapFactory.decodeResource(AppBWGo.instance.getResources(), R.drawable.bwgo);
		if(josekiBitmap==null)
			josekiBitmap = BitmapFactory.decodeResource(AppBWGo.instance.getResources(), R.drawable.kjd);

		gameList = findViewById(R.id.recyclerview_game_list);
		gameList.setLayoutManager(new LinearLayoutManager(this));
		MainEventListener eventListener = new MainEventListener(this);
		gameAdapter = new GameListAdapter(eventListener);
		gameList.setAdapter(gameAdapter);

		// The launching intent is handled the same way as intents delivered later, so a file
		// opened from outside is loaded at startup too.
		onNewIntent(getIntent());
	}

	@Override
	public synchronized void onActivityResult(int req, int result, Intent intent) {
		// The request codes are 0 for a new game, 1 for the picker, 2 for settings and 3 for a
		// share chooser. Any other result than RESULT_OK is ignored.
		if(result==RESULT_OK) {
			switch (req) {
			case 0:
				openGame(intent.getStringExtra("NEW_SGF_ID"));
				break;
			case 1:
				if (intent != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						String sUri = uri.toString();
						try {
							InputStream in = getContentResolver().openInputStream(uri);
							// No stream or a read error gives no content and the same toast.
							String sgfContent = in == null ? null : readStream(in);
							if (sgfContent == null) {
								String sMsg = String.format(Locale.US, getString(R.string.err_opening_file_fmt), sUri);
								ToastHelper.showToast(sMsg, false, Toast.LENGTH_LONG);
							} else {
								openGame(AppBWGo.getSettings().importGame(sgfContent));
							}
						} catch (FileNotFoundException fnfEx) {
							// Handle possible errors with URI here.
							String sMsg = String.format(Locale.US, getString(R.string.err_opening_file_fmt), sUri);
							ToastHelper.showToast(sMsg, false, Toast.LENGTH_LONG);
						}
					}
				}
				break;
			case 2:
				break;
			// Returning from a share ends the selection the share was started from.
			case 3:
				gameAdapter.clearSelection();
			}
		}
	}

	@Override
	public void onBackPressed() {

		// Back closes an open floating menu first, and only leaves the screen when the menu is
		// already closed.
		if ( fabMenu.isOpened() ){
			fabMenu.close(true);
		} else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		// The reading runs on a background thread. The result is imported and opened in
		// onPostExecute.
		if (uri != null) new LoadSgfTask(this).execute(uri);
	}

	private static class LoadSgfTask extends AsyncTask<Uri, Void, String> {
		/**
		 * The task holds the activity weakly, so it does not keep a destroyed screen alive while
		 * it reads.
		 */
		private WeakReference<ActMain> activityRef;

		LoadSgfTask(ActMain act) {
			activityRef = new WeakReference<>(act);
		}

		@Override
		protected String doInBackground(Uri... uris) {
			// Held for this load, so a screen collected meanwhile cannot fail it halfway.
			ActMain act = activityRef.get();
			if(uris.length==0 || act==null)
				return null;
			String sUri = uris[0].toString();
			// A bare absolute path is read as a file. A path inside the app's own data directory
			// is refused as if it were missing. The toast is posted to the UI thread because this
			// code runs in the background.
			if(sUri.startsWith("/")) {
				File f = new File(sUri);
				try {
					if (isInAppDataDir(act, f))
						throw new FileNotFoundException(sUri);
					FileInputStream in = new FileInputStream(f);
					return act.readStream(in);
				} catch (IOException fnfEx) {
					// Handle possible errors with URI here.
					String sMsg = String.format(act.getString(R.string.err_opening_file_fmt), sUri);
					act.runOnUiThread(() -> ToastHelper.showToast(sMsg, false, Toast.LENGTH_LONG));
					return null;
				}
			}
			InputStream in = null;
			try {
				// content URIs go through the resolver. Anything else is parsed as a URL, and an
				// unknown scheme makes new URL throw a MalformedURLException, which is caught
				// below.
				if (sUri.startsWith("content://")) {
					in = act.getContentResolver().openInputStream(uris[0]);
				} else {
					URL url = new URL(sUri);
					String protocol = url.getProtocol();
					if ("file".equalsIgnoreCase(protocol)) {
						String path = uris[0].getPath();
						if (path == null)
							throw new FileNotFoundException(sUri);
						File f = new File(path);
						// file URLs use the URI's decoded path and get the same data-directory
						// check as bare paths.
						if (isInAppDataDir(act, f))
							throw new FileNotFoundException(sUri);
						in = new BufferedInputStream(new FileInputStream(f), 4096);
					} else if ("http".equalsIgnoreCase(protocol)
							|| "https".equalsIgnoreCase(protocol)
							|| "ftp".equalsIgnoreCase(protocol)) {
						in = new BufferedInputStream(url.openStream(), 4096);
					} else {
						throw new IOException("Unsupported URI: " + sUri);
					}
				}
				if(in!=null)
					return act.readStream(in);
			} catch (IOException e) {
				// Failures in this branch are only logged: the result is null, and onPostExecute
				// then imports and opens nothing.
				Log.e("BWGO ERR", "Hm: " + e);
			}
			return null;
		}

		/**
		 * Canonical paths resolve ".." and symlinks before comparing. With dataDir
		 * "/d/app.dranovo", both that directory and "/d/app.dranovo/files/a.sgf" match, but
		 * "/d/app.dranovo2/a.sgf" does not, because of the separator suffix.
		 */
		private static boolean isInAppDataDir(ActMain act, File f) throws IOException {
			String dataDir = new File(act.getApplicationInfo().dataDir).getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}

		@Override
		protected void onPostExecute(String sgfContent) {
			// This runs on the UI thread. The import happens even when the activity is gone, so
			// the game is saved either way.
			if(sgfContent!=null) {
				String sgfId = AppBWGo.getSettings().importGame(sgfContent);
				// A screen destroyed meanwhile opens nothing; the game stays in the list.
				ActMain act = activityRef.get();
				if (act != null) act.openGame(sgfId);
			}
		}
	}

	/**
	 * Reads the entire stream into memory in 1 KB chunks. The charset name comes from charsetDetector,
	 * with UTF-8 used when it returns null or names an unsupported charset. Returns null on a read
	 * error or when no charset works. The decoder is created once and then reused. The stream is
	 * closed in every case.
	 */
	private String readStream(InputStream in) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte bufr[] = new byte[1024];
		int n;

		try {
			while((n = in.read(bufr))!=-1) {
				bos.write(bufr, 0, n);
			}
			byte data[] = bos.toByteArray();
			// The detector is created on first use and kept in a field for later calls.
			if(charsetDetector == null) charsetDetector = new UniversalDetector(null);
			charsetDetector.handleData(data, 0, data.length);
			// dataEnd ends detection, and it must come before getDetectedCharset. If no charset
			// was detected, the result is null and UTF-8 is used.
			charsetDetector.dataEnd();
			String codepage = charsetDetector.getDetectedCharset();
			if (codepage == null)
				codepage = "UTF-8";
			// The detector is reset before decoding, so the next call starts from a fresh state
			// even if this decode fails.
			charsetDetector.reset();
			try {
				return bos.toString(codepage);
			} catch (UnsupportedEncodingException uee) {
				try {
					return bos.toString("UTF-8");
				} catch (UnsupportedEncodingException ueee) {
					return null;
				}
			}
		} catch (IOException ex) {
			return null;
		} finally {
			// Closing in finally covers the read error, the decode fallback and the normal return
			// alike.
			try { in.close(); } catch (IOException ex) { /* nothing read is lost */ }
		}
	}

	@Override
	protected void onStart() {
		// The result is kept in isFullScreen, which is passed to the startup dialogs.
		isFullScreen = AppBWGo.instance.applyFullScreen(this);
		super.onStart();
	}

	@Override
	protected void onResume() {
    	super.onResume();
		// The stored games are rebuilt first. The turn-based sections are then rebuilt from
		// scratch below.
		reloadGames();

		fabMenu.close(false);
		// The old sections' buttons are removed while the list still holds them, because clearing
		// the list first would leave the buttons in the menu.
		if(turnBasedGames != null) {
			for (TbGameListItem tbgi : turnBasedGames) {
				fabMenu.removeMenuButton(tbgi.getFab());
			}
		}
		// The plugins are refreshed before they are iterated. Each game reported by a TURNBASED
		// plugin becomes a section through addTurnBasedGame.
		AppBWGo.instance.refreshGames();
		turnBasedGames.clear();
		if(AppBWGo.instance.games != null) {
			for (Plugin p : AppBWGo.instance.games) {
				if ("TURNBASED".equals(p.getName())) {
					p.connectAndNotify(game -> addTurnBasedGame((OnlineGame) game), true);
				}
			}
		}
		// prepare runs before show, in that order.
		StartupPrompts.prepare(this);
		StartupPrompts.show(this);
	}

	private void duplicateGame(String sgfId) {
		// The game's own section, the one whose server listed its id.
		for (TbGameListItem tbgi : turnBasedGames) {
			if (tbgi.gameIds != null && tbgi.gameIds.contains(sgfId)) {
				tbgi.loadGameInfo(sgfId);
				return;
			}
		}
	}

	private void addTurnBasedGame(final OnlineGame g) {
		// Passing this activity as the callback routes the section's onResult and onError back
		// here.
		final TbGameListItem tbm = new TbGameListItem(this, gameAdapter, this, g);
		fabMenu.addMenuButton(tbm.getFab(), 0);
		turnBasedGames.add(tbm);
		runOnUiThread(
			() -> {
				tbm.refreshTabs();
				// onResult(true) turns the pull-to-refresh indicator on.
				onResult(true);
			}
		);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_act_main, menu);
		return true;
	}

	/**
	 * Nothing happens until onCreateOptionsMenu has stored the menu. Otherwise the whole menu is
	 * swapped between the normal and the selection layouts. Delete is shown only for modified
	 * items, and duplicate only for turn-based ones.
	 */
	void updateMenu(boolean isSelected, boolean isModified, boolean isTurnBased) {
		if(optionsMenu != null) {
			optionsMenu.clear();
			ActionBar ab = getSupportActionBar();
			// Selection mode tints the action bar with the mono color, which marks the change of
			// mode.
			ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, isSelected ? R.color.colorPrimaryMono : R.color.colorPrimary)));
			getMenuInflater().inflate(isSelected ? R.menu.menu_act_main_select : R.menu.menu_act_main, optionsMenu);
			if(isSelected) {
				MenuItem deleteBtn = optionsMenu.findItem(R.id.action_delete);
				deleteBtn.setVisible(isModified);
				deleteBtn.setEnabled(isModified);
				MenuItem duplicateBtn = optionsMenu.findItem(R.id.action_duplicate);
				duplicateBtn.setVisible(isTurnBased);
				duplicateBtn.setEnabled(isTurnBased);
			}
		}
	}

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings: openSettings(); return true;
            case R.id.action_share:
                ListItem selItem = gameAdapter.getSelectedItem();
                if(selItem!=null) {
                    // Id 1 is an editor game whose tag is its SGF id. Ids 3 and 4 go to the
                    // turn-based sections. The joseki item (id 2) shares nothing.
                    switch(selItem.getId()) {
                        case 1: shareSgf(selItem.getTag()); break;
                        case 3:
                        case 4: shareTurnBasedResult(selItem); break;
                    }
                }
                return true;
            case R.id.action_duplicate: {
                String sgfId = gameAdapter.getSelectedItem().getTag();
                if (sgfId != null) duplicateGame(sgfId);
                return true;
            }
            case R.id.action_delete:
                String sgfId = gameAdapter.getSelectedItem().getTag();
                if(sgfId != null) {
					// The item is removed from the adapter and the deletion is only deferred in
					// settings, so undoLast can restore both.
					gameAdapter.removeSelectedItem();
                    AppBWGo.getSettings().deferDelete(sgfId);
                    showUndoSnackbar();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareTurnBasedResult(ListItem selItem) {
        // Only the first section that has a message label for the tag is used; the break stops
        // after a single chooser.
        for(TbGameListItem tbronline : turnBasedGames) {
            String result = tbronline.getMessageLabel(selItem.getTag());
            if(result==null) continue;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } else {
                //noinspection deprecation
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }

            // The first name of the item serves as the game name in the subject.
            String gameName = selItem.getNames()[0];
            String subject = String.format(getString(R.string.share_tb_fmt), tbronline.getTitle(), gameName);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, result);
            // Request code 3 clears the selection when the chooser returns.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_sgf_to)), 3);
            break;
        }
    }

    private void shareSgf(String tag) {
		Uri uri = AppBWGo.getSettings().getSharedFileUri(tag);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/x-go-sgf");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// The read grant lets the receiving app open the shared URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, AppBWGo.getSettings().getSharedFile());
		startActivityForResult(Intent.createChooser(intent, getString(R.string.share_sgf_to)), 3);
	}

    private void showUndoSnackbar() {
        // The text is wrapped in a white font tag and turned into styled text through fromHtml.
        String msg = "<font color=\"#ffffff\">" + getString(R.string.text_undo) + "</font>";
        Snackbar sb = Snackbar.make(findViewById(R.id.coordinatorLayout),
                AppBWGo.fromHtml(msg),
                Snackbar.LENGTH_LONG);
  				sb.addCallback(new MainSnackbarCallback(this));
        // Undo reverses both halves of the delete: the deferred deletion in settings and the
        // adapter removal.
        sb.setAction(R.string.action_undo, (undoClicked) -> undoLast());
        sb.show();
    }

	@Override
	public void onResult(boolean succ) { gamesRefresh.setRefreshing(succ); }
	@Override
	public void onError(String sgf) {	openGame(AppBWGo.getSettings().importGame(sgf)); }

	final void openGame(String sgfId) {
		// A failed import gives no id; its error was already shown, and the list stays in front.
		if (sgfId == null) return;
		Intent intent = new Intent(this, ActEditor.class);
		// The editor gets the id through the EDT_SGF_ID preference rather than an intent extra.
		// apply updates the in-memory preferences at once, before startActivity.
		AppBWGo.getPrefs().edit().putString("EDT_SGF_ID", sgfId).apply();
		startActivity(intent);
	}

	final void openJoseki() {
		Intent intent = new Intent(this, ActJosekiView.class);
		intent.putExtra("ID", "ActMainId");
		startActivity(intent);
	}

	private void reloadGames() {
		gameAdapter.clear();
		gameList.setBackgroundColor(AppBWGo.instance.theme.getBaseColor());
		updateMenu(false, false, false);
		List<String> listGames = AppBWGo.getSettings().getSgfIds();
		String expState = AppBWGo.getPrefs().getString("ExpState", null);
		// The default "11" opens both sections. Character 0 is the editor header and character 1
		// the joseki header, so "10" opens the editor section and closes the joseki one.
		if(expState==null) expState="11";
		// The section count is the number of stored ids, and one item follows for each id, in the
		// order getSgfIds returns them.
		editorHeader = gameAdapter.addSection(getString(R.string.gmlist_hdr_editor), listGames.size(), true, expState.charAt(0)=='1');
		for(String id : listGames)
			gameAdapter.addItem(1, bwgoBitmap, id, AppBWGo.getSettings().getSummary(id));
		josekiHeader = gameAdapter.addSection(getString(R.string.gmlist_hdr_joseki), 1, false,  expState.charAt(1)=='1');
		gameAdapter.addItem(2, josekiBitmap, null, getString(R.string.gmlist_item_joseki));
		gameAdapter.notifyDataSetChanged();
	}

	/**
	 * Each header's isDefault flag becomes '1' or '0', the same characters reloadGames reads for
	 * addSection's last argument. Each turn-based section then stores its own tab state.
	 */
	private void saveExpansionState() {
		// save expansion state to preferences
		AppBWGo.getPrefs().edit().putString(
			"ExpState", (new StringBuilder())
				.append(editorHeader.isDefault() ? '1':'0')
				.append(josekiHeader.isDefault() ? '1':'0')
			.toString()
		).apply();
		for (TbGameListItem tbronline : turnBasedGames) {
			tbronline.saveTabState();
		}
	}

	private void undoLast() {
		// Settings are restored before the adapter, the reverse of the delete.
		AppBWGo.getSettings().undoDelete();
		gameAdapter.restoreRemovedItem();
	}

	protected void openSettings() {
		Intent intent = new Intent(this, ActSettings.class);
		// Request code 2 is accepted in onActivityResult but does nothing; the list is rebuilt
		// anyway by onResume.
		startActivityForResult(intent, 2);
	}


}
