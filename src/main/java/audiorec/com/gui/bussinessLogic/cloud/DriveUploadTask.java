/*
 * Drive version of UploadTask's per-file step, run from the task's background thread so its
 * blocking await() calls stay off the main thread. For each recording it creates new Drive
 * contents and copies the local file's bytes into them. It then creates a file in the given
 * folder, titled with the recording's file name and MIME type. The result carries Item.TYPE_DRIVE
 * and succeeds only when file creation reports success.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import android.util.Log;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.data.ui.Item;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.google.android.gms.drive.MetadataChangeSet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends UploadTask {

	
	private final com.google.android.gms.drive.DriveFolder driveFolder;
	private final com.google.android.gms.common.api.GoogleApiClient apiClient;
	
    
    public DriveUploadTask(final com.google.android.gms.drive.DriveFolder driveFolder, final com.google.android.gms.common.api.GoogleApiClient apiClient) {
		this.driveFolder = driveFolder;
		this.apiClient = apiClient;
	}

	@Override
	protected UploadResult uploadRecordingToCloud(final ARRecording recording) {
		// await() blocks until the Drive API answers; a failed status ends this file with a failed
		// result before the local file is opened.
		final com.google.android.gms.drive.DriveApi.DriveContentsResult contentsResult = com.google.android.gms.drive.Drive.DriveApi
			.newDriveContents(apiClient)
			.await();
		
		if (!contentsResult.getStatus().isSuccess()) {
			Log.e("UploadFileToDrive", "Failed to create drive contents. Status = " + contentsResult.getStatus().getStatusMessage());
			return new UploadResult(false, Item.TYPE_DRIVE);
		}
		
		// A read or copy error reports this file as failed, so no empty or partial file is added.
		FileInputStream in = null;
		try {
			in = new FileInputStream(recording.getFile());
			OutputStream out = contentsResult.getDriveContents().getOutputStream();

			copyStream(out, in);
		}
		catch(FileNotFoundException e) {
			Log.e("UploadFileToDrive", e.getMessage(), e);
			return new UploadResult(false, Item.TYPE_DRIVE);
		}
		catch(IOException io) {
			Log.e("UploadFileToDrive", io.getMessage(), io);
			return new UploadResult(false, Item.TYPE_DRIVE);
		}
		finally {
			// Runs on every exit from the copy, including the early failure returns, so the input
			// stream is always closed.
			StorageUtils.closeQuietly(in);
		}

		final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
			.setTitle(recording.getFileName())
			.setMimeType(recording.getMimeType())
			.build();
        
        final com.google.android.gms.drive.DriveFolder.DriveFileResult fileAdded = driveFolder
		.createFile(apiClient, changeSet, contentsResult.getDriveContents())
		.await();
		
		if(!fileAdded.getStatus().isSuccess()) {
			Log.e("UploadFileToDrive", fileAdded.getStatus().getStatusMessage());
		}
		// The first upload attempt that reaches file creation records Drive usage once, whether or
		// not that creation succeeded.
		if(!Prefs.getInstance().getBoolean("IS_USING_DRIVE", false)) {
			Prefs.getInstance().putBoolean("IS_USING_DRIVE", true);
			AppUtils.sendEvent(new LabeledText("feature", "cloud_Drive"));
		}

		final boolean uploadSuccessful = fileAdded.getStatus().isSuccess();
		return new UploadResult(uploadSuccessful, Item.TYPE_DRIVE);
	}

	private void copyStream(final OutputStream workingOutputStream, final FileInputStream workingInputStream) throws IOException {
		byte[] chunk = new byte[1024];	
		int chunkLength = 0;
		// read returns -1 at end of file, and only the bytes actually read are written, e.g. a
		// 2500-byte file goes out as 1024, 1024 and 452.
		while ((chunkLength = workingInputStream.read(chunk)) != -1) {
			workingOutputStream.write(chunk, 0, chunkLength);
		}
	}
}
