/*
 * Eager singleton holding one SettingsHolder, built at class load and reading every setting then,
 * so AppContext and Prefs must be ready first.
 */
package audiorec.com.audioreccommons.data.prefs;

public class SettingsManager {
    private static SettingsManager INSTANCE = new SettingsManager();
    private final SettingsHolder settings;
    private SettingsManager() {
        settings = new SettingsHolder();
    }

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public SettingsHolder getSettings() {
        return settings;
    }
}
