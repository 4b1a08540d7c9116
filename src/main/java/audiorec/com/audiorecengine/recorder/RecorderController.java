package audiorec.com.audiorecengine.recorder;

import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.EventListener;
import audiorec.com.audioreccommons.data.events.StartedEvent;
import audiorec.com.audioreccommons.data.events.StoppedEvent;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.Callbacks;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.PcmRecorder;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.BaseRecorder;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.RecorderFactory;
import audiorec.com.audiorecengine.commands.CancelCommand;
import audiorec.com.audiorecengine.commands.Command;
import audiorec.com.audiorecengine.commands.PauseCommand;
import audiorec.com.audiorecengine.commands.ResetCommand;
import audiorec.com.audiorecengine.commands.SetOutputFileCommand;
import audiorec.com.audiorecengine.commands.SetPathCommand;
import audiorec.com.audiorecengine.commands.StopCommand;

import com.crashlytics.android.Crashlytics;

/**
 * A Controller class meant to manage a recorder delegate.
 */
public class RecorderController {

    /** Config for recorder*/
    private SettingsHolder config;

    /** Actual recorder delegate*/
    public BaseRecorder recorderDelegate;

    /** Runs the filtered commands*/
    private Callbacks callbacks;

    /**
     * Set by the first filtered command to pass, and cleared only by the recorder events handled
     * in ListenerWrapper. While set, further filtered commands are dropped.
     */
    private boolean commandBusy;

    private EventListener clientListener;

    private ListenerWrapper listener;

    private boolean recording;

    /**
     * Simple controller class for managing a recorder delegate: delegate methods
     * and taking actions accordingly
     * @param recorderConfig recorder settings
     */
    public RecorderController(SettingsHolder recorderConfig){
        config=recorderConfig;
        callbacks=new Callbacks();
        init();
    }

    /**
     * Description: Initializes recorder delegate  via factory
     */
    protected void init() {
        Log.d(this.getClass().getName(),"Initializing Recorder Controller...");
        try {
            // When creation fails, recorderDelegate stays null and later calls on it throw;
            // setRecorderListener and execute catch that.
            recorderDelegate = RecorderFactory.create(config);
        } catch (Exception e) {
            AppUtils.sendEvent(new LabeledText("error","critical",e.getMessage()));
        }
    }

    /**
     * Description: sets a listener callback as listener for current recorder
     * @param l EventListener
     */
    public void setRecorderListener(EventListener l) {
        // clientListener holds the caller's listener, which is wrapped so that events can update
        // controller state first.
        clientListener =l;
        listener = new ListenerWrapper(clientListener);
        try {
            recorderDelegate.setCallback(listener);
        }catch (NullPointerException e){
            e.printStackTrace();
            AppUtils.sendEvent(new LabeledText("error","critical",e.getMessage()));
        }
    }

    public void setLevelListener(LevelListener levelListener) {
        // Other delegate types ignore the level listener.
        if (recorderDelegate instanceof PcmRecorder){
            PcmRecorder recorder = (PcmRecorder) recorderDelegate;
            recorder.setLevelListener(levelListener);
        }
    }

    /**
     * Description: Binds the command to the recorder delegate, filters it and
     * runs the result
     * @param command the command to be set as part of statemachine
     */
    public void execute(Command command) {

        try {
            command.setRecorder(recorderDelegate);
            // The filter may return null, and runIfNotNull then skips the command. Commands not
            // listed in filterCommand run without the busy check.
            command = filterCommand(command);
            callbacks.runIfNotNull(command);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPaused() {
        return recorderDelegate instanceof PcmRecorder && ((PcmRecorder) recorderDelegate).isClockRunning();
    }

    private Command filterCommand(Command command) {
        if (command instanceof SetPathCommand || command instanceof SetOutputFileCommand) {
            // skipIfBusy runs first, and ensureErrorRecovered still resets an errored delegate
            // even when the command was skipped.
            command = ensureErrorRecovered(skipIfBusy(command));
        } else if (command instanceof StopCommand) {
            // A stop that is not skipped while the recorder is not recording is answered with a
            // StoppedEvent instead of running.
            command = rejectIfNotRecording(skipIfBusy(command));
        } else if (command instanceof PauseCommand || command instanceof CancelCommand) {
            command = skipIfBusy(command);
        }

        return command;
    }

    private Command ensureErrorRecovered(Command command) {
        // Reinitializes the delegate with its own recording data.
        if (recorderDelegate.getState() == RecorderState.ERROR) {
            //re-initialize the recorder
            recorderDelegate.setData(recorderDelegate.getRecordingData().getData());
        }
        return command;
    }

    private Command rejectIfNotRecording(Command command) {
        if(recorderDelegate.getState()!= RecorderState.RECORDING){
            listener.onEvent(new StoppedEvent(true));
            command = null;
        }
        return command;
    }

    private Command skipIfBusy(Command command) {
        if (commandBusy) {
            AppUtils.sendEvent(new LabeledText("error","low","command_skipped:" + command.getClass().getName()));
            command = null;
        } else {
            commandBusy = true;
        }
        return command;
    }

    /**
     * Releases the recorder delegate and clears all references
     */
    public void reset() {
        commandBusy = false;
        callbacks = null;
        clientListener = null;
        listener = null;
        // The wrapper registered on the delegate keeps its own listener reference, so events
        // raised by release() still reach the caller.
        if (recorderDelegate != null){
            recorderDelegate.release();
        }
        recorderDelegate = null;
        config = null;
    }

    private class ListenerWrapper implements EventListener {

        private EventListener delegate;

        public ListenerWrapper(EventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onEvent(Event event) {
            if (filterEvent(event) != null && delegate != null) {
                delegate.onEvent(event);
            }
        }

        private Event filterEvent(Event event) {
            switch (event.getType()) {
                case RECORDER_PAUSED:
                    recording = false;
                    clearBusy();
                    break;
                case RECORDER_RELEASED:
                case RECORDER_ERROR:
                    recording = false;
                    clearBusy();
                    switchToPcm();
                    break;
                // Only successful starts are passed on and set recording. Failed starts are
                // dropped, but still clear the busy flag.
                case RECORDER_STARTED:
                    clearBusy();
                    StartedEvent startedEvent;
                    try {
                        startedEvent = (StartedEvent) event;
                    } catch (ClassCastException cce) {
                        AppUtils.sendEvent(new LabeledText("error", "critical","classCastException_when_recorder_started"));
                        return null;
                    }
                    event = isValidStarted(startedEvent);
                    if(event != null){
                        recording = true;
                    }
                    break;
                case RECORDER_STOPPED:
                    // ResetCommand is not filtered, so it runs even while a command is busy.
                    execute(new ResetCommand());
                    recording = false;
                    clearBusy();
                    switchToPcm();
                    break;
                case RECORDER_ABORTED:
                    recording = false;
                    clearBusy();
                    switchToPcm();
                    break;
            }
            return event;
        }

        private StartedEvent isValidStarted(StartedEvent event) {
            return event.isSuccess() ? event : null;
        }

        private void switchToPcm() {
            // When the preference is set, the saved encoding is switched to "PCM" after every
            // release, error, stop or abort.
            if (Prefs.getInstance().getBoolean("AudioRec_MustSwitchToPCM", false)) {
                EncodingSetting settingsEncoding = SettingsManager.getInstance().getSettings().getEncodingSetting();
                settingsEncoding.setValueAndNotify("PCM", true);
                settingsEncoding.save();
            }
        }

        private void clearBusy() {
            commandBusy = false;
        }
    }
}
