/*
 * A single callback signalling that a file move has ended.
 */
package audiorec.com.gui.fileExplorer;

/**
 * Told by MoveFilesDialog, on its target fragment, when the move dialog is done.
 */
public interface MoveFinishedCallback {

    void onMoveFinished();

}
