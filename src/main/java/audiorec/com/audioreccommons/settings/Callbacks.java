/*
 * The call is synchronous: run finishes on the caller's thread before runIfNotNull returns.
 */
package audiorec.com.audioreccommons.settings;

/**
 * Runs an action, skipping a null one.
 */
public class Callbacks {

    public void runIfNotNull(Action action) {
        if (action != null) {
            action.run();
        }
    }
}
