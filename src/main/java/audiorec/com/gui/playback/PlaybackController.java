/*
 * Drives one MediaPlayer for the recording that PlaybackManager holds as current, and tracks its
 * lifecycle in a PlaybackState field that the public calls check before acting. preparePlayer()
 * sets the data source and calls prepareAsync(). The onPrepared() callback then calls
 * initialize(), which finds the prepared state and goes on to startPlayback(). Start, pause, stop
 * and release request or abandon audio focus and report each change to the player service through
 * PlayerServiceConnector. Errors reset the player and retry preparation once before a toast is
 * shown, and releaseAsync() hands the player to a background task that stops and releases it.
 */
package audiorec.com.gui.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.errors.ErrorCode;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.interfaces.PlaybackStates;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.services.PlayerService;
import audiorec.com.gui.services.PlayerServiceConnector;

import com.audioRec.pro.R;

import java.io.IOException;

public class PlaybackController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, PlaybackStates {

    /**
     * Limits automatic recovery: onError() re-prepares only while this is 0 and then raises it to
     * 1. startPlayback() sets it back to 0 after a real start, so each successful start allows one
     * more retry.
     */
    private int errorRetries;

    /**
     * Set only on a transient focus loss while playing; the next focus gain consumes it and
     * resumes.
     */
    private boolean resumeOnFocus;

    // Media player state machine:
    private PlaybackState playerState = PlaybackState.STATE_NOT_STARTED;

    /**
     * The same instance is passed to both requestAudioFocus() and abandonAudioFocus().
     * AudioManager matches an abandon call to its request by listener, so this object must not be
     * replaced.
     */
    private AudioFocusListener focusListener = new AudioFocusListener();

    // Media player:
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Loads the current recording and starts asynchronous preparation, returning before the player
     * is ready. The state only becomes STATE_PREPARED later, in onPrepared(). Failures are caught
     * here and turned into STATE_ERROR rather than thrown to the caller.
     */
    private void preparePlayer() {
        if (PlaybackManager.getInstance().getCurrentRecording() == null) {
            Log.e(PlaybackController.class.getName(), "Playing file is null");
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_ERROR");
            playerState = PlaybackState.STATE_ERROR;
            return;
        }
        try {
            Log.d(PlaybackController.class.getName(), "Init MPlayer with: " + PlaybackManager.getInstance().getCurrentRecording().getPath());
            if (PlaybackManager.getInstance().getCurrentRecording() == null) {
                ARRecording firstRec = RecordingManager.getInstance().getFirst();
                //null check
                if (firstRec == null) {
                    IllegalArgumentException illegalArgumentException = new IllegalArgumentException(ErrorCode.ERROR_CODE_8 + "");
                    Log.e(this.getClass().getName(), "None recording available for playing", illegalArgumentException);
                    throw illegalArgumentException;
                }
                PlaybackManager.getInstance().setCurrentRecording(firstRec);
            }

            ARRecording recording = PlaybackManager.getInstance().getCurrentRecording();
            // The flag is stored under the recording's base name before the data source is set, so
            // it is written even when preparation then fails.
            Prefs.getInstance().putBoolean(recording.getBaseName(), true);
            // Error handling, pausePlayback(), resetPlayer() and releaseAsync() can drop the
            // player to null, so a new instance is created on demand here.
            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(recording.getPath());
            // A partial wake lock keeps the CPU running during playback while the screen is off.
            mediaPlayer.setWakeMode(AppContext.appContext, PowerManager.PARTIAL_WAKE_LOCK);
            // The listeners are attached on every prepare because the instance may be new.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // prepareAsync() returns at once; the outcome arrives later through onPrepared() or
            // onError().
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            Toast.makeText(AppContext.appContext, e.toString(), Toast.LENGTH_LONG).show();
            Log.e(PlaybackController.class.getName(), e.getMessage(), e);
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_ERROR");
            playerState = PlaybackState.STATE_ERROR;
            AppUtils.sendEvent(new LabeledText("playError", "playError", e.getMessage()));
        } catch (IllegalStateException e) {
            Toast.makeText(AppContext.appContext, e.toString(), Toast.LENGTH_LONG).show();
            Log.e(PlaybackController.class.getName(), e.getMessage(), e);
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_ERROR");
            playerState = PlaybackState.STATE_ERROR;
            AppUtils.sendEvent(new LabeledText("playError", "playError", e.getMessage()));
        } catch (IOException e) {
            Toast.makeText(AppContext.appContext, e.toString(), Toast.LENGTH_LONG).show();
            Log.e(PlaybackController.class.getName(), e.getMessage(), e);
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_ERROR");
            playerState = PlaybackState.STATE_ERROR;
            AppUtils.sendEvent(new LabeledText("playError", "playError", e.getMessage()));
        }

    }

