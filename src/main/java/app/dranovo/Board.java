/*
 * Holds a Go position as a square grid of stone colors and applies moves, SGF setup and markup
 * properties, and territory marking to it. Stones are placed through placeStone, which uses
 * reachesEmpty and testGroup to find neighboring enemy groups with no empty neighbor, removes
 * them, adds them to the captures and records a ko point; isPlaceable runs the same search on a
 * trial stone and then puts the grid back. A second grid, marks, is created on demand and holds
 * per-point territory and dead-stone markings, edited point by point through toggleMarkAt and
 * filled in bulk by computeTerritory, estimateTerritory and setMarks, after which
 * countMarkedStones totals territory and dead stones. All searches use the static
 * stackRows/stackCols scratch arrays inside a single call: the group search and most flood fills
 * grow them from index 0, fillRegion from the top end. The dirty flag is set by placeStone,
 * loadSgf, addMarkups, setMarks and markDirty, and takeDirtyFlag reads and clears it.
 */
package app.dranovo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Grids are indexed as stones[x][y] and marks[x][y], with x as the first index. placeStone and
 * setStones skip out-of-range points; most other entry points expect 0 <= x,y < size.
 */
class Board {

    // 따낸 돌 카운트 (흑이 따낸 돌 = 흰돌, 백이 따낸 돌 = 검은 돌)
    int blackCaptures; // 흑이 잡은 백돌 개수
    int whiteCaptures; // 백이 잡은 흑돌 개수
    // 집수 카운트
    int blackTerritory;
    int whiteTerritory;
    int blackDead; // 흑 진영으로 표시된 백돌(죽은 백돌) 개수
    int whiteDead; // 백 진영으로 표시된 흑돌(죽은 흑돌) 개수

    final int size;       // 바둑판 크기
    int[][] stones; // 돌 상태: 0=빈칸, 1=흑, 2=백, 4=탐색 중 임시 표시
    /**
     * Stays null until ensureMarks, setMarks or resetTerritoryMarks allocates it, and loadSgf,
     * setBlack and setWhite drop it again, so toggleMarkAt, isLegalMove, estimateTerritory,
     * countMarkedStones and remark need it allocated first.
     */
    int[][] marks;  // 표시 상태: 0=없음, 1=흑진영표시, 2=백진영표시, 3=빈칸 토글 표시, 10 이상=영역 계산 중 임시값

    // 탐색 스택 (이웃 색 집계용 카운터로도 사용)
    private static int[] stackRows = new int[25*25];
    /**
     * Static, so every Board instance shares these 625 slots; estimateTerritory stores every empty
     * point here, which needs size*size <= 625.
     */
    private static int[] stackCols = new int[25*25];
    /**
     * Depth of the group-search stack used by reachesEmpty, testGroup, captureGroups and
     * setStackColor; the flood fills keep their own local pointers instead.
     */
    private int stackSize = 0;

    /**
     * Starts true so the first takeDirtyFlag after construction reports a change.
     */
    private boolean dirty = true; // 보드 상태가 변경되었는지 여부

    /**
     * Point that may not be played next, with the first index in koRow, or -1 when there is none;
     * placeStone clears it before every move and sets it only on a single-stone ko capture.
     */
    private int koRow = -1;
    private int koCol = -1;

    /**
     * marks stays null and markups starts empty; both are filled later on demand.
     */
    Board(int size) {
        this.size = size;
        stones = new int[size][size];
        for(int y = 0;y < size;++y) for(int x = 0;x < size;++x) stones[y][x] = 0;
    }

    /**
     * Markup shapes and labels for the current node; cleared by loadSgf, setBlack and setWhite.
     */
    private List<Mark> markups = new ArrayList<>();
    /**
     * Returns the field itself, so later edits to the board's markups show up in the list the
     * caller holds.
     */
    List<Mark> getMarkups() { return markups; }
    private void addMarkups(List<String> strings, Mark.MarkType markType) {
        // TEXT entries also take their label from SgfUtil.getText, other types keep only position
        // and type; entries are appended, so two markups at one point both stay.
        for (String str : strings) {
            if (markType == Mark.MarkType.TEXT) {
                markups.add(new Mark(SgfUtil.getStartX(str), SgfUtil.getStartY(str), SgfUtil.getText(str)));
            } else {
                markups.add(new Mark(SgfUtil.getStartX(str), SgfUtil.getStartY(str), markType));
            }
        }
        dirty = true;
    }
    void removeMarkupAt(int x, int y) {
        // Removes only the first markup found at the point; any further one at the same point
        // stays.
        for (int i = 0;i < markups.size();i++) {
            if (markups.get(i).x == x && markups.get(i).y == y) {
                markups.remove(i);
                return;
            }
        }
    }
    boolean hasMarkupAt(int x, int y) {
        for (Mark mark : markups) {
            if (mark.x == x && mark.y == y) return true;
        }
        return false;
    }

