/*
 * Draws a Go board and its annotations onto an Android Canvas for the position held in `game`.
 * Bitmaps are shared statically and must be loaded through loadBaseBitmaps and loadStoneBitmaps
 * before setLayout, which reads the stone bitmap width. setLayout then derives the cell width,
 * margin and scale factors and rebuilds the grid and star points that drawBoard and
 * drawPreviewImage use. drawBoard paints in layers: background and grid in pixel space, then
 * stones and symbols inside a scale/translate transform where one unit is one stone bitmap width,
 * then text in pixel space again. toScreenX/toScreenY and toBoardX/toBoardY convert between
 * logical and displayed cells under the transpose and flip toggles, and one Paint is shared and
 * re-tuned by every step.
 */
package app.dranovo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Random;

class BoardRenderer {

  /**
   * Marker drawn on the current move's point when last-move display is on.
   */
  private static Bitmap lastMove;

  /**
   * Marker drawn on each point listed as a setup stone when the current node is not a move.
   */
  private static Bitmap lastSetup;

  /**
   * Shared by every drawing step; alpha, colour, text scale, typeface, stroke width and cap are
   * changed in place, and only alpha is put back to 255 after faded drawing.
   */
  Paint paint;

  static Bitmap tetherOk;

  static Bitmap placeNok;

  private static boolean renderLoaded;

  private static boolean backgroundLoaded;

  /**
   * Factor from stone-bitmap units to pixels: cellWidth / stoneSize, so a stone bitmap drawn under
   * this scale spans exactly one cell.
   */
  private float scale;

  /**
   * Width in pixels of the black stone bitmap; it is the unit of the transformed drawing space.
   */
  private float stoneSize;

  /**
   * The margin in pre-scale units, margin / scale, because the translate is applied after the
   * scale and would otherwise be scaled a second time.
   */
  private float offset;

  /**
   * Pixel distance between adjacent grid lines, a whole number set by setLayout.
   */
  private float cellWidth;

  /**
   * boardPixels divided by the view width (or height for cellScaleY); drawBoard scales the
   * background bitmap by these, and drawMark divides by them to find background bitmap pixels.
   */
  private float cellScaleX;

  private float cellScaleY;

  /**
   * Four floats per line segment (x0, y0, x1, y1) in pixels: the first half holds horizontal
   * lines, the second half vertical ones.
   */
  private float[] gridPoints;

  /**
   * Pixel x, y pairs for the star points, copied from handicapPoints; null when the board has
   * none.
   */
  private float[] starPoints;

  private boolean showLastMove;

  private boolean showMarkers;

  private boolean showCoords;

  private boolean hideLastMove;

  /**
   * Board x, y index pairs in handicap placement order, built by setupHandicap; null on small even
   * boards.
   */
  private int[] handicapPoints;

  /**
   * Pixel position of the first grid line on both axes; one cell larger when coordinates are
   * shown.
   */
  private float margin;

  private Rect textBounds;

  /**
   * Offset from a cell centre to the text baseline: half the height of "A" minus 1, so labels sit
   * vertically centred.
   */
  private int textBaseline;

  /**
   * Side of the flat fill used when no texture is loaded; it stays 0, drawing an empty rectangle,
   * until setBoardPixels is called.
   */
  private int boardPixels;

  /**
   * Side length in cells of the square search area; it must stay positive because it is the bound
   * of Random.nextInt.
   */
  private int jitterRadius;

  /**
   * Top-left board cell of the search area; -1 until a highlight is computed.
   */
  private int highlightX;

  private int highlightY;

  private boolean highlightActive;

  /**
   * The child node the current search area was computed for; drawBoard shows the area only while
   * this is still the first child of the current node.
   */
  private SgfNode highlightNode;

  private Random random;

  /**
   * How many move nodes drawMoveNumbers labels; 0 turns numbering off.
   */
  private int moveNumberCount;

  private boolean moveNumberFromCurrent;

  private boolean moveNumberFromOne;

  /**
   * 0 shows no branch hints, 1 shows the siblings of the current node, any other value shows the
   * children of the current node.
   */
  private int branchMode;

  /**
   * With branch hints on, 1 draws faded stones inside the transform and 0 draws letters in pixel
   * space; other values draw neither.
   */
  private int branchLayer;

  private static Bitmap scSeki;

  static Bitmap scBlack;

  static Bitmap scWhite;

  static Bitmap scDel;

  /**
   * Board cell shown with the selection marker; -1 means none.
   */
  private int hoverX;

  private int hoverY;

  static Bitmap whiteStone;

  static Bitmap blackStone;

  /**
   * Faded marker for each empty cell of the search area.
   */
  private static Bitmap searchStone;

  /**
   * Board texture, or null when untextured, in which case drawBoard and drawMark use emptyColor
   * instead.
   */
  static Bitmap background;

  private boolean flipH;

  private boolean flipV;

  /**
   * When set, logical (x, y) is shown at screen (size-1-y, size-1-x), a mirror across the
   * anti-diagonal, applied before the flips.
   */
  private boolean transposed;

  /**
   * When set, stones of value 1 are drawn with the white bitmap and value 2 with the black one,
   * and text and symbol colours follow the drawn colour.
   */
  private boolean colorSwapped;

  private boolean dirty;

  /**
   * Alpha used for faded stones, symbols, labels and search markers.
   */
  private int stoneAlpha;

  private static Bitmap mbX;

  private static Bitmap mwX;

  private static Bitmap mbCircle;

  private static Bitmap mwCircle;

  private static Bitmap mbSquare;

  private static Bitmap mwSquare;

  private static Bitmap mbTriangle;

  private static Bitmap mwTriangle;

  static Bitmap stoneDel;

  static Bitmap moveSel;

