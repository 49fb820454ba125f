package app.dranovo;

import java.util.ArrayList;
import java.util.List;

// Not quite a type of named label, but similar enough that it benefits from sharing code
public class NumberLabelTool extends NameLabelTool {

	// Cached number strings; do not set from outside
	private static List<String> generatedNames = new ArrayList<>();
	
	/**
	 * Returns the smallest positive number, as text, that no mark on the board carries. It never
	 * returns null, because finitely many marks cannot use up every number.
	 */
	@Override
	String generateName() {
		// Return first non-used number
		int idx = 1;
		GameRecord record = renderer.game;

		for (; ; idx++) {
			String t;
			if (idx <= generatedNames.size()) t = generatedNames.get(idx-1); else {
				t = String.valueOf(idx);
				generatedNames.add(t);
			}
			
			boolean found = false;
			for (Mark m : record.board.getMarkups()) {
				// The comparison is exact text, so a mark reading "01" does not take "1".
				if (t.equals(m.text)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return t;
			}
		}
	}
}
