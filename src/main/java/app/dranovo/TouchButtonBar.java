package app.dranovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of touchable bitmap and text items that is scaled down to fit
 * the view width.
 */

public abstract class TouchButtonBar extends View {
    /**
     * Negative sentinels are kept apart from real action ids. Only items with an id of zero or
     * more get press callbacks and auto repeat.
     */
    public final int NO_ID = -1;
    public final int TYPE_TEXT = -2;
    public final int TYPE_GAP = -3;
    OnActionPickedListener pickListener;
    private SparseArray<BarItem> itemsById;
    List<BarItem> items;
    int bmpWidth;
    private int contentWidth;              // set once items added
    private int viewWidth;
    private int maxHeight;
    private float scale;
    int pressedIndex;              // -1 if not pressed
    private int selectedIndex;                // -1 if no item is selected
    private RectF pressedRect;                 // sized rect to display pressed bmp
    private RectF selectedRect;
    private Bitmap slideBitmap;
    private boolean slideVisible;
    private Rect textBounds;
    private Paint paint;
    private int marginStart;            // margin left,  items
    private int itemSpacing;            // space in between items
    private int spacerCount;            // count spacers added
    private int textWidth;              // if null text, amount of text space
    Handler handler;
    int pressCount = 0;
    boolean longPressFired;
    private Runnable longPressTask;
    private final SparseArray<TbxMenu> menus = new SparseArray<>();       // icon menus by kind
    private final SparseArray<TbxMenu> overflows = new SparseArray<>();   // overflow menus by kind
    private Bitmap menuBitmap;                 // drawn over every enabled menu button

    public interface OnActionPickedListener {
        void onActionPicked(int id, boolean tap);
    }

    public TouchButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        longPressTask = new RepeatPressTask(this);
        itemsById = new SparseArray<>();
        items = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        contentWidth = 0;
        bmpWidth = 0;
        maxHeight = 0;
        scale = 1;
        pressedIndex = -1;
        selectedIndex = -1;
        pressedRect = new RectF();
        selectedRect = new RectF();
        slideBitmap = null;
        slideVisible = false;
        marginStart = 0;
        itemSpacing = 0;
        textWidth = 32;
        spacerCount = 0;
        textBounds = new Rect();
        longPressFired = false;
        viewWidth = 0;

