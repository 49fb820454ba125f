/*
 * Moves a stone on the board in two taps. The first tap on an occupied point selects it and marks
 * it as the hover point. The next tap clears the selection and, only when it lands on an empty
 * point, asks the game to move the stone there, showing a toast if moveStone refuses. drawLayer
 * previews this point by point, and onExit drops a pending selection.
 */
package app.dranovo;

import android.graphics.Canvas;
import android.widget.Toast;

public class MoveStoneTool extends BoardMode {

    boolean selecting = false;
    int selRow = -1;
    int selCol = -1;

    @Override void onEnter() {
    }

    @Override void onExit() {
        if (selecting) {
            selecting = false;
            renderer.setHoverPoint(-1, -1);
            renderer.game.board.markDirty();
        }
    }

    @Override void onReset() {
    }

    @Override boolean isInteractive() {
        return true;
    }

    @Override boolean isTouchAt(int row, int col) {
        return true;
    }

    @Override void onTap(int row, int col) {
        if (selecting) {
            // The selection is cleared before the move is tried, so a second tap on an occupied
            // point, or a refused move, simply cancels it.
            renderer.setHoverPoint(-1, -1);
            selecting = false;
            renderer.game.board.markDirty();

            // Second tap: move the selected stone to an empty point
            if (renderer.game.board.stones[row][col] == 0) {
                if (!renderer.game.moveStone(selRow, selCol, row, col)) {
                    ToastHelper.showToast(AppBWGo.instance.getString(R.string.toast_stone_move_illegal), false, Toast.LENGTH_LONG);
                }
            }

        } else {
            // First tap: select a stone
            if (renderer.game.board.stones[row][col] != 0) {
                renderer.setHoverPoint(row, col);
                selRow = row;
                selCol = col;
                selecting = true;
                renderer.game.board.markDirty();
            }
        }
    }

    @Override void drawLayer(int row, int col, Canvas canvas) {
        renderer.beginTransform(canvas);
        if (selecting) {
            // While selecting, empty points show a faded stone of the selected color (stone value
            // 1 draws black) and occupied points show placeNok. Without a selection, occupied
            // points show moveSel and empty ones placeNok.
            if (renderer.game.board.stones[row][col] == 0) {
                renderer.drawFadedStone((renderer.game.board.stones[selRow][selCol] == 1)
                        ? BoardRenderer.blackStone
                        : BoardRenderer.whiteStone, row, col, canvas);
            } else {
                renderer.drawStone(BoardRenderer.placeNok, row, col, canvas);
            }

        } else {
            renderer.drawStone(renderer.game.board.stones[row][col] == 0
                    ? BoardRenderer.placeNok
                    : BoardRenderer.moveSel, row, col, canvas);
        }
        canvas.restore();
    }

}
