package app.dranovo;

import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Holds the SGF game tree and the node being viewed, tracks that node's move number, and tells an
 * optional listener whenever the number changes.
 */
public class GameNavigator {

	public interface MoveNumberListener {
		void onMoveNumberChanged(int moveNumber);
	}

	SgfNode rootNode = null;
	SgfNode currentNode;
	int moveNumber = 0;
	private int boardSize = 0;
	private MoveNumberListener moveListener = null;

	// Parse a game tree and store it as root; returns the position after its closing bracket
	private int parseSequence(String sgf, int seqStart) throws SgfException {
		// Saved sequences (stack is needed due to nested sequences)
		Stack<SgfNode> seqNodeInFront = new Stack<SgfNode>();
		Stack<SgfNode> seqLastTail = new Stack<SgfNode>();

		// Find start of first sequence
		int index = sgf.indexOf('(', seqStart);
		// Error 1: no '(' at or after seqStart.
		if (index < 0) throw createError(1);

		// First and last node of the sequence being read
		SgfNode nodeInFront = null;
		SgfNode prevNode = null;
		// Start of current node
		int nodeStart = -1;
		// Set once a nested sequence has been closed: no more nodes may follow in this one
		boolean sequenceInFront = false;

		while (true) {
			try {
				// The pre-increment steps past the opening '(' on the first pass. Running off the
				// end of the text throws IndexOutOfBoundsException, which becomes error 6.
				char ch = sgf.charAt(++index);
				switch (ch) {
				case ';':
					// Node start / another node
					if (sequenceInFront) throw createError(3);
					if (nodeStart >= 0) {
						// The node text spans from just after the previous ';' up to this one. The
						// first ';' only records where that text starts.
						SgfNode t = new SgfNode(this, sgf, nodeStart, index);
						if (nodeInFront == null) nodeInFront = t; else prevNode.addChild(t);
						prevNode = t;
					}
					nodeStart = index+1;
					break;
				case '(':
					// Close the node being read (there may be none)
					// Saving sequence start and last node of current sequence
					SgfNode t;
					// With no pending node, the branch hangs off prevNode. In "(;A(;B)(;C))", by
					// the second '(' prevNode is A again, so C becomes B's sibling.
					if (nodeStart >= 0) {
						t = new SgfNode(this, sgf, nodeStart, index);
						if (nodeInFront == null) {
							nodeInFront = t;
						}
						else prevNode.addChild(t);
					} else t = prevNode;

					seqNodeInFront.push(nodeInFront);
					seqLastTail.push(t);
					// Nesting beyond 361 open branches is rejected with error 4.
					if (seqLastTail.size() > 361) throw createError(4);

					// Start reading the nested sequence
					nodeInFront = null;
					prevNode = null;
					nodeStart = -1;
					sequenceInFront = false;
					break;
				case ')':
					// Close the sequence / this branch of tree
					// Check for trailing text past last node (i.e. nodeStart is defined -> some text)
					SgfNode newNode = null;
					// Whitespace after the last ';' does not make a node, so "(;A )" yields a
					// single node A.
					if (nodeStart >= 0 && sgf.substring(nodeStart, index).trim().length() > 0) {
						newNode = new SgfNode(this, sgf, nodeStart, index);
						// The new node is appended to the chain, while the sequence is still
						// represented by its first node.
						if (nodeInFront != null) {
							prevNode.addChild(newNode);
							newNode = nodeInFront;
						}
					} else newNode = nodeInFront;

					// Error 5 for an empty sequence such as "()" or "(;)".
					if (newNode == null) {
						// Empty sequence
						throw createError(5);
					}

					// Only the outermost ')' gets here. It returns the index just past it, so the
					// reader can continue from there.
					if (seqLastTail.size() == 0) {
						// Empty stacks = back to root
						rootNode = newNode;
						return index+1;
					}
					else {
						// The finished branch is attached under its branch point, and the
						// enclosing sequence resumes. Any further ';' at this level then fails
						// with error 3.
						prevNode = seqLastTail.pop();
						prevNode.addChild(newNode);

						nodeInFront = seqNodeInFront.pop();
						sequenceInFront = true;
						nodeStart = -1;
					}
					break;
				case '[':
					// Skip property value: cannot have ; nor ( nor ) directly inside it
					do {
						// A ']' preceded by a backslash is escaped, so the search goes on. ';',
						// '(' and ')' inside a value are never seen by the switch.
						index = sgf.indexOf(']', index+1);
						if (index < 0) throw createError(2);
					} while (sgf.charAt(index-1) == '\\');
					break;
				}
			}
			catch (IndexOutOfBoundsException e) {
				throw createError(6);
			}
		}
	}

	// Create game record from SGF text read by reader
	GameNavigator(SgfUtil.SgfReader reader) throws SgfException {
		// Parse sequence from reader
		reader.pos = parseSequence(reader.text, reader.pos);	
		// Game setup: free placement / handicap
		currentNode = rootNode;
		// SGF: a handicap game with no PL gets PL[W], so white moves first.
		if (rootNode.firstValue("HA") != null && rootNode.firstValue("PL") == null) {
			rootNode.setProperty("PL", "W");
		}
	}

