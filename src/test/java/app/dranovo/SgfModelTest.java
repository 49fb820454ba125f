package app.dranovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** SGF model (GameRecord, GameNavigator, SgfNode) and the board rules (Board). */
@RunWith(RobolectricTestRunner.class)
public class SgfModelTest {

    // Setup with a range, marks, labels, a pass, a comment with escaped ']' and '\', and two variations.
    static final String SGF = "(;FF[4]GM[1]SZ[9]KM[6.5]AB[aa:bb][ee]AW[cc]C[say \\]hi\\] a\\\\b]"
            + ";B[dd]LB[dd:X][fe:Y]TR[cc]SQ[aa];W[](;B[ff]CR[ff]MA[cd];AE[ee]AW[gg])(;B[gf]C[alt]))";

    static String marks(Board b) {
        List<String> l = new ArrayList<>();
        for (Mark m : b.getMarkups()) l.add(m.type + "@" + m.x + "," + m.y + (m.text != null ? ":" + m.text : ""));
        Collections.sort(l);
        return l.toString();
    }

    static int count(Board b, int color) {
        int n = 0;
        for (int[] col : b.stones) for (int s : col) if (s == color) n++;
        return n;
    }

    @Test
    public void loadsNavigatesAndWritesBackEqual() throws SgfException {
        GameRecord g = new GameRecord(SGF);
        assertEquals("say ]hi] a\\b", g.node.rootNode.firstValue("C"));
        assertEquals(5, count(g.board, 1));
        assertEquals(1, g.board.stones[1][1]);
        assertEquals(2, g.board.stones[2][2]);

        g.goForward();
        assertEquals(1, g.node.moveNumber);
        assertEquals(1, g.board.stones[3][3]);
        assertEquals("[SQUARE@0,0, TEXT@3,3:X, TEXT@5,4:Y, TRIANGLE@2,2]", marks(g.board));

        g.goForward();
        assertTrue(g.node.currentNode.isPass());
        assertTrue(g.node.isLastMoveBlack());     // black to play after the white pass
        assertEquals("[]", marks(g.board));
        assertEquals(3, g.node.countMoves());       // the setup node adds none

        g.goForward();
        assertEquals("[CIRCLE@5,5, X@2,3]", marks(g.board));
        g.goToNextSibling();                      // next variation
        assertEquals("alt", g.node.currentNode.firstValue("C"));
        assertEquals(0, g.board.stones[5][5]);
        assertEquals(1, g.board.stones[6][5]);
        assertEquals("0,0,0,0,1", g.getPath());
        g.goToPreviousSibling();                   // back to the first
        g.goToLastMove();
        assertEquals(0, g.board.stones[4][4]);     // AE
        assertEquals(2, g.board.stones[6][6]);
        assertEquals(3, g.node.moveNumber);
        g.goToMove(1);
        assertEquals(0, g.board.stones[5][5]);
        assertEquals(1, g.board.stones[3][3]);

        assertEquals(SGF, g.toSgf());

        // An edited comment is escaped when written and reads back the same.
        g.goToPath("0,0,0,0,1");
        g.node.currentNode.setProperty("C", "a]b\\c");
        GameRecord back = new GameRecord(g.toSgf());
        back.goToPath("0,0,0,0,1");
        assertEquals("a]b\\c", back.node.currentNode.firstValue("C"));
        assertEquals(1, back.board.stones[6][5]);
    }

