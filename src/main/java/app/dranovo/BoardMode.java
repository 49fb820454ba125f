package app.dranovo;

import android.graphics.Canvas;

/**
 * Base class for board modes that draw at a board cell and react to
 * taps on it.
 */

public abstract class BoardMode {
    /**
     * Subclasses use renderer without a null check, so it must be set before drawLayer or onTap
     * runs.
     */
    protected BoardRenderer renderer;

    void setRenderer(BoardRenderer r) {
        renderer = r;
    }

    abstract void onReset();

    abstract boolean isInteractive();

    abstract boolean isTouchAt(int x, int y);

    abstract void onTap(int x, int y);

    abstract void drawLayer(int x, int y, Canvas canvas);

    abstract void onEnter();

    abstract void onExit();
}