    // SGF 노드의 속성(착수, 배치, 표시, 영역)을 보드에 적용한다
    void loadSgf(SgfNode node) {
        // Markups and marks belong to one node and are reset, while stones, captures and ko carry
        // over; properties are applied in iterator order, so a move sees stones set by earlier
        // AB/AW entries of the same node.
        markups.clear();
        marks = null;
        SgfNode.EntryHolder property = new SgfNode.EntryHolder();
        Iterator<Map.Entry<String, List<String>>> iterator = node.propertyIterator();
        while (true) {
            // nextEntry fills property in place and returns null after the last one.
            iterator = node.nextEntry(iterator, property);
            if (iterator == null) break;
            switch (property.key) {
                case "B":
                    // A move uses only its first value; the stones it removes are added to the
                    // mover's capture count, and an off-board point adds 0.
                    blackCaptures += placeStone(SgfUtil.getStartX(property.values.get(0)), SgfUtil.getStartY(property.values.get(0)), 1, 2);
                    break;
                case "W":
                    whiteCaptures += placeStone(SgfUtil.getStartX(property.values.get(0)), SgfUtil.getStartY(property.values.get(0)), 2, 1);
                    break;
                case "AB":
                    setStones(property.values, 1);
                    break;
                case "AW":
                    setStones(property.values, 2);
                    break;
                case "AE":
                    setStones(property.values, 0);
                    break;
                case "TR":
                    addMarkups(property.values, Mark.MarkType.TRIANGLE);
                    break;
                case "SQ":
                    addMarkups(property.values, Mark.MarkType.SQUARE);
                    break;
                case "CR":
                    addMarkups(property.values, Mark.MarkType.CIRCLE);
                    break;
                case "MA":
                    addMarkups(property.values, Mark.MarkType.X);
                    break;
                case "LB":
                    addMarkups(property.values, Mark.MarkType.TEXT);
                    break;
                case "TB":
                    // marks was set to null above, so the first TB or TW of a node makes setMarks
                    // allocate a fresh grid.
                    setMarks(property.values, 1);
                    break;
                case "TW":
                    setMarks(property.values, 2);
                    break;
                default:
                    break;
            }
        }
        dirty = true;
    }

    // (x,y) 주변 네 칸의 돌 색별 개수를 stackRows[0..2]에 더한다
    private void tallyNeighbors(int x, int y) {
        // Callers zero stackRows[0..2] first; each neighbor's color value indexes the counter, so
        // only 0, 1 or 2 may sit there. Example: one empty and two black neighbors with the edge
        // on the fourth side leaves counts 1, 2, 0.
        if (x > 0)        stackRows[stones[x-1][y]]++;
        if (y > 0)        stackRows[stones[x][y-1]]++;
        if (x < size - 1) stackRows[stones[x+1][y]]++;
        if (y < size - 1) stackRows[stones[x][y+1]]++;
    }