  static Bitmap markDel;

  /**
   * Fill colour for the board and for text backings when no texture is loaded.
   */
  private static int emptyColor = 0xffffffff;

  private boolean hideMarks;

  /**
   * When not null, drawBoard finishes by stretching this image over the grid, with previewText as
   * an optional caption.
   */
  private Bitmap previewImage;

  private String previewText;

  GameRecord game;

  {
    // These defaults stand until setLayout replaces the geometry; -1 for the highlight and hover
    // cells means nothing is drawn there.
    scale = 1;
    stoneSize = 1;
    offset = 0;
    cellWidth = 1;
    cellScaleX = 1;
    cellScaleY = 1;
    margin = 0;
    textBounds = new Rect();
    textBaseline = 0;
    stoneAlpha = 0x70;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    previewImage = null;
    previewText = null;
    jitterRadius = 5;
    highlightX = -1;
    highlightY = -1;
    highlightActive = false;
    highlightNode = null;
    random = new Random();
    moveNumberCount = 0;
    moveNumberFromCurrent = false;
    moveNumberFromOne = false;
    branchMode = 0;
    branchLayer = 0;
    hideLastMove = false;
    hideMarks = false;
    showCoords = false;
    hoverX = -1;
    hoverY = -1;
    boardPixels = 0;
    flipH = false;
    flipV = false;
    transposed = false;
    colorSwapped = false;
    dirty = false;
  }

  /**
   * Draw move numbers on the stones of the recent moves, walking back from the current node.
   */
  private void drawMoveNumbers(Canvas canvas) {
    // Example with moveNumber 40 and count 3: with no flags the labels are 40, 39, 38 going back;
    // with fromCurrent alone start is 3, capped below at moveNumber, giving 3, 2, 1 so the oldest
    // shown move is 1; with both flags the current move gets 1 and older ones count up.
    int start = moveNumberFromCurrent ? (moveNumberFromOne ? 1 : moveNumberCount) : game.node.moveNumber;
    int step = moveNumberFromOne ? 1 : -1;

    Mark numberMark = new Mark(0, 0, "");
    SgfNode node = game.node.currentNode;

    if (!moveNumberFromOne) {
      if (start > game.node.moveNumber) {
        start = game.node.moveNumber;
      }
    }

    for (int i = 0; i < moveNumberCount; i++) {
      // Setup and comment nodes are stepped over so each counted node is a move; once the root is
      // passed the loop ends early.
      while ((node != null) && !node.isMove()) {
        node = node.parent();
      }

      if (node == null) {
        break;
      }

      numberMark.x = node.getPointX();
      numberMark.y = node.getPointY();
      // A pass has no point on the board, so it uses up a number without drawing one.
      if (numberMark.x >= 0) {
        // Points already carrying markup keep it, and the number is not drawn over it.
        if (!game.board.hasMarkupAt(numberMark.x, numberMark.y)) {
          numberMark.text = String.valueOf(start);
          drawMark(numberMark, canvas, false);
        }
      }

      node = node.parent();
      start += step;
    }
  }

  /**
   * Draw a letter mark for each sibling to the currently pointed node.
   *
   * @param canvas the board canvas for drawing
   */
  private void drawLetterMarks(Canvas canvas) {
    // Branch letters are drawn in pixel space, so drawBoard calls this after restoring the stone
    // transform.
    SgfNode node = game.node.currentNode;
    if (branchMode == 1) {
      node = node.parent();
      if (node == null) {
        return;
      }
    }

    SgfNode sibling = node.firstChild();
    int j = 0;
    Mark letterMark = new Mark(0, 0, "");

    while (sibling != null) {
      if ((sibling != game.node.currentNode) && (sibling.isMove())) {
        if (!sibling.isPass()) {
          letterMark.x = sibling.getPointX();
          letterMark.y = sibling.getPointY();
          // j counts every child, skipped ones included, so a letter gives the child's position in
          // the list: the third child is always 'c'.
          letterMark.text = "" + (char) ('a' + j);
          drawMark(letterMark, canvas, true);
        }
      }
      sibling = sibling.nextSibling();
      ++j;
    }
  }

  /**
   * Draw small stone pictures for each sibling to the currently pointed node.
   *
   * @param canvas the board canvas for drawing
   */
  private void drawBranchStones(Canvas canvas) {
    SgfNode node = game.node.currentNode;
    if (branchMode == 1) {
      node = node.parent();
      if (node == null) {
        return;
      }
    }

    SgfNode sibling = node.firstChild();
    int boardX;
    int boardY;
    int screenX;
    int screenY;

    while (sibling != null) {
      if ((sibling != game.node.currentNode) && (sibling.isMove())) {
        if (!sibling.isPass()) {
          boardX = sibling.getPointX();
          boardY = sibling.getPointY();
          // drawFadedStone applies no orientation mapping, so the logical point is converted to
          // screen cells here.
          screenX = toScreenX(boardX, boardY);
          screenY = toScreenY(boardX, boardY);
          drawFadedStone((sibling.isBlack() ? blackStone : whiteStone), screenX, screenY, canvas);
        }
      }
      sibling = sibling.nextSibling();
    }
  }

