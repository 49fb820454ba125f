package app.dranovo;

import android.view.View;

/**
 * Moves the file dialog up to the parent folder.
 */
class UpClickListener implements View.OnClickListener {
    final ActFileDialog owner;

    UpClickListener(ActFileDialog owner) { this.owner = owner; }

    @Override
    public void onClick(View v) {
        owner.navigateTo(owner.parentDir);
    }
}
