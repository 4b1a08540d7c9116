/*
 * Shows a non-cancelable dialog that moves recordings from one folder to another and reports
 * progress, success or error. The old and new folder paths come from the fragment arguments, and
 * the positive button hands them to the RecordingManager singleton together with a
 * MoveProgressListener. The listener throttles and forwards each callback as a numbered message to
 * a MoveHandler on the main looper, which then updates the views. Success and error flags and the
 * last update time are saved across recreation. When a move is still running after recreation, a
 * new listener is registered so the dialog keeps receiving updates.
 */
package audiorec.com.gui.fileExplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.util.RecordingListener;

import com.audioRec.pro.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;

public class MoveFilesDialog extends BaseDialog {

    /**
     * Both paths stay null when the dialog is created without arguments.
     */
    private String oldFolderPath, newFolderPath;
    /**
     * These flags let bindListeners redraw the finished success or error screen after recreation
     * instead of the confirm screen.
     */
    private boolean successDialogShown, errorDialogShown;

    private ViewGroup buttonsLayout;
    private Button negativeButton;
    private Button positiveButton;
    private TextView progressText;
    private TextView statusText;
    private TextView messageText;
    private TextView titleText;
    private ProgressBar progressBar;
    private NativeExpressAdView adView;

    private MoveHandler handler;
    private LayoutInflater inflater;

    /**
     * Wall-clock time of the last forwarded progress message; it is saved in the instance state so
     * throttling continues across recreation.
     */
    private long lastProgressUpdate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
        inflater = LayoutInflater.from(getContext());
        // The handler is bound to the main looper, so view updates run on the main thread
        // whichever thread invokes the listener.
        handler = new MoveHandler(Looper.getMainLooper(), this);

        Bundle bundle = getArguments();
        if (bundle != null){
            newFolderPath = bundle.getString("new_folder_path");
            oldFolderPath = bundle.getString("old_folder_path");
        }