  /**
   * Build an array of coordinates for the grid lines. This is then used by the drawing code for a quick draw
   * of all the lines using the Canvas.drawLines() method.
   */
  private void buildGridPoints() {
    // For size 19 the array holds 152 floats: 19 horizontal segments from x 0 to 18 at y i, then
    // 19 vertical ones from nextLine = 76 onwards.
    int lineCount = game.board.size;
    gridPoints = new float[lineCount * 8];

    int i = 0;
    int pos = 0;
    int bottom = lineCount - 1;
    for (int nextLine = lineCount * 4; i < lineCount; ++i) {
      gridPoints[pos++] = 0;
      gridPoints[pos++] = i;
      gridPoints[pos++] = bottom;
      gridPoints[pos++] = i;
      gridPoints[nextLine++] = i;
      gridPoints[nextLine++] = 0;
      gridPoints[nextLine++] = i;
      gridPoints[nextLine++] = bottom;
    }

    // Converts cell indices to pixels; for cellWidth 42 and margin 21.5, index 2 becomes 105.5.
    for (i = 0; i < gridPoints.length; ++i) {
      gridPoints[i] *= cellWidth;
      gridPoints[i] += margin;
    }

    // Star points are rebuilt with the grid so they follow the same cellWidth and margin.
    setupHandicap();
    starPoints = null;
    if (handicapPoints != null) {
      starPoints = new float[handicapPoints.length];
      for (i = 0; i < handicapPoints.length; ++i) {
        starPoints[i] = handicapPoints[i] * cellWidth;
        starPoints[i] += margin;
      }
    }
  }

  void drawStone(Bitmap stone, int boardX, int boardY, Canvas canvas) {
    // The board position is a screen cell index and the call must run inside the stone transform,
    // where the origin is the first intersection; the top-left of (index - 0.5) stone widths
    // centres the bitmap on the line crossing.
    canvas.drawBitmap(stone, scaledCenter(boardX), scaledCenter(boardY), paint);
  }

  void drawFadedStone(Bitmap stone, int boardX, int boardY, Canvas canvas) {
    // Alpha is restored to 255 afterwards so later opaque drawing is unaffected.
    paint.setAlpha(stoneAlpha);
    canvas.drawBitmap(stone, scaledCenter(boardX), scaledCenter(boardY), paint);
    paint.setAlpha(255);
  }

  boolean takeDirty() {
    // Reads the flag and clears it in one step.
    boolean d = dirty;
    dirty = false;
    return d;
  }

  boolean isTransposed() {
    return transposed;
  }

  boolean isFlipH() {
    return flipH;
  }

  boolean isFlipV() {
    return flipV;
  }

  int getHandicapCount() {
    if (handicapPoints == null) {
      return 0;
    }

    // Points are stored as x, y pairs.
    return handicapPoints.length / 2;
  }

  void clearHighlightNode() {
    highlightNode = null;
  }

  void refreshHighlight() {
    // Toggles the search area: an active area is switched off, an inactive one is switched on if
    // the next move allows it.
    updateHighlight(!highlightActive);
  }

  private void drawMarkType(Mark.MarkType type, int boardX, int boardY, int stone, Canvas canvas) {
    // A white symbol is chosen for a stone that is drawn black after any colour swap, and a black
    // symbol for white stones and empty points; the position is already in screen cells.
    boolean white = ((stone == 2) && colorSwapped) || ((stone == 1) && !colorSwapped);

    switch (type) {
      case X:
        drawStone((white ? mwX : mbX), boardX, boardY, canvas);
        break;

      case CIRCLE:
        drawStone((white ? mwCircle : mbCircle), boardX, boardY, canvas);
        break;

      case SQUARE:
        drawStone((white ? mwSquare : mbSquare), boardX, boardY, canvas);
        break;

      case TRIANGLE:
        drawStone((white ? mwTriangle : mbTriangle), boardX, boardY, canvas);
        break;

      // TEXT marks are drawn by drawMark in pixel space instead.
      default:
    }
  }

  private float scaledCenter(float position) {
    return stoneSize * (position - 0.5f);
  }

  /**
   * Draw the coordinate labels along the top and left edges.
   *
   * @param canvas the board canvas for drawing
   */
  private void drawCoordinates(Canvas canvas) {
    int i;
    // Labels drawn before may have left the shared paint narrowed or italic.
    paint.setTextScaleX(1.0f);
    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

    for (i = 0; i < game.board.size; ++i) {
      // Column letters skip 'I'.
      char c = (char) ('A' + i);
      // Example: i = 8 gives 'I', shifted to 'J', so the ninth column is labelled J.
      if (c >= 'I') {
        c += 1;
      }
      String text = String.valueOf(c);
      paint.getTextBounds(text, 0, text.length(), textBounds);
      // Labels sit one cell before the first line, inside the extra cell setLayout adds to the
      // margin when coordinates are shown.
      canvas.drawText(text, (i * cellWidth) + margin - (textBounds.width() / 2.0f), -cellWidth + margin + textBaseline, paint);
    }

    for (i = 0; i < game.board.size; ++i) {
      // Rows count down from the top: row 0 is labelled with the board size.
      String text = String.valueOf(game.board.size - i);
      paint.getTextBounds(text, 0, text.length(), textBounds);
      canvas.drawText(text, -cellWidth + margin - (textBounds.width() / 2.0f), (i * cellWidth) + margin + textBaseline, paint);
    }
  }

  int toBoardIndex(float pixelValue) {
    // Rounds to the nearest line and clamps to the board; with margin 21.5 and cellWidth 42, pixel
    // 95 gives round(1.75) = 2, and any pixel left of the board gives 0.
    int value = Math.round((pixelValue - margin) / cellWidth);

    if (value < 0) {
      value = 0;
    } else if (value >= game.board.size) {
      value = game.board.size - 1;
    }

    return value;
  }

  Canvas beginTransform(Canvas canvas) {
    // The same transform drawBoard applies for stones; the caller must restore the canvas
    // afterwards.
    canvas.save();
    canvas.scale(scale, scale);
    canvas.translate(offset, offset);
    return canvas;
  }

