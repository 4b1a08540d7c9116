/*
 * Drives the recorder screen: a record/stop button, pause, resume and abort controls, a running
 * counter, left and right level meters, and a card for the last finished recording where it can be
 * renamed, played, shared, deleted or edited. Button clicks go through one ButtonClickListener
 * into RecordingController, and the controller reports back through the RecorderListener
 * callbacks, which redraw the buttons via updateButtons and the card via refreshFileCard. The
 * recording field is the card's shared state: onFileAdded fills it from RecordingManager, while a
 * start, a reset, Done, Play and file removal clear it. Starting needs audio and storage
 * permissions. Missing ones go through an optional rationale dialog, then a request with code 2,
 * and on denial a settings prompt shown at the next onResume.
 */
package audiorec.com.gui.recorder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.audioRec.pro.R;

import audiorec.com.audioreccommons.data.prefs.EncodingSetting.Encoding;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.receivers.SettingsReceiver;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.StorageUtils;
import audiorec.com.gui.bussinessLogic.control.AmplitudeMonitor;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.PlaybackManager;
import audiorec.com.gui.bussinessLogic.control.RecordingController;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.bussinessLogic.data.ARRecording;
import audiorec.com.gui.bussinessLogic.data.WAVFile;
import audiorec.com.gui.bussinessLogic.interfaces.RecorderListener;
import audiorec.com.gui.dialogs.AbortDialog;
import audiorec.com.gui.dialogs.CancelConfirmDialog;
import audiorec.com.gui.dialogs.ConfirmDialog;
import audiorec.com.gui.dialogs.BaseDialog.DialogIdentifier.DialogId;
import audiorec.com.gui.dialogs.DeleteRecordingsDialog;
import audiorec.com.gui.dialogs.RenameDialog;
import audiorec.com.gui.drive.SettingsBottomSheet;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.main.BaseFragment;
import audiorec.com.gui.main.PermissionCallback;
import audiorec.com.gui.playback.trim.TrimActivity;
import audiorec.com.gui.receivers.FileChangeReceiver;
import audiorec.com.gui.util.AnimationUtils;
import audiorec.com.gui.util.AppUtils;
import audiorec.com.gui.util.RecordingRenamer;
import audiorec.com.gui.util.RecordingSharer;
import audiorec.com.gui.views.CustomEditText;
import audiorec.com.gui.views.RecorderCounterTextView;
import audiorec.com.gui.views.RecordingDescriptionLayout;
import audiorec.com.gui.views.VUMeterView;

import java.lang.ref.WeakReference;
import java.util.Date;

public class RecorderFragment extends BaseFragment implements RecorderListener {

    /**
     * Routes clicks from the recorder buttons and the file-card buttons to the fragment by view
     * id. One instance is created in onCreate and attached to all of these buttons in
     * onCreateView.
     */
    private static class ButtonClickListener implements View.OnClickListener {

        WeakReference<RecorderFragment> fragmentRef;
        final RecorderFragment fragment;

        public ButtonClickListener(RecorderFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            this.fragment = fragmentRef.get();
        }

        @Override
        public void onClick(View v) {
            // An id not listed here falls through the switch with no action.
            switch (v.getId()) {

                case R.id.mic_button:

                    // Acts as start or stop depending on controller state. See
                    // onRecordButtonClicked.
                    fragment.onRecordButtonClicked();
                    break;

                case R.id.pause_button:

                    // Pause goes straight to the controller. The button state is updated later,
                    // when the controller reports back through onRecordingPaused.
                    onPauseClicked();
                    break;

                case R.id.resume_button:

                    // The resume button shares the start path. Here startRecording runs its paused
                    // branch, which calls the controller's startRecording, re-runs
                    // onRecordingStarted and increments the stored recording count.
                    fragment.startRecording();
                    break;

                case R.id.abort_button:

                    onAbortClicked();
                    break;

                case R.id.edit_button:

                    onEditClicked();
                    break;

                case R.id.delete_button:

                    onDeleteClicked();
                    break;

                case R.id.share_button:
                    onShareClicked();
                    break;

                case R.id.play_button:

                    playButtonPressed();
                    break;

                case R.id.overflow_button:

                    // The popup's item clicks are handled by the fragment's onMenuItemClick.
                    showOverflowMenu(v);
                    break;

                case R.id.done_button:

                    onDoneClicked();
                    break;
            }
        }

