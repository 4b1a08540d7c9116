/*
 * Wraps an Android MediaRecorder in the BaseRecorder lifecycle. Subclasses create and configure
 * the recorder in initialize and set INITIALIZING. setOutputPath forwards the path only in that
 * state, prepare moves to READY, start moves to RECORDING, and stop moves to STOPPED and sends a
 * StoppedEvent. A failing start, or an error callback from the MediaRecorder, sets ERROR, reports
 * through handleError, releases the recorder and, before recording has begun, deletes the output
 * file. The volatile state field is shared between the calling code, the MediaRecorder callbacks
 * and the release thread.
 */
package audiorec.com.audiorecengine.recorder;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.StoppedEvent;
import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audiorecengine.R;

import java.io.File;
import java.io.IOException;

public class MediaRecorderBase extends BaseRecorder {

    /**
     * Created only by subclasses in initialize. The thread started by release sets it to null, and
     * prepare, start and stop dereference it.
     */
    protected MediaRecorder recorder;
    /**
     * Assigned in initialize, which runs inside the super constructor. These fields therefore must
     * not get initializers, because those would run afterwards and overwrite the listeners.
     */
    protected ErrorListener errorListener;
    protected InfoListener infoListener;

    // CONSTRUCTOR

    public MediaRecorderBase(RecordingData settings) {
        super(settings);
    }

    // OVERRIDDEN METHODS

    @Override
    protected void initialize() {
        // Runs first so that the listener list and the handler exist before subclasses configure
        // the recorder and possibly notify.
        super.initialize();
        errorListener = new ErrorListener();
        infoListener = new InfoListener();
    }

    public MediaRecorder getRecorder() {
        return recorder;
    }

    @Override
    public boolean prepare() throws IOException {
        // An IOException from prepare propagates and leaves state unchanged, so this method
        // returns true or throws and never returns false.
        recorder.prepare();
        state = RecorderState.READY;
        Log.d(getClass().getName(), "STATE = READY");
        return true;
    }

    @Override
    public void setOutputPath(String path) {
        // The path is stored even when it is rejected below, so abort and the error paths later
        // delete whatever path was last given.
        super.setOutputPath(path);
        // MediaRecorder accepts an output file only after the format is set and before prepare,
        // which is the INITIALIZING state here.
        if (state == RecorderState.INITIALIZING) {
            Log.d(getClass().getName(), "Recording PATH is: " + path);
            recorder.setOutputFile(path);
        } else {
            Log.e(getClass().getName(), "Recording PATH could not be set");
        }
    }

    @Override
    public void start() {
        try {
            // MediaRecorder.start throws IllegalStateException if prepare has not succeeded; that
            // case and any other failure take the error path below.
            recorder.start();
            state = RecorderState.RECORDING;
            Log.d(getClass().getName(), "STATE = RECORDING");
            Log.i(getClass().getName(), settings.toString());
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            state = RecorderState.ERROR;
            // The message is the start_failed text plus a line break and the exception message. It
            // is never empty, so hasUserMessage is true and handleError dispatches an ErrorEvent
            // after the RECORDER_ERROR event.
            String message = AppContext.appContext.getString(R.string.recording_error_start_failed) + "\n" + e.getMessage();
            dispatchEvent(new Event(Event.EventType.RECORDER_ERROR));
            handleError(new RecordingError(e, e.getMessage(), message));
            release();
            new File(outputPath).delete();
        }
    }

    /**
     * No pause support at this level: state stays RECORDING and no event is sent.
     */
    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured. That
        // failure is only logged, so state still becomes STOPPED and listeners still get a
        // StoppedEvent. The recorder is not released here.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(MediaRecorderBase.class.getName(), e.getMessage(), e);
        }
        Log.d(getClass().getName(), "STATE = STOPPED");
        state = RecorderState.STOPPED;
        dispatchEvent(new StoppedEvent(true));
    }

    @Override
    public void abort() {
        // Stops before the base deletes the file. A failing stop (not started, or already
        // released) is only logged, so the delete, the release and the ABORTED event still follow.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(MediaRecorderBase.class.getName(), e.getMessage(), e);
        }
        super.abort();
    }

    @Override
    public void release() {
        // The native release runs on a new thread, so release returns before the recorder is
        // freed. The RECORDER_RELEASED event below is dispatched before that thread runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Guards repeated calls: once a thread has set the field to null, a later release
                // only dispatches RECORDER_RELEASED again.
                if (recorder!= null) {
                    try {
                        Log.d(getClass().getName(), "Releasing AUDIO RECORDER...");
                        recorder.release();
                        Log.d(getClass().getName(), "AUDIO RECORDER released.");
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }
                    // Set to null even when release threw, so later calls skip it. The log tag
                    // here is the anonymous Runnable's class name.
                    recorder = null;
                }
            }
        }).start();
        dispatchEvent(new Event(Event.EventType.RECORDER_RELEASED));
    }

    private class InfoListener implements MediaRecorder.OnInfoListener {

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Only logs the info code; state and listeners are left untouched.
            Log.e(getClass().getName(), what + "");
        }
    }

    private class ErrorListener implements MediaRecorder.OnErrorListener {

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            // A user message is posted only from the three active states. An error arriving in
            // NONE, STOPPED or ERROR posts nothing but still ends in ERROR.
            if (state == RecorderState.READY
                    || state == RecorderState.INITIALIZING
                    || state == RecorderState.RECORDING) {
                postErrorMessage(what);
            }
            // Before recording, the recorder is released and the output file deleted. While
            // recording, it is stopped, with failures only logged, and then released, and the
            // output file is not deleted here.
            switch (state) {
                case INITIALIZING:
                case READY:
                    if (mr!= null) {
                        release();
                        new File(outputPath).delete();
                    }
                    break;
                case RECORDING:
                    if (mr != null) {
                        try {
                            mr.stop();
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                        release();
                    }
                    break;
            }
            // Set in every case, after any release has been started.
            state = RecorderState.ERROR;
        }

        /**
         * Maps the two known codes to a "userMessage" entry. Because the bundle passed on is never
         * null, RecordingError code 4 never uses its own fallback text. For any other code the
         * bundle stays empty, the user message is null, and handleError dispatches no ErrorEvent.
         */
        private void postErrorMessage(int what) {
            Bundle resources = new Bundle();
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                    Log.e(getClass().getName(), "MEDIA_RECORDER_ERROR_UNKNOWN");
                    resources.putString("userMessage", AppContext.appContext.getString(R.string.could_not_record) + "\n" + "MEDIA_RECORDER_ERROR_UNKNOWN");
                    break;
                case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                    Log.e(getClass().getName(), "MEDIA_ERROR_SERVER_DIED");
                    resources.putString("userMessage", AppContext.appContext.getString(R.string.could_not_record) + "\n" + "MEDIA_ERROR_SERVER_DIED");
                    break;
            }
            RecordingError error = new RecordingError(4, resources);
            handleError(error);
        }

    }
}
