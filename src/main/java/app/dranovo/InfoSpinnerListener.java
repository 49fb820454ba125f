/*
 * Handles a choice in the game-info result spinner: recolors the shown entry with the theme's
 * light color, shows the "by" label and field only for some positions, and stores the position in
 * resultIndex.
 */
package app.dranovo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class InfoSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ActGameInfo info;

    InfoSpinnerListener(ActGameInfo info) { this.info = info; }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        TextView name = (TextView) view;
        if (name != null)
            name.setTextColor(AppBWGo.instance.theme.getLightColor());

        // Only positions 1 and 2 take a by-value; every other position hides both views with GONE,
        // which also frees their space.
        boolean other = position == 1 || position == 2;
        info.lblBy.setVisibility(other ? View.VISIBLE : View.GONE);
        info.resultByEdit.setVisibility(other ? View.VISIBLE : View.GONE);
        info.resultIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
