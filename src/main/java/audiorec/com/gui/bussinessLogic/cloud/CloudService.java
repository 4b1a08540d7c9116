package audiorec.com.gui.bussinessLogic.cloud;

import audiorec.com.gui.bussinessLogic.data.ARRecording;

/**
 * Cloud Service
 *
 */
public interface CloudService {


	/**
	 * Disconnect from cloud.
	 */
	public void disconnect();

	/**
	 * Upload a file to cloud.
	 * @param recording
	 * @param forceUpload
	 */
	public void upload(ARRecording recording, boolean forceUpload);

	/**
	 * Register a changes listener.
	 * @param listener The listener.
	 */
	public void registerListener(CloudServiceListener listener);

	/**
	 * Get flag whether is connected to cloud.
	 * @return {@code true} if connected, {@code false} otherwise.
	 */
	public boolean isConnected();

	/**
	 * Get cloud service type.
	 * @return 0 for Dropbox, 1 for Google Drive.
	 */
	public int getServiceType();


	/**
	 * Cloud Service Listener.
	 */
	public interface CloudServiceListener extends com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

		/**
		 * On Cloud connected.
		 * @param service
		 */
		void onConnected(CloudService service);

		/**
		 * On Cloud disconnected.
		 */
		void onDisconnected();
	}
}
