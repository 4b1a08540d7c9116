/*
 * Records microphone audio as 16-bit PCM into a WAV file while the state is RECORDING. prepare()
 * builds or reuses the AudioRecord, opens the output file, writes a header for a new file and
 * optionally attaches noise and echo effects to the audio session. start() launches two threads
 * that communicate only through a Pipe: ReaderTask copies AudioRecord reads into the pipe, and
 * WriterTask drains it, applies gain, reports levels and writes to the file. Both loops run until
 * the shared state leaves RECORDING. WriterTask then finalizes the WAV header, closes the file and
 * releases the native recorder, which is why pause and stop join it before dispatching their
 * events.
 */
package audiorec.com.audiorecengine.recorder;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.RecorderState;
import audiorec.com.audioreccommons.data.RecordingData;
import audiorec.com.audioreccommons.data.SampleRateConfig;
import audiorec.com.audioreccommons.data.SoundLevels;
import audiorec.com.audioreccommons.data.events.Event;
import audiorec.com.audioreccommons.data.events.StoppedEvent;
import audiorec.com.audioreccommons.data.errors.ErrorCode;
import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.audiorecengine.R;
import audiorec.com.audiorecengine.recorder2.AudioRecorderFactory;
import audiorec.com.audiorecengine.recorder2.BufferSizeUtils;
import audiorec.com.audiorecengine.recorder2.RecordConfigFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wrapper class around AudioRecord and the pipe to maintain state machine
 * and configuration manipulations. the recording can be paused/resumed;
 */
public class PCMRecorder extends BaseRecorder {
    /** head of audio data bytes pipe */
    private Pipe pipe;
    /** raw reader */
    private AudioRecord audioRecord;
    /** effects attached to audioRecord's session, released with it */
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    /** raw reader thread */
    private Thread readerThread;
    /** writer thread */
    private Thread writerThread;
    /** buffer size in bytes */
    private int bufferSize;
    private BufferedOutputStream bufferedOutput;
    private FileOutputStream fileOutput;
    /** Holds fileOutput's descriptor, opened without O_APPEND so finalizeWavFile can still reach the header. */
    private RandomAccessFile outputFile;
    /**
     * Count of audio data bytes in the file: seeded in prepare from the existing file, grown by
     * WriterTask and handed to finalizeWavFile.
     */
    private long bytesWritten;
    private byte[] pendingBuffer;
    /**
     * True until ReaderTask gets a non-empty read. It is read on the handler thread by the silence
     * check, hence volatile.
     */
    private volatile  boolean silent;
    private int meanLevel;
    private int leftLevel;
    private int rightLevel;

    private LevelListener levelListener;
    /**
     * A gain of exactly 1 skips the sample rewrite in computeLevels; any other value scales every
     * sample before it is written.
     */
    private double gain = 1;

    /**
     * Held by ReaderTask around each read-and-pipe-write and by abort, so super.abort never runs
     * in the middle of a read.
     */
    private Object lock = new Object();

    /**
     * A new recorder of PCM data
     *
     * @param settings the recording data
     */
    public PCMRecorder(RecordingData settings) {
        super(settings);
    }

    /**
     * Appending is off here, so an existing file at the output path is truncated and gets a fresh
     * header.
     */
    @Override
    public boolean prepare() {
        return prepare(false);
    }