  /**
   * Draw text mark on canvas.
   */
  private void drawMark(Mark mark, Canvas canvas, boolean lowercase) {
    // The mark holds logical coordinates; positions use screen cells while the stone lookup uses
    // the logical point.
    int boardX = toScreenX(mark.x, mark.y);
    int boardY = toScreenY(mark.x, mark.y);

    // Narrow multi-character labels.
    paint.setTextScaleX(mark.text.length() > 1 ? 0.667f : 1.0f);

    paint.getTextBounds(mark.text, 0, mark.text.length(), textBounds);

    // Branch letters are drawn in italics.
    paint.setTypeface(Typeface.defaultFromStyle(lowercase ? Typeface.ITALIC : Typeface.NORMAL));

    // Centres the text horizontally on the intersection and shifts it one pixel left; tx and ty
    // are pixels, so this runs outside the stone transform.
    float tx = (boardX * cellWidth) + margin - (textBounds.width() / 2.0f) - 1;
    float ty = (boardY * cellWidth) + margin + textBaseline;

    // On an empty point the box behind the text is repainted so grid lines do not cross the label,
    // padded by 3 pixels on each side.
    if (game.board.stones[mark.x][mark.y] == 0) {
      float left = tx - 3;
      float top = ty + textBounds.top - 3;
      float right = tx + textBounds.width() + 3;
      float bottom = ty + textBounds.top + textBounds.height() + 3;

      if (background == null) {
        paint.setColor(emptyColor);
        canvas.drawRect(new RectF(left, top, right, bottom), paint);
      } else {
        // Divides by the background scale to reach bitmap pixels, with floor and ceil so the
        // copied area covers the whole box.
        int ileft = (int) Math.floor(left / cellScaleX);
        int itop = (int) Math.floor(top / cellScaleY);
        int iright = (int) Math.ceil(right / cellScaleX);
        int ibottom = (int) Math.ceil(bottom / cellScaleY);

        // Clamped so the source rectangle stays inside the texture bitmap.
        if (ileft < 0) {
          ileft = 0;
        }
        if (itop < 0) {
          itop = 0;
        }
        if (iright >= background.getWidth()) {
          iright = background.getWidth() - 1;
        }
        if (ibottom >= background.getHeight()) {
          ibottom = background.getHeight() - 1;
        }

        Rect sourceArea = new Rect(ileft, itop, iright, ibottom);
        // Maps the bitmap rectangle back to canvas pixels, one pixel wider and taller to cover
        // rounding gaps.
        RectF targetArea = new RectF(ileft * cellScaleX, itop * cellScaleY, 1 + (iright * cellScaleX), 1 + (ibottom * cellScaleY));
        canvas.drawBitmap(background, sourceArea, targetArea, paint);
      }
    }

    // setColor sets alpha too, so text drawn here is fully opaque whatever alpha was left before.
    boolean white = ((game.board.stones[mark.x][mark.y] == 2) && colorSwapped) || ((game.board.stones[mark.x][mark.y] == 1) && !colorSwapped);
    paint.setColor((white ? 0xffffffff : 0xff000000));
    canvas.drawText(mark.text, tx, ty, paint);
  }

  void setShowLastMove(boolean value) {
    showLastMove = value;
  }

  void setShowMarkers(boolean value) {
    showMarkers = value;
  }

  void setShowCoords(boolean value) {
    showCoords = value;
  }

  void toggleColorSwap() {
    colorSwapped = !colorSwapped;
  }

  void toggleTranspose() {
    transposed = !transposed;
  }

  void toggleFlipH() {
    flipH = !flipH;
  }

  void toggleFlipV() {
    flipV = !flipV;
  }

  private int toScreenY(int boardX, int boardY) {
    // The transpose is applied before the flips. The two do not commute, and toBoardX and
    // toBoardY undo them in reverse order.
    int screenY = transposed ? (game.board.size - boardX - 1) : boardY;
    return flipV ? (game.board.size - screenY - 1) : screenY;
  }

  void setHideLastMove(boolean value) {
    hideLastMove = value;
  }

  private int toScreenX(int boardX, int boardY) {
    // Example on size 19 with only the transpose on: logical (3, 0) shows at screen (18, 15), and
    // toBoardX/toBoardY turn (18, 15) back into (3, 0).
    int screenX = transposed ? (game.board.size - boardY - 1) : boardX;
    return flipH ? (game.board.size - screenX - 1) : screenX;
  }

  void drawMarkAt(Mark.MarkType type, int boardX, int boardY, Canvas canvas) {
    // The same indices choose both the stone colour and the drawing position, with no orientation
    // mapping; the symbol is faded and must be drawn inside the stone transform.
    paint.setAlpha(stoneAlpha);
    drawMarkType(type, boardX, boardY, game.board.stones[boardX][boardY], canvas);
    paint.setAlpha(255);
  }

  void drawLabelAt(String text, int boardX, int boardY, Canvas canvas) {
    // Works in pixel space from the given indices without orientation mapping and leaves the text
    // scale and typeface changed on the shared paint.
    paint.setTextScaleX(text.length() > 1 ? 0.667f : 1.0f);
    paint.getTextBounds(text, 0, text.length(), textBounds);
    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    float tx = (boardX * cellWidth) + margin - (textBounds.width() / 2.0f) - 1;
    float ty = (boardY * cellWidth) + margin + textBaseline;

    // White text goes on a stone drawn black, after any colour swap.
    if (((game.board.stones[boardX][boardY] == 2) && colorSwapped) || ((game.board.stones[boardX][boardY] == 1) && !colorSwapped)) {
      paint.setColor(0xffffffff);
    } else {
      paint.setColor(0xff000000);
    }

    // Set after setColor, which resets alpha from the colour value.
    paint.setAlpha(stoneAlpha);
    canvas.drawText(text, tx, ty, paint);
    paint.setAlpha(255);
  }