    // 같은 색 그룹을 따라가며 빈칸(자유도)에 닿는지 확인, 방문한 돌은 4로 표시하고 스택에 쌓는다
    private boolean reachesEmpty(int x, int y, int colorToCheck) {
        // Recursive depth-first walk over one color. It stops at the first liberty, so a living
        // group is only partly visited, while a dead group ends with every stone set to 4 and
        // pushed; opponent stones and cells already at 4 return false, which keeps the walk from
        // looping.
        if (stones[x][y] == 0) return true; // 빈칸 발견 → 자유도 있음

        if (stones[x][y] == colorToCheck) {
            stackRows[stackSize] = x;
            stackCols[stackSize] = y;
            stackSize++;
            stones[x][y] = 4; // 방문 표시 (같은 그룹 중복 방문 방지)

            boolean hasFreedom = false; // 자유도가 있나
            if (x > 0)        hasFreedom |= reachesEmpty(x-1, y, colorToCheck);
            if (!hasFreedom && y > 0) hasFreedom |= reachesEmpty(x, y-1, colorToCheck);
            if (!hasFreedom && x < size-1) hasFreedom |= reachesEmpty(x+1, y, colorToCheck);
            if (!hasFreedom && y < size-1) hasFreedom |= reachesEmpty(x, y+1, colorToCheck);
            return hasFreedom;
        }
        return false;
    }
    /**
     * A neighbor already turned to 4 by an earlier testGroup no longer matches capturedColor, so a
     * group touching the stone on two sides is tested and counted once. Dead groups stay on the
     * stack as 4s, and the return value is their total stone count, which placeStone then clears.
     */
    private int captureGroups(int x, int y, int placedColor, int capturedColor) {
        this.stones[x][y] = placedColor;
        stackSize = 0;

        // 이웃한 상대 그룹 중 자유도가 없는 것을 스택에 모은다
        if (x > 0        && stones[x-1][y] == capturedColor) testGroup(x-1, y, capturedColor);
        if (y > 0        && stones[x][y-1] == capturedColor) testGroup(x, y-1, capturedColor);
        if (x < size - 1 && stones[x+1][y] == capturedColor) testGroup(x+1, y, capturedColor);
        if (y < size - 1 && stones[x][y+1] == capturedColor) testGroup(x, y+1, capturedColor);

        return stackSize;
    }
    /**
     * Tells whether the color may play at (x,y) without changing the board: occupied and ko points
     * are refused, otherwise the move is allowed when its group keeps a liberty or, failing that,
     * leaves some adjacent enemy group without one. Negative coordinates give true; callers must
     * keep x and y below size.
     */
    private boolean isPlaceable(int x, int y, int placedColor, int capturedColor) {
        if (x < 0 || y < 0) return true;

        int oldColor = stones[x][y];

        // 빈칸 아니면 둘 수 없음
        if (oldColor != 0) return false;

        // 패 자리
        if ((x == this.koRow) && (y == this.koCol)) return false;

        this.stones[x][y]= placedColor;

        boolean canDrop = testGroup(x, y, placedColor); // 내 그룹 자유도

        // If the own group was dead its stones are still 4 on the stack; writing placedColor back
        // lets the enemy tests below see the trial stone as a real stone and empties the stack.
        setStackColor(placedColor);

        if (!canDrop) {
            // 자유도가 없으면 이웃한 상대 그룹을 잡을 수 있을 때만 둘 수 있음
            boolean opponentAlive = true;
            // Stops at the first enemy group found dead, since one capture is enough. Example: a
            // stone that fills its own last liberty and that of a one-stone white group is allowed
            // because that group returns false.
            if (x > 0        && stones[x-1][y] == capturedColor) opponentAlive = testGroup(x-1, y, capturedColor);
            if (opponentAlive && y > 0        && stones[x][y-1] == capturedColor) opponentAlive = testGroup(x, y-1, capturedColor);
            if (opponentAlive && x < size - 1 && stones[x+1][y] == capturedColor) opponentAlive = testGroup(x+1, y, capturedColor);
            if (opponentAlive && y < size - 1 && stones[x][y+1] == capturedColor) opponentAlive = testGroup(x, y+1, capturedColor);

            // Puts a dead enemy group's 4s back to its color; a live group was already restored
            // inside testGroup.
            setStackColor(capturedColor);

            canDrop = !opponentAlive;
        }

        // oldColor is 0 here, because occupied points returned earlier.
        this.stones[x][y] = oldColor; // 원래 값 복구
        return canDrop;
    }
    /**
     * Writes one color to every stacked point and empties the stack: placeStone passes 0 to remove
     * captured stones, isPlaceable passes the original colors to undo a trial.
     */
    private void setStackColor(int change_to_color) {
        for (int i = 0; i < stackSize; i++)
            this.stones[stackRows[i]][stackCols[i]] = change_to_color;

        stackSize = 0;
    }
    /**
     * Returns true for a group with a liberty, undoing its 4 marks and popping only the entries it
     * pushed, so groups found dead earlier in the same stack stay there; a dead group is left at 4
     * and on the stack.
     */
    private boolean testGroup(int x, int y, int capturedColor) {

        int oldStackSize = stackSize;

        // 그룹 찾고 + 자유도 확인 (사석 확인)
        if (reachesEmpty(x, y, capturedColor)) {
            // 살아있는 그룹이면 stones[][]를 복구하고 스택에서 뺀다
            for (int i = oldStackSize; i < stackSize; i++)
                stones[stackRows[i]][stackCols[i]] = capturedColor;

            stackSize = oldStackSize;

            return true;
        }

        return false;
    }
    /**
     * A move discards markups and the marks grid, as loadSgf does, before placing the stone and
     * adding its captures.
     */
    void setWhite(int x, int y) {
        markups.clear();
        marks = null;
        whiteCaptures += placeStone(x, y, 2, 1);
    }
    void setBlack(int x, int y) {
        markups.clear();
        marks = null;
        blackCaptures += placeStone(x, y, 1, 2);
    }

    // 점 또는 범위로 지정된 칸에 돌 상태를 기록한다 (범위 양 끝이 뒤집혀 있어도 처리)
    private void setStones(List<String> strings, int stoneColor) {
        // Each value is a point or, when SgfUtil.isRange says so, a rectangle whose reversed
        // corners are swapped so the loops run upward. Example: corners (3,5) and (1,2) fill x
        // 1..3 and y 2..5. Off-board cells are skipped one by one, and captures and ko are not
        // touched.
        for (String str : strings) {
            int startX = SgfUtil.getStartX(str);
            int startY = SgfUtil.getStartY(str);
            int endX = startX, endY = startY;
            if (SgfUtil.isRange(str)) {
                endX = SgfUtil.getEndX(str);
                endY = SgfUtil.getEndY(str);
                if (endX < startX) {
                    int t = startX; startX = endX; endX = t;
                }
                if (endY < startY) {
                    int t = startY; startY = endY; endY = t;
                }
            }
            for (int i = startX;i <= endX;i++)
                for(int j = startY; j <= endY;j++) {
                    if (i < 0 || j < 0) continue;
                    if (i >= this.stones.length || j >= this.stones[i].length) continue;
                    this.stones[i][j] = stoneColor;
                }
        }
    }

    // marks 배열을 처음 필요할 때 생성
    private void ensureMarks() {
        if (marks == null) {
            marks = new int[size][size];
        }
    }

