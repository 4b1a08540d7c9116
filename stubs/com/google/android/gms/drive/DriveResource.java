// Stands for Google Play services' DriveResource: a Drive item whose metadata can be read.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Declares only getMetadata, and MetadataResult is a class; in Google Play services DriveResource
 * has more methods and MetadataResult is an interface.
 */
public interface DriveResource {

    PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient);

    class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
