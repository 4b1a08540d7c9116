/*
 * Shows the preference screen and turns every preference write into an in-app broadcast, so other
 * components react without holding a reference to this activity.
 */
package audiorec.com.gui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;

import audiorec.com.audioreccommons.data.prefs.SettingsManager;

import com.audioRec.pro.R;

/**
 * The settings screen. A changed keep-screen setting is announced as
 * ACTION_SCREEN_SETTINGS_CHANGED; any other change reloads the recording settings and is
 * announced as ACTION_SETTINGS_CHANGED.
 */
public class SettingsActivityNew extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The listener stays registered for the activity's lifetime and is removed in onDestroy,
        // so only changes made while the screen exists are reported.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with the keep_screen_ prefix send only the screen broadcast and leave the recording
        // settings as they are. For every other key the settings are reloaded first, so receivers
        // of ACTION_SETTINGS_CHANGED already read the new values.
        if (key.startsWith("keep_screen_")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SCREEN_SETTINGS_CHANGED"));
        } else {
            SettingsManager.getInstance().getSettings().initialize();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SETTINGS_CHANGED"));
        }
    }
}