    // 돌이 있는 (x,y)부터 상대 색 돌로 둘러싸인 영역 전체를 상대 색으로 표시한다.
    // 이미 표시된 상대 색 돌 영역에 닿으면 그 표시를 지우고 true를 반환한다.
    private boolean markRegion(int x, int y) {
        // regionColor is the clicked stone's opponent: a black stone gives 2, anything else gives
        // 1.
        int regionColor = 0;
        if (stones[x][y] == 1) regionColor = 2;
        else                   regionColor = 1;

        boolean cleared = false;
        // Iterative depth-first walk with stackRows from index 0; it spreads through empty points
        // and the clicked side's stones and stops only at the opponent's stones and the board
        // edge.
        int stackPointer = -1;
        int catchX, catchY = -1;
        while (true) {
            this.marks[x][y] = regionColor;

            // An adjacent opponent stone carrying any mark belongs to an earlier marking;
            // fillRegion erases that whole connected mark area and the result becomes true, so
            // toggleMarkAt recomputes territory.
            if (x > 0        && this.marks[x-1][y] != 0 && stones[x-1][y] == regionColor) {
                fillRegion(x-1, y);
                cleared = true;
            }
            if (y > 0        && this.marks[x][y-1] != 0 && stones[x][y-1] == regionColor) {
                fillRegion(x, y-1);
                cleared = true;
            }
            if (x < size - 1 && this.marks[x+1][y] != 0 && stones[x+1][y] == regionColor) {
                fillRegion(x+1, y);
                cleared = true;
            }
            if (y < size - 1 && this.marks[x][y+1] != 0 && stones[x][y+1] == regionColor) {
                fillRegion(x, y+1);
                cleared = true;
            }

            // Takes the first neighbor, in the order x-1, y-1, x+1, y+1, that is not an opponent
            // stone and not yet marked regionColor; that mark doubles as the visited flag.
            if (x > 0        && this.marks[x-1][y] != regionColor && stones[x-1][y] != regionColor) { catchX = x-1; catchY = y; }
            else if (y > 0   && this.marks[x][y-1] != regionColor && stones[x][y-1] != regionColor) { catchX = x; catchY = y-1; }
            else if (x < size - 1 && this.marks[x+1][y] != regionColor && stones[x+1][y] != regionColor) { catchX = x+1; catchY = y; }
            else if (y < size - 1 && this.marks[x][y+1] != regionColor && stones[x][y+1] != regionColor) { catchX = x; catchY = y+1; }
            else {
                catchX = -1;
            }

            // No way forward: backtrack to the last pushed cell, or finish when the stack is
            // empty.
            if (catchX < 0) {
                if (stackPointer < 0) return cleared;
                x = stackRows[stackPointer];
                y = stackCols[stackPointer];
                stackPointer--; // pop
                continue;
            }

            // The current cell is pushed before moving, so backtracking returns to it to try its
            // remaining neighbors.
            stackPointer++;
            stackRows[stackPointer] = x;
            stackCols[stackPointer] = y;
            x = catchX; y = catchY;
        }
    }
    // (x,y)와 같은 표시값으로 연결된 영역의 표시를 지운다 (스택은 배열 끝에서부터 사용)
    private void fillRegion(int x,int y) {
        // c is the start cell's mark, which both callers guarantee is nonzero; every 4-connected
        // cell with that value is cleared whatever stone it holds.
        int c = this.marks[x][y];
        // Grows downward from the top end because it runs inside markRegion, whose own stack grows
        // from index 0 and must survive the call.
        int stackPointer = stackRows.length;
        int catchX = -1,catchY = -1;
        while (true) {
            this.marks[x][y] = 0;

            if (x > 0        && this.marks[x-1][y] == c) { catchX = x-1; catchY = y; }
            else if (y > 0   && this.marks[x][y-1] == c) { catchX = x; catchY = y-1; }
            else if (x < size - 1 && this.marks[x+1][y] == c) { catchX = x+1; catchY = y; }
            else if (y < size - 1 && this.marks[x][y+1] == c) { catchX = x; catchY = y+1; }
            else {
                catchX = -1; catchY = -1;
            }

            // Push the current cell and step on; on a dead end pop until the pointer is back at
            // stackRows.length, which means the fill is done.
            if (catchX >= 0) {
                stackRows[--stackPointer] = x;
                stackCols[stackPointer] = y;
                x = catchX; y = catchY;
                catchX = -1; catchY = -1;
                continue;
            }

            if (stackPointer < stackRows.length) {
                x = stackRows[stackPointer];
                y = stackCols[stackPointer];
                stackPointer++; // pop
                continue;
            }

            break;
        }
    }

