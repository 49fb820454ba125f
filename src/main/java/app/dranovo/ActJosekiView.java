/*
 * Shows a joseki record on a goban that can be mirrored, transposed and color-swapped, with a VCR
 * toolbar and the volume keys for stepping through moves. onCreate binds the views and wires the
 * VCR, goban and comment listeners. It then applies the theme, the preferences and the
 * transformation flags loaded for the branch named by the ID intent extra; onDestroy saves the
 * flags again. updateStatus is the shared refresh after any move or transformation. It redraws the
 * turn icons, move number and capture counts, and rewrites the color and direction words in the
 * node comment through swapLabels to match the current orientation.
 */
package app.dranovo;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class ActJosekiView extends AppCompatActivity
{
	/**
	 * Temporary tokens for swapLabels, one per swapped word, so a single call can swap at most
	 * twelve words; the longest table here uses six.
	 */
	private static final String[] placeholders = { "aaaa","bbbb","cccc","dddd","eeee","ffff","gggg","hhhh","iiii","jjjj","kkkk","llll" };

	private LinearLayout mainLayout;
	TbxViewVcr vcrView;
	private GobanView goban;
	View statusBar;
	private ScrollView commentScroll;
	private TextView capBlackText;
	private TextView capWhiteText;
	private TextView moveNoText;
	private TextView commentText;
	private ImageView blackTurnIcon;
	private ImageView whiteTurnIcon;
	private ImageView blackCapIcon;
	private ImageView whiteCapIcon;
	View horzLine0; 
	private View horzLine1; 

	private boolean useVolButtons = true, switchVolButtons = false;

	private void loadSettings()
    {
		final SharedPreferences prefs = AppBWGo.getPrefs();
		
		useVolButtons = prefs.getBoolean("useVolButtons", true);
		switchVolButtons = prefs.getBoolean("switchVolButtons", false);
		
		boolean vcrBottom = prefs.getBoolean("vcrBottom", false);
		
		boolean showLastMove = prefs.getBoolean("showLastMove", true);
		boolean showLastSetup = prefs.getBoolean("showLastSetup", false);
		boolean showCoords = prefs.getBoolean("showCoords", false);
		boolean stones3D = prefs.getBoolean("stones3D", true);
		boolean gobanKaya = prefs.getBoolean("gobanKaya", true);
		
		goban.setResources(getResources(), stones3D, gobanKaya);
		
		goban.setShowLastMove(showLastMove);
		goban.setShowSetupMarkers(showLastSetup);
		goban.setShowCoords(showCoords);

		// New stone resources and display options show only after the board is marked dirty and
		// the view is redrawn.
		AppBWGo.getJosekiRecord().board.markDirty();
    	goban.invalidate();
		
    	AppBWGo.instance.applyFullScreen(this);
    	

		// Only in portrait is the child order changed. Removing a view and adding it back puts it
		// last in mainLayout, so vcrBottom moves the VCR toolbar to the end; otherwise the comment
		// scroll goes last.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			if (vcrBottom) 
			{
				mainLayout.removeView(vcrView);
				mainLayout.addView(vcrView);
			}
			else
			{
				mainLayout.removeView(commentScroll);
				mainLayout.addView(commentScroll);
			}
		}
		
		mainLayout.requestLayout();
    }
	
	private void applyTheme()
	{
		mainLayout.setBackgroundColor(AppBWGo.instance.theme.getBaseColor());

		AppBWGo.instance.applyTextColors((ViewGroup)statusBar);
		commentText.setTextColor(AppBWGo.instance.theme.getLightColor());
		Bitmap bmpB = BitmapFactory.decodeResource(getResources(), R.drawable.btn_black);
		Bitmap bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.btn_white);

		// A reversed theme swaps the two bitmaps, so the icon for black shows the white stone
		// picture. Each picture also passes through the theme's full filter.
		Bitmap pic = AppBWGo.instance.theme.isReversed() ? bmpW : bmpB;
		pic = BoardDimmer.applyFilter(pic, AppBWGo.instance.theme.getFullFilter());
		blackTurnIcon.setImageBitmap(pic);
		pic = AppBWGo.instance.theme.isReversed() ? bmpB : bmpW;
		pic = BoardDimmer.applyFilter(pic, AppBWGo.instance.theme.getFullFilter());
		whiteTurnIcon.setImageBitmap(pic);
		pic = AppBWGo.instance.theme.isReversed() ? bmpW : bmpB;
		pic = BoardDimmer.applyFilter(pic, AppBWGo.instance.theme.getFullFilter());
		blackCapIcon.setImageBitmap(pic);
		pic = AppBWGo.instance.theme.isReversed() ? bmpB : bmpW;
		pic = BoardDimmer.applyFilter(pic, AppBWGo.instance.theme.getFullFilter());
		whiteCapIcon.setImageBitmap(pic);
		
		horzLine0.setBackgroundColor(AppBWGo.instance.theme.getDimmerColor());
		// horzLine1 is null-checked because findViewById returns null when the current layout has
		// no such view.
		if (horzLine1 != null) 
		{
			horzLine1.setBackgroundColor(AppBWGo.instance.theme.getDimmerColor());
		}
	}
	
	private void setupVcrListener() {
		// The icon number picks the navigation step. goban.restartMode runs first for every pick,
		// and every case ends with refreshBoard.
		vcrView.setOnActionPickedListener((icon, flag) -> {
			goban.restartMode();

			switch(icon) {
				case 1:
					ToastHelper.cancelToast();
					AppBWGo.getJosekiRecord().undoToMove();
					refreshBoard();
					break;

				case 2:
					AppBWGo.getJosekiRecord().rewind();
					refreshBoard();
					break;

				case 3:
					AppBWGo.getJosekiRecord().goForward();
					refreshBoard();
					break;

				case 4:
					ToastHelper.cancelToast();
					AppBWGo.getJosekiRecord().goToLastMove();
					refreshBoard();
					break;

				case 5:
					AppBWGo.getJosekiRecord().goToPreviousSibling();
					refreshBoard();
					break;

				case 6:
					AppBWGo.getJosekiRecord().goToNextSibling();
					refreshBoard();
					break;

				case 7:
					// Play the first pass (tenuki) child of the current node
					for (SgfNode c = AppBWGo.getJosekiRecord().node.currentNode.firstChild(); c != null; c = AppBWGo.getJosekiRecord().node.currentNode.nextSiblingOf(c)) {
						if (c.isPass()) {
							AppBWGo.getJosekiRecord().addNode(c);
							break;
						}
					}
					// If no child is a pass, the loop adds nothing and this only redraws the same
					// node; icon 7 gets the tenuki bitmap in onCreate.
					refreshBoard();
					break;
			}
		});
	}

	// Flags string: flip horizontal, flip vertical, transpose, color swap
	private void syncFlagsFromSgf() {
		// The stored string needs at least four characters. A goban setting is toggled only when
		// it differs from its character, so the view matches the stored state whatever it was
		// before; e.g. "1001" leaves flip horizontal and color swap on and the other two off.
		String flagsStr = AppBWGo.getSettings().loadBranch(getIntent().getStringExtra("ID"), AppBWGo.getJosekiRecord());
		if (((flagsStr.charAt(0) == '1') != goban.isFlipH())) goban.toggleFlipH();
		if (((flagsStr.charAt(1) == '1') != goban.isFlipV())) goban.toggleFlipV();
		if (((flagsStr.charAt(2) == '1') != goban.isTransposed())) goban.toggleTranspose();
		if (((flagsStr.charAt(3) == '1') != goban.isColorSwapped())) goban.toggleColorSwap();
		updateStatus();
	}

	private void saveFlagsToSgf() {
		// The first operand is a String, so the following char operands are appended as
		// characters; starting with a char would add their int codes instead. All flags off gives
		// "0000".
		String flagsStr = (goban.isFlipH() ? "1" : "0") +
				(goban.isFlipV() ? '1' : '0') +
				(goban.isTransposed() ? '1' : '0') +
				(goban.isColorSwapped() ? '1' : '0');
		AppBWGo.getSettings().saveBranch(getIntent().getStringExtra("ID"), AppBWGo.getJosekiRecord(), flagsStr);
	}

	private void refreshBoard() 
	{
		goban.invalidate();
		updateStatus();
	}

	private void updateStatus() 
	{
		// With color swap, the color of the last move is inverted for display, and the two capture
		// counts below are exchanged.
		boolean isBlack = AppBWGo.getJosekiRecord().node.isLastMoveBlack();
		boolean cSwap = goban.isColorSwapped();
		boolean fH = goban.isFlipH();
		boolean fV = goban.isFlipV();
		boolean fD = goban.isTransposed();
		if (cSwap) isBlack = !isBlack;

		blackTurnIcon.setVisibility(isBlack ? View.VISIBLE : View.GONE);
		whiteTurnIcon.setVisibility(isBlack ? View.GONE : View.VISIBLE);

		// The root shows no number. A pass uses the tenuki format, any other move the move format,
		// and a non-move node the setup format, all filled with the record's moveNumber.
		if (AppBWGo.getJosekiRecord().node.currentNode == AppBWGo.getJosekiRecord().node.rootNode) {
			moveNoText.setText("");
		} else {
			String moveNoStr = AppBWGo.getJosekiRecord().node.currentNode.isMove()
					? String.format(getString(AppBWGo.getJosekiRecord().node.currentNode.isPass() ? R.string.tenuki_no_fmt : R.string.move_no_fmt), AppBWGo.getJosekiRecord().node.moveNumber)
					: String.format(getString(R.string.setup_no_fmt), AppBWGo.getJosekiRecord().node.moveNumber);
			moveNoText.setText(moveNoStr);
			moveNoText.setTypeface(null, Typeface.NORMAL);
		}

		capBlackText.setText(String.format(Locale.US,"%d ", cSwap ? AppBWGo.getJosekiRecord().board.whiteCaptures : AppBWGo.getJosekiRecord().board.blackCaptures));
		capWhiteText.setText(String.valueOf(cSwap ? AppBWGo.getJosekiRecord().board.blackCaptures : AppBWGo.getJosekiRecord().board.whiteCaptures));

		// Adjust color and direction words in the comment to the current board orientation
		String comment = AppBWGo.getJosekiRecord().node.currentNode.firstValue("C");
		if (comment != null) {

			// One word table is picked for each of the sixteen combinations of color swap and the
			// three flags; with color swap the tables also exchange Black and White. Matching is
			// case-sensitive and works on substrings, so "Left" stays unchanged while "left"
			// inside a longer word is replaced. For example, with only color swap on, "Black takes
			// the top" becomes "White takes the top".
			if (cSwap) {

				if (fH) {
					if (fV) {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "Black", "White", "left", "right", "top", "bottom"},
									new String[]{ "White", "Black",   "top", "bottom", "left", "right"});
						} else {
							comment = swapLabels(comment, new String[]{ "Black", "White", "left", "right", "top", "bottom"},
									new String[]{ "White", "Black",   "right", "left", "bottom", "top"});
						}
					} else {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "Black", "White", "left", "right", "top", "bottom"},
									new String[]{ "White", "Black",   "bottom", "top", "left", "right"});
						} else {
							comment = swapLabels(comment, new String[]{ "Black", "White", "left", "right" },
									new String[]{ "White", "Black",   "right", "left" });
						}
					}
				} else {
					if (fV) {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "Black", "White", "left", "right", "top", "bottom" },
									new String[]{ "White", "Black",   "top", "bottom", "right", "left" });
						} else {
							comment = swapLabels(comment, new String[]{ "Black", "White", "top", "bottom" },
									new String[]{ "White", "Black",   "bottom", "top" });
						}

					} else {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "Black", "White", "left", "right", "top", "bottom" },
									new String[]{ "White", "Black",   "bottom", "top", "right", "left" });
						} else {
							comment = swapLabels(comment, new String[]{ "Black",   "White"   },
									new String[]{ "White",   "Black"   });
						}
					}
				}

			} else {

				if (fH) {
					if (fV) {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "left", "right", "top", "bottom" },
									new String[]{ "top", "bottom",   "left", "right" });
						} else {
							comment = swapLabels(comment, new String[]{ "left", "right", "top", "bottom" },
									new String[]{ "right", "left",   "bottom", "top" });
						}
					} else {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "left", "right", "top", "bottom" },
									new String[]{ "bottom", "top",   "left", "right" });
						} else {
							comment = swapLabels(comment, new String[]{ "left", "right" },
									new String[]{ "right", "left" });
						}
					}
				} else {
					if (fV) {
						if (fD) {
							comment = swapLabels(comment, new String[]{ "left", "right", "top", "bottom" },
									new String[]{ "top", "bottom",   "right", "left" });
						} else {
							comment = swapLabels(comment, new String[]{ "top", "bottom" },
									new String[]{ "bottom", "top" });
						}

					} else {
						// Transpose alone maps left to bottom, right to top, top to right and
						// bottom to left. With no transformation and no color swap, no branch runs
						// and the comment is shown as stored.
						if (fD) {
							comment = swapLabels(comment, new String[]{ "left", "right", "top", "bottom" },
									new String[]{ "bottom", "top",   "right", "left" });
						}
					}
				}
			}
		}

		commentText.setText(comment);
		// The scroll resets to the top for each node, and invalidateOptionsMenu makes
		// onPrepareOptionsMenu pick the diagonal icon again after a transpose.
		commentScroll.scrollTo(0,0);
		
		invalidateOptionsMenu();
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_joseki_view);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		mainLayout = findViewById(R.id.jvMainLayout);
		vcrView = findViewById(R.id.vcrTbxView);
		goban = findViewById(R.id.gobanView);
		statusBar = findViewById(R.id.statusBar);
		capBlackText = findViewById(R.id.sbCapBlack);
		capWhiteText = findViewById(R.id.sbCapWhite);
		moveNoText = findViewById(R.id.sbMoveNoScore);
		commentScroll = findViewById(R.id.scComment);
		commentText = findViewById(R.id.etComment);
		blackTurnIcon = findViewById(R.id.sbTurnBlack);
		whiteTurnIcon = findViewById(R.id.sbTurnWhite);
		blackCapIcon = findViewById(R.id.sbCapBpic);
		whiteCapIcon = findViewById(R.id.sbCapWpic);
		horzLine0 = findViewById(R.id.horzLine0);
		horzLine1 = findViewById(R.id.horzLine1);
		
		vcrView.setModel(AppBWGo.getJosekiRecord());

		goban.setTouchDownListener(ToastHelper::cancelToast);

		// Any change reported by the goban redraws the VCR toolbar and refreshes the status bar
		// and comment.
		goban.setChangeListener(() ->
        {
			vcrView.invalidate();
			updateStatus();
        });

		final int orientation = getResources().getConfiguration().orientation; 

		statusBar.setOnClickListener(view -> ToastHelper.cancelToast());
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			// Portrait only: a tap on the comment starts one animation on both the VCR toolbar and
			// the status bar. It rolls down from the top when the toolbar is gone and up from the
			// bottom otherwise, and JosekiAnimListener receives its callbacks.
			commentText.setOnClickListener(view -> 
			{
				Animation animation = AnimationUtils.loadAnimation(ActJosekiView.this, vcrView.getVisibility() == View.GONE ? R.anim.rolldn_from_top : R.anim.rollup_from_bottom);
				animation.setAnimationListener(new JosekiAnimListener(ActJosekiView.this));
				vcrView.startAnimation(animation);
				statusBar.startAnimation(animation);

				ToastHelper.cancelToast();
			});
		}
		
		setupVcrListener();
        // Item 7 is the tenuki button handled by case 7 of the VCR listener.
        vcrView.setItemBitmaps(7, BitmapFactory.decodeResource(getResources(), R.drawable.btn_tenuki), null);
        vcrView.enableFullRange();

		goban.setMode(new ReadOnlyTool());

        goban.setRecord(AppBWGo.getJosekiRecord());
        goban.setBranchMode(2,0);

		// These run last because they use the bound views and the record already set on the goban;
		// syncFlagsFromSgf also refreshes the status views through updateStatus.
		applyTheme();
		loadSettings();
		syncFlagsFromSgf();
    }
 
	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_act_joseki, menu);
		return true;
	}
	
	@Override public void onDestroy() 
	{
		// The flags are saved on destruction, which also covers the up button, since it goes
		// through onBackPressed.
		saveFlagsToSgf();

		super.onDestroy();
	
	}

	@Override public boolean onKeyDown(int KeyCode, KeyEvent Event)
	{
		if (useVolButtons) 
		{
			// Volume up steps back and volume down steps forward unless switchVolButtons reverses
			// them. The result of the VCR call becomes the key result.
			if (KeyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				return switchVolButtons ? vcrView.stepForward() : vcrView.stepBack();
			}
			
			if (KeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
			{
				return switchVolButtons ? vcrView.stepBack() : vcrView.stepForward();
			}
			
			return super.onKeyDown(KeyCode, Event);
		}
		
		return super.onKeyDown(KeyCode, Event);
	}

	@Override public boolean onKeyUp(int KeyCode, KeyEvent Event)
	{
		if (KeyCode == KeyEvent.KEYCODE_VOLUME_UP || KeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Releasing either volume key calls finishStep on the VCR view when volume buttons are in
			// use.
			return useVolButtons ? vcrView.finishStep() : super.onKeyUp(KeyCode, Event);
		}
		
		return super.onKeyUp(KeyCode, Event);
	}

	
	@Override public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		switch(id)
		{
			case android.R.id.home:
				// Up behaves like back, so the activity finishes and onDestroy saves the flags.
				onBackPressed();
				return true;

			case R.id.action_flip_h:
				// Each toggle is followed by updateStatus, so the turn icons, capture counts,
				// comment words and diagonal icon follow the new orientation.
				goban.toggleFlipH();
				updateStatus();
				return true;

			case R.id.action_flip_v:
				goban.toggleFlipV();
				updateStatus();
				return true;

			case R.id.action_flip_d:
				goban.toggleTranspose();
				updateStatus();
				return true;

			case R.id.action_flip_bw:
				goban.toggleColorSwap();
				updateStatus();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goban != null) {
			menu.findItem(R.id.action_flip_d).setIcon(goban.isMainDiagonal() ? R.drawable.action_flip_d1 : R.drawable.action_flip_d2);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Replaces via placeholders first so that swapped words are not replaced twice
	private String swapLabels(String source, String[] toSwap, String[] replace) {
		// Every word first becomes its own placeholder, and then each placeholder becomes its
		// replacement. With toSwap {"left","right"} and replace {"right","left"}, "left to right"
		// becomes "aaaa to bbbb" and then "right to left", while a single pass would give "left to
		// left". replace must be at least as long as toSwap.
		for (int i = 0; i < toSwap.length; ++i) {
			source = source.replace(toSwap[i], placeholders[i]);
		}
		for (int i = 0; i < toSwap.length; ++i) {
			source = source.replace(placeholders[i], replace[i]);
		}
		return source;
	}

}
