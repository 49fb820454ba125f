/*
 * Board mode for stepping through recorded moves, where the user can only play a point that
 * matches a child of the current node. isTouchAt refuses with a toast when no child exists.
 * drawLayer previews using the first child's color, and onTap adds the matching child node to the
 * game.
 */
package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Toast;

public class ReadOnlyTool extends BoardMode {
	private boolean moved;
	private int lastX, lastY;

	@Override void onEnter() { }
	@Override void onExit() { }
	@Override void onReset() { }
	
	@Override
	boolean isInteractive() {
		return true;
	}
	
	@Override
	void drawLayer(int selectedX, int selectedY, Canvas canvas) {
		// Legality is checked in board coordinates, while drawing still uses the selected
		// coordinates.
		int x = renderer.toBoardX(selectedX, selectedY);
		int y = renderer.toBoardY(selectedX, selectedY);
		SgfNode m = renderer.game.node.currentNode.firstChild();
		if (m != null) {
			boolean remBlack = m.isBlack();
			// XOR flips the bitmap when colors are swapped: a black child with swapping on shows
			// the white stone.
			Bitmap b = (remBlack ^ renderer.isColorSwapped()) ? renderer.blackStone : renderer.whiteStone; 
			if (!m.isMove() ||
					!((remBlack && renderer.game.board.isBlackLegal(x, y)) || 
							(!remBlack && renderer.game.board.isWhiteLegal(x, y)))) {
				b = renderer.placeNok;
				renderer.beginTransform(canvas);
				renderer.drawStone(b, selectedX, selectedY, canvas);
			}
			else {
				renderer.beginTransform(canvas);
				renderer.drawFadedStone(b, selectedX, selectedY, canvas);
				if (selectedX != lastX || selectedY != lastY) {
					lastX = selectedX;
					lastY = selectedY;
					moved = true;
					AppBWGo.instance.playSlideSound(false);
				}
			}
		}
		canvas.restore();
	}
	
	@Override
	void onTap(int x, int y) {
		int px = renderer.toBoardX(x, y);
		int py = renderer.toBoardY(x, y);
		SgfNode move = renderer.game.node.currentNode.firstChild();
		// Walks the children via nextSiblingOf and adds the first move at the tapped point; with
		// no match the game is left unchanged.
		while (move != null) {
			if (move.isMove() && move.getPointX() == px && move.getPointY() == py) {
				renderer.game.addNode(move);
				if (moved) AppBWGo.instance.playStoneSound(false);
				return;
			}
			move = renderer.game.node.currentNode.nextSiblingOf(move);
		}
	}
	
	@Override
	boolean isTouchAt(int newX, int newY) {
		if (renderer.game.node.currentNode.firstChild() == null) {
			ToastHelper.showToast(AppBWGo.instance.getString(R.string.no_more_moves), true, Toast.LENGTH_SHORT);
			return false;
		}
		moved = false;
		lastX = newX;
		lastY = newY;
		AppBWGo.instance.playDownSound(false);
		return true;
	}
}
