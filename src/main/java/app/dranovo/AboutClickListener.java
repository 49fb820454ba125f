package app.dranovo;

import android.preference.Preference;

/**
 * Shows the about dialog of the settings screen.
 */
class AboutClickListener implements Preference.OnPreferenceClickListener {
	final ActSettingsSmall owner;

	AboutClickListener(ActSettingsSmall owner) { this.owner = owner; }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		owner.aboutDialog.show();
		return false;
	}
}
