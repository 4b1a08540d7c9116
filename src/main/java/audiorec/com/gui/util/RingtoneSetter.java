package audiorec.com.gui.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.audioRec.pro.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Inserts a recording into the media store as a ringtone entry and makes it the default ringtone.
 */
public class RingtoneSetter {

	private Context context;
	private ARRecording recording;
	
	public RingtoneSetter(Context context, ARRecording recording) {
		this.context = context;
		this.recording = recording;
	}
	
	public void setAsRingtone() throws IOException {
		
		try {
		    ContentValues values = new ContentValues();
		    // DATA is the absolute file path. The flags below mark the entry only as a ringtone,
		    // not as a notification, alarm or music.
		    // From Android 10 on, a media store may refuse a file path (the host's does): the entry
		    // gets the file name, and the file's bytes are copied into it after the insert.
		    if (AppUtils.isApiAtLeast(Build.VERSION_CODES.Q)) {
		        values.put(MediaStore.MediaColumns.DISPLAY_NAME, recording.getFileName());
		    } else {
		        values.put(MediaStore.MediaColumns.DATA, recording.getFile().getAbsolutePath());
		    }
		    values.put(MediaStore.MediaColumns.TITLE, recording.getBaseName());
		    values.put(MediaStore.MediaColumns.SIZE, recording.getSizeText());
		    values.put(MediaStore.MediaColumns.MIME_TYPE, recording.getMimeType());
		    values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
		    values.put(MediaStore.Audio.Media.DURATION, recording.getDurationText());
		    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		    values.put(MediaStore.Audio.Media.IS_ALARM, false);
		    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
		    //Insert it into the database
		    Uri uri = MediaStore.Audio.Media.getContentUriForPath(recording.getPath());
		    // The content URI is chosen from the file path, so internal and external storage map
		    // to different tables.
		    Uri newUri = context.getContentResolver().insert(uri, values);
		    if (AppUtils.isApiAtLeast(Build.VERSION_CODES.Q)) {
		        try (OutputStream out = context.getContentResolver().openOutputStream(newUri)) {
		            Files.copy(recording.getFile().toPath(), out);
		        }
		    }
	
		    // Any exception, including one for lacking permission to change system settings,
		    // reaches the caller.
		    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
		} catch (Exception t) {
		    throw t;
		}
		
	}
	
	
}
