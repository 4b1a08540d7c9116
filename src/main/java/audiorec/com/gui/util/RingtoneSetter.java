package audiorec.com.gui.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import audiorec.com.gui.bussinessLogic.data.ARRecording;

import com.audioRec.pro.R;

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
	
	public void setAsRingtone() {
		
		try {
		    ContentValues values = new ContentValues();
		    // DATA is the absolute file path. The flags below mark the entry only as a ringtone,
		    // not as a notification, alarm or music.
		    values.put(MediaStore.MediaColumns.DATA, recording.getFile().getAbsolutePath());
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
	
		    // Any exception, including one for lacking permission to change system settings,
		    // reaches the caller.
		    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
		} catch (Exception t) {
		    throw t;
		}
		
	}
	
	
}
