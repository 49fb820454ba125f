/*
 * Robolectric tests of the editor activity and its game info screen. open saves an SGF as game g1,
 * may store a tool for it, points the editor preference at g1 and builds ActEditor. tap, press and
 * menu then act as a finger on the board, a press on the VCR bar or a menu click, each followed by
 * draining the looper. The assertions read the current node, the SGF written back, status texts,
 * toasts, and what the settings hold after a pause.
 */
package app.dranovo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	// root; B cc, then W gg B cg W gc (main line) or W cg B gg W gc
	static final String TREE = "(;FF[4]GM[1]SZ[9]KM[6.5]PB[Bo]PW[Wi];B[cc](;W[gg];B[cg];W[gc])(;W[cg]C[two];B[gg];W[gc]))";

	ActivityController<ActEditor> ctl;
	ActEditor ed;
	boolean drawn;

	/**
	 * A tool of 0 or less stores none, so the editor picks its own: the play tool for a game
	 * without moves and read-only for one with moves.
	 */
	ActEditor open(String sgf, int tool) throws Exception {
		AppBWGo.getSettings().saveGame("g1", new GameRecord(sgf));
		if (tool > 0)
			AppBWGo.getSettings().setTool("g1", tool);
		AppBWGo.getPrefs().edit().putString("EDT_SGF_ID", "g1").apply();
		ctl = Robolectric.buildActivity(ActEditor.class).setup();
		idle();
		return ed = ctl.get();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * A finger down and up on board point x,y. The first frame is drawn to lay the board out (once:
	 * Robolectric's legacy canvas fails on stones drawn far from the origin).
	 */
	void tap(int x, int y) {
		GobanView g = ed.findViewById(R.id.gobanView1);
		if (!drawn)
			g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
		drawn = true;
		int[] loc = new int[2];
		g.getLocationOnScreen(loc);
		float cell = (float) g.getWidth() / ed.game.board.size;
		// The touch goes to the cell centre: a 720 px board of size 9 has 80 px cells, so point
		// 2,2 is 200 px in from the view's corner on each axis.
		float px = loc[0] + (x + 0.5f) * cell, py = loc[1] + (y + 0.5f) * cell;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
		idle();
	}

	TbxViewVcr vcr() { return ((ViewPagerVcrSlider) ed.findViewById(R.id.vpVcr)).vcrView; }

	/** A press and release of VCR button id, as a finger on the bar. */
	void press(int id) {
		vcr().selectById(id);
		vcr().finishPress(false);
		idle();
	}

	void menu(int id) {
		shadowOf(ed).clickMenuItem(id);
		idle();
	}

	SgfNode cur() { return ed.game.node.currentNode; }

	/** The current node's move, as "B cc". */
	String at() {
		SgfNode n = cur();
		// A node with neither B nor W, such as the root or a setup node, gives "-".
		return n.firstValue("B") != null ? "B " + n.firstValue("B") : n.firstValue("W") != null ? "W " + n.firstValue("W") : "-";
	}

	String text(int id) { return ((TextView) ed.findViewById(id)).getText().toString(); }

	/**
	 * Unlike firstValue, this returns every value of the key as a list string such as "[aa:A,
	 * ba:B]", or null if the key is absent.
	 */
	static String vals(SgfNode n, String key) {
		for (Iterator<Map.Entry<String, List<String>>> it = n.propertyIterator(); it.hasNext(); ) {
			Map.Entry<String, List<String>> e = it.next();
			if (e.getKey().equals(key))
				return e.getValue().toString();
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void opensStoredGameRestoresToolAndSavesOnPause() throws Exception {
		GameRecord g = new GameRecord(TREE);
		g.goToLastMove();
		AppBWGo.getSettings().saveGame("g1", g);
		AppBWGo.getSettings().setTool("g1", 9);
		AppBWGo.getPrefs().edit().putString("EDT_SGF_ID", "g1").apply();
		ed = (ctl = Robolectric.buildActivity(ActEditor.class).setup()).get();
		idle();
		// the stored line and tool come back
		assertEquals("W gc", at());
		// Saved at the main line's end, the game reopens on W gc at move 4, and tool 9 comes back
		// as a ShapeMarkTool.
		assertEquals(4, ed.game.node.moveNumber);
		assertTrue(((GobanView) ed.findViewById(R.id.gobanView1)).getMode() instanceof ShapeMarkTool);
		assertEquals("Move 4", text(R.id.sbMoveNoScore));
		// the comment box is laid out on screen
		View box = ed.findViewById(R.id.scComment);
		int[] loc = new int[2];
		box.getLocationInWindow(loc);
		assertTrue(box.getHeight() > 0 && loc[1] < ed.getWindow().getDecorView().getHeight());

		ed.setMode(1);
		// One step back from W gc reaches B cg, where the draft comment is typed before the pause.
		press(2);
		((EditText) ed.findViewById(R.id.etComment)).setText("draft");
		ctl.pause();
		GameRecord saved = AppBWGo.getSettings().loadGame("g1");
		assertEquals("cg", saved.node.currentNode.firstValue("B"));
		assertEquals("draft", saved.node.currentNode.firstValue("C"));
		// Pausing writes back the position, the unsaved comment and the tool just set.
		assertEquals(1, AppBWGo.getSettings().getTool("g1"));
	}

	@Test
	public void playsMovesPassAndChangeTurn() throws Exception {
		open("(;FF[4]GM[1]SZ[9])", -1);
		// an empty game opens with the play tool
		tap(2, 2);
		tap(3, 3);
		assertEquals("(;FF[4]GM[1]SZ[9];B[cc];W[dd])", ed.game.toSgf());
		assertEquals(View.VISIBLE, ed.findViewById(R.id.sbTurnBlack).getVisibility());
		// back and the same move again: the child is reused
		press(2);
		SgfNode parent = cur();
		tap(3, 3);
		assertEquals("W dd", at());
		// Replaying dd after stepping back keeps a single child under B cc.
		assertEquals(1, parent.getChildren().size());
		// an occupied point is refused
		tap(2, 2);
		assertEquals("W dd", at());
		assertEquals(2, ed.game.node.moveNumber);

		menu(R.id.action_pass);
		// The pass is black's, at move 3, and the status line says so.
		assertTrue(cur().isPass() && cur().isBlack());
		assertEquals("Pass (move 3)", text(R.id.sbMoveNoScore));
		menu(R.id.action_chg_turn);
		// Change turn adds a node holding only PL[B], so black plays ee next, as the final SGF
		// shows.
		assertEquals("B", cur().firstValue("PL"));
		assertEquals("Black to play", ShadowToast.getTextOfLatestToast());
		tap(4, 4);
		assertEquals("B ee", at());
		assertEquals("(;FF[4]GM[1]SZ[9];B[cc];W[dd];B[];PL[B];B[ee])", ed.game.toSgf());
	}

	@Test
	public void vcrButtonsReachTheirNodesInAVariationTree() throws Exception {
		open(TREE, 1);
		press(2); // not pickable at the root
		assertEquals("-", at());
		// a held forward button whose gesture a parent takes (a cancel, no up) repeats nothing
		for (BarItem item : vcr().items)
			if (item.kind == 3)
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL }) {
					long t = SystemClock.uptimeMillis();
					// Item positions are scaled by the width over the larger of width and bitmap
					// width: a 1000 px bitmap on a 500 px bar halves them, and a narrower bitmap
					// leaves them as they are.
					vcr().dispatchTouchEvent(MotionEvent.obtain(t, t, action, (item.left + item.right) / 2 * vcr().getWidth() / Math.max(vcr().getWidth(), vcr().getBmpW()), 5, 0));
				}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("-", at());
		// Two seconds later the node is still the root and no item stays pressed.
		assertEquals(-1, vcr().pressedIndex);
		press(3);
		press(3);
		// Two steps forward from the root go to B cc, then to W gg on the main line.
		assertEquals("W gg", at());
		press(6); // next variation
		assertEquals("W cg", at());
		press(4); // end of this line
		assertEquals("W gc", at());
		// The end of the second variation, W cg B gg W gc, is move 4.
		assertEquals(4, ed.game.node.moveNumber);
		press(1); // back to the start of the variation
		assertEquals("W cg", at());
		assertEquals("two", text(R.id.etComment));
		press(5); // previous variation
		assertEquals("W gg", at());
		press(2);
		assertEquals("B cc", at());
		press(7); // not a leaf: nothing deleted
		assertEquals("B cc", at());
		press(4);
		press(7); // delete the last node
		// From the main line's end, W gc, delete removes that leaf and returns to B cg at move 3.
		assertEquals("B cg", at());
		assertNull(cur().firstChild());
		assertEquals(3, ed.game.node.moveNumber);
	}

	@Test
	public void seekPageAndVolumeKeys() throws Exception {
		// the setup node counts no move: the bar spans 3 moves
		open("(;FF[4]GM[1]SZ[9];AB[aa];B[cc];W[dd];B[ee])", 2);
		SeekBar seek = ((ViewPagerVcrSlider) ed.findViewById(R.id.vpVcr)).seekBar;
		assertEquals(3, seek.getMax());
		// The listener is called directly with fromUser true, as a drag would call it; progress 3
		// reaches B ee, and 1 goes back to B cc.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3, true);
		idle();
		assertEquals("B ee", at());
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1, true);
		assertEquals("B cc", at());

		// volume down steps forward, volume up back
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertEquals("W dd", at());
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertEquals("B cc", at());
	}

	@Test
	public void volumeKeysOffLeaveTheBoard() throws Exception {
		AppBWGo.getPrefs().edit().putBoolean("useVolButtons", false).apply();
		open(TREE, 2);
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		// With useVolButtons off, the key moves nothing and the node stays the root.
		assertEquals("-", at());
	}

	@Test
	public void collectionRootSwitchesGamesWithToast() throws Exception {
		open("(;GM[1]SZ[9]PB[Ann]PW[Bob]DT[2020-01-02]RE[B+R];B[cc])(;GM[1]SZ[9]PB[Cy]PW[Di]RE[W+3.5])", 2);
		press(5); // the first game has no previous one
		assertEquals(0, ed.game.roots.indexOf(ed.game.node));
		press(6);
		assertEquals(1, ed.game.roots.indexOf(ed.game.node));
		// The toast names the game number, then the white and black players, then the result in
		// words; the first game also shows its date.
		assertEquals("Game 2\nDi - Cy\nWhite wins by 3.5", ShadowToast.getTextOfLatestToast());
		press(6); // no next game
		assertEquals(1, ed.game.roots.indexOf(ed.game.node));
		press(5);
		assertEquals("Game 1: 2020-01-02\nBob - Ann\nBlack wins by resignation", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void makeMainLineMovesTheVariationToTheFront() throws Exception {
		open(TREE, 2);
		press(3);
		press(3);
		press(6);
		press(3); // B gg inside the second variation
		menu(R.id.action_make_main);
		assertEquals("This variation is now the main line", ShadowToast.getTextOfLatestToast());
		// The second variation moves ahead of the first under B cc, and the cursor stays on B gg.
		assertEquals("(;FF[4]GM[1]SZ[9]KM[6.5]PB[Bo]PW[Wi];B[cc](;W[cg]C[two];B[gg];W[gc])(;W[gg];B[cg];W[gc]))", ed.game.toSgf());
		assertEquals("B gg", at());
	}

	@Test
	public void annotationToolsMarkAndClear() throws Exception {
		open("(;FF[4]GM[1]SZ[9];B[cc])", 5);
		tap(0, 0);
		tap(1, 0);
		ed.setMode(6);
		tap(2, 0);
		ed.setMode(7);
		tap(3, 0);
		ed.setMode(8);
		tap(0, 1);
		ed.setMode(9);
		tap(1, 1);
		ed.setMode(10);
		tap(2, 1);
		ed.setMode(11);
		tap(3, 1);
		SgfNode n = cur();
		// Modes 5, 6 and 7 put the labels A, B, a and 1 on the first row; modes 8 to 11 put TR,
		// SQ, CR and MA on the second.
		assertEquals("[aa:A, ba:B, ca:a, da:1]", vals(n, "LB"));
		assertEquals("ab bb cb db", n.firstValue("TR") + " " + n.firstValue("SQ") + " " + n.firstValue("CR") + " " + n.firstValue("MA"));
		ed.setMode(12);
		tap(1, 0);
		tap(1, 1);
		// Clearing ba removes its label B, and clearing bb removes its square from both the node
		// and the board.
		assertEquals("[aa:A, ca:a, da:1]", vals(n, "LB"));
		assertNull(n.firstValue("SQ"));
		assertFalse(ed.game.board.hasMarkupAt(1, 1));
	}

	@Test
	public void setupToolsAddRemoveAndMoveStones() throws Exception {
		open("(;FF[4]GM[1]SZ[9];B[cc])", 14);
		SgfNode root = cur();
		tap(0, 0);
		ed.setMode(15);
		tap(1, 0);
		// Tools 14 and 15 add AB aa and AW ba to the node shown, here the root.
		assertEquals("aa ba", root.firstValue("AB") + " " + root.firstValue("AW"));
		assertEquals(2, ed.game.board.stones[1][0]);
		// white on cc would make the move B cc illegal
		tap(2, 2);
		assertEquals("A stone cannot be set up there", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ed.game.board.stones[2][2]);
		ed.setMode(16);
		tap(0, 0);
		// Tool 16 empties aa again.
		assertEquals(0, ed.game.board.stones[0][0]);
		ed.setMode(13);
		tap(1, 0);
		tap(4, 4);
		// Tool 13 carries the white stone from ba to ee by rewriting the AW value.
		assertEquals("ee", root.firstValue("AW"));
		assertEquals(2, ed.game.board.stones[4][4]);
		tap(4, 4);
		tap(2, 2);
		// Moving it onto cc, where black plays later, is refused, and AW stays ee.
		assertEquals("The stone cannot be moved there", ShadowToast.getTextOfLatestToast());
		assertEquals("ee", root.firstValue("AW"));
		assertEquals(0, ed.game.board.stones[2][2]);
	}

	// 5x5: black wall on column b, white on column d, a white stone in black's area at a1
	static final String SCORE = "(;FF[4]GM[1]SZ[5]KM[%s]AB[ba][bb][bc][bd][be]AW[da][db][dc][dd][de][aa])";

	@Test
	public void estimateAndStoreScore() throws Exception {
		open(String.format(SCORE, "0.5"), -1);
		ed.setMode(3); // estimate, as picked from the tool menu
		assertEquals(View.VISIBLE, ed.findViewById(R.id.maBtnStoreScore).getVisibility());
		tap(0, 0); // the white stone is dead
		// With white's aa dead, black has column a's 5 points plus the prisoner, 6, and white has
		// column e's 5 plus 0.5 komi, 5.5, so Black +0.5.
		assertEquals("Black +0.5", text(R.id.sbMoveNoScore));
		ed.findViewById(R.id.maBtnStoreScore).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("6.0", ((TextView) d.findViewById(R.id.scTotalB)).getText().toString());
		assertEquals("5.5", ((TextView) d.findViewById(R.id.scTotalW)).getText().toString());
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("B+0.5", cur().firstValue("RE"));
		// TB and TW list the counted points of each colour.
		assertEquals("[aa, ab, ac, ad, ae]", vals(cur(), "TB"));
		assertEquals("[ea, eb, ec, ed, ee]", vals(cur(), "TW"));
		assertEquals("Score stored in the game info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeScoreWithEmptyKomiCountsNone() throws Exception {
		open(String.format(SCORE, ""), -1);
		ed.setMode(3);
		tap(0, 0);
		ed.findViewById(R.id.maBtnStoreScore).performClick();
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// An empty KM counts as 0, so white has 5.0 and black wins by 1.0.
		assertEquals("5.0", ((TextView) d.findViewById(R.id.scTotalW)).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("B+1.0", cur().firstValue("RE"));
	}

	@Test
	public void countToolTogglesStones() throws Exception {
		open(String.format(SCORE, "0.5"), -1);
		ed.setMode(4);
		// While aa lives, column a counts for neither side, and white leads by its 5 points plus
		// 0.5 komi.
		assertEquals("White +5.5", text(R.id.sbMoveNoScore));
		tap(0, 0);
		assertEquals("Black +0.5", text(R.id.sbMoveNoScore));
	}

	@Test
	public void storeScoreWritesResult() throws Exception {
		// jigo, white and black wins, with the dead stone
		String[][] cases = { { "1", "0" }, { "2.5", "W+1.5" }, { "-3", "B+4.0" } };
		for (String[] c : cases) {
			GameRecord g = new GameRecord(String.format(SCORE, c[0]));
			g.board.resetTerritoryMarks();
			g.board.toggleDeadGroup(0, 0);
			g.board.estimateTerritory();
			// Black has 6 against white's 5 plus komi: komi 1 ties at 6 and writes 0, 2.5 gives
			// W+1.5, and -3 leaves white 2, for B+4.0.
			g.computeScore();
			assertEquals(c[1], g.node.rootNode.firstValue("RE"));
		}
	}

	@Test
	public void commentIsKeptAndSaved() throws Exception {
		open(TREE, 1);
		press(3);
		EditText comment = ed.findViewById(R.id.etComment);
		comment.requestFocus();
		comment.setText("my note");
		ed.findViewById(R.id.gobanView1).requestFocus();
		press(3);
		press(2);
		// Text typed while the box had focus stays on its node after focus leaves and the game
		// steps away and back.
		assertEquals("my note", comment.getText().toString());
		assertEquals("my note", cur().firstValue("C"));
		// an edit made while the box keeps its focus goes to its own node when a pass steps on
		comment.requestFocus();
		comment.setText("new note");
		SgfNode noted = cur();
		menu(R.id.action_pass);
		assertEquals("new note", noted.firstValue("C"));
		assertNull(cur().firstValue("C"));
		ctl.pause();
		// The saved SGF holds the note on B cc, the node where it was typed.
		assertTrue(AppBWGo.getSettings().loadGame("g1").toSgf().contains(";B[cc]C[new note]"));
	}

	@Test
	public void gameInfoShowsEditsAndReturnsRootProperties() throws Exception {
		open("(;FF[4]GM[1]SZ[9]PB[Ann]BR[3d]PW[Bob]EV[Cup]KM[6.5]HA[2]RE[B+R];B[cc])", 2);
		menu(R.id.action_game_info);
		Intent i = shadowOf(ed).getNextStartedActivity();
		assertEquals(ActGameInfo.class.getName(), i.getComponent().getClassName());
		ctl.pause().stop();
		ActivityController<ActGameInfo> ic = Robolectric.buildActivity(ActGameInfo.class, i).setup();
		ActGameInfo info = ic.get();
		assertEquals("Ann", ((TextView) info.findViewById(R.id.giPlayerBlack)).getText().toString());
		assertEquals("3d", ((TextView) info.findViewById(R.id.giRankBlack)).getText().toString());
		assertEquals("2", ((TextView) info.findViewById(R.id.giHandi)).getText().toString());
		Spinner result = info.findViewById(R.id.giResult);
		// RE[B+R] selects entry 1 and puts R into the result edit.
		assertEquals(1, result.getSelectedItemPosition());
		assertEquals("R", info.resultByEdit.getText().toString());

		((EditText) info.findViewById(R.id.giPlayerWhite)).setText("Cleo");
		((EditText) info.findViewById(R.id.giKomi)).setText("0.5");
		result.setSelection(2);
		idle();
		// Entry 2 shows the edit, and 2.5 typed there is written as W+2.5.
		assertEquals(View.VISIBLE, info.resultByEdit.getVisibility());
		info.resultByEdit.setText("2.5");
		ic.pause();
		// Pausing the info screen stores its edits; the restarted editor reads them back into the
		// root and leaves EV as it was.
		ctl.restart().resume();
		idle();
		SgfNode root = ed.game.node.rootNode;
		assertEquals("Cleo|0.5|W+2.5|Cup", root.firstValue("PW") + "|" + root.firstValue("KM") + "|" + root.firstValue("RE") + "|" + root.firstValue("EV"));
	}

	@Test
	public void gameInfoResultSpinnerRules() throws Exception {
		String[][] cases = { { "RE[0]", "3", "0" }, { "RE[Void]", "4", "?" }, { "", "0", "" } };
		for (String[] c : cases) {
			AppBWGo.getSettings().saveGame("g2", new GameRecord("(;GM[1]SZ[9]" + c[0] + ")"));
			Intent i = new Intent().putExtra("NEW_SGF_ID", "g2");
			ActivityController<ActGameInfo> ic = Robolectric.buildActivity(ActGameInfo.class, i).setup();
			// Each case gives the RE value, the entry it selects and what pausing writes back:
			// RE[0] keeps 0, Void becomes ?, and no RE writes an empty value.
			assertEquals(c[0], Integer.parseInt(c[1]), ((Spinner) ic.get().findViewById(R.id.giResult)).getSelectedItemPosition());
			assertEquals(View.GONE, ic.get().resultByEdit.getVisibility());
			ic.pause();
			assertEquals(c[2], AppBWGo.getSettings().loadGame("g2").node.rootNode.firstValue("RE"));
		}
	}

	@Test
	public void replayToolFollowsMovesAndHints() throws Exception {
		open(TREE, -1); // a game with moves opens read-only
		assertTrue(((GobanView) ed.findViewById(R.id.gobanView1)).getMode() instanceof ReadOnlyTool);
		assertFalse(ed.findViewById(R.id.etComment).isEnabled());
		// In read-only mode only a point holding a next move advances the game; ee holds none.
		tap(4, 4); // no such move
		assertEquals("-", at());
		tap(2, 2);
		// From B cc, tapping cg follows the second variation to W cg.
		tap(2, 6); // the second variation
		assertEquals("W cg", at());
		menu(R.id.action_hint);
		Object r = field(ed.findViewById(R.id.gobanView1), "renderer");
		int hx = (Integer) field(r, "highlightX"), hy = (Integer) field(r, "highlightY");
		assertTrue((Boolean) field(r, "highlightActive"));
		assertTrue(hx <= 6 && 6 < hx + 5 && hy <= 6 && 6 < hy + 5); // around B gg, 5 wide
		press(4);
		menu(R.id.action_hint);
		// At the line's end there is no move left to hint.
		assertEquals("No more moves", ShadowToast.getTextOfLatestToast());
		tap(0, 0);
		// A tap on the board changes nothing in the tree.
		assertEquals("(;FF[4]GM[1]SZ[9]KM[6.5]PB[Bo]PW[Wi];B[cc](;W[gg];B[cg];W[gc])(;W[cg]C[two];B[gg];W[gc]))", ed.game.toSgf());
	}

	@Test
	public void hintOnAFlippedBoardCoversTheEmptyPointsOfItsWindow() throws Exception {
		open("(;FF[4]GM[1]SZ[9]AB[ba][ca];B[aa])", 2);
		GobanView g = ed.findViewById(R.id.gobanView1);
		g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
		g.toggleFlipH();
		menu(R.id.action_hint);
		BoardRenderer r = (BoardRenderer) field(g, "renderer");
		Bitmap search = (Bitmap) field(r, "searchStone");
		int[] hints = { 0 };
		// A Canvas whose drawBitmap only counts the hint stone bitmap, so drawing the board
		// reports how many hint stones it placed.
		r.drawBoard(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getWidth(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint p) {
				if (b == search) hints[0]++;
			}
		});
		// the window is the 5 x 5 corner, two of whose points hold the black stones
		assertEquals(23, hints[0]);
	}

	@Test
	public void josekiMenuOpensDictionaryWithGameId() throws Exception {
		open(TREE, 2);
		menu(R.id.action_jodic);
		Intent i = shadowOf(ed).getNextStartedActivity();
		assertEquals(ActJosekiView.class.getName(), i.getComponent().getClassName());
		// The game's id is passed on under the key ID.
		assertEquals("g1", i.getStringExtra("ID"));
	}
}
