/*
 * Flags the editor's comment as changed on every text edit, with no check that the text really
 * differs; only onTextChanged does anything.
 */
package app.dranovo;

import android.text.Editable;
import android.text.TextWatcher;

/* package */ class EditorTextWatcher implements TextWatcher {
    final ActEditor editor;

    /* package */ EditorTextWatcher(ActEditor editor) {
        this.editor = editor;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        editor.commentDirty = true;
    }
    @Override
    public void afterTextChanged(Editable s) {}
}
