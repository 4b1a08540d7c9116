/*
 * Gathers navigation, dialog, error, low-storage, connectivity, dialog-action and permission
 * listener interfaces into one type that a single class can implement and pass around.
 */
package audiorec.com.gui.main;

import android.support.design.widget.NavigationView;

import audiorec.com.audioreccommons.receivers.ConnectivityReceiver;
import audiorec.com.audioreccommons.receivers.DialogReceiver;
import audiorec.com.audioreccommons.receivers.ErrorReceiver;
import audiorec.com.audioreccommons.receivers.LowStorageReceiver;
import audiorec.com.gui.dialogs.BaseDialog;

public interface MainCallbacks extends NavigationView.OnNavigationItemSelectedListener,
        DialogReceiver.DialogListener, ErrorReceiver.ErrorListener,
        LowStorageReceiver.LowStorageListener, ConnectivityReceiver.ConnectivityListener,
        BaseDialog.OnDialogActionListener, PermissionCallback {
}
