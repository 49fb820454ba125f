/*
 * Board mode for playing local moves: isTouchAt takes the color from the game node and resets
 * tracking, drawLayer shows a faded stone on legal points or the placeNok sign, and onTap plays
 * through tryPlay.
 */
package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PlayMoveTool extends BoardMode {
	private boolean isBlack, moved;
	private int lastX, lastY;
	
	@Override
	boolean isInteractive() {
		return true;
	}
	
	@Override void onReset() { }
	@Override void onEnter() { }
	@Override void onExit() { }
	
	@Override
	void drawLayer(int selectedX, int selectedY, Canvas canvas) {
		boolean nok = !((isBlack && renderer.game.board.isBlackLegal(selectedX, selectedY)) || 
				(!isBlack && renderer.game.board.isWhiteLegal(selectedX, selectedY)));
		Bitmap b = !nok ? (isBlack ? renderer.blackStone : renderer.whiteStone) :  
						renderer.placeNok; // faded stone or "do not enter" sign
		renderer.beginTransform(canvas);
		if (!nok) {
			renderer.drawFadedStone(b, selectedX, selectedY, canvas);
			if (selectedX != lastX || selectedY != lastY) {
				lastX = selectedX;
				lastY = selectedY;
				moved = true;
				AppBWGo.instance.playSlideSound(false);
			}
		}
		else {
			renderer.drawStone(b, selectedX, selectedY, canvas);
		}
		canvas.restore();
	}
	
	@Override
	void onTap(int x, int y) {
		if (renderer.game.tryPlay(isBlack, x, y)) {
			// The stone sound plays only if the preview reached a new legal point after
			// touch-down; tapping in place plays silently.
			if (moved) AppBWGo.instance.playStoneSound(false);
		}
	}
	
	@Override
	boolean isTouchAt(int newX, int newY) {
		// The color is read again on every touch-down, so it follows the game node's current
		// state.
		isBlack = renderer.game.node.isLastMoveBlack();
		moved = false;
		lastX = newX;
		lastY = newY;
		AppBWGo.instance.playDownSound(false);
		return true;
	}
}
