package app.dranovo;

import java.util.ArrayList;
import java.util.List;

/**
 * SGF point, value and path helpers. A point is two letters, column first, 'a' = 0.
 */
final class SgfUtil {

	/**
	 * Cursor over an SGF collection; each GameNavigator read moves pos past its tree.
	 */
	static final class SgfReader {
		final String text;
		int pos = 0;

		SgfReader(String text) {
			this.text = text;
		}
	}

	static String pointToSgf(int x, int y) {
		return "" + (char) ('a' + x) + (char) ('a' + y);
	}

	// -1 for a value shorter than two letters (a pass)
	static int getStartX(String s) {
		return s.length() < 2 ? -1 : s.charAt(0) - 'a';
	}

	static int getStartY(String s) {
		return s.length() < 2 ? -1 : s.charAt(1) - 'a';
	}

	// A range such as "aa:cc"
	static boolean isRange(String s) {
		return s.length() == 5 && s.charAt(2) == ':';
	}

	// -1 for a single point
	static int getEndX(String s) {
		return isRange(s) ? s.charAt(3) - 'a' : -1;
	}

	static int getEndY(String s) {
		return isRange(s) ? s.charAt(4) - 'a' : -1;
	}

	// The text of an LB value "dd:Text"
	static String getText(String s) {
		return s.length() > 2 && s.charAt(2) == ':' ? s.substring(3) : "";
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == ']') b.append('\\');
			b.append(c);
		}
		return b.toString();
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
			b.append(c);
		}
		return b.toString();
	}

	static List<String> defaultValues(String id) {
		return new ArrayList<String>();
	}

	static String markProperty(Mark mark) {
		switch (mark.type) {
		case TRIANGLE: return "TR";
		case SQUARE: return "SQ";
		case CIRCLE: return "CR";
		case X: return "MA";
		default: return "LB";
		}
	}

	static String markValue(Mark mark) {
		String p = pointToSgf(mark.x, mark.y);
		return mark.type == Mark.MarkType.TEXT ? p + ":" + mark.text : p;
	}

	// "tree,root,child,..." as ints
	static int[] parsePath(String path) {
		String[] parts = path.split(",");
		int[] indices = new int[parts.length];
		for (int i = 0; i < parts.length; i++) indices[i] = Integer.parseInt(parts[i]);
		return indices;
	}
}
