/*
 * At seek start, rewires the goban listeners and anchors the VCR view at the current move; at seek
 * end, redraws the goban. Both refresh the UI.
 */
package app.dranovo;

class TabSlideListener implements ViewPagerVcrSlider.SlideActionListener {
	final ActGameTb tab;

  TabSlideListener(ActGameTb tab) { this.tab = tab; }

	@Override
	public void onSeekStart() {
		tab.setupGobanListeners();
		tab.vcrSlider.vcrView.setBaseMoveNo(tab.currentMoveNo);
		tab.refreshUi();
	}

	@Override
	public void onSeekEnd() {
		tab.goban.invalidate();
    tab.refreshUi();
	}
}
