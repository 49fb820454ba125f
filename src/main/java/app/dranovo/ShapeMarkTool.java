package app.dranovo;

import android.graphics.Canvas;

/**
 * Board mode that adds a mark of the given type at the tapped cell.
 */

public class ShapeMarkTool extends BoardMode {
    Mark.MarkType markType;

    ShapeMarkTool(Mark.MarkType type) {
        markType = type;
    }

    @Override
    void onReset() {
    }

    @Override
    boolean isInteractive() {
        return true;
    }

    @Override
    boolean isTouchAt(int x, int y) {
        return true;
    }

    /**
     * Every cell accepts a tap, which adds a mark of the configured type to the game.
     */
    @Override
    void onTap(int x, int y) {
        renderer.game.addMark(new Mark(x, y, markType));
    }

    @Override
    void drawLayer(int x, int y, Canvas d) {
            // Each call ends with restore, to pair with beginTransform.
            renderer.beginTransform(d);
            renderer.drawMarkAt(markType, x, y, d);
            d.restore();
    }

    @Override
    void onEnter() {
    }

    @Override
    void onExit() {
    }
}
