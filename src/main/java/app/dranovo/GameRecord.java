package app.dranovo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Holds the SGF game trees, the board at the current node and the
 * boards of the earlier nodes.
 */
public final class GameRecord {

	Board board = null;

	GameNavigator node = null;
	/**
	 * Holds one board per step down from the root node. Every step forward pushes and every goBack
	 * pops, so its size matches the current depth.
	 */
	private Stack<Board> history = new Stack<Board>();
	List<GameNavigator> roots = null;

	String source = null;

	/**
	 * Writes the result to the root node and the territory to the current node.
	 */
	void computeScore() {
		// Setup score.
		float komi = (float) 0;
		String km = node.rootNode.firstValue("KM");
		// A missing or unparsable KM property counts as zero komi.
		if (km != null) {
			try {
				komi = Float.parseFloat(km);
			} catch (NumberFormatException exc) {
				komi = 0;
			}
		}

		// Example: 10 + 2·1 + 2 + 6.5 − 15 − 0 − 3 = 2.5, written "W+2.5". Locale.US keeps '.' as
		// the decimal mark.
		float score = (float) (board.whiteTerritory + 2 * board.whiteDead
				+ board.whiteCaptures + komi - board.blackTerritory
				- 2 * board.blackDead - board.blackCaptures);
		if (score == 0) {
			node.rootNode.setProperty("RE", "0");
		} else if (score > 0) {
			String msg = String.format(Locale.US, "%.1f", score);
			node.rootNode.setProperty("RE", "W+" + msg);
		} else {
			String msg = String.format(Locale.US, "%.1f", -score);
			node.rootNode.setProperty("RE", "B+" + msg);
		}

		// Record territory on the current node.

		node.currentNode.clearTerritory();
		for (int i = 0; i < board.size; i++) {
			for (int j = 0; j < board.size; j++) {
				// Mark values other than 1 and 2 add no territory.
				switch (board.marks[i][j]) {
				case 1:
					node.currentNode.addTerritory(true, i, j);
					break;
				case 2:
					node.currentNode.addTerritory(false, i, j);
					break;
				}
			}
		}
		node.currentNode.refresh();
	}

	/**
	 * Creates a game record with a new board in the root node.
	 * @param size board size
	 */
	GameRecord(int size) {
		board = new Board(size);
		roots = new ArrayList<GameNavigator>();
		node = new GameNavigator(size);
		roots.add(node);
		source = null;
	}

	// Makes a game tree current and sets the board to its root node.
	private void loadNode(GameNavigator n) throws SgfException {
		board = new Board(n.getBoardSize());
		this.node = n;
		node.moveNumber = 0;
		// At the root there are no earlier boards.
		history.clear();
		board.loadSgf(this.node.rootNode);
		node.setCurrentNode(node.rootNode);
	}

	// Replays every move below the current node; false if one is illegal.
	private boolean replayMoves() {
		// Depth-first walk over every node below the current one. It pushes a board copy per step
		// down and pops one per step up. It returns true once it is back at the start node.
		SgfNode targetNode = node.currentNode;
		SgfNode nextNode;

		while (true) {
			if (node.currentNode.getChildren() == null) {
				while (node.currentNode != targetNode
						&& node.currentNode.nextSibling() == null) {
					node.goBack();
					board = history.pop();
				}

				if (node.currentNode == targetNode) {
					return true;
				}

				nextNode = node.currentNode.nextSibling();
				node.goBack();
				board = history.pop();
			} else {
				nextNode = node.currentNode.firstChild();
			}

			if (nextNode.isMove() && (
					nextNode.isBlack() ? !board.isBlackLegal(
							nextNode.getPointX(), nextNode.getPointY())
							: !board.isWhiteLegal(nextNode.getPointX(),
							nextNode.getPointY()))) {
				// Stops at the first illegal move, with node and board left at that move's parent.
				// Callers must walk back up. Setup nodes are applied without a check.
				return false;
			}

			history.push(board);
			board = board.copy();
			node.setCurrentNode(nextNode);
			board.loadSgf(nextNode);
		}
	}

