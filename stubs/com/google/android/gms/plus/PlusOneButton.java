// Stand-in for the Google+ "+1" button (Play services plus, not served here): a plain empty view.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The URL is ignored, where the real button loads the +1 state for it.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
