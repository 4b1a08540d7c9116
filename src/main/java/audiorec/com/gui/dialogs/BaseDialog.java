/*
 * Base DialogFragment that shows a title, a message and one button that closes it. The text comes
 * from the setters or from the arguments Bundle under "title_key" and "message_key". All three
 * values are saved in onSaveInstanceState and read back in onCreate. Subclasses override
 * createBuilder, calling super first and then adding views or replacing buttons. The nested
 * listener interface and DialogIdentifier let callers tell dialogs apart by id.
 */
package audiorec.com.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import audiorec.com.audioreccommons.settings.AppContext;

public class BaseDialog extends android.support.v4.app.DialogFragment {

    protected String title;
    protected String message;
    protected String buttonText;

    public BaseDialog() {
        // Runs on every construction, including the framework's no-argument recreation, so
        // AppContext.appContext must be set before any dialog is created.
        buttonText = AppContext.appContext.getString(android.R.string.ok);
    }

    public interface OnDialogActionListener {
        public void onDialogAction(DialogInterface dialog, int which, DialogIdentifier.DialogId dialogId);
    }

    public static class DialogIdentifier {

        public enum DialogId {
            DIALOG_ID_REGULAR,
            DIALOG_ID_ERROR,
            DIALOG_ID_WHATS_NEW,
            DIALOG_ID_ABORT,
            DIALOG_ID_RATING,
            DIALOG_ID_GAIN,
            DIALOG_ID_NEW_FOLDER,
            DIALOG_ID_PERMISSIONS_EXPLANATION,
            DIALOG_ID_PERMISSIONS_DENIED
        }

        private DialogId id;

        public DialogIdentifier(DialogId id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // Gives the enum constant's name, or "null" when id is null.
            return "" + id;
        }
    }

    public static BaseDialog newInstance(String title, String message) {
        BaseDialog dialog = new BaseDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title_key", title);
        bundle.putString("message_key", message);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values given through the setters are kept across recreation, as the arguments Bundle is.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title_key");
            message = savedInstanceState.getString("message_key");
            // The default keeps the constructor's OK text when the key is absent.
            buttonText = savedInstanceState.getString("button_text_key", buttonText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title_key", title);
        outState.putString("message_key", message);
        outState.putString("button_text_key", buttonText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createBuilder().create();
    }

    protected AlertDialog.Builder createBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle bundle = getArguments();
        // Setter values win. The arguments only fill a title or message that is null or empty, so
        // setTitle("") still falls back to the Bundle.
        if (TextUtils.isEmpty(title) && bundle != null) {
            title = bundle.getString("title_key");
        }
        if (TextUtils.isEmpty(message) && bundle != null) {
            message = bundle.getString("message_key");
        }
        // A null value leaves that part off the dialog.
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // Subclasses that call setPositiveButton again replace this button.
        builder.setPositiveButton(buttonText, createDismissListener());
        return builder;
    }

    /**
     * Returns a new listener on each call, and that listener only dismisses.
     */
    protected DialogInterface.OnClickListener createDismissListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }
}
