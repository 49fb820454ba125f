package app.dranovo;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar callback that commits the deferred delete when the snackbar is dismissed.
 */
class MainSnackbarCallback extends Snackbar.Callback {
	final ActMain main;

  MainSnackbarCallback(ActMain main) { this.main = main; }

	/**
	 * The delete is committed on every dismissal, whatever reason event gives.
	 */
	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		AppBWGo.getSettings().commitDelete();
	}

	@Override
	public void onShown(Snackbar snackbar) {
	}
}
