// Stands for the Dropbox SDK's DropboxException (any failed Dropbox request).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
