/*
 * Static wrappers over StatFs, Environment and File for free space, storage state, writability and
 * closing streams; none keep state.
 */
package audiorec.com.audioreccommons.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class StorageUtils {

    /**
     * Free bytes available to the app on the volume holding path, or -1 when it can't be read.
     */
    public static long getAvailableBytes(Context context, String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            // StatFs rejects a path it cannot stat with IllegalArgumentException, and that case
            // becomes -1; StorageMonitor treats a negative result as unavailable.
            return -1;
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageRemoved() {
        // This is not the opposite of isExternalStorageMounted: states such as unmounted or shared
        // make both return false.
        return Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
    }

    public static boolean isWritableDirectory(File dir) {
        // False for a missing path, a regular file or a directory that cannot be written.
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Closes stream when it is set; a failed close is only logged.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(StorageUtils.class.getName(), e.getMessage(), e);
            }
        }
    }
}
