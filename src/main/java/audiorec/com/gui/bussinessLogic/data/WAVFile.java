/*
 * Represents a WAV recording whose format values callers fill in through setters, and computes its
 * duration from them. It also carries an input stream and a 4096-byte buffer for reading the file.
 * Only the base fields travel through a Parcel. A rebuilt WAVFile therefore has a null buffer and
 * zero format values, and its duration text is "N/A".
 */
package audiorec.com.gui.bussinessLogic.data;

import android.os.Parcel;
import android.os.Parcelable;

import audiorec.com.audioreccommons.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;

public class WAVFile extends ARRecording{

    private FileInputStream stream;

    private long dataLength;
    private int channels;
    private int byteRate;
    private int sampleRate;
    private int bitsPerSample;
    private long offset;
    private int blockAlign;
    /**
     * Bytes of sample data used for the duration. dataLength is kept separately and is not used
     * there.
     */
    private int dataSize;
    private byte[] buffer;

    public static final Parcelable.Creator<WAVFile> CREATOR = new Parcelable.Creator<WAVFile>() {
        @Override
        public WAVFile createFromParcel(Parcel in) {
            return new WAVFile(in);
        }

        @Override
        public WAVFile[] newArray(int size) {
            return new WAVFile[size];
        }
    };

    public WAVFile(File file){
        super(file);
        buffer = new byte[4096];
    }

    public WAVFile(Parcel in) {
        super(in);
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public void setOffset(long offset){
        this.offset = offset;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setByteRate(int byteRate) {
        this.byteRate = byteRate;
    }

    public int getByteRate() {
        return byteRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    @Override
    public String getDurationText() {
        // Returns "N/A" when blockAlign or dataSize is zero, which keeps getDurationMillis from
        // dividing by a zero blockAlign.
        return blockAlign == 0 || dataSize == 0 ? "N/A" : AppUtils.formatElapsed(getDurationMillis());
    }

    /**
     * Counts whole frames, then converts them to milliseconds; sampleRate must be nonzero.
     * Example: 176400 bytes with blockAlign 4 at 44100 Hz is 44100 frames, which gives 1000 ms.
     */
    public long getDurationMillis(){
        // Dividing before multiplying by 1000 drops a partial frame: 10 / 4 * 1000 / 1000 gives 2 ms.
        return dataSize / blockAlign * 1000L / sampleRate;
    }

    @Override
    public String getMimeType() {
        return "audio/x-wav";
    }

    public void setStream(FileInputStream stream) {
        this.stream = stream;
    }

    public FileInputStream getStream() {
        return stream;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
