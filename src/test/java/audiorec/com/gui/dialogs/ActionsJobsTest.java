/*
 * Robolectric tests that drive the recording actions as a user does, against three generated
 * one-second WAV files in a recordings folder set through Prefs. setUp writes the files, reloads
 * RecordingManager so it sees them, starts AudioRecActivity and switches the pager to the
 * PlayerFragment. row then lays out the fragment's RecyclerView to reach a recording's row, and
 * overflow opens that row's popup menu and fires one item. Each test checks the result on disk, in
 * RecordingManager, in dialogs or in the intents the activity started. The main looper is idled
 * after every action so posted work has run before anything is asserted.
 */
package audiorec.com.gui.dialogs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.audioRec.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.MainPagerAdapter;
import audiorec.com.gui.playback.PlayerFragment;
import audiorec.com.gui.settings.aboutUs.AboutUsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: actions on recordings from the player list, and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class ActionsJobsTest {

    /**
     * Folder the recordings are written to and the app is pointed at; it is set again for each
     * test.
     */
    private File dir;
    private AudioRecActivity activity;
    private PlayerFragment player;

    /** Writes a one-second 8 kHz mono 16-bit WAV file of silence. */
    public static File wav(File file) throws IOException {
        // Size of the sample data: 8000 samples per second times 2 bytes per 16-bit mono sample
        // gives 16000 bytes, exactly one second.
        int data = 16000;
        // 44 header bytes plus the data; the buffer starts zero-filled, so the data bytes never
        // written are silence. WAV fields are little-endian, hence the byte order.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and the size itself: 44 +
        // 16000 - 8 = 36 + 16000. The 16-byte fmt chunk holds PCM format 1, one channel, 8000 Hz,
        // byte rate 16000, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        // Creates the folder on first use; an existing file of the same name is overwritten by the
        // stream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The folder lies under the application's files dir and is stored under dirs_key before
        // anything is loaded, so the manager and the activity both read it.
        dir = new File(app.getFilesDir(), "recordings");
        Prefs.getInstance().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        wav(new File(dir, "one.wav"));
        wav(new File(dir, "two.wav"));
        wav(new File(dir, "three.wav"));
        // Reloading must come after the files are written and the folder preference is set,
        // otherwise the manager's list would miss the three recordings.
        RecordingManager.getInstance().reloadRecordings();
        activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Page 1 holds the player fragment; false switches without animation so the fragment is
        // current at once.
        pager.setCurrentItem(1, false);
        player = (PlayerFragment) ((MainPagerAdapter) pager.getAdapter()).getFragmentAt(1);
        // Runs what the pager and the fragment posted, so the list is bound before a test looks
        // for rows.
        ShadowLooper.idleMainLooper();
    }

    private View row(String fileName) {
        RecyclerView list = (RecyclerView) player.getView().findViewById(R.id.recyclerView);
        // The list has no size in the test host until it is measured and laid out; without this
        // pass no row exists and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The position comes from RecordingManager's list, so the adapter is taken to show
        // recordings in that same order.
        int position = RecordingManager.getInstance().getRecordings().indexOf(RecordingManager.getInstance().findByName(fileName));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's overflow menu and picks an item, as a user does. */
    private void overflow(String fileName, int itemId) {
        row(fileName).findViewById(R.id.overflow_button).performClick();
        // The shadow keeps the popup the click built; its listener is then called directly with
        // the item, as a tap on that item would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deletingTwoSelectedRecordingsRemovesBothFiles() {
        // A long click starts selection on one.wav and a plain click adds two.wav; the delete
        // button is then taken from the activity's view tree.
        row("one.wav").performLongClick();
        row("two.wav").performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.item_delete_acb).performClick();
        ShadowLooper.idleMainLooper();
        // The delete button opens a confirmation dialog tagged "delete_dialog"; only its positive
        // button carries out the delete.
        DeleteRecordingsDialog dialog = (DeleteRecordingsDialog) activity.getSupportFragmentManager().findFragmentByTag("delete_dialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(dir, "one.wav").exists());
        assertFalse(new File(dir, "two.wav").exists());
        assertTrue(new File(dir, "three.wav").exists());
        // Of the three recordings only three.wav is left, both on disk and in the manager.
        assertEquals(1, RecordingManager.getInstance().getRecordings().size());
    }

    /**
     * Renames through the overflow menu's rename item, typing the name without an extension; the
     * dialog is returned so a test can read its error text.
     */
    private RenameDialog rename(String fileName, String newName) {
        overflow(fileName, R.id.item_rename_acb);
        RenameDialog dialog = (RenameDialog) activity.getSupportFragmentManager().findFragmentByTag("rename_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.rename_editText)).setText(newName);
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void renameGivesTheNewNameOnDisk() {
        rename("one.wav", "interview");
        assertFalse(new File(dir, "one.wav").exists());
        // The extension is kept: typing "interview" yields interview.wav.
        assertTrue(new File(dir, "interview.wav").exists());
        assertEquals("interview.wav", RecordingManager.getInstance().findByName("interview.wav").getFileName());
    }

    @Test
    public void renameToATakenNameIsRefused() {
        // two.wav already exists, so the dialog shows an error naming the typed name and one.wav
        // stays as it was.
        RenameDialog dialog = rename("one.wav", "two");
        TextView error = (TextView) dialog.getDialog().findViewById(R.id.error_textView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("two already exists.", error.getText().toString());
        assertTrue(new File(dir, "one.wav").exists());
    }

    @Test
    public void shareHandsAChooserTheFile() {
        overflow("two.wav", R.id.item_share_acb);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser; the wrapped send intent is ACTION_SEND_MULTIPLE even for
        // one recording, with that file's Uri first in EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the paths are compared, not the whole Uris.
        assertEquals(Uri.fromFile(new File(dir, "two.wav")).getPath(), files.get(0).getPath());
    }

    @Test
    public void setAsRingtoneMakesTheFileTheDefaultRingtone() throws Exception {
        overflow("three.wav", R.id.item_set_as_ringtone_acb);
        // The default ringtone setting is read back and queried as a content Uri; its row must
        // carry the file's name and have IS_RINGTONE set to 1.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = activity.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("three.wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(ringtone)) {
            // The content behind the ringtone Uri must be the whole file, 44 + 16000 = 16044
            // bytes.
            assertEquals(new File(dir, "three.wav").length(), in.available());
        }
    }

    @Test
    public void aboutScreenShowsVersionAndAuthorAndMailsTheDeveloper() throws Exception {
        // Started on its own, not through the main activity.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.app_version_text)).getText().toString().startsWith("Version "));
        assertEquals("Author: Sam Rivers", ((TextView) about.findViewById(R.id.author_text)).getText().toString());

        about.findViewById(R.id.contact_developer_row).performClick();
        // The contact row starts a chooser; its wrapped intent is the mail itself.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        about.findViewById(R.id.send_developer_logs_row).performClick();
        // The logs mail is started by work off the main thread, so this polls up to 100 times, 50
        // ms apart (about 5 seconds), idling the main looper each pass so a posted start can run.
        for (int i = 0; i < 100 && shadowOf(about).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Intent logs = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, logs.getAction());
        assertTrue(logs.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(dev. logs)"));
        // The logcat dump is attached; a host without a logcat binary gets the mail with the reason instead.
        Uri attached = logs.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attached != null ? new File(attached.getPath()).length() > 0
                : logs.getStringExtra(Intent.EXTRA_TEXT).contains("logcat"));
    }
}
