/*
 * Lets the user choose a board size and a handicap, with a board preview, then saves a new game
 * and returns its id to the caller. onCreate builds the preview from the last stored size, and the
 * two seek bar listeners receive this activity. The start button writes the handicap and date
 * properties into the root node, saves through settings, and puts NEW_SGF_ID into the result
 * intent before finishing.
 */
package app.dranovo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.ViewCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActNewSgf extends AppCompatActivity {

    GobanView gobanView;
    GameRecord sgfModel = null;
    TextView sizeText;
    TextView handiText;
    SeekBar handiSeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_sgf);
        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null)
          ab.setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.newSgfLayout).setBackgroundColor(AppBWGo.instance.theme.getBaseColor());
        sizeText = findViewById(R.id.ngTextSize);
        sizeText.setTextColor(AppBWGo.instance.theme.getLightColor());
        SeekBar sizeSeek = findViewById(R.id.ngSeekSize);
        handiText = findViewById(R.id.ngTextHandi);
        handiText.setTextColor(AppBWGo.instance.theme.getLightColor());
        handiSeek = findViewById(R.id.ngSeekHandi);
        gobanView = findViewById(R.id.ngGobanView);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean stones3D = sp.getBoolean("stones3D", true);
        boolean gobanKaya = sp.getBoolean("gobanKaya", true);
        // The last chosen size is read here, with 19 as the default. Both the seek bar and the
        // initial model are built from it.
        int sz = sp.getInt("NEW_SGF_SZ", 19);
        // The progress is the size minus 5, so size 19 puts the seek bar at 14.
        sizeSeek.setProgress(sz-5);
        gobanView.setResources(getResources(), stones3D, gobanKaya);
        sizeText.setText(String.format(getString(R.string.game_sz_fmt), sizeSeek.getProgress()+5, sizeSeek.getProgress()+5)); // progress: <size>-5
        sgfModel = new GameRecord(sz);
        gobanView.setRecord(sgfModel);
        // Handicap progress p means p+1 stones, with 0 meaning none. The maximum therefore yields
        // getHandicapCount() stones.
        handiSeek.setMax(gobanView.getHandicapCount() - 1);
        handiSeek.setProgress(0);
        handiText.setText(String.format(getString(R.string.handi_fmt), 0));

        sizeSeek.setOnSeekBarChangeListener(new BoardSizeListener(this));
        handiSeek.setOnSeekBarChangeListener(new HandicapListener(this));

        Button btnStart = findViewById(R.id.ngBtnStart);
        btnStart.setTextColor(AppBWGo.instance.theme.getLightColor());
        ViewCompat.setBackgroundTintList(btnStart, ColorStateList.valueOf(AppBWGo.instance.theme.getDimColor()));
        btnStart.setOnClickListener((v) -> {
            // Progress p means p+1 stones. For example, progress 2 gives HA "3", three AB points
            // and a komi of 0.5, and White plays first.
            int hdi = handiSeek.getProgress();
            if (hdi > 0) {
                int[] x = new int[hdi + 1];
                int[] y = new int[hdi + 1];
                sgfModel.node.rootNode.setProperty("HA", String.valueOf(hdi+1));
                if (hdi > 0)
                    sgfModel.node.rootNode.setProperty("KM", "0.5");
                sgfModel.node.rootNode.setProperty("PL", "W");
                // Both arrays are sized to the stone count before getHandicapPoints fills them.
                gobanView.getHandicapPoints(x, y);
                for (int i = 0; i <= hdi; ++i) {
                    sgfModel.node.rootNode.addProperty("AB", SgfUtil.pointToSgf(x[i], y[i]));
                }
                // The node is applied so that the model takes on the handicap stones just added to
                // the root.
                sgfModel.applyNode(sgfModel.node.rootNode);
            }
            // A fixed US locale keeps the DT value in the yyyy-MM-dd form whatever the device
            // language is.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String date = df.format(Calendar.getInstance().getTime());
            sgfModel.node.rootNode.setProperty("DT", date);
            String sgfId = AppBWGo.getSettings().saveNewGame(sgfModel);
            // The id goes into the launching intent, which is returned as the result; ActMain
            // reads it under request code 0.
            getIntent().putExtra("NEW_SGF_ID", sgfId);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        });

    }

  @Override
  protected void onStart() {
      // Full screen is applied before super.onStart, as in ActMain, but here the result is not
      // kept.
      AppBWGo.instance.applyFullScreen(this);
      super.onStart();
	}

}
