/*
 * Lets the user connect the app to Google Drive, choose or automatically find an upload folder,
 * set two upload preferences and see the local recordings list. Connection state lives in the
 * GoogleDriveService singleton. This fragment mirrors that state in two panels and the options
 * menu, updating them from the onConnected and onDisconnected callbacks. Finding the folder is a
 * chain of asynchronous Drive calls: first a saved folder id, then a root search by title, then a
 * new folder. Each path ends in setSelectedFolder, which saves the id for the next run. Results
 * from the folder picker and from connection resolution come back through onActivityResult by
 * request code.
 */
package audiorec.com.gui.drive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import audiorec.com.audioreccommons.data.ui.DriveFilter;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.LoadHistoryTask;
import audiorec.com.gui.adapters.HistoryAdapter;
import audiorec.com.gui.bussinessLogic.cloud.CloudService;
import audiorec.com.gui.bussinessLogic.cloud.GoogleDriveService;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.dialogs.ConfirmDialog;

import com.audioRec.pro.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;

/**
 * Drive settings screen: connect button, folder chooser, upload preferences and the local
 * recording list. It listens to GoogleDriveService for connect and disconnect, and receives client
 * connection failures in onConnectionFailed(ConnectionResult).
 */
public class DriveFragment extends Fragment implements CloudService.CloudServiceListener, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener{

    /**
     * Shown while not connected, and its connect button calls GoogleDriveService.connect.
     * setupPanel is its opposite, and every place that changes one of the two also changes the
     * other.
     */
    private ViewGroup notConnectedLayout;
    private ViewGroup setupPanel;
    private TextView folderPathView;
    /**
     * Spinner for finding the folder. Only setSelectedFolder and the search and create failure
     * handlers hide it, and nothing in this class shows it again.
     */
    private ProgressBar progressBar;
    /**
     * Passed to LoadHistoryTask for loading the recording list, separate from the folder spinner.
     */
    private ProgressBar fileProgressBar;


    private ListView listView;
    /**
     * Created in initViews, so the picker branch of onActivityResult depends on onCreateView
     * having already run.
     */
    private FolderCallback folderCallback;

