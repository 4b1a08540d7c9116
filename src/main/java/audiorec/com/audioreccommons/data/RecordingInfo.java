/*
 * Reads a media file's channel count, duration, sample rate and mime type with MediaExtractor when
 * constructed, and carries these values across Parcel boundaries. The parcel constructor and
 * writeToParcel must use the same field order: channel count, duration, sample rate, mime type.
 */
package audiorec.com.audioreccommons.data;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Parcel;
import android.os.Parcelable;

public class RecordingInfo implements Parcelable {

    private int channelCount;
    private long duration;
    private int sampleRate;
    private String mimeType;

    public RecordingInfo(String recordingPath) {
        readMetadata(recordingPath);
    }

    protected RecordingInfo(Parcel in) {
        channelCount = in.readInt();
        duration = in.readLong();
        sampleRate = in.readInt();
        mimeType = in.readString();
    }

    public long getDuration() {
        return duration;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    private void readMetadata(String recordingPath) {
        MediaExtractor mex = new MediaExtractor();
        // If the source cannot be opened, the extractor is released and every field stays at its
        // default of 0 or null.
        try {
            mex.setDataSource(recordingPath);
        } catch (Exception e) {
            e.printStackTrace();
            mex.release();
            return;
        }

        int numTracks = mex.getTrackCount();
        int i;
        MediaFormat mf = null;
        // The loop stops at the first track whose mime type starts with "audio/". If no track
        // matches, mimeType is left holding the last track's type.
        for (i = 0; i < numTracks; i++) {
            mf = mex.getTrackFormat(i);
            mimeType = mf.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("audio/")) {
                mex.selectTrack(i);
                break;
            }
        }
        // i equals numTracks only when no audio track was found, including when there are no
        // tracks at all. In that case duration, channel count and sample rate stay 0.
        if (i != numTracks) {
            // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds; for example
            // 3,500,000 becomes 3500.
            duration = mf.getLong(MediaFormat.KEY_DURATION) / 1000;
            channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        mex.release();
    }

    public static final Creator<RecordingInfo> CREATOR = new Creator<RecordingInfo>() {
        @Override
        public RecordingInfo createFromParcel(Parcel in) {
            return new RecordingInfo(in);
        }

        @Override
        public RecordingInfo[] newArray(int size) {
            return new RecordingInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelCount);
        dest.writeLong(duration);
        dest.writeInt(sampleRate);
        dest.writeString(mimeType);
    }
}