        init();
    }

    public int getBmpW() {
        return contentWidth;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // fill bkgd color
        canvas.drawColor(AppBWGo.instance.theme.getBaseColor());
        // Items are laid out in unscaled units, and this scale shrinks the whole bar to fit the
        // view width.
        canvas.scale(scale, scale);
        for (int i = 0; i < items.size(); ++i) {
            BarItem item = items.get(i);
            float x = item.left;

            // replace placeholder with bitmap based on state
            if (item.hasBitmap()) {
                // disabled items show the hide bitmap if one is set
                if (item.enabled || hideBitmap == null)
                {
                    // Lets the subclass prepare bitmaps before the item's cached bitmap is read or
                    // built.
                    ensureBitmaps();

                    // Items the subclass does not currently allow are drawn dimmed, even when they
                    // are enabled.
                    Bitmap bm = item.getBitmap(isPickable(item.id));

                    canvas.drawBitmap(bm, item.left, 0, paint);
                    if (menuBitmap != null && menus.get(item.kind) != null)
                        canvas.drawBitmap(menuBitmap, item.left, 0, paint);
                }
                else
                    canvas.drawBitmap(hideBitmap, item.left, 0, paint);

                // always advance even when invisible
                x += item.getBaseBitmap().getWidth();
            }

            if (item.text != null) {
                paint.setColor(AppBWGo.instance.theme.getLightColor());
                paint.setStyle(Paint.Style.FILL);
                // Text is drawn at one third of the tallest bitmap height, the same size addItem
                // measures with.
                paint.setTextSize(maxHeight / 3.0f);
                canvas.drawText(item.text, x, item.baseline, paint);
            }
        }
        // draw highlight for the pressed item if any
        if (pressedIndex >= 0) {
            paint.setColor(AppBWGo.instance.theme.getLightColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRoundRect(pressedRect, 8, 8, paint);
        }
        // draw highlight for selected/activated bitmap if any
        if (selectedIndex >= 0) {
            paint.setColor(AppBWGo.instance.theme.getLightColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRoundRect(selectedRect, 8, 8, paint);
        }

        // draw the slide button if necessary
        int last = items.size() - 1;
        // The slide button covers the last item, but is skipped while that item is pressed or
        // selected so its highlight shows.
        if (slideBitmap != null && slideVisible) {
            if (pressedIndex != last && selectedIndex != last) {
                BarItem slider = items.get(last);
                canvas.drawBitmap(slideBitmap, slider.left, 0, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // preserve view's requested width
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // relayout calls setMeasuredDimension in every branch, as onMeasure requires.
        relayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                requestFocus();
                longPressFired = false;
                // Touch x is divided by scale so it can be compared with the unscaled bounds. The
                // first item whose [left, right) holds it is pressed.
                float x = event.getX() / scale;
                // x-position & detect the icon that was pressed
                for (int i = 0; i < items.size(); ++i) {
                    BarItem item = items.get(i);
                    if (x >= item.left && x < item.right) {
                        startPress(item, i);
                        break;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                releasePress(false);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A parent took the gesture: the press is dropped with no pick, as on a drag off it.
                handler.removeCallbacks(longPressTask);
                pressedIndex = -1;
                invalidate();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float x = event.getX() / scale;
                float y = event.getY();
                if (pressedIndex >= 0) {
                    BarItem item = items.get(pressedIndex);
                    // Dragging outside the pressed item or the view height drops the press with no
                    // pick and stops auto repeat.
                    if (x < item.left || x > item.right ||
                            y < 0 || y > getMeasuredHeight()) {
                        handler.removeCallbacks(longPressTask);
                        pressedIndex = -1;
                        invalidate();
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    public void setBmpW(int width) {
        bmpWidth = width;
        relayout();
    }

    public void setHideBmp(Bitmap bmp) {
        hideBitmap = bmp;
    }

    public void setOnActionPickedListener(OnActionPickedListener listener) {
        pickListener = listener;
    }

    public void setSlideBmp(Bitmap bmp) {
        slideBitmap = bmp;
    }

    private void releasePress(boolean cancelled) {
        handler.removeCallbacks(longPressTask);
        if (pressedIndex >= 0) {
            BarItem item = items.get(pressedIndex);
            // Pressing a toggle item that is not selected moves the selection to it; pressing the
            // selected one leaves it selected.
            boolean pickable = (selectedIndex != pressedIndex);
            if (item.toggles && pickable) {
                selectedIndex = pressedIndex;
                fillRect(selectedIndex, selectedRect);
            }
            // A menu button opens its menu instead of being picked.
            if (menus.get(item.kind) != null || overflows.get(item.kind) != null)
                showMenu(item);
            else if (item.id >= 0) {
                // A repeating item that already fired by long press does not fire again on
                // release. Otherwise the press goes to onItemPressed, then the listener unless
                // cancelled, then onItemPicked.
                if (!item.repeats || !longPressFired) {
                    onItemPressed(item.id);
                    if (!cancelled && pickListener != null)
                        pickListener.onActionPicked(item.id, true);
                    onItemPicked(item.kind, item.id);
                    // Paired items flip to their alternate id and bitmap after each pick.
                    if (item.altId != NO_ID)
                        item.swapIds();
                }
            }
            pressedIndex = -1;
            invalidate();
        }
    }

    /**
     * Matches on kind, not id, so an item is still found after swapIds has changed its id.
     */
    private int indexOfId(int id) {
        int index = -1;
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i).kind == id) {
                index = i;
                break;
            }
        return index;
    }

    abstract void ensureBitmaps();

    abstract boolean isPickable(int id);

    abstract void onItemPicked(int kind, int id);

    protected int addSpacer() {
        return addItem(new BarItem(TYPE_GAP, NO_ID, TYPE_GAP, null, null, null, false, false, true, null), true);
    }

    // pre-select a specific item by id
    protected void selectById(int id) {
        int index = indexOfId(id);
        if (index >= 0 && pressedIndex != index) {
            requestFocus();
            longPressFired = false;
            startPress(items.get(index), index);
        }
    }

    public void setSlideVisible(boolean show) {
        if (slideVisible != show) {
            slideVisible = show;
            invalidate();
        }
    }

    protected void finishPress(boolean cancelled) {
        releasePress(cancelled);
    }

    private Bitmap hideBitmap;

    /**
     * Until the view width is known, only the height is reported and items keep their old
     * positions.
     */
    private void relayout() {
        if (viewWidth == 0)
            // defer layout until we know our width
            setMeasuredDimension(viewWidth, maxHeight);
        else {
            if (contentWidth > viewWidth)
                // a scaled image will be allowed to be taller
                scale = (float) viewWidth / ((bmpWidth != 0) ? bmpWidth : contentWidth);
            else
                // current layout will easily fit
                scale = 1;
            if (scale == 1)
                setMeasuredDimension(viewWidth, maxHeight);
            else
                // for fractional scales, add an extra pixel to height
                setMeasuredDimension(viewWidth, (int) (scale * maxHeight) + 1);
            // Without spacers the content is centred: view 400 at scale 1 with content 300 starts
            // at 50. With spacers it starts at the margin, and the free width is split evenly
            // among the spacers.
            float x = (spacerCount == 0) ? (viewWidth / scale - contentWidth) / 2.0f : 0;
            if (x < 0)
                x = 0;
            float gap = 0;
            if (spacerCount != 0) {
                gap = (viewWidth / scale - contentWidth) / spacerCount;
            }
            x += marginStart;
            for (int i = 0; i < items.size(); ++i) {
                BarItem item = items.get(i);
                // w keeps the width measured in addItem, which is used for text items that carry
                // text.
                float w = item.right - item.left;
                item.left = x;
                switch (item.id) {
                    case TYPE_TEXT:
                        if (item.text != null) {
                            // Centres the text vertically. textBounds holds the last text measured
                            // in addItem and is shared by all text items.
                            item.baseline = maxHeight - (maxHeight - textBounds.height()) * 0.5f;
                        } else
                            w = textWidth;

                        x += w;
                        break;
                    case TYPE_GAP:
                        x += gap;
                        break;
                    default:
                        w = item.getBaseBitmap().getWidth();
                        x += w;
                        break;
                }
                item.right = x;
                // Spacing follows every item except gaps and the last item.
                if (item.id != TYPE_GAP && i < items.size() - 1)
                    x += itemSpacing;
            }
            // Layout moves items, so the selection highlight is recomputed.
            if (selectedIndex >= 0)
                fillRect(selectedIndex, selectedRect);
        }
    }

    /**
     * Swaps only when the current id is not already altid, so repeated calls leave the item on the
     * alternate.
     */
    public void swapItemIds(int id, int altid) {
        BarItem item = this.findItem(id);
        if (item != null && item.id != altid)
            item.swapIds();
    }

    /**
     * contentWidth restarts at both margins, so call this before adding items or their widths are
     * lost from the total.
     */
    public void setLayout(int startGap, int iconSpacer, int textWidth) {
        marginStart = startGap;
        itemSpacing = iconSpacer;
        this.textWidth = textWidth;

        contentWidth = startGap * 2;
    }

    /**
     * Only the caches are cleared; bitmaps are rebuilt from the current theme on the next draw.
     */
    public void resetBitmaps() {
        for (int i = 0; i < items.size(); i++) {
            BarItem item = items.get(i);
            item.clearCache();
        }
    }

    private int addItem(BarItem item, boolean hasId) {
        // Every item is registered by kind, even one that is not added to the visible list.
        itemsById.put(item.kind, item);

        if (hasId) {
            items.add(item); // must add before index is figured out
            switch (item.id) {
                case TYPE_TEXT:
                    if (item.text == null)
                        contentWidth += textWidth;
                    else {
                        // Text width is measured at one third of the tallest bitmap added so far.
                        paint.setTextSize(maxHeight / 3.0f);
                        paint.getTextBounds(item.text, 0, item.text.length(), textBounds);
                        item.left = 0;
                        item.right = textBounds.width();
                        contentWidth += textBounds.width();
                    }
                    break;
                case TYPE_GAP:
                    spacerCount++;
                    break;
                default:                    // includes proper icon id or generic id
                    if (item.hasBitmap()) {
                        contentWidth += item.getBaseBitmap().getWidth();
                        if (item.getBaseBitmap().getHeight() > maxHeight)
                            maxHeight = item.getBaseBitmap().getHeight();
                    }
                    break;
            }
            if (items.size() > spacerCount + 1)  // space in between icons, not after last item
                contentWidth += itemSpacing;
        }

        // Returns the new item's list index, or NO_ID when the item was only registered.
        return (hasId) ? items.size() - 1 : NO_ID;
    }

    protected int addDivider() {
        return addItem(new BarItem(TYPE_TEXT, NO_ID, TYPE_TEXT, null, null, null, false, false, true, null), true);
    }

    protected int addText(String text) {
        return addItem(new BarItem(TYPE_TEXT, NO_ID, TYPE_TEXT, null, null, null, false, false, true, text), true);
    }

    protected int addBitmap(int id, Bitmap normalBitmap, boolean repeats, boolean add, boolean tint) {
        return addItem(new BarItem(id, NO_ID, id, normalBitmap, null, null, false, repeats, tint, null), add);
    }

    protected int addBitmapPair(int id, int altid, Bitmap bm1, Bitmap bm2, boolean add) {
        return addItem(new BarItem(id, altid, id, bm1, bm2, null, false, false, true, null), add);
    }

    protected BarItem findItem(int id) {
        int index = indexOfId(id);
        return (index < 0) ? null : items.get(index);
    }

    abstract void onItemPressed(int id);

    /**
     * Only enabled items with a bitmap that the subclass allows can be pressed; anything else
     * clears the press. Repeating real actions start auto repeat after 500 ms.
     */
    public void startPress(BarItem item, int index) {
        if (item.enabled && item.hasBitmap() && isPickable(item.id)) {
            pressedIndex = index;
            fillRect(index, pressedRect);
            invalidate();
            // start auto repeat
            if (item.repeats && item.id >= 0) {
                handler.removeCallbacks(longPressTask);
                pressCount = 0;
                handler.postDelayed(longPressTask, 500);
            }
        } else
            pressedIndex = -1;
    }

    /**
     * Matches on kind, so the flag stays with the item across id swaps.
     */
    public void setEnabled(int id, boolean enabled) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).kind == id)
                items.get(i).enabled = enabled;
        }
        this.invalidate();
    }

    /**
     * Matches on the current id, unlike setEnabled. Items already showing normal are skipped
     * so their caches are kept.
     */
    public void setItemBitmaps(int id, Bitmap normal, Bitmap alternate) {
        for (int i = 0; i < items.size(); ++i) {
            BarItem bm = items.get(i);
            if (bm.id == id && bm.getBaseBitmap() != normal) {
                items.get(i).setBitmaps(normal, alternate);
                this.invalidate();
            }
        }
    }

    /**
     * Takes the list index returned by addText, not an id.
     */
    public void setItemText(int index, String text) {
        items.get(index).text = text;
    }

    /**
     * The highlight is inset 1 left, 2 right, 3 top and 2 bottom from the item bounds and bitmap
     * height. It needs an item that has a bitmap.
     */
    private void fillRect(int index, RectF rect) {
        BarItem item = items.get(index);
        rect.left = item.left + 1;
        rect.right = item.right - 2;
        rect.top = 3;
        rect.bottom = item.getBaseBitmap().getHeight() - 2;
    }

    private void init() {
    }

    public void setMenuBmp(Bitmap bmp) {
        menuBitmap = bmp;
    }

    /**
     * A menu button shows the menu's current item (at first its first one) and opens the menu
     * when it is released. A toggling menu holds the bar's mode and is selected at once.
     */
    protected int addMenu(int id, TbxMenu menu, boolean toggles, boolean add) {
        menus.put(id, menu);
        TbxItem first = menu.items.get(0);
        int index = addItem(new BarItem(first.id, NO_ID, id, first.bitmap, null, null, toggles, false, true, null), add);
        if (toggles && add)
            selectedIndex = index;
        return index;
    }

    protected int addOverflow(int id, int columns, Bitmap bmp, TbxMenu menu, boolean add) {
        overflows.put(id, menu);
        return addBitmap(id, bmp, false, add, true);
    }

    /**
     * Puts the item registered under id into the list slot. An incoming menu shows its first item;
     * a selection frame stays on the slot.
     */
    public void replaceButton(int slot, int id) {
        BarItem item = itemsById.get(id);
        BarItem old = items.get(slot);
        if (menus.get(id) != null)
            remapButton(id, menus.get(id).items.get(0).id);
        contentWidth += item.getBaseBitmap().getWidth() - old.getBaseBitmap().getWidth();
        items.set(slot, item);
        requestLayout();
        invalidate();
    }

    /**
     * The menu button takes the id and image of its menu's item id; nothing is reported. A shown
     * button that changes width lays the bar out again.
     */
    public void remapButton(int kind, int id) {
        BarItem button = itemsById.get(kind);
        TbxItem item = (menus.get(kind) == null) ? null : menus.get(kind).findItem(id);
        if (button != null && item != null) {
            int grow = items.contains(button) ? item.bitmap.getWidth() - button.getBaseBitmap().getWidth() : 0;
            button.id = id;
            button.setBitmaps(item.bitmap, null);
            if (grow != 0) {
                contentWidth += grow;
                requestLayout();
            }
            invalidate();
        }
    }

    /**
     * Picks the menu item id as a tap would, but reports it as no tap.
     */
    public void selectButton(int id) {
        for (int i = 0; i < menus.size(); i++)
            if (menus.valueAt(i).findItem(id) != null) {
                pickItem(menus.keyAt(i), id, false);
                return;
            }
    }

    /**
     * The item id shown on the selected (mode) button, or NO_ID.
     */
    public int getMode() {
        return (selectedIndex >= 0) ? items.get(selectedIndex).id : NO_ID;
    }

    /**
     * The kind of the selected (mode) button, or NO_ID.
     */
    public int getState() {
        return (selectedIndex >= 0) ? items.get(selectedIndex).kind : NO_ID;
    }

    /**
     * Shows item id on the mode button when the button's menu holds it; nothing is reported.
     */
    public void setMode(int id) {
        if (selectedIndex >= 0)
            remapButton(items.get(selectedIndex).kind, id);
    }

    public void setLabel(int id, String label) {
        for (int i = 0; i < menus.size(); i++) {
            TbxItem item = menus.valueAt(i).findItem(id);
            if (item != null)
                item.label = label;
        }
    }

    /**
     * The label of the item shown on the mode button, or null.
     */
    public String getStateArg() {
        TbxMenu menu = (selectedIndex >= 0) ? menus.get(getState()) : null;
        TbxItem item = (menu == null) ? null : menu.findItem(getMode());
        return (item == null) ? null : item.label;
    }

    /**
     * Shows the item labelled arg on menu button state; with none the button stays as it is.
     */
    public void restoreState(int state, String arg) {
        TbxMenu menu = menus.get(state);
        if (menu != null && arg != null)
            for (TbxItem item : menu.items)
                if (item != null && arg.equals(item.label))
                    remapButton(state, item.id);
    }

    /**
     * An overflow opens as a popup menu with a divider between groups; an icon menu drops down
     * below its button.
     */
    private void showMenu(BarItem button) {
        TbxMenu overflow = overflows.get(button.kind);
        if (overflow != null) {
            PopupMenu popup = new PopupMenu(getContext(), this, Gravity.END);
            int group = 0;
            for (TbxItem item : overflow.items) {
                if (item == null)
                    group++;
                else
                    popup.getMenu().add(group, item.id, Menu.NONE, item.text);
            }
            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
            popup.setOnMenuItemClickListener(menuItem -> {
                pickItem(button.kind, menuItem.getItemId(), true);
                return true;
            });
            popup.show();
            return;
        }
        TbxMenu menu = menus.get(button.kind);
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(menu.columns);
        grid.setBackgroundColor(AppBWGo.instance.theme.getBaseColor());
        PopupWindow window = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (TbxItem item : menu.items) {
            if (item == null)
                continue;
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(BoardDimmer.applyFilter(item.bitmap, AppBWGo.instance.theme.getFullFilter()));
            image.setOnClickListener(v -> {
                window.dismiss();
                pickItem(button.kind, item.id, true);
            });
            grid.addView(image);
        }
        window.showAsDropDown(this, (int) (button.left * scale), 0);
    }

    /**
     * A menu pick: the menu button shows the item, then the item is reported as a button press.
     */
    private void pickItem(int kind, int id, boolean tap) {
        remapButton(kind, id);
        onItemPressed(id);
        if (pickListener != null)
            pickListener.onActionPicked(id, tap);
        onItemPicked(kind, id);
        invalidate();
    }
}
