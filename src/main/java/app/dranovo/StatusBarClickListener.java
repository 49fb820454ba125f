package app.dranovo;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * A tap on the status bar shows the hidden top bar again.
 */
class StatusBarClickListener implements View.OnClickListener {
	final ActTurnBasedGame owner;

	StatusBarClickListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onClick(View v) {
		if (owner.topVisibility != View.VISIBLE) {
			owner.topLayout.setVisibility(View.VISIBLE);
			owner.topLayout.startAnimation(AnimationUtils.loadAnimation(owner, R.anim.rolldn_from_top));
			owner.menuUpView.setVisibility(View.GONE);
			owner.topVisibility = View.VISIBLE;
		}
	}
}
