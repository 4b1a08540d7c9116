/*
 * Lists the recordings held by RecordingManager in a RecyclerView and plays a tapped one, either
 * in the app through PlaybackManager or in an external player. Playback events arrive through a
 * callback registered with PlayerServiceConnector; they drive the seek bar, the name label and a
 * bottom control bar that slides with the list's scrolling. Long taps, and taps made while
 * anything is selected, toggle selection flags on the recordings. updateActionMode then opens,
 * retitles or finishes a contextual action mode whose menu depends on the selection size. Local
 * broadcast receivers registered in onCreate and removed in onDestroy send file and folder changes
 * back into refreshList. The nested handler classes reach straight into the fragment's fields, so
 * those views must be set before any handler fires.
 */
package audiorec.com.gui.playback;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.audioRec.pro.R;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.receivers.RecordingsFolderReceiver;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.RecordingUtils;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.bussinessLogic.interfaces.ProgressListener;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.dialogs.CancelConfirmDialog;
import audiorec.com.gui.dialogs.DeleteRecordingsDialog;
import audiorec.com.gui.dialogs.RatingDialog;
import audiorec.com.gui.dialogs.RenameDialog;
import audiorec.com.gui.dialogs.SdCardWarningDialog;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.main.BaseFragment;
import audiorec.com.gui.playback.trim.TrimActivity;
import audiorec.com.gui.receivers.FileChangeReceiver;
import audiorec.com.gui.receivers.FileSelectionReceiver;
import audiorec.com.gui.services.PlayerServiceConnector;
import audiorec.com.gui.util.AppUtils;
import audiorec.com.gui.util.RecordingSharer;
import audiorec.com.gui.util.SpacingDecoration;
import audiorec.com.gui.views.PlayerSeekBarLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Serves as the PlaybackListener for item and overflow clicks, file and folder events, popup menu
 * items and dialog actions. setupRecyclerView passes this instance to the adapter for all three
 * constructor arguments.
 */
public class PlayerFragment extends BaseFragment implements PlaybackListener {
    private TextView recordingNameText;
    private ImageView recordingsPathAlertImage;
    private ImageView shuffleImage;
    private ImageView playbackLoopImage;
    private SeekBar seekBar;
    /**
     * Runnable posted on the seek bar with a 100 ms delay to refresh progress. Pause, stop,
     * completion, error and the start of a drag remove it again.
     */
    private ProgressUpdater progressUpdater;
    /**
     * Its visibility is saved in onSaveInstanceState and restored in setupSeekBar; onDestroy stops
     * its updates.
     */
    private PlayerSeekBarLayout seekbarLayout;
    private TextView noDataText;

    /**
     * Created when the field is initialised, so it already exists when setupRecyclerView attaches
     * it, which happens only if bottomLayout is present.
     */
    private RecyclerView.OnScrollListener scrollListener = new ScrollHandler(this);
    /**
     * Set only when storage read permission was the sole permission requested and it was denied.
     * The next onResume consumes it to show the settings dialog once.
     */
    private boolean permissionDenied;
    /**
     * Both skip labels are rewritten on every resume from the configured step sizes.
     */
    private TextView nextButtonDescription;
    private TextView prevButtonDescription;

    @Override
    public void onItemClick(View view, int pos, Object item) {
        // The item is cast to ARRecording, so the adapter must supply recordings; any other type
        // throws ClassCastException.
        onRecordingClick(view, pos, (ARRecording) item);
    }

    @Override
    public void onItemLongClick(View view, int position, Object item) {
        // A long click always toggles the selection, even when nothing is selected yet, and that
        // is how selection mode begins.
        toggleSelection(view, position, (ARRecording) item);
    }

    /**
     * While at least one recording is selected, a tap grows or shrinks the selection instead of
     * playing. With nothing selected, a null recording is ignored.
     */
    public void onRecordingClick(View view, int pos, ARRecording recording) {
        if (RecordingManager.getInstance().getSelectedCount() > 0) {
            toggleSelection(view, pos, recording);
        } else {
            if (recording != null) {
                playRecording(recording);
            }
        }
    }

    /**
     * The boolean preference whose key comes from a string resource picks the path. When it is
     * true, the recording goes to another app; when it is false or unset, it plays in
     * PlaybackManager.
     */
    private void playRecording(ARRecording recording) {
        String key = getString(R.string.external_player_key);
        if (Prefs.getInstance().getBoolean(key, false)) {
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            playIntent.setDataAndType(recording.getUri(), "audio/*");
            // FLAG_ACTIVITY_NEW_TASK starts the player activity in a task of its own.
            playIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getActivity().startActivity(playIntent);
            } catch (Exception e) {
                // When no app handles the intent, the tapped recording plays in PlaybackManager.
                Log.e(getClass().getName(), e.getMessage(), e);
                Toast.makeText(getActivity(), "External player not found!", Toast.LENGTH_LONG).show();
                PlaybackManager.getInstance().setCurrentRecording(recording);
                PlaybackManager.getInstance().togglePlayback(true);
            }
        } else {
            // Only the in-app path makes the bottom controls visible; the external-player fallback
            // leaves their visibility as it was.
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
            // The recording becomes current first, and only then is playback toggled on, with true
            // passed.
            PlaybackManager.getInstance().setCurrentRecording(recording);
            PlaybackManager.getInstance().togglePlayback(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.player_fragment, container, false);
        // The views looked up here become fields, which the helpers called from onViewCreated and
        // the nested handlers use later.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recordingsFolderText = (TextView) view.findViewById(R.id.recordingsFolderText);
        bottomLayout = (ViewGroup) view.findViewById(R.id.bottomLayout);
        recordingPathLayout = (ViewGroup) view.findViewById(R.id.recordingPathLayout);
        recordingNameText = (TextView) view.findViewById(R.id.recording_name_text);
        permissionsCard = (CardView) view.findViewById(R.id.files_permissions_card);
        noDataText = (TextView) view.findViewById(R.id.no_data_textView);
        nextButtonDescription = (TextView) view.findViewById(R.id.nextButtonDescription);
        prevButtonDescription = (TextView) view.findViewById(R.id.prevButtonDescription);
        playbackLoopImage = (ImageView) view.findViewById(R.id.playbackLoop_ImageView);
        // The null checks let a layout leave out the loop or shuffle icon. Each icon's selected
        // state mirrors the matching preference, false by default.
        if(playbackLoopImage != null) {
            // clickListener is not null here, because onCreate, which creates it, runs before
            // onCreateView.
            playbackLoopImage.setOnClickListener(clickListener);
            playbackLoopImage.setSelected(Prefs.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false));
        }
        shuffleImage = (ImageView) view.findViewById(R.id.shuffle_ImageView);
        if(shuffleImage != null) {
            shuffleImage.setOnClickListener(clickListener);
            shuffleImage.setSelected(Prefs.getInstance().getBoolean("SHUFFLE_KEY", false));
        }

