/*
 * Asks the user to rate the app, with Rate and Cancel buttons that share one listener. The
 * listener writes the choice to Prefs. For Rate it opens the store app, and falls back to the
 * store web page when no activity handles the market scheme.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import audiorec.com.audioreccommons.data.LabeledText;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

import java.lang.ref.WeakReference;

public class RatingDialog extends BaseDialog {

    public static RatingDialog newInstance() {
        return new RatingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // One listener serves both buttons and tells them apart by the which argument in onClick.
        RatingClickListener listener = new RatingClickListener(this);
        AlertDialog dialog = builder.setTitle(getString(R.string.rating_dialog_title))
                .setMessage(getString(R.string.rating_dialog_text))
                .setPositiveButton(getString(R.string.rate), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .create();

        return dialog;
    }

    /**
     * It is a static nested class, so it holds no implicit reference to the fragment and gets the
     * dialog passed in.
     */
    private static class RatingClickListener implements DialogInterface.OnClickListener {
        WeakReference<RatingDialog> ratingDialogRef;
        final RatingDialog ratingDialog;

        public RatingClickListener(RatingDialog ratingDialog) {
            ratingDialogRef = new WeakReference<RatingDialog>(ratingDialog);
            this.ratingDialog = ratingDialogRef.get();
        }

        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed first, before any Prefs write or activity launch.
            dialog.dismiss();

            switch (which) {
                // Later button is clicked
                case DialogInterface.BUTTON_NEUTRAL:
                    // Stores the deferral together with the current time in epoch milliseconds.
                    Prefs.getInstance().putBoolean("AudioRec_UserRatedLater", true);
                    Prefs.getInstance().putLong("AudioRec_RateLaterTimestamp", System.currentTimeMillis());
                    break;
                // Cancel button is clicked
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel sets the same flag as Rate, so Prefs holds no difference between
                    // declining and rating.
                    Prefs.getInstance().putBoolean("AudioRec_UserHasRated", true);
                    break;
                // Rate button is clicked
                case DialogInterface.BUTTON_POSITIVE:
                    // The flag is written before any launch is tried, so it stays set even if both
                    // intents fail.
                    Prefs.getInstance().putBoolean("AudioRec_UserHasRated", true);
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.audioRec"));
                        // Throws ActivityNotFoundException when nothing handles the market scheme.
                        // Control then jumps to the catch and skips the event below, so the event
                        // is sent only after the store app launches.
                        ratingDialog.getActivity().startActivity(rateIntent);

                        LabeledText event = new LabeledText("promotion", "rate", "rate");
                        AppUtils.sendEvent(event);
                    } catch (ActivityNotFoundException e) {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec"));
                        // This is the fallback web page, started from the fragment rather than its
                        // activity, and it sends no event.
                        ratingDialog.startActivity(rateIntent);
                    }
                    break;
            }
        }
    }

}
