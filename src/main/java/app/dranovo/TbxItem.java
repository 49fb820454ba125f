package app.dranovo;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * One entry of a TbxMenu: an icon for the drop-down menus, a title for the overflow, and a label
 * that the bar keeps as the item's state argument.
 */
class TbxItem {
    final int id;
    final String text;
    final Bitmap bitmap;
    String label;

    TbxItem(int id, Bitmap bitmap, Resources res) {
        this(id, null, bitmap, null, res);
    }

    TbxItem(int id, String text, Bitmap bitmap, Resources res) {
        this(id, text, bitmap, null, res);
    }

    TbxItem(int id, String text, Bitmap bitmap, String label, Resources res) {
        this.id = id;
        this.text = text;
        this.bitmap = bitmap;
        this.label = label;
    }
}
