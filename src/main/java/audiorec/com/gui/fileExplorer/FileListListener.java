/*
 * Callback contract through which FileListLoader reports the start and the result of a folder
 * listing.
 */
package audiorec.com.gui.fileExplorer;

import java.util.ArrayList;

interface FileListListener {

    void onLoadStarted();
    void onLoadFinished(ArrayList<FileEntry> entries, FolderEntry currentFolder);

}
