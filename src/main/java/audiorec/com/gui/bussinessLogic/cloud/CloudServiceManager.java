/*
 * Holds the two cloud backends in fixed order, Dropbox then Google Drive, and sends upload
 * requests to the first connected one. One shared listener is registered on both, so when either
 * reports a connection the other is disconnected.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class CloudServiceManager {


	private static final CloudServiceManager instance = new CloudServiceManager();

	private ArrayList<CloudService> services = new ArrayList<CloudService>(6);


	public static CloudServiceManager getInstance() {
		return instance;
	}

	private CloudServiceManager() {
		services.add(DropboxService.getInstance());
		services.add(GoogleDriveService.getInstance());

		ServiceListenerImpl cloudListener = this.new ServiceListenerImpl();
		for(CloudService service : services) {
			service.registerListener(cloudListener);
		}
	}


	public boolean hasConnectedService() {
		for(CloudService service: services) {
			if(service.isConnected()) {
				return true;
			}
		}

		return false;
	}


	public void uploadRecording(final ARRecording recording) {
		for(CloudService service : services) {
			if(service.isConnected()) {
				service.upload(recording, false);
				break;
			}
		}
	}
	
	
	public void uploadPendingRecordings() {
		for(CloudService service : services) {
			if(service.isConnected()) {
				// A null recording with the flag set asks the backend to upload only its queued
				// pending files.
				service.upload(null, true);
				break;
			}
		}
	}

	public int getConnectedServiceType() {
		for(CloudService service: services) {
			if(service.isConnected()) {
				return service.getServiceType();
			}
		}

		// -1 means no service is connected; otherwise the result is 0 for Dropbox or 1 for Drive,
		// as each service returns.
		return -1;
	}


	private class ServiceListenerImpl implements CloudService.CloudServiceListener {

		@Override
		public void onConnected(CloudService service) {
			disconnectOthers(service);
		}

		@Override
		public void onDisconnected() {

		}
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
		}

		private void disconnectOthers(CloudService connected) {
			for(CloudService service: services) {
				// equals is not overridden by either service, so this compares identity; each
				// disconnect fires onDisconnected back on this same listener, which does nothing.
				if(!service.equals(connected)) {
					service.disconnect();
				}
			}
		}
	}
}
