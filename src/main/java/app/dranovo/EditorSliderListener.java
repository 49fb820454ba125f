/*
 * Lets the slider drive the editor: starting a seek reinstalls the board listeners before
 * redrawing, and ending one only redraws.
 */
package app.dranovo;

/* package */ class EditorSliderListener implements ViewPagerVcrSlider.SlideActionListener {
    final ActEditor editor;

    /* package */ EditorSliderListener(ActEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onSeekStart() {
        editor.setupGobanListeners();
        editor.refreshUi();
    }

    @Override
    public void onSeekEnd() {
        editor.refreshUi();
    }
}
