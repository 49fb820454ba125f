/*
 * Exercises the shared SgfStorage from AppBWGo.getSettings() the way the screens call it: saving,
 * listing with summaries, loading back at the stored position, importing file text, deferred
 * deletes, sharing through a content Uri, and the messages GameRecord gives for broken SGF.
 * restarted() builds a fresh SgfStorage over the same preferences, so a check made through it
 * shows what reached storage rather than what one instance holds in memory. Toasts are read back
 * with ShadowToast.
 */
package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

/** SgfStorage (AppBWGo.getSettings()) as the screens use it, and how bad SGF text is met. */
@RunWith(RobolectricTestRunner.class)
public class SgfStorageTest {

    /**
     * A 9x9 record with PB, PW and DT, a main line B[cc] W[gg], then two variations: B[cg] alone,
     * and B[gc] followed by W[cd].
     */
    static final String GAME = "(;FF[4]GM[1]SZ[9]PB[Ann]PW[Bob]DT[2024-01-02];B[cc];W[gg](;B[cg])(;B[gc];W[cd]))";
    /**
     * Ids chosen to sort A, B, C, the order the assertions expect from getSgfIds.
     */
    static final String A = "20240101000001", B = "20240101000002", C = "20240101000003";

    static SgfStorage store() { return AppBWGo.getSettings(); }

    /**
     * A new instance over the same preferences shows only what was written to them, not state
     * cached in store().
     */
    static SgfStorage restarted() { return new SgfStorage(AppBWGo.getPrefs()); }

