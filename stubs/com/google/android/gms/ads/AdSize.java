// Stand-in for the AdMob ad sizes (Google Mobile Ads SDK, not served here).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * These sizes carry no width or height, unlike the real AdSize constants.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();
}