	/**
	 * Move number at the end of the first-child line below the current node. Every move node
	 * down the first-child line adds one.
	 */
	int countMoves() {
		int moveCount = moveNumber;

		// Let's count
		SgfNode temp = currentNode;
		while (temp.firstChild() != null) {
			temp = temp.firstChild();
			if (temp.isMove()) moveCount++;
		}
		return moveCount;
	}

	/**
	 * Checks whether the nearest node with a defined color (searching up to the root) is not a white move
	 */
	boolean isLastMoveBlack() {
		SgfNode temp;
		// Find node with explicitly defined color, stopping at the root
		for (temp = currentNode; temp.getColor() == SgfNode.Color.UNDECIDED && temp != rootNode; temp = temp.parent()) {}
		return temp.getColor() != SgfNode.Color.WHITE;
	}

	void placeBlack(int x, int y) {
		SgfNode parent = currentNode;
		// A negative x is a pass, written as an empty value.
		String move = x >= 0 ? SgfUtil.pointToSgf(x, y) : "";
		SgfNode newChild = new SgfNode(this, "B", move);
		parent.addChild(newChild);
		currentNode = newChild;
		setMoveNumber(moveNumber+1);		
	}

	void placeWhite(int x, int y) {
		SgfNode parent = currentNode;
		String move = x >= 0 ? SgfUtil.pointToSgf(x, y) : "";
		SgfNode newChild = new SgfNode(this, "W", move);
		parent.addChild(newChild);
		currentNode = newChild;
		setMoveNumber(moveNumber+1);		
	}

	void goForward() {
		SgfNode temp = currentNode.firstChild();
		currentNode = temp;
		// Only move nodes change the count. A null first child leaves currentNode null and the
		// count unchanged.
		if (temp != null && temp.isMove()) setMoveNumber(moveNumber+1);
	}

	void goBack() {
		// Leaving the root never lowers the count.
		if (currentNode.parent() != null && currentNode.isMove()) {
			setMoveNumber(moveNumber-1);
		}
		currentNode = currentNode.parent();
	}

	void goToNextSibling() {
		// Keep track of current move number and see if next has it
		int newMoveNumber = moveNumber;
		// Subtract one if the node being left is a move, and add one if the node entered is. The
		// listener fires only on a net change.
		if (currentNode.isMove()) newMoveNumber--;
		currentNode = currentNode.nextSibling();
		if (currentNode.isMove()) newMoveNumber++;
		if (newMoveNumber != moveNumber) setMoveNumber(newMoveNumber);
	}

	private boolean isOnMainLineFrom(SgfNode node) {
		// Go up & check for nodes that are not a first child
		while (node != null) {
			if (node.getIndex() > 0) return false;
			node = node.parent();
		}
		return true;
	}

	boolean isParentOnMainLine() {
		SgfNode temp = currentNode;
		if (temp == null) return true;
		// Starts at the parent, so the current node itself is not checked. No current node counts
		// as on the main line.
		return isOnMainLineFrom(temp.parent());
	}

	boolean isOnMainLine() {
		return isOnMainLineFrom(currentNode);
	}

	void goToPreviousSibling() {
		// Keep track of current move number and see if previous has it
		int newMoveNumber = moveNumber;
		if (currentNode.isMove()) newMoveNumber--;
		currentNode = currentNode.previousSibling();
		if (currentNode.isMove()) newMoveNumber++;
		if (newMoveNumber != moveNumber) setMoveNumber(newMoveNumber);
	}

	void goToChild(int index) {
		// Grab the (index)-th child...
		SgfNode temp = currentNode.getChild(index);
		currentNode = temp;
		if (temp != null && temp.isMove()) setMoveNumber(moveNumber+1);
	}

	private void setMoveNumber(int newMoveNumber) {
		moveNumber = newMoveNumber;
		// The field is set before the optional listener is called, so the listener sees the new
		// value.
		if (moveListener != null) moveListener.onMoveNumberChanged(moveNumber);
	}

	// Move the nearest variation containing the current node to the front of its siblings
	void moveVariationToFront() {
		SgfNode n = currentNode;

		while (n != null) {
			// Go up until a node is found that is not its parent's first child
			if (n.getIndex() != 0) break;
			n = n.parent();
		}
		if (n != null) n.parent().moveChildToFront(n.getIndex());
	}

