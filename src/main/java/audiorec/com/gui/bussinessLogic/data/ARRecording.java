/*
 * Base type for a recording file: it wraps a File, derives name, extension, size, date and URI
 * from it, and keeps a selection flag. The flag and the file go through a Parcel in a fixed order.
 * A checkbox change updates the flag and broadcasts the recording's position in the
 * RecordingManager list. Ordering reads the sort preferences on every comparison, so a changed
 * preference affects the next sort.
 */
package audiorec.com.gui.bussinessLogic.data;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.widget.CompoundButton;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.main.AudioRecApplication;

import java.io.File;
import java.util.Date;

public abstract class ARRecording implements Parcelable, CompoundButton.OnCheckedChangeListener, Comparable {

    public File file;
    protected boolean selected;

    /**
     * Throws ClassCastException for an argument that is not an ARRecording. Ties stay zero here,
     * unlike compareRecordings with nonZeroResults set.
     */
    public int compareTo(Object another) {
        return compareRecording((ARRecording) another);
    }

    public ARRecording(File recordingFile) {
        this.file = recordingFile;
    }

    /**
     * Must read in the order writeToParcel writes: the selection byte first, then the serialized
     * File.
     */
    protected ARRecording(Parcel in) {
        selected = in.readByte() != 0;
        file = (File) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeSerializable(file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        System.out.println(getBaseName() + " SELECTED: " + selected);
        this.selected = selected;
    }

    public abstract String getMimeType();

    public String getExtension() {
        String name = getFileName();
        // Keeps the dot, so "take.wav" gives ".wav".
        return name.substring(name.lastIndexOf('.'));
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public String getBaseName() {
        String name = file.getName();
        // Cuts at the last dot, so "rec.1.wav" gives "rec.1".
        return name.substring(0, name.lastIndexOf("."));
    }

    public String getFileName() {
        return file.getName();
    }

    public String getSizeText() {
        return Formatter.formatFileSize(AudioRecApplication.getInstance().getApplicationContext(), file.length());
    }

    public abstract String getDurationText();

    public Date getDate() {
        // File.lastModified returns 0 for a missing file, which gives the epoch date.
        return new Date(file.lastModified());
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public boolean deleteFile() {
        return file.delete();
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips equal values, so setChecked with the current state sends no broadcast.
        if (selected != isChecked) {
            System.out.println(getBaseName() + " is CHECKED: " + isChecked);
            selected = isChecked;
            Intent intent = new Intent("action_file_selection");
            // The extra carries the index of this object in the manager's list, found with
            // indexOf.
            intent.putExtra("file_index", RecordingManager.getInstance().getRecordings().indexOf(this));
            LocalBroadcastManager.getInstance(AudioRecApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
        }
    }

    public int compareRecording(ARRecording anotherRecording) {
        return compareRecordings(anotherRecording, false);
    }

    public int compareRecordings(ARRecording anotherRecording, boolean nonZeroResults) {
        if (anotherRecording != null) {
            int result = 0;
            int nameCompare = getBaseName().compareTo(anotherRecording.getBaseName());
            Date date1 = getDate();
            Date date2 = anotherRecording.getDate();
            // Stays 1 if either date is null, so such a pair never counts as equal by date.
            int dateCompare = 1;
            if (date1 != null && date2 != null) {
                dateCompare = date1.compareTo(date2);
            }
            // Key 1 sorts by name, then by date. Key 2, the default, sorts by date, then by name.
            // Any other key makes every pair equal.
            int sortKey = Prefs.getInstance().getInt("sort_by_key", 2);
            switch (sortKey) {
                case 1:
                    result = nameCompare != 0 ? nameCompare : dateCompare;
                    break;
                case 2:
                    result = dateCompare != 0 ? dateCompare : nameCompare;
                    break;
                default:
                    result = 0;
                    break;
            }
            boolean descending = Prefs.getInstance().getInt("sort_order_key", 1) == 2;
            // Unless sort_order_key is 2, the result is negated. With the defaults, a recording
            // modified later compares negative and sorts first.
            if (!descending) {
                result *= -1;
            }
            if (nonZeroResults) {
                // Maps a tie to 1, so two recordings never compare as equal.
                result = result != 0 ? result : 1;
            }
            return result;
        }
        // A null argument compares as 1, which puts this recording after it.
        return 1;
    }

    @Override
    public String toString() {
        return getBaseName();
    }
}
