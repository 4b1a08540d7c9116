package audiorec.com.audiorecengine.recorder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.events.ErrorEvent;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.EventListener;
import audiorec.com.audioreccommons.data.events.InfoEvent;
import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.audioreccommons.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles a recording session and notifies the registered listeners
 * about its events.
 */
public abstract class BaseRecorder {

    /**
     * Volatile because MediaRecorder callbacks write it as well as the calling thread.
     */
    protected volatile RecorderState state;

    protected List<EventListener> listeners;
    protected RecordingData settings;
    protected String outputPath;
    protected Handler handler;

    /**
     * Creates a new recorder with the given settings and initializes it.
     *
     * @param settings the settings defining the recording
     */
    public BaseRecorder(RecordingData settings) {
        // settings is assigned before initialize because subclasses read it there. initialize runs
        // before subclass constructors and field initializers.
        state = RecorderState.NONE;
        outputPath = null;
        this.settings = settings;
        initialize();
    }

    /**
     * Overrides must call this first, because the listener list does not exist before it.
     */
    protected void initialize() {
        listeners = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        // Null listeners, and listeners already registered by equals, are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Prepares the recorder for recording.
     * Returns true if the recorder is ready.
     *
     * @throws IOException
     */
    public abstract boolean prepare() throws IOException;

    /**
     * Releases the recorder.
     * This is just the clean-up WITHOUT changing the state!
     */
    public abstract void release();

    /**
     * Sets the path of the output file.
     *
     * @param path
     */
    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * Returns the current state of the recording (Not yet started, recording etc)
     *
     * @return recorderState
     */
    public RecorderState getState() {
        return state;
    }

    protected void notifyProgress(String message, int duration) {
        dispatchEvent(new InfoEvent(message, duration));
    }

    public void dispatchEvent(Event event) {
        // Runs synchronously on the caller's thread in registration order. Adding a listener from
        // onEvent throws ConcurrentModificationException.
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * An implicit assumption is made that the current state is READY.
     */
    public abstract void start();

    /**
     * An implicit assumption is made that the current state is RECORDING.
     */
    public abstract void pause();

    /**
     * An implicit assumption is made that the current state is RECORDING.
     */
    public abstract void stop();

    /**
     * The shown subclasses read settings only in initialize, so a new value does not reconfigure a
     * recorder that is already set up.
     */
    public void setSettings(RecordingData recData) {
        settings = recData;
    }

    /**
     * Cancels the recording, deletes the output file and releases the recorder.
     */
    public void abort() {
        Log.d(getClass().getName(), "Aborting the recording...");
        // The file is deleted before release and before RECORDER_ABORTED is dispatched.
        if (outputPath != null) {
            new File(outputPath).delete();
        }
        release();
        dispatchEvent(new Event(Event.EventType.RECORDER_ABORTED));
    }

    /**
     * Reports a recording error and notifies the listeners if it has a user message.
     *
     * @param error the recording error
     */
    public void handleError(RecordingError error) {
        // Uses the user message if present, else the Throwable message. The error event is sent
        // either way.
        String message = error.getUserMessage() != null && !"".equals(error.getUserMessage()) ?
                error.getUserMessage() : error.getMessage();
        AppUtils.sendEvent(new LabeledText("error", "high",
                "recordingError:" + message));
        // Without a user message, listeners are not told and only the cause is logged.
        if (error.hasUserMessage()) {
            dispatchEvent(new ErrorEvent(error));
        } else {
            error.printStackTrace();
        }
    }

    /**
     * Does nothing by default.
     */
    public void onReset() {
    }
}
