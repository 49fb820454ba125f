/*
 * Starts the new-game, settings and file dialog screens and a tool bar under Robolectric from
 * explicit intents. It drives their widgets directly and checks the views, the result intent, and
 * the games or preferences they stored. The helpers flatten what a screen lists into plain strings
 * or keys, build a fixed folder to browse, and tap a bar pixel by pixel to read back the ids of
 * its items.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The older screens joined into the build, each started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// The intent is pointed at cls here, so tests can pass a bare Intent that carries only
		// extras.
		T act = Robolectric.buildActivity(cls, intent.setClass(AppBWGo.instance, cls)).setup().get();
		idle();
		return act;
	}

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static int stones(GameRecord g) {
		int n = 0;
		// Counts points whose value is 1; the tests expect this count to equal the handicap
		// placed.
		for (int[] col : g.board.stones) for (int s : col) if (s == 1) n++;
		return n;
	}

	@Test
	public void newGameSeekBarsChangeThePreviewAndStartStoresTheGame() {
		// Moving the size bar to progress 4 gives 9 x 9 and lowers the handicap maximum from 8 to
		// 4. Handicap progress 2 shows 3 and puts three stones in the preview. Start stores the
		// game and returns its id in NEW_SGF_ID, with HA 3, KM 0.5 and White to play.
		ActNewGame act = start(ActNewGame.class, new Intent());
		SeekBar size = act.findViewById(R.id.ngSeekSize), handi = act.findViewById(R.id.ngSeekHandi);
		assertEquals("Board size: 19 x 19", text(act, R.id.ngTextSize));
		assertEquals(8, handi.getMax());
		size.setProgress(4);
		assertEquals("Board size: 9 x 9", text(act, R.id.ngTextSize));
		assertEquals(9, act.model.board.size);
		assertEquals(4, handi.getMax());
		handi.setProgress(2);
		assertEquals("Handicap: 3", text(act, R.id.ngTextHandi));
		assertEquals(3, stones(act.model));
		act.findViewById(R.id.ngBtnStart).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		GameRecord stored = AppBWGo.getSettings().loadGame(shadowOf(act).getResultIntent().getStringExtra("NEW_SGF_ID"));
		assertEquals(9, stored.board.size);
		assertEquals("3", stored.node.rootNode.firstValue("HA"));
		assertEquals("0.5", stored.node.rootNode.firstValue("KM"));
		assertEquals("W", stored.node.rootNode.firstValue("PL"));
		assertEquals(3, stones(stored));
	}

	@Test
	public void newGameOnABoardWithoutHandicapPointsStoresAnEvenGame() {
		// Size progress 1 gives 6 x 6, where the handicap bar is disabled at 0. The stored game
		// has no HA, no stones and a DT date in yyyy-mm-dd form.
		ActNewGame act = start(ActNewGame.class, new Intent());
		SeekBar handi = act.findViewById(R.id.ngSeekHandi);
		((SeekBar) act.findViewById(R.id.ngSeekSize)).setProgress(1);
		assertFalse(handi.isEnabled());
		assertEquals("Handicap: 0", text(act, R.id.ngTextHandi));
		act.findViewById(R.id.ngBtnStart).performClick();
		GameRecord stored = AppBWGo.getSettings().loadGame(shadowOf(act).getResultIntent().getStringExtra("NEW_SGF_ID"));
		assertEquals(6, stored.board.size);
		assertNull(stored.node.rootNode.firstValue("HA"));
		assertEquals(0, stones(stored));
		assertTrue(stored.node.rootNode.firstValue("DT").matches("\\d{4}-\\d\\d-\\d\\d"));
	}

	private static void keys(PreferenceGroup g, List<String> out) {
		// Appends keys depth-first in screen order, with a group's own key before its children, so
		// two screens compare equal only when they have the same keys in the same order.
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			out.add(p.getKey());
			if (p instanceof PreferenceGroup) keys((PreferenceGroup) p, out);
		}
	}

	@Test
	public void smallSettingsShowTheSamePreferencesAndStoreAChange() {
		// The small settings screen must list exactly the full screen's keys. Clicking the
		// fullScreen row stores true and sets FLAG_FULLSCREEN on the window, and a preference
		// written outside the screen still updates the gobanKaya summary.
		List<String> full = new ArrayList<>(), small = new ArrayList<>();
		keys(start(ActSettings.class, new Intent()).getPreferenceScreen(), full);
		ActSettingsSmall act = start(ActSettingsSmall.class, new Intent());
		keys(act.getPreferenceScreen(), small);
		assertEquals(full, small);
		assertEquals("Kaya wood", act.findPreference("gobanKaya").getSummary().toString());
		assertFalse(act.findPreference("showTipScreens").isEnabled());
		ListView list = act.getListView();
		// Walks the adapter until it reaches the same Preference object that findPreference
		// returns for fullScreen.
		int pos = 0;
		while (list.getAdapter().getItem(pos) != act.findPreference("fullScreen")) pos++;
		list.performItemClick(null, pos, 0);
		assertTrue(AppBWGo.getPrefs().getBoolean("fullScreen", false));
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		AppBWGo.getPrefs().edit().putBoolean("gobanKaya", false).commit();
		assertEquals("Plain", act.findPreference("gobanKaya").getSummary().toString());
	}

	/** A folder holding a sub folder, two .sgf files and a text file. */
	private static File folder() throws Exception {
		// mkdirs and createNewFile return false when the entry already exists, so a test can build
		// this folder only once.
		File dir = new File(AppBWGo.instance.getFilesDir(), "games");
		assertTrue(new File(dir, "sub").mkdirs());
		for (String n : new String[] { "a.sgf", "B.sgf", "notes.txt" }) assertTrue(new File(dir, n).createNewFile());
		return dir;
	}

	private static List<String> rows(ActFileDialog act) {
		List<String> out = new ArrayList<>();
		// Each list item is a map whose key entry holds the entry's name, as the expected lists
		// show.
		for (int i = 0; i < act.getListAdapter().getCount(); i++) out.add((String) ((Map<?, ?>) act.getListAdapter().getItem(i)).get("key"));
		return out;
	}

	private static void click(ActFileDialog act, String row) {
		ListView list = act.getListView();
		int pos = rows(act).indexOf(row);
		// The row's view is built fresh from the adapter; the name must be listed, since indexOf
		// gives -1 otherwise.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	@Test
	public void fileDialogListsGoesUpAndReturnsThePickedFile() throws Exception {
		// SELECTION_MODE 1 with the .sgf filter lists the folder first and then B.sgf before
		// a.sgf, leaving out notes.txt. Open stays disabled until a file row is picked, entering
		// sub and going up changes the Location line, and open returns the full path.
		File dir = folder();
		ActFileDialog act = start(ActFileDialog.class, new Intent().putExtra("SELECTION_MODE", 1)
				.putExtra("START_PATH", dir.getPath()).putExtra("FORMAT_FILTER", new String[] { ".sgf" }));
		assertEquals(List.of("sub", "B.sgf", "a.sgf"), rows(act));
		assertFalse(act.openButton.isEnabled());
		click(act, "sub");
		assertEquals("Location: " + dir.getPath() + "/sub", text(act, R.id.path));
		assertTrue(rows(act).isEmpty());
		act.findViewById(R.id.fdButtonUpOpen).performClick();
		assertEquals("Location: " + dir.getPath(), text(act, R.id.path));
		click(act, "a.sgf");
		assertTrue(act.openButton.isEnabled());
		act.openButton.performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(dir.getPath() + "/a.sgf", shadowOf(act).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	@Test
	public void fileDialogSavesUnderTheTypedNameAndAsksBeforeAnExistingOne() throws Exception {
		// Without SELECTION_MODE the dialog saves, and the save button follows whether a name is
		// typed. Picking an existing file copies its name, and saving it asks first: declining
		// keeps the dialog open, accepting returns the path.
		File dir = folder();
		Intent save = new Intent().putExtra("START_PATH", dir.getPath());
		ActFileDialog act = start(ActFileDialog.class, save);
		assertFalse(act.saveButton.isEnabled());
		act.fileNameEdit.setText("new.sgf");
		assertTrue(act.saveButton.isEnabled());
		act.saveButton.performClick();
		assertTrue(act.isFinishing());
		assertEquals(dir.getPath() + "/new.sgf", shadowOf(act).getResultIntent().getStringExtra("RESULT_PATH"));

		act = start(ActFileDialog.class, save);
		click(act, "a.sgf");
		assertEquals("a.sgf", act.fileNameEdit.getText().toString());
		act.saveButton.performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The file a.sgf exists. Overwrite it?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(act.isFinishing());
		act.saveButton.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
		assertEquals(dir.getPath() + "/a.sgf", shadowOf(act).getResultIntent().getStringExtra("RESULT_PATH"));
		// Clearing the name disables save again, even after a result is set.
		act.fileNameEdit.setText("");
		assertFalse(act.saveButton.isEnabled());
	}

	@Test
	public void fileDialogFallsBackToTheRootWhenTheStartFolderCannotBeListed() throws Exception {
		// A START_PATH that cannot be listed falls back to ROOT_PATH, shown unfiltered with all
		// four entries. When ROOT_PATH cannot be listed either, its path is still shown with an
		// empty list.
		File dir = folder();
		ActFileDialog act = start(ActFileDialog.class, new Intent().putExtra("SELECTION_MODE", 1)
				.putExtra("START_PATH", dir.getPath() + "/missing").putExtra("ROOT_PATH", dir.getPath()));
		assertEquals("Location: " + dir.getPath(), text(act, R.id.path));
		assertEquals(List.of("sub", "B.sgf", "a.sgf", "notes.txt"), rows(act));
		// neither can be listed: the root shows empty
		act = start(ActFileDialog.class, new Intent().putExtra("SELECTION_MODE", 1)
				.putExtra("START_PATH", dir.getPath() + "/missing").putExtra("ROOT_PATH", dir.getPath() + "/gone"));
		assertEquals("Location: " + dir.getPath() + "/gone", text(act, R.id.path));
		assertTrue(rows(act).isEmpty());
	}

	@Test
	public void tbListBarLaidOutInAScreenReportsItsButtonIds() {
		// The bar is set as the whole content view so that it gets a width. It reports its items
		// left to right as 1, 3, 2, and with every item disabled only 1 still answers.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TbxViewTbList bar = new TbxViewTbList(screen, null);
		bar.initOnce("Games", BitmapFactory.decodeResource(screen.getResources(), R.drawable.btn_bwd));
		screen.setContentView(bar);
		idle();
		assertEquals(List.of(1, 3, 2), sweep(bar));
		bar.setAllEnabled(false);
		assertEquals(List.of(1), sweep(bar));
	}

	/** Taps the bar at every pixel from left to right and returns the ids reported, each once in turn. */
	private static List<Integer> sweep(TbxViewTbList bar) {
		List<Integer> ids = new ArrayList<>();
		// Adds an id only when it differs from the last one, so a run of pixels over one item
		// counts once; an id met again after another id would be added again.
		bar.setOnActionPickedListener((id, tap) -> {
			if (ids.isEmpty() || ids.get(ids.size() - 1) != id) ids.add(id);
		});
		// A zero width would leave the sweep empty and hide a layout failure.
		assertTrue(bar.getWidth() > 0);
		for (int x = 0; x < bar.getWidth(); x++) {
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		}
		return ids;
	}
}
