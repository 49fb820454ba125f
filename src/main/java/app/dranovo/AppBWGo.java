/*
 * Holds process-wide app state in an Application subclass: a static instance, the default shared
 * preferences, an SgfStorage over them, the BoardDimmer colour theme built from the "styleCol"
 * preference, the installed plugin list, the version name and a sound pool. onCreate fills all of
 * these, so the static helpers, which read instance and prefs, work only after it has run. The
 * joseki record is parsed lazily from two assets and cached. Other helpers tint menus, dialogs and
 * text with the theme, and showScorePopup builds a score dialog from a game's board counts and its
 * KM komi.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AppBWGo extends Application {
    /**
     * Assigned first thing in onCreate; the static helpers here and other classes reach the theme
     * through it.
     */
    static AppBWGo instance;

    // storage
    private static SharedPreferences prefs;
    static SharedPreferences getPrefs() { return prefs; }

    /**
     * Written true on each process start and cleared by the first isFirstStart call, so
     * isFirstStart reports true once per process.
     */
    private static String firstStartKey = "appStart";

    private static SgfStorage settings;
    static SgfStorage getSettings() { return settings; }

    /**
     * Cache for the joseki record; built on the first getJosekiRecord call and then reused.
     */
    static private GameRecord board;


    // theme
    BoardDimmer theme = null;

    // installed games
    List<Plugin> games = new ArrayList<>();

    /**
     * Linear scan by category; a null category gives null, and when categories repeat the first
     * match wins.
     */
    Plugin findGame(String cat) {
        if(cat == null) return null;
        for(Plugin game: games) if(cat.equals(game.getCategory())) return game;
        return null;
    }

    // version name
    private String versionName;
    String getVersionName() {return versionName;}

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Resetting the flag here is what lets isFirstStart return true again after each launch.
        prefs.edit().putBoolean(firstStartKey, true).apply();

        settings = new SgfStorage(prefs);

        // styleCol packs a hue in the low byte and a range above it: the default 8444 gives
        // baseHue 8444 % 256 = 252 and range 8444 / 256 = 32.
        int theme = prefs.getInt("styleCol", 8444);
        int baseHue = theme % 256;
        int range = theme / 256;
        this.theme = new BoardDimmer();
        this.theme.setRange(baseHue, range);

        // init sound pool
        soundIds[0] = soundPool.load(this, R.raw.down1, 1);
        soundIds[1] = soundPool.load(this, R.raw.down2, 1); // using this one for preview
        soundIds[2] = soundPool.load(this, R.raw.down3, 1);
        soundIds[3] = soundPool.load(this, R.raw.slide1, 1);
        soundIds[4] = soundPool.load(this, R.raw.up1, 1);
        soundIds[5] = soundPool.load(this, R.raw.up2, 1);
        soundIds[6] = soundPool.load(this, R.raw.up3, 1);

        // version
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Shown as "?" when the package's own info cannot be found.
            versionName = "?";
        }
    }

    /**
     * Needs instance to be set, since it reads assets through it. Both read and parse failures
     * show a toast and cache an empty 19-line GameRecord, so a failure is not retried on later
     * calls.
     */
    public static GameRecord getJosekiRecord() {
        if(board == null) {
            AssetManager am = instance.getAssets();
            InputStream inStream = null, inStream2 = null;
            int size, size2;
            String sgf = null;
            // the dictionary is stored in two asset parts
            try {
                inStream = am.open("KJD1.sgf");
                inStream2 = am.open("KJD2.sgf");
                try {
                    size = inStream.available();
                    size2 = inStream2.available();
                    // The buffer holds both parts back to back: with sizes 1000 and 500 it is 1500
                    // bytes, and the second part is written from offset 1000.
                    byte[] buffer = new byte[size + size2];
                    inStream.read(buffer);
                    inStream2.read(buffer, size, size2);
                    // Decoded with the platform default charset.
                    sgf = new String(buffer);
                }
                catch(Throwable e) {
                    // Both streams are closed before rethrowing; an IOException then reaches the
                    // catch below, while unchecked errors leave the method.
                    inStream.close();
                    inStream2.close();
                    throw e;
                }
                inStream.close();
                inStream2.close();
            }
            catch(IOException e) {
                ToastHelper.showToast(instance.getString(R.string.err_rd_jodic), false, Toast.LENGTH_LONG);
                board = new GameRecord(19);
            }
            // sgf stays null when the assets could not be read, and the empty board above is kept.
            if (sgf != null) try {
                board = new GameRecord(sgf);
            }
            catch (SgfException e) {
                ToastHelper.showToast(instance.getString(R.string.err_rd_jodic), false, Toast.LENGTH_LONG);
                board = new GameRecord(19);
            }
        }

        return board;
    }

    // sound settings and playback
    private boolean soundEnabled;
    private boolean soundOnlyWhenPlaying;
    private float volume;
    /**
     * At most 5 streams play at once, on the music audio stream.
     */
    private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    private int[] soundIds = new int[7];
    private Random random = new Random();

    /**
     * Sound off plays nothing; in only-when-playing mode, sound plays only when forceSound is
     * true.
     */
    void playDownSound(boolean forceSound) {
        if(!soundEnabled) return;
        if(soundOnlyWhenPlaying && !forceSound) return;
        soundPool.play(soundIds[3], volume, volume, 1, 0, 1);
    }

    void playStoneSound(boolean forceSound) {
        if(!soundEnabled) return;
        if(soundOnlyWhenPlaying && !forceSound) return;
        // nextInt(3) yields 0 to 2, so one of slots 4, 5 or 6 is played.
        soundPool.play(soundIds[4 + random.nextInt(3)], volume, volume, 1, 0, 1);
    }

    void playSlideSound(boolean forceSound) {
        if(!soundEnabled) return;
        if(soundOnlyWhenPlaying && !forceSound) return;
        soundPool.play(soundIds[random.nextInt(3)], volume, volume, 1, 0, 1);
    }

    /**
     * vol is a percentage: 50 plays at gain 0.5 on both channels. It skips the enabled checks, so
     * a preview sounds even when sounds are off.
     */
    void playPreviewSound(int vol) {
        soundPool.play(soundIds[1], vol / 100f, vol / 100f, 1, 0, 1);
    }

    /*
     * check if it is the first call since the app started
     */
    boolean isFirstStart() {
        // A missing key counts as true.
        if(prefs.getBoolean(firstStartKey, true)) {
            prefs.edit().putBoolean(firstStartKey, false).apply();
            return true;
        }
        return false;
    }

    /**
     * Same flag handling as ActSettings.applyFullScreen, but reads the stored value itself and
     * returns it to the caller.
     */
    boolean applyFullScreen(Activity activity) {
        boolean fullScreen = prefs.getBoolean("fullScreen", false);
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return fullScreen;
    }

    /*
     * load games list
     */
    void refreshGames() {
        // The first load takes the list as is; later the list is replaced only when a new plugin's
        // category is absent, so for current {A, B} and new {A} the old list is kept.
        List<Plugin> newGamesList = Plugin.loadPlugins();
        if(games.isEmpty()){ // first run
            games = newGamesList;
        }
        else { // replace the list when new items are found
            boolean isNewItem = false;
            for(Plugin newItem: newGamesList) {
                if(findGame(newItem.getCategory()) == null) isNewItem = true;
            }
            if(isNewItem) games = newGamesList;
        }
    }

    /**
     * The first character is the mode (0 off, 1 only when forced, any other digit always) and the
     * rest is a volume percentage: "050" gives sound off at 0.5, "275" gives sound always on at
     * 0.75. Strings shorter than two characters fall back to "050".
     */
    void loadSoundSettings() {
        String sounds = prefs.getString("sounds", "050");
        if(sounds.length() < 2) sounds = "050";
        int s = Integer.parseInt(sounds.substring(0, 1));
        soundEnabled = s != 0;
        soundOnlyWhenPlaying = s == 1;
        volume = Integer.parseInt(sounds.substring(1)) / 100f;
        if(volume < 0) volume = 0;
            if(volume > 100) volume = 100;
    }

    /**
     * mutate gives this item its own drawable state, so the colour filter does not spread to other
     * users of the same icon; the title span covers every character.
     */
    static void tintMenuItem(MenuItem menuItem) {
        // tint display menu icon and title to a theme's color
        menuItem.getIcon().mutate().setColorFilter(instance.theme.getFullColor(), PorterDuff.Mode.SRC_ATOP);
        SpannableString s = new SpannableString(menuItem.getTitle());
        s.setSpan(new ForegroundColorSpan(instance.theme.getLightColor()), 0, s.length(), 0);
        menuItem.setTitle(s);
    }

    /**
     * The dialog must already be shown, because AlertDialog.getButton returns null before then;
     * showScorePopup calls this right after builder.show().
     */
    static void styleDialog(AlertDialog dlg) {
        Window w = dlg.getWindow();
        if(w != null) {
            w.getDecorView().getBackground().setColorFilter(instance.theme.getBaseColor(), PorterDuff.Mode.SRC);
        }
        dlg.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(instance.theme.getFullColor());
        // Get the button and style it from code
        dlg.getButton(Dialog.BUTTON_POSITIVE).setTextColor(instance.theme.getFullColor());
        // Set button text color from code
        dlg.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(instance.theme.getFullColor());
    }

    Spanned getColoredHtml(int id) {
        String text = getString(id);
        // Masking drops the alpha byte so %06x prints just the RGB part: 0xFF336699 becomes
        // "336699".
        int color = instance.theme.getLightColor() & 0xFFFFFF;
        @SuppressLint("DefaultLocale") String html = String.format("<font color='#%06x'>%s</font>", color, text);
        return fromHtml(html);
    }

    /**
     * API 24 and later use the overload with legacy mode; older versions use the one-argument
     * form.
     */
    public static Spanned fromHtml(String html){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    /**
     * Each row is cloned, so writes to the copy's cells never reach src; rows may differ in
     * length.
     */
    static int[][] copyGrid(int[][] src) {
        int[][] dst = new int[src.length][];
        for(int i = 0; i < src.length; ++i)
            dst[i] = src[i].clone();
        return dst;
    }

    /**
     * Walks the view tree depth first; TextView subclasses such as buttons also get the theme's
     * light colour.
     */
    public void applyTextColors(ViewGroup layout) {
        for(int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if(child instanceof ViewGroup) {
                applyTextColors((ViewGroup) child);
            } else if(child instanceof TextView) {
                ((TextView) child).setTextColor(theme.getLightColor());
            }
        }
    }

    /**
     * Territory shows territory plus dead, captures show captures plus dead, and totals add komi,
     * territory, captures and twice the dead: territory 10, captures 3, dead 2 and KM "-6.5" give
     * 12.0, 5.0 and a black total of 23.5.
     */
    @SuppressLint("InflateParams")
    protected void showScorePopup(final AppCompatActivity act, final GameRecord game, int btnLabelId,
                                  final DialogInterface.OnClickListener OnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        // inflate layout
        LayoutInflater inflater = act.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.score_popup, null);

        // komi
        float whiteKomi = 0, blackKomi = 0;
        // Positive komi goes to white as whiteKomi. Negative komi goes to black as its absolute value in
        // blackKomi. With no KM, or one that is not a number, both stay 0.
        String komi = game.node.rootNode.firstValue("KM");
        if(komi != null) {
            try {
                whiteKomi = Float.parseFloat(komi);
            } catch (NumberFormatException exc) {
                whiteKomi = 0;
            }
            // With KM "7.5", whiteKomi is 7.5; with "-6.5", blackKomi becomes 6.5 and whiteKomi
            // becomes 0.
            if(whiteKomi < 0) {
                blackKomi = -whiteKomi;
                whiteKomi = 0;
            }
        }

        // stone icons
        Bitmap blackStone = BitmapFactory.decodeResource(getResources(), R.drawable.btn_black);
        Bitmap whiteStone = BitmapFactory.decodeResource(getResources(), R.drawable.btn_white);
        ((ImageView)contentView.findViewById(R.id.imgB)).setImageBitmap(
                BoardDimmer.applyFilter(AppBWGo.instance.theme.isReversed() ? whiteStone : blackStone,
                        AppBWGo.instance.theme.getFullFilter()));
        ((ImageView)contentView.findViewById(R.id.imgW)).setImageBitmap(
                BoardDimmer.applyFilter(AppBWGo.instance.theme.isReversed() ? blackStone : whiteStone,
                        AppBWGo.instance.theme.getFullFilter()));

        // colorize texts
        applyTextColors((ViewGroup) contentView);

        // fill scores
        ((TextView) contentView.findViewById(R.id.scTerritoryB))
                .setText(String.format(java.util.Locale.US, "%d.0", game.board.blackTerritory + game.board.blackDead));
        ((TextView) contentView.findViewById(R.id.scTerritoryW))
                .setText(String.format(java.util.Locale.US,"%d.0", game.board.whiteTerritory + game.board.whiteDead));
        ((TextView) contentView.findViewById(R.id.scCapturedB))
                .setText(String.format(java.util.Locale.US,"%d.0", game.board.blackCaptures + game.board.blackDead));
        ((TextView) contentView.findViewById(R.id.scCapturedW))
                .setText(String.format(java.util.Locale.US, "%d.0", game.board.whiteCaptures + game.board.whiteDead));

        // set komi and score
        if(whiteKomi > 0) {
            ((TextView) contentView.findViewById(R.id.scKomiB)).setText("");
            ((TextView) contentView.findViewById(R.id.scKomiW))
                    .setText(String.format(java.util.Locale.US,"%.1f", whiteKomi));
        }
        else if(blackKomi > 0) {
            ((TextView) contentView.findViewById(R.id.scKomiB))
                    .setText(String.format(java.util.Locale.US,"%.1f", blackKomi));
            ((TextView) contentView.findViewById(R.id.scKomiW)).setText("");
        }
        else {
            ((TextView) contentView.findViewById(R.id.scKomiB)).setText("");
            ((TextView) contentView.findViewById(R.id.scKomiW)).setText("");
        }
        ((TextView) contentView.findViewById(R.id.scTotalB))
                .setText(String.format(java.util.Locale.US,"%.1f", blackKomi + game.board.blackTerritory
                + game.board.blackCaptures + 2 * game.board.blackDead)
        );

        ((TextView) contentView.findViewById(R.id.scTotalW))
                .setText(String.format(java.util.Locale.US,"%.1f", whiteKomi + game.board.whiteTerritory
                + game.board.whiteCaptures + 2 * game.board.whiteDead)
        );

        // alert dlg
        builder.setIcon(R.drawable.help_logo);
        builder.setTitle(getColoredHtml(R.string.score_title));

        // set the custom layout
        builder.setView(contentView);

        // With a listener the dialog gets the action button plus a cancel button; without one, a
        // single button that only closes it.
        if(OnClickListener != null) {
            builder.setPositiveButton(getString(btnLabelId), OnClickListener);
            builder.setNegativeButton(getString(R.string.btn_cancel), null);
        }
        else {
            builder.setPositiveButton(getString(btnLabelId), null);
        }

        // show alert
        AlertDialog dialog = builder.show();
        // Styling must follow show, since the buttons exist only after that.
        AppBWGo.styleDialog(dialog);
    }
}
