// Stands for Google Play services' DriveApi. No network: a folder on this machine stands for the
// Drive account, the system property "drive.dir" or else "drive" in the app's files dir; Drive
// folders are folders in it, and a file is written into its folder under its title.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    static File accountDir(Context context) {
        String dir = System.getProperty("drive.dir");
        return dir != null ? new File(dir) : new File(context.getFilesDir(), "drive");
    }

    public DriveFolder getRootFolder(GoogleApiClient apiClient) {
        return new DriveFolder(accountDir(apiClient.getContext()), new DriveId(""));
    }

    public DriveFolder getFolder(GoogleApiClient apiClient, DriveId driveId) {
        return new DriveFolder(new File(accountDir(apiClient.getContext()), driveId.path), driveId);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        return new PendingResult<>(new DriveContentsResult(new DriveContents()));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static class DriveContentsResult implements Result {
        private final DriveContents driveContents;

        DriveContentsResult(DriveContents driveContents) {
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(MetadataBuffer metadataBuffer) {
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }

    /**
     * The sender built here opens the stand-in's folder picker, OpenFileActivity.
     */
    public static class OpenFileActivityBuilder {

        /**
         * The types are ignored and the picker lists every folder, where the real picker shows
         * only items of the given types.
         */
        public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
            return this;
        }

        public IntentSender build(GoogleApiClient apiClient) {
            Intent intent = new Intent(apiClient.getContext(), OpenFileActivity.class);
            // Always ends with the local folder picker and needs no connection, where the real
            // sender opens the Drive picker for the signed-in account.
            return PendingIntent.getActivity(apiClient.getContext(), 0, intent, 0).getIntentSender();
        }
    }
}
