/*
 * Base for a setting stored as a string under a primary key and a backup key, with a subclass hook
 * that parses the string into a typed field. Loading reads a key with a default, passes it through
 * parseValue and keeps the returned string; saving writes the kept string back. With notify,
 * setValueAndNotify reparses the string and sends ACTION_SETTINGS_CHANGED through
 * LocalBroadcastManager.
 */
package audiorec.com.audioreccommons.data.prefs;

import android.content.Context;
import android.content.Intent;

import audiorec.com.audioreccommons.settings.Prefs;

public abstract class PreferenceSetting {
    protected Context context;
    private String key;
    private String backupKey;
    private String defaultValue;
    String value;

    public PreferenceSetting(Context context, String key, String backupKey, String defaultValue) {
        this.context = context;
        this.key = key;
        this.backupKey = backupKey;
        this.defaultValue = defaultValue;
        // Runs the subclass parseValue before the subclass constructor body, so subclass fields it
        // sets must have no initializer.
        loadPreferred();
    }

    public void loadPreferred() {
        setValue(parseValue(Prefs.getInstance().getString(key, defaultValue)));
    }

    public void loadBackup() {
        setValue(parseValue(Prefs.getInstance().getString(backupKey, defaultValue)));
    }

    public void setValue(String value) {
        // Stores the string without parsing, so typed getters keep their old value until a reload
        // or a notify.
        setValueAndNotify(value, false);
    }

    public void setValueAndNotify(String value, boolean notify) {
        this.value = value;
        if (notify) {
            parseValue(this.value);
            Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
            android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(this.context);
            manager.sendBroadcast(intent);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Reloads the setting from the stored preferences, using the primary key
     */
    public void reload() {
        // Keeps the raw stored string, not parseValue's result, unlike loadPreferred.
        value = Prefs.getInstance().getString(key, defaultValue);
        parseValue(value);
    }

    public void save() {
        Prefs.getInstance().putString(key, value);
    }

    public void saveBackup() {
        Prefs.getInstance().putString(backupKey, value);
    }

    /**
     * Parses the stored string into the setting's typed field.
     *
     * @return the string value to keep for the setting
     */
    abstract String parseValue(String value);

    @Override
    public String toString() {
        return value;
    }
}