    // (x,y)의 돌 무리를 죽은 돌로 표시(상대 색)하거나, 이미 표시되어 있으면 표시를 지운다
    void toggleDeadGroup(int x, int y) {
        // Empty points are ignored; marks must already be allocated.
        int color = stones[x][y];
        if (color == 0) return;

        // An unmarked group gets the opponent's color, for example a black stone gets 2, and a
        // marked one is cleared back to 0.
        int newMark = 0;
        if (marks[x][y] == 0) {
            if (color == 1) newMark = 2;
            else            newMark = 1;
        }

        int stackPointer = -1;
        int catchX, catchY = -1;
        // The walk covers the whole 4-connected same-color group, following neighbors whose mark
        // still differs from newMark, so cells already set count as visited.
        while (true) {
            marks[x][y] = newMark;

            if (x > 0        && stones[x-1][y] == color && marks[x-1][y] != newMark) { catchX = x-1; catchY = y; }
            else if (y > 0   && stones[x][y-1] == color && marks[x][y-1] != newMark) { catchX = x; catchY = y-1; }
            else if (x < size - 1 && stones[x+1][y] == color && marks[x+1][y] != newMark) { catchX = x+1; catchY = y; }
            else if (y < size - 1 && stones[x][y+1] == color && marks[x][y+1] != newMark) { catchX = x; catchY = y+1; }
            else {
                catchX = -1;
            }

            if (catchX < 0) {
                if (stackPointer < 0) return;
                x = stackRows[stackPointer];
                y = stackCols[stackPointer];
                stackPointer--; // pop
                continue;
            }

            stackPointer++;
            stackRows[stackPointer] = x;
            stackCols[stackPointer] = y;
            x = catchX; y = catchY;
        }
    }

    /**
     * A nonnegative end column from SgfUtil.getEndX selects the rectangle branch, otherwise only
     * the start point is marked; a rectangle whose corners run downward fills nothing, since the
     * loops start past their end.
     */
    private void setMarks(List<String> strings, int markColor) {
        ensureMarks();
        for (String str : strings) {
            int endX = SgfUtil.getEndX(str);
            if (endX >= 0) {
                int startY = SgfUtil.getStartY(str);
                int endY   = SgfUtil.getEndY(str);
                int startX = SgfUtil.getStartX(str);
                for (int x = startX; x <= endX; x++)
                    for (int y = startY; y <= endY; y++)
                        marks[x][y] = markColor;
            } else {
                marks[SgfUtil.getStartX(str)][SgfUtil.getStartY(str)] = markColor;
            }
        }
        dirty = true;
    }

    /**
     * Black is 1 and white is 2 in every color argument; the second argument is the side whose
     * groups may be captured.
     */
    boolean isBlackLegal(int x, int y) {
        return this.isPlaceable(x, y, 1, 2);
    }
    boolean isWhiteLegal(int x, int y) {
        return this.isPlaceable(x, y, 2, 1);
    }

    /**
     * botColor is the mover and topColor the opponent. The point is overwritten without a legality
     * check, so callers that need a legal move ask isBlackLegal or isWhiteLegal first.
     */
    private int placeStone(int posX, int posY, int botColor, int topColor) {
        // Any call, even an off-board one, clears the previous ko, so a ko ban lasts one move.
        this.koRow = this.koCol = -1;
        if (posX < 0 || posY < 0 || posX >= size || posY >= size) { dirty = true; return 0; }

        this.stones[posX][posY] = botColor;

        int cntKill = captureGroups(posX, posY, botColor, topColor);

        // 한 점을 따냈고 놓은 돌의 이웃이 모두 상대 돌(또는 따낸 자리)이면 패
        if (cntKill == 1) {
            // Runs before setStackColor(0) because the captured stone is still 4, which the test
            // accepts, and sides off the board also pass. Example: black at (3,3) takes a lone
            // white stone at (3,4) with white at (2,3), (4,3) and (3,2); all four neighbors
            // qualify, so the ko point becomes (3,4).
            boolean isKo = true;
            if (posX > 0        && !(this.stones[posX-1][posY] == topColor || this.stones[posX-1][posY] == 4))   isKo = false;
            if (isKo && posY > 0        && !(this.stones[posX][posY-1] == topColor || this.stones[posX][posY-1] == 4))  isKo = false;
            if (isKo && posX < size - 1 && !(this.stones[posX+1][posY] == topColor || this.stones[posX+1][posY] == 4)) isKo = false;
            if (isKo && posY < size - 1 && !(this.stones[posX][posY+1] == topColor || this.stones[posX][posY+1] == 4)) isKo = false;

            // With exactly one capture, stackRows[0]/stackCols[0] holds that stone's point.
            if (isKo) { koRow = stackRows[0]; koCol = stackCols[0]; }
        }

        // 잡힌 돌 제거
        setStackColor(0);

        dirty = true;
        return cntKill; // 이번 수로 따낸 돌 수
    }

