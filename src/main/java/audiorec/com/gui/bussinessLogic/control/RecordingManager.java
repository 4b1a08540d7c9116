/*
 * Keeps the in-memory list of recordings found in the recording directory and handles navigation,
 * selection, deletion and moving of those files. The list starts null and is filled on first
 * access by scanning the directory for supported audio suffixes. Each reload clears and refills it
 * under a shared lock, sorts it and starts a background thread that fills in the durations of
 * non-WAV files. Changes are announced through local broadcasts, and the media scanner is given
 * added or deleted paths. Moving a folder's recordings runs on its own thread and reports progress
 * through a recording listener.
 */
package audiorec.com.gui.bussinessLogic.control;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import audiorec.com.audioreccommons.data.RecordingInfo;
import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.gui.bussinessLogic.cloud.CloudServiceManager;
import audiorec.com.gui.bussinessLogic.data.AACFile;
import audiorec.com.gui.bussinessLogic.data.AMRFile;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.util.MediaScanner;
import audiorec.com.gui.util.RecordingListener;

import com.audioRec.pro.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Este componente es el encargado de cargar las grabaciones escaneando el sistema
 * 
 */
public class RecordingManager {

	private static RecordingManager instance;

	/**
	 * Null until the first load; afterwards the same Vector is cleared and refilled, so references
	 * returned by getRecordings show later reloads.
	 */
	private Vector<ARRecording> recordings;
	/**
	 * Guards the rebuild and removals of the list, the selected-count scan and the metadata pass.
	 */
	private Object lock = new Object();

	/**
	 * Volatile because cancelMove sets it from one thread while the mover thread polls it.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Set when a move is requested and cleared by the mover thread when it ends; read through
	 * isMoving.
	 */
	private volatile boolean moving;
	private RecordingListener moveListener;

	// ----------------------------------------------------------------------------------------------------------------
	// singleton
	// ----------------------------------------------------------------------------------------------------------------

	private RecordingManager() { }

