/*
 * Picks at most one startup dialog for a screen and keeps it in a static slot until show displays
 * it once. A changed stored version wins, then the tutorial, then, when isFirstStart holds, the
 * paid tip countdown or tips. With no stored version, the current one is saved.
 */
package app.dranovo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The startup dialog of a screen: prepare chooses it and show shows it.
 */
final class StartupPrompts {
	/**
	 * Shared by all screens; show must follow prepare, and it clears this slot.
	 */
	private static HelpDialog pending = null;

	static void prepare(Activity activity) {
		boolean hasFeature = AppBWGo.getPrefs().getBoolean("fullScreen", false);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean showTut = sp.getBoolean("showTut", true);
		String lastVer = sp.getString("lastVer", null);
		HelpDialog dlg = null;
		if(lastVer != null && !AppBWGo.instance.getVersionName().equals(lastVer))
		{
			dlg = new WhatsNewDialog(activity, hasFeature);
			sp.edit().putString("lastVer", AppBWGo.instance.getVersionName()).apply();
		}
		else if( showTut ) {
			dlg = new TutorialDialog(activity, hasFeature);
		}
		else if(AppBWGo.instance.isFirstStart()) {
			int iNag = sp.getInt("iNag", 20);
			// From the default 20 the count drops by one per call, so the twentieth call shows the
			// paid tip and restarts at 20.
			if( --iNag <= 0 ) {
				dlg = new PaidTipDialog(activity, hasFeature);
				iNag = 20;
			}
			sp.edit().putInt("iNag", iNag).apply();
			if(dlg == null && sp.getBoolean("showTipScreens", true))
				dlg = new TipsHelpDialog(activity, hasFeature);
		}
		if(lastVer == null) {
			if(dlg == null) dlg = new WhatsNewDialog(activity, hasFeature);
			sp.edit().putString("lastVer", AppBWGo.instance.getVersionName()).apply();
		}
		pending = dlg;
	}

	static void show(Activity activity) {
		if (pending != null) pending.show();
		pending = null;
	}
}
