/*
 * Setup tool that puts stones of the color given by markType on the board and previews the result
 * per point. A type of 1 is black, 2 is white, and 0 shows a delete marker. A tap on a point that
 * already holds that type is ignored, and a refused placement shows a toast. The faded preview in
 * drawLayer uses markBitmap, which only isTouchAt assigns, so isTouchAt must run before drawLayer
 * draws a color.
 */
package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Toast;

/**
 * Tool used to setup problems with the stones.   
 */
public class SetupStoneTool extends BoardMode {

    Bitmap markBitmap = null;
    final int markType;

    public SetupStoneTool( int type ){
        markType = type;
    }

    @Override
    void onEnter(){ }

    @Override
    void onExit(){ }
    
    @Override
    void onReset(){}

    @Override
    void onTap(int tapX, int tapY){
        GameRecord game = renderer.game;
        // Raw stone value at the tapped point, compared directly with markType.
        int stone = game.board.stones[tapX][tapY];

        // Place the stone on the setup board. If it cannot be placed,
        // leave the board alone and display an error message.

        if (stone == markType) return;
        if ( !game.placeSetupStone(tapX,tapY, markType ) ){
            ToastHelper.showToast( AppBWGo.instance.getString(R.string.toast_setup_illegal), true, Toast.LENGTH_LONG );
        }
    }

    @Override
    boolean isInteractive() { return true; }

    @Override
    boolean isTouchAt(int x, int y) {
        // Initialize the mark bitmap
        switch (markType) {
            case 2:
                markBitmap = BoardRenderer.whiteStone; break;
            case 1:
                markBitmap = BoardRenderer.blackStone; break;
            default:
                markBitmap = null;
        }
        return true;
    }

    @Override
    void drawLayer(int i, int j, Canvas canvas){
        GameRecord game = renderer.game;
        int stone = game.board.stones[i][j];
        Bitmap stoneBitmap;
        // A point that already holds markType shows placeNok. With markType 0, this covers empty
        // points.
        if ( stone == markType ) {
            stoneBitmap = BoardRenderer.placeNok;
            renderer.beginTransform(canvas);
            renderer.drawStone(stoneBitmap, i, j, canvas);
        } else if( markType == 0 ){
            stoneBitmap = BoardRenderer.stoneDel;
            renderer.beginTransform(canvas);
            renderer.drawStone(stoneBitmap, i, j, canvas);
        } else {
            stoneBitmap = markBitmap;
            renderer.beginTransform(canvas);
            renderer.drawFadedStone(stoneBitmap, i, j, canvas);
        }
        canvas.restore();
    }
}
