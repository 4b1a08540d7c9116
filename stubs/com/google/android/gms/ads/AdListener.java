// Stand-in for the AdMob ad listener (Google Mobile Ads SDK, not served here): no ad ever calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
