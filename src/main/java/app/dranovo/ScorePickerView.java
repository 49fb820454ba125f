/*
 * Two-item picker for play and scoring, with icons kept in static fields and reloaded when the
 * theme version changes. The constructor adds the estimate icon and tooltip, since scoreFinal is
 * still false at that point. setScoreFinal later swaps only the bitmap at index 2.
 */
package app.dranovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/*
 * Special inflection for Play/View v.s. mark/setup picker
 */
public class ScorePickerView extends ItemPickerView {
	private static Bitmap playIcon, scoreEstIcon, scoreFinalIcon;
	private static int cacheVersion = 0;
	private boolean scoreFinal = false;
	
	public ScorePickerView(Context context) {
		super(context);
	
		loadIcons();

		String section = context.getString(R.string.tool_sec_play_sc);
		addItem(section, 1, playIcon, context.getString(R.string.toast_play_tb));
		addItem(section, 2, scoreFinal ? scoreFinalIcon : scoreEstIcon, 
				context.getString(scoreFinal ? R.string.toast_score_final : R.string.toast_score_est));
	}
	
	private static void loadIcons() {
		// Reloads on first use or after a theme version change, and all three icons are replaced
		// together.
		if (playIcon == null || cacheVersion != AppBWGo.instance.theme.getVersion()) {
			cacheVersion = AppBWGo.instance.theme.getVersion();
			playIcon = loadScaledBitmap(R.drawable.btn_play);
			scoreFinalIcon = loadScaledBitmap(R.drawable.btn_score);
			scoreEstIcon = loadScaledBitmap(R.drawable.btn_score_est);
		}
	}

	private static Bitmap loadScaledBitmap(int r) {
		Bitmap bitmap = BitmapFactory.decodeResource(AppBWGo.instance.getResources(), r);
		// Scales to 80% with integer math: a 100x75 image becomes 80x60.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*4/5, bitmap.getHeight()*4/5, false);
	}
	
	void setScoreFinal(boolean isFinal) {
		if (this.scoreFinal != isFinal) {
			this.scoreFinal = isFinal;
			setBitmap(2, scoreFinal ? scoreFinalIcon : scoreEstIcon);
		}
	}
	
}
