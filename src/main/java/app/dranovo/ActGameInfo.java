/*
 * Edits the SGF root-node game information of one saved game: player names and ranks, event, game
 * comment, komi and result, with the handicap shown but not editable. onCreate loads the record
 * named by the NEW_SGF_ID intent extra, fills the fields from root properties and maps the RE
 * value onto a result spinner. onPause writes every field back and saves the record under the same
 * id, so edits are stored whenever the screen is paused. The boolean extra R disables every input,
 * but onPause still saves.
 */
package app.dranovo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class ActGameInfo extends AppCompatActivity 
{
	/**
	 * Loaded in onCreate and written back in onPause, both times keyed by newSgfId, so the save
	 * goes to the same id the game was loaded from.
	 */
	private GameRecord gameInfo = null;
	private String newSgfId = null;
	private EditText playerBlackEdit;
	private EditText playerWhiteEdit;
	private EditText rankBlackEdit;
	private EditText rankWhiteEdit;
	private EditText eventEdit;
	private EditText gameCommentEdit;
	private EditText komiEdit;
	private Spinner resultSpinner;
	TextView lblBy;
	EditText resultByEdit;
	int resultIndex = 4;
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_game_info);
		findViewById(R.id.giMainLayout).setBackgroundColor(AppBWGo.instance.theme.getBaseColor());

		Intent intent = getIntent();

		newSgfId = intent.getStringExtra("NEW_SGF_ID");
		gameInfo = AppBWGo.getSettings().loadGame(newSgfId);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar ab = getSupportActionBar();
		
		if (ab != null) 
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each branch sets one of the two opposing window flags and clears the other, so the two
		// are never set together.
		boolean fullscreenOn = prefs.getBoolean("fullScreen", false);
		
		if (fullscreenOn) 
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		((TextView)findViewById(R.id.lblBlack)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblBlackRk)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblWhite)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblWhiteRk)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblEvent)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblHandi)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblKomi)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblResult)).setTextColor(AppBWGo.instance.theme.getLightColor());
		((TextView)findViewById(R.id.lblComment)).setTextColor(AppBWGo.instance.theme.getLightColor());
		
		playerBlackEdit = findViewById(R.id.giPlayerBlack);
		AppBWGo.instance.theme.tintCursor(playerBlackEdit);
		playerWhiteEdit = findViewById(R.id.giPlayerWhite);
		AppBWGo.instance.theme.tintCursor(playerWhiteEdit);
		rankBlackEdit = findViewById(R.id.giRankBlack);
		AppBWGo.instance.theme.tintCursor(rankBlackEdit);
		rankWhiteEdit = findViewById(R.id.giRankWhite);
		AppBWGo.instance.theme.tintCursor(rankWhiteEdit);
		eventEdit = findViewById(R.id.giEvent);
		AppBWGo.instance.theme.tintCursor(eventEdit);
		gameCommentEdit = findViewById(R.id.giGameComment);
		AppBWGo.instance.theme.tintCursor(gameCommentEdit);
		TextView giHandi = findViewById(R.id.giHandi);
		giHandi.setTextColor(AppBWGo.instance.theme.getLightColor());
		lblBy = findViewById(R.id.giLblBy);
		lblBy.setTextColor(AppBWGo.instance.theme.getLightColor());
		komiEdit = findViewById(R.id.giKomi);
		AppBWGo.instance.theme.tintCursor(komiEdit);
		resultByEdit = findViewById(R.id.giResultBy);
		AppBWGo.instance.theme.tintCursor(resultByEdit);
		resultSpinner = findViewById(R.id.giResult);


		// firstValue reads the first value of standard SGF root properties: PB/PW player names,
		// BR/WR ranks, EV event, GC game comment, HA handicap and KM komi.
		playerBlackEdit.setText(gameInfo.node.rootNode.firstValue("PB"));
		playerWhiteEdit.setText(gameInfo.node.rootNode.firstValue("PW"));
		rankBlackEdit.setText(gameInfo.node.rootNode.firstValue("BR"));
		rankWhiteEdit.setText(gameInfo.node.rootNode.firstValue("WR"));
		eventEdit.setText(gameInfo.node.rootNode.firstValue("EV"));
		String commentText = gameInfo.node.rootNode.firstValue("GC");
		gameCommentEdit.setText(commentText);
		String handi = gameInfo.node.rootNode.firstValue("HA");
		// The handicap is only displayed and is never written back; it shows "-" when HA is
		// absent.
		giHandi.setText(handi == null ? "-" : handi);
		komiEdit.setText(gameInfo.node.rootNode.firstValue("KM"));
		
		// Spinner positions: 0 none, 1 black wins, 2 white wins, 3 draw, 4 unknown
		resultIndex = 4;
		// The margin label and field start hidden and become visible only for a black or white win
		// with a margin.
		lblBy.setVisibility(View.GONE);
		resultByEdit.setVisibility(View.GONE);
		String result = gameInfo.node.rootNode.firstValue("RE");
		// Null or empty RE picks position 0, and "0" or "Draw" in any case picks 3. "B+" or "W+"
		// followed by at least one character picks 1 or 2 and fills the margin field, e.g. "W+3.5"
		// gives position 2 with "3.5". Anything else, such as "?" or a bare "B+", keeps position
		// 4, which onPause writes back as "?".
		if (result != null && result.length() != 0) 
		{
			if (result.equalsIgnoreCase("0") || result.equalsIgnoreCase("Draw")) 
			{
				resultIndex = 3;
			}
			else
			{
				boolean black = result.charAt(0) == 'B';
				if (black || result.charAt(0) == 'W') 
				{
					if (result.length() > 2 && result.charAt(1) == '+') 
					{
						resultByEdit.setText(result.substring(2));
						lblBy.setVisibility(View.VISIBLE);
						resultByEdit.setVisibility(View.VISIBLE);
						resultIndex = black ? 1 : 2;
					}
				}
			}
		}
		else
		{
			resultIndex = 0;
		}
		

		resultSpinner.setOnItemSelectedListener(new InfoSpinnerListener(this));
		resultSpinner.setSelection(resultIndex);
		
		// Read-only mode disables every editable view and the spinner; onPause still runs and
		// saves the unchanged values.
		if (intent.getBooleanExtra("R", false)) 
		{
			playerBlackEdit.setEnabled(false);
			playerWhiteEdit.setEnabled(false);
			rankBlackEdit.setEnabled(false);
			rankWhiteEdit.setEnabled(false);
			eventEdit.setEnabled(false);
			gameCommentEdit.setEnabled(false);
			komiEdit.setEnabled(false);
			resultByEdit.setEnabled(false);
			resultSpinner.setEnabled(false);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true without inflating any menu, so the toolbar offers only the up arrow enabled
		// in onCreate.
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		
		if (id == android.R.id.home) 
		{
			// Leaving through up navigation pauses this activity, so onPause saves the edits on
			// the way out.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onPause() 
	{
		gameInfo.node.rootNode.setProperty("PB", playerBlackEdit.getText().toString());
		gameInfo.node.rootNode.setProperty("PW", playerWhiteEdit.getText().toString());
		gameInfo.node.rootNode.setProperty("BR", rankBlackEdit.getText().toString());
		gameInfo.node.rootNode.setProperty("WR", rankWhiteEdit.getText().toString());
		gameInfo.node.rootNode.setProperty("EV", eventEdit.getText().toString());
		gameInfo.node.rootNode.setProperty("GC", gameCommentEdit.getText().toString());
		gameInfo.node.rootNode.setProperty("KM", komiEdit.getText().toString());
		
		// Spinner position back to RE: 3 writes "0", 0 writes an empty value, 4 writes "?", and 1
		// or 2 write "B+" or "W+" plus the margin text, e.g. position 1 with "R" gives "B+R". An
		// empty margin gives a bare "B+", which onCreate later reads as position 4.
		int spin = resultSpinner.getSelectedItemPosition();
		
		if (spin == 3) 
		{
			gameInfo.node.rootNode.setProperty("RE", "0");
		}
		else if (spin == 0) 
		{
			gameInfo.node.rootNode.setProperty("RE", "");
		}
		else if (spin == 4) 
		{
			gameInfo.node.rootNode.setProperty("RE", "?");
		}
		else
		{
			String result = spin == 1 ? "B+" : "W+";
			result += resultByEdit.getText();
			gameInfo.node.rootNode.setProperty("RE", result);
		}
		
		// Saving happens on every pause, so rotating the screen or switching apps also stores the
		// current edits.
		AppBWGo.getSettings().saveGame(newSgfId, gameInfo);
		super.onPause();
	}

}
