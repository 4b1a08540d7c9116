/*
 * A no-argument, no-result callback, which Callbacks.runIfNotNull invokes on the calling thread.
 */
package audiorec.com.audioreccommons.settings;

/**
 * A unit of work, run by Callbacks.
 */
public interface Action {
    void run();
}
