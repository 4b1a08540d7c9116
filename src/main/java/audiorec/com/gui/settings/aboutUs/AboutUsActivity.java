/*
 * Builds the about screen. onCreate inflates the layout, turns on the up button and gives four
 * rows one shared ContactClickListener. That listener starts a FeedbackSender or opens the store
 * listing or the beta page through the activity it was built with. The version and author text are
 * set once at creation. The +1 button is initialized again on every onResume, so it points at the
 * listing that matches isProVersion.
 */
package audiorec.com.gui.settings.aboutUs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.util.FeedbackSender;

import com.audioRec.pro.R;
import com.google.android.gms.plus.PlusOneButton;

import java.lang.ref.WeakReference;

public class AboutUsActivity extends AppCompatActivity {

    PlusOneButton plusOneButton;
    private ContactClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView adds content. The spinner is then
        // hidden straight away, so it stays hidden unless something later shows it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_layout);
        setProgressBarIndeterminateVisibility(false);
        // While this screen is in front, the hardware volume keys change the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that provides one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        clickListener = new ContactClickListener(this);

        // All four rows share one listener, which tells them apart by view id.
        findViewById(R.id.contact_developer_row).setOnClickListener(clickListener);
        findViewById(R.id.send_developer_logs_row).setOnClickListener(clickListener);
        findViewById(R.id.rate_us_row).setOnClickListener(clickListener);
        findViewById(R.id.join_beta_testing_row).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.app_version_text)).setText(getString(R.string.version_plain) + " " + AudioRecApplication.getVersion(false));
        ((TextView) findViewById(R.id.author_text)).setText(AudioRecApplication.getAuthor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so every return to this screen
        // reports another screen view.
        AppUtils.sendScreenView("AboutUsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This call sits in onResume, not onCreate, so the +1 button is initialized again each
        // time the screen comes back to the front.
        updatePlusOneButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button finishes this activity. The item then still goes to the
                // superclass, and its result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Points the +1 button at the store page of the installed edition.
     */
    private void updatePlusOneButton() {
        if (AudioRecApplication.getInstance().isProVersion()) {
            plusOneButton.initialize("http://play.google.com/store/apps/details?id=com.audioRec.pro", 0);
        } else {
            plusOneButton.initialize("http://play.google.com/store/apps/details?id=com.audioRec", 0);
        }
    }

    private static class ContactClickListener implements View.OnClickListener {

        final AboutUsActivity activity;
        WeakReference<AboutUsActivity> activityRef;

        public ContactClickListener(AboutUsActivity activity) {
            activityRef = new WeakReference<AboutUsActivity>(activity);
            this.activity = activityRef.get();
        }

        @Override
        public void onClick(View v) {
            // Both the contact row and the log row go through FeedbackSender. They differ in the
            // label string, and only the log row passes true as the third argument.
            if (R.id.contact_developer_row == v.getId()) {
                new FeedbackSender(activity, "contact dev.").send();
            } else if (R.id.send_developer_logs_row == v.getId()) {
                new FeedbackSender(activity, "dev. logs", true).send();
            } else if (R.id.rate_us_row == v.getId()) {
                if (AudioRecApplication.getInstance().isProVersion()) {
                    // The market: scheme is handled by a store app. If no app can handle it,
                    // startActivity throws ActivityNotFoundException, and the same listing is
                    // opened over http instead.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.audioRec.pro")));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec.pro")));
                    }
                } else {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.audioRec")));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec")));
                    }
                }
            } else if (R.id.join_beta_testing_row == v.getId()) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/communities/123456789012345678901")));
            }
        }
    }
}
