// Stands for the Dropbox SDK's AppKeyPair (the app key and secret a session is built with).
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;

    /**
     * The secret is dropped, where the real AppKeyPair keeps it beside the key.
     */
    public AppKeyPair(String key, String secret) {
        this.key = key;
    }
}