        if (savedInstanceState != null){
            // The saved key is spelled as written here and must match onSaveInstanceState exactly,
            // or the value reads back as 0.
            lastProgressUpdate = savedInstanceState.getLong("last_prorgess_update");
            successDialogShown = savedInstanceState.getBoolean("is_success_dialog_shown");
            errorDialogShown = savedInstanceState.getBoolean("is_error_dialog_shown");

            // onDestroy of the previous instance cleared the manager's listener, so an ongoing
            // move needs a fresh listener tied to this instance.
            if (RecordingManager.getInstance().isMoving()){
                RecordingManager.getInstance().setMoveListener(new MoveProgressListener());
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener and handler are both cut loose so that callbacks or queued messages
        // arriving after destruction no longer touch this dialog's views.
        RecordingManager.getInstance().setMoveListener(null);
        handler.detach();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = inflater.inflate(R.layout.dialog_move_recordings, null, false);
        builder.setView(v);

        negativeButton = (Button) v.findViewById(R.id.negative_button);
        positiveButton = (Button) v.findViewById(R.id.positive_button);

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        progressText = (TextView) v.findViewById(R.id.progress_textView);
        statusText = (TextView) v.findViewById(R.id.status_textView);
        messageText = (TextView) v.findViewById(R.id.message_textView);
        titleText = (TextView) v.findViewById(R.id.title_textView);

        adView = (NativeExpressAdView) v.findViewById(R.id.native_adView);
        buttonsLayout = (ViewGroup) v.findViewById(R.id.buttons_layout);

        // Must run after every findViewById above, because it both wires clicks and sets the
        // initial visibility of these views.
        bindListeners();

        return builder.create();
    }


    /**
     * Besides the click handlers, this picks the screen to show: success or error if a finished
     * move was saved, the confirm message if idle, or the progress views if a move is running.
     */
    private void bindListeners(){
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same handler also serves as the OK button after success, so cancelMove is
                // called in that case too before the dialog is dismissed.
                RecordingManager.getInstance().cancelMove();
                finishAndNotify();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the confirm message for the progress views before the move starts, so the
                // first progress message lands on visible views.
                positiveButton.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);

                RecordingManager.getInstance().moveRecordings(
                        new File(oldFolderPath), new File(newFolderPath),
                        new MoveProgressListener());
            }
        });

        if (!RecordingManager.getInstance().isMoving()){
            if (successDialogShown){
                showSuccess();
            } else if (errorDialogShown){
                showError();
            } else {
                positiveButton.setVisibility(View.VISIBLE);

                progressText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
            }
        } else {
            // While moving, only the start button is hidden; the progress views keep whatever
            // visibility the layout gives them.
            positiveButton.setVisibility(View.GONE);
        }

        // Ad loading is wrapped so any exception it throws is only printed and the dialog still
        // opens.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    AppUtils.sendEvent(new LabeledText("ad_click", "move_ad"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The null check lets the flags be written even if no bundle is passed in.
        if (outState == null){
            outState = new Bundle();
        }

        outState.putLong("last_prorgess_update", lastProgressUpdate);
        outState.putBoolean("is_success_dialog_shown", successDialogShown);
        outState.putBoolean("is_error_dialog_shown", errorDialogShown);

        super.onSaveInstanceState(outState);
    }


    private void showSuccess(){
        // This flag is set here, while the error flag is set by the handler instead, because
        // showError is also called on restore when the flag is already true.
        successDialogShown = true;

        progressBar.setProgress(100);
        progressText.setText("100/100");
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(R.string.move_successful);
        titleText.setText(R.string.congratulations);
        negativeButton.setText(android.R.string.ok);
        positiveButton.setVisibility(View.GONE);

        // The ad appears only on the success screen.
        showAdLayout();
    }


    private void showError(){
        // Progress is reset and the progress views hidden, leaving the status line with the error
        // text and icon plus the close button.
        progressBar.setProgress(0);
        progressText.setText("0%");

        statusText.setText(R.string.moving_files_error);
        Drawable errorIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_advanced);
        // Drawable.setTint exists only from API 21, so older devices show the icon untinted.
        if (AppUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            errorIcon.setTint(ContextCompat.getColor(getContext(), R.color.accent));
        }
        statusText.setCompoundDrawablesWithIntrinsicBounds(errorIcon, null, null, null);

        negativeButton.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.GONE);


        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }


    /**
     * The dialog is dismissed first; the target fragment is then notified only if the activity is
     * still attached and the target implements MoveFinishedCallback.
     */
    private void finishAndNotify(){
        dismiss();

        if (getActivity() != null && getTargetFragment() instanceof MoveFinishedCallback) {
            ((MoveFinishedCallback) getTargetFragment()).onMoveFinished();
        }
    }


    private void showAdLayout(){
        // Pro builds never show the ad; other builds drop the buttons' top margin to 0 dp and
        // reveal the ad view.
        if (!AudioRecApplication.getInstance().isProVersion()){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
            params.topMargin = (int) AppUtils.dpToPx(0.0F, getContext());

            adView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Static, so queued messages do not hold an implicit reference to the dialog; the only link is
     * the field that detach clears.
     */
    private static class MoveHandler extends Handler {

        private MoveFilesDialog dialog;


        public MoveHandler(Looper looper, MoveFilesDialog dialog) {
            super(looper);
            this.dialog = dialog;
        }


        @Override
        public void handleMessage(Message msg) {
            // A null dialog means onDestroy already ran, so messages still in the queue are
            // dropped.
            if (dialog != null){
                // 1: progress, 2: finished, 3: error, 4: success
                switch(msg.what){
                    case 1:
                        // obj carries the boxed double passed by onAmplitude and is truncated, so
                        // 57.9 shows as 57 on the bar and as "57%".
                        int percent = (int) ((double) msg.obj);
                        dialog.progressBar.setProgress(percent);
                        dialog.progressText.setText(percent + "%");

                        break;

                    case 2:
                        dialog.finishAndNotify();
                        break;

                    case 3:
                        dialog.errorDialogShown = true;
                        dialog.showError();
                        break;

                    case 4:
                        dialog.showSuccess();
                        break;


                    default:
                        super.handleMessage(msg);
                }
            }
        }


        public void detach(){
            this.dialog = null;
        }
    }


    /**
     * An inner class, so it reads and writes the dialog's lastProgressUpdate and posts through its
     * handler.
     */
    private class MoveProgressListener implements RecordingListener {

        @Override
        public void onAmplitude(double amplitude) {
            // The amplitude callback carries the move percentage; it is forwarded at most once per
            // second, so updates at 0, 400 and 1200 ms past the last forward send only the one at
            // 1200 ms.
            if (isAdded() && !isDetached()){
                long curr = System.currentTimeMillis();

                if (curr - lastProgressUpdate > 1000){
                    lastProgressUpdate = curr;
                    handler.obtainMessage(1, amplitude).sendToTarget();
                }
            }
        }


        @Override
        public void onRecordingStarted() {
            // The started callback stands for a successful move and is mapped to message 4.
            if (isAdded() && !isDetached()) {
                handler.obtainMessage(4).sendToTarget();
            }
        }


        @Override
        public void onRecordingStopped() {
            // The stopped callback is mapped to message 2, which dismisses the dialog and notifies
            // the target.
            if (isAdded() && !isDetached()) {
                handler.obtainMessage(2).sendToTarget();
            }
        }


        @Override
        public void onRecordingError() {
            if (isAdded() && !isDetached()){
                handler.obtainMessage(3).sendToTarget();
            }
        }
    }
}
