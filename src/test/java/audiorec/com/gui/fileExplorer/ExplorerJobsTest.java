/*
 * Robolectric tests for ARFileExplorerActivity, opened with the extras the drawer uses and
 * starting in an "old" recordings folder that setUp creates with two subfolders and records in
 * Prefs. Helpers open the explorer, recreate it to act out a rotation, read the names its ListView
 * shows and click rows. Every action is followed by idling the main looper, and folder listings
 * run at once because the AsyncTask executor is replaced. Tests cover listing order and
 * navigation, the new-folder dialog and its failure message, and selecting a folder, which saves
 * the path, broadcasts the change and offers a dialog that moves the old folder's recordings.
 */
package audiorec.com.gui.fileExplorer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.audioRec.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.dialogs.ActionsJobsTest;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.settings.SettingsJobsTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recordings-folder explorer as the drawer opens it: browsing, a new folder, selecting a
 * folder, and moving the recordings of the old folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerJobsTest {

    private Application app;
    private File oldDir;
    /**
     * Kept so turn can recreate the same activity; explorer is read from it again after every
     * recreate.
     */
    private ActivityController<ARFileExplorerActivity> controller;
    private ARFileExplorerActivity explorer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Folder listings run at once instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        oldDir = new File(app.getFilesDir(), "old");
        new File(oldDir, "Interviews").mkdirs();
        new File(oldDir, "b-side").mkdirs();
        // Saved before the explorer opens, so the old folder is the current recordings folder that
        // a later selection moves away from.
        Prefs.getInstance().putString(app.getString(R.string.dirs_key), oldDir.getPath());
    }

    /** Opens the explorer the way the drawer's recordings-folder item does. */
    private void openExplorer() {
        Intent intent = new Intent(app, ARFileExplorerActivity.class);
        // Opened without a result for a parent; the tests then expect the explorer itself to save
        // and announce the chosen folder.
        intent.putExtra("SET_RESULT_FOR_PARENT", false);
        intent.putExtra("StartPathKey", oldDir.getPath());
        // Reloaded first so the recordings of the old folder are known when a move is offered.
        RecordingManager.getInstance().reloadRecordings();
        controller = Robolectric.buildActivity(ARFileExplorerActivity.class, intent).setup();
        explorer = controller.get();
        idle();
    }

    /** Turns the screen: the activity is destroyed and made again from its saved state. */
    private void turn() {
        // recreate destroys the activity and builds a new one from its saved state, so the old
        // explorer reference must be replaced.
        controller.recreate();
        explorer = controller.get();
        idle();
    }

    private List<String> listedNames() {
        // Names are read from the adapter rather than from row views, so the list needs no layout
        // pass.
        ListAdapter adapter = ((ListView) explorer.findViewById(R.id.current_folder_listview)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileEntry) adapter.getItem(i)).getFileName());
        }
        return names;
    }

    private void openRow(String name) {
        ListView list = (ListView) explorer.findViewById(R.id.current_folder_listview);
        // The position comes from the listed names; the view argument may be null since the click
        // goes straight to the list's item listener.
        list.performItemClick(null, listedNames().indexOf(name), 0);
        idle();
    }

    private AlertDialog dialog(String tag) {
        // Dialogs are looked up through their DialogFragment tags, which still finds a dialog
        // whose fragment a turn has restored.
        return (AlertDialog) ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void browsingListsFoldersFirstAndOpensAndLeavesThem() throws Exception {
        new File(oldDir, "a-note.txt").createNewFile();
        new File(oldDir, "Interviews/2016").mkdirs();
        openExplorer();
        // Folders come before files, and folders sort without regard to case: "b-side" precedes
        // "Interviews" even though 'I' comes before 'b' by character code.
        assertEquals(List.of("b-side", "Interviews", "a-note.txt"), listedNames());

        openRow("Interviews");
        assertEquals(List.of("2016"), listedNames());
        assertEquals(new File(oldDir, "Interviews").getPath(),
                ((TextView) explorer.findViewById(R.id.current_folder_path_textview)).getText().toString());

        // The return button goes back to the parent folder and lists it again in the same order.
        explorer.findViewById(R.id.return_imageview).performClick();
        idle();
        assertEquals(List.of("b-side", "Interviews", "a-note.txt"), listedNames());
    }

    @Test
    public void newFolderIsMadeWithTheTypedName() {
        openExplorer();
        explorer.findViewById(R.id.add_button).performClick();
        idle();
        AlertDialog dialog = dialog("DIALOG_ID_NEW_FOLDER");
        ((EditText) dialog.findViewById(233)).setText("Lectures");
        // Confirming the typed name creates the folder inside the current folder and refreshes the
        // list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(new File(oldDir, "Lectures").isDirectory());
        assertTrue(listedNames().contains("Lectures"));
    }

    @Test
    public void aNewFolderNamedAfterATurnShowsInTheTurnedList() {
        openExplorer();
        explorer.findViewById(R.id.add_button).performClick();
        idle();
        // The turn comes while the new-folder dialog is open; its fragment is restored under the
        // same tag, and the name confirmed afterwards must reach the recreated activity's list.
        turn();
        AlertDialog dialog = dialog("DIALOG_ID_NEW_FOLDER");
        ((EditText) dialog.findViewById(233)).setText("Lectures");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(listedNames().contains("Lectures"));
    }

    @Test
    public void aFolderThatCannotBeMadeGetsTheErrorMessage() {
        openExplorer();
        explorer.findViewById(R.id.add_button).performClick();
        idle();
        AlertDialog dialog = dialog("DIALOG_ID_NEW_FOLDER");
        ((EditText) dialog.findViewById(233)).setText("no/such");
        // "no/such" needs a folder "no" that does not exist, so creation fails and nothing is
        // made; the failure opens a second dialog, tagged DIALOG_ID_REGULAR, whose message is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(oldDir, "no").exists());
        assertEquals(app.getString(R.string.folder_could_not_be_created),
                shadowOf(dialog("DIALOG_ID_REGULAR")).getMessage().toString());
    }

    @Test
    public void selectingAFolderSavesItAnnouncesItAndTheNextRecordingLandsThere() throws Exception {
        List<Intent> announced = new ArrayList<>();
        // Registered before the explorer opens so the local broadcast sent on selection is
        // captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("ACTION_RECORDINGS_FOLDER_CHANGED"));
        openExplorer();
        openRow("Interviews");
        // The select menu item picks the folder currently shown, here Interviews, and the explorer
        // finishes.
        shadowOf(explorer).clickMenuItem(R.id.select_menu_item);
        idle();

        File chosen = new File(oldDir, "Interviews");
        assertTrue(explorer.isFinishing());
        assertEquals(chosen.getPath(), Prefs.getInstance().getString(app.getString(R.string.dirs_key), null));
        // The broadcast carries both the newly chosen and the previous folder path.
        assertEquals(chosen.getPath(), announced.get(0).getStringExtra("new_path"));
        assertEquals(oldDir.getPath(), announced.get(0).getStringExtra("old_path"));

        // A new main activity records with the changed setting and is torn down before the file is
        // checked.
        ActivityController<AudioRecActivity> main = Robolectric.buildActivity(AudioRecActivity.class).setup();
        File recording = SettingsJobsTest.record(main.get());
        main.pause().stop().destroy();
        assertEquals(chosen, recording.getParentFile());
        // More than 44 bytes means the file holds sample data beyond a WAV header.
        assertTrue(recording.length() > 44);
    }

    @Test
    public void choosingANewFolderMovesTheRecordingsOfTheOldOne() throws Exception {
        File wav = new File(oldDir, "Recording1.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // A mono 8 kHz WAV holding two silent samples.
            ByteBuffer header = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
            // The buffer is 44 header bytes plus 4 data bytes: RIFF size 40 = 48 - 8 and a data
            // chunk size of 4.
            header.put("RIFF".getBytes()).putInt(40).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(4);
            out.write(header.array());
        }
        openExplorer();
        openRow("Interviews");
        shadowOf(explorer).clickMenuItem(R.id.select_menu_item);
        idle();

        // Since the old folder holds a recording, selecting opens the move dialog instead of
        // finishing at once.
        AlertDialog move = dialog("moving_files_dialog");
        // The positive button starts the move, which ends off the main thread; the dialog title
        // changes to the congratulations text when done, so the test waits for that before
        // checking files.
        move.findViewById(R.id.positive_button).performClick();
        File moved = new File(oldDir, "Interviews/Recording1.wav");
        TextView title = (TextView) move.findViewById(R.id.title_textView);
        waitUntil(() -> app.getString(R.string.congratulations).equals(title.getText().toString()));
        assertTrue(moved.exists());
        assertFalse(wav.exists());

        // The negative button then closes the dialog and finishes the explorer, with the new
        // folder saved.
        move.findViewById(R.id.negative_button).performClick();
        idle();
        assertTrue(explorer.isFinishing());
        assertEquals(moved.getParent(), Prefs.getInstance().getString(app.getString(R.string.dirs_key), null));
    }

    @Test
    public void aTurnWhileBrowsingKeepsTheFolderAndTheMoveStillStartsFromTheOldOne() throws Exception {
        // A recording in the old folder makes the selection open the move dialog.
        ActionsJobsTest.wav(new File(oldDir, "Recording1.wav"));
        openExplorer();
        openRow("Interviews");
        turn();
        assertEquals(new File(oldDir, "Interviews").getPath(),
                ((TextView) explorer.findViewById(R.id.current_folder_path_textview)).getText().toString());
        shadowOf(explorer).clickMenuItem(R.id.select_menu_item);
        idle();

        Fragment move = explorer.getSupportFragmentManager().findFragmentByTag("moving_files_dialog");
        // After the turn the dialog's old_folder_path argument still names the folder the explorer
        // was opened for, not the folder browsed before the turn.
        assertEquals(oldDir.getPath(), move.getArguments().getString("old_folder_path"));
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 20 ms apart (about 4 seconds), idling the main looper each pass
        // so results posted from other threads run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more after the loop, so a condition that never became true fails the test
        // here.
        assertTrue(condition.call());
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is how posted UI work completes in these
        // tests.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
