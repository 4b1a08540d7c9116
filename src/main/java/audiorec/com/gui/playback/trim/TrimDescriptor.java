/*
 * Carries one trim request as a Parcelable so it can travel in a fragment's argument Bundle: the
 * source recording, its info, the output path, start and end in milliseconds, and whether the
 * unselected area is kept.
 */
package audiorec.com.gui.playback.trim;

import android.os.Parcel;
import android.os.Parcelable;

import audiorec.com.audioreccommons.data.RecordingInfo;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

public class TrimDescriptor implements Parcelable {

    public ARRecording recording;
    public RecordingInfo recordingInfo;
    public String outputPath;
    public long startMillis;
    public long endMillis;
    public boolean keepUnselectedArea;

    public TrimDescriptor() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go in the same
     * position in both methods. The boolean travels as a byte: 1 for true, 0 for false.
     */
    protected TrimDescriptor(Parcel in) {
        recording = in.readParcelable(ARRecording.class.getClassLoader());
        recordingInfo = in.readParcelable(RecordingInfo.class.getClassLoader());
        outputPath = in.readString();
        startMillis = in.readLong();
        endMillis = in.readLong();
        keepUnselectedArea = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(recording, flags);
        dest.writeParcelable(recordingInfo, flags);
        dest.writeString(outputPath);
        dest.writeLong(startMillis);
        dest.writeLong(endMillis);
        dest.writeByte((byte) (keepUnselectedArea ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild instances through the parcel constructor.
     */
    public static final Creator<TrimDescriptor> CREATOR = new Creator<TrimDescriptor>() {
        @Override
        public TrimDescriptor createFromParcel(Parcel in) {
            return new TrimDescriptor(in);
        }

        @Override
        public TrimDescriptor[] newArray(int size) {
            return new TrimDescriptor[size];
        }
    };
}
