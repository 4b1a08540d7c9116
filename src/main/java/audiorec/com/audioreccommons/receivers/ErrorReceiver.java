/*
 * Builds a RecordingError from the error code and bundle of an AUDIO_REC_ERRORS broadcast, tags it
 * with an optional source screen, and passes it to the listener.
 */
package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;
import audiorec.com.audioreccommons.data.errors.RecordingError;

public class ErrorReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("AUDIO_REC_ERRORS".equalsIgnoreCase(intent.getAction())) {
            // -1 is the fallback for a missing code, and such broadcasts are dropped, so -1 cannot
            // be delivered as a real code.
            int errorCode = intent.getIntExtra("ERROR_CODE", -1);
            if (errorCode != -1 && this.listener != null) {
                RecordingError recordingError = new RecordingError(errorCode, intent.getBundleExtra("ERROR_CODE_BUNDLE"));
                String sourceScreen = intent.getStringExtra("ERROR_SOURCE_SCREEN_KEY");
                if (sourceScreen != null && !"".equals(sourceScreen)) {
                    // valueOf throws IllegalArgumentException if the string names no ErrorSource
                    // constant.
                    recordingError.setSource(RecordingError.ErrorSource.valueOf(sourceScreen));
                }
                ((ErrorListener)this.listener).onError(recordingError);
            }
        }
    }

    public static interface ErrorListener
    extends BaseReceiver.Listener {
        public void onError(RecordingError error);
    }
}
