package app.dranovo;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one bar menu, in order. A null item starts a new group.
 */
class TbxMenu {
    final List<TbxItem> items = new ArrayList<>();
    int columns = 1;

    TbxMenu(Context context) {
    }

    void addItem(TbxItem item, Resources res) {
        items.add(item);
    }

    void insertItem(int index, TbxItem item, Resources res) {
        items.add(index, item);
    }

    /**
     * Removes every item with that id; with none, nothing changes. Group nulls are kept.
     */
    void removeItemById(int id) {
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i) != null && items.get(i).id == id)
                items.remove(i);
    }

    void removeItemAt(int index) {
        items.remove(index);
    }

    int getItemCount() {
        return items.size();
    }

    /**
     * The first item with that id, or null.
     */
    TbxItem findItem(int id) {
        for (TbxItem item : items)
            if (item != null && item.id == id)
                return item;
        return null;
    }

    /**
     * Only the icon drop-down reads the column count.
     */
    void setColumns(int columns) {
        this.columns = columns;
    }
}
