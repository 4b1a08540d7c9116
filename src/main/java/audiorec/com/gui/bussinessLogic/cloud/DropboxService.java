/*
 * Singleton Dropbox backend built on one AndroidAuthSession that is created at class load. Linking
 * takes two steps: connect() either restores a saved OAuth2 token or starts the OAuth2 flow, and
 * finishAuthentication() later completes that flow and saves the token under DROP_BOX_AUTH_TOKEN.
 * Connection changes are mirrored in the DROP_BOX_APP_IS_CONNECTED preference and pushed to
 * registered listeners. Uploads go to DropboxUploadTask or are queued in cloud_upload_pending.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import audiorec.com.audioreccommons.data.db.Database;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import java.util.ArrayList;

public class DropboxService implements CloudService {


	private static final DropboxService instance = new DropboxService();
	private com.dropbox.client2.session.AppKeyPair appKeyPair;
	private com.dropbox.client2.android.AndroidAuthSession dropboxSession;
	private com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> dropboxApi;
	private ArrayList<CloudServiceListener> listeners = new ArrayList<CloudServiceListener>();

	public static DropboxService getInstance() {
		return instance;
	}

	private DropboxService() {
		appKeyPair = new com.dropbox.client2.session.AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		dropboxSession = new com.dropbox.client2.android.AndroidAuthSession(appKeyPair);
		dropboxApi = new com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession>(dropboxSession);
	}

	public void connect(Context context) {
		if(!hasStoredToken()) {
			// Starts the interactive OAuth2 flow; nobody is notified here, since linking only
			// completes in finishAuthentication.
			dropboxSession.startOAuth2Authentication(context);
		}
		else {
			dropboxSession.setOAuth2AccessToken(Prefs.getInstance().getString("DROP_BOX_AUTH_TOKEN", ""));
			// A restored token links the session without the OAuth2 flow, so listeners are told
			// right away.
			if(isConnected()) {
				notifyConnected();
			}
		}
	}

	public void disconnect() {
		dropboxSession.unlink();
		notifyDisconnected();
	}


	/**
	 * When the Wi-Fi-only preference is on (default true) and AppUtils.isNetworkConnected() is
	 * false, a new recording is queued and a pending-only call does nothing; otherwise the upload
	 * task runs now.
	 */
	public void upload(ARRecording recording, final boolean uploadPendingOnly) {
		if(Prefs.getInstance().getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true)
			&& AppUtils.isNetworkConnected() == false) {
			if(uploadPendingOnly == false) {
				saveUploadPending(recording);
			}
		}
		else {
			new DropboxUploadTask(dropboxApi).execute(recording);
		}
	}


	public void registerListener(final CloudServiceListener listener) {
		// Duplicates are detected by equals, so a listener registered twice is notified once.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(final CloudServiceListener listener) {
		listeners.remove(listener);
	}

	public boolean isConnected() {
		return dropboxSession != null && dropboxSession.isLinked();
	}

	@Override
	public int getServiceType() {
		return 0;
	}

	public void finishAuthentication() {
		// authenticationSuccessful is true only once the OAuth2 request was approved; the token is
		// then saved, so later connect() calls skip the flow.
		if(isAuthenticated()) {
			dropboxSession.finishAuthentication();
			final String accessToken = dropboxSession.getOAuth2AccessToken();
			Prefs.getInstance().putString("DROP_BOX_AUTH_TOKEN", accessToken);
		}

		if(isConnected()) {
			notifyConnected();
		}
	}

	public boolean isAuthenticated() {
		return dropboxSession != null && dropboxSession.authenticationSuccessful();
	}


	private boolean hasStoredToken() {
		return !TextUtils.isEmpty(Prefs.getInstance().getString("DROP_BOX_AUTH_TOKEN", ""));
	}

	private void notifyConnected() {
		Prefs.getInstance().putBoolean("DROP_BOX_APP_IS_CONNECTED", true);

		for(CloudServiceListener listener: listeners) {
			listener.onConnected(this);
		}
	}

	private void notifyDisconnected() {
		Prefs.getInstance().putBoolean("DROP_BOX_APP_IS_CONNECTED", false);

		for(CloudServiceListener listener: listeners) {
			listener.onDisconnected();
		}
	}
	
	
	private void saveUploadPending(final ARRecording recording) {
		final ContentValues values = new ContentValues();
		values.put("file_name", recording.getFileName());
		Database.getInstance().insertRow("cloud_upload_pending", values);
	}
}
