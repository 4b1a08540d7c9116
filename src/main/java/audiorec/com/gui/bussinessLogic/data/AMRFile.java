/*
 * Represents an AMR recording on top of ARRecording, reporting the MIME type "audio/3gp" and a
 * duration string that callers supply through setDuration.
 */
package audiorec.com.gui.bussinessLogic.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class AMRFile extends ARRecording {

    /**
     * Not written to the Parcel, so an AMRFile rebuilt from a Parcel has a null duration and
     * getDurationText returns empty text.
     */
    private String duration = null;

    public static final Parcelable.Creator<AMRFile> CREATOR = new Parcelable.Creator<AMRFile>() {
        @Override
        public AMRFile createFromParcel(Parcel in) {
            return new AMRFile(in);
        }

        @Override
        public AMRFile[] newArray(int size) {
            return new AMRFile[size];
        }
    };

    public AMRFile(Parcel in) {
        super(in);
    }

    public AMRFile(File recordingFile) {
        super(recordingFile);
    }

    @Override
    public String getMimeType() {
        return "audio/3gp";
    }

    @Override
    public String getDurationText() {
        return duration != null ? duration : "";
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
