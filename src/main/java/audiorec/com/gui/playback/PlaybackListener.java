/*
 * Collects the callbacks a playback screen implements: menu item clicks, recordings-folder and
 * file-selection events, file changes, dialog actions, WAV file selection, item clicks and long
 * clicks, and overflow clicks from the list adapter.
 */
package audiorec.com.gui.playback;

import android.widget.PopupMenu;

import audiorec.com.audioreccommons.receivers.RecordingsFolderReceiver;
import audiorec.com.gui.bussinessLogic.interfaces.FileChangeListener;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.receivers.FileSelectionReceiver;

public interface PlaybackListener extends PopupMenu.OnMenuItemClickListener, RecordingsFolderReceiver.RecordingsFolderListener,
                                          FileSelectionReceiver.FileSelectionListener, FileChangeListener,
                                          BaseDialog.OnDialogActionListener, WavFileListener, ItemClickListener, ItemLongClickListener,
                                          PlaybackListAdapter.OverflowClickListener {

}
