package app.dranovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/*****************************************************************************
* List toolbar: back button, title, refresh and bot settings.
*****************************************************************************/
public class TbxViewTbList extends TbxView {
    private boolean allEnabled = true;
    private boolean initialized = false;

    public TbxViewTbList(Context context, AttributeSet attributes) {
        super(context, attributes);
        setGrid(5, 5, 30);
    }

    @Override
    void onUpdate() {
    }

    @Override
    void onChange(int index) {
    }

    @Override
    void onAction(int id, int sid) {
    }

    /**
     * Only the first call builds the buttons; later calls do nothing, so their label and bitmap
     * are ignored.
     */
    public void initOnce(String label, Bitmap backBmp) {
        if (!initialized) {
            initialized = true;
            setHideBmp(BitmapFactory.decodeResource(getResources(), R.drawable.btn_empty));
            // No disabled bitmap is given because isButtonEnabled always enables the back button
            // (id 1).
            addButton(1, backBmp, null, false, true);
            addSpacer();
            setTitle(label);
            addSpacer();
            addButton(3, BitmapFactory.decodeResource(getResources(), R.drawable.btn_refresh),
                    BitmapFactory.decodeResource(getResources(), R.drawable.btn_refresh_dis), false, true);
            addButton(2, BitmapFactory.decodeResource(getResources(), R.drawable.btn_botsettings),
                    BitmapFactory.decodeResource(getResources(), R.drawable.btn_botsettings_dis), false, true);
        }
    }

    @Override
    boolean isButtonEnabled(int buttonId) {
        return ((buttonId == 1) || allEnabled); // always enable back button
    }

    public void setAllEnabled(boolean enabled) {
        this.allEnabled = enabled;
        // Redraw so every button except back picks up the new enabled state.
        invalidate();
    }
}
