/*
 * Robolectric tests that open the settings screen from ActMain's menu and click each preference
 * row. Each test then checks the stored preference value, the row summary and what the editor or
 * app does with that value. Most tests follow the same path: startSettings, then click and the
 * dialog helpers to change a value, then startEditor or the app instance to see the stored value
 * applied. Preferences are shared across tests through AppBWGo.getPrefs().
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dranovo.stubs.BotPluginService;
import app.dranovo.stubs.PluginInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by each test through startSettings; click reads its list view and preferences.
	 */
	private ActSettings act;
	/**
	 * The app-wide preferences, read in setUp so tests can write keys directly and check what the
	 * dialogs stored.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs the queued main-looper tasks so clicks, dialogs and started activities settle before
	 * the next assertion.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Opens the settings as ActMain's settings menu item does. */
	private ActSettings startSettings() {
		// setup() runs the full create, start and resume cycle, so the menu exists before the
		// click.
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		// The settings screen is started with the exact intent ActMain fired, so any extras it
		// adds reach ActSettings.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActSettings s = Robolectric.buildActivity(ActSettings.class, intent).setup().get();
		idle();
		// Clears dialogs recorded so far, so getLatestDialog in later clicks only sees dialogs
		// opened by the test.
		ShadowDialog.reset();
		return s;
	}

	@Before
	public void setUp() {
		prefs = AppBWGo.getPrefs();
	}

	/** Clicks the preference's row in the settings list; returns the dialog it opened, if any. */
	private Dialog click(String key) {
		// The preference must appear in the list, because the loop below only stops when it finds
		// it.
		ListView lv = act.getListView();
		Preference p = act.findPreference(key);
		int i = 0;
		while (lv.getAdapter().getItem(i) != p) i++;
		lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
		idle();
		// Returns the newest dialog since the last reset, which can be an earlier dialog if this
		// click opened none.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Assumes an AlertDialog; the positive button commits the choice and the idle lets the dialog
	 * store it.
	 */
	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The button's direct parent must be the RadioGroup; checking through the group runs its
	 * change listener as a tap would.
	 */
	private static void check(Dialog d, int id) {
		((RadioGroup) d.findViewById(id).getParent()).check(id);
	}

	/**
	 * The caller's target type fixes T, so a wrong type fails only as a cast error at the call
	 * site.
	 */
	private static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

	/** Opens the editor on a two-move game as ActMain.openGame does. */
	private ActEditor startEditor() {
		// The imported game's id is written before the activity is built so the editor finds it at
		// setup; the record has two moves.
		prefs.edit().putString("EDT_SGF_ID", AppBWGo.getSettings().importGame("(;SZ[9];B[cc];W[dd])")).apply();
		ActEditor e = Robolectric.buildActivity(ActEditor.class).setup().get();
		idle();
		return e;
	}

	/**
	 * Reads the board view's private renderer, whose fields show which settings the editor
	 * applied.
	 */
	private static Object renderer(ActEditor e) { return field(e.findViewById(R.id.gobanView1), "renderer"); }

	@Test
	public void boardStyleKayaOrPlainAnd3DOrFlatReachTheEditor() {
		act = startSettings();
		Dialog d = click("gobanKaya");
		check(d, R.id.rbGobanPlain);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel discards the plain choice, so the default true is still stored.
		assertTrue(prefs.getBoolean("gobanKaya", false));
		d = click("gobanKaya");
		check(d, R.id.rbGobanPlain);
		ok(d);
		d = click("stones3D");
		check(d, R.id.rbStonesFlat);
		ok(d);
		assertFalse(prefs.getBoolean("gobanKaya", true));
		assertFalse(prefs.getBoolean("stones3D", true));
		assertEquals(act.getString(R.string.s_gobanWhite), act.findPreference("gobanKaya").getSummary());
		assertEquals(act.getString(R.string.s_stones2D), act.findPreference("stones3D").getSummary());
		// Reopening the dialog must preselect the stored choice.
		assertTrue(((RadioButton) click("gobanKaya").findViewById(R.id.rbGobanPlain)).isChecked());

		startEditor();
		// With plain wood and flat stones chosen, the renderer keeps no board background and loads
		// the flat black bitmap, not the rendered one.
		assertNull(BoardRenderer.background);
		assertTrue(BoardRenderer.blackStone.sameAs(BitmapFactory.decodeResource(act.getResources(), R.drawable.black)));
		assertFalse(BoardRenderer.blackStone.sameAs(BitmapFactory.decodeResource(act.getResources(), R.drawable.black_render)));
	}

	@Test
	public void colourThemeIsPaidOnlyAndStaysDisabled() {
		act = startSettings();
		Preference p = act.findPreference("styleCol");
		// The row is disabled, so click below opens no dialog and returns null after the reset in
		// startSettings.
		assertFalse(p.isEnabled());
		assertEquals(act.getString(R.string.style_only_payed_version), p.getSummary());
		assertNull(click("styleCol"));
		// the default text 32 on background 252 is the app's theme
		assertEquals(8444, prefs.getInt("styleCol", 0));
		// The app theme's base and full colours come from the stored default.
		assertEquals(Color.rgb(252, 252, 252), AppBWGo.instance.theme.getBaseColor());
		assertEquals(Color.rgb(32, 32, 32), AppBWGo.instance.theme.getFullColor());
	}

	@Test
	public void risingThemeMapsColoursToTheirLevel() {
		// A fresh dimmer, not the app's theme, so only the range set here decides the output.
		BoardDimmer theme = new BoardDimmer();
		theme.setRange(32, 252);
		// black has no channel to scale: it takes the full level; a mid channel scaled past 255 is capped
		assertEquals(Color.rgb(252, 252, 252), theme.applyToColor(Color.BLACK));
		assertEquals(Color.rgb(255, 223, 223), theme.applyToColor(Color.rgb(200, 100, 100)));
	}

	@Test
	public void soundModeAndVolumeAreStoredAsAppBWGoReadsThem() {
		act = startSettings();
		// The shadow records every playback of the app's one SoundPool, with its volumes.
		ShadowSoundPool pool = shadowOf((SoundPool) field(AppBWGo.instance, "soundPool"));
		Dialog d = click("sounds");
		check(d, R.id.rbBot);
		SeekBar sb = d.findViewById(R.id.sbVolume);
		// the finger lets go at 75 %: the preview sound plays at that volume
		float x = sb.getPaddingLeft() + 0.75f * (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, sb.getHeight() / 2f, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, sb.getHeight() / 2f, 0));
		// The preview uses the down2 sound at the chosen volume as the left channel.
		assertEquals(0.75f, pool.getResourcePlaybacks(R.raw.down2).get(0).leftVolume, 0.001f);
		ok(d);
		// The stored string is the mode digit followed by the volume: bot only is 1, so 1 and 75
		// give "175".
		assertEquals("175", prefs.getString("sounds", null));
		assertEquals(act.getString(R.string.sd_bot_only) + " [75%]", act.findPreference("sounds").getSummary());

		pool.clearPlayed();
		// The app reads sound settings only when told, so it reloads here before playing.
		AppBWGo.instance.loadSoundSettings();
		AppBWGo.instance.playDownSound(false);
		// In bot-only mode the down sound plays only when the argument is true.
		assertFalse(pool.wasResourcePlayed(R.raw.slide1));
		AppBWGo.instance.playDownSound(true);
		assertEquals(0.75f, pool.getResourcePlaybacks(R.raw.slide1).get(0).leftVolume, 0.001f);

		// cancel keeps the stored value; "always" plays without a game
		d = click("sounds");
		check(d, R.id.rbOff);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel left "175"; reopening shows bot only checked again.
		assertEquals("175", prefs.getString("sounds", null));
		d = click("sounds");
		assertTrue(((RadioButton) d.findViewById(R.id.rbBot)).isChecked());
		check(d, R.id.rbAll);
		ok(d);
		// Always is mode 2, so the same volume gives "275", and the sound plays with a false
		// argument too.
		assertEquals("275", prefs.getString("sounds", null));
		pool.clearPlayed();
		AppBWGo.instance.loadSoundSettings();
		AppBWGo.instance.playDownSound(false);
		assertTrue(pool.wasResourcePlayed(R.raw.slide1));

		d = click("sounds");
		check(d, R.id.rbOff);
		ok(d);
		// Off shows only the off text with no volume, and nothing plays even with a true argument.
		assertEquals(act.getString(R.string.sd_off), act.findPreference("sounds").getSummary());
		pool.clearPlayed();
		AppBWGo.instance.loadSoundSettings();
		AppBWGo.instance.playDownSound(true);
		assertFalse(pool.wasResourcePlayed(R.raw.slide1));
	}

	@Test
	public void aVolumeBelowTenIsKeptWhenTheSettingsOpenAgain() {
		act = startSettings();
		Dialog d = click("sounds");
		check(d, R.id.rbBot);
		((SeekBar) d.findViewById(R.id.sbVolume)).setProgress(5);
		ok(d);
		// The volume is not padded: bot only at 5 gives "15", so a reader must take every
		// character after the mode digit.
		assertEquals("15", prefs.getString("sounds", null));
		act = startSettings();
		d = click("sounds");
		assertTrue(((RadioButton) d.findViewById(R.id.rbBot)).isChecked());
		// Reopening restores progress 5 rather than misreading the short string, and saving again
		// gives the same "15".
		assertEquals(5, ((SeekBar) d.findViewById(R.id.sbVolume)).getProgress());
		ok(d);
		assertEquals("15", prefs.getString("sounds", null));
	}

	@Test
	public void moveNumbersAreStoredAsTheRendererReadsThem() {
		act = startSettings();
		Dialog d = click("numOptions");
		CheckBox rel = d.findViewById(R.id.noRelative), rev = d.findViewById(R.id.noReverse);
		// Relative and reverse stay disabled until the number slider leaves zero.
		assertFalse(rel.isEnabled() || rev.isEnabled());
		((SeekBar) d.findViewById(R.id.noNumNum)).setProgress(10);
		assertTrue(rel.isEnabled() && rev.isEnabled());
		assertEquals(act.getString(R.string.no_move_numbers) + " " + act.getString(R.string.no_all),
				((TextView) d.findViewById(R.id.noTxtNum)).getText().toString());
		rel.performClick();
		rev.performClick();
		ok(d);
		// Two flag characters then the count; ':' follows '9' in ASCII, so it is '0' + 10 for the
		// top step.
		assertEquals("11:", prefs.getString("numOptions", null));
		assertEquals(act.getString(R.string.no_all) + " " + act.getString(R.string.no_rel_sum) + " "
				+ act.getString(R.string.no_rev_sum), act.findPreference("numOptions").getSummary());
		Object r = renderer(startEditor());
		// The renderer turns the top step into a count of 10000.
		assertEquals(10000, (int) field(r, "moveNumberCount"));
		assertTrue(field(r, "moveNumberFromCurrent"));
		assertTrue(field(r, "moveNumberFromOne"));

		// unchecking "relative" clears "reverse"
		d = click("numOptions");
		((SeekBar) d.findViewById(R.id.noNumNum)).setProgress(4);
		((CheckBox) d.findViewById(R.id.noRelative)).performClick();
		// Unchecking relative also unchecks reverse, so both flags are saved as 0.
		assertFalse(((CheckBox) d.findViewById(R.id.noReverse)).isChecked());
		ok(d);
		// Both flags off and count 4 give "004"; the summary uses the count format.
		assertEquals("004", prefs.getString("numOptions", null));
		assertEquals(String.format(act.getString(R.string.no_moves_fmt), 4), act.findPreference("numOptions").getSummary());
	}

	@Test
	public void variationDisplayIsStoredAsTheRendererReadsIt() {
		act = startSettings();
		Dialog d = click("showVars");
		// The ghost option is disabled until a mode other than the one checked at open is chosen.
		assertFalse(d.findViewById(R.id.svGhost).isEnabled());
		check(d, R.id.svNext);
		assertTrue(d.findViewById(R.id.svGhost).isEnabled());
		check(d, R.id.svGhost);
		ok(d);
		// Tens digit is the mode and units digit the layer: next (2) with ghost (1) gives 21.
		assertEquals(21, prefs.getInt("showVars", -1));
		assertEquals(act.getString(R.string.sv_next) + " [" + act.getString(R.string.sv_ghost) + "]",
				act.findPreference("showVars").getSummary());
		Object r = renderer(startEditor());
		// The renderer splits 21 back into branchMode 2 and branchLayer 1.
		assertEquals(2, (int) field(r, "branchMode"));
		assertEquals(1, (int) field(r, "branchLayer"));

		d = click("showVars");
		check(d, R.id.svCur);
		check(d, R.id.svAlpha);
		ok(d);
		// Current (1) with alpha (0) gives 10.
		assertEquals(10, prefs.getInt("showVars", -1));
		check(d = click("showVars"), R.id.svOff);
		// With display off both layer choices are disabled, and 0 is stored.
		assertFalse(d.findViewById(R.id.svGhost).isEnabled() || d.findViewById(R.id.svAlpha).isEnabled());
		ok(d);
		assertEquals(0, prefs.getInt("showVars", -1));
		assertEquals(act.getString(R.string.sv_off), act.findPreference("showVars").getSummary());
	}

	@Test
	public void lastMoveCoordinatesAndHintSizeReachTheEditor() {
		act = startSettings();
		// Both rows toggle on click without a dialog: last move goes from on to off, coordinates
		// from off to on.
		click("showLastMove");
		click("showCoords");
		AlertDialog d = (AlertDialog) click("hintSize");
		// Picks the fourth list entry, which stores "9"; selecting an item closes the list dialog.
		d.getListView().performItemClick(null, 3, 3);
		idle();
		assertFalse(prefs.getBoolean("showLastMove", true));
		assertTrue(prefs.getBoolean("showCoords", false));
		assertEquals("9", prefs.getString("hintSize", null));
		assertEquals(String.format(act.getString(R.string.s_hintSize_fmt), "9"), act.findPreference("hintSize").getSummary());
		Object r = renderer(startEditor());
		assertFalse(field(r, "showLastMove"));
		assertTrue(field(r, "showCoords"));
		// The hint size is read into the renderer's jitterRadius.
		assertEquals(9, (int) field(r, "jitterRadius"));
	}

	@Test
	public void fullScreenAppliesAtOnceAndInTheEditor() {
		act = startSettings();
		// The settings screen starts without the fullscreen flag.
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		click("fullScreen");
		assertTrue(prefs.getBoolean("fullScreen", false));
		// The flag is set on the open settings window at once, not only on screens opened later.
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((startEditor().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		click("fullScreen");
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Sends a full down and up pair and returns the editor's move number after it.
	 */
	private static int volumeKey(ActEditor e, int key) {
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		idle();
		// Move numbers count from the two-move game, so 2 means no move change.
		return e.game.node.moveNumber;
	}

	@Test
	public void volumeKeysNavigateAsSetAndSwitchSwapsThem() {
		act = startSettings();
		PreferenceGroup misc = (PreferenceGroup) act.findPreference("catMisc");
		click("useVolButtons");
		assertFalse(prefs.getBoolean("useVolButtons", true));
		// With volume keys off, the switch row is taken out of its category.
		assertNull(misc.findPreference("switchVolButtons"));
		// Keys are off, so volume up leaves the editor at move 2.
		assertEquals(2, volumeKey(startEditor(), KeyEvent.KEYCODE_VOLUME_UP));

		click("useVolButtons");
		// Turning the keys on puts the switch row back in the category.
		assertNotNull(misc.findPreference("switchVolButtons"));
		// the editor opens at move 2: volume up steps back, volume down moves on
		ActEditor e = startEditor();
		assertEquals(1, volumeKey(e, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, volumeKey(e, KeyEvent.KEYCODE_VOLUME_DOWN));
		click("switchVolButtons");
		assertTrue(prefs.getBoolean("switchVolButtons", false));
		// A new editor is needed because the switch is read when the editor starts.
		e = startEditor();
		assertEquals(1, volumeKey(e, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, volumeKey(e, KeyEvent.KEYCODE_VOLUME_UP));
	}

	@Test
	public void tipScreensShowOnlyWhenOn() {
		act = startSettings();
		// The last-seen version and tutorial are fixed here so only showTipScreens changes between
		// the two editor starts.
		prefs.edit().putString("lastVer", AppBWGo.instance.getVersionName()).putBoolean("showTut", false).apply();
		click("showTipScreens");
		assertFalse(prefs.getBoolean("showTipScreens", true));
		// appStart is set again before each editor start because the tip check runs with it on.
		prefs.edit().putBoolean("appStart", true).apply();
		ShadowDialog.reset();
		startEditor();
		assertNull(ShadowDialog.getLatestDialog());

		click("showTipScreens");
		prefs.edit().putBoolean("appStart", true).apply();
		ShadowDialog.reset();
		startEditor();
		// With tips on, the newest dialog is the tip screen, which has a next button.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tipBtnNext));
	}

	@Test
	public void aboutShowsTheVersionAndInstalledPlugins() {
		// The stub plugin is installed before the settings open so the about dialog can list it.
		PluginInstaller.install(BotPluginService.class, "GOBOT_stub");
		act = startSettings();
		Dialog d = click("aboutDranoVo");
		assertTrue(d.isShowing());
		// The version line formats the app's version name "1.0".
		assertEquals(String.format(act.getString(R.string.ha_version_fmt), "1.0"),
				((TextView) d.findViewById(R.id.haAppVer)).getText().toString());
		String plugins = ((TextView) d.findViewById(R.id.haPlugins)).getText().toString();
		assertTrue(plugins, plugins.startsWith(act.getString(R.string.ha_plugins)));
		// The plugins text starts with its heading and holds the stub's name and description.
		assertTrue(plugins, plugins.contains("Stand-in bot A plain stand-in: plays the first empty point."));
	}

	@Test
	public void pluginsEntryOpensThePluginsHelp() {
		act = startSettings();
		Dialog d = click("showPlugins");
		assertTrue(d.isShowing());
		// The plugins entry opens the help dialog that holds these two sections.
		assertNotNull(d.findViewById(R.id.hpBWDGS));
		assertNotNull(d.findViewById(R.id.hpBWGNU));
	}
}
