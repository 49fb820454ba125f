package app.dranovo;

import android.app.Activity;
import android.view.View;

/**
 * Returns the picked file or folder of the file dialog in the RESULT_PATH extra.
 */
class OpenClickListener implements View.OnClickListener {
    final ActFileDialog owner;

    OpenClickListener(ActFileDialog owner) { this.owner = owner; }

    @Override
    public void onClick(View v) {
        owner.getIntent().putExtra("RESULT_PATH", owner.selectedFile.getPath());
        owner.saveLastPath();
        owner.setResult(Activity.RESULT_OK, owner.getIntent());
        owner.finish();
    }
}
