package audiorec.com.audioreccommons.receivers;

import android.content.Context;
import android.content.Intent;
import audiorec.com.audioreccommons.data.errors.RecordingError;

public class ErrorReceiver
extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("AUDIO_REC_ERRORS".equalsIgnoreCase(intent.getAction())) {
            // -1 marks a missing code; such broadcasts never reach the listener.
            int n2 = intent.getIntExtra("ERROR_CODE", -1);
            if (n2 != -1 && this.listener != null) {
                RecordingError recordingError = new RecordingError(n2, intent.getBundleExtra("ERROR_CODE_BUNDLE"));
                String string2 = intent.getStringExtra("ERROR_SOURCE_SCREEN_KEY");
                if (string2 != null && !"".equals(string2)) {
                    // Enum valueOf throws IllegalArgumentException when the name matches no
                    // ErrorSource constant.
                    recordingError.setSource(RecordingError.ErrorSource.valueOf(string2));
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
