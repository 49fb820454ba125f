/*
 * Sets up the new-game screen: a board size slider, a handicap slider and a preview board backed
 * by a GameRecord. The start button is wired to StartClickListener. The board and stone look and
 * the last chosen size come from the default shared preferences.
 */
package app.dranovo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActNewGame extends Activity {

	TextView sizeLabel;
	private SeekBar sizeSeek;
	TextView handicapLabel;
	SeekBar handicapSeek;
	GobanView goban;

	GameRecord model = null;

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_game);

        sizeLabel = findViewById(R.id.ngTextSize);
        sizeSeek = findViewById(R.id.ngSeekSize);
        handicapLabel = findViewById(R.id.ngTextHandi);
        handicapSeek = findViewById(R.id.ngSeekHandi);
        goban = findViewById(R.id.ngGobanView);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean gobanKaya = sp.getBoolean("gobanKaya", true);
        final boolean stones3D = sp.getBoolean("stones3D", true);
        final int boardSize = sp.getInt("NEWGAME_SZ", 19);

        // The slider position is the size minus 5, so the default 19 sits at 18 and position 0
        // means a 5-line board.
        sizeSeek.setProgress(boardSize - 5);
        goban.setResources(getResources(), stones3D, gobanKaya);

        sizeLabel.setText(String.format(
        		getString(R.string.game_sz_fmt),
        		sizeSeek.getProgress()+5,
				sizeSeek.getProgress()+5));

        model = new GameRecord(boardSize);
        goban.setRecord(model);

        // The slider offers one position per handicap the board reports, from 0 to that count
        // minus 1; it starts at 0, as does its label.
        handicapSeek.setMax(goban.getHandicapCount()-1);
        handicapSeek.setProgress(0);
        handicapLabel.setText(String.format(
        		getString(R.string.handi_fmt), 0));

        sizeSeek.setOnSeekBarChangeListener(new SizeSeekListener(this));
        handicapSeek.setOnSeekBarChangeListener(new HandicapSeekListener(this));

        final Button startButton = findViewById(R.id.ngBtnStart);

        startButton.setOnClickListener(new StartClickListener(this));

        if (sp.getBoolean("fullScreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without adding items, so the options menu exists but is empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The home (up) button goes to this activity's parent in the same task.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
