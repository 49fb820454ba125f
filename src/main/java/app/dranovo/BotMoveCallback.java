/*
 * Passes a local bot's progress back to the editor. An update starts the loading indicator and
 * redraws. A finished move stops the indicator, then either toasts the error or plays the move
 * with a sound, and redraws.
 */
package app.dranovo;

import android.widget.Toast;

/* package */ class BotMoveCallback implements LocalGame.GameListener {
    final ActEditor editor;

    /* package */ BotMoveCallback(ActEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onUpdate() {
        editor.startLoading();
        editor.refreshUi();
    }

    @Override
    public void onMove(String error, boolean resign, boolean isBlack, int x, int y) {
        editor.stopLoading();
        if ((error != null) && (error.length() > 0))
            ToastHelper.showToast(error, false, Toast.LENGTH_LONG);
        else {
            // A negative x means the bot passed or resigned; the toast names the bot, and the move
            // is still handed to tryPlay with the same coordinates.
            if (x < 0)
                ToastHelper.showToast(String.format(
                        editor.getString(resign
                                ? R.string.toast_bot_resigns
                                : R.string.toast_bot_passes
                        ),
                        editor.bot.getBotName()), false, Toast.LENGTH_LONG);
            editor.game.tryPlay(isBlack, x, y);
            AppBWGo.instance.playDownSound(true);
        }
        editor.refreshUi();
    }

    @Override
    public void onBusyChanged(boolean wait) {
    }
}
