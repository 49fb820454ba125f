package app.dranovo;

import android.graphics.Canvas;

/**
 * BoardMode that marks dead groups on the board.
 */
public class ScoreEstimateTool extends BoardMode {

    @Override
    void onExit() {
    }

    /**
     * Clears the marks and rebuilds the board.
     */
    @Override
    void onEnter() {
        // Marks are dropped and the board is rebuilt from the parent board, which removes the
        // dead-stone marking.
        renderer.game.board.marks = null;
        renderer.game.restart();
        renderer.game.board.markDirty();
    }

    @Override
    void onReset() {
        // Each reset recounts the territory; the dead-stone marks are kept.
        renderer.game.board.resetTerritoryMarks();
        renderer.game.board.estimateTerritory();
        renderer.game.board.markDirty();
    }

    /**
     * Draws touch feedback for a point.
     * @param x0     board column
     * @param y0     board row
     * @param canvas the canvas to be drawn upon
     */
    @Override
    void drawLayer(int x0, int y0, Canvas canvas) {
        renderer.beginTransform(canvas);
        Board board = renderer.game.board;

        // An empty point draws placeNok. Stones draw their colour bitmap, or scDel if already
        // marked.
        switch (board.stones[x0][y0]) {
            case 0:
                renderer.drawStone(BoardRenderer.placeNok, x0, y0, canvas);
                break;
            case 1:
                renderer.drawStone((board.marks[x0][y0] == 0)
                        ? BoardRenderer.scWhite : BoardRenderer.scDel, x0, y0, canvas);
                break;
            case 2:
                renderer.drawStone((board.marks[x0][y0] == 0)
                        ? BoardRenderer.scBlack : BoardRenderer.scDel, x0, y0, canvas);
                break;
        }

        canvas.restore();
    }

    /**
     * Marks the stone group on the board.
     * @param x0 board column of the touch point
     * @param y0 board row of the touch point
     */
    @Override
    void onTap(int x0, int y0) {
        Board board = renderer.game.board;
        // Taps on empty points change nothing.
        if (board.stones[x0][y0] == 0) {
            return;
        }
        board.toggleDeadGroup(x0, y0);
        renderer.game.board.estimateTerritory();
        renderer.game.board.markDirty();
    }

    @Override
    boolean isInteractive() {
        return true;
    }

    @Override
    boolean isTouchAt(int x, int y) {
        // Every point accepts a touch. With isInteractive true, a touch always enters the TOUCHED
        // state.
        return true;
    }
}