	// Replay moves, then restore current position.
	private boolean replayAndRestore() {
		SgfNode returnNode = node.currentNode;

		boolean ok = replayMoves();

		while (node.currentNode != returnNode) {
			rewind();
		}
		return ok;
	}

	/**
	 * Appends a move to the game for black.
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 */
	void playBlack(int x, int y) {
		// The previous board is pushed before playing on a copy, so rewind can pop it back.
		history.push(board);
		board = board.copy();
		board.setBlack(x, y);
		node.placeBlack(x, y);
	}

	/**
	 * Appends a move to the game for white.
	 * @param x X-coordinate
	 * @param y Y-coordinate
	 */
	void playWhite(int x, int y) {
		history.push(board);
		board = board.copy();
		board.setWhite(x, y);
		node.placeWhite(x, y);
	}

	/**
	 * Encodes the path to the current position with a comma-delimited list of
	 * indices of SGF node siblings.
	 * @return the current path
	 */
	String getPath() {
		StringBuilder path;
		SgfNode n = node.currentNode;

		// Format is "tree,rootIndex,child,...". Tree 0, root, then children 1 and 2 give
		// "0,0,1,2".
		path = new StringBuilder(String.valueOf(n.getIndex()));

		while (n != node.rootNode) {
			n = n.parent();
			path.insert(0, ',');
			path.insert(0, n.getIndex());
		}

		path.insert(0, ',');
		path.insert(0, roots.indexOf(node));
		return path.toString();
	}

	/**
	 * Goes down the current tree branch.
	 */
	void goForward() {
		history.push(board);
		board = board.copy();
		node.goForward();
		board.loadSgf(node.currentNode);
	}

	/**
	 * Goes down to the last move on a branch.
	 */
	void goToLastMove() {
		while (node.currentNode.firstChild() != null) {
			goForward();
		}
	}

	/**
	 * Determines if the root node is current and has no children.
	 * @return true if at SGF start
	 */
	boolean isAtStart() {
		return node.currentNode == node.rootNode
				&& node.currentNode.firstChild() == null;
	}

	/**
	 * Visits the next game tree.
	 * @return the new index, or -1 if it could not be loaded
	 */
	int nextGame() {
		int newIndex = roots.indexOf(node) + 1;
		if (newIndex < roots.size()) {
			try {
				loadNode(roots.get(newIndex));
			} catch (SgfException ignored) {
				newIndex = -1;
			}
		} else
			newIndex = -1;
		return newIndex;
	}

	/**
	 * Switches to the next variation at this branch.
	 */
	void goToNextSibling() {
		// The sibling's board is rebuilt from the parent board without a push, since the depth
		// does not change.
		board = history.peek().copy();
		node.goToNextSibling();
		board.loadSgf(node.currentNode);
	}

	/**
	 * Visits the previous game tree.
	 * @return the new index, or -1 if it could not be loaded
	 */
	int previousGame() {
		int newIndex = roots.indexOf(node) - 1;
		if (newIndex >= 0) {
			try {
				loadNode(roots.get(newIndex));
			} catch (SgfException ignored) {
				newIndex = -1;
			}
		}
		return newIndex;
	}

	/**
	 * Switches to the previous variation at this branch.
	 */
	void goToPreviousSibling() {
		board = history.peek().copy();
		node.goToPreviousSibling();
		board.loadSgf(node.currentNode);
	}

	/**
	 * Rebuilds the board for the current node.
	 */
	void restart() {
		if (history.size() > 0) {
			board = history.peek().copy();
		} else {
			// At the root the node is loaded onto an empty board.
			board = new Board(board.size);
		}
		board.loadSgf(node.currentNode);
	}

	/**
	 * Exports the game to SGF.
	 * @return the SGF representation
	 */
	String toSgf() {
		StringBuilder sb = new StringBuilder(4096);
		for (GameNavigator gn : roots) {
			gn.appendSgf(sb);
		}
		return sb.toString();
	}

	// Tree text at the last clearChanged; a new record counts as changed.
	private String keptSgf = null;

	boolean isUnchanged() { return toSgf().equals(keptSgf); }

	void clearChanged() { keptSgf = toSgf(); }

