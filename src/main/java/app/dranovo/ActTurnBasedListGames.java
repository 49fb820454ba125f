/*
 * Lists the player's turn-based games and inbox messages from an OnlineGame server, and opens a
 * picked game in ActTurnBasedGame. onStart attaches ServerCallback and, when needsRefresh is set,
 * connects with RefreshCallback; onStop detaches again. Reloads follow one pattern: setLoading, or
 * setLoadingAsync from any thread, disables the lists and shows progress, then a request goes to
 * tbServer. Returning from a game, a new intent and the refresh menu item all reload the game list
 * this way.
 */
package app.dranovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows turn-based games in two tabs and messages in a third. The server comes from Plugin.create
 * under the "C" extra.
 */
public class ActTurnBasedListGames extends Activity {

	/**
	 * Row map keys for the icon, opponent and rank columns; message rows reuse them for icon,
	 * sender and stamp.
	 */
	static final String[] columnKeys = { "COL", "OPP", "RNK" };

	/**
	 * View ids matching columnKeys one to one, filled on first use by fillGameList.
	 */
	static int[] columnIds = null;

	// bitmaps
	public Bitmap blackButtonBitmap;
	public Bitmap whiteButtonBitmap;
	public Bitmap msgButtonBitmap;
	public Bitmap msgOpenBitmap;

	ArrayList allGames;
	ArrayList activeGames;
	ArrayList inboxEntries;

	/**
	 * Set at creation and by the server settings menu item; onStart connects and reloads only
	 * while it is set, then clears it.
	 */
	private boolean needsRefresh = true;
	private ProgressBar progressBar = null;
	TbxViewTbList tbxView = null;

	TextView emptyView1;
	ListView gamesListView1;

	TextView emptyView2;
	ListView gamesListView2;

	TextView messagesEmptyView;
	ListView messagesListView;

	OnlineGame tbServer;

	private TabWidget tabWidget;

	protected String activeGameFlags;
	protected String allGameFlags;

	/**
	 * Opens the picked game with the other listed games as extra tabs. G is a comma-separated id
	 * list with the picked game first and the rest in list order. S holds one color character per
	 * id in that same order, so gameColors needs at least as many characters as gameIds. Example:
	 * ids a, b, c with colors "BWB" and selGame 1 give G "b,a,c" and S "WBB".
	 */
	final void openGame(final View view, final int selGame,
			final List gameIds, final String gameColors, final boolean useTabs) {
		view.setSelected(true);
		String gameId = (String) gameIds.get(selGame);
		Intent newGameIntent = new Intent(this, ActTurnBasedGame.class);
		newGameIntent.putExtra("C",tbServer.getCategory());
		newGameIntent.putExtra("M",useTabs);
		
		StringBuilder tabIds = new StringBuilder(gameId);
		StringBuilder tabColors = new StringBuilder();
		
		tabColors.append(gameColors.charAt(selGame));

		for (int i = 0; i < gameIds.size(); i++) {
			if (i!=selGame) {
				tabIds.append(',');
				tabIds.append((String)gameIds.get(i));
				tabColors.append(gameColors.charAt(i));
			}
		}
		
		newGameIntent.putExtra("G", tabIds.toString());
		newGameIntent.putExtra("S", tabColors.toString());

		// Request code 0 is what onActivityResult checks to reload the list.
		startActivityForResult(newGameIntent, 0);
	}

