/*
 * Board mode that previews and plays a stone, then passes the new node to the LocalGame. isTouchAt
 * fixes the color from the game node and resets tracking. drawLayer draws a faded stone or the
 * placeNok sign and notes when the hover point changes. onTap plays the move and reports it.
 */
package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BotMoveTool extends BoardMode {
	private LocalGame tree;
	private boolean isBlack, moved;
	private int lastX, lastY;
	
	private LocalGame.GameListener action = null;
	
	public BotMoveTool(LocalGame tree, LocalGame.GameListener action) {
		this.tree = tree;
		this.action = action;
	}
	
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
			// moved becomes true only once the preview shifts off the touch-down point onto a
			// legal point, and it gates the stone sound in onTap.
			if (selectedX != lastX || selectedY != lastY) {
				lastX = selectedX;
				lastY = selectedY;
				moved = true;
				// Unlike PlayMoveTool, the sounds here are called with true.
				AppBWGo.instance.playSlideSound(true);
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
			if (moved) AppBWGo.instance.playStoneSound(true);
			tree.setListener(action);
			// The flag is the negation of isBlack: a black move is reported with false, a white
			// one with true.
			if (isBlack) tree.reportMove(false, renderer.game.node.currentNode);
			else tree.reportMove(true, renderer.game.node.currentNode);
		}
	}

	@Override
	boolean isTouchAt(int newX, int newY) {
		isBlack = renderer.game.node.isLastMoveBlack();
		moved = false;
		lastX = newX;
		lastY = newY;
		AppBWGo.instance.playDownSound(true);
		return true;
	}
}
