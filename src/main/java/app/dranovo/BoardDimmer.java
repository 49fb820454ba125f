package app.dranovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

class BoardDimmer {
    /**
     * A gamma below 1 lifts small intensities: 0.25 becomes about 0.435.
     */
    private static double gamma = 0.6;

    private int low = 0;
    private int high = 0;
    private ColorFilter filterDefault = null;
    private ColorFilter filterDim = null;
    private ColorFilter filterDimmer = null;
    private int version = 0;

    // Translates original color range to dimmed range
    private ColorFilter buildFilter(double intensity) {
        // Output is rate*in + offset, so input 0 maps to offset and input 255 maps to low. At
        // intensity 1.0 the offset is always high. For example, low=0 and high=200 maps black to
        // 200 and white to 0.
        float offset = (float) ((high > low)
                ? Math.pow(intensity, gamma) * (high - low) + low
                : Math.pow(1.0 - intensity, gamma) * (low - high) + high);
        float rate = (float) (low - offset) / 255;
        return new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                rate, 0, 0, 0, offset,
                0, rate, 0, 0, offset,
                0, 0, rate, 0, offset,
                0, 0, 0, 1, 0
        }));
    }

    private static double invertGamma(double value) {
        // Maps channel 255 to 0 and channel 0 to 1, undoing the gamma curve.
        return 1.0 - Math.pow(value / 255, 1.0 / gamma);
    }

    // Translates original grayscale value to dimmed value
    private static double interpolate(int low, int high, double value) {
        // Both branches give low at value 0 and high at value 1; only the curve between them
        // differs.
        return (high > low)
                ? low + Math.pow(value, gamma) * (high - low)
                : high + Math.pow(1.0 - value, gamma) * (low - high);
    }

    private int colorForLevel(double value) {
        return grayForLevel(low, high, value);
    }

    // Translates original color to dimmed color,
    // preserving luminance value from dimming calculation.
    /* package */ int applyToColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Brightest channel for a falling range, darkest for a rising one
        double source = (low > high)
                ? Math.max(red, Math.max(green, blue))
                : Math.min(red, Math.min(green, blue));
        // One factor scales all three channels, so their ratios, and with them the hue, are kept.
        // A zero source can't be scaled, so its level is added to each channel instead. Channels
        // are capped at 255.
        double level = interpolate(low, high, invertGamma(source));
        double mult = source == 0 ? 1 : level / source, add = source == 0 ? level : 0;
        return Color.argb(Color.alpha(color),
                (int)Math.min(255, red * mult + add + 0.5),
                (int)Math.min(255, green * mult + add + 0.5),
                (int)Math.min(255, blue * mult + add + 0.5)
        );
    }

    /* package */ int getBaseColor()       { return colorForLevel(0.00); }
    /* package */ int getDimColor()        { return colorForLevel(0.25); }
    /* package */ int getDimmerColor()     { return colorForLevel(0.20f); }
    /* package */ int getDimmestColor()    { return colorForLevel(0.15f); }
    /* package */ int getFullColor()       { return colorForLevel(1.00); }
    /* package */ int getDarkColor()       { return colorForLevel(0.10f); }
    /* package */ int getLightColor()      { return colorForLevel(0.90f); }

    /* package */ boolean isReversed() {
        // True when the range rises from low to high.
        return high > low;
    }

    // Color filter that replaces the color range of the image
    // with the color range passed to setRange
    /* package */ ColorFilter getFullFilter() {
        return filterDefault;
    }

    // Color filter for dimmed images
    /* package */ ColorFilter getDimFilter() {
        return filterDim;
    }

    /* package */ ColorFilter getDimmestFilter() {
        return filterDimmer;
    }

    /* package */ void setRange(int low, int high) {
        // Clamped to the 0..255 channel range used by the filters.
        if (high > 255) high = 255;
        if (high < 0) high = 0;
        if (low > 255) low = 255;
        if (low < 0) low = 0;
        this.low = low;
        this.high = high;
        // The filters exist only after the first setRange call; until then the getters return
        // null.
        filterDefault = buildFilter(1.0);
        filterDim = buildFilter(0.25);
        filterDimmer = buildFilter(0.35f);
        version++;
    }

    /* package */ int getVersion() { return version; }

    private static int grayForLevel(int lo, int hi, double level) {
        // The + 0.5 rounds to the nearest gray level instead of truncating.
        int gray = (int)(interpolate(lo, hi, level) + 0.5);
        return Color.argb(255, gray, gray, gray);
    }

    /* package */ static int grayColor(int lo, int hi) {
        return grayForLevel(lo, hi, 0.25);
    }

    /* package */ static Bitmap applyFilter(Bitmap src, ColorFilter filter) {
        if (src == null)
            return null;
        // The result is always ARGB_8888 at the source size, whatever the source config.
        Bitmap res = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(src, 0, 0, paint);
        return res;
    }

    // Sets the text color of the EditText and tints its cursor to match
    /* package */ void tintCursor(EditText field) {
        try {
            int color = getLightColor();
            // The text color is set before the reflection calls, so it still applies if they fail.
            field.setTextColor(color);
            // Reads private TextView fields. Any failure is swallowed, leaving the cursor
            // untinted.
            Field fCursor = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursor.setAccessible(true);
            int mCursorDrawableRes = fCursor.getInt(field);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(field);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = field.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = field.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
            // fail silently
        }
    }
}
