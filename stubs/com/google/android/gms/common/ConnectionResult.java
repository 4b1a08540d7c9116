// Stands for Google Play services' ConnectionResult. The stand-in client never fails to connect,
// so a result carries only its error code and has no resolution to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    private int errorCode;

    /**
     * Always false here, where the real result can carry a PendingIntent that resolves the error.
     */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
    }
}