    /**
     * Registers with the shared GoogleDriveService singleton. This must stay paired with
     * removeListener in onDestroy(), otherwise the singleton keeps a reference to this fragment and keeps
     * calling onConnected/onDisconnected on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleDriveService.getInstance().registerListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GoogleDriveService.getInstance().removeListener(this);
    }

    /**
     * Request codes pair with launches in this class: 11 is the resolution started in
     * onConnectionFailed(ConnectionResult), and 12 is the picker from chooseDriveFolder. Any other code, or a
     * result other than RESULT_OK such as a cancel, goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            GoogleDriveService.getInstance().connect(getActivity());
        } else if(requestCode == 12 && resultCode == Activity.RESULT_OK){
            // The picker returns the chosen folder's DriveId in the response_drive_id extra.
            DriveId driveId = data.getParcelableExtra("response_drive_id");
            DriveFolder folder = com.google.android.gms.drive.Drive.DriveApi.getFolder(GoogleDriveService.getInstance().getApiClient(), driveId);
            // The service switches to the picked folder at once, before its metadata arrives.
            // folderCallback then shows the title and saves the id, so loadDefaultFolder reuses
            // this folder on the next run.
            GoogleDriveService.getInstance().setDriveFolder(folder);
            folder.getMetadata(GoogleDriveService.getInstance().getApiClient()).setResultCallback(folderCallback);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_drive, container, false);
        initViews(view);
        return view;
    }


    /**
     * Binds the views and listeners and restores the checkbox states from Prefs. It runs on every
     * onCreateView, so each new view gets a fresh folderCallback, a fresh folder lookup when
     * connected, and a fresh list load.
     */
    private void initViews(View rootView){
        folderCallback = new FolderCallback();
        //views
        notConnectedLayout = (ViewGroup) rootView.findViewById(R.id.cloud_not_connected_layout);
        setupPanel = (ViewGroup) rootView.findViewById(R.id.setupPanel_Layout);
        folderPathView = (TextView) rootView.findViewById(R.id.driveFolderPath_textView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        fileProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
        listView = (ListView) rootView.findViewById(R.id.listView);


        //buttons

        CheckBox uploadCheckBox = (CheckBox) rootView.findViewById(R.id.uploadOverWIFi_checkBox);
        CheckBox deleteLocalAfterUpload = (CheckBox) rootView.findViewById(R.id.deleteLocalFileAfterUpload_checkBox);

        ((Button) notConnectedLayout.findViewById(R.id.connectToDrive_Button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleDriveService.getInstance().connect(getActivity());
            }
        });

        // The starting panel state follows the service at the moment the view is created. Later
        // changes arrive through onConnected and onDisconnected.
        notConnectedLayout.setVisibility(GoogleDriveService.getInstance().isConnected()? View.GONE : View.VISIBLE);
        setupPanel.setVisibility(GoogleDriveService.getInstance().isConnected()? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.chooseDriveFolder_Layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDriveFolder();
            }
        });

        // When nothing is saved, upload-only-over-Wi-Fi defaults to on and delete-after-upload to
        // off. The states are restored before the listeners are attached. Otherwise, restoring an
        // unchecked Wi-Fi box would rewrite the preference and pop up the warning.
        uploadCheckBox.setChecked(Prefs.getInstance().getBoolean("DRIVE_UPLOAD_ONLY_ON_WIFI_KEY",true));
        deleteLocalAfterUpload.setChecked(Prefs.getInstance().getBoolean("DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", false));

        uploadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().putBoolean("DRIVE_UPLOAD_ONLY_ON_WIFI_KEY", isChecked);
                // The warning appears only when Wi-Fi-only is turned off, and the new value has
                // already been saved by then.
                if (!isChecked) {
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_REGULAR);
                    confirmDialog.setTitle(getString(R.string.warning));
                    confirmDialog.setMessage(getString(R.string.upload_over_wifi_only_warning));
                    confirmDialog.show(getActivity().getSupportFragmentManager(), "warning");
                }
            }
        });

        deleteLocalAfterUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().putBoolean("DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", isChecked);
            }
        });

        // Finding the folder needs a connected API client, so without one it waits for
        // onConnected. The recording list is local and loads in either case.
        if (GoogleDriveService.getInstance().isConnected()) {
           loadDefaultFolder();
        }
        loadFileList();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before this fragment's Drive menu is inflated.
        if(menu != null){
            menu.clear();
        }
        inflater.inflate(R.menu.menu_google_drive, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disconnect is offered only while connected. onConnected and onDisconnected call
        // invalidateOptionsMenu so this runs again with the new state.
        menu.findItem(R.id.disconnect_from_drive).setVisible(GoogleDriveService.getInstance().isConnected());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.disconnect_from_drive){
            // This handler changes no views itself. The panels switch in onDisconnected.
            GoogleDriveService.getInstance().disconnect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //TODO improve this disaster
    private void loadDefaultFolder(){
        String defaultFolderId = Prefs.getInstance().getString("DRIVE_SELECTED_DRIVE_FOLDER_ID", "");
        if(defaultFolderId.equals("")){
            findAudioRecFolder();
        }else {
            //get selected folder
            DriveFolder selectedFolder = com.google.android.gms.drive.Drive.DriveApi.getFolder(GoogleDriveService.getInstance().getApiClient(), DriveId.decodeFromString(defaultFolderId));
            // The service folder is set here before the metadata returns. The search and create
            // paths set it to the folder they find or make.
            GoogleDriveService.getInstance().setDriveFolder(selectedFolder);
            selectedFolder.getMetadata(GoogleDriveService.getInstance().getApiClient()).setResultCallback(new ResultCallbacks<com.google.android.gms.drive.DriveResource.MetadataResult>() {
                @Override
                public void onSuccess(com.google.android.gms.drive.DriveResource.MetadataResult metadataResult) {
                    setSelectedFolder(metadataResult.getMetadata());
                }

                @Override
                public void onFailure(Status status) {
                    Log.e("DriveConfigFragment", "Failed to retrieve metadata for default folder. Status = "+ status.getStatusMessage());
                    findAudioRecFolder();
                }
            });
        }
    }

    /**
     * Searches only the direct children of the root for the title AudioRec. If several match, the
     * first one returned is used. If none match, createDriveFolder makes one. If the search fails,
     * the spinner is hidden and the folder text stays as it was.
     */
    private void findAudioRecFolder(){
        Query query = new Query.Builder().addFilter(com.google.android.gms.drive.query.Filters.eq(com.google.android.gms.drive.query.SearchableField.TITLE, "AudioRec")).build();
        com.google.android.gms.drive.Drive.DriveApi.getRootFolder(GoogleDriveService.getInstance().getApiClient()).queryChildren(GoogleDriveService.getInstance().getApiClient(), query)
                .setResultCallback(new ResultCallbacks<com.google.android.gms.drive.DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onSuccess(com.google.android.gms.drive.DriveApi.MetadataBufferResult metadataBufferResult) {
                        if(metadataBufferResult.getMetadataBuffer().getCount()>0){
                            com.google.android.gms.drive.Metadata metadata = metadataBufferResult.getMetadataBuffer().get(0);
                            GoogleDriveService.getInstance().setDriveFolder(com.google.android.gms.drive.Drive.DriveApi.getFolder(GoogleDriveService.getInstance().getApiClient(), metadata.getDriveId()));
                            setSelectedFolder(metadata);
                        } else{
                            createDriveFolder();
                        }
                    }

                    @Override
                    public void onFailure(Status status) {
                        Log.e("DriveConfigFragment", "Failed to search for the default drive folder. Status = " + status.getStatusMessage());
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Creates an AudioRec folder in the root and points the service at it at once. It then fetches
     * the folder's metadata so setSelectedFolder can show the title and save the id.
     */
    private void createDriveFolder(){
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("AudioRec").build();
        com.google.android.gms.drive.Drive.DriveApi.getRootFolder(GoogleDriveService.getInstance().getApiClient()).createFolder(GoogleDriveService.getInstance().getApiClient(), changeSet)
                .setResultCallback(new ResultCallbacks<DriveFolder.DriveFolderResult>() {
                    @Override
                    public void onSuccess(DriveFolder.DriveFolderResult driveFolderResult) {
                        DriveFolder folder = driveFolderResult.getDriveFolder();
                        GoogleDriveService.getInstance().setDriveFolder(folder);
                        //get default folder metadata
                        folder.getMetadata(GoogleDriveService.getInstance().getApiClient()).setResultCallback(new ResultCallbacks<com.google.android.gms.drive.DriveResource.MetadataResult>() {
                            @Override
                            public void onSuccess(com.google.android.gms.drive.DriveResource.MetadataResult metadataResult) {
                                setSelectedFolder(metadataResult.getMetadata());
                            }

                            @Override
                            public void onFailure(Status status) {
                                Log.e("DriveConfigFragment", "Failed to retrieve metadata for default drive folder. Status = " + status.getStatusMessage());

                            }
                        });
                    }

                    @Override
                    public void onFailure(Status status) {
                        Log.e("DriveConfigFragment", "Failed to create the default drive folder. Status = " + status.getStatusMessage());
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * Common end point for every folder path: hides the spinner, shows the name, and stores the id
     * as a string so loadDefaultFolder can rebuild it with DriveId.decodeFromString(...).
     */
    private void setSelectedFolder(com.google.android.gms.drive.Metadata metadata){
        progressBar.setVisibility(View.GONE);
        folderPathView.setText(metadata.getTitle());
        Prefs.getInstance().putString("DRIVE_SELECTED_DRIVE_FOLDER_ID", metadata.getDriveId().encodeToString());
    }

    /**
     * Each call builds a new adapter and starts a new LoadHistoryTask for it. The same DriveFilter
     * instance goes to both, and fileProgressBar is handed to the task.
     */
    private void loadFileList(){
        DriveFilter enabledFilter = new DriveFilter();
        HistoryAdapter adapter = new HistoryAdapter(getActivity(), enabledFilter);
        listView.setAdapter(adapter);
        new LoadHistoryTask(enabledFilter, fileProgressBar, adapter).execute();
    }

    private void chooseDriveFolder(){
        // The picker is limited to the Drive folder MIME type. Its result returns to onActivityResult(int, int,
        // Intent) under code 12. A SendIntentException is only logged, so the user sees nothing.
        IntentSender intentSender = com.google.android.gms.drive.Drive.DriveApi.newOpenFileActivityBuilder()
                .setMimeType(new String[] { "application/vnd.google-apps.folder" }).build(GoogleDriveService.getInstance().getApiClient());
        try {
            getActivity().startIntentSenderForResult(intentSender, 12, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("DriveConfigFragment", e.getMessage(), e);
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // If result.hasResolution() is false, only the error dialog is shown. Otherwise the resolution starts
        // with code 11, and a RESULT_OK for 11 reconnects.
        Log.e("DriveConfigFragment", "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            // show the localized error dialog.
            com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result.getErrorCode(), 0).show();
            return;
        }
        try {
            result.startResolutionForResult(getActivity(), 11);
        } catch (IntentSender.SendIntentException e) {
            Log.e("DriveConfigFragment", "Exception while starting resolution activity", e);
        }
    }

    /**
     * Metadata callback for folders chosen in the picker. Unlike the default-folder path, a
     * failure here only logs and does not fall back to the search. In that case the service keeps
     * the picked folder while the title shown and the saved id stay as they were.
     */
    private class FolderCallback extends ResultCallbacks<com.google.android.gms.drive.DriveResource.MetadataResult> {
        @Override
        public void onSuccess(com.google.android.gms.drive.DriveResource.MetadataResult metadataResult) {
            setSelectedFolder(metadataResult.getMetadata());
        }

        @Override
        public void onFailure(Status status) {
            Log.e("DriveConfigFragment", "Failed to retrieve metadata for selected drive folder. Status = " + status.getStatusMessage());
        }
    }


    @Override
    public void onConnected(CloudService service) {
        // Called by GoogleDriveService after a connect. It swaps the panels, refreshes the menu so
        // disconnect appears, finds the folder and shows a toast naming Google Drive.
        notConnectedLayout.setVisibility(View.GONE);
        setupPanel.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
        loadDefaultFolder();
        Toast.makeText(getActivity(), getString(R.string.upload_to_cloud_message, getString(R.string.google_drive)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisconnected() {
        // The folder title on screen and the saved folder id are left unchanged, so a later
        // connect starts again from the same saved id.
        notConnectedLayout.setVisibility(View.VISIBLE);
        setupPanel.setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
    }
}