        /**
         * Dismisses the card without touching the file. With the field null, a later
         * onSaveInstanceState stores no index.
         */
        private void onDoneClicked() {
            fragment.recording = null;
            AnimationUtils.hide(fragment.fileCard);
        }

        /**
         * The abort confirmation is on unless the preference has been set to false. With it off,
         * the recording is aborted at once without a dialog.
         */
        private void onAbortClicked() {
            boolean confirmation = Prefs.getInstance().getBoolean(
                    fragment.getString(R.string.show_confirmation_dialog_abort_key), true);
            if (confirmation) {
                AbortDialog.newInstance().show(
                        fragment.getActivity().getSupportFragmentManager(), DialogId.DIALOG_ID_ABORT.toString());
            } else {
                RecordingController.getInstance().abortRecording();
            }
        }

        private void onPauseClicked() {
            RecordingController.getInstance().pauseRecording();
        }

        /**
         * Delete acts on the card's recording. Edit, share and play below take RecordingManager's
         * first entry instead.
         */
        private void onDeleteClicked() {
            ARRecording recording = fragment.recording;
            DeleteRecordingsDialog.newInstance(new ARRecording[]{recording})
                    .show(fragment.getActivity()
                            .getSupportFragmentManager(), "delete_dialog");
        }

        private void onEditClicked() {
            fragment.showRenameDialog(
                    RecordingManager.getInstance().getFirst());
        }

        /**
         * The share target is RecordingManager's first recording, handed to RecordingSharer
         * together with the host activity.
         */
        private void onShareClicked() {

            ARRecording recording = RecordingManager.getInstance().getFirst();
            RecordingSharer sharer = new RecordingSharer(fragment.getActivity(), recording);
            sharer.share();
        }

        /**
         * Switches to tab 1 and starts playback of RecordingManager's first recording. If the cast
         * or the tab switch throws, the exception is ignored and playback still starts. As with
         * Done, the card is cleared and hidden.
         */
        private void playButtonPressed() {
            fragment.recording = null;
            try {
                ((AudioRecActivity) fragment.getActivity()).selectTab(1);
            } catch (Exception ignore) {
            }
            ARRecording recording = RecordingManager.getInstance().getFirst();
            PlaybackManager.getInstance().setCurrentRecording(recording);
            PlaybackManager.getInstance().togglePlayback(true);
            AnimationUtils.hide(fragment.fileCard);
        }

        /**
         * Picks one of two overflow menus by the current encoding. PCM gets
         * recording_stopped_menu_1, and any other encoding gets recording_stopped_menu_2.
         */
        private void showOverflowMenu(View v) {
            boolean isPCMEncoding = SettingsManager.getInstance().getSettings().getEncodingSetting()
                    .getEncoding() == Encoding.PCM;
            int menuId = isPCMEncoding ? R.menu.recording_stopped_menu_1 :
                    R.menu.recording_stopped_menu_2;
            AppUtils.showPopupMenu(fragment.getActivity(), menuId, v, fragment);
        }

    }

    /**
     * The finished recording shown on the file card, or null when the card is hidden.
     * refreshFileCard, rename, delete, the menu actions and onSaveInstanceState all read it.
     */
    private ARRecording recording;
    /**
     * True while the name field has focus. handleBackPress uses it to drop that focus.
     */
    private boolean nameFieldFocused;
    /**
     * Local copy of the recording state: set in onRecordingStarted, cleared on stop, pause and
     * abort. updateButtons reads it alongside the controller.
     */
    private boolean isRecording;