    /**
     * Asks for lasting focus on the music stream. A refused request is only left unlogged;
     * playback goes on without focus.
     */
    private void requestAudioFocus() {
        AudioManager am = (AudioManager) AppContext.appContext.getSystemService(Context.AUDIO_SERVICE);
        Log.d(PlayerService.class.getName(), "Attempt to register audio focus.");
        int focusRequestResult = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(PlayerService.class.getName(), "Audio focus registered.");
        }
    }

    /**
     * Called after every pause, stop, reset from playing and release, whether or not focus was
     * ever granted.
     */
    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) AppContext.appContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(focusListener);
        Log.d(PlayerService.class.getName(), "Audio focus unregistered.");
    }

    /**
     * MediaPlayer.OnErrorListener
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The error state is set first. Because onError() returns false, MediaPlayer then calls
        // onCompletion(), and that method skips its work for STATE_ERROR.
        playerState = PlaybackState.STATE_ERROR;
        Log.w(PlaybackController.class.getName(), "onError()  what= " + what + " extra=" + extra);
        Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_ERROR");
        Log.d(PlaybackController.class.getName(), "Reseting mediaPlayer...");
        // reset() returns the player to idle so preparePlayer() can set a data source again. If
        // reset() fails, the player is released and dropped, and preparePlayer() creates a new
        // one.
        try {
            mediaPlayer.reset();
        } catch (Exception e1) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e2) {
                Log.e(this.getClass().getName(), e1.getMessage(), e1);
            }
        }
        Log.d(PlaybackController.class.getName(), "MediaPlayer reset complete.");
        // Example: the first error finds errorRetries at 0, re-prepares and raises it to 1. A
        // second error before any successful start finds 1 and only shows the toast.
        if (errorRetries == 0) {
            preparePlayer();
            ++errorRetries;
        } else {
            Toast toast = Toast.makeText(AppContext.appContext, AppContext.appContext.getString(R.string.error), Toast.LENGTH_SHORT);
            toast.show();
        }
        // Returning false reports the error as unhandled, so the completion listener runs next.
        return false;
    }

    /**
     * MediaPlayer.OnPreparedListener
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Setting STATE_PREPARED before initialize() makes it take the startPlayback() branch, so
        // every finished preparation leads straight into playback.
        Log.d(PlaybackController.class.getName(), "onPrepared()");
        playerState = PlaybackState.STATE_PREPARED;
        Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_PREPARED");
        initialize();
    }

    /**
     * MediaPlayer.OnCompletionListener
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Completions that follow an error are ignored; onError() has already handled them.
        if (playerState != PlaybackState.STATE_ERROR) {
            // check LOOP
            if (player.isLooping()) {
                seekToStart(player);
            } else {
                // update state
                Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_PAUSED");
                // Completion leaves the state at STATE_PAUSED, so a later initialize() reaches
                // startPlayback(). That call restarts the completed player and reports a resume.
                playerState = PlaybackState.STATE_PAUSED;
                // shuffle?
                if (Prefs.getInstance().getBoolean("SHUFFLE_KEY", false)) {
                    // get next random
                    ARRecording randomRec = audiorec.com.gui.util.AppUtils.pickRandomRecording();
                    // With shuffle on and a random recording found, resetPlayer() in the paused
                    // state stops, resets and prepares that recording. onPrepared() then starts
                    // it, and the completion message is not sent.
                    if (randomRec != null) {
                        PlaybackManager.getInstance().setCurrentRecording(randomRec);
                        resetPlayer();
                        return;
                    }
                }

                Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_COMPLETED");
                // Tells the player service that playback ended; the log above gives the message
                // name.
                PlayerServiceConnector.getInstance().sendMessage(7);
            }
        }
    }

    private void seekToStart(MediaPlayer player) {
        player.seekTo(0);
    }

    // ////////////////////////////////////////////////
    // PUBLIC
    // ////////////////////////////////////////////////

    /**
     * Resets mediaPlayer with set recording. It does NOT touch playlist or counters
     */
    public void resetPlayer() {
        // Brings the player back to idle for its current state, then prepares the current
        // recording. Only STATE_PREPARED skips reloading and starts the source that is already
        // loaded.
        switch (playerState) {
            case STATE_PLAYING:
                // Focus is given up here because the next startPlayback() requests it again.
                abandonAudioFocus();
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } catch (Exception e1) {
                    Log.e(this.getClass().getName(), e1.getMessage(), e1);
                    // Dropping the reference after a failed stop or reset makes preparePlayer()
                    // build a new player.
                    mediaPlayer = null;
                }
                Log.d(PlaybackController.class.getName(), "MPlayer stopped and reset.");
                // now start with new file
                preparePlayer();
                break;
            case STATE_PAUSED:
                mediaPlayer.stop();
                mediaPlayer.reset();
                Log.d(PlaybackController.class.getName(), "MPlayer stopped and reset.");
                // now start with new file
                preparePlayer();
                break;
            case STATE_NOT_STARTED:
                preparePlayer();
                break;
            case STATE_STOPPED:
                // setDataSource() needs the stopped player reset to idle first.
                mediaPlayer.reset();
                preparePlayer();
                break;
            case STATE_PREPARED:
                initialize();
                break;
            // In the error state the player's internal state is unknown, so it is released whole.
            // preparePlayer() then creates a new one.
            case STATE_ERROR:
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    preparePlayer();
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), e.getMessage(), e);
                }
                break;
        }
    }

    /**
     * Starts playback if the player is ready, otherwise prepares it first.
     */
    public void initialize() {
        // Not-started, stopped and error states need a fresh prepare. Prepared and paused states
        // start directly. In the playing state, startPlayback() only logs a warning.
        if (getState() == PlaybackState.STATE_NOT_STARTED || getState() == PlaybackState.STATE_STOPPED
            || getState() == PlaybackState.STATE_ERROR) {
            try {
                // If mediaPlayer is null, this call and the stop/reset fallback both throw and are
                // swallowed. preparePlayer() then creates a new instance.
                mediaPlayer.reset();
            } catch (Exception e1) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                } catch (Exception e2) {
                }
            }
            preparePlayer();
        } else {
            startPlayback();
        }
    }

    /**
     * Starts or resumes playback of a prepared or paused player.
     */
    private void startPlayback() {
        if (playerState == PlaybackState.STATE_PREPARED || playerState == PlaybackState.STATE_PAUSED) {
            try {
                // The loop preference is read on every start, so a changed setting applies from
                // the next start or resume.
                mediaPlayer.setLooping(Prefs.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false));
                mediaPlayer.start();
            } catch (Exception e1) {
                Log.e(this.getClass().getName(), e1.getMessage(), e1);
                // A failed start marks the error and re-prepares through initialize(). The
                // resulting onPrepared() comes back here.
                playerState = PlaybackState.STATE_ERROR;
                initialize();
                return;
            }
            // Focus is requested only after start() has succeeded.
            requestAudioFocus();
            // play or resume?
            if (playerState == PlaybackState.STATE_PAUSED) {
                Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_RESUMED");
                PlayerServiceConnector.getInstance().sendMessage(3);
            } else {
                Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_STARTED");
                PlayerServiceConnector.getInstance().sendMessage(4);
            }
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_PLAYING");
            playerState = PlaybackState.STATE_PLAYING;
            errorRetries = 0;
        } else {
            Log.w(this.getClass().getName(), "PLAY called on bad state=" + playerState);
        }
    }

    /**
     * Acts only in the playing state. Audio focus is abandoned after any pause attempt from that
     * state, whether or not it succeeded.
     */
    public void pausePlayback() {
        if (mediaPlayer != null) {
            if (playerState == PlaybackState.STATE_PLAYING) {
                try {
                    mediaPlayer.pause();
                    Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_PAUSED");
                    playerState = PlaybackState.STATE_PAUSED;
                    Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_PAUSED");
                    PlayerServiceConnector.getInstance().sendMessage(5);
                } catch (Exception e1) {
                    Log.e(this.getClass().getName(), e1.getMessage(), e1);
                    Log.w(this.getClass().getName(), "PAUSE called on bad state=" + playerState);
                    try {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } catch (Exception e2) {
                    }
                }
                abandonAudioFocus();
            } else {
                Log.w(this.getClass().getName(), "PAUSE called on bad state=" + playerState);
            }
        }
    }

    public void stopPlayback() {
        // Allowed from playing, or from paused while a player exists. The state becomes
        // STATE_STOPPED even if stop() throws, so a later initialize() or resetPlayer() resets and
        // re-prepares.
        if (playerState == PlaybackState.STATE_PLAYING || (playerState == PlaybackState.STATE_PAUSED && mediaPlayer != null)) {
            try {
                mediaPlayer.stop();
                Log.w(this.getClass().getName(), "STOP called on bad state=" + playerState);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playerState = PlaybackState.STATE_STOPPED;
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_STOPPED");
            Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_STOPPED");
            PlayerServiceConnector.getInstance().sendMessage(6);
            abandonAudioFocus();
        } else {
            Log.w(this.getClass().getName(), "STOP called on bad state=" + playerState);
        }
    }

    /**
     * Takes effect at once, but startPlayback() overwrites it from the loop preference on the next
     * start or resume.
     */
    public void setLooping(boolean isLoop) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(isLoop);
        }
    }

    public PlaybackState getState() {
        return playerState;
    }

    /**
     * Releases the MediaPlayer resource in the background.
     */
    public void releaseAsync() {
        // doInBackground() runs off the main thread on the player and state the task took when
        // made; the field is dropped and the state set here on the main thread, and
        // onPostExecute() sets STATE_NOT_STARTED again.
        new Release().execute();
        // With the field null, a later preparePlayer() builds a new player, so the one being
        // released is never reused.
        mediaPlayer = null;
        playerState = PlaybackState.STATE_NOT_STARTED;
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.STATE_PLAYING;
    }

    /**
     * Can return null after an error, a failed pause or releaseAsync().
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    // ////////////////////////////
    // INNER ASYNC TASK
    // ////////////////////////////
    private class Release extends AsyncTask<Void, Void, Void> {
        // Taken on the main thread when the task is made, so the background reads no field.
        private final MediaPlayer player = mediaPlayer;
        /**
         * This snapshot decides whether the background step stops the player before releasing it.
         */
        private final PlaybackState state = playerState;

        /**
         * Stops the player and reports the stop only when it was playing or paused. The player is
         * released in every case where one exists.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // we have to stop if playing or paused
            if (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_PAUSED) {
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Exception e1) {
                        Log.e(this.getClass().getName(), e1.getMessage(), e1);
                    }
                }

                Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_STOPPED");
                PlayerServiceConnector.getInstance().sendMessage(6);
            }
            if (player != null) {
                try {
                    player.release();
                } catch (Exception e1) {
                    Log.e(this.getClass().getName(), e1.getMessage(), e1);
                }
            }
            Log.d(PlaybackController.class.getName(), "MediaPlayer released");
            return null;
        }

        /**
         * Runs on the main thread after the release; it gives up focus and reports the release to
         * the player service.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            playerState = PlaybackState.STATE_NOT_STARTED;
            Log.d(PlaybackController.class.getName(), "PLAYER STATE = STATE_NOT_STARTED");
            abandonAudioFocus();
            Log.d(PlaybackController.class.getName(), "Sending message to player service: MSG_PLAYER_RELEASED");
            PlayerServiceConnector.getInstance().sendMessage(8);
        }
    }

    // /////////////////////////////
    // INNER LISTENER
    // /////////////////////////////
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Only permanent loss, transient loss and gain are handled. Other changes, such as a
         * transient loss that allows ducking, are ignored.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            System.out.println("onAudioFocusChange: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss pauses without setting resumeOnFocus, so regaining focus
                    // does not resume playback.
                    pausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only a transient loss during playback marks it for resuming.
                    if (isPlaying()) {
                        resumeOnFocus = true;
                        pausePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (resumeOnFocus) {
                        resumeOnFocus = false;
                        // This works because the transient-loss pause left the state at
                        // STATE_PAUSED. startPlayback() then requests focus again.
                        startPlayback();
                    }
                    break;
            }
        }
    }

}