    // 빈칸의 표시를 바꿀 수 있는지: 이미 3이면 가능, 아니면 작은 빈 영역이고 한 색에만 닿아 있어야 함
    boolean isLegalMove(int x, int y) {
        // Decides whether an empty point may cycle its mark in evaluateEmpty, not whether a stone
        // may be played; only empty areas of one or two points pass.
        if (this.stones[x][y] != 0) return false;

        // 이미 3으로 표시된 칸
        if (marks != null && marks[x][y] == 3) return true;

        // stackRows[0..2] serve as counters of empty, black and white neighbors.
        stackRows[0] = stackRows[1] = stackRows[2] = 0;
        tallyNeighbors(x, y);

        if (stackRows[0] > 1) return false; // 이웃 빈칸이 둘 이상

        // The partner's tally also counts (x,y) itself as empty, so a two-point area reaches
        // exactly 2 and a third empty point pushes it to 3, which fails below.
        if (stackRows[0] == 1) {
            // 이웃 빈칸 하나의 주변도 함께 센다
            if (x > 0 && this.stones[x-1][y] == 0) tallyNeighbors(x-1, y);
            else if (y > 0 && this.stones[x][y-1] == 0) tallyNeighbors(x, y-1);
            else if (x < size-1 && this.stones[x+1][y] == 0) tallyNeighbors(x+1, y);
            else if (y < size-1 && this.stones[x][y+1] == 0) tallyNeighbors(x, y+1);
        }
        if (stackRows[0] > 2) return false;

        // The area must not touch both colors, and a point already marked for one side may not
        // touch the other side's stones.
        return !(stackRows[1] > 0 && stackRows[2] > 0)
                && !( marks[x][y] == 1 && stackRows[2] > 0 )
                && !( marks[x][y] == 2 && stackRows[1] > 0 );
    }

    /**
     * 빈 영역의 진영을 마킹한다.
     * - 같은 색 돌만 둘러싼 영역 → 해당 색 진영
     * - 두 색 사이의 중립 영역 → marks=0
     */
    void computeTerritory() {
        // Only empty cells with mark 0 start or join a region, so any empty cell already marked
        // keeps its mark and acts as a wall. Regions are labelled 10 plus their index in
        // regionColors, then each label is swapped for its owner. Example: the second region gets
        // label 11 and, if it touched only white, ends as 2.
        ensureMarks();

        // 빈 영역 탐색 → 진영 색 할당
        List<Integer> regionColors = new ArrayList<>();

        for (int ix = 0; ix < size; ix++) {
            for (int iy = 0; iy < size; iy++) {
                if (marks[ix][iy] == 0 && stones[ix][iy] == 0)
                    regionColors.add(regionOwner(ix, iy, regionColors.size()));
            }
        }

        // 임시 영역 번호 → 진영 색
        for (int ix = 0; ix < size; ix++)
            for (int iy = 0; iy < size; iy++)
                if (marks[ix][iy] >= 10)
                    marks[ix][iy] = regionColors.get(marks[ix][iy] - 10);
    }

    /**
     * On an unmarked stone, marks the stone's area for the opponent and reruns computeTerritory
     * only if older marks were erased; on a marked stone, erases the connected same-mark area and
     * reruns computeTerritory so freed empty points get owners again; empty points go to
     * evaluateEmpty. marks must be allocated.
     */
    void toggleMarkAt(int px, int py) {
        int r = px, c = py;

        int markColor = stones[r][c];
        int markMode = marks[r][c];

        if (markColor != 0) {
            if (markMode == 0) {
                // 돌 무리를 죽은 돌로 표시하고 주변을 상대 진영으로 칠한다
                boolean computed = markRegion(r,c);
                if (computed) computeTerritory();
            } else {
                fillRegion(r,c);
                computeTerritory();
            }

        } else {
            evaluateEmpty(r,c);
        }
    }

    /**
     * Cycles a one- or two-point empty area: any mark other than 3 becomes 3, and 3 becomes 1 if a
     * black stone touches (x,y), else 2. Example: an unmarked point touching white goes 0, 3, 2,
     * 3.
     */
    private void evaluateEmpty(int x, int y) {
        int markMode = marks[x][y];

        if (!isLegalMove(x,y)) return;

        // Re-tallied because isLegalMove left counts that include the partner point; only (x,y)'s
        // own neighbors decide the color.
        stackRows[0] = stackRows[1] = stackRows[2] = 0;
        tallyNeighbors(x, y);
        if (markMode != 3) marks[x][y] = 3;
        else {
            // 흑돌에 닿아 있으면 흑, 아니면 백
            marks[x][y] = stackRows[1] > 0 ? 1 : 2;
        }

        // The first empty neighbor is the area's second point and takes the same value.
        if (stackRows[0] > 0) {
            // 이웃한 첫 빈칸에 같은 표시를 옮긴다
            if (x > 0        && this.stones[x-1][y] == 0) { marks[x-1][y] = marks[x][y]; return; }
            if (y > 0        && this.stones[x][y-1] == 0) { marks[x][y-1] = marks[x][y]; return; }
            if (x < size - 1 && this.stones[x+1][y] == 0) { marks[x+1][y] = marks[x][y]; return; }
            if (y < size - 1 && this.stones[x][y+1] == 0) marks[x][y+1] = marks[x][y];
        }
    }

    /**
     * Empties the grid only; captures, ko, marks, markups and the dirty flag are left as they are.
     */
    void clearStones() {
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                stones[x][y] = 0;
    }

    /** 깊은 복사 (표시 상태와 표시 목록은 복사하지 않음) */
    Board copy() {
        return new Board(this);
    }

