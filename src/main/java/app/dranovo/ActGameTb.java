/*
 * Runs a screen for online go games whose ids arrive as a comma list in the intent. It loads each
 * game's SGF from a server plugin and lets the user browse it with VCR controls, play a move or
 * pass, comment, resign, skip ahead, or estimate and submit a score. loadGame creates the
 * OnlineGame plugin, and its message listener replaces gameTree through loadTree, then picks play
 * mode (1) or score-estimate mode (2) through confirmScoring. refreshUi redraws the board tool,
 * score bar, VCR slider, comment box and menu from the shared fields mode, waitingForServer,
 * scoreFinal and currentMoveNo, so handlers set those fields first and then call refreshUi.
 * onPause writes state to the "persist_tb" preferences, and onCreate reads it back when the
 * intent's "N" extra is nonzero; the plugin is detached in onStop and recreated in onStart.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Locale;

/**
 * Implements MoveNumberListener so loadTree can register the activity on each new record's node;
 * onDestroy unregisters it.
 */
public class ActGameTb extends AppCompatActivity implements GameNavigator.MoveNumberListener
{
    static final int[] scoreFieldMarks = new int[] { 1, 2, 2, 1, 3 };

    /**
     * Server plugin for the current session; it is null from onStop until onStart calls loadGame
     * again.
     */
    OnlineGame game = null;
    /**
     * Record built with size 19 so the goban has a board before any SGF arrives; loadTree swaps in
     * a new object for every loaded game and rebinds goban and vcrSlider to it.
     */
    GameRecord gameTree = new GameRecord(19);
    GobanView goban;
    ViewPagerVcrSlider vcrSlider;
    private ScrollView commentScroll;
    EditText commentEdit;

    private ImageView blackTurnIcon;
    private ImageView whiteTurnIcon;
    private TextView blackCapText;
    private TextView whiteCapText;
    private TextView nextTurnText;
    private ImageView blackCapIcon;
    private ImageView whiteCapIcon;

    private TextView scoreText;
    private Button showScoreButton;

    private ScorePickerView toolDialog;

    /**
     * Ids from the intent's "G" extra split on commas; gameIndex selects the one being played, and
     * skip advances it until it passes the end.
     */
    String[] gameIds = null;
    /**
     * One character per entry of gameIds from the "S" extra; a '1' at the same index marks a game
     * where scoring is proposed.
     */
    private String scoringFlags = null;
    /**
     * Text sent along with a move, setup or resignation; it is reset to null each time a new game
     * is loaded.
     */
    String comment;
    /**
     * Id the server reported with the last loaded SGF, used for the web link and to avoid
     * re-requesting the same game after connecting.
     */
    private String gameId;
    int gameIndex = 0;

    /**
     * Move number of the record's last node as received from the server; positions beyond it are
     * the user's own moves, and VCR buttons 1 and 4 jump back or forward to it.
     */
    int currentMoveNo = 0;
    /**
     * Replacement icons for VCR slots 1 and 4, shown when those buttons jump to currentMoveNo
     * rather than to the start or end.
     */
    private Bitmap prevBitmap;
    private Bitmap nextBitmap;

    /**
     * 1 is play mode and 2 is score-estimate mode; setMode ignores a request for the mode already
     * set.
     */
    private int mode = 1;
    private boolean interactive = false;
    /**
     * True while a server request is outstanding; refreshUi then switches the board to
     * waitingStyle, disables the VCR buttons and comment box, and shows the refresh spinner.
     */
    boolean waitingForServer = false;

    private View mainLayout = null;

    private SwipeRefreshLayout refreshLayout;

    private boolean useVolumeKeys = true;
    private boolean swapVolumeKeys = false;

    /**
     * The board tools are kept as single instances because onPrepareOptionsMenu picks the tool
     * icon by comparing goban.getMode() against them by identity.
     */
    private BoardMode playStyle = new PlayMoveTool();
    private BoardMode waitingStyle = new IdleBoardMode();
    private BoardMode estimateStyle = new ScoreEstimateTool();
    private BoardMode finalScoreStyle = new FinalScoreTool();
    /**
     * Small board image from the plugin; the navigation icon and the server-prefixed settings
     * title are only set once it is non-null.
     */
    private Bitmap navBitmap = null;
    /**
     * Result of confirmScoring for the loaded game: when set, mode 2 at currentMoveNo uses
     * finalScoreStyle and allows submitting marks.
     */
    private boolean scoreFinal = false;
    /**
     * Settings item title captured once, so prefixing the server name on each menu rebuild does
     * not stack prefixes.
     */
    private CharSequence baseTitle = null;
    /**
     * Baseline marks grid: setMode(2) loads it into the board marks, submit compares the board
     * against it with remark, and it is cleared on each game load and after submitMarks.
     */
    int[][] pendingMarks = null ;