    private CustomEditText recordNameEditText;
    private TextView extensionTextView;
    private ViewGroup fileCard;
    private FloatingActionButton micButton;
    private Button resumeButton;
    private ImageView pauseButton, abortButton;

    private RecorderCounterTextView counterTextView;
    private RecordingDescriptionLayout descriptionLayout;

    private VUMeterView rightVuMeter;
    private FileChangeReceiver fileReceiver;
    private VUMeterView leftVuMeter;
    private SettingsReceiver settingsReceiver;

    private ButtonClickListener clickListener;

    /**
     * Set when a permission request ends without a full grant. onResume clears it and shows the
     * settings prompt once.
     */
    private boolean permissionDenied;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to take part in the activity's
        // menu.
        setHasOptionsMenu(true);
        // Registers for recorder callbacks and for the three file broadcasts. Both registrations
        // are undone in onDestroy().
        RecordingController.getInstance().addListener(this);

        clickListener = new ButtonClickListener(this);

        fileReceiver = new FileChangeReceiver();
        fileReceiver.setListener(this);
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        // The same receiver is registered under three filters, so onDestroy needs only one
        // unregisterReceiver call for it.
        bManager.registerReceiver(fileReceiver, new IntentFilter("ACTION_FILE_ADDED"));
        bManager.registerReceiver(fileReceiver, new IntentFilter("ACTION_FILES_REMOVED"));
        bManager.registerReceiver(fileReceiver, new IntentFilter("ACTION_FILE_CHANGED"));

