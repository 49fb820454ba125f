package app.dranovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A list adapter whose rows may show a Bitmap in an ImageView.
 */
class GamesAdapter extends SimpleAdapter {
	GamesAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder((view, value, text) -> {
			if (value instanceof Bitmap) {
				((ImageView) view).setImageBitmap((Bitmap) value);
				return true;
			}
			return false;
		});
	}
}