    static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        try (Scanner sc = new Scanner(in, "UTF-8")) { return sc.useDelimiter("\\A").next(); }
    }

    @Test
    public void savedGameIsListedWithSummaryAndLoadsBack() throws SgfException {
        GameRecord g = new GameRecord(GAME);
        g.goToMove(3);
        g.goToNextSibling();                       // B[gc]
        String id = store().saveNewGame(g);        // as ActNewSgf
        assertEquals(Collections.singletonList(id), store().getSgfIds());
        assertEquals("Ann - Bob|2024-01-02", store().getSummary(id));

        GameRecord back = store().loadGame(id);    // as ActEditor
        assertEquals(GAME, back.toSgf());
        // The loaded record opens on the position it was saved at, the second variation's B[gc],
        // not at the root.
        assertEquals("0,0,0,0,1", back.getPath());
        // Stones are indexed [x][y] with 1 for black: gc gives x 6 and y 2.
        assertEquals(1, back.board.stones[6][2]);
        // The source name is built as PB-PW(DT).sgf from the root properties.
        assertEquals("Ann-Bob(2024-01-02).sgf", back.source);

        // The editor saves under the same id, the turn-based screen under "game_info": the list keeps one entry.
        back.goForward();
        store().saveGame(id, back);
        store().saveGame("game_info", back);
        // Saving under "game_info" stores the game without adding an entry to the id list.
        assertEquals(Collections.singletonList(id), restarted().getSgfIds());
        assertEquals("0,0,0,0,1,0", restarted().loadGame(id).getPath());
        // After goForward the editor stands on W[cd], so x 2 and y 3 hold white, 2.
        assertEquals(2, restarted().loadGame("game_info").board.stones[2][3]);
    }

    @Test
    public void importGameOfAFileOpensAtItsLastMove() throws Exception {
        File f = new File(AppBWGo.instance.getCacheDir(), "in.sgf");
        Files.write(f.toPath(), (GAME + "\n(;SZ[13]AB[aa])\n").getBytes(StandardCharsets.UTF_8));
        // The text holds two game trees; the import keeps both as roots.
        String id = store().importGame(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        assertEquals(Collections.singletonList(id), store().getSgfIds());
        GameRecord g = store().loadGame(id);
        // The import opens at the end of the first line of play, B[cg] as move 3, not at the root.
        assertEquals("0,0,0,0,0", g.getPath());
        assertEquals(3, g.node.moveNumber);
        assertEquals(2, g.roots.size());
        assertEquals("Ann-Bob(2024-01-02).sgf", g.source);
        assertEquals(1, g.nextGame());
        // nextGame moves to the second tree, index 1, whose SZ[13] sets the board size.
        assertEquals(13, g.board.size);
    }

    @Test
    public void deleteIsDeferredUndoneOrCommitted() throws SgfException {
        for (String id : new String[] {A, B, C}) store().saveGame(id, new GameRecord(GAME));

        store().deferDelete(A);                    // menu delete
        assertEquals(Arrays.asList(A, B, C), store().getSgfIds());
        store().undoDelete();                      // undo
        store().commitDelete();                    // snackbar dismissed: nothing to commit
        // After undo there is nothing pending, so the commit deletes nothing.
        assertEquals(Arrays.asList(A, B, C), restarted().getSgfIds());
        assertEquals(GAME, store().loadGame(A).toSgf());

        store().deferDelete(A);
        store().commitDelete();                    // dismissed without undo
        assertEquals(Arrays.asList(B, C), restarted().getSgfIds());
        assertNull(store().loadGame(A));
        assertNull(store().getSummary(A));

        // A second delete commits the pending one.
        store().deferDelete(B);
        // Deferring C commits the pending B, so only C is listed; C itself is still pending.
        store().deferDelete(C);
        assertEquals(Collections.singletonList(C), restarted().getSgfIds());
        store().undoDelete();
        store().commitDelete();
        // Undo brings C back, and the later commit has nothing left to delete.
        assertEquals(Collections.singletonList(C), restarted().getSgfIds());
    }

    @Test
    public void shareWritesOneFileReachableThroughTheProviderUri() throws Exception {
        MainScreenTest.forgetFileProviderRoots();
        store().saveGame(A, new GameRecord(GAME));
        Uri uri = store().getSharedFileUri(A);
        assertEquals("content", uri.getScheme());
        assertEquals("mco.prj.app.dranovo", uri.getAuthority());
        assertEquals("Ann-Bob(2024-01-02).sgf", store().getSharedFile());
        assertEquals(GAME, read(AppBWGo.instance.getContentResolver().openInputStream(uri)));

        // The next share replaces the file; a name leading out of the files folder gets none.
        store().saveGame(B, new GameRecord("(;SZ[9]PB[../../x]PW[y]DT[d])"));
        // A name containing "../" gets no Uri, yet the earlier shared file is still removed and
        // the name is still recorded.
        assertNull(store().getSharedFileUri(B));
        assertFalse(new File(AppBWGo.instance.getFilesDir(), "Ann-Bob(2024-01-02).sgf").exists());
        assertEquals("../../x-y(d).sgf", store().getSharedFile());
        assertNull(store().getSharedFileUri("none"));
        // An unknown id gives no Uri and clears the recorded shared name.
        assertNull(store().getSharedFile());
    }

    /**
     * Returns the SgfException message; when the text parses, the test fails.
     */
    static String error(String sgf) {
        try {
            new GameRecord(sgf);
        } catch (SgfException e) {
            return e.getMessage();
        }
        fail(sgf);
        return null;
    }

    @Test
    public void malformedSgfThrowsSgfExceptionWithItsMessage() {
        assertEquals("SGF error 2", error("(;SZ[9];B[aa"));
        assertEquals("SGF error 3", error("(;SZ[9](;B[aa]);W[bb])"));
        assertEquals("SGF error 5", error("(;SZ[9]()"));
        assertEquals("SGF error 6", error("(;SZ[9];B[aa]"));
        assertEquals("Illegal board size: x", error("(;SZ[x])"));
        assertEquals("Board size 30 is out of range (5 to 25).", error("(;SZ[30])"));

        // A stored record that no longer reads: loadGame shows the message and returns null.
        AppBWGo.getPrefs().edit().putString("sgf_" + A, "(;SZ[30])").apply();
        assertNull(store().loadGame(A));
        assertEquals("Board size 30 is out of range (5 to 25).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void harmlessMistakesAreHandledAsTheCodeSays() throws SgfException {
        // An empty file: a toast, no game stored.
        assertNull(store().importGame(""));
        // Empty input is reported with a toast, and importGame returns null.
        assertEquals("SGF error 1", ShadowToast.getTextOfLatestToast());
        assertTrue(store().getSgfIds().isEmpty());

        // A broken tree after a good one ends the collection; a move off the board is a pass; no SZ means 19.
        GameRecord g = new GameRecord("(;SZ[9];B[tt])\n(;B[");
        assertEquals(1, g.roots.size());
        g.goForward();
        assertTrue(g.node.currentNode.isPass());
        assertEquals(1, g.node.moveNumber);
        GameRecord d = new GameRecord("(;B[aa])");
        assertEquals(19, d.board.size);
        // With no SZ the size is 19, and toSgf writes SZ[19] back out.
        assertTrue(d.toSgf().contains("SZ[19]"));
    }
}
