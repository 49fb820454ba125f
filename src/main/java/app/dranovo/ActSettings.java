/*
 * Shows the app's settings screen on the framework PreferenceActivity, with an AppCompat delegate
 * supplying the toolbar and up button. onCreate loads the preference XML, applies the stored
 * full-screen flag, fills each preference summary from its stored value and wires the two help
 * dialogs. While the activity is resumed it listens for preference changes, and
 * onSharedPreferenceChanged recomputes the summary for the changed key, reapplies full screen, or
 * shows or hides the volume-button switch. The lifecycle overrides pass each callback on to the
 * same delegate.
 */
package app.dranovo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public class ActSettings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // -- members

    private View mainLayout = null;
    /**
     * Built in onCreate with the full-screen flag read at that moment, so toggling full screen
     * later does not change how the dialog opens.
     */
    private HelpDialog aboutHandler = null;
    private HelpDialog pluginsHandler = null;
    /**
     * Kept as a field because once it is removed from catMisc, findPreference no longer finds it,
     * and onSharedPreferenceChanged needs this same instance to add it back.
     */
    Preference volButtonsPref = null;

    private AppCompatDelegate delegate;

    // -- compat wrapper

    private AppCompatDelegate getDelegate() {
        // Created lazily on first use; onCreate calls this before super.onCreate, so the delegate
        // exists before any other override reaches it.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    // -- overrides

    @Override
    public void setContentView(int layoutResID) {
        // Routes the layout through the delegate so the AppCompat Toolbar set up in onCreate is
        // hosted by the delegate rather than the plain activity window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // installViewFactory and the delegate's onCreate must run before super.onCreate, as
        // AppCompatDelegate requires, so that compat widgets are inflated from the layout.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        Toolbar tb = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(tb);
        // The support action bar is non-null here only because setSupportActionBar was just given
        // the toolbar.
        getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be assigned before applyFullScreen runs below, because applyFullScreen calls
        // requestLayout on this view.
        mainLayout = findViewById(R.id.stsMainLayout);

        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // full screen
        boolean fullScreen = sharedPrefs.getBoolean("fullScreen", false);
        applyFullScreen(fullScreen);

        // disable non-payed option cols
        Preference pref = findPreference("styleCol");
        // The style colour option is always shown disabled with this summary.
        pref.setSummary(getString(R.string.style_only_payed_version));
        pref.setEnabled(false);

        // board style "Kaya" / "White"
        boolean gobanKaya = sharedPrefs.getBoolean("gobanKaya", true);
        pref = findPreference("gobanKaya");
        // Uses the resource-id overload of setSummary, so the two string resources are looked up
        // directly.
        pref.setSummary(gobanKaya ? R.string.s_gobanKaya : R.string.s_gobanWhite);

        // stones style "2D" / "3D"
        boolean stones3D = sharedPrefs.getBoolean("stones3D", true);
        pref = findPreference("stones3D");
        pref.setSummary(stones3D ? R.string.s_stones3D : R.string.s_stones2D);

        // hint size
        String hintSize = sharedPrefs.getString("hintSize", "5");
        pref = findPreference("hintSize");
        // With the default "5", the format string receives "5" as its argument.
        pref.setSummary(String.format(getString(R.string.s_hintSize_fmt), hintSize));

        // # options
        String dflt = "000";
        String numOptions = sharedPrefs.getString("numOptions", dflt);
        // Any stored value shorter than three characters, such as "12", is replaced by "000"
        // before PrefNumOptions.describeValue reads it.
        if(numOptions.length() < 3) numOptions = dflt;
        pref = findPreference("numOptions");
        pref.setSummary(PrefNumOptions.describeValue(this, numOptions));

        // refresh show vars state
        int showVars = sharedPrefs.getInt("showVars", 0);
        pref = findPreference("showVars");
        pref.setSummary(PrefShowVarSetting.buildSummary(this, showVars));

        String sounds = sharedPrefs.getString("sounds", "050");
        pref = findPreference("sounds");
        pref.setSummary(PrefSound.buildSummary(this, sounds));

        // About BW Go Free dialog
        aboutHandler = new HelpAboutDialog(this, fullScreen);
        pref = findPreference("aboutDranoVo");
        pref.setOnPreferenceClickListener(preference -> {
            aboutHandler.show();
            // Returning false leaves the click unconsumed, so the framework's default click
            // handling still runs after the dialog is shown.
            return false;
        });

        // Plugins dialog
        pluginsHandler = new PluginsHelpDialog(this, fullScreen);
        pref = findPreference("showPlugins");
        pref.setOnPreferenceClickListener(preference -> {
            pluginsHandler.show();
            return false;
        });

        volButtonsPref = findPreference("switchVolButtons");
        // When the flag is off, the switch is detached from catMisc at start;
        // onSharedPreferenceChanged reattaches it if the flag is turned on.
        boolean useVolButtons = sharedPrefs.getBoolean("useVolButtons", true);
        PreferenceCategory catMisc = (PreferenceCategory) findPreference("catMisc");
        if (!useVolButtons)
            catMisc.removePreference(volButtonsPref);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be created, and the up arrow
        // is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled on the action bar in onCreate.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets one window flag and clears the opposite one so the two never stay set together, then
     * relayouts mainLayout to match the new window size.
     */
    protected void applyFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mainLayout.requestLayout();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    // preference changed listener

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so summaries only track changes while the
        // screen is visible; onCreate fills them for the first display.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref;
        // Keys not listed fall through with no action; each case repeats the matching summary
        // logic from onCreate, so both places must be changed together.
        switch (key) {
            case "fullScreen":  // fullScreen
                boolean fullScreen = sharedPreferences.getBoolean(key, false);
                applyFullScreen(fullScreen);
                break;
            case "gobanKaya":  // board style "Kaya" / "White"
                boolean gobanKaya = sharedPreferences.getBoolean(key, true);
                pref = findPreference(key);
                pref.setSummary(gobanKaya ? R.string.s_gobanKaya : R.string.s_gobanWhite);
                break;
            case "stones3D":  // stones style "2D" / "3D"
                boolean stones3D = sharedPreferences.getBoolean(key, true);
                pref = findPreference(key);
                pref.setSummary(stones3D ? R.string.s_stones3D : R.string.s_stones2D);
                break;
            case "hintSize":  // hint size
                String hintSize = sharedPreferences.getString("hintSize", "5");
                pref = findPreference("hintSize");
                pref.setSummary(String.format(getString(R.string.s_hintSize_fmt), hintSize));
                break;
            case "numOptions":  // # options
                String dflt = "000";
                String numOptions = sharedPreferences.getString("numOptions", dflt);
                // Same rule as onCreate: values shorter than three characters become "000".
                if (numOptions.length() < 3)
                    numOptions = dflt;
                pref = findPreference("numOptions");
                pref.setSummary(PrefNumOptions.describeValue(this, numOptions));
                break;
            case "showVars":  // show vars state
                int showVars = sharedPreferences.getInt("showVars", 0);
                pref = findPreference("showVars");
                pref.setSummary(PrefShowVarSetting.buildSummary(this, showVars));
                break;
            case "sounds":
                String sounds = sharedPreferences.getString("sounds", "050");
                pref = findPreference("sounds");
                pref.setSummary(PrefSound.buildSummary(this, sounds));
                break;
            case "useVolButtons": // switch to use/not use volume buttons for board navigation
                boolean useVolButtons = sharedPreferences.getBoolean(key, false);
                PreferenceCategory catMisc = (PreferenceCategory) findPreference("catMisc");
                // Removal and re-adding both use the held volButtonsPref instance, so repeated
                // toggles move the same preference in and out of the category.
                if (!useVolButtons)
                    catMisc.removePreference(volButtonsPref);
                else
                    catMisc.addPreference(volButtonsPref);
                break;
        }
    }
}
