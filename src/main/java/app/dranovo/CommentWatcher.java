/*
 * Mirrors each edit of the comment box into the tab's comment field, but only while the box is
 * enabled; text changed in a disabled box is ignored.
 */
package app.dranovo;

import android.text.Editable;
import android.text.TextWatcher;

class CommentWatcher implements TextWatcher {
    final ActGameTb tab;
    CommentWatcher(ActGameTb tab) { this.tab = tab; }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (tab.commentEdit.isEnabled()) tab.comment = s.toString();
    }
    @Override public void afterTextChanged(Editable s) {}
}
