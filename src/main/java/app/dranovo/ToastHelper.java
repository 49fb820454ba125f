/*
 * Keeps one toast at a time: each call cancels the previous one, builds a centered-text toast on
 * the application instance and shows it near the top or at its default spot.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows toasts with AppBWGo.instance as the context, cancelling any
 * previous toast first.
 */

class ToastHelper {
    private static int xOffset, yOffset, gravity;
    private static Toast toast;

    @SuppressLint("ShowToast")
    static void showToast(String s, boolean below, int length) {
        // With no application instance there is no context for a toast, so the call does nothing.
        if (AppBWGo.instance == null)
            return;
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(AppBWGo.instance, s, length);
        TextView v = toast.getView().findViewById(android.R.id.message);
        if (v != null)
            v.setGravity(Gravity.CENTER);
        xOffset = toast.getXOffset();
        yOffset = toast.getYOffset();
        gravity = toast.getGravity();

        // Below means 150 px down from the top; otherwise the position just read from the new
        // toast is set again.
        if (below)
            toast.setGravity(Gravity.TOP, 0, 150);
        else
            toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    static void cancelToast() {
        if (toast != null)
            toast.cancel();
    }
}
