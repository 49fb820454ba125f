package app.dranovo;

import android.content.DialogInterface;

/**
 * Answers the overwrite question of the file dialog: yes returns the path, no leaves the dialog
 * open.
 */
class SaveConfirmListener implements DialogInterface.OnClickListener {
    final ActFileDialog owner;

    SaveConfirmListener(ActFileDialog owner) { this.owner = owner; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) owner.finishWithResult();
    }
}
