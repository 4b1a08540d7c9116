// Stand-in for Crashlytics crash reporting (not served here): exceptions are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Only writes the exception to the log, where the real Crashlytics queues a non-fatal report
     * for upload.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