    /**
     * Initializes the recorder components.
     *
     * @return true if init is successful
     */
    public boolean prepare(boolean append) {
        // first check if recorder is already initialized.
        // if it is, reuse it.
        if (RecorderState.INITIALIZING != state) {
            Log.i("PCMRecorder", "Recorder initializing...");
            // release previous audio record instance
            if (audioRecord != null) {
                releaseAudioRecord();
            }
            // choose buffer size
            if (!chooseBufferSize()) return false;
            // initialize

            AudioRecorderFactory.RecorderResult results = AudioRecorderFactory.createRecorder((SampleRateConfig) settings, bufferSize);
            audioRecord = results.audioRecord;
            // The factory may adjust the size. The adjusted value also sizes the stream buffer and
            // the pipe in openFile, and the reader's read length.
            bufferSize = results.bufferSize;

            if (!AudioRecorderFactory.isRecorderReady(audioRecord)) {
                setState(RecorderState.ERROR);
                Log.e("PCMRecorder", "Recorder initializing failed.");
                AppUtils.sendEvent(new LabeledText("error", "high", "PCMRecorder.PREPARE_FAILED"));
                Exception exception = new Exception(ErrorCode.ERROR_CODE_9 + "");
                onError(new RecordingError(exception, exception.getMessage(), AppContext.appContext.getString(R.string.recording_error_need_restart)));
                return false;
            } else {
                Log.i("PCMRecorder", "Buffer size: " + bufferSize + " bytes");
                setState(RecorderState.INITIALIZING);
                Log.i("PCMRecorder", "Recorder initialized.");
            }
        }
        // A missing path fails before any file is touched. The AudioRecord stays allocated.
        if (!AudioRecorderFactory.isNotEmpty(outputPath)) {
            setState(RecorderState.ERROR);
            Log.e("PCMRecorder", "mFilePath is null. Recording aborted!");
            AppUtils.sendEvent(new LabeledText("error", "critical", "PCMRecorder.FILE_PATH_IS_NULL"));
            return false;
        }
        if (!openFile(append)) {
            setState(RecorderState.ERROR);
            release();
            return false;
        }
        // A new file needs a header. An appended file keeps its own header, which finalizeWavFile
        // rewrites once the added data is counted.
        if (!append) {
            if (!writeHeader()) {
                setState(RecorderState.ERROR);
                StorageUtils.closeQuietly(outputFile);
                release();
                return false;
            }
        } else {
            pendingBuffer = null;
        }
        // For an appended file this starts the count at the data already there, so the final
        // header covers old and new parts together.
        bytesWritten = RecordingUtils.getAudioDataSize(new File(outputPath));
        //attaching noise removal filter only for api >= 16 (4.1 +)
        //ECHO removal only for api >= 16 (4.1 +)
        if (AppUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            // Effects bind to the session id. A failure to create one is only logged, and
            // recording goes on without that effect.
            if (Prefs.getInstance().getBoolean("NOISE_REMOVAL_KEY", false)) {
                try {
                    noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                } catch (Exception e) {
                    Log.e("PCMRecorder", e.getMessage(), e);
                }
            }
            if (Prefs.getInstance().getBoolean("ECHO_REMOVAL_KEY", false)) {
                try {
                    echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                } catch (Exception e) {
                    Log.e("PCMRecorder", e.getMessage(), e);
                }
            }
        }
        setState(RecorderState.READY);
        return true;
    }

