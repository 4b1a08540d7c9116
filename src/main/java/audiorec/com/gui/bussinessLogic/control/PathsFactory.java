/*
 * Builds file names and absolute paths for new recordings, prepares the recording directory and
 * checks which paths in it are already taken. FileNamer turns preference values (date or numbered
 * naming, 12/24 hour clock, prefix, date format) into a base name and adds an extension taken from
 * the current encoding setting. PathsFactory places that name in the recording directory and,
 * while fileExists reports a clash, rewrites it with "(n)" or a higher number. getRecordingDir
 * resolves the directory from the default shared preferences, creates it when missing and adds a
 * .nomedia file; ensureWritableDir may overwrite that preference with the app's internal files
 * directory.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.StorageUtils;

import com.audioRec.pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

// TODO: have 1 path factory for all: recordings, storing, sharing, logs etc...

public class PathsFactory {

    private static PathsFactory instance;

    /**
     * Lazily created singleton; the first call builds the instance and later calls return the same
     * one.
     */
    public static PathsFactory getInstance() {
        if(instance == null) {
            instance = new PathsFactory();
        }
        return instance;
    }

    private PathsFactory() {

    }

    /**
     * Uses the external storage root while it is mounted, otherwise the app's internal files
     * directory, so callers get a usable base either way.
     */
    public static String getStorageRoot() {
        return StorageUtils.isExternalStorageMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : AppContext.appContext.getFilesDir().getAbsolutePath();
    }

    // TODO: move to files on infrastructure layer
    public static class FileNamer {

        /**
         * Reads the naming preferences, falling back to numbered naming, the 12 hour clock, the
         * default numbering scheme as prefix and the default date format, then hands them to
         * buildName.
         */
        public static String buildDefaultName() {
            boolean namePressetUsed = Prefs.getInstance().getBoolean(AppContext.appContext.getString(R.string.use_date_as_name_key),
                    false);
            boolean use24hFormat = Prefs.getInstance().getBoolean(AppContext.appContext.getString(R.string.use_24_hours_format_key),
                    false);
            String pressetName = AppContext.appContext
                    .getString(R.string.file_prefix_key);
            String defaultPresset = AppContext.appContext
                    .getString(R.string.numbering_scheme_defalut_value);
            pressetName = Prefs.getInstance().getString(pressetName, defaultPresset);

            String dateFormat = AppContext.appContext
                    .getString(R.string.date_format_key);
            String defaultDateFormat = AppContext.appContext
                    .getString(R.string.date_format1_value);
            dateFormat = Prefs.getInstance().getString(dateFormat, defaultDateFormat);

            return buildName(namePressetUsed, use24hFormat, pressetName, dateFormat);
        }

        /**
         * The date flag selects the scheme: true gives prefix plus timestamp, false gives prefix
         * plus a running number.
         */
        public static String buildName(boolean namePressetUsed, boolean use24hFormat, String pressetName, String dateFormat) {
            return namePressetUsed ? buildDateName(pressetName, use24hFormat, dateFormat) : buildNumberedName(pressetName);
        }

        private static String buildDateName(String pressetName, boolean use24hFormat, String dateFormat) {
            String defaultPresset = AppContext.appContext
                    .getString(R.string.numbering_scheme_defalut_value);
            String effectivePresset = "";
            // A prefix equal to the default numbering scheme value (trimmed, case-insensitive) or
            // a blank one is dropped, so date names carry no placeholder text; any other prefix is
            // followed by one space.
            if(pressetName.trim().equalsIgnoreCase(defaultPresset.trim()) || pressetName.trim().isEmpty()) {
                effectivePresset = "";
            } else {
                effectivePresset = pressetName + " ";
            }
            // The time part is appended to the user's date pattern, with seconds on the 24 hour
            // clock and an AM/PM marker on the 12 hour clock.
            String date = dateFormat + " " + (use24hFormat ? "kk-mm-ss" : "hh-mm aa");
            // Locales that print the marker as "a.m." or "p.m." are normalised to "AM" and "PM",
            // so names look the same across locales.
            date = AppUtils.formatDate(new Date(), date).replace("a.m.", "AM").replace("p.m.", "PM");
            return effectivePresset + date;
        }

        /**
         * Numbered names start at index 1, so with 4 recordings and prefix "Rec" the result is
         * "Rec5".
         */
        private static String buildNumberedName(String pressetName) {
            return buildIndexedName(1, pressetName);
        }

        // TODO: this naming should be unitary (for both ipresset and default naming)
        String buildNameWithIndex(int index) {
            String pressetName = AppContext.appContext
                    .getString(R.string.file_prefix_key);
            String defaultPresset = AppContext.appContext
                    .getString(R.string.numbering_scheme_defalut_value);
            pressetName = Prefs.getInstance().getString(pressetName, defaultPresset);
            return buildIndexedName(index, pressetName);
        }

        private static String buildIndexedName(int index, String pressetName) {
            // The number is the current recordings count plus index: 4 recordings and index 2 give
            // "Rec6". Uniqueness therefore depends on RecordingManager's list matching the files
            // on disk, and fileExists is still checked afterwards.
            return pressetName + (RecordingManager.getInstance().getRecordings().size() + index);
        }

        String pathForName(String name, String prefix) {
            // Joins directory and name with "/" and adds the encoding extension unless it is
            // already present.
            return withExtension(prefix + "/" + name);
        }

        String pathForNameWithSuffix(String name, String prefix, String suffix) {
            return appendExtensionIfMissing(prefix + "/" + name, suffix);
        }

        String tempPathFor(String extension, String prefix) {
            // Builds "temp" plus the given extension. The encoding extension is still added unless
            // the string already contains it, so ".wav" under AMR encoding gives "temp.wav.3gp".
            return withExtension(prefix + "/temp" + extension);
        }

        File getRecordingDir() {
            // Always the storage root plus "/audioRec", without reading the directory preference
            // that PathsFactory.getRecordingDir uses.
            return new File(PathsFactory.getStorageRoot() + "/audioRec");
        }

        File resolveChild(File parent, String path) {
            return new File(parent, path);
        }

        /**
         * Maps AMR to ".3gp", PCM to ".wav" and AAC to ".mp4"; any other encoding keeps ".audio".
         */
        public static String withExtension(String fileNameWithOrwithOutExt) {
            EncodingSetting.Encoding encoding = SettingsManager.getInstance().getSettings().getEncodingSetting().getEncoding();
            String extension = ".audio";
            switch(encoding) {
                case AMR:
                    extension = ".3gp";
                    break;
                case PCM:
                    extension = ".wav";
                    break;
                case AAC:
                    extension = ".mp4";
                    break;
            }
            return appendExtensionIfMissing(fileNameWithOrwithOutExt, extension);
        }

        public static String appendExtensionIfMissing(String fileNameWithOrwithOutExt, String extension) {
            // A leading "/" is added when missing, so a bare name such as "Talk" becomes "/Talk".
            if(!fileNameWithOrwithOutExt.startsWith("/")) {
                fileNameWithOrwithOutExt = "/" + fileNameWithOrwithOutExt;
            }
            // The check is contains, not a suffix test: "/a/Talk.wav.bak" with ".wav" is returned
            // unchanged, while "/a/Talk" becomes "/a/Talk.wav".
            if(!fileNameWithOrwithOutExt.contains(extension)) {
                return fileNameWithOrwithOutExt + extension;
            }
            return fileNameWithOrwithOutExt;
        }
    }

    /**
     * A null extension makes uniqueRecordingPath use the extension of the current encoding.
     */
    public String newRecordingPath() {
        return this.uniqueRecordingPath(null);
    }

    public String uniqueRecordingPath(String extension) {
        String name = FileNamer.buildDefaultName();
        // Runs the directory through the writability check, which may switch to the internal files
        // directory before any name is placed in it.
        File recordingDir = this.ensureWritableDir(this.getRecordingDir());

        String path;
        // A non-empty explicit extension takes precedence over the encoding extension.
        if(!TextUtils.isEmpty(extension)) {
            path = FileNamer.appendExtensionIfMissing(
                    recordingDir.getAbsolutePath() + "/" + name,
                    extension
            );
        } else {
            path = FileNamer.withExtension(recordingDir.getAbsolutePath() + "/" + name);
        }

        boolean exists = fileExists(path);
        if(exists) {
            Context context = AppContext.appContext;
            // The naming preference is read again to choose how a clashing name is changed.
            boolean nameBasedOnDate = Prefs.getInstance().getBoolean(context.getString(R.string.use_date_as_name_key), false);
            int index = 0;
            // append an increasing index until the path is free
            while(exists) {
                // one (1) with date (if file with same date)
                if(nameBasedOnDate) {
                    // For date names the extension runs from the last '.' to the end. The name is
                    // cut where that extension first appears, so "/x/Talk.wav" becomes
                    // "/x/Talk(1).wav".
                    int extIdx = path.lastIndexOf('.');
                    String ext = path.substring(extIdx);
                    int nameEndIndex = path.indexOf(ext);

                    // When the character before the extension is ')', the cut moves back to the
                    // last '(' so the old counter is replaced, not stacked: "/x/Talk(1).wav"
                    // becomes "/x/Talk(2).wav".
                    boolean increment = extIdx != -1 && path.charAt(extIdx - 1) == ')';
                    if(increment) nameEndIndex = path.substring(0, extIdx - 1).lastIndexOf('(');

                    index++;
                    path = path.substring(0, nameEndIndex) + "(" + index + ")" + ext;
                } else {
                    // one (1) without date (if file with same date)
                    name = new FileNamer().buildNameWithIndex(++index);
                    path = FileNamer.withExtension(recordingDir.getAbsolutePath() + "/" + name);
                }
                exists = fileExists(path);
            }
        }
        return path;
    }

    /**
     * Acts only when the directory is missing, cannot be listed or is empty. A directory that
     * already has files is returned without a probe.
     */
    private File ensureWritableDir(File dir) {
        File result = dir;
        boolean isWritable = false;
        File[] files = dir.listFiles();

        if(!dir.exists() || files == null || files.length <= 0) {
            // check whether the directory is writable
            if(dir.exists()) {
                // Writes and deletes a one-byte probe file. If that succeeds the directory is
                // returned unchanged.
                File file = new File(dir.getAbsolutePath(), "test.tmp");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(0x17);

                    isWritable = true;

                    // close stream
                    fos.close();

                    // delete file
                    file.delete();
                    return dir;
                } catch(FileNotFoundException fileNotFoundException) {
                    fileNotFoundException.printStackTrace();
                } catch(IOException ioexception) {
                    ioexception.printStackTrace();
                    try {
                        fos.close();
                    } catch(IOException ioexception1) {
                        ioexception1.printStackTrace();
                    }
                }
            }

            // Reached when the directory is missing or the probe failed; the same probe is then
            // run in the app's internal files directory.
            File fallbackFilesDir = AppContext.appContext.getFilesDir();
            File fallbackFile = new File(fallbackFilesDir, "test.tmp");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fallbackFile);
                fos.write(0x16);

                isWritable = true;

                // close stream
                fos.close();

                // delete file
                fallbackFile.delete();
            } catch(FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch(IOException ioexception) {
                ioexception.printStackTrace();
                try {
                    fos.close();
                } catch(IOException ioexception1) {
                    ioexception1.printStackTrace();
                }
            }

            if(isWritable) {
                // Saving the fallback under the directory preference makes later getRecordingDir
                // calls resolve to it as well.
                Prefs.getInstance().putString(AppContext.appContext.getString(R.string.dirs_key), fallbackFilesDir.getAbsolutePath());
                result = fallbackFilesDir;
                AppUtils.sendEvent(new LabeledText("success", "rec_dir_fix"));

                Log.w(PathsFactory.class.getSimpleName(), "ATTTTTTTTTTTTTENTION!!! Fixed recording dir...If you see this on some user logs please investigate it with attention. The recording should work on this dir: " + fallbackFilesDir.getAbsolutePath());
            } else {
                // send error that there is no space
                AppUtils.sendEvent(new LabeledText("error", "rec_dir_issue", "could not make any dir to work. no more space left?"));
            }
        }

        // When neither probe succeeds, an error event is sent and the original directory is
        // returned anyway.
        return result;
    }

    public String getPathInRecordingDir(String path) {
        // Places a name in the preference-based recording directory with the current encoding
        // extension.
        return new FileNamer().pathForName(path, getRecordingDir().getAbsolutePath());
    }

    public String getPathInDir(String fileNameOrPath, String suffix) {
        // Same as getPathInRecordingDir but with the caller's suffix instead of the encoding
        // extension.
        return new FileNamer().pathForNameWithSuffix(fileNameOrPath, getRecordingDir().getAbsolutePath(), suffix);
    }

    public String getRecordingPathForQuality() {
        // The quality preference defaults to "PCM". PCM gives ".wav" and any other value gives
        // ".amr".
        String quality =
                Prefs.getInstance().getString(AppContext.appContext.getString(R.string.quality_key), "PCM");
        boolean isWav = "PCM".equalsIgnoreCase(quality);

        String extension = isWav ? ".wav" : ".amr";

        return getNewUniquePath(extension);
    }

    /**
     * Starts from "temp" plus the extension in the recording directory.
     */
    public String getNewUniquePath(String extension) {
        FileNamer namer = new FileNamer();
        String path = namer.tempPathFor(extension, getRecordingDir().getAbsolutePath());

        boolean exists = fileExists(path);
        if(exists) {
            // append an increasing index until the path is free
            int count = 0;
            while(exists) {
                int extIdx = path.lastIndexOf('.');
                String ext = path.substring(extIdx);
                int nameEndIndex = path.indexOf(ext);
                count++;
                // There is no check for an existing "(n)", so each pass inserts another counter
                // before the extension: "temp.wav", then "temp(1).wav", then "temp(1)(2).wav".
                path = path.substring(0, nameEndIndex) + "(" + count + ")" + ext;
                exists = fileExists(path);
            }
        }
        return path;
    }

    /**
     * Without an app context the default storage path is used. Otherwise the directory preference
     * is used, with the default path as fallback.
     */
    public File getRecordingDir() {
        File result;

        String defaultStorage = PathsFactory.getStorageRoot() + "/audioRec";

        Context context = AppContext.appContext;
        if(context == null) {
            result = new File(defaultStorage);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            result = new File(
                    prefs.getString(
                            context.getString(R.string.dirs_key),
                            defaultStorage
                    )
            );
        }

        // A missing path, or one that is not a directory, triggers creation; on failure the
        // message is logged and shown as a toast, and the unchanged path is still returned.
        if(!result.exists() || !result.isDirectory()) {
            try {
                result = createRecordingDir();
            } catch(IOException ioe) {
                Log.e(getClass().getName(), ioe.getMessage(), ioe);
                Toast.makeText(context, ioe.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // The ".nomedia" marker keeps Android's media scanner from listing these files in other
        // apps. It is created on every call where it is missing, including each fileExists check.
        File nomedia = new File(result.getAbsolutePath() + "/.nomedia");
        if(!nomedia.exists()) {
            createFile(nomedia.getAbsolutePath());
        }

        return result;
    }

    /**
     * Resolves the directory the same way as getRecordingDir, then creates it.
     */
    private File createRecordingDir() throws IOException {
        final File dir;

        String defaultStorage = PathsFactory.getStorageRoot() + "/audioRec";

        Context context = AppContext.appContext;
        if(context == null) {
            dir = new File(defaultStorage);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            dir = new File(
                    prefs.getString(
                            context.getString(R.string.dirs_key),
                            defaultStorage
                    )
            );
        }

        // mkdir creates only the last path level; a path that is already a directory also counts
        // as success.
        boolean success = dir.mkdir() || dir.isDirectory();

        if(success) {
            Log.d(getClass().getName(), "Creates recording directory: " + dir.getAbsolutePath());
        } else {
            // Otherwise anything at that path is deleted first and mkdirs retries, also creating
            // missing parent directories. The File is returned whether or not creation worked.
            dir.delete();
            if(dir.mkdirs()) {
                Log.d(getClass().getName(), "Creates recording directory: " + dir.getAbsolutePath());
            } else {
                Log.w(getClass().getName(), "Could not create recordings directory!");
            }
        }

        return dir;
    }

    public File getAudioRecDir() {
        // Always the storage root plus "/audioRec", independent of the directory preference.
        return new FileNamer().getRecordingDir();
    }

    public File resolveFile(File parent, String fullPath) {
        return new FileNamer().resolveChild(parent, fullPath);
    }

    /**
     * Creates an empty file if none exists. An existing file is left untouched, and I/O errors are
     * only printed.
     */
    public void createFile(String fullPath) {
        File file = new File(fullPath);

        try {
            file.createNewFile();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public String getFileName(String fullPath) {
        File file = null;
        try {
            file = new File(fullPath);
        } catch(Exception ex) {
            Log.e(PathsFactory.class.getName(), ex.getMessage());
        }
        // Returns the last path segment; if no File could be built, the input string is returned
        // as is.
        return file != null ? file.getName() : fullPath;
    }

    /**
     * Only direct children of the recording directory are compared, by absolute path and ignoring
     * case. A path elsewhere always yields false, and "/x/TALK.wav" matches an existing
     * "/x/Talk.wav".
     */
    public boolean fileExists(String filePath) {
        File dir = getRecordingDir();
        if(dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if(files == null) {
                return false;
            }
            for(File file : files) {
                if(filePath.equalsIgnoreCase(file.getAbsoluteFile().getAbsolutePath())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes everything up to the last separator, then the last extension: "/a/Talk.v2.wav" gives
     * "Talk.v2".
     */
    public static String getBaseName(String filename) {
        int index =
                filename.lastIndexOf(System.getProperty("file.separator"));
        if(index != -1) { filename = filename.substring(index + 1); }
        index = filename.lastIndexOf(".");
        if(index != -1) { filename = filename.substring(0, index); }
        return filename;
    }
}
