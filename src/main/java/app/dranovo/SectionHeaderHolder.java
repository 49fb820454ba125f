/*
 * Header row of the game list: it holds the title, icon and separator views and applies the theme
 * colors. On a tap it asks the adapter to expand or collapse the section, then swaps the arrow.
 */
package app.dranovo;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SectionHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	public interface SectionActions {
		void toggleSection(int hdrPosition);

		ListItem getItem(int position);
	}

	TextView title;
	ImageView icon;
	private View separator;	
	private final SectionActions listener;
	
	Drawable collapseIcon;
	Drawable expandIcon;
	
	SectionHeaderHolder(View itemView, SectionActions _listener) {
		super(itemView);
		title = itemView.findViewById(R.id.textview_section_header);
		icon = itemView.findViewById(R.id.iv_pic);
		separator = itemView.findViewById(R.id.tv_sep);
		listener = _listener;
		// Both arrows are loaded once per holder and reused by the adapter's bindHeader.
		collapseIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.round_expand_less_black_18);
		expandIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.round_expand_more_black_18);
		itemView.setOnClickListener(this);
	}
	
	void applyTheme() {		
		title.setTextColor(AppBWGo.instance.theme.getLightColor());
		int col = AppBWGo.instance.theme.getDimmestColor();
		title.setBackgroundColor(col);
		itemView.setBackgroundColor(col);
		separator.setBackgroundColor(AppBWGo.instance.theme.getDarkColor());
	}		

	@Override
	public void onClick(View v) {
		// A holder that is not laid out gives NO_POSITION, for which getItem returns null;
		// sections with a count of 0 are never toggled.
		int pos = getAdapterPosition();
		ListItem actualItem = listener.getItem(pos);
		if (actualItem != null && actualItem.getCount() > 0) {
			listener.toggleSection(pos);
			// toggleSection has already flipped the default flag, so a section that is now
			// expanded shows the collapse arrow.
			if (actualItem.isDefault()) {
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, collapseIcon, null);					
			}
			else {
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, expandIcon, null);
			}
		}
	}
}
