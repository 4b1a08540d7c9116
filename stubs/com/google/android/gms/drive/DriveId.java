// Stands for Google Play services' DriveId: here the item's path inside the account folder ("" for
// the root), so it can be saved as a string and passed in an Intent.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public String encodeToString() {
        return "DriveId:" + path;
    }

    /**
     * The prefix is not checked: any string of eight or more characters decodes, where the real
     * method throws IllegalArgumentException on a wrong prefix.
     */
    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded.substring("DriveId:".length()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
