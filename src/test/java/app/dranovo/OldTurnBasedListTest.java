/*
 * Exercises the turn-based games list activity against ServerPluginService, which keeps each
 * request it receives as "code:argument" in a shared list. Each test seeds the server through
 * OnlinePlayTest, starts the activity with the category extra and drains the main looper. It then
 * reads tab titles, list rows, started intents, dialogs and toasts. Request checks use since(n),
 * where n is the number of requests made before the step being checked. For example, since(2)
 * skips the two requests of the initial load. The tests run with the RealTabHost and RealTabSpec
 * shadows.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dranovo.stubs.RealTabHost;
import app.dranovo.stubs.RealTabSpec;
import app.dranovo.stubs.ServerPluginService;

/** The older turn-based list, started by an explicit intent against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { RealTabHost.class, RealTabSpec.class })
public class OldTurnBasedListTest {

	@Before
	public void seed() {
		// Reuses the other test's seeding, so every test here starts from the same games and
		// messages on the server.
		new OnlinePlayTest().seed();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static Intent intent() {
		// "C" carries the category to load; intents to the game screen are expected to carry the
		// same value back.
		return new Intent(AppBWGo.instance, ActTurnBasedListGames.class).putExtra("C", OnlinePlayTest.CAT);
	}

	static ActivityController<ActTurnBasedListGames> start() {
		// setup() runs create through resume, and idle then lets the server callbacks deliver
		// their lists before any check.
		ActivityController<ActTurnBasedListGames> c = Robolectric.buildActivity(ActTurnBasedListGames.class, intent()).setup();
		idle();
		return c;
	}

	static String title(Activity a, int tab) {
		TabWidget w = a.findViewById(android.R.id.tabs);
		// Reads the title view inside the tab's child, so the bracketed count is part of the
		// returned text.
		return ((TextView) w.getChildAt(tab).findViewById(android.R.id.title)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(ListView list, int i) {
		// Rows are maps; the helpers here read the COL, OPP and RNK keys.
		return (Map<String, Object>) list.getAdapter().getItem(i);
	}

	/** Each row as "opponent result", with b or w for the user's colour. */
	static List<String> rows(ActTurnBasedListGames a, ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<String, Object> r = row(list, i);
			// Colour is matched by reference against the activity's own bitmaps, so any other
			// bitmap, such as a message icon, shows as "?".
			out.add((r.get("COL") == a.blackButtonBitmap ? "b " : r.get("COL") == a.whiteButtonBitmap ? "w " : "? ")
					+ r.get("OPP") + " " + r.get("RNK"));
		}
		return out;
	}

	static void click(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	static List<String> since(int n) {
		// subList gives a view of the requests from index n to the current end.
		return ServerPluginService.requests.subList(n, ServerPluginService.requests.size());
	}

	@Test
	public void tabsFillFromTheServer() {
		ActTurnBasedListGames a = start().get();
		// The first load makes exactly these two requests, in this order, neither with an
		// argument.
		assertEquals(List.of("3:null", "5:null"), since(0));
		assertEquals("My turn [3]", title(a, 0));
		assertEquals("All games [4]", title(a, 1));
		assertEquals("Messages [1]", title(a, 2));
		assertEquals(List.of("b Ann ", "b Bob ", "w Dan "), rows(a, a.gamesListView1));
		assertEquals(List.of("b Ann ", "b Bob ", "w Cy W+R", "w Dan "), rows(a, a.gamesListView2));
		assertEquals(List.of("? Hello 2024-05-01"), rows(a, a.messagesListView));
		// A message that has not been read uses the message button bitmap.
		assertSame(a.msgButtonBitmap, row(a.messagesListView, 0).get("COL"));
		assertEquals(View.GONE, a.emptyView1.getVisibility());
		assertEquals(View.GONE, a.messagesEmptyView.getVisibility());
		assertFalse(((ProgressBar) a.findViewById(R.id.horzProgressBar)).isIndeterminate());
		assertEquals(6, a.tbxView.items.size());
	}

	@Test
	public void gameRowsOpenTheGameScreenWithTheirTab() {
		ActTurnBasedListGames a = start().get();
		click(a.gamesListView1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ActTurnBasedGame.class.getName(), i.getComponent().getClassName());
		assertEquals(OnlinePlayTest.CAT, i.getStringExtra("C"));
		// M is true when the row comes from the first tab and false from the all-games tab.
		assertTrue(i.getBooleanExtra("M", false));
		// G puts the clicked game first and then the rest of that tab in list order: row 1 of
		// g1,g2,g4 gives g2,g1,g4.
		assertEquals("g2,g1,g4", i.getStringExtra("G"));
		// S has one character for each game in G.
		assertEquals("100", i.getStringExtra("S"));
		click(a.gamesListView2, 2);
		i = shadowOf(a).getNextStartedActivity();
		assertFalse(i.getBooleanExtra("M", true));
		assertEquals("g3,g1,g2,g4", i.getStringExtra("G"));
		assertEquals("0010", i.getStringExtra("S"));
	}

	@Test
	public void messageRowShowsTheMessageAndTurnsOpened() {
		ActTurnBasedListGames a = start().get();
		click(a.messagesListView, 0);
		// Opening a message sends a single request carrying its id, the first one after the
		// initial two.
		assertEquals("2:m1", since(2).get(0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", ((TextView) d.findViewById(R.id.tbMsgFrom)).getText().toString());
		assertEquals("2024-05-01", ((TextView) d.findViewById(R.id.tbMsgSubject)).getText().toString());
		assertEquals("Welcome", ((TextView) d.findViewById(R.id.tbMsgText)).getText().toString());
		assertEquals(OnlinePlayTest.HOME + "game/k7", OnlinePlayTest.link(d));
		// Once shown, the row switches to the opened bitmap.
		assertSame(a.msgOpenBitmap, row(a.messagesListView, 0).get("COL"));
	}

	@Test
	public void barReloadsOpensThePageAndTheServerSettings() {
		ActivityController<ActTurnBasedListGames> c = start();
		ActTurnBasedListGames a = c.get();
		click(a.messagesListView, 0);
		// The added game lets the reload show a count one higher than before.
		ServerPluginService.addGame("g5", "Eve", true, true, OnlinePlayTest.G1);
		// Reloading repeats the two list requests, and the messages row is rebuilt with the unread
		// bitmap.
		OldBarsTest.tap(a.tbxView, 3);
		assertEquals(List.of("3:null", "5:null"), since(3));
		assertEquals("All games [5]", title(a, 1));
		assertSame(a.msgButtonBitmap, row(a.messagesListView, 0).get("COL"));
		OldBarsTest.tap(a.tbxView, 1);
		assertEquals(OnlinePlayTest.HOME, shadowOf(a).getNextStartedActivity().getDataString());
		// This bar item sends one request with no argument.
		OldBarsTest.tap(a.tbxView, 2);
		assertEquals(List.of("1:null"), since(5));
		// Stopping and coming back to the activity triggers the same two-request load again.
		c.pause().stop();
		c.restart().start().resume();
		idle();
		assertEquals(List.of("3:null", "5:null"), since(6));
	}

	@Test
	public void comingBackFromAGameReloads() {
		ActivityController<ActTurnBasedListGames> c = start();
		click(c.get().gamesListView1, 0);
		Intent game = shadowOf(c.get()).getNextStartedActivity();
		c.pause().stop();
		// The server changes while the activity is stopped, so only a fresh load can show the
		// lower count.
		ServerPluginService.findGame("g1").myTurn = false;
		c.restart().start();
		// The game screen's result is delivered before resume, which is the order Android uses
		// when returning to an activity.
		shadowOf(c.get()).receiveResult(game, Activity.RESULT_CANCELED, null);
		c.resume();
		idle();
		assertEquals(List.of("3:null", "5:null"), since(2));
		assertEquals("My turn [2]", title(c.get(), 0));
	}

	@Test
	public void errorsShowInTheListsAndAsAToast() {
		ActTurnBasedListGames a = start().get();
		// Puts the activity into its loading state first, so the callbacks below arrive as they
		// would after a request.
		a.setLoading(true, null, true, true);
		// A non-null first argument is taken as the error text, which fills the empty views of
		// both game lists.
		new ServerCallback(a).onGameList("Server down", null, null, null, null, null);
		new ServerCallback(a).onInboxMessage("No message m9", null, null);
		idle();
		assertEquals("Server down", a.emptyView1.getText().toString());
		assertEquals("Server down", a.emptyView2.getText().toString());
		assertEquals(View.VISIBLE, a.emptyView2.getVisibility());
		// After an error the tab title carries no count.
		assertEquals("My turn", title(a, 0));
		// An inbox error is shown as a toast.
		assertEquals("No message m9", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyServerShowsTheEmptyTexts() {
		// Clearing after the seed leaves the server with no games and no messages.
		ServerPluginService.clear();
		ActTurnBasedListGames a = start().get();
		assertEquals("My turn [0]", title(a, 0));
		assertEquals("Messages [0]", title(a, 2));
		assertEquals(View.VISIBLE, a.emptyView1.getVisibility());
		assertEquals("No games on your turn", a.emptyView1.getText().toString());
		assertEquals("No messages", a.messagesEmptyView.getText().toString());
	}

	@Test
	public void barIsMeasuredAgainOnceItHasItsButtons() {
		ActivityController<ActTurnBasedListGames> c = Robolectric.buildActivity(ActTurnBasedListGames.class, intent());
		c.create().start();
		View decor = c.get().getWindow().getDecorView();
		// The decor is measured and laid out by hand before resume, while the bar has no buttons
		// yet.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		// At this first layout the bar has zero height.
		assertEquals(0, c.get().tbxView.getHeight());
		idle();
		c.resume().visible();
		idle();
		// After the looper runs and the activity becomes visible, the bar has been measured again
		// and is 48 px tall.
		assertEquals(48, c.get().tbxView.getHeight());
	}
}
