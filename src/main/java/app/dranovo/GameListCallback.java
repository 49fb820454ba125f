/*
 * Receives game-list, inbox and single-message replies from an online client and applies them to
 * the owning list item's adapter and fields. A game-list reply replaces the owner's id, color and
 * flag data, prunes stored games of the category, inserts one row per game, then asks for the
 * inbox. The inbox reply adds or drops the inbox header and its message rows. Adapter refreshes
 * and dialogs are posted to the activity's UI thread, and nothing is posted once the activity
 * reference is cleared.
 */
package app.dranovo;

import java.util.Arrays;

/* package */ class GameListCallback implements OnlineGame.GameInfoListener {
    final TbGameListItem owner;
    final OnlineGame client;

    /* package */ GameListCallback(TbGameListItem owner, OnlineGame client) {
        this.owner = owner;
        this.client = client;
    }

    @Override
    public void onGameList(String error, String[] ids, String flags, String colors, String[] names, String[] results) {
        // An errored update keeps the previous game refs.
        if ((error != null) && (error.length() > 0)) {
            owner.showError(error);
            return;
        }

        // Update active game refs
        owner.gameIds = (ids == null) ? null : Arrays.asList(ids);
        owner.colors = colors;
        owner.activeFlags = flags;

        if (ids != null) {
            // Update remote game list, then insert items into list
            AppBWGo.getSettings().syncGameList(owner.gameIds, client.getCategory());
            for (int i = 0; i < ids.length; ++i) {
                // A '1' at position i sends the game to the my-turn header as row type 3; anything
                // else gives type 4 under the running header.
                final boolean runningNow = (flags != null) && flags.charAt(i) == '1';

                // The first character of results[i] picks the black icon when it is 'B' and the
                // white one otherwise. The rest is joined to the name with '|', and the last
                // argument is true when colors has '1' at i.
                owner.messageStore.insertAfter(
                        runningNow
                                ? 3
                                : 4,
                        (results[i].charAt(0) == 'B') ? TbGameListItem.blackRender : TbGameListItem.whiteRender,
                        ids[i],
                        names[i] + "|" + results[i].substring(1),
                        runningNow
                                ? owner.myTurnTab
                                : owner.runningTab,
                        (colors.charAt(i) == '1'));
            }
        }

        // The inbox is requested before the list refresh is posted to the UI thread.
        client.requestInbox();
        if (owner.activityRef.get() == null)
            return;
        owner.activityRef.get().runOnUiThread(owner.messageStore::notifyDataSetChanged);
    }

    @Override
    public void onInbox(String error, String[] ids, String[] messages, String[] timestamps) {
        if (owner.activityRef.get() == null)
            return;
        if ((error != null) && (error.length() > 0)) {
            owner.showError(error);
        } else if ((ids == null) || (ids.length <= 0)) {
            // Remove inbox
            if (owner.inboxTab != null) {
                owner.messageStore.removeItem(owner.inboxTab);
                owner.inboxTab = null;
            }
        } else {
            // Insert messages under the inbox header
            if (owner.inboxTab == null) {
                String groupInfo = AppBWGo.getPrefs().getString(
                        String.format(TbGameListItem.expKeyFormat, client.getCategory()), null);
                // With no saved header flags, the default's first character, '1', sets the inbox
                // header's flag.
                if (groupInfo == null)
                    groupInfo = "101";
                owner.inboxTab = owner.messageStore.insertBefore(
                        owner.myTurnTab,
                        client.getBoardImage(),
                        String.format(owner.activityRef.get().getString(R.string.gmlist_hdr_tb_inbox_fmt), client.getServerName()),
                        groupInfo.charAt(0) == '1'
                );
            }
            // Each message row gets its own copy of the message icon, recolored with the theme's
            // full filter.
            for (int i = 0; i < ids.length; ++i)
                owner.messageStore.insertAfter(
                        5,
                        BoardDimmer.applyFilter(
                                TbGameListItem.msgIcon,
                                AppBWGo.instance.theme.getFullFilter()),
                        ids[i],
                        messages[i] + "|" + timestamps[i],
                        owner.inboxTab,
                        false
                );
        }
        owner.activityRef.get().runOnUiThread(() -> {
            owner.callback.onResult(false);
            owner.messageStore.notifyDataSetChanged();
        });
    }

    @Override
    public void onInboxMessage(String error, String id, String message) {
        // The error is passed on even if the activity is gone, since showError makes that check
        // itself.
        if ((error != null) && (error.length() > 0)) {
            owner.showError(error);
            return;
        }
        if (owner.activityRef.get() == null)
            return;
        owner.activityRef.get().runOnUiThread(() -> owner.showMessageDialog(id, message));
    }
}
