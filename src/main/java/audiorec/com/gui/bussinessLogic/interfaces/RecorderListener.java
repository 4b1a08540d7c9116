/*
 * Declares no methods of its own. It joins popup menu click, settings, file change, recording
 * state, dialog action and WAV file callbacks into one type that a class can implement.
 */
package audiorec.com.gui.bussinessLogic.interfaces;

import android.widget.PopupMenu;

import audiorec.com.audioreccommons.receivers.SettingsReceiver;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.playback.WavFileListener;

public interface RecorderListener extends PopupMenu.OnMenuItemClickListener, SettingsReceiver.SettingsListener, FileChangeListener, RecordingStateListener, BaseDialog.OnDialogActionListener, WavFileListener {
}
