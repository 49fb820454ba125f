/*
 * Builds an in-game touch toolbar once from the constructor and keeps its pass (6) and submit (7)
 * buttons in step with the current mode, turn and cursor. The slot returned by addMenu for menu 11
 * is shared between menu 11 (play or estimate) and menu 16 (score or resume). setScoring swaps
 * between those two menus in that slot, then replays onItemPicked with the default choice of the
 * new menu. Callers feed state through setMyTurn, setAllEnabled and setGameRef. isPickable
 * combines allEnabled, the mode and the stored game record and cursor to decide which buttons
 * accept input.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/****************************************************************************
* Toolbar shown during a game: pass, play/score mode, skip, submit and an
* overflow menu with game info, jodic, resign, save and settings.
*****************************************************************************/
public class TbxViewTbGame extends TouchButtonBar {

    /**
     * Slot of the mode menu as returned by addMenu; setScoring passes it to replaceButton so menus
     * 11 and 16 take turns in one position.
     */
    private int toggleButtonId = 0;

    /**
     * Kept after layout so setInfoItem can swap the id 5 entry at index 0.
     */
    private TbxMenu overflowMenu;

    /**
     * Combined with allEnabled in isPickable to decide whether pass (6) is pickable.
     */
    private boolean passEnabled = true;
    private boolean allEnabled = true;
    /**
     * Whether the local side is to move; it decides submit (7) when play is chosen in menu 11 and
     * on every pick in menu 16.
     */
    private boolean myTurn = true;
    /**
     * Game record and cursor from setGameRef; isPickable compares gameNode.node.moveNumber with
     * cursorIndex to decide submit.
     */
    private GameRecord gameNode = null;
    private int cursorIndex = 0;

    public TbxViewTbGame(Context context, AttributeSet attributes) {
        super(context, attributes);
        initLayout(context);
    }

    private void initLayout(Context context) { // only called once
        Resources res = getResources();
        setLayout(5, 5, 30);
        setMenuBmp(BitmapFactory.decodeResource(res, R.drawable.btn_menu));
        setHideBmp(BitmapFactory.decodeResource(getResources(), R.drawable.btn_empty));
        // The menu-down button 8 and its spacer exist only in portrait, so the button order
        // differs between orientations.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            addBitmap(8, BitmapFactory.decodeResource(res, R.drawable.btn_menu_dn), false, true, true);
            addSpacer();
        }
        addDivider();
        addBitmap(6, BitmapFactory.decodeResource(res, R.drawable.ic_menu_pass), false, true, true);
        addDivider();
        TbxMenu menu1 = new TbxMenu(context);
        TbxItem item1 = new TbxItem(12, BitmapFactory.decodeResource(res, R.drawable.btn_play), res);
        TbxItem item2 = new TbxItem(13, BitmapFactory.decodeResource(res, R.drawable.btn_score_est), res);
        menu1.addItem(item1, res); // Game Mode - Play
        menu1.addItem(item2, res);            // Game Mode - Estimate score
        // Menu 11 is the one placed at build time; its slot id is stored for setScoring.
        toggleButtonId = addMenu(11, menu1, true, true);
        TbxMenu menu2 = new TbxMenu(context);
        TbxItem item3 = new TbxItem(14, BitmapFactory.decodeResource(res, R.drawable.btn_score), res);
        TbxItem item4 = new TbxItem(15, BitmapFactory.decodeResource(res, R.drawable.btn_play), res);
        menu2.addItem(item3, res); // Score Mode - Score
        menu2.addItem(item4, res);            // Score Mode - Resume play
        // Menu 16 is registered here with both flags false; setScoring(true) later puts it into
        // the slot of menu 11.
        addMenu(16, menu2, false, false);
        addDivider();
        addBitmap(9, BitmapFactory.decodeResource(res, R.drawable.ic_menu_skip), false, true, true);
        addBitmap(7, BitmapFactory.decodeResource(res, R.drawable.ic_menu_submit), false, true, true);