    /**
     * Keeps slots 1 and 4 consistent with the actions in setupGobanListeners. Example with
     * currentMoveNo 40: at move 35 on the main line slot 4 shows nextBitmap and jumps to 40; at
     * move 42 slot 1 shows prevBitmap and rewinds to 40; at exactly 40 both slots show their
     * default icons.
     */
    private void updateVcrControls() {
        // VCR controls are shown only in play mode
        boolean vcrVisible = mode == 1;
        vcrSlider.setVisibility(vcrVisible ? View.VISIBLE : View.GONE);
        vcrSlider.refreshView();
        // The score button takes the slider's place outside play mode, so exactly one of the two
        // is visible.
        showScoreButton.setVisibility(vcrVisible ? View.GONE : View.VISIBLE);

        if (vcrVisible) {
            TbxViewVcr vcrViewCopy = vcrSlider.vcrView;
            if (vcrViewCopy != null) {
                vcrViewCopy.setAllEnabled(!waitingForServer);
                if (gameTree.node.moveNumber < currentMoveNo && gameTree.node.isOnMainLine()) {
                    vcrViewCopy.restoreBitmap(1);
                    vcrViewCopy.setItemBitmaps(4, nextBitmap, null);
                } else {
                    if (gameTree.node.moveNumber > currentMoveNo) {
                        vcrViewCopy.setItemBitmaps(1, prevBitmap, null);
                        vcrViewCopy.restoreBitmap(4);
                    } else {
                        vcrViewCopy.restoreBitmap(1);
                        vcrViewCopy.restoreBitmap(4);
                    }
                }
            }
        }
    }

    /**
     * Starts ActGameInfo for a result with request code 1 and the "R" extra set to true.
     */
    private void openGameInfo() {
        Intent infoIntent = new Intent(this, ActGameInfo.class);
        infoIntent.putExtra("R", true);
        // The tree is passed through the storage under the key named in NEW_SGF_ID rather than
        // in the intent.
        AppBWGo.getSettings().saveGame("game_info", gameTree);
        infoIntent.putExtra("NEW_SGF_ID", "game_info");
        startActivityForResult(infoIntent, 1);
    }

    private void openJoseki() {
        Intent infoIntent = new Intent(this, ActJosekiView.class);
        // The joseki screen id is the plugin key followed directly by the current game id, with no
        // separator.
        infoIntent.putExtra("ID", game.getKey() + gameIds[gameIndex]);
        startActivity(infoIntent);
    }

    /**
     * Applies display and key settings to the goban and layout; onCreate runs it after loadGame,
     * so mainLayout, goban and the slider must already be bound.
     */
    private void loadPreferences() {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
        useVolumeKeys = preferenceManager.getBoolean("useVolButtons", true);
        swapVolumeKeys = preferenceManager.getBoolean("switchVolButtons", false);
		boolean bottomIsVcr = preferenceManager.getBoolean("vcrBottom", false);
        boolean showLastMove = preferenceManager.getBoolean("showLastMove", true);
        boolean showLastSetup = preferenceManager.getBoolean("showLastSetup", false);
        boolean showCoords = preferenceManager.getBoolean("showCoords", false);
        boolean drawStones3D = preferenceManager.getBoolean("stones3D", true);
        boolean drawWood = preferenceManager.getBoolean("gobanKaya", true);
        String numberSequenceCfg = preferenceManager.getString("numOptions", "000");
        // A null value is kept as is; a string shorter than three characters falls back to "000".
        if (numberSequenceCfg != null && numberSequenceCfg.length() < 3) {
            numberSequenceCfg = "000";
        }

        int varCursorSize = preferenceManager.getInt("showVars", 0);

        goban.setResources(ActGameTb.this.getResources(), drawStones3D, drawWood);
        goban.setShowLastMove(showLastMove);
        goban.setShowSetupMarkers(showLastSetup);
        goban.setShowCoords(showCoords);
        // The board is marked dirty before invalidate so the next draw uses the new stone and wood
        // resources.
        gameTree.board.markDirty();
        goban.invalidate();
        goban.setMoveNumbering(numberSequenceCfg);
        goban.setBranchMode(varCursorSize);

        AppBWGo.instance.applyFullScreen(this);

        // In portrait the root is a LinearLayout, and removing and re-adding a child puts it last:
        // with vcrBottom the slider ends up at the bottom, otherwise the comment area does.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout rootLayout = (LinearLayout) mainLayout;
            if (bottomIsVcr) {
                rootLayout.removeView(vcrSlider);
                rootLayout.addView(vcrSlider);
            } else {
                rootLayout.removeView(commentScroll);
                rootLayout.addView(commentScroll);
            }
        }

        mainLayout.requestLayout();