	/**
	 * Switches one group of tabs between loading and loaded: multi picks the two game tabs,
	 * otherwise the messages tab. Loading disables the toolbar and lists; with clearList it also
	 * drops the adapters and blanks the empty views. Loaded shows message, or a default text when
	 * message is null or empty, and appends the row count to each tab title that has an adapter.
	 * It touches views, so it must run on the UI thread.
	 */
	final void setLoading(boolean isLoading, final String message,
			final boolean multi, boolean clearList) {

		progressBar.setIndeterminate(isLoading);
		progressBar.invalidate();
		tbxView.setAllEnabled(!isLoading);
		if (multi) {
			gamesListView1.setEnabled(!isLoading);
			gamesListView2.setEnabled(!isLoading);
			String text1 = getString(R.string.tb_tab1);
			String text2 = getString(R.string.tb_tab2);
			if (isLoading && clearList) {
				gamesListView1.setAdapter(null);
				gamesListView2.setAdapter(null);
				emptyView1.setVisibility(View.VISIBLE);
				emptyView2.setVisibility(View.VISIBLE);
				emptyView1.setText("");
				emptyView2.setText("");
			}
			if (!isLoading) {
				emptyView1.setText(message != null && message.length() > 0 ? message
						: getString(R.string.tb_no_games));
				emptyView2
						.setText(message != null && message.length() > 0 ? message
								: getString(R.string.tb_no_games_all));
				if (gamesListView1.getAdapter() != null) {
					text1 += String.format(" [%d]", gamesListView1.getAdapter()
							.getCount());
				}
				if (!isLoading && gamesListView2.getAdapter() != null) {
					text2 += String.format(" [%d]", gamesListView2.getAdapter()
							.getCount());
				}
			}
			emptyView1.invalidate();
			// Titles are rebuilt from the base string on every call, so counts such as " [3]"
			// vanish while loading. The child indexes follow the addTab order in onCreate.
			TextView tabTitle1 = tabWidget.getChildAt(0)
					.findViewById(android.R.id.title);
			tabTitle1.setText(text1);

			emptyView2.invalidate();
			TextView tabTitle2 = tabWidget.getChildAt(1)
					.findViewById(android.R.id.title);
			tabTitle2.setText(text2);
		} else {
			messagesListView.setEnabled(!isLoading);
			String text3 = getString(R.string.tb_tab3);
			if (isLoading && clearList) {
				messagesListView.setAdapter(null);
				messagesEmptyView.setVisibility(View.VISIBLE);
				messagesEmptyView.setText("");
			}
			if (!isLoading) {
				messagesEmptyView
						.setText(message != null && message.length() > 0 ? message
								: getString(R.string.tb_no_messages));
				if (messagesListView.getAdapter() != null) {
					text3 += String.format(" [%d]", messagesListView
							.getAdapter().getCount());
				}
			}
			messagesEmptyView.invalidate();
			TextView tabTitle2 = tabWidget.getChildAt(2)
					.findViewById(android.R.id.title);
			tabTitle2.setText(text3);
		}
	}
	
	/**
	 * Builds rows from inboxEntries, with the icon chosen by the opened flag. The adapter is handed
	 * to AdapterUpdater on the UI thread.
	 */
	void fillGameList() {
		if (columnIds==null) {
			columnIds = new int[] { R.id.gdCol, R.id.gdOpp, R.id.gdRank };
		}

		ArrayList adapterData = new ArrayList();

		final GamesAdapter adapter = new GamesAdapter(this,
				adapterData, R.layout.tb_games_row, columnKeys, columnIds);

		// inboxEntries must hold only InboxEntry items, or this cast fails.
		for (InboxEntry ge : (ArrayList<InboxEntry>) inboxEntries) {
			HashMap item = new HashMap();
			// Opened messages get the open icon and unopened ones the plain message icon.
			item.put(columnKeys[0], ge.opened ? msgOpenBitmap : msgButtonBitmap);
			item.put(columnKeys[1], ge.sender);
			item.put(columnKeys[2], ge.stamp);
			adapterData.add(item);
		}

		adapter.notifyDataSetChanged();
		runOnUiThread(new AdapterUpdater(this,adapter));
	}

	/**
	 * Ids: 1 opens the server site, 2 opens the server's own settings and flags a reload for the next onStart, 3 reloads
	 * now. Other ids only show a toast in debug mode.
	 */
	void handleMenuItem(int itemId, boolean debug) {
		switch (itemId) {
		case 1: // browser
			// tbServer.getKey() is parsed as the URI that the browser opens.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(tbServer.getKey()));
			startActivity(browserIntent);
			break;
		case 2: // server settings
			tbServer.requestSettings();
			needsRefresh = true;
			break;
		case 3: // refresh
			// The loading state is set before the request, so the lists are disabled while it
			// runs.
			setLoading(true, null, true, true);
			tbServer.requestGameList();
			break;
		default:
			// In debug mode, show this
			if (debug) {
				ToastHelper.showToast(
						String.format(getString(R.string.toast_debug_menu_fmt),
								itemId), false, Toast.LENGTH_SHORT);
			}
		}
	}

