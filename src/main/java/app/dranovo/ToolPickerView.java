/*
 * Picker of sixteen fixed tools in four sections, with icons from a static cache keyed by tool id
 * that is rebuilt when empty or when the theme version changes. On reversed themes the black and
 * white setup icons are exchanged, while their recorded resources stay put. addBitmap appends
 * extra items to the play section under ids from 100 and reuses an id when a label repeats.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/*
 * Special inflection for Play/View v.s. mark/setup picker
 */
public class ToolPickerView extends ItemPickerView {
	private static SparseArray<ButtonIcon> buttonCache = new SparseArray<ButtonIcon>();
	private static int cacheVersion = 0;
	private static class ButtonIcon {
		int resourceId;
		Bitmap bitmap;
		/**
		 * Decodes the alternate image but records resourceId, so the bitmap and the stored
		 * resource can differ.
		 */
		ButtonIcon(Resources resources, int resourceId, int alternate) {
			this(resources, alternate);
			this.resourceId = resourceId;
		}
		ButtonIcon(Resources resources, int resourceId) {
			this.resourceId = resourceId;
			this.bitmap = BitmapFactory.decodeResource(resources, resourceId);
			this.bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*4/5, bitmap.getHeight()*4/5, false);  // scale to 80%
		}
	}
	
	/**
	 * Starting at 100 keeps added ids clear of the fixed ids 1 to 16.
	 */
	int nextId = 100;
	/**
	 * Only addBitmap fills this, so getLabel returns null for the fixed tools.
	 */
	private SparseArray<String> labels = new SparseArray<String>();
	
	String playSection;
	
	public ToolPickerView(Context context) {
		super(context);
		
		loadButtons();
		playSection = context.getString(R.string.tool_sec_play);
		addLabeledButton(playSection, 1, context.getString(R.string.toast_play));
		addLabeledButton(playSection, 2, context.getString(R.string.toast_rdonly));
		
		String section = context.getString(R.string.tool_sec_score);
		addLabeledButton(section, 3, context.getString(R.string.toast_score_est));
		addLabeledButton(section, 4, context.getString(R.string.toast_score_final));
		
		section = context.getString(R.string.tool_sec_markup);
		addLabeledButton(section, 5, context.getString(R.string.toast_markup_upper));
		addLabeledButton(section, 6, context.getString(R.string.toast_markup_lower));
		addLabeledButton(section, 7, context.getString(R.string.toast_markup_digit));
		addLabeledButton(section, 8, context.getString(R.string.toast_markup_triangle));
		addLabeledButton(section, 9, context.getString(R.string.toast_markup_square));
		addLabeledButton(section, 10, context.getString(R.string.toast_markup_circle));
		addLabeledButton(section, 11, context.getString(R.string.toast_markup_x));
		addLabeledButton(section, 12, context.getString(R.string.toast_markup_clear));
		
		section = context.getString(R.string.tool_sec_setup);
		addLabeledButton(section, 13, context.getString(R.string.toast_movestone));
		addLabeledButton(section, 14, context.getString(R.string.toast_setup_black));
		addLabeledButton(section, 15, context.getString(R.string.toast_setup_white));
		addLabeledButton(section, 16, context.getString(R.string.toast_setup_clear));
	}
	
	private void addLabeledButton(String section, int id, String label) {
		// Relies on loadButtons having run in the constructor; an id absent from the cache would
		// throw a NullPointerException here.
		ButtonIcon b = buttonCache.get(id);
		addItem(section, id, b.bitmap, label);
	}
	
	static int getButtonResource(int id) {
		loadButtons();
		// Ids 14 and 15 are exchanged before lookup, so asking for 14 returns the resource stored
		// under 15, which is btn_white; unknown ids give -1.
		if (id == 14) id = 15;
		else if (id == 15) id = 14;
		ButtonIcon b = buttonCache.get(id, null);
		int r = b != null ? b.resourceId : -1;
		return r;
	}
	
	String getLabel(int id) {
		return labels.get(id, null);
	}
	
	private static void loadButtons() {
		// put overwrites existing keys, so a rebuild replaces every entry in place.
		if (buttonCache.size() == 0 || cacheVersion != AppBWGo.instance.theme.getVersion()) {
			cacheVersion = AppBWGo.instance.theme.getVersion();
			Resources resources = AppBWGo.instance.getResources();
			buttonCache.put(1, new ButtonIcon(resources, R.drawable.btn_play));
			buttonCache.put(2, new ButtonIcon(resources, R.drawable.btn_view));
			
			buttonCache.put(3, new ButtonIcon(resources, R.drawable.btn_score_est));
			buttonCache.put(4, new ButtonIcon(resources, R.drawable.btn_score));
			
			buttonCache.put(5, new ButtonIcon(resources, R.drawable.btn_upper));
			buttonCache.put(6, new ButtonIcon(resources, R.drawable.btn_lower));
			buttonCache.put(7, new ButtonIcon(resources, R.drawable.btn_digit));
			buttonCache.put(8, new ButtonIcon(resources, R.drawable.btn_triangle));
			buttonCache.put(9, new ButtonIcon(resources, R.drawable.btn_square));
			buttonCache.put(10, new ButtonIcon(resources, R.drawable.btn_circle));
			buttonCache.put(11, new ButtonIcon(resources, R.drawable.btn_x));
			buttonCache.put(12, new ButtonIcon(resources, R.drawable.btn_clear_ann));
			
			buttonCache.put(13, new ButtonIcon(resources, R.drawable.btn_move_stone));
			
			// mask for color-swap
			buttonCache.put(14, new ButtonIcon(resources, 
					R.drawable.btn_black, 
					AppBWGo.instance.theme.isReversed() ? R.drawable.btn_white : R.drawable.btn_black));
			buttonCache.put(15, new ButtonIcon(resources, 
					R.drawable.btn_white, 
					!AppBWGo.instance.theme.isReversed() ? R.drawable.btn_white : R.drawable.btn_black));
			buttonCache.put(16, new ButtonIcon(resources, R.drawable.btn_clear_stone));
		}
	}

	Drawable getDrawable(Resources resources, int index) {
		Bitmap b = getBitmap(index);
		// Returns null when no cell has the index.
		return b == null ? null : new BitmapDrawable(resources, b);
	}
	
	int addBitmap(Bitmap bitmap, String toast, String label) {
		int i = -1;
		// Linear search by label; the loop ends at the first match because i is then no longer
		// negative.
		for (int j = 0; j < labels.size() && i < 0; j++) if (labels.valueAt(j).equals(label)) i = j;
		if (i >= 0) {
			// Turns the match position into its id key, then reuses that id with the new bitmap.
			i = labels.keyAt(i);
			setBitmap(i, bitmap);
			return i;
		}
		else {
			// The first new label gets 100 and the next 101; repeating the first label later
			// returns 100 again.
			int index = nextId++;
			labels.put(index, label);
			// The toast text becomes the tooltip, while the label is kept only for lookup.
			addItem(playSection, index, bitmap, toast);
			return index;
		}
	}
}