  float toPixel(float boardValue) {
    // Inverse of toBoardIndex without rounding: with margin 21.5 and cellWidth 42, index 2 gives
    // 105.5.
    return (boardValue * cellWidth) + margin;
  }

  static void loadBaseBitmaps(Resources resources) {
    // tetherOk serves as the loaded flag, so the whole set is decoded once and shared by every
    // renderer.
    if (tetherOk == null) {
      tetherOk = BitmapFactory.decodeResource(resources, R.drawable.tetherok);
      placeNok = BitmapFactory.decodeResource(resources, R.drawable.placenok);
      mbX = BitmapFactory.decodeResource(resources, R.drawable.mb_x);
      mwX = BitmapFactory.decodeResource(resources, R.drawable.mw_x);
      mbCircle = BitmapFactory.decodeResource(resources, R.drawable.mb_circle);
      mwCircle = BitmapFactory.decodeResource(resources, R.drawable.mw_circle);
      mbSquare = BitmapFactory.decodeResource(resources, R.drawable.mb_square);
      mwSquare = BitmapFactory.decodeResource(resources, R.drawable.mw_square);
      mbTriangle = BitmapFactory.decodeResource(resources, R.drawable.mb_triangle);
      mwTriangle = BitmapFactory.decodeResource(resources, R.drawable.mw_triangle);
      lastMove = BitmapFactory.decodeResource(resources, R.drawable.lastmove);
      lastSetup = BitmapFactory.decodeResource(resources, R.drawable.lastsetup);
      markDel = BitmapFactory.decodeResource(resources, R.drawable.m_del);
      moveSel = BitmapFactory.decodeResource(resources, R.drawable.move_sel);
      scBlack = BitmapFactory.decodeResource(resources, R.drawable.sc_black);
      scWhite = BitmapFactory.decodeResource(resources, R.drawable.sc_white);
      scDel = BitmapFactory.decodeResource(resources, R.drawable.sc_del);
      scSeki = BitmapFactory.decodeResource(resources, R.drawable.sc_seki);
    }
  }

  void setJitterRadius(int radius) {
    // Clearing the stored node forces updateHighlight to pick a new area with the new size while
    // keeping the current on/off state.
    jitterRadius = radius;
    clearHighlightNode();
    updateHighlight(highlightActive);
  }

  /**
   * Take a point on screen and map it to the vertical index used for game logic according to the flips and
   * transpose on screen.
   *
   * @param a horizontal index on screen
   * @param b vertical index on screen
   * @return vertical index in the logical board grid
   */
  int toBoardY(int a, int b) {
    // Undoes the flips first and the transpose last, the reverse of toScreenY.
    if (flipV) {
      b = game.board.size - b - 1;
    }

    if (flipH) {
      a = game.board.size - a - 1;
    }

    return transposed ? (game.board.size - a - 1) : b;
  }

  /**
   * Load the stone bitmaps, either the rendered or the flat set, and the optional board texture.
   *
   * @param resources application resources handle
   * @param rendered whether the rendered stone set is used
   * @param textured whether the board texture is used
   */
  static void loadStoneBitmaps(Resources resources, boolean rendered, boolean textured) {
    // Stones are decoded again only when the requested style differs from the loaded one or
    // nothing is loaded yet.
    if ((rendered != renderLoaded) || (blackStone == null)) {
      blackStone = BitmapFactory.decodeResource(resources, rendered ? R.drawable.black_render : R.drawable.black);
      whiteStone = BitmapFactory.decodeResource(resources, rendered ? R.drawable.white_render : R.drawable.white);
      searchStone = BitmapFactory.decodeResource(resources, rendered ? R.drawable.blue_render : R.drawable.blue);
      stoneDel = BitmapFactory.decodeResource(resources, rendered ? R.drawable.stone_del_render : R.drawable.stone_del);
    }

    // The texture is decoded when it is turned on or missing, and dropped to null when it is
    // turned off.
    if ((textured != backgroundLoaded) || ((background == null) && textured)) {
      background = textured ? BitmapFactory.decodeResource(resources, R.drawable.kaya_background) : null;
    }

    backgroundLoaded = textured;
    renderLoaded = rendered;
  }

  /**
   * Set the game view layout according to the available space on screen. The optional coordinates area is
   * taken into account here as it reduces the space for the game grid. The scale applied to the stone
   * bitmaps when drawing is also set here.
   */
  void setLayout(int boardPixels, int viewWidth, int viewHeight) {
    // Needs loadStoneBitmaps to have run and game to be set; the bitmap width is the unit of the
    // stone transform.
    stoneSize = blackStone.getWidth();

    /*
     * Divide the drawing area into whole cells, one extra when the coordinates are shown.
     */
    int boardSize = game.board.size + (showCoords ? 1 : 0);
    // Example with boardPixels 800 and size 19: cellWidth 42, cells 798, padding 2.
    int cellWidth = boardPixels / boardSize;
    int cellSize = cellWidth * boardSize;
    int cellSizePadding = boardPixels - cellSize;

    /*
     * When the cells fill the width exactly and the cell width is even, shrink the cell by one pixel.
     */
    if ((cellSizePadding == 0) && ((cellWidth % 2) == 0)) {
      // Without this, zero padding with an even cell would drop to -1 below; for 800 pixels on 20
      // cells, 40 becomes 39 and padding becomes 20.
      --cellWidth;
      cellSize = cellWidth * boardSize;
      cellSizePadding = boardPixels - cellSize;
    }

    /*
     * Give the padding the opposite parity to the cell width.
     */
    cellSizePadding -= (((cellSizePadding % 2) == 0) == ((cellWidth % 2) == 0)) ? 1 : 0;

    /*
     * The margin centres the grid within the padding.
     */
    this.cellWidth = cellWidth;
    // The parity rule makes this end in .5 in every case: padding 1 and cell 42 give 0.5 + 21 =
    // 21.5, padding 20 and cell 39 give 10 + 19.5 = 29.5, so lines fall on half-pixel positions.
    this.margin = (0.5f * cellSizePadding) + (0.5f * this.cellWidth);

    if (showCoords) {
      this.margin += this.cellWidth;
    }

    // Integer cellWidth divided by float stoneSize, so the scale keeps its fraction.
    scale = cellWidth / stoneSize;
    this.offset = margin / scale;
    this.cellScaleX = boardPixels / (float) viewWidth;
    this.cellScaleY = boardPixels / (float) viewHeight;

    // Text is three quarters of a cell high; textBounds is reused as scratch by every later text
    // measurement.
    paint.setTextSize(0.75f * this.cellWidth);
    paint.getTextBounds("A", 0, 1, textBounds);
    textBaseline = (textBounds.height() / 2) - 1;

    // Runs last because the grid uses the new cellWidth and margin.
    buildGridPoints();
  }

