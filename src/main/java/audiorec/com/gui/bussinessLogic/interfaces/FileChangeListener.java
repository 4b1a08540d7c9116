/*
 * Callbacks a receiver's listener gets when recordings are added, changed or removed, or when the
 * whole file list must be reloaded.
 */
package audiorec.com.gui.bussinessLogic.interfaces;

import audiorec.com.audioreccommons.receivers.BaseReceiver;

/**
 * Extends BaseReceiver.Listener so a receiver can forward file added, changed, removed and refresh.
 */
public interface FileChangeListener extends BaseReceiver.Listener {

    void onFileAdded();

    void onFileChanged();

    void onFilesRemoved();

    void onFilesNeedRefresh();
}
