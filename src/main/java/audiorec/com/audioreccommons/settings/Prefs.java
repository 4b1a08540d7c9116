/*
 * A lazily created singleton over the default SharedPreferences. Each get or put looks up the
 * store through AppContext.appContext, so none may run before that is set. Writes use apply, which
 * updates memory at once and saves to disk in the background without reporting failure.
 */
package audiorec.com.audioreccommons.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default SharedPreferences, the same store the preference screens use.
 */
public class Prefs {
    private static Prefs INSTANCE;

    private Prefs() {
    }

    /**
     * Synchronized, so two threads calling at once cannot build two instances.
     */
    public static synchronized Prefs getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Prefs();
        }
        return INSTANCE;
    }

    /**
     * Looked up on every call instead of being kept in a field.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.appContext);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * A key stored under another type makes the platform throw ClassCastException instead of
     * returning the default.
     */
    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