	void showMessageDialog(String from, String subject, String text) {
		View dialog = getLayoutInflater().inflate(R.layout.dlg_tb_msg, null);

		TextView fromV = dialog.findViewById(R.id.tbMsgFrom);
		TextView subjectV = dialog.findViewById(R.id.tbMsgSubject);
		TextView textV = dialog.findViewById(R.id.tbMsgText);

		fromV.setText(from);
		subjectV.setText(subject);
		textV.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

		// The close button has no listener, so it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.mipmap.ic_launcher).setView(dialog)
				.setPositiveButton(getString(R.string.close), null);

		// The following makes links in texts clickable by user
		textV.setMovementMethod(LinkMovementMethod.getInstance());

		// Show dialog
		builder.show();
	}

	/**
	 * Same as setLoading but posted to the UI thread, for callers on other threads.
	 */
	void setLoadingAsync(final boolean isLoading, final String message,
			final boolean multi, final boolean clearList) {
		runOnUiThread(new LoadingRunnable(this, isLoading, message, multi,
				clearList));
	}
	
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Any result from the game activity, including a cancel, triggers a full reload with
		// cleared lists.
		if (requestCode == 0) {
			setLoading(true, null, true, true);
			tbServer.requestGameList();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_tbserver_games);
		
		TabHost mTabHost = findViewById(R.id.tabHost);
		mTabHost.setup();

		String tab1Title = getString(R.string.tb_tab1);

		TabHost.TabSpec tab1 = mTabHost.newTabSpec(tab1Title);
		tab1.setContent(R.id.tab1);
		tab1.setIndicator(tab1Title);

		String tab2Title = getString(R.string.tb_tab2);
		TabHost.TabSpec tab2 = mTabHost.newTabSpec(tab2Title);
		tab2.setIndicator(tab2Title);
		tab2.setContent(R.id.tab2);

		String tab3Title = getString(R.string.tb_tab3);
		TabHost.TabSpec tab3 = mTabHost.newTabSpec(tab3Title);
		tab3.setIndicator(tab3Title);
		tab3.setContent(R.id.tab3);

		// This order fixes the child indexes 0 to 2 that setLoading uses for each tab title.
		mTabHost.addTab(tab1);
		mTabHost.addTab(tab2);
		mTabHost.addTab(tab3);

		tabWidget = mTabHost.getTabWidget();

		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (sp.getBoolean("fullScreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		progressBar = findViewById(R.id.horzProgressBar);
		emptyView1 = findViewById(R.id.tvListEmpty1);
		gamesListView1 = findViewById(R.id.stList1);
		emptyView2 = findViewById(R.id.tvListEmpty2);
		gamesListView2 = findViewById(R.id.stList2);
		messagesEmptyView = findViewById(R.id.tvListEmpty3);
		messagesListView = findViewById(R.id.stList3);

		// Decoded once here; fillGameList picks between the two message bitmaps for each row.
		blackButtonBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_black);
		whiteButtonBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_white);
		msgButtonBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_msg);
		msgOpenBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_msg_open);

		tbxView = findViewById(R.id.TbTbxView);
		tbxView.setOnActionPickedListener(new ActionPickListener(this));

		// The cast requires the plugin created for the "C" extra to be an OnlineGame.
		tbServer = (OnlineGame) Plugin.create(getIntent().getStringExtra(
				"C"));

		gamesListView1.setOnItemClickListener(new GamesListClickListener(this));
		gamesListView2.setOnItemClickListener(new AllGamesListClickListener(this));
		messagesListView
				.setOnItemClickListener(new MessagesClickListener(this));

		// Makes the first onStart connect and load.
		needsRefresh = true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Uses the posted variant, then asks the server for a fresh game list.
		setLoadingAsync(true, null, true, true);
		tbServer.requestGameList();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set on every start, pairing with the detach in onStop.
		tbServer.setGameInfoListener(new ServerCallback(this));

		if (needsRefresh) {
			needsRefresh = false;
			setLoading(true, null, true, true);
			// Connects only on the first start or after the server settings item; otherwise the
			// lists shown stay as they are.
			tbServer.connect(new RefreshCallback(this));
		}

	}

	@Override
	protected void onStop() {
		tbServer.detach();
		super.onStop();
	}

}
