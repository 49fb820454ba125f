/*
 * A board mode that leaves the board alone: it reports itself non-interactive, never claims a
 * touch, and does nothing on tap, draw, reset, enter or exit.
 */
package app.dranovo;

import android.graphics.Canvas;

public class IdleBoardMode extends BoardMode {

    @Override
    void onReset() {
    }

    @Override
    boolean isInteractive() {
        return false;
    }

    @Override
    boolean isTouchAt(int x, int y) {
        return false;
    }

    @Override
    void onTap(int x, int y) {
    }

    @Override
    void drawLayer(int x, int y, Canvas d) {
    }

    @Override
    void onEnter() {
    }

    @Override
    void onExit() {
    }
}
