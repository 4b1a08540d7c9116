// Stands for Google Play services' Metadata of a Drive item: its title and DriveId.
package com.google.android.gms.drive;

public class Metadata {
    private final String title;
    private final DriveId driveId;

    Metadata(String title, DriveId driveId) {
        this.title = title;
        this.driveId = driveId;
    }

    public String getTitle() {
        return title;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