	// The tree matches its file; nothing in the tree reads it.
	void markSaved() { }

	// Records whose turn it is.
	void setTurn() {
		boolean blackTurn = !node.isLastMoveBlack();

		// A move node gets a new child holding PL, so a board is pushed to keep history matching
		// depth. Other nodes take PL in place.
		if (node.currentNode.isMove()) {
			history.push(board);
			board = board.copy();
			node.addChildNode("PL", blackTurn ? "B" : "W");
		} else {
			node.currentNode.setProperty("PL", blackTurn ? "B" : "W");
		}
		board.markDirty();
	}

	// Makes the given node current and loads it onto a copy of the board.
	void addNode(SgfNode next) {
		node.setCurrentNode(next);
		history.push(board);
		board = board.copy();
		board.loadSgf(node.currentNode);
	}

	// Steps back at least one node.
	void undoToMove() {
		do {
			node.goBack();
			board = history.pop();
		} while (node.currentNode != node.rootNode
				&& !node.currentNode.hasPrevious());
		board.markDirty();
	}

	// Loads a node onto the board and makes it current.
	void applyNode(SgfNode foreground) {
		// No board is pushed here.
		board.loadSgf(foreground);
		node.setCurrentNode(foreground);
	}

	/**
	 * Plays a move if it is legal, reusing a child node that holds it.
	 * @param black indicates if we handle black stones
	 * @param x X-coordinates
	 * @param y Y-coordinates
	 * @return true for a valid move
	 */
	boolean tryPlay(boolean black, int x, int y) {
		// An existing child with the same move is reused, so replaying a move adds no duplicate
		// variation.
		for (SgfNode child = node.currentNode.firstChild();
			 child != null;
			 child = node.currentNode.nextSiblingOf(child)) {
			String value = child.firstValue(black ? "B" : "W");
			if (value != null && SgfUtil
					.getStartX(value) == x && SgfUtil.getStartY(value) == y) {
				addNode(child);
				return true;
			}
		}
		if (black) {
			if (!board.isBlackLegal(x, y)) {
				return false;
			}
			playBlack(x, y);
		} else {
			if (!board.isWhiteLegal(x, y)) {
				return false;
			}
			playWhite(x, y);
		}
		return true;
	}

	/**
	 * Goes to a mainline move number.
	 * @param i the target move number
	 */
	void goToMove(int i) {
		while (i > node.moveNumber) {
			goForward();
		}
		while (i < node.moveNumber) {
			rewind();
		}
	}

	// Goes back one node, restoring the board.
	void rewind() {
		node.goBack();
		board = history.pop();
		board.markDirty();
	}

	/**
	 * Deletes the current node and restores the previous board.
	 */
	void undoMove() {
		node.deleteCurrentNode();
		board = history.pop();
		board.markDirty();
	}

	// Parses SGF text and loads the first game tree.
	GameRecord(String sgf) throws SgfException {
		parseSgf(sgf);
		this.loadNode(node);
	}

	private void parseSgf(String sgf) throws SgfException {
		List<GameNavigator> gamenodes = new ArrayList<GameNavigator>();
		SgfUtil.SgfReader sgfiter = new SgfUtil.SgfReader(sgf);

		gamenodes.add(new GameNavigator(sgfiter));
		roots = gamenodes;
		this.node = gamenodes.get(0);

		// Further game trees are read until the reader fails.
		try {
			// The first tree must parse. Later trees are read until the reader throws, and that
			// exception ends the list quietly.
			for (; ; ) {
				gamenodes.add(new GameNavigator(sgfiter));
			}
		} catch (SgfException ignored) {
		}
	}

	// Adds or replaces a markup and records it in the current node.
	void addMark(Mark mark) {
		List<Mark> markups = board.getMarkups();
		for (int i = 0; i < markups.size(); i++) {
			if (markups.get(i).x == mark.x
					&& markups.get(i).y == mark.y) {
					// Replace a previous markup at the same location.
				markups.set(i, mark);
				board.markDirty();
				node.setMark(mark);
				return;
			}
		}

		String id = SgfUtil.markProperty(mark);
		String p = SgfUtil.markValue(mark);
		markups.add(mark);
		board.markDirty();

		// Record the new markup on the current node.
		if (node.currentNode.firstValue(id) == null) {
			node.currentNode.setProperty(id, p);
		} else {
			node.currentNode.addProperty(id, p);
		}
	}

