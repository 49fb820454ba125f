/*
 * Shows one turn-based online Go game at a time, taken from a comma-separated list of game ids in
 * the launching intent, and lets the user play or pass, confirm a resignation, mark dead stones
 * and submit through an OnlineGame plugin chosen by the intent. onCreate either binds the views to
 * an empty 19x19 record or restores one from the "persist_tb" preferences, then connects the
 * server, whose listeners are built with this activity. The shared record `board` and
 * `baseMoveNo`, the move number of the loaded game's last move, decide which board tool is active
 * and whether the comment box shows the stored node comment or the user's editable draft in
 * commentCache. onStop detaches the server and saves state, and onStart reconnects when the server
 * reference was cleared.
 */
package app.dranovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class ActTurnBasedGame extends Activity {

	TbxViewTbGame topView;
	GobanView gobanView;
	View topLayout;
	View menuUpView;

	private TextView moveNoScoreView;
	private View blackTurnView;
	private View whiteTurnView;
	private TextView capBlackView;
	private TextView capWhiteView;

	private Bitmap bwdBitmap;
	private Bitmap fwdBitmap;

	private TbxViewVcr vcrView;

	/**
	 * Null between onStop and the next onStart, which uses that null to decide whether to
	 * reconnect.
	 */
	OnlineGame server = null;
	/**
	 * Starts as an empty 19x19 record so the views have a model before any game arrives; loadGame
	 * replaces it.
	 */
	GameRecord board = new GameRecord(19);
	/**
	 * Move number of the loaded game's last move. Positions after it hold the user's own
	 * unsubmitted play, and positions before it are history.
	 */
	int baseMoveNo = 0;

	TextView commentView;
	private View capBlackPic;
	private View capWhitePic;

	private TextView nextTurnView;

	private ScrollView commentScroll;
	
	private Button showScoreButton;

	/**
	 * Split from the intent's "G" extra; gameIndex selects the entry that moves and setup are sent
	 * for.
	 */
	String[] gameIds = null;
	String currentGameId;

	/**
	 * Intent extra "S", read by confirmScoring with one character per gameIds entry.
	 */
	private String scoringFlags = null;

	int gameIndex = 0;

	private boolean myTurn = false;
	private View statusBar;

	private ProgressBar progressBar;

	private View mainLayout = null;

	private boolean rateDue = false;

	private HelpDialog rateDialog = null;

	private boolean fullScreen = true;

	private boolean showHints = true;

	int topVisibility = View.VISIBLE;

	static final int[] STEP_WEIGHTS = new int[] { 1, 2, 2, 1, 4 };

	boolean awaitingMarks = false;

	/**
	 * The user's draft comment for the move being prepared; sent with sendMove and sendSetup, and
	 * shown only past baseMoveNo or in final scoring.
	 */
	String commentCache = null;

	/**
	 * playTool and variationTool are separate instances of the same class, so each keeps its own
	 * state; variationTool is used while viewing a position before baseMoveNo.
	 */
	private BoardMode playTool = new PlayMoveTool();
	private BoardMode variationTool = new PlayMoveTool();
	/**
	 * Set on the board while a request is outstanding, in place of the play and scoring tools.
	 */
	private BoardMode busyTool = new IdleBoardMode();
	private BoardMode scoreEstTool = new ScoreEstimateTool();
	private BoardMode scoreFinalTool = new FinalScoreTool();

	/**
	 * Dead-stone grid indexed [y][x]. Mode 14 copies it into the board marks, and submitting in
	 * mode 14 passes it to board.board.remark; it is saved under "0".
	 */
	int[][] deadGrid = null;

	/** Encodes the grid as one digit character per point, row by row. */
	private String gridToString(int[][] grid) {
		// Writes board.board.size squared digits, row by row, so a 19x19 grid gives 361
		// characters. Each value must be 0..9 to stay one character. A null grid gives null.
		if (grid != null) {
			// parseGrid reverses this with the same board size, so a saved string reads back
			// correctly only on a board of that size.
			StringBuilder sb = new StringBuilder();
			for (int y = 0; y < board.board.size; y++) {
				for (int x = 0; x < board.board.size; x++) {
					sb.append((char) (grid[y][x] + '0'));
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Writes the record as UTF-8 SGF, then records the path as the record's source so the next
	 * file dialog starts from it.
	 */
	private void saveSgf(String path) {
		// An empty path means nothing was chosen, so no file is written and the record keeps its
		// old source.
		if (path.length() == 0) {
			ToastHelper.showToast(getString(R.string.no_file_selected), false,
					Toast.LENGTH_SHORT);
			return;
		}

		// The suffix test is case-sensitive: "game" becomes "game.sgf", while "a.SGF" becomes
		// "a.SGF.sgf".
		if (path.length() < 4 || !path.substring(path.length() - 4).equals(".sgf")) {
			path += ".sgf";
		}

		BufferedWriter writer = null;
		// The inner finally closes the writer even when write throws. A failing close is caught by
		// the outer catch as well and reported as a write error, and the return leaves source and
		// saved state unchanged.
		try {
			try {
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path), "UTF-8"));
				writer.write(board.toSgf());
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		} catch (IOException ex) {
			ToastHelper.showToast(String.format(
					getString(R.string.err_writing_file_fmt), path),
					false, Toast.LENGTH_LONG);
			return;
		}

		board.source = path;
		board.markSaved();

		ToastHelper.showToast(String.format(getString(R.string.saved_file_fmt), path),
				false, Toast.LENGTH_SHORT);
	}

	/**
	 * Submits the given coordinates as setup for the current game, with the draft comment, after
	 * putting the board into busy mode.
	 */
	void sendDeadStones(List<int[]> coords) {
		// The marks array is held across setBusy(true) and put back afterwards, so
		// board.board.marks is the same array after the tool switch as before.
		int[][] marks = board.board.marks;
		setBusy(true);
		board.board.marks = marks;
		server.sendSetup(gameIds[gameIndex], coords, commentCache);

		// After this, saveState writes null for "0" until a new grid is set.
		deadGrid = null;
	}

	/**
	 * Builds the plugin named by the intent's "C" extra and wires status and message listeners
	 * before connect, so no callback arrives without a listener. isLogin is passed on to the ready
	 * listener.
	 */
	private void connectServer(boolean isLogin) {
		server = (OnlineGame) Plugin.create(getIntent().getStringExtra("C"));
		server.setStatusListener(new SubmitResultListener(this));
		server.setMessageListener(new GameLoadListener(this));
		server.connect(new ServerReadyListener(this, isLogin));
	}

	/**
	 * On a parse failure the message is shown and the current record stays in place. On success
	 * the record jumps to its last move, and that move number becomes baseMoveNo.
	 */
	void loadGame(String sgf) {
		try {
			board = new GameRecord(sgf);
		} catch (SgfException e) {
			ToastHelper.showToast(e.getMessage(), false, Toast.LENGTH_LONG);
			return;
		}
		board.goToLastMove();
		// The board, VCR and top views each hold the record, so all three must be pointed at the
		// new one.
		gobanView.setRecord(board);
		baseMoveNo = board.node.moveNumber;

		vcrView.setModel(board);
		vcrView.setBaseMoveNo(baseMoveNo);
		topView.setGameRef(board, baseMoveNo);
		// A draft comment belongs to the old game, so it is dropped.
		commentCache = null;

		board.board.markDirty();
		board.markSaved();
	}

	/**
	 * While busy, the progress bar spins, the comment box and both toolbars are disabled, and the
	 * board uses busyTool. Clearing busy asks updateTool to pick the tool for the top view's
	 * current mode.
	 */
	void setBusy(boolean busy) {
		progressBar.setIndeterminate(busy);
		progressBar.invalidate();
		commentView.setEnabled(!busy);
		if (busy) {
			gobanView.setMode(busyTool);
		} else {
			updateTool();
		}
		topView.setAllEnabled(!busy);
		vcrView.setAllEnabled(!busy);
		topView.invalidate();
		vcrView.invalidate();
	}

	/**
	 * Counts calls in the default preferences under "nCheck". Stored values 0, 1 and 2 step to 1,
	 * 2 and 3 with no prompt; a stored 3 sets rateDue and stores 0 (-1 + 1), so the prompt falls
	 * due on every fourth call. onResume then shows it.
	 */
	private void incrementCheckCount() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int count = prefs.getInt("nCheck", 0);
		rateDue = (count >= 3);
		if (rateDue) {
			count = -1;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("nCheck", count + 1).commit();
	}

	/**
	 * Builds the score breakdown from the board's counts. With needsConfirm the dialog offers
	 * Cancel and Submit, and Submit goes to SubmitScoreListener; otherwise it only offers OK.
	 */
	void showScoreDialog(boolean needsConfirm) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		View contentView = getLayoutInflater().inflate(R.layout.score_popup,
				null);

		String kmStr = board.node.rootNode.firstValue("KM");
		float blackKomi = 0.0F, whiteKomi = 0.0F;
		// A non-negative KM lands in blackKomi, and a negative one in whiteKomi as its absolute
		// value. KM "6.5" gives blackKomi 6.5, and "-3" gives whiteKomi 3.
		if (kmStr != null) {
			// An unparsable KM counts as 0, as in the status bar.
			float komi = 0.0f;
			try {
				komi = Float.parseFloat(kmStr);
			} catch (NumberFormatException e) {
			}
			if (komi < 0.0f) {
				blackKomi = 0.0F;
				whiteKomi = -komi;
			} else {
				blackKomi = komi;
				whiteKomi = 0.0f;
			}
		}

		((TextView) contentView.findViewById(R.id.scTerritoryB))
				.setText(String.format("%d.0", board.board.blackTerritory
						+ board.board.blackDead));
		((TextView) contentView.findViewById(R.id.scTerritoryW))
				.setText(String.format("%d.0", board.board.whiteTerritory
						+ board.board.whiteDead));
		((TextView) contentView.findViewById(R.id.scCapturedB))
				.setText(String.format("%d.0", board.board.blackCaptures
						+ board.board.blackDead));
		((TextView) contentView.findViewById(R.id.scCapturedW))
				.setText(String.format("%d.0", board.board.whiteCaptures
						+ board.board.whiteDead));

		// blackKomi is shown in the W column and added to white's total, and whiteKomi goes to
		// black's. Each total is territory + captures + 2 x dead, because dead stones appear in
		// both the territory and captured rows. For example, territory 20, captures 5, dead 2 and
		// no komi show 22.0, 7.0 and a total of 29.0.
		if (blackKomi > 0.0f) {
			((TextView) contentView.findViewById(R.id.scKomiB)).setText("");
			((TextView) contentView.findViewById(R.id.scKomiW))
					.setText(String.format("%.1f", blackKomi));
		} else if (whiteKomi > 0.0f) {
			((TextView) contentView.findViewById(R.id.scKomiB))
					.setText(String.format("%.1f", whiteKomi));
			((TextView) contentView.findViewById(R.id.scKomiW)).setText("");
		} else {
			((TextView) contentView.findViewById(R.id.scKomiB)).setText("");
			((TextView) contentView.findViewById(R.id.scKomiW)).setText("");
		}

		((TextView) contentView.findViewById(R.id.scTotalB))
				.setText(String.format("%.1f", whiteKomi
						+ board.board.blackTerritory
						+ board.board.blackCaptures + board.board.blackDead
						* 2));
		((TextView) contentView.findViewById(R.id.scTotalW))
				.setText(String.format("%.1f", blackKomi
						+ board.board.whiteTerritory
						+ board.board.whiteCaptures + board.board.whiteDead
						* 2));

		dlgBuilder.setIcon(R.drawable.help_logo).setTitle(R.string.score_title)
				.setView(contentView);
		if (needsConfirm) {
			dlgBuilder
					.setNegativeButton(getString(R.string.btn_cancel), null)
					.setPositiveButton(getString(R.string.btn_submit),
							new SubmitScoreListener(this)).show();
		} else {
			dlgBuilder.setNeutralButton(getString(R.string.ok), null)
					.show();
		}
	}

	/**
	 * Reverses gridToString: each character minus '0' fills [y][x] row by row, so "012…" gives row
	 * 0 values 0, 1, 2. A null or empty string gives null. Otherwise the string needs at least
	 * size squared characters.
	 */
	private int[][] parseGrid(String savedMarks) {
		int[][] marks = null;

		if (savedMarks != null && savedMarks.length() != 0) {
			marks = new int[board.board.size][board.board.size];
			int i = 0;
			for (int y = 0; y < board.board.size; y++) {
				for (int x = 0; x < board.board.size; x++) {
					marks[y][x] = savedMarks.charAt(i++) - '0';
				}
			}
		}
		return marks;
	}

	/**
	 * Set all UI listeners
	 */
	private void setupListeners() {
		// Every listener is built with this activity and attached to views found in onCreate, so
		// this must run after those lookups.
		topView.setOnTouchListener(new FingerDownListener(this));
		topView.setOnActionPickedListener(new ActionPickedListener(this));
		gobanView.setChangeListener(new GobanActionListener(this));
		statusBar.setOnClickListener(new StatusBarClickListener(this));
		commentView.setOnClickListener(new CommentClickListener(this));
		vcrView.setOnActionPickedListener(new VcrActionListener(this));
		commentView.setOnFocusChangeListener(new CommentFocusListener(this));
		commentView.addTextChangedListener(new CommentTextWatcher(this));
		showScoreButton.setOnClickListener(new ShowScoreClickListener(this));
	}

	private void openJoseki() {
		Intent intent = new Intent(this, ActJosekiView.class);
		// The joseki view is keyed by the server key followed by the current game id.
		intent.putExtra("ID", server.getKey() + gameIds[gameIndex]);
		startActivity(intent);
	}

	private void openGameInfo() {
		Intent intent = new Intent(this, ActGameInfo.class);
		intent.putExtra("R", true);
		// The record is handed over by saving it under the id "game_info" rather than putting it
		// in the intent. The result with request code 1 only counts toward the rating prompt.
		AppBWGo.getSettings().saveGame("game_info", board);
		intent.putExtra("NEW_SGF_ID", "game_info");
		startActivityForResult(intent, 1);
	}

	/**
	 * Request code 0; a successful result goes to saveSgf through onActivityResult.
	 */
	private void openFileDialog() {
		Intent intent = new Intent(getBaseContext(), ActFileDialog.class);
		intent.putExtra("ROOT_PATH", Environment
				.getExternalStorageDirectory().getPath());
		intent.putExtra("SELECTION_MODE", 0);
		intent.putExtra("OPEN_TITLE",
				getString(R.string.open_sgf_title));
		intent.putExtra("SAVE_TITLE",
				getString(R.string.save_sgf_title));
		intent.putExtra("OPEN_BUTTON", getString(R.string.btn_open_file));
		intent.putExtra("SAVE_BUTTON", getString(R.string.btn_save_file));
		intent.putExtra("FORMAT_FILTER", new String[] { "sgf" });
		intent.putExtra("FULL_SCREEN", fullScreen);

		// A record never saved gets a suggested name built from the server name, the game id and
		// SgfStorage.formatName, ending in ".sgf". A saved record starts at its own path, with its
		// parent folder when the path has one.
		if (board.source == null) {
			StringBuilder nameBuf = new StringBuilder(server.getServerName());
			nameBuf.append('-');
			nameBuf.append(gameIds[gameIndex]);
			nameBuf.append(SgfStorage.formatName(board, "-%s-%s(%s)"));
			nameBuf.append(".sgf");
			intent.putExtra("START_FILE", nameBuf.toString());
		} else {
			intent.putExtra("START_FILE", board.source);
			String parentPath = new File(board.source).getParent();
			if (parentPath != null) {
				intent.putExtra("START_PATH", parentPath);
			}
		}

		startActivityForResult(intent, 0);
	}

	/**
	 * Reads display settings from the default preferences and applies them to the board and
	 * window. Runs at creation and again after the settings screen returns.
	 */
	private void applyPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		fullScreen = prefs.getBoolean("fullScreen", false);
		boolean vcrBottom = prefs.getBoolean("vcrBottom", false);
		boolean showLastMove = prefs.getBoolean("showLastMove", true);
		boolean showLastSetup = prefs.getBoolean("showLastSetup", false);
		boolean showCoords = prefs.getBoolean("showCoords", false);
		boolean stones3D = prefs.getBoolean("stones3D", true);
		boolean gobanKaya = prefs.getBoolean("gobanKaya", true);
		String moveNumbering = prefs.getString("numOptions", "000");
		// A numbering string shorter than three characters falls back to "000".
		if (moveNumbering.length() < 3) moveNumbering = "000";
		int showVars = prefs.getInt("showVars", 0);
		gobanView.setResources(getResources(), stones3D, gobanKaya);
		gobanView.setShowLastMove(showLastMove);
		gobanView.setShowSetupMarkers(showLastSetup);
		gobanView.setShowCoords(showCoords);
		board.board.markDirty();
		gobanView.invalidate();
		gobanView.setMoveNumbering(moveNumbering);
		gobanView.setBranchMode(showVars);

		// Each branch adds one flag and clears the other, so only the chosen full-screen state
		// stays set.
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Removing and re-adding a child moves it to the end of the LinearLayout. With vcrBottom
		// the VCR bar goes last, and otherwise the comment scroll does.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout ll = (LinearLayout) mainLayout;
			if (vcrBottom) {
				ll.removeView(vcrView);
				ll.addView(vcrView);
			} else {
				ll.removeView(commentScroll);
				ll.addView(commentScroll);
			}
		}

		mainLayout.requestLayout();
	}

	/**
	 * Modes 13 and 14 use the scoring tools (see updateTool), so the VCR bar gives way to the
	 * show-score button.
	 */
	final void refreshUi() {
		int mode = topView.getMode();
		if (mode == 13 || mode == 14) {
			vcrView.setVisibility(View.GONE);
			showScoreButton.setVisibility(View.VISIBLE);
		} else {
			gobanView.setHideLastMove(false);
			vcrView.setVisibility(View.VISIBLE);
			showScoreButton.setVisibility(View.GONE);
			int moveNo = board.node.moveNumber;
			// VCR items 1 and 4 swap bitmaps by position. Before baseMoveNo, item 4 shows
			// fwdBitmap; after it, item 1 shows bwdBitmap; at baseMoveNo both are restored.
			if (moveNo < baseMoveNo) {
				vcrView.restoreBitmap(1);
				vcrView.setItemBitmaps(4, fwdBitmap, null);
			} else if (moveNo > baseMoveNo) {
				vcrView.setItemBitmaps(1, bwdBitmap, null);
				vcrView.restoreBitmap(4);
			} else {
				vcrView.restoreBitmap(1);
				vcrView.restoreBitmap(4);
			}
			vcrView.invalidate();
		}
		gobanView.invalidate();
		topView.invalidate();
		updateStatusBar();
	}

	/**
	 * Scoring modes hide the turn and capture indicators and show a score instead; other modes
	 * show the move number, captures and comment.
	 */
	private void updateStatusBar() {
		int mode = topView.getMode();
		if (mode == 13 || mode == 14) {
			nextTurnView.setVisibility(View.GONE);
			blackTurnView.setVisibility(View.GONE);
			whiteTurnView.setVisibility(View.GONE);
			capBlackView.setVisibility(View.GONE);
			capWhiteView.setVisibility(View.GONE);
			capBlackPic.setVisibility(View.GONE);
			capWhitePic.setVisibility(View.GONE);
			// Final scoring shows the draft, which the score carries.
			if (mode == 14) {
				commentView.setText(commentCache);
				commentView.setEnabled(true);
			}
			if (board.board != null) {
				float komi = 0.0f;
				try {
					String kmStr = board.node.rootNode.firstValue("KM");
					if (kmStr != null)
						komi = Float.parseFloat(kmStr);
				} catch (NumberFormatException e) {
				}

				// A positive diff means white leads. With komi 6.5, white 30 and black 35
				// (territory + 2 x dead + captures), diff is 1.5 and the white text is shown;
				// exactly 0 shows jigo.
				float diff = komi
						+ (board.board.whiteTerritory + 2
								* board.board.whiteDead + board.board.whiteCaptures)
						- (board.board.blackTerritory + 2
								* board.board.blackDead + board.board.blackCaptures);

				if (diff == 0) {
					moveNoScoreView.setText(getString(R.string.score_jigo));
				} else if (diff > 0) {
					moveNoScoreView.setText(String
							.format(getString(R.string.score_white_fmt, diff)));
				} else {
					moveNoScoreView.setText(String
							.format(getString(R.string.score_black_fmt, -diff)));
				}
			}

		} else {
			// The black marker is shown exactly when isLastMoveBlack returns true.
			boolean blackToMove = board.node.isLastMoveBlack();
			nextTurnView.setVisibility(View.VISIBLE);
			blackTurnView.setVisibility(blackToMove ? View.VISIBLE : View.GONE);
			whiteTurnView.setVisibility(blackToMove ? View.GONE : View.VISIBLE);
			capBlackView.setVisibility(View.VISIBLE);
			capWhiteView.setVisibility(View.VISIBLE);
			capBlackPic.setVisibility(View.VISIBLE);
			capWhitePic.setVisibility(View.VISIBLE);

			String ns;
			if (board.node.currentNode.isMove()) {
				ns = String.format(getString(board.node.currentNode.isPass() ? R.string.pass_no_fmt
						: R.string.move_no_fmt, board.node.moveNumber));
			} else {
				ns = String.format(getString(R.string.setup_no_fmt,
						board.node.moveNumber));
			}
			moveNoScoreView.setText(ns);

			capBlackView.setText(String.format("%d ", board.board.blackCaptures));
			capWhiteView.setText(String.valueOf(board.board.whiteCaptures));

			// At or before baseMoveNo the node's stored "C" comment is shown read-only and
			// scrolled to the top. Beyond it, the editable draft from commentCache is shown.
			if (board.node.moveNumber <= baseMoveNo) {
				String comment = board.node.currentNode.firstValue("C");
				commentView.setText(comment);
				commentScroll.scrollTo(0, 0);
				commentView.setEnabled(false);
			} else {
				commentView.setText(commentCache);
				commentView.setEnabled(true);
			}
		}
	}

	/**
	 * Keeps the board tool in step with the top view's mode, following the same mapping as
	 * onMenuAction; any other mode leaves the current tool in place.
	 */
	private void updateTool() {
		switch (topView.getMode()) {
		case 12:
		case 15:
			gobanView
					.setMode((board.node.moveNumber < baseMoveNo) ? variationTool
							: playTool);
			break;
		case 13:
			gobanView.setMode(scoreEstTool);
			break;
		case 14:
			gobanView.setMode(scoreFinalTool);
			break;
		default:
			break;
		}
	}

	final void showTurnToast() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater
				.inflate(R.layout.tb_game_toast, (ViewGroup) findViewById(R.id.gdLayout));

		// playBlack is true when myTurn and isLastMoveBlack agree, and the toast then names white
		// from PW and WR; otherwise it uses PB and BR.
		boolean playBlack = (myTurn && board.node.isLastMoveBlack())
				|| (!myTurn && !board.node.isLastMoveBlack());
		String playerName = playBlack ? board.node.rootNode.firstValue("PW") : board.node.rootNode.firstValue("PB");
		String playerRank = playBlack ? board.node.rootNode.firstValue("WR") : board.node.rootNode.firstValue("BR");

		String handicap = board.node.rootNode.firstValue("HA");
		// A handicap is appended to the rank, so rank "3d" with HA "2" shows "3d - H2".
		if (handicap != null && handicap.length() > 0) {
			playerRank += " - H" + handicap;
		}

		TextView text = layout.findViewById(R.id.gdOpp);
		text.setText(playerName);
		text = layout.findViewById(R.id.gdRank);
		text.setText(playerRank);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.setGravity(Gravity.BOTTOM, 0, 20);
		toast.show();
	}

	/**
	 * Reads back the keys written by saveState. loadGame runs first because it resets baseMoveNo
	 * and commentCache, which are then overwritten with the saved values.
	 */
	private void restoreState() {
		SharedPreferences p = getSharedPreferences(PREFERENCES_TB,
				Context.MODE_PRIVATE);

		// topView state
		int topViewState = p.getInt("U", -1);
		// -1 means no saved top view state; state 16 is the scoring state, the only one that also
		// restores the marks.
		if (topViewState >= 0) {
			topView.setScoring(topViewState == 16);
			topView.restoreState(topViewState, p.getString("R", null));
		}

		loadGame(p.getString("S", null));
		if (board != null) {
			updateTool();
			board.source = p.getString("F", null);

			String keep = p.getString("L", null);
			if (keep != null) {
				try {
					// A path that no longer fits the record throws SgfException, which is ignored,
					// so the record stays at its last move without restored marks.
					board.goToPath(keep);
					if (topViewState == 16) {
						board.board.marks = parseGrid(p.getString("T", null));
						deadGrid = parseGrid(p.getString("0", null));
						// Counts are recomputed from the restored marks so the score reflects
						// them.
						board.board.countMarkedStones();
					}
				} catch (SgfException ex) {
				}
			}
		}

		baseMoveNo = p.getInt("C", board.node.moveNumber);
		commentCache = p.getString("M", null);
		currentGameId = p.getString("I", null);
		gameIds = p.getString("A", "").split(",");
		gameIndex = p.getInt("G", 0);
		vcrView.setBaseMoveNo(baseMoveNo);
		topView.setGameRef(board, baseMoveNo);
		topVisibility = p.getInt("V", View.VISIBLE);

		// In portrait, the menu-up control is shown only while the top toolbar is hidden;
		// landscape always hides it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			topLayout.setVisibility(topVisibility);
			menuUpView.setVisibility((topVisibility == View.VISIBLE) ? View.GONE
					: View.VISIBLE);
		} else {
			menuUpView.setVisibility(View.GONE);
		}

	}

	/**
	 * Writes the activity state to the private "persist_tb" file. The SGF and source are written
	 * only when the record changed since the last clearChanged, so an unchanged record keeps the
	 * SGF stored before.
	 */
	private void saveState() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_TB,
				MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		if (!board.isUnchanged()) {
			e.putString("S", board.toSgf());
			e.putString("F", board.source);
			board.clearChanged();
		}

		e.putInt("U", topView.getState());
		e.putString("R", topView.getStateArg());
		e.putString("L", board.getPath());
		e.putString("M", commentCache);
		e.putString("I", currentGameId);
		e.putString("A", TextUtils.join(",", gameIds));
		e.putInt("V", topVisibility);
		e.putInt("C", baseMoveNo);
		e.putInt("G", gameIndex);

		// store score
		e.putString("T", gridToString(board.board.marks));
		// A null grid is stored as null, which parseGrid reads back as null.
		e.putString("0", gridToString(deadGrid));

		// commit writes synchronously, so the state is on disk before onStop finishes.
		e.commit();
	}

	/** Check whether a pending game requires scoring */
	final boolean confirmScoring() {
		// check whether we have a pending game
		boolean proposed = false;
		// scoringFlags holds one character per entry of gameIds, and '1' means scoring was proposed
		// for that game. In the scoring phase the matching game switches to final scoring (mode
		// 14) and its flag is returned. Otherwise a proposed game only gets the notice dialog, and
		// the method returns false.
		for (int i = -1; ++i < gameIds.length;) {
			if (!gameIds[i].equals(currentGameId))
				continue;
			proposed = scoringFlags.charAt(i) == '1';
			if (server.supportsScoring()) {
				topView.setScoring(proposed);
				topView.setMode(14);
				return proposed;
			}
			if (proposed)
				break;
		}

		if (!proposed) {
			return false;
		}

		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.tb_score_game))
				.setIcon(R.drawable.help_logo)
				.setTitle(R.string.title_activity_main)
				.setNeutralButton(getString(R.string.ok), null).show();
		// The notice cannot be dismissed by touching outside it; its message is centred and set
		// again on the message view.
		dlg.setCanceledOnTouchOutside(false);
		TextView tvMessage = dlg.findViewById(android.R.id.message);
		tvMessage.setGravity(Gravity.CENTER);
		tvMessage.setText(R.string.tb_score_game);

		return false;
	}

	/**
	 * Request code 2; its result reapplies the preferences.
	 */
	protected void openSettings() {
		Intent intent = new Intent(this, ActSettings.class);
		startActivityForResult(intent, 2);
	}

	void onMenuAction(int menuId, boolean showFeedback) {
		// Feedback toasts appear only when both the caller and showHints allow them.
		showFeedback = showFeedback & showHints;

		// Every action restarts the board tool and shows the last move again; the scoring cases
		// hide it afterwards.
		gobanView.restartMode();
		gobanView.setHideLastMove(false);
		switch (menuId) {
		case 1:
			openGameInfo();
			break;

		case 3:
			openFileDialog();
			break;

		case 2:
			openJoseki();
			break;

		case 10:
			openSettings();
			break;

		case 4:
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.help_logo)
					.setMessage(getString(R.string.tb_resign_dlg))
					.setTitle(R.string.title_activity_main)
					.setPositiveButton(getString(R.string.ok), new ResignConfirmListener(this))
					.setNegativeButton(getString(R.string.btn_cancel), null)
					.show();
			break;

		case 5:
			// The server key is opened as the URL unless a game id is known, in which case it
			// fills the server's URL format.
			String url = server.getKey();
			if (currentGameId != null && currentGameId.length() > 0) {
				url = String.format(server.getUrl(), currentGameId);
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			break;

		case 8:
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.rollup_from_bottom);
			anim.setAnimationListener(new RollUpAnimationListener(this));
			// RollUpAnimationListener receives the end of the animation; the menu-up control is
			// shown at once so the toolbar can be brought back.
			topLayout.startAnimation(anim);
			menuUpView.setVisibility(View.VISIBLE);
			break;

		case 6:
			// reuse an existing pass variation if there is one
			SgfNode move = null;
			for (move = board.node.currentNode.firstChild(); move != null; move = board.node.currentNode
					.nextSiblingOf(move)) {
				if (move.isPass()) {
					break;
				}
			}
			if (move != null) {
				board.addNode(move);
			} else {
				// A pass is played at (-1, -1), as black when isLastMoveBlack returns true.
				if (board.node.isLastMoveBlack()) {
					board.playBlack(-1, -1);
				} else {
					board.playWhite(-1, -1);
				}
			}
			refreshUi();
			break;

		case 7:
			if (topView.getMode() == 14) {
				// In final scoring, an empty list from remark opens the score dialog with Submit;
				// otherwise the listed points go to the server as setup. Outside scoring, the
				// current node is sent as the move with the draft comment.
				List<int[]> cands = board.board.remark(deadGrid);
				if (cands.size() == 0) {
					showScoreDialog(true);
				} else {
					sendDeadStones(cands);
				}
			} else {
				setBusy(true);
				server.sendMove(gameIds[gameIndex], board.node.currentNode,
						commentCache);
			}
			break;

		// game listing
		case 9:
			// Moving past the last id closes the activity; otherwise the board goes busy while the
			// next game is requested.
			gameIndex++;
			if (gameIndex >= gameIds.length) {
				finish();
			} else {
				setBusy(true);
				server.requestGame(gameIds[gameIndex]);
			}
			break;

		// modes
		case 12:
		case 15:
			if (showFeedback) {
				ToastHelper.showToast(getString(R.string.toast_play_tb), false,
						Toast.LENGTH_SHORT);
			}
			gobanView.setMode((board.node.moveNumber < baseMoveNo) ? variationTool
					: playTool);
			refreshUi();
			break;

		case 13:
			gobanView.setHideLastMove(true);
			if (showFeedback) {
				ToastHelper.showToast(getString(R.string.toast_score_est), false,
						Toast.LENGTH_SHORT);
			}
			gobanView.setMode(scoreEstTool);
			refreshUi();
			break;

		case 14:
			gobanView.setHideLastMove(true);
			if (showFeedback) {
				ToastHelper.showToast(getString(R.string.toast_score_final), false,
						Toast.LENGTH_SHORT);
			}
			gobanView.setMode(scoreFinalTool);
			// restore dead stone marks
			int[][] marks = new int[deadGrid.length][];
			// Rows are cloned so marking stones edits a copy, leaving deadGrid unchanged for
			// board.board.remark and for saveState.
			for (int y = 0; y < deadGrid.length; y++) {
				marks[y] = deadGrid[y].clone();
			}
			board.board.marks = marks;
			// Counts are recomputed from the copied marks before refreshUi shows the score.
			board.board.countMarkedStones();
			refreshUi();
			break;

		default:
			if (showFeedback) {
				ToastHelper
						.showToast(String.format(
								getString(R.string.toast_debug_menu_fmt),
								menuId), false, Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**
	 * Every returned result counts toward the rating prompt; only the file dialog (0) and settings
	 * (2) results are acted on.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		incrementCheckCount();
		if (requestCode == 0 && resultCode == RESULT_OK) {
			saveSgf(data.getStringExtra("RESULT_PATH"));
		} else if (requestCode == 2) {
			applyPreferences();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_turn_based);

		gameIds = getIntent().getStringExtra("G").split(",");

		scoringFlags = getIntent().getStringExtra("S");

		gameIndex = 0;

		mainLayout = findViewById(R.id.maMainLayout);
		topView = findViewById(R.id.TopView);
		vcrView = findViewById(R.id.VcrTbxView1);
		gobanView = findViewById(R.id.gobanView1);
		commentScroll = findViewById(R.id.scComment);
		commentView = findViewById(R.id.etComment);
		blackTurnView = findViewById(R.id.sbTurnBlack);
		whiteTurnView = findViewById(R.id.sbTurnWhite);
		capBlackView = findViewById(R.id.sbCapBlack);
		capWhiteView = findViewById(R.id.sbCapWhite);
		moveNoScoreView = findViewById(R.id.sbMoveNoScore);
		topLayout = findViewById(R.id.llTop);
		menuUpView = findViewById(R.id.sbMenuUp);
		statusBar = findViewById(R.id.statusBar);
		progressBar = findViewById(R.id.horzProgressBar);
		nextTurnView = findViewById(R.id.sbNextTurn);
		capBlackPic = findViewById(R.id.sbCapBpic);
		capWhitePic = findViewById(R.id.sbCapWpic);
		showScoreButton = findViewById(R.id.maBtnShowScore);
		
		bwdBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_bwd_tb);
		fwdBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_fwd_tb);

		myTurn = getIntent().getBooleanExtra("M", false);
		topView.setMyTurn(myTurn);
		gobanView.setHideMarks(true);
		// A fresh activity counts toward the rating prompt just as returning results do.
		incrementCheckCount();
		setupListeners();

		// new or old model?
		boolean isLogin = getIntent().getIntExtra("N", 0) == 0;
		if (isLogin) {
			getIntent().putExtra("N", 1);
			gobanView.setRecord(board);
			baseMoveNo = board.node.moveNumber;
			vcrView.setModel(board);
			vcrView.setBaseMoveNo(baseMoveNo);
			topView.setGameRef(board, baseMoveNo);
		} else {
			restoreState();
		}

		// Connecting and applying preferences come after the record is bound, so both work on the
		// final record and views.
		connectServer(isLogin);
		applyPreferences();
		refreshUi();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the rating dialog only when there is none or it is not showing, and clears
		// rateDue so it shows once per due period.
		PreferenceManager.getDefaultSharedPreferences(this);

		if (rateDue) {
			if ((rateDialog == null) || (!rateDialog.dialog.isShowing())) {
				rateDialog = new RateDialog(this, fullScreen, true);
			}
			rateDue = false;
			rateDialog.show();
		}

		SharedState.orientation = getResources().getConfiguration().orientation;
		
		refreshUi();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop clears server, so a restart reconnects; on the first start onCreate has already
		// connected.
		if (server == null) {
			connectServer(false);
		}
	}

	@Override
	protected void onStop() {
		// The server reference is detached and cleared before saving, so onStart knows to
		// reconnect.
		server.detach();
		server = null;
		saveState();

		super.onStop();
	}

	/**
	 * Private preferences file for saveState and restoreState, separate from the default
	 * preferences that hold settings and "nCheck".
	 */
	static final String PREFERENCES_TB = "persist_tb";
}
