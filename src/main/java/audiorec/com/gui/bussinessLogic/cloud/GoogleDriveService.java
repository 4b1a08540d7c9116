/*
 * Connects to Google Drive through one GoogleApiClient and hands uploads to DriveUploadTask.
 * connect() builds the client once, with the Drive API, the file and app-folder scopes, and this
 * object as connection callback, then starts an asynchronous connect. The result arrives later
 * through onConnected, onConnectionSuspended or the failure listener, and each is passed on to the
 * registered CloudServiceListeners. The upload folder is resolved lazily from a stored folder ID
 * and then cached. The DRIVE_APP_IS_CONNECTED preference is set on connect and cleared on
 * disconnect.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import audiorec.com.audioreccommons.data.db.Database;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;

/**
 * Singleton Drive backend. The connected flag changes only in the client callbacks onConnected and
 * onConnectionSuspended, not in connect().
 */
public class GoogleDriveService implements CloudService, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks {


	private static final GoogleDriveService instance = new GoogleDriveService();
	private com.google.android.gms.common.api.GoogleApiClient apiClient;
	private com.google.android.gms.drive.DriveFolder driveFolder;
	private ArrayList<CloudServiceListener> listeners = new ArrayList<CloudServiceListener>(3);
	private boolean connected;


	public static GoogleDriveService getInstance() {
		return instance;
	}

	private GoogleDriveService() {
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public void connect(Context context) {

		// The client is built only on the first call, so the Context given then stays bound to it;
		// later calls reconnect the same client.
		if(apiClient == null) {
			apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
			.addApi(com.google.android.gms.drive.Drive.API)
			.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
			.addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(
				new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {

					@Override
					public void onConnectionFailed(final ConnectionResult result) {
						// Failures go to each listener's onConnectionFailed, which
						// CloudServiceListener inherits from OnConnectionFailedListener; the
						// connected flag is left unchanged.
						notifyListenersConnectionFailed(result);
					}
				}
			).build();
		}
		apiClient.connect();
	}

	public void disconnect() {
		if(apiClient != null) {
			apiClient.disconnect();
		}
		
		// Cleared even when no client exists yet, so listeners hear a disconnect in every case.
		connected = false;
		notifyListenersDisconnected();
		Prefs.getInstance().putBoolean("DRIVE_APP_IS_CONNECTED", false);
	}


	/**
	 * Upload recording to cloud. First attempts to upload all pending files,
	 * then uploads the given recording.
	 * @param recording
	 * @param uploadPendingOnly
	 */
	public void upload(final ARRecording recording, final boolean uploadPendingOnly) {
		// With the Wi-Fi-only preference on (default true) and no Wi-Fi, a new recording is
		// queued in cloud_upload_pending. A pending-only request does nothing.
		if(Prefs.getInstance().getBoolean("DRIVE_UPLOAD_ONLY_ON_WIFI_KEY", true)
			&& AppUtils.isNetworkConnected() == false) {
			if(uploadPendingOnly == false) {
				saveUploadPending(recording);
			}
		}
		else {
			// Both arguments come from this singleton; getDriveFolder needs apiClient, so
			// connect() must have run before any upload.
			new DriveUploadTask(
				getInstance().getDriveFolder(),
				getInstance().getApiClient()).execute(recording);
		}
	}


	@Override
	public void registerListener(final CloudServiceListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(final CloudServiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int getServiceType() {
		return 1;
	}

	public com.google.android.gms.common.api.GoogleApiClient getApiClient() {
		return apiClient;
	}


	public void setDriveFolder(com.google.android.gms.drive.DriveFolder driveFolder) {
		this.driveFolder = driveFolder;
	}

	public com.google.android.gms.drive.DriveFolder getDriveFolder() {
		// Resolved once: with no folder ID stored the Drive root is used, otherwise the stored ID
		// is decoded; a later change to the stored ID takes effect only through setDriveFolder.
		if(driveFolder == null) {
			final String id = Prefs.getInstance().getString("DRIVE_SELECTED_DRIVE_FOLDER_ID", "");
			if(id.equals("")) {
				driveFolder = com.google.android.gms.drive.Drive.DriveApi.getRootFolder(apiClient);
			}
			else {
				driveFolder = com.google.android.gms.drive.Drive.DriveApi.getFolder(apiClient, DriveId.decodeFromString(id));
			}
		}

		return driveFolder;
	}


	@Override
	public void onConnected(Bundle bundle) {
		Log.i("ARDriveAPI", "GoogleApiClient connected");

		connected = true;
		notifyListenersConnected();
		Prefs.getInstance().putBoolean("DRIVE_APP_IS_CONNECTED", true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Unlike disconnect(), a suspension leaves the DRIVE_APP_IS_CONNECTED preference set.
		connected = false;
		notifyListenersDisconnected();
	}

	
	private void notifyListenersConnected() {
		for(CloudServiceListener listener: listeners) {
			listener.onConnected(this);
		}
	}
	
	private void notifyListenersDisconnected() {
		for(CloudServiceListener listener: listeners) {
			listener.onDisconnected();
		}
	}
	
	private void notifyListenersConnectionFailed(final ConnectionResult result) {
		for(CloudServiceListener listener: listeners) {
			listener.onConnectionFailed(result);
		}
	}
	
	
	private void saveUploadPending(final ARRecording recording) {
		final ContentValues values = new ContentValues();
		values.put("file_name", recording.getFileName());
		Database.getInstance().insertRow("cloud_upload_pending", values);
	}
}
