/*
 * Turns each VCR bar id into one navigation call on the owner's GameRecord. It always resets the
 * board view's mode before the move and refreshes the owner's UI after it, so an id outside 1 to 7
 * still resets and redraws.
 */
package app.dranovo;

/**
 * The VCR bar of ActTurnBasedGame. Buttons 1 and 4 stop at the loaded move on their way.
 */
class VcrActionListener implements TouchButtonBar.OnActionPickedListener {
	final ActTurnBasedGame owner;

	VcrActionListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onActionPicked(int id, boolean tap) {
		GameRecord board = owner.board;
		owner.gobanView.restartMode();
		switch (id) {
			case 1:
				ToastHelper.cancelToast();
				if (board.node.moveNumber > owner.baseMoveNo) {
					while (board.node.moveNumber != owner.baseMoveNo) board.rewind();
				} else {
					board.undoToMove();
				}
				break;
			case 2: board.rewind(); break;
			case 3: board.goForward(); break;
			case 4:
				ToastHelper.cancelToast();
				// The loop forward to the loaded move runs only on the main line below it;
				// anywhere else the button jumps straight to the last move.
				if (board.node.moveNumber < owner.baseMoveNo && board.node.isOnMainLine()) {
					while (board.node.moveNumber != owner.baseMoveNo) board.goForward();
				} else {
					board.goToLastMove();
				}
				break;
			case 5: board.goToPreviousSibling(); break;
			case 6: board.goToNextSibling(); break;
			case 7: board.undoMove(); break;
		}
		owner.refreshUi();
	}
}
