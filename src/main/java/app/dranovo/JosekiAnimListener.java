/*
 * When an animation ends, flips the VCR view and the status bar each between VISIBLE and GONE, and
 * shows the horizontal line exactly when the status bar is shown.
 */
package app.dranovo;

import android.view.View;
import android.view.animation.Animation;

class JosekiAnimListener implements Animation.AnimationListener {
  final ActJosekiView view;

  JosekiAnimListener(ActJosekiView view) { this.view = view; }

  @Override
  public void onAnimationEnd(final Animation animation) {
    view.vcrView.setVisibility(view.vcrView.getVisibility() == View.GONE
        ? View.VISIBLE : View.GONE);
    view.statusBar.setVisibility(view.statusBar.getVisibility() == View.GONE
        ? View.VISIBLE : View.GONE);
    // This reads the status bar after it was flipped, so the line follows its new state; moving
    // this above the flip would invert it.
    view.horzLine0.setVisibility(view.statusBar.getVisibility() == View.GONE
        ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onAnimationRepeat(final Animation animation) {
  }

  @Override
  public void onAnimationStart(final Animation animation) {
  }
}
