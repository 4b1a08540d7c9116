/*
 * Configures a MediaRecorder for AMR narrowband audio in a 3GPP container, using the channel
 * configuration and audio source from the settings. Setup runs in initialize, which the
 * BaseRecorder constructor calls, so by the time construction returns the state is INITIALIZING or
 * ERROR. The inherited MediaRecorderBase lifecycle then drives the recorder: output path, prepare,
 * start, stop and release.
 */
package audiorec.com.audiorecengine.recorder;

import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.errors.ErrorCode;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.audiorecengine.R;

public class AmrRecorder extends MediaRecorderBase {

    public AmrRecorder(RecordingData settings) {
        super(settings);
    }

    // OVERRIDDEN METHODS

    @Override
    protected void initialize() {
        super.initialize();
        // Any exception from creating or configuring the recorder is caught, so construction never
        // throws and the outcome shows only in state.
        try {
            recorder = new MediaRecorder();
            recorder.setOnErrorListener(errorListener);
            recorder.setOnInfoListener(infoListener);

            recorder.setAudioChannels(RecordingUtils.toChannelCount(settings.getChannelConfig()));
            recorder.setAudioSource(settings.getAudioSource());
            // MediaRecorder needs the audio source before the output format and the format before
            // the encoder, so these calls must stay in this order.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // INITIALIZING is set only after every setter has succeeded, and setOutputPath accepts
            // a path only in this state.
            state = RecorderState.INITIALIZING;
            Log.d(getClass().getName(), "STATE = INITIALIZING");
        } catch (Exception e) {
            // The user notice carries the exception message when there is one. Otherwise it falls
            // back to the could_not_record text followed by ERROR_CODE_1.
            if (e.getMessage() != null) {
                Log.e(getClass().getName(), e.getMessage());
                notifyProgress(e.getMessage(), Toast.LENGTH_LONG);
            } else {
                Log.e(getClass().getName(), "Unknown error occured while initializing recording");
                notifyProgress(AppContext.appContext.getString(R.string.could_not_record) + "\n" + ErrorCode.ERROR_CODE_1, Toast.LENGTH_LONG);
    		}
            Log.d(getClass().getName(), "STATE = ERROR (line 214)");
            state =  RecorderState.ERROR;
        }
    }
}