	/**
	 * Generate SGF record string (may be used for saving)
	 */
	void appendSgf(StringBuilder sgf) {
		sgf.append('(');
		SgfNode cur = rootNode;
		// Keep stack of items with more than one child
		Stack<SgfNode> seqSecond = new Stack<SgfNode>();
		// Build the rest of the tree...
		while (true) {
			sgf.append(';');
			cur.appendTo(sgf);
			// Fetch next child & store other children for later
			List<SgfNode> myChildren = cur.getChildren();
			// A childless node must give null here. An empty list would fail at get(0).
			if (myChildren != null) {
				cur = myChildren.get(0);
				// The first child is written inline inside a new '(' and pushed, so its later
				// siblings follow once its branch closes. A root R with children A and B gives
				// "(;R(;A)(;B))".
				if (myChildren.size() > 1) {
					// Afterwards spawn another
					sgf.append('(');
					seqSecond.push(cur);
				}
			}
			else {
				// No remaining children: break the segment
				sgf.append(')');
				// Look up the stack for remaining siblings
				while (seqSecond.size() > 0 && seqSecond.peek().nextSibling() == null) {
					sgf.append(')');
					seqSecond.pop();
				}
				if (seqSecond.size() == 0) {
					// None left at all
					break;
				}
				sgf.append('(');
				cur = seqSecond.pop().nextSibling();
				seqSecond.push(cur);
			}
		}
	}

	private void setAppProperty(String appVer) {
		rootNode.setProperty("AP", String.format("BW-Go Free:%s", appVer));
	}

	private SgfException createError(int errCode)
	{
		// Without an app instance the exception has a null message. Otherwise the code is
		// formatted into it.
		return new SgfException(AppBWGo.instance==null?null:String.format(AppBWGo.instance.getString(R.string.sgf_err_fmt), errCode));
	}

	// Constructor for building new records
	GameNavigator(int newSize)
	{
		// A positive boardSize makes getBoardSize return it without reading SZ.
		boardSize = newSize;
		// Setup root
		rootNode = new SgfNode(this, String.format(Locale.US, "FF[4]GM[1]SZ[%d]", newSize));
		// Add app signature
		setAppProperty(AppBWGo.instance.getVersionName());
		// Set default komi
		rootNode.setProperty("KM", "5.5");
		// Start at the root
		currentNode = rootNode;
	}
	
	
	/**
	 * Retrieves board size: the size given at creation, else the one from the record (19 if missing)
	 * @return board size
	 * @throws SgfException if the record's size is not a number or out of range
	 */
	public int getBoardSize() throws SgfException {
		// A missing SZ is written back to the root as "19". A given size must be a number from 5
		// to 25 inclusive.
		if (boardSize > 0) return boardSize;
		int newSize;
		String szData = rootNode.firstValue("SZ");
		if (szData == null) {
			newSize = 19;
			rootNode.setProperty("SZ", "19");
		}
		else {
			try {
				newSize = Integer.parseInt(szData);
			} catch (NumberFormatException e) {
				throw new SgfException(String.format(AppBWGo.instance.getString(R.string.sgf_illegal_size_fmt), szData));
			}
			if (newSize < 5 || newSize > 25) {
				throw new SgfException(String.format(AppBWGo.instance.getString(R.string.sgf_err_size_range_fmt), newSize));
			}
		}
		return newSize;
	}

	void setMoveListener(MoveNumberListener moveListener) {
		this.moveListener = moveListener;
	}

	void setCurrentNode(SgfNode node) {
		currentNode = node;
		// Adds one only for a move node and never recounts from the root. The number stays right
		// only when the node is one step below the previous current node.
		if (currentNode.isMove()) setMoveNumber(moveNumber+1);
	}

	void addChildNode(String prop, String value) {
		SgfNode parent = currentNode;
		SgfNode newChild = new SgfNode(this, prop, value);
		parent.addChild(newChild);
		currentNode = newChild;	
	}

	void setMark(Mark mv) {
		SgfNode n = currentNode;

		// Remove marks
		String at = SgfUtil.pointToSgf(mv.x, mv.y);
		// Any existing mark at the point is removed first, so a point keeps a single mark. LB
		// values match on the point prefix, e.g. "dd:A" for point "dd".
		n.removeValue("CR", at);
		n.removeValue("SQ", at);
		n.removeValue("TR", at);
		n.removeValue("MA", at);
		n.removeValueByPrefix("LB", at, at.length());

		// Setup currently selected mark
		String propName = SgfUtil.markProperty(mv);
		String propVal = SgfUtil.markValue(mv);
		n.addProperty(propName, propVal);
	}

	void removeMarks(int x, int y) {
		SgfNode n = currentNode;

		// Remove marks
		String at = SgfUtil.pointToSgf(x, y);
		n.removeValue("CR", at);
		n.removeValue("SQ", at);
		n.removeValue("TR", at);
		n.removeValue("MA", at);
		n.removeValueByPrefix("LB", at, at.length());

	}

	/**
	 * Deletes current node from record; its parent becomes the current node.
	 */
	void deleteCurrentNode() {
		// Update move number and current node
		if (currentNode.isMove()) setMoveNumber(moveNumber-1);
		SgfNode p = currentNode.parent();
		p.removeChild(currentNode);
		currentNode = p;		
	}
}
