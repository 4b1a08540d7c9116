/*
 * Background upload pipeline shared by the cloud backends: a subclass supplies the single-file
 * upload, and this class picks which files to send and records the outcome. doInBackground gathers
 * every pending recording listed in cloud_upload_pending plus the recording passed in, and uploads
 * each one. For each file it clears the pending row, may remove the local recording after a
 * success, and appends a row to drive_uploaded_history. The returned Item array holds one entry
 * per file that produced a result.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import audiorec.com.audioreccommons.data.db.Database;
import audiorec.com.audioreccommons.data.ui.Item;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import java.util.Date;

public abstract class UploadTask extends AsyncTask<ARRecording, Void, Item[]> {


	
	@Override
	protected Item[] doInBackground(final ARRecording... recordings) {
		return uploadRecordings(recordings);
	}
	
	
	protected Item[] uploadRecordings(final ARRecording... recordings) {
		// Only the first argument is used, and a null first element asks for the pending queue
		// alone; a null return means there was nothing to upload.
		final ARRecording[] checkedRecordings = collectRecordings(recordings[0]);
		if(checkedRecordings == null) {
			return null;
		}
		final int checkedLength = checkedRecordings.length;
		// Sized for every candidate but filled from the front only for files that produced a
		// result, so trailing slots can stay null.
		final Item[] items = new Item[checkedLength];
		int uploadIndex = 0;

		for(int index=0; index<checkedLength; ++index) {
			ARRecording recording = checkedRecordings[index];
			if(recording == null) {
				continue;
			}

			final UploadResult result = uploadRecordingToCloud(recording);
			if(result == null) {
				continue;
			}
			
			// Any non-null result, failed or not, removes the file from the pending queue.
			Database.getInstance().deleteRows(
				"cloud_upload_pending", "file_name=?",
				new String[] { recording.getFileName() });
			
			final Item item = new Item();
			item.name = recording.getFileName();
			item.label = AppUtils.formatDate(new Date(), "MMM dd, kk:mm");
			item.checked = result.succeeded;
			item.type = result.cloudId;
			items[uploadIndex++] = item;

			if(result.succeeded) {
				Log.i("UploadFileToCloud", "Uploaded to cloud: " + item.name);
				final boolean deleteLocalFile
					= Prefs.getInstance().getBoolean("DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", false);
				if(deleteLocalFile) {
					RecordingManager.getInstance().removeRecording(recording);
					item.hidden = true;
				}
			}

			saveUploadHistory(item);
		}

		return items;
	}

	/**
	 * Collect all pending recordings and/or recording given as parameter as array.
	 */
	private ARRecording[] collectRecordings(final ARRecording recording) {
		ensureRecordingsLoaded();
		ARRecording[] checkedRecordings;
		final ARRecording[] pendingRecordings = loadPendingRecordings();

		if(pendingRecordings != null) {
			// One extra slot holds the given recording; it stays null when none was given, and
			// uploadRecordings skips nulls. E.g. 2 pending plus a new file gives length 3.
			checkedRecordings = new ARRecording[pendingRecordings.length + 1];
			int index = 0;

			for(ARRecording pendingRecording: pendingRecordings) {
				checkedRecordings[index++] = pendingRecording;
			}

			if(recording != null) {
				checkedRecordings[checkedRecordings.length - 1] = recording;
			}
		}
		else {
			checkedRecordings = recording != null ? new ARRecording[] { recording } : null;
		}

		return checkedRecordings;
	}

	private ARRecording[] loadPendingRecordings() {
		final Cursor cursor = Database.getInstance().queryAscending(
			"cloud_upload_pending", "_id");
		final ARRecording[] recordings = new ARRecording[cursor.getCount()];

		int index = 0;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			final String recordingFileName = cursor.getString(1);
			final ARRecording pendingRecording = RecordingManager.getInstance().findByName(recordingFileName);

			if(pendingRecording != null) {
				recordings[index++] = pendingRecording;
			}
			
			cursor.moveToNext();
		}
		cursor.close();

		// Names with no matching recording are skipped, leaving null slots at the end; if none
		// matched, null is returned and the queue counts as empty.
		return index > 0 ? recordings : null;
	}

	private void saveUploadHistory(final Item item) {
		final ContentValues values = new ContentValues();
		values.put("file_name", item.name);
		values.put("file_uploaded_date", item.label);
		values.put("file_uploaded_status", item.checked ? 1 : 0);
		values.put("file_deleted_locally", item.hidden ? 1 : 0);
		values.put("cloud_id", item.type);
		Database.getInstance().insertRow("drive_uploaded_history", values);
		final long count = Database.getInstance().countRows("drive_uploaded_history", "_id");
		if(count > 300) {
			// Trims the history once it passes 300 rows, e.g. 301 rows gives max(3, 1) = 3 rows
			// for deleteLimited to remove, leaving 298.
			final int rowsToDeleteCount = (int)Math.max(3, count - 300);
			Database.getInstance().deleteLimited(
				"drive_uploaded_history", "_id",
				0, rowsToDeleteCount);
		}
	}

	/**
	 * Load all recordings if needed.
	 */
	private void ensureRecordingsLoaded() {
		if(RecordingManager.getInstance().getRecordings() == null) {
			RecordingManager.getInstance().reloadRecordings();
		}
	}


	/**
	 * Upload single recording.
	 * @param recording
	 * @return <UploadResult>.
	 */
	protected abstract UploadResult uploadRecordingToCloud(final ARRecording recording);
	
	
	static class UploadResult {	
		public boolean succeeded;
		public int cloudId;
		
		public UploadResult(boolean succeeded, int cloudId) {
			this.succeeded = succeeded;
			this.cloudId = cloudId;
		}
	}
}
