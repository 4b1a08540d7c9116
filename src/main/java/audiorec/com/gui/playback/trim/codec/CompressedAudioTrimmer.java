/*
 * Trimming works in two stages. create decodes the whole first audio track into an in-memory PCM
 * array and keeps its MIME type, rate and channel count; writeFile then encodes any frame range of
 * that array into a new file and can be called repeatedly. A null result from create means the
 * input had no audio track. Both stages drive MediaCodec through its buffer arrays, feeding input
 * and draining output in one loop until the end-of-stream flag comes back out.
 */
package audiorec.com.gui.playback.trim.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Trims compressed recordings where MediaMuxer can't be used (AMR, and AAC before API 18): the
 * first audio track is decoded to 16-bit PCM with MediaExtractor and MediaCodec, and a slice of it
 * is encoded again in the track's own format and written as a plain stream, AMR with its "#!AMR"
 * header, AAC as ADTS frames. Frames are counted as TimeConverter does.
 */
public class CompressedAudioTrimmer {

    /**
     * Lets the caller show decoding progress and cancel it; a cancelled create still returns a
     * trimmer holding the PCM decoded up to that point.
     */
    public interface ProgressCallback {
        /**
         * progress runs from 0 to 1 over the input; returning false stops the decoding.
         */
        boolean reportProgress(double progress);
    }

    /**
     * Each dequeue waits at most 10 ms, so one pass of a loop never blocks long when no buffer is
     * free.
     */
    private static final long TIMEOUT_US = 10000;

    private String mimeType;
    private int sampleRate;
    private int channelCount;
    /**
     * Holds the whole decoded track as interleaved 16-bit values, two bytes per frame; at 8000 Hz
     * mono one second takes 16000 bytes, so memory use grows with the recording's length.
     */
    private byte[] pcm;

    public static CompressedAudioTrimmer create(String path, ProgressCallback callback) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat format = null;
        // The format == null test ends the loop at the first track whose MIME type starts with
        // audio/, so only that track is selected.
        for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
            }
        }
        // With no audio track the extractor is released and null is returned, so callers must
        // check the result before using it.
        if (format == null) {
            extractor.release();
            return null;
        }

        CompressedAudioTrimmer trimmer = new CompressedAudioTrimmer();
        trimmer.mimeType = format.getString(MediaFormat.KEY_MIME);
        trimmer.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        trimmer.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        MediaCodec decoder = MediaCodec.createDecoderByType(trimmer.mimeType);
        decoder.configure(format, null, null, 0);
        decoder.start();
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long fileSize = new File(path).length();
        long bytesRead = 0;
        boolean inputDone = false;

        while (true) {
            // Each free input buffer gets one compressed sample. Once the extractor runs out, an
            // empty buffer flagged end of stream is queued and no further input is fed.
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    inputBuffers[index].clear();
                    int size = extractor.readSampleData(inputBuffers[index], 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                        bytesRead += size;
                        // Progress is compressed bytes read over the file size, capped at 1; for
                        // example, 30000 of 60000 bytes reports 0.5.
                        if (!callback.reportProgress(Math.min(1.0, (double) bytesRead / fileSize))) {
                            break;
                        }
                    }
                }
            }
            // Each decoded chunk is copied from info.offset and appended before its buffer is
            // returned. The loop ends only on the output end-of-stream flag, so all queued input
            // is drained first.
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                byte[] chunk = new byte[info.size];
                outputBuffers[index].position(info.offset);
                outputBuffers[index].get(chunk);
                pcm.write(chunk, 0, chunk.length);
                decoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = decoder.getOutputBuffers();
            }
        }
        decoder.stop();
        decoder.release();
        extractor.release();
        trimmer.pcm = pcm.toByteArray();
        return trimmer;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Encodes numFrames frames from startFrame (cut to the decoded length) into outputFile.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Frames map to bytes at two bytes per frame, and both ends are cut to the array length.
        // For example, startFrame 8000 with numFrames 16000 selects bytes 16000 to 48000; a start
        // past the end gives an empty range.
        int offset = Math.min(pcm.length, startFrame * 2);
        int end = Math.min(pcm.length, (startFrame + numFrames) * 2);
        // Any MIME type other than this AAC one is handled as AMR, which decides the bit rate, the
        // profile and the file framing below.
        boolean isAac = "audio/mp4a-latm".equals(mimeType);

        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, isAac ? 64000 : 12200);
        if (isAac) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        MediaCodec encoder = MediaCodec.createEncoderByType(mimeType);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            // AMR output is a bare frame stream that starts with this header; AAC frames each get
            // their own header instead.
            if (!isAac) {
                out.write("#!AMR\n".getBytes("US-ASCII"));
            }
            boolean inputDone = false;
            while (true) {
                // Each free buffer is filled with as much of the remaining range as fits, and the
                // buffer that reaches end carries the end-of-stream flag. An empty range still
                // queues one zero-length flagged buffer, so the encoder finishes.
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        inputBuffers[index].clear();
                        int size = Math.min(inputBuffers[index].remaining(), end - offset);
                        inputBuffers[index].put(pcm, offset, size);
                        // Time of the first value of this buffer, in microseconds.
                        long timeUs = (offset / 2 - startFrame) * 1000000L / (sampleRate * channelCount);
                        // For the time computed above: at 8000 Hz mono with startFrame 8000 and
                        // offset at byte 32000, the result is (16000 - 8000) * 1000000 / 8000 =
                        // 1000000 µs, one second into the slice. offset advances only after the
                        // time is taken from the buffer's first byte.
                        offset += size;
                        inputDone = offset >= end;
                        encoder.queueInputBuffer(index, 0, size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Codec-config output is skipped because it is not audio; for AAC, each ADTS
                    // header carries the stream parameters instead.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        byte[] frame = new byte[info.size];
                        outputBuffers[index].position(info.offset);
                        outputBuffers[index].get(frame);
                        if (isAac) {
                            out.write(adtsHeader(frame.length + 7));
                        }
                        out.write(frame);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                }
            }
        } finally {
            // The stream is closed and the encoder is stopped and released on every exit,
            // including after a failed write.
            out.close();
            encoder.stop();
            encoder.release();
        }
    }

    /**
     * The 7-byte ADTS header (AAC LC, no CRC) for a frame of frameLength bytes, header included.
     */
    private byte[] adtsHeader(int frameLength) {
        // The frequency index is the rate's position in this list; for example, 44100 gives 4 and
        // 8000 gives 11.
        int frequencyIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(sampleRate);
        // frameLength is spread over 13 bits: 2 bits in the fourth byte, 8 in the fifth and 3 at
        // the top of the sixth. For 300 bytes these are 0, 37 and 4 << 5 | 0x1F = 0x9F. The
        // channel count is split as 1 bit in the third byte and 2 bits in the fourth.
        return new byte[]{(byte) 0xFF, (byte) 0xF1,
                (byte) ((1 << 6) | (frequencyIndex << 2) | (channelCount >> 2)),
                (byte) (((channelCount & 3) << 6) | (frameLength >> 11)),
                (byte) ((frameLength >> 3) & 0xFF),
                (byte) (((frameLength & 7) << 5) | 0x1F),
                (byte) 0xFC};
    }
}
