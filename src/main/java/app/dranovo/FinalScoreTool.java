/*
 * Lets the user tap stones and empty points to toggle counting marks on the current board, then
 * draws the result. On entry the marks are cleared and the game restarts. Each accepted tap
 * toggles a mark, recounts the marked stones and flags the board for redraw.
 */
package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Tool that lets the user mark stones and points on the board for counting.
 */
class FinalScoreTool extends BoardMode {

    @Override
	void onEnter(){
        // The marks are cleared before restart, so the board starts with no marks.
        GameRecord game = renderer.game;
		game.board.marks = null;
        game.restart();
        renderer.game.board.markDirty();
    }

    @Override
    void onExit(){
    }
    
    @Override
	void onReset(){
        // Recomputes territory and the marked-stone count from the current marks, then requests a
        // redraw.
        renderer.game.board.computeTerritory();
        renderer.game.board.countMarkedStones();
        renderer.game.board.markDirty();
    }

    @Override
	void onTap(int pointX, int pointY){
        Board board = renderer.game.board;
        int stone = board.stones[pointX][pointY];
        // Empty points where a move would be illegal are ignored. Stones and legal empty points
        // toggle their mark.
        if(stone == 0 && !board.isLegalMove(pointX,pointY)) return;
        renderer.game.board.toggleMarkAt(pointX,pointY);
        renderer.game.board.countMarkedStones();
        renderer.game.board.markDirty();
    }

    @Override
	boolean isInteractive(){ return true; }

    @Override
	boolean isTouchAt(int pointX, int pointY) { return true; }

    @Override
	void drawLayer(int i, int j, Canvas canvas){
        // Every branch below draws inside the transform set by beginTransform. The single
        // canvas.restore at the end is reached on every path.
        BoardRenderer brdr = renderer;
        brdr.beginTransform(canvas);
        Board board = brdr.game.board;
        int stone = board.stones[i][j];

        switch(stone){
            case 0 : { // empty
                // An empty point shows scDel if a move there is legal and placeNok if not, the
                // same test onTap uses.
                Bitmap stoneBM = board.isLegalMove(i, j) ? BoardRenderer.scDel : BoardRenderer.placeNok;
                brdr.drawStone(stoneBM, i, j, canvas);
                break;
            }
            case 1 : { // Black
                // An unmarked black stone is drawn with the scWhite bitmap, and a marked one with
                // scDel.
                Bitmap stoneBM = ( board.marks[i][j] == 0 ) ? BoardRenderer.scWhite : BoardRenderer.scDel;
                brdr.drawStone(stoneBM, i, j, canvas);
                break;
            }
            case 2 : { // White
                Bitmap stoneBM = ( board.marks[i][j] == 0 ) ? BoardRenderer.scBlack : BoardRenderer.scDel;
                brdr.drawStone(stoneBM, i, j, canvas);
                break;
            }
        }
        canvas.restore();
    }
}
