/*
 * Bottom sheet of recording options: gain, noise suppression, echo cancellation, stereo and sample
 * rate. setupDialog inflates the layout, lets each setup method bind and initialise its control
 * from Prefs or SettingsManager, then sets the content view. Each change writes the new value
 * back. Stereo and sample rate also send a local ACTION_SETTINGS_CHANGED broadcast, while the gain
 * row only broadcasts a dialog request. Each feature sets a Prefs flag on first use, so its
 * analytics event is sent once.
 */
package audiorec.com.gui.drive;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SampleRateSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.data.ui.Fonts;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class SettingsBottomSheet extends BottomSheetDialogFragment {

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Inflated without a parent because the dialog takes it through setContentView at the end.
        View contentView = View.inflate(getContext(), R.layout.bottom_sheet_layout, null);
        TextView titleTV = (TextView) contentView.findViewById(R.id.bottom_sheet_title);
        titleTV.setTypeface(Fonts.blackTypeface);

        setupGain(contentView);
        setupNoiseRemoval(contentView);
        setupEchoRemoval(contentView);
        setupStereo(contentView);
        setupSampleRate(contentView);

        // Set after every setup method has bound its views, so the sheet opens fully initialised.
        dialog.setContentView(contentView);
    }

    private void setupGain(View parent) {
        SettingsHolder settingsHolder = SettingsManager.getInstance().getSettings();
        // The gain row shows only for PCM encoding. With any other encoding isNotPcm is true and
        // the row is GONE.
        boolean isNotPcm = settingsHolder.getEncodingSetting().getEncoding() != EncodingSetting.Encoding.PCM;
        View gainView = parent.findViewById(R.id.gain_layout);
        gainView.setVisibility(isNotPcm ? View.GONE : View.VISIBLE);

        gainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row opens nothing itself. It sends a local broadcast, which reaches only
                // receivers registered with this app's LocalBroadcastManager.
                Intent intent = new Intent("AUDIO_REC_DIALOG");
                intent.putExtra("dialog_type", 1236);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                // The flag is checked and then set, so the event is sent only the first time.
                // Later clicks find the flag true and skip it.
                if (!Prefs.getInstance().getBoolean("IS_USING_GAIN", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_GAIN", true);
                    LabeledText event = new LabeledText("feature", "gain");
                    AppUtils.sendEvent(event);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupNoiseRemoval(View parent) {
        Switch noiseRemovalSwitch = (Switch) parent.findViewById(R.id.noise_switch);
        // The stored state is applied before the listener is attached, so initialising does not
        // write it back or send the event.
        noiseRemovalSwitch.setChecked(Prefs.getInstance().getBoolean("NOISE_REMOVAL_KEY", false));
        // The API check runs first and short-circuits, so NoiseSuppressor.isAvailable is never
        // called below Jelly Bean, where the class does not exist. @TargetApi only silences the
        // lint warning.
        boolean isSupported = AppUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN) &&
                NoiseSuppressor.isAvailable();
        // A disabled switch still shows the stored state. The note under it tells the user the
        // effect is unavailable.
        noiseRemovalSwitch.setEnabled(isSupported);
        parent.findViewById(R.id.noise_not_supported_text).setVisibility(isSupported ? View.GONE: View.VISIBLE);

        noiseRemovalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference is written. Unlike the stereo and sample rate handlers, no
                // ACTION_SETTINGS_CHANGED broadcast is sent.
                Prefs.getInstance().putBoolean("NOISE_REMOVAL_KEY", isChecked);

                if (!Prefs.getInstance().getBoolean("IS_USING_NOISE_SUPPRESSOR", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_NOISE_SUPPRESSOR", true);
                    LabeledText event = new LabeledText("feature", "noise_removal");
                    AppUtils.sendEvent(event);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupEchoRemoval(View parent) {
        Switch echoRemovalSwitch = (Switch) parent.findViewById(R.id.echo_switch);
        echoRemovalSwitch.setChecked(Prefs.getInstance().getBoolean("ECHO_REMOVAL_KEY", false));
        // Same guard as noise removal: AcousticEchoCanceler is queried only on Jelly Bean or
        // later.
        boolean isSupported = AppUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN) &&
                AcousticEchoCanceler.isAvailable();
        echoRemovalSwitch.setEnabled(isSupported);
        parent.findViewById(R.id.echo_not_supported_text).setVisibility(isSupported ? View.GONE: View.VISIBLE);

        echoRemovalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored like the noise flag, with no broadcast.
                Prefs.getInstance().putBoolean("ECHO_REMOVAL_KEY", isChecked);

                if (!Prefs.getInstance().getBoolean("IS_USING_ECHO_SUPPRESSOR", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_ECHO_SUPPRESSOR", true);
                    LabeledText event = new LabeledText("feature", "echo_removal");
                    AppUtils.sendEvent(event);
                }
            }
        });
    }

    private void setupStereo(View parent) {
        // Index 0 of channelConfigValues is taken as mono and index 1 as stereo, so the resource
        // order must stay that way and the array must have at least two entries.
        final String MONO_VALUE = getContext().getResources().getStringArray(R.array.channelConfigValues)[0];
        final String STEREO_VALUE = getContext().getResources().getStringArray(R.array.channelConfigValues)[1];

        Switch stereoSwitch = (Switch) parent.findViewById(R.id.stereo_switch);
        final ChannelConfigSetting channelSetting = SettingsManager.getInstance().getSettings().getChannelSetting();
        // The initial state comes from the parsed setting, not from a raw Prefs read, and it is
        // set before the listener is attached.
        stereoSwitch.setChecked(channelSetting.isStereo());

        stereoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                channelSetting.setValue(isChecked ? STEREO_VALUE : MONO_VALUE);
                // Saved and reloaded (which parses it, so isStereo answers the new value) first,
                // then ACTION_SETTINGS_CHANGED is broadcast so listeners read the new value.
                channelSetting.save();
                channelSetting.reload();

                Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
                // Sent through the application context's LocalBroadcastManager, which is the same
                // instance for any context of the app.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                if (!Prefs.getInstance().getBoolean("IS_USING_STEREO", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_STEREO", true);
                    LabeledText event = new LabeledText("feature", "stereo");
                    AppUtils.sendEvent(event);
                }
            }
        });
    }

    private void setupSampleRate(View parent) {
        final SampleRateSetting sampleRateSetting = SettingsManager.getInstance().getSettings().getSampleRateSetting();
        // Stored values and the labels from sampleRateKeys are matched by index, so entry i of
        // each array must describe the same rate.
        final String[] values = getContext().getResources().getStringArray(R.array.sampleRateValues);
        String selectedValue = sampleRateSetting.getValue();
        // Falls back to the first entry when the saved value is not in the array. In that case the
        // initial selection report differs from the saved value, so values[0] gets saved and
        // broadcast.
        int position = 0;

        for (int i = 0; i < values.length; i++) {
            if (TextUtils.equals(values[i], selectedValue)) {
                position = i;
                break;
            }
        }

        Spinner sampleRateSpinner = (Spinner) parent.findViewById(R.id.sample_rate_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.sampleRateKeys, R.layout.sample_rate_spinner_textview);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sampleRateSpinner.setAdapter(adapter);
        // The selection is applied before the listener is attached.
        sampleRateSpinner.setSelection(position);
        // Android usually reports the initial setSelection through onItemSelected as well. That
        // report carries the saved value, so it is skipped: only a user choice saves, broadcasts and
        // sends the first-use event.
        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (TextUtils.equals(values[position], sampleRateSetting.getValue())) {
                    return;
                }
                // Only the value is saved. Unlike the stereo setting, reload is not called here.
                sampleRateSetting.setValue(values[position]);
                sampleRateSetting.save();

                Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                if (!Prefs.getInstance().getBoolean("IS_USING_SAMPLE_RATE", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_SAMPLE_RATE", true);
                    LabeledText event = new LabeledText("feature", "sample_rate");
                    AppUtils.sendEvent(event);
                }
            }

            // Nothing is changed when the selection is cleared, so the saved rate stays.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
