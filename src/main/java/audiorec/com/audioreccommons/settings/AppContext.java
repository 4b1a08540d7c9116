/*
 * Both fields are public, mutable and null until assigned; Prefs, AppUtils and the storage monitor
 * read appContext, so they depend on it being set first.
 */
package audiorec.com.audioreccommons.settings;

import android.content.Context;
import android.os.Handler;

/**
 * The application context and a main-thread Handler, both set in AudioRecApplication.onCreate.
 */
public class AppContext {
    public static Context appContext;
    public static Handler mainHandler;
}