        if (savedInstanceState != null) {
            // -1 marks a state saved with no recording. An index that is out of range is caught, and
            // the field stays null.
            int index = savedInstanceState.getInt("MOST_RECENT_RECORDING_INDEX", -1);
            if (index > -1) {
                try {
                    // Uses the saved index as a position in the current list. A shorter list
                    // throws, which is printed and leaves the card empty.
                    recording = RecordingManager.getInstance().getRecordings().get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RecordingController.getInstance().removeListener(this);

        // Any exception in this block is printed and skipped, such as settingsReceiver still being
        // null when updateControls never ran. The file receiver below is therefore still
        // unregistered.
        try {
            if (counterTextView != null) {
                counterTextView.stopCounter();
            }
            if (descriptionLayout != null) {
                descriptionLayout.stopListening();
            }
            settingsReceiver.clearListener();
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(settingsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(fileReceiver);
        fileReceiver.clearListener();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the controller state on every start, so the buttons and counter match it after
        // the fragment was stopped.
        updateControls();
    }

    /**
     * Syncs the controls to RecordingController without animation. Both active and paused count as
     * recording for the buttons, and paused also shows resume. Example: when stopped, the mic icon
     * shows, abort and pause are invisible and the counter reads 00:00:00. When paused, the
     * counter keeps its current text. It needs the views bound by onCreateView, which calls it
     * too.
     */
    public void updateControls() {
        RecordingController controller = RecordingController.getInstance();

        updateButtons(controller.isRecording() || controller.isPaused(), controller.isPaused(),
                false);
        String timerText = (!controller.isRecording() && !controller
                .isPaused()) ? "00:00:00" : counterTextView.getText().toString();
        counterTextView.setText(timerText);
        // Overrides the stop icon that updateButtons just set, so a paused state shows the mic
        // icon.
        if (controller.isPaused()) {
            micButton.setImageResource(R.drawable.ic_btn_speak_now);
        }

        // Context.getColor only exists from API 23. Older levels use the Resources variant.
        if (audiorec.com.audioreccommons.util.AppUtils.isApiAtLeast(23)) {
            micButton.setRippleColor(getActivity().getColor(android.R.color.black));
        } else {
            micButton.setRippleColor(getActivity().getResources().getColor(android.R.color.black));
        }

        // The receiver is created and registered on the first call only. onDestroy() unregisters it.
        if (settingsReceiver == null) {
            settingsReceiver = new SettingsReceiver();
            settingsReceiver.setListener(this);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(settingsReceiver, new IntentFilter("ACTION_SETTINGS_CHANGED"));
        }
    }

    /**
     * Shows the card with the recording's base name and extension in separate views, or hides it
     * when there is none. Because it rewrites the name field, any unsaved edit in that field is
     * discarded.
     */
    private void refreshFileCard() {
        if (recording != null) {
            recordNameEditText.setText(recording.getBaseName());
            extensionTextView.setText(recording.getExtension());
            AnimationUtils.show(fileCard);
        } else {
            AnimationUtils.hide(fileCard);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View retval = inflater.inflate(R.layout.recorder_fragment, container, false);
        counterTextView = (RecorderCounterTextView) retval.findViewById(
                R.id.recorderCounterTextView1);
        descriptionLayout = (RecordingDescriptionLayout) retval.findViewById(R.id.include1);
        rightVuMeter = (VUMeterView) retval.findViewById(R.id.rightVUMeter);
        leftVuMeter = (VUMeterView) retval.findViewById(R.id.leftVUMeter);
        micButton = (FloatingActionButton) retval.findViewById(R.id.mic_button);
        pauseButton = (ImageView) retval.findViewById(R.id.pause_button);
        abortButton = (ImageView) retval.findViewById(R.id.abort_button);
        fileCard = (ViewGroup) retval.findViewById(R.id.recording_file_card);
        resumeButton = (Button) retval.findViewById(R.id.resume_button);

        // The separator is looked up with a null check and is made visible only on tablets.
        View separator = retval.findViewById(R.id.imageView1);
        if (separator != null && AppUtils.isTablet()) {
            separator.setVisibility(View.VISIBLE);
        }

        micButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        abortButton.setOnClickListener(clickListener);
        resumeButton.setOnClickListener(clickListener);

        retval.findViewById(R.id.done_button).setOnClickListener(clickListener);
        retval.findViewById(R.id.play_button).setOnClickListener(clickListener);
        retval.findViewById(R.id.edit_button).setOnClickListener(clickListener);
        retval.findViewById(R.id.share_button).setOnClickListener(clickListener);
        retval.findViewById(R.id.delete_button).setOnClickListener(clickListener);
        retval.findViewById(R.id.overflow_button).setOnClickListener(clickListener);

        extensionTextView = (TextView) retval.findViewById(R.id.extension_textView);

        recordNameEditText = (CustomEditText) retval.findViewById(R.id.record_name_editText);
        // The cursor is visible only while the field has focus. The flag set here is what
        // handleBackPress checks.
        recordNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameFieldFocused = true;
                    recordNameEditText.setCursorVisible(true);
                } else {
                    nameFieldFocused = false;
                    recordNameEditText.setCursorVisible(false);
                }
            }
        });
        // Closing the keyboard commits the edit, the same as the Done action below.
        recordNameEditText.setOnKeyboardCloseListener(new CustomEditText.KeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                recordNameEditText.clearFocus();
                renameRecording();
            }
        });
        recordNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE commits. Other actions fall through to the false return.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    recordNameEditText.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recordNameEditText.getWindowToken(), 0);
                    renameRecording();
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            }
        });

        // A restored or existing recording fills the card. Otherwise the card is INVISIBLE rather
        // than GONE, so it keeps its layout space.
        if (recording != null) {
            refreshFileCard();
        } else {
            fileCard.setVisibility(View.INVISIBLE);
        }

        updateControls();

        return retval;
    }

    /**
     * Commits the name field as the new base name and keeps the extension. Nothing happens when
     * there is no recording, the text equals the current base name, or the text is empty. Example:
     * base name rec1 edited to talk checks whether talk with the same extension already exists in
     * the directory. If it does, a toast reports the clash and the field reverts to rec1.
     * Otherwise RecordingRenamer renames the file, and a short toast reports success or a long one
     * reports failure.
     */
    private void renameRecording() {
        if (recording != null && !recording.getBaseName()
                .equals(recordNameEditText.getText().toString())) {
            String newFileName = recordNameEditText.getText().toString();
            if (!TextUtils.isEmpty(newFileName)) {
                String pathInDir = PathsFactory.getInstance().getPathInDir(newFileName,
                        recording.getExtension());
                if (PathsFactory.getInstance().fileExists(pathInDir)) {
                    Toast.makeText(getContext(),
                            getString(R.string.rename_same_name, newFileName),
                            Toast.LENGTH_SHORT).show();
                    recordNameEditText.setText(recording.getBaseName());

                } else {
                    RecordingRenamer renamer = new RecordingRenamer(recording,
                            recordNameEditText.getText().toString());
                    if (renamer.rename()) {
                        Toast.makeText(getActivity()
                                        .getApplicationContext(), getString(R.string.rename_succeeded),
                                Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getActivity()
                                .getApplicationContext(), getString(R.string.rename_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Creates a bundle when given null, so the putInt below has a target.
        if (outState == null) {
            outState = new Bundle();
        }

        if (recording != null) {
            // Stores the position in RecordingManager's list. On restore, onCreate() looks the recording
            // up at that same position, so the list order has to match.
            int index = RecordingManager.getInstance().getRecordings().indexOf(recording);
            // A recording no longer in the list saves no index, and onCreate then restores none.
            if (index > -1) {
                outState.putInt("MOST_RECENT_RECORDING_INDEX", index);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each meter stops listening and stops updating here. onResume() adds them back as a pair.
        if (leftVuMeter != null) {
            AmplitudeMonitor.getInstance().removeListener(leftVuMeter);
            leftVuMeter.disableUpdates();
        }
        if (rightVuMeter != null) {
            AmplitudeMonitor.getInstance().removeListener(rightVuMeter);
            rightVuMeter.disableUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each meter rejoins AmplitudeMonitor and resumes drawing, mirroring onPause.
        if (leftVuMeter != null) {
            AmplitudeMonitor.getInstance().addListener(leftVuMeter);
            leftVuMeter.enableUpdates();
        }
        if (rightVuMeter != null) {
            AmplitudeMonitor.getInstance().addListener(rightVuMeter);
            rightVuMeter.enableUpdates();
        }

        // The prompt's confirm action reaches onDialogAction with DIALOG_ID_PERMISSIONS_DENIED,
        // which opens this app's settings page.
        if (permissionDenied) {
            permissionDenied = false;

            final ConfirmDialog warningDialog = CancelConfirmDialog
                    .newCancelInstance(DialogId.DIALOG_ID_PERMISSIONS_DENIED);
            warningDialog.setMessage(getString(R.string.user_denied_audio_perm));
            warningDialog.setButtonText(getString(R.string.open_settings));
            warningDialog.setTargetFragment(this, 2);
            warningDialog.show(getFragmentManager(), "show warning dialog");
        }

        // Re-evaluated on every resume, so a channel change made elsewhere shows up. The right
        // meter is visible only for stereo, and INVISIBLE keeps its place in the layout.
        rightVuMeter.setVisibility(
                SettingsManager.getInstance().getSettings().getChannelSetting()
                        .isStereo() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.recorder_settings_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The settings item is hidden while the controller reports recording. The recorder
        // callbacks call supportInvalidateOptionsMenu so this runs again.
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            MenuItem settingsItem = menu.findItem(R.id.recorder_options_menu_item);
            if (settingsItem != null) {
                boolean isRecording = RecordingController.getInstance().isRecording();
                settingsItem.setVisible(!isRecording);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            case R.id.recorder_options_menu_item:
                // Opens recorder settings as a bottom sheet. Changes come back through the
                // ACTION_SETTINGS_CHANGED receiver and onSettingsChanged.
                SettingsBottomSheet settingsBottomSheet = new SettingsBottomSheet();
                settingsBottomSheet.show(getFragmentManager(), "recorder_bottom_sheet");
                retval = true;
                break;

            default:
                retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    /**
     * Handles items from the overflow popup shown for the card's recording. It returns false even
     * for the items it handles.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_continue_recording:

                // Casts the card's recording to WAVFile for the append dialog, which uses the
                // child fragment manager.
                AppUtils.showAppendDialog((WAVFile) recording, getChildFragmentManager());
                break;

            case R.id.item_set_as_ringtone_acb:

                AppUtils.setAsRingtone(getActivity(), recording);
                break;

            case R.id.item_trim:
                Intent intent = new Intent(getActivity(), TrimActivity.class);
                // The recording object itself is put under the file_path extra for TrimActivity.
                intent.putExtra("file_path", recording);
                startActivity(intent);
                break;
        }
        return false;
    }

    @Override
    public void onFileSelected(WAVFile file) {
        if (file != null) {
            RecordingController.getInstance().appendRecording((WAVFile) recording);
        }
    }

    @Override
    public void onRecordingStarted() {
        recording = null;
        resumeButton.setVisibility(View.GONE);
        refreshFileCard();
        getActivity()
                .supportInvalidateOptionsMenu();

        if (!isRecording) {
            isRecording = true;
        }

        updateButtons(true, false, true);
        stopVuMeters();
    }

    @Override
    public void onRecordingStopped() {
        // The recording was cleared at start, so the card stays hidden unless onFileAdded has set
        // one since.
        refreshFileCard();
        isRecording = false;
        updateButtons(false, false, true);
    }

    @Override
    public void onRecordingPaused() {
        // With the flag cleared, pause stays visible only if the controller still reports
        // recording. Resume is shown through the second argument.
        isRecording = false;
        getActivity().supportInvalidateOptionsMenu();
        updateButtons(true, true, true);
        Toast.makeText(getActivity(),
                getString(R.string.recorder_paused),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRelease() {
        getActivity().supportInvalidateOptionsMenu();
        updateButtons(false, false, true);
        stopVuMeters();
    }

    @Override
    public void onRecordingAborted() {
        // Also reverts to the idle controls and meters. Unlike onRecordingStopped, it leaves the
        // card untouched.
        Toast.makeText(getActivity(),
                getString(R.string.recording_aborted_toast),
                Toast.LENGTH_SHORT).show();
        isRecording = false;
        getActivity().supportInvalidateOptionsMenu();
        updateButtons(false, false, true);
        stopVuMeters();
    }

    @Override
    public void onReset() {
        recording = null;
        refreshFileCard();
    }

    @Override
    public void onFilesNeedRefresh() {
    }

    @Override
    public void onFilesRemoved() {
        if (recording != null) {
            if (!RecordingManager.getInstance().getRecordings().contains(recording)) {
                recording = null;
                refreshFileCard();
            }
        }
    }

    @Override
    public void onFileChanged() {
        refreshFileCard();
    }

    @Override
    public void onFileAdded() {
        // The newest recording becomes the card's subject. The rename prompt defaults to off and
        // needs both isAdded() and isVisible() to be true.
        recording = RecordingManager.getInstance().getLatest();
        refreshFileCard();

        if (Prefs.getInstance()
                .getBoolean(getString(R.string.ask_for_filename_key), false) && isAdded()) {
            if (isVisible()) {
                showRenameDialog(recording);
            }
        }
    }

    /**
     * Updates the recorder buttons:
     * - the mic button, which shows the stop icon while a recording is ongoing
     * - the resume button, which is only shown while paused
     * - the abort and pause buttons, which will be hidden and shown, depending on button state
     * (recording, paused, stopped)
     *
     * @param recording boolean value whether or not a recording is ongoing (could be the resumed
     *                  or paused state also)
     * @param resume    boolean value whether the recording was paused
     * @param animate   boolean value whether views should be animated (hidden and shown)
     */
    private void updateButtons(boolean recording, boolean resume, boolean animate) {
        // Read only in the recording branch, for the pause decision.
        RecordingController controller = RecordingController.getInstance();
        if (recording) {
            micButton.setImageResource(R.drawable.ic_action_stop);
            resumeButton.setVisibility(resume ? View.VISIBLE : View.GONE);

            SettingsManager settingsManager = SettingsManager.getInstance();
            SettingsHolder settingsHolder = settingsManager.getSettings();

            // Pause is offered only for PCM encoding. The field covers the gap where the
            // controller does not yet report recording right after onRecordingStarted.
            boolean showPauseButton = (controller.isRecording() || isRecording) && settingsHolder
                    .getEncodingSetting().getEncoding() == Encoding.PCM;

            // Callbacks pass animate true. updateControls passes false and sets the visibilities
            // directly.
            if (animate) {
                if (showPauseButton) {
                    AnimationUtils.show(abortButton, pauseButton);
                } else {
                    AnimationUtils.show(abortButton);
                    // With animation on, pause is still hidden at once, and only abort animates
                    // in.
                    pauseButton.setVisibility(View.INVISIBLE);
                }

            } else {
                abortButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            // Stopped state: resume gone, mic icon, and abort and pause hidden together.
            resumeButton.setVisibility(View.GONE);
            micButton.setImageResource(R.drawable.ic_btn_speak_now);

            if (animate) {

                AnimationUtils.hide(abortButton, pauseButton);
            } else {
                abortButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSettingsChanged() {
        // Skips the refresh while the fragment is detached, when getActivity may return null.
        if (isAdded()) {
            getActivity().supportInvalidateOptionsMenu();
            if (descriptionLayout != null) {
                // The description layout re-reads the current settings to show them.
                descriptionLayout.refreshInfo();
            }
        }
    }

    @Override
    public void updateContent() {
    }

    @Override
    public void initViews() {
    }

    /**
     * Resets both meter levels. It is used on start, release and abort, and leaves their listener
     * registration unchanged.
     */
    private void stopVuMeters() {
        if (leftVuMeter != null) {
            leftVuMeter.resetLevel();
        }
        if (rightVuMeter != null) {
            rightVuMeter.resetLevel();
        }
    }

    /**
     * A null recording shows nothing. Errors while showing the dialog are printed instead of
     * propagating.
     */
    private void showRenameDialog(ARRecording recording) {

        if (recording != null) {

            try {
                RenameDialog
                        .newInstance(recording)
                        .show(getActivity().getSupportFragmentManager(), "rename_dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests directly when Android asks for no rationale on either permission. Otherwise it
     * shows one explanation, preferring the audio message if both apply. Its confirm action calls
     * requestStoragePermissions through onDialogAction.
     */
    private void showPermissionExplanation() {
        boolean recordAudioExplanation = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest
                .permission.RECORD_AUDIO);
        boolean writeStorageExplanation = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE);

        if (!recordAudioExplanation && !writeStorageExplanation) {

            requestStoragePermissions();

        } else {
            String message = recordAudioExplanation ? getString(R.string.record_audio_perm_explain) :
                    getString(R.string.write_storage_perm_explain);
            ConfirmDialog confirmDialog =
                    ConfirmDialog.newInstance(DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION);
            confirmDialog.setMessage(message);
            confirmDialog.setTargetFragment(this, 2);
            confirmDialog.show(getFragmentManager(), "permissions explanation");
        }
    }

    /**
     * Requests only what is missing, always with code 2, so onRequestPermissionsResult handles the
     * answer. When both permissions are already held, it requests nothing.
     */
    private void requestStoragePermissions() {
        boolean hasRecording = AppUtils.hasRecordPermission(getActivity());
        boolean hasWriteStorage = AppUtils.hasWriteStoragePermission(getActivity());

        if (!hasRecording && !hasWriteStorage) {
            //request all permissions at once
            AppUtils.requestAllPermissions(RecorderFragment.this, 2);
        } else if (!hasRecording) {
            // request rec permission
            AppUtils.requestRecordPermission(RecorderFragment.this,
                    2);

        } else if (!hasWriteStorage) {
            //request write external storage permission
            AppUtils.requestStoragePermissions(RecorderFragment.this,
                    2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                  int[] grantResults) {
        // Only code 2 belongs to this fragment. Any other code goes to the superclass.
        if (requestCode == 2) {
            // if the request is cancelled, the result arrays are empty.
            ((PermissionCallback) getActivity()).onPermissionsResult(requestCode, permissions,
                    grantResults);

            // A cancelled request gives empty results, which count as not granted.
            boolean permissionGranted = grantResults.length > 0;
            // Example: results of GRANTED then DENIED set the flag to false and break, so
            // recording does not start.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            if (permissionGranted) {
                // start recording
                startRecording();
            } else {
                // Permission denied
                permissionDenied = true;
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * One button toggles the recorder. From idle it starts after the permission checks, and from
     * recording or paused it stops.
     */
    private void onRecordButtonClicked() {
        if (!(RecordingController.getInstance().isRecording()) && !(RecordingController
                .getInstance().isPaused())) {
            // Start recording
            if (AppUtils.hasRecordPermission(getActivity()) && AppUtils.hasWriteStoragePermission(getActivity())) {
                startRecording();
            } else {
                showPermissionExplanation();
            }
        } else {
            // Stop recording
            RecordingController.getInstance().stopRecording();
        }
    }

    private void startRecording() {
        // A call while the controller is already recording pauses instead of starting.
        if (RecordingController.getInstance().isRecording()) {
            RecordingController.getInstance().pauseRecording();
        } else {
            System.out.println("Recording btn press: " + new Date().toString());
            if (!(RecordingController.getInstance().isPaused())) {

                // A removed external storage only broadcasts a request for an error dialog.
                // Recording is still started right after it.
                if (StorageUtils.isExternalStorageRemoved()) {
                    Intent intent = new Intent("AUDIO_REC_DIALOG");
                    intent.putExtra("dialog_title", getString(R.string.error));
                    intent.putExtra("dialog_message", getString(R.string.sdcard_not_present));
                    LocalBroadcastManager.getInstance(AudioRecApplication.getInstance()
                            .getApplicationContext())
                            .sendBroadcast(intent);
                }

                RecordingController.getInstance().startRecording();
                onRecordingStarted();

                // Counts every start in preferences under AudioRec_NrOfRecordings, starting from 0
                // when the key is absent.
                int nrOfRecordings = Prefs.getInstance().getInt("AudioRec_NrOfRecordings", 0);
                nrOfRecordings++;
                Prefs.getInstance().putInt("AudioRec_NrOfRecordings", nrOfRecordings);
            } else {
                RecordingController.getInstance().startRecording();
                onRecordingStarted();
                int nrOfRecordings = Prefs.getInstance().getInt("AudioRec_NrOfRecordings", 0);
                nrOfRecordings += 1;
                Prefs.getInstance().putInt("AudioRec_NrOfRecordings", nrOfRecordings);
            }
        }
    }

    @Override
    public void onDialogAction(DialogInterface dialog, int which, DialogId dialogId) {
        // A confirmed explanation leads to the actual permission request.
        if (dialogId == DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION) {
            requestStoragePermissions();

        } else if (dialogId == DialogId.DIALOG_ID_PERMISSIONS_DENIED) {
            // show application settings so that the user can grant AudioRec recording permission
            try {
                Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI with this app's name selects its details page in system
                // settings. Failure to open it is printed.
                myIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(myIntent);

            } catch (Exception e) {
                // could not open app settings
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        // Drops focus from the name field if it has it. The method always returns false, including
        // after clearing focus.
        if (nameFieldFocused) {
            recordNameEditText.clearFocus();
        }
        return false;
    }


}