  void drawBoard(Canvas canvas) {
    // Pixel-space layers come first so stones, symbols and text cover them.
    if (background == null) {
      paint.setColor(emptyColor);
      canvas.drawRect(0, 0, boardPixels, boardPixels, paint);
    } else {
      canvas.save();
      canvas.scale(cellScaleX, cellScaleY);
      canvas.drawBitmap(background, 0, 0, paint);
      canvas.restore();
    }

    drawGrid(canvas);

    if (showCoords) {
      drawCoordinates(canvas);
    }

    canvas.save();
    canvas.scale(scale, scale);
    canvas.translate(offset, offset);

    // Only drawn while the stored node is still the next move, so an area picked for another
    // position is not shown after navigation.
    if (highlightActive && (highlightX >= 0) && (highlightNode != null) && (highlightNode == game.node.currentNode.firstChild())) {
      drawSearchArea(highlightX, highlightY, highlightX + jitterRadius - 1, highlightY + jitterRadius - 1, canvas);
    }

    // Setup stones are listed as single points or as rectangles given by two corners.
    if (showMarkers && !game.node.currentNode.isMove()) {
      int startX, startY;
      int endX, endY;
      int tmp;

      for (String next : game.node.currentNode.getStones()) {
        endX = startX = SgfUtil.getStartX(next);
        endY = startY = SgfUtil.getStartY(next);

        if (SgfUtil.isRange(next)) {
          endX = SgfUtil.getEndX(next);
          endY = SgfUtil.getEndY(next);

          // Corners may come in any order, so they are sorted before the inclusive loops.
          if (startX > endX) {
            tmp = startX;
            startX = endX;
            endX = tmp;
          }

          if (startY > endY) {
            tmp = startY;
            startY = endY;
            endY = tmp;
          }
        }

        while (startX <= endX) {
          for (int j = startY; j <= endY; ++j) {
            // Each logical point is mapped to screen cells before drawing.
            drawStone(lastSetup, toScreenX(startX, j), toScreenY(startX, j), canvas);
          }
          ++startX;
        }
      }
    }

    int screenX, screenY;

    for (int i = 0; i < game.board.size; i++) {
      for (int j = 0; j < game.board.size; j++) {
        screenX = toScreenX(i, j);
        screenY = toScreenY(i, j);

        // Value 1 draws black and 2 white unless colours are swapped; other values draw no stone.
        switch (game.board.stones[i][j]) {
          case 1:
            drawStone(colorSwapped ? whiteStone : blackStone, screenX, screenY, canvas);
            break;

          case 2:
            drawStone(colorSwapped ? blackStone : whiteStone, screenX, screenY, canvas);
            break;
        }

        // Territory layer: 1 black, 2 white, 3 seki; it is drawn only when a marks array exists.
        if (game.board.marks != null) {
          switch (game.board.marks[i][j]) {
            case 1:
              drawStone(scBlack, screenX, screenY, canvas);
              break;

            case 2:
              drawStone(scWhite, screenX, screenY, canvas);
              break;

            case 3:
              drawStone(scSeki, screenX, screenY, canvas);
              break;
          }
        }
      }
    }

    if (!hideMarks) {
      for (Mark tmp : game.board.getMarkups()) {
        if (tmp.type != Mark.MarkType.TEXT) {
          screenX = toScreenX(tmp.x, tmp.y);
          screenY = toScreenY(tmp.x, tmp.y);
          // The symbol colour is chosen from the logical point's stone while the position uses
          // screen cells.
          drawMarkType(tmp.type, screenX, screenY, game.board.stones[tmp.x][tmp.y], canvas);
        }
      }
    }

    if (showLastMove) {
      if (!hideLastMove) {
        if (game.node.currentNode.isMove()) {
          if (!game.node.currentNode.isPass()) {
            screenX = toScreenX(game.node.currentNode.getPointX(), game.node.currentNode.getPointY());
            screenY = toScreenY(game.node.currentNode.getPointX(), game.node.currentNode.getPointY());
            drawStone(lastMove, screenX, screenY, canvas);
          }
        }
      }
    }

    // The hover point is logical and is mapped like the stones.
    if (hoverX >= 0) {
      screenX = toScreenX(hoverX, hoverY);
      screenY = toScreenY(hoverX, hoverY);
      drawStone(moveSel, screenX, screenY, canvas);
    }

    if ((branchMode != 0) && (branchLayer == 1)) {
      drawBranchStones(canvas);
    }

    // Everything after this point is in pixel coordinates.
    canvas.restore();

    /*
     * Letter marks are drawn outside the board transform.
     */
    if ((branchMode != 0) && (branchLayer == 0)) {
      drawLetterMarks(canvas);
    }

    if (!hideMarks) {
      for (Mark tmp : game.board.getMarkups()) {
        if (tmp.type == Mark.MarkType.TEXT) {
          drawMark(tmp, canvas, false);
        }
      }
    }

    // Numbers are drawn after text marks, and drawMoveNumbers skips points that already have
    // markup.
    if (moveNumberCount > 0) {
      drawMoveNumbers(canvas);
    }

    if (previewImage != null) {
      drawPreviewImage(canvas);
    }
  }

