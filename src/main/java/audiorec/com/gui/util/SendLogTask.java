/*
 * Dumps the device log to a file on a background thread. When showProgress is set, it then opens a
 * mail chooser addressed to support, with the file attached and the app version, a label and a
 * device description filled in. onPreExecute and onPostExecute run on the UI thread around the
 * copy and toggle the activity's progress indicator. A failure clears logFile and records its
 * message, which turns the attachment into an error note in the body.
 */
package audiorec.com.gui.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import audiorec.com.audioreccommons.data.DeviceInfo;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.pro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SendLogTask extends AsyncTask<Void, Void, Boolean> {

	private File logFile;
	private Activity activity;
	private boolean showProgress;
	private String errorMessage;
	private String versionLabel;

	public SendLogTask(String versionLabel, Activity activity) {
		// The short constructor writes to a fixed file in the app's directory, and it shows both
		// the progress indicator and the mail.
		this(versionLabel, activity, PathsFactory.getInstance().resolveFile(PathsFactory.getInstance().getAudioRecDir(), "/AudioRec_logs.txt"), true);
	}
	
	public SendLogTask(String versionLabel, Activity activity, File saveLogFile, boolean showProgress) {
		this.activity = activity;
		this.showProgress = showProgress;
		this.logFile = saveLogFile;
		this.versionLabel = versionLabel;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showProgress)
			activity.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (logFile == null)
			return false;
		InputStreamReader isr = null;
		FileOutputStream fos = null;
		Process logcatProc = null;
		try {
			// -d makes logcat print the current buffer and exit, so the read loop below ends; -v
			// long selects the multi-line format.
			logcatProc = Runtime.getRuntime().exec("logcat -d -v long");

			isr = new InputStreamReader(logcatProc.getInputStream());
			
			BufferedReader br = new BufferedReader(isr);
			fos = new FileOutputStream(logFile);
			String line = null;

			while ( (line = br.readLine()) != null ) {
				// readLine strips line endings, so one is added back before each line is written
				// in the platform's default charset.
				line += "\n";
				fos.write(line.getBytes());
			}
		}
		catch (IOException e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			this.logFile = null;
			errorMessage = e.getMessage(); 
			return false;
		}
		finally {
			if (isr != null)
				try {
					isr.close();
				}
				catch (IOException e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			if (fos != null)
				try {
					fos.close();
				}
				catch (IOException e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			// Also closes the process's streams.
			if (logcatProc != null)
				logcatProc.destroy();
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Without progress the task only writes the file; no mail is offered.
		if (!showProgress)
			return;
		activity.setProgressBarIndeterminateVisibility(false);
		Uri uri = null;
		if (logFile != null)
			uri = Uri.fromFile(logFile);
		Intent mailer = new Intent(Intent.ACTION_SEND);
		mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
		// The read grant is added only when there is an attachment.
		if (uri != null) {
			mailer.putExtra(Intent.EXTRA_STREAM, uri);
			mailer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		mailer.putExtra(Intent.EXTRA_SUBJECT, "AudioRec " + AudioRecApplication.getVersion(true) + " (" + versionLabel + ")"); 
		StringBuilder body = new StringBuilder();
		body.append("\n\n\n---------\n").append(activity.getString(R.string.mail_body)).append("\n\n\n").append(DeviceInfo.getInstance().getDescription());
		// Only the IOException branch above sets errorMessage.
		if (logFile == null)
			body.append("\n\n" + errorMessage);
		mailer.putExtra(Intent.EXTRA_TEXT, body.toString());
		
		mailer.setType("text/Message");
		activity.startActivity(Intent.createChooser(mailer, activity.getString(R.string.contact_developer)));
		
	}

}