        AppBWGo.instance.loadSoundSettings();
    }

    /**
     * Looks up the flag character in scoringFlags at the same index as gameId in gameIds. A '1' flag with
     * supportsScoring() true switches to scoring and returns true; a '1' flag with supportsScoring() false
     * shows a notice and returns false. An unmatched id returns false.
     */
    private boolean confirmScoring() {
        // scoringFlags is read at the same index as gameIds, so it must have at least as many
        // characters as there are ids; a null gameId matches nothing and gives false.
        for (int gameIdx = 0; gameIdx < gameIds.length; gameIdx++) {
            if (gameIds[gameIdx].equals(gameId)) {
                boolean scoringProposed = scoringFlags.charAt(gameIdx) == '1';
                if (scoringProposed && game.supportsScoring()) {
                    // This runs before the caller stores the result in scoreFinal, so setMode
                    // picks the tool from the previous scoreFinal; the caller's later refreshUi
                    // reapplies the style through updateGobanStyle.
                    setMode(2 /* score estimate */);
                    return true;
                }
                if (scoringProposed) {
                    AlertDialog.Builder warnDialog = new AlertDialog.Builder(ActGameTb.this);
                    warnDialog.setMessage(getString(R.string.tb_score_game));
                    warnDialog.setIcon(R.drawable.help_logo);
                    warnDialog.setTitle(R.string.app_name);
                    warnDialog.setNeutralButton(getString(R.string.ok), null);
                    // The dialog closes only through its button, and the message view is looked up
                    // after show() because the dialog's views exist only then.
                    AlertDialog alertDialog = warnDialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                    TextView messageView = alertDialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setGravity(Gravity.CENTER);
                        messageView.setText(R.string.tb_score_game);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Connects goban edits and VCR buttons to the record. After any board change the seek bar
     * range is reset to countMoves() and its position to the current move number before refreshUi.
     */
    final void setupGobanListeners() {
        goban.setChangeListener(() -> {
            vcrSlider.seekBar.setMax(gameTree.node.countMoves());
            vcrSlider.seekBar.setProgress(gameTree.node.moveNumber);
            refreshUi();
        });
        vcrSlider.vcrView.setOnActionPickedListener(new TbxViewVcr.OnActionPickedListener() {
            @Override
            public void onActionPicked(int actionId, boolean longTapped) {
                goban.restartMode();

                switch (actionId) {
                    // Button 1: past the server position it calls rewind until the move number
                    // equals currentMoveNo; otherwise undoToMove is used.
                    case 1:
                        ToastHelper.cancelToast();
                        if (gameTree.node.moveNumber > currentMoveNo) {
                            while (gameTree.node.moveNumber != currentMoveNo) gameTree.rewind();
                        } else {
                            gameTree.undoToMove();
                        }
                        refreshUi();
                        break;
                    case 2: gameTree.rewind(); refreshUi(); break;
                    case 3: gameTree.goForward(); refreshUi(); break;
                    // Button 4 mirrors button 1: behind the server position on the main line it
                    // steps forward until it reaches currentMoveNo, otherwise it goes to the last
                    // move.
                    case 4:
                        ToastHelper.cancelToast();
                        if (gameTree.node.moveNumber < currentMoveNo && gameTree.node.isOnMainLine()) {
                            while (gameTree.node.moveNumber != currentMoveNo) gameTree.goForward();
                        } else {
                            gameTree.goToLastMove();
                        }
                        refreshUi();
                        break;
                    // Buttons 5 and 6 switch between sibling variations and 7 calls undoMove; ids
                    // outside 1 to 7 only restart the goban mode.
                    case 5: gameTree.goToPreviousSibling(); refreshUi(); break;
                    case 6: gameTree.goToNextSibling(); refreshUi(); break;
                    case 7: gameTree.undoMove(); refreshUi(); break;
                }
            }
        });
    }

    /**
     * Reloads the state written by saveState. The SGF is loaded first because parseBoardMarks
     * sizes its grid from the new record's board, and the saved path is applied after loadTree has
     * placed the record at its last move.
     */
    private void restoreState() {
        SharedPreferences preferences = getSharedPreferences("persist_tb", Context.MODE_PRIVATE);
        String sgfTreeText = preferences.getString("S", null);

        loadTree(sgfTreeText);
        comment = preferences.getString("M", null);
        gameId = preferences.getString("I", null);
        gameIndex = preferences.getInt("G", 0);
        scoreFinal = preferences.getBoolean("R", false);
        String gameIdList = preferences.getString("A", "");
        if (gameIdList == null) gameIdList = "";

        // An empty list string splits into a single empty id.
        gameIds = gameIdList.split(",");
        mode = preferences.getInt("U", 1);

        pendingMarks = parseBoardMarks(preferences.getString("0", null));

        setMode(mode);


        if (gameTree != null) {
            String srcPathString = preferences.getString("F", null);
            gameTree.source = srcPathString;
            String currentPathString = preferences.getString("L", null);
            if (currentPathString != null) {
                // An SgfException here is ignored; the saved board marks are then not applied and
                // restore goes on.
                try {
                    gameTree.goToPath(currentPathString);
                    // Saved board marks are only restored in score-estimate mode, and the
                    // marked-stone counts are rebuilt from them.
                    if (mode == 2 /* score estimate */) {
                        String gameScoreBytes = preferences.getString("T", null);
                        gameTree.board.marks = parseBoardMarks(gameScoreBytes);
                        gameTree.board.countMarkedStones();
                    }
                } catch (SgfException e) {
                }
            }
        }

        if (gameTree != null) {
            // The saved server position overrides the value loadTree set; without a saved value
            // the current node's move number is used.
            currentMoveNo = preferences.getInt("C", gameTree.node.moveNumber);
        }
    }

    /**
     * Tapping the comment shows its cursor and restarts the goban mode, losing focus hides the
     * soft keyboard, and typed text goes through a CommentWatcher bound to this activity. The
     * score button opens the score popup with only an OK button.
     */
    private void setupCommentListeners() {
        commentEdit.setOnClickListener(v -> {
            goban.restartMode();
            commentEdit.setCursorVisible(true);
        });
        commentEdit.setOnFocusChangeListener((v, focused) -> {
            if (!focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            }

        });
        commentEdit.addTextChangedListener(new CommentWatcher(this));

        showScoreButton.setOnClickListener(v -> showSubmitDialog(false));
    }

    /**
     * Shows one player's name and rank in a long toast, read from the root node. With interactive
     * set, isLastMoveBlack() true selects White's PW and WR; without it the choice is reversed. A
     * handicap is appended, so rank 3d with HA 2 shows as "3d - H2".
     */
    private void showPlayerInfo() {
        boolean playBlack = (interactive && gameTree.node.isLastMoveBlack()) || (!interactive && !gameTree.node.isLastMoveBlack());
        String heroName = gameTree.node.rootNode.firstValue(playBlack ? "PW" : "PB");
        String heroRank = gameTree.node.rootNode.firstValue(playBlack ? "WR" : "BR");
        String handicap = gameTree.node.rootNode.firstValue("HA");
        if (handicap != null && handicap.length() > 0) {
            heroRank += " - H" + handicap;
        }
        ToastHelper.showToast(heroName + " - " + heroRank, false, Toast.LENGTH_LONG);
    }

    /**
     * Writes every restorable field to "persist_tb"; null mark grids are stored as null, and the
     * id list is joined with commas so restoreState can split it. apply() writes asynchronously.
     */
    private void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences("persist_tb", Context.MODE_PRIVATE).edit();
        editor.putString("S", gameTree.toSgf());
        editor.putString("F", gameTree.source);
        editor.putInt("U", mode);
        editor.putString("L", gameTree.getPath());
        editor.putString("M", comment);
        editor.putString("I", gameId);
        editor.putString("A", TextUtils.join(",", gameIds));
        editor.putInt("C", currentMoveNo);
        editor.putInt("G", gameIndex);
        editor.putString("T", encodeBoardMarks(gameTree.board.marks));
        editor.putString("0", encodeBoardMarks(pendingMarks));
        editor.putBoolean("R", scoreFinal);
        editor.apply();
    }

    /**
     * Each step reads mode, waitingForServer, scoreFinal and currentMoveNo, so callers update
     * those fields first; invalidateOptionsMenu leads to onPrepareOptionsMenu rebuilding the menu
     * items.
     */
    final void refreshUi() {
        updateRefreshLayout();
        invalidateOptionsMenu();
        updateScoreViews();
        updateGobanStyle();
        updateVcrControls();
        updateCommentBox();
    }

    /**
     * A mode other than 1 or 2 leaves the goban's current tool in place; last-move marking is
     * hidden outside play mode.
     */
    private void updateGobanStyle() {
        if (waitingForServer) {
            goban.setMode(waitingStyle);
        } else {
            goban.setHideLastMove(mode != 1);
            switch (mode) {
                case 1: goban.setMode(playStyle); break;
                case 2:
                    // The final scoring tool applies only at the server position; browsing to any
                    // other move in mode 2 falls back to the estimate tool.
                    goban.setMode(scoreFinal && gameTree.node.moveNumber == currentMoveNo
                            ? finalScoreStyle : estimateStyle);
                    break;
            }
        }
    }

    /**
     * The comment is editable only when interactive, not waiting, and either a new move is pending
     * past currentMoveNo or the final score view is shown.
     */
    private void updateCommentBox() {
        boolean isScoreStyle = scoreFinal && mode == 2 && gameTree.node.moveNumber == currentMoveNo;
        boolean commentIsEditable = interactive && !waitingForServer
                && (gameTree.node.moveNumber > currentMoveNo || isScoreStyle);
        commentEdit.setHint(null);

        if (commentIsEditable) {
            if (!isScoreStyle || (comment != null && !comment.isEmpty())) {
                // Text is set only while the field is still disabled, so it is filled once on
                // becoming editable and later refreshes don't overwrite what is being typed.
                if (!commentEdit.isEnabled()) {
                    commentEdit.setText(comment);
                }
            } else {
                // In the final score view with no typed comment, the field is left empty and shows
                // the node's existing "C" comment as a hint.
                commentEdit.setText(null);
                commentEdit.setHint(gameTree.node.currentNode.firstValue("C"));
            }
        }
        commentEdit.setEnabled(commentIsEditable);
        if (!commentIsEditable) {
            // Read-only: the node's own comment is displayed and the scroll reset to the top.
            commentEdit.setText(gameTree.node.currentNode.firstValue("C"));
            commentScroll.scrollTo(0, 0);
        }
    }

    private void updateRefreshLayout() {
        // The swipe gesture and spinner are only active while waiting.
        refreshLayout.setEnabled(waitingForServer);
        refreshLayout.setRefreshing(waitingForServer);
    }

    private void updateScoreViews() {
        if (mode == 2 && !waitingForServer) {
            nextTurnText.setVisibility(View.GONE);
            blackTurnIcon.setVisibility(View.GONE);
            whiteTurnIcon.setVisibility(View.GONE);
            blackCapText.setVisibility(View.GONE);
            whiteCapText.setVisibility(View.GONE);
            blackCapIcon.setVisibility(View.GONE);
            whiteCapIcon.setVisibility(View.GONE);

            if (gameTree.board != null) {
                // A missing or unparsable KM counts as zero komi.
                float komi = 0.0f;
                try {
                    String komiStr = gameTree.node.rootNode.firstValue("KM");
                    komi = komiStr != null ? Float.parseFloat(komiStr) : 0.0f;
                } catch (NumberFormatException ignored) {
                }
                // Positive balance means White leads. Example: white territory 30, whiteDead 0,
                // white captures 5 and komi 6.5 against black territory 35, blackDead 1 and black
                // captures 3 give 30+0+5+6.5-35-2-3 = 1.5, shown with the white format; a negative
                // balance is shown negated with the black format, and exactly 0 shows jigo.
                float balance = gameTree.board.whiteTerritory + gameTree.board.whiteDead * 2 + gameTree.board.whiteCaptures + komi
                        - gameTree.board.blackTerritory - gameTree.board.blackDead * 2 - gameTree.board.blackCaptures;

                if (balance == 0.0f) {
                    scoreText.setText(getString(R.string.score_jigo));
                } else if (balance > 0.0f) {
                    scoreText.setText(String.format(getString(R.string.score_white_fmt), balance));
                } else {
                    scoreText.setText(String.format(getString(R.string.score_black_fmt), -balance));
                }
            }
        } else {
            boolean blackToMove = gameTree.node.isLastMoveBlack();

            nextTurnText.setVisibility(View.VISIBLE);
            blackTurnIcon.setVisibility(blackToMove ? View.VISIBLE : View.GONE);
            whiteTurnIcon.setVisibility(blackToMove ? View.GONE : View.VISIBLE);
            blackCapText.setVisibility(View.VISIBLE);
            whiteCapText.setVisibility(View.VISIBLE);
            blackCapIcon.setVisibility(View.VISIBLE);
            whiteCapIcon.setVisibility(View.VISIBLE);

            // Move nodes use the pass or move format and other nodes the setup format, each filled
            // with the current move number.
            final String moveNoText = gameTree.node.currentNode.isMove()
                    ? String.format(getString(
                    gameTree.node.currentNode.isPass() ? R.string.pass_no_fmt : R.string.move_no_fmt
            ), gameTree.node.moveNumber)
                    : String.format(getString(
                    R.string.setup_no_fmt
            ), gameTree.node.moveNumber);
            scoreText.setText(moveNoText);
            // Black's count carries a trailing space, and Locale.US keeps its digits ASCII.
            blackCapText.setText(String.format(Locale.US, "%d ", gameTree.board.blackCaptures));
            whiteCapText.setText(String.valueOf(gameTree.board.whiteCaptures));
        }
    }

    /**
     * Asks for an optional reason; OK sets waitingForServer and redraws before sending the
     * resignation for the current game id, while cancel sends nothing.
     */
    void showResignDialog() {
        AlertDialog.Builder resignDialog = new AlertDialog.Builder(this);
        resignDialog.setIcon(R.drawable.help_logo);
        resignDialog.setMessage(AppBWGo.instance.getColoredHtml(R.string.tb_resign_dlg));
        resignDialog.setTitle(AppBWGo.instance.getColoredHtml(R.string.tb_resign_menu));
        final EditText resReason = new EditText(this);
        resReason.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        resReason.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        resignDialog.setView(resReason);
        resReason.setTextColor(AppBWGo.instance.theme.getLightColor());
        resignDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            String resignMessage = resReason.getText().toString();
            waitingForServer = true;
            refreshUi();

            game.sendResign(gameIds[gameIndex], resignMessage);
        });
        resignDialog.setNegativeButton(getString(R.string.btn_cancel), null);
        AppBWGo.styleDialog(resignDialog.show());
        resReason.requestFocus();
    }

    /**
     * Binds views, themes the status icons and reads the intent: "G" comma ids, "S" scoring flags,
     * "M" interactive, "N" launch flag and "C" plugin name. It then starts fresh or restores saved
     * state, connects the plugin in loadGame and finally applies preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_game_tb);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        refreshLayout = findViewById(R.id.tbSwipeRefresh);
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(
                R.color.colorAccent, R.color.colorPrimaryDark,
                R.color.colorAccent, R.color.colorPrimaryDark
        );

        comment = "";
        mainLayout = findViewById(R.id.tbMainLayout);
        mainLayout.setBackgroundColor(AppBWGo.instance.theme.getBaseColor());

        // The "G" extra must be present, since split is called on it directly.
        gameIds = getIntent().getStringExtra("G").split(",");
        scoringFlags = getIntent().getStringExtra("S");
        gameIndex = 0;

        vcrSlider = findViewById(R.id.vpVcr);
        goban = findViewById(R.id.gobanView1);
        commentScroll = findViewById(R.id.scComment);
        commentEdit = findViewById(R.id.etComment);
        AppBWGo.instance.theme.tintCursor(commentEdit);

        blackTurnIcon = findViewById(R.id.sbTurnBlack);
        whiteTurnIcon = findViewById(R.id.sbTurnWhite);
        Bitmap origB = BitmapFactory.decodeResource(ActGameTb.this.getResources(), R.drawable.btn_black);
        Bitmap origW = BitmapFactory.decodeResource(ActGameTb.this.getResources(), R.drawable.btn_white);
        // With a reversed theme the black and white bitmaps swap places in the turn and capture
        // icons.
        blackTurnIcon.setImageBitmap(BoardDimmer.applyFilter(
                AppBWGo.instance.theme.isReversed() ? origW : origB,
                AppBWGo.instance.theme.getFullFilter()
        ));
        whiteTurnIcon.setImageBitmap(BoardDimmer.applyFilter(
                AppBWGo.instance.theme.isReversed() ? origB : origW,
                AppBWGo.instance.theme.getFullFilter()
        ));
        blackCapText = findViewById(R.id.sbCapBlack);
        blackCapText.setTextColor(AppBWGo.instance.theme.getLightColor());
        whiteCapText = findViewById(R.id.sbCapWhite);
        whiteCapText.setTextColor(AppBWGo.instance.theme.getLightColor());
        scoreText = findViewById(R.id.sbMoveNoScore);
        scoreText.setTextColor(AppBWGo.instance.theme.getLightColor());
        nextTurnText = findViewById(R.id.sbNextTurn);
        nextTurnText.setTextColor(AppBWGo.instance.theme.getLightColor());
        blackCapIcon = findViewById(R.id.sbCapBpic);
        whiteCapIcon = findViewById(R.id.sbCapWpic);
        blackCapIcon.setImageBitmap(BoardDimmer.applyFilter(
                AppBWGo.instance.theme.isReversed() ? origW : origB, AppBWGo.instance.theme.getFullFilter()
        ));
        whiteCapIcon.setImageBitmap(BoardDimmer.applyFilter(
                AppBWGo.instance.theme.isReversed() ? origB : origW, AppBWGo.instance.theme.getFullFilter()
        ));
        showScoreButton = findViewById(R.id.maBtnShowScore);
        showScoreButton.setTextColor(AppBWGo.instance.theme.getLightColor());

        ViewCompat.setBackgroundTintList(showScoreButton, ColorStateList.valueOf(
                AppBWGo.instance.theme.getDimColor()
        ));
        prevBitmap = BitmapFactory.decodeResource(ActGameTb.this.getResources(), R.drawable.btn_bwd_tb);
        nextBitmap = BitmapFactory.decodeResource(ActGameTb.this.getResources(), R.drawable.btn_fwd_tb);

        toolDialog = new ScorePickerView(this);

        findViewById(R.id.horzLine0).setBackgroundColor(AppBWGo.instance.theme.getDimmerColor());
        View line1 = findViewById(R.id.horzLine1);
        if (line1 != null) {
            line1.setBackgroundColor(AppBWGo.instance.theme.getLightColor());
        }

        // Without the "M" extra the screen is read-only: no submit item and no editable comment.
        interactive = getIntent().getBooleanExtra("M", false);

        goban.setHideMarks(true);
        waitingForServer = false;

        vcrSlider.setOnEventListener(new TabSlideListener(this));
        setupCommentListeners();

        // N is 0 on the first launch; it is then set to 1 in this intent so a later onCreate with
        // the same intent restores from preferences instead of starting fresh.
        boolean launchAsNew = getIntent().getIntExtra("N", 0) == 0;

        // The goban gets the record before restoreState or loadGame, either of which may replace
        // it through loadTree.
        goban.setRecord(gameTree);
        commentEdit.setEnabled(false);
        if (launchAsNew) {
            getIntent().putExtra("N", 1);
        } else {
            restoreState();
        }

        // With launchAsNew the connect callback requests the current game from the server;
        // otherwise it keeps the restored record.
        loadGame(launchAsNew);
        loadPreferences();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_game_tb, menu);
        // Shows icons next to overflow items; MenuBuilder is a restricted API, hence the lint
        // suppression.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attributeSet) {
        // While an overflow menu row is inflated, the container around it is painted with the
        // theme's base colour.
        if (name.equals("androidx.appcompat.view.menu.ListMenuItemView")) {
            if (parent.getParent() instanceof FrameLayout) {
                View parentView = (View) parent.getParent();
                parentView.setBackgroundColor(AppBWGo.instance.theme.getBaseColor());
            }
        }
        return super.onCreateView(parent, name, context, attributeSet);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the activity from the record's move notifications before destruction.
        gameTree.node.setMoveListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (useVolumeKeys) {
            switch (keyCode) {
                // By default volume up steps back and volume down calls stepForward(); the swap setting
                // reverses them. The return value decides whether the key is consumed.
                case KeyEvent.KEYCODE_VOLUME_UP: return swapVolumeKeys ? vcrSlider.vcrView.stepForward() : vcrSlider.vcrView.stepBack();
                case KeyEvent.KEYCODE_VOLUME_DOWN: return swapVolumeKeys ? vcrSlider.vcrView.stepBack() : vcrSlider.vcrView.stepForward();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With volume keys enabled the release finishes the step and its result decides whether
        // the key is consumed; when disabled, the case falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (useVolumeKeys) return vcrSlider.vcrView.finishStep();
            default: return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean existingPass;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Opens the game in a browser: the plugin key is the fallback, and with a known gameId
            // the plugin's URL pattern is formatted with it.
            case R.id.action_nav_tbgame:
                String url = game.getKey();
                if (gameId != null && gameId.length() > 0) {
                    url = String.format(game.getUrl(), gameId);
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            case R.id.action_settings_tb:
                game.requestSettings();
                return true;
            // The picker starts on the current mode, is told whether the final scoring tool
            // applies here, and calls setMode with the choice.
            case R.id.action_tool:
                toolDialog.setSelected(mode);
                toolDialog.setScoreFinal(scoreFinal && gameTree.node.moveNumber == currentMoveNo);
                toolDialog.showPicker(this, this::setMode);
                return true;
            case R.id.action_jodic:
                openJoseki();
                return true;
            case R.id.action_game_info:
                openGameInfo();
                return true;
            case R.id.action_submit:
                // During final scoring, remark returns the points whose marks differ from
                // pendingMarks. No change asks for confirmation and then submits null; any change
                // is sent straight away as that list.
                if (scoreFinal && mode == 2 /* score estimate */) {
                    List<int[]> deltaMap = gameTree.board.remark(pendingMarks);
                    if (deltaMap.size() == 0) {
                        showSubmitDialog(true);
                    } else {
                        submitMarks(deltaMap);
                    }
                } else {
                    // Otherwise the typed comment is stored as the node's C property and the
                    // current node is sent as the move.
                    String p_gameId = gameIds[gameIndex];
                    SgfNode moveNode = gameTree.node.currentNode;
                    String p_comment = comment;
                    if (p_comment != null) {
                        moveNode.setProperty("C", p_comment);
                    }
                    waitingForServer = true;
                    refreshUi();

                    game.sendMove(p_gameId, moveNode, comment);
                }
                // Redraws once more after either branch so the menu and board reflect the new
                // state.
                refreshUi();
                return true;
            case R.id.action_resign:
                showResignDialog();
                return true;
            case R.id.action_skip:
                // Skipping past the last id closes the screen; otherwise the next game is
                // requested and the screen waits for it.
                gameIndex++;
                if (gameIndex >= gameIds.length) {
                    finish();
                } else {
                    waitingForServer = true;
                    refreshUi();
                    game.requestGame(gameIds[gameIndex]);
                }
                return true;
            case R.id.action_pass:
                // A pass already among the current node's children is reused through addNode, so a
                // second pass variation isn't created; otherwise a pass at (-1,-1) is played for
                // the side chosen by isLastMoveBlack().
                existingPass = false;
                for (SgfNode nextNode = gameTree.node.currentNode.firstChild();
                     nextNode != null; nextNode = gameTree.node.currentNode.nextSiblingOf(nextNode)) {
                    if (nextNode.isPass()) {
                        gameTree.addNode(nextNode);
                        existingPass = true;
                        break;
                    }
                }
                if (!existingPass) {
                    if (gameTree.node.isLastMoveBlack()) {
                        gameTree.playBlack(-1, -1);
                    } else {
                        gameTree.playWhite(-1, -1);
                    }
                }
                refreshUi();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // State is saved on every pause, and restoreState reads it when the activity is recreated
        // with N set.
        saveState();
        ToastHelper.cancelToast();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submitItem = menu.findItem(R.id.action_submit);
        if (submitItem != null) {
            // Submit shows only for interactive games, either in play mode with one new move past
            // currentMoveNo whose parent is on the main line, or in final scoring at the server
            // position. Example: currentMoveNo 40 with the node at 41 and its parent on the main
            // line enables it; at 42 it doesn't.
            boolean isSubmittable = gameTree != null && interactive && (
                mode == 1 && gameTree.node.moveNumber == currentMoveNo + 1 && gameTree.node.isParentOnMainLine() ||
                (scoreFinal && mode == 2 && gameTree.node.moveNumber == currentMoveNo));
            submitItem.setVisible(isSubmittable);
            submitItem.setEnabled(isSubmittable);

            MenuItem skipItem = menu.findItem(R.id.action_skip);
            if (skipItem != null) {
                // When submit is shown, skip moves to the overflow and is tinted; otherwise it
                // sits on the bar with its colour filter cleared.
                skipItem.setShowAsAction(isSubmittable ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (isSubmittable) {
                    AppBWGo.tintMenuItem(skipItem);
                } else {
                    skipItem.getIcon().mutate().setColorFilter(null);
                }
            }
        }
        MenuItem passItem = menu.findItem(R.id.action_pass);
        if (passItem != null) {
            passItem.setVisible(mode == 1);
            passItem.setEnabled(mode == 1);
        }

        AppBWGo.tintMenuItem(menu.findItem(R.id.action_game_info));
        AppBWGo.tintMenuItem(menu.findItem(R.id.action_jodic));
        AppBWGo.tintMenuItem(menu.findItem(R.id.action_resign));
        AppBWGo.tintMenuItem(menu.findItem(R.id.action_settings_tb));

        if (goban != null) {
            MenuItem toolItem = menu.findItem(R.id.action_tool);
            // The tool icon follows the goban's active tool; while waitingStyle is active the
            // previous icon stays.
            if (goban.getMode() == playStyle) {
                toolItem.setIcon(R.drawable.action_play);
            } else if (goban.getMode() == finalScoreStyle) {
                toolItem.setIcon(R.drawable.action_score);
            } else if (goban.getMode() == estimateStyle) {
                toolItem.setIcon(R.drawable.action_score_est);
            }
        }

        if (navBitmap != null) {
            MenuItem navItem = menu.findItem(R.id.action_nav_tbgame);
            navItem.setIcon(new BitmapDrawable(getResources(), navBitmap));
            AppBWGo.tintMenuItem(navItem);

            MenuItem settingsItem = menu.findItem(R.id.action_settings_tb);
            if (settingsItem != null && game != null) {
                if (baseTitle == null) {
                    baseTitle = settingsItem.getTitle();
                }
                settingsItem.setTitle(game.getServerName() + " " + baseTitle);
                AppBWGo.tintMenuItem(settingsItem);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this);
        // Stores the current orientation in the shared static before redrawing.
        SharedState.orientation = getResources().getConfiguration().orientation;
        refreshUi();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After onCreate the plugin already exists, so loadGame runs here only after onStop
        // cleared it, and then with createTree false.
        if (game == null) {
            loadGame(false);
        }
    }

    @Override
    protected void onStop() {
        // The plugin is detached on every stop and recreated in onStart.
        game.detach();
        game = null;
        super.onStop();
    }

    /**
     * Creates and connects the plugin named by the intent's "C" extra. Incoming SGF is applied on
     * the UI thread: the record is loaded, scoring is checked, and either a score is requested
     * while still waiting or play mode resumes with waiting cleared.
     */
    private void loadGame(boolean createTree) {
        game = (OnlineGame) Plugin.create(getIntent().getStringExtra("C"));
        game.setStatusListener(new SubmitResultCallback(ActGameTb.this));
        game.setMessageListener((gameId, error, sgfText) -> {
            // A non-empty error only shows a toast; waitingForServer is left as it was.
            if (error != null && error.length() > 0) {
                ToastHelper.showToast(error, true, Toast.LENGTH_LONG);
            } else {
                ActGameTb.this.gameId = gameId;
                runOnUiThread(() -> {
                    pendingMarks = null;
                    loadTree(sgfText);
                    // confirmScoring may already switch to mode 2; its result becomes scoreFinal
                    // before refreshUi, so the final scoring tool is picked at the server
                    // position.
                    scoreFinal = confirmScoring();
                    if (scoreFinal) {
                        game.requestScore(ActGameTb.this.gameId);
                    } else {
                        setMode(1);
                        waitingForServer = false;
                    }
                    // The previous game's comment is dropped, and the player info toast is shown
                    // for the new game.
                    comment = null;
                    refreshUi();
                    showPlayerInfo();
                });
            }
        });
        // The UI shows the waiting state until the plugin is ready.
        waitingForServer = true;
        refreshUi();
        game.connect(sender -> {
            if (createTree) {
                // A fresh start requests the current game unless the id last loaded already
                // matches it; waitingForServer stays true until the SGF message arrives.
                if (gameId == null || !gameId.equals(gameIds[gameIndex])) {
                    game.requestGame(gameIds[gameIndex]);
                }
            } else {
                // Otherwise the restored record is kept, waiting is cleared and mode is read again
                // from the saved preferences.
                waitingForServer = false;
                mode = getSharedPreferences("persist_tb", Context.MODE_PRIVATE).getInt("U", 1);
                setMode(mode);
            }
            refreshUi();
            // The board image and server name are read from the plugin in the connect callback.
            navBitmap = game.getBoardImageSmall();
            setTitle(game.getServerName());
        });
    }

    /**
     * Reads a row-major string of size*size digit characters, one per point, each minus '0'; a
     * 19-line board needs 361 characters. Null or empty gives null, and the current board size
     * must match the size used when encoding.
     */
    private int[][] parseBoardMarks(String savedFlags) {
        if (savedFlags != null && savedFlags.length() != 0) {
            int[][] parseResult = new int[gameTree.board.size][gameTree.board.size];
            int flagOffset = 0;
            for (int line = 0; line < gameTree.board.size; line++) {
                for (int column = 0; column < gameTree.board.size; column++) {
                    parseResult[line][column] = savedFlags.charAt(flagOffset++) - '0';
                }
            }
            return parseResult;
        }
        return null;
    }

    /**
     * Switches the goban tool for the mode. Entering mode 2 hides last-move marking, picks
     * finalScoreStyle only when scoreFinal is set and the node is at currentMoveNo, and loads
     * pendingMarks into the board with counts refreshed. Codes other than 1 and 2 only store the
     * code and restart the goban.
     */
    void setMode(int modeCode) {
        if (modeCode == mode) return;
        mode = modeCode;
        goban.restartMode();
        goban.setHideLastMove(false);

        switch(modeCode) {
            case 1:
                goban.setMode(playStyle);
                refreshUi();
                break;
            case 2:
                /** score estimate **/
                goban.setHideLastMove(true);
                goban.setMode(scoreFinal && gameTree.node.moveNumber == currentMoveNo ? finalScoreStyle : estimateStyle);

                if (pendingMarks != null) {
                    gameTree.board.marks = AppBWGo.copyGrid(pendingMarks);
                    gameTree.board.countMarkedStones();
                }

                refreshUi();
                break;
        }
    }

    /**
     * On a parse failure a toast shows the message and the previous record, goban binding and
     * currentMoveNo stay unchanged. On success the record is placed at its last move, which
     * becomes currentMoveNo, and the goban and slider are rebound.
     */
    private void loadTree(String sgfSource) {
        try {
            gameTree = new GameRecord(sgfSource);
        } catch (SgfException e) {
            ToastHelper.showToast(e.getMessage(), false, Toast.LENGTH_LONG);
            return;
        }
        gameTree.goToLastMove();
        gameTree.node.setMoveListener(this);
        goban.setRecord(gameTree);
        currentMoveNo = gameTree.node.moveNumber;
        vcrSlider.bindModel(gameTree, this);
    }

    /**
     * The confirming popup's submit button sends the score with no mark changes; the other popup
     * only has OK.
     */
    @SuppressLint("InflateParams")
    private void showSubmitDialog(boolean confirm) {
        if (confirm) {
            AppBWGo.instance.showScorePopup(this, gameTree, R.string.btn_submit, (dialog, which) -> submitMarks(null));
        } else {
            AppBWGo.instance.showScorePopup(this, gameTree, R.string.ok, null);
        }
    }

    /**
     * Sets waiting and redraws before sending; pendingMarks is cleared afterwards, so the next
     * setMode(2) leaves the board's marks as they are.
     */
    private void submitMarks(List<int[]> deltaMarks) {
        waitingForServer = true;
        refreshUi();
        game.sendSetup(gameIds[gameIndex], deltaMarks, comment);
        pendingMarks = null;
    }

    /**
     * Inverse of parseBoardMarks: each cell value v becomes the character '0'+v, row by row, so a
     * cell of 2 is written as '2'; a null grid gives null.
     */
    private String encodeBoardMarks(int[][] flagMap) {
        if (flagMap == null) return null;
        StringBuilder resultBuilder = new StringBuilder();
        for (int lineIdx = 0; lineIdx < gameTree.board.size; lineIdx++) {
            for (int colIdx = 0; colIdx < gameTree.board.size; colIdx++) {
                resultBuilder.append((char) ('0' + flagMap[lineIdx][colIdx]));
            }
        }

        return resultBuilder.toString();
    }

    /**
     * Rebuilds the menu when the record's move number changes, so submit visibility follows the
     * new position.
     */
    @Override
    public void onMoveNumberChanged(int moveNo) {
        invalidateOptionsMenu();
    }
}
