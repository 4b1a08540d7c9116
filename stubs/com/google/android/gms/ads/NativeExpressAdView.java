// Stand-in for the AdMob native express ad view (Google Mobile Ads SDK, not served here): an empty view that loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Never calls the listener, where the real view reports loading or failure.
     */
    public void loadAd(AdRequest request) {
    }
}
