/*
 * Maps a file to its recording type by its name suffix; only WAV files are opened here, and only
 * to read their header. isSupportedFile and openRecording accept the same five suffixes, so a file
 * that passes the first never gets null from the second.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.util.Log;

import audiorec.com.gui.bussinessLogic.data.AACFile;
import audiorec.com.gui.bussinessLogic.data.AMRFile;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.data.WAVFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the recording for a file by its extension: WAVFile (fields read from its 44-byte header),
 * AMRFile (.amr, .3gp) or AACFile (.mp4, .aac).
 */
public class RecordingLoader {

    public static boolean isSupportedFile(File file) {
        String name = file.getName();
        // Suffix checks are case-sensitive, so "NAME.WAV" is rejected.
        return name.endsWith(".wav") || name.endsWith(".amr") || name.endsWith(".3gp")
                || name.endsWith(".mp4") || name.endsWith(".aac");
    }

    /**
     * @return the recording, or null when the extension is not supported
     */
    public static ARRecording openRecording(File file) {
        String name = file.getName();
        if (name.endsWith(".wav")) {
            return openWavFile(file);
        } else if (name.endsWith(".amr") || name.endsWith(".3gp")) {
            return new AMRFile(file);
        } else if (name.endsWith(".mp4") || name.endsWith(".aac")) {
            return new AACFile(file);
        }
        return null;
    }

    private static WAVFile openWavFile(File file) {
        WAVFile wav = new WAVFile(file);
        byte[] header = new byte[44];
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // The whole header is read before any field is parsed, so a short file leaves every
            // field unset rather than only some of them.
            in.readFully(header);
            // RIFF stores its numbers little-endian, hence the byte order.
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The 32-bit size is widened without its sign, so the bytes FF FF FF FF give
            // 4294967295, not -1.
            wav.setDataLength(buffer.getInt(4) & 0xffffffffL);
            // Field positions follow the canonical 44-byte WAV header.
            wav.setChannels(buffer.getShort(22));
            wav.setSampleRate(buffer.getInt(24));
            wav.setByteRate(buffer.getInt(28));
            wav.setBlockAlign(buffer.getShort(32));
            wav.setBitsPerSample(buffer.getShort(34));
            wav.setDataSize(buffer.getInt(40));
            // Audio data is taken to start right after the header.
            wav.setOffset(header.length);
        } catch (IOException e) {
            // A file shorter than the header keeps zero fields, so its duration shows as N/A.
            Log.w(RecordingLoader.class.getName(), "Cannot read WAV header of " + file + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    // A failing close is ignored, since the parsed fields are already set.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return wav;
    }
}
