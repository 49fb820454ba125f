/*
 * A move-navigation button bar over a GameRecord. Ids 1 to 4 go to the start, one move back, one
 * move forward and to the end. Ids 5 and 6 go up and down, and id 7 deletes. The vcrClassic
 * preference decides only where the buttons sit. isPickable decides each id from the current
 * node's parent, children and siblings, or from the list of game roots. ensureBitmaps switches the
 * 5/6 icons between sibling and game-switch images. The step methods let other code drive back and
 * forward through the same pick path. setModel must be called before any pick test.
 */
package app.dranovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.util.SparseArray;

public class TbxViewVcr extends TouchButtonBar {
    private SparseArray<Bitmap> bitmapCache;
    private GameRecord model;
    private Bitmap upBitmap, downBitmap, gmUpBitmap, gmDownBitmap;
    /**
     * fullRange switches item 7 to a check on whether the current node has a pass child.
     * allEnabled false blocks every item and the step methods.
     */
    private boolean fullRange = false, allEnabled = true;
    /**
     * With -1, any main-line move with moveNumber 0 or higher passes item 7's move-number test.
     */
    private int baseMoveNo = -1;

    public TbxViewVcr(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        bitmapCache = new SparseArray<>();
        initButtons();
    }

    private void initButtons() {
        setLayout(5, 0, 32);
        Bitmap bar = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slide);
        // The slide bitmap is tinted once, at construction, with the theme's dimmest filter.
        ColorFilter barFilter = AppBWGo.instance.theme.getDimmestFilter();
        setSlideBmp(BoardDimmer.applyFilter(bar, barFilter));
        setHideBmp(BitmapFactory.decodeResource(getResources(), R.drawable.btn_empty));
        upBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_up);
        downBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_dn);
        gmUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_gm_up);
        gmDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_gm_dn);
        SharedPreferences prefs = AppBWGo.getPrefs();
        // Both layouts use the same ids, so isPickable and the step methods behave the same
        // whichever order is chosen.
        if (prefs.getBoolean("vcrClassic", false)) {
            addBitmap(1, BitmapFactory.decodeResource(getResources(), R.drawable.btn_bwd_end), true, true, true);
            addBitmap(2, BitmapFactory.decodeResource(getResources(), R.drawable.btn_bwd), true, true, true);
            addBitmap(3, BitmapFactory.decodeResource(getResources(), R.drawable.btn_fwd), true, true, true);
            addBitmap(4, BitmapFactory.decodeResource(getResources(), R.drawable.btn_fwd_end), false, true, true);
            addSpacer();
            addBitmap(5, upBitmap, true, true, true);
            addBitmap(6, downBitmap, true, true, true);
        } else {
            addBitmap(2, BitmapFactory.decodeResource(getResources(), R.drawable.btn_bwd), true, true, true);
            addBitmap(3, BitmapFactory.decodeResource(getResources(), R.drawable.btn_fwd), true, true, true);
            addSpacer();
            addBitmap(5, upBitmap, true, true, true);
            addBitmap(6, downBitmap, true, true, true);
            addSpacer();
            addBitmap(1, BitmapFactory.decodeResource(getResources(), R.drawable.btn_bwd_end), true, true, true);
            addBitmap(4, BitmapFactory.decodeResource(getResources(), R.drawable.btn_fwd_end), false, true, true);
        }
        addSpacer();
        addBitmap(7, BitmapFactory.decodeResource(getResources(), R.drawable.btn_del_bwd), false, true, true);
    }

     // This fancy bitmap cache is used so swapping buttons does not
     // actually need the bitmap decoding to take place
    @Override
    protected int addBitmap(int id, Bitmap baseBmp, boolean active, boolean visible, boolean enabled) {
        // Each added id keeps its base bitmap here, so restoreBitmap can put it back after
        // ensureBitmaps or a caller has replaced it. Adding the same id again overwrites the
        // entry.
        bitmapCache.put(id, baseBmp);
        return super.addBitmap(id, baseBmp, active, visible, enabled);
    }

    @Override
    boolean isPickable(int item) {
        if(!allEnabled) return false;

        switch(item) {
            case 1:
            case 2:
                // Both backward items need a parent to move to.
                return model.node.currentNode.parent() != null;
            case 3:
                // Forward falls through to the default true once a child exists.
                if(model.node.currentNode.firstChild() == null) return false;
                break;
            case 4:
                return (model.node.currentNode.firstChild() != null);
            // At a tree root, items 5 and 6 move between games in model.roots. Item 5 needs the
            // current game not to be the first root, and item 6 not the last. Away from the root,
            // they need a previous or next sibling.
            case 5:
                if(model.node.currentNode == model.node.rootNode) return (model.roots.get(0) != model.node);
                else return (model.node.currentNode.previousSibling() != null);
            case 6:
                if(model.node.currentNode == model.node.rootNode)
                    return (model.roots.get(model.roots.size() - 1) != model.node);
                else return (model.node.currentNode.nextSibling() != null);
            case 7:
                // In full-range mode, the loop walks the current node's children with
                // nextSiblingOf and allows item 7 only if one of them is a pass.
                if(fullRange) {
                    for(SgfNode node = model.node.currentNode.firstChild(); node != null;
                        node = model.node.currentNode.nextSiblingOf(node)) {
                        if(node.isPass()) return true;
                    }
                    return false;
                }
                // Otherwise the node must be a non-root leaf, and the position must be off the main
                // line or past baseMoveNo.
                return (!model.node.isOnMainLine() || model.node.moveNumber > baseMoveNo)
                        && (model.node.currentNode.parent() != null && model.node.currentNode.firstChild() == null);
        }
        return true;
    }

    @Override
    void onItemPressed(int itemId) { }

    @Override
    void onItemPicked(int itemId, int itemIndex) {
        // Rechecks the up/down icons after each pick so they match the node reached.
        ensureBitmaps();
    }

    @Override
    @SuppressWarnings("UnusedDeclaration")
    void ensureBitmaps() {
        // Only a root with more than one game shows the game-switch icons; every other node gets
        // the plain up/down icons.
        if(model.node.currentNode == model.node.rootNode && model.roots.size() > 1) {
            setItemBitmaps(5, gmUpBitmap, null);
            setItemBitmaps(6, gmDownBitmap, null);
        } else {
            setItemBitmaps(5, upBitmap, null);
            setItemBitmaps(6, downBitmap, null);
        }
    }

    public void enableFullRange() {
        fullRange = true;
    }

    boolean stepForward() {
        // Returns false only when the bar is disabled or invisible. Otherwise it returns true even
        // when there is no child, and in that case nothing is selected.
        if(!allEnabled || getVisibility() == INVISIBLE) return false;
        if(!isPickable(3)) return true;
        selectById(3);
        return true;
    }

    boolean finishStep() {
        if(!allEnabled || getVisibility() == INVISIBLE) return false;
        // Uses the same disabled/hidden guard as the step methods before ending the current press.
        finishPress(false);
        return true;
    }

    boolean stepBack() {
        if(!allEnabled || getVisibility() == INVISIBLE) return false;
        // Mirrors stepForward, using item 2's parent test.
        if(!isPickable(2)) return true;
        selectById(2);
        return true;
    }

    void setAllEnabled(boolean enabled) {
        // Invalidates only when the flag actually changes.
        if(allEnabled != enabled) {
            allEnabled  = enabled;
            this.invalidate();
        }
    }

    public void setBaseMoveNo(int baseMoveNo) {
        this.baseMoveNo = baseMoveNo;
    }

    public void setModel(GameRecord m) { model = m; }

    @SuppressWarnings("UnusedDeclaration")
    public void restoreBitmap(int id) {
        // Puts back the bitmap recorded for id by addBitmap, with no second bitmap.
        super.setItemBitmaps(id, bitmapCache.get(id), null);
    }

    @Override
    public void setItemBitmaps(int id, Bitmap bitmap, Bitmap bitmap2) {
        super.setItemBitmaps(id, bitmap, bitmap2);
    }

}
