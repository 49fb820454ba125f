package app.dranovo;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar callback that saves the settings when the snackbar is dismissed.
 */
class MainSnackbarCallback extends Snackbar.Callback {
	final ActMain main;

  MainSnackbarCallback(ActMain main) { this.main = main; }

	/**
	 * Settings are saved on every dismissal, whatever reason event gives.
	 */
	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		AppBWGo.getSettings().removeCurrent();
	}

	@Override
	public void onShown(Snackbar snackbar) {
	}
}