    /**
     * Copies counters, ko and the dirty state and duplicates every stones row, so the copy's grid
     * is independent; marks starts null and markups starts empty through its field initializer.
     */
    private Board(Board other) {
        this.size = other.size;
        stones = new int[size][size];
        koRow = other.koRow;
        koCol = other.koCol;
        blackCaptures = other.blackCaptures;
        whiteCaptures = other.whiteCaptures;
        dirty = other.dirty;
        blackTerritory = other.blackTerritory;
        whiteTerritory = other.whiteTerritory;
        whiteDead = other.whiteDead;
        blackDead = other.blackDead;
        stackSize = other.stackSize;
        for (int x = 0; x < size; x++)
            System.arraycopy(other.stones[x], 0, stones[x], 0, size);
        marks = null;
    }

    /** dirty 여부 확인 후 리셋 */
    boolean takeDirtyFlag() { boolean d = dirty; dirty = false; return d; }

    void markDirty() { dirty = true; }

    // 표시를 초기화: 빈칸과 돌 색과 같은 표시는 지우고, 죽은 돌 표시는 남긴다
    void resetTerritoryMarks() {
        // Empty points lose every kind of mark, including 3 and leftover 10+ labels, and a stone
        // marked with its own color is cleared as well.
        if (marks == null) {
            marks = new int[size][size];
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++)
                    marks[x][y] = 0;
        } else {
            for (int x = 0; x < size; x++)
                for (int y = 0; y < size; y++)
                    if (stones[x][y] == 0 || stones[x][y] == marks[x][y])
                        marks[x][y] = 0;
        }
    }

    // target 표시의 복사본 위에서 현재 표시와 다른 칸을 토글해 보고, 그 좌표 목록을 반환한다 (현재 표시는 유지)
    List<int[]> remark(int[][] target) {
        // Works on target while the current marks wait in saved, then points marks back at saved.
        // Stones are handled first, then empty points where either grid has 3; each comparison
        // sees the working grid as changed by earlier toggleMarkAt calls, and the list holds the
        // toggled points in order. Both grids must be allocated.
        int[][] saved = marks;
        marks = AppBWGo.copyGrid(target);
        List<int[]> changed = new ArrayList<>();
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (marks[x][y] != saved[x][y]) {
                    if (stones[x][y] == 1 || stones[x][y] == 2) {
                        changed.add(new int[]{x, y});
                        toggleMarkAt(x, y);
                    }
                }
            }
        }
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (marks[x][y] != saved[x][y] && (marks[x][y] == 3 || saved[x][y] == 3)) {
                    changed.add(new int[]{x, y});
                    toggleMarkAt(x, y);
                }
            }
        }
        marks = saved;
        return changed;
    }

    // (x,y)에서 시작하는 빈 영역을 regionID+10으로 임시 표시하고, 닿은 돌 색으로 주인을 정한다 (1=흑, 2=백, 0=양쪽 또는 없음)
    private int regionOwner(int x, int y, int regionID) {
        int[] counts = new int[3];
        // owner moves from 0 to 1 or 2 on the first color seen and to 3, which sticks, once both
        // appear; 3 is returned as 0. Example: a region touching only black returns 1, one
        // touching both returns 0, and one touching no stone returns 0.
        int owner = 0;
        int stackPointer = -1;
        int catchX, catchY = -1;

        while (true) {
            this.marks[x][y] = regionID + 10;

            if (owner != 3) {
                // counts[1] and counts[2] restart per cell while counts[owner]++ seeds the owner
                // found so far, so a region that touched black earlier stays black unless white
                // now appears.
                counts[2] = 0;
                counts[1] = 0;
                counts[owner]++;
                if (x > 0)        counts[this.stones[x-1][y]]++;
                if (y > 0)        counts[this.stones[x][y-1]]++;
                if (x < size - 1) counts[this.stones[x+1][y]]++;
                if (y < size - 1) counts[this.stones[x][y+1]]++;
                if (counts[1] > 0) {
                    if (counts[2] > 0) owner = 3;
                    else               owner = 1;
                } else if (counts[2] > 0) {
                    owner = 2;
                }
            }

            // Steps only into empty, still-unmarked cells, so the label written above doubles as
            // the visited flag.
            if (x > 0        && this.stones[x-1][y] == 0 && this.marks[x-1][y] == 0) { catchX = x-1; catchY = y; }
            else if (y > 0   && this.stones[x][y-1] == 0 && this.marks[x][y-1] == 0) { catchX = x; catchY = y-1; }
            else if (x < size - 1 && this.stones[x+1][y] == 0 && this.marks[x+1][y] == 0) { catchX = x+1; catchY = y; }
            else if (y < size - 1 && this.stones[x][y+1] == 0 && this.marks[x][y+1] == 0) { catchX = x; catchY = y+1; }
            else {
                catchX = -1;
            }

            if (catchX < 0) {
                if (stackPointer < 0) return owner != 3 ? owner : 0;
                x = stackRows[stackPointer];
                y = stackCols[stackPointer];
                stackPointer--; // pop
                continue;
            }

            stackPointer++;
            stackRows[stackPointer] = x;
            stackCols[stackPointer] = y;
            x = catchX; y = catchY;
        }
    }

    /**
     * 빈칸마다 가장 가까운 흑 쪽 돌(살아있는 흑돌, 죽은 백돌)과 백 쪽 돌(살아있는 백돌, 죽은 흑돌)을 비교해
     * 진영을 추정하고 marks와 집/사석 수를 갱신한다. 거리가 같으면 중립(0).
     */
    void estimateTerritory() {
        // marks must be allocated; every stone marked for the opponent is placed on the opponent's
        // side and counted as dead.
        blackTerritory = 0;
        whiteTerritory = 0;
        whiteDead = 0;
        blackDead = 0;

        int[] blackSideRows = new int[size * size];
        int[] blackSideCols = new int[size * size];
        int[] whiteSideRows = new int[size * size];
        int[] whiteSideCols = new int[size * size];
        int emptyCount = 0;
        int whiteSideCount = 0;
        int blackSideCount = 0;

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int stone = stones[x][y];
                if (stone == 0) {
                    stackRows[emptyCount] = x;
                    stackCols[emptyCount] = y;
                    emptyCount++;
                } else if (stone == 1) {
                    if (marks[x][y] == 2) { // 죽은 흑돌
                        whiteSideRows[whiteSideCount] = x;
                        whiteSideCols[whiteSideCount] = y;
                        whiteSideCount++;
                        whiteDead++;
                    } else {
                        blackSideRows[blackSideCount] = x;
                        blackSideCols[blackSideCount] = y;
                        blackSideCount++;
                    }
                } else if (stone == 2) {
                    if (marks[x][y] != 1) {
                        whiteSideRows[whiteSideCount] = x;
                        whiteSideCols[whiteSideCount] = y;
                        whiteSideCount++;
                    } else { // 죽은 백돌
                        blackSideRows[blackSideCount] = x;
                        blackSideCols[blackSideCount] = y;
                        blackSideCount++;
                        blackDead++;
                    }
                }
            }
        }

        // No empty point or no stone at all: returns with marks untouched, territory at 0 and dead
        // counts as found by the scan.
        if (emptyCount == 0 || whiteSideCount + blackSideCount == 0) return;

        // Only one side present: every empty point is its territory, with no distance test.
        if (whiteSideCount == 0) {
            blackTerritory = emptyCount;
            for (int i = 0; i < emptyCount; i++)
                marks[stackRows[i]][stackCols[i]] = 1;
            return;
        }
        if (blackSideCount == 0) {
            whiteTerritory = emptyCount;
            for (int i = 0; i < emptyCount; i++)
                marks[stackRows[i]][stackCols[i]] = 2;
            return;
        }

        // Larger than any real squared distance, which is at most 2*(size-1)^2, so the first
        // candidate always replaces it.
        int maxDistance = size * 2 * size;
        for (int i = 0; i < emptyCount; i++) {
            int blackDistance = maxDistance;
            for (int s = 0; s < blackSideCount; s++) {
                int dx = blackSideRows[s] - stackRows[i];
                int dy = blackSideCols[s] - stackCols[i];
                int d = dx * dx + dy * dy;
                if (d < blackDistance) {
                    blackDistance = d;
                    // 1 is the smallest squared distance from an empty point to a stone, so
                    // nothing nearer can follow.
                    if (d == 1) break; // 바로 이웃이면 더 볼 필요 없음
                }
            }

            int whiteDistance = maxDistance;
            for (int s = 0; s < whiteSideCount; s++) {
                int dx = whiteSideRows[s] - stackRows[i];
                int dy = whiteSideCols[s] - stackCols[i];
                int d = dx * dx + dy * dy;
                if (d < whiteDistance) {
                    whiteDistance = d;
                    if (d == 1) break;
                }
            }

            // Example: empty (0,0) with its nearest black-side stone at (0,1), d=1, and nearest
            // white-side stone at (2,0), d=4, becomes black territory; equal distances give 0 and
            // count for nobody.
            if (blackDistance < whiteDistance) {
                blackTerritory++;
                marks[stackRows[i]][stackCols[i]] = 1;
            } else if (whiteDistance < blackDistance) {
                whiteTerritory++;
                marks[stackRows[i]][stackCols[i]] = 2;
            } else {
                marks[stackRows[i]][stackCols[i]] = 0;
            }
        }
    }

    // 표시(marks) 기준으로 집과 사석 수를 센다
    void countMarkedStones() {
        // Reads marks only, so it must be allocated; marks 0, 3 and 10+ count for nobody. A 2 on a
        // black stone adds to whiteDead and any other 2, empty or white, to whiteTerritory; 1
        // mirrors this.
        blackTerritory = whiteTerritory = blackDead = whiteDead = 0;

        for (int ix = 0; ix < size; ix++)
            for (int iy = 0; iy < size; iy++) {
                if (marks[ix][iy] == 2) {
                    if (stones[ix][iy] == 1) // 흑돌 있는 백진영 → 흑 사석
                        whiteDead++;
                    else
                        whiteTerritory++;
                } else if (marks[ix][iy] == 1) {
                    if (stones[ix][iy] == 2) // 백돌 있는 흑진영 → 백 사석
                        blackDead++;
                    else
                        blackTerritory++;
                }
        }
    }
}
