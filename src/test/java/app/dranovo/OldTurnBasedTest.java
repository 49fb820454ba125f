/*
 * Drives ActTurnBasedGame under Robolectric against the games held by ServerPluginService, reusing
 * OnlinePlayTest's seeding so that g1 to g4 and the installed plugin exist before each test. Each
 * test builds the screen from an explicit intent through start and acts on it with pick (top bar
 * items), tapBoard and vcr. It then checks the board, the status views and the request strings
 * that the service records in send order. Every helper ends by idling the main looper, so posted
 * work and plugin replies are handled before the next assertion runs.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.dranovo.stubs.ServerPluginService;

/** The older turn-based game screen, started by an explicit intent against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OldTurnBasedTest {

	@Before
	public void seed() {
		// Fills the preferences and ServerPluginService with the same games, message and plugin as
		// the online tests: g1 and g4 are the player's turn and g2 is in scoring.
		new OnlinePlayTest().seed();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static List<String> requests() { return ServerPluginService.requests; }

	/**
	 * Returns the newest recorded request; on an empty list get is called with index -1 and
	 * throws.
	 */
	static String last() { return requests().get(requests().size() - 1); }

	static ActivityController<ActTurnBasedGame> start(String ids, String scoring) {
		// C names the plugin category and G lists game ids separated by commas. S carries one
		// character per id, and the tests pass '1' only for the scoring game g2.
		Intent i = new Intent(AppBWGo.instance, ActTurnBasedGame.class).putExtra("C", OnlinePlayTest.CAT)
				.putExtra("M", true).putExtra("G", ids).putExtra("S", scoring);
		// setup runs the create, start and resume steps, and the idle lets the first game load
		// before the controller is returned.
		ActivityController<ActTurnBasedGame> c = Robolectric.buildActivity(ActTurnBasedGame.class, i).setup();
		idle();
		return c;
	}

	/** A top bar item, through the bar's own listener. */
	static void pick(ActTurnBasedGame a, int id) {
		// Calls the bar's listener directly, so the item's handling runs without hit-testing what
		// the bar drew.
		a.topView.pickListener.onActionPicked(id, true);
		idle();
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	static void tapBoard(ActTurnBasedGame a, int x, int y) {
		GobanView g = a.gobanView;
		int w = g.getWidth();
		// The board is drawn once into a w by w bitmap before any touch, and then each point maps
		// to the centre of its cell. On a 9-line board 720 px wide, cell is 80 and point (4, 4) is
		// hit 360 px right and down from the view's screen origin.
		g.draw(new Canvas(Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)));
		float cell = w / (float) a.board.board.size;
		int[] at = new int[2];
		g.getLocationOnScreen(at);               // the board reads raw coordinates
		OnlinePlayTest.touch(g, MotionEvent.ACTION_DOWN, at[0] + (x + 0.5f) * cell, at[1] + (y + 0.5f) * cell);
		// Down and up are 200 ms apart on the looper clock; the final idle lets the move be played
		// before the caller reads the board.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		OnlinePlayTest.touch(g, MotionEvent.ACTION_UP, at[0] + (x + 0.5f) * cell, at[1] + (y + 0.5f) * cell);
		idle();
	}

	static void vcr(ActTurnBasedGame a, int id) {
		TbxViewVcr bar = a.findViewById(R.id.VcrTbxView1);
		for (BarItem item : bar.items)
			if (item.id == id) {
				// Item bounds are scaled by the bar's width over the larger of that width and the
				// bitmap width, so they shrink only when the bitmap is wider. An item from 100 to
				// 140 on a 400 px bitmap in a 300 px bar is hit at x = 90.
				float x = (item.left + item.right) / 2 * bar.getWidth() / Math.max(bar.getWidth(), bar.getBmpW());
				OnlinePlayTest.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
				OnlinePlayTest.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
				idle();
				return;
			}
		throw new AssertionError("no VCR button " + id);
	}

	/**
	 * Loads g1 then g4, both with the player to move, and checks move 2 and the opponent toast. A
	 * tap, a comment and item 7 send the move and load g4; a pass sent the same way ends the
	 * screen, since no game is left.
	 */
	@Test
	public void loadsThenSubmitsMoveWithCommentThenPassThenFinishes() {
		ActTurnBasedGame a = start("g1,g4", "00").get();
		// Only the newest request is compared, so requests recorded before the screen started do
		// not affect the check.
		assertEquals(List.of("6:g1"), requests().subList(requests().size() - 1, requests().size()));
		assertEquals(2, a.board.node.moveNumber);
		assertEquals(2, a.baseMoveNo);
		assertEquals("Move 2", text(a, R.id.sbMoveNoScore));
		assertEquals(View.VISIBLE, a.findViewById(R.id.sbTurnBlack).getVisibility());
		assertEquals("0 ", text(a, R.id.sbCapBlack));
		assertEquals("Ann", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.gdOpp)).getText().toString());
		assertTrue(a.topView.isPickable(9));

		// Point (4, 4) is ee, the point that appears in the move request below.
		tapBoard(a, 4, 4);
		assertEquals(3, a.board.node.moveNumber);
		((TextView) a.findViewById(R.id.etComment)).setText("Nice");
		pick(a, 7);
		assertTrue(requests().containsAll(List.of("4:g1|ee|Nice", "6:g4")));
		assertTrue(a.board.toSgf().contains("PB[Dan]"));
		pick(a, 6);
		assertTrue(a.board.node.currentNode.isPass());
		pick(a, 7);
		// A pass sends no point, and the comment field no longer holds Nice once g4 has loaded.
		assertEquals("4:g4||", requests().get(requests().size() - 1));
		assertTrue(a.isFinishing());
	}

	/**
	 * Item 4 asks before resigning. The negative button sends nothing; the positive one resigns
	 * g1, which the server marks W+R, and g4 loads next. Item 9 on the last game ends the screen.
	 */
	@Test
	public void skipWalksTheGamesAndResignAsksFirst() {
		ActTurnBasedGame a = start("g1,g4", "00").get();
		pick(a, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Still g1's load request, so declining sent nothing.
		assertEquals("6:g1", last());
		pick(a, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(requests().contains("7:g1|"));
		assertEquals("W+R", ServerPluginService.findGame("g1").result);
		assertEquals("6:g4", last());                   // the result moves on to the next game
		pick(a, 9);
		assertTrue(a.isFinishing());
	}

	@Test
	public void estimateShowsScoreAndTheScoreDialog() {
		// After OldBarsTest.tap on item 11 and pickIcon(1), the bar is in mode 13, the status line
		// shows a White lead and the VCR bar is hidden. The score button then opens the score
		// dialog.
		ActTurnBasedGame a = start("g1", "0").get();
		OldBarsTest.tap(a.topView, 11);
		OldBarsTest.pickIcon(1);
		assertEquals(13, a.topView.getMode());
		assertTrue(text(a, R.id.sbMoveNoScore).startsWith("White +"));
		assertEquals(View.GONE, a.findViewById(R.id.VcrTbxView1).getVisibility());
		a.findViewById(R.id.maBtnShowScore).performClick();
		idle();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.scTotalB));
		for (int column : new int[] { R.id.imgB, R.id.imgW })     // the columns are headed by the stones
			assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(column)).getDrawable());
	}

	@Test
	public void scoringGameShowsServerMarksAndAcceptsThem() {
		// Because g2 is in scoring, loading it also fetches the server's proposal, which sets the
		// marks and the score line. Item 7 with no changed point asks for confirmation, and
		// accepting sends an empty point list and an empty comment.
		ActTurnBasedGame a = start("g2", "1").get();
		assertTrue(requests().contains("8:g2"));
		assertEquals(14, a.topView.getMode());
		// marks is indexed [x][y]; (8, 8) is ii, right of White's wall in column e.
		assertEquals(2, a.board.board.marks[8][8]);
		assertEquals("White +36.5", text(a, R.id.sbMoveNoScore));
		pick(a, 7);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(requests().contains("9:g2||"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void scoringGameSubmitsTheChangedPointsWithTheTypedComment() {
		// A comment on g1's last move shows in the comment field on load, which lets the test
		// check that moving on to g2 clears it.
		ServerPluginService.findGame("g1").sgf = OnlinePlayTest.G1.replace("W[gg]", "W[gg]C[Your move]");
		ActTurnBasedGame a = start("g1,g2", "01").get();
		assertEquals("Your move", text(a, R.id.etComment));
		pick(a, 9);
		assertEquals(14, a.topView.getMode());
		assertEquals("", text(a, R.id.etComment));     // not g1's comment
		((TextView) a.findViewById(R.id.etComment)).setText("bb is dead");
		tapBoard(a, 1, 1);                             // the white stone at bb is dead
		pick(a, 7);
		// With a changed point, the submit goes out with no confirmation dialog and carries the
		// point and the typed comment.
		assertTrue(requests().toString(), requests().contains("9:g2|bb|bb is dead"));
	}

	@Test
	public void overflowOpensPageInfoJosekiSettingsAndSavesTheGame() throws Exception {
		// Items 5, 1, 2, 10 and 3 each start an activity, which is read back with
		// getNextStartedActivity. For the save, the returned path gets .sgf appended and the file
		// written there holds the board's current SGF.
		ActTurnBasedGame a = start("g1", "0").get();
		pick(a, 5);
		assertEquals(OnlinePlayTest.HOME + "game/g1", shadowOf(a).getNextStartedActivity().getDataString());
		pick(a, 1);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(ActGameInfo.class.getName(), info.getComponent().getClassName());
		// Game info receives an id under which the game was stored, and the stored copy holds g1's
		// white player.
		assertTrue(AppBWGo.getSettings().loadGame(info.getStringExtra("NEW_SGF_ID")).toSgf().contains("PW[Ann]"));
		pick(a, 2);
		assertEquals(OnlinePlayTest.HOME + "g1", shadowOf(a).getNextStartedActivity().getStringExtra("ID"));
		pick(a, 10);
		assertEquals(ActSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		pick(a, 3);
		Intent save = shadowOf(a).getNextStartedActivity();
		assertEquals(ActFileDialog.class.getName(), save.getComponent().getClassName());
		assertTrue(save.getStringExtra("START_FILE").startsWith("Local games-g1-Me-Ann("));
		File dir = Files.createTempDirectory("tb").toFile();
		shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", dir + "/x"));
		assertEquals(a.board.toSgf(), new String(Files.readAllBytes(new File(dir, "x.sgf").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void barHidesAndStatusBarShowsItAgainAndVcrBrowses() {
		// Item 8 hides the top bar: the window is drawn, the clock moves 300 ms and the window is
		// drawn again before the check. A click on the status bar brings the bar back, and the VCR
		// buttons then step through the moves.
		ActTurnBasedGame a = start("g1", "0").get();
		pick(a, 8);
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
		idle();
		assertEquals(View.GONE, a.topLayout.getVisibility());
		assertEquals(View.VISIBLE, a.menuUpView.getVisibility());
		a.findViewById(R.id.statusBar).performClick();
		assertEquals(View.VISIBLE, a.topLayout.getVisibility());
		assertEquals(View.GONE, a.menuUpView.getVisibility());

		tapBoard(a, 4, 4);
		vcr(a, 1);
		assertEquals(2, a.board.node.moveNumber);   // back to the loaded move
		// Button 2 steps back one move and button 3 steps forward one.
		vcr(a, 2);
		assertEquals(1, a.board.node.moveNumber);
		vcr(a, 3);
		assertEquals(2, a.board.node.moveNumber);
	}

	@Test
	public void recreationKeepsGamesPositionMenuAndDraft() {
		// Across recreation, the position with its unsent move, the base move number and the typed
		// comment are kept, and submitting still sends to g1 and moves on to g4.
		ActivityController<ActTurnBasedGame> c = start("g1,g4", "00");
		tapBoard(c.get(), 4, 4);
		((TextView) c.get().findViewById(R.id.etComment)).setText("Nice");
		c.recreate();
		idle();
		ActTurnBasedGame a = c.get();
		assertEquals(3, a.board.node.moveNumber);
		assertEquals(2, a.baseMoveNo);
		assertEquals("Nice", a.commentCache);
		pick(a, 7);
		assertTrue(requests().contains("4:g1|ee|Nice"));
		assertEquals("6:g4", last());

		// A second screen, on the scoring game, checks that the bar's state and mode survive
		// recreation.
		ActivityController<ActTurnBasedGame> s = start("g2", "1");
		s.recreate();
		idle();
		assertEquals(16, s.get().topView.getState());
		assertEquals(14, s.get().topView.getMode());
	}

	@Test
	public void loadErrorIsShownAndTheWaitStays() {
		// zz is not on the server. The error shows in a toast, the progress bar stays
		// indeterminate, item 9 is not offered, and the board, still at g1's move 2, takes no tap.
		ActTurnBasedGame a = start("g1,zz", "00").get();
		pick(a, 9);
		assertEquals("No game zz", ShadowToast.getTextOfLatestToast());
		assertTrue(((ProgressBar) a.findViewById(R.id.horzProgressBar)).isIndeterminate());
		assertFalse(a.topView.isPickable(9));          // g1's board takes no move for zz
		tapBoard(a, 4, 4);
		assertEquals(2, a.board.node.moveNumber);
	}

	@Test
	public void serverErrorIsShownAndTheWaitEnds() {
		ActTurnBasedGame a = start("g1", "0").get();
		tapBoard(a, 4, 4);
		// Removing g1 after it has loaded makes the submit fail at the server.
		ServerPluginService.games.remove(ServerPluginService.findGame("g1"));
		pick(a, 7);
		assertEquals("No game g1", ShadowToast.getTextOfLatestToast());
		// After the failed request the wait ends: the progress bar is no longer indeterminate,
		// item 9 is offered again and the screen stays open.
		assertFalse(((ProgressBar) a.findViewById(R.id.horzProgressBar)).isIndeterminate());
		assertTrue(a.topView.isPickable(9));
		assertFalse(a.isFinishing());
	}

	@Test
	public void everyFourthStartAsksForARating() {
		// With the nCheck counter at 3, this start shows the rating dialog, whose first TextView
		// holds rate_text.
		AppBWGo.getPrefs().edit().putInt("nCheck", 3).commit();
		start("g1", "0");
		assertEquals(AppBWGo.instance.getString(R.string.rate_text),
				OnlinePlayTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).getText().toString());
	}
}
