/*
 * Gets one file into the media database. The constructor stores the path and type without
 * connecting, connect starts the connection, the connected callback asks for the scan, and the
 * completion callback disconnects, so each instance serves a single file.
 */
package audiorec.com.gui.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private String filePath = null;
	private String mimeType = null;
	private MediaScannerConnection connection;

	public MediaScanner(Context context, String filePath, String mimeType) {

		this.filePath = filePath;
		this.mimeType = mimeType;

		this.connection = new MediaScannerConnection(context, this);
	}

	public void connect() {
		this.connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		try {
			connection.scanFile(this.filePath, this.mimeType);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		// Logged even when the scan request threw.
		Log.d(getClass().getName(), "Media file scanned: " + this.filePath);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}

}
