/*
 * Shows the app's preference screen inside its own layout and keeps each preference's summary text
 * in step with its stored value. onCreate fills every summary once from the default shared
 * preferences and wires the about and plugins entries to help dialogs. While the screen is
 * resumed, onSharedPreferenceChanged refreshes the summary of whichever key changed. A change to
 * fullScreen toggles the window flags at once.
 */
package app.dranovo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActSettingsSmall extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private View mainLayout = null;

	HelpDialog aboutDialog = null;
	HelpDialog pluginsDialog = null;

	/**
	 * Sets one of the two window flags and clears the other, then asks the main layout to measure
	 * again. mainLayout must be assigned first, as onCreate does before calling this.
	 */
	protected void applyFullScreen(boolean enabled) {
		if (enabled) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mainLayout.requestLayout();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Must come before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.activity_settings_small);
		mainLayout = findViewById(R.id.stsMainLayout);
		addPreferencesFromResource(R.xml.preferences);

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		final boolean fullScreen = sharedPreferences.getBoolean("fullScreen",
				false);

		applyFullScreen(fullScreen);

		// Only in the paid version: show tips is disabled
		Preference tipsPref = findPreference("showTipScreens");
		// The tips option is shown but greyed out, with a paid-version note as its summary.
		tipsPref.setSummary(getString(R.string.only_payed_version));
		tipsPref.setEnabled(false);
		
		// Goban setting
		final boolean gobanKaya = sharedPreferences.getBoolean("gobanKaya",
				true);
		findPreference("gobanKaya").setSummary(
				gobanKaya ? R.string.s_gobanKaya : R.string.s_gobanWhite);

		// Stones setting
		final boolean stones3D = sharedPreferences.getBoolean("stones3D", true);
		findPreference("stones3D").setSummary(
				stones3D ? R.string.s_stones3D : R.string.s_stones2D);

		// Hint Size setting
		String hintSize = sharedPreferences.getString("hintSize", "5");
		findPreference("hintSize").setSummary(
				String.format(getString(R.string.s_hintSize_fmt), hintSize));

		// Number of options setting
		String numOptions = sharedPreferences.getString("numOptions",
				"000");
		// Values shorter than three characters become "000" before PrefNumOptions reads them; the
		// change listener below does the same.
		if (numOptions.length()<3) {
			numOptions = "000";
		}
		findPreference("numOptions").setSummary(
				PrefNumOptions.describeValue(this, numOptions));

		// Show var setting
		final int showVars = sharedPreferences.getInt("showVars", 0);
		findPreference("showVars").setSummary(
				PrefShowVarSetting.buildSummary(this, showVars));

		// About BWGo Free preference
		aboutDialog = new HelpAboutDialog(this, fullScreen);

		findPreference("aboutDranoVo").setOnPreferenceClickListener(
				new AboutClickListener(this));

		pluginsDialog = new PluginsHelpDialog(this, fullScreen);

		findPreference("showPlugins").setOnPreferenceClickListener(
				new PluginsClickListener(this));

	}

	@Override
	protected void onPause() {
		// Listening only between onResume and onPause keeps the callback from running while the
		// screen is hidden.
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The defaults used here match those in onCreate, so a summary reads the same whether it
		// was set at start or after a change.
		if (key.equals("fullScreen")) {
			applyFullScreen(prefs.getBoolean(key, false));
		} else if (key.equals("gobanKaya")) {
			final boolean gobanKaya = prefs.getBoolean(key, true);
			findPreference(key).setSummary(
					gobanKaya ? R.string.s_gobanKaya : R.string.s_gobanWhite);
		} else if (key.equals("stones3D")) {
			final boolean stones3D = prefs.getBoolean(key, true);
			findPreference(key).setSummary(
					stones3D ? R.string.s_stones3D : R.string.s_stones2D);
		} else if (key.equals("hintSize")) {
			String hintSize = prefs.getString("hintSize", "5");
			findPreference("hintSize").setSummary(
					String.format(getString(R.string.s_hintSize_fmt), hintSize));
		} else if (key.equals("numOptions")) {
			String numOptions = prefs.getString(key, "000");
			if (numOptions.length()<3) {
				numOptions = "000";
			}
			findPreference("numOptions").setSummary(
					PrefNumOptions.describeValue(this, numOptions));
		} else if (key.equals("showVars")) {
			int showVars = prefs.getInt(key, 0);
			findPreference("showVars").setSummary(
					PrefShowVarSetting.buildSummary(this, showVars));
		}
	}

}
