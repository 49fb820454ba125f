/*
 * Grid picker view that groups bitmap cells into titled sections, draws them centered row by row
 * and reports the touched cell's index. addItem fixes the cell size from the first bitmap and
 * files cells by section title. onMeasure sizes the view and caches the title text bounds that
 * onDraw needs. onDraw lays out each cell's bounds, and onTouchEvent then hit-tests those bounds.
 * showPicker hosts the view in an AlertDialog that closes on release.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ItemPickerView extends View {
	/**
	 * Index of the highlighted cell; -1 means none, and it is what the listener receives if
	 * release comes before any cell was touched.
	 */
	private int selectedIndex = -1;
	private ArrayList<Section> sections = new ArrayList<Section>();
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); 

	int cellWidth = 0, cellHeight = 0;
	private PickListener pickListener = null;

	float ascent, gap;
	
	private static class Cell {
		int index;
		Bitmap bitmap;
		RectF bounds = new RectF(); // relative to canvas, post-layout
		String tooltip;
		Cell(int index, Bitmap bitmap, String tooltip) {
			this.index = index;
			this.bitmap = bitmap;
			this.tooltip = tooltip;
		}
		void layout(float left, float top) {
			bounds.set(left, top, left+bitmap.getWidth(), top+bitmap.getHeight());
		}
	}
	
	private class Section {
		String title;
		Rect textBounds = null;
		List<Cell> items = new ArrayList<Cell>();
		Section(String title) {
			this.title = title;
		}
		/**
		 * Rows are the item count divided by four, rounded up: 9 items give 3 rows, 4 give 1.
		 */
		int computeRowCount() {
			return (items.size()+4-1)/4;
		}
		int computeMaxItemsPerRow() {
			int rowCount = computeRowCount();
			// Items are spread evenly: 5 items over 2 rows give 3 per row, and computeItemsInRow
			// leaves 2 for the last row. A section is always created with an item, so rowCount is
			// not 0 here.
			return (items.size()+rowCount-1)/rowCount;
		}
		int computeItemsInRow(int row) {
			int rows = computeRowCount();
			if (row < rows-1) return computeMaxItemsPerRow();
			return items.size()-computeMaxItemsPerRow()*(row);
		}
		float computeWidth() { return cellWidth*5+3*gap; }
		float computeHeight() {
			float totalHeight = 0;
			if (title != null) {
				// Text bounds are cached here during measurement and onDraw reads them, so a
				// titled section must be measured before it is drawn.
				if (textBounds == null) {
					textBounds = new Rect();
					paint.getTextBounds(title, 0, title.length(), textBounds);
				}
				// Matches onDraw, which advances y by ascent and then two gaps for each title.
				totalHeight += ascent+gap*2;
			}
			float rows = computeRowCount();
			totalHeight += rows*(cellHeight+gap);
			return totalHeight;
		}
	}
	
	public ItemPickerView(Context context) {
		super(context);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.toolPickerFontSize));
		ascent = Math.abs(paint.getFontMetrics().ascent);
		gap = ascent/3;
	}
	
	private void setOnPickListener(PickListener listener) {
		this.pickListener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(AppBWGo.instance.theme.getBaseColor());
		float width = getMeasuredWidth();
		float y = ascent;
		for (Section section : sections) {
			if (section.title != null) {
				paint.setColor(ContextCompat.getColor(AppBWGo.instance, R.color.colorAccent));
				paint.setStyle(Paint.Style.FILL);
				// An accent rule spans the width inset by half a cell, then a base-colored block
				// covers its middle behind the title, so the text sits in a gap in the line.
				float barY = y + ascent*5/9;
				float x = (width-section.textBounds.width())/2;
				float bar1 = cellWidth/2f;
				canvas.drawRect(bar1, barY, width-bar1, barY+ascent/5, paint);
				
				paint.setColor(AppBWGo.instance.theme.getBaseColor());
				float margin = ascent/3;
				canvas.drawRect(x-margin, barY, x+section.textBounds.width()+margin, barY+ascent/5, paint);
				
				paint.setColor(AppBWGo.instance.theme.getLightColor());
				y += ascent;
				canvas.drawText(section.title, x, y, paint);
				y += gap*2;
			}
			
			int offset = 0;
			for (int row = 0, rows = section.computeRowCount(); row < rows; row++) {
				int items = section.computeItemsInRow(row);
				// Centers the row with a gap on both ends: width 500, three 100-pixel cells and
				// gap 10 give (500-340)/2 = 80, so the first cell starts at 90.
				float x = gap+(width-(items*cellWidth+gap*(items+1)))/2;
				for (int i = offset; i < offset+items; i++) {
					Cell cell = section.items.get(i);
					// Bounds are only set while drawing, so touches hit nothing until the view has
					// been drawn once.
					cell.layout(x, y);
					if (cell.index == selectedIndex) {
						paint.setColor(AppBWGo.instance.theme.getLightColor());
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(gap/2);
						canvas.drawRoundRect(cell.bounds, 8, 8, paint);
					}
					Bitmap filtered = BoardDimmer.applyFilter(cell.bitmap, AppBWGo.instance.theme.getFullFilter());
					canvas.drawBitmap(filtered, x, y, paint);
					x += section.items.get(i).bitmap.getWidth()+gap;
				}
				y += cellHeight+gap;
				offset += items;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		// Starts at one ascent, the same top offset onDraw uses; the incoming measure specs are
		// not consulted.
		int height = (int)ascent;
		for (Section section : sections) {
			height += section.computeHeight();
			int w = (int)section.computeWidth();
			if (w > width) width = w;
		}
		setMeasuredDimension(width, height);
	}
	
	interface PickListener {
		void onPick(int index);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		outer: for (Section section : sections) {
			for (Cell item : section.items) {
				if (item.bounds.contains(x, y)) {
					// Selection changes only when the finger reaches a different cell; that cell's
					// tooltip is toasted and the search stops.
					if (item.index != selectedIndex) {
						selectedIndex = item.index;
						ToastHelper.showToast(item.tooltip, false, Toast.LENGTH_SHORT);
						invalidate();
						break outer;
					}
				}
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			requestFocus();
			break;
		// Release reports whatever index is selected, even if the finger is no longer over that
		// cell.
		case MotionEvent.ACTION_UP:
			if (pickListener != null) 
				pickListener.onPick(selectedIndex);
		}
		return true;
	}
	
	void setSelected(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	void addItem(String section, int index, Bitmap bitmap, String tooltip) {
		// The first bitmap sets the cell size; later ones of a different size are scaled to it.
		if (cellWidth == 0) {
			cellWidth = bitmap.getWidth();
			cellHeight = bitmap.getHeight();
		}
		else if (cellWidth != bitmap.getWidth() || cellHeight != bitmap.getHeight()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, cellWidth, cellHeight, false); // same width
		}
		for (Section a : sections) {
			// untitled items go to the untitled section, titled ones to the section with the same title
			if ((section == null && a.title == null) || (a.title != null && a.title.equals(section))) {
				a.items.add(new Cell(index, bitmap, tooltip));
				return;
			}
		}
		Section a = new Section(section);
		a.items.add(new Cell(index, bitmap, tooltip));
		sections.add(a);
	}
	
	void showPicker(final Context context, final PickListener listener) {
		if (getParent() != null)
			((ViewGroup)getParent()).removeView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setView(this);
		builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
		final AlertDialog dialog = builder.create();
		// The view is first detached from any earlier parent, since a view can have only one. Each
		// call replaces the internal listener; a pick dismisses the dialog and detaches the view
		// before forwarding the index.
		setOnPickListener(new PickListener() {
			@Override
			public void onPick(int index) {
				dialog.dismiss();
				((ViewGroup)getParent()).removeView(ItemPickerView.this);
				listener.onPick(index);
			}
		});
		dialog.show();

    	AppBWGo.styleDialog(dialog);
	}
	
	Bitmap getBitmap(int index) {
		for (Section a : sections) {
			for (Cell item : a.items) {
				if (item.index == index)
					return item.bitmap;
			}
		}
		return null;
	}
	
	protected void setBitmap(int index, Bitmap bitmap) {
		for (Section a : sections) {
			for (Cell item : a.items) {
				// Every cell with the index is updated, and the bitmap is used as given, without
				// the rescaling that addItem applies.
				if (item.index == index)
					item.bitmap = bitmap;
			}
		}
	}
}
