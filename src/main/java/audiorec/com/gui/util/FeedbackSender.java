/*
 * Starts a feedback message from a given activity with a tag. If a log file should be attached, it
 * hands both to SendLogTask; otherwise it opens an email chooser. The email subject carries the
 * app version and the tag. The body leaves blank lines for the user's text, then adds a separator,
 * a localized message and the device description.
 */
package audiorec.com.gui.util;

import android.app.Activity;
import android.content.Intent;

import audiorec.com.audioreccommons.data.DeviceInfo;
import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.pro.R;

public class FeedbackSender {
    private Activity activity;
    private boolean sendAsLogFile;
    private String tag;

    /**
     * Without the flag, send opens the plain email and attaches no log.
     */
    public FeedbackSender(Activity activity, String tag) {
        this(activity, tag, false);
    }

    public FeedbackSender(Activity activity, String tag, boolean attachLog) {
        this.activity = activity;
        this.sendAsLogFile = attachLog;
        this.tag = tag;
    }


    public void send(){
        if(sendAsLogFile){
            new SendLogTask(tag, activity).execute();
        }else {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/Message");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AudioRec " + AudioRecApplication.getVersion(true)+" (" + tag + ")");
            StringBuilder builder = new StringBuilder();
            builder.append("\n\n\n---------\n")
                    .append(activity.getString(R.string.mail_body))
                    .append("\n\n\n")
                    .append(DeviceInfo.getInstance().getDescription());

            emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email)));
        }
    }
}
