/*
 * Plain record of an annotation at board point x, y: a shape type, or TEXT together with its
 * string.
 */
package app.dranovo;

public final class Mark {
	public enum MarkType { TRIANGLE, SQUARE, CIRCLE, X, TEXT }
	public MarkType type;
	public String text = null;
	
	int x, y;
	
	Mark(int x, int y, MarkType type) {
		this.type = type;
		this.x = x;
		this.y = y;
	}
	
	Mark(int x, int y, String text) {
		this.type = MarkType.TEXT;
		this.text = text;
		this.x = x;
		this.y = y;
	}
}
