/*
 * Robolectric tests of the main game list ActMain and the screens it starts: new game, document
 * picker, settings, share, editor and joseki browser. setUp saves preferences that leave every
 * startup dialog off and makes AsyncTasks run inline, so a file load has finished by the time
 * start returns; single tests clear those preferences or restore the real executor. Games are
 * stored through the app's settings under ids, and the list is read back as the header or title
 * text of each laid-out row. A started screen is checked on the activity's shadow, and the request
 * codes seen are 0 for a new game, 1 for the picker, 2 for settings and 3 for share.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Two 9x9 records. The list shows "PB - PW" as a game's title and the DT value as its summary.
	 */
	private static final String G1 = "(;GM[1]SZ[9]PB[Ann]PW[Bob]DT[2024-01-02];B[ee])";
	private static final String G2 = "(;GM[1]SZ[9]PB[Cy]PW[Dee]DT[2024-03-04];B[cc])";
	private Application app;
	private SharedPreferences sp;
	private ActivityController<ActMain> ctl;
	private ActMain act;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sp = AppBWGo.getPrefs();
		// the prefs of a second start with the tips switched off: no startup dialog
		sp.edit().putBoolean("showTut", false).putString("lastVer", AppBWGo.instance.getVersionName())
				.putBoolean("showTipScreens", false).commit();
		// Each AsyncTask runs at once on the calling thread; a test that needs the real background
		// thread calls ShadowPausedAsyncTask.reset() first.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ActMain start(Intent intent) {
		ctl = Robolectric.buildActivity(ActMain.class, intent).setup();
		idle();
		return act = ctl.get();
	}

	private ActMain start() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private void restart() {
		ctl.pause().stop().destroy();
		start();
	}

	private static void idle() {
		// Unlike a plain idle(), idleFor moves the clock 100 ms ahead and also runs tasks posted
		// with delays that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void store(String id, String sgf) throws Exception {
		AppBWGo.getSettings().saveGame(id, new GameRecord(sgf));
	}

	private String str(int id) {
		return app.getString(id);
	}

	private List<String> rows() {
		RecyclerView rv = act.findViewById(R.id.recyclerview_game_list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			View v = rv.getChildAt(i);
			TextView h = v.findViewById(R.id.textview_section_header);
			// A section row has a header view; any other row gives its title text. Only children
			// the RecyclerView has laid out are read.
			out.add((h != null ? h : (TextView) v.findViewById(R.id.tv_ttl)).getText().toString());
		}
		return out;
	}

	private View row(int pos) {
		// findViewHolderForAdapterPosition returns null for a position that is not bound, so this
		// fails on a row that is not laid out.
		return ((RecyclerView) act.findViewById(R.id.recyclerview_game_list)).findViewHolderForAdapterPosition(pos).itemView;
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next one, or
		// null when none are left.
		return shadowOf(act).getNextStartedActivity();
	}

	private Menu menu() {
		return ((Toolbar) act.findViewById(R.id.toolbar)).getMenu();
	}

	private int barColour() {
		return ((ColorDrawable) act.findViewById(R.id.toolbar).getBackground()).getColor();
	}

	private String storedSgf(String id) {
		// Stored games sit in the preferences under "sgf_" plus their id.
		return sp.getString("sgf_" + id, null);
	}

	private String onlyGame() {
		assertEquals(1, AppBWGo.getSettings().getSgfIds().size());
		return AppBWGo.getSettings().getSgfIds().get(0);
	}

	private void assertEditorOpened(String id) {
		Intent i = started();
		assertEquals(ActEditor.class.getName(), i.getComponent().getClassName());
		// The editor finds its game through the "EDT_SGF_ID" preference, not through an intent
		// extra.
		assertEquals(id, sp.getString("EDT_SGF_ID", null));
	}

	private Uri content(String name, byte[] bytes) {
		Uri uri = Uri.parse("content://files.example/" + name);
		// The registered stream holds the bytes for one read of that uri.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		return uri;
	}

	/** The summary of the document imported from the picker's result. */
	private String pick(byte[] bytes) {
		// The stored ids are cleared so that onlyGame finds just the imported game; request code 1
		// is the one the picker is started with.
		AppBWGo.getSettings().getSgfIds().clear();
		act.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(content("b.sgf", bytes)));
		return AppBWGo.getSettings().getSummary(onlyGame());
	}

	// ---- the list

	@Test
	public void listShowsEditorHeaderGamesAndJoseki() throws Exception {
		store("g1", G1);
		store("g2", G2);
		start();
		// Rows run: editor header with the game count, games in storage order, joseki header, then
		// the part of the joseki item text before its "|".
		assertEquals(Arrays.asList(str(R.string.gmlist_hdr_editor) + " (2)", "Ann - Bob", "Cy - Dee",
				str(R.string.gmlist_hdr_joseki), str(R.string.gmlist_item_joseki).split("\\|")[0]), rows());
		assertEquals("2024-01-02", ((TextView) row(1).findViewById(R.id.tv_summary)).getText().toString());
	}

	@Test
	public void headersCollapseAndExpandAndKeepTheirStateAcrossRestart() throws Exception {
		store("g1", G1);
		start();
		// Tapping the editor header collapses its section, and the restart shows that the
		// collapsed state was saved.
		row(0).performClick();
		idle();
		List<String> collapsed = Arrays.asList(str(R.string.gmlist_hdr_editor) + " (1)", str(R.string.gmlist_hdr_joseki), str(R.string.gmlist_item_joseki).split("\\|")[0]);
		assertEquals(collapsed, rows());
		restart();
		assertEquals(collapsed, rows());
		row(0).performClick();
		idle();
		assertEquals(Arrays.asList(collapsed.get(0), "Ann - Bob", collapsed.get(1), collapsed.get(2)), rows());
	}

	@Test
	public void headerStateStringHasEditorThenJosekiWithOneForExpanded() throws Exception {
		store("g1", G1);
		// The first character is the editor section and the second the joseki section, with 1 for
		// expanded, so "10" opens with only the editor section expanded.
		sp.edit().putString("ExpState", "10").commit();
		start();
		assertEquals(Arrays.asList(str(R.string.gmlist_hdr_editor) + " (1)", "Ann - Bob", str(R.string.gmlist_hdr_joseki)), rows());
		// The joseki header is tapped first because collapsing the editor section first would move
		// that header from row 2 to row 1.
		row(2).performClick();
		row(0).performClick();
		// Stopping the screen saves the state, and after both taps it reads "01".
		ctl.pause().stop();
		assertEquals("01", sp.getString("ExpState", null));
	}

	// ---- new game

	@Test
	public void newGameButtonOpensActNewSgfWhoseStartStoresTheGameAndOpensTheEditor() {
		start();
		act.findViewById(R.id.fab_new).performClick();
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(0, req.requestCode);
		assertEquals(ActNewSgf.class.getName(), req.intent.getComponent().getClassName());
		ActNewSgf ng = Robolectric.buildActivity(ActNewSgf.class, req.intent).setup().get();
		((SeekBar) ng.findViewById(R.id.ngSeekSize)).setProgress(4);
		assertEquals(9, ng.sgfModel.board.size);
		assertEquals(String.format(str(R.string.game_sz_fmt), 9, 9), ng.sizeText.getText().toString());
		ng.handiSeek.setProgress(2);
		int black = 0;
		for (int[] col : ng.sgfModel.board.stones) for (int s : col) if (s == 1) black++;
		assertEquals(3, black);
		assertEquals(String.format(str(R.string.handi_fmt), 3), ng.handiText.getText().toString());

		ng.findViewById(R.id.ngBtnStart).performClick();
		ShadowActivity sng = shadowOf(ng);
		assertTrue(ng.isFinishing());
		String id = sng.getResultIntent().getStringExtra("NEW_SGF_ID");
		String sgf = storedSgf(id);
		// A 3-stone game is saved with komi 0.5, White to play and today's date.
		for (String p : new String[] {"SZ[9]", "HA[3]", "KM[0.5]", "PL[W]",
				"DT[" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "]"})
			assertTrue(p + " in " + sgf, sgf.contains(p));
		// AB must carry exactly three points whose letters are a to i, the range of a 9x9 board,
		// with no fourth bracket after them.
		assertTrue(sgf, sgf.matches("(?s).*AB(\\[[a-i]{2}\\]){3}[^\\[].*"));
		// Delivering ActNewSgf's result to ActMain makes it open the editor on the new id.
		shadowOf(act).receiveResult(req.intent, sng.getResultCode(), sng.getResultIntent());
		assertEditorOpened(id);
	}

	// ---- opening files

	@Test
	public void openButtonAsksForAnSgfDocumentOrToastsWithoutAPicker() throws Exception {
		start();
		act.findViewById(R.id.fab_open).performClick();
		// With no activity handling ACTION_OPEN_DOCUMENT, the button only shows the toast and
		// starts nothing.
		assertEquals(str(R.string.err_missing_filemgr), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivityForResult());

		ComponentName picker = new ComponentName("files.example", "files.example.Picker");
		// A picker activity is registered whose filter matches the open-document request for the
		// SGF type, so a second tap starts it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
		IntentFilter f = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
		f.addCategory(Intent.CATEGORY_OPENABLE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("application/x-go-sgf");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, f);
		act.findViewById(R.id.fab_open).performClick();
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(1, req.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
		assertEquals("application/x-go-sgf", req.intent.getType());

		// the picked document (GB2312 bytes) is imported with its names and opened
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(
				content("a.sgf", "(;GM[1]SZ[19]PB[聂卫平]PW[马晓春]EV[中国围棋天元赛];B[pd])".getBytes("GB2312"))));
		// The GB2312 bytes are decoded by charset detection, so the names come through as written.
		String id = onlyGame();
		assertEquals("聂卫平 - 马晓春", AppBWGo.getSettings().getSummary(id).split("\\|")[0]);
		assertEditorOpened(id);

		// a malformed document is reported, and the list stays in front
		shadowOf(act).clearNextStartedActivities();
		// This record lacks its closing parenthesis, so the import shows the SGF error toast,
		// opens no editor and stores no second game.
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(content("bad.sgf", "(;GM[1]SZ[9]".getBytes())));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.sgf_err_fmt).replace("%d", "")));
		assertNull(started());
		assertEquals(1, AppBWGo.getSettings().getSgfIds().size());
	}

	@Test
	public void viewIntentImportsTheFileInItsDetectedCharsetAndOpensIt() throws Exception {
		File f = File.createTempFile("latin", ".sgf");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("(;GM[1]SZ[19]PB[José Müller]PW[Søren Ångström]EV[Café Außen];B[pd])".getBytes(StandardCharsets.ISO_8859_1));
		}
		// An ACTION_VIEW intent with a file uri imports the ISO-8859-1 bytes, and their accented
		// names survive decoding.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		String id = onlyGame();
		assertEquals("José Müller - Søren Ångström", AppBWGo.getSettings().getSummary(id).split("\\|")[0]);
		assertEditorOpened(id);
	}

	@Test
	public void fileInTheAppDataFolderIsRefusedWithTheToast() throws Exception {
		File f = new File(app.getFilesDir(), "own.sgf");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(G1.getBytes(StandardCharsets.UTF_8));
		}
		// the task runs on its background thread, as in the program
		ShadowPausedAsyncTask.reset();
		// A file inside the app's own files folder is refused with the error toast, and no game is
		// stored.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(f.getPath())));
		String toast = String.format(str(R.string.err_opening_file_fmt), f.getPath());
		// The load runs on a background thread here, so the test polls up to 100 times, 50 ms
		// apart, idling the main looper each time until the toast appears.
		for (int i = 0; i < 100 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(AppBWGo.getSettings().getSgfIds().isEmpty());
		assertNull(started());
	}

	@Test
	public void loadEndingAfterTheScreenIsGoneStoresTheGameAndOpensNothing() throws Exception {
		start();
		// The screen's LoadSgfTask is built by reflection. Clearing its WeakReference makes
		// onPostExecute find no screen: the game is still stored, but no editor starts.
		Object task = ReflectionHelpers.callConstructor(Class.forName(ActMain.class.getName() + "$LoadSgfTask"),
				ClassParameter.from(ActMain.class, act));
		((WeakReference<?>) ReflectionHelpers.getField(task, "activityRef")).clear();
		ReflectionHelpers.callInstanceMethod(task, "onPostExecute", ClassParameter.from(String.class, G1));
		// The stored summary is the title and the date joined by "|".
		assertEquals("Ann - Bob|2024-01-02", AppBWGo.getSettings().getSummary(onlyGame()));
		assertNull(started());
	}

	@Test
	public void charsetFallsBackToUtf8AndTheReusedDetectorIsReset() throws Exception {
		start();
		// HZ: detected, but no such charset here
		assertTrue(pick("(;GM[1]PB[~{<:Ky~}]PW[Bo])".getBytes(StandardCharsets.US_ASCII)).startsWith("~{<:Ky~} - Bo|"));
		// The GB2312 import that follows must still decode correctly, which needs the detector to
		// be reset after the read before it.
		assertTrue(pick("(;GM[1]PB[聂卫平]PW[马晓春]EV[中国围棋天元赛])".getBytes("GB2312")).startsWith("聂卫平 - 马晓春|"));
		// short Shift_JIS: nothing detected
		byte[] sjis = "(;GM[1]PB[本因坊]PW[井上])".getBytes("Shift_JIS");
		// Nothing is detected for these short Shift_JIS bytes, so the expected name is those same
		// bytes decoded as UTF-8.
		String u = new String(sjis, StandardCharsets.UTF_8);
		assertTrue(pick(sjis).startsWith(u.substring(u.indexOf("PB[") + 3, u.indexOf("]PW")) + " - "));
	}

	@Test
	public void entriesInsertedIntoTheLastSectionFollowItsHeaderAndEntries() {
		// The adapter is built without a screen, which is enough to test how entries are placed.
		GameListAdapter a = new GameListAdapter(null);
		a.addSection("Mine", 1, true, true);
		ListItem last = a.addSection("Running", 0, true, true);
		a.insertAfter(4, null, "g1", "Ann", last, false);
		a.insertAfter(4, null, "g2", "Bob", last, false);
		// Both entries go after the last section's header and after each other, at positions 2 and
		// 3.
		assertEquals(last, a.getItem(1));
		assertEquals("g1", a.getItem(2).getTag());
		assertEquals("g2", a.getItem(3).getTag());
	}

	// ---- selection, share, delete

	@Test
	public void longPressSelectsAndTurnsTheActionBarIntoSelectionMode() throws Exception {
		store("g1", G1);
		start();
		int normal = ContextCompat.getColor(act, R.color.colorPrimary);
		assertNotNull(menu().findItem(R.id.action_settings));
		// A long press selects the game: the bar takes the mono colour, settings is removed, share
		// and delete are shown and duplicate is hidden.
		row(1).performLongClick();
		assertEquals(ContextCompat.getColor(act, R.color.colorPrimaryMono), barColour());
		assertNull(menu().findItem(R.id.action_settings));
		assertTrue(menu().findItem(R.id.action_share).isVisible());
		assertTrue(menu().findItem(R.id.action_delete).isVisible());
		assertFalse(menu().findItem(R.id.action_duplicate).isVisible());
		// a tap while selected only clears the selection
		row(1).performClick();
		assertNull(started());
		assertEquals(normal, barColour());
		assertNotNull(menu().findItem(R.id.action_settings));
	}

	@Test
	public void shareSendsTheSgfThroughTheFileProvider() throws Exception {
		forgetFileProviderRoots();
		store("g1", G1);
		start();
		row(1).performLongClick();
		shadowOf(act).clickMenuItem(R.id.action_share);
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		// Share starts a chooser with request code 3, and its EXTRA_INTENT is the ACTION_SEND
		// intent.
		assertEquals(3, req.requestCode);
		Intent send = req.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/x-go-sgf", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("mco.prj.app.dranovo", uri.getAuthority());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			in.transferTo(bos);
		}
		// The stream behind the content uri returns exactly the stored SGF.
		assertEquals(storedSgf("g1"), bos.toString("UTF-8"));
		// The share result ends selection mode, so the settings item is back.
		shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertNotNull(menu().findItem(R.id.action_settings));
	}

	@Test
	public void deleteRemovesTheGameAndUndoOnTheSnackbarBringsItBack() throws Exception {
		store("g1", G1);
		store("g2", G2);
		start();
		// Deleting hides the row at once, and the snackbar's undo brings it back.
		row(1).performLongClick();
		shadowOf(act).clickMenuItem(R.id.action_delete);
		idle();
		assertFalse(rows().contains("Ann - Bob"));
		TextView undo = act.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(str(R.string.action_undo), undo.getText().toString());
		undo.performClick();
		idle();
		assertTrue(rows().contains("Ann - Bob"));

		// After the undo, row 2 is the second game. Idling 5 s lets its snackbar time out, and
		// only then are its id and stored SGF removed.
		row(2).performLongClick();
		shadowOf(act).clickMenuItem(R.id.action_delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Arrays.asList("g1"), AppBWGo.getSettings().getSgfIds());
		assertNotNull(storedSgf("g1"));
		assertNull(storedSgf("g2"));
	}

	// ---- what taps open

	@Test
	public void settingsItemOpensActSettings() {
		start();
		shadowOf(act).clickMenuItem(R.id.action_settings);
		ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
		// Settings is started with request code 2.
		assertEquals(2, req.requestCode);
		assertEquals(ActSettings.class.getName(), req.intent.getComponent().getClassName());
	}

	@Test
	public void tappingAGameOpensTheEditorOnIt() throws Exception {
		store("g1", G1);
		start();
		row(1).performClick();
		assertEditorOpened("g1");
	}

	@Test
	public void tappingTheJosekiItemOpensActJosekiView() {
		start();
		// With no games stored, the joseki item is row 2, after the editor header and the joseki
		// header.
		row(2).performClick();
		Intent i = started();
		assertEquals(ActJosekiView.class.getName(), i.getComponent().getClassName());
		assertEquals("ActMainId", i.getStringExtra("ID"));
	}

	// ---- startup dialogs

	private Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	private void dismiss() {
		shownDialog().dismiss();
		idle();
	}

	@Test
	public void firstRunShowsTheTutorialWhoseNextRevealsStepsAndWhoseDismissClearsShowTut() {
		// With all preferences cleared, the first start shows the tutorial and records the current
		// version as "lastVer".
		sp.edit().clear().commit();
		start();
		Dialog d = shownDialog();
		assertEquals(AppBWGo.instance.getVersionName(), sp.getString("lastVer", null));
		int[] steps = {R.id.htTut1, R.id.htTut2, R.id.htTut3, R.id.htTut4, R.id.htTut5};
		View next = d.findViewById(R.id.htBtnNext);
		// Each step stays hidden until "next" is tapped. After five taps all five are shown and
		// "next" is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.htTut1).getVisibility());
		next.performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.htTut1).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.htTut2).getVisibility());
		for (int i = 1; i < steps.length; i++) next.performClick();
		for (int s : steps) assertEquals(View.VISIBLE, d.findViewById(s).getVisibility());
		assertEquals(View.GONE, next.getVisibility());
		d.findViewById(R.id.haButtonClose).performClick();
		idle();
		// Closing the tutorial saves showTut as false.
		assertFalse(sp.getBoolean("showTut", true));
	}

	@Test
	public void whatsNewShowsOnTheFirstRunWithoutTutorial() {
		// With only "lastVer" missing and the tutorial off, the "what's new" dialog shows the
		// current version.
		sp.edit().remove("lastVer").commit();
		start();
		assertEquals(String.format(str(R.string.wn_ver_fmt), AppBWGo.instance.getVersionName()),
				((TextView) shownDialog().findViewById(R.id.wnAppVer)).getText().toString());
		assertEquals(AppBWGo.instance.getVersionName(), sp.getString("lastVer", null));
	}

	@Test
	public void tipsShowOncePerProcessAndNextAndStopWork() {
		sp.edit().putBoolean("showTipScreens", true).commit();
		start();
		Dialog d = shownDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.tip1).getVisibility());
		// Tips start at the first one, and "next" hides it and shows the second.
		assertEquals(app.getText(R.string.tip_1).toString(), ((TextView) d.findViewById(R.id.tip1)).getText().toString());
		// readable: the text is not drawn in the colour of the dialog window's background
		TypedValue bg = new TypedValue();
		d.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
		assertNotEquals(bg.data & 0xffffff, ((TextView) d.findViewById(R.id.tip1)).getCurrentTextColor() & 0xffffff);
		d.findViewById(R.id.tipBtnNext).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.tip1).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.tip2).getVisibility());
		((CheckBox) d.findViewById(R.id.tipStopTips)).setChecked(true);
		assertFalse(sp.getBoolean("showTipScreens", true));
		d.dismiss();
		// With the preference switched back on, a restart in the same process still shows no tip,
		// because tips appear only once per process.
		sp.edit().putBoolean("showTipScreens", true).commit();
		restart();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void paidTipShowsOnEveryTwentiethStart() {
		start();
		// After the first start the counter reads 19 and no dialog is shown.
		assertEquals(19, sp.getInt("iNag", 0));
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		sp.edit().putInt("iNag", 1).commit(); // 18 starts later
		// Calling onCreate again resets the app's per-process state. A start with the counter at 1
		// then shows the paid tip and sets the counter back to 20.
		AppBWGo.instance.onCreate(); // a new process
		restart();
		assertNotNull(shownDialog().findViewById(R.id.tipPaid));
		assertEquals(20, sp.getInt("iNag", 0));
	}

	@Test
	public void dialogPriorityIsWhatsNewThenTutorialThenTips() {
		// All three dialogs are due, and the old "lastVer" makes "what's new" go first. It saves
		// the current version, so the next start shows the tutorial and the one after that the
		// tips.
		sp.edit().putString("lastVer", "0.9").putBoolean("showTut", true).putBoolean("showTipScreens", true).commit();
		start();
		assertNotNull(shownDialog().findViewById(R.id.wnAppVer));
		dismiss();
		assertEquals(AppBWGo.instance.getVersionName(), sp.getString("lastVer", null));
		restart();
		assertNotNull(shownDialog().findViewById(R.id.htBtnNext));
		dismiss();
		restart();
		assertNotNull(shownDialog().findViewById(R.id.tip1));
	}

	/** FileProvider keeps each authority's roots in a static cache, but every test has its own files folder. */
	static void forgetFileProviderRoots() throws Exception {
		// Reads the private static "sCache" field and empties it, so each test's roots are built
		// again from its own files folder.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}
}