  void applyHandicap(int n) {
    if (handicapPoints == null) {
      return;
    }

    for (int i = 0; i < handicapPoints.length; i += 2) {
      // The first n pairs become black stones and the remaining pairs are cleared.
      if (i < (n * 2)) {
        game.board.stones[handicapPoints[i]][handicapPoints[i + 1]] = 1;
      } else {
        game.board.stones[handicapPoints[i]][handicapPoints[i + 1]] = 0;
      }
    }

    // Only the nine-point layout has this case. Its order is four corners, centre, then the side
    // points (short,centre), (long,centre), (centre,short), (centre,long). For n = 6 the centre is
    // swapped for (long,centre), giving corners and two sides; for n = 8 the centre is swapped for
    // (centre,long), giving corners and four sides.
    if (handicapPoints.length == 18) {
      if (n == 6) {
        game.board.stones[handicapPoints[12]][handicapPoints[13]] = 1;
        game.board.stones[handicapPoints[8]][handicapPoints[9]] = 0;
      } else if (n == 8) {
        game.board.stones[handicapPoints[16]][handicapPoints[17]] = 1;
        game.board.stones[handicapPoints[8]][handicapPoints[9]] = 0;
      }
    }

    game.board.markDirty();
  }

  void getHandicapPoints(int[] outx, int[] outy) {
    if (handicapPoints == null) {
      return;
    }

    int count = outx.length;
    // An even count of six or more reads one extra pair to make up for the skipped centre; count 6
    // reads pairs 0 to 6 without 4, matching applyHandicap. The arrays must be no longer than the
    // available points, and outy at least as long as outx.
    if ((count > 5) && ((count % 2) == 0)) {
      ++count;
    }

    for (int j = 0, i = 0; i < count; ++i) {
      // The centre point is skipped for even counts of six or more.
      if ((i == 4) && (outx.length >= 6) && ((outx.length % 2) == 0)) {
        continue;
      }

      outx[j] = handicapPoints[i * 2];
      outy[j] = handicapPoints[i * 2 + 1];
      ++j;
    }
  }

  private void drawSearchArea(int x1, int y1, int x2, int y2, Canvas canvas) {
    paint.setAlpha(stoneAlpha);

    int tmp;
    // Takes a logical square with inclusive corners; after mapping, the corners can be in reverse
    // order, so they are swapped into ascending screen order.
    int minX = toScreenX(x1, y1);
    int minY = toScreenY(x1, y1);
    int maxX = toScreenX(x2, y2);
    int maxY = toScreenY(x2, y2);

    if (minX > maxX) {
      tmp = minX;
      minX = maxX;
      maxX = tmp;
    }

    if (minY > maxY) {
      tmp = minY;
      minY = maxY;
      maxY = tmp;
    }

    // Loops over screen cells, stays inside the board, and maps each cell back to logical indices
    // to test for a stone, marking empty cells only.
    for (int i = minX; (i <= maxX) && (i < game.board.size); i++) {
      for (int j = minY; (j <= maxY) && (j < game.board.size); j++) {
        if (game.board.stones[toBoardX(i, j)][toBoardY(i, j)] == 0) {
          drawStone(searchStone, i, j, canvas);
        }
      }
    }

    paint.setAlpha(255);
  }

  void setMoveNumbering(int count, boolean fromCurrent, boolean fromOne) {
    moveNumberCount = count;
    moveNumberFromCurrent = fromCurrent;
    moveNumberFromOne = fromOne;
  }

  boolean isRotated() {
    return flipH ^ flipV;
  }

  /**
   * Take a point on screen and map it to the horizontal index used for game logic according to the flips and
   * transpose on screen.
   *
   * @param a horizontal index on screen
   * @param b vertical index on screen
   * @return horizontal index in the logical board grid
   */
  int toBoardX(int a, int b) {
    // Example on size 19 with flipH alone: screen (0, 5) maps to logical x 18; with the transpose
    // as well, x becomes size - 1 - b.
    int boardY = flipV ? (game.board.size - b - 1) : b;
    int boardX = flipH ? (game.board.size - a - 1) : a;
    return transposed ? (game.board.size - boardY - 1) : boardX;
  }

  void setBranchMode(int mode, int layer) {
    branchMode = mode;
    branchLayer = layer;
  }

  void setHoverPoint(int x, int y) {
    hoverX = x;
    hoverY = y;
  }

  void setBoardPixels(int pixels) {
    boardPixels = pixels;
  }

  void updateHighlight(boolean update) {
    SgfNode child = game.node.currentNode.firstChild();
    // The area is shown only when the next node is a move on the board; passes and missing
    // children switch it off.
    highlightActive = (update && (child != null) && child.isMove() && !child.isPass());

    // A new area is picked only when the next move has changed, so repeated redraws keep the same
    // random square.
    if (highlightActive && (child != highlightNode)) {
      // Random start between point - radius + 1 and point, so the square covers the move; with
      // radius 5 and x = 10 the square starts at 6 to 10.
      highlightX = child.getPointX() + random.nextInt(jitterRadius) - jitterRadius + 1;
      highlightY = child.getPointY() + random.nextInt(jitterRadius) - jitterRadius + 1;

      // Clamped into 0 to size - radius; a square pushed inward still covers the move because the
      // move lies beyond the clamped edge.
      if (highlightX > (game.board.size - jitterRadius)) {
        highlightX = game.board.size - jitterRadius;
      }

      if (highlightY > (game.board.size - jitterRadius)) {
        highlightY = game.board.size - jitterRadius;
      }

      if (highlightX < 0) {
        highlightX = 0;
      }

      if (highlightY < 0) {
        highlightY = 0;
      }

      highlightNode = child;
    }
  }