    @Test
    public void movesCaptureAndBoardRefusesOccupiedSuicideAndKo() throws SgfException {
        GameRecord g = new GameRecord(9);
        // white corner stone taken by two black stones
        assertTrue(g.tryPlay(false, 0, 0));
        assertTrue(g.tryPlay(true, 1, 0));
        assertTrue(g.tryPlay(true, 0, 1));
        assertEquals(0, g.board.stones[0][0]);
        assertEquals(1, g.board.blackCaptures);
        assertFalse(g.tryPlay(false, 0, 0));      // no liberty, captures nothing
        assertFalse(g.tryPlay(true, 1, 0));       // occupied
        assertTrue(g.tryPlay(true, 0, 0));        // own eye filled: has liberties through the group

        // two-stone group
        for (int[] p : new int[][] {{7, 0}, {8, 0}}) assertTrue(g.tryPlay(false, p[0], p[1]));
        for (int[] p : new int[][] {{6, 0}, {7, 1}, {8, 1}}) assertTrue(g.tryPlay(true, p[0], p[1]));
        assertEquals(0, g.board.stones[7][0] + g.board.stones[8][0]);
        assertEquals(3, g.board.blackCaptures);

        // ko at (3,4)/(4,4)
        for (int[] p : new int[][] {{3, 3}, {2, 4}, {3, 5}, {4, 4}}) assertTrue(g.tryPlay(true, p[0], p[1]));
        for (int[] p : new int[][] {{4, 3}, {5, 4}, {4, 5}}) assertTrue(g.tryPlay(false, p[0], p[1]));
        assertTrue(g.tryPlay(false, 3, 4));
        assertEquals(0, g.board.stones[4][4]);
        assertEquals(1, g.board.whiteCaptures);
        assertFalse(g.tryPlay(true, 4, 4));       // immediate retake
        assertTrue(g.tryPlay(true, 8, 8));
        assertTrue(g.board.isBlackLegal(4, 4));

        // Going back restores the captured stones; the written game replays to the same counts.
        g.rewind();
        g.rewind();
        assertEquals(1, g.board.stones[4][4]);
        assertEquals(0, g.board.whiteCaptures);
        GameRecord back = new GameRecord(g.toSgf());
        back.goToLastMove();
        assertEquals(3, back.board.blackCaptures);
        assertEquals(0, back.board.stones[7][0]);
        assertEquals(2, back.board.stones[4][3]);
    }

    @Test
    public void setupAndMarkEditsKeepTheRecordWhole() throws SgfException {
        GameRecord g = new GameRecord("(;FF[4]GM[1]SZ[9]AB[ba]AW[ab];W[aa](;B[cc])(;W[dd]TR[dd]))");
        // an unvisited node answers from its own text
        assertTrue(g.node.rootNode.firstChild().firstChild().nextSibling().hasStone(3, 3));
        // black over the white setup stone would make W[aa] suicide: refused, and the white stone stays
        assertFalse(g.placeSetupStone(0, 1, 1));
        assertEquals("ab", g.node.rootNode.firstValue("AW"));
        assertEquals(2, g.board.stones[0][1]);
        // clearing a node's only mark leaves no empty property behind
        g.goForward();
        g.goForward();
        g.goToNextSibling();
        g.clearCell(3, 3);
        assertFalse(g.toSgf().contains("TR"));
    }

    // Black wall on column d, white wall on column f, two white stones inside black's side.
    static final String SCORE = "(;FF[4]GM[1]SZ[9]KM[6.5]AB[da:di]AW[fa:fi][bb][bc])";

    static String popup(GameRecord g) {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        act.setTheme(R.style.AppTheme);
        AppBWGo.instance.showScorePopup(act, g, R.string.ok, null);
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.scTerritoryB, R.id.scTerritoryW, R.id.scCapturedB, R.id.scCapturedW,
                R.id.scKomiB, R.id.scKomiW, R.id.scTotalB, R.id.scTotalW})
            b.append(((TextView) d.findViewById(id)).getText()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void deadGroupAndEstimateGiveTheScorePopupCounts() throws SgfException {
        GameRecord g = new GameRecord(SCORE);
        BoardRenderer r = new BoardRenderer();
        r.game = g;
        ScoreEstimateTool mode = new ScoreEstimateTool();
        mode.setRenderer(r);
        mode.onReset();
        assertEquals(0, g.board.whiteDead + g.board.blackDead);
        mode.onTap(1, 1);                          // marks both white stones dead
        assertEquals(1, g.board.marks[1][2]);
        assertEquals(25, g.board.blackTerritory);
        assertEquals(27, g.board.whiteTerritory);
        assertEquals("27.0 27.0 2.0 0.0  6.5 29.0 33.5", popup(g));

        mode.onTap(0, 0);                          // empty point: nothing
        assertEquals(1, g.board.marks[1][1]);
        mode.onTap(1, 2);                          // second tap revives the group
        assertEquals(0, g.board.marks[1][1]);
        assertEquals(0, g.board.whiteDead + g.board.blackDead);
    }

    @Test
    public void countToolMarksRegionAndCreditsDeadStonesToTheSurroundingSide() throws SgfException {
        GameRecord g = new GameRecord(SCORE);
        BoardRenderer r = new BoardRenderer();
        r.game = g;
        FinalScoreTool tool = new FinalScoreTool();
        tool.setRenderer(r);
        tool.onEnter();
        tool.onReset();
        assertEquals(0, g.board.blackTerritory);   // left side touches both colours
        assertEquals(27, g.board.whiteTerritory);
        tool.onTap(1, 1);
        assertEquals(25, g.board.blackTerritory);
        assertEquals("27.0 27.0 2.0 0.0  6.5 29.0 33.5", popup(g));
    }
}
