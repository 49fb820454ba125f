/*
 * Holds one online server's section of the game list. It builds the running and my-turn headers,
 * asks the client for the game list, and lets a GameListCallback fill the shared adapter and the
 * gameIds, colors and activeFlags fields. It also makes a floating action button that opens the
 * client's key URI, keeps per-category header flags in preferences, and opens games, messages and
 * message dialogs. The activity is held weakly, so most methods that touch the UI first check that
 * it still exists, and most also check that it is not finishing.
 */
package app.dranovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.List;

/* package */ class TbGameListItem {
    /**
     * refreshTabs sends onResult(true) when a refresh starts, and reply and error handling send
     * false; onError receives the game title from loadGameInfo.
     */
    public interface Callback {
        void onResult(boolean finishRefresh);
        void onError(String error);
    }

    final WeakReference<Activity> activityRef;
    final GameListAdapter messageStore;
    final Callback callback;
    final OnlineGame client;
    /**
     * Stays null until an inbox reply with messages arrives, and refreshTabs sets it back to null.
     */
    ListItem inboxTab = null;
    ListItem runningTab;
    ListItem myTurnTab;
    /**
     * gameIds, activeFlags and colors come from the last successful game-list reply and share its
     * indexing: character i of each string belongs to gameIds.get(i).
     */
    List<String> gameIds;
    String activeFlags;
    String colors;
    private final FloatingActionButton fab;

    /* package */ TbGameListItem(
            Activity activity,
            GameListAdapter messageStore,
            Callback callback,
            OnlineGame client) {
        this.activityRef = new WeakReference<>(activity);
        this.messageStore = messageStore;
        this.callback = callback;
        this.client = client;
        // The four bitmaps are static, so they are decoded once, when the first instance is built,
        // and reused by later ones.
        if (blackRender == null) {
            blackRender = BitmapFactory.decodeResource(activity.getResources(), R.drawable.black_render);
            whiteRender = BitmapFactory.decodeResource(activity.getResources(), R.drawable.white_render);
            msgIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.btn_msg);
            msgOpenIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.btn_msg_open);
        }

        fab = new FloatingActionButton(activityRef.get());
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        fab.setLabelText(client.getAuthor());
        fab.setImageBitmap(client.getThumbnail());
        fab.setColorNormal(ContextCompat.getColor(activityRef.get(), R.color.colorAccent));
        fab.setColorPressed(ContextCompat.getColor(activityRef.get(), R.color.colorFabPressed));
        // The activity is read from the weak reference only when the button is clicked.
        fab.setOnClickListener(v ->
                activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(client.getKey()))));

        // From here on, all game-list, inbox and message replies for this client go to this item.
        client.setGameInfoListener(new GameListCallback(this, client));
    }

    /* package */ FloatingActionButton getFab() {
        return fab;
    }

    /* package */ String getTitle() {
        return client.getServerName();
    }

    static Bitmap blackRender;
    static Bitmap whiteRender;
    /* package */ static Bitmap msgIcon;
    private static Bitmap msgOpenIcon;

    // Key of the stored header flags (inbox, running, my turn), one '0' or '1' each;
    // the format parameter is the client category
    static String expKeyFormat = "%s_exp";
    /* package */ void refreshTabs() {
        if ((activityRef.get() == null) || activityRef.get().isFinishing())
            return;
        // Missing saved flags default to "101"; the second and third characters set the running
        // and my-turn headers' flags below.
        String groupInfo = AppBWGo.getPrefs().getString(String.format(expKeyFormat, client.getCategory()), null);
        if (groupInfo == null)
            groupInfo = "101";
        // The list was cleared, so the next inbox reply makes the inbox header again.
        inboxTab = null;
        runningTab = messageStore.insertFirst(
                client.getBoardImage(),
                String.format(activityRef.get().getString(R.string.gmlist_hdr_tb_running_fmt), client.getServerName()),
                groupInfo.charAt(1) == '1'
        );
        // Both headers use insertFirst, so the my-turn header, added second, ends up above the
        // running header.
        myTurnTab = messageStore.insertFirst(
                client.getBoardImage(),
                String.format(activityRef.get().getString(R.string.gmlist_hdr_tb_myturn_fmt), client.getServerName()),
                groupInfo.charAt(2) == '1'
        );

        // Tell callback to update UI
        callback.onResult(true);

        // Query server for list of active games
        client.requestGameList();
    }

    /* package */ void saveTabState() {
        // The inbox flag is kept from the saved string when there is no inbox header, so a section
        // without messages keeps its setting. The other two flags are read from the headers, so
        // refreshTabs must have run first.
        String groupInfo = AppBWGo.getPrefs().getString(
                String.format(expKeyFormat, client.getCategory()), null);
        if (groupInfo == null)
            groupInfo = "101";
        AppBWGo.getPrefs().edit().putString(
                String.format(expKeyFormat, client.getCategory()),
                new StringBuilder()
                        .append((inboxTab == null)
                                    ? groupInfo.charAt(0)
                                    : inboxTab.isDefault() ? "1" : "0"
                        )
                        .append((runningTab.isDefault()) ? "1" : "0")
                        .append((myTurnTab.isDefault()) ? "1" : "0")
                        .toString()
        ).apply();
    }

    /* package */ final void showError(String error) {
        // Errors are dropped once the activity is gone; otherwise the callback hears that the
        // refresh ended, and then the toast is shown.
        if ((activityRef.get() == null) || activityRef.get().isFinishing())
            return;
        activityRef.get().runOnUiThread(() -> {
            callback.onResult(false);
            ToastHelper.showToast(error, false, Toast.LENGTH_LONG);
        });
    }

    /* package */ String getMessageLabel(String id) {
        // Returns url
        return gameIds.contains(id)
                ? String.format(client.getUrl(), id)
                : null;
    }

    /* package */ void openMessage(String id) {
        // The reply arrives through GameListCallback.onInboxMessage, which opens the message
        // dialog.
        client.requestMessage(id);
    }

    /* package */ void openGame(String id, boolean myTurnAtStart) {
        if ((activityRef.get() == null) || activityRef.get().isFinishing())
            return;
        // The game screen gets the category, the start flag, a comma-separated id list and a color
        // string with one character per listed game.
        Intent intent = new Intent(activityRef.get(), ActGameTb.class);
        intent.putExtra("C", client.getCategory());
        intent.putExtra("M", myTurnAtStart);
        // id is the first item in list
        int sel = gameIds.indexOf(id);
        StringBuilder gameList = new StringBuilder(id);
        StringBuilder colorList = new StringBuilder().append(colors.charAt(sel));
        char turn = myTurnAtStart ? '1' : '0';
        for (int i = sel + 1; i < gameIds.size(); ++i)
            if (activeFlags.charAt(i) == turn) {
                gameList.append(',').append(gameIds.get(i));
                colorList.append(colors.charAt(i));
            }
        for (int i = 0; i < sel; ++i)
            if (activeFlags.charAt(i) == turn) {
                gameList.append(',').append(gameIds.get(i));
                colorList.append(colors.charAt(i));
            }
        intent.putExtra("G", gameList.toString());
        intent.putExtra("S", colorList.toString());
        activityRef.get().startActivity(intent);
    }

    /* package */ void loadGameInfo(String id) {
        if ((activityRef.get() == null) || activityRef.get().isFinishing())
            return;
        // The listener is cleared only after a successful reply; an error shows a toast and leaves
        // the listener set.
        client.setMessageListener((player, error, gameTitle) -> {
            if ((error != null) && (error.length() > 0)) {
                ToastHelper.showToast(error, true, Toast.LENGTH_LONG);
                return;
            }
            if ((activityRef.get() == null) || activityRef.get().isFinishing())
                return;
            activityRef.get().runOnUiThread(() -> {
                callback.onError(gameTitle);
                client.setMessageListener(null);
            });
        });
        client.requestGame(id);
    }

    /* package */ void showMessageDialog(String id, String message) {
        if ((activityRef.get() == null) || activityRef.get().isFinishing())
            return;
        View dialog = View.inflate(activityRef.get(), R.layout.dlg_tb_msg, null);
        TextView tvSender = dialog.findViewById(R.id.tbMsgFrom);
        TextView tvSubject = dialog.findViewById(R.id.tbMsgSubject);
        TextView tvText = dialog.findViewById(R.id.tbMsgText);

        // The message is shown with the opened icon, and its row is redrawn, before the dialog
        // opens.
        ListItem msgItem = messageStore.findItemByKey(id);
        msgItem.setIcon(
                BoardDimmer.applyFilter(msgOpenIcon, AppBWGo.instance.theme.getFullFilter())
        );
        // The row is redrawn only when the adapter reports a position for it.
        int pos = messageStore.getPositionOf(msgItem);
        if (pos >= 0)
            messageStore.notifyItemChanged(pos);

        // The row's first two names are shown as sender and subject, each empty when absent.
        String from = msgItem.getNames().length > 0 ? msgItem.getNames()[0] : "";
        String subject = msgItem.getNames().length > 1 ? msgItem.getNames()[1] : "";

        tvSender.setText(from);
        tvSubject.setText(subject);
        // The message is parsed as HTML and kept spannable, so the link movement method set below
        // can make its links clickable.
        tvText.setText(AppBWGo.fromHtml(message), TextView.BufferType.SPANNABLE);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activityRef.get())
                .setIcon(R.mipmap.ic_launcher)
                .setView(dialog)
                .setPositiveButton(activityRef.get().getString(R.string.close), null);
        tvText.setMovementMethod(LinkMovementMethod.getInstance());
        dlgBuilder.show();
    }
}
