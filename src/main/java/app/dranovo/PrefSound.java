/*
 * A dialog preference for game sound, stored as one string: a play-mode digit (0 off, 1 bot games,
 * otherwise all games) followed by the volume digits. When the dialog is bound, it splits the
 * string to set the radio group and the seek bar. Each later change in either view rebuilds the
 * whole string through updateValue. On close, the string is persisted or reverted to
 * savedVolumeValue. Releasing the seek bar plays a preview at that volume. buildSummary parses the
 * same format to produce the summary text.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.Locale;

public class PrefSound extends DialogPreference {
    /**
     * "050" means sound off at volume 50. savedVolumeValue is the value a cancel returns to.
     */
    private String volumeValue = "050", savedVolumeValue = "050";

    public PrefSound(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setDialogLayoutResource(R.layout.dlg_sound_settings);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View v) {
        v.setBackgroundColor(0xFFFFFFFF);
        // This guard keeps both substrings parseable. For example, "2100" gives type 2 and volume
        // 100.
        if(volumeValue.length() < 2) volumeValue = "050";
        int type = Integer.parseInt(volumeValue.substring(0, 1));
        int volume = Integer.parseInt(volumeValue.substring(1));
        SeekBar vol = v.findViewById(R.id.sbVolume);
        RadioGroup rgPlay = v.findViewById(R.id.rgSound);
        // Any type other than 0 or 1 checks rbAll.
        rgPlay.check(type == 0 ? R.id.rbOff : (type == 1 ? R.id.rbBot : R.id.rbAll));
        // The listeners are attached only after the initial check and progress are set. Filling in
        // the views therefore does not rewrite volumeValue.
        rgPlay.setOnCheckedChangeListener(new SoundRadioListener(this, vol, rgPlay));
        vol.setProgress(volume);
        vol.setOnSeekBarChangeListener(new SoundSeekListener(this, vol, rgPlay));
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // OK persists the string and makes it the fallback. Cancel discards whatever the listeners
        // wrote while the dialog was open.
        if(positiveResult) {
            persistString(volumeValue);
            savedVolumeValue = volumeValue;
        }
        else volumeValue = savedVolumeValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);

    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if(restorePersistedValue) {
            // Stored or default strings shorter than two characters are replaced with "050".
            volumeValue = getPersistedString("050");
            if(volumeValue.length() < 2) volumeValue = "050";
        }
        else {
            // With nothing persisted, the XML default string is normalised the same way and stored
            // at once.
            volumeValue = (String) defaultValue;
            if(volumeValue.length() < 2) volumeValue = "050";
            persistString(volumeValue);
        }
        savedVolumeValue = volumeValue;
    }

    private void updateValue(SeekBar sbVolume, RadioGroup rgSound) {
        int id = rgSound.getCheckedRadioButtonId();
        // Rebuilds the whole string from both views each time: the mode digit, then the progress.
        // For example, rbBot at progress 35 gives "135". Locale.US keeps ASCII digits so that
        // parseInt can read the string back.
        volumeValue = String.format(Locale.US, "%d%d", (id == R.id.rbOff? 0 : (id == R.id.rbBot ? 1 : 2)),
                sbVolume.getProgress());
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static CharSequence buildSummary(Context ctxt, String value) {
        if(value.length() < 2) value = "050";
        int type = Integer.parseInt(value.substring(0, 1));
        int volume = Integer.parseInt(value.substring(1));
        // The volume is appended only when sound is on. For example, "175" gives the bot-only text
        // plus " [75%]", where %% prints a literal percent sign.
        String summary = ctxt.getString((type == 0 ? R.string.sd_off : (type == 1 ? R.string.sd_bot_only : R.string.sd_all_games)));
        if(type > 0) {
            summary += String.format(Locale.US, " [%d%%]", volume);
        }
        return summary;
    }

    /**
     * Rebuilds the value when the play mode changes. The seek bar is read as well because the
     * string holds both parts.
     */
    static class SoundRadioListener implements RadioGroup.OnCheckedChangeListener {
        final PrefSound owner;
        final SeekBar sbVolume;
        final RadioGroup rgSound;

        SoundRadioListener(PrefSound owner, SeekBar sbVolume, RadioGroup rgSound) {
            this.owner = owner;
            this.sbVolume = sbVolume;
            this.rgSound = rgSound;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            owner.updateValue(sbVolume, rgSound);
        }
    }

    /**
     * Rebuilds the value on every progress change, including changes that did not come from the
     * user.
     */
    static class SoundSeekListener implements SeekBar.OnSeekBarChangeListener {
        final PrefSound owner;
        final SeekBar sbVolume;
        final RadioGroup rgSound;

        SoundSeekListener(PrefSound owner, SeekBar sbVolume, RadioGroup rgSound) {
            this.owner = owner;
            this.sbVolume = sbVolume;
            this.rgSound = rgSound;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            owner.updateValue(sbVolume, rgSound);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Plays a sample at the chosen volume once the thumb is let go.
            AppBWGo.instance.playPreviewSound(seekBar.getProgress());
        }
    }
}
