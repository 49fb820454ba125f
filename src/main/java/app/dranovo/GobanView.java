/*
 * Shows a square go board for a GameRecord and turns touches into taps for the current BoardMode.
 * The board is drawn by a BoardRenderer into an off-screen bitmap, and that bitmap is redrawn only
 * when the layout, the renderer or the board reports a change. Each frame copies the bitmap to the
 * screen, and while a touch is active the mode's feedback layer is drawn on top. Touches pass
 * through IDLE, TOUCHED, TIMER and TETHER states, and a ring of timed samples picks the cell that
 * is tapped on release. setRecord and setMode must be called before drawing or touching, because
 * onDraw reads record.board and touches are ignored while no mode is set.
 */
package app.dranovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

class GobanView extends View {
	private BoardRenderer renderer;
	private ChangeListener changeListener = null;
	private TouchListener touchDownListener = null;
	private GameRecord record = null;

	/**
	 * needsRedraw and forceRedraw make the next onDraw repaint the cached bitmap, and onDraw
	 * clears both after every draw.
	 */
	private boolean needsRedraw, forceRedraw;
	private int boardSize = 0, lastBoardSize = 0;
	private int bitmapWidth = 0, bitmapHeight = 0;
	private Canvas boardCanvas;
	private Bitmap boardBitmap;
	private int[] screenLocation;
	private Runnable tapTimer;
	private Handler handler = new Handler();
	private BoardMode mode = null;

	enum TouchState { IDLE, TOUCHED, TIMER, TETHER }
	TouchState touchState = TouchState.IDLE;

	private float lastX, lastY;
	private float anchorX, anchorY;
	private float touchSlopSq;
	/**
	 * Set when tethering starts to anchor minus finger, so the tracked cell follows the finger's
	 * relative motion instead of sitting under it.
	 */
	float tetherOffsetX, tetherOffsetY;
	float dragDx, dragDy;
	private int touchCol, touchRow;
	private boolean timeTether = false;

	private class TouchSample {
		public int cellX, cellY;
		public long timeMillis;

		public void set(int x, int y) {
			cellX = x;
			cellY = y;
			timeMillis = SystemClock.uptimeMillis();
		}
	}
	/**
	 * Ring of the last 20 touched cells with their uptime. sampleIndex points at the newest entry
	 * and advances with wrap-around.
	 */
	private final int historySize = 20;
	private TouchSample[] touchSamples = new TouchSample[historySize];
	private int sampleIndex = 0;

	interface ChangeListener { void onChange(); }
	interface TouchListener { void onTouchDown(); }

	public GobanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenLocation = new int[2];
		tapTimer = new TetherResetTask(this);

