/*
 * Represents a folder row in the explorer list. It adds a writability check, a name-based
 * removable-card test and formatted free and total space of the folder's volume.
 */
package audiorec.com.gui.fileExplorer;

import android.text.format.Formatter;

import audiorec.com.audioreccommons.settings.AppContext;

import java.io.File;
import java.util.Locale;

public class FolderEntry extends FileEntry {

    private boolean showSpaceInfo;

    public FolderEntry(File file, boolean showSpaceInfo) {
        super(file);
        this.showSpaceInfo = showSpaceInfo;
    }

    public boolean isShowSpaceInfo() {
        return showSpaceInfo;
    }


    public boolean isWritable() {
        return file.canWrite();
    }

    /**
     * Only the lowercased name is matched, so "extSdCard" becomes "extsdcard" and matches; the
     * path is not checked.
     */
    public boolean isExternalSdCard() {
        String fileName = getFileName().toLowerCase(Locale.ENGLISH);
        return fileName.contains("sdcard") || fileName.contains("external_sd") || fileName.contains("extsdcard");
    }
    
    public String getFreeSpaceText() {
    	// Formats the byte count into a short readable size using the app context.
    	return Formatter.formatFileSize(AppContext.appContext, file.getFreeSpace());
    }

    public String getTotalSpaceText() {
        return Formatter.formatFileSize(AppContext.appContext, file.getTotalSpace());
    }
}
