package audiorec.com.audioreccommons.data.errors;

import android.os.Bundle;
import android.util.Log;

import audiorec.com.audioreccommons.R;
import audiorec.com.audioreccommons.settings.AppContext;

/**
 * Represents an error that occured during recording. It can exist in two forms:
 * <ul>
 * <li>It can be a technical error - then it is described by a {@link Throwable}
 * it represents.</li>
 * <li>It can provide a user-friendly message to be presented to the user.</li>
 * </ul>
 */
public class RecordingError extends Throwable {

    /**
     * Only code 0 and the constructors taking an Exception set this. While it is null,
     * printStackTrace logs nothing.
     */
    private Exception cause;
    private String userMessage;
    /**
     * Defaults to the tabs activity screen until setSource is called.
     */
    private ErrorSource source = ErrorSource.SourceScreenTabsActivity;

    public enum ErrorSource {
        SourceScreenTabsActivity,
        SourceScreenSettings,
    }

    /**
     * Codes 1 to 4 read the text stored under "userMessage" when a bundle is given, else they use
     * a default string. A bundle without that key yields null, which means no user message. Any
     * other code sets neither field.
     */
    public RecordingError(int code, Bundle resources) {
        switch (code) {
            case 0: // AMR append failed => Pause not working
                cause = new Exception("AMR append failed - pause not working");
                userMessage = AppContext.appContext.getString(R.string.pause_failed);
                break;
            case 1:
            	   if (resources != null) {
            		   userMessage = resources.getString("userMessage");
                   } else {
                       userMessage = AppContext.appContext.getString(R.string.general_recording_error);
                   }
                break;
            case 2:
            	if (resources != null) {
            		   userMessage = resources.getString("userMessage");
                   } else {
                	   userMessage = AppContext.appContext.getString(R.string.general_recording_error);
                   }
                break;
            case 3: // CANNOT CREATE RECORDING DIR
                if (resources != null) {
                    userMessage = resources.getString("userMessage");
                } else {
                    userMessage = AppContext.appContext.getString(R.string.could_not_create_recording_dir);
                }
                break;
            case 4: // RECORDER ERROR
                if (resources != null) {
                    userMessage = resources.getString("userMessage");
                } else {
                    userMessage = AppContext.appContext.getString(R.string.could_not_record);
                }
                break;
        }
    }
	
    public RecordingError(Exception cause, String errorMsg, String userMessage) {
        this.cause = cause;
        this.userMessage = userMessage;
    }

    /**
     * The empty user message makes hasUserMessage false, so handleError logs the cause instead of
     * dispatching an ErrorEvent.
     */
    public RecordingError(Exception e, String errorMsg) {
    	this(e, errorMsg, "");
    }
    
	/**
	 * Logs the cause's stack trace, if there is a cause.
	 */
    @Override
    public void printStackTrace() {
        // Logs through Log.e rather than standard error.
        if (cause != null) {
            Log.e(RecordingError.class.getName(), cause.getMessage(), cause);
        }
    }

    public void setSource(ErrorSource source) {
        this.source = source;
    }

    public ErrorSource getSource() {
        return source;
    }

    /**
     * Null and empty both count as no message to show.
     */
    public boolean hasUserMessage() {
        return userMessage != null && !"".equals(userMessage);
    }

    public String getUserMessage() {
        return userMessage;
    }

}
