package app.dranovo;

import android.graphics.Canvas;

/**
 * Abstract tool for placing named labels or numbers. Neither of these requires any complex
 * logic for behavior. Label generation depends on subclasses
 *  
 */
abstract class NameLabelTool extends BoardMode {

	private String label = null;
	
	@Override
	void drawLayer(int px, int py, Canvas g) {
		// Draw the label
		renderer.drawLabelAt(label, px, py, g);
	}

	@Override
	void onReset() {
		// Do nothing		
	}

	@Override
	void onEnter() {
		// Do nothing
	}

	@Override
	void onExit() {
		// Do nothing
	}

	@Override
	void onTap(int x, int y) {
		// Add new label
		renderer.game.addMark(new Mark(x, y, label));
	}

	@Override
	boolean isTouchAt(int x, int y) {
		// Pick a label not yet used on the board
		label = generateName();
		// A null from generateName means no free label, so the touch is refused.
		return label != null;
	}

	/**
	 * Checks whether all proposed labels are used, i.e. returns first label (in array) that is still free to pick.
	 * @param possibleLabels Names of labels that fit the needs (and will be used preferrably in order they appear) 
	 * @return First non-used label from possibleLabels
	 */
	String findUnusedName(String [] possibleLabels) {
		GameRecord record = renderer.game;
		// Candidates are tried in array order, with exact, case-sensitive matching against board
		// mark texts.
		for (String t: possibleLabels) {
			boolean found = false;
			for (Mark m: record.board.getMarkups()) {
				if (t.equals(m.text)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return t;
			}
		}
		return null;
	}

	@Override
	boolean isInteractive() {
		return true;
	}

	/**
	 * Generate a name that isn't used on the current board.
	 * @return A viable name or null if none can be found for any reason.
	 */
	abstract String generateName();
}
