/*
 * Represents an AAC recording on top of ARRecording, reporting the MIME type "audio/aac" and a
 * duration string that callers supply through setDuration.
 */
package audiorec.com.gui.bussinessLogic.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class AACFile extends ARRecording {

    /**
     * Not written to the Parcel, so an AACFile rebuilt from a Parcel has a null duration and
     * getDurationText returns empty text.
     */
    private String duration;

    public AACFile(File recordingFile) {
        super(recordingFile);
    }

    public static final Parcelable.Creator<AACFile> CREATOR = new Parcelable.Creator<AACFile>() {
        @Override
        public AACFile createFromParcel(Parcel in) {
            return new AACFile(in);
        }

        @Override
        public AACFile[] newArray(int size) {
            return new AACFile[size];
        }
    };

    public AACFile(Parcel in) {
        super(in);
    }

    @Override
    public String getMimeType() {
        return "audio/aac";
    }

    @Override
    public String getDurationText() {
        return duration != null ? duration : "";
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

}
