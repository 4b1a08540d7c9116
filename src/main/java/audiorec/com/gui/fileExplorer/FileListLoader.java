/*
 * Lists the entries of one folder on a background thread and hands the result to a
 * FileListListener on the main thread. Hidden entries are skipped. The rest become FolderEntry or
 * FileEntry items, sorted with folders first. The listed folder itself is reported alongside, or
 * null when the path does not exist. Only the first path passed to execute is used.
 */
package audiorec.com.gui.fileExplorer;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class FileListLoader extends AsyncTask<String, Integer, ArrayList<FileEntry>> {

    private FileListListener listener;
    /**
     * Set during the background work and read in deliverResult after it, so it belongs to a single
     * run.
     */
    private FolderEntry currentFolder;
    
    enum FileFilterType {
        FilesAndFolders,
        FilesOnly,
        FoldersOnly,
    }

    public FileListLoader(FileListListener listener) {
        this(listener, FileFilterType.FoldersOnly);
    }
    
    public FileListLoader(FileListListener listener, FileFilterType fileFilterType) {
        if(listener == null) {
            throw new NullPointerException();
        }
        
        this.listener = listener;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onLoadStarted();
    }

    protected ArrayList<FileEntry> loadFiles(String... paths) {

        // Only paths[0] is read; further paths are ignored.
        String path = paths[0];

        ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
        
        File folder = new File(path);

        if (folder.exists()) {
            // For a missing folder this stays null and the result is an empty list.
            currentFolder = new FolderEntry(folder, false);

            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden();
                }
            });
            
            // listFiles returns null when the folder cannot be read, which also yields an empty
            // list.
            if (files != null) { 
                
                // Children of "/storage", matched case-insensitively, are flagged to show free and
                // total space, since they are storage volumes.
                boolean showSpaceInfo = "/storage".equalsIgnoreCase(path);
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        FolderEntry folderEntry = new FolderEntry(files[i],showSpaceInfo);
                        entries.add(folderEntry);
                    } else {
                        entries.add(new FileEntry(files[i]));
                    }
                }
                
                // folders first, then case-insensitive by name
                Collections.sort(entries, new Comparator<FileEntry>() {
                    public int compare(FileEntry entry1, FileEntry entry2) {
                        if(entry1.getClass() != entry2.getClass()) {
                            return entry1 instanceof FolderEntry ? -1 : 1;
                        }
                        return entry1.getFileName().toLowerCase(Locale.ENGLISH).compareTo(
                                entry2.getFileName().toLowerCase(Locale.ENGLISH));
                    }
                });
            }
        }
        return entries;
    }

    protected void deliverResult(ArrayList<FileEntry> result) {
        // Passes both the list and the listed folder, which can be null.
        super.onPostExecute(result);
        listener.onLoadFinished(result, currentFolder);
    }

    @Override
    protected ArrayList<FileEntry> doInBackground(String... params) {
        return loadFiles(params);
    }
    
    @Override
    protected void onPostExecute(ArrayList<FileEntry> result) {
        deliverResult(result);
    }
    
}
