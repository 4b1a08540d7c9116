/*
 * Lets the user browse folders on external storage and pick one as the recordings folder. onCreate
 * works out the starting folder, and initViews wires the buttons and starts a listing through
 * loadFolder. loadFolder runs a FileListLoader in the background, and ListLoadCallback then stores
 * the listed folder as currentEntry and fills the adapter. The select menu item checks
 * currentEntry, may first open a MoveFilesDialog, and ends in finishWithSelection.
 * finishWithSelection either hands the path back to the calling activity or saves it in
 * preferences and broadcasts the change. The new folder dialog and the move dialog report back to
 * this fragment as their target.
 */
package audiorec.com.gui.fileExplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.dialogs.NewFolderDialog;

import com.audioRec.pro.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FileExplorerFragment extends Fragment implements MoveFinishedCallback, BaseDialog.OnDialogActionListener {

	/**
	 * Computed once when the class loads, from the external storage root plus "/audioRec".
	 */
	private static final String DEFAULT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioRec";
	protected TextView pathTextView;
	protected ClickListener clickListener;
	private ListView listView;
	/**
	 * Folder the explorer started from; on select it is compared with the chosen folder to decide
	 * whether recordings may need moving.
	 */
	private String currentPath;
	/**
	 * Folder to list when the view is built; it differs from currentPath after a recreation.
	 */
	private String browsedPath;
	/**
	 * Folder of the last finished listing; null until the first listing arrives, and also null
	 * when the listed path did not exist.
	 */
	private FileEntry currentEntry;
	private ListLoadCallback loaderCallback;
	private DialogListener dialogListener;
	private boolean setResultForParent;
	private boolean filesLoaded;
	/**
	 * Time of the last loadFolder call; used only in the crash log message.
	 */
	private long loadStartTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		
        // Defaults to true when the extra is absent; a saved value read below overrides it.
        setResultForParent = getActivity().getIntent().getBooleanExtra("SET_RESULT_FOR_PARENT", true);
        
        if(savedInstanceState != null && savedInstanceState.containsKey("SET_RESULT_FOR_PARENT_ACTIVITY"))
        	setResultForParent = savedInstanceState.getBoolean("SET_RESULT_FOR_PARENT_ACTIVITY");
                
        
		currentPath = this.getActivity().getIntent().getStringExtra("StartPathKey");

		// The saved path wins over the start path, so recreation keeps the folder the explorer
		// started in.
		if(savedInstanceState != null && savedInstanceState.containsKey("currentPathKey"))
			currentPath = savedInstanceState.getString("currentPathKey");
        
		// Fallback order: saved path, else the intent's start path; if that is null or missing,
		// the recording dir; if that is missing too, the external storage root.
		File fileFromPrefDir;
		if (currentPath == null || !new File(currentPath).exists()) {
			currentPath = PathsFactory.getInstance().getRecordingDir().getAbsolutePath();
		}
        
		fileFromPrefDir = new File(currentPath);
		if (!fileFromPrefDir.exists()) {
			currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// Recreation lists again the folder that was being browsed.
		browsedPath = savedInstanceState != null ? savedInstanceState.getString("browsedPathKey", currentPath) : currentPath;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

		View view = inflater.inflate(R.layout.file_explorer_fragment, container, false);

		initViews(view);

		return view;

	}

	
	protected void initViews(View view) {

		View lv = view.findViewById(R.id.current_folder_listview);
		if (lv != null)
			listView = (ListView) lv;

		pathTextView = (TextView) view.findViewById(R.id.current_folder_path_textview);

		dialogListener = new DialogListener(this);
		clickListener = new ClickListener(this);

		view.findViewById(R.id.return_imageview).setOnClickListener(clickListener);
		view.findViewById(R.id.add_button).setOnClickListener(clickListener);
		view.findViewById(R.id.externalSDcardButton).setOnClickListener(clickListener);
		view.findViewById(R.id.defaultAudiorecFolder).setOnClickListener(clickListener);

        // getExternalFilesDirs needs KitKat, so below it the SD card button is always hidden. From
        // KitKat on, it is hidden when there is no second storage entry, for example an array of
        // length 1. If the array itself is null, the button stays visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        	view.findViewById(R.id.externalSDcardButton).setVisibility(View.GONE);
        else {
            File[] fileList = getActivity().getExternalFilesDirs(null);
            if (fileList != null) {
                if (fileList.length < 2 || fileList[1] == null) {
                	view.findViewById(R.id.externalSDcardButton).setVisibility(View.GONE);
                }
            }
        }

        if (listView != null) {
			// An empty adapter is set first because showFiles casts the existing adapter and only
			// swaps its entries.
			listView.setAdapter(new FileListAdapter(new ArrayList<FileEntry>()));
			listView.setOnItemClickListener(clickListener);
		}

		loaderCallback = new ListLoadCallback(this);
		// The listing runs asynchronously, so currentEntry stays unset until ListLoadCallback
		// receives the result.
		loadFolder(browsedPath);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState == null)
			outState = new Bundle();
		outState.putString("currentPathKey", currentPath);
		// The path text holds the browsed folder, because loadFolder updates only the text.
		outState.putString("browsedPathKey", pathTextView.getText().toString());
		outState.putBoolean("SET_RESULT_FOR_PARENT_ACTIVITY", setResultForParent);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only the path text changes here; currentEntry changes later, when the loader finishes, so
	 * the two can briefly differ.
	 */
	protected void loadFolder(String path) {
		pathTextView.setText(path);
		loadStartTime = System.currentTimeMillis();
		new FileListLoader(loaderCallback).execute(path);
	}

	protected void showFiles(ArrayList<FileEntry> files) {
		FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
		adapter.setEntries(files);
	}


	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.file_explorer_menu, menu);
      super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean ret = true;
		
		if(item.getItemId() == R.id.select_menu_item) {
			try {
			
				// The "/storage" root itself cannot be chosen. Its children list with space info
				// instead.
				if("/storage".equalsIgnoreCase(currentEntry.file.getAbsolutePath())) {
					Toast.makeText(getActivity(), getString(R.string.cannot_selected_root_folder), Toast.LENGTH_LONG).show();
				} else if (!StorageUtils.isWritableDirectory(currentEntry.file)) {
					Toast.makeText(getActivity(), getString(R.string.folder_read_only), Toast.LENGTH_LONG).show();
				} else {
				
					// A move is offered only when the folder changes and recordings exist. For
					// example, with currentPath /sdcard/audioRec, chosen folder /sdcard/Music and
					// 3 recordings, MoveFilesDialog gets both paths and later calls
					// onMoveFinished. Choosing the same folder, or having no recordings, finishes
					// at once.
					if (!TextUtils.equals(currentPath, currentEntry.file.getAbsolutePath()) && RecordingManager.getInstance().getRecordings().size() > 0) {
						MoveFilesDialog dialog = new MoveFilesDialog();
						Bundle arg = new Bundle();
						arg.putString("old_folder_path", currentPath);
						arg.putString("new_folder_path", currentEntry.file.getAbsolutePath());
						dialog.setArguments(arg);
						dialog.setTargetFragment(this, 12);
						dialog.show(getFragmentManager(), "moving_files_dialog");
					} else {
						finishWithSelection();
					}
				}
			} catch (Exception e) {
				// Any exception on select, for example with currentEntry still null, is logged
				// with the loaded flag and the milliseconds since the last loadFolder, and then
				// the screen closes.
				long currentTime = System.currentTimeMillis();
				long timeTaken = currentTime - loadStartTime;
				String message = "Caught Crash on onOptionsItemSelected; AsyncTask has loaded files: " + filesLoaded + "; AsyncTask is loading from: " + timeTaken + " millisec";
				Crashlytics.logException(new Exception(message, e));
				getActivity().finish();
			}
			
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	/**
	 * Reads the old recordings folder from PathsFactory before the new path is stored under the
	 * dirs key. It then sends a local broadcast carrying both paths.
	 */
	private void broadcastFolderChanged() {
		String oldPath = PathsFactory.getInstance().getRecordingDir().getAbsolutePath();
		String newPath = currentEntry.getFile().getAbsolutePath();
		Prefs.getInstance().putString(getString(R.string.dirs_key), newPath);
		Intent intent = new Intent("ACTION_RECORDINGS_FOLDER_CHANGED");
		intent.putExtra("new_path", newPath);
		intent.putExtra("old_path", oldPath);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * In result mode the chosen path goes back in the activity's own intent as RESULT_PATH with
	 * RESULT_OK. Otherwise the choice is saved and broadcast. The activity closes in both cases.
	 */
	public void finishWithSelection() {
		if (setResultForParent) {

            getActivity().getIntent().putExtra("RESULT_PATH", currentEntry.file.getAbsolutePath());
            getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());

		} else {
			broadcastFolderChanged();
		}
		getActivity().finish();
	}

	@Override
	public void onMoveFinished() {
		finishWithSelection();
	}

	/**
	 * The new folder dialog reports here as its target fragment, also after a recreation.
	 */
	@Override
	public void onDialogAction(DialogInterface dialog, int which, BaseDialog.DialogIdentifier.DialogId dialogId) {
		dialogListener.onDialogAction(dialog, which, dialogId);
	}
	
	/**
	 * Serves the four buttons and the list rows. All of them act on the fragment captured at
	 * construction.
	 */
	protected static class ClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {

		final FileExplorerFragment fragment;
		WeakReference<FileExplorerFragment> fragmentRef;
		
		public ClickListener(FileExplorerFragment fragment) {
			fragmentRef = new WeakReference<FileExplorerFragment>(fragment);
			this.fragment = fragmentRef.get();
		}

		@Override
		public void onClick(View view) {
			// Lists the second entry of getExternalFilesDirs, the app's folder on the removable
			// card, only when that entry exists.
			if(view.getId() == R.id.externalSDcardButton) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                	File[] fileList = fragment.getActivity().getExternalFilesDirs(null);
                    if (fileList != null) {
                        if (fileList.length > 1 && fileList[1] != null) {
                        	fragment.loadFolder(fileList[1].getAbsolutePath());
                        }
                    }
                }
			} else if (view.getId() == R.id.defaultAudiorecFolder) {
				fragment.loadFolder(DEFAULT_FOLDER_PATH);
			} else if (view.getId() == R.id.return_imageview) {
				// Going up needs a finished listing. At the file system root getParent is null and
				// nothing happens.
				if (fragment.currentEntry instanceof FolderEntry) {
					String parentPath = ((FolderEntry) fragment.currentEntry).getFile().getParent();
					if (parentPath != null) {
						fragment.loadFolder(parentPath);
                    }
				}
			} else if (view.getId() == R.id.add_button) {
				// The target fragment lets the dialog report back through onDialogAction, also
				// after a recreation.
				NewFolderDialog newFolderDialog = NewFolderDialog.newInstance(fragment.dialogListener);
				newFolderDialog.setTargetFragment(fragment, 0);
				newFolderDialog.show(fragment.getFragmentManager(), BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_NEW_FOLDER.toString());
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
            FileEntry fileEntry = (FileEntry) adapter.getItem(position);

			if (fileEntry instanceof FolderEntry) {
				if (((FolderEntry) fileEntry).isWritable()) {
					fragment.loadFolder(fileEntry.getFile().getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Handles the positive button of the new folder dialog. Every other button or dialog id is
	 * ignored.
	 */
	private static class DialogListener implements BaseDialog.OnDialogActionListener {

		final FileExplorerFragment fragment;
		WeakReference<FileExplorerFragment> fragmentRef;
		
		public DialogListener(FileExplorerFragment fragment) {

			fragmentRef = new WeakReference<FileExplorerFragment>(fragment);
			this.fragment = fragmentRef.get();
		}

		@Override
		public void onDialogAction(DialogInterface dialog, int which, BaseDialog.DialogIdentifier.DialogId dialogId) {

			switch (dialogId) {

				case DIALOG_ID_NEW_FOLDER:
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							AlertDialog folderDialog = (AlertDialog) dialog;
							// id of the folder name field in the new folder dialog
							EditText editText = (EditText) folderDialog.findViewById(233);
							String folderName = editText.getText().toString();
							// An empty name, or one confirmed before the first listing is loaded, is
							// ignored without any message.
							if (!folderName.equals("") && fragment.currentEntry != null) {
								// The folder is created inside the listed folder, i.e.
								// currentEntry, not inside the path shown in the text view.
								File folder = new File(fragment.currentEntry.getFile().getAbsolutePath() + "/" + folderName);
								// An already existing folder counts as success and just reloads
								// the listing. Only a failed mkdir shows the error dialog.
								boolean creationFailed = !folder.exists() ? !folder.mkdir() : false;
								
								if(creationFailed) {
									BaseDialog infoDialog = BaseDialog.newInstance(fragment.getString(R.string.error), fragment.getString(R.string.folder_could_not_be_created));
									infoDialog.show(fragment.getFragmentManager(), BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_REGULAR.toString());
								} else {
									// Lists the same folder again so the new folder appears.
									fragment.loadFolder(fragment.currentEntry.getFile().getAbsolutePath());
								}
							}
							return;
					}

				default:
					return;
			}
		}
	}

	/**
	 * Receives the loader's result on the main thread and applies it to the fragment.
	 */
	private static class ListLoadCallback implements FileListListener {

		final FileExplorerFragment fragment;
		WeakReference<FileExplorerFragment> fragmentRef;
		
		public ListLoadCallback(FileExplorerFragment fragment) {
			fragmentRef = new WeakReference<FileExplorerFragment>(fragment);
			this.fragment = fragmentRef.get();
		}

		@Override
		public void onLoadStarted() {
		}

		@Override
		public void onLoadFinished(ArrayList<FileEntry> entries, FolderEntry currentFolder) {
			try {
				// A null currentFolder, from a path that did not exist, clears currentEntry, which
				// disables going up.
				fragment.currentEntry = currentFolder;
				fragment.showFiles(entries);
			} catch (NullPointerException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
	}

}
