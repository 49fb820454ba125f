/*
 * Robolectric tests that drive the editor's board as a user would. open saves an SGF through the
 * settings, points the editor preference at it, builds ActEditor, drains the main looper and draws
 * the window so the views have their sizes. The touch, tap and vcr helpers then turn board points
 * and bar items into window coordinates and dispatch real motion events through the root view.
 * Each test checks the resulting current node, stones, markups or toasts.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The board of the editor: drawing, the tools as touched on the board, the VCR bar, the seek bar and the tool picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoardViewTest {

	private ActEditor act;
	private GobanView goban;

	/** Stores the SGF and opens the editor as ActMain.openGame does, then draws the screen once. */
	private void open(String sgf) {
		String id = AppBWGo.getSettings().importGame(sgf);
		AppBWGo.getPrefs().edit().putString("EDT_SGF_ID", id).apply();
		act = Robolectric.buildActivity(ActEditor.class).setup().get();
		idle();
		goban = act.findViewById(R.id.gobanView1);
		snap(act.getWindow().getDecorView());
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static Bitmap snap(View root) {
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	/** A finger put down at (x, y) of the view, held 150 ms and lifted, dispatched through its window. */
	private static void touch(View v, float x, float y) {
		// Events go to the root view, which works in window coordinates, so the view's offset in
		// the window is added first.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		x += at[0];
		y += at[1];
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper clock moves 150 ms between down and up, so any task the view posts for the
		// hold runs before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Assumes square cells across the view's width: a 720 px view on a board of size 9 gives 80 px
	 * cells, and tap("cc") touches (200, 200).
	 */
	private float cell() { return goban.getWidth() / (float) act.game.board.size; }

	/** Taps the board point given in SGF form. */
	private void tap(String p) {
		touch(goban, (SgfUtil.getStartX(p) + .5f) * cell(), (SgfUtil.getStartY(p) + .5f) * cell());
	}

	/** Presses the VCR button with this action id. */
	private void vcr(int id) {
		TbxViewVcr bar = act.findViewById(R.id.VcrTbxView1);
		// Every item with this id is touched, midway between its left and right edges and at half
		// the bar's height.
		for (BarItem item : bar.items)
			if (item.id == id)
				touch(bar, (item.left + item.right) / 2, bar.getHeight() / 2f);
	}

	private SgfNode node() { return act.game.node.currentNode; }

	private int stone(String p) { return act.game.board.stones[SgfUtil.getStartX(p)][SgfUtil.getStartY(p)]; }

	@Test
	public void drawsTheStonesOfTheRecord() {
		open("(;SZ[9];B[cc])");
		Bitmap screen = snap(act.getWindow().getDecorView());
		int[] at = new int[2];
		goban.getLocationInWindow(at);
		// a quarter cell off the point, clear of the grid lines
		int stone = screen.getPixel(at[0] + (int) (2.75f * cell()), at[1] + (int) (2.75f * cell()));
		int empty = screen.getPixel(at[0] + (int) (6.75f * cell()), at[1] + (int) (6.75f * cell()));
		// The pixel on the stone differs from the pixel on the empty point gg.
		assertNotEquals(empty, stone);

		// Back at the root the stone is gone, so the cc pixel must now match the empty one.
		vcr(1);
		screen = snap(act.getWindow().getDecorView());
		assertEquals(empty, screen.getPixel(at[0] + (int) (2.75f * cell()), at[1] + (int) (2.75f * cell())));
	}

	@Test
	public void aCancelledTouchPlaysNothingAndAFastDragPlaysWhereItBegan() {
		AppBWGo.getPrefs().edit().putBoolean("timeTether", false).apply();
		open("(;SZ[9])");
		float c = cell();
		int[] at = new int[2];
		goban.getLocationInWindow(at);
		View root = goban.getRootView();
		long t = SystemClock.uptimeMillis();
		// a parent takes the gesture: no tap, not even on a stray release
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP })
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 2.5f * c, at[1] + 2.5f * c, 0));
		idle();
		// After the cancel the view is back to IDLE, and the stray up placed no stone.
		assertEquals(GobanView.TouchState.IDLE, goban.touchState);
		assertEquals(0, stone("cc"));
		// a tethered drag (4 cells off) whose 20 samples, cc then dc, are all newer than 100 ms ends on the oldest
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 2.5f * c, at[1] + 2.5f * c, 0));
		// Indexes up to 10 go to x 6.5 cells and the rest to 7.5 cells, all stamped with the
		// down's time t.
		for (int i = 0; i <= 20; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, at[0] + (i <= 10 ? 6.5f : 7.5f) * c, at[1] + 2.5f * c, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + 7.5f * c, at[1] + 2.5f * c, 0));
		idle();
		// The stone lands on cc, not under the lifting finger.
		assertEquals("cc", node().firstValue("B"));
	}

	@Test
	public void playToolPlaysBlackThenWhiteOnFreePointsAndReusesAKnownMove() {
		open("(;SZ[9])");
		tap("cd");
		assertEquals("cd", node().firstValue("B"));
		assertEquals(1, stone("cd"));
		// A second tap on the occupied cd adds no move.
		tap("cd");
		assertEquals(1, act.game.node.moveNumber);
		tap("ee");
		assertEquals("ee", node().firstValue("W"));
		assertEquals(2, stone("ee"));

		vcr(1);
		tap("cd");
		// Replaying cd from the root reuses the existing child, so the root still has one child
		// and the move number is 1 again.
		assertEquals(1, act.game.node.rootNode.getChildren().size());
		assertEquals(1, act.game.node.moveNumber);
	}

	@Test
	public void labelToolsAddTheNextFreeLetterOrNumber() {
		open("(;SZ[9]LB[aa:A][ba:1][ca:3])");
		act.setMode(5);
		tap("cc");
		tap("dc");
		act.setMode(6);
		tap("ec");
		act.setMode(7);
		tap("fc");
		tap("gc");
		String sgf = act.game.toSgf();
		// The labels A, 1 and 3 already there make the tools pick B then C, a, and 2 then 4,
		// skipping the 3 already in use.
		for (String v : new String[] {"cc:B", "dc:C", "ec:a", "fc:2", "gc:4"})
			assertTrue(sgf, sgf.contains("[" + v + "]"));
		// Three labels read in plus five added make 8 markups.
		assertEquals(8, act.game.board.getMarkups().size());
	}

	@Test
	public void markToolsAddEachMarkReplacingALabelAndTheClearToolRemovesThem() {
		open("(;SZ[9]LB[aa:A])");
		String[] points = {"cc", "dc", "ec", "fc"};
		for (int i = 0; i < 4; i++) {
			// Modes 8 to 11 each put one mark on cc, dc, ec and fc, read back below as TR, SQ, CR
			// and MA.
			act.setMode(8 + i);
			tap(points[i]);
		}
		act.setMode(9);
		// A square on aa replaces its label A, so LB is gone and the count is the four marks plus
		// the aa square, 5.
		tap("aa");
		SgfNode root = node();
		assertEquals("cc", root.firstValue("TR"));
		assertEquals("dc", root.firstValue("SQ"));
		assertEquals("ec", root.firstValue("CR"));
		assertEquals("fc", root.firstValue("MA"));
		assertNull(root.firstValue("LB"));
		assertEquals(5, act.game.board.getMarkups().size());

		act.setMode(12);
		tap("dc");
		tap("aa");
		assertNull(root.firstValue("SQ"));
		assertFalse(act.game.board.hasMarkupAt(3, 2));
		// Clearing dc and aa leaves 3 of the 5.
		assertEquals(3, act.game.board.getMarkups().size());
	}

	@Test
	public void setupToolsPlaceBlackWhiteAndEmptyPoints() throws Exception {
		open("(;SZ[9]AB[ee])");
		act.setMode(14);
		tap("cc");
		act.setMode(15);
		tap("dd");
		act.setMode(16);
		tap("ee");
		assertEquals(1, stone("cc"));
		assertEquals(2, stone("dd"));
		assertEquals(0, stone("ee"));
		// the record holds the same position
		int[][] stones = new GameRecord(act.game.toSgf()).board.stones;
		assertEquals(1, stones[2][2]);
		assertEquals(2, stones[3][3]);
		assertEquals(0, stones[4][4]);
	}

	@Test
	public void setupAtAMoveOpensANodeAndOneThatBreaksALaterMoveIsRefused() {
		open("(;SZ[9];B[cc];W[dd])");
		// One step back from the last move lands on B cc, so the setup stone goes into a new node
		// beside W dd under it.
		vcr(2);
		act.setMode(14);
		tap("ee");
		assertEquals("ee", node().firstValue("AB"));
		assertEquals("cc", node().parent().firstValue("B"));
		assertEquals(2, node().parent().getChildren().size());

		vcr(1);
		act.setMode(15);
		// At the root, white on cc would make the later move B cc impossible, so nothing is placed
		// and a toast explains why.
		tap("cc");
		assertEquals(0, stone("cc"));
		assertNull(node().firstValue("AW"));
		assertEquals(act.getString(R.string.toast_setup_illegal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moveToolMovesAStoneAndRefusesAMoveThatBreaksALaterOne() {
		open("(;SZ[9];B[cc];W[ee])");
		act.setMode(13);
		// The first tap picks the stone and the second sets it down; the move node itself is
		// rewritten from cc to dc, and W ee stays.
		tap("cc");
		tap("dc");
		assertEquals("dc", act.game.node.rootNode.firstChild().firstValue("B"));
		assertEquals(0, stone("cc"));
		assertEquals(1, stone("dc"));
		assertEquals("ee", node().firstValue("W"));

		vcr(2);
		tap("dc");
		// Moving dc onto ee, where white plays later, is refused, and the node keeps dc.
		tap("ee");
		assertEquals("dc", node().firstValue("B"));
		assertEquals(act.getString(R.string.toast_stone_move_illegal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scoreToolTogglesAWholeGroupDead() {
		open("(;SZ[9];B[cc];W[gg];B[cd])");
		act.setMode(3);
		int[][] marks = act.game.board.marks;
		int before = marks[2][2];
		// Tapping cc marks its whole group, cc and cd, as 2 but leaves white's gg alone; tapping
		// cd restores both.
		tap("cc");
		assertEquals(2, marks[2][2]);
		assertEquals(2, marks[2][3]);
		assertNotEquals(2, marks[6][6]);
		tap("cd");
		assertEquals(before, marks[2][2]);
		assertEquals(before, marks[2][3]);
	}

	@Test
	public void vcrButtonsMoveThroughTheGame() {
		open("(;SZ[9];B[aa](;W[bb];B[cc])(;W[dd]))");
		// The game opens on the main line's last move, B cc, so one step back reaches W bb;
		// buttons 6 and 5 then switch between the two sibling variations.
		vcr(2);
		assertEquals("bb", node().firstValue("W"));
		vcr(6);
		assertEquals("dd", node().firstValue("W"));
		assertEquals(0, stone("bb"));
		vcr(5);
		assertEquals("bb", node().firstValue("W"));
		// From W bb, button 1 returns to the root.
		vcr(1);
		assertEquals(act.game.node.rootNode, node());
		vcr(3);
		assertEquals("aa", node().firstValue("B"));
		vcr(4);
		assertEquals("cc", node().firstValue("B"));
		assertEquals(3, act.game.node.moveNumber);
		vcr(7);   // read-only mode: no delete
		assertEquals("cc", node().firstValue("B"));
		act.setMode(1);
		// In play mode, delete removes the leaf B cc and leaves W bb with no child.
		vcr(7);
		assertEquals("bb", node().firstValue("W"));
		assertNull(node().firstChild());
	}

	@Test
	public void seekBarDraggedToTheEndPassesASetupNode() {
		open("(;SZ[9];B[cc];AW[dd];W[ee])");
		vcr(1);
		ViewPagerVcrSlider pager = act.findViewById(R.id.vpVcr);
		pager.setCurrentItem(1);
		idle();
		snap(act.getWindow().getDecorView());
		SeekBar bar = act.findViewById(R.id.sliderMove);
		// Only two moves count, because the AW node is setup, so the bar's maximum is 2.
		assertEquals(2, bar.getMax());
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float y = at[1] + bar.getHeight() / 2f;
		View root = bar.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 2, y, 0));
		// The finger sweeps in 40 px steps past the bar's right end, so the last progress value is
		// the maximum.
		for (int x = 0; x <= bar.getWidth() + 40; x += 40)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, at[0] + x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + bar.getWidth() + 40, y, 0));
		idle();
		assertEquals("ee", node().firstValue("W"));
		assertEquals(2, act.game.node.moveNumber);
		// Reaching W ee at move 2 means the setup node was passed on the way, as the white stone
		// on dd shows.
		assertEquals(2, stone("dd"));
	}

	@Test
	public void toolPickerReturnsThePickedMode() {
		open("(;SZ[9])");
		assertTrue(goban.getMode() instanceof PlayMoveTool);
		shadowOf(act).clickMenuItem(R.id.action_tool);
		idle();
		Dialog dlg = ShadowDialog.getLatestDialog();
		ItemPickerView picker = findPicker(dlg.getWindow().getDecorView());
		snap(dlg.getWindow().getDecorView());
		// the second cell of the first section ("play": 1, 2)
		float x = picker.gap + (picker.getWidth() - (2 * picker.cellWidth + 3 * picker.gap)) / 2
				+ picker.cellWidth + picker.gap + picker.cellWidth / 2f;
		touch(picker, x, 2 * picker.ascent + 2 * picker.gap + picker.cellHeight / 2f);
		assertFalse(dlg.isShowing());
		// The picked cell closes the dialog and switches the board to the read-only tool.
		assertTrue(goban.getMode() instanceof ReadOnlyTool);
	}

	/**
	 * A depth-first search that returns the first picker it finds, or null.
	 */
	private static ItemPickerView findPicker(View v) {
		if (v instanceof ItemPickerView)
			return (ItemPickerView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ItemPickerView p = findPicker(((ViewGroup) v).getChildAt(i));
				if (p != null)
					return p;
			}
		return null;
	}
}
