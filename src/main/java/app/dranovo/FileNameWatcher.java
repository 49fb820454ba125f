package app.dranovo;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the save button of the file dialog only while a file name is typed.
 */
class FileNameWatcher implements TextWatcher {
    final ActFileDialog owner;

    FileNameWatcher(ActFileDialog owner) { this.owner = owner; }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        owner.saveButton.setEnabled(s.length() > 0);
    }
}
