package app.dranovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/*****************************************************************************
* List toolbar: back button, title, refresh and bot settings.
*****************************************************************************/
public class TbxViewTbList extends TouchButtonBar {
    private boolean allEnabled = true;
    private boolean initialized = false;

    public TbxViewTbList(Context context, AttributeSet attributes) {
        super(context, attributes);
        setLayout(5, 5, 30);
    }

    @Override
    void ensureBitmaps() {
    }

    @Override
    void onItemPressed(int index) {
    }

    @Override
    void onItemPicked(int id, int sid) {
    }

    /**
     * Only the first call builds the buttons; later calls do nothing, so their label and bitmap
     * are ignored.
     */
    public void initOnce(String label, Bitmap backBmp) {
        if (!initialized) {
            initialized = true;
            setHideBmp(BitmapFactory.decodeResource(getResources(), R.drawable.btn_empty));
            // The disabled image is generated, though isPickable always enables the back button
            // (id 1).
            addBitmap(1, backBmp, false, true, true);
            addSpacer();
            addText(label);
            addSpacer();
            addBitmap(3, BitmapFactory.decodeResource(getResources(), R.drawable.btn_refresh), false, true, true);
            addBitmap(2, BitmapFactory.decodeResource(getResources(), R.drawable.btn_botsettings), false, true, true);
            // The buttons come after the first measure, so the bar is measured again.
            requestLayout();
        }
    }

    @Override
    boolean isPickable(int buttonId) {
        return ((buttonId == 1) || allEnabled); // always enable back button
    }

    public void setAllEnabled(boolean enabled) {
        this.allEnabled = enabled;
        // Redraw so every button except back picks up the new enabled state.
        invalidate();
    }
}
