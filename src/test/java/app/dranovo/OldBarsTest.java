/*
 * Drives two toolbar views inside Robolectric activities by sending synthetic touches, clicking
 * popup entries and reading back what each bar reports. layOut builds an activity that has been
 * set up, makes the bar its content view and routes every pick into the shared picks list. Each
 * pick is stored as its id, with "/tap" added when the listener's flag is set, so assertions
 * compare against picks in the order they happened. tap, pickIcon and pickOverflow drain the main
 * looper afterwards so that posted popups, relayouts and listener calls have run before the next
 * check.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The older bars, each laid out in an activity: taps, icon menus and the overflow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldBarsTest {
	/**
	 * JUnit makes a new test instance for each test method, so picks never carries entries over
	 * from another test.
	 */
	final List<String> picks = new ArrayList<>();

	/**
	 * Runs every task queued on the main looper, so work posted by the views has finished before
	 * the caller goes on.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	<T extends TouchButtonBar> T layOut(java.util.function.Function<Activity, T> make) {
		// setup() takes the activity through create, start and resume, so the bar is attached to a
		// live window once setContentView and idle have run.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		T bar = make.apply(a);
		a.setContentView(bar);
		bar.setOnActionPickedListener((id, tap) -> picks.add(id + (tap ? "/tap" : "")));
		idle();
		return bar;
	}

	/** Presses and releases the bar's item of this kind at its middle. */
	static void tap(TouchButtonBar bar, int kind) {
		for (BarItem item : bar.items)
			if (item.kind == kind) {
				// Scales the item's midpoint by view width over bitmap width, treating item bounds
				// as bitmap coordinates; when the view is at least as wide as the bitmap the
				// factor is 1. Example: an item at 100..140 in an 800 px bitmap on a 400 px view
				// gives 120 * 400 / 800 = 60.
				float x = (item.left + item.right) / 2 * bar.getWidth() / Math.max(bar.getWidth(), bar.getBmpW());
				// A down followed by an up at the same point, each stamped with the current
				// uptime, makes a single tap with no move events.
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
					long t = SystemClock.uptimeMillis();
					MotionEvent e = MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0);
					bar.dispatchTouchEvent(e);
					e.recycle();
				}
				idle();
				return;
			}
		// Fails loudly rather than passing silently when no item of that kind exists.
		throw new AssertionError("no item " + kind);
	}

	/**
	 * Returns the popup shown most recently anywhere in the application, so helpers see whichever
	 * drop-down or overflow opened last.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps entry i of the open icon drop-down. */
	static void pickIcon(int i) {
		PopupWindow w = popup();
		assertTrue(w.isShowing());
		((ViewGroup) w.getContentView()).getChildAt(i).performClick();
		idle();
	}

	static ListView overflowList() {
		// Searches from the root of the popup's content view, so the list is found even when it
		// sits below other views.
		return OnlinePlayTest.find(popup().getContentView().getRootView(), ListView.class);
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()));
		return out;
	}

	static void pickOverflow(ListView list, String title) {
		// Entries are found by visible title, and the first entry with that title is clicked.
		int i = titles(list).indexOf(title);
		// Builds a row view and passes i as both position and id, which covers listeners that read
		// either one.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	@Test
	public void gameBarReportsButtonsMenuAndOverflowPicksAndFollowsTheMode() {
		TbxViewTbGame bar = layOut(a -> new TbxViewTbGame(a, null));
		tap(bar, 6);
		tap(bar, 7);                                  // no game: submit is not pickable
		assertEquals(List.of("6/tap"), picks);
		assertEquals(12, bar.getMode());
		tap(bar, 11);
		// Tapping the menu button opens a popup and adds no pick of its own.
		assertTrue(picks.size() == 1 && popup().isShowing());
		pickIcon(1);
		assertFalse(popup().isShowing());
		// Choosing entry 1 reports that entry's id as a tap and also switches the bar's mode to
		// it.
		assertEquals(List.of("6/tap", "13/tap"), picks);
		assertEquals(13, bar.getMode());
		tap(bar, 6);                                  // estimating: pass is off
		assertEquals(2, picks.size());

		// With a game attached, the bar judges whether the submit item is pickable against the
		// game's move number.
		GameRecord game = new GameRecord(9);
		bar.setGameRef(game, game.node.moveNumber);
		bar.setScoring(true);
		assertEquals(14, bar.getMode());
		assertEquals(16, bar.getState());
		assertTrue(bar.isPickable(7));               // scoring submits at the loaded move
		bar.setScoring(false);
		assertEquals(12, bar.getMode());
		assertFalse(bar.isPickable(7));              // play submits one move past it
		// Asking for the scoring mode directly while not scoring leaves the mode at 12.
		bar.setMode(14);
		assertEquals(12, bar.getMode());

		// The second call replaces the first, so only "Server" heads the overflow list.
		bar.setInfoItem("Old", null, null);
		bar.setInfoItem("Server", null, null);
		tap(bar, 0);
		ListView list = overflowList();
		assertEquals(List.of("Server", "Game info", "Joseki dictionary", "Resign", "Save SGF", "Settings"), titles(list));
		// Overflow choices are reported as taps, the same way as buttons.
		pickOverflow(list, "Resign");
		assertEquals("4/tap", picks.get(picks.size() - 1));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void topBarModeMenuSwapsTheToolSlotAndDynamicItemsDisableTools() {
		TbxViewTop bar = layOut(a -> new TbxViewTop(a, null));
		tap(bar, 7);                                  // pass waits for setShowing
		assertTrue(picks.isEmpty());
		bar.setShowing(true);
		tap(bar, 7);
		tap(bar, 16);
		pickIcon(3);
		assertEquals(List.of("7/tap", "20/tap"), picks);
		assertEquals(9, bar.getMode());
		assertEquals(8, bar.getState());

		tap(bar, 8);
		pickIcon(1);                                  // review: hint replaces the tool menu
		assertEquals(10, bar.getMode());
		assertTrue(bar.items.contains(bar.findItem(30)) && bar.findItem(11) == null);
		assertFalse(bar.findItem(16).enabled);

		// The returned id is the value that selectButton later reports through the listener.
		int bot = bar.addDynamicItem(android.graphics.BitmapFactory.decodeResource(bar.getResources(), R.drawable.btn_bot_b), "bot", null);
		// The overflow is taken to be the last item; its right edge must stay put when the mode
		// slot narrows.
		BarItem mode = null, overflow = bar.items.get(bar.items.size() - 1);
		for (BarItem item : bar.items)
			if (item.kind == 8)
				mode = item;
		float end = overflow.right;
		// Selecting from code reports the bare id with no "/tap" suffix.
		bar.selectButton(bot);
		assertEquals(bot + "", picks.get(picks.size() - 1));
		idle();                                       // the 48 px bot icon takes the 64 px mode slot
		assertEquals(48, mode.right - mode.left, 0.5f);
		assertEquals(end, overflow.right, 0.5f);
		assertFalse(bar.findItem(30).enabled);
		// The selected dynamic item's label becomes the bar's state argument.
		bar.setLabel(bot, "GnuGo");
		assertEquals("GnuGo", bar.getStateArg());
		bar.addTextItem("Style", null, "st", null);
		// Clearing puts the mode back to 9 rather than the 10 chosen from the menu, and restores
		// the tool entries listed in the overflow below.
		bar.clearDynamicItems();
		assertEquals(9, bar.getMode());
		tap(bar, 0);
		assertEquals(List.of("Game info", "Change turn", "Make main line", "Joseki dictionary", "New game", "Open SGF file",
				"Save SGF", "Settings"), titles(overflowList()));
	}
}
