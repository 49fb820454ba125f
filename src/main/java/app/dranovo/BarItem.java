package app.dranovo;

import android.graphics.Bitmap;

/**
 * Represents a single item on the touch-button-bar.
 * <br/>In some situations some alternative bitmaps will
 * be used.  These bitmaps are created from the base bitmaps provided
 * and the currently active theme colors.  Once created, an alternative
 * bitmap is cached and reused until the cache is cleared.
 */

class BarItem {
    int id;
    int altId;                  // id swapped in after the item is picked, -1 if none
    int kind;                   // key used to look up the item
    float left = 0;             // calculated for display
    float right = 0;
    boolean enabled = true;
    boolean toggles;            // when pressed item stays down
    boolean repeats;            // when held item repeats until released
    private boolean tinted;             // if not, the enabled bitmap is used unfiltered
    float baseline = 0;         // for text item
    String text;
    private Bitmap bitmap;
    private Bitmap altBitmap;
    private Bitmap selectedBitmap;
    private Bitmap cachedAltBitmap;
    private Bitmap cachedInvBitmap;
    private Bitmap cachedBitmap;

    BarItem(int i, int ai, int k, Bitmap b, Bitmap ab, Bitmap sb, boolean t, boolean r, boolean tint, String s) {
        id = i;
        altId = ai;
        kind = k;
        bitmap = b;
        altBitmap = ab;
        selectedBitmap = sb;
        toggles = t;
        repeats = r;
        text = s;
        tinted = tint;
    }

    /**
     * Each bitmap is built once and cached. The selected bitmap replaces the base one only when it
     * exists and the theme is reversed. Untinted items use it unfiltered when enabled, but the
     * disabled version is always dimmed.
     */
    Bitmap getBitmap(boolean enabled) {
        Bitmap bmp, ret;
        if (enabled) {
            if (cachedBitmap == null) {
                bmp = (selectedBitmap != null && AppBWGo.instance.theme.isReversed())
                        ? selectedBitmap : bitmap;
                cachedBitmap = (tinted) ? BoardDimmer.applyFilter(bmp, AppBWGo.instance.theme.getFullFilter()) : bmp;
            }
            ret = cachedBitmap;
        } else {
            if (cachedInvBitmap == null) {
                bmp = (selectedBitmap != null && AppBWGo.instance.theme.isReversed())
                        ? selectedBitmap : bitmap;
                cachedInvBitmap = BoardDimmer.applyFilter(bmp, AppBWGo.instance.theme.getDimFilter());
            }
            ret = cachedInvBitmap;
        }
        return ret;
    }

    boolean hasBitmap() {
        return bitmap != null;
    }

    /**
     * All three caches are cleared, so the next call rebuilds them from the current theme colours.
     */
    void clearCache() {
        cachedBitmap = cachedInvBitmap = cachedAltBitmap = null;
    }

    void swapIds() {
        int i = id;
        id = altId;
        altId = i;
        swapBitmaps();
    }

    /**
     * Swaps the base bitmap with the alternative, and the enabled cache with the alternative
     * cache. The dimmed cache is not swapped and keeps its image until clearCache or setBitmaps.
     */
    void swapBitmaps() {
        Bitmap b = bitmap;
        bitmap = altBitmap;
        altBitmap = b;
        b = cachedBitmap;
        cachedBitmap = cachedAltBitmap;
        cachedAltBitmap = b;
    }

    /**
     * Only the enabled and dimmed caches are reset; the alternative cache is left as it is.
     */
    void setBitmaps(Bitmap bm, Bitmap sbm) {
        bitmap = bm;
        selectedBitmap = sbm;
        cachedBitmap = cachedInvBitmap = null;
    }

    Bitmap getBaseBitmap() {
        return bitmap;
    }
}
