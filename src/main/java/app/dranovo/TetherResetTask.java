/*
 * Runnable that puts the GobanView into the TETHER touch state, keeps the current drag offset as
 * the tether offset and requests a redraw.
 */
package app.dranovo;

class TetherResetTask implements Runnable {
	final GobanView view;
	
	TetherResetTask(GobanView view) { this.view = view; }
	
	@Override
	public void run() {
		view.touchState = GobanView.TouchState.TETHER;
		view.tetherOffsetX = view.dragDx;
		view.tetherOffsetY = view.dragDy;
		view.invalidate();
	}
}
