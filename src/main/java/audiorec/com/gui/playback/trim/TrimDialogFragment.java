/*
 * Shows a dialog that cannot be cancelled by back press or an outside tap, runs a trim through the
 * TrimManager singleton, and reports its progress, failure or success. onCreate builds a
 * main-looper TrimHandler and reads the TrimDescriptor from the "trim_info" argument.
 * onCreateDialog inflates the views, then either asks before overwriting an existing output file
 * or starts the trim at once. A TrimProgressReceiver gets callbacks on the worker thread and posts
 * them as messages, so views change only on the main thread. Status text, outcome and prompt state
 * go through the saved Bundle, so a recreated dialog reattaches to a running trim instead of
 * starting another.
 */
package audiorec.com.gui.playback.trim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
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
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.bussinessLogic.control.PathsFactory;
import audiorec.com.gui.bussinessLogic.control.RecordingManager;
import audiorec.com.gui.dialogs.BaseDialog;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.util.RecordingListener;
import audiorec.com.gui.util.SendLogTask;

import com.audioRec.pro.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class TrimDialogFragment extends BaseDialog {

    private LayoutInflater inflater;
    private TextView titleText;
    private Button negativeButton;
    private Button positiveButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private TextView overwriteText;
    private ViewGroup buttonsLayout;
    private NativeExpressAdView adView;
    /**
     * Source recording, time range, mode and output path of the trim, read from the "trim_info"
     * argument in onCreate.
     */
    private TrimDescriptor trimDescriptor;
    /**
     * Bound to the main looper; detached in onDestroy so messages handled after that no longer
     * touch this instance's views.
     */
    private TrimHandler handler;

    /**
     * Wall-clock time in milliseconds of the last progress message posted; saved under
     * "last_prorgess_update" so throttling carries over a recreation.
     */
    private long lastProgressUpdate;

    /**
     * MESSAGE_ERROR or MESSAGE_STARTED once the trim has ended that way, else 0; saved under
     * "outcome" so a recreated dialog shows it again.
     */
    private int outcome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        handler = new TrimHandler(Looper.getMainLooper(), this);

        inflater = LayoutInflater.from(getContext());

        final Bundle args = getArguments();
        if(args != null) {
            trimDescriptor = args.getParcelable("trim_info");
        }

        if(savedInstanceState != null) {
            // The old receiver was cleared in onDestroy, so a new one is installed only if the
            // trim is still running; if the trim already ended, onCreateDialog replays the saved
            // outcome instead.
            if(TrimManager.getInstance().isRunning()) {
                TrimManager.getInstance().setListener(new TrimProgressReceiver());
            }
            lastProgressUpdate = savedInstanceState.getLong("last_prorgess_update");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the worker thread from reporting to this instance; a
        // recreated instance installs its own receiver in onCreate.
        TrimManager.getInstance().setListener(null);
        handler.detach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dialogView = inflater.inflate(R.layout.dialog_trim_view, null, false);

        builder.setView(dialogView);

        negativeButton = (Button) dialogView.findViewById(R.id.negative_button);
        positiveButton = (Button) dialogView.findViewById(R.id.positive_button);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
        progressText = (TextView) dialogView.findViewById(R.id.progress_textView);
        statusText = (TextView) dialogView.findViewById(R.id.status_textView);
        overwriteText = (TextView) dialogView.findViewById(R.id.overwrite_textView);
        titleText = (TextView) dialogView.findViewById(R.id.title_textView);
        adView = (NativeExpressAdView) dialogView.findViewById(R.id.native_adView);
        buttonsLayout = (ViewGroup) dialogView.findViewById(R.id.buttons_layout);

        // Ad loading errors are printed and ignored; the ad view is made visible only by showAd
        // after a success in non-pro builds.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Sends an analytics event each time the ad is opened.
                    AppUtils.sendEvent(new LabeledText("ad_click", "trim_ad"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the manager's cancel flag and closes at once; the WAV and muxer paths
                // delete their partial output when the worker next sees the flag.
                TrimManager.getInstance().cancel();
                dismiss();
            }
        });

        // On recreation the status text and any outcome are restored, the status defaulting to
        // trimming_file, and no new trim is started. An overwrite prompt is shown again below.
        if(savedInstanceState != null && !savedInstanceState.getBoolean("overwrite_prompt")) {
            statusText.setText(savedInstanceState.getString("status_text", getString(R.string.trimming_file)));
            outcome = savedInstanceState.getInt("outcome");
            if(outcome != 0) {
                // handleMessage is called directly and synchronously to rebuild the error or
                // success view; replaying MESSAGE_STARTED runs showSuccess again.
                handler.handleMessage(handler.obtainMessage(outcome));
            }
        }
        else {
            // Reached on a fresh start, or on recreation while the prompt was showing; if the
            // output file already exists, the progress views are hidden and the trim waits for
            // confirmation.
            if(PathsFactory.getInstance().fileExists(trimDescriptor.outputPath)) {
                positiveButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                overwriteText.setVisibility(View.VISIBLE);
                overwriteText.setText(getString(R.string.file_overwrite, PathsFactory.getInstance().getFileName(trimDescriptor.outputPath)));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveButton.setVisibility(View.GONE);
                        overwriteText.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        // Confirming swaps back to the progress views and starts the trim with a
                        // new receiver as the manager's listener.
                        TrimManager.getInstance().startTrim(trimDescriptor, new TrimProgressReceiver());
                    }
                });
            }
            else {
                TrimManager.getInstance().startTrim(trimDescriptor, new TrimProgressReceiver());
            }
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState == null) {
            outState = new Bundle();
        }
        outState.putLong("last_prorgess_update", lastProgressUpdate);
        outState.putString("status_text", statusText.getText().toString());
        outState.putInt("outcome", outcome);
        // A true value makes a recreated dialog repeat the existence check and show the prompt
        // again, instead of restoring status and outcome.
        outState.putBoolean("overwrite_prompt", positiveButton.getVisibility() == View.VISIBLE && overwriteText.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Non-pro builds only: sets the buttons layout's top margin to 0 dp and shows the ad view.
     */
    private void showAd() {
        if(!AudioRecApplication.getInstance().isProVersion()) {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
            params.topMargin = (int) AppUtils.dpToPx(0.0F, getActivity());
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the success view: full progress, an OK button that dismisses and finishes the hosting
     * activity, the success text and congratulation title, then the ad.
     */
    private void showSuccess() {
        progressBar.setProgress(100);
        progressText.setText("100%");

        // Runs on each success, including a replayed success after recreation.
        RecordingManager.getInstance().refreshAfterAdd();

        negativeButton.setText(android.R.string.ok);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        overwriteText.setVisibility(View.VISIBLE);
        overwriteText.setText(R.string.trim_succesful);
        negativeButton.setText(android.R.string.ok);
        titleText.setText(R.string.congratulations);

        showAd();

        // The "feature" event is sent only while the IS_USING_TRIM preference is still false, and
        // the preference is then set to true.
        if(!Prefs.getInstance().getBoolean("IS_USING_TRIM", false)) {
            Prefs.getInstance().putBoolean("IS_USING_TRIM", true);
            AppUtils.sendEvent(new LabeledText("feature", "trim"));
        }
    }

    // Forwards trim callbacks from the worker thread to the UI handler
    private class TrimProgressReceiver implements RecordingListener {

        @Override
        public void onAmplitude(double amplitude) {
            // Each callback is dropped unless the dialog is added and not detached.
            if(isAdded() && !isDetached()) {
                // Runs on the worker thread; with posts at 0.4 s, 1.2 s and 1.9 s after the last
                // one, only the 1.2 s post passes, because each must be more than 1000 ms after
                // the previous.
                long currentTime = System.currentTimeMillis();
                // Progress updates are throttled to one per second
                if(currentTime - lastProgressUpdate > 1000L) {
                    lastProgressUpdate = currentTime;
                    // amplitude carries the progress percentage as a double; the handler truncates
                    // it to an int.
                    handler.obtainMessage(TrimHandler.MESSAGE_AMPLITUDE, amplitude).sendToTarget();
                }
            }
        }

        @Override
        public void onRecordingStopped() {
            if(isAdded() && !isDetached()) {
                // MESSAGE_STOPPED has no case in handleMessage, so a cancel changes no view; the
                // cancel button has already dismissed the dialog.
                handler.obtainMessage(TrimHandler.MESSAGE_STOPPED).sendToTarget();
            }
        }

        @Override
        public void onRecordingError() {
            if(isAdded() && !isDetached()) {
                handler.obtainMessage(TrimHandler.MESSAGE_ERROR).sendToTarget();
            }
        }

        @Override
        public void onRecordingStarted() {
            if(isAdded() && !isDetached()) {
                // The manager reports a finished trim through onRecordingStarted, so this posts
                // MESSAGE_STARTED, which the handler shows as success.
                handler.obtainMessage(TrimHandler.MESSAGE_STARTED).sendToTarget();
            }
        }
    }

    /**
     * Static, so it reaches the fragment only through a field that detach clears; any message
     * handled after that is ignored.
     */
    private static class TrimHandler extends Handler {

        /**
         * MESSAGE_ERROR and MESSAGE_STARTED are also the values stored in outcome and replayed
         * after recreation.
         */
        private static final int MESSAGE_AMPLITUDE = 1;
        private static final int MESSAGE_STOPPED = 2;
        private static final int MESSAGE_ERROR = 3;
        private static final int MESSAGE_STARTED = 4;

        private TrimDialogFragment fragment;

        public TrimHandler(Looper looper, TrimDialogFragment fragment) {
            super(looper);
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {

            if(fragment != null) {
                switch (message.what) {
                    case MESSAGE_AMPLITUDE:
                        // obj is the Double posted by the receiver; the cast truncates, so 99.9
                        // shows as 99%.
                        final int progress = (int) ((double) message.obj);
                        fragment.progressBar.setProgress(progress);
                        fragment.progressText.setText(progress + "%");
                        break;
                    case MESSAGE_ERROR:
                        // Builds the error view: outcome recorded, progress hidden, a warning icon
                        // on the status, and the positive button turned into a Report button.
                        fragment.outcome = MESSAGE_ERROR;
                        fragment.progressBar.setProgress(0);
                        fragment.progressText.setText("0%");
                        fragment.statusText.setText(R.string.trimming_file_error);

                        final Drawable d = ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_advanced);
                        // Drawable.setTint exists only from API 21, so older devices show the icon
                        // untinted.
                        if(AppUtils.isApiAtLeast(21)) {
                            d.setTint(ContextCompat.getColor(fragment.getContext(), R.color.accent));
                        }

                        fragment.statusText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        fragment.negativeButton.setVisibility(View.VISIBLE);
                        fragment.positiveButton.setVisibility(View.VISIBLE);
                        fragment.positiveButton.setText(R.string.report);
                        fragment.progressBar.setVisibility(View.GONE);
                        fragment.progressText.setVisibility(View.GONE);
                        fragment.positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragment.dismiss();
                                // Dismisses first, then runs SendLogTask with the "trim problem
                                // report" label and the hosting activity.
                                new SendLogTask("trim problem report", fragment.getActivity()).execute();
                            }
                        });
                        // A restored error outcome replays this case, so the event is sent again
                        // on each recreation.
                        AppUtils.sendEvent(new LabeledText("error", "normal", "error_trimming"));
                        break;
                    case MESSAGE_STARTED:
                        fragment.outcome = MESSAGE_STARTED;
                        fragment.showSuccess();
                        break;
                    default:
                        // MESSAGE_STOPPED and any unknown code go to Handler's default
                        // handleMessage, which does nothing.
                        super.handleMessage(message);
                        break;
                }
            }
        }

        /**
         * Called from onDestroy; later messages then find fragment null and do nothing.
         */
        public void detach() {
            fragment = null;
        }
    }
}
