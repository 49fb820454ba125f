/*
 * Tests turn-based online play end to end. ServerPluginService is installed as a plugin under CAT
 * and seeded with four games and an inbox message, then ActMain's server section and ActGameTb are
 * driven through clicks, menu items, keys and synthetic touches. The service records every request
 * as a string, so tests read requests() in order to see what was sent and read the service's games
 * to see what it stored. The last group calls OnlineGame directly, feeding raw replies with a
 * request code and a status to onMessage, while the Replies listener writes each callback as one
 * line to compare with expected text.
 */
package app.dranovo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dranovo.stubs.PluginInstaller;
import app.dranovo.stubs.ServerPluginService;
import app.dranovo.stubs.ServerPluginService.Game;

/** Turn-based online play with the stand-in server installed: ActMain's server section and ActGameTb. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlinePlayTest {
	/**
	 * The category that ActGameTb and OldTurnBasedTest pass as the C extra; Plugin.create resolves
	 * the client from it.
	 */
	static final String CAT = "TURNBASED_stub";
	// The user plays black in g1 (to move) and g2 (scoring: black column d, white column e, a black
	// stone at aa and a white one at bb on the black side), white in g3 (running) and g4 (to move).
	static final String G1 = "(;GM[1]FF[4]SZ[9]KM[6.5]PB[Me]PW[Ann]BR[3k]WR[2k];B[cc];W[gg])";
	static final String G2 = "(;GM[1]FF[4]SZ[9]KM[0.5]PB[Me]PW[Bob];B[da];W[ea];B[db];W[eb];B[dc];W[ec];B[dd];W[ed]"
			+ ";B[de];W[ee];B[df];W[ef];B[dg];W[eg];B[dh];W[eh];B[di];W[ei];B[aa];W[bb])";
	static final String G3 = "(;GM[1]FF[4]SZ[9]PB[Cy]PW[Me];B[ee])";
	static final String G4 = "(;GM[1]FF[4]SZ[9]PB[Dan]PW[Me]BR[1d];B[cc])";
	/**
	 * Base address the tests expect in the web, share and joseki intents.
	 */
	static final String HOME = "http://127.0.0.1:8080/";

	@Before
	public void seed() {
		// OldTurnBasedTest calls this too. The tutorial and tip screens are switched off and
		// lastVer is set to the running version name; g2 is flagged as scoring and g3 is given a
		// W+R result.
		AppBWGo.getPrefs().edit().putBoolean("showTut", false).putBoolean("showTipScreens", false)
				.putString("lastVer", AppBWGo.instance.getVersionName()).apply();
		ServerPluginService.clear();
		ServerPluginService.addGame("g1", "Ann", true, true, G1);
		ServerPluginService.addGame("g2", "Bob", true, true, G2).scoring = true;
		ServerPluginService.addGame("g3", "Cy", false, false, G3).result = "W+R";
		ServerPluginService.addGame("g4", "Dan", false, true, G4);
		ServerPluginService.addMessage("m1", "Hello", "2024-05-01", "<b><a href=\"" + HOME + "game/k7\">Welcome</a></b>");
		PluginInstaller.install(ServerPluginService.class, CAT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // touch samples need a clock past 100 ms
	}

	// ---------------- helpers ----------------

	/** The one link in a message dialog's text. */
	static String link(Dialog d) {
		TextView text = d.findViewById(R.id.tbMsgText);
		URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, spans.length);
		return spans[0].getURL();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActMain startMain() {
		ActMain a = Robolectric.buildActivity(ActMain.class).setup().get();
		idle();
		return a;
	}

	/** The visible list as "id:label" lines (headers) and "id:names" lines (rows). */
	static String rows(ActMain a) {
		StringBuilder sb = new StringBuilder();
		// Headers have id 0 and show their label; other rows show their names joined by '/', so
		// the running g3 row appears as 4:Cy/W+R.
		for (int i = 0; i < a.gameAdapter.getItemCount(); i++) {
			ListItem it = a.gameAdapter.getItem(i);
			sb.append(it.getId()).append(':').append(it.getId() == 0 ? it.getLabel() : String.join("/", it.getNames()))
					.append('\n');
		}
		return sb.toString();
	}

	/** The list row (or header) view whose title starts with text. */
	static View row(ActMain a, String text) {
		RecyclerView rv = a.findViewById(R.id.recyclerview_game_list);
		// Measuring and laying out at 480 x 8000 px gives the RecyclerView room to bind every row
		// as a child, so rows far down the list can be found.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 8000);
		for (int i = 0; i < rv.getChildCount(); i++) {
			View v = rv.getChildAt(i);
			TextView t = v.findViewById(R.id.tv_ttl);
			// Rows carry tv_ttl and headers carry textview_section_header; the first child whose
			// title starts with text is returned.
			if (t == null) t = v.findViewById(R.id.textview_section_header);
			if (t != null && t.getText().toString().startsWith(text)) return v;
		}
		throw new AssertionError("no row " + text + " in\n" + rows(a));
	}

	static void click(View v) {
		// performClick returns false when no listener handled the click, which fails the test.
		assertTrue(v.performClick());
		idle();
	}

	static ActivityController<ActGameTb> startTb(String ids, String scoring) {
		Intent i = new Intent(AppBWGo.instance, ActGameTb.class).putExtra("C", CAT).putExtra("M", true)
				.putExtra("G", ids).putExtra("S", scoring);
		ActivityController<ActGameTb> c = Robolectric.buildActivity(ActGameTb.class, i).setup();
		idle();
		return c;
	}

	static void menu(Activity a, int id) {
		// clickMenuItem returns false for an item that is missing or not handled, which fails the
		// test here.
		assertTrue(shadowOf(a).clickMenuItem(id));
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps board point (x, y) of the screen's goban. */
	static void tapBoard(ActGameTb t, int x, int y) {
		GobanView g = t.goban;
		int w = g.getWidth(), n = t.gameTree.board.size;
		assertTrue(w > 0);
		// The goban is drawn once into a w by w bitmap, and each tap lands in the middle of cell
		// (x, y) in screen coordinates. On a 9-line board 720 px wide, point (6, 6) is hit 520 px
		// right and down from the view's screen position.
		g.draw(new Canvas(Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)));
		int[] at = new int[2];
		g.getLocationOnScreen(at);
		float cell = w / (float) n;
		touch(g, MotionEvent.ACTION_DOWN, at[0] + (x + 0.5f) * cell, at[1] + (y + 0.5f) * cell);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		touch(g, MotionEvent.ACTION_UP, at[0] + (x + 0.5f) * cell, at[1] + (y + 0.5f) * cell);
		idle();
	}

	/** Presses the VCR button with this action id. */
	static void vcr(ActGameTb t, int id) {
		View root = t.getWindow().getDecorView();
		// The whole window is drawn first. The touches then go to the decor view in window
		// coordinates, so normal dispatch routes them to the bar.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		TbxViewVcr bar = t.vcrSlider.vcrView;
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		for (BarItem item : bar.items)
			if (item.id == id) {
				// Item bounds are used unscaled here, offset by the bar's position in the window.
				float x = at[0] + (item.left + item.right) / 2, y = at[1] + bar.getHeight() / 2f;
				touch(root, MotionEvent.ACTION_DOWN, x, y);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
				touch(root, MotionEvent.ACTION_UP, x, y);
				idle();
				return;
			}
		fail("no VCR button " + id);
	}

	static void key(Activity a, int code) {
		// Down then up, dispatched through the activity so that its own key handling sees them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		// Searches depth-first in child order; the root itself counts, and null means no match.
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		return null;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static List<String> requests() {
		return ServerPluginService.requests;
	}

	// ---------------- ActMain ----------------

	@Test
	public void mainShowsServerSectionAndFab() {
		// The server section puts messages, my-turn and running-games headers before Game records,
		// with running games collapsed. Once it is opened, g3 shows with its result, and icons
		// follow the player's colour: white in g3, black in g1. The floating button the loop finds
		// opens the server's home page.
		ActMain a = startMain();
		// One message, three games to move (g1, g2 and g4, under their opponents Ann, Bob and Dan)
		// and one running game.
		assertEquals("0:Local games: messages (1)\n5:Hello/2024-05-01\n0:Local games: my turn (3)\n3:Ann\n3:Bob\n3:Dan\n"
				+ "0:Local games: running games (1)\n", rows(a).substring(0, rows(a).indexOf("0:Game records")));
		click(row(a, "Local games: running games")); // collapsed by default
		assertTrue(rows(a), rows(a).contains("4:Cy/W+R\n"));
		assertSame(TbGameListItem.whiteRender, a.gameAdapter.findItemByKey("g3").getIcon());
		assertSame(TbGameListItem.blackRender, a.gameAdapter.findItemByKey("g1").getIcon());

		FloatingActionMenu fabs = a.findViewById(R.id.fab_menu);
		FloatingActionButton fab = null;
		for (int i = 0; i < fabs.getChildCount(); i++)
			if (fabs.getChildAt(i) instanceof FloatingActionButton
					&& "Stand-in".equals(((FloatingActionButton) fabs.getChildAt(i)).getLabelText()))
				fab = (FloatingActionButton) fabs.getChildAt(i);
		assertNotNull(fab);
		click(fab);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(HOME, web.getDataString());
	}

	@Test
	public void pullToRefreshReloadsAndKeepsExpansion() {
		// After my turn is collapsed, a refresh fetches the list again and g5 raises the count to
		// 4 without reopening the header; the stored expansion state and the spinner are then
		// checked.
		ActMain a = startMain();
		click(row(a, "Local games: my turn")); // collapse
		ServerPluginService.addGame("g5", "Eve", true, true, G1);
		SwipeRefreshLayout srl = a.findViewById(R.id.gamesSwipeRefresh);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
		idle();
		// One list request at start and one from the refresh.
		assertEquals(2, requests().stream().filter("3:null"::equals).count());
		String list = rows(a);
		assertTrue(list, list.startsWith("0:Local games: messages (1)\n5:Hello/2024-05-01\n0:Local games: my turn (4)\n"
				+ "0:Local games: running games (1)\n0:Game records"));
		assertEquals("100", AppBWGo.getPrefs().getString(CAT + "_exp", null));
		assertFalse(srl.isRefreshing());
	}

	@Test
	public void inboxRowShowsMessage() {
		// Clicking the message row fetches m1 and shows it with its sender, keeping the HTML link
		// as a URLSpan.
		ActMain a = startMain();
		click(row(a, "Hello"));
		assertTrue(requests().contains("2:m1"));
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Welcome", ((TextView) d.findViewById(R.id.tbMsgText)).getText().toString());
		assertEquals(HOME + "game/k7", link(d));
		assertEquals("Hello", ((TextView) d.findViewById(R.id.tbMsgFrom)).getText().toString());
	}

	@Test
	public void gameRowOpensGameWithSameTurnGames() {
		// The clicked game leads the G list, followed by the other games to move, and S gives one
		// digit per id, with 1 for g2, the scoring game.
		ActMain a = startMain();
		click(row(a, "Bob"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ActGameTb.class.getName(), i.getComponent().getClassName());
		assertEquals(CAT, i.getStringExtra("C"));
		assertTrue(i.getBooleanExtra("M", false));
		assertEquals("g2,g4,g1", i.getStringExtra("G"));
		assertEquals("100", i.getStringExtra("S"));
	}

	@Test
	public void longPressDuplicatesAndSharesRunningGame() {
		// A long press opens g3's context menu. Duplicate stores a copy and opens ActEditor on the
		// id saved in EDT_SGF_ID; share wraps a text intent carrying the game's page in a chooser.
		ActMain a = startMain();
		click(row(a, "Local games: running games"));
		assertTrue(row(a, "Cy").performLongClick());
		menu(a, R.id.action_duplicate);
		Intent ed = shadowOf(a).getNextStartedActivity();
		assertEquals(ActEditor.class.getName(), ed.getComponent().getClassName());
		String id = AppBWGo.getPrefs().getString("EDT_SGF_ID", null);
		assertTrue(AppBWGo.getSettings().getSgfIds().contains(id));
		assertTrue(AppBWGo.getSettings().loadGame(id).toSgf().contains("B[ee]"));

		menu(a, R.id.action_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(HOME + "game/g3", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Local games: Cy", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	// ---------------- ActGameTb ----------------

	@Test
	public void gameLoadsWithOpponentToastAndBrowses() {
		// g1 loads at its last move, 2, with the opponent's name and rank in a toast. Button 7
		// removes the move just played, and the volume-up key also steps back.
		ActGameTb t = startTb("g1", "0").get();
		assertEquals("Ann - 2k", toast());
		assertEquals("Local games", t.getTitle().toString());
		assertEquals(2, t.gameTree.node.moveNumber);
		vcr(t, 2); // back
		assertEquals(1, t.gameTree.node.moveNumber);
		vcr(t, 3); // forward
		assertEquals(2, t.gameTree.node.moveNumber);
		tapBoard(t, 4, 4);
		assertEquals(3, t.gameTree.node.moveNumber);
		vcr(t, 7); // delete the own move
		assertEquals(2, t.gameTree.node.moveNumber);
		assertNull(t.gameTree.node.currentNode.firstChild());
		key(t, KeyEvent.KEYCODE_VOLUME_UP); // back
		assertEquals(1, t.gameTree.node.moveNumber);
	}

	@Test
	public void moveIsSubmittedThenNextGameThenBack() {
		// Submitting g1 stores the move with its comment, pipe included, and loads g4 at move 1
		// instead of closing; submitting g4's move then ends the screen.
		ActGameTb t = startTb("g1,g4", "00").get();
		tapBoard(t, 4, 4);
		assertEquals(3, t.gameTree.node.moveNumber);
		t.commentEdit.setText("Nice|one");
		menu(t, R.id.action_submit);
		Game g1 = ServerPluginService.findGame("g1");
		assertTrue(g1.sgf, g1.sgf.endsWith(";B[ee]C[Nice|one])"));
		assertFalse(g1.myTurn);
		assertEquals("Dan - 1d", toast()); // g4 is loaded
		assertEquals(1, t.gameTree.node.moveNumber);
		assertFalse(t.isFinishing());
		// (6, 6) is gg, White's answer in g4.
		tapBoard(t, 6, 6);
		menu(t, R.id.action_submit);
		assertTrue(ServerPluginService.findGame("g4").sgf.endsWith(";W[gg])"));
		assertTrue(t.isFinishing());
	}

	@Test
	public void passIsSubmitted() {
		// Pass then submit stores an empty B move.
		ActGameTb t = startTb("g1", "0").get();
		menu(t, R.id.action_pass);
		assertTrue(t.gameTree.node.currentNode.isPass());
		menu(t, R.id.action_submit);
		assertTrue(ServerPluginService.findGame("g1").sgf.endsWith(";B[])"));
		assertTrue(t.isFinishing());
	}

	@Test
	public void resignSendsReason() {
		// The text field in the resign dialog supplies the reason the server stores alongside the
		// W+R result.
		ActGameTb t = startTb("g1", "0").get();
		menu(t, R.id.action_resign);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		find(d.getWindow().getDecorView(), EditText.class).setText("tired");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Game g1 = ServerPluginService.findGame("g1");
		assertEquals("W+R", g1.result);
		assertEquals("tired", g1.resignReason);
		assertTrue(t.isFinishing());
	}

	@Test
	public void skipLoadsNextGameThenLeaves() {
		// The first skip loads g4; skipping the last game ends the screen without resigning g1.
		ActGameTb t = startTb("g1,g4", "00").get();
		menu(t, R.id.action_skip);
		assertTrue(requests().contains("6:g4"));
		assertTrue(t.gameTree.toSgf().contains("PB[Dan]"));
		assertFalse(t.isFinishing());
		menu(t, R.id.action_skip);
		assertTrue(t.isFinishing());
		assertNull(ServerPluginService.findGame("g1").result);
	}

	@Test
	public void scoreEstimateToolAndPopup() {
		// The tool menu opens an ItemPickerView in a dialog, which is laid out and drawn by hand
		// and then scanned with move events in 4 px steps until the estimate toast appears.
		// Tapping White's lone stone at gg then turns the lead to Black, and the score button
		// opens the score popup.
		ActGameTb t = startTb("g1", "0").get();
		menu(t, R.id.action_tool);
		ItemPickerView picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ItemPickerView.class);
		picker.measure(0, 0);
		picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
		picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
		String est = t.getString(R.string.toast_score_est);
		// Both loops stop as soon as the latest toast equals the estimate string.
		for (int y = 0; y < picker.getHeight() && !est.equals(toast()); y += 4)
			for (int x = 0; x < picker.getWidth() && !est.equals(toast()); x += 4)
				touch(picker, MotionEvent.ACTION_MOVE, x, y);
		touch(picker, MotionEvent.ACTION_UP, 0, 0);
		idle();
		TextView score = t.findViewById(R.id.sbMoveNoScore);
		String before = score.getText().toString();
		assertTrue(before, before.startsWith("White +"));
		tapBoard(t, 6, 6); // the white stone is dead
		assertNotEquals(before, score.getText().toString());
		assertTrue(score.getText().toString().startsWith("Black +"));
		click(t.findViewById(R.id.maBtnShowScore));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertNotNull(popup.findViewById(R.id.scTotalB));
	}

	@Test
	public void scoringPhaseShowsProposalAndSubmitsChangedPoints() {
		// Loading g2 in scoring fetches the proposal; marks hold 1 for black, 2 for white and 3
		// for neutral. Tapping the dead stone at bb changes its point before the changed points
		// are submitted.
		ActGameTb t = startTb("g2", "1").get();
		assertTrue(requests().contains("8:g2"));
		int[][] marks = t.gameTree.board.marks;
		assertEquals(2, marks[8][8]); // white area
		assertEquals(3, marks[0][1]); // neutral: both colours border it
		assertEquals(0, marks[1][1]);
		// the first score line counts the proposal: White's 36 points and komi (Black's side is neutral)
		assertEquals("White +36.5", ((TextView) t.findViewById(R.id.sbMoveNoScore)).getText().toString());
		tapBoard(t, 1, 1); // the white stone at bb is dead
		assertNotEquals(0, t.gameTree.board.marks[1][1]);
		menu(t, R.id.action_submit);
		String sent = requests().get(requests().size() - 1);
		assertTrue(sent, sent.startsWith("9:g2|") && sent.contains("bb"));
		assertNotNull(ServerPluginService.findGame("g2").result);
		assertTrue(t.isFinishing());
	}

	@Test
	public void scoringPhaseAcceptsProposal() {
		ActGameTb t = startTb("g2", "1").get();
		// With nothing changed, submit shows the score popup first; accepting sends no points and
		// no comment, and the server stores no changes.
		menu(t, R.id.action_submit);
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(popup.findViewById(R.id.scTotalW));
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("9:g2||", requests().get(requests().size() - 1));
		assertEquals("", ServerPluginService.findGame("g2").scoreChanges);
		assertTrue(t.isFinishing());
	}

	@Test
	public void menuOpensPageSettingsInfoAndJoseki() {
		// Each menu item starts one activity except the server settings item, which only sends a
		// request; game info saves the game under the fixed id game_info.
		ActGameTb t = startTb("g1", "0").get();
		menu(t, R.id.action_nav_tbgame);
		Intent web = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(HOME + "game/g1", web.getDataString());
		menu(t, R.id.action_settings_tb);
		assertEquals("1:null", requests().get(requests().size() - 1));
		menu(t, R.id.action_game_info);
		Intent info = shadowOf(t).getNextStartedActivity();
		assertEquals(ActGameInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("game_info", info.getStringExtra("NEW_SGF_ID"));
		assertTrue(AppBWGo.getSettings().loadGame("game_info").toSgf().contains("PW[Ann]"));
		menu(t, R.id.action_jodic);
		Intent jos = shadowOf(t).getNextStartedActivity();
		assertEquals(ActJosekiView.class.getName(), jos.getComponent().getClassName());
		assertEquals(HOME + "g1", jos.getStringExtra("ID"));
	}

	@Test
	public void screenSurvivesRecreation() {
		// Across recreation, the unsent move 3, the base move 2 and the typed comment survive, and
		// submit still sends to g1 and then loads g4.
		ActivityController<ActGameTb> c = startTb("g1,g4", "00");
		tapBoard(c.get(), 4, 4);
		c.get().commentEdit.setText("Nice");
		c.recreate();
		idle();
		ActGameTb t = c.get();
		assertEquals(3, t.gameTree.node.moveNumber);
		assertEquals(2, t.currentMoveNo);
		assertEquals("Nice", t.comment);
		menu(t, R.id.action_submit);
		assertTrue(ServerPluginService.findGame("g1").sgf.endsWith(";B[ee]C[Nice])"));
		assertTrue(t.gameTree.toSgf().contains("PB[Dan]"));
	}

	// ---------------- rules ----------------

	static class Replies implements OnlineGame.GameInfoListener, OnlineGame.MessageListener, OnlineGame.StatusListener {
		/**
		 * Each callback appends one line: its request code, then its arguments in order, with null
		 * printed as null and r standing for onResult.
		 */
		final List<String> got = new ArrayList<>();
		@Override public void onInboxMessage(String error, String item, String time) { got.add("2 " + error + " " + item + " " + time); }
		@Override public void onGameList(String error, String[] ids, String flags, String colors, String[] names, String[] results) {
			got.add("3 " + error + " " + Arrays.toString(ids) + " " + flags + " " + colors + " " + Arrays.toString(names) + " " + Arrays.toString(results));
		}
		@Override public void onInbox(String error, String[] ids, String[] texts, String[] stamps) {
			got.add("5 " + error + " " + Arrays.toString(ids) + " " + Arrays.toString(texts) + " " + Arrays.toString(stamps));
		}
		@Override public void onMessage(String id, String error, String sgf) { got.add("6 " + id + " " + error + " " + sgf); }
		@Override public void onResult(String error) { got.add("r " + error); }
		@Override public void onScoreResult(String error, String[] fields) { got.add("8 " + error + " " + Arrays.toString(fields)); }
	}

	static OnlineGame connected(Replies r) {
		// The idle lets connect complete before the listeners are set.
		OnlineGame o = (OnlineGame) Plugin.create(CAT);
		o.connect(p -> {});
		idle();
		o.setGameInfoListener(r);
		o.setMessageListener(r);
		o.setStatusListener(r);
		return o;
	}

	@Test
	public void listRepliesAreSplitAndUnescaped() {
		Replies r = new Replies();
		OnlineGame o = connected(r);
		// A list reply has sections split by || and fields split by |; a backslash escapes the
		// next character and \@ gives a literal |. The sections are ids, colours, names, results
		// and flags, and the callback takes flags before colours. Null data gives all nulls, and
		// status 1 passes the text on as the error.
		o.onMessage(3, 0, "a|b||01||Ann\\@x|B\\\\o\\b||Bx\\@y|W||10");
		o.onMessage(3, 0, null);
		o.onMessage(3, 1, "down");
		o.onMessage(5, 0, "m1|m2||Hi|Yo||d1|d2");
		// An empty inbox reply also gives nulls.
		o.onMessage(5, 0, "");
		assertEquals(Arrays.asList(
				"3  [a, b] 10 01 [Ann|x, B\\ob] [Bx|y, W]",
				"3  null null null null null",
				"3 down null null null null null",
				"5  [m1, m2] [Hi, Yo] [d1, d2]",
				"5  null null null"), r.got);
	}

	@Test
	public void inboxRepliesWithEmptyLastFieldsKeepTheirMessages() {
		Replies r = new Replies();
		OnlineGame o = connected(r);
		// An empty last section gives an empty stamps array, and a last section holding only |
		// gives two empty stamps, one per message.
		o.onMessage(5, 0, "m1||Hi||");
		o.onMessage(5, 0, "m1|m2||Hi|Yo|||");
		assertEquals(Arrays.asList("5  [m1] [Hi] []", "5  [m1, m2] [Hi, Yo] [, ]"), r.got);
	}

	@Test
	public void aPluginThatDoesNotResolveUnbindsNothingOnDetach() {
		// No plugin answers this category, so connect's callback must never run, and detach must
		// leave no unbind call.
		OnlineGame o = (OnlineGame) Plugin.create("TURNBASED_none");
		o.connect(p -> fail());
		idle();
		o.detach(); // a device throws on unbinding a connection that was never bound
		assertTrue(shadowOf(AppBWGo.instance).getUnboundServiceConnections().isEmpty());
	}

	@Test
	public void repliesForACollectedListAreDropped() {
		// Game info for g3, message m1 and the game list are requested, and the list's reply asks
		// for the inbox. Clearing activityRef before the looper runs means the replies arrive with
		// no screen, so they must start nothing and show no dialog.
		ActMain a = startMain();
		TbGameListItem item = a.turnBasedGames.get(0);
		item.loadGameInfo("g3");
		item.openMessage("m1");
		item.client.requestGameList(); // its reply asks for the inbox too
		item.activityRef.clear(); // the list screen is collected before the replies come
		idle();
		assertTrue(requests().containsAll(Arrays.asList("6:g3", "2:m1", "5:null")));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void repliesReachTheirRequestsListeners() {
		Replies r = new Replies();
		OnlineGame o = connected(r);
		// A game reply splits only at its first |, so the | inside the SGF survives; message code
		// 2 splits once the same way. A non-zero status turns the text into the error for any
		// code. A score reply keeps an empty field, while the six-field reply becomes the
		// err_score_resp error with no fields.
		o.onMessage(6, 0, "g1|(;SZ[9]C[a|b])");
		o.onMessage(6, 1, "gone");
		o.onMessage(2, 0, "m1|<b>x|y</b>");
		o.onMessage(4, 0, "ok");
		o.onMessage(9, 2, "late");
		o.onMessage(8, 0, "aa,bb,,cc");
		o.onMessage(8, 0, "aa,bb,cc,dd,ee,ff");
		assertEquals(Arrays.asList("6 g1 null (;SZ[9]C[a|b])", "6 null gone null", "2 null m1 <b>x|y</b>", "r null",
				"r late", "8 null [aa, bb, , cc]", "8 " + AppBWGo.instance.getString(R.string.err_score_resp) + " null"),
				r.got);
	}

	@Test
	public void scoreFieldsGiveMarks() {
		// A score reply for g2 replaces the loaded proposal. Its fields are black points, white
		// points, dead black, dead white and neutral, so ii from the proposal drops to 0.
		ActGameTb t = startTb("g2", "1").get();
		t.game.onMessage(8, 0, "ab,ac,aa,bb,ad");
		idle();
		int[][] m = t.gameTree.board.marks;
		assertArrayEquals(new int[]{2, 1, 2, 3}, Arrays.copyOf(m[0], 4)); // aa dead black, ab black, ac white, ad neutral
		assertEquals(1, m[1][1]); // bb dead white
		assertEquals(0, m[8][8]);
	}

	@Test
	public void submitStrings() throws SgfException {
		OnlineGame o = connected(new Replies());
		GameRecord rec = new GameRecord("(;SZ[9];B[ee];W[])");
		rec.goToLastMove();
		o.sendMove("g1", rec.node.currentNode, null);
		rec.rewind();
		o.sendMove("g1", rec.node.currentNode, "a|b");
		o.sendSetup("g2", Arrays.asList(new int[]{0, 1}, new int[]{2, 3}), "c");
		o.sendSetup("g2", null, null);
		o.sendResign("g1", null);
		idle();
		// The last five requests in send order; the idle before this lets them go out.
		assertEquals(Arrays.asList("4:g1||", "4:g1|ee|a|b", "9:g2|abcd|c", "9:g2||", "7:g1|"),
				requests().subList(requests().size() - 5, requests().size()));
	}
}
