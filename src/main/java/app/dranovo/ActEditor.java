/*
 * Hosts the board editor for one stored game record, tying a board view, a move slider, a comment
 * box, a status bar and an optional bot panel to the same GameRecord. onStart loads the record and
 * the tool saved for the id in the EDT_SGF_ID preference, applies the display preferences and
 * reconnects any bot whose category was saved for that id. onPause writes the record, any pending
 * comment and the tool back. The int field mode selects the board tool through setMode, and
 * refreshUi and refreshStatus redraw the panels from mode and the current node after each step or
 * edit. Bot tools use mode values from 100 upward, taken from the ids the tool picker hands out as
 * bots attach.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

public class ActEditor extends AppCompatActivity
{
    /**
     * Android colour matrix that maps each red, green and blue channel to 255 minus its value and
     * keeps alpha, so a white pixel becomes black; onPrepareOptionsMenu applies it to the tool
     * icon.
     */
    private static final float invertColorMatrix[] = {
            -1f, 0, 0, 0, 255 ,
            0, -1f, 0, 0, 255 ,
            0, 0, -1f, 0, 255 ,
            0, 0, 0, 1f,   0 };

    private static final ColorMatrixColorFilter invertColorFilter = new ColorMatrixColorFilter(invertColorMatrix);

    /**
     * Record being edited. loadGame sets it, and most methods below dereference it without a null
     * check, so loadGame has to run before them.
     */
    GameRecord game = null;
    /**
     * Key under which the record, its tool and its bot category are loaded and saved; read from
     * the EDT_SGF_ID preference and may be null.
     */
    String sgfId = null;

    private ScrollView commentScroll = null;
    private EditText commentEdit = null;

    private GobanView goban;

    private TextView nextTurnLabel, capBlackText, capWhiteText, moveNoScoreText;
    private ImageView capBlackPic, capWhitePic;
    private ImageView turnBlackPic, turnWhitePic;
    private Button storeScoreButton;

    private View editorLayout = null;

    private boolean useVolButtons = true;
    private boolean switchVolButtons = false;

    /**
     * True while the comment box holds text not yet written to a node; each commit path writes the
     * box's text to property C and then clears the flag.
     */
    protected boolean commentDirty = false;
    // The node whose comment the box shows, so that a pending edit goes to it after a step away.
    private SgfNode commentNode = null;

    /**
     * Current tool: -1 until setMode first runs, 1 to 16 for the board tools installed in setMode,
     * and 100 or more for a bot. refreshUi, refreshStatus and the menu all read it to decide what
     * to show.
     */
    private int mode = -1;

    private ViewPagerVcrSlider vcrSlider;
    private SwipeRefreshLayout refreshLayout;
    private ToolPickerView toolMenuHelper;
    private TbxViewBot botView;

    /**
     * The bot attached to this record, or null; only setMode, attachBot and releaseBot assign it.
     */
    LocalGame bot = null;
    private LocalGame.GameListener botListener = null;

    /**
     * Reads the display and input preferences and pushes them to the board and the window. It
     * calls game.board.markDirty, so game must already be loaded; onStart calls loadGame first,
     * and onActivityResult calls this again after request code 1.
     */
    private void loadSettings()
    {
        SharedPreferences prefs = AppBWGo.getPrefs();

        useVolButtons = prefs.getBoolean("useVolButtons", true);
        switchVolButtons = prefs.getBoolean("switchVolButtons", false);

        boolean fullScreen = prefs.getBoolean("fullScreen", false);
        boolean vcrBottom = prefs.getBoolean("vcrBottom", false);
        boolean showLastMv = prefs.getBoolean("showLastMove", true);
        boolean showLastPl = prefs.getBoolean("showLastSetup", false);
        boolean showCoords = prefs.getBoolean("showCoords", false);
        boolean markers3D = prefs.getBoolean("stones3D", true);
        boolean kayaGoban = prefs.getBoolean("gobanKaya", true);
        // The hint size is stored as a string; a null value falls back to "5" before it is parsed
        // for setHintSize.
        String numMoves = prefs.getString("hintSize", "5");
        String onOffs = prefs.getString("numOptions", "000");
        // A missing value, or one shorter than three characters, falls back to "000" before it
        // reaches setMoveNumbering.
        if (onOffs == null || onOffs.length() < 3)
        onOffs = "000";
        int varMode = prefs.getInt("showVars", 0);

        goban.setResources(getResources(), markers3D, kayaGoban);

        goban.setShowLastMove(showLastMv);
        goban.setShowSetupMarkers(showLastPl);
        goban.setShowCoords(showCoords);
        game.board.markDirty();

        if (numMoves == null)
        numMoves = "5";

        goban.setHintSize(Integer.parseInt(numMoves));

        goban.invalidate();
        goban.setMoveNumbering(onOffs);
        goban.setBranchMode(varMode);

        // The two window flags are always set as an opposite pair, so turning the preference off
        // after it was on leaves no fullscreen flag behind.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // in portrait the view re-added last ends up at the bottom
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // With vcrBottom set, the slider is re-added last and so sits below the comment box;
            // otherwise the comment box is re-added last and sits below the slider.
            LinearLayout layout = (LinearLayout) editorLayout;
            if (vcrBottom) {
                layout.removeView(vcrSlider);
                layout.addView(vcrSlider);
            } else {
                layout.removeView(commentScroll);
                layout.addView(commentScroll);
            }
        }
        editorLayout.requestLayout();

        AppBWGo.instance.loadSoundSettings();
    }

    /**
     * Paints the editor's views from the app theme. When the theme reports isReversed, the black
     * and white stone bitmaps trade places, so turnBlackPic then shows the white stone; all four
     * stone pictures pass through the theme's full filter.
     */
    private void updateColors()
    {
        editorLayout.setBackgroundColor(AppBWGo.instance.theme.getBaseColor());
        capBlackText.setTextColor(AppBWGo.instance.theme.getLightColor());
        capWhiteText.setTextColor(AppBWGo.instance.theme.getLightColor());
        nextTurnLabel.setTextColor(AppBWGo.instance.theme.getLightColor());
        moveNoScoreText.setTextColor(AppBWGo.instance.theme.getLightColor());
        AppBWGo.instance.theme.tintCursor(commentEdit);
        storeScoreButton.setTextColor(AppBWGo.instance.theme.getLightColor());
        ViewCompat.setBackgroundTintList(storeScoreButton, ColorStateList.valueOf(AppBWGo.instance.theme.getDimColor()));
        findViewById(R.id.horzLine0).setBackgroundColor(AppBWGo.instance.theme.getDimmerColor());
        View horzLine1 = findViewById(R.id.horzLine1);
        // horzLine1 is looked up with a null check, so a layout without that view is simply
        // skipped.
        if (horzLine1 != null)
            horzLine1.setBackgroundColor(AppBWGo.instance.theme.getDarkColor());
        botView.resetBitmaps();

        Bitmap btnBlack = BitmapFactory.decodeResource(getResources(), R.drawable.btn_black);
        Bitmap btnWhite = BitmapFactory.decodeResource(getResources(), R.drawable.btn_white);
        turnBlackPic.setImageBitmap(BoardDimmer.applyFilter(AppBWGo.instance.theme.isReversed() ? btnWhite : btnBlack, AppBWGo.instance.theme.getFullFilter()));
        turnWhitePic.setImageBitmap(BoardDimmer.applyFilter(AppBWGo.instance.theme.isReversed() ? btnBlack : btnWhite, AppBWGo.instance.theme.getFullFilter()));
        capBlackPic.setImageBitmap(BoardDimmer.applyFilter(AppBWGo.instance.theme.isReversed() ? btnWhite : btnBlack, AppBWGo.instance.theme.getFullFilter()));
        capWhitePic.setImageBitmap(BoardDimmer.applyFilter(AppBWGo.instance.theme.isReversed() ? btnBlack : btnWhite, AppBWGo.instance.theme.getFullFilter()));
    }

    /**
     * Wires the board's change callback to the slider and status bar, and maps the slider's action
     * codes to record navigation. Each action first restarts the board tool, then moves in the
     * record and calls refreshUi so the panels follow the new node.
     */
    final void setupGobanListeners()
    {
        botView.setBmpW(vcrSlider.vcrView.getBmpW());
        goban.setChangeListener(() -> {
            vcrSlider.vcrView.invalidate();
            // The seek bar follows the record: its max is countMoves and its progress the current
            // moveNumber, so move 37 of a 120-move line puts the thumb at 37 of 120.
            vcrSlider.seekBar.setMax(game.node.countMoves());
            vcrSlider.seekBar.setProgress(game.node.moveNumber);
            refreshStatus();
        });
        vcrSlider.vcrView.setOnActionPickedListener((action, param) -> {
            goban.restartMode();
            switch (action) {
                case 1:
                    ToastHelper.cancelToast();
                    game.undoToMove();
                    refreshUi();
                    break;
                case 2:
                    game.rewind();
                    refreshUi();
                    break;
                case 3:
                    game.goForward();
                    refreshUi();
                    break;
                case 4:
                    ToastHelper.cancelToast();
                    game.goToLastMove();
                    refreshUi();
                    break;
                case 5:
                    // at the root node the buttons switch between games of the collection
                    if (game.node.currentNode == game.node.rootNode) {
                        int gameNo = game.previousGame();
                        // A negative number from previousGame or nextGame means the switch failed
                        // and a toast says so; otherwise showGameInfo toasts the header of the
                        // game now shown.
                        if (gameNo < 0)
                            ToastHelper.showToast(getString(R.string.toast_game_show_error), false, Toast.LENGTH_LONG);
                        else
                            showGameInfo(gameNo);
                    } else {
                        game.goToPreviousSibling();
                    }
                    refreshUi();
                    break;
                case 6:
                    if (game.node.currentNode == game.node.rootNode) {
                        int gameNo = game.nextGame();
                        if (gameNo < 0)
                            ToastHelper.showToast(getString(R.string.toast_game_show_error), false, Toast.LENGTH_LONG);
                        else
                            showGameInfo(gameNo);
                    } else {
                        game.goToNextSibling();
                    }
                    refreshUi();
                    break;
                // Action 7 calls undoMove; refreshUi disables this action while mode is 2.
                case 7:
                    game.undoMove();
                    refreshUi();
                    break;
            }
        });
    }

    /**
     * Loads the record stored under the id, or starts a new GameRecord(19) when none is found. A
     * negative stored tool becomes mode 1 when the record is at its start or the openEditable
     * preference is set, and mode 2 otherwise; a reopened game part-way through with openEditable
     * off thus opens in mode 2. A stored bot tool (100 or more) is not applied here: the field
     * keeps its value until attachBot finds the bot and calls setMode.
     */
    private void loadGame()
    {
        sgfId = AppBWGo.getPrefs().getString("EDT_SGF_ID", null);

        game = AppBWGo.getSettings().loadGame(sgfId);
        if (game == null)
            game = new GameRecord(19);

        vcrSlider.bindModel(game, this);
        goban.setRecord(game);
        botView.setModel(game);

        // This local mode shadows the field; only setMode changes the field.
        int mode = AppBWGo.getSettings().getTool(sgfId);

        if (mode < 0) {
            if (game.isAtStart() || AppBWGo.getPrefs().getBoolean("openEditable", false))
                mode = 1;
            else
                mode = 2;
        }

        if (mode < 100)
            setMode(mode);
    }

    /**
     * Puts the editor into a busy state while a bot works: the bot panel stops taking input, the
     * board gets an idle tool, the swipe spinner runs and the screen stays on. stopLoading
     * reverses each step and hands the board a BotMoveTool built from the current bot field and
     * listener, which is why its callers in setBotActive run it after bot is assigned.
     */
    final void startLoading()
    {
        botView.setInteractive(false);
        goban.setMode(new IdleBoardMode());
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    final void stopLoading()
    {
        botView.setInteractive(true);
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        goban.setMode(new BotMoveTool(bot, botListener));
    }

    /**
     * Toasts the PB and PW root values as "black - white", with Black or White for a missing name;
     * runOnUiThread lets the toast be raised from any thread.
     */
    private void showPlayerNames()
    {
        final String pbName = game.node.rootNode.firstValue("PB");
        final String pwName = game.node.rootNode.firstValue("PW");

        runOnUiThread(() -> ToastHelper.showToast((pbName == null ? "Black" : pbName) + " - " + (pwName == null ? "White" : pwName), false, Toast.LENGTH_LONG));
    }

    /**
     * Writes a pending comment into the current node, then saves the record and the current mode
     * under sgfId. onPause calls this, so the tool in use is the one loadGame finds next time.
     */
    private void saveGame()
    {
        if (commentDirty)
            game.node.currentNode.setProperty("C", commentEdit.getText().toString());
        AppBWGo.getSettings().saveGame(sgfId, game);
        AppBWGo.getSettings().setTool(sgfId, mode);
    }

    /**
     * Shows or hides the panels for the current mode: the bot panel only in bot modes, the
     * store-score button only in modes 3 and 4, and the slider only outside bot and scoring modes.
     * In mode 2 the comment box and slider action 7 are disabled.
     */
    final void refreshUi()
    {
        botView.setVisibility(mode >= 100 ? View.VISIBLE : View.GONE);
        if (mode >= 100)
            botView.invalidate();

        if (mode == 3 || mode == 4)
            storeScoreButton.setVisibility(View.VISIBLE);
        else {
            storeScoreButton.setVisibility(View.GONE);

            if (vcrSlider.vcrView != null)
            {
                vcrSlider.vcrView.setEnabled(7, mode != 2);
                vcrSlider.vcrView.invalidate();
            }
        }

        commentEdit.setEnabled(mode != 2);
        vcrSlider.setVisibility(mode < 100 && mode != 3 && mode != 4 ? View.VISIBLE : View.GONE);

       // Page 1 of the slider is refreshed only while the slider is on screen and showing that
       // page.
       if (vcrSlider.getVisibility() == View.VISIBLE && vcrSlider.getCurrentItem() == 1)
           vcrSlider.refreshView();

       // The keep-screen-on flag set by startLoading is cleared whenever no bot is attached.
       if (bot==null)
           getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

       goban.invalidate();
       refreshStatus();
    }

    /**
     * Rebuilds the status line and the comment box from the current node; refreshUi and the
     * board's change listener both call it, so every step ends here. In modes 3 and 4 the turn and
     * capture views are hidden and the line shows a score instead.
     */
    private void refreshStatus()
    {
        if (mode == 3 || mode == 4)
        {
            nextTurnLabel.setVisibility(View.GONE);
            turnBlackPic.setVisibility(View.GONE);
            turnWhitePic.setVisibility(View.GONE);

            capBlackText.setVisibility(View.GONE);
            capWhiteText.setVisibility(View.GONE);
            capBlackPic.setVisibility(View.GONE);
            capWhitePic.setVisibility(View.GONE);

            if (game.board != null)
            {
                float komi;

                // A missing or unparsable KM value counts as 0 komi.
                try {
                    String komiValue = game.node.rootNode.firstValue("KM");
                    komi = komiValue != null ? Float.parseFloat(komiValue) : 0;
                } catch (NumberFormatException exc) {
                    komi = 0;
                }

                // A positive result favours white. White territory 10, whiteDead 1, white captures
                // 3 and komi 6.5 against black territory 15, blackDead 0 and black captures 2 give
                // 10 + 2 + 3 + 6.5 - 15 - 0 - 2 = 4.5, shown with the white format; -4.5 shows 4.5
                // with the black format, and exactly 0 the jigo text.
                float score = game.board.whiteTerritory + 2 * game.board.whiteDead + game.board.whiteCaptures +
                        komi - game.board.blackTerritory - 2 * game.board.blackDead - game.board.blackCaptures;

                if (score == 0)
                    moveNoScoreText.setText(getString(R.string.score_jigo));
                else if (score > 0)
                    moveNoScoreText.setText(String.format(getString(R.string.score_white_fmt), score));
                else
                    moveNoScoreText.setText(String.format(getString(R.string.score_black_fmt), -score));
            }
        }
        else
        {
            // When isLastMoveBlack returns true the black turn picture is shown, otherwise the
            // white one.
            boolean nextBlack = game.node.isLastMoveBlack();

            nextTurnLabel.setVisibility(View.VISIBLE);
            turnBlackPic.setVisibility(nextBlack ? View.VISIBLE : View.GONE);
            turnWhitePic.setVisibility(!nextBlack ? View.VISIBLE : View.GONE);

            capBlackText.setVisibility(View.VISIBLE);
            capWhiteText.setVisibility(View.VISIBLE);
            capBlackPic.setVisibility(View.VISIBLE);
            capWhitePic.setVisibility(View.VISIBLE);

            // The black count carries a trailing space and Locale.US keeps its digits Western; the
            // white count is plain valueOf.
            capBlackText.setText(String.format(Locale.US, "%d ", game.board.blackCaptures));
            capWhiteText.setText(String.valueOf(game.board.whiteCaptures));

            // A move node uses the pass or the move format, any other node the setup format, each
            // filled with moveNumber.
            String moveNo = game.node.currentNode.isMove() ? String.format(getString(game.node.currentNode.isPass() ? R.string.pass_no_fmt : R.string.move_no_fmt), game.node.moveNumber) : String.format(getString(R.string.setup_no_fmt), game.node.moveNumber);
            moveNoScoreText.setText(moveNo);
        }

        // A pending edit is written to the node it was typed for before the box shows another.
        if (commentDirty && commentNode != null)
            commentNode.setProperty("C", commentEdit.getText().toString());
        String cval = game.node.currentNode.firstValue("C");
        commentEdit.setText(cval);
        commentScroll.scrollTo(0, 0);
        // Cleared after setText, so the text just loaded from the node does not count as an edit.
        commentDirty = false;
        commentNode = game.node.currentNode;
    }

    /**
     * Opens the game info screen for this id with request code 2; onActivityResult acts only on
     * request code 1.
     */
    private void openGameInfo()
    {
        Intent intent = new Intent(this, ActGameInfo.class);
        intent.putExtra("NEW_SGF_ID", sgfId);

        startActivityForResult(intent, 2);
    }

    private void openJosekiView()
    {
        Intent intent = new Intent(this, ActJosekiView.class);
        intent.putExtra("ID", sgfId);

        startActivity(intent);
    }

    /**
     * With a bot already set, the busy state shows first. Each plugin named GOBOT is then passed
     * to attachBot, at once if connected, otherwise from its connect callback, so attachment may
     * finish after onStart has returned.
     */
    private void connectBots()
    {
        if (bot != null) {
            startLoading();
            refreshUi();
        }

        for (Plugin p : AppBWGo.instance.games) {
            if ("GOBOT".equals(p.getName())) {
                if (p.isConnected())
                    attachBot((LocalGame) p);
                else
                    p.connect(connected -> attachBot((LocalGame) connected));
            }
        }
    }

    /**
     * Shows the score popup; only the positive button computes the score into the record and
     * confirms with a toast.
     */
    @SuppressLint("InflateParams")
    protected void onStoreScore()
    {
        AppBWGo.instance.showScorePopup(this, game, R.string.ok, (dlg, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                game.computeScore();
                ToastHelper.showToast(getString(R.string.toast_score_stored), false, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Only request code 1 reloads the preferences; other results are ignored.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
            loadSettings();
    }

    /**
     * Finds the views and installs their listeners. The record is not loaded here, so listeners
     * that reach game rely on onStart having run loadGame first. setDefaultValues with false
     * writes preference defaults only if they were never applied, leaving the user's values
     * intact.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_editor);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        refreshLayout = findViewById(R.id.edtSwipeRefresh);
        // The swipe layout serves only as a busy spinner and stays disabled except while
        // startLoading is in effect.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimaryDark, R.color.colorAccent, R.color.colorPrimaryDark);

        editorLayout = findViewById(R.id.maEditorLayout);
        goban = findViewById(R.id.gobanView1);

        capBlackText = findViewById(R.id.sbCapBlack);
        capWhiteText = findViewById(R.id.sbCapWhite);

        nextTurnLabel = findViewById(R.id.sbNextTurn);
        capBlackPic = findViewById(R.id.sbCapBpic);
        capWhitePic = findViewById(R.id.sbCapWpic);
        moveNoScoreText = findViewById(R.id.sbMoveNoScore);
        turnBlackPic = findViewById(R.id.sbTurnBlack);
        turnWhitePic = findViewById(R.id.sbTurnWhite);

        botView = findViewById(R.id.BotTbxView);

        storeScoreButton = findViewById(R.id.maBtnStoreScore);

        vcrSlider  = findViewById(R.id.vpVcr);
        commentScroll = findViewById(R.id.scComment);
        commentEdit = findViewById(R.id.etComment);
        toolMenuHelper = new ToolPickerView(this);

        vcrSlider.setOnEventListener(new EditorSliderListener(this));
        goban.setTouchDownListener(ToastHelper::cancelToast);

        commentEdit.setOnClickListener(v -> {
            goban.restartMode();
            commentEdit.setCursorVisible(true);
        });

        // Each bot action first re-installs the bot listener. Actions 1 and 2 call reportMove with
        // true and false and no node, 3 asks for status, and 4 undoes a move, resets the bot and
        // sets the panel's side from isLastMoveBlack.
        botView.setOnActionPickedListener((action, param) -> {
            bot.setListener(botListener);
            switch (action) {
                case 1:
                    bot.reportMove(true, null);
                    break;
                case 2:
                    bot.reportMove(false, null);
                    break;
                case 3:
                    bot.requestStatus();
                    break;
                case 4:
                    game.undoMove();
                    bot.reset();
                    botView.setBotBlack(game.node.isLastMoveBlack());
                    refreshUi();
                    break;
            }
        });

        // On losing focus the keyboard is hidden and a pending edit is written to the current
        // node; both steps run only when an InputMethodManager is available.
        commentEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                    if (commentDirty) {
                        game.node.currentNode.setProperty("C", commentEdit.getText().toString());
                        commentDirty = false;
                    }
                }
            }
        });

        commentEdit.addTextChangedListener(new EditorTextWatcher(this));
        storeScoreButton.setOnClickListener(v -> onStoreScore());

        updateColors();
        botListener = new BotMoveCallback(this);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    /**
     * setOptionalIconsVisible is a restricted AppCompat call, hence the annotation; it makes the
     * menu items show their icons when the menu is a MenuBuilder.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_act_editor, menu);

        if (menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);

        return true;
    }

    /**
     * Runs for each inflated view; a menu row whose grandparent is a FrameLayout gets that
     * container painted in the theme's base colour before normal inflation continues.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        if (name.equals("androidx.appcompat.view.menu.ListMenuItemView") && parent.getParent() instanceof FrameLayout) {
            ((View) parent.getParent()).setBackgroundColor(AppBWGo.instance.theme.getBaseColor());
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Volume keys step through the record only when useVolButtons is set; any other key falls
     * through. By default volume up steps back and volume down steps forward.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!useVolButtons)
            return super.onKeyDown(keyCode, event);

        // switchVolButtons swaps which volume key calls stepForward and which calls stepBack.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return switchVolButtons ? vcrSlider.vcrView.stepForward() : vcrSlider.vcrView.stepBack();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return switchVolButtons ? vcrSlider.vcrView.stepBack() : vcrSlider.vcrView.stepForward();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each volume key release calls finishStep when useVolButtons is set, pairing with the step
     * begun in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return useVolButtons ? vcrSlider.vcrView.finishStep() : super.onKeyUp(keyCode, event);

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean playPass = false;

        switch (item.getItemId()) {
            case R.id.action_game_info:
                openGameInfo();
                return true;
            case R.id.action_jodic:
                openJosekiView();
                return true;
            // The picker highlights the current mode and calls setMode with the chosen value.
            case R.id.action_tool:
                toolMenuHelper.setSelected(mode);
                toolMenuHelper.showPicker(this, this::setMode);
                return true;
            case R.id.action_hint:
                // Only a real move in the first child reaches goban.showHint. The end of the
                // line, a pass or a setup node gets a toast instead.
                SgfNode child = game.node.currentNode.firstChild();
                if (child == null) {
                    ToastHelper.showToast(getString(R.string.no_more_moves), true, Toast.LENGTH_SHORT);
                } else if (child.isPass()) {
                    ToastHelper.showToast(getString(R.string.toast_next_move_pass), true, Toast.LENGTH_SHORT);
                } else if (!child.isMove()) {
                    ToastHelper.showToast(getString(R.string.toast_next_move_setup), true, Toast.LENGTH_SHORT);
                } else {
                    goban.showHint();
                }
                return true;
            // In mode 2 with no following node a toast is shown and the break reaches the super
            // call. Otherwise an existing pass child is followed before anything is added, and
            // only outside mode 2 is a new pass played at (-1, -1) for the colour isLastMoveBlack
            // picks. In mode 2 with children but no pass, nothing is added, yet any bot is still
            // told and the UI refreshed.
            case R.id.action_pass:
                child = game.node.currentNode.firstChild();
                if (child == null && mode == 2) {
                    ToastHelper.showToast(getString(R.string.no_more_moves), false, Toast.LENGTH_SHORT);
                    break;
                } else {
                    // replay an existing pass variation before adding a new one
                    for (child = game.node.currentNode.firstChild(); child != null; child = game.node.currentNode.nextSiblingOf(child)) {
                        if (child.isPass()) {
                            playPass = true;
                            game.addNode(child);
                            break;
                        }
                    }

                    if (!playPass && mode != 2) {
                        if (game.node.isLastMoveBlack())
                            game.playBlack(-1, -1);
                        else
                            game.playWhite(-1, -1);
                    }

                    if (bot != null) {
                        bot.setListener(botListener);
                        // The bot is told the colour opposite to the node now current, along with
                        // that node.
                        bot.reportMove(!game.node.currentNode.isBlack(), game.node.currentNode);
                    }
                    refreshUi();
                }
                return true;
            case R.id.action_chg_turn:
                // Changing the turn makes any attached bot ignore its next move first.
                if (bot != null)
                    bot.ignoreNextMove();
                game.setTurn();
                refreshUi();
                String stone = game.node.isLastMoveBlack() ? getString(R.string.black) : getString(R.string.white);
                ToastHelper.showToast(String.format(getString(R.string.toast_switch_player_fmt), stone), false, Toast.LENGTH_SHORT);
                return true;
            case R.id.action_make_main:
                game.node.moveVariationToFront();
                refreshUi();
                ToastHelper.showToast(getString(R.string.toast_promote), false, Toast.LENGTH_SHORT);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause means the record, pending comment and tool are stored whenever the
     * editor leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        goban.restartMode();
        ToastHelper.cancelToast();
        saveGame();
        super.onPause();
    }

    /**
     * Hint shows only in mode 2, pass in modes 1, 2 and bot modes. While mode is still -1 the tool
     * icon is left as inflated; otherwise it shows the bot's picker icon or the board tool's
     * button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.action_hint).setVisible(mode == 2);
        menu.findItem(R.id.action_pass).setVisible(mode == 2 || mode == 1 || mode >= 100);

        if (mode >= 0) {
            MenuItem item = menu.findItem(R.id.action_tool);
            if (mode >= 100)
                item.setIcon(toolMenuHelper.getDrawable(getResources(), mode));
            else
                item.setIcon(ToolPickerView.getButtonResource(mode));
            // mutate gives this icon its own drawable state, so the invert filter does not
            // recolour other users of the same drawable.
            item.getIcon().mutate().setColorFilter(invertColorFilter);
        }

        AppBWGo.tintMenuItem(menu.findItem(R.id.action_game_info));
        AppBWGo.tintMenuItem(menu.findItem(R.id.action_chg_turn));
        AppBWGo.tintMenuItem(menu.findItem(R.id.action_make_main));
        AppBWGo.tintMenuItem(menu.findItem(R.id.action_jodic));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshUi();
    }

    /**
     * loadGame sets game, which loadSettings and connectBots both use, so it runs first;
     * showPlayerNames then toasts the names of the record just loaded.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        loadGame();
        loadSettings();
        connectBots();
        StartupPrompts.prepare(this);
        StartupPrompts.show(this);
        showPlayerNames();
    }

    /**
     * Detaches the bot and releases it with false, which keeps the bot category saved for this id,
     * so the next onStart's connectBots finds that category in attachBot and restores the bot
     * tool.
     */
    @Override
    protected void onStop()
    {
        if (bot != null) {
            bot.setListener(null);
            bot.attach(null, null);
        }
        releaseBot(false);
        goban.invalidateBitmap();
        super.onStop();
    }

    /**
     * Builds a toast with the one-based game number, the DT date after a colon, then the PW and PB
     * names joined by " - " with the white name first, then the RE result.
     */
    private void showGameInfo(int gameNo)
    {
        StringBuilder sb = new StringBuilder(String.format(getString(R.string.game_nr_fmt), gameNo + 1));

        String pb = game.node.rootNode.firstValue("PB");
        String pw = game.node.rootNode.firstValue("PW");
        String date = game.node.rootNode.firstValue("DT");
        String score = game.node.rootNode.firstValue("RE");

        if (date != null) {
            sb.append(": ");
            sb.append(date);
        }

        if (pb != null || pw != null)
            sb.append('\n');

        if (pw != null)
            sb.append(pw);

        if (pw != null && pb != null)
            sb.append(" - ");

        if (pb != null)
            sb.append(pb);

        if (score != null && score.length() > 0) {
            sb.append('\n');

            // "0" or "Draw" shows jigo and "?" unknown. In "B+R" the colour is B, "+" is at index
            // 1 and there are more than two characters, so "R" becomes the resign text in the
            // black format; "W+3.5" gives the by-score text with 3.5 in the white format; "B+"
            // alone or any other shape is appended as written.
            if (score.equalsIgnoreCase("0") || score.equalsIgnoreCase("Draw"))
                sb.append(getString(R.string.score_jigo));
            else if (score.equalsIgnoreCase("?"))
                sb.append(getString(R.string.score_unknown));
            else {
                boolean isBlack = score.charAt(0) == 'B';
                if ((isBlack || score.charAt(0) == 'W') && score.length() > 2 && score.charAt(1) == '+') {
                    score = score.substring(2);
                    if (score.equalsIgnoreCase("R") || score.equalsIgnoreCase("Resign"))
                        score = getString(R.string.score_resign);
                    else if (score.equalsIgnoreCase("T") || score.equalsIgnoreCase("Time"))
                        score = getString(R.string.score_time);
                    else
                        score = getString(R.string.score_by) + " " + score;

                    sb.append(String.format(isBlack ? getString(R.string.score_black_s_fmt) : getString(R.string.score_white_s_fmt), score));
                } else {
                    sb.append(score);
                }
            }
        }

        ToastHelper.showToast(sb.toString(), true, Toast.LENGTH_LONG);
    }

    /**
     * Switches the board tool and the bot for a mode value, then rebuilds the menu so its items
     * and icon follow. Modes 1 to 16 each install one board tool and release any bot, clearing its
     * saved category; a value outside these cases installs no tool.
     */
    void setMode(int mode)
    {
        this.mode = mode;

        // Every mode change resets the board tool, shows the last-move marker and resets the board.
        // Only modes 3 and 4 hide it again.
        goban.restartMode();
        goban.setHideLastMove(false);
        goban.reset();

        // modes from 100 on are bot slots
        if (mode >= 100) {
            final String gameName = toolMenuHelper.getLabel(mode);
            final Plugin bot = AppBWGo.instance.findGame(gameName);

            // A current bot whose category equals the picked label is just reactivated. A
            // different GOBOT plugin replaces it: releaseBot(true) clears the saved category, and
            // setBotActive(false) connects the new bot and saves its category once connected.
            if (this.bot != null && this.bot.getCategory().equals(gameName)) {
                setBotActive(true);
                refreshUi();
            } else if ("GOBOT".equals(bot.getName())) {
                releaseBot(true);
                this.bot = (LocalGame) bot;
                this.bot.setListener(botListener);
                this.bot.attach(this, game);
                setBotActive(false);
                refreshUi();
            }
        } else {
            releaseBot(true);

            switch (mode) {
                case 1:
                    if (vcrSlider.vcrView != null)
                        vcrSlider.vcrView.setEnabled(7, true);
                    goban.setMode(new PlayMoveTool());
                    refreshUi();
                    break;
                case 2:
                    if (vcrSlider.vcrView != null)
                        vcrSlider.vcrView.setEnabled(7, false);
                    goban.setMode(new ReadOnlyTool());
                    refreshUi();
                    break;
                case 3:
                    goban.setHideLastMove(true);
                    goban.setMode(new ScoreEstimateTool());
                    refreshUi();
                    break;
                case 4:
                    goban.setHideLastMove(true);
                    goban.setMode(new FinalScoreTool());
                    refreshUi();
                    break;
                case 5:
                    goban.setMode(new LetterLabelTool());
                    refreshUi();
                    break;
                case 6:
                    goban.setMode(new LowerLetterLabelTool());
                    refreshUi();
                    break;
                case 7:
                    goban.setMode(new NumberLabelTool());
                    refreshUi();
                    break;
                case 8:
                    goban.setMode(new ShapeMarkTool(Mark.MarkType.TRIANGLE));
                    refreshUi();
                    break;
                case 9:
                    goban.setMode(new ShapeMarkTool(Mark.MarkType.SQUARE));
                    refreshUi();
                    break;
                case 10:
                    goban.setMode(new ShapeMarkTool(Mark.MarkType.CIRCLE));
                    refreshUi();
                    break;
                case 11:
                    goban.setMode(new ShapeMarkTool(Mark.MarkType.X));
                    refreshUi();
                    break;
                case 12:
                    goban.setMode(new ClearMarkupTool());
                    refreshUi();
                    break;
                case 13:
                    goban.setMode(new MoveStoneTool());
                    refreshUi();
                    break;
                case 14:
                    goban.setMode(new SetupStoneTool(1));
                    refreshUi();
                    break;
                case 15:
                    goban.setMode(new SetupStoneTool(2));
                    refreshUi();
                    break;
                case 16:
                    goban.setMode(new SetupStoneTool(0));
                    refreshUi();
                    break;
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Resets and detaches any current bot. saveCat true also clears the category stored for this
     * id, so no bot is reattached on the next start; onStop passes false to keep it.
     */
    private void releaseBot(boolean saveCat)
    {
        if (bot != null) {
            bot.reset();
            bot.detach();
            bot = null;
        }

        if (saveCat)
            AppBWGo.getSettings().setBotCategory(sgfId, null);
    }

    /**
     * Receives each GOBOT plugin on start. One whose category matches the one saved for this id
     * becomes the bot: it gets a picker entry, and that entry's id is selected and passed to
     * setMode, which compares this.bot's category with the picker label for that id. Any other
     * GOBOT plugin only gets a picker entry and is detached.
     */
    private void attachBot(LocalGame bot)
    {
        final String category = AppBWGo.getSettings().getBotCategory(sgfId);

        if (bot.getCategory().equals(category)) {
            this.bot = bot;
            this.bot.setListener(botListener);
            this.bot.attach(this, game);
            int id = toolMenuHelper.addBitmap(bot.getIcon(), bot.getBotName(), bot.getCategory());
            toolMenuHelper.setSelected(id);
            setBotActive(true);
            refreshUi();
            setMode(id);
        } else {
            if ("GOBOT".equals(bot.getName()))
                toolMenuHelper.addBitmap(bot.getIcon(), bot.getBotName(), bot.getCategory());
            bot.detach();
        }
    }

    /**
     * With connect true the bot is already connected: the panel gets its name and side from
     * isLastMoveBlack, and the busy state follows bot.isBusy. With false it shows busy, connects,
     * and in the callback toasts, stores the bot category for this id and leaves the busy state.
     */
    private void setBotActive(boolean connect)
    {
        if (connect) {
            botView.setBotName(bot.getBotName());
            botView.setBotBlack(game.node.isLastMoveBlack());

            if (bot.isBusy())
                startLoading();
            else
                stopLoading();
        } else {
            startLoading();
            refreshUi();
            bot.connect(connected -> {
                ToastHelper.showToast(String.format(getString(R.string.toast_bot_fmt), bot.getBotName()), false, Toast.LENGTH_SHORT);
                botView.setBotName(bot.getBotName());
                AppBWGo.getSettings().setBotCategory(sgfId, bot.getCategory());
                botView.setBotBlack(game.node.isLastMoveBlack());
                stopLoading();
                refreshUi();
            });
        }
    }
}