		setupRenderer();
		for (int i = touchSamples.length - 1; i >= 0; i--) {
			touchSamples[i] = new TouchSample();
		}
	}

	private void setupRenderer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				AppBWGo.instance);
		timeTether = prefs.getBoolean("timeTether", true);
		if (timeTether) {
			// xdpi / 25.4 is pixels per millimetre, so the slop is 5 mm with timed tethering and
			// 10 mm without. At 254 dpi, 5 mm is 50 px, stored squared as 2500 so it can be
			// compared with squared drag distances.
			touchSlopSq = 5 * getResources().getDisplayMetrics().xdpi / 25.4f;
		} else {
			touchSlopSq = 10 * getResources().getDisplayMetrics().xdpi / 25.4f;
		}
		touchSlopSq *= touchSlopSq;

		renderer = new BoardRenderer();
		BoardRenderer.loadBaseBitmaps(getResources());
	}

	void setShowCoords(boolean v) {
		// The layout is recomputed only after onDraw has fixed a pixel size, because it needs that
		// size.
		renderer.setShowCoords(v);
		if (boardSize > 0) {
			renderer.setLayout(boardSize, bitmapWidth, bitmapHeight);
		}
	}
	void setShowSetupMarkers(boolean v) { renderer.setShowMarkers(v); }
	void setHideLastMove(boolean v) { renderer.setHideLastMove(v); }
	void toggleFlipH() {
		forceRedraw = true;
		renderer.toggleFlipH();
		this.invalidate();
	}
	void toggleFlipV() {
		forceRedraw = true;
		renderer.toggleFlipV();
		this.invalidate();
	}
	boolean isColorSwapped() { return renderer.isColorSwapped(); }
	boolean isTransposed() { return renderer.isTransposed(); }
	boolean isFlipH() { return renderer.isFlipH(); }
	boolean isFlipV() { return renderer.isFlipV(); }
	int getHandicapCount() { return renderer.getHandicapCount(); }
	void restartMode() {
		if (mode != null) {
			mode.onExit();
			invalidate();
		}
	}
	void showHint() {
		renderer.refreshHighlight();
		needsRedraw = true;
		invalidate();
	}
	BoardMode getMode() {
		return mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (record.board == null) {
			return;
		}
		
		boolean dirty = false;
		// onMeasure makes the view square, so the width alone gives the side length.
		int size = getMeasuredWidth();

		// A change in the background bitmap's size forces a new layout, just like a change in view
		// size or board size.
		if (BoardRenderer.background != null) {
			dirty = (bitmapWidth != BoardRenderer.background.getWidth()) ||
					(bitmapHeight != BoardRenderer.background.getHeight());
		}
		bitmapWidth = (BoardRenderer.background == null) ? 0 :
				BoardRenderer.background.getWidth();
		bitmapHeight = (BoardRenderer.background == null) ? 0 :
				BoardRenderer.background.getHeight();

		if (boardBitmap == null || size != boardSize) {
			boardBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			boardCanvas = new Canvas(boardBitmap);
			boardSize = size;
			renderer.setBoardPixels(size);
			dirty = true;
		}

		int bs = record.board.size;
		if (bs != lastBoardSize) {
			lastBoardSize = bs;
			dirty = true;
		}
		// When the board reports a change, highlights are cleared and a redraw is requested before
		// the bitmap is repainted.
		if (record.board.takeDirtyFlag()) {
			reset();
		}
		if (dirty) {
			renderer.setLayout(boardSize, bitmapWidth, bitmapHeight);
		}
		if (dirty || renderer.takeDirty() || record.board.takeDirtyFlag()
				|| needsRedraw || forceRedraw) {
			renderer.drawBoard(boardCanvas);
		}
		needsRedraw = false;
		forceRedraw = false;

		canvas.drawBitmap(boardBitmap, 0, 0, renderer.paint);
		// The mode's layer and the tether stone are drawn straight onto the screen canvas each
		// frame, never into the cached bitmap.
		if (touchState == TouchState.IDLE || mode == null) {
			return;
		}

		mode.drawLayer(touchCol, touchRow, canvas);
		if (touchState == TouchState.TETHER) {
			Bitmap sc = BoardRenderer.tetherOk;
			renderer.beginTransform(canvas);
			renderer.drawStone(sc, touchCol, touchRow, canvas);
			// Undoes the transform begun by beginTransform so later drawing uses plain view
			// coordinates.
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// The side is the smaller dimension, or the nonzero one when the other is unspecified.
		// With a width of 1080 and a height of 1500, the side is 1080.
		int size = heightSize == 0 ? widthSize
				: (widthSize == 0 ? heightSize : Math.min(heightSize, widthSize));
		setMeasuredDimension(size, size);

		renderer.setBoardPixels(size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == null || renderer == null || screenLocation == null) {
			return true;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates minus the view's screen position give view-local pixels,
				// which stay correct when the view is scrolled or moved.
				getLocationOnScreen(screenLocation);
				float ex = event.getRawX() - screenLocation[0];
				float ey = event.getRawY() - screenLocation[1];

				// Distance from the touched cell's pixel centre to the finger. The tether only
				// starts once this exceeds the slop.
				dragDx = anchorX - ex;
				dragDy = anchorY - ey;

				if (touchState == TouchState.TIMER || touchState == TouchState.TOUCHED) {
					if (dragDx * dragDx + dragDy * dragDy > touchSlopSq) {
						if (touchState == TouchState.TIMER) {
							// In TIMER state, every movement of at least one pixel reposts the
							// timer for 30 ms.
							if (Math.abs(lastX - ex) >= 1 || Math.abs(lastY - ey) >= 1) {
								handler.removeCallbacks(tapTimer);
								handler.postDelayed(tapTimer, 30);
							}
						} else if (timeTether) {
							handler.removeCallbacks(tapTimer);
							handler.postDelayed(tapTimer, 30);
							touchState = TouchState.TIMER;
						} else {
							// Example: with an anchor at 100 px and the finger at 140 px, the
							// offset is -40, so a finger at 180 px maps to the cell at 140 px.
							tetherOffsetX = dragDx;
							tetherOffsetY = dragDy;
							touchState = TouchState.TETHER;
							invalidate();
						}
					}
					lastX = ex;
					lastY = ey;
				} else if (touchState == TouchState.TETHER) {
					int oldX = touchCol;
					int oldY = touchRow;
					touchCol = renderer.toBoardIndex(ex + tetherOffsetX);
					touchRow = renderer.toBoardIndex(ey + tetherOffsetY);
					// Only changes of cell trigger a redraw, but every move is sampled so the
					// release can look back in time.
					if (++sampleIndex == historySize) {
						sampleIndex = 0;
					}
					touchSamples[sampleIndex].set(touchCol, touchRow);
					if (touchCol != oldX || touchRow != oldY) {
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				requestFocus();
				if (touchDownListener != null) {
					touchDownListener.onTouchDown();
				}

				getLocationOnScreen(screenLocation);
				touchCol = renderer.toBoardIndex(event.getRawX() - screenLocation[0]);
				touchRow = renderer.toBoardIndex(event.getRawY() - screenLocation[1]);
				// Samples from an earlier gesture are set to -1 so the release falls back to the
				// live cell instead of using them.
				for (int i = 0; i < historySize; i++) {
					touchSamples[i].cellX = -1;
					touchSamples[i].cellY = -1;
				}
				if (++sampleIndex == historySize) {
					sampleIndex = 0;
				}
				touchSamples[sampleIndex].set(touchCol, touchRow);
				// The touch is ignored if the mode rejects the cell. A non-interactive mode just
				// reports the change and skips the tether.
				if (mode.isTouchAt(touchCol, touchRow)) {
					if (mode.isInteractive()) {
						touchState = TouchState.TOUCHED;
						anchorX = renderer.toPixel((float) touchCol);
						anchorY = renderer.toPixel((float) touchRow);
					} else {
						touchState = TouchState.IDLE;
						if (changeListener != null) {
							changeListener.onChange();
						}
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(tapTimer);
				if (touchState != TouchState.IDLE) {
					// Use the position held at least 100 ms before release.
					int i = sampleIndex;
					long mark = SystemClock.uptimeMillis();
					// Walks back to the newest sample at least 100 ms old. Releasing at 1000 with
					// samples at 980, 950 and 890 picks the cell stored at 890. With every sample
					// newer, the walk stops at the oldest one.
					while (mark - touchSamples[i].timeMillis < 100/*ms*/ && i != (sampleIndex + 1) % historySize) {
						i = (--i < 0 ? historySize - 1 : i);
					}
					// A sample still set to -1 means nothing has been recorded there in this
					// gesture, so the current cell is used instead.
					int x = (touchSamples[i].cellX < 0 ? touchCol : touchSamples[i].cellX);
					int y = (touchSamples[i].cellY < 0 ? touchRow : touchSamples[i].cellY);
					mode.onTap(x, y);
					if (changeListener != null) {
						changeListener.onChange();
					}
					touchState = TouchState.IDLE;
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent took the gesture: the touch ends with no tap.
				handler.removeCallbacks(tapTimer);
				touchState = TouchState.IDLE;
				invalidate();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger more than 10 px from the first on either axis cancels the
				// single-finger gesture.
				dragDx = event.getX(0) - event.getX(1);
				dragDy = event.getY(0) - event.getY(1);
				if (Math.abs(dragDx) > 10 || Math.abs(dragDy) > 10) {
					handler.removeCallbacks(tapTimer);
					touchState = TouchState.IDLE;
					invalidate();
				}
				break;
		}
		return true;
	}

	void toggleColorSwap() {
		forceRedraw = true;
		renderer.toggleColorSwap();
		invalidate();
	}
	void toggleTranspose() {
		forceRedraw = true;
		renderer.toggleTranspose();
		invalidate();
	}
	void setShowMarkers(boolean v) { renderer.setShowMarkers(v); }
	void setMoveNumbering(String s) {
		// The string needs at least three characters: two flags, then a digit. For "105",
		// hideStones is true, hideAll is false and tri is 5. A third character above '9' sets tri
		// to 10000.
		boolean hideStones = s.charAt(0) == '1';
		boolean hideAll = s.charAt(1) == '1';
		int tri = s.charAt(2) - '0';
		if (tri > 9) {
			tri = 10000;
		}
		renderer.setMoveNumbering(tri, hideStones, hideAll);
		invalidate();
	}
	void reset() {
		renderer.updateHighlight(false);
		renderer.clearHighlightNode();
		needsRedraw = true;
		invalidate();
	}
	/**
	 * Splits a two-digit code into tens and units, so 23 becomes (2, 3).
	 */
	void setBranchMode(int c) { renderer.setBranchMode(c / 10, c % 10); }
	boolean isMainDiagonal() { return renderer.isRotated(); }
	void setHideMarks(boolean v) { renderer.setHideMarks(v); }
	void setHintSize(int m) {
		needsRedraw = true;
		renderer.setJitterRadius(m);
	}
	void setRecord(GameRecord r) {
		record = r;
		renderer.game = r;
		renderer.setupHandicap();
	}
	void setChangeListener(ChangeListener cl) { changeListener = cl; }
	void setTouchDownListener(TouchListener tl) { touchDownListener = tl; }
	void setResources(Resources res, boolean rendered, boolean textured) {
		BoardRenderer.loadStoneBitmaps(res, rendered, textured);
	}
	void setMode(BoardMode m) {
		// Setting the same mode again does nothing, so onReset runs only when the mode actually
		// changes.
		if (m == mode) {
			return;
		}

		if (mode != null) {
			mode.onEnter();
		}
		mode = m;
		// The hover point is cleared and the new mode gets the renderer before its reset. m must
		// not be null, since it is used right away.
		renderer.setHoverPoint(-1, -1);
		mode.setRenderer(renderer);
		mode.onReset();
		invalidate();
	}

	void applyHandicap(int count) {
		renderer.applyHandicap(count);
		invalidate();
	}

	void getHandicapPoints(int[] x, int[] y) {
		renderer.getHandicapPoints(x, y);
	}

	void setShowLastMove(boolean v) { renderer.setShowLastMove(v); }
	/**
	 * Dropping the bitmap makes the next onDraw allocate a new one and recompute the layout.
	 */
	void invalidateBitmap() { boardBitmap = null; }
	void setBranchMode(int x, int y) { renderer.setBranchMode(x, y); }
}