  void setHideMarks(boolean value) {
    hideMarks = value;
  }

  /**
   * Draw basic grid and star points to the background board in black.
   *
   * @param canvas the board canvas for drawing
   */
  private void drawGrid(Canvas canvas) {
    // Lines are 4% of a cell wide.
    paint.setStrokeWidth(cellWidth * 0.04f);
    paint.setColor(0xff000000);
    canvas.drawLines(gridPoints, paint);

    paint.setStrokeWidth(cellWidth * 0.3f);
    // A 30% stroke with a round cap makes drawPoints produce round star dots.
    paint.setStrokeCap(Paint.Cap.ROUND);

    if (starPoints != null) {
      canvas.drawPoints(starPoints, paint);
    }
  }

  void setupHandicap() {
    int boardSize = game.board.size;

    handicapPoints = null;

    // Small boards get only a centre point, and only when the size is odd.
    if (boardSize < 8) {
      if ((boardSize % 2) == 1) {
        handicapPoints = new int[2];
        handicapPoints[0] = handicapPoints[1] = boardSize / 2;
      }
    } else if (boardSize < 15) {
      // Mid boards use the third line, or the fourth from size 12; for 9x9 the points are (6,2),
      // (2,6), (2,2), (6,6) and centre (4,4).
      int lineMargin = 2;

      if (boardSize >= 12) {
        ++lineMargin;
      }

      int longPoint = boardSize - lineMargin - 1;

      boolean odd = (boardSize % 2) == 1;
      // Diagonally opposite corners come first, so a two-stone handicap takes (long,short) and
      // (short,long).
      handicapPoints = new int[odd ? 10 : 8];
      handicapPoints[0] = longPoint;
      handicapPoints[1] = lineMargin;
      handicapPoints[2] = lineMargin;
      handicapPoints[3] = longPoint;
      handicapPoints[4] = lineMargin;
      handicapPoints[5] = lineMargin;
      handicapPoints[6] = longPoint;
      handicapPoints[7] = longPoint;

      if (odd) {
        handicapPoints[8] = boardSize / 2;
        handicapPoints[9] = boardSize / 2;
      }
    } else {
      // From size 15 the fourth line is used; for 19x19 longPoint is 15, shortPoint 3, centre 9.
      // Even sizes get only the four corners.
      int longPoint = boardSize - 3 - 1;
      int shortPoint = 3;
      int center = boardSize / 2;
      boolean odd = (boardSize % 2) == 1;
      handicapPoints = new int[odd ? 18 : 8];
      handicapPoints[0] = longPoint;
      handicapPoints[1] = shortPoint;
      handicapPoints[2] = shortPoint;
      handicapPoints[3] = longPoint;
      handicapPoints[4] = shortPoint;
      handicapPoints[5] = shortPoint;
      handicapPoints[6] = longPoint;
      handicapPoints[7] = longPoint;

      if (odd) {
        handicapPoints[8] = center;
        handicapPoints[9] = center;

        handicapPoints[10] = shortPoint;
        handicapPoints[11] = center;

        handicapPoints[12] = longPoint;
        handicapPoints[13] = center;

        handicapPoints[14] = center;
        handicapPoints[15] = shortPoint;

        handicapPoints[16] = center;
        handicapPoints[17] = longPoint;
      }
    }
  }

  private void drawPreviewImage(Canvas canvas) {
    int len = gridPoints.length;
    // Spans from the first line's start, (margin, margin), to the last vertical segment's end, the
    // opposite grid corner.
    float scaleX = (gridPoints[len - 2] - gridPoints[0]) / previewImage.getWidth();
    float scaleY = (gridPoints[len - 1] - gridPoints[1]) / previewImage.getHeight();
    canvas.save();
    canvas.scale(scaleX, scaleY);
    // Divided by the scale because the translate follows the scale.
    canvas.translate(gridPoints[0] / scaleX, gridPoints[1] / scaleY);
    canvas.drawBitmap(previewImage, 0, 0, paint);
    canvas.restore();

    if (previewText == null) {
      return;
    }

    TextPaint textPaint = new TextPaint();
    // Text is one twentieth of the canvas height and wraps at 90% of its width.
    textPaint.setTextSize(canvas.getHeight() / 20f);

    StaticLayout sl;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      sl = StaticLayout.Builder.obtain(previewText, 0, previewText.length(), textPaint, 9 * canvas.getWidth() / 10).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0, 1).setIncludePad(false).build();
    } else {
      sl = new StaticLayout(previewText, textPaint, 9 * canvas.getWidth() / 10, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
    }

    canvas.save();
    // The layout draws with this same TextPaint, so changing the colour between the two draw calls
    // gives a black layer under a light blue one offset by 0.2%.
    textPaint.setColor(0xff000000);
    canvas.translate(canvas.getWidth() * 0.05f, canvas.getHeight() * 0.6f);
    sl.draw(canvas);
    textPaint.setColor(0xff66bfff);
    canvas.translate(canvas.getWidth() * 0.002f, canvas.getHeight() * 0.002f);
    sl.draw(canvas);
    canvas.restore();
  }

  boolean isColorSwapped() {
    return colorSwapped;
  }
}
