package app.dranovo;

import android.preference.Preference;

/**
 * Shows the plugins dialog of the settings screen.
 */
class PluginsClickListener implements Preference.OnPreferenceClickListener {
	final ActSettingsSmall owner;

	PluginsClickListener(ActSettingsSmall owner) { this.owner = owner; }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		owner.pluginsDialog.show();
		return false;
	}
}
