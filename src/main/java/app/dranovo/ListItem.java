/*
 * Holds one list entry: an icon, one or more names and an optional game count. The first
 * constructor builds a single-name entry with id 0 and no tag. The second builds an id- and
 * tag-keyed entry whose names come from a '|'-separated string and which is default only when its
 * id is 0.
 */
package app.dranovo;

import android.graphics.Bitmap;

import java.util.Locale;

class ListItem {

    private Bitmap icon;

    private int id;
    private String tag;
    private String[] names;
    private int count;
    private boolean isDefault;
    private boolean showCount;

    ListItem(String name, Bitmap iconBitmap, int gameCount, boolean defaultFlag, boolean showGameCount) {
        id = 0;
        icon = iconBitmap;
        tag = null;
        count = gameCount;
        isDefault = defaultFlag;
        names = new String[1];
        names[0] = name;
        showCount = showGameCount;
    }

    Bitmap getIcon() {
        return icon;
    }

    int getCount() {
        return count;
    }

    boolean isDefault() {
        return isDefault;
    }

    String getLabel() {
        // With showCount, the count follows the first name, e.g. "Name (5)".
        return showCount ? String.format(Locale.US,"%s (%d)", names[0], count) : names[0];
    }

    String getTag() {
        return tag;
    }

    String[] getNames() {
        return names;
    }

    int getId() {
        return id;
    }

    void setCount(int gameCount) {
        count = gameCount;
    }

    void setIcon(Bitmap iconBitmap) {
        icon = iconBitmap;
    }

    void setDefault(boolean defaultFlag) {
        isDefault = defaultFlag;
    }

    ListItem(int itemId, Bitmap iconBitmap, String itemTag, String nameStr) {
        id = itemId;
        icon = iconBitmap;
        tag = itemTag;
        count = 0;
        isDefault = (itemId == 0);
        // split takes a regular expression, so the bar is escaped; "a|b" gives two names.
        names = nameStr.split("\\|" );
        showCount = false;
    }
}
