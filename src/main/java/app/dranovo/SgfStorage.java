/*
 * Keeps saved game records in SharedPreferences, keyed by a time-based id. A '|'-joined id list
 * sits under "sgf_id_list", and each id has keys for SGF text, file name, path, summary, branch
 * path, flip code, tool and bot category. Deletion takes two steps: deferDelete marks one id as
 * pending, undoDelete drops the mark, and commitDelete removes the id and its keys; it also runs
 * when a second id is deferred. getSharedFileUri writes a game's SGF to a file for sharing and
 * deletes the previously shared file first.
 */
package app.dranovo;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/* package */ class SgfStorage {
    private final SharedPreferences prefs;
    private String pendingDeleteId = null;
    // Ids of all stored games
    private List<String> sgfIds;

    /* package */ SgfStorage(SharedPreferences prefs) {
        this.prefs = prefs;
        // An absent or empty stored value gives an empty list; since the list is split on '|', ids
        // must not contain that character.
        String sids = this.prefs.getString("sgf_id_list", null);
        if ((sids == null) || sids.isEmpty())
            sgfIds = new ArrayList<>();
        else
            sgfIds = new ArrayList<>(Arrays.asList(sids.split("\\|")));
    }

    /* package */ String saveNewGame(GameRecord game) {
        String id = newGameId();
        saveGame(id, game);
        return id;
    }

    /* package */ void saveGame(String id, GameRecord game) {
        SharedPreferences.Editor pEd = prefs.edit();
        // The list is rewritten only for a new id. The id "game_info" has its keys saved but is
        // never added, so getSgfIds never returns it.
        if (!sgfIds.contains(id)) {
            if (!id.equals("game_info"))
                sgfIds.add(id);
            pEd.putString("sgf_id_list", TextUtils.join("|", sgfIds));
        }
        // The four per-game keys share one editor with the list update and are written together by
        // a single apply.
        pEd.putString(String.format(Locale.US, "sgf_%s", id), game.toSgf())
            .putString(String.format(Locale.US, "file_%s", id), fileNameFor(game))
            .putString(String.format(Locale.US, "line_%s", id), game.getPath())
            .putString(String.format(Locale.US, "summary_%s", id), summaryFor(game))
            .apply();
    }

    /* package */ GameRecord loadGame(String id) {
        String sgf = prefs.getString(String.format(Locale.US, "sgf_%s", id), null);
        // A missing game returns null without a message; a parse failure shows its message as a
        // toast and also returns null.
        if (sgf != null)
            try {
                GameRecord game = new GameRecord(sgf);
                game.source = prefs.getString(String.format(Locale.US, "file_%s", id), null);
                // goToPath can throw SgfException too, and the same catch then discards the parsed
                // game.
                game.goToPath(prefs.getString(String.format(Locale.US, "line_%s", id), null));
                return game;
            } catch (SgfException ex) {
                ToastHelper.showToast(ex.getMessage(), false, Toast.LENGTH_LONG);
            }
        return null;
    }

    /* package */ String importGame(String sgf) {
        try {
            GameRecord game = new GameRecord(sgf);
            // Imported games take their source name from the player and date tags and open at the
            // last move instead of a stored path.
            game.source = fileNameFor(game);
            game.goToLastMove();
            String id = newGameId();
            saveGame(id, game);
            return id;
        } catch (SgfException ex) {
            ToastHelper.showToast(ex.getMessage(), false, Toast.LENGTH_LONG);
        }
        return null;
    }

    /* package */ void commitDelete() {
        // Does nothing when no deletion is pending or the pending id is not in the list.
        int ix = sgfIds.indexOf(pendingDeleteId);
        if (ix < 0)
            return;
        // The shortened list is written before the per-game keys are removed; both writes use
        // apply, so neither blocks.
        sgfIds.remove(ix);
        prefs.edit().putString("sgf_id_list", TextUtils.join("|", sgfIds)).apply();

        // removeGameKeys also clears pendingDeleteId.
        removeGameKeys(pendingDeleteId);

        pendingDeleteId = null;
    }

    private String newGameId() {
        // Fourteen digits, from year down to second, so ids compare in save order as strings; two
        // games saved in the same second get the same id.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /* package */ void undoDelete() {
        // Only forgets the pending id; the game's list entry and keys were never touched while it
        // was pending, so nothing has to be restored.
        pendingDeleteId = null;
    }

    /* package */ void deferDelete(String id) {
        // Deferring another deletes the pending game's list entry and every stored key for
        // it.
        if (pendingDeleteId != null)
            commitDelete();
        pendingDeleteId = id;
    }

    /* package */ Uri getSharedFileUri(String id) {
        // The file written by the previous call is deleted first if its stored name still resolves
        // inside the files directory; a failed delete is only logged.
        String pathToDel = prefs.getString("shared_file", null);
        if (pathToDel != null) {
            File fileToDel = fileInDir(AppBWGo.instance.getFilesDir(), pathToDel);
            if ((fileToDel == null) || !fileToDel.delete())
                Log.e("BWGO ERR", "Cannot delete previous shared file [" + pathToDel + "]");
        }
        String fileName = prefs.getString(String.format(Locale.US, "file_%s", id), null);
        // The new name is stored even when null, so a later call with nothing stored skips the
        // delete step.
        prefs.edit().putString("shared_file", fileName).apply();
        if (fileName == null)
            return null;
        String sgf = prefs.getString(String.format(Locale.US, "sgf_%s", id), null);
        if (sgf == null)
            return null;
        // fileInDir returns null for a name whose canonical path leaves the files directory, for
        // example one containing "../", and this method then returns null.
        File file = fileInDir(AppBWGo.instance.getFilesDir(), fileName);
        if (file == null)
            return null;
        try (FileOutputStream fs = new FileOutputStream(file)) {
            // getBytes encodes the SGF text with the platform's default charset.
            fs.write(sgf.getBytes());
        } catch (IOException ex) {
            return null;
        }
        return FileProvider.getUriForFile(AppBWGo.instance, "mco.prj.app.dranovo", file);
    }

    /* package */ String getSummary(String id) {
        return prefs.getString(String.format(Locale.US, "summary_%s", id), null);
    }

    /* package */ void saveBranch(String id, GameRecord game, String code) {
        if (id != null)
            prefs.edit()
                    .putString(String.format(Locale.US, "jln_%s", id), game.getPath())
                    .putString(String.format(Locale.US, "jflip_%s", id), code)
                    .apply();
    }

    /* package */ String loadBranch(String id, GameRecord game) {
        if (id != null) {
            try {
                // A game with no saved branch is sent to path "0".
                game.goToPath(prefs.getString(String.format(Locale.US, "jln_%s", id), "0"));
            } catch (SgfException ex) {
                // invalid path: keep the current position
            }
            // The flip code defaults to "0000" when none was saved; a null id returns null and
            // leaves the game where it is.
            return prefs.getString(String.format(Locale.US, "jflip_%s", id), "0000");
        }
        return null;
    }

    /* package */ int getTool(String id) {
        // -1 stands for no saved tool, both for a null id and for an id that never had one.
        return (id != null)
                ? prefs.getInt(String.format(Locale.US, "tool_%s", id), -1)
                : -1;
    }

    /* package */ void setTool(String id, int tool) {
        if (id != null)
            prefs.edit().putInt(String.format(Locale.US, "tool_%s", id), tool).apply();
    }

    /* package */ String getBotCategory(String id) {
        return (id != null)
                ? prefs.getString(String.format(Locale.US, "botcat_%s", id), null)
                : null;
    }

    /* package */ void setBotCategory(String id, String category) {
        if (id != null)
            prefs.edit().putString(String.format(Locale.US, "botcat_%s", id), category).apply();
    }

    /* package */ String getSharedFile() {
        return prefs.getString("shared_file", null);
    }

    // Expects a list of the ids of all remote games of a certain category.
    // Removes all remote games of that category that are not in that list,
    // and stores it for future calls.
    /* package */ void syncGameList(List<String> gameList, String category) {
        String key = String.format("gmlist_%s", category);
        String prev = prefs.getString(key, null);
        // On the first sync for a category nothing is removed. For example, a stored "a|b|c" and a
        // new list [a, c] remove b's keys and store "a|c". Games of other categories are never
        // touched.
        if (prev != null)
            for (String id : prev.split("\\|"))
                if (!gameList.contains(id))
                    removeGameKeys(id);
        prefs.edit().putString(key, TextUtils.join("|", gameList)).apply();
    }

    // =================================================
    // Helper methods
    // -------------------------------------------------

    private void removeGameKeys(String id) {
        // Removes each per-id key that saveGame, saveBranch, setTool and setBotCategory write; the
        // id list itself is left to the caller.
        prefs.edit()
                .remove(String.format(Locale.US, "sgf_%s", id))
                .remove(String.format(Locale.US, "file_%s", id))
                .remove(String.format(Locale.US, "line_%s", id))
                .remove(String.format(Locale.US, "summary_%s", id))
                .remove(String.format(Locale.US, "jln_%s", id))
                .remove(String.format(Locale.US, "jflip_%s", id))
                .remove(String.format(Locale.US, "tool_%s", id))
                .remove(String.format(Locale.US, "botcat_%s", id))
                .apply();
        // Only removing the pending game clears the pending id.
        if (id.equals(pendingDeleteId))
            pendingDeleteId = null;
    }

    // Returns the file with the given name if it lies inside dir, null otherwise
    private static File fileInDir(File dir, String name) {
        try {
            File file = new File(dir, name);
            // The separator is appended so that a sibling directory whose name only begins with
            // the files directory's name does not count as inside it.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static String fileNameFor(GameRecord game) {
        return formatName(game, "%s-%s(%s).sgf");
    }

    private static String summaryFor(GameRecord game) {
        return formatName(game, "%s - %s|%s");
    }

    /**
     * Missing PB, PW or DT values fall back to fixed text, so every name has all three parts; for
     * example, PB "Alpha" with no PW or DT gives "Alpha-White((unkown date)).sgf".
     */
    static String formatName(GameRecord game, String format) {
        String black = game.node.rootNode.firstValue("PB");
        String white = game.node.rootNode.firstValue("PW");
        String date = game.node.rootNode.firstValue("DT");
        return String.format(Locale.US, format,
                (black != null) ? black : "Black",
                (white != null) ? white : "White",
                (date != null) ? date : "(unkown date)"
        );
    }

    // =================================================
    // Getters
    // -------------------------------------------------

    /* package */ List<String> getSgfIds() {
        // Returns the live list, not a copy, so later saves and deletions show up in it.
        return sgfIds;
    }
}
