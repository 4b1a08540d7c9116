/*
 * Wraps one File shown in the explorer list; FolderEntry extends it for folders.
 */
package audiorec.com.gui.fileExplorer;

import java.io.File;

public class FileEntry {
    protected File file;

    public FileEntry(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;        
    }

    public String getFileName() {
        return file.getName();
    }

}