	public static RecordingManager getInstance() {
		if (instance == null) {
			instance = new RecordingManager();
		}
		return instance;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// getters
	// ----------------------------------------------------------------------------------------------------------------

	public Vector<ARRecording> getRecordings() {
		// The first call triggers a full directory scan; later calls return the cached list
		// without rescanning.
		return recordings == null ? reloadRecordings() : recordings;
	}

	public ARRecording getLatest() {
		// Returns null before the first load. An empty list also gives null, because getFirst
		// returns null and the loop does not run.
		if (recordings == null) {
			return null;
		}
		ARRecording ret = null;
		if (recordings.size() == 1) {
			ret = getFirst();

		} else {
			ARRecording latest = getFirst();
			for (int i = 1; i < recordings.size(); i++) {
				ARRecording aux = recordings.get(i);
				if (aux.getDate().after(latest.getDate())){
					latest = aux;
				}
			}
			ret = latest;
		}
		return ret;
	}

	public ARRecording getFirst() {
		ARRecording first = null;
		if (recordings != null && !recordings.isEmpty()) {
			first = recordings.firstElement();
		}
		return first;
	}

	public ARRecording getSelected() {
		ARRecording selected = null;
		if (recordings != null && !recordings.isEmpty()) {
			// Only a single selection counts; with zero or several selected items the result is
			// null.
			if (getSelectedCount() == 1) {
				for (int i = 0; i < recordings.size(); i++) {
					if (recordings.get(i).isSelected()) {
						selected = recordings.get(i);
						break;
					}
				}
			}
		}
		return selected;
	}

	public ARRecording[] getSelectedRecordings() {
		ARRecording[] selected = null;
		if (recordings != null && !recordings.isEmpty()) {
			int selCount = getSelectedCount();
			selected = new ARRecording[selCount];
			int j = 0;
			for (int i = 0; i < recordings.size(); i++) {
				if (recordings.get(i).isSelected()) {
					selected[j] = recordings.get(i);
					j++;
				}
			}
		} else {
			selected = new ARRecording[0];
		}
		return selected;
	}

	public ARRecording findByName(String name) {
		// Expects the list to be loaded. The match ignores case, so "Take1.WAV" finds "take1.wav",
		// and the first hit wins.
		Iterator<ARRecording> it = recordings.iterator();
		ARRecording result = null;
		while (it.hasNext()) {
			ARRecording aux = it.next();
			if (aux.getFileName().equalsIgnoreCase(name)) {
				result = aux;
				break;
			}
		}
		return result;
	}

	public ARRecording getNext(ARRecording current) {
		ARRecording next = null;
		if (current == null) {
			next = getFirst(); // if current is null return first
		} else {
			int n = recordings.indexOf(current);
			// Wraps around: with three recordings, index 2 is followed by index 0. A recording not
			// in the list also leads to the first.
			if ((n == -1) || (n == recordings.size() - 1)) {
				next = recordings.firstElement(); // go back to first
			} else {
				next = recordings.get(n+1);
			}
		}
		return next;
	}

	public ARRecording getPrevious(ARRecording current) {
		ARRecording prev = null;
		if (current == null) {
			prev = getFirst(); // if current is null return first
		} else {
			int n = recordings.indexOf(current);
			// Mirrors getNext: the first entry, or one not in the list, leads to the last entry.
			if ((n == -1) || (n == 0)) {
				prev = recordings.lastElement(); // go back to last
			} else {
				prev = recordings.get(n-1);
			}
		}
		return prev;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// recordings management
	// ----------------------------------------------------------------------------------------------------------------

	public Vector<ARRecording> reloadRecordings() {
		loadRecordings();
		return getRecordings();
	}

	/**
	 * Loads all recordings from phone, and notifies files changed
	 */
	private void loadRecordings() {
		// buscar los ficheros que se van añadiendo a
		// la lista
		File[] files = listRecordingFiles();
		// synchronized es como con lock
		synchronized (lock) {
			// borrar lista
			if (recordings != null) {
				recordings.clear();
			} else {
				recordings = new Vector<ARRecording>();
			}
			// aqui lo rellena
			for (File file : files) {

				ARRecording rec = RecordingLoader.openRecording(file);
				if (rec != null) {
					recordings.add(rec);
				}
			}
			Collections.sort(recordings);
		}
		
		// Durations are read on a separate thread, so the list can be used before they are filled
		// in.
		new MetadataRefresher().start();
	}

	private File[] listRecordingFiles() {
		File f = PathsFactory.getInstance().getRecordingDir();
		File[] files = null;
		// A missing directory, or a listing that returns null, gives an empty array, so the load
		// loop still runs.
		if (!f.exists()) {
			files = new File[0];
		} else {
			files = f.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Matches on the path suffix only, and the match is case-sensitive, so a name
					// ending in .WAV is not picked up.
					return pathname.getAbsolutePath().endsWith(".wav")
							|| pathname.getAbsolutePath().endsWith(".amr")
							|| pathname.getAbsolutePath().endsWith(".3gp")
							|| pathname.getAbsolutePath().endsWith(".mp4")
							|| pathname.getAbsolutePath().endsWith(".aac");
				}
			});
			if (files == null) {
				files = new File[0];
			}
		}
		return files;
	}

	public void refreshAfterAdd() {
		try {
			loadRecordings();

			Intent intent = new Intent ("ACTION_FILE_ADDED");
			LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);

			// Track AudioFiles on filesystem
			ARRecording recording = RecordingManager.getInstance().getLatest();
			if (recording != null) {

				// Auto upload recording depending on user's preference
				if (CloudServiceManager.getInstance().hasConnectedService()
						&& !Prefs.getInstance().getBoolean(AppContext.appContext.getString(R.string.ask_for_filename_key), false)) {
					CloudServiceManager.getInstance().uploadRecording(recording);
				}
				// The base name is stored as the most recent recording and also used as the key of
				// a new boolean preference set to false.
				String key = recording.getBaseName();
				// save most recent recording in sharedPreferences
				Prefs.getInstance().putString("most_recent_recording", key);
				// initialize setting to false
				Prefs.getInstance().putBoolean(key, false);
				long t = RecordingController.getInstance().getStartTime();
				// The recording's start time becomes the file's modification time; with no start
				// time (0) the file keeps its own timestamp.
				if (t == 0l) {
					t = recording.file.lastModified();
				}
				recording.file.setLastModified(t);

				// Notify to saved recording folder
                scanMediaFile(recording.getPath());
			}

		} catch (Exception e) {
			// Any failure here, in upload or scanning too, is only logged, so the reload already
			// done stays in place.
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * Remove ARRecordings from phone and from recording list, and
	 * notifies files changed
	 * 
	 * @param recs
	 *            the recordings
	 */
	public void removeRecordings(ARRecording[] recs) {
		if (recs == null || recs.length == 0) {
			return;
		}
		// Each entry leaves the list whether or not its file was deleted, and one broadcast covers
		// the whole batch.
		synchronized (lock) {
			for (int i = 0; i < recs.length; i++) {
				ARRecording rec = recs[i];
				deleteRecording(rec);
				recordings.remove(rec);
			}
			Intent intent = new Intent("ACTION_FILES_REMOVED");
			LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
		}
	}

	/**
	 * Remove recording and notifies files changed
	 *
	 * @param rec
	 * @return delete/remove either failed or succeeded.
	 */
	public boolean removeRecording(ARRecording rec){
		boolean deleted = false;

		if(rec != null){
			deleted = deleteRecording(rec);
		}

		// Unlike the batch version, the entry leaves the list only when its file was deleted, and
		// the broadcast goes out only if the entry was still listed.
		if(deleted){
			synchronized (lock) {
				if(recordings.contains(rec)){
					deleted = recordings.remove(rec);
					Intent intent = new Intent("ACTION_FILES_REMOVED");
					LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
				}
			}
		}
		return deleted;
	}

	public void moveRecordings(final File f, final File dest, final RecordingListener listener){
		// Both flags are reset before the thread starts, so a cancel left over from an earlier
		// move does not abort this one.
		this.cancelRequested = false;
		this.moving = true;
		if(f != null && dest != null){
			// The listener's callbacks report the move: onAmplitude carries percent done,
			// onRecordingStarted means finished, onRecordingStopped means cancelled and
			// onRecordingError means a file failed.
			moveListener = listener;
			Thread mover = new Thread() {
				@Override
				public void run() {

					File[] files = f.listFiles();
					if(files == null || files.length == 0){
						moving = false;
						return;
					}
					boolean success = false;
					// test whether rename works
					String separator = System.getProperty("file.separator");
					boolean renameSuccess = false;
					// Rename is tried first for each supported file and stops at the first
					// failure. If there is no supported file, renameSuccess stays false and the
					// copy path runs with nothing to copy.
					for(int i = 0; i < files.length; i++){
						File file = files[i];
						if(RecordingLoader.isSupportedFile(file)){
							File dst = new File(dest.getAbsolutePath() + separator + file.getName());
							renameSuccess = file.renameTo(dst);
							if(!renameSuccess){
								break;
							}
						}
					}
					// start byte-byte file copying
					if(!renameSuccess){ // move file byte by byte
						long size = 0l;
						// Listing again means files already moved by rename are gone from the
						// source and are not copied twice.
						files = f.listFiles();
						for(int i = 0; i < files.length; i++){
							File file = files[i];
							if(RecordingLoader.isSupportedFile(file)){
								size += file.length();
							}
						}
						long total = size;
						success = true;
						File[] moved = new File[files.length];
						for(int i = 0; i < files.length; i++){
							File file = files[i];
							if(RecordingLoader.isSupportedFile(file)){
								byte[] buffer = new byte[16 * 1024];
								long s = file.length();
								File dst = new File(dest.getAbsolutePath() + separator + file.getName());
								FileInputStream fs = null;
								FileOutputStream fso = null;
								try {
									fs = new FileInputStream(file);
									fso = new FileOutputStream(dst);
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
									StorageUtils.closeQuietly(fs);
									if(moveListener != null){
										moveListener.onRecordingError();
									}
									// The failure branch below deletes the copies already made and keeps the originals.
									success = false;
									break;
								}
								boolean success1 = true;
								try {
									while(true){
										// Reads at most the bytes left in this file and stops at
										// end of stream, when the file is done or when a cancel
										// arrives.
										int read = fs.read(buffer, 0, (int) Math.min(s, buffer.length));
										if(read == -1 || s <= 0 || cancelRequested){
											break;
										}
										s -= read;
										total -= read;
										fso.write(buffer, 0, read);
										if(moveListener != null){
											// Percent of all bytes copied: with 1000 bytes in
											// total and 250 copied, total is 750 and 100 -
											// 100*750/1000 gives 25.
											moveListener.onAmplitude(100 - 100*total/size);
										}
									}
									// A failed close of the copy counts as a failed copy.
									fso.close();
								} catch (Exception e) {
									e.printStackTrace();
									if(moveListener != null){
										moveListener.onRecordingError();
									}
									success1 = false;
								} finally {
									StorageUtils.closeQuietly(fs);
									StorageUtils.closeQuietly(fso);
								}
								success = success && success1;
								// The copy is recorded even when it failed or was cut short, so
								// the cleanup branch can delete partial files.
								moved[i] = dst;
								if(!success1){
									break;
								}
							}
						}
						// Originals are deleted only when every copy succeeded and no cancel
						// arrived; otherwise the copies are removed and the originals stay.
						if(success && !cancelRequested){ // delete original files
							for(int i = 0; i < files.length; i++){
								File file = files[i];
								if(RecordingLoader.isSupportedFile(file)){
									file.delete();
								}
							}
							if(moveListener != null){
								moveListener.onRecordingStarted();
							}
						} else { // delete temporal files
							for(int i = 0; i < moved.length; i++){
								File file = moved[i];
								if(file != null){
									file.delete();
								}
							}
							// A cancel clears its flag and reports onRecordingStopped; a copy
							// failure was already reported through onRecordingError.
							if(cancelRequested){
								cancelRequested = false;
								if(moveListener != null){
									moveListener.onRecordingStopped();
								}
							}
						}
						
					} else {
						if(moveListener != null){
							moveListener.onRecordingStarted();
						}
					}
					moving = false;
				}
			};
			
			mover.start();
			
		}
		
	}
	
	/**
	 * Only the byte-copy loop and the final cleanup check this flag; a move done by rename is not
	 * interrupted.
	 */
	public void cancelMove(){
		cancelRequested = true;
	}
	
	public void setMoveListener(RecordingListener moveListener) {
		this.moveListener = moveListener;
	}
	
	public boolean isMoving() {
		return moving;
	}

	private boolean deleteRecording(ARRecording rec) {
		boolean ok = false;
		if (rec != null) {
			// stop playback if recording to remove is current
			if (rec == PlaybackManager.getInstance().getCurrentRecording()) {
				switch (PlaybackManager.getInstance().getPlayerState()) {
					case STATE_PLAYING:
						PlaybackManager.getInstance().stopPlayback();
						PlaybackManager.getInstance().setCurrentRecording(null);
						break;
					case STATE_PAUSED:
						PlaybackManager.getInstance().stopPlayback();
						PlaybackManager.getInstance().setCurrentRecording(null);
						break;
					default:
				}
			}
			ok = rec.deleteFile();
			// The path is also given to the media scanner after deletion, so its entry can be
			// refreshed.
			scanMediaFile(rec.getPath());
		}
		return ok;
	}

	public int getSelectedCount() {
		int count = 0;
		// Counts under the lock and returns 0 when nothing has been loaded.
		synchronized (lock) {
			if (recordings != null) {
				for (ARRecording rec : recordings) {
					if (rec.isSelected()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	public void scanMediaFile(String path){
        MediaScanner m = new MediaScanner(AppContext.appContext, path, "audio/*");
        m.connect();
    }

	// ----------------------------------------------------------------------------------------------------------------
	// private threads
	// ----------------------------------------------------------------------------------------------------------------

	private class MetadataRefresher extends Thread {

		public void run() {
			// set duration for each non-WAV file
			synchronized (lock) {
				for (int i = 0; i < recordings.size(); i++) {

					ARRecording rec = recordings.get(i);
					if (!(rec instanceof WAVFile)) {
						RecordingInfo info = new RecordingInfo(rec.getFile().getAbsolutePath());
						if (rec instanceof AMRFile) {
							((AMRFile) rec).setDuration(AppUtils.formatElapsed(info.getDuration()));

                        } else if (rec instanceof AACFile) {
                            ((AACFile) rec).setDuration(AppUtils.formatElapsed(info.getDuration()));
                        }
						// One change broadcast goes out per non-WAV recording, not one per pass.
						Intent intent = new Intent("ACTION_FILE_CHANGED");
						LocalBroadcastManager.getInstance(AppContext.appContext).sendBroadcast(intent);
					}
				}
			}
		}
	}
}
