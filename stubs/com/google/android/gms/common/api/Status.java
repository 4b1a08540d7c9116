// Stands for Google Play services' Status: code 0 is success, any other code a failure.
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(0, null);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * Only 0 counts as success, where the real Status also treats negative codes, such as a cached
     * success, as success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
