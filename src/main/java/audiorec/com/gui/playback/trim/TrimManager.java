/*
 * Trims a recording on a background thread and reports progress and outcome to a single
 * RecordingListener. startTrim picks a method by recording type and API level: WAV data is copied
 * byte-wise in whole seconds, AAC on API 18 and up is copied sample by sample through
 * MediaExtractor and MediaMuxer, and AMR, or AAC below API 18, goes through
 * CompressedAudioTrimmer. The singleton holds the volatile cancelled and running flags plus the
 * listener, which the dialog replaces when it is recreated. Progress goes out through onAmplitude,
 * success through onRecordingStarted, cancellation through onRecordingStopped and failure through
 * onRecordingError.
 */
package audiorec.com.gui.playback.trim;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audiorecengine.recorder2.AudioRecorderFactory;
import audiorec.com.gui.bussinessLogic.data.AACFile;
import audiorec.com.gui.bussinessLogic.data.AMRFile;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.playback.trim.codec.CompressedAudioTrimmer;
import audiorec.com.gui.playback.trim.codec.TimeConverter;
import audiorec.com.gui.util.RecordingListener;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TrimManager {

    /**
     * Created eagerly when the class loads; every caller shares this one instance and its flags.
     */
    private static TrimManager instance = new TrimManager();

    public static TrimManager getInstance() { return instance; }

    /**
     * Set by cancel on the UI thread and polled by the worker; volatile so the worker sees the
     * change.
     */
    private volatile boolean cancelled;
    /**
     * Read by the dialog on recreation to decide whether to reattach a listener.
     */
    private volatile boolean running;

    /**
     * Replaced by startTrim and setListener; each report checks it for null, so a trim continues
     * silently while no dialog is attached.
     */
    private RecordingListener listener;

    private TrimManager() {

    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public void startTrim(final TrimDescriptor descriptor, final RecordingListener listener) {
        // Cleared before the thread starts, so a cancel left over from an earlier trim does not
        // stop this one.
        cancelled = false;
        this.listener = listener;

        new Thread() {
            @Override
            public void run() {
                // Set on the worker thread itself, not before start returns.
                running = true;
                if(descriptor.recording instanceof WAVFile) {
                    trimWav(descriptor);
                }
                else if(descriptor.recording instanceof AACFile && AppUtils.isApiAtLeast(18)) {
                    trimWithMuxer(descriptor);
                }
                else if (descriptor.recording instanceof AMRFile || (descriptor.recording instanceof AACFile && !AppUtils.isApiAtLeast(18))) {
                    trimWithDecoder(descriptor);
                }
                // Cleared on every outcome, whichever path ran.
                running = false;
            }
        }.start();
    }

    /**
     * Copies the 44-byte header, then PCM data in whole seconds, either the selected range or
     * everything except it, and finally passes the number of data bytes written to
     * AudioRecorderFactory.finalizeWavFile.
     */
    private void trimWav(TrimDescriptor descriptor) {
        boolean success = false;
        FileInputStream in = null;
        FileOutputStream out = null;

        File outFile = new File(descriptor.outputPath);

        try {
            in = new FileInputStream(descriptor.recording.getFile());

            out = new FileOutputStream(outFile);

            // The 44-byte WAV header is copied unchanged
            byte[] header = new byte[44];

            int numHeaderBytes = in.read(header);
            // A short header read or an early cancel closes both streams and returns; the finally
            // block still reports the outcome and deletes the output file.
            if (numHeaderBytes != header.length || cancelled) {
                in.close();
                out.close();
                running = false;
                if(numHeaderBytes != header.length) {
                    if(listener != null) {
                        listener.onRecordingError();
                    }
                    Crashlytics.logException(new Exception("Trim - could not wav header file!"));
                }
                return;
            }
            else {
                out.write(header);
            }

            // startMillis 1500 and endMillis 4200 give fromSec 1 and toSec 5, a 4-second range
            // widened to whole seconds.
            int fromSec = (int) Math.floor(descriptor.startMillis/1000);
            int toSec = (int) Math.ceil(descriptor.endMillis/1000.0);
            int duration = toSec - fromSec;

            if(descriptor.keepUnselectedArea) {
                // When removing the range, the kept length is the recording length in whole
                // seconds minus the range, e.g. 10 s minus 4 s leaves 6 s.
                duration = (int) (((descriptor.recordingInfo.getDuration())/1000) - duration);
            }
            // Zero or less, for instance removing a range that spans the whole recording, is
            // reported as an error and the output file is deleted in finally.
            if(duration <= 0) {
                if(listener != null) {
                    listener.onRecordingError();
                }
                Crashlytics.logException(new Exception("Trim - trim for duration < 0?"));
                return;
            }

            // Assumes 16-bit samples: 44100 Hz stereo gives 16*44100*2/8 = 176400 bytes per
            // second.
            int bytesPerSecond = 16/*bits per sample*/*descriptor.recordingInfo.getSampleRate()/*sampling rate*/*descriptor.recordingInfo.getChannelCount()/*channels*/*1/*seconds time*//8;
            // Keeping the range skips fromSec seconds of data; removing it skips the range up
            // front only when it starts at 0 s, otherwise reading starts at the first data byte
            // and the loop jumps over it later.
            in.skip(descriptor.keepUnselectedArea ? (fromSec == 0  ? toSec*bytesPerSecond : 0) : fromSec*bytesPerSecond);

            long bytesToCopy = duration * bytesPerSecond;
            int leftBoundry = fromSec * bytesPerSecond;
            int rightBoundry = toSec * bytesPerSecond;

            byte buffer[] = new byte[16384];
            long totalInputSize = 0;

            while(true) {
                // Copy raw data to output file; a removal reads no further than the removed section
                long dataPosition = in.getChannel().position() - header.length;
                // With a removal from 1 s to 5 s at 176400 B/s, reads are capped so the position
                // lands exactly on byte 176400 of the data, which the equality check below needs.
                int readBytes = in.read(buffer, 0, (int) Math.min(bytesToCopy, descriptor.keepUnselectedArea && dataPosition < leftBoundry ? Math.min(leftBoundry - dataPosition, buffer.length) : buffer.length));

                // The check follows the read, so bytes just read are not written once the quota is
                // used up or a cancel is seen.
                if(readBytes == -1 || bytesToCopy <= 0 || cancelled) {
                    break;
                }

                if(descriptor.keepUnselectedArea) {
                    // Jump over the removed section once the read reaches its start
                    if(in.getChannel().position() - header.length == leftBoundry) {
                        in.skip(rightBoundry - leftBoundry);
                    }
                }


                if(listener != null) {
                    // The share already copied: with 705600 bytes in total and 176400 still to
                    // copy, 100 - 100*176400/705600 = 75.
                    listener.onAmplitude(100 - (100 * bytesToCopy/(duration*bytesPerSecond)));
                }

                bytesToCopy -= readBytes;
                totalInputSize += readBytes;
                out.write(buffer, 0, readBytes);
            }

            // totalInputSize counts only the data bytes written after the header.
            AudioRecorderFactory.finalizeWavFile(out, totalInputSize);
            success = true;
            in.close();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Reached on every return from the try block, including the early ones.
            if(listener != null) {
                if(success) {
                    listener.onRecordingStarted();
                }
                else if(cancelled) {
                    listener.onRecordingStopped();
                }
                else {
                    listener.onRecordingError();
                }
            }
            running = false;
            // After a cancel or a failure, the flag is reset for the next trim and the output file
            // is removed.
            if(cancelled || !success) {
                cancelled = false;
                outFile.delete();
            }
        }
    }

    @TargetApi(18)
    private void trimWithMuxer(TrimDescriptor descriptor) {
        // Converted to microseconds, the unit of extractor sample times.
        long fromInUs = descriptor.startMillis*1000;
        long toInUs = descriptor.endMillis*1000;
        // Reusable 256 KiB buffer; each sample read must fit in it.
        int sampleSize = 256 * 1024;

        MediaMuxer mediaMuxer = null;
        try {
            // A constructor failure leaves mediaMuxer null, which the final else branch reports as
            // an error.
            mediaMuxer = new MediaMuxer(descriptor.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(mediaMuxer != null) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(descriptor.recording.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                extractor.release();
                if(listener != null) {
                    listener.onRecordingError();
                }
                running = false;
                return;
            }

            final int numberOfTracks = extractor.getTrackCount();

            MediaFormat inTrackFormat = null;

            for (int i = 0; i < numberOfTracks; i++) {

                inTrackFormat = extractor.getTrackFormat(i);
                final String mime = inTrackFormat.getString(MediaFormat.KEY_MIME);

                // The first track whose MIME type starts with "audio/" is selected.
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }

            // Null only when the file has no tracks at all.
            if(inTrackFormat == null) {
                Log.e("TrimManager", "extracted format is null - will call onError()");
                extractor.release();
                if(listener != null) {
                    listener.onRecordingError();
                }
                running = false;
                return;
            }

            // The output track takes the input format, so samples are copied without re-encoding.
            final int muxerTrackIndex = mediaMuxer.addTrack(inTrackFormat);

            boolean isEndOfStream = false;

            final ByteBuffer buffer = ByteBuffer.allocate(sampleSize);
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            mediaMuxer.start();

            // Removing a range that starts at 0 jumps straight to the sync sample closest to one
            // second past its end; other removals start at the beginning and the loop does the
            // jump.
            if(descriptor.keepUnselectedArea) {
                if(fromInUs == 0) {
                    extractor.seekTo(1000000L + toInUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
            }
            else {
                extractor.seekTo(fromInUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            while (!isEndOfStream && !cancelled) {

                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(buffer, 0);

                if (bufferInfo.size < 0) {
                    isEndOfStream = true;
                    bufferInfo.size = 0;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    if(descriptor.keepUnselectedArea) {
                        // Samples inside the removed range are not written; the extractor seeks
                        // one second past its end and the loop reads again.
                        if(bufferInfo.presentationTimeUs >= fromInUs && bufferInfo.presentationTimeUs <= toInUs) {
                            extractor.seekTo(1000000L + toInUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            continue;
                        }
                    }
                    bufferInfo.flags = extractor.getSampleFlags();
                    mediaMuxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo);
                    extractor.advance();
                    // Keeping the range stops after the first sample past its end, which has
                    // already been written.
                    if(!descriptor.keepUnselectedArea && bufferInfo.presentationTimeUs > toInUs) {
                        break;
                    }
                    if(listener != null) {
                        // From 2 s to 10 s, a sample at 6 s gives (6000000 - 2000000)*100/10000000
                        // = 40.
                        listener.onAmplitude((bufferInfo.presentationTimeUs - fromInUs)*100 / toInUs);
                    }
                }
            }

            // Also stopped and released after a cancel; the file is deleted only after that.
            mediaMuxer.stop();
            mediaMuxer.release();
            extractor.release();

            if(cancelled) {
                cancelled = false;
                new File(descriptor.outputPath).delete();
                if(listener != null) {
                    listener.onRecordingStopped();
                }
            }
            else {
                if(listener != null) {
                    listener.onRecordingStarted();
                }
            }
            running = false;
        }
        else {
            Log.e("TrimManager", "Muxer is null - will call onError()");
            if(listener != null) {
                listener.onRecordingError();
            }
        }
    }

    private void trimWithDecoder(TrimDescriptor descriptor) {
        CompressedAudioTrimmer trimmer = null;
        try {
            // The callback scales progress to 0–100 while not cancelled, sends onRecordingStopped
            // once cancelled, and returns !cancelled to the trimmer.
            trimmer = CompressedAudioTrimmer.create(descriptor.recording.getFile().getAbsolutePath(), new CompressedAudioTrimmer.ProgressCallback() {
                @Override
                public boolean reportProgress(double progress) {
                    if(listener != null && !cancelled) {
                        listener.onAmplitude(progress*100);
                    }
                    else if(listener != null) {
                        listener.onRecordingStopped();
                    }
                    return !cancelled;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Either create threw or returned null; both cases are reported as an error.
        if(trimmer == null) {
            if(listener != null) {
                listener.onRecordingError();
            }
        }
        else if(cancelled) {
            cancelled = false;
            if(listener != null) {
                listener.onRecordingStopped();
            }
        }
        else {
            int sampleRate = trimmer.getSampleRate();
            int channelCount = trimmer.getChannelCount();

            // Start and end are whole seconds (the end rounded up) converted to frames, and the
            // length passed to writeFile is their difference.
            int startSample = TimeConverter.secondsToFrames(descriptor.startMillis/1000, sampleRate, channelCount);
            int endSample = TimeConverter.secondsToFrames((long) Math.ceil(descriptor.endMillis/1000.0), sampleRate, channelCount);

            try {
                // The third argument is a length, the end frame minus the start frame; any
                // exception from writing is reported as an error.
                trimmer.writeFile(new File(descriptor.outputPath), startSample, endSample - startSample);
                if(listener != null) {
                    // Sends a final 100% before the success report.
                    listener.onAmplitude(100);
                    listener.onRecordingStarted();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(listener != null) {
                    listener.onRecordingError();
                }
            }
        }
    }
}
