/*
 * A touch button bar for the bot's row. It holds a two-bitmap bot colour item (ids 1 and 2), a
 * text item for the bot name, a settings item (3) and a delete item (4). isPickable gates items on
 * the interactive flag and on the game tree in model. Item 4 is allowed only at the end of a line.
 * resetBitmaps keeps the colour pair in step with the theme's inversion, and setBotBlack switches
 * which of the pair's ids is active.
 */
package app.dranovo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class TbxViewBot extends TouchButtonBar {
    private GameRecord model;
    private int botNameIndex = -1;
    private boolean interactive = true;
    private boolean lastState = false;

    public TbxViewBot(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initButtons();
    }

    private void initButtons() {
        setLayout(5, 5, 30);
        setHideBmp(BitmapFactory.decodeResource(getResources(), R.drawable.btn_empty));
        // The white and black bot images are registered under ids 1 and 2 as one item.
        addBitmapPair(1, 2,
                BitmapFactory.decodeResource(getResources(), R.drawable.btn_bot_w),
                BitmapFactory.decodeResource(getResources(), R.drawable.btn_bot_b), true);
        // The returned index is kept so setBotName can replace the placeholder text later.
        botNameIndex = addText("<Bot Name>");
        addSpacer();
        addBitmap(3, BitmapFactory.decodeResource(getResources(), R.drawable.btn_botsettings), false, true, true);
        addBitmap(4, BitmapFactory.decodeResource(getResources(), R.drawable.btn_del_bwd), false, true, true);
    }

    @Override
    boolean isPickable(int id) {
        // A non-interactive bar makes every item unpickable, whatever its id.
        if(!interactive) return false;
        switch(id) {
            case 4:
                // Delete is allowed only on a non-root node that has no children. model must
                // already be set by setModel.
                return model.node.currentNode.parent() != null && model.node.currentNode.firstChild() == null;
        }
        return true;
    }

    @Override
    void onItemPressed(int itemId) { }

    @Override
    void onItemPicked(int itemId, int itemIndex) { }

    @Override
    void ensureBitmaps() {
    }

    @Override
    public void resetBitmaps() {
        super.resetBitmaps();
        // The pair bitmaps are only swapped when the theme's inversion changes. lastState starts
        // false, so an already-inverted theme swaps once.
        if (lastState != AppBWGo.instance.theme.isReversed()) findItem(1).swapBitmaps();
        lastState = AppBWGo.instance.theme.isReversed();
    }

    /**
     * Item 1 is given id 1 or 2 depending on the colour.
     */
    public void setBotBlack(boolean isBlack) {
        swapItemIds(1, (isBlack ? 1 : 2));
    }

    public void setBotName(String name) {
        setItemText(botNameIndex, name);
        invalidate();
    }

    public void setModel(GameRecord m) { model = m; }

    public void setInteractive(boolean i) {
        interactive = i;
        invalidate();
    }

}
