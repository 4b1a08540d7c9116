// Stands for Google Play services' DriveFolder: a folder under the account folder (see DriveApi).
// Lookups list it, folder creation makes a sub-folder and file creation writes the bytes there.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DriveFolder implements DriveResource {
    private final File dir;
    private final DriveId driveId;

    DriveFolder(File dir, DriveId driveId) {
        this.dir = dir;
        this.driveId = driveId;
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient) {
        if (!dir.isDirectory()) {
            return new PendingResult<>(new MetadataResult(new Status(1, "No folder " + driveId.path), null));
        }
        return new PendingResult<>(new MetadataResult(Status.SUCCESS, new Metadata(dir.getName(), driveId)));
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
        ArrayList<Metadata> found = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                Metadata metadata = new Metadata(name, child(name));
                if (query.matches(metadata)) {
                    found.add(metadata);
                }
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new MetadataBuffer(found)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
        File folder = new File(dir, changeSet.title);
        // An existing folder of that title is reused, where real Drive creates a second folder,
        // since titles need not be unique.
        if (!folder.mkdirs() && !folder.isDirectory()) {
            return new PendingResult<>(new DriveFolderResult(new Status(1, "Cannot create " + folder), null));
        }
        return new PendingResult<>(new DriveFolderResult(Status.SUCCESS, new DriveFolder(folder, child(changeSet.title))));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        try {
            dir.mkdirs();
            // A file of the same title is overwritten, where real Drive keeps both files, since
            // titles need not be unique.
            FileOutputStream out = new FileOutputStream(new File(dir, changeSet.title));
            try {
                contents.bytes.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(1, e.getMessage())));
        }
        return new PendingResult<>(new DriveFileResult(Status.SUCCESS));
    }

    private DriveId child(String name) {
        return new DriveId(driveId.path.isEmpty() ? name : driveId.path + "/" + name);
    }

    public static class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder) {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return driveFolder;
        }
    }
}
