package app.dranovo;

import android.app.Activity;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stores the game set up on the new game screen and returns its id in the NEW_SGF_ID extra.
 */
class StartClickListener implements View.OnClickListener {
	final ActNewGame owner;

	StartClickListener(ActNewGame owner) { this.owner = owner; }

	@Override
	public void onClick(View v) {
		int hdi = owner.handicapSeek.getProgress();
		// For example, hdi = 1 writes HA[2] and two AB stones. With handicap stones placed,
		// komi is 0.5 and White plays first.
		if (hdi > 0) {
			int[] x = new int[hdi + 1];
			int[] y = new int[hdi + 1];
			owner.model.node.rootNode.setProperty("HA", String.valueOf(hdi + 1));
			owner.model.node.rootNode.setProperty("KM", "0.5");
			owner.model.node.rootNode.setProperty("PL", "W");
			owner.goban.getHandicapPoints(x, y);
			for (int i = 0; i <= hdi; ++i) {
				owner.model.node.rootNode.addProperty("AB", SgfUtil.pointToSgf(x[i], y[i]));
			}
			// Applies the root properties so the AB stones are placed in the record.
			owner.model.applyNode(owner.model.node.rootNode);
		}
		// Locale.US keeps ASCII digits in the SGF DT value whatever the device locale is.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String date = df.format(Calendar.getInstance().getTime());
		owner.model.node.rootNode.setProperty("DT", date);
		String sgfId = AppBWGo.getSettings().saveNewGame(owner.model);
		// The result travels back on the launching intent.
		owner.getIntent().putExtra("NEW_SGF_ID", sgfId);
		owner.setResult(Activity.RESULT_OK, owner.getIntent());
		owner.finish();
	}
}
