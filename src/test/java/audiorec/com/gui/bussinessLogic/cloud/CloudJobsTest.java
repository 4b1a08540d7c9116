/*
 * These Robolectric tests drive the real cloud screen and the recording hand-over, with each
 * provider's copies landing in a temporary folder named by a system property. Each test starts
 * with disconnected services, empty upload tables, a recordings folder and Wi-Fi. AsyncTasks run
 * inline, so a call to record returns only after any upload it started has finished. Assertions
 * check the copied files, the pending-upload table and the screen's views.
 */
package audiorec.com.gui.bussinessLogic.cloud;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.audioRec.pro.R;
import com.google.android.gms.drive.OpenFileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import audiorec.com.audioreccommons.data.db.Database;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.activities.CloudConfigActivity;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.drive.DriveFragment;
import audiorec.com.gui.main.AudioRecActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud upload as a user meets it: connect on the cloud screen, record (RecordingManager hands the
 * new file over), and find the copy in the folder that stands for the account.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * A fresh temporary folder for each test, removed afterwards, so copies from one test never
     * show up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dropbox;
    private File drive;

    @Before
    public void setUp() throws Exception {
        dropbox = tmp.newFolder("dropbox");
        drive = tmp.newFolder("drive");
        // These properties name the folders the tests read copies from: dropbox for provider 0 and
        // drive for provider 1.
        System.setProperty("dropbox.dir", dropbox.getPath());
        System.setProperty("drive.dir", drive.getPath());
        // Runs every AsyncTask on the calling thread, so an upload finishes before the test
        // continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The services and the database are singletons that outlive an earlier test's application.
        DropboxService.getInstance().disconnect();
        // The chosen Drive folder is cleared as well, so each test starts with the default folder.
        GoogleDriveService.getInstance().disconnect();
        GoogleDriveService.getInstance().setDriveFolder(null);
        // Both tables are emptied, so the row counts below see only this test's recordings.
        Database.getInstance().deleteRows("cloud_upload_pending", null, null);
        Database.getInstance().deleteRows("drive_uploaded_history", null, null);
        PathsFactory.getInstance().getRecordingDir().mkdirs();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private ActivityController<CloudConfigActivity> openCloudScreen(int provider) {
        // The stored provider decides which page the screen opens on; the tests use 0 for Dropbox
        // and 1 for Drive.
        Prefs.getInstance().putInt("CLOUD_SELECTED_PROVIDER_KEY", provider);
        ActivityController<CloudConfigActivity> controller = Robolectric.buildActivity(CloudConfigActivity.class).setup();
        // Runs the work the screen posted during setup, so its views reflect the stored state.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Puts a new 8 kHz mono WAV in the recordings folder and lets RecordingManager take it in. */
    private File record(String name) throws Exception {
        File file = new File(PathsFactory.getInstance().getRecordingDir(), name);
        // The file is 44 header bytes plus 1000 data bytes. The RIFF size of 1036 is the file
        // length minus 8, and the fmt chunk gives PCM, one channel, 8000 Hz, a byte rate of 16000
        // = 8000 × 1 × 2, block align 2 and 16 bits.
        byte[] wav = new byte[1044];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        putInt(wav, 4, 1036);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, 8000);
        putInt(wav, 28, 16000);
        wav[32] = 2;
        wav[34] = 16;
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        putInt(wav, 40, 1000);
        // A marker byte inside the data, checked later to show that the copy carries the file's
        // content.
        wav[500] = 42;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        // Announces the new file the way a finished recording does, then idles so the hand-over to
        // the cloud runs.
        RecordingManager.getInstance().refreshAfterAdd();
        ShadowLooper.idleMainLooper();
        return file;
    }

    /**
     * Writes little-endian, as WAV requires: 8000 becomes 0x40, 0x1F, 0, 0.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectingDropboxThenRecordingPutsCopyInDropboxAndHistory() throws Exception {
        ActivityController<CloudConfigActivity> controller = openCloudScreen(0);
        View screen = controller.get().findViewById(R.id.root_layout);
        screen.findViewById(R.id.connectToDropBox_Button).performClick();
        // Back from the sign-in, the screen resumes and finishes it.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // The visible setup panel shows that the screen treats Dropbox as connected.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setupPanel_Layout).getVisibility());

        File recording = record("dropbox-take.wav");

        // The Dropbox copy must be byte-identical to the recording.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(new File(dropbox, "dropbox-take.wav").toPath()));
        // The upload leaves the recording closed: it is not among the process's open files, as Linux lists them.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // getCanonicalPath resolves each descriptor link to the file it points at.
            assertNotEquals(recording.getCanonicalPath(), fd.getCanonicalPath());
        }
        // A newly opened screen lists the upload history: one row, named after the recording.
        ListView history = (ListView) openCloudScreen(0).get().findViewById(R.id.listView);
        assertEquals(1, history.getAdapter().getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("dropbox-take.wav", ((TextView) row.findViewById(R.id.historyName_TextView)).getText().toString());
    }

    @Test
    public void driveUploadLandsInAudioRecFolderAndDeletesLocalFile() throws Exception {
        View screen = openCloudScreen(1).get().findViewById(R.id.root_layout);
        screen.findViewById(R.id.connectToDrive_Button).performClick();
        // Ticking delete-after-upload makes the local file go once the copy exists.
        screen.findViewById(R.id.deleteLocalFileAfterUpload_checkBox).performClick();
        ShadowLooper.idleMainLooper();
        // Connecting to Drive with no folder chosen sets the AudioRec folder and creates it.
        assertEquals("AudioRec", ((TextView) screen.findViewById(R.id.driveFolderPath_textView)).getText().toString());
        assertTrue(new File(drive, "AudioRec").isDirectory());

        File recording = record("drive-take.wav");

        File copy = new File(drive, "AudioRec/drive-take.wav");
        assertTrue(copy.exists());
        // Byte 500 is the marker written by record.
        assertEquals(42, Files.readAllBytes(copy.toPath())[500]);
        assertFalse(recording.exists());
    }

    @Test
    public void pickingADriveFolderSetsTheLabelAndUploadsGoThereUntilItIsGone() throws Exception {
        CloudConfigActivity activity = openCloudScreen(1).get();
        View screen = activity.findViewById(R.id.root_layout);
        screen.findViewById(R.id.connectToDrive_Button).performClick();
        // A second folder gives the picker a choice besides AudioRec.
        new File(drive, "Talks").mkdirs();

        screen.findViewById(R.id.chooseDriveFolder_Layout).performClick();
        // The folder row starts the picker activity, which the test then builds from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ListActivity picker = Robolectric.buildActivity(OpenFileActivity.class, started).setup().get();
        assertEquals(2, picker.getListAdapter().getCount());
        // Item 1 is Talks, as the label check below confirms; picking it finishes the picker with
        // a result.
        shadowOf(picker.getListView()).performItemClick(1);
        assertTrue(picker.isFinishing());
        // The picker's result is handed back to the cloud screen, which then shows the chosen
        // folder and uploads into it.
        shadowOf(activity).callOnActivityResult(12, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("Talks", ((TextView) screen.findViewById(R.id.driveFolderPath_textView)).getText().toString());
        record("talk.wav");
        assertTrue(new File(drive, "Talks/talk.wav").exists());

        // The folder is removed on Drive; the screen opened next falls back to AudioRec.
        new File(drive, "Talks/talk.wav").delete();
        new File(drive, "Talks").delete();
        View again = openCloudScreen(1).get().findViewById(R.id.root_layout);
        assertEquals("AudioRec", ((TextView) again.findViewById(R.id.driveFolderPath_textView)).getText().toString());
        record("later.wav");
        // Uploads after the fallback go to AudioRec again.
        assertTrue(new File(drive, "AudioRec/later.wav").exists());
    }

    @Test
    public void theWifiWarningKeepsItsTitleAndMessageWhenTheScreenTurns() {
        ActivityController<CloudConfigActivity> controller = openCloudScreen(1);
        controller.get().findViewById(R.id.connectToDrive_Button).performClick();
        // Turning on wifi-only with Drive connected shows the warning dialog fragment.
        controller.get().findViewById(R.id.uploadOverWIFi_checkBox).performClick();
        ShadowLooper.idleMainLooper();
        // Recreation rebuilds the activity; the dialog is found again by its warning tag and must
        // still carry its title and message.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        DialogFragment warning = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("warning");
        ShadowAlertDialog dialog = shadowOf((AlertDialog) warning.getDialog());
        assertEquals(controller.get().getString(R.string.warning), dialog.getTitle().toString());
        assertEquals(controller.get().getString(R.string.upload_over_wifi_only_warning), dialog.getMessage().toString());
    }

    @Test
    public void wifiOnlyRecordingOnMobileDataWaitsThenUploadsWhenWifiComes() throws Exception {
        openCloudScreen(1).get().findViewById(R.id.connectToDrive_Button).performClick();
        // Switching to mobile data after connecting makes the next wifi-only upload wait.
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        record("mobile-take.wav");
        // The waiting upload shows as one pending row and no copy.
        assertEquals(1, Database.getInstance().countRows("cloud_upload_pending", "_id"));
        assertFalse(new File(drive, "AudioRec/mobile-take.wav").exists());

        // The main screen is started before Wi-Fi returns; the test relies on it to act on the
        // connectivity broadcast.
        Robolectric.buildActivity(AudioRecActivity.class).setup();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // After the broadcast, idling runs the pending upload, after which the copy exists and the
        // row is gone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        assertTrue(new File(drive, "AudioRec/mobile-take.wav").exists());
        assertEquals(0, Database.getInstance().countRows("cloud_upload_pending", "_id"));
    }

    @Test
    public void disconnectingStopsUploads() throws Exception {
        ActivityController<CloudConfigActivity> controller = openCloudScreen(0);
        controller.get().findViewById(R.id.connectToDropBox_Button).performClick();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // The disconnect item with this id is used on the Dropbox page; clickMenuItem returns true
        // when the click was handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.disconnect_from_drive));

        record("after-disconnect.wav");

        // Nothing is copied, nothing is queued, and the not-connected layout is shown.
        assertEquals(0, dropbox.list().length);
        assertEquals(0, Database.getInstance().countRows("cloud_upload_pending", "_id"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.cloud_not_connected_layout).getVisibility());
    }

    @Test
    public void choosingAnotherProviderShowsOnlyItsScreen() throws Exception {
        CloudConfigActivity activity = openCloudScreen(0).get();
        ((Spinner) activity.findViewById(R.id.acb_spinner)).setSelection(1);
        // Once the selection is applied, exactly one fragment remains, the Drive one, and the
        // choice is stored for the next opening.
        ShadowLooper.idleMainLooper();

        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DriveFragment);
        assertEquals(1, Prefs.getInstance().getInt("CLOUD_SELECTED_PROVIDER_KEY", 0));
    }
}
