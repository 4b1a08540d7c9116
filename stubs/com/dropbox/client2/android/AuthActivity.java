// Stands for the Dropbox SDK's sign-in screen: the stand-in's sign-in needs no input, so the screen
// closes at once and the screen that opened it resumes, as after a real sign-in.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes without showing anything, where the real screen sends the user to Dropbox to sign
        // in.
        finish();
    }
}
