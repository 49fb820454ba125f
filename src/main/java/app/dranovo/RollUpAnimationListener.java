/*
 * Hides ActTurnBasedGame's top layout when its roll-up ends and records GONE in topVisibility,
 * which the status bar click checks before rolling the bar down again.
 */
package app.dranovo;

import android.view.View;
import android.view.animation.Animation;

/**
 * The top bar is gone once it has rolled up.
 */
class RollUpAnimationListener implements Animation.AnimationListener {
	final ActTurnBasedGame owner;

	RollUpAnimationListener(ActTurnBasedGame owner) { this.owner = owner; }

	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onAnimationEnd(Animation animation) {
		owner.topLayout.setVisibility(View.GONE);
		owner.topVisibility = View.GONE;
	}

	@Override
	public void onAnimationRepeat(Animation animation) { }
}
