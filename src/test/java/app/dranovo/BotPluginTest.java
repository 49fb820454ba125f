/*
 * Robolectric tests for a bot plugin, using BotPluginService installed under the category CAT.
 * open installs the service, lets ActMain load the plugins, then replays the editor intent that
 * openGame starts; attached also picks the bot in the tool picker. The tests play on the board or
 * the bot bar and compare the messages the service recorded, in order, with the stones, nodes and
 * toasts that follow. The last tests drive a LocalGame with no screen and record its replies
 * through a listener.
 */
package app.dranovo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dranovo.stubs.BotPluginService;
import app.dranovo.stubs.PluginInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BotPluginTest {
	static final String CAT = "GOBOT_stub", EMPTY = "(;SZ[19]KM[6.5])";
	BotPluginService bot;
	String id;

	/**
	 * The clock advances 200 ms, so tasks posted with a delay run as well; the bot's answers wait
	 * for this.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

	/** Installs the bot, starts ActMain (whose onResume loads the plugins) and opens sgf as ActMain.openGame does. */
	ActivityController<ActEditor> open(String sgf) {
		bot = PluginInstaller.install(BotPluginService.class, CAT);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		idle();
		// The id is kept for the settings lookups the tests make later.
		main.openGame(id = AppBWGo.getSettings().importGame(sgf));
		return start(shadowOf(main).getNextStartedActivity());
	}

	static ActivityController<ActEditor> start(Intent intent) {
		ActivityController<ActEditor> c = Robolectric.buildActivity(ActEditor.class, intent).setup();
		idle();
		return c;
	}

	/** Opens sgf and picks the bot in the tool picker. */
	ActEditor attached(String sgf) {
		ActEditor ed = open(sgf).get();
		pickBot(picker(ed));
		return ed;
	}

	static void menu(ActEditor ed, int item) {
		ed.onOptionsItemSelected(new RoboMenuItem(item));
		idle();
	}

	/** Opens the tool picker and returns its view from the dialog. */
	static ToolPickerView picker(ActEditor ed) {
		menu(ed, R.id.action_tool);
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static ToolPickerView find(View v) {
		if (v instanceof ToolPickerView) return (ToolPickerView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ToolPickerView p = find(((ViewGroup) v).getChildAt(i));
				if (p != null) return p;
			}
		return null;
	}

	/** Touches the third cell of the play section (play, read-only, then the bot). */
	static void pickBot(ToolPickerView p) {
		// The picker is measured, laid out and drawn by hand before its fields are read.
		p.measure(0, 0);
		p.layout(0, 0, p.getMeasuredWidth(), p.getMeasuredHeight());
		p.draw(new Canvas(Bitmap.createBitmap(p.getMeasuredWidth(), p.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		// Three cells and four gaps are centred across the width, and the third cell's middle is
		// two cells and two gaps further on: width 400, cells 100 and gap 10 give 10 + 30 + 220 +
		// 50 = 310.
		float x = p.gap + (p.getMeasuredWidth() - (3 * p.cellWidth + 4 * p.gap)) / 2 + 2 * (p.cellWidth + p.gap) + p.cellWidth / 2f;
		float y = 2 * p.ascent + 2 * p.gap + p.cellHeight / 2f;
		touch(p, MotionEvent.ACTION_DOWN, x, y);
		touch(p, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps the board point (x, y); the bot's answer waits for idle(). */
	static void tap(ActEditor ed, int x, int y) {
		GobanView g = ed.findViewById(R.id.gobanView1);
		g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
		int[] at = new int[2];
		g.getLocationOnScreen(at);
		float cell = (float) g.getWidth() / ed.game.board.size;
		touch(g, MotionEvent.ACTION_DOWN, at[0] + (x + 0.5f) * cell, at[1] + (y + 0.5f) * cell);
		touch(g, MotionEvent.ACTION_UP, at[0] + (x + 0.5f) * cell, at[1] + (y + 0.5f) * cell);
	}

	/** Presses the bot bar's item (1 the bot-plays pair, 3 status, 4 undo). */
	static void bar(ActEditor ed, int kind) {
		TbxViewBot b = ed.findViewById(R.id.BotTbxView);
		// Selecting the item and finishing the press act as a finger press on the bar.
		b.selectById(kind);
		b.finishPress(false);
		idle();
	}

	static int at(ActEditor ed, int x, int y) { return ed.game.board.stones[x][y]; }

	@Test
	public void pickerListsTheBotAndPickingAttachesIt() {
		ActivityController<ActEditor> c = open(EMPTY);
		ActEditor ed = c.get();
		ToolPickerView p = picker(ed);
		assertEquals(CAT, p.getLabel(100));
		// The picker lists the plugin under id 100, with its label and its bitmap.
		assertEquals(Color.DKGRAY, p.getBitmap(100).getPixel(1, 1));
		pickBot(p);
		assertSame(AppBWGo.instance.findGame(CAT), ed.bot);
		assertEquals(CAT, AppBWGo.getSettings().getBotCategory(id));
		assertEquals(ed.getString(R.string.toast_bot_fmt, "First point"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, ed.findViewById(R.id.BotTbxView).getVisibility());
		// plugins loaded anew while the editor was stopped (a device's query gives new strings): the bot keeps its one item
		c.pause().stop();
		AppBWGo.instance.games = new ArrayList<>(List.of(Plugin.create(new String(CAT))));
		c.restart().start().resume();
		idle();
		// With the plugin list rebuilt from an equal but new string, no second bot item appears at
		// 101.
		assertNull(picker(ed).getLabel(101));
	}

	@Test
	public void reopeningTheGameReattachesTheBot() {
		ActivityController<ActEditor> c = open(EMPTY);
		pickBot(picker(c.get()));
		Intent again = c.get().getIntent();
		c.pause().stop().destroy();
		ActEditor ed = start(again).get();
		assertSame(AppBWGo.instance.findGame(CAT), ed.bot);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.BotTbxView).getVisibility());
	}

	@Test
	public void aPlayedMoveIsSentAndTheBotsAnswerAppears() {
		ActEditor ed = attached(EMPTY);
		tap(ed, 3, 3);
		idle();
		// The first recorded message carries the whole position with black's dd, and the white
		// answer lands on the first empty point, 0,0.
		assertEquals(Arrays.asList("2:S19K6.5:Bdd", "4:null"), bot.received);
		assertEquals(1, at(ed, 3, 3));
		assertEquals(2, at(ed, 0, 0));
	}

	@Test
	public void passAndResignRepliesShowTheirToasts() {
		StringBuilder full = new StringBuilder("(;SZ[5]AB");
		// i / 5 and i % 5 name all 25 points of the 5 board, aa to ee, so the bot has nowhere to
		// play and passes.
		for (int i = 0; i < 25; i++) full.append('[').append((char) ('a' + i / 5)).append((char) ('a' + i % 5)).append(']');
		ActEditor ed = attached(full + ")");
		bar(ed, 1);
		assertEquals(ed.getString(R.string.toast_bot_passes, "First point"), ShadowToast.getTextOfLatestToast());
		assertTrue(ed.game.node.currentNode.isPass());
		// A reply is injected straight into the attached bot.
		ed.bot.onMessage(4, 0, "@r");
		idle();
		assertEquals(ed.getString(R.string.toast_bot_resigns, "First point"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anErrorReplyShowsItsText() {
		ActEditor ed = attached(EMPTY);
		ed.bot.onMessage(3, 1, "Engine crashed");
		idle();
		assertEquals("Engine crashed", ShadowToast.getTextOfLatestToast());
		// An error reply adds no move.
		assertNull(ed.game.node.rootNode.firstChild());
	}

	@Test
	public void botBarPlaysEitherColourNow() {
		ActEditor ed = attached(EMPTY);
		bar(ed, 1);
		assertEquals(1, at(ed, 0, 0));
		bar(ed, 1);
		// The first press has the bot play black at 0,0, the second white at the next empty point,
		// 1,0.
		assertEquals(2, at(ed, 1, 0));
		assertEquals(Arrays.asList("2:S19K6.5:", "3:null", "4:null"), bot.received);
	}

	@Test
	public void botBarAsksStatusAndUndoMakesTheBotReload() {
		ActEditor ed = attached(EMPTY);
		tap(ed, 3, 3);
		idle();
		bar(ed, 3);
		// The status request is the third message, after the two sent for the tap.
		assertEquals("1:null", bot.received.get(2));
		bar(ed, 4);
		// Undo takes back the bot's answer at 0,0.
		assertEquals(0, at(ed, 0, 0));
		tap(ed, 4, 4);
		idle();
		// After the undo, the next move sends the whole line again, now with white on ee.
		assertEquals(Arrays.asList("2:S19K6.5:BddWee", "3:null"), bot.received.subList(3, 5));
	}

	@Test
	public void changeTurnDropsThePendingAnswer() {
		ActEditor ed = attached(EMPTY);
		tap(ed, 3, 3);
		idle();
		tap(ed, 4, 4);
		menu(ed, R.id.action_chg_turn);
		// The third message names ee; the pending answer is dropped, so 1,0 stays empty, and the
		// node gains a PL property.
		assertEquals("4:ee", bot.received.get(2));
		assertEquals(0, at(ed, 1, 0));
		assertEquals(1, at(ed, 4, 4));
		assertNotNull(ed.game.node.currentNode.firstValue("PL"));
	}

	@Test
	public void settingsAboutListsThePlugin() {
		PluginInstaller.install(BotPluginService.class, CAT);
		ActSettings s = Robolectric.buildActivity(ActSettings.class).setup().get();
		Preference about = s.findPreference("aboutDranoVo");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		idle();
		TextView plugins = ShadowDialog.getLatestDialog().findViewById(R.id.haPlugins);
		assertTrue(plugins.getText().toString().contains("Stand-in bot A plain stand-in: plays the first empty point."));
	}

	/** A LocalGame attached to no screen, with its replies recorded as "move x y" lines. */
	LocalGame game(String sgf, List<String> replies) throws Exception {
		if (bot == null) bot = PluginInstaller.install(BotPluginService.class, CAT);
		bot.received.clear();
		GameRecord record = new GameRecord(sgf);
		// The record is put on its last move, and the game is attached with no activity.
		record.goToLastMove();
		LocalGame g = (LocalGame) Plugin.create(CAT);
		g.attach(null, record);
		g.setListener(new LocalGame.GameListener() {
			public void onUpdate() {}
			public void onMove(String error, boolean resign, boolean isBlack, int x, int y) {
				replies.add((isBlack ? "B " : "W ") + x + " " + y);
			}
			public void onBusyChanged(boolean busy) {}
		});
		return g;
	}

	@Test
	public void importStringHoldsTheLastSetupPositionThenTheMoves() throws Exception {
		game("(;SZ[19]KM[6.5]AB[dp][pd];W[dd];B[])", new ArrayList<>()).reportMove(false, null);
		idle();
		assertEquals(Arrays.asList("2:S19K6.5:BdpBpdWddB@p", "4:null"), bot.received);
		game("(;SZ[9]KM[x];B[aa];W[bb];AB[cc]AE[aa];W[dd])", new ArrayList<>()).reportMove(true, null);
		idle();
		// A komi that is not a number becomes 0, and the later setup node with AB cc and AE aa
		// drops black's aa from the string while bb and dd stay.
		assertEquals("2:S9K0:WbbBccWdd", bot.received.get(0));
	}

	@Test
	public void aReplyForTheWrongTurnIsDropped() throws Exception {
		List<String> replies = new ArrayList<>();
		LocalGame g = game(EMPTY, replies);
		g.reportMove(true, null);
		idle();
		g.reportMove(false, null);
		// ignoreNextMove right after the request drops the white reply, so only black's 0,0 is
		// recorded.
		g.ignoreNextMove();
		idle();
		assertEquals(Arrays.asList("B 0 0"), replies);
		g.reportMove(false, null);
		idle();
		// A fresh request after that is answered normally.
		assertEquals(Arrays.asList("B 0 0", "W 2 0"), replies);
	}
}
