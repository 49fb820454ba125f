/*
 * Builds the main touch toolbar once from the constructor and adjusts which buttons are enabled as
 * the user picks from its menus. Choosing play or review in mode menu 8 swaps the slot held in
 * stateButtonId between tool menu 11 and hint button 30. Picking any tool disables pass (7).
 * Callers may add items at runtime: addDynamicItem appends to the mode menu and addTextItem
 * inserts into the overflow menu. Both draw ids from one counter starting at 100, and
 * clearDynamicItems removes them all and resets that counter. Pass is pickable only after
 * setShowing(true).
 */
package app.dranovo;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * Main toolbar: pass, stone/score tools, hint, annotations, play/review mode and overflow menu.
 */
public class TbxViewTop extends TouchButtonBar {
    /**
     * Starts false, so pass (7) is not pickable until setShowing(true) is called.
     */
    private boolean passEnabled = false;
    private TbxMenu overflowMenu = null;
    private TbxMenu modeMenu = null;
    private int stateButtonId;
    /**
     * Counts addTextItem calls since the last clear; only whether it is zero matters, as it marks
     * that the one separator is already in the overflow menu.
     */
    private int placeholderAdded = 0;
    /**
     * Shared by addDynamicItem and addTextItem, so ids 100, 101 and onward are unique across both
     * menus; clearDynamicItems loops over this many ids.
     */
    private int dynamicItemCount = 0;

    public TbxViewTop(Context context, AttributeSet attributes) {
        super(context, attributes);
        initLayout(context);
    }

    private void initLayout(Context context) { // only called once
        Resources res = getResources();
        setLayout(5, 5, 30);
        setMenuBmp(BitmapFactory.decodeResource(res, R.drawable.btn_menu));
        setHideBmp(BitmapFactory.decodeResource(getResources(), R.drawable.btn_empty));

        // Portrait adds the menu-down button 26 and its spacer and divider ahead of pass.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            addBitmap(26, BitmapFactory.decodeResource(res, R.drawable.btn_menu_dn), false, true, true);
            addSpacer();
            addDivider();
        }

        // -- left --
        addBitmap(7, BitmapFactory.decodeResource(res, R.drawable.ic_menu_pass), false, true, true);
        addDivider();
        // -- middle --
        TbxMenu menu1 = new TbxMenu(context);
        TbxItem item1 = new TbxItem(15, BitmapFactory.decodeResource(res, R.drawable.btn_move_stone), res);
        TbxItem item2 = new TbxItem(27, BitmapFactory.decodeResource(res, R.drawable.btn_score_est), res);
        TbxItem item3 = new TbxItem(31, BitmapFactory.decodeResource(res, R.drawable.btn_score), res);
        TbxItem item4 = new TbxItem(12, BitmapFactory.decodeResource(res, R.drawable.btn_black), res);
        TbxItem item5 = new TbxItem(13, BitmapFactory.decodeResource(res, R.drawable.btn_white), res);
        TbxItem item6 = new TbxItem(14, BitmapFactory.decodeResource(res, R.drawable.btn_clear_stone), res);
        menu1.addItem(item1, res); // Stone add/remove
        menu1.addItem(item2, res); // Score Mode - Estimate score
        menu1.addItem(item3, res); // Score Mode - Score
        menu1.addItem(item4, res);
        menu1.addItem(item5, res);
        menu1.addItem(item6, res);
        // This slot holds menu 11 in play mode and the hint button 30 in review mode; see
        // onItemPicked.
        stateButtonId = addMenu(11, menu1, false, true);
        addBitmap(30, BitmapFactory.decodeResource(res, R.drawable.ic_menu_hint), false, false, true);

        TbxMenu menu2 = new TbxMenu(context);
        TbxItem item7 = new TbxItem(17, BitmapFactory.decodeResource(res, R.drawable.btn_upper), res);
        TbxItem item8 = new TbxItem(18, BitmapFactory.decodeResource(res, R.drawable.btn_lower), res);
        TbxItem item9 = new TbxItem(19, BitmapFactory.decodeResource(res, R.drawable.btn_digit), res);
        TbxItem item10 = new TbxItem(20, BitmapFactory.decodeResource(res, R.drawable.btn_triangle), res);
        TbxItem item11 = new TbxItem(21, BitmapFactory.decodeResource(res, R.drawable.btn_square), res);
        TbxItem item12 = new TbxItem(22, BitmapFactory.decodeResource(res, R.drawable.btn_circle), res);
        TbxItem item13 = new TbxItem(23, BitmapFactory.decodeResource(res, R.drawable.btn_x), res);
        TbxItem item14 = new TbxItem(24, BitmapFactory.decodeResource(res, R.drawable.btn_clear_ann), res);
        menu2.addItem(item7, res);
        menu2.addItem(item8, res);
        menu2.addItem(item9, res);
        menu2.addItem(item10, res);
        menu2.addItem(item11, res);
        menu2.addItem(item12, res);
        menu2.addItem(item13, res);
        menu2.addItem(item14, res);
        addMenu(16, menu2, false, true);

        // -- right --
        modeMenu = new TbxMenu(context);
        TbxItem item15 = new TbxItem(9, BitmapFactory.decodeResource(res, R.drawable.btn_play), res);
        TbxItem item16 = new TbxItem(10, BitmapFactory.decodeResource(res, R.drawable.btn_view), res);
        modeMenu.addItem(item15, res); // Main Mode - Play
        modeMenu.addItem(item16, res); // Main Mode - Review
        addMenu(8, modeMenu, true, true);
        addDivider();

