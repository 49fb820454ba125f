/*
 * Robolectric tests, drawn with native graphics, that drive the joseki browser screen
 * ActJosekiView and the dictionary record behind it. Each screen test calls open with an "ID"
 * extra, idles the main looper, and then works the screen through board taps, VCR buttons and
 * toolbar items. It checks the comment text, the status bar fields and the branch letters the
 * board renderer draws. Board points pass between helpers as {column, row} indices from 0 to 18,
 * converted to and from pixels through the renderer, which is read by reflection. A path saved
 * under "jln_" plus the ID lets a test start at a chosen node.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The joseki dictionary (assets KJD1.sgf + KJD2.sgf) browsed in ActJosekiView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JosekiTest {
	/** Path of B[oa], the capture after two tenukis in the 3-3 invasion line. */
	private static final String CAPTURE_PATH = "0,0,0,1,0,0,0,0,0,1,0,0,0";
	/**
	 * Set by open and replaced on each call, so every helper below works on the screen opened
	 * last; none of them may run before open.
	 */
	private ActivityController<ActJosekiView> ctl;
	private ActJosekiView act;
	private GobanView goban;

	/** Opens the screen with the given ID, as ActMain (ID "ActMainId") and the editor (its game id) do. */
	private void open(String id) {
		// The ID extra picks which saved node and orientation are restored, as the reopening test
		// shows for "ActMainId" and a game id.
		Intent intent = new Intent(AppBWGo.instance, ActJosekiView.class).putExtra("ID", id);
		// setup() runs create, start, resume and the first layout, so the goban has a width before
		// letters() reads it.
		ctl = Robolectric.buildActivity(ActJosekiView.class, intent).setup();
		act = ctl.get();
		// Runs the work posted during startup, so the comment and status bar are filled in before
		// any assertion reads them.
		idle();
		goban = act.findViewById(R.id.gobanView);
	}

	/**
	 * Runs every task that is due on the main looper now, without moving the clock forward.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private String comment() { return ((TextView) act.findViewById(R.id.etComment)).getText().toString(); }

	private String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }

	private boolean shown(int id) { return act.findViewById(id).getVisibility() == View.VISIBLE; }

	private void vcr(int id) {
		// In the tests below, index 1 returns to the root, 2 steps back, 3 steps one move down, 4
		// jumps ahead, 5 and 6 switch between siblings and 7 plays tenuki; finishPress(false) ends
		// the press as a plain release.
		act.vcrView.selectById(id);
		act.vcrView.finishPress(false);
		idle();
	}

	private void menu(int id) {
		((Toolbar) act.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Draws the board and returns each branch letter the renderer draws, with its screen point {column, row}. */
	private Map<String, int[]> letters() throws Exception {
		// The view draws once into a square bitmap first, so the renderer's state matches what the
		// view shows before drawBoard is called on its own.
		Bitmap bmp = Bitmap.createBitmap(goban.getWidth(), goban.getWidth(), Bitmap.Config.ARGB_8888);
		goban.draw(new Canvas(bmp));
		BoardRenderer r = (BoardRenderer) field(goban, "renderer");
		Map<String, int[]> map = new HashMap<>();
		// This Canvas overrides only drawText, so each string the renderer draws is recorded with
		// x and y mapped back to board indices; if one letter is drawn twice, only its last point
		// is kept.
		r.drawBoard(new Canvas(bmp) {
			@Override public void drawText(String text, float x, float y, Paint paint) {
				map.put(text, new int[] { r.toBoardIndex(x), r.toBoardIndex(y) });
			}
		});
		return map;
	}

	/** A finger put down on screen point (col, row) of the board, held 200 ms and lifted. */
	private void tap(int[] p) throws Exception {
		BoardRenderer r = (BoardRenderer) field(goban, "renderer");
		int[] at = new int[2];
		goban.getLocationOnScreen(at);
		// toPixel gives a point inside the view, and adding the view's screen origin turns it into
		// the screen coordinates the touch events carry.
		float x = at[0] + r.toPixel(p[0]), y = at[1] + r.toPixel(p[1]);
		long t = SystemClock.uptimeMillis();
		goban.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock 200 ms between down and up makes the touch a held press rather than
		// an instant one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The up event keeps t as its down time, so both events belong to one gesture.
		goban.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * The two assets join into one tree from the empty board whose comments use the six words a flip
	 * rewrites only as whole words, and which has pass (tenuki) children.
	 */
	@Test
	public void assetsJoinIntoOneDictionaryFitForTheFlips() {
		GameRecord kjd = AppBWGo.getJosekiRecord();
		assertEquals(19, kjd.board.size);
		// A single root means both assets hang under one tree.
		assertEquals(1, kjd.roots.size());
		SgfNode root = kjd.node.rootNode;
		// In SGF coordinates "pd" is column 15 and row 3, counted from 0; the first continuation
		// is "pd" and the second is "qd".
		assertEquals("pd", root.firstChild().firstValue("B"));
		assertEquals("qd", root.nextSiblingOf(root.firstChild()).firstValue("B"));
		// walk asserts the comment rules at every node and returns the pass count, which must be 5
		// over the whole tree.
		assertEquals(5, walk(root));
	}

	/** Assets that cannot be read give the error toast and an empty 19x19 board. */
	@Test
	public void unreadableAssetsGiveTheErrorAndAnEmptyBoard() {
		AssetManager none = new AssetManager();
		// The app's base context is replaced by a wrapper whose getAssets returns an AssetManager
		// with no assets, so reading both files fails.
		ReflectionHelpers.setField(AppBWGo.instance, "mBase", new ContextWrapper(AppBWGo.instance.getBaseContext()) {
			@Override public AssetManager getAssets() { return none; }
		});
		// The static "board" field is cleared before the call and again after it, so this read
		// does not start from a record held there and does not leave the empty record behind.
		ReflectionHelpers.setStaticField(AppBWGo.class, "board", null);
		GameRecord g = AppBWGo.getJosekiRecord();
		ReflectionHelpers.setStaticField(AppBWGo.class, "board", null);
		assertEquals(AppBWGo.instance.getString(R.string.err_rd_jodic), ShadowToast.getTextOfLatestToast());
		assertEquals(19, g.board.size);
		assertTrue(g.node.rootNode.firstChild() == null);
	}

	/** Checks every comment below n and returns how many pass nodes there are. */
	private static int walk(SgfNode n) {
		String c = n.firstValue("C");
		// A node without a comment fails here, and so does a comment with a run of four equal
		// letters from a to l.
		assertTrue(c != null && !c.matches("(?s).*([a-l])\\1{3}.*"));
		// Words are the letter runs between non-letters. Each word must either be one of the six
		// words or contain none of them, so a word such as "topside" fails.
		for (String w : c.split("[^A-Za-z]+"))
			assertTrue(w, w.matches("Black|White|left|right|top|bottom") || !w.matches(".*(Black|White|left|right|top|bottom).*"));
		int passes = n.isPass() ? 1 : 0;
		// Children are walked through firstChild and then nextSiblingOf, asked of the parent.
		for (SgfNode k = n.firstChild(); k != null; k = n.nextSiblingOf(k)) passes += walk(k);
		return passes;
	}

	@Test
	public void tapOnALetteredContinuationGoesDownTheTree() throws Exception {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.openJoseki();
		// The joseki item in ActMain starts this screen with the "ID" extra "ActMainId", and the
		// test opens the screen with that same value.
		Intent fromMain = shadowOf(main).getNextStartedActivity();
		assertEquals("ActMainId", fromMain.getStringExtra("ID"));
		open(fromMain.getStringExtra("ID"));
		assertTrue(comment().startsWith("A small joseki dictionary."));
		Map<String, int[]> l = letters();
		assertEquals(2, l.size());
		// The letter "b" sits at {16, 3}, the point "qd": q is index 16 and d is index 3. Tapping
		// it therefore plays the second root child.
		assertEquals(16, l.get("b")[0]);
		assertEquals(3, l.get("b")[1]);
		tap(l.get("b"));
		assertEquals("Black takes the 3-4 point in the top right corner.", comment());
		assertEquals("Move 1", text(R.id.sbMoveNoScore));
		tap(letters().get("a"));
		assertTrue(comment().startsWith("White approaches from the left"));
		// After "a", the position has exactly one lettered continuation.
		assertEquals(Set.of("a"), letters().keySet());
	}

	@Test
	public void aLeafRefusesTheTouchWithItsToast() throws Exception {
		// Saving the comma-separated path under "jln_ActMainId" makes the screen open at that
		// node. The node has no children, so any tap only shows the toast and leaves the comment
		// as it was.
		AppBWGo.getPrefs().edit().putString("jln_ActMainId", "0,0,1,0,1").apply();
		open("ActMainId");
		assertTrue(comment().startsWith("Black plays elsewhere (tenuki). White can press"));
		tap(new int[] { 3, 3 });
		assertEquals("No more moves", ShadowToast.getTextOfLatestToast());
		assertTrue(comment().startsWith("Black plays elsewhere (tenuki). White can press"));
	}

	@Test
	public void vcrStepsJumpsAndSwitchesSiblings() {
		open("ActMainId");
		// Each vcr call changes the node at once, so every comment check reads the node that the
		// step before it reached.
		vcr(3);
		assertTrue(comment().startsWith("Black takes the 4-4 point"));
		vcr(3);
		assertTrue(comment().startsWith("White approaches low"));
		vcr(6);
		assertEquals("White invades the 3-3 point at once.", comment());
		vcr(5);
		assertTrue(comment().startsWith("White approaches low"));
		vcr(4);
		assertTrue(comment().startsWith("White extends two spaces"));
		assertEquals("Move 6", text(R.id.sbMoveNoScore));
		vcr(2);
		assertTrue(comment().startsWith("Black blocks at the 3-3 point"));
		vcr(1);
		assertTrue(comment().startsWith("A small joseki dictionary."));
		assertEquals("", text(R.id.sbMoveNoScore));
	}

	@Test
	public void tenukiPlaysThePassChildOnlyWhereThereIsOne() {
		open("ActMainId");
		// The root has no pass child, so tenuki there leaves the root shown. Two steps down there
		// is one, and playing it shows "Tenuki (move 3)" with White to move.
		vcr(7);
		assertTrue(comment().startsWith("A small joseki dictionary."));
		vcr(3);
		vcr(3);
		vcr(7);
		assertTrue(comment().startsWith("Black plays elsewhere (tenuki) and leaves"));
		assertEquals("Tenuki (move 3)", text(R.id.sbMoveNoScore));
		assertTrue(shown(R.id.sbTurnWhite));
		assertFalse(shown(R.id.sbTurnBlack));
	}

	@Test
	public void statusShowsTurnCapturesAndMoveNumberForEitherColourView() {
		// CAPTURE_PATH opens at move 11, where Black has taken one stone.
		AppBWGo.getPrefs().edit().putString("jln_ActMainId", CAPTURE_PATH).apply();
		open("ActMainId");
		assertTrue(comment().startsWith("Black captures one stone."));
		assertEquals("Move 11", text(R.id.sbMoveNoScore));
		// Black's capture count is shown with a trailing space and White's without one, whichever
		// colour is swapped.
		assertEquals("1 ", text(R.id.sbCapBlack));
		assertEquals("0", text(R.id.sbCapWhite));
		assertTrue(shown(R.id.sbTurnWhite));
		// The colour swap exchanges the two capture counts, flips the turn marker and rewrites
		// "Black" and "White" in the comment.
		menu(R.id.action_flip_bw);
		assertEquals("0 ", text(R.id.sbCapBlack));
		assertEquals("1", text(R.id.sbCapWhite));
		assertTrue(shown(R.id.sbTurnBlack));
		assertTrue(comment().startsWith("White captures one stone. The Black corner"));
		// One step back is the tenuki at move 10, before the capture, so both counts read 0 and
		// White is to move again.
		vcr(2);
		assertEquals("Tenuki (move 10)", text(R.id.sbMoveNoScore));
		assertEquals("0 ", text(R.id.sbCapBlack));
		assertEquals("0", text(R.id.sbCapWhite));
		assertTrue(shown(R.id.sbTurnWhite));
	}

	/**
	 * Every orientation of the 16: the comment's corner words name the corner where the continuation's
	 * letter is drawn, its colour word follows the swap, the diagonal icon names the diagonal that the
	 * next transpose mirrors the board across, and the letter still leads to its move.
	 */
	@Test
	public void flipsMoveTheBoardAndRewriteTheCommentWords() throws Exception {
		open("ActMainId");
		tap(letters().get("a"));
		int[] ids = { R.id.action_flip_h, R.id.action_flip_v, R.id.action_flip_d, R.id.action_flip_bw };
		Set<String> seen = new HashSet<>();
		// The loop visits all 16 on/off combinations of the four toggles in Gray-code order, so
		// each step changes exactly one bit, and that bit's index picks the menu item. For state
		// 2, gray is 3 and the previous gray is 1; their XOR is 2, which has one trailing zero, so
		// ids[1] (flip_v) is pressed.
		for (int state = 0; state < 16; state++) {
			int gray = state ^ (state >> 1);
			if (state > 0) menu(ids[Integer.numberOfTrailingZeros(gray ^ ((state - 1) ^ ((state - 1) >> 1)))]);
			int[] b = letters().get("a");
			// Bit 3 is the toggle pressed through ids[3], the colour swap.
			boolean swapped = (gray & 8) != 0;
			String expect = (swapped ? "White" : "Black") + " takes the 4-4 point (star point) in the ";
			String words = comment().substring(expect.length());
			assertTrue(comment(), comment().startsWith(expect));
			// Rows 0 to 8 count as the top half and columns 0 to 8 as the left half.
			assertTrue(comment(), words.contains(b[1] < 9 ? "top" : "bottom"));
			assertTrue(comment(), words.contains(b[0] < 9 ? "left" : "right"));
			// Only the eight board symmetries move the letter and the colour swap does not, so the
			// 16 states give 8 distinct points.
			seen.add(b[0] + "," + b[1]);
			int diagIcon = shadowOf(((Toolbar) act.findViewById(R.id.toolbar)).getMenu()
					.findItem(R.id.action_flip_d).getIcon()).getCreatedFromResId();
			menu(R.id.action_flip_d);
			int[] t = letters().get("a");
			// With icon d1 the transpose swaps column and row. With d2 it mirrors across the other
			// diagonal, so {16, 3} becomes {15, 2}.
			if (diagIcon == R.drawable.action_flip_d1) {
				assertEquals(b[1] + "," + b[0], t[0] + "," + t[1]);
			} else {
				assertEquals(R.drawable.action_flip_d2, diagIcon);
				assertEquals((18 - b[1]) + "," + (18 - b[0]), t[0] + "," + t[1]);
			}
			// A second transpose undoes the first, so the Gray-code walk carries on from the state
			// it reached.
			menu(R.id.action_flip_d);
		}
		assertEquals(8, seen.size());
		// In the last state, 15, gray is 8, so only the colour swap is on. The continuation's own
		// "White invades…" comment therefore reads "Black invades…".
		tap(letters().get("b"));
		assertEquals("Black invades the 3-3 point at once.", comment());
	}

	@Test
	public void reopeningWithTheSameIdRestoresPositionAndOrientation() throws Exception {
		open("ActMainId");
		vcr(3);
		// flip_h moves the right corner to the left, and flip_bw makes the comment's "Black" read
		// "White".
		menu(R.id.action_flip_h);
		menu(R.id.action_flip_bw);
		String shownComment = comment();
		assertEquals("White takes the 4-4 point (star point) in the top left corner.", shownComment);
		ctl.pause().stop().destroy();
		// A new game id has its own saved node and orientation, so it opens at the root and
		// unflipped.
		String gameId = AppBWGo.getSettings().saveNewGame(new GameRecord(19));
		open(gameId);
		assertTrue(comment().startsWith("A small joseki dictionary."));
		assertFalse(goban.isFlipH() || goban.isColorSwapped());
		vcr(3);
		vcr(3);
		ctl.pause().stop().destroy();
		open("ActMainId");
		// Reopening with "ActMainId" restores both its node and its two flips, untouched by the
		// steps taken under the game id.
		assertEquals(shownComment, comment());
		assertTrue(goban.isFlipH() && goban.isColorSwapped() && !goban.isFlipV() && !goban.isTransposed());
		ctl.pause().stop().destroy();
		open(gameId);
		// The game id kept its own node, two steps down.
		assertTrue(comment().startsWith("White approaches low from the right side."));
	}

	@Test
	public void tappingTheCommentInPortraitHidesAndShowsTheBars() {
		open("ActMainId");
		View comment = act.findViewById(R.id.etComment);
		// In portrait, each tap on the comment toggles the VCR bar, the status bar and the line
		// between them, through an animation.
		comment.performClick();
		endAnimation();
		assertEquals(View.GONE, act.vcrView.getVisibility());
		assertEquals(View.GONE, act.statusBar.getVisibility());
		assertEquals(View.GONE, act.horzLine0.getVisibility());
		comment.performClick();
		endAnimation();
		assertEquals(View.VISIBLE, act.vcrView.getVisibility());
		assertEquals(View.VISIBLE, act.statusBar.getVisibility());
		assertEquals(View.VISIBLE, act.horzLine0.getVisibility());
	}

	/** Runs the bars' animation to its end, as the frames drawn on a device would. */
	private void endAnimation() {
		// The bars' animation is read from vcrView. The first getTransformation call starts it
		// now, and the second, past its duration hint, ends it, so the visibility set when it ends
		// is applied.
		Animation a = act.vcrView.getAnimation();
		Transformation t = new Transformation();
		a.getTransformation(SystemClock.uptimeMillis(), t);
		a.getTransformation(SystemClock.uptimeMillis() + a.computeDurationHint() + 1, t);
		idle();
	}
}
