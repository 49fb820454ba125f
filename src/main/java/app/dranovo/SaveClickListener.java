package app.dranovo;

import android.view.View;

/**
 * Saves under the typed name of the file dialog, asking first when the file exists.
 */
class SaveClickListener implements View.OnClickListener {
    final ActFileDialog owner;

    SaveClickListener(ActFileDialog owner) { this.owner = owner; }

    @Override
    public void onClick(View v) {
        owner.trySave();
    }
}