        // -- Overflow --
        overflowMenu = new TbxMenu(context);
        overflowMenu.setColumns(2);
        TbxItem ovf_item1 = new TbxItem(1, context.getString(R.string.menu_game_info),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_info), res);
        TbxItem ovf_item2 = new TbxItem(2, context.getString(R.string.menu_chg_turn),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_turn), res);
        TbxItem ovf_item3 = new TbxItem(3, context.getString(R.string.menu_promote),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_promote), res);
        TbxItem ovf_item4 = new TbxItem(28, context.getString(R.string.menu_jodic),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_jodic), res);
        TbxItem ovf_item5 = new TbxItem(4, context.getString(R.string.fab_new),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_add), res);
        TbxItem ovf_item6 = new TbxItem(5, context.getString(R.string.fab_open),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_open), res);
        TbxItem ovf_item7 = new TbxItem(6, context.getString(R.string.menu_save_sgf),
                BitmapFactory.decodeResource(res, R.drawable.btn_file_save), res);
        TbxItem ovf_item8 = new TbxItem(25, context.getString(R.string.menu_settings),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_settings), res);
        // Adds 12 entries, four of them null, and ends with a null and then settings (25).
        // addTextItem inserts at getItemCount() - 2 so that its items land ahead of that pair.
        overflowMenu.addItem(ovf_item1, res);
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item2, res);
        overflowMenu.addItem(ovf_item3, res);
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item4, res);
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item5, res);
        overflowMenu.addItem(ovf_item6, res);
        overflowMenu.addItem(ovf_item7, res);
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item8, res);
        addOverflow(0, 0, BitmapFactory.decodeResource(getResources(), R.drawable.btn_overflow), overflowMenu, true);
    }

    public int addDynamicItem(Bitmap iconBmp, String label, Resources res) {
        // The post-increment makes the first call return 100 and the next 101.
        int id = (dynamicItemCount++) + 100;
        TbxItem item = new TbxItem(id, null, iconBmp, label, res);
        modeMenu.addItem(item, res);
        return id;
    }

    @Override
    void ensureBitmaps() {
    }

    @Override
    void onItemPressed(int index) {
    }

    @Override
    void onItemPicked(int actionId, int selectedId) {
        switch (actionId) {
            // Picking a mode re-enables pass, undoing the disable from a tool pick in menu 11 or
            // 16.
            case 8: // mode
                setEnabled(7, true);
                switch (selectedId) {
                    case 9: // play
                        replaceButton(stateButtonId, 11);
                        setEnabled(11, true);
                        setEnabled(16, true);
                        break;
                    case 10: // review
                        replaceButton(stateButtonId, 30);
                        setEnabled(30, true);
                        setEnabled(16, false);
                        break;
                    // Any other id, such as 100 from addDynamicItem, disables both tool slots and
                    // the annotation menu while leaving pass on.
                    default: // dynamic item
                        setEnabled(11, false);
                        setEnabled(30, false);
                        setEnabled(16, false);
                        break;
                }
                break;
            // Choosing a stone or score tool here, or an annotation in menu 16, turns pass off
            // until a mode is picked again.
            case 11:
                setEnabled(7, false);
                break;
            case 16:
                setEnabled(7, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void setLabel(int id, String label) {
        super.setLabel(id, label);
        // Replays onItemPicked with the current cursor and selection so enabled states are recomputed
        // after the label changes.
        onItemPicked(getState(), getMode());
    }

    public void addTextItem(String text, Bitmap iconBmp, String styleName, Resources res) {
        // Trace on the untouched 12-entry menu: the first call puts a null at index 10, then the
        // item at 11, which leaves the original null and settings at 12 and 13. Later calls insert
        // before that same pair, after earlier text items.
        if ((placeholderAdded++) == 0) {
            overflowMenu.insertItem(overflowMenu.getItemCount() - 2, null, res);
        }
        TbxItem item = new TbxItem((dynamicItemCount++) + 100,
                text, iconBmp, styleName, res);
        overflowMenu.insertItem(overflowMenu.getItemCount() - 2, item, res);
    }

    void setShowing(boolean showing) {
        // Only pass depends on this flag (see isPickable); invalidate asks for a redraw so the
        // change shows.
        passEnabled = showing;
        invalidate();
    }

    @Override
    boolean isPickable(int buttonId) {
        return (buttonId == 7) ? passEnabled : true;
    }

    public void restoreState(int mode) {
        // Menus 11 and 16 are given to remapButton with 15 and 17, the first items each was built
        // with, before mode is selected.
        remapButton(11, 15);
        remapButton(16, 17);
        selectButton(mode);
    }

    public void clearDynamicItems() {
        // If the current mode is a dynamic id (100 or above), play (9) is selected first so the
        // mode no longer points at an item about to be removed.
        if (getMode() >= 100) {
            selectButton(9); // play
        }
        if (dynamicItemCount > 0) {
            // Each id was added to only one of the two menus, so both menus are asked to remove
            // it.
            for (int i = 0; i < dynamicItemCount; i++) {
                overflowMenu.removeItemById(i + 100);
                modeMenu.removeItemById(i + 100);
            }
            if (placeholderAdded > 0) {
                // Once the text items are gone, two nulls sit side by side before settings;
                // removing at getItemCount() - 2 drops one and restores the original 12 entries.
                overflowMenu.removeItemAt(overflowMenu.getItemCount() - 2);
            }
            // Resetting both counters makes the next dynamic id 100 again and lets the next
            // addTextItem insert a fresh separator.
            placeholderAdded = 0;
            dynamicItemCount = 0;
        }
    }
}
