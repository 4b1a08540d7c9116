/*
 * Configures a MediaRecorder for AAC audio in an MPEG-4 container, using the channel configuration
 * and audio source from the settings. It runs from the BaseRecorder constructor through initialize
 * and leaves state INITIALIZING on success or ERROR on any exception. Output path, prepare, start,
 * stop and release are inherited from MediaRecorderBase.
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

public class Mp4Recorder extends MediaRecorderBase{

    public Mp4Recorder(RecordingData recordingData) {
        super(recordingData);
    }

    // ----- OVERRIDDEN METHODS -----

    @Override
    protected void initialize() {
        super.initialize();
        try {
            recorder = new MediaRecorder();
            // State becomes INITIALIZING before the setters run, so a throwing setter leaves it
            // there only until the catch below sets ERROR.
            state = RecorderState.INITIALIZING;

            recorder.setOnErrorListener(errorListener);
            recorder.setOnInfoListener(infoListener);

            recorder.setAudioChannels(RecordingUtils.toChannelCount(settings.getChannelConfig()));
            // MediaRecorder needs the audio source before the output format and the format before
            // the encoder, so these calls must keep this order.
            recorder.setAudioSource(settings.getAudioSource());
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The log is skipped if the state has already become ERROR.
            if (state != RecorderState.ERROR) {
                Log.d(getClass().getName(), "STATE = INITIALIZING");
            }
        } catch (Exception e) {
            // Without an exception message, the notice falls back to the could_not_record text
            // plus ERROR_CODE_1.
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