        // When the view is rebuilt while a recording is already current, for example after a
        // rotation, its name is shown straight away instead of waiting for the next playback
        // event.
        ARRecording recording = PlaybackManager.getInstance().getCurrentRecording();
        if (recording != null && recordingNameText != null) {
            recordingNameText.setText(recording.getBaseName());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateRecordingsPath attaches clickListener, which is assigned in onCreate().
        // setupPermissionButton and setupRecyclerView need permissionsCard and recyclerView from
        // onCreateView.
        updateRecordingsPath(view);
        setupRecyclerView();
        // Reads savedInstanceState to restore the seek bar's visibility and the overflow-menu
        // recording.
        setupSeekBar(view, savedInstanceState);
        setupPermissionButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the sort item would not
        // appear.
        setHasOptionsMenu(true);
        // initReceivers calls getActivity(); the fragment is already attached when onCreate runs.
        initReceivers();
        // The callback is held by the PlayerServiceConnector singleton, so onDestroy() must remove it.
        // Otherwise playback events would keep reaching a destroyed view hierarchy.
        playbackCallback = new PlaybackCallback(this);
        PlayerServiceConnector.getInstance().addListener(playbackCallback);
        // Must exist before onCreateView and onViewCreated hand it to the icons and path views.
        clickListener = new ClickHandler(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the action mode in line with RecordingManager's current selection count, for
        // example after returning from another screen that changed it.
        updateActionMode();
    }

    @Override
    public void onDestroy() {
        // Stops the seek bar layout's own progress updates before the view goes away.
        if (seekbarLayout != null) {
            seekbarLayout.stopUpdating();
        }
        // Undoes each registration made in initReceivers and detaches this fragment from each
        // receiver.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(fileChangeReceiver);
        fileChangeReceiver.clearListener();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(fileSelectionReceiver);
        fileSelectionReceiver.clearListener();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(recordingsFolderReceiver);
        recordingsFolderReceiver.clearListener();
        PlayerServiceConnector.getInstance().removeListener(playbackCallback);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRecordingsPath(null);
        updateSkipLabels();
        // The flag is cleared before the dialog is shown, so each denial brings up the dialog
        // once.
        if (permissionDenied) {
            permissionDenied = false;
            BaseDialog warningDialog = CancelConfirmDialog.newCancelInstance(BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
            warningDialog.setMessage(getString(R.string.user_denied_audio_perm));
            warningDialog.setButtonText(getString(R.string.open_settings));
            // Setting this fragment as the dialog's target, with request code 2, lets the dialog
            // reach it. onDialogAction then opens the app's settings screen for this dialog id.
            warningDialog.setTargetFragment(this, 2);
            warningDialog.show(getFragmentManager(), "show warning dialog");
        } else {
            // Permission may have been granted or revoked in system settings while the fragment
            // was paused, so the card and the list are re-evaluated.
            updatePermissionView();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        if (seekbarLayout != null) {
            // setupSeekBar reads this key back and shows the seek bar only when it was true.
            outState.putBoolean("Audiorec_PlayerSeekbarVisible", seekbarLayout.getVisibility() == View.VISIBLE);
        }
        // The overflow-menu target is stored as a Parcelable and restored in setupSeekBar. It may
        // be null when no overflow menu was opened.
        outState.putParcelable("Audiorec_SelectedRecording", selectedRecording);
        super.onSaveInstanceState(outState);
    }

    private void updateSkipLabels() {
        if(nextButtonDescription != null) {
            // The configured step is passed as the format argument. Calling this from onResume() makes
            // the labels follow a changed setting.
            nextButtonDescription.setText(getString(R.string.plus_5_sec, RecordingUtils.getForwardStepSeconds()));
        }
        if(prevButtonDescription != null) {
            prevButtonDescription.setText(getString(R.string.minus_5_sec, RecordingUtils.getRewindStepSeconds()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the sort item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.player_sort_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the sort item is handled here, by showing SortDialogFragment; any other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.player_sort_menu_item:
                new SortDialogFragment().show(getFragmentManager(), "sort_dialog");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void setupPermissionButton() {
        // The card's button asks for read storage permission with request code 2, the code that
        // onRequestPermissionsResult handles.
        permissionsCard.findViewById(R.id.grant_access_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.requestReadStoragePermission(PlayerFragment.this, 2);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 is handled here; any other request code falls through to the superclass.
        if (requestCode == 2) {
            // permissions and grantResults are parallel arrays, so index i pairs a name with its
            // result. A grant reloads the recordings, swaps the card for the list and redraws the
            // rows.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    RecordingManager.getInstance().reloadRecordings();
                    updatePermissionView();
                    adapter.notifyDataSetChanged();
                } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // A denial sets the flag only when read storage was the only permission in the
                    // request.
                    if (permissions.length == 1) {
                        permissionDenied = true;
                    }
                }

            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onFilesRemoved() {
        refreshList();
        // An empty list ends selection mode outright. Otherwise updateActionMode recounts the
        // selection, which also finishes the mode if the removed files were the selected ones.
        if (RecordingManager.getInstance().getRecordings().size() == 0 && actionMode != null) {
            actionMode.finish();
        } else {
            updateActionMode();
        }
    }

    @Override
    public void onFileAdded() {
        refreshList();
    }

    @Override
    public void onFileChanged() {
        refreshList();
    }

    @Override
    public void onFilesNeedRefresh() {
        refreshList();
    }

    @Override
    public void onFileSelected(ARRecording recording) {
        // This overload takes an ARRecording; the WAVFile overload further down is a different
        // callback. It redraws the rows and re-syncs the action mode with the new selection.
        adapter.notifyDataSetChanged();
        updateActionMode();
    }

    @Override
    public void onOverflowClick(View view, ARRecording recording) {
        // Stored so that onMenuItemClick knows its target and onSaveInstanceState can keep it.
        selectedRecording = recording;
        // The continue-recording action casts its target to WAVFile in onMenuItemClick, so it is
        // offered only for WAV recordings. Select-all is hidden from this single-item popup in
        // both cases.
        if (selectedRecording instanceof WAVFile) {
            AppUtils.showPopupMenuWithout(getActivity(), R.menu.recording_selection, view, this,
                    R.id.item_select_all_acb);
        } else {
            AppUtils.showPopupMenuWithout(getActivity(), R.menu.recording_selection, view, this,
                    R.id.item_select_all_acb, R.id.item_continue_recording);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_trim_acb: {
                // Playback stops before the trim screen opens. The recording object itself is
                // passed under the file_path extra, not a string path.
                PlaybackManager.getInstance().stopPlayback();
                Intent trimIntent = new Intent(getActivity(), TrimActivity.class);
                trimIntent.putExtra("file_path", selectedRecording);
                startActivity(trimIntent);
                break;
            }
            case R.id.item_rename_acb:
                RenameDialog.newInstance(selectedRecording).show(getActivity().getSupportFragmentManager(), "rename_dialog");
                break;
            case R.id.item_delete_acb:
                // The delete dialog takes an array, so the single target is wrapped in a
                // one-element array.
                DeleteRecordingsDialog.newInstance(new ARRecording[]{selectedRecording}).show(getActivity().getSupportFragmentManager(), "delete_dialog");
                break;
            case R.id.item_share_acb:
                RecordingSharer sharer = new RecordingSharer(getActivity(), selectedRecording);
                sharer.share();
                break;
            case R.id.item_continue_recording:
                // This cast is reachable only for WAV recordings, because onOverflowClick hides
                // this item for any other type.
                AppUtils.showAppendDialog((WAVFile) selectedRecording, getChildFragmentManager());
                break;
            case R.id.item_set_as_ringtone_acb: {
                AppUtils.setAsRingtone(getActivity(), selectedRecording);
                break;
            }
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }


    @Override
    public boolean handleBackPress() {
        // Always returns false; this fragment never consumes a back press.
        return false;
    }

    public void refreshList() {
        // Does nothing until setupRecyclerView has created the adapter, so broadcasts that arrive
        // before the view exists are ignored. The empty-state text shows only when there are zero
        // recordings.
        if (adapter != null) {
            noDataText.setVisibility(RecordingManager.getInstance().getRecordings().size() > 0 ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRecordingsFolderChanged(String oldPath, String newPath) {
        // The label shows PathsFactory's current directory, not newPath. Recordings are reloaded
        // before the refresh so that the adapter sees the new folder's contents.
        recordingsFolderText.setText(PathsFactory.getInstance().getRecordingDir().getAbsolutePath());
        RecordingManager.getInstance().reloadRecordings();
        refreshList();
    }

    private void initReceivers() {
        // Each receiver reports to this fragment. onDestroy clears these listeners again.
        fileSelectionReceiver = new FileSelectionReceiver();
        fileSelectionReceiver.setListener(this);
        fileChangeReceiver = new FileChangeReceiver();
        fileChangeReceiver.setListener(this);
        recordingsFolderReceiver = new RecordingsFolderReceiver();
        recordingsFolderReceiver.setListener(this);
        // fileChangeReceiver is registered once per action.
        // LocalBroadcastManager.unregisterReceiver drops all of a receiver's registrations, so the
        // single call in onDestroy() undoes all four.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(fileSelectionReceiver, new IntentFilter("action_file_selection"));
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        broadcastManager.registerReceiver(fileChangeReceiver, new IntentFilter("ACTION_FILE_ADDED"));
        broadcastManager.registerReceiver(fileChangeReceiver, new IntentFilter("ACTION_FILE_CHANGED"));
        broadcastManager.registerReceiver(fileChangeReceiver, new IntentFilter("ACTION_FILES_REMOVED"));
        broadcastManager.registerReceiver(fileChangeReceiver, new IntentFilter("ACTION_FILES_NEED_REFRESH"));
        broadcastManager.registerReceiver(recordingsFolderReceiver, new IntentFilter("ACTION_RECORDINGS_FOLDER_CHANGED"));
    }

    public void toggleSelection(View view, int position, ARRecording recording) {
        recording.setSelected(!recording.isSelected());
        adapter.notifyDataSetChanged();
        updateActionMode();
    }

    private void updateRecordingsPath(View view) {
        // With a null view, as when onResume() calls this, only the storage check is redone; the views
        // found earlier are reused. onViewCreated passes the view, so the lookups here happen
        // before any null-view call.
        if (view != null) {
            recordingsFolderText.setText(PathsFactory.getInstance().getRecordingDir().getAbsolutePath());
            recordingsFolderText.setOnClickListener(clickListener);
            recordingsPathAlertImage = (ImageView) view.findViewById(R.id.recordingsPathAlertImage);
            recordingsFolderImage = (ImageView) view.findViewById(R.id.recordingsFolderImage);
        }
        // From KitKat on, getExternalFilesDirs returns one app directory per storage volume, with
        // the primary volume first. If the recording directory equals entry 1, a secondary volume,
        // the path layout is shown. With a single volume the array has length 1, the check is
        // false, and the layout is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getActivity().getExternalFilesDirs(null) != null) {
            File[] dirs = getActivity().getExternalFilesDirs(null);
            boolean isSecondaryStorage = dirs.length > 1 && dirs[1] != null &&
                    dirs[1].getAbsolutePath().equals(PathsFactory.getInstance().getRecordingDir().getAbsolutePath());
            recordingPathLayout.setVisibility(isSecondaryStorage ? View.VISIBLE : View.GONE);
            // Only this branch attaches the listeners to the alert and folder images. Before
            // KitKat the alert image is simply hidden.
            recordingsPathAlertImage.setOnClickListener(clickListener);
            recordingsFolderImage.setOnClickListener(clickListener);
        } else {
            recordingsPathAlertImage.setVisibility(View.GONE);
        }
    }

    private void setupSeekBar(View view, Bundle savedInstanceState) {
        seekbarLayout = (PlayerSeekBarLayout) view.findViewById(R.id.player_seekbar);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        // The handler seeks the player on user drags and pauses progress updates while the thumb
        // is held.
        seekBar.setOnSeekBarChangeListener(new SeekBarHandler(this));
        if (savedInstanceState != null) {
            // Visibility is forced to VISIBLE only when the saved flag is true; otherwise the
            // layout keeps whatever the inflated XML set.
            if (savedInstanceState.getBoolean("Audiorec_PlayerSeekbarVisible", false)) {
                seekbarLayout.setVisibility(View.VISIBLE);
            }
            // Restores the overflow target saved in onSaveInstanceState; it stays null if none was
            // stored.
            selectedRecording = (ARRecording) savedInstanceState.getParcelable("Audiorec_SelectedRecording");
        }
        // ProgressViews bundles the player, the time label and the seek bar for ProgressUpdater.
        // The player captured here is reassigned in onPrepared to whatever PlaybackManager returns
        // at that point.
        ProgressUpdater.ProgressViews views = new ProgressUpdater.ProgressViews();
        views.player = PlaybackManager.getInstance().getMediaPlayer();
        views.timeLabel = (TextView) view.findViewById(R.id.recording_name_textView);
        views.seekBar = seekBar;
        progressUpdater = new ProgressUpdater(views);
        // If the view is rebuilt in the middle of playback, progress updates restart after 100 ms
        // without waiting for a playback event.
        if (PlaybackManager.getInstance().isPlaying()) {
            views.seekBar.postDelayed(progressUpdater, 100L);
        }
    }

    private void setupRecyclerView() {

        adapter = new PlaybackListAdapter(this, this, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        noDataText.setVisibility(RecordingManager.getInstance().getRecordings().size() > 0 ? View.GONE : View.VISIBLE);
        // Converts 5 dp to pixels and uses the value for both spacing arguments.
        int space = (int) audiorec.com.audioreccommons.util.AppUtils.dpToPx(5.0F, getActivity());
        SpacingDecoration spacingDecoration = new SpacingDecoration(space, space);
        recyclerView.addItemDecoration(spacingDecoration);
        if (bottomLayout != null) {
            // Measures the bar first. Once it has been laid out, the listener sets the list's
            // bottom padding to the bar's real height.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.AT_MOST);
            bottomLayout.measure(0, heightSpec);
            bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs only once: the listener removes itself after the first layout.
                    // removeOnGlobalLayoutListener exists from API 16; older releases use the
                    // deprecated removeGlobalOnLayoutListener.
                    recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), bottomLayout.getHeight());
                    if (audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(16)) {
                        bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        bottomLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // Attached only when the bar exists, because ScrollHandler dereferences bottomLayout
            // without checking it for null.
            recyclerView.addOnScrollListener(scrollListener);
        }
        updatePermissionView();
    }

    private void updateActionMode() {
        // The count is cached in selectedCount, and onPrepareActionMode builds its title from it.
        int selected = RecordingManager.getInstance().getSelectedCount();
        this.selectedCount = selected;
        if (selected > 0) {
            if (actionMode != null) {
                // invalidate() makes onPrepareActionMode run again, and it replaces this bare
                // count with a selected/total title such as 3/10 and re-filters the menu.
                actionMode.setTitle("" + selected);
                actionMode.invalidate();
            } else {
                ((AudioRecActivity) getActivity()).toolbar.startActionMode(new ActionModeHandler(this));
            }
        } else {
            if (actionMode != null) {
                // Finishing triggers onDestroyActionMode, which clears every selection flag and
                // resets actionMode to null.
                actionMode.finish();
            }
        }
    }

    private void openFileExplorer() {
        // Opens the explorer at the current recording directory and sets SET_RESULT_FOR_PARENT to
        // false.
        Intent fileExplorer = new Intent(getActivity(), ARFileExplorerActivity.class);
        fileExplorer.putExtra("SET_RESULT_FOR_PARENT", false);
        fileExplorer.putExtra("StartPathKey", PathsFactory.getInstance().getRecordingDir().getAbsolutePath());
        startActivity(fileExplorer);
    }

    private void updatePermissionView() {
        // The permission card and the list are mutually exclusive: exactly one of them is visible.
        if (AppUtils.hasReadStoragePermission(getActivity())) {
            permissionsCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            permissionsCard.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDialogAction(DialogInterface dialog, int buttonId, BaseDialog.DialogIdentifier.DialogId id) {
        // Only the permissions-denied dialog is handled. It opens this package's app-details
        // settings, where the user can grant storage access.
        if (id == BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_PERMISSIONS_DENIED) {
            try {
                Intent permissionSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                permissionSettings.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(permissionSettings);
            } catch (Exception e) {
                // Any exception from starting settings, such as no activity handling the intent,
                // is only printed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateContent() {

    }

    @Override
    public void initViews() {

    }

    private void showRatingDialog() {
        // The dialog's tag is the string form of a rating identifier.
        BaseDialog.DialogIdentifier dialogIdentifier = new BaseDialog.DialogIdentifier(BaseDialog.DialogIdentifier.DialogId.DIALOG_ID_RATING);
        RatingDialog.newInstance().show(getActivity().getSupportFragmentManager(), dialogIdentifier.toString());
    }

    /********************************************************************************
     ******    LISTENERS
     ********************
     */

    private ActionMode actionMode;
    /**
     * Last selection count written by updateActionMode or selectAll; onPrepareActionMode uses it
     * as the first half of the title.
     */
    private int selectedCount;
    private ARRecording selectedRecording;
    private FileSelectionReceiver fileSelectionReceiver;
    private FileChangeReceiver fileChangeReceiver;
    private RecordingsFolderReceiver recordingsFolderReceiver;


    /**
     * Called with a WAV file to continue recording into. A null file is ignored. If switching to
     * tab 0 fails, the error is logged and the append still proceeds.
     */
    @Override
    public void onFileSelected(WAVFile wavFile) {
        if (wavFile != null) {
            try {
                ((AudioRecActivity) getActivity()).selectTab(0);
            } catch (Exception e) {
                Log.e("PlayerTab", e.getMessage(), e);
            }
            RecordingController.getInstance().appendRecording(wavFile);
        }
    }

    /**
     * Registered with PlayerServiceConnector in onCreate and removed in onDestroy. The fragment
     * field is read from the weak reference once, at construction, and every handler below uses
     * that field. The handlers start or stop progressUpdater and redraw the rows to match the
     * playback state.
     */
    private static class PlaybackCallback implements ProgressListener {
        final PlayerFragment fragment;
        WeakReference<PlayerFragment> fragmentRef;

        public PlaybackCallback(PlayerFragment fragment) {
            this.fragmentRef = new WeakReference<PlayerFragment>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public void onPrepared() {
            if (fragment == null) {
                Log.e("PlayerFragment", "player fragment weakInstance is null", new NullPointerException());
            } else {
                // Shows the seek bar once a recording is prepared and refreshes its progress
                // straight away.
                fragment.seekbarLayout.setVisibility(View.VISIBLE);
                fragment.seekbarLayout.updateProgress();
                // Points the updater at the media player PlaybackManager holds now.
                fragment.progressUpdater.getViews().player = PlaybackManager.getInstance().getMediaPlayer();
                // Removing before posting keeps just one chain of progress updates running, even
                // if an earlier chain was still pending.
                fragment.seekBar.removeCallbacks(fragment.progressUpdater);
                fragment.seekBar.postDelayed(fragment.progressUpdater, 100);
                ARRecording recording = PlaybackManager.getInstance().getCurrentRecording();
                if (recording != null && fragment.recordingNameText != null) {
                    fragment.recordingNameText.setText(recording.getBaseName());
                }
                fragment.adapter.notifyDataSetChanged();
                // Brings the bottom bar back into view if scrolling had pushed it away.
                slideBottomLayout();
            }
        }

        @Override
        public void onStarted() {
            fragment.adapter.notifyDataSetChanged();
            fragment.seekbarLayout.setVisibility(View.VISIBLE);
            // Unlike onPrepared, this posts the updater without removing a pending one first.
            fragment.seekBar.postDelayed(fragment.progressUpdater, 100);
            slideBottomLayout();
        }

        private void slideBottomLayout() {
            // Acts only when the bar is partly or fully hidden, that is, when its translation is
            // not 0. The list's padding is restored after the animator's duration, once the bar is
            // back at 0.
            if (fragment.bottomLayout != null && fragment.bottomLayout.getTranslationY() != 0) {
                final ViewPropertyAnimator animator = fragment.bottomLayout.animate().translationY(0);
                animator.setInterpolator(new AccelerateInterpolator(1)).start();
                fragment.bottomLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(), fragment.recyclerView.getPaddingTop(),
                                fragment.recyclerView.getPaddingRight(), fragment.bottomLayout.getHeight());
                    }
                }, animator.getDuration());
            }
        }

        @Override
        public void onPaused() {
            fragment.adapter.notifyDataSetChanged();
            fragment.seekBar.removeCallbacks(fragment.progressUpdater);
            // The rating prompt is skipped while stateSaved is set and once the rated flag is
            // true. Loyalty status is refreshed only while the user is not yet loyal. After that,
            // each pause that passes these checks shows the dialog again.
            if (!fragment.stateSaved && !Prefs.getInstance().getBoolean("AudioRec_UserHasRated", false)) {
                if (!AppUtils.isLoyalUser()) {
                    AppUtils.updateLoyaltyStatus();
                }
                if (AppUtils.isLoyalUser()) {
                    fragment.showRatingDialog();
                }
            }
        }

        @Override
        public void onStopped() {
            fragment.adapter.notifyDataSetChanged();
            fragment.seekBar.removeCallbacks(fragment.progressUpdater);
            // A stop jumps the thumb and the time label to the end, using the same maximum for
            // both, exactly as completion does below.
            fragment.seekBar.setProgress(fragment.seekBar.getMax());
            fragment.progressUpdater.getViews().timeLabel.setText(audiorec.com.audioreccommons.util.AppUtils.formatElapsed(fragment.seekBar.getMax()));
        }

        @Override
        public void onCompleted() {
            fragment.adapter.notifyDataSetChanged();
            fragment.seekBar.removeCallbacks(fragment.progressUpdater);
            fragment.seekBar.setProgress(fragment.seekBar.getMax());
            fragment.progressUpdater.getViews().timeLabel.setText(audiorec.com.audioreccommons.util.AppUtils.formatElapsed(fragment.seekBar.getMax()));
        }

        @Override
        public void onError() {
            fragment.adapter.notifyDataSetChanged();
            // An error only redraws the rows and halts progress updates; the seek bar and the
            // label keep their last values.
            fragment.seekBar.removeCallbacks(fragment.progressUpdater);
        }
    }

    private PlaybackCallback playbackCallback;

    private static class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
        final PlayerFragment fragment;
        WeakReference<PlayerFragment> fragmentRef;

        public SeekBarHandler(PlayerFragment fragment) {
            this.fragmentRef = new WeakReference<PlayerFragment>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int seekBarPosition, boolean fromTouch) {
            // Only user drags seek. Programmatic setProgress calls from the updater arrive with
            // fromTouch false, so they never feed back into seekTo. The bar's position is passed
            // unchanged to seekTo and formatElapsed, so both use the bar's units.
            if (fromTouch) {
                PlaybackManager.getInstance().seekTo(seekBarPosition);
                fragment.progressUpdater.getViews().timeLabel.setText(audiorec.com.audioreccommons.util.AppUtils.formatElapsed(seekBarPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Updates stop while a finger is on the bar, so the updater cannot move the thumb
            // during the drag.
            fragment.seekBar.removeCallbacks(fragment.progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Updates resume after the drag only if playback is running; when paused, the thumb
            // stays where it was dropped.
            if (PlaybackManager.getInstance().isPlaying()) {
                fragment.seekBar.postDelayed(fragment.progressUpdater, 100L);
            }
        }
    }

    private static class ClickHandler implements View.OnClickListener {
        final PlayerFragment fragment;
        WeakReference<PlayerFragment> fragmentRef;

        public ClickHandler(PlayerFragment fragment) {
            this.fragmentRef = new WeakReference<PlayerFragment>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public void onClick(View v) {
            // Dispatches on view id. The alert image always shows the SD card warning.
            if (v.getId() == R.id.recordingsPathAlertImage) {
                SdCardWarningDialog.newSdCardWarning().show(((AudioRecActivity) fragment.getActivity()).getSupportFragmentManager(), "warningDialogSd");
            } else if (v.getId() == R.id.recordingsFolderText) {
                // A tap on the folder text shows the warning while the alert image is visible;
                // otherwise it opens the file explorer.
                if (fragment.recordingsPathAlertImage.getVisibility() == View.VISIBLE) {
                    SdCardWarningDialog.newSdCardWarning().show(((AudioRecActivity) fragment.getActivity()).getSupportFragmentManager(), "warningDialogSd");
                } else {
                    fragment.openFileExplorer();
                }
            } else if (v.getId() == R.id.recordingsFolderImage) {
                fragment.openFileExplorer();
            } else if (v.getId() == R.id.playbackLoop_ImageView) {
                // Loop and shuffle are mutually exclusive: turning loop on turns shuffle off, both
                // in prefs and on the icon. Turning either one off leaves the other unchanged.
                boolean loop = !Prefs.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false);
                v.setSelected(loop);
                if(loop) {
                    Prefs.getInstance().putBoolean("SHUFFLE_KEY", false);
                    fragment.shuffleImage.setSelected(false);
                }
                Prefs.getInstance().putBoolean("PLAYBACK_LOOP_KEY", loop);
                PlaybackManager.getInstance().setLooping(loop);
                int message = loop ? R.string.playback_loop_enabled : R.string.playback_loop_disabled;
                Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
                // IS_USING_LOOP makes the feature event go out only the first time loop is
                // toggled; after that the flag stays true.
                if (!Prefs.getInstance().getBoolean("IS_USING_LOOP", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_LOOP", true);
                    audiorec.com.audioreccommons.util.AppUtils.sendEvent(new LabeledText("feature", "loop"));
                }
            } else if (v.getId() == R.id.shuffle_ImageView) {
                boolean shuffle = !Prefs.getInstance().getBoolean("SHUFFLE_KEY", false);
                v.setSelected(shuffle);
                if(shuffle) {
                    Prefs.getInstance().putBoolean("PLAYBACK_LOOP_KEY", false);
                    // Turning shuffle on also stops looping in PlaybackManager, because the loop
                    // state is held there as well as in prefs.
                    PlaybackManager.getInstance().setLooping(false);
                    fragment.playbackLoopImage.setSelected(false);
                }
                Prefs.getInstance().putBoolean("SHUFFLE_KEY", shuffle);
                if (!Prefs.getInstance().getBoolean("IS_USING_SHUFFLE", false)) {
                    Prefs.getInstance().putBoolean("IS_USING_SHUFFLE", true);
                    audiorec.com.audioreccommons.util.AppUtils.sendEvent(new LabeledText("feature", "shuffle"));
                }
            }
        }
    }

    private static class ActionModeHandler implements ActionMode.Callback {
        final PlayerFragment fragment;
        WeakReference<PlayerFragment> fragmentRef;

        public ActionModeHandler(PlayerFragment fragment) {
            this.fragmentRef = new WeakReference<PlayerFragment>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result;
            int id = item.getItemId();
            // Each handled item returns true. Continue-recording and trim also finish the mode,
            // which clears the selection.
            if (id == R.id.item_delete_acb) {
                deleteSelected();
                result = true;

            } else if (id == R.id.item_rename_acb) {
                renameSelected();
                result = true;

            } else if (id == R.id.item_share_acb) {
                // The sharer receives RecordingManager.getSelected() rather than the full array
                // that deleteSelected uses.
                RecordingSharer sharer = new RecordingSharer(fragment.getActivity(), RecordingManager.getInstance().getSelected());
                sharer.share();
                result = true;

            } else if (id == R.id.item_set_as_ringtone_acb) {
                AppUtils.setAsRingtone(fragment.getActivity(), RecordingManager.getInstance().getSelected());
                result = true;

            } else if (id == R.id.item_select_all_acb) {
                selectAll(mode);
                result = true;

            } else if (id == R.id.item_continue_recording) {
                // This cast relies on onPrepareActionMode showing the continue item only when the
                // single selected recording is a WAVFile.
                AppUtils.showAppendDialog((WAVFile) RecordingManager.getInstance().getSelected(), fragment.getChildFragmentManager());
                mode.finish();
                result = true;
            } else if (id == R.id.item_trim_acb) {
                // As in the popup path, playback stops before the trim screen receives the
                // selected recording.
                PlaybackManager.getInstance().stopPlayback();
                Intent trimIntent = new Intent(fragment.getActivity(), TrimActivity.class);
                trimIntent.putExtra("file_path", RecordingManager.getInstance().getSelected());
                fragment.startActivity(trimIntent);
                mode.finish();
                result = true;

            } else {
                result = false;
            }
            return result;
        }

        private void deleteSelected() {
            // Delete acts on every selected recording. Rename, below, takes the single
            // getSelected() result, and its item is shown only when exactly one recording is
            // selected.
            DeleteRecordingsDialog.newInstance(RecordingManager.getInstance().getSelectedRecordings()).show(fragment.getActivity().getSupportFragmentManager(), "delete_dialog");
        }

        private void renameSelected() {
            RenameDialog.newInstance(RecordingManager.getInstance().getSelected()).show(fragment.getActivity().getSupportFragmentManager(), "rename_dialog");
        }

        /**
         * Marks every recording as selected and sets the title to total/total, for example 7/7.
         * The ACTION_FILE_CHANGED broadcast reaches this fragment's fileChangeReceiver, which is
         * registered for that action, so the list refreshes. invalidate() then reruns
         * onPrepareActionMode, which hides select-all once all are selected.
         */
        private void selectAll(ActionMode mode) {
            Vector<ARRecording> recordings = RecordingManager.getInstance().getRecordings();
            for (ARRecording current : recordings) {
                if (!current.isSelected()) {
                    current.setSelected(true);
                }
            }
            fragment.selectedCount = recordings.size();
            mode.setTitle(recordings.size() + "/" + recordings.size());
            Intent intent = new Intent("ACTION_FILE_CHANGED");
            LocalBroadcastManager.getInstance(AudioRecApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            fragment.actionMode.invalidate();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so that updateActionMode updates this mode instead of starting a second one.
            fragment.actionMode = mode;
            mode.getMenuInflater().inflate(R.menu.recording_selection, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the mode ends, every selection flag is cleared and the list is refreshed, so
            // leaving selection mode always deselects everything.
            fragment.actionMode = null;
            for (ARRecording current : RecordingManager.getInstance().getRecordings()) {
                if (current.isSelected()) {
                    current.setSelected(false);
                }
            }
            fragment.onFilesNeedRefresh();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Built from the cached selectedCount, for example 2/9 when two of nine recordings are
            // selected.
            mode.setTitle(fragment.selectedCount + "/" + RecordingManager.getInstance().getRecordings().size());
            int selected = RecordingManager.getInstance().getSelectedCount();
            int size = RecordingManager.getInstance().getRecordings().size();
            MenuItem trim = menu.findItem(R.id.item_trim_acb);
            MenuItem rename = menu.findItem(R.id.item_rename_acb);
            MenuItem delete = menu.findItem(R.id.item_delete_acb);
            MenuItem share = menu.findItem(R.id.item_share_acb);
            MenuItem resume = menu.findItem(R.id.item_continue_recording);
            MenuItem setRingtone = menu.findItem(R.id.item_set_as_ringtone_acb);
            MenuItem selectAll = menu.findItem(R.id.item_select_all_acb);
            // One selected: every item is shown, but continue-recording only for a WAV file while
            // the recorder is neither recording nor paused. All of two or more selected: only
            // delete and share. Any other count: delete, share and select-all. With one recording
            // in total, the first branch wins; with zero recordings and zero selected, the second
            // branch matches.
            if (selected == 1) {
                if (RecordingManager.getInstance().getSelected() instanceof WAVFile
                        && !RecordingController.getInstance().isRecording()
                        && !RecordingController.getInstance().isPaused()) {
                    trim.setVisible(true);
                    rename.setVisible(true);
                    delete.setVisible(true);
                    share.setVisible(true);
                    resume.setVisible(true);
                    setRingtone.setVisible(true);
                    selectAll.setVisible(true);
                } else {
                    trim.setVisible(true);
                    rename.setVisible(true);
                    delete.setVisible(true);
                    share.setVisible(true);
                    resume.setVisible(false);
                    setRingtone.setVisible(true);
                    selectAll.setVisible(true);
                }
            } else if (selected == size) {
                trim.setVisible(false);
                rename.setVisible(false);
                delete.setVisible(true);
                share.setVisible(true);
                resume.setVisible(false);
                setRingtone.setVisible(false);
                selectAll.setVisible(false);

            } else {
                trim.setVisible(false);
                rename.setVisible(false);
                delete.setVisible(true);
                share.setVisible(true);
                resume.setVisible(false);
                setRingtone.setVisible(false);
                selectAll.setVisible(true);
            }
            return true;

        }

    }

    /*********************************************************************************
     * VIEWS
     ***********************
     **/
    private RecyclerView recyclerView;
    /**
     * Null until setupRecyclerView runs; refreshList checks for that.
     */
    private PlaybackListAdapter adapter;
    private TextView recordingsFolderText;
    private ImageView recordingsFolderImage;
    /**
     * May be absent from the layout. Its translationY runs from 0, fully shown, to its height,
     * fully hidden.
     */
    private ViewGroup bottomLayout;
    private ViewGroup recordingPathLayout;
    private CardView permissionsCard;
    /**
     * One shared handler for the path views and the loop and shuffle icons. It dispatches by view
     * id and is created in onCreate.
     */
    private View.OnClickListener clickListener;

    /**
     * Moves the bottom bar with the list's scrolling and snaps it fully in or out when scrolling
     * stops. Unlike the other handlers, it looks up the weak reference on every event.
     */
    private static class ScrollHandler extends RecyclerView.OnScrollListener {
        private WeakReference<PlayerFragment> fragmentRef;

        public ScrollHandler(PlayerFragment fragment) {
            this.fragmentRef = new WeakReference<PlayerFragment>(fragment);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            if (fragmentRef == null || fragmentRef.get() == null) {
                Log.e("PlayerFragment", "player weakInstance is null!!!!", new NullPointerException());
            } else {
                final PlayerFragment fragment = fragmentRef.get();

                // The snap happens only when scrolling becomes idle with the bar displaced; a
                // fully shown bar is left alone.
                if (state == RecyclerView.SCROLL_STATE_IDLE && fragment.bottomLayout.getTranslationY() != 0) {
                    float distanceToShown = Math.abs(fragment.bottomLayout.getTranslationY() - 0);
                    float distanceToHidden = Math.abs(fragment.bottomLayout.getTranslationY() - fragment.bottomLayout.getHeight());
                    // The bar snaps to whichever end is nearer: distanceToShown is the distance to
                    // fully shown (0) and distanceToHidden the distance to fully hidden (its height).
                    // With height 120 and translation 50 the distances are 50 and 70, so it slides
                    // back in; at 80 they are 80 and 40, so it hides. A tie slides it back in.
                    if (Math.min(distanceToHidden, distanceToShown) == distanceToShown) {
                        final ViewPropertyAnimator animator = fragment.bottomLayout.animate().translationY(0);
                        animator.setInterpolator(new AccelerateInterpolator(1)).start();
                        fragment.bottomLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(), fragment.recyclerView.getPaddingTop(),
                                        fragment.recyclerView.getPaddingRight(), fragment.bottomLayout.getHeight());
                            }
                        }, animator.getDuration());
                    } else {
                        // When hiding, the padding drops to 0 first, then the bar slides to its
                        // own height with a decelerating animation.
                        fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(), fragment.recyclerView.getPaddingTop(), fragment.recyclerView.getPaddingRight(), 0);
                        fragment.bottomLayout.animate().translationY(fragment.bottomLayout.getHeight()).setInterpolator(new DecelerateInterpolator(1)).start();
                    }
                }
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only vertical movement matters, and the bar follows it pixel for pixel.
            if (dy != 0) {
                // While playback runs, the bar stays wherever it is, so the controls remain
                // reachable.
                if (PlaybackManager.getInstance().isPlaying()) {
                    return;
                }
                if (fragmentRef == null || fragmentRef.get() == null) {
                    Log.e("PlayerFragment", "player weakInstance is null!!!!", new NullPointerException());
                    return;
                } else {
                    PlayerFragment fragment = fragmentRef.get();
                    float max = fragment.bottomLayout.getHeight();
                    // A fully shown bar does not start hiding when few rows remain below the last
                    // visible one. Example: bar 120, row height 60, 3 rows remaining gives 180,
                    // which is less than 240, so it stays.
                    if (fragment.recyclerView.getChildCount() > 0 && fragment.bottomLayout.getTranslationY() == 0) {  // if fully extended
                        int listItemHeight = fragment.recyclerView.getChildAt(0).getHeight();
                        // The cast relies on the LinearLayoutManager installed in
                        // setupRecyclerView.
                        int lastVisibleItem = ((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        int remainingItems = fragment.recyclerView.getAdapter().getItemCount() - lastVisibleItem - 1;
                        boolean fewRowsLeft = remainingItems * listItemHeight < fragment.bottomLayout.getHeight() * 2;
                        if (fewRowsLeft) {
                            return;
                        }
                    }

                    // Ignores scrolling that would push the bar past fully hidden or fully shown.
                    if ((fragment.bottomLayout.getTranslationY() >= max && dy > 0) || (fragment.bottomLayout.getTranslationY() <= 0 && dy < 0)) {
                        return;
                    }
                    // Clamps to the range 0 to max. Example: max 120, translation 100 and dy 30
                    // give 130, which is clamped to 120.
                    float tran = fragment.bottomLayout.getTranslationY() + dy;
                    if (tran > max) {
                        tran = max;
                    }
                    if (tran < 0) {
                        tran = 0;
                    }

                    fragment.bottomLayout.setTranslationY(tran);
                    // The padding equals the part of the bar still on screen. Translation 50 with
                    // a height of 120 gives padding 70.
                    fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(), fragment.recyclerView.getPaddingTop(), fragment.recyclerView.getPaddingRight(), (int) (max - tran));
                }
            }
        }
    }

}
