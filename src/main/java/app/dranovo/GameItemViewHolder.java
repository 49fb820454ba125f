/*
 * Holds the views of one game-list row for a RecyclerView and passes clicks and long clicks on the
 * row to a listener, together with the item's adapter position. setSelectedState recolours the row
 * from the app-wide theme.
 */
package app.dranovo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

class GameItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    public interface OnItemActionListener {
        void onItemClick(int pos);
        void onItemLongClick(int pos);
    }

    ImageView smallPic;
    ImageView largePic;
    TextView title;
    TextView summary;
    private View separator;
    /**
     * Must be non-null, since both click handlers call it directly.
     */
    private final OnItemActionListener listener;

    GameItemViewHolder(View v, OnItemActionListener listener) {
        super(v);
        this.listener = listener;
        smallPic = v.findViewById(R.id.iv_pic_small);
        largePic = v.findViewById(R.id.iv_pic_large);
        title = v.findViewById(R.id.tv_ttl);
        summary = v.findViewById(R.id.tv_summary);
        separator = v.findViewById(R.id.tv_sep);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
    }

    /**
     * A selected row gets the gameItemSelected colour passed through the theme; any other row gets
     * the theme's base colour.
     */
    void setSelectedState(boolean isSelected) {
        this.itemView.setBackgroundColor(
                isSelected ? AppBWGo.instance.theme.applyToColor(ContextCompat.getColor(AppBWGo.instance,R.color.gameItemSelected)) : AppBWGo.instance.theme.getBaseColor());
        title.setTextColor(AppBWGo.instance.theme.getLightColor());
        summary.setTextColor(AppBWGo.instance.theme.getLightColor());
        separator.setBackgroundColor(AppBWGo.instance.theme.getDarkColor());
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION for a row being removed, and the
        // listener receives that value as is.
        listener.onItemClick(getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        listener.onItemLongClick(getAdapterPosition());
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
