/*
 * Label tool whose names come from the small letters a to z through findUnusedName.
 */
package app.dranovo;

class LowerLetterLabelTool extends NameLabelTool {
	private static final String[] NAMES = "a b c d e f g h i j k l m n o p q r s t u v w x y z".split(" ");
	@Override String generateName() { return findUnusedName(NAMES); }
}
