// Stands for the Dropbox SDK's AndroidAuthSession. Sign-in is a plain stand-in: it succeeds at once
// and hands back a token; the session is linked while it holds a token.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private boolean authenticated;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /**
     * Opens the sign-in screen, whose stand-in succeeds at once. As after the real screen, the
     * caller finishes it with finishAuthentication when it resumes.
     */
    public void startOAuth2Authentication(Context context) {
        authenticated = true;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    /**
     * Takes the token the sign-in handed back; the session is linked from now on.
     */
    public void finishAuthentication() {
        // Hands out a token even when no sign-in was started, where the real session throws
        // IllegalStateException if authentication did not succeed.
        authenticated = false;
        accessToken = appKeyPair.key + "-" + UUID.randomUUID();
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void unlink() {
        authenticated = false;
        accessToken = null;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
