package app.dranovo;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text typed past the loaded move, or in final scoring, is the draft comment sent with the move or
 * the score.
 */
class CommentTextWatcher implements TextWatcher {
	final ActTurnBasedGame owner;

	CommentTextWatcher(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (owner.board.node.moveNumber > owner.baseMoveNo || owner.topView.getMode() == 14)
			owner.commentCache = s.toString();
	}

	@Override
	public void afterTextChanged(Editable s) { }
}