	// Removes the markup at a point.
	void clearCell(int x, int y) {
		board.removeMarkupAt(x, y);
		node.removeMarks(x, y);
		board.markDirty();
	}

	// Sets a setup stone; false if that makes a later move illegal.
	boolean placeSetupStone(int x, int y, int color) {
		String id, p;
		boolean valid = true;

		// Place a setup stone and record the change to the SGF.
		id = (color == 1 ? "AB" : (color == 2
				? "AW" : "AE"));
		p = SgfUtil.pointToSgf(x, y);

		// A setup node is edited in place and its subtree replayed. The edit is undone if a later
		// move becomes illegal.
		if (!node.currentNode.isMove()) {
			// Save the original stone and replay.
			boolean hadStone = node.currentNode.hasStone(x, y);
			node.currentNode.removeStone(p);
			int oldColor = board.stones[x][y];
			board.stones[x][y] = color;
			node.currentNode.addProperty(id, p);
			valid = replayAndRestore();
			if (!valid) {
				node.currentNode.removeValue(id, p);
				// The node's own stone, removed above, is put back.
				if (hadStone)
					node.currentNode.addProperty(oldColor == 1 ? "AB" : (oldColor == 2 ? "AW" : "AE"), p);
				board.stones[x][y] = oldColor;
			}
		} else {
			history.push(board);
			board = board.copy();
			node.addChildNode(id, p);
			board.stones[x][y] = color;
		}

		if (valid) {
			board.markDirty();
		}
		return valid;
	}

	// Loads a game tree and follows the given child indices.
	private void followPath(int[] indices) throws SgfException {
		loadNode(roots.get(indices[0]));
		// indices[1] is the root node's own index and is skipped. Children start at indices[2].
		for (int i = 2; i < indices.length; i++) {
			history.push(board);
			board = board.copy();
			node.goToChild(indices[i]);
			board.loadSgf(node.currentNode);
		}
	}

	// Jumps to a path in the SGF graph, based on SGF node sibling indices.
	void goToPath(String path) throws SgfException {
		if (path != null) {
			followPath(SgfUtil.parsePath(path));
		}
	}

	// Moves a stone, replays later moves and returns to the current position.
	boolean moveStone(int x0, int y0, int x, int y) {
		SgfNode n;

		// Find the nearest ancestor that holds a stone at the source point.
		n = node.currentNode;
		// Finds the nearest ancestor, or the node itself, that set a stone at the source point.
		while (n != null && !n.hasStone(x0, y0)) {
			n = n.parent();
		}
		if (n == null) {
			return false;
		}

		boolean ok = true;
		String currentPath = getPath();
		n.replaceStone(x0, y0, x, y);

		// Walk up to the changed node.
		while (node.currentNode != n) {
			node.goBack();
			board = history.pop();
		}
		if (n == node.rootNode) {
			// Move the stone on the root board.
			board.stones[x][y] = board.stones[x0][y0];
			board.stones[x0][y0] = 0;
		} else {
			// Rebuild this node's board from its parent.
			board = history.peek().copy();
			board.loadSgf(n);
		}

		// Check the moved stone, then replay the later moves.
		if (n.isMove() && n != node.rootNode) {
			// Legality is checked against the parent's board, i.e. the position before this move.
			if (n.isBlack() ? !history.peek().isBlackLegal(x, y)
					: !history.peek().isWhiteLegal(x, y)) {
				ok = false;
			}
		}
		if (ok) {
			ok = replayMoves();
		}

		// Undo the changes with illegal moves.
		if (!ok) {
			n.replaceStone(x, y, x0, y0);
		}

		try {
			// Reloading the saved path rebuilds every board and the history, so changes from a
			// failed attempt are dropped.
			followPath(SgfUtil.parsePath(currentPath));
		} catch (SgfException ignored) {
			ok = false;
		}

		if (ok) {
			board.markDirty();
		}
		return ok;
	}
}
