/*
 * Uploads one recording file to Dropbox through the client passed to the constructor, as the cloud
 * step of an upload task. The first upload sets a preference flag and sends a feature event. The
 * method then streams the file under its file name, giving its byte length, times the transfer and
 * returns a successful result. A missing file gives a failed result and an error event. A Dropbox
 * error is logged and sent as an event. The input stream is closed on every path.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.ui.Item;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DropboxUploadTask extends UploadTask {
    private DropboxAPI client;

    public DropboxUploadTask(DropboxAPI client) {
        this.client = client;
    }

    @Override
    protected UploadResult uploadRecordingToCloud(ARRecording recording){
        UploadResult result = null;

        // The event is sent only while the flag is still false; the first upload sets it, so later
        // calls skip this block.
        if(!Prefs.getInstance().getBoolean("IS_USING_DROPBOX", false)) {
            Prefs.getInstance().putBoolean("IS_USING_DROPBOX", true);
            AppUtils.sendEvent(new LabeledText("feature", "cloud_DropBox"));
        }

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(recording.getFile());
            // The file's length at this moment is passed as the upload size, so the file should
            // not change while the request runs.
            DropboxAPI.UploadRequest upload = client.putFileRequest(recording.getFileName(),
                    fis, recording.getFile().length(), null, null);

            long t1= System.currentTimeMillis();

            upload.upload();
            long t2= System.currentTimeMillis();
            Log.w("SS", "Upload duration: " + (t2 - t1)/1000 + " sec");
            result = new UploadResult(true, Item.TYPE_DROPBOX);
            return result;
        } catch (FileNotFoundException e) {
            Log.e("UploadToDropBoxTask", e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "DropBoxError", "FileNotFound"));
            result = new UploadResult(false, Item.TYPE_DROPBOX);
            return result;
        } catch (DropboxException e) {
            Log.e("UploadToDropBoxTask", e.getMessage(), e);
            AppUtils.sendEvent(new LabeledText("error", "DropBoxError", e.getMessage()));
        } finally {
            StorageUtils.closeQuietly(fis);
        }
        return result;
    }

}
