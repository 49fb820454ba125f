package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Board mode that passes taps to the game at the tapped cell and previews
 * the cell with markDel when occupied, placeNok otherwise.
 */

public class ClearMarkupTool extends BoardMode {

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

    @Override
    void onTap(int x, int y) {
        // Taps clear the tapped cell through the game.
        renderer.game.clearCell(x, y);
    }

    @Override
    void drawLayer(int x, int y, Canvas d) {
        // The preview is the delete mark over a cell with markup and placeNok over an empty one.
        Bitmap bmp = (renderer.game.board.hasMarkupAt(x, y))
                ? BoardRenderer.markDel : BoardRenderer.placeNok;
        renderer.beginTransform(d);
        renderer.drawStone(bmp, x, y, d);
        d.restore();
    }

    @Override
    void onEnter() {
    }

    @Override
    void onExit() {
    }
}