    /**
     * Initialize the buffer size
     *
     * @return true if init is successful
     */
    private boolean chooseBufferSize() {
        // Falls back to the minimum size of a default config when the settings' size is invalid.
        // If both are invalid, recording fails with ERROR_CODE_0.
        bufferSize = BufferSizeUtils.getBufferSize((SampleRateConfig) settings);
        if (!BufferSizeUtils.isValidBufferSize(bufferSize)) {
            try {
                bufferSize = BufferSizeUtils.getMinBufferSize(new RecordConfigFactory().buildConfig());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!BufferSizeUtils.isValidBufferSize(bufferSize)) {
            AppUtils.sendEvent(new LabeledText("error", "high", "PCMRecorder.BUFFER_SIZE_ERROR"));
            Log.e("PCMRecorder", "PCMRecorder.BUFFER_SIZE_ERROR");
            notifyProgress(ErrorCode.ERROR_CODE_0 + "", Toast.LENGTH_LONG);
            setState(RecorderState.ERROR);
            Exception exception = new Exception(ErrorCode.ERROR_CODE_0 + "");
            onError(new RecordingError(exception, exception.getMessage(), AppContext.appContext.getString(R.string.could_not_record)));
            return false;
        }
        return true;
    }

    private boolean openFile(boolean append) {
        try {
            // Mode "rw" creates the file when absent. Seeking to the end makes the stream below
            // append at the current length, which is 0 after a truncate.
            outputFile = new RandomAccessFile(outputPath, "rw");
            // A new file starts empty; an appended one is written on from its end.
            if (!append) outputFile.setLength(0);
            outputFile.seek(outputFile.length());
            // The stream shares the RandomAccessFile's descriptor, so its writes start at the
            // position just set.
            fileOutput = new FileOutputStream(outputFile.getFD());
            bufferedOutput = new BufferedOutputStream(fileOutput, bufferSize);
            // The pipe starts at three reader chunks and grows when the writer falls behind. Its
            // resize count is logged at the end.
            pipe = new Pipe(bufferSize * 3);
        } catch (IOException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
            Log.d(this.getClass().getName(), "STATE = ERROR");
            AppUtils.sendEvent(new LabeledText("error", "critical", "could_not_write_on_SD:" + e.getMessage()));
            notifyError();
            notifyProgress(e.getMessage(), Toast.LENGTH_LONG);
            String messageCouldNotWrite = AppContext.appContext.getString(R.string.could_not_write, outputPath);
            String localizedMessage = e.getLocalizedMessage();
            if ((localizedMessage == null) || "".equals(localizedMessage))
                localizedMessage = e.getMessage();
            handleError(new RecordingError(new Exception(), "", messageCouldNotWrite + "\n" + localizedMessage));
            return false;
        }
        return true;
    }

    /**
     * Write .wav file header
     *
     * @return true if init is successful
     */
    private boolean writeHeader() {
        // The header declares 16 bits per sample, matching the 2-byte samples that computeLevels
        // parses.
        long channels = RecordingUtils.toChannelCount(settings.getChannelConfig());
        long sampleRate = ((SampleRateConfig) settings).getSampleRate();
        try {
            AudioRecorderFactory.writeWavHeader(fileOutput, channels, sampleRate, 16);
        } catch (IOException e) {
            Log.e("PCMRecorder", e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "high", "could_not_write_header"));
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        if (canStart()) {
            // The state is set before the threads start, because both loops exit as soon as they
            // see anything other than RECORDING.
            audioRecord.startRecording();
            Log.i("PCMRecorder", "Recording...");
            setState(RecorderState.RECORDING);
            readerThread = new Thread(new ReaderTask(), "PCMReaderThread");
            readerThread.start();
            writerThread = new Thread(new WriterTask(), "PCMWriterThread");
            writerThread.start();
            // The check fires 2000 ms later and fails the recording if no bytes arrived by then.
            scheduleSilenceCheck();
        }
    }

    /**
     * Only READY may start. Any other state becomes ERROR, and onError also releases the recorder.
     */
    private boolean canStart() {
        if (RecorderState.READY == state) {
            return true;
        } else {
            Log.e(PCMRecorder.class.getName(), "start() called on illegal state");
            setState(RecorderState.ERROR);
            notifyError();
            String recordingError = AppContext.appContext.getString(R.string.general_recording_error, ErrorCode.ERROR_CODE_6 + "");
            Bundle bundle = new Bundle();
            bundle.putString("userMessage", recordingError);
            onError(new RecordingError(1, bundle));
        }
        return false;
    }


    @Override
    public void pause() {
        if (RecorderState.RECORDING != state) {
            Log.e("PCMRecorder", "pause() called on illegal state!");
            AppUtils.sendEvent(new LabeledText("error", "high", "recordingError:pause() called on illegal state"));
            return;
        }
        // With state RECORDING this ends in stopRecording(true): the state becomes STOPPED
        // silently, so both loops end without a StoppedEvent.
        release(true);
        // The writer finishes this part before a resume can open the next one in its fields.
        try {
            writerThread.join();
        } catch (InterruptedException e) {
            Log.e("PCMRecorder", e.getMessage(), e);
        }
        dispatchEvent(new Event(Event.EventType.RECORDER_PAUSED));
    }

    @Override
    public void stop() {
        stopRecording(false);
    }

    @Override
    public void abort() {
        // STOPPED ends both loops. Taking the lock then waits out any read that is under way
        // before the base abort runs.
        setState(RecorderState.STOPPED);
        synchronized (lock) {
            super.abort();
        }
    }

    /**
     * Stops the recording and sets the state to STOPPED.
     *
     * @param silently Switch for the silent mode: if true, no stopped event is dispatched
     */
    public void stopRecording(boolean silently) {
        // try to stop the recording
        if (state ==  RecorderState.RECORDING) {
            setState(RecorderState.STOPPED);
        } else {
            Log.e(this.getClass().getName(), "stop() called on illegal state");
            setState(RecorderState.ERROR);
        }
        if (!silently) {
            // Listeners hear of the stop only once WriterTask has finalized the WAV file, unless
            // WriterTask itself stops on a write error.
            try {
                // This join is skipped on the writer thread itself, where a write error leads
                // through release into this method. Joining there would wait on itself forever.
                if (Thread.currentThread() != writerThread) writerThread.join();
            } catch (InterruptedException e) {
                Log.e("PCMRecorder", e.getMessage(), e);
            }
            dispatchEvent(new StoppedEvent(true));
        }
    }

    /**
     * Runs only from WriterTask, after the file is closed.
     */
    private void stopAudioRecord() {
        if (audioRecord != null) {
            audioRecord.stop();
        }
    }

    @Override
    public void release() {
        release(false);
    }

    /**
     * Releases the recorder, stopping it first if it is recording.
     *
     * @param silently Switch for the silent mode: if true, no messaging of recorder released!
     */
    public void release(boolean silently) {
        Log.i(this.getClass().getName(), "Releasing AUDIO RECORDER...");
        // Stopping from RECORDING leaves file cleanup to WriterTask. In the READY case the file
        // only holds a header and is deleted. Other states dispatch the event only.
        if (state == RecorderState.RECORDING) {
            stopRecording(silently);
        } else if (state == RecorderState.READY) {
            //nothing has been recorded yet, therefore the file is closed and discarded
            StorageUtils.closeQuietly(outputFile);
            new File(outputPath).delete();
            setState(RecorderState.NONE);
        }
        if (!silently) {
            dispatchEvent(new Event(Event.EventType.RECORDER_RELEASED));
        }
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                // Effects are released before the recorder whose session they attach to.
                if (noiseSuppressor != null) noiseSuppressor.release();
                if (echoCanceler != null) echoCanceler.release();
                audioRecord.release();
                // A null here tells the next prepare that no recorder is held.
                audioRecord = null;
            } catch (Exception e) {
                Log.e("PCMRecorder", "Native recorder release problem.", e);
                setState(RecorderState.ERROR);
            }
        }
    }

    /**
     * release() runs unsilenced here, so listeners also get RECORDER_RELEASED after the error.
     */
    public void onError(RecordingError error) {
        super.handleError(error);
        release();
    }

    public void setLevelListener(LevelListener levelListener) {
        this.levelListener = levelListener;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    private void setState(RecorderState state) {
        this.state = state;
        if (RecorderState.ERROR == state) {
            Log.e("PCMRecorder", "State: " + state);
        } else {
            Log.i("PCMRecorder", "State: " + state);
        }
    }

    private void notifyError() {
        dispatchEvent(new Event(Event.EventType.RECORDER_ERROR));
    }

    private void scheduleSilenceCheck() {
        // Posted on the base class's handler, so it runs off the reader and writer threads and
        // reads silent through the volatile field.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == RecorderState.RECORDING && silent) {
                    //after the first 2 seconds of the recording there is still no input
                    Log.e(PCMRecorder.class.getName(), "STATE = ERROR (line 614)");
                    Log.d(PCMRecorder.class.getName(), "No input detected from microphone after first 2 seconds");
                    // Setting ERROR directly makes both loops exit. In this state release() only
                    // dispatches its event, so the file is deleted here.
                    state = RecorderState.ERROR;
                    Event event = new Event(Event.EventType.RECORDER_ERROR);
                    dispatchEvent(event);
                    String messageRecordingEmpty = AppContext.appContext.getString(R.string.recording_error_empty_data);
                    RecordingError recordingError = new RecordingError(new Exception(), "", messageRecordingEmpty);
                    PCMRecorder.this.handleError(recordingError);
                    release();
                    new File(outputPath).delete();
                }
            }
        }, 2000L);
    }

    private void writeBuffer(byte[] buffer, int transferred) {
        try {
            // Writes go to fileOutput, not bufferedOutput. On failure, release() from the writer
            // thread reaches stopRecording, which skips the self-join.
            AudioRecorderFactory.writeBytes(fileOutput, buffer, transferred);
        } catch (IOException e) {
            Log.e("PCMRecorder", e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "critical", "recordingError:(while writing audio data)" + e.getMessage()));
            handleError(new RecordingError(e, "error writing audio data"));
            release();
        }
    }

    /**
     * Samples are read as 16-bit little-endian and interleaved per frame; the channel count comes
     * from toChannelCount.
     */
    private void computeLevels(byte[] buffer, int length) {
        // apply the gain and calculate the mean levels of the first length bytes of the buffer
        final int numChannels = RecordingUtils.toChannelCount(settings.getChannelConfig());
        // For example, 4096 bytes of stereo gives 4096 / (2 × 2) = 1024 frames. A trailing partial
        // frame is not scanned.
        int numFrames = bytesToFrames(length);
        int frame = 0;
        int idx = 0;
        int allLevels = 0;
        int levelLeft = 0;
        int levelRight = 0;
        for (; frame < numFrames; frame++) {
            for (int channel = 0; channel < numChannels; channel++) {
                // The little-endian pair at idx goes into the top 16 bits of a long, is scaled as
                // a fraction of Long.MAX_VALUE, multiplied by gain and mapped back onto
                // Integer.MAX_VALUE. For example, with gain 2 a sample of 1000 becomes about 2000.
                // The (int) cast saturates, so results past full scale clip to 32767 or -32768.
                if (gain != 1.0d) {
                    long value = 0;
                    for (int byteNum = 0; byteNum < 2; byteNum++) {
                        value += (long) (buffer[idx] & 0xFF) << (48 + byteNum * 8);
                        idx++;
                    }
                    double doubleValue = value / (double) Long.MAX_VALUE;
                    doubleValue *= gain;
                    int intValue = (int) (doubleValue * Integer.MAX_VALUE);
                    for (int byteNum = 0; byteNum < 2; byteNum++) {
                        buffer[frame * numChannels * 2 + byteNum + channel * 2] = (byte) ((intValue >>> (16 + byteNum * 8)) & 0xFF);
                    }
                }
                // The pair is read back after any gain rewrite. The cast to short restores the
                // sign before abs.
                int sample = ((buffer[frame * numChannels * 2 + channel * 2 + 1] & 0xFF) << 8) | (buffer[frame * numChannels * 2 + channel * 2] & 0xFF);
                allLevels += Math.abs((short) sample);
                levelLeft += channel == 0 ? Math.abs((short) sample) : 0;
                levelRight += channel == 1 ? Math.abs((short) sample) : 0;
            }
        }
        // The divisors are sample and frame counts over the length bytes. For mono, rightLevel is
        // always 0.
        meanLevel = (allLevels) / (length / 2);
        leftLevel = (levelLeft) / (length / 2 / numChannels);
        rightLevel = (levelRight) / (length / 2 / numChannels);
        SoundLevels levels = new SoundLevels(meanLevel, leftLevel, rightLevel);
        if (levelListener != null) {
            levelListener.onLevels(levels);
        }
    }

    /**
     * Each frame holds 2 bytes per channel, and integer division drops any remainder.
     */
    private int bytesToFrames(int noOfBytes) {
        final int numChannels = RecordingUtils.toChannelCount(settings.getChannelConfig());
        return noOfBytes / (numChannels * 2);
    }

    /**
     * Producer side: reads fill at most half of its buffer per call, and every non-negative result
     * is pushed into the pipe.
     */
    private class ReaderTask implements Runnable {

        @Override
        public void run() {
            byte[] buffer = new byte[bufferSize];
            long maxWriteNanos = 0;
            int ret;
            silent = true;
            while (RecorderState.RECORDING == state) {
                // we're just starting, if no input is read, stage must be changed to ERROR
                synchronized (lock) {
                    // A null recorder gives -1, and negative AudioRecord results are not written.
                    // The loop just retries while the state is RECORDING.
                    ret = audioRecord != null ? audioRecord.read(buffer, 0, bufferSize / 2) : -1;
                    if (ret >= 0) {
                        if (ret > 0) silent = false;
                        long startTime = System.nanoTime();
                        pipe.write(buffer, 0, ret);
                        long endTime = System.nanoTime();
                        if (maxWriteNanos < endTime - startTime) {
                            maxWriteNanos = endTime - startTime;
                        }
                    }
                }
            }
        }

    }

    /**
     * Consumer side: its buffer is twice the reader's size. It polls every 50 ms until the pipe
     * holds at least bufferSize bytes, then takes up to the buffer's length at once.
     */
    private class WriterTask implements Runnable {

        @Override
        public void run() {
            byte[] buffer = new byte[bufferSize * 2];
            while (RecorderState.RECORDING == state) {
                if (!pipe.hasAtLeast(buffer.length / 2)) {
                    try {
                        Thread.sleep(50);
                        continue;
                    } catch (InterruptedException e) {
                        // interrupted: go on with whatever the pipe holds
                    }
                }
                int transferred = pipe.readAll(buffer);

                //writing data to .wav file
                bytesWritten += transferred;
                // Levels are computed first because computeLevels applies gain in place, so the
                // written bytes carry the gain.
                computeLevels(buffer, transferred);
                writeBuffer(buffer, transferred);
            }
            // What the reader queued before the state changed is written too. While the writer
            // keeps up, that is less than the buffer holds.
            int transferred = pipe.readAll(buffer);
            // The final drain is bounded by this buffer's length. Anything beyond that stays in
            // the pipe.
            if (transferred > 0) {
                bytesWritten += transferred;
                computeLevels(buffer, transferred);
                writeBuffer(buffer, transferred);
            }
            Log.d("PCMRecorder", "The buffer was enlarged for: " + pipe.getResizeCount() + " times");
            // Runs only after the last data is written, so the header size covers every byte
            // counted.
            AudioRecorderFactory.finalizeWavFile(fileOutput, bytesWritten);
            try {
                // Closing bufferedOutput also closes fileOutput. Closing outputFile releases the
                // shared descriptor.
                bufferedOutput.close();
                outputFile.close();
            } catch (IOException e) {
                Log.e("PCMRecorder", e.getMessage(), e);
                AppUtils.sendEvent(new LabeledText("error", "high", "closing_audio_data_writer:" + e.getMessage()));
            }
            try {
                // The native recorder is stopped only after the file is closed. The state ends as
                // STOPPED whatever state ended the loop, unless release throws.
                stopAudioRecord();
                setState(RecorderState.STOPPED);
                releaseAudioRecord();
            } catch (Exception e) {
                Log.e("PCMRecorder", e.getMessage(), e);
                setState(RecorderState.ERROR);
                handleError(new RecordingError(e, e.getMessage(), e.getMessage()));
                release();
            }
        }
    }

    @Override
    public void onReset() {
        super.onReset();
    }
}
