/*
 * Routes taps on main list items to actions in ActMain and forwards selection changes to its menu
 * update.
 */
package app.dranovo;

/**
 * Handles list item requests and selection changes for ActMain.
 */
class MainEventListener implements GameListAdapter.SelectionListener {
    final ActMain main;

    MainEventListener(ActMain main) { this.main = main; }

    @Override
    public void onItemRequested(final ListItem chosen) {
        // While an item is selected, a tap only clears the selection; the tapped item's action
        // runs only when nothing is selected.
        if (main.gameAdapter.getSelectedItem() != null)
            main.gameAdapter.clearSelection();
        else {
            // Ids 3 to 5 go through the first entry of turnBasedGames, which must then be a
            // TbGameListItem; 3 and 4 open the game with true and false, 5 opens a message, and
            // other ids do nothing.
            switch (chosen.getId()) {
                case 1:
                    // An id-1 item without a tag opens nothing.
                    if (chosen.getTag() != null)
                        main.openGame(chosen.getTag());
                    break;
                case 2:
                    main.openJoseki();
                    break;

                case 3:
                    ((TbGameListItem) main.turnBasedGames.get(0)).openGame(chosen.getTag(), true);
                    break;

                case 4:
                    ((TbGameListItem) main.turnBasedGames.get(0)).openGame(chosen.getTag(), false);
                    break;

                case 5:
                    ((TbGameListItem) main.turnBasedGames.get(0)).openMessage(chosen.getTag());
                    break;
            }

        }
    }

    @Override
    public void onSelectionChanged(ListItem item, boolean isRemoveable, boolean isTurnBased) {
        main.updateMenu(item != null, isRemoveable, isTurnBased);
    }
}
