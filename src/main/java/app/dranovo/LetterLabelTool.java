/*
 * Label tool whose names come from the capitals A to Z through findUnusedName.
 */
package app.dranovo;

class LetterLabelTool extends NameLabelTool {
	private static final String[] NAMES = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z".split(" ");
	@Override String generateName() { return findUnusedName(NAMES); }
}
