// Stands for the Dropbox SDK's DropboxAPI. No network: a folder on this machine stands for the
// Dropbox account, the system property "dropbox.dir" or else "dropbox" in java.io.tmpdir (on
// Android the app's cache dir), and an upload copies the file's bytes there under its name.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T> {

    /**
     * The session is not kept, where the real DropboxAPI signs every request with the session's
     * credentials.
     */
    public DropboxAPI(SESS_T session) {
    }

    /**
     * parentRev and listener are not used by the stand-in: the file of that name is overwritten.
     */
    public UploadRequest putFileRequest(String path, InputStream is, long length, String parentRev,
                                        Object listener) throws DropboxException {
        File account = new File(System.getProperty("dropbox.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        return new UploadRequest(new File(account, path), is, length);
    }

    public static class UploadRequest {
        private final File target;
        private final InputStream in;
        private final long length;

        UploadRequest(File target, InputStream in, long length) {
            this.target = target;
            this.in = in;
            this.length = length;
        }

        public void upload() throws DropboxException {
            target.getParentFile().mkdirs();
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    long left = length;
                    int read;
                    while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new DropboxException(e);
            }
        }
    }
}