        overflowMenu = new TbxMenu(context);
        overflowMenu.setColumns(2);
        TbxItem ovf_item1 = new TbxItem(1, context.getString(R.string.menu_game_info),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_info), res);
        TbxItem ovf_item2 = new TbxItem(2, context.getString(R.string.menu_jodic),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_jodic), res);
        TbxItem ovf_item3 = new TbxItem(3, context.getString(R.string.menu_save_sgf),
                BitmapFactory.decodeResource(res, R.drawable.btn_file_save), res);
        TbxItem ovf_item4 = new TbxItem(4, context.getString(R.string.tb_resign_menu),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_resign), res);
        TbxItem ovf_item5 = new TbxItem(10, context.getString(R.string.menu_settings),
                BitmapFactory.decodeResource(res, R.drawable.ic_menu_settings), res);
        // Null entries are interleaved with the items; the items run info, jodic, resign, save,
        // settings, with ids 1, 2, 4, 3, 10.
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item1, res);
        overflowMenu.addItem(ovf_item2, res);
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item4, res);
        overflowMenu.addItem(null, res);
        overflowMenu.addItem(ovf_item3, res);
        overflowMenu.addItem(ovf_item5, res);
        addOverflow(0, 0, BitmapFactory.decodeResource(getResources(), R.drawable.btn_overflow), overflowMenu, true);
    }

    @Override
    void ensureBitmaps() {
    }

    @Override
    void onItemPressed(int index) {
    }

    @Override
    void onItemPicked(int actionId, int selectedId) {
        // Example: picking estimate (13) in menu 11 disables pass and submit. Picking play (12)
        // re-enables pass and gives submit the value of myTurn, so submit stays off when it is the
        // other side's turn.
        switch (actionId) {
            case 11:
                switch (selectedId) {
                    case 12:
                        setEnabled(6, true);
                        setEnabled(7, myTurn);
                        break;
                    case 13:
                        setEnabled(6, false);
                        setEnabled(7, false);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // In menu 16, submit follows myTurn whichever item is chosen; only pass differs,
                // off for score (14) and on for resume (15).
                setEnabled(7, myTurn);
                switch (selectedId) {
                    case 14:
                        setEnabled(6, false);
                        break;
                    case 15:
                        setEnabled(6, true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void setInfoItem(String label, Bitmap iconBmp, Resources res) {
        // Id 5 is removed before the insert at index 0, so a repeated call swaps the top entry
        // instead of stacking another one.
        overflowMenu.removeItemById(5);
        TbxItem ovf_item1 = new TbxItem(5, label, iconBmp, null, res);
        overflowMenu.insertItem(0, ovf_item1, res);
    }

    public void setGameRef(GameRecord node, int index) {
        // Nothing is redrawn here; the new values take effect the next time isPickable is
        // consulted for submit.
        gameNode = node;
        cursorIndex = index;
    }

    @Override
    boolean isPickable(int buttonId) {
        boolean enabled = true;
        if (buttonId == 6) {
            enabled = allEnabled && passEnabled;
        } else if (buttonId == 7) {
            // Submit needs a game and the cursor on the right move. In play (12) or resume (15),
            // moveNumber must be cursorIndex + 1: cursorIndex 41 with moveNumber 42 enables it. In
            // score mode (14) they must be equal. In estimate mode (13) it is never enabled.
            // gameNode.node is dereferenced, so it must be non-null whenever gameNode is set.
            int currentId = getMode();
            enabled = (allEnabled && (gameNode != null) &&
                    ((((currentId == 12) || (currentId == 15)) && (gameNode.node.moveNumber == (cursorIndex + 1))) ||
                            ((currentId == 14) && (gameNode.node.moveNumber == cursorIndex))));
        } else if ((buttonId == 0) || (buttonId == 9)) {
            enabled = allEnabled;
        }
        return enabled;
    }

    public void setAllEnabled(boolean enabled) {
        // Gates pass, submit, skip and the overflow button through isPickable.
        allEnabled = enabled;
    }

    public void setMyTurn(boolean enabled) {
        myTurn = enabled;
        // Submit is updated right away; onItemPicked also reads myTurn on later mode changes.
        setEnabled(7, myTurn);
    }

    public void setScoring(boolean enabled) {
        // After the swap, onItemPicked is replayed with the default choice of the new menu, score (14)
        // or play (12), so pass and submit match the visible menu.
        replaceButton(toggleButtonId, enabled ? 16 : 11);
        onItemPicked(enabled ? 16 : 11, enabled ? 14 : 12);
    }
}
